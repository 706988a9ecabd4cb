// Stand-in for the share framework's ResHelper: casts with a default, and a URL's parameters as a Bundle.
package com.mob.tools.utils;

import android.net.Uri;
import android.os.Bundle;

public class ResHelper {

    @SuppressWarnings("unchecked")
    public static <T> T forceCast(Object value, T defaultValue) {
        return value == null ? defaultValue : (T) value;
    }

    /** The query and fragment parameters of url. */
    public static Bundle urlToBundle(String url) {
        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(url);
        for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            for (String pair : part == null ? new String[0] : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    bundle.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        return bundle;
    }
}
