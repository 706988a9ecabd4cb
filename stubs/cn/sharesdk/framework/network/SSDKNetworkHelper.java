// Stand-in for the share framework's network helper: HTTP over HttpURLConnection. When the system property
// ssdk.network.host names a scheme and host (http://127.0.0.1:8080), every request goes there instead.
package cn.sharesdk.framework.network;

import com.mob.tools.network.KVPair;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SSDKNetworkHelper {
    public static final String HOST_PROPERTY = "ssdk.network.host";
    private static final SSDKNetworkHelper INSTANCE = new SSDKNetworkHelper();

    public static SSDKNetworkHelper getInstance() {
        return INSTANCE;
    }

    /** Posts params form-encoded and gives the response body. */
    public String httpPost(String url, ArrayList<KVPair<String>> params, String name, String tag) throws Throwable {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(encode(params).getBytes(StandardCharsets.UTF_8));
        }
        return read(conn, name, tag);
    }

    /** Sends params as the query and gives the response body. */
    public String httpGet(String url, ArrayList<KVPair<String>> params, String name, String tag) throws Throwable {
        String query = encode(params);
        return read(open(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query), name, tag);
    }

    private static HttpURLConnection open(String url) throws Exception {
        String host = System.getProperty(HOST_PROPERTY);
        if (host != null && !host.isEmpty()) {
            int path = url.indexOf('/', url.indexOf("://") + 3);
            url = host + (path < 0 ? "" : url.substring(path));
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String encode(ArrayList<KVPair<String>> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (KVPair<String> pair : params == null ? new ArrayList<KVPair<String>>() : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(pair.name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.value == null ? "" : pair.value, "UTF-8"));
        }
        return query.toString();
    }

    private static String read(HttpURLConnection conn, String name, String tag) throws Throwable {
        try {
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 300) {
                throw new Throwable(tag + " " + name + " failed, HTTP " + status + ": " + body);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}
