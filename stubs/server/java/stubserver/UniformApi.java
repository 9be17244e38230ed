// Part of the server stand-in: the company's uniform ordering (see Server.java). Items and sizes per
// gender, each size a serial of one quota type; every captain's yearly entitlement per type; a cart
// per captain; orders (10 pending, 12 ready for collection, 13 collected, 11 cancelled and no longer
// listed). Seed: seed/uniform.json. The year is the calendar year; Used counts the year's orders.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class UniformApi {
    static final class Size {
        int serial;
        String label;
        String sku;
        Item item;
    }

    static final class Item {
        String key;
        String gender;
        String type;
        JSONObject name;
        final List<Size> sizes = new ArrayList<>();

        String name(String localeId) {
            return name.optString(localeId, name.optString("1"));
        }
    }

    static final class Line {
        int id;
        String captain;
        Size size;
        int quantity;
    }

    static final class Order {
        int id;
        String captain;
        Size size;
        int quantity;
        int status;
        String location;
        long submitted;
        long collected;
    }

    final List<Item> items = new ArrayList<>();
    final JSONObject entitlements;
    final JSONArray locations;
    final List<Line> cart = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    private int mNextLine = 1;
    private int mNextOrder = 101;

    private UniformApi() throws Exception {
        JSONObject seed = Store.seed("uniform.json");
        JSONArray it = seed.getJSONArray("items");
        for (int i = 0; i < it.length(); i++) {
            JSONObject o = it.getJSONObject(i);
            Item item = new Item();
            item.key = o.getString("key");
            item.gender = o.getString("gender");
            item.type = o.getString("type");
            item.name = o.getJSONObject("name");
            JSONArray sizes = o.getJSONArray("sizes");
            for (int j = 0; j < sizes.length(); j++) {
                Size size = new Size();
                size.serial = sizes.getJSONObject(j).getInt("serial");
                size.label = sizes.getJSONObject(j).getString("label");
                size.sku = sizes.getJSONObject(j).getString("sku");
                size.item = item;
                item.sizes.add(size);
            }
            items.add(item);
        }
        entitlements = seed.getJSONObject("entitlements");
        locations = seed.getJSONArray("pickUpLocations");
        long yearStart = yearStart();
        long now = System.currentTimeMillis() / 1000;
        JSONArray seeded = seed.getJSONArray("orders");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject o = seeded.getJSONObject(i);
            Order order = new Order();
            order.id = mNextOrder++;
            order.captain = o.getString("captain");
            order.size = size(o.getInt("serial"));
            order.quantity = o.getInt("quantity");
            order.status = o.getInt("status");
            order.location = locationName(o.getString("location"));
            // Early in the year the dates are kept inside it, a minute apart in seed order (oldest first).
            order.submitted = Math.max(yearStart + 60L * i, now - o.getLong("submittedDaysAgo") * 86400);
            order.collected = o.has("collectedDaysAgo") ? Math.max(order.submitted, now - o.getLong("collectedDaysAgo") * 86400) : 0;
            orders.add(order);
        }
    }

    private static long yearStart() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static int year() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    Size size(int serial) {
        for (Item item : items) {
            for (Size size : item.sizes) {
                if (size.serial == serial) {
                    return size;
                }
            }
        }
        return null;
    }

    String locationName(String id) throws Exception {
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getString("LocationID").equals(id)) {
                return locations.getJSONObject(i).getString("Name");
            }
        }
        return null;
    }

    /** The captain's quota types in seed order, with their totals for the year. */
    List<String> types(String captain) {
        JSONObject totals = entitlements.optJSONObject(captain);
        List<String> types = new ArrayList<>();
        for (Iterator<String> it = totals == null ? new ArrayList<String>().iterator() : totals.keys(); it.hasNext(); ) {
            types.add(it.next());
        }
        return types;
    }

    int total(String captain, String type) {
        JSONObject totals = entitlements.optJSONObject(captain);
        return totals == null ? 0 : totals.optInt(type, 0);
    }

    int used(String captain, String type) {
        int used = 0;
        long start = yearStart();
        for (Order o : orders) {
            if (o.captain.equals(captain) && o.size.item.type.equals(type) && o.status != 11 && o.submitted >= start) {
                used += o.quantity;
            }
        }
        return used;
    }

    int remaining(String captain, String type) {
        return total(captain, type) - used(captain, type);
    }

    int inCart(String captain, String type) {
        int units = 0;
        for (Line l : cart) {
            if (l.captain.equals(captain) && l.size.item.type.equals(type)) {
                units += l.quantity;
            }
        }
        return units;
    }

    /** The quota figures for one size (U3 and U11). */
    JSONObject quota(String captain, Size size) throws Exception {
        int available = remaining(captain, size.item.type);
        int inCart = inCart(captain, size.item.type);
        String check = "";
        for (Order o : orders) {
            if (o.captain.equals(captain) && o.status != 11 && o.size.item == size.item) {
                check = o.size == size ? "" : "Your last order of this item was size " + o.size.label + ".";
            }
        }
        return Server.envelope(true, "").put("availableQuota", available).put("totalQtyInCart", inCart)
                .put("orderableCount", Math.max(0, available - inCart)).put("strSizeCheck", check);
    }

    JSONArray entitlementRows(String captain) throws Exception {
        JSONArray rows = new JSONArray();
        for (String type : types(captain)) {
            rows.put(new JSONObject().put("Type", type).put("Total", total(captain, type))
                    .put("Used", used(captain, type)).put("Remaining", remaining(captain, type))
                    .put("FinancialYear", year()));
        }
        return rows;
    }

    static String statusText(int status) {
        return status == 10 ? "Pending" : status == 12 ? "Ready for collection" : status == 13 ? "Collected" : "Cancelled";
    }

    /** U3, and U11 (withEntitlement) for the older order screen. */
    private Object checkQuota(Server.Request r, boolean withEntitlement) throws Exception {
        Store.User user = r.user();
        JSONObject in = r.json();
        if (!r.isSelf(user, Json.str(in, "PersonnelNumber"))) {
            return Server.fail("Not your account.");
        }
        synchronized (this) {
            Size size = size(Json.integer(in, "SerialNumber", -1));
            if (size == null) {
                return Server.fail("Unknown size.");
            }
            JSONObject out = quota(user.busCaptainId, size);
            return withEntitlement ? out.put("lstEntitlement", entitlementRows(user.busCaptainId)) : out;
        }
    }

    static void register(Server s) {
        UniformApi u;
        try {
            u = s.add(new UniformApi());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("POST", "api/Uniform/Items", r -> {
            Store.User user = r.user();
            String gender = r.field("Gender").isEmpty() ? user.gender : r.field("Gender");
            JSONArray data = new JSONArray();
            for (Item item : u.items) {
                if (item.gender.isEmpty() || item.gender.equalsIgnoreCase(gender)) {
                    data.put(new JSONObject().put("Key", item.key).put("Value", item.name(r.field("LocaleID"))));
                }
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Uniform/Sizes", r -> {
            r.user();
            JSONArray data = new JSONArray();
            for (Item item : u.items) {
                if (item.key.equals(r.field("UniformItem"))) {
                    for (Size size : item.sizes) {
                        data.put(new JSONObject().put("Key", String.valueOf(size.serial)).put("Value", size.label));
                    }
                }
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Uniform/CheckQuota", r -> u.checkQuota(r, false));
        s.route("POST", "api/Uniform/CheckQuotaEntitlement", r -> u.checkQuota(r, true));
        s.route("POST", "api/Uniform/Entitlement", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, Json.str(r.json(), "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(yearStart() * 1000);
            end.add(Calendar.YEAR, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
            synchronized (u) {
                return Server.envelope(true, "")
                        .put("strEntitlementPeriod", f.format(new Date(yearStart() * 1000)) + " - " + f.format(end.getTime()))
                        .put("lstEntitlement", u.entitlementRows(user.busCaptainId));
            }
        });
        s.route("POST", "api/Uniform/AddToCart", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, Json.str(in, "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            synchronized (u) {
                Size size = u.size(Json.integer(in, "SerialNumber", -1));
                if (size == null) {
                    return Server.fail("Unknown size.");
                }
                int quantity = Json.integer(in, "Quantity", 0);
                int orderable = u.quota(user.busCaptainId, size).getInt("orderableCount");
                if (quantity < 1 || quantity > orderable) {
                    return Server.fail("You can add " + orderable + " more of this type to the cart.");
                }
                Line line = new Line();
                line.id = u.mNextLine++;
                line.captain = user.busCaptainId;
                line.size = size;
                line.quantity = quantity;
                u.cart.add(line);
                return Server.envelope(true, "");
            }
        });
        s.route("POST", "api/Uniform/Cart", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, Json.str(r.json(), "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            JSONArray data = new JSONArray();
            synchronized (u) {
                List<Size> seen = new ArrayList<>();
                for (Line line : u.cart) {
                    if (!line.captain.equals(user.busCaptainId) || seen.contains(line.size)) {
                        continue;
                    }
                    seen.add(line.size);
                    List<String> ids = new ArrayList<>();
                    int quantity = 0;
                    for (Line l : u.cart) {
                        if (l.captain.equals(line.captain) && l.size == line.size) {
                            ids.add(String.valueOf(l.id));
                            quantity += l.quantity;
                        }
                    }
                    data.put(new JSONObject().put("IDs", String.join(",", ids)).put("SKU", line.size.sku)
                            .put("QuotaType", line.size.item.type).put("UniformItem", line.size.item.name("1"))
                            .put("Size", line.size.label).put("Quantity", quantity).put("SerialNumber", line.size.serial));
                }
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Uniform/RemoveFromCart", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, Json.str(in, "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            List<String> ids = Arrays.asList(Json.str(in, "IDs").split(","));
            synchronized (u) {
                boolean removed = u.cart.removeIf(l -> l.captain.equals(user.busCaptainId) && ids.contains(String.valueOf(l.id)));
                return removed ? Server.envelope(true, "") : Server.fail("The item is no longer in the cart.");
            }
        });
        s.route("GET", "api/Uniform/PickUpLocation", r -> {
            r.user();
            return Server.ok("data", u.locations);
        });
        s.route("POST", "api/Uniform/Add", r -> {
            Store.User user = r.user();
            JSONObject in = r.json();
            if (!r.isSelf(user, Json.str(in, "PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            synchronized (u) {
                Size size = u.size(Json.integer(in, "SerialNumber", -1));
                String location = u.locationName(Json.str(in, "PickUpLocationID"));
                int quantity = Json.integer(in, "Quantity", 0);
                if (size == null) {
                    return Server.fail("Unknown size.");
                }
                if (location == null) {
                    return Server.fail("Please choose a pick-up location.");
                }
                int remaining = u.remaining(user.busCaptainId, size.item.type);
                if (quantity < 1 || quantity > remaining) {
                    return Server.fail("Only " + remaining + " of your " + size.item.type + " entitlement is left.");
                }
                Order order = new Order();
                order.id = u.mNextOrder++;
                order.captain = user.busCaptainId;
                order.size = size;
                order.quantity = quantity;
                order.status = 10;
                order.location = location;
                order.submitted = System.currentTimeMillis() / 1000;
                u.orders.add(order);
                u.cart.removeIf(l -> l.captain.equals(user.busCaptainId) && l.size == size);
                return Server.envelope(true, "");
            }
        });
        s.route("POST", "api/Uniform/Cancel", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            synchronized (u) {
                for (Order o : u.orders) {
                    if (o.captain.equals(user.busCaptainId) && String.valueOf(o.id).equals(r.field("Id").trim()) && o.status == 10) {
                        o.status = 11;
                        return Server.envelope(true, "");
                    }
                }
            }
            return Server.fail("Only your pending requests can be cancelled.");
        });
        s.route("POST", "api/Uniform/List", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("PersonnelNumber"))) {
                return Server.fail("Not your account.");
            }
            JSONArray data = new JSONArray();
            synchronized (u) {
                for (Order o : u.orders) {
                    if (o.captain.equals(user.busCaptainId) && o.status != 11) {
                        data.put(new JSONObject().put("ID", o.id).put("OrderNo", String.format("UO%06d", o.id))
                                .put("UniformItem", o.size.item.name(r.field("LocaleID"))).put("Size", o.size.label)
                                .put("Quantity", o.quantity).put("ItemNumber", o.size.sku).put("Status", o.status)
                                .put("StatusText", statusText(o.status)).put("RequestType", "Entitlement")
                                .put("PickUpLocation", o.location).put("SubmittedDateInUnixFormat", o.submitted)
                                .put("CollectedDateInUnixFormat", o.collected));
                    }
                }
            }
            return Server.ok("data", data);
        });
    }
}
