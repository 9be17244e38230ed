// Part of the server stand-in: the users, their passwords and their tokens, and the seed loader.
package stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    /** How long an access token lasts. */
    public long accessTokenLifetimeMillis = 30 * 60 * 1000L;

    public static final class User {
        public String loginId;
        public String password;
        public String busCaptainId;
        public String name;
        public String gender;
        public boolean firstLogin;
        public String gcmid = "";
        public String appVersion = "";
        public String appType = "";
    }

    private static final class Access {
        final User user;
        final long expires;

        Access(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    public final List<User> users = new ArrayList<>();
    private final Map<String, Access> mAccess = new HashMap<>();
    private final Map<String, User> mRefresh = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    Store() {
        try {
            JSONArray seed = seed("users.json").getJSONArray("users");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject o = seed.getJSONObject(i);
                User u = new User();
                u.loginId = o.getString("loginId");
                u.password = o.getString("password");
                u.busCaptainId = o.getString("busCaptainId");
                u.name = o.getString("name");
                u.gender = o.optString("gender", "");
                u.firstLogin = o.optBoolean("firstLogin", false);
                users.add(u);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A seed file: from the class path (seed/NAME), else from stubs/server/seed/NAME. */
    public static JSONObject seed(String name) throws Exception {
        try (InputStream in = Store.class.getResourceAsStream("/seed/" + name)) {
            if (in != null) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        Path file = Paths.get("stubs", "server", "seed", name);
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public synchronized User userByLogin(String loginId) {
        for (User u : users) {
            if (u.loginId.equalsIgnoreCase(loginId.trim())) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userById(String busCaptainId) {
        for (User u : users) {
            if (u.busCaptainId.equalsIgnoreCase(busCaptainId.trim())) {
                return u;
            }
        }
        return null;
    }

    synchronized User userForAccessToken(String token) {
        Access access = mAccess.get(token);
        if (access == null || access.expires < System.currentTimeMillis()) {
            return null;
        }
        return access.user;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A new access and refresh token pair, in the shape of the OAuth token reply. */
    synchronized JSONObject issueTokens(User user) throws Exception {
        String access = newToken();
        String refresh = newToken();
        mAccess.put(access, new Access(user, System.currentTimeMillis() + accessTokenLifetimeMillis));
        mRefresh.put(refresh, user);
        return new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("expires_in", accessTokenLifetimeMillis / 1000).put("refresh_token", refresh)
                .put("userName", user.loginId);
    }

    /** Takes the refresh token (one use only) and gives its user, or null. */
    synchronized User takeRefreshToken(String refresh) {
        return mRefresh.remove(refresh);
    }

    /** Ends every access token at once, as if their lifetime had run out. */
    public synchronized void expireAccessTokens() {
        mAccess.clear();
    }
}
