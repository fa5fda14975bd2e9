/*
 * Stand-in for the app's backend server, Vman part (server.md §7): schedules vendor audits (C… codes) from the
 * seeded question bank and vendor profiles, keeps what the app uploads per section and builds the audit report from it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Vman {

    private static final String[] SECTIONS = {"GeneralDetails", "Attendance", "Observations", "Certifications", "SupplyChain"};

    private final StandInServer server;
    private final Store store;

    private Vman(StandInServer server) {
        this.server = server;
        this.store = server.store();
    }

    static void install(StandInServer s) {
        Vman v = new Vman(s);
        s.register("vman/audit-points.php", s.signedIn(v::auditPoints));
        s.register("vman/schedule-audit.php", s.signedIn(v::schedule));
        s.register("vman/audit-schedule.php", s.signedIn(v::auditSchedule));
        s.register("vman/get-group-audits.php", s.signedIn(v::groupAudits));
        s.register("vman/get-group-audit-details.php", s.signedIn(v::groupAuditDetails));
        s.register("vman/delete-audit.php", s.signedIn(v::delete));
        for (String script : new String[]{"save-audit-details", "save-audit-attendance", "save-audit-supply-chain"}) {
            s.register("vman/" + script + ".php", s.signedIn((a, p) -> v.keep(script, "", p)));
        }
        s.register("vman/save-audit-observation.php", s.signedIn((a, p) -> v.keep("save-audit-observation", p.get("Point"), p)));
        s.register("vman/save-audit-cap.php", s.signedIn((a, p) -> v.keep("save-audit-cap", p.get("Point"), p)));
        s.register("vman/save-audit-certification.php", s.signedIn((a, p) -> v.keep("save-audit-certification", p.get("Certification"), p)));
        s.register("vman/save-audit-file.php", s.signedIn(v::saveFile));
        s.register("vman/mark-audit-completed.php", s.signedIn(v::markCompleted));
        s.register("vman/audit-report.php", s.signedIn(v::report));
        s.register("vman/audit-emails.php", s.signedIn((a, p) -> emails(v.store, p)));
        s.register("vman/email-audit-report.php", s.signedIn((a, p) -> v.sendEmail(p)));
        s.registerDownload("vman/download-audit-report.php", v::pdf);
    }

    // ---- scheduling ----

    /** The bank's sections of the category (a section without "category" serves every category). */
    private JsonArray bank(String category) {
        JsonArray out = new JsonArray();
        JsonObject vman = store.seed.getAsJsonObject("vman");
        if (vman == null) return out;
        for (JsonElement e : vman.getAsJsonArray("points")) {
            JsonObject section = e.getAsJsonObject();
            if (!section.has("category") || section.get("category").getAsString().equals(category)) out.add(section);
        }
        return out;
    }

    private JsonObject auditPoints(Store.Account a, Map<String, String> p) {
        StringBuilder ids = new StringBuilder();
        for (JsonElement section : bank(p.getOrDefault("AuditCategory", ""))) {
            for (JsonElement category : section.getAsJsonObject().getAsJsonArray("categories")) {
                for (JsonElement point : category.getAsJsonObject().getAsJsonArray("points")) {
                    if (ids.length() > 0) ids.append(',');
                    ids.append(point.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("auditPoints", ids.toString());
        return StandInServer.reply(200, "", StandInServer.wrap("vAudits", data));
    }

    /** The bank cut down to the given point ids, in the shape the app reads as Audits.points. */
    private JsonArray points(String category, List<String> ids) {
        JsonArray out = new JsonArray();
        for (JsonElement e : bank(category)) {
            JsonObject section = e.getAsJsonObject().deepCopy();
            section.remove("category");
            JsonArray categories = new JsonArray();
            for (JsonElement c : section.getAsJsonArray("categories")) {
                JsonArray kept = new JsonArray();
                for (JsonElement point : c.getAsJsonObject().getAsJsonArray("points")) {
                    if (ids.contains(point.getAsJsonObject().get("id").getAsString())) kept.add(point);
                }
                if (kept.size() > 0) {
                    c.getAsJsonObject().add("points", kept);
                    categories.add(c);
                }
            }
            if (categories.size() == 0) continue;
            section.add("categories", categories);
            out.add(section);
        }
        return out;
    }

    private static JsonObject nameId(JsonArray list, String id) {
        if (list != null) {
            for (JsonElement e : list) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    JsonObject o = new JsonObject();
                    o.add("id", e.getAsJsonObject().get("id"));
                    o.add("name", e.getAsJsonObject().get("name"));
                    if (e.getAsJsonObject().has("logo")) o.add("logo", e.getAsJsonObject().get("logo"));
                    return o;
                }
            }
        }
        return null;
    }

    private JsonObject schedule(Store.Account a, Map<String, String> p) {
        JsonObject protoware = store.seed.getAsJsonObject("protoware");
        String code = p.getOrDefault("AuditCode", "");
        JsonObject audit = code.isEmpty() ? null : store.audits.get(code);
        if (!code.isEmpty() && audit == null) return StandInServer.reply(400, "No such audit " + code, null);
        if (audit != null && "Y".equals(str(audit, "completed"))) return StandInServer.reply(400, "The audit is already completed", null);
        JsonObject brand = nameId(store.seed.getAsJsonArray("brands"), p.getOrDefault("Brand", ""));
        JsonObject vendor = nameId(store.seed.getAsJsonArray("vendors"), p.getOrDefault("Vendor", ""));
        JsonObject category = nameId(protoware.getAsJsonArray("categories"), p.getOrDefault("AuditCategory", ""));
        JsonObject type = nameId(protoware.getAsJsonArray("auditTypes"), p.getOrDefault("AuditType", ""));
        if (brand == null || vendor == null || category == null || type == null) {
            return StandInServer.reply(400, "Category, type, brand and vendor are required", null);
        }
        String date = p.getOrDefault("AuditDate", "");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) return StandInServer.reply(400, "Invalid audit date", null);
        JsonObject unit = null;
        for (JsonElement v : store.seed.getAsJsonArray("vendors")) {
            if (v.getAsJsonObject().get("id").getAsString().equals(p.get("Vendor"))) {
                unit = nameId(v.getAsJsonObject().getAsJsonArray("units"), p.getOrDefault("Unit", ""));
            }
        }
        String points = p.getOrDefault("Points", "");
        if ("P".equals(p.get("QuestionsType"))) {
            JsonObject previous = store.audits.get(p.getOrDefault("PreviousAudit", ""));
            if (previous == null) return StandInServer.reply(400, "Select the previous audit", null);
            points = str(previous.getAsJsonObject("schedule"), "Points");
        }
        if (points.isEmpty()) return StandInServer.reply(400, "No points exist for this audit", null);
        if (code.isEmpty()) {
            code = store.nextCode("C");
            audit = new JsonObject();
            audit.addProperty("auditCode", code);
            audit.addProperty("completed", "N");
            audit.addProperty("started", "N");
            audit.addProperty("auditResult", "");
            audit.addProperty("user", a.id());
            audit.addProperty("deviceId", "");
            JsonObject auditor = new JsonObject();
            auditor.addProperty("id", a.user.has("auditorId") ? a.user.get("auditorId").getAsInt() : 0);
            auditor.addProperty("name", a.user.get("name").getAsString());
            auditor.addProperty("deviceId", "");
            audit.add("auditor", auditor);
            store.audits.put(code, audit);
        }
        JsonObject auditDate = new JsonObject();
        auditDate.addProperty("date", date);
        auditDate.addProperty("startTime", "");
        auditDate.addProperty("endTime", "");
        audit.add("auditDate", auditDate);
        audit.add("brand", brand);
        audit.add("vendor", vendor);
        audit.add("profile", store.seed.getAsJsonObject("vman").getAsJsonObject("profiles").get(vendor.get("id").getAsString()).deepCopy());
        audit.add("unit", unit);
        audit.add("category", category);
        audit.add("auditType", type);
        audit.addProperty("sections", p.getOrDefault("AuditSections", ""));
        JsonArray kept = points(category.get("id").getAsString(), Arrays.asList(points.split(",")));
        audit.add("points", kept);
        audit.addProperty("scoreObtained", "0");
        audit.addProperty("totalScore", String.valueOf(count(kept)));
        JsonObject schedule = new JsonObject();
        p.forEach(schedule::addProperty);
        schedule.addProperty("Points", points);
        audit.add("schedule", schedule);
        return StandInServer.reply(200, "", StandInServer.wrap("auditData", StandInServer.wrap("auditCode", new com.google.gson.JsonPrimitive(code))));
    }

    private static int count(JsonArray points) {
        int n = 0;
        for (JsonElement s : points) {
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("categories")) n += c.getAsJsonObject().getAsJsonArray("points").size();
        }
        return n;
    }

    /** A stored schedule as VendorData. */
    private JsonObject vendorData(JsonObject audit) {
        JsonObject s = audit.getAsJsonObject("schedule");
        JsonObject d = new JsonObject();
        d.addProperty("auditCode", str(audit, "auditCode"));
        d.addProperty("auditDate", str(audit.getAsJsonObject("auditDate"), "date"));
        d.addProperty("auditCategory", StandInServer.parseInt(s.get("AuditCategory").getAsString(), 0));
        d.addProperty("auditType", StandInServer.parseInt(s.get("AuditType").getAsString(), 0));
        d.addProperty("brand", StandInServer.parseInt(s.get("Brand").getAsString(), 0));
        d.addProperty("vendor", StandInServer.parseInt(s.get("Vendor").getAsString(), 0));
        if (!str(s, "Unit").isEmpty()) d.addProperty("unit", StandInServer.parseInt(str(s, "Unit"), 0));
        d.addProperty("questionsType", str(s, "QuestionsType"));
        d.addProperty("peviousAudit", str(s, "PreviousAudit"));
        d.addProperty("auditPoints", str(s, "Points"));
        d.addProperty("sections", str(s, "AuditSections"));
        JsonArray sections = new JsonArray();
        for (String name : str(s, "AuditSections").split(",")) if (!name.isEmpty()) sections.add(name);
        d.add("auditSections", sections);
        d.addProperty("groupAudit", str(s, "GroupAudit"));
        d.addProperty("groupAuditId", str(s, "GroupAuditId"));
        return d;
    }

    private JsonObject auditSchedule(Store.Account a, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditCode", ""));
        if (audit == null || !audit.has("schedule")) return StandInServer.reply(400, "No such audit", null);
        return StandInServer.reply(200, "", StandInServer.wrap("vAudits", vendorData(audit)));
    }

    /** The vendor's (and unit's) audits of the type: completed ones as previous audits, open group audits. */
    private JsonObject groupAudits(Store.Account a, Map<String, String> p) {
        JsonArray audits = new JsonArray();
        JsonArray groups = new JsonArray();
        for (JsonObject audit : store.audits.values()) {
            JsonObject s = audit.getAsJsonObject("schedule");
            if (s == null || !str(s, "AuditType").equals(p.get("AuditType")) || !str(s, "Vendor").equals(p.get("Vendor"))) continue;
            if (!p.getOrDefault("Unit", "").isEmpty() && !str(s, "Unit").equals(p.get("Unit"))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("auditCode", str(audit, "auditCode"));
            row.addProperty("auditDate", str(audit.getAsJsonObject("auditDate"), "date"));
            if ("Y".equals(str(audit, "completed"))) audits.add(row);
            else if ("Y".equals(str(s, "GroupAudit")) && str(s, "GroupAuditId").isEmpty()) groups.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("audits", audits);
        data.add("groupAudits", groups);
        return StandInServer.reply(200, "", StandInServer.wrap("vAudits", data));
    }

    private JsonObject groupAuditDetails(Store.Account a, Map<String, String> p) {
        JsonObject audit = store.audits.get(p.getOrDefault("AuditId", ""));
        if (audit == null || !audit.has("schedule")) return StandInServer.reply(400, "No such group audit", null);
        return StandInServer.reply(200, "", StandInServer.wrap("vAudits", vendorData(audit)));
    }

    private JsonObject delete(Store.Account a, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        if (!code.startsWith("C") || store.audits.remove(code) == null) return StandInServer.reply(400, "No such audit", null);
        store.sections.remove(code);
        return StandInServer.reply(200, "The audit has been deleted", new JsonObject());
    }

    // ---- uploads ----

    /** 404 would make the app wipe the audit, so an unknown code gets 400. */
    private JsonObject keep(String script, String key, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        JsonObject audit = store.audits.get(code);
        if (audit == null || !code.startsWith("C")) return StandInServer.reply(400, "No such audit " + code, null);
        store.keepSection(code, key == null || key.isEmpty() ? script : script + ":" + key, p);
        audit.addProperty("started", "Y");
        return StandInServer.reply(200, "", new JsonObject());
    }

    /** A picture: a multipart file (field = URL) or base64 FileData, kept by type (GD, OBS, CER, …) and id. */
    private JsonObject saveFile(Store.Account a, Map<String, String> p) {
        Map<String, String> fields = new LinkedHashMap<>(p);
        String data = fields.remove("FileData");
        if (data != null && !data.isEmpty()) {
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(data);
            fields.put("Url", server.fileUrl(store.keepFile(p.getOrDefault("FileName", "picture.jpg"), bytes)));
        }
        String key = p.getOrDefault("Type", "") + ":" + p.getOrDefault("Id", "") + ":" + p.getOrDefault("FileName", "");
        return keep("save-audit-file", key, fields);
    }

    private JsonObject markCompleted(Store.Account a, Map<String, String> p) {
        JsonObject r = keep("mark-audit-completed", "", p);
        if (r.get("status").getAsInt() != 200) return r;
        JsonObject audit = store.audits.get(p.get("AuditCode"));
        int total = count(audit.getAsJsonArray("points"));
        int obtained = 0;
        for (Map.Entry<String, JsonObject> e : uploads(p.get("AuditCode")).entrySet()) {
            if (e.getKey().startsWith("save-audit-observation:")) obtained += StandInServer.parseInt(str(e.getValue(), "Status"), 0);
        }
        audit.addProperty("completed", "Y");
        audit.addProperty("status", "Completed");
        audit.addProperty("scoreObtained", String.valueOf(obtained));
        audit.addProperty("totalScore", String.valueOf(total));
        audit.addProperty("auditResult", total > 0 && obtained * 100 >= total * 80 ? "P" : "F");
        if (audit.get("auditDate").isJsonObject()) audit.getAsJsonObject("auditDate").addProperty("endTime", str(p, "DateTime"));
        return r;
    }

    // ---- report ----

    private Map<String, JsonObject> uploads(String code) {
        return store.sections.getOrDefault(code, new LinkedHashMap<>());
    }

    private static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static String lowerFirst(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** The picture URLs kept for a type and id. */
    private JsonArray pictures(String code, String type, String id) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : uploads(code).entrySet()) {
            if (!e.getKey().startsWith("save-audit-file:" + type + ":" + id + ":")) continue;
            JsonObject picture = new JsonObject();
            picture.addProperty("url", str(e.getValue(), e.getValue().has("Url") ? "Url" : "File"));
            list.add(picture);
        }
        return list;
    }

    /** Document<i> file parts of an upload, as pictures. */
    private static void documents(JsonObject upload, JsonArray into) {
        int n = StandInServer.parseInt(str(upload, "Documents"), 0);
        for (int i = 0; i < n; i++) {
            if (!upload.has("Document" + i)) continue;
            JsonObject picture = new JsonObject();
            picture.addProperty("url", str(upload, "Document" + i));
            into.add(picture);
        }
    }

    private static JsonElement parsed(String json) {
        try {
            return json.isEmpty() ? null : JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A meeting {date,time,attendees}; one that was not entered has no attendees. */
    private static JsonElement meeting(String json) {
        JsonElement e = parsed(json);
        return e != null ? e : JsonParser.parseString("{\"date\":\"\",\"time\":\"\",\"attendees\":[]}");
    }

    private JsonObject report(Store.Account a, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        JsonObject audit = store.audits.get(code);
        if (audit == null || !code.startsWith("C")) return StandInServer.reply(400, "No such audit " + code, null);
        Map<String, JsonObject> up = uploads(code);
        JsonObject r = new JsonObject();
        r.addProperty("auditCode", code);
        r.addProperty("auditDate", str(audit.getAsJsonObject("auditDate"), "date"));
        r.addProperty("auditCategory", str(audit.getAsJsonObject("category"), "name"));
        r.addProperty("auditType", str(audit.getAsJsonObject("auditType"), "name"));
        r.addProperty("brand", str(audit.getAsJsonObject("brand"), "name"));
        r.addProperty("vendor", str(audit.getAsJsonObject("vendor"), "name"));
        r.addProperty("unit", audit.get("unit") != null && audit.get("unit").isJsonObject() ? str(audit.getAsJsonObject("unit"), "name") : "");
        r.addProperty("auditSections", str(audit, "sections"));
        r.addProperty("auditResult", str(audit, "auditResult"));
        r.addProperty("scoreObtained", str(audit, "scoreObtained"));
        r.addProperty("totalScore", str(audit, "totalScore"));
        r.addProperty("auditor", str(audit.getAsJsonObject("auditor"), "name"));

        JsonObject details = up.get("save-audit-details");
        if (details != null) {
            JsonObject profile = new JsonObject();
            for (String key : details.keySet()) {
                if (!Arrays.asList("User", "AuditCode", "DateTime", "Latitude", "Longitude", "Status", "EndDate").contains(key)) {
                    profile.add(lowerFirst(key), details.get(key));
                }
            }
            profile.addProperty("vendor", str(audit.getAsJsonObject("vendor"), "name"));
            profile.add("pictures", pictures(code, "GD", ""));
            r.add("vendorProfile", profile);
        }

        JsonObject attendance = up.get("save-audit-attendance");
        if (attendance != null) {
            JsonObject meetings = new JsonObject();
            meetings.add("openingMeeting", meeting(str(attendance, "OpeningMeeting")));
            meetings.add("closingMeeting", meeting(str(attendance, "ClosingMeeting")));
            r.add("attendance", meetings);
        }

        JsonArray observations = audit.getAsJsonArray("points").deepCopy();
        JsonArray cap = new JsonArray();
        for (JsonElement s : observations) {
            JsonObject capSection = null;
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("categories")) {
                JsonArray capPoints = new JsonArray();
                for (JsonElement pe : c.getAsJsonObject().getAsJsonArray("points")) {
                    JsonObject point = pe.getAsJsonObject();
                    String id = point.get("id").getAsString();
                    JsonObject obs = up.get("save-audit-observation:" + id);
                    JsonArray pics = pictures(code, "OBS", id);
                    if (obs != null) {
                        // The app saves Status as "1", "0" or "NA"; its point report reads a score as Y, N or NA.
                        String status = str(obs, "Status");
                        point.addProperty("score", status.equals("1") ? "Y" : status.equals("0") ? "N" : status);
                        point.addProperty("remarks", str(obs, "Remarks"));
                        documents(obs, pics);
                    }
                    point.add("pictures", pics);
                    JsonObject plan = up.get("save-audit-cap:" + id);
                    if (plan != null) {
                        JsonObject cp = point.deepCopy();
                        cp.addProperty("cap", str(plan, "CorrectiveAction"));
                        cp.addProperty("dueDate", str(plan, "DueDate"));
                        cp.addProperty("reviewScore", str(plan, "ReviewStatus"));
                        JsonArray planPics = pictures(code, "MAP", id);
                        documents(plan, planPics);
                        cp.add("pictures", planPics);
                        capPoints.add(cp);
                    }
                }
                if (capPoints.size() > 0) {
                    if (capSection == null) {
                        capSection = new JsonObject();
                        capSection.add("name", s.getAsJsonObject().get("name"));
                        capSection.add("id", s.getAsJsonObject().get("id"));
                        capSection.add("categories", new JsonArray());
                        cap.add(capSection);
                    }
                    JsonObject capCategory = c.getAsJsonObject().deepCopy();
                    capCategory.add("points", capPoints);
                    capSection.getAsJsonArray("categories").add(capCategory);
                }
            }
        }
        r.add("observations", observations);
        r.add("cap", cap);

        JsonArray certifications = new JsonArray();
        for (JsonElement c : store.seed.getAsJsonObject("protoware").getAsJsonArray("certifications")) {
            String id = c.getAsJsonObject().get("id").getAsString();
            JsonObject upload = up.get("save-audit-certification:" + id);
            if (upload == null) continue;
            JsonObject row = new JsonObject();
            row.add("certification", c.getAsJsonObject().get("name"));
            row.addProperty("valid", str(upload, "Certified"));
            row.addProperty("comments", str(upload, "Comments"));
            JsonArray pics = pictures(code, "CER", id);
            documents(upload, pics);
            row.add("pictures", pics);
            certifications.add(row);
        }
        r.add("certifications", certifications);

        JsonObject chain = up.get("save-audit-supply-chain");
        if (chain != null) {
            JsonObject sc = new JsonObject();
            sc.addProperty("noOfFields", str(chain, "NoOfFields"));
            sc.addProperty("mainCustomersTurnover", str(chain, "MainCustomersTurnover"));
            sc.addProperty("lastOrder", str(chain, "LastOrder"));
            sc.addProperty("factoryInformation", str(chain, "FactoryInformation"));
            sc.addProperty("isSubContracting", yesNo(str(chain, "SubContractors")));
            sc.add("subContractors", rows(str(chain, "SubContractorsDetail")));
            sc.addProperty("isOtherCompanies", yesNo(str(chain, "Companies")));
            sc.add("companies", rows(str(chain, "CompaniesDetail")));
            JsonArray buildings = rows(str(chain, "Buildings"));
            sc.addProperty("noOfBuildings", String.valueOf(buildings.size()));
            sc.add("buildings", buildings);
            r.add("supplyChain", sc);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("vmanResponseData", r));
    }

    /** The report as a PDF for a known user: header, score, result and each observation's score and remarks. */
    private byte[] pdf(Map<String, String> p) {
        if (store.account(p.get("User")) == null) return null;
        JsonObject answer = report(null, p);
        if (answer.get("status").getAsInt() != 200) return null;
        JsonObject r = answer.getAsJsonObject("data").getAsJsonObject("vmanResponseData");
        List<String> lines = new ArrayList<>();
        lines.add("Vman Audit Report " + str(r, "auditCode"));
        lines.add("Brand: " + str(r, "brand") + "   Vendor: " + str(r, "vendor") + "   Unit: " + str(r, "unit"));
        lines.add("Category: " + str(r, "auditCategory") + "   Type: " + str(r, "auditType") + "   Date: " + str(r, "auditDate")
                + "   Auditor: " + str(r, "auditor"));
        lines.add("Score: " + str(r, "scoreObtained") + "/" + str(r, "totalScore") + "   Result: " + str(r, "auditResult"));
        for (JsonElement s : r.getAsJsonArray("observations")) {
            lines.add(str(s.getAsJsonObject(), "name"));
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("categories")) {
                for (JsonElement pe : c.getAsJsonObject().getAsJsonArray("points")) {
                    JsonObject point = pe.getAsJsonObject();
                    lines.add("  " + str(point, "no") + " " + str(point, "point") + ": " + str(point, "score") + " " + str(point, "remarks"));
                }
            }
        }
        return Report.pdfOf(lines);
    }

    /** The app uploads Y/N where the report reads Yes/No. */
    private static String yesNo(String yn) {
        return yn.equals("Y") ? "Yes" : yn.equals("N") ? "No" : yn;
    }

    /** Supply-chain rows {Tier,CompanyType,Name,…} as the report's {tier,type,name,…}. */
    private static JsonArray rows(String json) {
        JsonArray out = new JsonArray();
        JsonElement e = parsed(json);
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement row : e.getAsJsonArray()) {
            JsonObject o = new JsonObject();
            for (String key : row.getAsJsonObject().keySet()) {
                o.add(key.equals("CompanyType") ? "type" : lowerFirst(key), row.getAsJsonObject().get(key));
            }
            out.add(o);
        }
        return out;
    }

    // ---- e-mail (shared with Protoware) ----

    /** The users the report can go to. */
    static JsonObject emails(Store store, Map<String, String> p) {
        if (!store.audits.containsKey(p.getOrDefault("AuditCode", ""))) return StandInServer.reply(400, "No such audit", null);
        JsonArray list = new JsonArray();
        for (JsonElement u : store.seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().getAsJsonObject("user");
            JsonObject e = new JsonObject();
            e.addProperty("id", StandInServer.parseInt(user.get("id").getAsString(), 0));
            e.add("name", user.get("name"));
            e.add("email", user.get("email"));
            list.add(e);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("emailsData", StandInServer.wrap("emails", list)));
    }

    /** Keeps the sending (users and other addresses) on the audit. */
    static JsonObject email(Store store, Map<String, String> p) {
        String code = p.getOrDefault("AuditCode", "");
        if (!store.audits.containsKey(code)) return StandInServer.reply(400, "No such audit", null);
        if (p.getOrDefault("Users", "").isEmpty() && p.getOrDefault("Others", "").isEmpty()) {
            return StandInServer.reply(400, "Select at least one recipient", null);
        }
        store.keepSection(code, "email:" + (store.sections.getOrDefault(code, new LinkedHashMap<>()).size()), p);
        return StandInServer.reply(200, "The report has been e-mailed", new JsonObject());
    }

    private JsonObject sendEmail(Map<String, String> p) {
        return email(store, p);
    }
}
