package nec.esbu.bcms;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** The number of lines in the captain's uniform cart, for the badge on the order screen. */
public final class UtilUniformCartCount {

	private UtilUniformCartCount() {
	}

	/**
	 * Rows of the cart (url_uniform_cart); 0 on any failure. Runs in the caller's background task
	 * and leaves UtilApp.err and retcode as they are.
	 */
	static int GetUniformCartItemCount(String url, String userid, String token, Context ctx) {
		try {
			String body = new JSONObject().put("PersonnelNumber", userid).toString();
			String reply = UtilApp.call("POST", url, body, "application/json; charset=utf-8", token, false);
			JSONArray data = new JSONObject(reply).optJSONArray("data");
			return data == null ? 0 : data.length();
		} catch (Exception e) {
			return 0;
		}
	}
}
