/*
 * Stand-in for the app's backend server, which can't be had: the in-memory store behind StandInServer.
 * It is loaded from the seed file (reference data and user accounts) and keeps what the app sends.
 * Callers synchronize on the store.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    /** A user account: the seeded fields, then what the server keeps from requests. */
    public static final class Account {
        public String username = "";
        public String password = "";
        /** Base32 secret for Google Authenticator codes (RFC 6238), "" when the user has none. */
        public String gaSecret = "";
        /** Ids of the app sections (modules) the user may open. */
        public List<Integer> sections = new ArrayList<>();
        /** The login "user" object exactly as the app reads it. */
        public JsonObject user = new JsonObject();

        public String deviceId = "";
        public String notificationsId = "";
        public boolean loggedIn;
        /** The last code made by send-code.php, "" once used. */
        public String sentCode = "";
        /** Notification feed, newest first. */
        public final List<JsonObject> notifications = new ArrayList<>();

        public String id() {
            return user.get("id").getAsString();
        }

        public boolean hasMfa(String method) {
            for (JsonElement option : user.getAsJsonArray("mfaOptions")) {
                if (option.getAsString().equalsIgnoreCase(method)) return true;
            }
            return false;
        }
    }

    final JsonObject seed;
    /** Audits by code (S… Quonda, M… Protoware, C… Vman): the schedule and its state. */
    public final Map<String, JsonObject> audits = new LinkedHashMap<>();
    /** What the app uploaded per audit: endpoint + sub key (SampleNo, Point, …) -> the form fields. */
    public final Map<String, Map<String, JsonObject>> sections = new LinkedHashMap<>();
    /** Uploaded files by stored name, served at StandInServer.fileUrl(name). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** E-mails the server was asked to send (email-qa-report.php …), oldest first. */
    public final List<JsonObject> outbox = new ArrayList<>();
    private int lastCode = 1000;
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    private Store(JsonObject seed) {
        this.seed = seed;
        Gson gson = new Gson();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            Account a = gson.fromJson(e, Account.class);
            accounts.put(a.id(), a);
        }
    }

    public static Store load(Path seedFile) {
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(r).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read seed " + seedFile.toAbsolutePath(), e);
        }
    }

    /** A new audit code with the module's first letter. */
    public synchronized String nextCode(String prefix) {
        return prefix + (++lastCode);
    }

    /** Keeps an upload and returns the name it is served under. */
    public synchronized String keepFile(String name, byte[] bytes) {
        String stored = files.size() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(stored, bytes);
        return stored;
    }

    /** Keeps (replaces) one upload of an audit section, so that retries are idempotent. */
    public synchronized void keepSection(String auditCode, String key, Map<String, String> fields) {
        JsonObject o = new JsonObject();
        fields.forEach(o::addProperty);
        sections.computeIfAbsent(auditCode, k -> new LinkedHashMap<>()).put(key, o);
    }

    /** By the `User` form field (the user id); null when unknown. */
    public synchronized Account account(String userId) {
        return userId == null ? null : accounts.get(userId);
    }

    public synchronized Account byUsername(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(username)) return a;
        }
        return null;
    }

    /** The login payload (server.md §2): the user's profile plus the reference data. */
    public synchronized JsonObject loginData(Account a, String apiUrl) {
        JsonObject data = new JsonObject();
        data.addProperty("apiUrl", apiUrl);
        JsonArray sections = new JsonArray();
        for (JsonElement s : seed.getAsJsonArray("appSections")) {
            if (a.sections.contains(s.getAsJsonObject().get("id").getAsInt())) sections.add(s.deepCopy());
        }
        data.add("appSections", sections);
        data.add("user", a.user.deepCopy());
        for (String key : new String[]{"brands", "vendors", "locations", "quonda", "protoware"}) {
            data.add(key, seed.get(key).deepCopy());
        }
        data.add("auditors", auditors());
        return data;
    }

    /** Auditors are the users that have an auditor id. */
    private JsonArray auditors() {
        JsonArray list = new JsonArray();
        for (Account a : accounts.values()) {
            if (!a.user.has("auditorId") || a.user.get("auditorId").isJsonNull()) continue;
            JsonObject auditor = new JsonObject();
            auditor.addProperty("id", a.user.get("auditorId").getAsInt());
            auditor.addProperty("name", a.user.get("name").getAsString());
            auditor.addProperty("quonda", a.sections.contains(1) ? "Y" : "N");
            auditor.addProperty("protoware", a.sections.contains(2) ? "Y" : "N");
            list.add(auditor);
        }
        return list;
    }
}
