/*
 * Static helpers shared by the screens: HTTP calls with bearer tokens, dialogs, keyboard handling,
 * list sizing, date formatting and bitmap encoding. The doHttp methods build a body and, except
 * doHttpPostInternal, go through withRenewal, which swaps an old token for its renewed one, calls
 * call, and on a 401 renews the access token once through RefreshTokenAsynTask and repeats the
 * call. call also reports through two static fields: retcode gets the HTTP status, and when the
 * exchange throws, err gets a JSON errorMessage and the method returns null. These fields are
 * shared, so a caller has to read them right after its own call, before another tracked call
 * overwrites them.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * App-wide helpers: the calls to the server, dialogs, the keyboard, dates and images. After a call,
 * retcode holds the HTTP status; when no reply came at all the call returns null and err holds
 * {"errorMessage": reason}.
 */
public final class UtilApp {

	/**
	 * Callers such as GetData parse this as JSON after a null return, reading its errorMessage.
	 */
	public static String err = "{\"errorMessage\":\"\"}";
	/**
	 * -1 marks an exchange that threw; otherwise it is the status of the last tracked call.
	 */
	public static int retcode = -1;
	public static boolean isProduction = true;

	/**
	 * Applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT_MS = 30000;
	// Access tokens renewed through the refresh token: a caller still holding an old one gets the new one.
	private static final Map<String, String> renewedTokens = new HashMap<>();

	private UtilApp() {
	}

	static String doHttpPost(String url, List<? extends NameValuePair> params, String token) {
		return withRenewal("POST", url, formBody(params), "application/x-www-form-urlencoded; charset=UTF-8", token);
	}

	/**
	 * Bypasses withRenewal: the token is sent as given and a 401 is returned as it is.
	 */
	static String doHttpPostInternal(String url, List<? extends NameValuePair> params, String token) {
		return call("POST", url, formBody(params), "application/x-www-form-urlencoded; charset=UTF-8", token, true);
	}

	/**
	 * No body, so call sends neither output nor a Content-Type.
	 */
	static String doHttpGet(String url, String token) {
		return withRenewal("GET", url, null, null, token);
	}

	static String doHttpPostJsonInput(String url, String jsonBody, String token) {
		return withRenewal("POST", url, jsonBody, "application/json; charset=utf-8", token);
	}

	/** The call; on HTTP 401 the access token is renewed once with the refresh token and the call made again;
	 * a refused renewal leaves the call's own status and body. */
	private static String withRenewal(String method, String url, String body, String type, String token) {
		// Swapping an old token for its renewed one first means a screen still holding the token
		// it was started with does not get a 401 on every call.
		token = currentToken(token);
		String result = call(method, url, body, type, token, true);
		// Renewal is tried only for a reply with status 401 when both a token and a refresh token
		// are present; a null result (no reply) is returned unchanged.
		if (result != null && retcode == 401 && token != null && !token.isEmpty()
				&& RefreshTokenAsynTask.RefreshToken != null && !RefreshTokenAsynTask.RefreshToken.isEmpty()) {
			// The lock runs renewals one at a time and keeps renewedTokens consistent with
			// currentToken on other threads.
			synchronized (renewedTokens) {
				String before = RefreshTokenAsynTask.AccessToken;
				// Run on this thread: an execute() here would queue behind the task that is running.
				new RefreshTokenAsynTask().doInBackground(new Object[0]);
				String renewed = RefreshTokenAsynTask.AccessToken;
				// An empty or unchanged access token counts as a refused renewal; retcode is set
				// back to 401 so the caller sees the original status.
				if (renewed == null || renewed.isEmpty() || renewed.equals(before)) {
					retcode = 401;
					return result;
				}
				// Entries that mapped older tokens to the one just renewed are moved to the new
				// one, so after A was renewed to B and B to C, A resolves straight to C in one
				// lookup.
				for (Map.Entry<String, String> e : renewedTokens.entrySet()) {
					if (e.getValue().equals(token)) {
						e.setValue(renewed);
					}
				}
				renewedTokens.put(token, renewed);
				token = renewed;
			}
			// The repeat keeps whatever status and body it gets; a second 401 is not renewed
			// again.
			result = call(method, url, body, type, token, true);
		}
		return result;
	}

	/** The access token to use in place of one that has since been renewed (the token itself if not). */
	static String currentToken(String token) {
		synchronized (renewedTokens) {
			String renewed = token == null ? null : renewedTokens.get(token);
			return renewed == null ? token : renewed;
		}
	}

	/**
	 * Joins the pairs as name=value with &, each URL-encoded as UTF-8; a null value becomes empty,
	 * and a null or empty list gives an empty string. Example: (id, "a b") gives id=a+b.
	 */
	static String formBody(List<? extends NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				try {
					sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sb.toString();
	}

	/** One HTTP exchange; track false leaves err and retcode as they are (for calls made beside the screens' own). */
	static String call(String method, String url, String body, String type, String token, boolean track) {
		HttpURLConnection conn = null;
		try {
			// encodeUrl runs first, so a URL with spaces in its path or query still parses.
			conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			// No Authorization header is sent when the token is null or empty.
			if (token != null && !token.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			// Output is enabled and Content-Type set only when there is a body, so a GET stays
			// without one.
			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(bytes);
				}
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and up are read from the error stream, since getInputStream throws
			// for them; a null stream leaves the text empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = "";
			if (in != null) {
				try (InputStream stream = in) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					// Reads in 8 KB chunks until the end of the stream.
					for (int n; (n = stream.read(chunk)) > 0; ) {
						buf.write(chunk, 0, n);
					}
					text = buf.toString("UTF-8");
				}
			}
			// Only tracked calls set retcode; a reply with any status, 401 or 500 included,
			// returns its body and not null.
			if (track) {
				retcode = status;
			}
			return text;
		} catch (Exception e) {
			if (track) {
				retcode = -1;
				String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
				err = new JSONObject(java.util.Collections.singletonMap("errorMessage", reason)).toString();
			}
			return null;
		} finally {
			// Runs on both the success and the failure path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Percent-encodes the spaces and other characters that the callers put into URLs as they are. */
	private static String encodeUrl(String url) throws Exception {
		URL u = new URL(url);
		// The multi-argument URI constructor quotes characters that are illegal in each part, e.g.
		// a path "/a b" becomes "/a%20b"; the fragment is passed as null and so dropped.
		return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null).toASCIIString();
	}

	static void showPopupMsg(Context ctx, String msg) {
		// No dialog is shown for an activity that is already finishing.
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(ctx).setMessage(msg == null ? "" : msg)
				.setPositiveButton(ctx.getString(R.string.ok), null).show();
	}

	static ProgressDialog showProgressDialog(Context ctx, String title, String msg) {
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setTitle(title);
		pd.setMessage(msg);
		pd.setIndeterminate(true);
		// Not cancelable, so Back does not close it; the caller must dismiss it.
		pd.setCancelable(false);
		pd.show();
		return pd;
	}

	static void dismissProgressDialog(ProgressDialog pd) {
		try {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// The screen was closed while the call ran.
		}
	}

	static void showKeyboard(Context ctx) {
		// Only an activity's focused view can take the request; any other context does nothing.
		View focus = ctx instanceof Activity ? ((Activity) ctx).getCurrentFocus() : null;
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null && imm != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	static void hideKeyboard(Context ctx) {
		View focus = ctx instanceof Activity ? ((Activity) ctx).getCurrentFocus() : null;
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null && imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Touching anything but a text field hides the keyboard. */
	static void setupUI(View view, final Context ctx) {
		// Text fields are skipped so touching them can still raise the keyboard; returning false
		// lets the touch continue to the view's own handling.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(ctx);
					return false;
				}
			});
		}
		// Recurses into every child, so one call on a root view covers the whole tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setupUI(((ViewGroup) view).getChildAt(i), ctx);
			}
		}
	}

	/** Makes a list inside a scrolling screen as tall as all its rows. */
	static boolean setListViewHeightBasedOnItems(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return false;
		}
		int height = 0;
		// The height is left unspecified so that each row reports its natural height.
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: 5 rows of 40 px with a 1 px divider and no padding give
		// 200 + 4 = 204.
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
		return true;
	}

	static String timestamp2Date(long millis, String pattern) {
		// Uses the default locale and time zone; a new formatter on each call means no
		// SimpleDateFormat instance is shared between threads.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	static boolean isEmptyString(String s) {
		// Whitespace-only text and the word null, ignoring surrounding spaces, also count as
		// empty.
		return s == null || s.trim().isEmpty() || "null".equals(s.trim());
	}

	static boolean isCheckedAll(List<DataBusChecklistItem> items) {
		// A null or empty list counts as not all checked.
		if (items == null || items.isEmpty()) {
			return false;
		}
		for (DataBusChecklistItem item : items) {
			if (!item.getIsChecked()) {
				return false;
			}
		}
		return true;
	}

	static boolean isRemarksPhotos(List<DataBusChecklistItem> items) {
		if (items == null) {
			return false;
		}
		for (DataBusChecklistItem item : items) {
			// One item with a remark or either photo path is enough to return true.
			if (!isEmptyString(item.getRemark()) || item.getPicPath1() != null || item.getPicPath2() != null) {
				return true;
			}
		}
		return false;
	}

	static String encodeBitmapToBase64(Bitmap bm, Bitmap.CompressFormat format, int quality) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(format, quality, out);
		// NO_WRAP gives a single line with no newlines.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	static Bitmap decodeBase64Bitmap(String b64) {
		try {
			// A string that is not valid Base64 gives null instead of an exception; bytes that are
			// not an image also come back as null from decodeByteArray.
			byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The camera's file, scaled down so that its longer side is at most 1280 pixels. */
	static Bitmap getImage(String filePath) {
		if (filePath == null || !new java.io.File(filePath).exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the size, without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bounds);
		int sample = 1;
		// Doubles the sample until the longer side fits: a 4000x3000 photo gives 4000, 2000, then
		// 1000 ≤ 1280, so sample 4 and a 1000x750 bitmap.
		while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1280) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, options);
	}

	static byte[] bitmapToByte(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at full quality; any transparency is lost.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
