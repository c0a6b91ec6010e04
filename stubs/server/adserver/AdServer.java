// Stand-in for the Rennefen ad server: answers the SDK's five URIs on 127.0.0.1 from the data files
// in a folder (stubs/server/data by default), builds each answer from the request, and records every
// request it gets (impressions, request logs) so that a run can show them.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdServer {
    /** The system property that AdsConstants reads to point its URIs at a server. */
    public static final String PROPERTY = "rennefen.ads_server";

    private final List<String> hits = new ArrayList<>();
    private volatile File data;
    private HttpServer server;
    private int port;

    public AdServer(File data) {
        this.data = data;
    }

    /** Starts listening (on the same port again after {@link #stop()}) and points the SDK at this server. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PROPERTY, base());
        return base();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + port;
    }

    /** Answers from the data files in this folder from now on. */
    public void setData(File data) {
        this.data = data;
    }

    /** The requests received whose path?query starts with this prefix, oldest first. */
    public List<String> hits(String prefix) {
        List<String> result = new ArrayList<>();
        synchronized (hits) {
            for (String hit : hits) {
                if (hit.startsWith(prefix)) {
                    result.add(hit);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (hits) {
            hits.add(uri.toString());
        }
        Map<String, String> query = parseQuery(uri.getRawQuery());
        int status = 200;
        byte[] body = new byte[0];
        try {
            switch (uri.getPath()) {
                case "/api/v2.0/units/native":
                    body = nativeAds(query).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/ads-api-v3":
                    body = placement(query).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/SDK/dialogads/data.json":
                    body = read("categories.json");
                    break;
                case "/SDK/default_settings/data.json":
                    body = read("settings.json");
                    break;
                case "/icon.png":
                    body = read("icon.png");
                    break;
                case "/api/v1.0/clk/sdk/banner/request":
                case "/impression":
                case "/click":
                    break;
                default:
                    status = 404;
            }
        } catch (JSONException e) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The ads listed for the request's site, with icon, click and impression URLs on this server
    private String nativeAds(Map<String, String> query) throws IOException, JSONException {
        String site = query.get("site_id");
        JSONArray ads = new JSONObject(new String(read("ads.json"), StandardCharsets.UTF_8)).optJSONArray(site);
        JSONArray answer = new JSONArray();
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
            String tracking = "?offer=" + ad.getInt("offerId") + "&site=" + encode(site) + "&type=" + encode(query.get("type"));
            ad.put("iconUrl", base() + "/icon.png");
            ad.put("landingUrl", base() + "/click" + tracking);
            ad.put("clickUrl", base() + "/click" + tracking);
            ad.put("impressionUrl", base() + "/impression" + tracking);
            answer.put(ad);
        }
        return answer.toString();
    }

    // The placement for the request's key, with its two impression URLs; unknown keys are not filled
    private String placement(Map<String, String> query) throws IOException, JSONException {
        String key = query.get("key");
        JSONObject placement = key == null ? null
                : new JSONObject(new String(read("placements.json"), StandardCharsets.UTF_8)).optJSONObject(key);
        if (placement == null) {
            return new JSONObject().put("success", false).toString();
        }
        String tracking = "?placement=" + encode(key) + "&test=" + encode(query.getOrDefault("test", "0"));
        return new JSONObject(placement.toString())
                .put("success", true)
                .put("epomImpression", base() + "/impression" + tracking + "&net=epom")
                .put("networkImpression", base() + "/impression" + tracking + "&net=network")
                .toString();
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(data, name).toPath());
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
