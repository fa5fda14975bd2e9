/*
 * Stand-in for the app's backend server, which can't be had: the workmanship uploads of a Quonda
 * audit (defects and their pictures, sample progress, the workmanship checklist summary, the CAP and
 * the overall conclusion). Each keeps what is sent in Store.sections under the audit's code, keyed
 * by script name ("save-defect:<id>", "save-audit-progress:<start time>", "save-cap" …), so the audit's views can be built from it.
 * A defect keeps its pictures as Pictures=[{name,url}]. An upload for an audit the server lacks answers 404.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Workmanship {

    static final String DEFECT = "save-defect:";
    static final String PROGRESS = "save-audit-progress:";
    static final String[] FLAT = {"save-workmanship", "save-cap", "save-overall-result"};

    private Workmanship() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        s.register("quonda/save-defect.php", s.signedIn((a, p) -> saveDefect(s, store, p, false)));
        s.register("quonda/update-defect.php", s.signedIn((a, p) -> saveDefect(s, store, p, true)));
        s.register("quonda/save-defect-image.php", s.signedIn((a, p) -> {
            if (!known(store, p)) return StandInServer.reply(404, "Audit not found", null);
            JsonObject defect = defect(store, p.get("AuditCode"), p.get("DefectId"));
            if (defect == null) return StandInServer.reply(400, "Unknown defect", null);
            Map<String, String> kept = fields(defect);
            kept.put("Pictures", addPicture(s, store, kept.get("Pictures"), p).toString());
            store.keepSection(p.get("AuditCode"), DEFECT + p.get("DefectId"), kept);
            return StandInServer.reply(200, "", new JsonObject());
        }));
        s.register("quonda/delete-defect-image.php", s.signedIn((a, p) -> {
            if (!known(store, p)) return StandInServer.reply(404, "Audit not found", null);
            java.util.Set<String> names = new java.util.HashSet<>();
            for (JsonElement e : JsonParser.parseString(p.getOrDefault("Pictures", "[]")).getAsJsonArray()) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("Picture").getAsString() : e.getAsString());
            }
            for (Map.Entry<String, JsonObject> e : store.sections.getOrDefault(p.get("AuditCode"), new LinkedHashMap<>()).entrySet()) {
                if (!e.getKey().startsWith(DEFECT)) continue;
                JsonArray left = new JsonArray();
                for (JsonElement pic : JsonParser.parseString(e.getValue().get("Pictures").getAsString()).getAsJsonArray()) {
                    if (!names.contains(pic.getAsJsonObject().get("name").getAsString())) left.add(pic);
                }
                e.getValue().addProperty("Pictures", left.toString());
            }
            return StandInServer.reply(200, "", new JsonObject());
        }));
        s.register("quonda/delete-audit-defect.php", s.signedIn((a, p) -> {
            if (!known(store, p)) return StandInServer.reply(404, "Audit not found", null);
            String id = p.getOrDefault("Defect", "");
            Map<String, JsonObject> kept = store.sections.getOrDefault(p.get("AuditCode"), new LinkedHashMap<>());
            kept.keySet().removeIf(k -> id.equals("0") ? k.startsWith(DEFECT) : k.equals(DEFECT + id));
            return StandInServer.reply(200, "", new JsonObject());
        }));
        s.register("quonda/save-audit-progress.php", s.signedIn((a, p) -> {
            if (!known(store, p)) return StandInServer.reply(404, "Audit not found", null);
            if (p.getOrDefault("SampleNo", "").equals("0") && p.getOrDefault("Samples", "").equals("[]")) {
                store.sections.getOrDefault(p.get("AuditCode"), new LinkedHashMap<>()).keySet().removeIf(k -> k.startsWith(PROGRESS));
            } else {
                store.keepSection(p.get("AuditCode"), PROGRESS + p.getOrDefault("StartDateTime", ""), p);
            }
            return StandInServer.reply(200, "", new JsonObject());
        }));
        for (String script : FLAT) {
            s.register("quonda/" + script + ".php", s.signedIn((a, p) -> {
                if (!known(store, p)) return StandInServer.reply(404, "Audit not found", null);
                store.keepSection(p.get("AuditCode"), script, p);
                return StandInServer.reply(200, "", new JsonObject());
            }));
        }
    }

    /**
     * A new defect gets the next id; a repeat of the same request (same lot, sample and time) gets the
     * id it was given before. An update needs a known DefectId and keeps the defect's pictures.
     */
    private static JsonObject saveDefect(StandInServer s, Store store, Map<String, String> p, boolean update) {
        if (!known(store, p)) return StandInServer.reply(404, "Audit not found", null);
        String code = p.get("AuditCode");
        String id = p.getOrDefault("DefectId", "");
        JsonObject old = update ? defect(store, code, id) : null;
        if (update && old == null) return StandInServer.reply(400, "Unknown defect", null);
        if (!update) {
            for (Map.Entry<String, JsonObject> e : store.sections.getOrDefault(code, new LinkedHashMap<>()).entrySet()) {
                JsonObject o = e.getValue();
                if (e.getKey().startsWith(DEFECT) && same(o, p, "LotNo") && same(o, p, "SampleNo") && same(o, p, "DateTime")) {
                    old = o;
                    id = e.getKey().substring(DEFECT.length());
                }
            }
            if (old == null) id = store.nextCode("");
        }
        Map<String, String> kept = new LinkedHashMap<>(p);
        kept.remove("PictureData");
        kept.put("DefectId", id);
        kept.put("Pictures", addPicture(s, store, old == null ? "[]" : old.get("Pictures").getAsString(), p).toString());
        store.keepSection(code, DEFECT + id, kept);
        JsonObject response = new JsonObject();
        response.addProperty("defectId", id);
        return StandInServer.reply(200, "", StandInServer.wrap("responseData", response));
    }

    /** The defect's pictures plus the one sent (base64 PictureData, or a multipart file's URL), once per name. */
    private static JsonArray addPicture(StandInServer s, Store store, String pictures, Map<String, String> p) {
        JsonArray list = JsonParser.parseString(pictures == null ? "[]" : pictures).getAsJsonArray();
        String name = p.getOrDefault("Picture", "");
        String data = p.getOrDefault("PictureData", "");
        if (name.isEmpty() || data.isEmpty()) return list;
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return list;
        }
        String url = data.startsWith("http") ? data
                : s.fileUrl(store.keepFile(name, Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII))));
        JsonObject picture = new JsonObject();
        picture.addProperty("name", name);
        picture.addProperty("url", url);
        list.add(picture);
        return list;
    }

    private static boolean known(Store store, Map<String, String> p) {
        return store.audits.containsKey(p.getOrDefault("AuditCode", ""));
    }

    private static JsonObject defect(Store store, String code, String id) {
        Map<String, JsonObject> kept = store.sections.get(code);
        return kept == null || id == null || id.isEmpty() ? null : kept.get(DEFECT + id);
    }

    private static boolean same(JsonObject o, Map<String, String> p, String key) {
        return o.has(key) && o.get(key).getAsString().equals(p.getOrDefault(key, ""));
    }

    private static Map<String, String> fields(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        o.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
        return m;
    }
}
