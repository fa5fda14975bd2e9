/*
 * Stand-in for the app's backend server, which can't be had: the audit lists and one audit's data
 * (quonda|protoware|vman/audits.php, quonda/audit-data.php), answered from Store.audits.
 * Seeded audits (seed.json "audits") carry "dayOffset" instead of a date: at load their auditDate.date
 * becomes the server's today (the JVM's default zone, as the app's own "today") plus that many days.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TreeMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Audits {

    static final int PAGE_SIZE = 20;

    private Audits() {
    }

    static void install(StandInServer s) {
        Store store = s.store();
        synchronized (store) {
            loadSeed(store);
        }
        s.register("quonda/audits.php", s.signedIn((a, p) -> list(store, a, p, "S")));
        s.register("protoware/audits.php", s.signedIn((a, p) -> list(store, a, p, "M")));
        s.register("vman/audits.php", s.signedIn((a, p) -> list(store, a, p, "C")));
        s.register("quonda/audit-data.php", s.signedIn((a, p) -> auditData(store, p)));
        s.register("quonda/calendar.php", s.signedIn((a, p) -> calendar(store, a, p, "S")));
        s.register("protoware/calendar.php", s.signedIn((a, p) -> calendar(store, a, p, "M")));
        s.register("vman/calendar.php", s.signedIn((a, p) -> calendar(store, a, p, "C")));
        s.register("quonda/graphs.php", s.signedIn((a, p) -> graphs(store, a)));
        s.register("quonda/delete-audit.php", s.signedIn((a, p) -> delete(store, a, p)));
        s.register("vman/delete-audit.php", s.signedIn((a, p) -> delete(store, a, p)));
        s.register("quonda/search.php", s.signedIn((a, p) -> search(store, p)));
    }

    private static void loadSeed(Store store) {
        if (!store.seed.has("audits")) return;
        LocalDate today = LocalDate.now();
        for (JsonElement e : store.seed.getAsJsonArray("audits")) {
            JsonObject audit = e.getAsJsonObject().deepCopy();
            int offset = audit.has("dayOffset") ? audit.remove("dayOffset").getAsInt() : 0;
            JsonObject date = audit.has("auditDate") ? audit.getAsJsonObject("auditDate") : new JsonObject();
            date.addProperty("date", today.plusDays(offset).toString());
            audit.add("auditDate", date);
            if (!audit.has("timeStamp")) audit.addProperty("timeStamp", String.valueOf(System.currentTimeMillis()));
            store.audits.put(audit.get("auditCode").getAsString(), audit);
        }
    }

    // ---- helpers other areas may use ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String date(JsonObject audit) {
        return str(obj(audit, "auditDate"), "date");
    }

    static boolean completed(JsonObject audit) {
        return str(audit, "completed").equalsIgnoreCase("Y");
    }

    /** An audit belongs to the user when the user is its auditor; an audits manager sees all. */
    static boolean visible(Store.Account a, JsonObject audit) {
        if (str(a.user, "auditsManager").equalsIgnoreCase("Y")) return true;
        return str(obj(audit, "auditor"), "id").equals(str(a.user, "auditorId"));
    }

    /** The user's audits of one module (code prefix S, M or C). */
    static List<JsonObject> ofModule(Store store, Store.Account a, String prefix) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : store.audits.entrySet()) {
            if (e.getKey().startsWith(prefix) && visible(a, e.getValue())) list.add(e.getValue());
        }
        return list;
    }

    /** summary{audits{total,completed,pending,inspected},samples{total,pending,inspected}} of a set of audits. */
    static JsonObject summary(List<JsonObject> audits) {
        int total = audits.size(), done = 0, samples = 0, inspected = 0;
        for (JsonObject audit : audits) {
            int sampleSize = StandInServer.parseInt(str(audit, "sampleSize"), 0);
            samples += sampleSize;
            if (completed(audit)) {
                done++;
                inspected += sampleSize;
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("total", total);
        counts.addProperty("completed", done);
        counts.addProperty("pending", total - done);
        counts.addProperty("inspected", done);
        JsonObject sampleCounts = new JsonObject();
        sampleCounts.addProperty("total", samples);
        sampleCounts.addProperty("pending", samples - inspected);
        sampleCounts.addProperty("inspected", inspected);
        JsonObject summary = new JsonObject();
        summary.add("audits", counts);
        summary.add("samples", sampleCounts);
        return summary;
    }

    static JsonArray page(List<JsonObject> audits, int pageNo) {
        JsonArray list = new JsonArray();
        for (int i = (pageNo - 1) * PAGE_SIZE; i >= 0 && i < Math.min(pageNo * PAGE_SIZE, audits.size()); i++) {
            list.add(audits.get(i).deepCopy());
        }
        return list;
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    private static boolean contains(String filter, String value) {
        return filter == null || filter.isEmpty() || value.toLowerCase().contains(filter.toLowerCase());
    }

    // ---- endpoints ----

    /**
     * Today's list: Date=<day> gives that day's audits, done or not, by start time (the summary counts them).
     * Past list and search: Date="" and Completed=Y|N, newest first, with the search filters
     * (AuditCode, FromDate/ToDate on the audit date, Vendor, Brand, Auditor, Status=result or Any, OrderNo, StyleNo).
     */
    private static JsonObject list(Store store, Store.Account a, Map<String, String> p, String prefix) {
        String day = p.getOrDefault("Date", "");
        String status = p.getOrDefault("Status", "Any");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject audit : ofModule(store, a, prefix)) {
            if (!day.isEmpty()) {
                if (!date(audit).equals(day)) continue;
            } else {
                if (!matches(p.get("Completed"), completed(audit) ? "Y" : "N")) continue;
                if (!p.getOrDefault("FromDate", "").isEmpty() && date(audit).compareTo(p.get("FromDate")) < 0) continue;
                if (!p.getOrDefault("ToDate", "").isEmpty() && date(audit).compareTo(p.get("ToDate")) > 0) continue;
                if (!contains(p.get("AuditCode"), str(audit, "auditCode"))) continue;
                if (!matches(p.get("Vendor"), str(obj(audit, "vendor"), "id"))) continue;
                if (!matches(p.get("Brand"), str(obj(audit, "brand"), "id"))) continue;
                if (!matches(p.get("Auditor"), str(obj(audit, "auditor"), "id"))) continue;
                if (!status.equalsIgnoreCase("Any") && !matches(status, str(audit, "auditResult"))) continue;
                if (!contains(p.get("OrderNo"), str(obj(audit, "po"), "poNo"))) continue;
                if (!contains(p.get("StyleNo"), str(obj(audit, "style"), "styleNo"))) continue;
            }
            found.add(audit);
        }
        Comparator<JsonObject> byTime = Comparator.comparing(o -> date(o) + " " + str(obj(o, "auditDate"), "startTime"));
        found.sort(day.isEmpty() ? byTime.reversed() : byTime);
        JsonObject data = new JsonObject();
        data.add("audits", page(found, Math.max(1, StandInServer.parseInt(p.get("PageNo"), 1))));
        data.add("summary", summary(found));
        return StandInServer.reply(200, "", StandInServer.wrap("auditsData", data));
    }

    /** One audit's full definition plus completed and the summary the app reads when it opens it. */
    private static JsonObject auditData(Store store, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null) return StandInServer.reply(400, "No such audit: " + p.getOrDefault("AuditCode", ""), null);
        JsonObject data = audit.deepCopy();
        data.addProperty("completed", completed(audit) ? "Y" : "N");
        JsonObject summary = new JsonObject();
        for (String key : new String[]{"auditor", "auditStage", "brand", "vendor", "po", "style"}) {
            summary.add(key, obj(audit, key).deepCopy());
        }
        summary.add("styleComments", audit.has("styleComments") ? audit.get("styleComments").deepCopy() : new JsonArray());
        for (String key : new String[]{"reportId", "orderQty", "sampleSize"}) {
            summary.addProperty(key, StandInServer.parseInt(str(audit, key), 0));
        }
        summary.addProperty("auditResult", str(audit, "auditResult"));
        summary.addProperty("commentsFeature", str(audit, "commentsFeature"));
        data.add("summary", summary);
        return StandInServer.reply(200, "", StandInServer.wrap("auditData", data));
    }

    /** YearMonth=yyyy-MM: the module's audits of that month, grouped by day, with the month's summary. */
    private static JsonObject calendar(Store store, Store.Account a, Map<String, String> p, String prefix) {
        YearMonth month;
        try {
            month = YearMonth.parse(p.getOrDefault("YearMonth", ""));
        } catch (RuntimeException e) {
            return StandInServer.reply(400, "YearMonth must be yyyy-MM", null);
        }
        List<JsonObject> ofMonth = new ArrayList<>();
        TreeMap<Integer, List<JsonObject>> byDay = new TreeMap<>();
        for (JsonObject audit : ofModule(store, a, prefix)) {
            if (!date(audit).startsWith(month + "-")) continue;
            ofMonth.add(audit);
            byDay.computeIfAbsent(LocalDate.parse(date(audit)).getDayOfMonth(), d -> new ArrayList<>()).add(audit);
        }
        JsonArray days = new JsonArray();
        byDay.forEach((day, audits) -> {
            audits.sort(Comparator.comparing(o -> str(obj(o, "auditDate"), "startTime")));
            JsonObject counts = summary(audits).getAsJsonObject("audits");
            JsonObject entry = new JsonObject();
            entry.addProperty("day", day);
            entry.addProperty("total", counts.get("total").getAsInt());
            entry.addProperty("completed", counts.get("completed").getAsInt());
            entry.addProperty("pending", counts.get("pending").getAsInt());
            JsonArray list = new JsonArray();
            audits.forEach(o -> list.add(o.deepCopy()));
            entry.add("audits", list);
            days.add(entry);
        });
        JsonObject data = new JsonObject();
        data.addProperty("monthYear", month.toString());
        data.addProperty("prevMonth", month.minusMonths(1).toString());
        data.addProperty("nextMonth", month.plusMonths(1).toString());
        data.add("summary", summary(ofMonth));
        data.add("audits", days);
        return StandInServer.reply(200, "", StandInServer.wrap("calendarData", data));
    }

    /**
     * The last six months ("MMM yy") of completed Quonda audits the user sees: auditStats counts final and
     * inline stage audits and correlation audits (a stage named so); timeStats counts the user's own final
     * and correlation audits.
     */
    private static JsonObject graphs(Store store, Store.Account a) {
        YearMonth now = YearMonth.now();
        DateTimeFormatter label = DateTimeFormatter.ofPattern("MMM yy", Locale.ENGLISH);
        String me = str(a.user, "auditorId");
        JsonArray auditStats = new JsonArray(), timeStats = new JsonArray();
        for (int back = 5; back >= 0; back--) {
            YearMonth month = now.minusMonths(back);
            int fin = 0, inline = 0, correlation = 0, mine = 0, myCorrelation = 0;
            for (JsonObject audit : ofModule(store, a, "S")) {
                if (!completed(audit) || !date(audit).startsWith(month + "-")) continue;
                JsonObject stage = obj(audit, "auditStage");
                boolean own = str(obj(audit, "auditor"), "id").equals(me);
                boolean isCorrelation = str(stage, "name").toLowerCase().contains("correlation");
                if (str(stage, "code").equals("FI")) {
                    fin++;
                    if (own) mine++;
                } else if (str(stage, "code").equals("IN")) {
                    inline++;
                } else if (isCorrelation) {
                    correlation++;
                    if (own) myCorrelation++;
                }
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("monthYear", month.format(label));
            stats.addProperty("final", fin);
            stats.addProperty("inline", inline);
            stats.addProperty("correlation", correlation);
            auditStats.add(stats);
            JsonObject time = new JsonObject();
            time.addProperty("monthYear", month.format(label));
            time.addProperty("auditor", mine);
            time.addProperty("correlation", myCorrelation);
            timeStats.add(time);
        }
        JsonObject data = new JsonObject();
        data.add("auditStats", auditStats);
        data.add("timeStats", timeStats);
        return StandInServer.reply(200, "", StandInServer.wrap("graphsData", data));
    }

    /** Deletes a scheduled audit that has not been started, with what was uploaded for it. */
    private static JsonObject delete(Store store, Store.Account a, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        JsonObject audit = store.audits.get(code);
        if (audit == null || !visible(a, audit)) return StandInServer.reply(400, "No such audit: " + code, null);
        if (str(audit, "started").equalsIgnoreCase("Y") || completed(audit)) {
            return StandInServer.reply(400, "The audit " + code + " has already been started", null);
        }
        store.audits.remove(code);
        store.sections.remove(code);
        return StandInServer.reply(200, "Audit deleted", new JsonObject());
    }

    static final int PO_PAGE_SIZE = 25;

    /**
     * Searches the catalogue's POs, one row per PO and style: OrderNo and StyleNo (contained), Brand,
     * Vendor, and FromDate/ToDate on the ETD (DateType G) or the creation date (DateType C). The final
     * audit date is the latest completed final audit of that PO and style.
     */
    private static JsonObject search(Store store, Map<String, String> p) {
        JsonObject catalogue = store.seed.getAsJsonObject("catalogue");
        String from = p.getOrDefault("FromDate", ""), to = p.getOrDefault("ToDate", "");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("pos")) {
            JsonObject po = e.getAsJsonObject();
            if (!contains(p.get("OrderNo"), str(po, "poNo"))) continue;
            if (!matches(p.get("Brand"), str(po, "brand")) || !matches(p.get("Vendor"), str(po, "vendor"))) continue;
            String day = p.getOrDefault("DateType", "").equals("C") ? str(po, "created") : str(po, "etd");
            if (!from.isEmpty() && (day.isEmpty() || day.compareTo(from) < 0)) continue;
            if (!to.isEmpty() && (day.isEmpty() || day.compareTo(to) > 0)) continue;
            Map<String, List<JsonObject>> byStyle = new TreeMap<>();
            for (JsonElement li : catalogue.getAsJsonArray("lineItems")) {
                if (str(li.getAsJsonObject(), "po").equals(str(po, "id"))) {
                    byStyle.computeIfAbsent(str(li.getAsJsonObject(), "style"), k -> new ArrayList<>()).add(li.getAsJsonObject());
                }
            }
            for (Map.Entry<String, List<JsonObject>> entry : byStyle.entrySet()) {
                JsonObject style = row(catalogue, "styles", entry.getKey());
                if (!contains(p.get("StyleNo"), str(style, "styleNo"))) continue;
                rows.add(poRow(store, catalogue, po, style, entry.getValue()));
            }
        }
        int pageNo = Math.max(1, StandInServer.parseInt(p.get("PageNo"), 1));
        JsonArray page = new JsonArray();
        for (int i = (pageNo - 1) * PO_PAGE_SIZE; i < Math.min(pageNo * PO_PAGE_SIZE, rows.size()); i++) page.add(rows.get(i));
        return StandInServer.reply(200, "", StandInServer.wrap("searchData", StandInServer.wrap("pos", page)));
    }

    private static JsonObject row(JsonObject catalogue, String table, String id) {
        for (JsonElement e : catalogue.getAsJsonArray(table)) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    private static JsonObject reference(Store store, String table, String id) {
        for (JsonElement e : store.seed.getAsJsonArray(table)) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    private static JsonObject poRow(Store store, JsonObject catalogue, JsonObject po, JsonObject style, List<JsonObject> items) {
        List<String> colors = new ArrayList<>(), sizes = new ArrayList<>();
        int quantity = 0;
        for (JsonObject li : items) {
            String color = str(row(catalogue, "colors", str(li, "color")), "name");
            String size = str(row(catalogue, "sizes", str(li, "size")), "name");
            if (!colors.contains(color)) colors.add(color);
            if (!sizes.contains(size)) sizes.add(size);
            quantity += StandInServer.parseInt(str(li, "quantity"), 0);
        }
        String finalAudit = "";
        for (JsonObject audit : store.audits.values()) {
            if (str(obj(audit, "po"), "id").equals(str(po, "id")) && str(obj(audit, "style"), "id").equals(str(style, "id"))
                    && completed(audit) && str(obj(audit, "auditStage"), "code").equals("FI") && date(audit).compareTo(finalAudit) > 0) {
                finalAudit = date(audit);
            }
        }
        JsonObject brand = reference(store, "brands", str(po, "brand"));
        JsonObject vendor = reference(store, "vendors", str(po, "vendor"));
        JsonObject o = new JsonObject();
        JsonObject poRef = new JsonObject();
        poRef.addProperty("id", StandInServer.parseInt(str(po, "id"), 0));
        poRef.addProperty("name", str(po, "poNo"));
        o.add("po", poRef);
        JsonObject brandRef = new JsonObject();
        brandRef.addProperty("id", StandInServer.parseInt(str(brand, "id"), 0));
        brandRef.addProperty("name", str(brand, "name"));
        brandRef.addProperty("logo", str(brand, "logo"));
        o.add("brand", brandRef);
        JsonObject vendorRef = new JsonObject();
        vendorRef.addProperty("id", StandInServer.parseInt(str(vendor, "id"), 0));
        vendorRef.addProperty("name", str(vendor, "name"));
        o.add("vendor", vendorRef);
        JsonObject styleRef = new JsonObject();
        styleRef.addProperty("id", str(style, "id"));
        styleRef.addProperty("styleNo", str(style, "styleNo"));
        styleRef.addProperty("name", str(style, "name"));
        styleRef.addProperty("season", str(style, "season"));
        styleRef.addProperty("referenceNo", str(style, "referenceNo"));
        styleRef.addProperty("description", str(style, "description"));
        o.add("style", styleRef);
        o.addProperty("shippingDate", str(po, "etd"));
        o.addProperty("etd", str(po, "etd"));
        o.addProperty("etdFrom", str(po, "etd"));
        o.addProperty("etdTo", str(po, "etd"));
        o.addProperty("category", str(style, "category"));
        o.addProperty("finalAuditDate", finalAudit);
        o.addProperty("styleSpecs", str(style, "specs"));
        o.addProperty("colors", String.join(",", colors));
        o.addProperty("sizes", String.join(",", sizes));
        o.addProperty("quantity", quantity);
        o.addProperty("createdDate", str(po, "created"));
        o.addProperty("season", str(po, "season"));
        return o;
    }
}
