// Part of the server stand-in: stands for the backend's request services. Leave (server.md §8):
// the leave types, each captain's yearly quota per type and the applications with their pictures
// (seed/leave.json; a quota is lowered by pending and approved applications, so a cancel gives the
// days back). Commendations and complaints about a captain (server.md §10 C1; seed/reviews.json).
// Seed dates are "yyyy-MM-dd" or "today-N" / "today+N"; times are the server's local time.
package stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LeaveApi {
    /** One leave application; Status "1" pending, "2" approved, "3" rejected, "4" cancelled. */
    public static final class Application {
        public int id;
        public String busCaptainId;
        public String type;
        public LocalDate start;
        public LocalDate end;
        public String status;
        public long submitted;
        public long approval;
        public String applicantRemarks = "";
        public String approverRemarks;
        public byte[] picture;

        public int days() {
            return (int) (end.toEpochDay() - start.toEpochDay()) + 1;
        }
    }

    public final JSONArray types;
    public final JSONObject quotas;
    public final List<Application> applications = new ArrayList<>();
    public final JSONArray reviews;
    private int mNextId = 1000;

    private LeaveApi() throws Exception {
        JSONObject seed = Store.seed("leave.json");
        types = seed.getJSONArray("types");
        quotas = seed.getJSONObject("quotas");
        JSONArray apps = seed.getJSONArray("applications");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject o = apps.getJSONObject(i);
            Application a = new Application();
            a.id = o.getInt("ID");
            a.busCaptainId = o.getString("BusCaptainID");
            a.type = o.getString("LeaveType");
            a.start = day(o.getString("Start"));
            a.end = day(o.getString("End"));
            a.status = o.getString("Status");
            a.submitted = seconds(day(o.getString("Submitted"))) + 9 * 3600;
            a.approval = o.has("Decided") ? seconds(day(o.getString("Decided"))) + 14 * 3600 + 1800 : 0;
            a.applicantRemarks = o.optString("ApplicantRemarks", "");
            a.approverRemarks = o.isNull("ApproverRemarks") ? null : o.getString("ApproverRemarks");
            applications.add(a);
        }
        reviews = Store.seed("reviews.json").getJSONArray("reviews");
    }

    static LocalDate day(String text) {
        if (text.startsWith("today")) {
            String n = text.substring(5);
            return LocalDate.now().plusDays(n.isEmpty() ? 0 : Long.parseLong(n.startsWith("+") ? n.substring(1) : n));
        }
        return LocalDate.parse(text);
    }

    /** Local midnight of a day, in seconds, so that the device shows the same day. */
    static long seconds(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    JSONObject type(String code) {
        for (int i = 0; i < types.length(); i++) {
            if (types.optJSONObject(i).optString("TypeCode").equals(code)) {
                return types.optJSONObject(i);
            }
        }
        return null;
    }

    /** The days of a type left to a captain in a year: the quota less pending and approved leave. */
    public synchronized int currentQuota(String captain, String type, int year) {
        JSONObject mine = quotas.optJSONObject(captain);
        int left = mine == null ? 0 : mine.optInt(type, 0);
        for (Application a : applications) {
            if (a.busCaptainId.equals(captain) && a.type.equals(type) && a.start.getYear() == year
                    && ("1".equals(a.status) || "2".equals(a.status))) {
                left -= a.days();
            }
        }
        return left;
    }

    public synchronized Application application(int id) {
        for (Application a : applications) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The approver's decision on a pending application (the approver's side has no screen here). */
    public synchronized void decide(int id, boolean approve, String remarks) {
        Application a = application(id);
        a.status = approve ? "2" : "3";
        a.approverRemarks = remarks;
        a.approval = System.currentTimeMillis() / 1000;
    }

    static void register(Server s) {
        LeaveApi api;
        try {
            api = s.add(new LeaveApi());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("GET", "api/Leave/Types", r -> {
            r.user();
            return Server.ok("data", api.types);
        });
        s.route("POST", "api/Leave/Quota", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            int year = LocalDate.now().getYear();
            JSONArray data = new JSONArray();
            JSONObject mine = api.quotas.optJSONObject(user.busCaptainId);
            for (int i = 0; mine != null && i < api.types.length(); i++) {
                String type = api.types.getJSONObject(i).getString("TypeCode");
                if (mine.has(type)) {
                    data.put(new JSONObject().put("LeaveType", type).put("InitialQuota", mine.getInt(type))
                            .put("CurrentQuota", api.currentQuota(user.busCaptainId, type, year)).put("LeaveYear", year));
                }
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Leave/Add", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("BusCaptainID"))) {
                return Server.fail("Not your account.");
            }
            JSONObject type = api.type(r.field("LeaveType"));
            if (type == null) {
                return Server.fail("Unknown leave type.");
            }
            Application a = new Application();
            try {
                a.start = LocalDate.parse(r.field("StartDate"));
                a.end = LocalDate.parse(r.field("EndDate"));
            } catch (java.time.format.DateTimeParseException e) {
                return Server.fail("Invalid date.");
            }
            if (a.end.isBefore(a.start)) {
                return Server.fail("The end date is before the start date.");
            }
            String img = r.field("Image64BitString");
            if (type.optBoolean("NeedDocument") && img.isEmpty()) {
                return Server.fail(type.getString("FriendlyText") + " needs a supporting document.");
            }
            synchronized (api) {
                int left = api.currentQuota(user.busCaptainId, type.getString("TypeCode"), a.start.getYear());
                if (a.days() > left) {
                    return Server.fail("You applied for " + a.days() + " days of " + type.getString("FriendlyText")
                            + " but have only " + left + " days left.");
                }
                a.id = api.mNextId++;
                a.busCaptainId = user.busCaptainId;
                a.type = type.getString("TypeCode");
                a.status = "1";
                a.submitted = System.currentTimeMillis() / 1000;
                a.applicantRemarks = r.field("ApplicantRemarks");
                a.picture = img.isEmpty() ? null : Base64.getMimeDecoder().decode(img);
                api.applications.add(a);
            }
            return Server.envelope(true, "");
        });
        s.route("POST", "api/Leave/List", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            JSONArray data = new JSONArray();
            synchronized (api) {
                for (Application a : api.applications) {
                    if (a.busCaptainId.equals(user.busCaptainId)) {
                        data.put(new JSONObject().put("ID", a.id).put("LeaveType", a.type)
                                .put("LeaveTypeFriendlyText", api.type(a.type).getString("FriendlyText"))
                                .put("StartDateInUnixFormat", seconds(a.start)).put("EndDateInUnixFormat", seconds(a.end))
                                .put("SubmittedDateInUnixFormat", a.submitted).put("ApprovalDateInUnixFormat", a.approval)
                                .put("ApplicantRemarks", a.applicantRemarks)
                                .put("ApproverRemarks", a.approverRemarks == null ? JSONObject.NULL : a.approverRemarks)
                                .put("Status", a.status));
                    }
                }
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Leave/Cancel", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            synchronized (api) {
                Application a = api.application(number(r.field("leaveapplicationid")));
                if (a == null || !a.busCaptainId.equals(user.busCaptainId)) {
                    return Server.fail("Leave application not found.");
                }
                if (!"1".equals(a.status)) {
                    return Server.fail("Only a pending application can be cancelled.");
                }
                a.status = "4";
            }
            return Server.envelope(true, "");
        });
        s.route("POST", "api/Leave/Picture", r -> {
            Store.User user = r.user();
            Application a = api.application(number(r.field("LeaveID")));
            if (a == null || !a.busCaptainId.equals(user.busCaptainId)) {
                return Server.fail("Leave application not found.");
            }
            String img = a.picture == null ? "" : Base64.getEncoder().encodeToString(a.picture);
            return Server.ok("data", new JSONArray().put(new JSONObject().put("Image64BitString", img)));
        });
        s.route("POST", "api/Review/List", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < api.reviews.length(); i++) {
                JSONObject o = api.reviews.getJSONObject(i);
                if (o.getString("BusCaptainID").equals(user.busCaptainId)) {
                    String incident = o.optString("Incident", "");
                    rows.add(new JSONObject().put("ID", o.getInt("ID")).put("Category", o.getString("Category"))
                            .put("Status", o.getInt("Status")).put("Description", o.getString("Description"))
                            .put("Remarks", o.optString("Remarks", ""))
                            .put("ReceivedDateInUnixFormat", seconds(day(o.getString("Received"))) + 10 * 3600)
                            .put("IncidentDateInUnixFormat", incident.isEmpty() ? 0 : seconds(day(incident))));
                }
            }
            rows.sort((a, b) -> Long.compare(b.optLong("ReceivedDateInUnixFormat"), a.optLong("ReceivedDateInUnixFormat")));
            return Server.ok("data", new JSONArray(rows));
        });
    }
}
