// Stand-in for the share framework's AuthorizeListener: the result of a web sign-in.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface AuthorizeListener {
    void onComplete(Bundle values);

    void onError(Throwable t);

    void onCancel();
}
