// Part of the server stand-in: the bus telematics system. Stands for the service that records each
// captain's driving events (harsh acceleration, braking, ...): the event types, a month's summary
// per type with its rating, and the events of one type. The events come from seed/telematics.json,
// spread over the current and past months counted back from today.
package stubserver;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

final class TelematicsApi {
    private TelematicsApi() {
    }

    private static final class Event {
        String captain;
        YearMonth month;
        String type;
        long time; // seconds
        String serviceNo;
        JSONObject place;
        String speed;
        int distance;
    }

    static void register(Server s) {
        Map<String, String> types = new LinkedHashMap<>(); // code -> description
        List<Event> events = new ArrayList<>();
        try {
            JSONObject seed = Store.seed("telematics.json");
            JSONArray t = seed.getJSONArray("eventTypes");
            for (int i = 0; i < t.length(); i++) {
                types.put(t.getJSONObject(i).getString("EventType"), t.getJSONObject(i).getString("EventDesc"));
            }
            generate(seed, events);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("POST", "api/Telematics/EventTypes", r -> {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String> e : types.entrySet()) {
                data.put(new JSONObject().put("EventType", e.getKey()).put("EventDesc", e.getValue()));
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Telematics/Summary", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your performance.");
            }
            YearMonth month = month(r);
            if (month == null) {
                return Server.fail("Invalid year or month.");
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Event e : events) {
                if (e.captain.equals(user.busCaptainId) && e.month.equals(month)) {
                    counts.merge(e.type, 1, Integer::sum);
                }
            }
            JSONArray data = new JSONArray();
            int worst = 0;
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                worst = Math.max(worst, c.getValue());
                data.put(new JSONObject().put("Type", c.getKey()).put("TypeFriendlyText", types.get(c.getKey()))
                        .put("Occurence", c.getValue()).put("EventScore", Math.max(0, 100 - c.getValue())));
            }
            // The app's bands: up to 60 green, 61-79 yellow, 80 and more red.
            String rating = worst >= 80 ? "NeedToImprove" : worst > 60 ? "Good" : "Excellent";
            return Server.ok("data", data).put("Performance", rating);
        });
        s.route("POST", "api/Telematics/Events", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your performance.");
            }
            YearMonth month = month(r);
            if (month == null) {
                return Server.fail("Invalid year or month.");
            }
            List<Event> found = new ArrayList<>();
            for (Event e : events) {
                if (e.captain.equals(user.busCaptainId) && e.month.equals(month) && e.type.equalsIgnoreCase(r.field("type"))) {
                    found.add(e);
                }
            }
            found.sort(Comparator.comparingLong((Event e) -> e.time).reversed());
            JSONArray data = new JSONArray();
            for (Event e : found) {
                data.put(new JSONObject().put("Type", e.type).put("TypeFriendlyText", types.get(e.type))
                        .put("ServiceNo", e.serviceNo).put("Location", e.place.getString("Location"))
                        .put("VehicleSpeed", e.speed).put("TimestampInUnixFormat", e.time)
                        .put("DistanceOnRoute", e.distance).put("Latitude", e.place.getDouble("Latitude"))
                        .put("Longitude", e.place.getDouble("Longitude")));
            }
            return Server.ok("data", data);
        });
    }

    private static YearMonth month(Server.Request r) {
        try {
            return YearMonth.of(Integer.parseInt(r.field("datayear").trim()), Integer.parseInt(r.field("datamonth").trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Spreads each seeded count over its month, up to now for the current month. */
    private static void generate(JSONObject seed, List<Event> events) throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        long now = Instant.now().getEpochSecond();
        YearMonth current = YearMonth.now(zone);
        JSONArray places = seed.getJSONArray("places");
        JSONArray captains = seed.getJSONArray("captains");
        for (int c = 0; c < captains.length(); c++) {
            JSONObject captain = captains.getJSONObject(c);
            JSONArray services = captain.getJSONArray("services");
            JSONArray months = captain.getJSONArray("months");
            for (int m = 0; m < months.length(); m++) {
                YearMonth month = current.minusMonths(months.getJSONObject(m).getInt("monthsAgo"));
                long start = month.atDay(1).atStartOfDay(zone).toEpochSecond();
                long end = Math.min(now, month.plusMonths(1).atDay(1).atStartOfDay(zone).toEpochSecond());
                JSONObject counts = months.getJSONObject(m).getJSONObject("counts");
                for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
                    String type = it.next();
                    Random random = new Random((captain.getString("busCaptainId") + month + type).hashCode());
                    for (int i = 0; i < counts.getInt(type); i++) {
                        Event e = new Event();
                        e.captain = captain.getString("busCaptainId");
                        e.month = month;
                        e.type = type;
                        e.time = start + (long) (random.nextDouble() * (end - start));
                        e.serviceNo = services.getString(i % services.length());
                        e.place = places.getJSONObject(i % places.length());
                        e.speed = String.format(Locale.ROOT, "%.1f", speed(type, random));
                        e.distance = 1 + random.nextInt(28);
                        events.add(e);
                    }
                }
            }
        }
    }

    private static double speed(String type, Random random) {
        switch (type) {
            case "ID":
                return 0;
            case "SP":
                return 62 + random.nextDouble() * 20;
            case "SW":
                return 40 + random.nextDouble() * 20;
            default:
                return 15 + random.nextDouble() * 35;
        }
    }
}
