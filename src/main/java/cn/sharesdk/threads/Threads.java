/*
 * Connects a share framework to the Threads platform: it reads app credentials from developer
 * config, logs in through ThreadsApi, keeps the token and user id in db, fetches the profile and
 * publishes posts. checkAuthorize decides whether an action may run now or must first log in.
 * doShare checks the share parameters before sendShare does the work. sendShare takes one of two
 * paths: with BypassApproval set it hands text or local images to the installed app through an
 * intent; otherwise it creates one media container per item over HTTP, wraps several in a carousel
 * container and publishes the final container id. ThreadsApi is one shared instance, so each entry
 * point sets its config again before use, and failures go to the listener through notifyError
 * instead of being thrown.
 */
package cn.sharesdk.threads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.ShareSDKFileProvider;

import com.mob.MobSDK;
import com.mob.tools.network.KVPair;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Threads extends Platform {


    /** 名称 */
    public static final String NAME = Threads.class.getSimpleName();



    /**
     * Credentials and the mode flag, filled from developer config by initDevInfo and read by every
     * request and log line; they stay null (false for the flag) until then.
     */
    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private boolean bypassApproval;


    /** 构造函数 */
    public Threads() {
        // pkgName is the package of the installed client app, the same package the intent path
        // targets.
        pkgName = "com.instagram.barcelona";
    }

    /**
     * Reads each key in order; if a read throws, the error is only logged and the keys after it
     * keep their old values. BypassApproval is on only for the exact string "true", so "TRUE" or a
     * missing key leaves it off.
     */
    protected void initDevInfo(String platform) {
        try {
            clientId = getDevinfo("ClientId");
            clientSecret = getDevinfo("ClientSecret");
            redirectUri = getDevinfo("RedirectUri");
            bypassApproval = "true".equals(getDevinfo("BypassApproval"));
        } catch (Throwable t) {
            SSDKLog.b().d("Threads init error:" + t);
        }
    }

    public int getVersion() {
        return 1;
    }

    public String getName() {
        return NAME;
    }

    protected int getPlatformId() {
        return 73;
    }

    protected void setNetworkDevinfo() {

    }

    /**
     * Login flow: checkConfig must pass, then the shared ThreadsApi gets this instance's
     * credentials and the requested scopes before the web login starts. A null or empty
     * permissions array keeps the scopes the API already holds.
     */
    protected void doAuthorize(String[] permissions) {
        try {
            SSDKLog.b().a("threads start Authorize with ClientId:" + clientId
                    + ",ClientSecret:***,RedirectUri:" + redirectUri + ",permissions:" +
                    Arrays.toString(permissions));
            checkConfig();
            final ThreadsApi api = ThreadsApi.obtain(this);
            api.setConfig(clientId, clientSecret, redirectUri);
            api.setScopes(permissions);
            api.authorize(new AuthorizeListener() {
                public void onComplete(Bundle bundle) {
                    try {
                        String accessToken = bundle.getString("access_token");
                        String userId = bundle.getString("user_id");
                        // A reply without expires_in is stored as 0.
                        long expiresIn = bundle.getLong("expires_in", 0L);

                        // The token, user id and expiry are saved before the listener hears of
                        // success, and the token is also set on the shared API so later profile
                        // and share calls use it without reading db.
                        db.putToken(accessToken);
                        db.putUserId(userId);
                        db.putExpiresIn(expiresIn);
                        api.setAccessToken(accessToken);

                        if (listener != null) {
                            // The listener's result holds only access_token and user_id; the
                            // expiry stays in db.
                            final HashMap<String, Object> res = new HashMap<>();
                            res.put("access_token", accessToken);
                            res.put("user_id", userId);

                            listener.onComplete(Threads.this, ACTION_AUTHORIZING, res);
                        }

                    } catch (Throwable t) {
                        notifyError(t, ACTION_AUTHORIZING);
                    }
                }

                public void onError(Throwable t) {
                    notifyError(t, ACTION_AUTHORIZING);
                }

                public void onCancel() {
                    if (listener != null) {
                        listener.onCancel(Threads.this, ACTION_AUTHORIZING);
                    }
                }
            });
        } catch (Throwable t) {
            // Errors raised before the login page opens, such as an empty config, are reported the
            // same way as login errors.
            SSDKLog.b().d(t);
            notifyError(t, ACTION_AUTHORIZING);
        }
    }

    /**
     * Returns true when the action may run at once and false when it must wait. In bypass mode a
     * share needs no login, only the installed app; with isClientValid false it fails with
     * ThreadsClientNotExist.
     */
    protected boolean checkAuthorize(int action, Object extras) {

        final ThreadsApi api = ThreadsApi.obtain(this);
        if (action == ACTION_SHARE && bypassApproval) {

            if (isClientValid) {
                return true;
            } else {
                if (listener != null) {
                    listener.onError(this, ACTION_SHARE, new Throwable("ThreadsClientNotExist"));
                }
                return false;
            }

        }

        // Any other action, or a share without bypass, needs a valid auth and a stored user id.
        // The shared API is reconfigured and given the stored token because another call may have
        // left it holding different values.
        if (isAuthValid() && !TextUtils.isEmpty(db.getUserId())) {
            api.setConfig(clientId, clientSecret, redirectUri);
            api.setAccessToken(db.getToken());
            return true;
        }

        // Without them, innerAuthorize starts a login and false keeps the action from running now.
        innerAuthorize(action,extras);
        return false;
    }

    /**
     * Checks the parameters for the share type before anything is sent. Text needs text, image a
     * non-empty image array, webpage a url and video a non-empty video array; webpage and video
     * are refused in bypass mode, so that mode only carries text and images. Example: a video
     * share with BypassApproval "true" stops with "SHARE_VIDEO,bypassApproval is unSupport". Any
     * other type is refused, and every error is caught below and sent to the listener.
     */
    protected void doShare(ShareParams shareParams) {

        try {
            SSDKLog.b().a("threads start Share with ClientId:" + clientId
                    + ",ClientSecret:***,RedirectUri:" + redirectUri
                    + ",BypassApproval:" + bypassApproval);
            checkConfig();
            final ThreadsApi api = ThreadsApi.obtain(this);
            api.setConfig(clientId, clientSecret, redirectUri);
            // A null ShareParams is rejected only after the config check, so an empty config is
            // the error reported first.
            if (shareParams == null) {
                throw new Throwable("ShareParams is null");
            }

           int type = shareParams.getShareType();
            if (type == SHARE_TEXT) {
                String text = shareParams.getText();
                if (TextUtils.isEmpty(text)) {
                    throw new Throwable("SHARE_TEXT,text is empty");
                }
            } else if (type == SHARE_IMAGE) {
                String[] images = shareParams.getImageArray();
                if (images == null || images.length == 0) {
                    throw new Throwable("SHARE_IMAGE ,imageArray is empty");
                }
            } else if (type == SHARE_WEBPAGE) {
                String url = shareParams.getUrl();
                if (TextUtils.isEmpty(url)) {
                    throw new Throwable("SHARE_WEBPAGE,url is empty");
                }
                if (bypassApproval) {
                    throw new Throwable("SHARE_WEBPAGE,bypassApproval is unSupport");
                }
            } else if (type == SHARE_VIDEO) {
                String[] videos = shareParams.getVideoPathArray();
                if (videos == null || videos.length == 0) {
                    throw new Throwable("videoPathArray ,videoPathArray is empty");
                }

                //目前才用 bypassApproval分享是无法使用的
                if (bypassApproval) {
                    throw new Throwable("SHARE_VIDEO,bypassApproval is unSupport");
                }
            } else {
                throw new Throwable("UnSupport shareType:" + type);
            }

            sendShare(type, shareParams, api);

        } catch (Throwable t) {
            SSDKLog.b().d(t);
            notifyError(t, ACTION_SHARE);
        }


    }

    /**
     * Sends a share that doShare has already checked. All three arrays are read up front even
     * though each type uses only some of them.
     */
    private void sendShare(int type, ShareParams shareParams, ThreadsApi api) throws Throwable {

        String[] images = shareParams.getImageArray();
        String text = shareParams.getText();
        String[] videos = shareParams.getVideoPathArray();

        if (bypassApproval) {//拉起threads应用进行分享
            SSDKLog.b().a("startShare bypassApproval");
            // For text the action stays ACTION_SEND with a plain string in EXTRA_TEXT; images
            // switch to ACTION_SEND_MULTIPLE and their text goes in as a one-element string list.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            if (type == SHARE_IMAGE) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                // Image entries here are local file paths turned into content URIs, while the API
                // path below sends the same entries as image_url values.
                attachMedia(intent,images);
                // attachMedia has reported the error; the app is not started without an image.
                if (!intent.hasExtra(Intent.EXTRA_STREAM)) return;
                if (!TextUtils.isEmpty(text)) {
                    ArrayList<String> extra = new ArrayList<>();
                    extra.add(text);
                    intent.putExtra(Intent.EXTRA_TEXT, extra);
                }

            } else if (type == SHARE_TEXT) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // NEW_TASK lets the activity start from a context that is not an Activity; the package
            // and class name send the intent straight to the app's share handler, so no chooser is
            // shown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.instagram.barcelona");
            intent.setClassName("com.instagram.barcelona", "com.instagram.barcelona.handleractivity.BarcelonaShareHandlerActivity");

            // Success is reported as soon as startActivity returns, without waiting for anything
            // from the other app; the result holds the ShareParams.
            MobSDK.getContext().startActivity(intent);
            HashMap<String, Object> res = new HashMap<>();
            res.put("ShareParams", shareParams);
            listener.onComplete(this, ACTION_SHARE, res);

        } else {

            // The API path needs both a stored user id and a token; each missing one is reported
            // with its own message and nothing is sent.
            String userId = db.getUserId();
            String token = db.getToken();
            if (TextUtils.isEmpty(userId)) {
                notifyError(new Throwable("userId isEmpty"), ACTION_SHARE);
                return;
            }
            if (TextUtils.isEmpty(token)) {
                notifyError(new Throwable("token isEmpty"), ACTION_SHARE);
                return;
            }
            // The same access_token pair goes at the end of every request built below, including
            // the carousel and publish requests.
            KVPair<String> pair = new KVPair<>("access_token", token);

            // Each entry is the parameter list for one media container request.
            List<ArrayList<KVPair<String>>> threadsMediaContainer = new ArrayList<>();
            if (type == SHARE_TEXT) {//纯文本消息
                ArrayList<KVPair<String>> values = new ArrayList<>();
                values.add(new KVPair<>("media_type", "TEXT"));
                if (!TextUtils.isEmpty(text)) values.add(new KVPair<>("text", text));
                values.add(pair);
                threadsMediaContainer.add(values);

            } else if (type == SHARE_WEBPAGE) {//链接
                // A link post is a TEXT container with link_attachment set to the url; the text is
                // optional.
                ArrayList<KVPair<String>> values = new ArrayList<>();
                values.add(new KVPair<>("media_type", "TEXT"));
                values.add(new KVPair<>("link_attachment", shareParams.getUrl()));
                if (!TextUtils.isEmpty(text)) values.add(new KVPair<>("text", text));
                values.add(pair);
                threadsMediaContainer.add(values);
            } else if (type == SHARE_IMAGE) {//图片＋文字
                // Every item is marked as a carousel item when there is more than one. Example:
                // three images give three IMAGE lists with is_carousel_item "true" and the same
                // text on each; one image gives one list with "false" and is published directly.
                boolean is_carousel_item = images.length > 1;
                for (String url : images) {
                    ArrayList<KVPair<String>> values = new ArrayList<>();
                    values.add(new KVPair<>("media_type", "IMAGE"));
                    values.add(new KVPair<>("image_url", url));
                    if (!TextUtils.isEmpty(text)) values.add(new KVPair<>("text", text));
                    values.add(new KVPair<>("is_carousel_item", String.valueOf(is_carousel_item)));
                    values.add(pair);
                    threadsMediaContainer.add(values);
                }

            } else if (type == SHARE_VIDEO) {//视频+文字描述

                // Videos follow the same rule, sending each path as video_url.
                boolean is_carousel_item = videos.length > 1;
                for (String url : videos) {
                    ArrayList<KVPair<String>> values = new ArrayList<>();
                    values.add(new KVPair<>("media_type", "VIDEO"));
                    values.add(new KVPair<>("video_url", url));
                    if (!TextUtils.isEmpty(text)) values.add(new KVPair<>("text", text));
                    values.add(new KVPair<>("is_carousel_item", String.valueOf(is_carousel_item)));
                    values.add(pair);
                    threadsMediaContainer.add(values);
                }

            } else {
                notifyError(new Throwable("unSupport ShareType"), ACTION_SHARE);
                return;
            }


            if (threadsMediaContainer.isEmpty()) {
                notifyError(new Throwable("resValues isEmpty"), ACTION_SHARE);
                return;
            }
            // Creates the containers one at a time in array order, so carousel children keep the
            // order of the input array. A reply without an id stops the share at once, and
            // containers already made are left unpublished.
            List<String> ids = new ArrayList<>();
            for (ArrayList<KVPair<String>> list : threadsMediaContainer) {
                HashMap<String, Object> container = api.createMediaContainer(list, userId);
                if (container != null && !container.isEmpty()) {
                    String id = ResHelper.forceCast(container.get("id"), "");
                    if (!TextUtils.isEmpty(id)) {
                        ids.add(id);
                    } else {
                        notifyError(new Throwable("threadsMediaContainer Response id is empty"), ACTION_SHARE);
                        return;
                    }
                }
            }

            if (ids.isEmpty()) {
                notifyError(new Throwable("threadsMediaContainer ids is empty"), ACTION_SHARE);
                return;
            }

            // A single container is published as it is. Several are wrapped in a CAROUSEL
            // container whose children value is the ids joined by commas, e.g. ids 11, 12 and 13
            // give "11,12,13", and that container's id is published instead.
            String container_id = ids.get(0);
            if (ids.size() > 1) {//创建carouselContainer
                ArrayList<KVPair<String>> values = new ArrayList<>();
                values.add(new KVPair<>("media_type", "CAROUSEL"));
                values.add(new KVPair<>("children", TextUtils.join(",", ids)));
                if (!TextUtils.isEmpty(text)) values.add(new KVPair<>("text", text));
                values.add(pair);
                HashMap<String, Object> container = api.createMediaContainer(values, userId);

                if (container == null || container.isEmpty()) {
                    notifyError(new Throwable("carouselContainer Response is empty"), ACTION_SHARE);
                    return;
                }
                container_id = ResHelper.forceCast(container.get("id"), "");
                if (TextUtils.isEmpty(container_id)) {
                    notifyError(new Throwable("threadscarouselContainer Response id is empty"), ACTION_SHARE);
                    return;
                }
            }

            // Publishing sends the token and creation_id. The share counts as done only when the
            // reply carries an id; otherwise the whole reply goes into the error as JSON.
            ArrayList<KVPair<String>> values = new ArrayList<>();
            values.add(pair);
            values.add(new KVPair<>("creation_id", container_id));
            HashMap<String, Object> result = api.publishContainer(values, userId);
            if (result != null && !result.isEmpty()) {
                String id = ResHelper.forceCast(result.get("id"), "");
                if (!TextUtils.isEmpty(id)) {
                    final HashMap<String, Object> res = new HashMap<>();
                    res.put("ShareParams", shareParams);
                    if (listener != null) {
                        listener.onComplete(Threads.this, ACTION_SHARE, res);
                    }

                } else {
                    SSDKLog.b().a("publishThreadsContainer Response no id");
                    Hashon hashon = new Hashon();
                    notifyError(new Throwable("publishThreadsContainer Error Response:" + hashon.fromHashMap(result)), ACTION_SHARE);
                }

            } else {
                notifyError(new Throwable("publishThreadsContainer Response is empty"), ACTION_SHARE);
            }

        }

    }


    /**
     * Turns each existing local file into a content URI from the file provider whose authority is
     * the host package name plus ".cn.sharesdk.ShareSDKFileProvider", and grants the target app
     * read and write access to it. Empty paths and files that do not exist are skipped without a
     * message.
     */
    private void attachMedia(Intent intent, String[] mediaFile) {
        try {
            final ArrayList<Uri> uris = new ArrayList<>();
            for (String path : mediaFile) {
                if (!TextUtils.isEmpty(path)) {
                    File media = new File(path);
                    if (media.exists()) {
                        Uri uri = ShareSDKFileProvider.a(MobSDK.getContext(),
                                MobSDK.getContext().getPackageName() + ".cn.sharesdk.ShareSDKFileProvider", media);
                        MobSDK.getContext().grantUriPermission("com.instagram.barcelona", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        uris.add(uri);
                    }
                }
            }

            // If no path names an existing file, the error is reported and no stream extra is
            // added, so sendShare stops there.
            if (!uris.isEmpty()) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                notifyError(new Throwable("share res is empty please check image/video url"), ACTION_SHARE);
            }

        } catch (Throwable t) {
            // An exception while building URIs is logged and reported, and the intent is left
            // without a stream extra.
            SSDKLog.b().a(t);
            notifyError(t, ACTION_SHARE);
        }
    }

    protected void follow(String id) {

    }

    protected void timeline(int type, int page, String id) {

    }

    /**
     * Fetches the current user's profile with the token already set on the shared API, then caches
     * each field it finds. The listener gets the returned map whole, including threads_biography,
     * which is not cached.
     */
    protected void userInfor(String id) {
        try {
            SSDKLog.b().a("threads start userInfor with ClientId:" + clientId
                    + ",ClientSecret:***,RedirectUri:" + redirectUri);
            checkConfig();
            ThreadsApi api = ThreadsApi.obtain(this);
            HashMap<String, Object> res = api.fetchUser(id);
            if (res != null && res.size() > 0) {

                // A field that /me leaves out is read as empty and not stored.
                String userId = res.get("id") == null ? "" : String.valueOf(res.get("id"));
                if (!TextUtils.isEmpty(userId)) {
                    db.putUserId(userId);
                }

                String username = res.get("username") == null ? "" : String.valueOf(res.get("username"));
                if (!TextUtils.isEmpty(username)) {
                    db.put("username", username);
                }
                String name = res.get("name") == null ? "" : String.valueOf(res.get("name"));
                if (!TextUtils.isEmpty(name)) {
                    db.put("name", name);
                }

                String threads_profile_picture_url = res.get("threads_profile_picture_url") == null ? "" : String.valueOf(res.get("threads_profile_picture_url"));
                if (!TextUtils.isEmpty(threads_profile_picture_url)) {
                    // The picture url is stored under both "icon" and its own key.
                    db.put("icon", threads_profile_picture_url);
                    db.put("threads_profile_picture_url", threads_profile_picture_url);
                }

                if (listener != null) {
                    listener.onComplete(this, ACTION_USER_INFOR, res);
                }
            } else {
                notifyError(new Throwable("threads userInfo resultInfo is empty"), ACTION_USER_INFOR);
            }

        } catch (Throwable t) {
            SSDKLog.b().d(t);
            notifyError(t, ACTION_USER_INFOR);
        }
    }

    protected void getFriendList(int cursor, int count, String id) {

    }

    protected HashMap<String, Object> getFollowings(int arg0, int arg1, String arg2) {
        return null;
    }

    protected HashMap<String, Object> getFollowers(int arg0, int arg1, String arg2) {
        return null;
    }

    protected HashMap<String, Object> getBilaterals(int arg0, int arg1, String arg2) {
        return null;
    }


    protected HashMap<String, Object> filterFriendshipInfo(int arg0, HashMap<String, Object> arg1) {
        return null;
    }

    protected void doCustomerProtocol(String arg0, String arg1, int arg2, HashMap<String, Object> arg3,
                                      HashMap<String, String> arg4) {

    }

    /**
     * Builds the framework's content record for this share from the text, a copy of the image
     * array when it has items, and the url when it is not null. Both raw arrays are also kept in a
     * map under "video" and "image", even when null. An exception is logged and null is returned.
     */
    protected f.a filterShareContent(ShareParams shareParams, HashMap<String, Object> arg1) {
        try {
            f.a content = new f.a();
            content.b = shareParams.getText();
            String[] images = shareParams.getImageArray();
            if (images != null && images.length > 0) {
                content.d = new ArrayList<>(Arrays.asList(images));
            }
            String url = shareParams.getUrl();
            if (url != null) {
                content.c.add(url);
            }

            HashMap<String, Object> res = new HashMap<>();
            res.put("video", shareParams.getVideoPathArray());
            res.put("image", shareParams.getImageArray());
            content.g = res;

            return content;
        } catch (Throwable t) {
            SSDKLog.b().a(t);
        }

        return null;
    }


    public boolean hasShareCallback() {
        return false;
    }

    /**
     * Throws only when all three values are empty; one or two empty values still pass, e.g. a
     * ClientId alone is accepted here.
     */
    private void checkConfig() throws Throwable {
        boolean allEmpty = TextUtils.isEmpty(clientId) && TextUtils.isEmpty(clientSecret) && TextUtils.isEmpty(redirectUri);
        if (allEmpty) {
            throw new Throwable("please check threads config isEmpty");
        }
    }

    /**
     * With no listener the error is dropped.
     */
    private void notifyError(Throwable t, int action) {
        if (listener != null) {
            listener.onError(this, action, t);
        }
    }

}
