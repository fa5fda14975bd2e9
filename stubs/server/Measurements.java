/*
 * Stand-in for the app's backend server, which can't be had: the measurement uploads of a Quonda
 * audit (server.md §5d). save-sample-specs.php keeps one measured sample per measurement set,
 * style, PO style, size and sample number (its Point<id>/Etape<id> fields as sent);
 * save-poms-order.php keeps the order of a set's points of measure. Both accept only a set the
 * audit has (its measurementSets), and answer 404 for an audit the server does not have.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Measurements {

    /** Fields every request carries (API.kt); they are not part of the measurement. */
    private static final Set<String> COMMON = Set.of(
            "User", "DeviceId", "Device", "ServerType", "AppCode", "AppVersion", "MasterPass", "UserEmail", "Qmip");

    private Measurements() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        s.register("quonda/save-sample-specs.php", s.signedIn((a, p) -> keep(store, "save-sample-specs:"
                + String.join(":", p.getOrDefault("SetId", ""), p.getOrDefault("StyleId", ""),
                p.getOrDefault("StyleSize", ""), p.getOrDefault("PoSize", ""), p.getOrDefault("SampleNo", "")), p)));
        s.register("quonda/save-poms-order.php", s.signedIn((a, p) -> keep(store,
                "save-poms-order:" + p.getOrDefault("SetId", ""), p)));
    }

    /** Keeps (replaces) the upload under key, so a retry changes nothing. */
    private static JsonObject keep(Store store, String key, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        JsonObject audit = store.audits.get(code);
        if (audit == null) return StandInServer.reply(404, "Audit not found", null);
        if (!hasSet(audit, p.getOrDefault("SetId", ""))) {
            return StandInServer.reply(400, "Unknown measurement set: " + p.getOrDefault("SetId", ""), null);
        }
        Map<String, String> kept = new HashMap<>(p);
        kept.keySet().removeAll(COMMON);
        store.keepSection(code, key, kept);
        return StandInServer.reply(200, "", new JsonObject());
    }

    private static boolean hasSet(JsonObject audit, String setId) {
        if (!audit.has("measurementSets") || !audit.get("measurementSets").isJsonArray()) return false;
        for (JsonElement set : audit.getAsJsonArray("measurementSets")) {
            if (set.getAsJsonObject().get("id").getAsString().equals(setId)) return true;
        }
        return false;
    }
}
