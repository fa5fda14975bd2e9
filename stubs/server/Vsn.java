/*
 * Stand-in for the app's backend server, VSN ("Track IT") part (server.md §8): keeps each PO's colours
 * with their production stages (seed.json "vsn": the stage list, the POs' ETDs as "etdOffset" days from
 * the server's today, and per PO colour the stages' start/end offsets and completion) and computes every
 * on-time figure from them. Targets run backwards from the ETD: the last stage is due on the ETD, each
 * earlier one when the later stages' days still fit. A PO colour is OnTime when all stages are complete
 * and the last ended by the ETD, Delayed when it ended later or a stage is past its target unfinished,
 * else Pending; a PO is Delayed when a colour is, OnTime when all are, else Pending. OTP is the share of
 * POs that are on time or on track: (onTime + pending) * 100 / pos.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Vsn {

    static final int PAGE_SIZE = 10;

    private static final class Stage {
        int id;
        String name;
        int days;
        String type;
        String target;
        String start = "";
        String end = "";
        int completed;

        boolean done() {
            return completed == 100 && !end.isEmpty();
        }
    }

    private static final class Plan {
        int color;
        String colorName;
        String style;
        String line;
        int orderQty;
        final List<Stage> stages = new ArrayList<>();
    }

    private static final class Po {
        int id;
        String poNo;
        JsonObject brand;
        JsonObject vendor;
        LocalDate etd;
        final List<Plan> plans = new ArrayList<>();
    }

    private final Store store;
    private final List<Po> pos = new ArrayList<>();

    private Vsn(Store store) {
        this.store = store;
    }

    static void install(StandInServer s) {
        Vsn v = new Vsn(s.store());
        synchronized (s.store()) {
            v.load();
        }
        s.register("vsn/otp.php", s.signedIn((a, p) -> v.otp()));
        s.register("vsn/otp-brands.php", s.signedIn((a, p) -> v.brands(p)));
        s.register("vsn/otp-year.php", s.signedIn((a, p) -> v.year(p)));
        s.register("vsn/otp-month.php", s.signedIn((a, p) -> v.month(p)));
        s.register("vsn/pos.php", s.signedIn((a, p) -> v.pos(p)));
        s.register("vsn/po-details.php", s.signedIn((a, p) -> v.poDetails(p)));
        s.register("vsn/production-details.php", s.signedIn((a, p) -> v.productionDetails(p)));
        s.register("vsn/save-status.php", s.signedIn((a, p) -> v.saveStatus(p)));
    }

    // ---- the model, built from the seed and the catalogue ----

    private void load() {
        JsonObject vsn = store.seed.getAsJsonObject("vsn");
        if (vsn == null) return;
        JsonObject catalogue = store.seed.getAsJsonObject("catalogue");
        LocalDate today = LocalDate.now();
        for (JsonElement e : vsn.getAsJsonArray("pos")) {
            JsonObject seeded = e.getAsJsonObject();
            JsonObject row = row(catalogue.getAsJsonArray("pos"), Audits.str(seeded, "po"));
            Po po = new Po();
            po.id = StandInServer.parseInt(Audits.str(row, "id"), 0);
            po.poNo = Audits.str(row, "poNo");
            po.brand = row(store.seed.getAsJsonArray("brands"), Audits.str(row, "brand"));
            po.vendor = row(store.seed.getAsJsonArray("vendors"), Audits.str(row, "vendor"));
            po.etd = today.plusDays(seeded.get("etdOffset").getAsInt());
            pos.add(po);
        }
        for (JsonElement e : vsn.getAsJsonArray("plans")) {
            JsonObject seeded = e.getAsJsonObject();
            Po po = po(Audits.str(seeded, "po"));
            if (po == null) continue;
            Plan plan = new Plan();
            plan.color = seeded.get("color").getAsInt();
            plan.colorName = Audits.str(row(catalogue.getAsJsonArray("colors"), String.valueOf(plan.color)), "name");
            plan.line = Audits.str(seeded, "line");
            List<String> styles = new ArrayList<>();
            for (JsonElement li : catalogue.getAsJsonArray("lineItems")) {
                JsonObject item = li.getAsJsonObject();
                if (Audits.str(item, "po").equals(String.valueOf(po.id)) && Audits.str(item, "color").equals(String.valueOf(plan.color))) {
                    plan.orderQty += StandInServer.parseInt(Audits.str(item, "quantity"), 0);
                    String styleNo = Audits.str(row(catalogue.getAsJsonArray("styles"), Audits.str(item, "style")), "styleNo");
                    if (!styles.contains(styleNo)) styles.add(styleNo);
                }
            }
            plan.style = String.join(",", styles);
            JsonArray stageList = vsn.getAsJsonArray("stages");
            int later = 0;
            for (int i = stageList.size() - 1; i >= 0; i--) {
                JsonObject s = stageList.get(i).getAsJsonObject();
                Stage stage = new Stage();
                stage.id = s.get("id").getAsInt();
                stage.name = Audits.str(s, "stage");
                stage.days = s.get("days").getAsInt();
                stage.type = Audits.str(s, "type");
                stage.target = po.etd.minusDays(later).toString();
                later += stage.days;
                for (JsonElement st : seeded.getAsJsonArray("stages")) {
                    JsonObject status = st.getAsJsonObject();
                    if (status.get("stage").getAsInt() != stage.id) continue;
                    if (status.has("start")) stage.start = today.plusDays(status.get("start").getAsInt()).toString();
                    if (status.has("end")) stage.end = today.plusDays(status.get("end").getAsInt()).toString();
                    stage.completed = status.get("completed").getAsInt();
                }
                plan.stages.add(0, stage);
            }
            po.plans.add(plan);
        }
    }

    private static JsonObject row(JsonArray table, String id) {
        for (JsonElement e : table) {
            if (Audits.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    private Po po(String id) {
        for (Po po : pos) {
            if (String.valueOf(po.id).equals(id)) return po;
        }
        return null;
    }

    private static Plan plan(Po po, String color) {
        if (po == null) return null;
        for (Plan plan : po.plans) {
            if (String.valueOf(plan.color).equals(color)) return plan;
        }
        return null;
    }

    // ---- statuses and figures ----

    private static String status(Po po, Plan plan) {
        LocalDate today = LocalDate.now();
        if (plan.stages.stream().allMatch(Stage::done)) {
            return LocalDate.parse(plan.stages.get(plan.stages.size() - 1).end).isAfter(po.etd) ? "Delayed" : "OnTime";
        }
        for (Stage stage : plan.stages) {
            if (!stage.done() && LocalDate.parse(stage.target).isBefore(today)) return "Delayed";
        }
        return "Pending";
    }

    private static String status(Po po) {
        boolean onTime = !po.plans.isEmpty();
        for (Plan plan : po.plans) {
            String status = status(po, plan);
            if (status.equals("Delayed")) return "Delayed";
            onTime &= status.equals("OnTime");
        }
        return onTime ? "OnTime" : "Pending";
    }

    private static String percent(int part, int whole) {
        return whole == 0 ? "0" : String.format(Locale.ROOT, "%.1f", part * 100.0 / whole);
    }

    /** pos, onTime, delayed, pending and otp of a set of POs. */
    private static JsonObject figures(List<Po> list) {
        int onTime = 0, delayed = 0, pending = 0;
        for (Po po : list) {
            switch (status(po)) {
                case "OnTime": onTime++; break;
                case "Delayed": delayed++; break;
                default: pending++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("otp", percent(onTime + pending, list.size()));
        o.addProperty("pos", list.size());
        o.addProperty("onTime", onTime);
        o.addProperty("delayed", delayed);
        o.addProperty("pending", pending);
        return o;
    }

    /** The period of a Type: Last90Days/Last30Days up to today, Next30Days after it. */
    private static Predicate<Po> window(String type) {
        LocalDate today = LocalDate.now();
        switch (type) {
            case "Last90Days": return po -> !po.etd.isBefore(today.minusDays(90)) && !po.etd.isAfter(today);
            case "Last30Days": return po -> !po.etd.isBefore(today.minusDays(30)) && !po.etd.isAfter(today);
            case "Next30Days": return po -> po.etd.isAfter(today) && !po.etd.isAfter(today.plusDays(30));
            default: return po -> false;
        }
    }

    /** The POs whose ETD falls in the asked period: Type, or Date, or Month and Year, or Year. */
    private List<Po> select(Map<String, String> p) {
        Predicate<Po> in;
        String type = p.getOrDefault("Type", ""), date = p.getOrDefault("Date", "");
        int year = StandInServer.parseInt(p.get("Year"), 0), month = StandInServer.parseInt(p.get("Month"), 0);
        if (!type.isEmpty()) in = window(type);
        else if (!date.isEmpty()) in = po -> po.etd.toString().equals(date);
        else if (year > 0 && month > 0) in = po -> YearMonth.from(po.etd).equals(YearMonth.of(year, month));
        else if (year > 0) in = po -> po.etd.getYear() == year;
        else in = po -> true;
        List<Po> out = new ArrayList<>();
        for (Po po : pos) {
            if (in.test(po)) out.add(po);
        }
        return out;
    }

    // ---- endpoints ----

    private JsonObject otp() {
        JsonArray details = new JsonArray();
        for (String type : new String[]{"Last90Days", "Last30Days", "Next30Days"}) {
            JsonObject o = figures(select(Map.of("Type", type)));
            o.addProperty("type", type);
            details.add(o);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("otpData", StandInServer.wrap("details", details)));
    }

    /** Per brand, with its vendors, of the POs in the asked period. */
    private JsonObject brands(Map<String, String> p) {
        Map<String, List<Po>> byBrand = new LinkedHashMap<>();
        for (Po po : select(p)) byBrand.computeIfAbsent(Audits.str(po.brand, "id"), k -> new ArrayList<>()).add(po);
        JsonArray details = new JsonArray();
        for (List<Po> list : byBrand.values()) {
            JsonObject brand = figures(list);
            brand.addProperty("index", details.size() + 1);
            JsonObject ref = new JsonObject();
            ref.addProperty("id", Audits.str(list.get(0).brand, "id"));
            ref.addProperty("name", Audits.str(list.get(0).brand, "name"));
            ref.addProperty("logo", Audits.str(list.get(0).brand, "logo"));
            brand.add("brand", ref);
            Map<String, List<Po>> byVendor = new LinkedHashMap<>();
            for (Po po : list) byVendor.computeIfAbsent(Audits.str(po.vendor, "id"), k -> new ArrayList<>()).add(po);
            JsonArray vendors = new JsonArray();
            for (List<Po> ofVendor : byVendor.values()) {
                JsonObject vendor = figures(ofVendor);
                vendor.addProperty("index", vendors.size() + 1);
                vendor.addProperty("id", Audits.str(ofVendor.get(0).vendor, "id"));
                vendor.addProperty("vendor", Audits.str(ofVendor.get(0).vendor, "name"));
                vendors.add(vendor);
            }
            brand.add("vendors", vendors);
            details.add(brand);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("otpData", StandInServer.wrap("details", details)));
    }

    private JsonObject year(Map<String, String> p) {
        int year = StandInServer.parseInt(p.get("Year"), LocalDate.now().getYear());
        JsonArray months = new JsonArray();
        for (int m = 1; m <= 12; m++) {
            JsonObject o = figures(select(Map.of("Year", String.valueOf(year), "Month", String.valueOf(m))));
            o.addProperty("month", YearMonth.of(year, m).getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
            months.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("year", String.valueOf(year));
        data.add("otp", months);
        return StandInServer.reply(200, "", StandInServer.wrap("otpData", data));
    }

    /** The days of a month that have POs due. */
    private JsonObject month(Map<String, String> p) {
        int year = StandInServer.parseInt(p.get("Year"), 0), month = StandInServer.parseInt(p.get("Month"), 0);
        if (year <= 0 || month < 1 || month > 12) return StandInServer.reply(400, "Month and Year are required", null);
        YearMonth ym = YearMonth.of(year, month);
        JsonArray days = new JsonArray();
        for (int d = 1; d <= ym.lengthOfMonth(); d++) {
            List<Po> list = select(Map.of("Date", ym.atDay(d).toString()));
            if (list.isEmpty()) continue;
            JsonObject o = figures(list);
            o.addProperty("index", d);
            o.addProperty("date", ym.atDay(d).toString());
            days.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("month", ym.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
        data.add("otp", days);
        return StandInServer.reply(200, "", StandInServer.wrap("otpData", data));
    }

    /** The POs of the period with the asked Status, Brand and Vendor, a page at a time. */
    private JsonObject pos(Map<String, String> p) {
        List<Po> list = new ArrayList<>();
        for (Po po : select(p)) {
            if (!p.getOrDefault("Status", "").isEmpty() && !status(po).equalsIgnoreCase(p.get("Status"))) continue;
            if (!p.getOrDefault("Brand", "").isEmpty() && !Audits.str(po.brand, "id").equals(p.get("Brand"))) continue;
            if (!p.getOrDefault("Vendor", "").isEmpty() && !Audits.str(po.vendor, "id").equals(p.get("Vendor"))) continue;
            list.add(po);
        }
        int page = Math.max(1, StandInServer.parseInt(p.get("PageNo"), 1));
        JsonArray details = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, list.size()); i++) {
            Po po = list.get(i);
            int orderQty = 0, onTimeQty = 0;
            List<String> styles = new ArrayList<>();
            String finalAudit = "";
            boolean allDone = true;
            for (Plan plan : po.plans) {
                orderQty += plan.orderQty;
                if (status(po, plan).equals("OnTime")) onTimeQty += plan.orderQty;
                for (String style : plan.style.split(",")) if (!styles.contains(style)) styles.add(style);
                Stage last = plan.stages.get(plan.stages.size() - 1);
                allDone &= last.done();
                if (last.end.compareTo(finalAudit) > 0) finalAudit = last.end;
            }
            JsonObject o = new JsonObject();
            o.addProperty("index", i + 1);
            o.addProperty("poId", po.id);
            o.addProperty("orderNo", po.poNo);
            o.addProperty("style", String.join(",", styles));
            o.addProperty("etdRequired", po.etd.toString());
            JsonObject brand = new JsonObject();
            brand.addProperty("id", Audits.str(po.brand, "id"));
            brand.addProperty("name", Audits.str(po.brand, "name"));
            brand.addProperty("logo", Audits.str(po.brand, "logo"));
            o.add("brand", brand);
            o.addProperty("vendor", Audits.str(po.vendor, "name"));
            o.addProperty("orderQty", orderQty);
            o.addProperty("onTimeQty", onTimeQty);
            o.addProperty("otp", percent(onTimeQty, orderQty));
            o.addProperty("finalAuditDate", allDone ? finalAudit : "");
            details.add(o);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("poData", StandInServer.wrap("details", details)));
    }

    /** The colours of a PO. */
    private JsonObject poDetails(Map<String, String> p) {
        Po po = po(p.getOrDefault("Po", ""));
        JsonArray details = new JsonArray();
        if (po != null) {
            for (Plan plan : po.plans) {
                JsonObject o = new JsonObject();
                o.addProperty("color", plan.colorName);
                o.addProperty("colorId", plan.color);
                o.addProperty("line", plan.line);
                o.addProperty("style", plan.style);
                o.addProperty("orderQty", plan.orderQty);
                o.addProperty("etdRequired", po.etd.toString());
                details.add(o);
            }
        }
        return StandInServer.reply(200, "", StandInServer.wrap("poData", StandInServer.wrap("details", details)));
    }

    /** The stages of a PO colour with their targets, dates and completion. */
    private JsonObject productionDetails(Map<String, String> p) {
        Plan plan = plan(po(p.getOrDefault("Po", "")), p.getOrDefault("Color", ""));
        JsonArray details = new JsonArray();
        if (plan != null) {
            for (Stage stage : plan.stages) {
                JsonObject o = new JsonObject();
                o.addProperty("index", details.size() + 1);
                o.addProperty("stageId", stage.id);
                o.addProperty("stage", stage.name);
                o.addProperty("days", stage.days);
                o.addProperty("targetDate", stage.target);
                o.addProperty("startDate", stage.start);
                o.addProperty("endDate", stage.end);
                o.addProperty("completed", stage.completed);
                o.addProperty("type", stage.type);
                details.add(o);
            }
        }
        return StandInServer.reply(200, "", StandInServer.wrap("responseData", StandInServer.wrap("details", details)));
    }

    /** Sets a stage's dates and completion; the figures above follow from it. */
    private JsonObject saveStatus(Map<String, String> p) {
        Plan plan = plan(po(p.getOrDefault("Po", "")), p.getOrDefault("Color", ""));
        Stage stage = null;
        if (plan != null) {
            for (Stage s : plan.stages) if (String.valueOf(s.id).equals(p.get("Stage"))) stage = s;
        }
        if (stage == null) return StandInServer.reply(400, "Unknown PO colour or stage", null);
        int completed = StandInServer.parseInt(p.get("Completed"), -1);
        if (completed < 0 || completed > 100) return StandInServer.reply(400, "Completion must be from 0 to 100", null);
        LocalDate start, end;
        try {
            start = LocalDate.parse(p.getOrDefault("StartDate", ""));
            end = LocalDate.parse(p.getOrDefault("EndDate", ""));
        } catch (DateTimeParseException e) {
            return StandInServer.reply(400, "Start and end dates are required", null);
        }
        if (end.isBefore(start)) return StandInServer.reply(400, "End date should not be before the start date", null);
        stage.start = start.toString();
        stage.end = end.toString();
        stage.completed = completed;
        return StandInServer.reply(200, "Status saved", null);
    }
}
