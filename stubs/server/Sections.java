/*
 * Stand-in for the app's backend server, which can't be had: the uploads of a Quonda audit's
 * product/weight conformity, EAN codes, assortment, packaging/labeling, attachments and pictures,
 * signatures and airway bill (server.md §5d). Each keeps what is sent in Store.sections under the audit's
 * code, keyed by script (plus the item a file or defect is about); base64 files are kept in
 * Store.files and their field holds the URL they are served at. An upload for an audit the server
 * does not have answers 404.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Sections {

    /** Fields every request carries (API.kt); they are not part of what an upload is about. */
    private static final Set<String> COMMON = Set.of(
            "User", "DeviceId", "Device", "ServerType", "AppCode", "AppVersion", "MasterPass", "UserEmail", "Qmip");

    private Sections() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        for (String name : new String[]{"save-product-conformity", "save-weight-conformity", "save-ean-codes",
                "save-assortment-details", "save-packaging-details", "save-labeling-details", "save-airway-bill"}) {
            String script = "quonda/" + name + ".php";
            s.register(script, s.signedIn((a, p) -> keep(s, store, script, p)));
        }
        for (String script : new String[]{"quonda/save-weight-file.php", "quonda/save-ean-file.php",
                "quonda/save-audit-file.php"}) {
            s.register(script, s.signedIn((a, p) -> keep(s, store, script + "/" + p.getOrDefault("Type", "")
                    + "/" + p.getOrDefault("Id", "") + "/" + p.getOrDefault("FileName", ""), p, "FileData", "FileName")));
        }
        for (String script : new String[]{"quonda/save-packaging-defect.php", "quonda/save-labeling-defect.php"}) {
            s.register(script, s.signedIn((a, p) -> keep(s, store, script + "/" + p.getOrDefault("SampleNo", "")
                    + "/" + p.getOrDefault("DefectCode", "") + "/" + p.getOrDefault("Picture", ""), p, "PictureData", "Picture")));
        }
        s.register("quonda/save-signatures.php", s.signedIn((a, p) -> {
            p.put("InspectorName", "inspector.jpg");
            p.put("ManufacturerName", "manufacturer.jpg");
            return keep(s, store, "quonda/save-signatures.php", p, "InspectorSignatures", "InspectorName", "ManufacturerSignatures", "ManufacturerName");
        }));
    }

    /**
     * Keeps (replaces) the upload under key. files holds pairs of a base64 field and the field
     * naming its file; the kept base64 field becomes the stored file's URL.
     */
    private static JsonObject keep(StandInServer s, Store store, String key, Map<String, String> p, String... files) {
        String code = p.getOrDefault("AuditCode", "");
        if (!store.audits.containsKey(code)) return StandInServer.reply(404, "Audit not found", null);
        Map<String, String> kept = new HashMap<>(p);
        kept.keySet().removeAll(COMMON);
        for (int i = 0; i < files.length; i += 2) {
            String data = kept.getOrDefault(files[i], "");
            if (data.isEmpty() || data.startsWith("http")) continue;
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                return StandInServer.reply(400, files[i] + " is not base64", null);
            }
            kept.put(files[i], s.fileUrl(store.keepFile(code + "-" + kept.getOrDefault(files[i + 1], "file"), bytes)));
        }
        store.keepSection(code, key, kept);
        return StandInServer.reply(200, "", new JsonObject());
    }
}
