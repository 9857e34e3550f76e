package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud backend (the sign-in service and the server that commands devices),
 * which can't be had here. A plain HTTP server on 127.0.0.1 that answers the requests the app's
 * jobs send, from the request and its data file: the v3 JSON API under /api/braravik/v3/, the v2
 * XML API under /api/braravik/v2/ and the be-status document.
 *
 * Settings: the data file (system property backend.data, default stubs/backend/backend.json)
 * holds the port, the accounts (sign-up adds to it), teams, deploy codes, heartbeat intervals, the
 * relay and the policy the server manages; the system property backend.port overrides the port,
 * and backend.keystore (a PKCS12 file; its password in backend.keystore.password, default
 * changeit) puts the server behind HTTPS.
 * Purchases and activation or event codes are refused: nothing here grants a licence.
 */
public class Backend {
    private static final String V3 = "/api/braravik/v3/";
    private static final String V2 = "/api/braravik/v2/";
    private static final int OK = 20200;
    private static final int AUTH_FAILED = 41401;
    private static final int NOT_FOUND = 40402;
    private static final int REFUSED = 40403;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path dataFile;
    private final JsonObject data;
    private final HttpServer server;

    private final Map<String, String> authTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> servers = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> serviceTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pendingCommands = new ConcurrentHashMap<>();
    private final List<Map<String, String>> sessionReports = new ArrayList<>();
    private final AtomicLong sessionIds = new AtomicLong();

    public static void main(String[] args) throws IOException {
        Backend backend = start(Paths.get(System.getProperty("backend.data", "stubs/backend/backend.json")));
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort());
    }

    public static Backend start(Path dataFile) throws IOException {
        return new Backend(dataFile);
    }

    private Backend(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        int port = Integer.getInteger("backend.port", data.get("port").getAsInt());
        String keystore = System.getProperty("backend.keystore");
        if (keystore == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } else {
            // Behind HTTPS with the key and certificate of a PKCS12 keystore
            char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
            try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, password);
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                server = https;
            } catch (GeneralSecurityException e) {
                throw new IOException("Unusable keystore " + keystore, e);
            }
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a command (force_logoff, update_policy, ...) for the device's next heartbeat. */
    public void command(String devUuid, String name) {
        pendingCommands.computeIfAbsent(devUuid, key -> new JsonObject()).addProperty(name, true);
    }

    /** The registered server record of a device, or null. */
    public JsonObject server(String devUuid) {
        return servers.get(devUuid);
    }

    public boolean hasServiceToken(String token) {
        return serviceTokens.containsKey(token);
    }

    public synchronized List<Map<String, String>> sessionReports() {
        return new ArrayList<>(sessionReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith(V3)) {
                handleV3(exchange, path.substring(V3.length()));
            } else if (path.startsWith(V2)) {
                handleV2(exchange, path.substring(V2.length()));
            } else if (path.startsWith("/be-status/")) {
                beStatus(exchange);
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // v3: HTTP 200 with {"result":..,"data":{..},"commands":{..},"messages":[..]}

    private void handleV3(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String body = body(exchange);
        Map<String, String> form = form(body);
        String device = exchange.getRequestHeaders().getFirst("X-SP-DevUUID");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("T1 ")
                && !authTokens.containsKey(authorization.substring(3))) {
            v3(exchange, AUTH_FAILED, null, "The session has expired, sign in again");
            return;
        }
        String[] parts = path.split("/");
        String resource = method + " " + parts[0];
        String id = parts.length > 1 ? decodeSegment(parts[parts.length - 1]) : null;
        switch (resource) {
            case "PUT user":
                if (parts.length > 1 && parts[1].equals("verify")) {
                    signIn(exchange, form);
                } else {
                    v3(exchange, NOT_FOUND, null, "Unknown request");
                }
                return;
            case "POST user": {
                String error = signUp(form.get("email"), form.get("password"), form.getOrDefault("password_confirmation", form.get("password")));
                v3(exchange, error == null ? OK : 42422, error == null ? new JsonObject() : null, error);
                return;
            }
            case "GET user": {
                // user/resetpw/<base64 e-mail>
                String email = id == null ? null : new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
                boolean known = email != null && password(email) != null;
                v3(exchange, known ? OK : NOT_FOUND, known ? new JsonObject() : null, known ? null : "No account for " + email);
                return;
            }
            case "POST servers":
            case "PUT servers": {
                if (parts.length > 2 && parts[1].equals("heartbeat")) {
                    heartbeat(exchange, id);
                    return;
                }
                JsonObject node = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
                JsonObject record = node.has("server") && node.get("server").isJsonObject()
                        ? node.getAsJsonObject("server") : new JsonObject();
                String uuid = id != null ? id : device;
                record.addProperty("online", true);
                servers.merge(uuid, record, (old, update) -> {
                    update.entrySet().forEach(entry -> old.add(entry.getKey(), entry.getValue()));
                    return old;
                });
                v3(exchange, OK, new JsonObject(), null);
                return;
            }
            case "DELETE servers": {
                JsonObject record = servers.get(id);
                if (record != null) {
                    record.addProperty("online", false);
                }
                v3(exchange, record != null ? OK : NOT_FOUND, new JsonObject(), null);
                return;
            }
            case "PUT policy":
                policy(exchange, body);
                return;
            case "POST service": {
                JsonObject token = new JsonObject();
                token.addProperty("token", UUID.randomUUID().toString());
                for (String key : new String[] {"category", "mode", "kind"}) {
                    if (form.containsKey(key)) {
                        token.addProperty(key, Integer.parseInt(form.get(key)));
                    }
                }
                token.addProperty("status", "1".equals(form.get("status")));
                serviceTokens.put(token.get("token").getAsString(), token);
                JsonObject reply = new JsonObject();
                reply.add("token", token);
                v3(exchange, OK, reply, null);
                return;
            }
            case "DELETE service": {
                boolean removed = id != null && serviceTokens.remove(id) != null;
                v3(exchange, removed ? OK : NOT_FOUND, new JsonObject(), removed ? null : "No such service");
                return;
            }
            case "GET team":
                team(exchange, id);
                return;
            case "GET deploy": {
                JsonObject deploy = find("deploy_codes", "code", id);
                if (deploy == null) {
                    v3(exchange, NOT_FOUND, null, "Unknown deploy code");
                    return;
                }
                JsonObject reply = deploy.deepCopy();
                reply.remove("code");
                v3(exchange, OK, reply, null);
                return;
            }
            case "DELETE unlink_srs": {
                JsonObject record = servers.get(id);
                if (record != null) {
                    record.remove("team");
                }
                v3(exchange, OK, new JsonObject(), null);
                return;
            }
            case "POST relay": {
                JsonObject relay = data.getAsJsonObject("relay").deepCopy();
                relay.addProperty("relay_key_srs", UUID.randomUUID().toString());
                JsonObject reply = new JsonObject();
                reply.add("relay_info", relay);
                v3(exchange, OK, reply, null);
                return;
            }
            case "POST session": {
                synchronized (this) {
                    sessionReports.add(form);
                }
                JsonObject session = new JsonObject();
                session.addProperty("id", sessionIds.incrementAndGet());
                if (form.containsKey("category")) {
                    session.addProperty("category", Integer.parseInt(form.get("category")));
                }
                session.addProperty("interval", data.getAsJsonObject("intervals").get("session_interval").getAsInt());
                JsonObject reply = new JsonObject();
                reply.add("session", session);
                v3(exchange, OK, reply, null);
                return;
            }
            case "POST purchase":
            case "GET sku":
            case "PUT use_activation_code":
            case "PUT use_event_code":
                v3(exchange, REFUSED, null, "Not paid");
                return;
            default:
                v3(exchange, NOT_FOUND, null, "Unknown request " + resource);
        }
    }

    private void signIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.get("email");
        String stored = email == null ? null : password(email);
        if (stored == null || !stored.equals(form.get("password"))) {
            v3(exchange, AUTH_FAILED, null, "Wrong e-mail or password");
            return;
        }
        String token = UUID.randomUUID().toString();
        authTokens.put(token, email);
        JsonObject user = new JsonObject();
        user.addProperty("auth_token", token);
        user.addProperty("name", email);
        user.addProperty("activated", true);
        JsonObject reply = new JsonObject();
        reply.add("user", user);
        v3(exchange, OK, reply, null);
    }

    private void heartbeat(HttpExchange exchange, String devUuid) throws IOException {
        if (devUuid == null || !servers.containsKey(devUuid)) {
            v3(exchange, NOT_FOUND, null, "Unknown server");
            return;
        }
        servers.get(devUuid).addProperty("online", true);
        JsonObject reply = new JsonObject();
        reply.add("intervals", data.getAsJsonObject("intervals").deepCopy());
        JsonObject commands = pendingCommands.remove(devUuid);
        send(exchange, 200, "application/json", envelope(OK, reply, commands, null));
    }

    /**
     * The reply holds the settings the server manages that differ from the device's, so a device
     * that took them over gets none back and stops resending.
     */
    private void policy(HttpExchange exchange, String body) throws IOException {
        JsonObject sent = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
        JsonObject devicePolicy = sent.has("policy") && sent.get("policy").isJsonObject()
                ? sent.getAsJsonObject("policy") : new JsonObject();
        JsonObject changes = new JsonObject();
        for (Map.Entry<String, JsonElement> managed : data.getAsJsonObject("policy").entrySet()) {
            JsonObject device = devicePolicy.has(managed.getKey()) && devicePolicy.get(managed.getKey()).isJsonObject()
                    ? devicePolicy.getAsJsonObject(managed.getKey()) : new JsonObject();
            JsonObject differing = new JsonObject();
            for (Map.Entry<String, JsonElement> field : managed.getValue().getAsJsonObject().entrySet()) {
                if (!field.getValue().equals(device.get(field.getKey()))) {
                    differing.add(field.getKey(), field.getValue().deepCopy());
                }
            }
            if (differing.size() > 0) {
                changes.add(managed.getKey(), differing);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("policy", changes);
        v3(exchange, OK, reply, null);
    }

    private void team(HttpExchange exchange, String id) throws IOException {
        JsonObject team = id == null ? first("teams") : find("teams", "id", id);
        if (team == null) {
            v3(exchange, NOT_FOUND, null, "Unknown team");
            return;
        }
        JsonObject businessTeam = new JsonObject();
        businessTeam.add("name", team.get("name"));
        businessTeam.add("owner", team.get("owner"));
        JsonObject reply = new JsonObject();
        reply.add("business_team", businessTeam);
        v3(exchange, OK, reply, null);
    }

    private void v3(HttpExchange exchange, int result, JsonObject replyData, String message) throws IOException {
        send(exchange, 200, "application/json", envelope(result, replyData, null, message));
    }

    private String envelope(int result, JsonObject replyData, JsonObject commands, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("result", result);
        if (replyData != null) {
            envelope.add("data", replyData);
        }
        if (commands != null) {
            envelope.add("commands", commands);
        }
        if (message != null) {
            JsonArray messages = new JsonArray();
            messages.add(message);
            envelope.add("messages", messages);
        }
        return envelope.toString();
    }

    // v2: HTTP status codes and XML bodies; Basic auth with the account's e-mail and password

    private void handleV2(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String body = body(exchange);
        Map<String, String> form = form(body);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (exchange.getRequestHeaders().containsKey("API-Digest") && userAgent != null) {
            // A signing client checks that the answer comes from a server of its product.
            String[] fields = userAgent.split(" ");
            exchange.getResponseHeaders().set("User-Agent", "Backend/1 stand-in v2 " + fields[fields.length - 1]);
        }
        String resource = method + " " + path.replaceAll("/.*", "");
        switch (resource) {
            case "POST verify": {
                String stored = password(form.get("email"));
                if (stored == null || !stored.equals(form.get("password"))) {
                    xml(exchange, 401, errors("Wrong e-mail or password"));
                    return;
                }
                xml(exchange, 200, "<user activated=\"true\" sc_uuid=\"" + UUID.nameUUIDFromBytes(form.get("email").getBytes(StandardCharsets.UTF_8)) + "\"/>");
                return;
            }
            case "POST user": {
                String error = signUp(form.get("email"), form.get("password"), form.get("password_confirmation"));
                xml(exchange, error == null ? 200 : 422, error == null ? "<user activated=\"false\"/>" : errors(error));
                return;
            }
            case "GET reset": {
                boolean known = password(query.get("email")) != null;
                xml(exchange, known ? 200 : 404, known ? "<reset/>" : errors("No account for " + query.get("email")));
                return;
            }
            case "PUT server":
            case "DELETE server": {
                if (!basicAuth(exchange)) {
                    xml(exchange, 401, errors("Wrong e-mail or password"));
                    return;
                }
                String uuid = path.substring("server/".length()).replace(".xml", "");
                JsonObject record = servers.computeIfAbsent(uuid, key -> new JsonObject());
                record.addProperty("online", method.equals("PUT"));
                Matcher forceAuth = Pattern.compile("<force_auth>(\\d+)</force_auth>").matcher(body);
                if (forceAuth.find()) {
                    record.addProperty("force_auth", Integer.parseInt(forceAuth.group(1)));
                }
                JsonObject intervals = data.getAsJsonObject("intervals");
                xml(exchange, 200, "<user><options version=\"1\" hb_period=\"" + intervals.get("default_interval").getAsInt()
                        + "\" hb_relay_period=\"" + intervals.get("relay_interval").getAsInt()
                        + "\" hb_session_period=\"" + intervals.get("session_interval").getAsInt()
                        + "\"/><policy version=\"1\"/></user>");
                return;
            }
            case "GET relay": {
                if (!basicAuth(exchange)) {
                    xml(exchange, 401, errors("Wrong e-mail or password"));
                    return;
                }
                JsonObject relay = data.getAsJsonObject("relay");
                xml(exchange, 200, "<relay ip=\"" + relay.get("ip_addr").getAsString() + "\" port=\""
                        + relay.get("port").getAsInt() + "\" key=\"" + UUID.randomUUID() + "\"/>");
                return;
            }
            default:
                xml(exchange, 404, errors("Unknown request " + resource));
        }
    }

    private boolean basicAuth(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String stored = colon < 0 ? null : password(pair.substring(0, colon));
        return stored != null && stored.equals(pair.substring(colon + 1));
    }

    private static String errors(String message) {
        return "<errors><error>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</error></errors>";
    }

    private void xml(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/xml", body);
    }

    /** The status document: a systemcrisis when the data file names one, else not found. */
    private void beStatus(HttpExchange exchange) throws IOException {
        JsonObject crisis = data.has("crisis") ? data.getAsJsonObject("crisis") : null;
        if (crisis == null) {
            send(exchange, 404, "application/xml", "");
            return;
        }
        xml(exchange, 200, "<systemcrisis><info kind=\"" + crisis.get("kind").getAsString() + "\" no=\"1\" severity=\""
                + crisis.get("severity").getAsString() + "\" until=\"\"><text>" + crisis.get("text").getAsString()
                + "</text></info></systemcrisis>");
    }

    // Accounts, kept in the data file

    private synchronized String password(String email) {
        JsonObject account = email == null ? null : find("accounts", "email", email);
        return account == null ? null : account.get("password").getAsString();
    }

    /** Adds the account to the data file; returns why it can't, or null. */
    private synchronized String signUp(String email, String password, String confirmation) {
        if (email == null || !email.contains("@")) {
            return "Email is invalid";
        }
        if (password == null || password.isEmpty() || !password.equals(confirmation)) {
            return "Password doesn't match confirmation";
        }
        if (find("accounts", "email", email) != null) {
            return "Email has already been taken";
        }
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", password);
        data.getAsJsonArray("accounts").add(account);
        try {
            Files.writeString(dataFile, gson.toJson(data) + "\n");
        } catch (IOException e) {
            return "Can't store the account: " + e.getMessage();
        }
        return null;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has(key) && entry.get(key).getAsString().equalsIgnoreCase(value)) {
                return entry;
            }
        }
        return null;
    }

    private JsonObject first(String list) {
        JsonArray entries = data.getAsJsonArray(list);
        return entries.size() == 0 ? null : entries.get(0).getAsJsonObject();
    }

    // HTTP helpers

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Decodes a form or query: "a=1&b=2". */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty() || text.startsWith("{") || text.startsWith("<")) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Decodes a path segment, where "+" is itself. */
    private static String decodeSegment(String text) {
        return decode(text.replace("+", "%2B"));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
