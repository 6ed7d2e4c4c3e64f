// Stand-in for the servers the app talks to, which can't be had here: the menu server, the feed
// servers, the push registration server and the subscriber check (a sign-in service: it never
// grants). It serves the data files in its folder over HTTP on 127.0.0.1:80 and HTTPS on
// 127.0.0.1:443; the hosts file beside it maps the app's hostnames there.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final String menu;
    private final List<JSONObject> assets = new ArrayList<>();
    private final JSONArray deleted;
    /** Registered push devices and their notification types. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(Path dir) throws IOException, JSONException {
        menu = new String(Files.readAllBytes(dir.resolve("uasportsapp.json")), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dir.resolve("assets.json")), StandardCharsets.UTF_8));
        JSONArray all = data.getJSONArray("assets");
        for (int i = 0; i < all.length(); i++) {
            assets.add(all.getJSONObject(i));
        }
        deleted = data.getJSONArray("deleted");
    }

    public void start(Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = null;
        String type = "application/json";
        try {
            if (path.equals("/menus/uasportsapp.json")) {
                body = menu;
            } else if (path.equals("/feeder/") && "recent".equals(query.get("action"))) {
                body = recent(query).toString();
            } else if (path.equals("/feeder/") && "published".equals(query.get("action"))) {
                body = published(query).toString();
            } else if (path.equals("/mobile/push_notify/api.php") && "push_notify_update".equals(query.get("action"))) {
                String device = query.get("deviceid");
                if (device != null && !device.isEmpty()) {
                    devices.put(device, query.getOrDefault("types", ""));
                }
                body = new JSONObject().put("success", device != null && !device.isEmpty()).toString();
            } else if (path.equals("/PTUC-GUP/user/") && query.containsKey("callback")) {
                type = "application/javascript";
                body = query.get("callback") + "(" + new JSONObject().put("subscriber", false).put("status", "inactive") + ");";
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A section's list: matching assets, newest first, from start, at most limit. */
    JSONObject recent(Map<String, String> query) throws JSONException {
        List<String> types = query.containsKey("type") ? Arrays.asList(query.get("type").split(",")) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject asset : assets) {
            List<String> keywords = strings(asset.getJSONArray("keywords"));
            if ((types == null || types.contains(asset.getString("type")))
                    && !keywords.contains(query.get("nq"))
                    && (!query.containsKey("keyword") || keywords.contains(query.get("keyword")))
                    && (!query.containsKey("section") || inSection(asset, query.get("section")))
                    && (!query.containsKey("q") || hasTerms(asset, query.get("q")))) {
                found.add(asset);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("starttime"), a.optLong("starttime")));
        int start = Math.min(Integer.parseInt(query.getOrDefault("start", "0")), found.size());
        int end = Math.min(start + Integer.parseInt(query.getOrDefault("limit", "25")), found.size());
        JSONArray deletedassets = new JSONArray();
        for (String id : strings(deleted)) {
            deletedassets.put(new JSONObject().put("id", id));
        }
        return new JSONObject().put("assets", new JSONArray(found.subList(start, end)))
                .put("deletedassets", deletedassets).put("nextstart", end);
    }

    /** One asset, and its children (each with the fields of its reference) when expandchildren=1. */
    JSONObject published(Map<String, String> query) throws JSONException {
        JSONArray found = new JSONArray();
        JSONObject asset = find(query.get("id"));
        if (asset != null) {
            found.put(asset);
            JSONArray children = asset.getJSONArray("children");
            for (int i = 0; "1".equals(query.get("expandchildren")) && i < children.length(); i++) {
                JSONObject reference = children.getJSONObject(i);
                JSONObject child = find(reference.getString("id"));
                if (child != null) {
                    child = new JSONObject(child.toString());
                    for (String key : strings(reference.names())) {
                        child.put(key, reference.get(key));
                    }
                    found.put(child);
                }
            }
        }
        return new JSONObject().put("assets", found);
    }

    private JSONObject find(String id) throws JSONException {
        for (JSONObject asset : assets) {
            if (asset.getString("id").equals(id)) {
                return asset;
            }
        }
        return null;
    }

    private static boolean inSection(JSONObject asset, String section) throws JSONException {
        for (String assetsection : strings(asset.getJSONArray("sections"))) {
            if (assetsection.startsWith(section)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTerms(JSONObject asset, String terms) throws JSONException {
        String text = (asset.getString("title") + " " + asset.getString("teaser") + " " + asset.optString("body")).toLowerCase();
        for (String term : terms.toLowerCase().trim().split("\\s+")) {
            if (!text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Runs the stand-in alone: java ... standin.StandInServer [data folder] [keystore] */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Paths.get(args.length > 0 ? args[0] : "stubs/standin"));
        server.start(Paths.get(args.length > 1 ? args[1] : "target/standin.p12"));
        System.out.println("Stand-in server on 127.0.0.1:80 and :443");
    }
}
