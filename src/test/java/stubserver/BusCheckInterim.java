// Test-only stand-in for the end-of-trip calls of BusCheckApi (server.md §11 B1, B2, B5 and B6 for
// type endtrip), which another area writes: used until that area is merged, with ChecklistApi
// registered here until Server.java registers it. Keeps each submitted check where ChecklistApi reads.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BusCheckInterim {
    private BusCheckInterim() {
    }

    public static void install(Server s) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        ChecklistApi.register(s);
        ChecklistApi.checks = srv -> records;
        Map<Integer, String> texts = new HashMap<>();
        JSONArray lower = new JSONArray();
        JSONArray upper = new JSONArray();
        String[] items = {"11", "No passenger left on the lower deck", "12", "Lower deck floor clear",
            "21", "No passenger left on the upper deck", "22", "Upper deck windows closed"};
        for (int i = 0; i < items.length; i += 2) {
            texts.put(Integer.parseInt(items[i]), items[i + 1]);
            (i < 4 ? lower : upper).put(new JSONObject().put("ID", Integer.parseInt(items[i])).put("Text", items[i + 1]));
        }
        s.route("GET", "api/BusCheck/Location", r -> {
            r.user();
            return Server.ok("data", new JSONArray().put(new JSONObject().put("Name", "Ang Mo Kio Depot").put("LocationID", 1))
                    .put(new JSONObject().put("Name", "Bedok Depot").put("LocationID", 2)));
        });
        s.route("GET", "api/BusCheck/VehicleInfo/*", r -> {
            r.user();
            int decks = r.tail().equals("SG1001A") ? 1 : r.tail().equals("SG2002B") ? 2 : 0;
            return decks == 0 ? Server.fail("Vehicle Not Found")
                    : Server.ok("record", new JSONObject().put("Number", r.tail()).put("Model", "Citaro").put("NumberOfDeck", decks));
        });
        s.route("GET", "api/BusCheck/ParadeTask", r -> {
            r.user();
            String p = r.field("vehicleNumber");
            boolean two = p.equals("SG2002B");
            return Server.ok("record", new JSONObject().put("Lower", lower).put("Upper", two ? upper : new JSONArray())
                    .put("BusEntry1", p + "-L1-IN").put("BusEntry2", two ? p + "-L2-IN" : "").put("BusExit1", p + "-L1-OUT"));
        });
        s.route("POST", "api/BusCheck/Submit", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, in.getString("personNumber"))) {
                return Server.fail("Not your account.");
            }
            JSONObject record = new JSONObject().put("TimeCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()))
                    .put("Type", "EndTrip").put("PersonNumber", user.busCaptainId).put("VehicleNumber", in.getString("vehicleNumber"))
                    .put("Location", in.getString("location")).put("TripNumber", in.getString("tripNumber"))
                    .put("Action", in.getString("action")).put("Status", "Go".equals(in.getString("action")) ? "Acknowledged" : "Pending");
            for (String section : new String[] {"Lower", "Upper"}) {
                JSONArray sent = in.optJSONArray(section.toLowerCase());
                JSONArray kept = new JSONArray();
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    JSONObject item = sent.getJSONObject(i);
                    kept.put(new JSONObject().put("Text", texts.get(item.getInt("id"))).put("Remark", item.opt("remark"))
                            .put("Image1", item.optString("image1")).put("Image2", item.optString("image2")));
                }
                record.put(section, kept);
            }
            synchronized (records) {
                records.add(record.put("ID", records.size() + 1));
            }
            return Server.envelope(true, "");
        });
    }
}
