/*
 * Stand-in for the app's backend server, which can't be had: the Quonda scheduling endpoints
 * (server.md §5c). They answer from the catalogue kept in the seed ("catalogue": styles, colors,
 * sizes, pos, lineItems, lines; a PO's "etdOffset" is its ETD in days from today) and create or change audits in Store.audits, which audits.php and
 * audit-data.php then list.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Schedule {

    private final Store store;

    private Schedule(Store store) {
        this.store = store;
    }

    static void install(StandInServer s) {
        Schedule q = new Schedule(s.store());
        s.register("quonda/brand-styles.php", s.signedIn((a, p) -> q.brandStyles(p)));
        s.register("quonda/vendor-pos.php", s.signedIn((a, p) -> q.catalogue(p)));
        s.register("quonda/brand-vendor-styles.php", s.signedIn((a, p) -> q.catalogue(p)));
        s.register("quonda/po-styles.php", s.signedIn((a, p) -> q.catalogue(p)));
        s.register("quonda/style-pos.php", s.signedIn((a, p) -> q.catalogue(p)));
        s.register("quonda/vendor-lines.php", s.signedIn((a, p) -> q.vendorLines(p)));
        s.register("quonda/audit-schedule.php", s.signedIn((a, p) -> q.auditSchedule(p)));
        s.register("quonda/schedule-audit.php", s.signedIn((a, p) -> q.schedule(p, "")));
        s.register("quonda/re-schedule-audit.php", s.signedIn((a, p) -> q.schedule(p, p.getOrDefault("AuditCode", ""))));
    }

    // ---- catalogue ----

    private JsonArray table(String name) {
        return store.seed.getAsJsonObject("catalogue").getAsJsonArray(name);
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<String> ids(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : (csv == null ? "" : csv).split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A catalogue line item as the app's LineItems reads it. */
    private JsonObject lineItem(JsonObject li) {
        JsonObject po = byId(table("pos"), li.get("po").getAsInt());
        JsonObject style = byId(table("styles"), li.get("style").getAsInt());
        JsonObject color = byId(table("colors"), li.get("color").getAsInt());
        JsonObject size = byId(table("sizes"), li.get("size").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("lineItemId", li.get("id").getAsInt());
        o.addProperty("poId", po.get("id").getAsInt());
        o.addProperty("poNo", str(po, "poNo"));
        o.addProperty("poEtd", po.has("etdOffset") ? LocalDate.now().plusDays(po.get("etdOffset").getAsInt()).toString() : str(po, "etd"));
        o.addProperty("styleId", style.get("id").getAsInt());
        o.addProperty("styleNo", str(style, "styleNo"));
        o.addProperty("styleName", str(style, "name"));
        o.addProperty("styleSeason", str(style, "season"));
        o.addProperty("reference", str(style, "referenceNo"));
        o.addProperty("colorId", color.get("id").getAsInt());
        o.addProperty("colorName", str(color, "name"));
        o.addProperty("sizeId", size.get("id").getAsInt());
        o.addProperty("sizeName", str(size, "name"));
        o.addProperty("sizePosition", size.get("position").getAsInt());
        o.addProperty("line", str(li, "line"));
        o.addProperty("quantity", li.get("quantity").getAsInt());
        return o;
    }

    /**
     * The line items of a brand (and vendor when given), narrowed by the POs and styles named and
     * by the PO's ETD between FromDate and ToDate.
     */
    private JsonArray lineItems(String brand, String vendor, List<String> pos, List<String> styles, String from, String to) {
        JsonArray out = new JsonArray();
        for (JsonElement e : table("lineItems")) {
            JsonObject li = lineItem(e.getAsJsonObject());
            JsonObject po = byId(table("pos"), li.get("poId").getAsInt());
            String etd = str(li, "poEtd");
            if (!str(po, "brand").equals(brand) || (!vendor.isEmpty() && !str(po, "vendor").equals(vendor))) continue;
            if (!pos.isEmpty() && !pos.contains(li.get("poId").getAsString())) continue;
            if (!styles.isEmpty() && !styles.contains(li.get("styleId").getAsString())) continue;
            if (!from.isEmpty() && etd.compareTo(from) < 0 || !to.isEmpty() && etd.compareTo(to) > 0) continue;
            out.add(li);
        }
        return out;
    }

    /** Distinct {id,name} pairs of the line items' key (poId/poNo, styleId/styleNo). */
    private static JsonArray distinct(JsonArray lineItems, String idKey, String nameKey) {
        JsonArray out = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : lineItems) {
            JsonObject li = e.getAsJsonObject();
            if (seen.contains(li.get(idKey).getAsString())) continue;
            seen.add(li.get(idKey).getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("id", li.get(idKey).getAsInt());
            o.addProperty("name", li.get(nameKey).getAsString());
            out.add(o);
        }
        return out;
    }

    /** Brand, Style (typed text, "A,B,C" as typed in the app's box): the brand's styles whose number or name contains the last entry. */
    private JsonObject brandStyles(Map<String, String> p) {
        List<String> typedEntries = ids(p.get("Style"));
        String typed = typedEntries.isEmpty() ? "" : typedEntries.get(typedEntries.size() - 1).toLowerCase();
        JsonArray items = new JsonArray();
        for (JsonElement e : lineItems(p.getOrDefault("Brand", ""), "", List.of(), List.of(), "", "")) {
            JsonObject li = e.getAsJsonObject();
            if ((str(li, "styleNo") + " " + str(li, "styleName")).toLowerCase().contains(typed)) items.add(li);
        }
        return answer(items, p);
    }

    /** vendor-pos, brand-vendor-styles, po-styles, style-pos: one catalogue query, three views of it. */
    private JsonObject catalogue(Map<String, String> p) {
        List<String> pos = ids(p.containsKey("Po") ? p.get("Po") : p.get("Pos"));
        JsonArray items = lineItems(p.getOrDefault("Brand", ""), p.getOrDefault("Vendor", ""), pos, ids(p.get("Styles")),
                p.getOrDefault("FromDate", ""), p.getOrDefault("ToDate", ""));
        return answer(items, p);
    }

    private JsonObject answer(JsonArray items, Map<String, String> p) {
        JsonObject data = new JsonObject();
        JsonObject styles = new JsonObject();
        styles.add("styles", distinct(items, "styleId", "styleNo"));
        styles.add("msSets", new JsonArray());
        data.add("stylesData", styles);
        data.add("vendorData", StandInServer.wrap("pos", distinct(items, "poId", "poNo")));
        data.add("posData", StandInServer.wrap("lineItems", items));
        return StandInServer.reply(200, "", data);
    }

    private JsonArray lines(String vendor, String unit) {
        JsonArray out = new JsonArray();
        for (JsonElement e : table("lines")) {
            JsonObject l = e.getAsJsonObject();
            if (!str(l, "vendor").equals(vendor) || !unit.equals("0") && !str(l, "unit").equals(unit)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", l.get("id").getAsInt());
            o.addProperty("name", str(l, "name"));
            out.add(o);
        }
        return out;
    }

    private JsonObject vendorLines(Map<String, String> p) {
        JsonArray list = lines(p.getOrDefault("Vendor", ""), p.getOrDefault("Unit", "0"));
        return StandInServer.reply(200, "", StandInServer.wrap("vendorData", StandInServer.wrap("lines", list)));
    }

    // ---- schedules ----

    /** The stored schedule of an audit (app/Schedule.kt), with the catalogue lines it was made from. */
    private JsonObject auditSchedule(Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null || !audit.has("schedule")) return StandInServer.reply(400, "No such scheduled audit", null);
        JsonObject s = audit.getAsJsonObject("schedule");
        JsonObject d = new JsonObject();
        d.addProperty("auditCode", audit.get("auditCode").getAsString());
        d.addProperty("reportType", StandInServer.parseInt(str(s, "ReportType"), 0));
        d.addProperty("auditStage", str(s, "AuditStage"));
        d.addProperty("brand", StandInServer.parseInt(str(s, "Brand"), 0));
        d.addProperty("vendor", StandInServer.parseInt(str(s, "Vendor"), 0));
        d.addProperty("unit", StandInServer.parseInt(str(s, "Unit"), 0));
        d.addProperty("line", StandInServer.parseInt(str(s, "Line"), 0));
        d.add("linesList", lines(str(s, "Vendor"), str(s, "Unit").isEmpty() ? "0" : str(s, "Unit")));
        d.addProperty("auditorId", StandInServer.parseInt(str(s, "Auditor"), 0));
        d.addProperty("auditDate", str(s, "AuditDate"));
        d.addProperty("startTime", str(s, "AuditTime"));
        d.addProperty("endTime", str(audit.getAsJsonObject("auditDate"), "endTime"));
        d.addProperty("fromDate", str(s, "FromDate"));
        d.addProperty("toDate", str(s, "ToDate"));
        // A line-item audit keeps no POs (the app sends Pos empty): its POs are those of its chosen line items.
        d.addProperty("pos", str(s, "LineItems").isEmpty() ? str(s, "Pos") : String.join(",", distinctNames(audit.getAsJsonArray("lineItems"), "poId")));
        d.addProperty("styles", str(s, "Styles"));
        d.addProperty("colors", str(s, "Colors"));
        d.addProperty("sizes", str(s, "Sizes"));
        d.addProperty("poLineItems", str(s, "LineItems"));
        d.addProperty("styleSets", str(s, "MsSets"));
        d.add("lineItems", lineItems(str(s, "Brand"), str(s, "Vendor"), ids(str(s, "Pos")), ids(str(s, "Styles")), "", ""));
        d.add("msSets", new JsonArray());
        d.addProperty("inspectionLevel", StandInServer.parseInt(str(s, "InspectionLevel"), 0));
        if (!str(s, "MajorAql").isEmpty()) d.addProperty("majorAql", Float.parseFloat(str(s, "MajorAql")));
        d.addProperty("minorAql", str(s, "MinorAql"));
        d.addProperty("quantity", audit.get("orderQty").getAsInt());
        d.addProperty("sampleSize", audit.get("sampleSize").getAsInt());
        return StandInServer.reply(200, "", StandInServer.wrap("scheduleData", d));
    }

    private static final List<String> FIELDS = Arrays.asList("ReportType", "AuditStage", "Brand", "Vendor", "Unit", "Pos",
            "Styles", "Colors", "Sizes", "Line", "AuditDate", "AuditTime", "InspectionLevel", "MajorAql", "MinorAql",
            "Auditor", "FromDate", "ToDate", "Quantity", "MsSets", "LineItems");

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), key).equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** schedule-audit (code "") creates S<n>; re-schedule-audit changes the audit named by AuditCode. */
    private JsonObject schedule(Map<String, String> p, String code) {
        if (!code.isEmpty() && !store.audits.containsKey(code)) return StandInServer.reply(400, "No such scheduled audit", null);
        JsonObject quonda = store.seed.getAsJsonObject("quonda");
        JsonObject report = find(quonda.getAsJsonArray("reports"), "id", p.getOrDefault("ReportType", ""));
        JsonObject stage = find(quonda.getAsJsonArray("auditStages"), "code", p.getOrDefault("AuditStage", ""));
        JsonObject brand = find(store.seed.getAsJsonArray("brands"), "id", p.getOrDefault("Brand", ""));
        JsonObject vendor = find(store.seed.getAsJsonArray("vendors"), "id", p.getOrDefault("Vendor", ""));
        if (report == null || stage == null || brand == null || vendor == null) {
            return StandInServer.reply(400, "Report type, audit stage, brand and vendor are required", null);
        }
        JsonObject auditor = null;
        for (JsonElement e : store.seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().getAsJsonObject("user");
            if (u.has("auditorId") && str(u, "auditorId").equals(p.getOrDefault("Auditor", ""))) auditor = u;
        }
        if (p.getOrDefault("AuditDate", "").isEmpty()) return StandInServer.reply(400, "The audit date is required", null);

        // The chosen line items: by id when sent, else those of the chosen POs/styles, colours and sizes.
        List<String> chosen = ids(p.get("LineItems"));
        List<String> colors = ids(p.get("Colors")), sizes = ids(p.get("Sizes"));
        JsonArray items = new JsonArray();
        for (JsonElement e : lineItems(str(brand, "id"), str(vendor, "id"), ids(p.get("Pos")), ids(p.get("Styles")), "", "")) {
            JsonObject li = e.getAsJsonObject();
            if (!chosen.isEmpty() ? chosen.contains(str(li, "lineItemId"))
                    : (colors.isEmpty() || colors.contains(str(li, "colorId"))) && (sizes.isEmpty() || sizes.contains(str(li, "sizeId")))) {
                items.add(li);
            }
        }
        if (items.size() == 0 && !"Y".equalsIgnoreCase(str(stage, "ppm"))) {
            return StandInServer.reply(400, "No line items match the chosen POs, styles, colours and sizes", null);
        }
        int orderQty = 0;
        for (JsonElement e : items) orderQty += e.getAsJsonObject().get("quantity").getAsInt();

        JsonObject audit = code.isEmpty() ? new JsonObject() : store.audits.get(code);
        if (code.isEmpty()) {
            code = store.nextCode("S");
            audit.addProperty("auditCode", code);
            audit.addProperty("completed", "N");
            audit.addProperty("started", "N");
            audit.addProperty("auditResult", "");
            audit.addProperty("status", "");
            audit.addProperty("commentsFeature", "Y");
            audit.add("styleComments", new JsonArray());
            audit.add("checklist", new JsonArray());
            audit.addProperty("hundredPercent", "N");
            audit.addProperty("sampleSize", 0);
            store.audits.put(code, audit);
        }
        JsonObject schedule = new JsonObject();
        for (String f : FIELDS) schedule.addProperty(f, p.getOrDefault(f, ""));
        audit.add("schedule", schedule);

        audit.addProperty("reportId", report.get("id").getAsInt());
        audit.addProperty("sections", str(report, "sections"));
        audit.addProperty("measurementsUnit", str(report, "measurementsUnit"));
        JsonObject date = new JsonObject();
        date.addProperty("date", p.get("AuditDate"));
        // The app sends the picker's "HH:mm"; its lists read auditDate.startTime as "HH:mm:ss", as the seed gives it.
        date.addProperty("startTime", p.getOrDefault("AuditTime", "").replaceAll("^(\\d\\d:\\d\\d)$", "$1:00"));
        date.addProperty("endTime", p.getOrDefault("EndTime", ""));
        audit.add("auditDate", date);
        JsonObject auditStage = new JsonObject();
        auditStage.addProperty("code", str(stage, "code"));
        auditStage.addProperty("name", str(stage, "name"));
        audit.add("auditStage", auditStage);
        audit.add("brand", nameId(brand, "name"));
        audit.getAsJsonObject("brand").addProperty("logo", str(brand, "logo"));
        audit.add("vendor", nameId(vendor, "name"));
        JsonObject unit = null;
        for (JsonElement e : vendor.getAsJsonArray("units")) {
            if (str(e.getAsJsonObject(), "id").equals(p.getOrDefault("Unit", ""))) unit = nameId(e.getAsJsonObject(), "name");
        }
        if (unit != null) audit.add("unit", unit); else audit.remove("unit");
        JsonObject a = new JsonObject();
        a.addProperty("id", StandInServer.parseInt(p.get("Auditor"), 0));
        a.addProperty("name", auditor == null ? "" : str(auditor, "name"));
        a.addProperty("auditorId", p.getOrDefault("Auditor", ""));
        a.addProperty("deviceId", "");
        audit.add("auditor", a);
        audit.addProperty("inspectionLevel", StandInServer.parseInt(p.get("InspectionLevel"), 0));
        JsonObject aql = new JsonObject();
        aql.addProperty("major", parseFloat(p.get("MajorAql")));
        aql.addProperty("minor", parseFloat(p.get("MinorAql")));
        aql.add("chart", new JsonArray());
        audit.add("aql", aql);
        audit.add("lineItems", items);
        audit.add("sizes", distinct(items, "sizeId", "sizeName"));
        audit.addProperty("auditColor", String.join(",", distinctNames(items, "colorName")));
        audit.addProperty("orderQty", orderQty);
        if (items.size() > 0) {
            JsonObject first = items.get(0).getAsJsonObject();
            JsonObject po = new JsonObject();
            po.addProperty("id", str(first, "poId"));
            po.addProperty("poNo", String.join(",", distinctNames(items, "poNo")));
            po.addProperty("etd", str(first, "poEtd"));
            po.addProperty("season", str(first, "styleSeason"));
            audit.add("po", po);
            JsonObject style = new JsonObject();
            style.addProperty("id", str(first, "styleId"));
            style.addProperty("styleNo", String.join(",", distinctNames(items, "styleNo")));
            style.addProperty("name", str(first, "styleName"));
            style.addProperty("season", str(first, "styleSeason"));
            style.addProperty("referenceNo", str(first, "reference"));
            audit.add("style", style);
        }
        audit.addProperty("timeStamp", String.valueOf(System.nanoTime()));
        return StandInServer.reply(200, "", StandInServer.wrap("auditData", StandInServer.wrap("auditCode",
                new com.google.gson.JsonPrimitive(code))));
    }

    private static JsonObject nameId(JsonObject from, String nameKey) {
        JsonObject o = new JsonObject();
        o.addProperty("id", from.get("id").getAsInt());
        o.addProperty("name", str(from, nameKey));
        return o;
    }

    private static List<String> distinctNames(JsonArray items, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : items) {
            String v = str(e.getAsJsonObject(), key);
            if (!out.contains(v)) out.add(v);
        }
        return out;
    }

    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0f;
        }
    }
}
