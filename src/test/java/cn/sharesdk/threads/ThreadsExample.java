/*
 * Runs the Threads plug-in end to end, as an app would, and prints each callback instead of
 * asserting. It points the stub network helper at a local ThreadsServer, then sets the dev info
 * and a printing listener. It then shares text, which first needs the simulated sign-in, shares
 * two images and fetches the user's profile. A semaphore makes each step wait for one callback
 * before the next begins. At the end it prints every post the server recorded.
 */
package cn.sharesdk.threads;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.mob.MobSDK;

import net.threads.ThreadsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in run as an app runs it, against the stand-ins of stubs/: `mvn -q test -Dtest=ThreadsExample`.
 * It prints what the app's listener hears and what the server published; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadsExample {

    @Test
    public void run() throws Exception {
        ThreadsServer server = new ThreadsServer("example-client", "example-secret", Map.of("id", "17841400002",
                "username", "example", "name", "Example User", "threads_profile_picture_url", "https://example.org/me.png"));
        System.setProperty(SSDKNetworkHelper.HOST_PROPERTY, server.base());
        // The shown stubs take their Context from MobSDK.getContext() for preferences, the package
        // check and starting the sign-in activity, so this comes before any plug-in call.
        MobSDK.init(RuntimeEnvironment.getApplication());

        Threads threads = new Threads();
        HashMap<String, Object> devInfo = new HashMap<>();
        devInfo.put("ClientId", "example-client");
        devInfo.put("ClientSecret", "example-secret");
        devInfo.put("RedirectUri", "https://app.example/threads/callback");
        threads.setDevInfo(devInfo);
        // Starts with no permits, and each listener callback releases one. Each tryAcquire below
        // waits up to ten seconds for that permit; its result is not checked, so on timeout the
        // run simply goes on.
        Semaphore answered = new Semaphore(0);
        threads.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                System.out.println("onComplete, action " + action + ": " + (action == Platform.ACTION_SHARE ? "shared" : res));
                answered.release();
            }

            public void onError(Platform platform, int action, Throwable t) {
                System.out.println("onError, action " + action + ": " + t.getMessage());
                answered.release();
            }

            public void onCancel(Platform platform, int action) {
                System.out.println("onCancel, action " + action);
                answered.release();
            }
        });

        ShareParams text = new ShareParams();
        text.setShareType(Platform.SHARE_TEXT);
        text.setText("Hello from the Threads plug-in");
        threads.share(text);
        // No token yet: the share opened the sign-in page, where the user approves the app.
        ThreadsTest.signIn(server);
        // When an authorization runs for a waiting share, the stub Platform's listener turns its
        // result into the share and returns without telling the app. So the one permit here comes
        // from the share's answer.
        answered.tryAcquire(10, TimeUnit.SECONDS);

        ShareParams images = new ShareParams();
        images.setShareType(Platform.SHARE_IMAGE);
        images.setText("Two pictures");
        images.setImageArray(new String[]{"https://example.org/a.png", "https://example.org/b.png"});
        threads.share(images);
        answered.tryAcquire(10, TimeUnit.SECONDS);

        // A null account; ThreadsTest expects this to give the signed-in user's profile.
        threads.showUser(null);
        answered.tryAcquire(10, TimeUnit.SECONDS);

        for (Map<String, Object> post : server.published()) {
            System.out.println("Published: " + post);
        }
        server.stop();
        // Clearing the property keeps later tests in the same JVM from being sent to the stopped
        // server.
        System.clearProperty(SSDKNetworkHelper.HOST_PROPERTY);
    }
}
