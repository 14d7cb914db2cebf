/*
 * Stand-in for Facebook's Graph servers, which can't be had here: an HTTPS server on 127.0.0.1 that
 * answers the Graph calls of the Facebook SDK from the accounts, friendships and requests of the
 * world data file. Its key pair is the trust store that the build makes (javax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
    private static class Token {
        String user;
        Set<String> granted;
        Set<String> declined;
    }

    private static GraphServer running;

    public final int port;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Accounts that use the app: players in the world, and whoever signs in. */
    private final Set<String> players = new HashSet<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Set<String>> friendships = new HashMap<>();
    /** Requests waiting in their recipient's apprequests. */
    private final List<JSONObject> requests = new ArrayList<>();
    public final List<String> posts = new ArrayList<>();
    /** Requests received and answered so far. */
    public final AtomicLong received = new AtomicLong();
    public final AtomicLong served = new AtomicLong();
    private int nextId = 1;

    public static synchronized GraphServer start() throws Exception {
        if (running == null) {
            running = new GraphServer();
        }
        return running;
    }

    private GraphServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Forgets all, then takes the world's accounts, their friendships and the requests they received. */
    public synchronized void load(JSONObject world) throws JSONException {
        accounts.clear();
        players.clear();
        tokens.clear();
        friendships.clear();
        requests.clear();
        posts.clear();
        JSONArray list = world.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = new JSONObject(list.getJSONObject(i).toString());
            accounts.put(account.getString("id"), account);
            friendships.put(account.getString("id"), new HashSet<>());
            if (account.has("player")) {
                players.add(account.getString("id"));
            }
        }
        for (JSONObject account : accounts.values()) {
            JSONArray friends = account.optJSONArray("friends");
            for (int f = 0; friends != null && f < friends.length(); f++) {
                friendships.get(account.getString("id")).add(friends.getString(f));
                friendships.get(friends.getString(f)).add(account.getString("id"));
            }
        }
        for (JSONObject account : accounts.values()) {
            JSONArray received = account.optJSONArray("requests");
            for (int r = 0; received != null && r < received.length(); r++) {
                JSONObject request = received.getJSONObject(r);
                sendRequest(request.getString("from"), List.of(account.getString("id")), request.getString("message"));
            }
        }
    }

    /** The permissions the account last granted, for a sign-in that asks again. */
    public synchronized Set<String> granted(String id) {
        Set<String> granted = new HashSet<>();
        for (Token token : tokens.values()) {
            if (token.user.equals(id)) {
                granted.addAll(token.granted);
                granted.removeAll(token.declined);
            }
        }
        return granted;
    }

    /** A sign-in: the account now uses the app and gets a new token. */
    public synchronized String signIn(String id, Collection<String> granted, Collection<String> declined) {
        if (!accounts.containsKey(id)) {
            throw new IllegalArgumentException("no account " + id);
        }
        players.add(id);
        String token = "token" + nextId++ + "-" + id;
        Token record = new Token();
        record.user = id;
        record.granted = new HashSet<>(granted);
        record.declined = new HashSet<>(declined);
        tokens.put(token, record);
        return token;
    }

    /** Graph's answer to every call of that account from now on, as {type, code, subcode}; null ends it. */
    public synchronized void fail(String id, JSONObject error) throws JSONException {
        accounts.get(id).put("graphError", error);
    }

    /** A game request from one account to others; its recipients read it in their apprequests. */
    public synchronized String sendRequest(String from, List<String> to, String message) throws JSONException {
        String id = Integer.toString(nextId++);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String recipient : to) {
            requests.add(new JSONObject().put("id", id + "_" + recipient).put("to", person(recipient, false))
                    .put("from", person(from, false)).put("message", message).put("created_time", iso.format(new Date())));
        }
        return id;
    }

    public synchronized List<JSONObject> requestsTo(String id) throws JSONException {
        List<JSONObject> received = new ArrayList<>();
        for (JSONObject request : requests) {
            if (request.getJSONObject("to").getString("id").equals(id)) {
                received.add(request);
            }
        }
        return received;
    }

    public synchronized String post(String from, String link) {
        posts.add(from + " " + link);
        return from + "_" + nextId++;
    }

    private JSONObject person(String id, boolean picture) throws JSONException {
        JSONObject person = new JSONObject().put("id", id).put("name", accounts.get(id).getString("name"));
        if (picture) {
            person.put("picture", new JSONObject().put("data", new JSONObject()
                    .put("url", "https://graph.localhost:" + port + "/pic/" + id + ".png").put("is_silhouette", false)));
        }
        return person;
    }

    private JSONObject edge(JSONArray data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    /** A friend list: those who play the game, or those who don't (invitable). */
    private JSONArray friends(JSONObject account, boolean playing) throws JSONException {
        JSONArray friends = new JSONArray();
        for (String friend : friendships.get(account.getString("id"))) {
            if (players.contains(friend) == playing) {
                friends.put(person(friend, true));
            }
        }
        return friends;
    }

    private JSONObject me(JSONObject account, Token token, String fields) throws JSONException {
        JSONObject me = new JSONObject();
        String id = account.getString("id");
        JSONArray permissions = new JSONArray();
        for (String permission : token.granted) {
            permissions.put(new JSONObject().put("permission", permission).put("status", "granted"));
        }
        for (String permission : token.declined) {
            permissions.put(new JSONObject().put("permission", permission).put("status", "declined"));
        }
        boolean friendsGranted = token.granted.contains("user_friends");
        // Top-level fields only: nested field lists and modifiers are answered in full.
        for (String field : fields.replaceAll("\\{[^}]*\\}|\\([^)]*\\)", "").split(",")) {
            String name = field.split("\\.")[0].trim();
            if (name.equals("id") || name.equals("name")) {
                me.put(name, account.getString(name));
            } else if (name.equals("gender") && account.has("gender")) {
                me.put(name, account.getString("gender"));
            } else if (name.equals("picture")) {
                me.put(name, person(id, true).get("picture"));
            } else if (name.equals("permissions")) {
                me.put(name, edge(permissions));
            } else if (name.equals("friends")) {
                me.put(name, edge(friendsGranted ? friends(account, true) : new JSONArray()));
            } else if (name.equals("apprequests")) {
                me.put(name, edge(new JSONArray(requestsTo(id))));
            }
        }
        return me;
    }

    private synchronized Object answer(String method, String path, Map<String, String> query) throws JSONException {
        Token token = tokens.get(query.get("access_token"));
        if (!path.startsWith("/me") && !method.equals("DELETE")) {
            return new JSONObject();  // what the SDK asks for by itself: app settings, events
        }
        if (token == null) {
            return error("OAuthException", 190, 0);
        }
        JSONObject account = accounts.get(token.user);
        if (account.has("graphError")) {
            JSONObject failure = account.getJSONObject("graphError");
            return error(failure.getString("type"), failure.getInt("code"), failure.optInt("subcode"));
        }
        if (method.equals("DELETE")) {
            for (JSONObject request : requestsTo(account.getString("id"))) {
                if (path.equals("/" + request.getString("id"))) {
                    requests.remove(request);
                    return new JSONObject().put("success", true);
                }
            }
            return error("GraphMethodException", 100, 33);
        }
        if (path.equals("/me/invitable_friends")) {
            return edge(friends(account, false));
        }
        return me(account, token, query.getOrDefault("fields", "id,name"));
    }

    private JSONObject error(String type, int code, int subcode) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", type + " " + code)
                .put("type", type).put("code", code).put("error_subcode", subcode));
    }

    private void handle(HttpExchange exchange) throws IOException {
        received.incrementAndGet();
        byte[] body;
        String type = "application/json";
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
        try {
            exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/pic/")) {
                body = picture(path.hashCode());
                type = "image/png";
            } else {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
                body = answer(exchange.getRequestMethod(), path, query).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = ("{\"error\":{\"message\":\"" + e + "\",\"type\":\"GraphMethodException\",\"code\":1}}").getBytes(StandardCharsets.UTF_8);
        }
        boolean failed = type.endsWith("json") && new String(body, StandardCharsets.UTF_8).startsWith("{\"error\"");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(failed ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        served.incrementAndGet();
    }

    /** A 16x16 PNG of one colour, the colour taken from the picture's name. */
    static byte[] picture(int seed) throws IOException {
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % 49;
            raw[i] = x == 0 ? 0 : (byte) (seed >> (8 * ((x - 1) % 3)));
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] compressed = new byte[raw.length + 64];
        int length = deflater.deflate(compressed);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(compressed, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
