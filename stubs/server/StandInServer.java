/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on 127.0.0.1 and a
 * free port that answers the app's POST calls (form fields in, {"status","message","logout","data"}
 * JSON out, always HTTP 200) from an in-memory Store seeded from one JSON file (stubs/server/seed.json).
 * It keeps what the app sends and answers from it. Contract: shared notes server.md.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    private static final String ROOT = "/app/v4/";
    private static final int PAGE_SIZE = 20;

    interface Endpoint {
        JsonObject handle(Map<String, String> p);
    }

    /** A GET download (PDF, XLSX …): the file's bytes, or null when there is none. */
    interface Download {
        byte[] handle(Map<String, String> p);
    }

    interface UserEndpoint {
        JsonObject handle(Store.Account a, Map<String, String> p);
    }

    private final Store store;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private volatile String baseUrl;

    public StandInServer() {
        this(Paths.get("stubs/server/seed.json"));
    }

    public StandInServer(Path seedFile) {
        store = Store.load(seedFile);
        endpoints.put("login.php", this::login);
        endpoints.put("logout.php", signedIn(this::logout));
        endpoints.put("send-code.php", signedIn(this::sendCode));
        endpoints.put("verify-code.php", signedIn(this::verifyCode));
        endpoints.put("password.php", signedIn(this::password));
        endpoints.put("version.php", p -> reply(200, "", new JsonObject()));
        endpoints.put("quonda/notifications.php", signedIn(this::notifications));
        Audits.install(this);
        Inspection.install(this);
        Workmanship.install(this);
        Vman.install(this);
        Protoware.install(this);
        Measurements.install(this);
        Sections.install(this);
        Schedule.install(this);
        PpmFabric.install(this);
        Report.install(this);
        Vsn.install(this);
        Social.install(this);
    }

    /** Adds an endpoint (script path below the API root, e.g. "quonda/audits.php"). */
    void register(String script, Endpoint e) {
        endpoints.put(script, e);
    }

    /** Adds a download answered with the file itself (application/pdf when it starts with %PDF). */
    void registerDownload(String script, Download d) {
        downloads.put(script, d);
    }

    /** The file URL the server serves an upload at. */
    String fileUrl(String name) {
        return baseUrl + "files/" + name;
    }

    public synchronized void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext(ROOT, this::serve);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** e.g. "http://127.0.0.1:41234/app/v4/"; the app's ApiUrl. */
    public String baseUrl() {
        return baseUrl;
    }

    public Store store() {
        return store;
    }

    /** The Google Authenticator code the user's seeded secret gives now. */
    public String gaCode(String username) {
        return totp(store.byUsername(username).gaSecret, System.currentTimeMillis());
    }

    // ---- endpoints (called with the store locked) ----

    private JsonObject login(Map<String, String> p) {
        Store.Account a = store.byUsername(p.getOrDefault("Username", ""));
        if (a == null || !a.password.equals(p.get("Password"))) {
            return reply(401, "Invalid username or password", null);
        }
        a.deviceId = p.getOrDefault("DeviceId", "");
        a.notificationsId = p.getOrDefault("NotificationsId", "");
        a.loggedIn = true;
        return reply(200, "", wrap("loginData", store.loginData(a, baseUrl())));
    }

    private JsonObject logout(Store.Account a, Map<String, String> p) {
        a.loggedIn = false;
        JsonObject message = new JsonObject();
        message.addProperty("message", "You have been logged out");
        return reply(200, "", wrap("logoutData", message));
    }

    private JsonObject sendCode(Store.Account a, Map<String, String> p) {
        String method = p.getOrDefault("Method", "");
        if (method.equalsIgnoreCase("GA") || !a.hasMfa(method)) {
            return reply(400, "Codes by " + method + " are not enabled for this user", null);
        }
        a.sentCode = String.valueOf(100000 + random.nextInt(900000));
        JsonObject code = new JsonObject();
        code.addProperty("code", Integer.parseInt(a.sentCode));
        return reply(200, "A code has been sent by " + method, wrap("loginData", code));
    }

    /** Method=Ga: a TOTP code of the user's secret (this, the previous or the next 30 s step); otherwise the sent code. */
    private JsonObject verifyCode(Store.Account a, Map<String, String> p) {
        String code = p.getOrDefault("Code", "");
        boolean valid = false;
        if (p.getOrDefault("Method", "").equalsIgnoreCase("Ga")) {
            long now = System.currentTimeMillis();
            for (int step = -1; step <= 1 && !a.gaSecret.isEmpty(); step++) {
                valid |= totp(a.gaSecret, now + step * 30_000L).equals(code);
            }
        } else if (!a.sentCode.isEmpty() && a.sentCode.equals(code)) {
            valid = true;
            a.sentCode = "";
        }
        return valid ? reply(200, "Code verified", new JsonObject()) : reply(400, "Invalid code", null);
    }

    private JsonObject password(Store.Account a, Map<String, String> p) {
        if (!a.password.equals(p.get("OldPassword"))) return reply(400, "The old password is not correct", null);
        String newPassword = p.getOrDefault("NewPassword", "");
        if (newPassword.isEmpty()) return reply(400, "The new password is empty", null);
        a.password = newPassword;
        a.user.addProperty("changePassword", "N");
        return reply(200, "Your password has been changed", new JsonObject());
    }

    private JsonObject notifications(Store.Account a, Map<String, String> p) {
        int page = Math.max(1, parseInt(p.get("PageNo"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, a.notifications.size()); i++) {
            list.add(a.notifications.get(i).deepCopy());
        }
        return reply(200, "", wrap("notificationsData", wrap("notifications", list)));
    }

    // ---- plumbing ----

    Endpoint signedIn(UserEndpoint e) {
        return p -> {
            Store.Account a = store.account(p.get("User"));
            return a == null ? reply(401, "Unknown user", null) : e.handle(a, p);
        };
    }

    private void serve(HttpExchange ex) throws IOException {
        JsonObject answer;
        try {
            String script = ex.getRequestURI().getPath().substring(ROOT.length());
            if (script.startsWith("files/")) {
                byte[] file;
                synchronized (store) {
                    file = store.files.get(script.substring(6));
                }
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                try (OutputStream out = ex.getResponseBody()) {
                    if (file != null) out.write(file);
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9), p);
            }
            Download d = downloads.get(script);
            if (d != null) {
                byte[] file;
                synchronized (store) {
                    file = d.handle(p);
                }
                boolean pdf = file != null && file.length > 4 && new String(file, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF");
                ex.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "application/octet-stream");
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                try (OutputStream out = ex.getResponseBody()) {
                    if (file != null) out.write(file);
                }
                return;
            }
            Endpoint e = endpoints.get(script);
            synchronized (store) {
                // Not 404: the app's uploader wipes an audit on status 404.
                answer = e == null ? reply(501, "Not implemented: " + script, null) : e.handle(p);
            }
        } catch (RuntimeException x) {
            answer = reply(500, String.valueOf(x), null);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Text parts become fields; a file part is kept in the store and its field gets the file's URL. */
    private void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (file.find()) {
                String stored;
                synchronized (store) {
                    stored = store.keepFile(file.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                }
                into.put(name.group(1), fileUrl(stored));
            } else {
                into.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static JsonObject reply(int status, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.addProperty("logout", "");
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** RFC 6238 TOTP: HMAC-SHA1, 30 s steps, 6 digits, from a base32 secret. */
    public static String totp(String base32Secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000L).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8 + 1);
        int buffer = 0, bits = 0;
        for (char c : s.toUpperCase().replace("=", "").replace(" ", "").toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] bytes = new byte[out.position()];
        out.flip();
        out.get(bytes);
        return bytes;
    }
}
