/*
 * Stand-in for KopHou's game server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the paths the app's WebService and ShopService call, computed from the deck
 * payload files it is given (by default the app's bundled res/raw/dk*.plist and the extra decks in
 * stubs/gameserver/decks). Prices are kept in stubs/gameserver/prices.properties. It takes no
 * payment: restore lists only purchases a test recorded with recordPurchase.
 */
package gameserver;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class GameServer {
    private final HttpServer server;
    /** The newest payload of each deck, by deckId. */
    private final Map<Integer, Payload> decks = new TreeMap<Integer, Payload>();
    private final Properties prices = new Properties();
    private final Map<String, Set<Integer>> purchases = new HashMap<String, Set<Integer>>();

    private static class Payload {
        File file;
        int deckId, version;
        String name;
        boolean premium;

        int packageId() {
            return deckId * 100 + version;
        }
    }

    /** The bundled decks and the stand-in's own extra decks. */
    public static List<File> defaultPayloads() {
        List<File> files = new ArrayList<File>();
        for (String folder : new String[] {"src/main/res/raw", "stubs/gameserver/decks"}) {
            File[] found = new File(folder).listFiles((dir, name) -> name.startsWith("dk"));
            for (File file : found) {
                files.add(file);
            }
        }
        return files;
    }

    public GameServer(List<File> payloadFiles) throws Exception {
        for (File file : payloadFiles) {
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(file);
            Payload payload = new Payload();
            payload.file = file;
            payload.deckId = ((NSNumber) dict.get("deckId")).intValue();
            payload.version = ((NSNumber) dict.get("version")).intValue();
            payload.name = dict.get("name").toString();
            payload.premium = ((NSNumber) dict.get("premium")).boolValue();
            Payload known = decks.get(payload.deckId);
            if (known == null || known.version < payload.version) {
                decks.put(payload.deckId, payload);
            }
        }
        InputStream priceFile = new FileInputStream("stubs/gameserver/prices.properties");
        prices.load(priceFile);
        priceFile.close();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to point the app's "kophou.server" setting at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Records that userId bought deckId; only tests call this. */
    public synchronized void recordPurchase(String userId, int deckId) {
        purchases.computeIfAbsent(userId, key -> new HashSet<Integer>()).add(deckId);
    }

    private void handle(HttpExchange exchange) {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String route = path.length > 2 ? path[1] + "/" + path[2] : "";
            JSONObject answer = new JSONObject();
            if (route.equals("deck/manifest")) {
                JSONArray packages = new JSONArray();
                for (Payload payload : decks.values()) {
                    packages.put(new JSONObject()
                            .put("deckId", payload.deckId)
                            .put("packageId", payload.packageId())
                            .put("name", payload.name)
                            .put("version", payload.version)
                            .put("resource", payload.deckId + ".plist"));
                }
                answer.put("status", "ok").put("packages", packages);
            } else if (route.equals("deck/download") && path.length > 3) {
                for (Payload payload : decks.values()) {
                    if (String.valueOf(payload.packageId()).equals(path[3])) {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(payload.file.toPath()));
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "unknown package".getBytes("UTF-8"));
                return;
            } else if (route.equals("deck/pricing") && path.length > 3) {
                Payload payload = decks.get(Integer.parseInt(path[3]));
                String price = prices.getProperty(path[3]);
                if (payload != null && payload.premium && price != null) {
                    answer.put("status", "ok").put("price", Integer.parseInt(price));
                } else {
                    answer.put("status", "error");
                }
            } else if (route.equals("deck/purchase") && path.length > 3 && query.containsKey("userId")) {
                answer.put("status", "ok").put("redirectUrl", url() + "/shop/pay?deckId=" + path[3]);
            } else if (route.equals("shop/pay")) {
                send(exchange, 200, "text/html", ("<html><body><p>Payment is not available on this"
                        + " stand-in server.</p></body></html>").getBytes("UTF-8"));
                return;
            } else if (route.equals("shop/restore") && query.containsKey("userId")) {
                JSONArray owned = new JSONArray();
                synchronized (this) {
                    for (int deckId : purchases.getOrDefault(query.get("userId"), new HashSet<Integer>())) {
                        owned.put(deckId);
                    }
                }
                answer.put("status", "ok").put("purchases", owned);
            } else {
                answer.put("status", "error");
            }
            send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(java.net.URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? java.net.URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(body);
        outputStream.close();
    }
}
