// Stand-in for the share framework's logger: a and d log at info and error level to Android's log.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SSDKLog {
    private static final String TAG = "ShareSDK";
    private static final SSDKLog LOG = new SSDKLog();

    public static SSDKLog b() {
        return LOG;
    }

    public void a(String message, Object... args) {
        Log.i(TAG, args.length == 0 ? message : String.format(message, args));
    }

    public void a(Throwable t) {
        Log.i(TAG, "", t);
    }

    public void d(String message, Object... args) {
        Log.e(TAG, args.length == 0 ? message : String.format(message, args));
    }

    public void d(Throwable t) {
        Log.e(TAG, "", t);
    }
}
