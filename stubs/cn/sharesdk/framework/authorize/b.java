// Stand-in for the share framework's sign-in web client (b): what a platform's client needs to catch the redirect.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public abstract class b extends WebViewClient {
    protected final WebAuthorizeActivity activity;
    protected final String redirectUri;
    protected final AuthorizeListener listener;

    public b(WebAuthorizeActivity activity) {
        this.activity = activity;
        redirectUri = activity.getHelper().getRedirectUri();
        listener = activity.getHelper().getAuthorizeListener();
    }

    protected abstract void onComplete(String url);
}
