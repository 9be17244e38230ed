// Part of the server stand-in: stands for the backend's report service (server.md §7): the hazard
// locations (seed/reports.json), hazard reports with their decoded photos, and app feedback.
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportApi {
    /** A hazard report as the app sent it; image holds the decoded JPEG bytes, or null. */
    public static final class HazardReport {
        public String personnelNumber;
        public String description;
        public int locationId;
        public String location;
        public byte[] image;
    }

    /** A feedback as the app sent it: the five ratings (1 poor, 2 average, 3 good, -1 none). */
    public static final class Feedback {
        public String personnelNumber;
        public int[] ratings = new int[5];
        public String remarks;
        public String version;
    }

    public final JSONArray locations;
    public final List<HazardReport> hazards = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();

    private ReportApi(JSONArray locations) {
        this.locations = locations;
    }

    static void register(Server s) {
        ReportApi api;
        try {
            api = s.add(new ReportApi(Store.seed("reports.json").getJSONArray("locations")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("GET", "api/Report/Location", r -> {
            r.user();
            return Server.ok("data", api.locations);
        });
        s.route("POST", "api/Report/Hazard", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, Json.str(in, "personnelnumber"))) {
                return Server.fail("Not your account.");
            }
            HazardReport h = new HazardReport();
            h.personnelNumber = user.busCaptainId;
            h.description = Json.str(in, "description").trim();
            h.locationId = Json.integer(in, "LocationID", -1);
            h.location = Json.str(in, "Location").trim();
            if (h.description.isEmpty()) {
                return Server.fail("The description is required.");
            }
            if (h.locationId == 0 ? h.location.isEmpty() : api.locationName(h.locationId) == null) {
                return Server.fail("Unknown location.");
            }
            String img = Json.str(in, "image64bitstring");
            if (!img.isEmpty()) {
                h.image = Base64.getMimeDecoder().decode(img);
                if (h.image.length < 3 || (h.image[0] & 0xff) != 0xff || (h.image[1] & 0xff) != 0xd8) {
                    return Server.fail("The photo is not a JPEG image.");
                }
            }
            synchronized (api) {
                api.hazards.add(h);
            }
            return Server.envelope(true, "");
        });
        s.route("POST", "api/Report/Feedback", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, Json.str(in, "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            Feedback f = new Feedback();
            f.personnelNumber = user.busCaptainId;
            for (int i = 0; i < 5; i++) {
                f.ratings[i] = Json.integer(in, "RateField" + (i + 1), 0);
                if (f.ratings[i] != -1 && (f.ratings[i] < 1 || f.ratings[i] > 3)) {
                    return Server.fail("Invalid rating.");
                }
            }
            f.remarks = Json.str(in, "Remarks");
            f.version = Json.str(in, "Version");
            synchronized (api) {
                api.feedback.add(f);
            }
            return Server.envelope(true, "");
        });
    }

    /** The name of a seeded location, or null. */
    String locationName(int id) {
        for (int i = 0; i < locations.length(); i++) {
            JSONObject o = locations.optJSONObject(i);
            if (o.optInt("LocationID") == id) {
                return o.optString("Name");
            }
        }
        return null;
    }
}
