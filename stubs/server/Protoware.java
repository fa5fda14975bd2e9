/*
 * Stand-in for the app's backend server, Protoware part (server.md §6): the style catalogue (seed.json
 * "protowareStyles", "sampleTypes"), sample audits (M… codes) with their exceptional sheet and size quantities,
 * what the app uploads for them, and the QA report built from those uploads.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

final class Protoware {

    /** The exceptional-sheet form fields and the report's keys for them. */
    private static final String[] SHEET = {"FabricComp", "FabricType", "FabricColor", "Lining", "Interlining", "TrimsQuality",
            "TrimsColor", "Accessories", "Labels", "CareLabel", "DisclaimerLabel", "InseamLabel", "SeasonLabel", "AddLabel",
            "MainLabel", "EmbPrint", "WashColor", "IronBadge", "Rivets", "Buttons", "OutWaistBadge", "Threads", "SheetComments"};

    private static final String[] OOT_COLORS = {"#FC2F00", "#ECAA41", "#3F51B5", "#009688"};

    private final StandInServer server;
    private final Store store;
    private int lastDefect = 5000;

    private Protoware(StandInServer server) {
        this.server = server;
        this.store = server.store();
    }

    static void install(StandInServer s) {
        Protoware pw = new Protoware(s);
        s.register("protoware/brand-styles.php", s.signedIn(pw::brandStyles));
        s.register("protoware/style-sizes.php", s.signedIn(pw::styleSizes));
        s.register("protoware/schedule-audit.php", s.signedIn(pw::schedule));
        s.register("protoware/start-audit.php", s.signedIn(pw::start));
        s.register("protoware/save-sample-specs.php", s.signedIn((a, p) ->
                pw.keep("save-sample-specs:" + str(p, "SampleNo") + ":" + str(p, "Size") + ":" + str(p, "SetId"), p)));
        s.register("protoware/save-signatures.php", s.signedIn((a, p) -> pw.keep("save-signatures", p)));
        s.register("protoware/save-defect.php", s.signedIn(pw::saveDefect));
        s.register("protoware/save-audit-file.php", s.signedIn(pw::saveFile));
        s.register("protoware/save-audit.php", s.signedIn(pw::saveAudit));
        s.register("protoware/qa-report-details.php", s.signedIn(pw::report));
        s.register("protoware/audit-emails.php", s.signedIn((a, p) -> Vman.emails(pw.store, p)));
        s.register("protoware/email-qa-report.php", s.signedIn((a, p) -> Vman.email(pw.store, p)));
        s.registerDownload("protoware/qa-report.php", pw::download);
    }

    private static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static String str(JsonObject o, String key) {
        return Vman.str(o, key);
    }

    private static String lowerFirst(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private JsonArray styles() {
        JsonArray styles = store.seed.getAsJsonArray("protowareStyles");
        return styles == null ? new JsonArray() : styles;
    }

    private JsonObject style(String id) {
        for (JsonElement e : styles()) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject nameId(JsonElement e) {
        JsonObject o = new JsonObject();
        o.add("id", e.getAsJsonObject().get("id"));
        o.add("name", e.getAsJsonObject().get("name"));
        if (e.getAsJsonObject().has("logo")) o.add("logo", e.getAsJsonObject().get("logo"));
        return o;
    }

    private static JsonObject find(JsonArray list, String id) {
        if (list != null) for (JsonElement e : list) if (str(e.getAsJsonObject(), "id").equals(id)) return nameId(e);
        return null;
    }

    // ---- catalogue and scheduling ----

    private JsonObject brandStyles(Store.Account a, Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : styles()) if (str(e.getAsJsonObject(), "brand").equals(str(p, "Brand"))) list.add(nameId(e));
        JsonObject data = new JsonObject();
        data.add("styles", list);
        JsonArray types = store.seed.getAsJsonArray("sampleTypes");
        data.add("sampleTypes", types == null ? new JsonArray() : types.deepCopy());
        return StandInServer.reply(200, "", StandInServer.wrap("stylesData", data));
    }

    private JsonObject styleSizes(Store.Account a, Map<String, String> p) {
        JsonObject style = style(str(p, "Style"));
        JsonArray sizes = new JsonArray();
        if (style != null && str(style, "brand").equals(str(p, "Brand"))) {
            for (JsonElement s : style.getAsJsonArray("sizes")) sizes.add(nameId(s));
        }
        return StandInServer.reply(200, "", StandInServer.wrap("stylesData", StandInServer.wrap("sizes", sizes)));
    }

    private JsonObject schedule(Store.Account a, Map<String, String> p) {
        JsonObject brand = find(store.seed.getAsJsonArray("brands"), str(p, "Brand"));
        JsonObject vendor = find(store.seed.getAsJsonArray("vendors"), str(p, "Vendor"));
        JsonObject style = style(str(p, "StyleNo"));
        JsonObject sampleType = find(store.seed.getAsJsonArray("sampleTypes"), str(p, "SampleType"));
        JsonObject wash = find(store.seed.getAsJsonObject("protoware").getAsJsonArray("washes"), str(p, "Wash"));
        if (brand == null || vendor == null || style == null || sampleType == null) {
            return StandInServer.reply(400, "Brand, vendor, style and sample type are required", null);
        }
        if (!str(p, "RequiredDate").matches("\\d{4}-\\d{2}-\\d{2}")) return StandInServer.reply(400, "Invalid required date", null);
        JsonArray quantities;
        try {
            quantities = JsonParser.parseString(str(p, "SizeQuantities")).getAsJsonArray();
        } catch (RuntimeException e) {
            quantities = new JsonArray();
        }
        JsonArray sizes = new JsonArray();
        JsonArray sizeQuantities = new JsonArray();
        int sampleSize = 0;
        for (JsonElement q : quantities) {
            JsonObject size = find(style.getAsJsonArray("sizes"), str(q.getAsJsonObject(), "Size"));
            int quantity = StandInServer.parseInt(str(q.getAsJsonObject(), "Quantity"), 0);
            if (size == null || quantity <= 0) continue;
            sizes.add(size.deepCopy());
            size.addProperty("quantity", quantity);
            size.add("size", size.get("id"));
            sizeQuantities.add(size);
            sampleSize += quantity;
        }
        if (sampleSize == 0) return StandInServer.reply(400, "Enter the quantity of at least one size", null);
        JsonObject auditor = null;
        for (JsonElement u : store.seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().getAsJsonObject("user");
            if (str(user, "auditorId").equals(str(p, "Auditor"))) {
                auditor = new JsonObject();
                auditor.addProperty("id", StandInServer.parseInt(str(user, "auditorId"), 0));
                auditor.add("name", user.get("name"));
                auditor.addProperty("deviceId", "");
            }
        }
        if (auditor == null) return StandInServer.reply(400, "Select the auditor", null);

        String code = store.nextCode("M");
        JsonObject audit = new JsonObject();
        audit.addProperty("auditCode", code);
        audit.addProperty("reportId", StandInServer.parseInt(str(p, "ReportType"), 0));
        JsonObject date = new JsonObject();
        date.addProperty("date", str(p, "RequiredDate"));
        date.addProperty("startTime", "");
        date.addProperty("endTime", "");
        audit.add("auditDate", date);
        audit.addProperty("requiredDate", str(p, "RequiredDate"));
        audit.add("brand", brand);
        audit.add("vendor", vendor);
        JsonObject st = new JsonObject();
        st.add("id", style.get("id"));
        st.add("styleNo", style.get("name"));
        st.add("name", style.get("name"));
        audit.add("style", st);
        if (style.has("season")) audit.add("season", style.get("season").deepCopy());
        audit.addProperty("sampleType", str(sampleType, "name"));
        audit.addProperty("wash", wash == null ? "" : str(wash, "name"));
        audit.add("sizes", sizes);
        audit.add("sizeQuantities", sizeQuantities);
        audit.addProperty("sampleSize", sampleSize);
        audit.add("sizeSpecs", style.has("sizeSpecs") ? style.get("sizeSpecs").deepCopy() : new JsonArray());
        JsonObject sheet = new JsonObject();
        for (String key : SHEET) sheet.addProperty(lowerFirst(key), str(p, key));
        audit.add("exceptionalSheet", sheet);
        audit.add("styleComments", new JsonArray());
        audit.add("auditor", auditor);
        audit.addProperty("deviceId", "");
        audit.addProperty("user", a.id());
        audit.addProperty("completed", "N");
        audit.addProperty("started", "N");
        audit.addProperty("auditResult", "");
        JsonObject schedule = new JsonObject();
        p.forEach(schedule::addProperty);
        audit.add("schedule", schedule);
        store.audits.put(code, audit);
        return StandInServer.reply(200, "The sample audit has been scheduled",
                StandInServer.wrap("auditData", StandInServer.wrap("auditCode", new JsonPrimitive(code))));
    }

    // ---- the audit ----

    /** The audit when the code is a stored Protoware one; 400 (not 404, which wipes the audit on the device). */
    private JsonObject audit(Map<String, String> p) {
        String code = str(p, "AuditCode");
        return code.startsWith("M") ? store.audits.get(code) : null;
    }

    private JsonObject start(Store.Account a, Map<String, String> p) {
        JsonObject audit = audit(p);
        if (audit == null) return StandInServer.reply(400, "No such audit", null);
        audit.addProperty("started", "Y");
        audit.getAsJsonObject("auditDate").addProperty("startTime", str(p, "DateTime").replaceAll("^.* ", ""));
        return StandInServer.reply(200, "", new JsonObject());
    }

    private JsonObject keep(String key, Map<String, String> p) {
        JsonObject audit = audit(p);
        if (audit == null) return StandInServer.reply(400, "No such audit " + str(p, "AuditCode"), null);
        store.keepSection(str(p, "AuditCode"), key, p);
        return StandInServer.reply(200, "", new JsonObject());
    }

    /** A new defect gets an id; one sent with its DefectId replaces it. The picture comes as base64 PictureData. */
    private JsonObject saveDefect(Store.Account a, Map<String, String> p) {
        if (audit(p) == null) return StandInServer.reply(400, "No such audit", null);
        String id = str(p, "DefectId");
        if (id.isEmpty() || id.equals("0")) id = String.valueOf(++lastDefect);
        Map<String, String> fields = new LinkedHashMap<>(p);
        String picture = fields.remove("PictureData");
        if (picture != null && !picture.isEmpty()) {
            fields.put("PictureUrl", server.fileUrl(store.keepFile(str(p, "Picture").isEmpty() ? "defect.jpg" : str(p, "Picture"),
                    java.util.Base64.getMimeDecoder().decode(picture))));
        }
        fields.put("DefectId", id);
        store.keepSection(str(p, "AuditCode"), "save-defect:" + id, fields);
        JsonObject data = new JsonObject();
        data.addProperty("defectId", StandInServer.parseInt(id, 0));
        return StandInServer.reply(200, "", StandInServer.wrap("responseData", data));
    }

    private JsonObject saveFile(Store.Account a, Map<String, String> p) {
        Map<String, String> fields = new LinkedHashMap<>(p);
        String data = fields.remove("FileData");
        if (data != null && !data.isEmpty()) {
            fields.put("Url", server.fileUrl(store.keepFile(str(p, "FileName").isEmpty() ? "picture.jpg" : str(p, "FileName"),
                    java.util.Base64.getMimeDecoder().decode(data))));
        }
        return keep("save-audit-file:" + str(p, "Type") + ":" + str(p, "FileName"), fields);
    }

    /** The closing request: the result, the comments and completed=Y. */
    private JsonObject saveAudit(Store.Account a, Map<String, String> p) {
        JsonObject audit = audit(p);
        if (audit == null) return StandInServer.reply(400, "No such audit", null);
        if (!str(p, "AuditResult").matches("[PFH]")) return StandInServer.reply(400, "Select the audit result", null);
        store.keepSection(str(p, "AuditCode"), "save-audit", p);
        audit.addProperty("completed", "Y");
        audit.addProperty("auditResult", str(p, "AuditResult"));
        audit.getAsJsonObject("auditDate").addProperty("endTime", str(p, "EndDateTime").replaceAll("^.* ", ""));
        return StandInServer.reply(200, "", new JsonObject());
    }

    // ---- report ----

    private JsonObject report(Store.Account a, Map<String, String> p) {
        JsonObject audit = audit(p);
        if (audit == null) return StandInServer.reply(400, "No such audit", null);
        String code = str(p, "AuditCode");
        Map<String, JsonObject> up = store.sections.getOrDefault(code, new LinkedHashMap<>());
        JsonObject result = up.getOrDefault("save-audit", new JsonObject());

        JsonObject details = new JsonObject();
        details.addProperty("reportId", audit.get("reportId").getAsInt());
        details.addProperty("auditDate", str(audit.getAsJsonObject("auditDate"), "date"));
        details.addProperty("requiredDate", str(audit, "requiredDate"));
        details.addProperty("auditor", str(audit.getAsJsonObject("auditor"), "name"));
        details.add("brand", audit.get("brand"));
        details.add("vendor", audit.get("vendor"));
        details.add("style", audit.get("style"));
        details.addProperty("sampleType", str(audit, "sampleType"));
        details.addProperty("wash", str(audit, "wash"));
        details.addProperty("sampleSize", audit.get("sampleSize").getAsInt());
        details.add("sizeQuantities", audit.get("sizeQuantities"));
        details.addProperty("auditResult", str(audit, "auditResult"));
        details.addProperty("comments", str(result, "Comments"));
        details.addProperty("destination", str(result, "Destination"));

        JsonObject r = new JsonObject();
        r.addProperty("auditCode", code);
        r.add("auditDetails", details);
        JsonObject formats = new JsonObject();
        formats.addProperty("PDF", "Y");
        formats.addProperty("Excel", "Y");
        r.add("reportFormats", formats);
        r.add("exceptionalSheet", audit.get("exceptionalSheet"));

        JsonObject comments = new JsonObject();
        comments.addProperty("merchantComments", str(result, "MerchComments"));
        comments.addProperty("specComments", str(result, "SpecComments"));
        comments.addProperty("otherComments", str(result, "OtherComments"));
        comments.addProperty("fittingComments", str(result, "FittingComments"));
        comments.addProperty("noteSuggestions", str(result, "NoteSuggestions"));
        comments.addProperty("destination", str(result, "Destination"));
        r.add("comments", comments);

        JsonArray defects = new JsonArray();
        JsonArray samples = new JsonArray();
        JsonArray oot = new JsonArray();
        r.addProperty("frontPicture", "");
        r.addProperty("backPicture", "");
        for (Map.Entry<String, JsonObject> e : up.entrySet()) {
            JsonObject f = e.getValue();
            if (e.getKey().startsWith("save-defect:")) {
                JsonObject d = new JsonObject();
                d.addProperty("id", StandInServer.parseInt(str(f, "DefectId"), 0));
                d.addProperty("defectId", StandInServer.parseInt(str(f, "DefectId"), 0));
                d.addProperty("sampleNo", StandInServer.parseInt(str(f, "SampleNo"), 0));
                d.addProperty("lotNo", str(f, "LotNo"));
                d.addProperty("defectCode", str(f, "DefectCode"));
                d.addProperty("defectType", str(f, "DefectType"));
                d.addProperty("defectArea", str(f, "DefectArea"));
                d.addProperty("defectNature", StandInServer.parseInt(str(f, "DefectNature"), 0));
                d.addProperty("size", str(f, "Size"));
                d.addProperty("style", str(audit.getAsJsonObject("style"), "styleNo"));
                d.addProperty("remarks", str(f, "Remarks"));
                d.addProperty("repairable", str(f, "Repairable"));
                JsonArray pictures = new JsonArray();
                if (f.has("PictureUrl")) pictures.add(f.get("PictureUrl"));
                d.add("picture", pictures);
                defects.add(d);
            } else if (e.getKey().startsWith("save-sample-specs:")) {
                JsonObject sample = new JsonObject();
                sample.addProperty("sampleNo", StandInServer.parseInt(str(f, "SampleNo"), 0));
                sample.addProperty("sizeId", StandInServer.parseInt(str(f, "Size"), 0));
                sample.addProperty("size", sizeName(audit, str(f, "Size")));
                sample.addProperty("nature", str(f, "Nature"));
                sample.addProperty("result", str(f, "Result"));
                JsonArray points = new JsonArray();
                for (String key : f.keySet()) {
                    if (!key.startsWith("Point")) continue;
                    JsonObject point = specPoint(audit, str(f, "Size"), key.substring(5));
                    point.addProperty("value", str(f, key));
                    points.add(point);
                    if (outOfTolerance(point)) {
                        // One slice per point out of tolerance: its name, how often and a colour
                        JsonObject o = null;
                        for (JsonElement x : oot) if (str(x.getAsJsonObject(), "point").equals(str(point, "pointName"))) o = x.getAsJsonObject();
                        if (o == null) {
                            o = new JsonObject();
                            o.add("point", point.get("pointName"));
                            o.addProperty("count", 0);
                            o.addProperty("color", OOT_COLORS[oot.size() % OOT_COLORS.length]);
                            oot.add(o);
                        }
                        o.addProperty("count", o.get("count").getAsInt() + 1);
                    }
                }
                sample.add("points", points);
                samples.add(sample);
            } else if (e.getKey().startsWith("save-audit-file:")) {
                String type = str(f, "Type");
                if (type.equalsIgnoreCase("Front") || type.equalsIgnoreCase("Back")) {
                    r.addProperty(type.toLowerCase() + "Picture", str(f, f.has("Url") ? "Url" : "File"));
                }
            }
        }
        r.add("workmanshipDefects", defects);
        JsonObject measurements = new JsonObject();
        measurements.addProperty("auditResult", str(result, "MeasurementsResult"));
        measurements.addProperty("comments", str(result, "MeasurementsComments"));
        measurements.add("samples", samples);
        r.add("measurements", measurements);
        r.add("ootPoints", oot);
        return StandInServer.reply(200, "", StandInServer.wrap("auditData", r));
    }

    /** The report for a known user: a PDF for Type=PDF, else its lines as tab-separated text (the Excel download). */
    private byte[] download(Map<String, String> p) {
        if (store.account(p.get("User")) == null) return null;
        JsonObject answer = report(null, p);
        if (answer.get("status").getAsInt() != 200) return null;
        JsonObject r = answer.getAsJsonObject("data").getAsJsonObject("auditData");
        JsonObject d = r.getAsJsonObject("auditDetails");
        JsonObject c = r.getAsJsonObject("comments");
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("QA Report\t" + str(r, "auditCode"));
        lines.add("Brand\t" + str(d.getAsJsonObject("brand"), "name") + "\tVendor\t" + str(d.getAsJsonObject("vendor"), "name"));
        lines.add("Style\t" + str(d.getAsJsonObject("style"), "styleNo") + "\tSample type\t" + str(d, "sampleType") + "\tDate\t" + str(d, "auditDate"));
        lines.add("Result\t" + str(d, "auditResult") + "\tMeasurements\t" + str(r.getAsJsonObject("measurements"), "auditResult"));
        lines.add("Defects\t" + r.getAsJsonArray("workmanshipDefects").size());
        for (String key : c.keySet()) lines.add(key + "\t" + str(c, key));
        if (!str(p, "Type").equalsIgnoreCase("PDF")) return String.join("\n", lines).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        lines.replaceAll(line -> line.replace('\t', ' '));
        return Report.pdfOf(lines);
    }

    private static String sizeName(JsonObject audit, String sizeId) {
        for (JsonElement s : audit.getAsJsonArray("sizes")) {
            if (str(s.getAsJsonObject(), "id").equals(sizeId)) return str(s.getAsJsonObject(), "name");
        }
        return sizeId;
    }

    /** A measured point with its specs and tolerance from the audit's size specs. */
    private static JsonObject specPoint(JsonObject audit, String sizeId, String pointId) {
        JsonObject point = new JsonObject();
        point.addProperty("pointId", StandInServer.parseInt(pointId, 0));
        for (JsonElement s : audit.getAsJsonArray("sizeSpecs")) {
            if (!str(s.getAsJsonObject(), "sizeId").equals(sizeId)) continue;
            for (JsonElement pe : s.getAsJsonObject().getAsJsonArray("points")) {
                JsonObject spec = pe.getAsJsonObject();
                if (!str(spec, "pointId").equals(pointId)) continue;
                point.add("pointName", spec.get("pointName"));
                point.add("specs", spec.get("specs"));
                JsonObject tolerance = new JsonObject();
                tolerance.add("minus", spec.get("minusTolerance"));
                tolerance.add("plus", spec.get("plusTolerance"));
                point.add("tolerance", tolerance);
            }
        }
        return point;
    }

    private static boolean outOfTolerance(JsonObject point) {
        try {
            double value = Double.parseDouble(str(point, "value"));
            double specs = point.get("specs").getAsDouble();
            JsonObject tolerance = point.getAsJsonObject("tolerance");
            return value < specs - tolerance.get("minus").getAsDouble() || value > specs + tolerance.get("plus").getAsDouble();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
