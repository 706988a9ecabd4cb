package cn.sharesdk.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
    /** What the app's listener heard: the action, then the result map or the error. */
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        MobSDK.init(RuntimeEnvironment.getApplication());
    }

    private Threads platform(String clientId, String secret, String redirectUri, String bypassApproval) {
        Threads threads = new Threads();
        HashMap<String, Object> devInfo = new HashMap<>();
        devInfo.put("ClientId", clientId);
        devInfo.put("ClientSecret", secret);
        devInfo.put("RedirectUri", redirectUri);
        devInfo.put("BypassApproval", bypassApproval);
        threads.setDevInfo(devInfo);
        threads.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                heard.add(new Object[]{action, res});
            }

            public void onError(Platform platform, int action, Throwable t) {
                heard.add(new Object[]{action, t});
            }

            public void onCancel(Platform platform, int action) {
                heard.add(new Object[]{action, "cancel"});
            }
        });
        return threads;
    }

    private Object next(int action) throws InterruptedException {
        Object[] result = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", result);
        assertEquals(action, result[0]);
        return result[1];
    }

    private String error(int action) throws InterruptedException {
        return ((Throwable) next(action)).getMessage();
    }

    @Test
    public void emptyConfigRefusesAuthorize() throws Exception {
        platform("", "", "", null).authorize();
        assertEquals("please check threads config isEmpty", error(Platform.ACTION_AUTHORIZING));
    }
}
