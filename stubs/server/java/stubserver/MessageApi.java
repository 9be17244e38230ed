// Part of the server stand-in: the messages sent to the captains (to one, some or all of them) from
// seed/messages.json, each captain's read flags, and the attachment files of seed/files/, which the
// phone's download manager fetches without a token.
package stubserver;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class MessageApi {
    static final class Message {
        String id;
        String title;
        String text;
        long time;
        Set<String> to;
        List<String> attachments = new ArrayList<>();
        Set<String> readBy = new HashSet<>();
    }

    final List<Message> messages = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();

    private MessageApi() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() throws Exception {
        JSONArray seed = Store.seed("messages.json").getJSONArray("messages");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject o = seed.getJSONObject(i);
            Message m = new Message();
            m.id = o.getString("ID");
            m.title = o.getString("Title");
            m.text = o.getString("Message");
            m.time = o.getLong("UnixTime");
            JSONArray to = o.optJSONArray("to");
            if (to != null) {
                m.to = new HashSet<>();
                for (int j = 0; j < to.length(); j++) {
                    m.to.add(to.getString(j));
                }
            }
            JSONArray names = o.getJSONArray("attachments");
            for (int j = 0; j < names.length(); j++) {
                m.attachments.add(names.getString(j));
                files.put(names.getString(j), file(names.getString(j)));
            }
            JSONArray readBy = o.getJSONArray("readBy");
            for (int j = 0; j < readBy.length(); j++) {
                m.readBy.add(readBy.getString(j));
            }
            messages.add(m);
        }
    }

    /** An attachment file: from the class path (seed/files/NAME), else from stubs/server/seed/files/NAME. */
    private static byte[] file(String name) throws Exception {
        try (InputStream in = MessageApi.class.getResourceAsStream("/seed/files/" + name)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        return Files.readAllBytes(Paths.get("stubs", "server", "seed", "files", name));
    }

    /** A null "to" means every captain. */
    private synchronized List<Message> forUser(Store.User user) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            if (m.to == null || m.to.contains(user.busCaptainId)) {
                out.add(m);
            }
        }
        return out;
    }

    static void register(Server s) {
        MessageApi api = s.add(new MessageApi());
        // ReadStatus "0" and Count "0" (all messages, no limit) are the only values the app sends.
        s.route("POST", "api/Message/GetAll", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("BcId"))) {
                return Server.fail("Not your messages.");
            }
            JSONArray data = new JSONArray();
            for (Message m : api.forUser(user)) {
                JSONArray attachments = new JSONArray();
                for (String name : m.attachments) {
                    attachments.put(new JSONObject().put("Name", name).put("URL", s.baseUrl + "files/" + name));
                }
                boolean read;
                synchronized (api) {
                    read = m.readBy.contains(user.busCaptainId);
                }
                data.put(new JSONObject().put("ID", m.id).put("Title", m.title).put("Message", m.text)
                        .put("UnixTime", m.time).put("IsRead", read)
                        .put("Attachments", attachments.length() == 0 ? JSONObject.NULL : attachments));
            }
            return Server.ok("data", data);
        });
        s.route("POST", "api/Message/SetRead", r -> {
            Store.User user = r.user();
            for (Message m : api.forUser(user)) {
                if (m.id.equals(r.field("MessageId").trim())) {
                    synchronized (api) {
                        m.readBy.add(user.busCaptainId);
                    }
                    return Server.envelope(true, "");
                }
            }
            return Server.fail("Message not found.");
        });
        s.route("GET", "files/*", r -> {
            byte[] bytes = api.files.get(r.tail());
            if (bytes == null) {
                return new Server.Reply(404, "Not found".getBytes(), "text/plain");
            }
            String type = URLConnection.guessContentTypeFromName(r.tail());
            return new Server.Reply(200, bytes, type == null ? "application/octet-stream" : type);
        });
    }
}
