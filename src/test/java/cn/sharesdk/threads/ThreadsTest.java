/*
 * Robolectric tests that drive the Threads plug-in through the stub framework against a local
 * ThreadsServer. Each test checks what the app's listener hears, what the server published, or
 * which Intent was started. setUp points the stub SSDKNetworkHelper at the server. platform()
 * builds a plug-in whose callbacks go into the heard queue, which next() and error() read back in
 * order. Sign-in is simulated: signInPage builds the WebAuthorizeActivity that the plug-in
 * started, and signIn hands the server's answer to its WebView client as a redirect. These three
 * helpers are static so ThreadsExample can use them too.
 */
package cn.sharesdk.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.mob.MobSDK;

import net.threads.ThreadsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
    /**
     * Used both as the plug-in's RedirectUri and as the base of the redirects that tests build by
     * hand, such as REDIRECT + "?code=made-up".
     */
    private static final String REDIRECT = "https://app.example/threads/callback";
    /**
     * Each test gets a new server from setUp, so published() holds only that test's posts.
     */
    private ThreadsServer server;
    /** What the app's listener heard: the action, then the result map or the error. */
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // The client id and secret here match what platform() puts in the dev info.
        server = new ThreadsServer("client-1", "secret-1", Map.of("id", "17841400001", "username", "ana", "name", "Ana"));
        System.setProperty(SSDKNetworkHelper.HOST_PROPERTY, server.base());
        MobSDK.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the property keeps a test's server from answering the
        // next test's requests.
        server.stop();
        System.clearProperty(SSDKNetworkHelper.HOST_PROPERTY);
    }

    /**
     * The usual, valid configuration, with BypassApproval left unset.
     */
    private Threads platform() {
        return platform("client-1", "secret-1", REDIRECT, null);
    }

    private Threads platform(String clientId, String secret, String redirectUri, String bypassApproval) {
        Threads threads = new Threads();
        HashMap<String, Object> devInfo = new HashMap<>();
        devInfo.put("ClientId", clientId);
        devInfo.put("ClientSecret", secret);
        devInfo.put("RedirectUri", redirectUri);
        // Stored even when null; the stub getDevinfo then gives null rather than the string
        // "null", because it only calls String.valueOf on a non-null value.
        devInfo.put("BypassApproval", bypassApproval);
        threads.setDevInfo(devInfo);
        // Each callback becomes a pair of the action and its payload: the result map, the
        // Throwable, or the marker "cancel".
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

    /**
     * Waits up to ten seconds for the next callback and fails the test if none came or if it was
     * for another action. Because the queue is read in order, every callback must be consumed
     * before the next one can be checked.
     */
    private Object next(int action) throws InterruptedException {
        Object[] result = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", result);
        assertEquals(action, result[0]);
        return result[1];
    }

    /**
     * Casts the payload to Throwable, so a success where an error was expected fails with a
     * ClassCastException.
     */
    private String error(int action) throws InterruptedException {
        return ((Throwable) next(action)).getMessage();
    }

    private Threads authorized() throws Exception {
        Threads threads = platform();
        // The stub authorize() calls doAuthorize without setting a waiting action, so its listener
        // hands the authorization result on to the app.
        threads.authorize();
        signIn(server);
        // Takes the authorization result off the queue so that later next() calls start at the
        // first share or profile result.
        next(Platform.ACTION_AUTHORIZING);
        return threads;
    }

    private static ShareParams params(int type, String text) {
        ShareParams params = new ShareParams();
        params.setShareType(type);
        params.setText(text);
        return params;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was published.
     */
    private Map<String, Object> lastPublished() {
        List<Map<String, Object>> published = server.published();
        return published.get(published.size() - 1);
    }

    /** The sign-in page that authorize() opened: its activity built, and its WebView. */
    static WebView signInPage() {
        // Takes the Intent that WebAuthorizeActivity.open started and runs its onCreate. onCreate
        // removes the helper from OPENING, so each page that open() started can be built only
        // once.
        WebAuthorizeActivity activity = Robolectric.buildActivity(WebAuthorizeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // onCreate sets the WebView itself as the content view, so it is the first child of
        // android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The browser's part: hands url, where the sign-in page went, to the WebView's client. */
    static void redirect(WebView webView, String url) {
        // Stands in for a page navigation. The boolean the client returns is ignored; only what
        // its callback does with url matters.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The user approves the app on the sign-in page that authorize() opened. */
    static void signIn(ThreadsServer server) throws Exception {
        WebView webView = signInPage();
        // The server is given the authorize URL that onCreate loaded, and whatever it returns is
        // treated as the address the sign-in went to.
        redirect(webView, server.signIn(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void emptyConfigRefusesAuthorize() throws Exception {
        // Empty strings, not nulls, for every key.
        platform("", "", "", null).authorize();
        assertEquals("please check threads config isEmpty", error(Platform.ACTION_AUTHORIZING));
    }

    @Test
    public void authorizeStoresTheToken() throws Exception {
        Threads threads = platform();
        threads.authorize();
        signIn(server);
        // The authorization result map, which the stub listener passes to the app because no
        // action was waiting.
        HashMap<?, ?> res = (HashMap<?, ?>) next(Platform.ACTION_AUTHORIZING);
        assertEquals("17841400001", res.get("user_id"));
        assertEquals(threads.getDb().getToken(), res.get("access_token"));
        assertEquals("17841400001", threads.getDb().getUserId());
        // The stub PlatformDb counts as valid only with a non-empty token and an expiresTime in
        // the future, whose default is 0. So this also checks that a future expiry was stored.
        assertTrue(threads.isAuthValid());
    }

    @Test
    public void authorizeFailsWithoutAGoodCode() throws Exception {
        platform().authorize();
        redirect(signInPage(), REDIRECT + "?error=access_denied");
        // An error redirect has no code parameter, and the plug-in is expected to stop there with
        // no request to the server.
        assertEquals("code is null", error(Platform.ACTION_AUTHORIZING));

        platform().authorize();
        redirect(signInPage(), REDIRECT + "?code=made-up");
        // A code the server does not know fails the exchange. The stub's read() then throws a
        // message of the form "tag name failed, HTTP 400: body", so only the status is matched.
        assertTrue(error(Platform.ACTION_AUTHORIZING).contains("HTTP 400"));
    }

    @Test
    public void shareTextAuthorizesFirst() throws Exception {
        ShareParams text = params(Platform.SHARE_TEXT, "first post");
        platform().share(text);
        signIn(server);
        // The first callback heard is the share, not the sign-in; the stub listener carries out
        // the waiting share and keeps the authorization result from the app. ShareParams does not
        // override equals, so this checks that the same object came back.
        assertEquals(text, ((HashMap<?, ?>) next(Platform.ACTION_SHARE)).get("ShareParams"));
        assertEquals(1, server.published().size());
        // One TEXT post with the text unchanged.
        assertEquals("TEXT", lastPublished().get("media_type"));
        assertEquals("first post", lastPublished().get("text"));
    }

    @Test
    public void sharesWebPageImagesAndVideo() throws Exception {
        Threads threads = authorized();
        ShareParams page = params(Platform.SHARE_WEBPAGE, "read this");
        page.setUrl("https://example.org/article");
        threads.share(page);
        next(Platform.ACTION_SHARE);
        assertEquals("TEXT", lastPublished().get("media_type"));
        // A web page goes out as a TEXT post, with the URL in link_attachment.
        assertEquals("https://example.org/article", lastPublished().get("link_attachment"));

        ShareParams images = params(Platform.SHARE_IMAGE, "two pictures");
        images.setImageArray(new String[]{"https://example.org/a.png", "https://example.org/b.png"});
        threads.share(images);
        next(Platform.ACTION_SHARE);
        // More than one image gives one CAROUSEL post, with one IMAGE child per URL kept in array
        // order, so b.png is child 1.
        assertEquals("CAROUSEL", lastPublished().get("media_type"));
        List<?> children = (List<?>) lastPublished().get("children");
        assertEquals(2, children.size());
        assertEquals("IMAGE", ((Map<?, ?>) children.get(0)).get("media_type"));
        assertEquals("https://example.org/b.png", ((Map<?, ?>) children.get(1)).get("image_url"));

        ShareParams video = params(Platform.SHARE_VIDEO, null);
        video.setVideoPathArray(new String[]{"https://example.org/clip.mp4"});
        threads.share(video);
        next(Platform.ACTION_SHARE);
        assertEquals("VIDEO", lastPublished().get("media_type"));
        assertEquals("https://example.org/clip.mp4", lastPublished().get("video_url"));
        // One post for each of the three shares: page, images and video.
        assertEquals(3, server.published().size());

        // filterShareContent is called directly, outside the stub listener, and should fill b with
        // the text and d with the image URLs.
        f.a shared = threads.filterShareContent(images, new HashMap<String, Object>());
        assertEquals("two pictures", shared.b);
        assertEquals(Arrays.asList(images.getImageArray()), shared.d);
        // For a web page, the URL goes into c, and a null res map is expected to work.
        assertEquals(Arrays.asList("https://example.org/article"), threads.filterShareContent(page, null).c);
    }

    @Test
    public void refusedSharesSendNothing() throws Exception {
        Threads threads = authorized();
        threads.share(params(Platform.SHARE_TEXT, ""));
        // Each refusal comes through onError with its own message.
        assertEquals("SHARE_TEXT,text is empty", error(Platform.ACTION_SHARE));
        threads.share(params(Platform.SHARE_IMAGE, "no pictures"));
        assertEquals("SHARE_IMAGE ,imageArray is empty", error(Platform.ACTION_SHARE));
        threads.share(params(99, "what is this"));
        // 99 is none of the SHARE_ constants 1 to 4.
        assertEquals("UnSupport shareType:99", error(Platform.ACTION_SHARE));
        // None of the refused shares reached the server.
        assertTrue(server.published().isEmpty());
    }

    @Test
    public void showUserStoresTheProfile() throws Exception {
        Threads threads = platform();
        threads.showUser(null);
        signIn(server);
        // The user-info result arrives after the sign-in, with no authorization callback before
        // it.
        HashMap<?, ?> profile = (HashMap<?, ?>) next(Platform.ACTION_USER_INFOR);
        assertEquals("ana", profile.get("username"));
        assertEquals("17841400001", profile.get("id"));
        assertEquals("ana", threads.getDb().get("username"));
        assertEquals("Ana", threads.getDb().get("name"));
        // setUp's profile has no threads_profile_picture_url, and with none the test expects no
        // icon to be stored.
        assertNull(threads.getDb().get("icon"));
    }

    @Test
    public void appSharesTextAndImages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo threadsApp = new PackageInfo();
        threadsApp.packageName = "com.instagram.barcelona";
        // Robolectric's package manager now finds this package. The stub share() calls
        // isInstalled(pkgName) on every share, so installing it before the first share is enough.
        shadowOf(app.getPackageManager()).installPackage(threadsApp);
        // BypassApproval "true" with no token: the test expects shares to go to the installed app
        // as Intents, with no sign-in page.
        Threads threads = platform("client-1", "secret-1", REDIRECT, "true");

        threads.share(params(Platform.SHARE_TEXT, "from the app"));
        next(Platform.ACTION_SHARE);
        // Expected to be the app's share Intent; no sign-in activity was started before it.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("from the app", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.instagram.barcelona.handleractivity.BarcelonaShareHandlerActivity",
                sent.getComponent().getClassName());

        File first = new File(app.getCacheDir(), "first.png");
        File second = new File(app.getCacheDir(), "second.png");
        // Files with different contents, so that each shared Uri can be matched to its own file
        // below.
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4, 5});
        ShareParams images = params(Platform.SHARE_IMAGE, null);
        images.setImageArray(new String[]{first.getPath(), second.getPath()});
        threads.share(images);
        next(Platform.ACTION_SHARE);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/*", sent.getType());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            // Each file is expected to be shared through a content Uri of this FileProvider
            // authority, with the file's bytes readable through the ContentResolver.
            assertEquals("cn.sharesdk.threads.cn.sharesdk.ShareSDKFileProvider", uris.get(i).getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(uris.get(i))) {
                assertTrue(Arrays.equals(Files.readAllBytes((i == 0 ? first : second).toPath()), in.readAllBytes()));
            }
        }

        // A file that does not exist leaves nothing to share, which is reported as an error.
        images.setImageArray(new String[]{new File(app.getCacheDir(), "gone.png").getPath()});
        threads.share(images);
        assertEquals("share res is empty please check image/video url", error(Platform.ACTION_SHARE));

        ShareParams page = params(Platform.SHARE_WEBPAGE, "a page");
        page.setUrl("https://example.org/article");
        threads.share(page);
        // Under BypassApproval, web pages and videos are refused.
        assertEquals("SHARE_WEBPAGE,bypassApproval is unSupport", error(Platform.ACTION_SHARE));
        ShareParams video = params(Platform.SHARE_VIDEO, null);
        video.setVideoPathArray(new String[]{first.getPath()});
        threads.share(video);
        assertEquals("SHARE_VIDEO,bypassApproval is unSupport", error(Platform.ACTION_SHARE));
        // Earlier getNextStartedActivity calls emptied the queue, so null here means none of the
        // refused shares started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appShareNeedsTheApp() throws Exception {
        platform("client-1", "secret-1", REDIRECT, "true").share(params(Platform.SHARE_TEXT, "nowhere to go"));
        // This test installs no package, so isInstalled is false, and the share fails without
        // opening anything.
        assertEquals("ThreadsClientNotExist", error(Platform.ACTION_SHARE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
