/*
 * Watches the login web page for a load of the redirect URI, then hides the page, closes the
 * activity and turns the code in that URL into a token. Both page callbacks run the same test, so
 * the redirect is caught by whichever one sees it first. The exchange runs in a Runnable passed to
 * k.a, and its result goes to the listener as a Bundle whose keys Threads.doAuthorize reads.
 */
package cn.sharesdk.threads;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.k;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class ThreadsAuthorizeWebClient extends cn.sharesdk.framework.authorize.b {

    public ThreadsAuthorizeWebClient(WebAuthorizeActivity activity) {
        super(activity);
    }

    /**
     * Matches by prefix, so the redirect URI followed by any query string counts. Hiding and
     * stopping the view before finishing keeps the redirect page from showing, and true stops the
     * WebView from loading it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        try {
            if (redirectUri != null && url.startsWith(redirectUri)) {
                view.setVisibility(View.INVISIBLE);
                view.stopLoading();
                activity.finish();
                this.onComplete(url);
                return true;
            }
        } catch (Throwable t) {
            SSDKLog.b().a(t);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * The same test, run when a page starts loading.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            if (redirectUri != null && url.startsWith(redirectUri)) {
                view.setVisibility(View.INVISIBLE);
                view.stopLoading();
                activity.finish();
                this.onComplete(url);
                return;
            }
        } catch (Throwable t) {
            SSDKLog.b().a(t);
        }

        super.onPageStarted(view, url, favicon);
    }



    /**
     * Reads the query of the redirect URL; without a code the listener gets "code is null" and no
     * exchange happens.
     */
    protected void onComplete(final String url) {

        try {
            Bundle bundle = ResHelper.urlToBundle(url);
            if(!bundle.containsKey("code")){
                if (listener != null) {
                    listener.onError(new Throwable("code is null"));
                }
                return;
            }
           final String code = bundle.getString("code");
            k.a(new Runnable() {
                public void run() {
                    try {
                        // The shared API still holds the client id, secret and redirect URI set by
                        // doAuthorize, which the exchange sends.
                        final ThreadsApi api = ThreadsApi.obtain(activity.getHelper().getPlatform());
                        String response = api.exchangeCode(code);
                        if (TextUtils.isEmpty(response)) {
                            listener.onError(new Throwable("Authorize token is empty"));
                            return;
                        }
                        Hashon hashon = new Hashon();
                        HashMap<String, Object> map = hashon.fromJson(response);
                        // A missing access_token becomes "" through forceCast, which the check
                        // below turns into an error.
                        String accessToken = ResHelper.forceCast(map.get("access_token"), "");
                        // A reply without user_id gives an empty user id.
                        String userId = map.get("user_id") == null ? "" : String.valueOf(map.get("user_id"));
                        if (TextUtils.isEmpty(accessToken) && listener != null) {
                            listener.onError(new Throwable("access_token is Empty"));
                            return;
                        }
                        if (TextUtils.isEmpty(userId) && listener != null) {
                            listener.onError(new Throwable("userId is Empty"));
                            return;
                        }

                        // The expiry is fixed at 3600 * 1000 = 3,600,000 and not read from the
                        // reply.
                        long expiresIn = 3600 * 1000;
                        Bundle res = new Bundle();
                        res.putString("access_token", accessToken);
                        res.putString("user_id", userId);
                        res.putLong("expires_in", expiresIn);
                        listener.onComplete(res);
                    } catch (Throwable t) {
                        // Failures in the exchange or in parsing its reply reach the listener as
                        // login errors.
                        if (listener != null) {
                            listener.onError(t);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            if (listener != null) {
                listener.onError(t);
            }
        }

    }

}
