// Part of the server stand-in (see Server.java): the duty roster (Roster/List), standing for the
// company's rostering system. Each captain's shifts for today and the next 6 days come from the
// weekly pattern and the dated entries in seed/roster.json.
package stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class HomeApi {
    private static final String[] FIELDS = {"ShiftDesc", "StartTime", "EndTime", "Depot", "BusNumber",
            "RegistrationNumber", "Destination", "Type", "RouteDirection"};

    private HomeApi() {
    }

    static void register(Server s) {
        JSONObject roster;
        try {
            roster = Store.seed("roster.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("POST", "api/Roster/List", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            JSONArray data = new JSONArray();
            JSONObject mine = roster.optJSONObject(user.busCaptainId);
            if (mine == null) {
                return Server.ok("data", data);
            }
            LocalDate today = LocalDate.now();
            for (int d = 0; d < 7; d++) {
                LocalDate day = today.plusDays(d);
                JSONObject dated = mine.optJSONObject("dated");
                JSONArray shifts = dated == null ? null : dated.optJSONArray(day.toString());
                if (shifts == null) {
                    shifts = mine.getJSONObject("weekly").optJSONArray(day.getDayOfWeek().name());
                }
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; shifts != null && i < shifts.length(); i++) {
                    JSONObject shift = shifts.getJSONObject(i);
                    JSONObject row = new JSONObject();
                    row.put("DateInUnixFormat", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                    for (String f : FIELDS) {
                        row.put(f, shift.optString(f, ""));
                    }
                    rows.add(row);
                }
                rows.sort((a, b) -> a.optString("StartTime").compareTo(b.optString("StartTime")));
                for (JSONObject row : rows) {
                    data.put(row);
                }
            }
            return Server.ok("data", data);
        });
    }
}
