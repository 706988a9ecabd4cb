// Stand-in for the share framework's platform helper (f): opens the web sign-in for a platform and tags its
// network calls.
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;

public abstract class f {
    private final Platform platform;
    private AuthorizeListener authorizeListener;

    public f(Platform platform) {
        this.platform = platform;
    }

    public Platform getPlatform() {
        return platform;
    }

    public AuthorizeListener getAuthorizeListener() {
        return authorizeListener;
    }

    /** Opens WebAuthorizeActivity on getAuthorizeUrl(); the web client reports to listener. */
    protected void b(AuthorizeListener listener) {
        authorizeListener = listener;
        WebAuthorizeActivity.open(this);
    }

    /** The tag of this platform's network calls. */
    protected String b() {
        return platform.getName();
    }

    public abstract String getAuthorizeUrl();

    public abstract String getRedirectUri();

    public abstract cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity activity);
}
