package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's servers, which can't be had here: login (/auth, /token), domain
 * (/graphql and the floor plans), user (users/me, the avatar), events (the uploads) and the
 * forced-update config (/android), all on one port of 127.0.0.1. It serves a data folder
 * (stubs/backend/data). PINs go to the console and target/backend/pins.log, events to memory and
 * target/backend/events.log. Start: see README ("Replacement backend").
 */
public class BackendServer {

    private static final String[] EVENT_PATHS = {
            "/locationevents", "/beaconevents", "/proximityevents", "/floorplanappevents"};

    private final File mDataDir;
    private final File mOutDir = new File("target/backend");
    private final DomainGraph mGraph;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();

    /** email code -> {email, PIN} */
    private final Map<String, String[]> mEmailCodes = new HashMap<>();
    /** access token -> {user id, expiry in epoch millis} */
    private final Map<String, Object[]> mAccessTokens = new HashMap<>();
    /** refresh token -> user id */
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();
    private final Map<String, JsonArray> mEvents = new HashMap<>();
    private final Map<String, String> mPins = new HashMap<>();

    private long mTokenLifetimeSeconds = 3600;
    private Long mMinVersionCode;
    private HttpServer mServer;

    public BackendServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        mGraph = new DomainGraph(dataDir);
        for (String path : EVENT_PATHS) {
            mEvents.put(path, new JsonArray());
        }
    }

    /**
     * Usage: BackendServer [port (0 = any free port)] [data folder]
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        BackendServer server = new BackendServer(dataDir);
        server.start(port);
        System.out.println("Backend listening on " + server.getBaseUrl());
        System.out.println("Point the app at it with -Dsmartoffice.backend=" + server.getBaseUrl());
    }

    /**
     * Listens on 127.0.0.1:port (0 = any free port) and returns the port taken.
     */
    public int start(int port) throws IOException {
        mOutDir.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error("invalid_request", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Lifetime (expires_in) of the access tokens issued from now on.
     */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        mTokenLifetimeSeconds = seconds;
    }

    /**
     * Makes every issued access token expired, so that the next call answers 401.
     */
    public synchronized void expireAccessTokens() {
        for (Object[] token : mAccessTokens.values()) {
            token[1] = 0L;
        }
    }

    /**
     * Forgets every refresh token, so that the refresh_token grant answers 400.
     */
    public synchronized void revokeRefreshTokens() {
        mRefreshTokens.clear();
    }

    /**
     * Overrides min_version_code of config.json.
     */
    public synchronized void setMinVersionCode(long minVersionCode) {
        mMinVersionCode = minVersionCode;
    }

    /**
     * The last PIN "sent" to this email.
     */
    public synchronized String getPin(String email) {
        return mPins.get(email);
    }

    /**
     * The events POSTed to path (for example "/locationevents"), as GET on it gives them back.
     */
    public synchronized String getEvents(String path) {
        return mGson.toJson(mEvents.get(path));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/auth") && method.equals("GET")) {
            auth(exchange, query);
            return;
        } else if (path.equals("/token") && method.equals("POST")) {
            token(exchange, JsonParser.parseString(readBody(exchange)).getAsJsonObject());
            return;
        } else if (path.equals("/android") && method.equals("GET")) {
            config(exchange);
            return;
        }

        String userId = bearerUser(exchange);
        if (userId == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(exchange, 401, error("invalid_token", "missing, unknown or expired access token"));
        } else if (path.equals("/graphql") && method.equals("GET")) {
            send(exchange, 200, mGraph.execute(query.get("query"), userId));
        } else if (path.startsWith("/floorplans/") && method.equals("GET")) {
            sendFile(exchange, new File(mDataDir, path.substring(1)), "application/xml");
        } else if (path.equals("/users/me") && method.equals("PATCH")) {
            patchUser(exchange, userId, JsonParser.parseString(readBody(exchange)).getAsJsonArray());
        } else if (path.equals("/users/me/avatar") && method.equals("PUT")) {
            mAvatars.put(userId, multipartPart(exchange, "avatar"));
            mGraph.user(userId).put("avatarUrl", getBaseUrl() + "/avatars/" + userId);
            sendEmpty(exchange, 204);
        } else if (path.equals("/users/me/avatar") && method.equals("DELETE")) {
            mAvatars.remove(userId);
            mGraph.user(userId).remove("avatarUrl");
            sendEmpty(exchange, 204);
        } else if (path.startsWith("/avatars/") && method.equals("GET")) {
            byte[] avatar = mAvatars.get(path.substring("/avatars/".length()));
            if (avatar == null) {
                send(exchange, 404, error("not_found", path));
            } else {
                sendBytes(exchange, 200, "image/jpeg", avatar);
            }
        } else if (mEvents.containsKey(path) && method.equals("POST")) {
            JsonElement event = JsonParser.parseString(readBody(exchange));
            mEvents.get(path).add(event);
            log("events.log", path.substring(1) + " user=" + userId + " " + event);
            sendEmpty(exchange, 204);
        } else if (mEvents.containsKey(path) && method.equals("GET")) {
            send(exchange, 200, mEvents.get(path));
        } else {
            send(exchange, 404, error("not_found", method + " " + path));
        }
    }

    /**
     * Gives an email code for a known user's email and "sends" a fresh PIN for it.
     */
    private void auth(HttpExchange exchange, Map<String, String> query) throws IOException {
        String email = query.get("email");
        if (!"email_pin_code".equals(query.get("response_type"))) {
            send(exchange, 400, error("unsupported_response_type", query.get("response_type")));
        } else if (email == null || mGraph.userByEmail(email) == null) {
            send(exchange, 400, error("invalid_email", "no user with email " + email));
        } else {
            String emailCode = randomHex(16);
            String pin = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
            mEmailCodes.put(emailCode, new String[] {email, pin});
            mPins.put(email, pin);
            System.out.println("PIN for " + email + ": " + pin);
            log("pins.log", email + " " + pin);
            JsonObject body = new JsonObject();
            body.addProperty("email_code", emailCode);
            send(exchange, 200, body);
        }
    }

    private void token(HttpExchange exchange, JsonObject request) throws IOException {
        String grantType = string(request, "grant_type");
        if ("email_pin_code".equals(grantType)) {
            String[] emailPin = mEmailCodes.get(string(request, "email_code"));
            if (emailPin == null) {
                send(exchange, 400, error("code_not_found", "unknown email code"));
            } else if (!emailPin[1].equals(string(request, "pin_code"))) {
                send(exchange, 400, error("code_not_verified", "wrong PIN"));
            } else {
                mEmailCodes.remove(string(request, "email_code"));
                String userId = (String) mGraph.userByEmail(emailPin[0]).get("id");
                String refreshToken = randomHex(32);
                mRefreshTokens.put(refreshToken, userId);
                sendTokens(exchange, userId, refreshToken);
            }
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = string(request, "refresh_token");
            String userId = mRefreshTokens.get(refreshToken);
            if (userId == null) {
                send(exchange, 400, error("invalid_grant", "unknown refresh token"));
            } else {
                sendTokens(exchange, userId, refreshToken);
            }
        } else {
            send(exchange, 400, error("unsupported_grant_type", grantType));
        }
    }

    private void sendTokens(HttpExchange exchange, String userId, String refreshToken)
            throws IOException {
        String accessToken = randomHex(32);
        mAccessTokens.put(accessToken, new Object[] {userId,
                System.currentTimeMillis() + mTokenLifetimeSeconds * 1000L});
        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("expires_in", mTokenLifetimeSeconds);
        body.addProperty("refresh_token", refreshToken);
        send(exchange, 200, body);
    }

    private String bearerUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] token = auth == null || !auth.startsWith("Bearer ") ? null
                : mAccessTokens.get(auth.substring("Bearer ".length()));
        return token == null || (Long) token[1] <= System.currentTimeMillis() ? null
                : (String) token[0];
    }

    /**
     * Applies JSON patch operations (add, replace, remove) on /fullname and /locationVisible.
     */
    private void patchUser(HttpExchange exchange, String userId, JsonArray operations)
            throws IOException {
        Map<String, Object> user = mGraph.user(userId);
        for (JsonElement element : operations) {
            JsonObject operation = element.getAsJsonObject();
            String op = string(operation, "op");
            String field = string(operation, "path").substring(1);
            if (!field.equals("fullname") && !field.equals("locationVisible")) {
                send(exchange, 400, error("invalid_path", field));
                return;
            } else if (op.equals("remove")) {
                user.remove(field);
            } else if (op.equals("add") || op.equals("replace")) {
                JsonElement value = operation.get("value");
                user.put(field, field.equals("fullname") ? (Object) value.getAsString()
                        : (Object) value.getAsBoolean());
            } else {
                send(exchange, 400, error("invalid_op", op));
                return;
            }
        }
        sendEmpty(exchange, 204);
    }

    private void config(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(new String(Files.readAllBytes(
                new File(mDataDir, "config.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        synchronized (this) {
            if (mMinVersionCode != null) {
                body.addProperty("min_version_code", mMinVersionCode);
            }
        }
        send(exchange, 200, body);
    }

    /**
     * The content of the multipart/form-data part with this name.
     */
    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char and back, so the binary content survives.
        String body = new String(readBytes(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4, part.length() - 2)
                        .getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("no part " + name);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject error(String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return body;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder result = new StringBuilder();
        for (byte b : random) {
            result.append(String.format(Locale.ROOT, "%02x", b));
        }
        return result.toString();
    }

    private void log(String fileName, String line) throws IOException {
        try (PrintStream out = new PrintStream(
                new FileOutputStream(new File(mOutDir, fileName), true), true, "UTF-8")) {
            out.println(new Date() + " " + line);
        }
    }

    private static byte[] readBytes(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            result.write(buffer, 0, n);
        }
        return result.toByteArray();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange), StandardCharsets.UTF_8);
    }

    private void send(HttpExchange exchange, int status, Object json) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8",
                mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file, String contentType)
            throws IOException {
        if (file.isFile()) {
            sendBytes(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
        } else {
            sendEmpty(exchange, 404);
        }
    }

    private static void sendEmpty(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType,
            byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
