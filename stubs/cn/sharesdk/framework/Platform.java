// Stand-in for the share framework's Platform, the base class that the framework loads each platform
// plug-in through. It keeps the dev info, db and the app's listener, and runs authorize, share and showUser.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 2;
    public static final int ACTION_USER_INFOR = 8;
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 3;
    public static final int SHARE_VIDEO = 4;

    protected String pkgName;
    protected boolean isClientValid;
    protected final PlatformDb db = new PlatformDb(this);
    private HashMap<String, Object> devInfo = new HashMap<>();
    private PlatformActionListener appListener;
    private int waitingAction = -1;
    private Object waitingExtras;

    /** What the platform reports goes through here: it carries out a share or showUser that waited for
     * authorization, reports what was shared, and hands everything else on to the app's listener. */
    protected PlatformActionListener listener = new PlatformActionListener() {
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            int waiting = waitingAction;
            waitingAction = -1;
            if (action == ACTION_AUTHORIZING && waiting != -1) {
                carryOut(waiting, waitingExtras);
                return;
            }
            if (action == ACTION_SHARE && res != null && res.get("ShareParams") instanceof ShareParams) {
                cn.sharesdk.framework.a.b.f.a shared = filterShareContent((ShareParams) res.get("ShareParams"), res);
                if (shared != null) {
                    SSDKLog.b().a("%s shared text: %s, urls: %s, images: %s", getName(), shared.b, shared.c, shared.d);
                }
            }
            if (appListener != null) {
                appListener.onComplete(platform, action, res);
            }
        }

        public void onError(Platform platform, int action, Throwable t) {
            waitingAction = -1;
            if (appListener != null) {
                appListener.onError(platform, action, t);
            }
        }

        public void onCancel(Platform platform, int action) {
            waitingAction = -1;
            if (appListener != null) {
                appListener.onCancel(platform, action);
            }
        }
    };

    public abstract String getName();

    protected abstract void initDevInfo(String platform);

    protected abstract void doAuthorize(String[] permissions);

    protected abstract boolean checkAuthorize(int action, Object extras);

    protected abstract void doShare(ShareParams params);

    protected abstract void userInfor(String account);

    protected abstract cn.sharesdk.framework.a.b.f.a filterShareContent(ShareParams params, HashMap<String, Object> res);

    /** The app's configuration of this platform (ClientId, ...). */
    public void setDevInfo(HashMap<String, Object> info) {
        devInfo = info;
        initDevInfo(getName());
    }

    public String getDevinfo(String key) {
        Object value = devInfo.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        appListener = l;
    }

    public boolean isAuthValid() {
        return db.isValid();
    }

    public void authorize() {
        doAuthorize(null);
    }

    public void share(ShareParams params) {
        isClientValid = isInstalled(pkgName);
        if (checkAuthorize(ACTION_SHARE, params)) {
            doShare(params);
        }
    }

    public void showUser(String account) {
        if (checkAuthorize(ACTION_USER_INFOR, account)) {
            userInfor(account);
        }
    }

    /** Authorizes, then carries out the action that needed it. */
    protected void innerAuthorize(int action, Object extras) {
        waitingAction = action;
        waitingExtras = extras;
        doAuthorize(null);
    }

    private void carryOut(int action, Object extras) {
        if (action == ACTION_SHARE) {
            doShare((ShareParams) extras);
        } else if (action == ACTION_USER_INFOR) {
            userInfor((String) extras);
        }
    }

    private static boolean isInstalled(String pkg) {
        try {
            Context context = MobSDK.getContext();
            return context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public static class ShareParams {
        private int shareType;
        private String text;
        private String url;
        private String[] imageArray;
        private String[] videoPathArray;

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String[] getImageArray() {
            return imageArray;
        }

        public void setImageArray(String[] imageArray) {
            this.imageArray = imageArray;
        }

        public String[] getVideoPathArray() {
            return videoPathArray;
        }

        public void setVideoPathArray(String[] videoPathArray) {
            this.videoPathArray = videoPathArray;
        }
    }
}
