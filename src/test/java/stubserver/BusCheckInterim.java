// Test-only stand-in for the end-of-trip calls of BusCheckApi (server.md §11 B1, B2, B5 endtrip, B6
// endtrip), which another area writes: used until that area is merged, with ChecklistApi registered
// here until Server.java registers it. Stores each submitted check where ChecklistApi reads them.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BusCheckInterim {
    private BusCheckInterim() {
    }

    private static JSONArray items(String... idText) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < idText.length; i += 2) {
            a.put(new JSONObject().put("ID", Integer.parseInt(idText[i])).put("Text", idText[i + 1]));
        }
        return a;
    }

    public static void install(Server s) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        ChecklistApi.register(s);
        ChecklistApi.checks = srv -> records;
        JSONObject lower = new JSONObject().put("Lower", items("11", "No passenger left on the lower deck", "12", "Lower deck floor clear"));
        JSONObject upper = new JSONObject().put("Upper", items("21", "No passenger left on the upper deck", "22", "Upper deck windows closed"));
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
            boolean two = r.field("vehicleNumber").equals("SG2002B");
            String p = r.field("vehicleNumber");
            return Server.ok("record", new JSONObject().put("Lower", lower.getJSONArray("Lower"))
                    .put("Upper", two ? upper.getJSONArray("Upper") : new JSONArray()).put("BusEntry1", p + "-L1-IN")
                    .put("BusEntry2", two ? p + "-L2-IN" : "").put("BusExit1", p + "-L1-OUT"));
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
            for (JSONObject section : new JSONObject[] {lower, upper}) {
                String name = section.keys().next();
                JSONArray sent = in.optJSONArray(name.toLowerCase());
                JSONArray kept = new JSONArray();
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    JSONObject item = sent.getJSONObject(i);
                    String text = "";
                    for (int j = 0; j < section.getJSONArray(name).length(); j++) {
                        JSONObject known = section.getJSONArray(name).getJSONObject(j);
                        text = known.getInt("ID") == item.getInt("id") ? known.getString("Text") : text;
                    }
                    kept.put(new JSONObject().put("Text", text).put("Remark", item.opt("remark"))
                            .put("Image1", item.optString("image1")).put("Image2", item.optString("image2")));
                }
                record.put(name, kept);
            }
            synchronized (records) {
                records.add(record.put("ID", records.size() + 1));
            }
            return Server.envelope(true, "");
        });
    }
}
