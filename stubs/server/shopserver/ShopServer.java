/*
 * Stand-in for the shop's server (not reachable here): a small JDK HttpServer on a free local port with the
 * endpoints the app calls, matched by the end of the path. The app reaches it through the proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=port()). Answers {"status":200000,"message":"","data":{...}};
 * a missing field or a bad login answers another status with a message.
 */
package shopserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ShopServer {

    /** Where the settings files lie, from the project's root. */
    private static final File DATA = new File("stubs/server");

    /** Each request: method and path. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Each Chat/saveChat record: to_id, content, session_id. */
    public final List<Map<String, String>> chats = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Uploaded files by path. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private final HttpServer http;
    /** What Public/checkUpdates answers. */
    public final Properties update = load("update.properties");
    private final Properties users = load("users.properties");

    private ShopServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        http.start();
    }

    public static ShopServer start() throws IOException {
        return new ShopServer();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static Properties load(String name) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA, name))) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        requests.add(exchange.getRequestMethod() + " " + path);
        System.out.println("shop server: " + exchange.getRequestMethod() + " " + path + " " + params.keySet());

        Map<String, Object> data = new LinkedHashMap<>();
        String missing = null;
        if (path.endsWith("/Public/base64Upload")) {
            missing = missing(params, "image", "dir");
            if (missing == null) {
                String image = "/Uploads/" + params.get("dir") + "/" + (uploads.size() + 1) + ".jpg";
                uploads.put(image, Base64.getMimeDecoder().decode(params.get("image")));
                data.put("image", image);
            }
        } else if (path.endsWith("/Public/checkUpdates")) {
            missing = missing(params, "client");
            data.put("list", update);
        } else if (path.endsWith("/Chat/saveChat")) {
            missing = missing(params, "to_id", "content");
            if (missing == null) {
                chats.add(params);
            }
        } else if (path.endsWith("/Login/Login")) {
            String[] user = users.getProperty(String.valueOf(params.get("username")), "").split(",");
            if (user.length < 4 || !user[0].equals(params.get("password"))) {
                answer(exchange, 400002, "用户名或密码错误", data);
                return;
            }
            Map<String, String> info = new LinkedHashMap<>();
            info.put("id", user[1]);
            info.put("nickname", user[2]);
            info.put("headimgurl", user[3]);
            data.put("user", info);
            data.put("session_id", UUID.randomUUID().toString());
        } else if (uploads.containsKey(path)) {
            byte[] bytes = uploads.get(path);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (missing != null) {
            answer(exchange, 400001, "缺少参数 " + missing, new LinkedHashMap<String, Object>());
        } else {
            answer(exchange, 200000, "", data);
        }
    }

    private static String missing(Map<String, String> params, String... names) {
        for (String name : names) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String message, Map<String, Object> data)
            throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("message", message);
        body.put("data", data);
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
