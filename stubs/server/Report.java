/*
 * Stand-in for the app's backend server, which can't be had: the Quonda audit report
 * (server.md §5a, §9, §10). qa-report-details.php builds the report (models/AuditData.kt) from the
 * audit (Store.audits) and what the app uploaded for it (Store.sections): lots, defects with their
 * counts and defect rate, result, measurements, workmanship, weight conformity, EAN codes,
 * assortment, packaging/labeling, the PP-meeting, greige and pre-cut sections, pictures, and the
 * style and brand progression over the completed audits.
 * qa-report.php (GET) answers a PDF made from the same report; audit-emails.php lists the users
 * that can receive it and email-qa-report.php keeps the e-mail in Store.outbox.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Report {

    private Report() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        s.register("quonda/qa-report-details.php", s.signedIn((a, p) -> details(store, p)));
        s.register("quonda/audit-emails.php", s.signedIn((a, p) -> emails(store, p)));
        s.register("quonda/email-qa-report.php", s.signedIn((a, p) -> email(store, a, p)));
        s.registerDownload("quonda/qa-report.php", p -> pdf(store, p));
    }

    // ---- endpoints (called with the store locked) ----

    private static JsonObject details(Store store, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null) return StandInServer.reply(400, "Audit not found", null);
        return StandInServer.reply(200, "", StandInServer.wrap("auditData", report(store, audit)));
    }

    /** The users with an e-mail address: the audit's possible recipients. */
    private static JsonObject emails(Store store, Map<String, String> p) {
        if (!store.audits.containsKey(p.getOrDefault("AuditCode", ""))) return StandInServer.reply(400, "Audit not found", null);
        JsonArray list = new JsonArray();
        for (JsonObject user : users(store)) {
            JsonObject e = new JsonObject();
            e.addProperty("id", Integer.parseInt(str(user, "id")));
            e.addProperty("name", str(user, "name"));
            e.addProperty("email", str(user, "email"));
            list.add(e);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("emailsData", StandInServer.wrap("emails", list)));
    }

    /** Users: CSV of user ids; Others: CSV of addresses (trailing comma allowed). */
    private static JsonObject email(Store store, Store.Account sender, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        if (!store.audits.containsKey(code)) return StandInServer.reply(400, "Audit not found", null);
        JsonArray to = new JsonArray();
        for (String id : p.getOrDefault("Users", "").split(",")) {
            if (id.isBlank()) continue;
            Store.Account a = store.account(id.trim());
            if (a == null) return StandInServer.reply(400, "Unknown recipient " + id, null);
            to.add(str(a.user, "email"));
        }
        for (String address : p.getOrDefault("Others", "").split(",")) {
            if (address.isBlank()) continue;
            if (!address.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StandInServer.reply(400, "Invalid e-mail address " + address, null);
            to.add(address.trim());
        }
        if (to.isEmpty()) return StandInServer.reply(400, "Please select at least one recipient", null);
        JsonObject mail = new JsonObject();
        mail.addProperty("auditCode", code);
        mail.addProperty("from", str(sender.user, "email"));
        mail.add("to", to);
        mail.addProperty("subject", "QA report " + code);
        mail.addProperty("dateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        store.outbox.add(mail);
        return StandInServer.reply(200, "The report has been e-mailed", new JsonObject());
    }

    /** GET ?User=&AuditCode=: the report as a one-page PDF; null (404) for an unknown audit or user. */
    private static byte[] pdf(Store store, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null || store.account(p.get("User")) == null) return null;
        JsonObject r = report(store, audit);
        JsonObject d = r.getAsJsonObject("auditDetails");
        List<String> lines = new ArrayList<>();
        lines.add("QA Report " + str(audit, "auditCode"));
        lines.add("Brand: " + str(obj(d, "brand"), "name") + "   Vendor: " + str(obj(d, "vendor"), "name"));
        lines.add("PO: " + str(obj(d, "po"), "name") + "   Style: " + str(obj(d, "style"), "styleNo"));
        lines.add("Stage: " + str(d, "auditStage") + "   Date: " + str(d, "auditDate") + "   Auditor: " + str(d, "auditor"));
        lines.add("Result: " + resultName(store, str(d, "auditResult")));
        lines.add("Sample size: " + str(d, "sampleSize") + "   Defect rate: " + str(d, "dr") + "%");
        int[] n = new int[3];
        for (JsonElement e : r.getAsJsonArray("workmanshipDefects")) n[e.getAsJsonObject().get("defectNature").getAsInt()]++;
        lines.add("Defects: " + n[2] + " critical, " + n[1] + " major, " + n[0] + " minor");
        for (JsonElement e : r.getAsJsonArray("workmanshipDefects")) {
            JsonObject x = e.getAsJsonObject();
            lines.add("  Sample " + str(x, "sampleNo") + " lot " + str(x, "lotNo") + ": " + str(x, "defectType") + " / "
                    + str(x, "defectCode") + " " + str(x, "defectName") + " (" + str(x, "defectArea") + ")");
        }
        for (JsonElement e : r.getAsJsonObject("measurements").getAsJsonArray("samples")) {
            JsonObject x = e.getAsJsonObject();
            lines.add("Measurement sample " + str(x, "sampleNo") + " size " + str(x, "size") + ": " + str(x, "result"));
        }
        return pdfOf(lines);
    }

    // ---- the report ----

    static JsonObject report(Store store, JsonObject audit) {
        String code = str(audit, "auditCode");
        Map<String, JsonObject> kept = kept(store, code);
        JsonObject reportType = reportType(store, str(audit, "reportId"));
        JsonObject r = new JsonObject();
        r.addProperty("auditCode", code);

        JsonObject quantity = first(kept, "save-product-quantity");
        JsonArray lots = new JsonArray();
        int orderQty = 0;
        for (JsonElement e : array(str(quantity, "Lots"))) {
            JsonObject lot = new JsonObject();
            // The app numbers a lot by its place in the list (its Index is the time it was added)
            lot.addProperty("lotNo", String.valueOf(lots.size() + 1));
            lot.addProperty("position", lots.size() + 1);
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) lot.add(camel(f.getKey()), f.getValue());
            putInt(lot, "lotSize", str(lot, "lotSize"));
            putInt(lot, "sampleSize", str(lot, "sampleSize"));
            putInt(lot, "position", str(lot, "position"));
            orderQty += num(str(lot, "lotSize"));
            lots.add(lot);
        }
        int sampleSize = quantity.has("SampleSize") ? num(str(quantity, "SampleSize")) : num(str(audit, "sampleSize"));
        JsonObject productQuantities = new JsonObject();
        productQuantities.add("lots", lots);
        productQuantities.addProperty("comments", str(quantity, "Comments"));
        productQuantities.addProperty("sampleSize", sampleSize);
        r.add("productQuantities", productQuantities);

        JsonArray defects = defects(kept, reportType);
        Set<String> defective = new LinkedHashSet<>();
        for (JsonElement e : defects) {
            JsonObject x = e.getAsJsonObject();
            if (x.get("defectNature").getAsInt() > 0) defective.add(str(x, "sampleNo") + "/" + str(x, "lotNo"));
        }
        r.add("workmanshipDefects", defects);
        float dr = sampleSize == 0 ? 0f : Math.round(defective.size() * 10000f / sampleSize) / 100f;

        JsonObject result = first(kept, "save-audit");
        JsonObject details = new JsonObject();
        details.addProperty("reportId", num(str(audit, "reportId")));
        details.addProperty("auditDate", str(obj(audit, "auditDate"), "date"));
        details.addProperty("auditor", str(obj(audit, "auditor"), "name"));
        details.addProperty("auditStage", str(obj(audit, "auditStage"), "code"));
        details.addProperty("orderQty", num(str(audit, "orderQty")));
        details.addProperty("colors", str(audit, "auditColor"));
        details.addProperty("sampleSize", sampleSize);
        details.addProperty("sampleChecked", sampleSize);
        details.addProperty("comments", str(result, "Comments"));
        details.addProperty("auditResult", result.has("AuditResult") ? str(result, "AuditResult") : str(audit, "auditResult"));
        details.addProperty("inspectionLevel", num(str(audit, "inspectionLevel")));
        details.addProperty("dr", dr);
        details.addProperty("hundredPercent", str(audit, "hundredPercent"));
        details.addProperty("sections", str(audit, "sections"));
        details.add("po", nameId(obj(audit, "po"), str(obj(audit, "po"), "poNo")));
        details.add("brand", brand(obj(audit, "brand")));
        details.add("vendor", nameId(obj(audit, "vendor"), str(obj(audit, "vendor"), "name")));
        JsonObject style = new JsonObject();
        JsonObject auditStyle = obj(audit, "style");
        style.addProperty("id", num(str(auditStyle, "id")));
        for (String k : new String[]{"styleNo", "name", "season", "referenceNo"}) style.addProperty(k, str(auditStyle, k));
        details.add("style", style);
        JsonObject aql = new JsonObject();
        aql.addProperty("major", dec(str(obj(audit, "aql"), "major")));
        aql.addProperty("minor", dec(str(obj(audit, "aql"), "minor")));
        details.add("aql", aql);
        details.add("defectsAllowed", allowed(audit, orderQty == 0 ? num(str(audit, "orderQty")) : orderQty));
        r.add("auditDetails", details);

        r.add("measurements", measurements(audit, kept, result));
        r.add("workmanship", workmanship(audit, first(kept, "save-workmanship")));
        r.add("overallResult", overallResult(first(kept, "save-overall-result")));
        JsonObject conformity = first(kept, "save-product-conformity");
        JsonObject productConformity = new JsonObject();
        productConformity.addProperty("auditResult", str(conformity, "Result"));
        productConformity.addProperty("comments", str(conformity, "Comments"));
        JsonArray observations = new JsonArray();
        for (String id : str(conformity, "Observations").split(",")) {
            if (id.isBlank()) continue;
            JsonObject observation = new JsonObject();
            observation.addProperty("id", num(id));
            observation.addProperty("name", str(byId(obj(store.seed, "quonda").getAsJsonArray("productConformity"), id), "name"));
            JsonArray pictures = new JsonArray();
            for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
                if (!e.getKey().startsWith("save-audit-file:PC:") || !str(e.getValue(), "Serial").equals(id)) continue;
                JsonObject picture = new JsonObject();
                picture.addProperty("picture", str(e.getValue(), "FileData"));
                pictures.add(picture);
            }
            observation.add("pictures", pictures);
            observations.add(observation);
        }
        productConformity.add("observations", observations);
        r.add("productConformity", productConformity);
        r.add("weightConformity", weight(first(kept, "save-weight-conformity")));
        r.add("eanCodes", ean(first(kept, "save-ean-codes")));
        r.add("assortment", StandInServer.wrap("detail", assortment(first(kept, "save-assortment-details"))));
        r.add("packaging", packLab(kept, "packaging"));
        r.add("labeling", packLab(kept, "labeling"));
        JsonArray packLabImages = new JsonArray();
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (!e.getKey().startsWith("save-audit-file:PL:")) continue;
            JsonObject picture = new JsonObject();
            picture.addProperty("picture", str(e.getValue(), "FileData"));
            picture.addProperty("caption", str(e.getValue(), "Caption"));
            packLabImages.add(picture);
        }
        r.add("packagingLabelingImages", packLabImages);

        // PP meeting (sections 18, 19, 21): the app's own keys with the first letter lowered
        JsonObject safety = first(kept, "save-pp-meeting-safety");
        r.add("productSafety", camelStrings(safety));
        r.add("garments", camelStrings(safety));
        JsonObject accessories = first(kept, "save-pp-meeting-checklist");
        r.add("accessories", camelStrings(accessories));
        r.add("generalDetails", camelStrings(accessories));
        r.add("trims", camelStrings(accessories));
        JsonArray checklist = new JsonArray();
        for (JsonElement e : array(str(accessories, "Checklist"))) {
            JsonObject row = camelStrings(e.getAsJsonObject());
            row.remove("id");
            row.addProperty("serial", num(str(e.getAsJsonObject(), "Id")));
            checklist.add(row);
        }
        r.add("checklist", StandInServer.wrap("checklist", checklist));
        JsonArray meeting = new JsonArray();
        for (JsonElement e : array(str(first(kept, "save-pp-meeting"), "Observations"))) {
            JsonObject point = new JsonObject();
            point.addProperty("name", str(e.getAsJsonObject(), "Point"));
            point.addProperty("dateTime", str(e.getAsJsonObject(), "DateTime"));
            meeting.add(point);
        }
        r.add("ppMeeting", meeting);

        r.add("greigeFabric", greige(kept));
        r.add("fabricMeasurements", precut(kept));

        r.add("styleProgression", progression(store, audit, "style"));
        r.add("brandProgression", progression(store, audit, "brand"));
        return r;
    }

    /** Defects kept by save-defect/update-defect ("defect:<id>"), named from the report type. */
    private static JsonArray defects(Map<String, JsonObject> kept, JsonObject reportType) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (!isDefect(e.getKey())) continue;
            JsonObject f = e.getValue();
            JsonObject type = byId(reportType.getAsJsonArray("defectTypes"), str(f, "DefectType"));
            JsonObject defect = byId(type.has("defects") ? type.getAsJsonArray("defects") : null, str(f, "DefectCode"));
            JsonObject area = byId(reportType.getAsJsonArray("defectAreas"), str(f, "DefectArea"));
            JsonObject x = new JsonObject();
            x.addProperty("id", num(str(f, "DefectId")));
            x.addProperty("sampleNo", num(str(f, "SampleNo")));
            x.addProperty("lotNo", str(f, "LotNo"));
            x.addProperty("style", str(f, "Style"));
            x.addProperty("size", str(f, "Size"));
            x.addProperty("sampleColor", str(f, "Color"));
            x.addProperty("defectTypeId", num(str(f, "DefectType")));
            x.addProperty("defectType", str(type, "name"));
            x.addProperty("defectColor", type.has("color") ? str(type, "color") : "#9E9E9E");
            x.addProperty("defectCodeId", num(str(f, "DefectCode")));
            x.addProperty("defectCode", str(defect, "code"));
            x.addProperty("defectName", str(defect, "name"));
            x.addProperty("defectAreaId", num(str(f, "DefectArea")));
            x.addProperty("defectArea", str(area, "name"));
            x.addProperty("defectNature", num(str(f, "DefectNature")));
            x.addProperty("remarks", str(f, "Remarks"));
            x.addProperty("repairable", str(f, "Repairable"));
            x.addProperty("dateTime", str(f, "DateTime"));
            JsonArray pictures = new JsonArray();
            if (str(f, "PictureData").startsWith("http")) pictures.add(str(f, "PictureData"));
            for (JsonElement picture : array(str(f, "Pictures"))) {
                if (picture.isJsonObject()) pictures.add(str(picture.getAsJsonObject(), "url"));
            }
            for (Map.Entry<String, JsonObject> i : kept.entrySet()) {
                if (i.getKey().startsWith("save-defect-image:" + str(f, "DefectId") + ":") && str(i.getValue(), "PictureData").startsWith("http")) {
                    pictures.add(str(i.getValue(), "PictureData"));
                }
            }
            x.add("picture", pictures);
            list.add(x);
        }
        return list;
    }

    /** Samples kept by save-sample-specs: each point's finding against the audit's size specs. */
    private static JsonObject measurements(JsonObject audit, Map<String, JsonObject> kept, JsonObject result) {
        JsonArray samples = new JsonArray();
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (!e.getKey().startsWith("save-sample-specs:")) continue;
            JsonObject f = e.getValue();
            JsonObject spec = new JsonObject();
            for (JsonElement s : audit.has("sizeSpecs") ? audit.getAsJsonArray("sizeSpecs") : new JsonArray()) {
                JsonObject o = s.getAsJsonObject();
                if (str(o, "styleId").equals(str(f, "StyleId")) && str(o, "setId").equals(str(f, "SetId"))
                        && (str(o, "sizeId").equals(str(f, "StyleSize")) || str(o, "sizeId").equals(str(f, "PoSize")))) spec = o;
            }
            JsonObject sample = new JsonObject();
            sample.addProperty("styleId", num(str(f, "StyleId")));
            sample.addProperty("style", str(obj(audit, "style"), "styleNo"));
            sample.addProperty("sizeId", num(str(spec, "sizeId")));
            sample.addProperty("size", str(spec, "name"));
            sample.addProperty("color", str(f, "Color"));
            sample.addProperty("nature", str(f, "Nature"));
            sample.addProperty("sampleNo", num(str(f, "SampleNo")));
            sample.addProperty("result", str(f, "Result"));
            JsonArray points = new JsonArray();
            for (JsonElement pe : spec.has("points") ? spec.getAsJsonArray("points") : new JsonArray()) {
                JsonObject point = pe.getAsJsonObject();
                String finding = str(f, "Point" + str(point, "pointId"));
                if (finding.isEmpty()) continue;
                JsonObject d = new JsonObject();
                d.addProperty("pointId", num(str(point, "pointId")));
                d.addProperty("point", str(point, "pointName"));
                d.addProperty("finding", dec(finding));
                d.addProperty("specs", dec(str(point, "specs")));
                JsonObject tolerance = new JsonObject();
                tolerance.addProperty("minus", dec(str(point, "minusTolerance")));
                tolerance.addProperty("plus", dec(str(point, "plusTolerance")));
                d.add("tolerance", tolerance);
                points.add(d);
            }
            sample.add("details", points);
            sample.add("points", points);
            samples.add(sample);
        }
        JsonObject m = new JsonObject();
        m.addProperty("unit", str(audit, "measurementsUnit"));
        m.addProperty("auditResult", str(result, "MeasurementsResult"));
        m.addProperty("comments", str(result, "MeasurementsComments"));
        m.add("samples", samples);
        return m;
    }

    /** save-workmanship: comments, result, the checklist (Checklist<id>) and the production fields. */
    private static JsonObject workmanship(JsonObject audit, JsonObject f) {
        JsonObject w = new JsonObject();
        w.addProperty("comments", str(f, "Comments"));
        w.addProperty("auditResult", str(f, "AuditResult"));
        JsonArray checklist = new JsonArray();
        int position = 0;
        for (JsonElement e : audit.has("checklist") ? audit.getAsJsonArray("checklist") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String id = str(item, "id");
            if (!f.has("Checklist" + id)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", num(id));
            c.addProperty("type", str(item, "type"));
            c.addProperty("label", str(item, "name"));
            c.addProperty("value", str(f, "Checklist" + id));
            c.addProperty("comments", str(f, "Checklist" + id + "Comments"));
            c.addProperty("position", ++position);
            checklist.add(c);
        }
        w.add("checklist", checklist);
        JsonArray fields = new JsonArray();
        position = 0;
        for (String name : new String[]{"ApprovedSample", "ApprovedTrims", "Knitted", "Dyed", "Cutting", "Sewing", "Finishing", "Packing", "Embellishment"}) {
            if (!f.has(name)) continue;
            JsonObject field = new JsonObject();
            field.addProperty("name", name.replaceAll("([a-z])([A-Z])", "$1 $2"));
            field.addProperty("value", str(f, name));
            field.addProperty("position", ++position);
            fields.add(field);
        }
        w.add("fields", fields);
        return w;
    }

    /** save-overall-result: <Section>Result / <Section>Remarks pairs, when the app sent them. */
    private static JsonObject overallResult(JsonObject f) {
        JsonObject o = new JsonObject();
        for (String name : new String[]{"Conformity", "PackingLabeling", "Functionality", "Safety", "MoistureCheck"}) {
            JsonObject rr = new JsonObject();
            rr.addProperty("result", str(f, name + "Result").isEmpty() ? str(f, name) : str(f, name + "Result"));
            rr.addProperty("remarks", str(f, name + "Remarks"));
            o.add(camel(name), rr);
        }
        return o;
    }

    /** save-weight-conformity: result, comments and the weighed samples (Details), fabric and piece apart. */
    private static JsonObject weight(JsonObject f) {
        JsonObject w = result(f);
        JsonArray fabric = new JsonArray();
        JsonArray piece = new JsonArray();
        for (JsonElement e : array(str(f, "Details"))) {
            JsonObject d = e.getAsJsonObject();
            JsonObject sample = new JsonObject();
            for (String k : new String[]{"Style", "Color", "Size", "Result", "Unit"}) sample.addProperty(camel(k), str(d, k));
            sample.addProperty("value", str(d, "Weight"));
            putInt(sample, "sample", str(d, "Sample"));
            (str(d, "Type").equals("Fabric") ? fabric : piece).add(sample);
        }
        w.add("fabricWeight", fabric);
        w.add("pieceWeight", piece);
        return w;
    }

    /** save-ean-codes: result, comments and per style/size/EAN the checked codes (Details). */
    private static JsonObject ean(JsonObject f) {
        JsonObject o = result(f);
        JsonArray details = new JsonArray();
        for (JsonElement e : array(str(f, "Details"))) {
            JsonObject d = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String k : new String[]{"Style", "Size", "Ean"}) item.addProperty(camel(k), str(d, k));
            JsonArray codes = new JsonArray();
            String result = "P";
            for (JsonElement c : d.has("EanCodes") && d.get("EanCodes").isJsonArray() ? d.getAsJsonArray("EanCodes") : array(str(d, "EanCodes"))) {
                JsonObject code = camelStrings(c.getAsJsonObject());
                if (str(code, "result").equals("F")) result = "F";
                codes.add(code);
            }
            item.addProperty("result", result);
            item.add("codes", codes);
            details.add(item);
        }
        o.add("details", details);
        return o;
    }

    /** save-assortment-details: result, comments, cartons tested and the cartons with their defects (Details). */
    private static JsonObject assortment(JsonObject f) {
        JsonObject o = result(f);
        putInt(o, "cartonsTested", str(f, "Cartons"));
        JsonArray cartons = new JsonArray();
        for (JsonElement e : array(str(f, "Details"))) {
            JsonObject d = e.getAsJsonObject();
            JsonObject carton = new JsonObject();
            for (String k : new String[]{"CountryBlock", "Defect", "Comments"}) carton.addProperty(camel(k), str(d, k));
            putInt(carton, "noOfDefects", str(d, "NoOfDefects"));
            carton.add("pictures", new JsonArray());
            cartons.add(carton);
        }
        o.add("detail", cartons);
        return o;
    }

    private static JsonObject result(JsonObject f) {
        JsonObject o = new JsonObject();
        o.addProperty("auditResult", str(f, "Result"));
        o.addProperty("comments", str(f, "Comments"));
        return o;
    }

    /** save-packaging-details / save-labeling-details with the carton defects of save-packaging-defect / save-labeling-defect. */
    private static JsonObject packLab(Map<String, JsonObject> kept, String which) {
        JsonObject f = first(kept, "save-" + which + "-details");
        JsonObject o = new JsonObject();
        o.addProperty("totalCartons", num(str(f, "TotalCartons")));
        o.addProperty("sampleSize", num(str(f, "SampleSize")));
        o.addProperty("auditResult", str(f, "AuditResult"));
        o.addProperty("comments", str(f, "Comments"));
        JsonArray details = new JsonArray();
        for (JsonElement e : array(str(f, "Details"))) {
            JsonObject d = e.getAsJsonObject();
            JsonObject carton = new JsonObject();
            putInt(carton, "sampleNo", str(d, "Index"));
            carton.addProperty("cartonNo", str(d, "CartonNo"));
            carton.addProperty("result", str(d, "Result"));
            details.add(carton);
        }
        o.add("details", details);
        JsonArray defects = new JsonArray();
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (!e.getKey().startsWith("save-" + which + "-defect:")) continue;
            JsonObject defect = new JsonObject();
            putInt(defect, "sampleNo", str(e.getValue(), "SampleNo"));
            putInt(defect, "defect", str(e.getValue(), "DefectCode"));
            defect.addProperty("picture", str(e.getValue(), "PictureData"));
            defects.add(defect);
        }
        o.add("defects", defects);
        return o;
    }

    /** Rolls (save-rolls-info) with their defects (save-roll-defects) and defect pictures (GFABRIC). */
    private static JsonArray greige(Map<String, JsonObject> kept) {
        JsonArray rolls = new JsonArray();
        int id = 0;
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (!e.getKey().startsWith("save-rolls-info:")) continue;
            JsonObject f = e.getValue();
            JsonObject roll = new JsonObject();
            roll.addProperty("id", ++id);
            for (String k : new String[]{"RollNo", "Given", "Actual", "Reference"}) roll.addProperty(camel(k), str(f, k));
            JsonArray defects = new JsonArray();
            for (Map.Entry<String, JsonObject> d : kept.entrySet()) {
                if (!d.getKey().startsWith("save-roll-defects:") || !str(d.getValue(), "Index").equals(str(f, "Index"))) continue;
                JsonObject g = d.getValue();
                JsonObject defect = new JsonObject();
                defect.addProperty("rollNo", str(g, "RollNo"));
                defect.addProperty("index", num(str(g, "DefectIndex")));
                putInt(defect, "panel", str(g, "Panel"));
                defect.addProperty("defectType", str(g, "DefectTypeName"));
                defect.addProperty("defectCode", str(g, "DefectCodeName"));
                putInt(defect, "grade", str(g, "Grade"));
                putInt(defect, "defects", str(g, "Defects"));
                defect.addProperty("dateTime", str(g, "DateTime"));
                defect.add("pictures", pictures(kept, "GFABRIC", str(g, "DateTime")));
                defects.add(defect);
            }
            roll.add("defects", defects);
            rolls.add(roll);
        }
        return rolls;
    }

    /** Pre-cut measurements (save-fabric-measurements) with their pictures (Precut). */
    private static JsonArray precut(Map<String, JsonObject> kept) {
        JsonArray list = new JsonArray();
        int id = 0;
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (!e.getKey().startsWith("save-fabric-measurements:")) continue;
            JsonObject f = e.getValue();
            JsonObject m = new JsonObject();
            m.addProperty("id", ++id);
            for (String k : new String[]{"LotNo", "RollNo", "Width", "TicketYards", "ActualYards", "Holes", "Slubs", "Stains", "Fly", "Other"}) {
                putInt(m, camel(k), str(f, k));
            }
            m.addProperty("result", str(f, "Result"));
            m.addProperty("dateTime", str(f, "DateTime"));
            m.add("pictures", pictures(kept, "Precut", str(f, "DateTime")));
            list.add(m);
        }
        return list;
    }

    /** Pictures of one type kept by save-audit-file; the app ties them to their entry by its DateTime. */
    private static JsonArray pictures(Map<String, JsonObject> kept, String type, String dateTime) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            JsonObject f = e.getValue();
            if (!e.getKey().startsWith("save-audit-file") || !str(f, "Type").equals(type) || !str(f, "DateTime").equals(dateTime)) continue;
            JsonObject picture = new JsonObject();
            picture.addProperty("url", str(f, "FileData"));
            picture.addProperty("picture", str(f, "FileData"));
            picture.addProperty("caption", str(f, "Caption"));
            list.add(picture);
        }
        return list;
    }

    /** The completed Quonda audits of the same style (or brand): each one's result and defect rate. */
    private static JsonObject progression(Store store, JsonObject audit, String by) {
        JsonArray stats = new JsonArray();
        Map<String, float[]> byStage = new LinkedHashMap<>();
        String id = str(obj(audit, by), "id");
        for (JsonObject other : new ArrayList<>(store.audits.values())) {
            if (!str(other, "auditCode").startsWith("S") || !str(other, "completed").equalsIgnoreCase("Y")
                    || !str(obj(other, by), "id").equals(id)) continue;
            float dr = drOf(store, other);
            JsonObject s = new JsonObject();
            s.addProperty("auditCode", str(other, "auditCode"));
            s.addProperty("auditDate", str(obj(other, "auditDate"), "date"));
            s.addProperty("auditStage", str(obj(other, "auditStage"), "name"));
            s.addProperty("auditColor", str(other, "auditColor"));
            s.addProperty("auditResult", str(other, "auditResult"));
            s.addProperty("dr", dr);
            s.addProperty("style", str(obj(other, "style"), "styleNo"));
            stats.add(s);
            float[] sum = byStage.computeIfAbsent(str(obj(other, "auditStage"), "code"), k -> new float[2]);
            sum[0] += dr;
            sum[1]++;
        }
        JsonObject p = new JsonObject();
        p.addProperty("inlineDr", average(byStage.get("IN")));
        p.addProperty("finalDr", average(byStage.get("FI")));
        p.addProperty("preShipmentDr", average(byStage.get("PF")));
        p.add("stats", stats);
        return p;
    }

    private static float drOf(Store store, JsonObject audit) {
        Map<String, JsonObject> kept = kept(store, str(audit, "auditCode"));
        JsonObject quantity = first(kept, "save-product-quantity");
        int sampleSize = quantity.has("SampleSize") ? num(str(quantity, "SampleSize")) : num(str(audit, "sampleSize"));
        Set<String> defective = new LinkedHashSet<>();
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (isDefect(e.getKey()) && num(str(e.getValue(), "DefectNature")) > 0) {
                defective.add(str(e.getValue(), "SampleNo") + "/" + str(e.getValue(), "LotNo"));
            }
        }
        return sampleSize == 0 ? 0f : Math.round(defective.size() * 10000f / sampleSize) / 100f;
    }

    /** Defects are kept as "defect:<id>" or "save-defect:<id>", depending on the area that keeps them. */
    private static boolean isDefect(String key) {
        return key.startsWith("defect:") || key.startsWith("save-defect:");
    }

    private static float average(float[] sum) {
        return sum == null || sum[1] == 0 ? 0f : Math.round(sum[0] * 100f / sum[1]) / 100f;
    }

    /** The AQL chart row whose quantity range holds the order quantity (the app's own lookup). */
    private static JsonObject allowed(JsonObject audit, int quantity) {
        JsonObject allowed = new JsonObject();
        allowed.addProperty("critical", 0);
        allowed.addProperty("major", 0);
        allowed.addProperty("minor", 0);
        JsonElement chart = obj(audit, "aql").get("chart");
        for (JsonElement e : chart != null && chart.isJsonArray() ? chart.getAsJsonArray() : new JsonArray()) {
            JsonObject q = obj(e.getAsJsonObject(), "quantity");
            if (quantity >= num(str(q, "from")) && quantity <= num(str(q, "to"))) {
                JsonObject d = obj(e.getAsJsonObject(), "defectsAllowed");
                allowed.addProperty("major", num(str(d, "major")));
                allowed.addProperty("minor", num(str(d, "minor")));
                break;
            }
        }
        return allowed;
    }

    // ---- helpers ----

    private static List<JsonObject> users(Store store) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.seed.getAsJsonArray("users")) {
            Store.Account a = store.account(str(obj(e.getAsJsonObject(), "user"), "id"));
            if (a != null && !str(a.user, "email").isEmpty()) list.add(a.user);
        }
        return list;
    }

    private static JsonObject reportType(Store store, String id) {
        for (JsonElement e : obj(store.seed, "quonda").getAsJsonArray("reports")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    private static String resultName(Store store, String code) {
        for (JsonElement e : obj(store.seed, "quonda").getAsJsonArray("auditResults")) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) return str(e.getAsJsonObject(), "name");
        }
        return code.isEmpty() ? "Not finalized" : code;
    }

    /** The audit's uploads, keyed as "<script>[:<sub key>…]" whichever way the upload's area keyed them. */
    private static Map<String, JsonObject> kept(Store store, String code) {
        Map<String, JsonObject> kept = new LinkedHashMap<>();
        store.sections.getOrDefault(code, Map.of()).forEach((k, v) ->
                kept.put(k.replaceFirst("^quonda/", "").replace(".php", "").replace('/', ':'), v));
        return kept;
    }

    /** The entry kept under name itself, or else the first under name plus a sub key. */
    private static JsonObject first(Map<String, JsonObject> kept, String name) {
        if (kept.containsKey(name)) return kept.get(name);
        for (Map.Entry<String, JsonObject> e : kept.entrySet()) {
            if (e.getKey().startsWith(name + ":")) return e.getValue();
        }
        return new JsonObject();
    }

    private static JsonObject byId(JsonArray list, String id) {
        if (list != null) {
            for (JsonElement e : list) {
                if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private static JsonObject nameId(JsonObject o, String name) {
        JsonObject n = new JsonObject();
        n.addProperty("id", num(str(o, "id")));
        n.addProperty("name", name);
        return n;
    }

    private static JsonObject brand(JsonObject o) {
        JsonObject n = nameId(o, str(o, "name"));
        n.addProperty("logo", str(o, "logo"));
        return n;
    }

    /** Flat string fields with their first letter lowered (Flammability -> flammability). */
    private static JsonObject camelStrings(JsonObject f) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : f.entrySet()) {
            if (e.getValue().isJsonPrimitive()) o.addProperty(camel(e.getKey()), e.getValue().getAsString());
        }
        return o;
    }

    private static String camel(String key) {
        return key.isEmpty() ? key : Character.toLowerCase(key.charAt(0)) + key.substring(1);
    }

    private static JsonArray array(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    /** Whole numbers only where the app's model has an Int; blanks are left out. */
    private static void putInt(JsonObject o, String key, String value) {
        o.remove(key);
        if (!value.isBlank()) o.addProperty(key, num(value));
    }

    private static int num(String s) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static float dec(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0f;
        }
    }

    private static String str(JsonObject o, String key) {
        return Audits.str(o, key);
    }

    private static JsonObject obj(JsonObject o, String key) {
        return Audits.obj(o, key);
    }

    /** A one-page PDF (Helvetica, 10 pt) of the lines. */
    static byte[] pdfOf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 50 800 Td 14 TL\n");
        for (String line : lines.subList(0, Math.min(lines.size(), 54))) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
