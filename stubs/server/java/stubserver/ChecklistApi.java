// Part of the server stand-in: the bus check history (server.md §11 B7, B8), which lists the checks
// that BusCheckApi stores from url_buscheck_submit, and the legacy daily checklist (B9-B11), which
// answers from seed/checklist.json (buses per captain, items) and keeps the reports it gets.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ChecklistApi {
    private static final String[] SECTIONS = {"Duty", "Exterior", "Interior", "Lower", "Upper"};

    /** The legacy reports as the app sent them, each with its "TimeCreated". */
    public final List<JSONObject> reports = new ArrayList<>();
    private final JSONObject mSeed;

    private ChecklistApi() {
        try {
            mSeed = Store.seed("checklist.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bus checks BusCheckApi keeps, each in the B8 record shape with its "ID". */
    private static List<JSONObject> stored(Server s) {
        List<JSONObject> all = s.api(BusCheckApi.class).records;
        synchronized (all) {
            return new ArrayList<>(all);
        }
    }

    private List<String> buses(Store.User user) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray buses = mSeed.getJSONObject("buses").optJSONArray(user.busCaptainId);
        for (int i = 0; buses != null && i < buses.length(); i++) {
            out.add(buses.getString(i));
        }
        return out;
    }

    static void register(Server s) {
        ChecklistApi api = s.add(new ChecklistApi());
        s.route("GET", "api/BusCheck/History", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("personNumber"))) {
                return Server.fail("Not your bus checks.");
            }
            String start = r.field("start");
            String end = r.field("end");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject c : stored(s)) {
                String day = Json.str(c, "TimeCreated");
                day = day.length() > 10 ? day.substring(0, 10) : day;
                if (r.isSelf(user, Json.str(c, "PersonNumber")) && (start.isEmpty() || day.compareTo(start) >= 0)
                        && (end.isEmpty() || day.compareTo(end) <= 0)) {
                    mine.add(c);
                }
            }
            mine.sort((a, b) -> {
                int byTime = Json.str(b, "TimeCreated").compareTo(Json.str(a, "TimeCreated"));
                return byTime != 0 ? byTime : Json.integer(b, "ID", 0) - Json.integer(a, "ID", 0);
            });
            JSONArray data = new JSONArray();
            for (JSONObject c : mine) {
                data.put(new JSONObject().put("ID", Json.integer(c, "ID", 0)).put("TimeCreated", Json.str(c, "TimeCreated"))
                        .put("Type", Json.str(c, "Type")).put("VehicleNumber", Json.str(c, "VehicleNumber"))
                        .put("Status", Json.str(c, "Status")));
            }
            return Server.ok("data", data);
        });
        // The app before its mend asks "?localeID1&personNumber=…": the person number is read either way.
        s.route("GET", "api/BusCheck/History/*", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("personNumber"))) {
                return Server.fail("Not your bus checks.");
            }
            for (JSONObject c : stored(s)) {
                if (String.valueOf(Json.integer(c, "ID", -1)).equals(r.tail()) && r.isSelf(user, Json.str(c, "PersonNumber"))) {
                    JSONObject record = new JSONObject(c.toString());
                    for (String section : SECTIONS) {
                        if (!(record.opt(section) instanceof JSONArray)) {
                            record.put(section, new JSONArray());
                        }
                    }
                    return Server.ok("record", record);
                }
            }
            return Server.fail("Bus check " + r.tail() + " was not found.");
        });
        s.route("POST", "api/Checklist/BusNumbers", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, Json.str(r.json(), "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            JSONArray data = new JSONArray();
            for (String bus : api.buses(user)) {
                data.put(new JSONObject().put("BusNumber", bus));
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Checklist/Items", r -> {
            r.user();
            return Server.ok("data", api.mSeed.getJSONArray("items"));
        });
        s.route("POST", "api/Checklist/CreateReport", r -> {
            Store.User user = r.user();
            JSONObject report = r.json();
            if (!r.isSelf(user, Json.str(report, "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            if (!api.buses(user).contains(Json.str(report, "BusNumber"))) {
                return Server.fail("Bus " + Json.str(report, "BusNumber") + " is not assigned to you.");
            }
            JSONArray items = api.mSeed.getJSONArray("items");
            JSONArray answers = Json.array(report, "ReportItems");
            if (answers.length() != items.length()) {
                return Server.fail("Please answer every checklist item.");
            }
            for (int i = 0; i < answers.length(); i++) {
                int id = Json.integer(answers.getJSONObject(i), "ChecklistItemID", -1);
                boolean known = false;
                for (int j = 0; j < items.length(); j++) {
                    known |= items.getJSONObject(j).getInt("ID") == id;
                }
                if (!known) {
                    return Server.fail("Unknown checklist item " + id + ".");
                }
            }
            report.put("TimeCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            synchronized (api.reports) {
                api.reports.add(report);
            }
            return Server.envelope(true, "");
        });
    }
}
