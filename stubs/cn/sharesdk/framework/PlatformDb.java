// Stand-in for the share framework's PlatformDb: a platform's token, user and profile, kept in its own
// SharedPreferences.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mob.MobSDK;

public class PlatformDb {
    private final Platform platform;

    public PlatformDb(Platform platform) {
        this.platform = platform;
    }

    private SharedPreferences prefs() {
        return MobSDK.getContext().getSharedPreferences("cn_sharesdk_" + platform.getName(), Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String get(String key) {
        return prefs().getString(key, null);
    }

    public void putToken(String token) {
        put("token", token);
    }

    public String getToken() {
        return get("token");
    }

    public void putUserId(String userId) {
        put("userID", userId);
    }

    public String getUserId() {
        return get("userID");
    }

    /** The token lasts expiresIn milliseconds from now. */
    public void putExpiresIn(long expiresIn) {
        prefs().edit().putLong("expiresTime", System.currentTimeMillis() + expiresIn).apply();
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(getToken()) && System.currentTimeMillis() < prefs().getLong("expiresTime", 0L);
    }
}
