// Part of the server stand-in: tokens, login, password change, the app version.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthApi {
    static final String APP_VERSION = "1.0";

    private AuthApi() {
    }

    static void register(Server s) {
        Store store = s.store;
        s.route("POST", "api/token", r -> {
            Store.User user;
            if ("refresh_token".equals(r.field("grant_type"))) {
                user = store.takeRefreshToken(r.field("refresh_token"));
            } else {
                user = store.userByLogin(r.field("username"));
                if (user != null && !user.password.equals(r.field("password"))) {
                    user = null;
                }
            }
            if (user == null) {
                return new Server.Reply(400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "The user name or password is incorrect."));
            }
            return store.issueTokens(user);
        });
        s.route("POST", "api/App/Version", r -> Server.envelope(true, "").put("version", APP_VERSION));
        s.route("POST", "api/Account/Login", r -> {
            Store.User user = r.user();
            if (!user.loginId.equalsIgnoreCase(r.field("username").trim())) {
                return Server.fail("The token does not belong to " + r.field("username"));
            }
            user.gcmid = r.field("gcmid");
            user.appVersion = r.field("AppVersion");
            user.appType = r.field("AppType");
            JSONObject row = new JSONObject().put("BusCaptainID", user.busCaptainId)
                    .put("PersonnelName", user.name).put("IsFirstTimeLogin", user.firstLogin ? 1 : 0)
                    .put("Gender", user.gender);
            return Server.ok("data", new JSONArray().put(row));
        });
        s.route("POST", "api/Account/ChangePassword", r -> {
            Store.User user = r.user();
            String error = null;
            if (!user.password.equals(r.field("oldpassword"))) {
                error = "Incorrect password.";
            } else if (r.field("newpassword").length() < 6) {
                error = "The new password must be at least 6 characters long.";
            } else if (!r.field("newpassword").equals(r.field("confirmpassword"))) {
                error = "The new password and confirmation password do not match.";
            }
            if (error != null) {
                return new Server.Reply(400, new JSONObject().put("Message", "The request is invalid.")
                        .put("ModelState", new JSONObject().put("", new JSONArray().put(error))));
            }
            synchronized (store) {
                user.password = r.field("newpassword");
            }
            return new JSONObject();
        });
        s.route("POST", "api/Account/PasswordChangeFlag", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, Json.str(r.json(), "buscaptainid"))) {
                return Server.fail("Not your account.");
            }
            user.firstLogin = false;
            return Server.envelope(true, "");
        });
    }
}
