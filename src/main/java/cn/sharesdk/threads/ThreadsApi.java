/*
 * Wraps the Threads OAuth and Graph endpoints: it builds the browser authorize URL, trades a code
 * for a token, reads the current user, creates media containers and publishes them. obtain keeps
 * one instance for the process, so setConfig, setScopes and setAccessToken change state every
 * caller sees, and callers set them before each use. Requests go through SSDKNetworkHelper;
 * replies are parsed from JSON into maps, and an empty body or an empty map is thrown as an error.
 */
package cn.sharesdk.threads;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.WebAuthorizeActivity;
import cn.sharesdk.framework.f;
import cn.sharesdk.framework.network.SSDKNetworkHelper;

import com.mob.tools.network.KVPair;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;

public class ThreadsApi extends f {

    private String clientId, clientSecret, redirectUri;
    /**
     * Default scopes, replaced only by a non-empty array from setScopes.
     */
    private String[] scopes = new String[]{"threads_basic", "threads_content_publish"};
    private String accessToken;


    public ThreadsApi(Platform p) {
        super(p);
    }


    private static ThreadsApi instance;


    /**
     * Creates the instance on the first call; later calls return it as it is, so the platform
     * passed to them is not used.
     */
    public static ThreadsApi obtain(Platform p) {
        if (instance == null) {
            instance = new ThreadsApi(p);
        }
        return instance;
    }

    public void setConfig(String key, String secret, String callBackUrl) {
        clientId = key;
        clientSecret = secret;
        redirectUri = callBackUrl;
    }

    /**
     * Null or empty keeps whatever scopes the shared instance already holds, which may be a
     * previous caller's.
     */
    public void setScopes(String[] scopes) {
        if (scopes != null && scopes.length > 0) {
            this.scopes = scopes;
        }
    }

    public void authorize(AuthorizeListener listener) {
        b(listener);
    }

    /**
     * Gives the login page a client that watches for the redirect URI.
     */
    public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(WebAuthorizeActivity webAct) {
        return new ThreadsAuthorizeWebClient(webAct);
    }

    /**
     * Values are appended as they are, without URL encoding. Example: client id abc and redirect
     * r, with the default scopes, give the query
     * client_id=abc&redirect_uri=r&response_type=code&scope=threads_basic,threads_content_publish.
     */
    public String getAuthorizeUrl() {
        StringBuilder url = new StringBuilder();
        url.append("https://threads.net/oauth/authorize?");
        url.append("client_id=").append(clientId);
        url.append("&redirect_uri=").append(getRedirectUri());
        url.append("&response_type=code");
        if (scopes != null && scopes.length > 0) {
            url.append("&scope=").append(TextUtils.join(",", scopes));
        }

        return url.toString();
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    /**
     * Posts the credentials, redirect URI and code as form fields and returns the raw reply, which
     * ThreadsAuthorizeWebClient parses.
     */
    public String exchangeCode(String code) throws Throwable {
        String url = "https://graph.threads.net/oauth/access_token";
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        params.add(new KVPair<String>("client_id", clientId));
        params.add(new KVPair<String>("client_secret", clientSecret));
        params.add(new KVPair<String>("grant_type", "authorization_code"));
        params.add(new KVPair<String>("redirect_uri", redirectUri));
        params.add(new KVPair<String>("code", code));
        return SSDKNetworkHelper.getInstance().httpPost(url, params, "/access_token", b());
    }


    /**
     * Asks for a fixed field list using the token from setAccessToken, which must be set before
     * this call.
     */
    public HashMap<String, Object> fetchUser(String userId) throws Throwable {
        String url = "https://graph.threads.net/me";
        ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
        params.add(new KVPair<String>("fields", "id,username,name,threads_profile_picture_url,threads_biography"));
        params.add(new KVPair<String>("access_token", accessToken));
        String response = SSDKNetworkHelper.getInstance().httpGet(url, params, "me", b());
        if (response == null || response.length() <= 0) {
            throw new Throwable("threads getUser response is empty");
        }

        Hashon hashon = new Hashon();
        HashMap<String, Object> resultInfo = hashon.fromJson(response);
        if (resultInfo != null && resultInfo.size() > 0) {
            return resultInfo;
        } else {
            throw new Throwable("threads getUser fromJson result is empty");
        }
    }

    /**
     * The user id forms the request path and the params are sent as given, so the caller must
     * include access_token. The parsed reply carries the new container's id.
     */
    public HashMap<String, Object> createMediaContainer(ArrayList<KVPair<String>> params, String userId) throws Throwable {
        String url = "https://graph.threads.net/v1.0/" + userId + "/threads";
        String response = SSDKNetworkHelper.getInstance().httpPost(url, params, "/threads", b());
        if (response == null || response.length() <= 0) {
            throw new Throwable("threads create Threads MediaContainer response is empty");
        }
        Hashon hashon = new Hashon();
        HashMap<String, Object> resultInfo = hashon.fromJson(response);
        if (resultInfo != null && resultInfo.size() > 0) {
            return resultInfo;
        } else {
            throw new Throwable("threads create Threads MediaContainer fromJson result is empty");
        }
    }

    /**
     * Same checks as createMediaContainer, against the publish endpoint; the params carry
     * creation_id and the token.
     */
    public HashMap<String, Object> publishContainer(ArrayList<KVPair<String>> params, String userId) throws Throwable {
        String url = "https://graph.threads.net/v1.0/" + userId + "/threads_publish";
        String response = SSDKNetworkHelper.getInstance().httpPost(url, params, "/threads", b());
        if (response == null || response.length() <= 0) {
            throw new Throwable("threads create Threads MediaContainer response is empty");
        }
        Hashon hashon = new Hashon();
        HashMap<String, Object> resultInfo = hashon.fromJson(response);
        if (resultInfo != null && resultInfo.size() > 0) {
            return resultInfo;
        } else {
            throw new Throwable("threads create Threads MediaContainer fromJson result is empty");
        }
    }


}
