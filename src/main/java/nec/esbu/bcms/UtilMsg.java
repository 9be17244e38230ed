package nec.esbu.bcms;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/** The unread-message count behind the mail icon. */
public final class UtilMsg {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private static final Map<String, Integer> lastCount = new HashMap<>();

	private UtilMsg() {
	}

	/**
	 * Messages not yet read, from the server. Called on the main thread: the request runs on a
	 * worker and is awaited 5 s at most; on failure the last count known for the user is given.
	 */
	static int GetUnreadMessageCount(final String url, final String userid, final String token) {
		try {
			Future<Integer> count = worker.submit(() -> {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("BcId", userid));
				params.add(new BasicNameValuePair("ReadStatus", "0"));
				params.add(new BasicNameValuePair("Count", "0"));
				String reply = UtilApp.call("POST", url, UtilApp.formBody(params),
						"application/x-www-form-urlencoded; charset=UTF-8", UtilApp.currentToken(token), false);
				JSONObject o = new JSONObject(reply);
				if (!o.optBoolean("success")) {
					// A refused call (e.g. an expired token) is a failure, not "no unread messages".
					throw new IllegalStateException(o.optString("errorMessage"));
				}
				JSONArray data = o.optJSONArray("data");
				int unread = 0;
				for (int i = 0; data != null && i < data.length(); i++) {
					if (!data.getJSONObject(i).optBoolean("IsRead", true)) {
						unread++;
					}
				}
				return unread;
			});
			int unread = count.get(5, TimeUnit.SECONDS);
			synchronized (lastCount) {
				lastCount.put(userid, unread);
			}
			return unread;
		} catch (Exception e) {
			synchronized (lastCount) {
				Integer last = lastCount.get(userid);
				return last == null ? 0 : last;
			}
		}
	}

	static void setMsgImage(ImageView iv, int count) {
		if (iv != null) {
			iv.setImageResource(count > 0 ? R.drawable.icon_mail_new : R.drawable.icon_mail_none);
		}
	}
}
