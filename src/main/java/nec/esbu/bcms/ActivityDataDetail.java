/*
 * Shows one leave, uniform or commendation request passed in through intent extras, and lets a
 * pending leave or uniform request be cancelled by a background HTTP POST. onCreate checks the
 * PASSALONG extra against a string resource and finishes on a mismatch; otherwise it builds a
 * DataPassAlong from the extras, and init renders the DataRequest parcelable and wires the home,
 * mail, back and drawer navigation. Those navigations forward the same four session extras. A
 * Handler-posted runnable forces a return to login after inactivity and is re-armed from
 * onUserInteraction, while a local broadcast receiver refreshes the mail icon only between
 * onResume and onPause. Three AsyncTask inner classes do the network work and report back on the
 * UI thread.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDataDetail extends Activity {

	private static final String TAG = "ActivityDataDetail";

	private Context mContext;
	/**
	 * Session data built in onCreate and read by every click handler, AsyncTask and the broadcast
	 * receiver; it stays null when onCreate finishes early on a code mismatch.
	 */
	private DataPassAlong mPa;
	/**
	 * Request type from the REQUESTTYPE extra, or -1 if absent; it picks the title, the layout
	 * changes, the back target, the drawer role and which cancel task runs.
	 */
	private int mType;

	/**
	 * Time of the last timeout reset, used by onUserInteraction to throttle how often the timeout
	 * is re-posted.
	 */
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Clears the static login flag and opens the login screen with CLEAR_TASK and NEW_TASK, so the
	 * whole back stack is dropped rather than only this screen.
	 */
	private final Runnable sessionTimeoutTask = new Runnable() {
		@Override
		public void run() {
			ActivityLogin.isLoggedin = false;
			Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_detail);

		mContext = this;
		Intent intent = getIntent();
		String passalong = intent.getStringExtra("PASSALONG");

		// On a mismatch the activity finishes without calling init, so no views are filled, no
		// listeners are set and the timeout is never posted.
		if (!passalong.equals(getString(R.string.passalong))) {
			finish();
		} else {
			mPa = new DataPassAlong();
			mPa.code = passalong;
			mPa.token = intent.getStringExtra("TOKEN");
			mPa.userid = intent.getStringExtra("USERID");
			mPa.username = intent.getStringExtra("USERNAME");
			init(intent);
		}
	}

	private void init(Intent intent) {

		// -1 is the sentinel for a missing extra; in that case tv_time keeps whatever text the
		// layout gives it.
		long timestamp = intent.getLongExtra("REQUESTTIME", -1);
		if (timestamp != -1) {
			((TextView) findViewById(R.id.tv_time)).setText(UtilApp.timestamp2Date(timestamp, "HH:mm / d MMMM yyyy"));
		}

		String subject = intent.getStringExtra("REQUESTTITLE");
		((TextView) findViewById(R.id.tv_subject)).setText(subject);

		TextView topbartitle = (TextView) findViewById(R.id.tv_topbartitle);

		// Most fields below come from this parcelable rather than from separate extras.
		DataRequest dr = intent.getParcelableExtra("DATAREQUEST");

		((TextView) findViewById(R.id.tv_type)).setText(dr.typedesc);

		// A from value of -1 means there is no start date, so the whole row is hidden instead of
		// formatting -1 as a date.
		if (dr.from == -1) {
			((LinearLayout) findViewById(R.id.ll_from)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.tv_from)).setText(UtilApp.timestamp2Date(dr.from, "dd/MM/yyyy"));
		}

		// The description is trimmed first, so a whitespace-only value such as "  " also hides the
		// row.
		if ("".equals(dr.desc.trim())) {
			((LinearLayout) findViewById(R.id.ll_desc)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.tv_desc)).setText(dr.desc);
		}

		// A status outside the four constants leaves this as an empty string, so tv_status shows
		// nothing.
		String status = "";
		switch (dr.status) {
			case UtilConst.STATUS_PENDING:
				status = getString(R.string.pendingapproval);
				break;
			case UtilConst.STATUS_APPROVED:
				status = getString(R.string.approved);
				break;
			case UtilConst.STATUS_REJECTED:
				status = getString(R.string.rejected);
				break;
			case UtilConst.STATUS_CANCELLED:
				status = getString(R.string.cancelled);
				break;
		}
		((TextView) findViewById(R.id.tv_status)).setText(status);

		// Remarks and the decision date appear only for approved or rejected requests; approved
		// keeps the layout's label text, and only a rejection swaps the label to rejectedoncol.
		if (dr.status == UtilConst.STATUS_APPROVED || dr.status == UtilConst.STATUS_REJECTED) {
			LinearLayout ll_remarks = (LinearLayout) findViewById(R.id.ll_remarks);
			if ("".equals(dr.comments.trim())) {
				ll_remarks.setVisibility(View.GONE);
			} else {
				ll_remarks.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_remarks)).setText(dr.comments);
			}

			((TextView) findViewById(R.id.tv_approvedrejdate))
					.setText(UtilApp.timestamp2Date(dr.approvedrejdate, "dd/MM/yyyy HH:mm:ss"));
			((LinearLayout) findViewById(R.id.ll_approvedrejdate)).setVisibility(View.VISIBLE);
			if (dr.status == UtilConst.STATUS_REJECTED) {
				((TextView) findViewById(R.id.tv_approvedrejdatelbl)).setText(getString(R.string.rejectedoncol));
			}
		}

		// mType is read here, but the cancel dialog reads it only when Yes is tapped, so the
		// switch there sees this value.
		mType = intent.getIntExtra("REQUESTTYPE", -1);

		if (dr.status == UtilConst.STATUS_PENDING) {

			// Copied into a final local so the anonymous listener can capture it.
			final int reqid = dr.id;
			TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
			tv_cancel.setVisibility(View.VISIBLE);
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setMessage(getString(R.string.reallycancelreqqn));
					alert.setNegativeButton(getString(R.string.nocap), null);
					alert.setPositiveButton(getString(R.string.yescap), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Argument order is user id, token, request id, matching arg0[0],
							// arg0[1] and arg0[2] in both tasks; a pending commendation or unknown
							// type does nothing when Yes is tapped.
							switch (mType) {
								case UtilConst.REQ_TYPE_LEAVE:
									new CancelLeave().execute(mPa.userid, mPa.token, String.valueOf(reqid));
									break;
								case UtilConst.REQ_TYPE_UNIFORM:
									new CancelUniform().execute(mPa.userid, mPa.token, String.valueOf(reqid));
									break;
								default:
									break;
							}
						}
					});
					alert.show();
				}
			});
		}

		switch (mType) {
			case UtilConst.REQ_TYPE_LEAVE:
				Log.v(TAG, "REQUEST TYPE LEAVE");
				topbartitle.setText(getString(R.string.leavecap));
				((TextView) findViewById(R.id.tv_to)).setText(UtilApp.timestamp2Date(dr.to, "dd/MM/yyyy"));
				break;
			// A uniform request reuses the from row as the collection date, hides the to row,
			// shows item number and quantity, and relabels the type and description rows.
			case UtilConst.REQ_TYPE_UNIFORM:
				Log.v(TAG, "REQUEST TYPE UNIFORM");
				topbartitle.setText(getString(R.string.uniformcap));

				((TextView) findViewById(R.id.tv_from_lbl)).setText(getString(R.string.collectcol));

				LinearLayout ll_to = (LinearLayout) findViewById(R.id.ll_to);
				ll_to.setVisibility(View.GONE);

				((TextView) findViewById(R.id.tv_materialnum)).setText(dr.itemnumber);
				((LinearLayout) findViewById(R.id.ll_materialnum)).setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.tv_qty)).setText(String.valueOf(dr.qty));
				((LinearLayout) findViewById(R.id.ll_qty)).setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.tv_typelbl)).setText(getString(R.string.desccol));
				((TextView) findViewById(R.id.tv_desclbl)).setText(getString(R.string.reasoncol));

				break;
			case UtilConst.REQ_TYPE_COMMENDATION:
				Log.v(TAG, "REQUEST TYPE COMMENDATION");
				topbartitle.setText(getString(R.string.commendationscap));
				break;
		}

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityHome.class);
				intent.putExtra("PASSALONG", mPa.code);
				intent.putExtra("USERID", mPa.userid);
				intent.putExtra("USERNAME", mPa.username);
				intent.putExtra("TOKEN", mPa.token);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		ImageView iv_mail = (ImageView) findViewById(R.id.iv_mail);
		// The unread count is requested from the base URL plus the message path with the user id
		// and token, and its result sets the mail icon image.
		UtilMsg.setMsgImage(iv_mail, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		iv_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityMessageList.class);
				intent.putExtra("PASSALONG", mPa.code);
				intent.putExtra("USERID", mPa.userid);
				intent.putExtra("USERNAME", mPa.username);
				intent.putExtra("TOKEN", mPa.token);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = null;

				// An unknown type leaves intent null, so tapping back does nothing and the screen
				// stays open.
				switch (mType) {
					case UtilConst.REQ_TYPE_LEAVE:
						intent = new Intent(mContext, ActivityReqLeaveList.class);
						break;
					case UtilConst.REQ_TYPE_UNIFORM:
						intent = new Intent(mContext, ActivityReqUniformList.class);
						break;
					case UtilConst.REQ_TYPE_COMMENDATION:
						intent = new Intent(mContext, ActivityReviewCommendationList.class);
						break;
				}

				if (intent != null) {
					intent.putExtra("PASSALONG", mPa.code);
					intent.putExtra("USERID", mPa.userid);
					intent.putExtra("USERNAME", mPa.username);
					intent.putExtra("TOKEN", mPa.token);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);

		//set adapter based on role
		switch (mType) {
			case UtilConst.REQ_TYPE_LEAVE:
			case UtilConst.REQ_TYPE_UNIFORM:
				// Leave and uniform share drawer role 4 and commendation uses 1000, with 0
				// otherwise; the same number is passed to both getDrawerItems and the adapter so
				// items and rendering agree.
				mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 4), 4);
				break;
			case UtilConst.REQ_TYPE_COMMENDATION:
				mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 1000), 1000);
				break;
			default:
				mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 0), 0);
				break;
		}
		mDrawerList.setAdapter(mDrawerAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		ImageView menu = (ImageView) findViewById(R.id.iv_drawer);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// Only leave requests fetch an attached picture, keyed by the request id; the session
		// timeout is armed right after.
		if (mType == UtilConst.REQ_TYPE_LEAVE) new GetMcPicture().execute(dr.id); //MC picture

		//initialise session timeout handler
		handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in the foreground and paired with the unregister in onPause, so
		// the receiver never touches views while paused.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops the timeout from launching the login screen after
		// this activity is gone.
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}

	//reset timeout counter if user interaction detected
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// The timeout is re-posted only if more than the buffer has passed since the last reset,
		// so a burst of touches inside the buffer leaves the pending timeout as it is; the
		// countdown then runs from the last reset, not the last touch.
		long interval = UtilConst.APP_iNACTIVITY_BUFFER;
		long now = System.currentTimeMillis();
		if (now - lastInteractionTime > interval) {
			lastInteractionTime = now;
			handler.removeCallbacks(sessionTimeoutTask);
			handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	@Override
	public void onBackPressed() {

		Intent intent = null;

		// Mirrors the back icon's routing; for an unknown type the system default is not called,
		// so back does nothing.
		switch (mType) {
			case UtilConst.REQ_TYPE_LEAVE:
				intent = new Intent(mContext, ActivityReqLeaveList.class);
				break;
			case UtilConst.REQ_TYPE_UNIFORM:
				intent = new Intent(mContext, ActivityReqUniformList.class);
				break;
			case UtilConst.REQ_TYPE_COMMENDATION:
				intent = new Intent(mContext, ActivityReviewCommendationList.class);
				break;
		}

		if (intent != null) {
			intent.putExtra("PASSALONG", mPa.code);
			intent.putExtra("USERID", mPa.userid);
			intent.putExtra("USERNAME", mPa.username);
			intent.putExtra("TOKEN", mPa.token);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * Routes drawer taps; the logout entry is handled here, everything else goes to UtilDrawer
	 * with the role number chosen in init.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 12 is treated as the logout entry regardless of role.
			if (position == 12) {
				dologout();
			} else {
				switch (mType) {
					case UtilConst.REQ_TYPE_LEAVE:
					case UtilConst.REQ_TYPE_UNIFORM:
						mDrawerLayout.closeDrawer(mDrawerList);
						UtilDrawer.processDrawerAction(mContext, position, 4, mPa, true);
						break;
					case UtilConst.REQ_TYPE_COMMENDATION:
						mDrawerLayout.closeDrawer(mDrawerList);
						UtilDrawer.processDrawerAction(mContext, position, 1000, mPa, true);
						break;
					default:
						// The default branch neither closes the drawer nor passes true, unlike the
						// known request types.
						UtilDrawer.processDrawerAction(mContext, position, 0, mPa, false);
						break;
				}
			}
		}
	}

	private void dologout() {
		Intent intent1 = new Intent(mContext, ActivityLogout.class);
		// The outcome comes back through onActivityResult under the same request code.
		startActivityForResult(intent1, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the logout screen leads to login; any other result leaves this
		// screen as it was.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
			if (resultCode == RESULT_OK) {
				Intent intent2 = new Intent(mContext, ActivityLogin.class);
				startActivity(intent2);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}

	/**
	 * Assigned in init and used by the drawer listener and menu icon; they stay null if init never
	 * runs.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;

	/**
	 * Any local BROADCASTMESSAGE triggers a fresh unread-count request and a new mail icon.
	 */
	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ImageView iv_mail = (ImageView) findViewById(R.id.iv_mail);
			UtilMsg.setMsgImage(iv_mail, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		}
	};


	/**
	 * Posts a uniform cancel; the token is passed to doHttpPost separately rather than as a form
	 * parameter, and onPostExecute gets true only when the server reports success.
	 */
	private class CancelUniform extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(String... arg0) {

			boolean result = false;

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("buscaptainid", arg0[0]));
			params.add(new BasicNameValuePair("Id", arg0[2]));

			// The endpoint is the base URL resource joined with the uniform cancel path.
			String rsp = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_uniform_cancel), params, arg0[1]);

			// On a null response the error text is read from UtilApp.err as JSON; if that text is
			// not JSON, err becomes the parse exception's message instead.
			if (rsp == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jsonObj = new JSONObject(UtilApp.err);
					err = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");
				try {
					JSONObject jsonObj = new JSONObject(rsp);

					// A missing success key throws and is caught below, so err then holds the JSON
					// exception message and the result stays false.
					if (jsonObj.getBoolean("success")) {
						Log.v(TAG, "success is true");
						result = true;
					} else {
						Log.v(TAG, "success is false, error occured");
						err = jsonObj.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			UtilApp.dismissProgressDialog(pd);
			// After the user confirms, the screen is replaced by the uniform list with the session
			// extras.
			if (aBoolean) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(getString(R.string.uniformcancelled));
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(mContext, ActivityReqUniformList.class);
						intent.putExtra("PASSALONG", mPa.code);
						intent.putExtra("USERID", mPa.userid);
						intent.putExtra("USERNAME", mPa.username);
						intent.putExtra("TOKEN", mPa.token);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				});
				alert.show();
			} else {
				// err is appended after the fixed message; it can be null if no error text was
				// set.
				UtilApp.showPopupMsg(mContext, getString(R.string.err_cancel_uniform) + " - " + err);
			}
		}
	}

	/**
	 * Same flow as CancelUniform but for the leave cancel endpoint with a leaveapplicationid
	 * parameter, and success returns to the leave list.
	 */
	private class CancelLeave extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(String... arg0) {

			boolean result = false;

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("buscaptainid", arg0[0]));
			params.add(new BasicNameValuePair("leaveapplicationid", arg0[2]));

			String rsp = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_leave_cancel), params, arg0[1]);

			if (rsp == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jsonObj = new JSONObject(UtilApp.err);
					err = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");
				try {
					JSONObject jsonObj = new JSONObject(rsp);

					if (jsonObj.getBoolean("success")) {
						Log.v(TAG, "success is true");
						result = true;
					} else {
						Log.v(TAG, "success is false, error occured");
						err = jsonObj.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			UtilApp.dismissProgressDialog(pd);
			if (aBoolean) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(getString(R.string.leavecancelled));
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(mContext, ActivityReqLeaveList.class);
						intent.putExtra("PASSALONG", mPa.code);
						intent.putExtra("USERID", mPa.userid);
						intent.putExtra("USERNAME", mPa.username);
						intent.putExtra("TOKEN", mPa.token);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				});
				alert.show();
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_cancel_leave) + " - " + err);
			}
		}
	}

	/**
	 * Fetches the leave's attached picture; the result is null on any error, an empty string when
	 * there is no image, and otherwise the encoded image text.
	 */
	private class GetMcPicture extends AsyncTask<Integer, Void, String> {

		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected String doInBackground(Integer... arg0) {

			String content = null;

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("LeaveID", String.valueOf(arg0[0])));

			// Unlike the cancel tasks, the token is read from mPa rather than passed as an
			// argument.
			String rsp = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_leave_pic_get), params, mPa.token);

			if (rsp == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jsonObj = new JSONObject(UtilApp.err);
					err = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");
				try {
					JSONObject jsonObj = new JSONObject(rsp);

					if (jsonObj.getBoolean("success")) {
						Log.v(TAG, "success is true");

						// Success with null data still counts as a failure: err takes the server
						// message, or a generic no-info string when that is empty, and content
						// stays null so the popup shows.
						if (jsonObj.isNull("data")) {
							Log.v(TAG, "data is null");
							if (!"".equals(jsonObj.getString("errorMessage"))) {
								err = jsonObj.getString("errorMessage");
							}
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							Log.v(TAG, "data is not null");
							JSONArray jary = jsonObj.getJSONArray("data");

							// Only the first array element is used; an empty array throws a
							// JSONException, which sets err and leaves content null.
							JSONObject pic = jary.getJSONObject(0);

							// A null image field yields an empty string, meaning no picture and no
							// error.
							if (!pic.isNull("Image64BitString")) {
								content = pic.getString("Image64BitString");
							} else {
								content = "";
							}
						}
					} else {
						Log.v(TAG, "success is false, error occured");
						err = jsonObj.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}

			return content;
		}

		@Override
		protected void onPostExecute(String s) {
			UtilApp.dismissProgressDialog(pd);
			// Three outcomes: null shows an error popup, an empty string does nothing, and any
			// other value is decoded into the picture panel.
			if (s != null) {
				if (!"".equals(s)) {
					RelativeLayout rl_pic = (RelativeLayout) findViewById(R.id.rl_pic);
					rl_pic.setVisibility(View.VISIBLE);
					// The string is decoded as Base64 into a Bitmap before being shown in iv_pic.
					Bitmap bm = UtilApp.decodeBase64Bitmap(s);
					ImageView iv_pic = (ImageView) findViewById(R.id.iv_pic);
					iv_pic.setImageBitmap(bm);
				}
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
		}
	}

}
