/*
 * Stand-in for the app's backend server, which can't be had: the PP-meeting, greige-fabric and
 * pre-cut uploads (server.md §5e-5f). Each keeps what the app sends against the audit
 * (Store.keepSection): the PP-meeting sections one entry each, and the rolls, roll defects and
 * pre-cut measurements (sent as a JSON list of the app's files) one entry per item, keyed by the
 * item's Index, so items sent later add to the earlier ones and a retry changes nothing.
 * Report.java builds the report's ppMeeting, productSafety, accessories, greigeFabric and
 * fabricMeasurements from these entries.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class PpmFabric {

    private static final Set<String> COMMON = Set.of(
            "User", "DeviceId", "Device", "ServerType", "AppCode", "AppVersion", "MasterPass", "UserEmail", "Qmip");

    private PpmFabric() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        for (String name : new String[]{"save-pp-meeting", "save-pp-meeting-safety", "save-pp-meeting-checklist"}) {
            s.register("quonda/" + name + ".php", s.signedIn((a, p) -> keep(store, name, p)));
        }
        s.register("quonda/save-rolls-info.php", s.signedIn((a, p) -> keepItems(store, "save-rolls-info", "Rolls", p)));
        s.register("quonda/save-roll-defects.php", s.signedIn((a, p) -> keepItems(store, "save-roll-defects", "Defects", p)));
        s.register("quonda/save-fabric-measurements.php",
                s.signedIn((a, p) -> keepItems(store, "save-fabric-measurements", "Measurements", p)));
    }

    /** One entry per audit and endpoint; a later upload replaces it. */
    private static JsonObject keep(Store store, String name, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        if (!store.audits.containsKey(code)) return StandInServer.reply(404, "Audit not found", null);
        Map<String, String> kept = new HashMap<>(p);
        kept.keySet().removeAll(COMMON);
        kept.put("Endpoint", name);
        store.keepSection(code, name, kept);
        return StandInServer.reply(200, "", new JsonObject());
    }

    /** The list field holds the app's files (flat JSON objects); each is kept under its Index. */
    private static JsonObject keepItems(Store store, String name, String field, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        if (!store.audits.containsKey(code)) return StandInServer.reply(404, "Audit not found", null);
        JsonElement list;
        try {
            list = JsonParser.parseString(p.getOrDefault(field, ""));
        } catch (RuntimeException e) {
            list = null;
        }
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            return StandInServer.reply(400, field + " is empty", null);
        }
        for (JsonElement e : list.getAsJsonArray()) {
            Map<String, String> kept = new HashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                kept.put(f.getKey(), f.getValue().isJsonPrimitive() ? f.getValue().getAsString() : f.getValue().toString());
            }
            kept.keySet().removeAll(COMMON);
            kept.put("AuditCode", code);
            kept.put("Endpoint", name);
            String key = name + ":Index=" + kept.getOrDefault("Index", "");
            if (kept.containsKey("DefectIndex")) key += ":DefectIndex=" + kept.get("DefectIndex");
            store.keepSection(code, key, kept);
        }
        return StandInServer.reply(200, "", new JsonObject());
    }
}
