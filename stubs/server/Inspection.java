/*
 * Stand-in for the app's backend server, which can't be had: the core of a Quonda inspection
 * (server.md §5d). start-audit.php marks the audit started, save-product-quantity.php keeps the
 * lots and save-audit.php completes the audit; each keeps its form fields against the audit
 * (Store.keepSection, one entry per endpoint), so a repeat changes nothing and audit-data/report
 * views can be built from Store.sections. An upload for an audit the server does not have
 * answers 404. The other sections' uploads are in Workmanship, Measurements, Sections, PpmFabric.
 */
package server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Inspection {

    /** Fields every request carries (API.kt); they are not part of what an upload is about. */
    private static final Set<String> COMMON = Set.of(
            "User", "DeviceId", "Device", "ServerType", "AppCode", "AppVersion", "MasterPass", "UserEmail", "Qmip");

    private Inspection() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        s.register("quonda/start-audit.php", s.signedIn((a, p) -> start(store, p)));
        s.register("quonda/save-audit.php", s.signedIn((a, p) -> finish(store, p)));
        s.register("quonda/save-product-quantity.php", s.signedIn((a, p) -> keep(store, "save-product-quantity", p)));
    }

    // ---- endpoints (called with the store locked) ----

    private static JsonObject start(Store store, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null) return notFound();
        if (!"Y".equals(str(audit, "started"))) {
            audit.addProperty("started", "Y");
            audit.addProperty("startDateTime", p.getOrDefault("DateTime", ""));
            touch(audit);
        }
        store.keepSection(str(audit, "auditCode"), "start-audit", fields(p));
        return StandInServer.reply(200, "", new JsonObject());
    }

    private static JsonObject finish(Store store, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null) return notFound();
        String result = p.getOrDefault("AuditResult", "");
        if (!"Y".equals(str(audit, "completed")) || !result.equals(str(audit, "auditResult"))) {
            audit.addProperty("completed", "Y");
            audit.addProperty("auditResult", result);
            audit.addProperty("endDateTime", p.getOrDefault("EndDateTime", ""));
            touch(audit);
        }
        return keep(store, "save-audit", p);
    }

    /** Keeps (replaces) the audit's upload of this endpoint. */
    private static JsonObject keep(Store store, String endpoint, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        if (!store.audits.containsKey(code)) return notFound();
        store.keepSection(code, endpoint, fields(p));
        return StandInServer.reply(200, "", new JsonObject());
    }

    // ---- helpers ----

    private static Map<String, String> fields(Map<String, String> p) {
        Map<String, String> f = new HashMap<>(p);
        f.keySet().removeAll(COMMON);
        return f;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static void touch(JsonObject audit) {
        audit.addProperty("timeStamp", String.valueOf(System.currentTimeMillis()));
    }

    private static JsonObject notFound() {
        return StandInServer.reply(404, "Audit not found", null);
    }
}
