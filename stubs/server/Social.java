/*
 * Stand-in for the app's backend server, which can't be had: the audit comments (quonda/audit-comments.php,
 * save-comments.php, delete-comment.php; a comment notifies the users it mentions through their notification
 * feed), attendance (attendance.php, check-in.php, check-out.php), user activities (user-activities.php,
 * save-activity.php, delete-activity.php) and the support desk, served under "support/" of the same server
 * (app.php, ticket-details.php, create-ticket.php, reply-ticket.php, request-support.php; the app's
 * Common.SUPPORT_SERVER points there). Support users are known by the UserEmail field. Reference lists of the
 * desk come from seed.json "support".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Social {

    /** The app's Common.TIME_ZONE. */
    private static final ZoneId ZONE = ZoneId.of("GMT+05:00");
    private static final int PAGE_SIZE = 20;
    private static final Map<StandInServer, Social> INSTANCES = new WeakHashMap<>();

    private final StandInServer server;
    private final Store store;
    /** Comments by audit code, oldest first. */
    public final Map<String, List<JsonObject>> comments = new LinkedHashMap<>();
    /** Attendance by user id + "/" + date: the day's check-ins and check-outs, in the order received. */
    public final Map<String, List<JsonObject>> attendance = new LinkedHashMap<>();
    /** User activities by code. */
    public final Map<String, JsonObject> activities = new LinkedHashMap<>();
    /** Support tickets by id. */
    public final Map<Integer, JsonObject> tickets = new LinkedHashMap<>();
    /** Failed-audit reports sent to support (request-support.php). */
    public final List<JsonObject> failureReports = new ArrayList<>();
    private int lastId = 0;

    private Social(StandInServer server) {
        this.server = server;
        this.store = server.store();
    }

    static void install(StandInServer s) {
        Social social = new Social(s);
        synchronized (INSTANCES) {
            INSTANCES.put(s, social);
        }
        s.register("quonda/audit-comments.php", s.signedIn(social::auditComments));
        s.register("quonda/save-comments.php", s.signedIn(social::saveComment));
        s.register("quonda/delete-comment.php", s.signedIn(social::deleteComment));
        s.register("attendance.php", s.signedIn(social::attendanceOfToday));
        s.register("check-in.php", s.signedIn((a, p) -> social.check(a, p, "in")));
        s.register("check-out.php", s.signedIn((a, p) -> social.check(a, p, "out")));
        s.register("user-activities.php", s.signedIn(social::activities));
        s.register("save-activity.php", s.signedIn(social::saveActivity));
        s.register("delete-activity.php", s.signedIn(social::deleteActivity));
        s.register("support/app.php", p -> social.support(p, social::supportApp));
        s.register("support/ticket-details.php", p -> social.support(p, social::ticketDetails));
        s.register("support/create-ticket.php", p -> social.support(p, social::createTicket));
        s.register("support/reply-ticket.php", p -> social.support(p, social::replyTicket));
        // The uploader sends this one too, before the user has given an e-mail: a known user will do.
        s.register("support/request-support.php", p -> s.store().account(p.get("User")) != null
                ? social.requestSupport(field(p, "UserEmail"), p) : social.support(p, social::requestSupport));
    }

    /** The social part of a running server (for tests that look at what it keeps). */
    public static Social of(StandInServer s) {
        synchronized (INSTANCES) {
            return INSTANCES.get(s);
        }
    }

    private static String now() {
        return ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String field(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (Audits.str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- comments ----

    private JsonObject auditComments(Store.Account a, Map<String, String> p) {
        JsonObject audit = store.audits.get(field(p, "AuditCode"));
        if (audit == null) return StandInServer.reply(400, "No such audit", null);
        JsonObject style = Audits.obj(audit, "style");
        JsonObject data = new JsonObject();
        data.addProperty("reportId", StandInServer.parseInt(Audits.str(audit, "reportId"), 0));
        data.addProperty("po", Audits.str(Audits.obj(audit, "po"), "poNo"));
        data.addProperty("style", Audits.str(style, "styleNo"));
        data.addProperty("season", Audits.str(style, "season"));
        data.addProperty("orderQty", StandInServer.parseInt(Audits.str(audit, "orderQty"), 0));
        data.addProperty("referenceNo", Audits.str(style, "referenceNo"));
        List<String> sizes = new ArrayList<>();
        if (audit.has("sizes") && audit.get("sizes").isJsonArray()) {
            for (JsonElement e : audit.getAsJsonArray("sizes")) sizes.add(Audits.str(e.getAsJsonObject(), "name"));
        }
        data.addProperty("sizes", String.join(", ", sizes));
        data.addProperty("colors", Audits.str(audit, "auditColor"));
        JsonArray list = new JsonArray();
        for (JsonObject c : comments.getOrDefault(Audits.str(audit, "auditCode"), List.of())) list.add(c.deepCopy());
        data.add("comments", list);
        // The chips: the audits of the same style, this one included.
        JsonArray audits = new JsonArray();
        for (JsonObject other : store.audits.values()) {
            if (other != audit && (style.size() == 0 || !Audits.str(Audits.obj(other, "style"), "id").equals(Audits.str(style, "id")))) continue;
            JsonObject chip = new JsonObject();
            chip.addProperty("auditCode", Audits.str(other, "auditCode"));
            chip.addProperty("auditor", Audits.str(Audits.obj(other, "auditor"), "name"));
            String date = Audits.date(other);
            chip.addProperty("auditDate", date.isEmpty() ? "" : LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd-MMM", Locale.ENGLISH)));
            audits.add(chip);
        }
        data.add("audits", audits);
        return StandInServer.reply(200, "", StandInServer.wrap("commentsData", data));
    }

    private JsonObject saveComment(Store.Account a, Map<String, String> p) {
        String code = field(p, "AuditCode");
        if (!store.audits.containsKey(code)) return StandInServer.reply(400, "No such audit", null);
        String text = field(p, "Comments");
        if (text.isEmpty()) return StandInServer.reply(400, "The comment is empty", null);
        List<JsonObject> thread = comments.computeIfAbsent(code, k -> new ArrayList<>());
        JsonObject comment;
        if (!field(p, "Id").isEmpty()) {
            comment = find(thread, field(p, "Id"));
            if (comment == null || !Audits.str(comment, "userId").equals(a.id())) {
                return StandInServer.reply(400, "You can only edit your own comments", null);
            }
        } else {
            int parent = StandInServer.parseInt(field(p, "Parent"), 0);
            if (parent != 0 && find(thread, String.valueOf(parent)) == null) {
                return StandInServer.reply(400, "The comment replied to is not there", null);
            }
            comment = new JsonObject();
            comment.addProperty("id", ++lastId);
            comment.addProperty("parentId", parent);
            comment.addProperty("userId", a.id());
            comment.addProperty("name", Audits.str(a.user, "name"));
            comment.addProperty("picture", Audits.str(a.user, "profilePicture"));
            thread.add(comment);
        }
        String before = Audits.str(comment, "mentions");
        comment.addProperty("comments", text);
        comment.addProperty("mentions", field(p, "Mentions"));
        comment.addProperty("dateTime", now());
        notifyMentioned(a, code, comment, before);
        JsonObject response = new JsonObject();
        response.addProperty("commentId", comment.get("id").getAsInt());
        response.addProperty("dateTime", Audits.str(comment, "dateTime"));
        return StandInServer.reply(200, "", StandInServer.wrap("responseData", response));
    }

    /** Mentions are auditor ids; each mentioned user (not the writer, not one already told of this comment) gets a notification. */
    private void notifyMentioned(Store.Account writer, String code, JsonObject comment, String before) {
        List<String> told = List.of(before.split(","));
        for (String id : Audits.str(comment, "mentions").split(",")) {
            if (id.isEmpty() || told.contains(id)) continue;
            for (JsonElement e : store.seed.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject().getAsJsonObject("user");
                if (!Audits.str(user, "auditorId").equals(id)) continue;
                Store.Account mentioned = store.account(Audits.str(user, "id"));
                if (mentioned == null || mentioned == writer) continue;
                JsonObject n = new JsonObject();
                n.addProperty("id", ++lastId);
                n.addProperty("auditCode", code);
                n.addProperty("type", "Comments");
                n.addProperty("notification", Audits.str(comment, "comments"));
                n.addProperty("dateTime", Audits.str(comment, "dateTime"));
                n.addProperty("mentions", Audits.str(comment, "mentions"));
                n.addProperty("picture", Audits.str(writer.user, "profilePicture"));
                n.addProperty("name", Audits.str(writer.user, "name"));
                mentioned.notifications.add(0, n);
            }
        }
    }

    private static JsonObject find(List<JsonObject> thread, String id) {
        for (JsonObject c : thread) {
            if (Audits.str(c, "id").equals(id)) return c;
        }
        return null;
    }

    private JsonObject deleteComment(Store.Account a, Map<String, String> p) {
        List<JsonObject> thread = comments.getOrDefault(field(p, "AuditCode"), new ArrayList<>());
        JsonObject comment = find(thread, field(p, "CommentId"));
        if (comment == null) return StandInServer.reply(400, "No such comment", null);
        if (!Audits.str(comment, "userId").equals(a.id())) return StandInServer.reply(400, "You can only delete your own comments", null);
        thread.remove(comment);
        return StandInServer.reply(200, "", new JsonObject());
    }

    // ---- attendance ----

    private JsonObject attendanceOfToday(Store.Account a, Map<String, String> p) {
        String timeIn = "00:00:00", timeOut = "00:00:00";
        for (JsonObject record : attendance.getOrDefault(a.id() + "/" + LocalDate.now(ZONE), List.of())) {
            if (Audits.str(record, "Kind").equals("in")) {
                timeIn = Audits.str(record, "Time");
                timeOut = "00:00:00";
            } else {
                timeOut = Audits.str(record, "Time");
            }
        }
        JsonObject times = new JsonObject();
        times.addProperty("timeIn", timeIn);
        times.addProperty("timeOut", timeOut);
        return StandInServer.reply(200, "", StandInServer.wrap("responseData", times));
    }

    /** Keeps a check-in or check-out of the day (in.txt / out.txt as sent); a re-sent one is kept once. */
    private JsonObject check(Store.Account a, Map<String, String> p, String kind) {
        String date = field(p, "Date"), time = field(p, "Time");
        if (date.isEmpty() || time.isEmpty()) return StandInServer.reply(400, "The date and time are required", null);
        if (field(p, "Latitude").isEmpty() || field(p, "Longitude").isEmpty()) {
            return StandInServer.reply(400, "The location is required", null);
        }
        List<JsonObject> day = attendance.computeIfAbsent(a.id() + "/" + date, k -> new ArrayList<>());
        for (JsonObject record : day) {
            if (Audits.str(record, "Kind").equals(kind) && Audits.str(record, "Time").equals(time)) {
                return StandInServer.reply(200, "", new JsonObject());
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("Kind", kind);
        for (String key : new String[]{"Date", "Time", "Latitude", "Longitude", "Address"}) record.addProperty(key, field(p, key));
        day.add(record);
        return StandInServer.reply(200, "", new JsonObject());
    }

    // ---- user activities ----

    private JsonObject activities(Store.Account a, Map<String, String> p) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject activity : activities.values()) {
            if (Audits.str(activity, "userId").equals(a.id())) mine.add(activity);
        }
        mine.sort((x, y) -> (Audits.str(y, "fromDate") + Audits.str(y, "startTime")).compareTo(Audits.str(x, "fromDate") + Audits.str(x, "startTime")));
        int page = Math.max(1, StandInServer.parseInt(p.get("PageNo"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, mine.size()); i++) {
            JsonObject item = mine.get(i).deepCopy();
            item.remove("userId");
            list.add(item);
        }
        return StandInServer.reply(200, "", StandInServer.wrap("activitiesData", list));
    }

    private JsonObject saveActivity(Store.Account a, Map<String, String> p) {
        String code = field(p, "ActivityCode");
        JsonObject activity = code.isEmpty() ? new JsonObject() : activities.get(code);
        if (activity == null || !code.isEmpty() && !Audits.str(activity, "userId").equals(a.id())) {
            return StandInServer.reply(400, "No such activity", null);
        }
        JsonObject location = find(store.seed.getAsJsonArray("locations"), "id", field(p, "Location"));
        if (location == null) return StandInServer.reply(400, "Select a location", null);
        String date = field(p, "Date"), start = field(p, "StartTime"), end = field(p, "EndTime");
        if (date.isEmpty() || start.isEmpty() || end.isEmpty()) return StandInServer.reply(400, "The date and times are required", null);
        if (end.compareTo(start) < 0) return StandInServer.reply(400, "The end time is before the start time", null);
        if (field(p, "Details").isEmpty()) return StandInServer.reply(400, "The details are required", null);
        if (code.isEmpty()) {
            code = store.nextCode("A");
            activity.addProperty("activityCode", code);
            activity.addProperty("userId", a.id());
            activity.addProperty("logo", Audits.str(a.user, "profilePicture"));
            activities.put(code, activity);
        }
        activity.add("location", location.deepCopy());
        activity.addProperty("fromDate", date);
        activity.addProperty("startTime", start);
        activity.addProperty("endTime", end);
        activity.addProperty("details", field(p, "Details"));
        return StandInServer.reply(200, "", new JsonObject());
    }

    private JsonObject deleteActivity(Store.Account a, Map<String, String> p) {
        JsonObject activity = activities.get(field(p, "ActivityCode"));
        if (activity == null || !Audits.str(activity, "userId").equals(a.id())) return StandInServer.reply(400, "No such activity", null);
        activities.remove(field(p, "ActivityCode"));
        return StandInServer.reply(200, "", new JsonObject());
    }

    // ---- support desk ----

    interface SupportEndpoint {
        JsonObject handle(String email, Map<String, String> p);
    }

    private JsonObject support(Map<String, String> p, SupportEndpoint e) {
        String email = field(p, "UserEmail").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return StandInServer.reply(400, "Your e-mail address is needed to reach support", null);
        return e.handle(email, p);
    }

    private JsonObject desk() {
        return store.seed.getAsJsonObject("support");
    }

    private JsonObject supportApp(String email, Map<String, String> p) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"subjects", "priorities", "departments"}) data.add(key, desk().get(key).deepCopy());
        JsonArray open = new JsonArray(), closed = new JsonArray();
        for (JsonObject t : tickets.values()) {
            if (!Audits.str(t, "email").equals(email)) continue;
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "department", "subject", "message", "priority", "created"}) row.addProperty(key, Audits.str(t, key));
            JsonArray history = t.getAsJsonArray("history");
            JsonObject last = history.isEmpty() ? null : history.get(history.size() - 1).getAsJsonObject();
            row.addProperty("replied", last == null ? "" : Audits.str(last, "dateTime"));
            row.addProperty("waiting", last != null && Audits.str(last, "type").equals("admin") ? "Y" : "N");
            (Audits.str(t, "closed").equals("Y") ? closed : open).add(row);
        }
        data.add("openTickets", open);
        data.add("closedTickets", closed);
        return StandInServer.reply(200, "", StandInServer.wrap("supportData", data));
    }

    private JsonObject ticket(String email, Map<String, String> p) {
        JsonObject t = tickets.get(StandInServer.parseInt(field(p, "Ticket"), 0));
        return t != null && Audits.str(t, "email").equals(email) ? t : null;
    }

    private JsonObject ticketDetails(String email, Map<String, String> p) {
        JsonObject t = ticket(email, p);
        if (t == null) return StandInServer.reply(400, "No such ticket", null);
        JsonObject data = t.deepCopy();
        data.remove("email");
        return StandInServer.reply(200, "", StandInServer.wrap("ticketData", data));
    }

    /** File{i}Data (base64) and File{i}Ext, i from 0 to Files - 1, kept and served as the attachments. */
    private JsonArray attachments(Map<String, String> p, String prefix) {
        JsonArray list = new JsonArray();
        int files = StandInServer.parseInt(p.get("Files"), 0);
        for (int i = 0; i < files; i++) {
            String data = p.getOrDefault("File" + i + "Data", "");
            if (data.isEmpty()) continue;
            String stored = store.keepFile(prefix + "-" + i + "." + p.getOrDefault("File" + i + "Ext", "bin"),
                    Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII)));
            JsonObject file = new JsonObject();
            file.addProperty("id", String.valueOf(++lastId));
            file.addProperty("name", server.fileUrl(stored));
            list.add(file);
        }
        return list;
    }

    private JsonObject createTicket(String email, Map<String, String> p) {
        JsonObject department = find(desk().getAsJsonArray("departments"), "id", field(p, "Department"));
        if (department == null) return StandInServer.reply(400, "Select a department", null);
        JsonObject subject = find(desk().getAsJsonArray("subjects"), "id", field(p, "Subject"));
        if (subject == null || !Audits.str(subject, "departmentId").equals(Audits.str(department, "id"))) {
            return StandInServer.reply(400, "Select a subject of the department", null);
        }
        JsonObject priority = find(desk().getAsJsonArray("priorities"), "id", field(p, "Priority"));
        if (priority == null) return StandInServer.reply(400, "Select a priority", null);
        if (field(p, "Message").isEmpty()) return StandInServer.reply(400, "The message is empty", null);
        int id = 1000 + tickets.size() + 1;
        JsonObject t = new JsonObject();
        t.addProperty("id", String.valueOf(id));
        t.addProperty("email", email);
        t.addProperty("department", Audits.str(department, "name"));
        t.addProperty("subject", Audits.str(subject, "name"));
        t.addProperty("priority", Audits.str(priority, "id"));
        t.addProperty("message", field(p, "Message"));
        t.addProperty("created", now());
        t.addProperty("closed", "N");
        t.add("attachments", attachments(p, "ticket-" + id));
        t.add("history", new JsonArray());
        tickets.put(id, t);
        return StandInServer.reply(200, "Ticket " + id + " has been created", new JsonObject());
    }

    private JsonObject replyTicket(String email, Map<String, String> p) {
        JsonObject t = ticket(email, p);
        if (t == null) return StandInServer.reply(400, "No such ticket", null);
        if (Audits.str(t, "closed").equals("Y")) return StandInServer.reply(400, "The ticket is closed", null);
        if (field(p, "Message").isEmpty()) return StandInServer.reply(400, "The message is empty", null);
        JsonObject entry = new JsonObject();
        entry.addProperty("user", email);
        entry.addProperty("type", "user");
        entry.addProperty("dateTime", now());
        entry.addProperty("message", field(p, "Message"));
        entry.add("attachments", attachments(p, "ticket-" + Audits.str(t, "id") + "-reply"));
        t.getAsJsonArray("history").add(entry);
        if (field(p, "Close").equals("Y")) t.addProperty("closed", "Y");
        return StandInServer.reply(200, "", new JsonObject());
    }

    /** Keeps the dump of a failing audit (File{i}Name / File{i}Data, i from 1, gaps allowed) and its error. */
    private JsonObject requestSupport(String email, Map<String, String> p) {
        if (field(p, "AuditCode").isEmpty()) return StandInServer.reply(400, "The audit code is required", null);
        JsonObject report = new JsonObject();
        report.addProperty("email", email);
        p.forEach(report::addProperty);
        failureReports.add(report);
        return StandInServer.reply(200, "", new JsonObject());
    }
}
