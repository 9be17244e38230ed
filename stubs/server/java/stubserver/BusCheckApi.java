// Part of the server stand-in: the company's bus check service (depots, vehicles, the first-parade
// declaration, the checklists of first parade, last parade and end of trip, and the submitted checks,
// kept as history records). Seed data: stubs/server/seed/buscheck.json.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BusCheckApi {
    /** The stored checks, each in the shape of the history details record (server.md B8). Lock on it. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());
    /** The declaration answers: PersonNumber, TimeCreated, Accepted, Answers [{ID, Checked}]. */
    public final List<JSONObject> declarations = Collections.synchronizedList(new ArrayList<>());

    private final JSONObject mSeed;

    private BusCheckApi() {
        try {
            mSeed = Store.seed("buscheck.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(Server s) {
        BusCheckApi api = s.add(new BusCheckApi());
        s.route("GET", "api/BusCheck/Location", r -> {
            r.user();
            JSONArray data = new JSONArray();
            JSONArray depots = api.mSeed.getJSONArray("depots");
            for (int i = 0; i < depots.length(); i++) {
                JSONObject d = depots.getJSONObject(i);
                data.put(new JSONObject().put("LocationID", d.getInt("id")).put("Name", text(d, r)));
            }
            return Server.ok("data", data);
        });
        s.route("GET", "api/BusCheck/VehicleInfo/*", r -> {
            r.user();
            JSONObject v = api.vehicle(r.tail());
            if (v == null) {
                return Server.fail("Vehicle Not Found");
            }
            return Server.ok("record", new JSONObject().put("Number", v.getString("number"))
                    .put("Model", v.getString("model")).put("NumberOfDeck", v.getInt("decks")));
        });
        s.route("GET", "api/BusCheck/Declaration", r -> {
            r.user();
            JSONArray data = new JSONArray();
            JSONArray statements = api.mSeed.getJSONArray("declarations");
            for (int i = 0; i < statements.length(); i++) {
                JSONObject d = statements.getJSONObject(i);
                data.put(new JSONObject().put("ID", d.getInt("id")).put("Text", text(d, r)));
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/BusCheck/SubmitDeclaration", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("personNumber"))) {
                return Server.fail("Not your declaration.");
            }
            JSONArray answers = r.jsonArray();
            JSONArray stored = new JSONArray();
            String refusal = null;
            JSONArray statements = api.mSeed.getJSONArray("declarations");
            for (int i = 0; i < statements.length(); i++) {
                JSONObject d = statements.getJSONObject(i);
                JSONObject answer = null;
                for (int j = 0; j < answers.length(); j++) {
                    if (Json.integer(answers.getJSONObject(j), "id", -1) == d.getInt("id")) {
                        answer = answers.getJSONObject(j);
                    }
                }
                boolean yes = answer != null && Boolean.parseBoolean(Json.str(answer, "checked"));
                stored.put(new JSONObject().put("ID", d.getInt("id")).put("Checked", yes));
                if (d.getBoolean("required") && !yes && refusal == null) {
                    refusal = "You may not start the first parade: \"" + d.getString("en")
                            + "\" must be answered Yes. Please see your duty manager.";
                }
            }
            api.declarations.add(new JSONObject().put("PersonNumber", user.busCaptainId)
                    .put("TimeCreated", now()).put("Accepted", refusal == null).put("Answers", stored));
            return refusal == null ? Server.envelope(true, "") : Server.fail(refusal);
        });
        s.route("GET", "api/BusCheck/ParadeTask", r -> {
            r.user();
            JSONObject v = api.vehicle(r.field("vehicleNumber"));
            if (v == null) {
                return Server.fail("Vehicle Not Found");
            }
            String type = r.field("type").toLowerCase();
            JSONObject record = new JSONObject();
            if ("first".equals(type)) {
                for (String section : new String[] {"Duty", "Exterior", "Interior"}) {
                    record.put(section, api.items(type, section, v, r));
                }
            } else if ("last".equals(type)) {
                record.put("Duty", api.items(type, "Duty", v, r));
            } else if ("endtrip".equals(type)) {
                boolean two = v.getInt("decks") == 2;
                record.put("Lower", api.items(type, "Lower", v, r))
                        .put("Upper", two ? api.items(type, "Upper", v, r) : new JSONArray())
                        .put("BusEntry1", v.getString("busEntry1")).put("BusEntry2", two ? v.getString("busEntry2") : "")
                        .put("BusExit1", v.getString("busExit1"));
            } else {
                return Server.fail("Unknown task type: " + r.field("type"));
            }
            return Server.ok("record", record);
        });
        s.route("POST", "api/BusCheck/Submit", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, Json.str(in, "personNumber"))) {
                return Server.fail("Not your bus check.");
            }
            JSONObject v = api.vehicle(Json.str(in, "vehicleNumber"));
            if (v == null) {
                return Server.fail("Vehicle Not Found");
            }
            String type = Json.str(in, "type").toLowerCase();
            String[] sections;
            String label;
            if ("first".equals(type)) {
                sections = new String[] {"Duty", "Exterior", "Interior"};
                label = "First";
            } else if ("last".equals(type)) {
                sections = new String[] {"Duty"};
                label = "Last";
            } else if ("endtrip".equals(type)) {
                sections = v.getInt("decks") == 2 ? new String[] {"Lower", "Upper"} : new String[] {"Lower"};
                label = "EndTrip";
            } else {
                return Server.fail("Unknown task type: " + Json.str(in, "type"));
            }
            String location = Json.str(in, "location").trim();
            String trip = "EndTrip".equals(label) ? Json.str(in, "tripNumber").trim() : "";
            String action = Json.str(in, "action").trim();
            if (location.isEmpty()) {
                return Server.fail("The location is missing.");
            }
            if ("EndTrip".equals(label) && trip.isEmpty()) {
                return Server.fail("The trip number is missing.");
            }
            if (action.isEmpty()) {
                return Server.fail("The action is missing.");
            }
            JSONObject record = new JSONObject().put("TimeCreated", now()).put("Type", label)
                    .put("PersonNumber", user.busCaptainId).put("VehicleNumber", v.getString("number"))
                    .put("Location", location).put("TripNumber", trip).put("Action", action)
                    .put("Status", "Go".equals(action) ? "Acknowledged" : "Pending");
            for (String section : new String[] {"Duty", "Exterior", "Interior", "Lower", "Upper"}) {
                record.put(section, new JSONArray());
            }
            for (String section : sections) {
                JSONArray sent = Json.array(in, section);
                if (Json.get(in, section) == null) {
                    return Server.fail("The " + section.toLowerCase() + " checklist is missing.");
                }
                JSONArray known = api.mSeed.getJSONObject("items").getJSONObject(type).getJSONArray(section);
                JSONArray items = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject item = sent.getJSONObject(i);
                    int id = Json.integer(item, "id", -1);
                    JSONObject seeded = null;
                    for (int j = 0; j < known.length(); j++) {
                        if (known.getJSONObject(j).getInt("id") == id
                                && known.getJSONObject(j).optInt("decks", v.getInt("decks")) == v.getInt("decks")) {
                            seeded = known.getJSONObject(j);
                        }
                    }
                    if (seeded == null) {
                        return Server.fail("Unknown " + section.toLowerCase() + " checklist item: " + id);
                    }
                    Object remark = Json.get(item, "remark");
                    items.put(new JSONObject().put("Text", seeded.getString("en"))
                            .put("Image1", Json.str(item, "image1")).put("Image2", Json.str(item, "image2"))
                            .put("Remark", remark == null ? JSONObject.NULL : remark.toString()));
                }
                record.put(section, items);
            }
            int id;
            synchronized (api.records) {
                id = 1;
                for (JSONObject old : api.records) {
                    id = Math.max(id, old.getInt("ID") + 1);
                }
                record.put("ID", id);
                api.records.add(record);
            }
            return Server.envelope(true, "").put("ID", id);
        });
    }

    /** The seeded vehicle with that plate (spaces and case aside), or null. */
    private JSONObject vehicle(String plate) throws Exception {
        String wanted = plate.replace(" ", "").trim();
        JSONArray vehicles = mSeed.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getString("number").equalsIgnoreCase(wanted)) {
                return vehicles.getJSONObject(i);
            }
        }
        return null;
    }

    /** A section's checklist items {ID, Text} for the vehicle (some are only on double-deckers). */
    private JSONArray items(String type, String section, JSONObject vehicle, Server.Request r) throws Exception {
        JSONArray seeded = mSeed.getJSONObject("items").getJSONObject(type).getJSONArray(section);
        JSONArray out = new JSONArray();
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject item = seeded.getJSONObject(i);
            if (item.optInt("decks", vehicle.getInt("decks")) == vehicle.getInt("decks")) {
                out.put(new JSONObject().put("ID", item.getInt("id")).put("Text", text(item, r)));
            }
        }
        return out;
    }

    /** The text in the asked language: localeID 2 is Chinese, anything else English. */
    private static String text(JSONObject o, Server.Request r) throws Exception {
        return "2".equals(r.field("localeID").trim()) ? o.getString("zh") : o.getString("en");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }
}
