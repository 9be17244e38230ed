/*
 * Shows the home screen once the launching intent passes the passalong check: the welcome name,
 * the unread-mail icon, the drawer and a list of duty shifts. GetShifts fetches the roster in the
 * background and refills the shared mShifts list that AdapterShift displays. An idle timer, posted
 * in init and reposted by onUserInteraction, ends the session through idleLogoutTask. The mail
 * icon refreshes on the BROADCASTMESSAGE local broadcast only between onResume and onPause. Logout
 * and password-change results lead back to the login screen.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen every other one returns to after login: the captain's name and duty roster, the mail
 * icon, the drawer, and the daily bus checklist.
 */
public class ActivityHome extends Activity {

	private Context mContext;
	/**
	 * Session values read from the launching intent; the listeners and tasks below read them, and
	 * it stays null when the passalong check fails.
	 */
	private DataPassAlong mPa;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * The one list the shift adapter shows; GetShifts refills this same instance rather than
	 * replacing it, so the adapter built in init keeps seeing the data.
	 */
	private final ArrayList<DataShift> mShifts = new ArrayList<>();
	private AdapterShift mShiftAdapter;

	/**
	 * Time of the last idle-timer reset, not of the last touch; onUserInteraction moves it only
	 * when it reposts the timer.
	 */
	private long lastInteractionMillis = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Ends the session: it clears the login flag and opens login with NEW_TASK and CLEAR_TASK, so
	 * the whole back stack, this screen included, is discarded.
	 */
	private final Runnable idleLogoutTask = new Runnable() {
		@Override
		public void run() {
			ActivityLogin.isLoggedin = false;
			Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		mContext = this;

		// Only an intent carrying the app's passalong value is accepted; any other caller finishes
		// here without init, so no view is wired and the idle timer is never posted.
		Intent intent = getIntent();
		String code = intent.getStringExtra("PASSALONG");
		if (!code.equals(getString(R.string.passalong))) {
			finish();
		} else {
			mPa = new DataPassAlong();
			mPa.code = code;
			mPa.token = intent.getStringExtra("TOKEN");
			mPa.userid = intent.getStringExtra("USERID");
			mPa.username = intent.getStringExtra("USERNAME");
			init();
		}
	}

	private void init() {
		((TextView) findViewById(R.id.tv_username)).setText(getString(R.string.home_welcome, mPa.username));

		final ImageView iv_message = (ImageView) findViewById(R.id.iv_mail);
		// The unread count is fetched once here; later changes arrive only through onNotice while
		// the screen is resumed.
		UtilMsg.setMsgImage(iv_message, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		iv_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View target) {
				startActivity(UtilDrawer.withSession(new Intent(mContext, ActivityMessageList.class), mPa));
				overridePendingTransition(0, 0);
				// Home finishes as the message list opens, so this instance is not left on the
				// back stack.
				finish();
			}
		});

		findViewById(R.id.tv_buscheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result without finishing home, so home stays underneath;
				// onActivityResult acts only on the logout and password codes.
				startActivityForResult(UtilDrawer.withSession(new Intent(mContext, ActivityBusCheck.class), mPa), ActivityConstants.ACTIVITY_BUSCHECK);
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The drawer is built for index 0, the same index passed to processDrawerAction below.
		mDrawerList.setAdapter(new AdapterDrawer(ActivityHome.this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 0), 0));
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				mDrawerLayout.closeDrawer(mDrawerList);
				// Row 12 opens the logout screen for a result; every other row goes to UtilDrawer
				// with this screen's index 0 and false.
				if (arg2 == 12)
					dologout();
				else
					UtilDrawer.processDrawerAction(mContext, arg2, 0, mPa, false);
			}
		});
		findViewById(R.id.iv_drawer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// The adapter must exist before GetShifts runs, because onPostExecute calls
		// notifyDataSetChanged on it.
		mShiftAdapter = new AdapterShift(mContext, mShifts);
		((ListView) findViewById(R.id.lv_content)).setAdapter(mShiftAdapter);
		new GetShifts().execute(mPa.userid, mPa.token);

		handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT); // logout after 8 mins idle
	}

	/** The captain's duty roster from the server; the first row of each date shows the date. */
	class GetShifts extends AsyncTask<String, Void, ArrayList<DataShift>> {
		@Override
		protected ArrayList<DataShift> doInBackground(String... params) {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// params[0] is sent as buscaptainid, and params[1] is the token passed to doHttpPost.
			nameValuePairs.add(new BasicNameValuePair("buscaptainid", params[0]));
			String strJson = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_shift_list), nameValuePairs, params[1]);
			ArrayList<DataShift> shifts = new ArrayList<>();
			// Any failure, including a null or malformed reply, is caught here; rows parsed before
			// it are still returned, and an early failure yields an empty list.
			try {
				JSONArray data = new JSONObject(strJson).getJSONArray("data");
				long lastDate = -1;
				for (int i = 0; i < data.length(); i++) {
					JSONObject o = data.getJSONObject(i);
					DataShift shift = new DataShift();
					// Seconds to milliseconds: 86400 becomes 86400000.
					shift.date = o.getLong("DateInUnixFormat") * 1000;
					// ShiftDesc is required, so a missing key throws and ends parsing; the opt
					// fields fall back to an empty string.
					shift.shiftdesc = o.getString("ShiftDesc");
					shift.startTime = o.optString("StartTime");
					shift.endTime = o.optString("EndTime");
					shift.depot = o.optString("Depot");
					shift.busnum = o.optString("BusNumber");
					shift.registrationnumber = o.optString("RegistrationNumber");
					shift.to = o.optString("Destination");
					shift.type = o.optString("Type");
					shift.routedirection = o.optString("RouteDirection");
					// The date shows only when it differs from the previous row, so rows must
					// arrive grouped by date: dates A, A, B give showdate true, false, true.
					shift.showdate = shift.date != lastDate;
					lastDate = shift.date;
					shifts.add(shift);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return shifts;
		}

		@Override
		protected void onPostExecute(ArrayList<DataShift> result) {
			// Clear and add on the shared list, then notify, so the adapter redraws from the new
			// rows.
			mShifts.clear();
			mShifts.addAll(result);
			mShiftAdapter.notifyDataSetChanged();
			// The no-data text also shows when the request or parsing failed early, since both end
			// in an empty list.
			findViewById(R.id.tv_nodata).setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Re-queries the unread count whenever a BROADCASTMESSAGE local broadcast arrives while the
	 * screen is resumed.
	 */
	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UtilMsg.setMsgImage((ImageView) findViewById(R.id.iv_mail), UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so every registration is paired and no
		// refresh runs while another screen is in front.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending task stops a finished screen from opening the login screen later.
		handler.removeCallbacks(idleLogoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long now = System.currentTimeMillis();
		// The timer is reposted only when more than APP_iNACTIVITY_BUFFER has passed since the
		// last reset; touches inside that window keep the old deadline, so logout can come up to
		// one buffer earlier than the timeout after the final touch.
		if (now - lastInteractionMillis > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionMillis = now;
			handler.removeCallbacks(idleLogoutTask);
			handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	private void dologout() {
		// Only RESULT_OK from ActivityLogout, handled in onActivityResult, ends the session.
		startActivityForResult(new Intent(mContext, ActivityLogout.class), UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logout (10000) and a changed password (1000) both lead back to the login screen.
		if ((requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) && resultCode == RESULT_OK) {
			// The login flag is cleared before the login screen starts, and home finishes so Back
			// cannot return to it.
			ActivityLogin.isLoggedin = false;
			startActivity(new Intent(mContext, ActivityLogin.class));
			overridePendingTransition(0, 0);
			finish();
		}
	}
}
