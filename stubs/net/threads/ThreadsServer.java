// Stand-in for the Threads servers, which can't be reached here: the sign-in page (threads.net), the code
// exchange and the Graph API's /me, media containers and publishing (graph.threads.net), on 127.0.0.1 with a
// free port. It knows one registered app and one signed-in user, given by the caller; codes, tokens and ids are
// made fresh, and it keeps what was published. SSDKNetworkHelper.HOST_PROPERTY set to base() sends the plug-in's
// requests here.
package net.threads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadsServer {
    private final HttpServer http;
    private final String clientId;
    private final String clientSecret;
    /** The signed-in user's profile: id, username, name, and threads_profile_picture_url when there is one. */
    private final Map<String, String> user;
    /** Issued codes, each with the redirect_uri it was issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The user's media containers by id: the fields they were made with, a carousel's children in a list. */
    private final Map<String, Map<String, Object>> containers = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> published = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    public ThreadsServer(String clientId, String clientSecret, Map<String, String> user) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The containers published, in order. */
    public List<Map<String, Object>> published() {
        return published;
    }

    /** The user's part on the sign-in page at authorizeUrl: approves, and gives the redirect it answers. */
    public String signIn(String authorizeUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + new URL(authorizeUrl).getFile()).openConnection();
        conn.setInstanceFollowRedirects(false);
        try {
            return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
        } finally {
            conn.disconnect();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer = new HashMap<>();
        try {
            // On Threads the user first signs in and approves on a page; here any request with the
            // right client_id, response_type=code and a non-empty redirect_uri is approved at once
            // with a 302 carrying a fresh code.
            if (path.equals("/oauth/authorize")) {
                String redirect = p.get("redirect_uri");
                require(clientId.equals(p.get("client_id")) && "code".equals(p.get("response_type")) && filled(redirect),
                        "unknown app or redirect_uri");
                String code = UUID.randomUUID().toString();
                codes.put(code, redirect);
                exchange.getResponseHeaders().set("Location", redirect + "?code=" + code);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.equals("/oauth/access_token")) {
                String redirect = codes.remove(String.valueOf(p.get("code")));
                require(clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret"))
                        && "authorization_code".equals(p.get("grant_type")) && redirect != null
                        && redirect.equals(p.get("redirect_uri")), "invalid code exchange");
                String token = UUID.randomUUID().toString();
                // Tokens issued here never expire, unlike Threads' short-lived tokens, which last
                // about an hour.
                tokens.add(token);
                answer.put("access_token", token);
                answer.put("user_id", Long.parseLong(user.get("id")));
            } else {
                require(tokens.contains(p.get("access_token")), "invalid access token");
                String userPath = "/v1.0/" + user.get("id");
                if (path.equals("/me")) {
                    for (String field : String.valueOf(p.get("fields")).split(",")) {
                        if (user.containsKey(field)) {
                            answer.put(field, user.get(field));
                        }
                    }
                } else if (path.equals(userPath + "/threads")) {
                    answer.put("id", container(p));
                } else if (path.equals(userPath + "/threads_publish")) {
                    String creationId = String.valueOf(p.get("creation_id"));
                    Map<String, Object> container = containers.get(creationId);
                    require(container != null && !"true".equals(container.get("is_carousel_item")), "unknown creation_id");
                    containers.remove(creationId);
                    published.add(container);
                    // The container is published at once, even a video; on Threads a video
                    // container has to finish processing before it can be published.
                    answer.put("id", String.valueOf(ids.incrementAndGet()));
                } else {
                    require(false, "unknown path or user " + path);
                }
            }
            send(exchange, 200, new JSONObject(answer).toString());
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + "}}");
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private String container(Map<String, String> p) {
        String type = p.get("media_type");
        Map<String, Object> container = new HashMap<>(p);
        container.remove("access_token");
        if ("TEXT".equals(type)) {
            // Only presence is checked; the 500-character limit Threads puts on post text is not
            // enforced here.
            require(filled(p.get("text")), "text is required");
        } else if ("IMAGE".equals(type) || "VIDEO".equals(type)) {
            require(filled(p.get(type.toLowerCase() + "_url")), type.toLowerCase() + "_url is required");
        } else if ("CAROUSEL".equals(type)) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (String id : String.valueOf(p.get("children")).split(",")) {
                Map<String, Object> child = containers.get(id);
                require(child != null && "true".equals(child.get("is_carousel_item")), "unknown carousel item " + id);
                children.add(child);
            }
            // Only the lower bound is checked here; Threads also caps a carousel at 20 items.
            require(children.size() > 1, "a carousel needs two items or more");
            container.put("children", children);
        } else {
            require(false, "unknown media_type " + type);
        }
        String id = String.valueOf(ids.incrementAndGet());
        containers.put(id, container);
        return id;
    }

    private static boolean filled(String value) {
        return value != null && !value.isEmpty();
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
