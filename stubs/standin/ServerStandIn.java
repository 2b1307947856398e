package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game's server (/default/login/authorize) and WeChat's API (/sns/userinfo,
 * /sns/oauth2/refresh_token) on 127.0.0.1. Every https URL is routed here, so the code's URLs stay.
 * A code's user is derived from it: openid "o_" + code, unionid "u_" + code, nickname "nick_" + code.
 */
public class ServerStandIn {
    private static HttpServer server;
    private static volatile int port;
    /** issued access token and refresh token -> the code they were issued for */
    private static final Map<String, String> accessTokens = new HashMap<>();
    private static final Map<String, String> refreshTokens = new HashMap<>();

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        if (port == 0)
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
                }
            });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ServerStandIn::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Makes the servers unreachable until the next start. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String code;
        String body;
        if (path.equals("/default/login/authorize")) {
            code = query.getOrDefault("code", "");
            body = code.isEmpty() || query.getOrDefault("appid", "").isEmpty() ? "{\"errcode\":40029}"
                    : issueTokens(code, "\"unionid\":\"u_" + code + "\",");
        } else if (path.equals("/sns/userinfo")) {
            code = accessTokens.get(query.get("access_token"));
            // Real WeChat userinfo also returns fields such as sex, province, city, country and
            // privilege; this stub returns only openid, unionid, nickname and headimgurl.
            body = code == null || !("o_" + code).equals(query.get("openid")) ? "{\"errcode\":40001}"
                    : "{\"openid\":\"o_" + code + "\",\"unionid\":\"u_" + code + "\",\"nickname\":\"nick_" + code
                    + "\",\"headimgurl\":\"https://img.example/" + code + ".png\"}";
        } else if (path.equals("/sns/oauth2/refresh_token")) {
            code = refreshTokens.remove(query.get("refresh_token"));
            body = code == null ? "{\"errcode\":40030}" : issueTokens(code, "");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String issueTokens(String code, String extraFields) {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, code);
        refreshTokens.put(refreshToken, code);
        return "{\"openid\":\"o_" + code + "\"," + extraFields + "\"access_token\":\"" + accessToken
                + "\",\"refresh_token\":\"" + refreshToken + "\"}";
    }
}
