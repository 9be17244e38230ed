/*
 * Shows the logged-in user's driving performance for one year and month: six fixed event
 * categories, each with an occurrence count and a score, plus an overall rating text and icon.
 * onCreate checks a pass-along code and the year/month extras, and only then does init wire the
 * header buttons, the drawer and the list adapter, start GetData and arm an inactivity logout
 * timer. GetData first fetches event types (description to type code), then the monthly summary,
 * and onPostExecute builds six default rows and overwrites the ones whose type code matches a
 * returned entry. The session values in mPa are re-sent as extras on every screen change, and user
 * interaction re-arms the logout timer no more often than a buffer interval allows.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPerformance extends Activity {
	/**
	 * Session values copied from the launch intent; set only when validation passes, so every
	 * listener that reads it depends on onCreate having reached init.
	 */
	private DataPassAlong mPa;
	private Context mContext;
	private AdapterPerformance mDisplayAdapter;
	private AdapterDrawer mDrawerAdapter;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Taken from extras with -1 as the "missing" default; GetData sends both as strings to the
	 * summary request.
	 */
	private int mYear, mMonth;

	private final static String TAG = "ActivityPerformance";

	/**
	 * Created while the activity is constructed, so logoutRunnable is posted to and runs on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs once when APP_iNACTIVITY_TIMEOUT passes with no reschedule; CLEAR_TASK together with
	 * NEW_TASK drops this task's back stack before login opens.
	 */
	private final Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			/* session timed out: log out and return to login */
			ActivityLogin.isLoggedin = false;
			final Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Starts at construction time and is used only to throttle rescheduling in onUserInteraction.
	 */
	private long lastInteractionTime = System.currentTimeMillis();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_performance);
		mContext = this;

		final Intent intent = getIntent();
		final String passCode = intent.getStringExtra("PASSALONG");
		// A missing extra also fails here, since equals(null) is false, and the activity ends
		// before any view is wired.
		if (!getString(R.string.passalong).equals(passCode)) {
			finish();
		} else {
			mYear = intent.getIntExtra("PERFORMANCEYEAR", -1);
			mMonth = intent.getIntExtra("PERFORMANCEMONTH", -1);
			// Both extras must be present; if either is -1 the activity finishes without calling
			// init.
			if (mYear != -1 && mMonth != -1) {
				/* get the passed along data */
				mPa = new DataPassAlong();
				mPa.code = passCode;
				mPa.token = intent.getStringExtra("TOKEN");
				mPa.userid = intent.getStringExtra("USERID");
				mPa.username = intent.getStringExtra("USERNAME");

				/* set up all elements */
				init();
			} else {
				finish();
			}
		}
	}

	private void init() {
		final ImageView ivTop = (ImageView) findViewById(R.id.iv_home);
		ivTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(mContext, ActivityHome.class);
				// The same four extras are passed on every screen change;
				// overridePendingTransition(0, 0) turns off the animation and finish keeps this
				// screen off the back stack.
				intent.putExtra("PASSALONG", mPa.code);
				intent.putExtra("USERID", mPa.userid);
				intent.putExtra("USERNAME", mPa.username);
				intent.putExtra("TOKEN", mPa.token);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});


		final ImageView iv_mail = (ImageView)findViewById(R.id.iv_mail);
		// The mail icon reflects the unread count fetched from the message URL with the user id
		// and token; onNotice repeats this same call when a broadcast arrives.
		UtilMsg.setMsgImage(iv_mail, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		iv_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(mContext, ActivityMessageList.class);
				intent.putExtra("PASSALONG", mPa.code);
				intent.putExtra("USERID", mPa.userid);
				intent.putExtra("USERNAME", mPa.username);
				intent.putExtra("TOKEN", mPa.token);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		/* set performance list adapter */
		final ArrayList<DataTelematicsSummary> displayDataInit = new ArrayList<DataTelematicsSummary>();
		// The adapter starts with an empty list; onPostExecute fills its dispdata in place and
		// then notifies it.
		mDisplayAdapter = new AdapterPerformance(mContext, displayDataInit, mPa,
			mYear, mMonth);
		final ListView lv_content = (ListView) findViewById(R.id.lv_content);
		lv_content.setAdapter(mDisplayAdapter);

		/* set drawer adapter */
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The same value 6 is also passed to processDrawerAction below, so keep these in step.
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem,
			UtilDrawer.getDrawerItems(mContext, 6), 6);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		final ImageView ivDrawer = (ImageView) findViewById(R.id.iv_drawer);
		ivDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}

		});

		/* add date to performance title */
		final CustomTextViewBrandonMedium tvPerf = (CustomTextViewBrandonMedium)findViewById(R.id.tv_rating);
		// The raw ints are appended, so a single-digit month shows with no zero padding.
		tvPerf.setText(tvPerf.getText() + " ( " + mYear + "-" + mMonth + " )");
		
		/* populate default list view */
		new GetData().execute(mPa.userid, mPa.token);

		// Armed once here; after this only onUserInteraction moves it.
		handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* register new msg broadcast receiver */
		LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		/* unregister new msg broadcast receiver */
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
	}

	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final ImageView iv_mail = (ImageView)findViewById(R.id.iv_mail);
			UtilMsg.setMsgImage(iv_mail, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		}
	};

	@Override
	protected void onDestroy() {
		// Without this the pending runnable could still fire and start login after the activity is
		// gone.
		handler.removeCallbacks(logoutRunnable);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		final long currentTime = System.currentTimeMillis();

		// A tap within the buffer of the last reset leaves the timer as it was, so the timeout
		// counts from the last reset and not from the latest tap.
		if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionTime = currentTime;
			handler.removeCallbacks(logoutRunnable);
			handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the month chooser with the session extras, not to whatever screen came
		// before.
		final Intent intent = new Intent(mContext, ActivityPerformanceChoose.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	private class DrawerItemClickListener implements
		ListView.OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			/* logout handle: show logout confirm activity */
			if (position == 12) {
				dologout();
			} else {

				UtilDrawer.processDrawerAction(mContext, position, 6, mPa ,false);
			}
		}
	}

	private void dologout() {
		final Intent intent = new Intent(mContext, ActivityLogout.class);
		// The answer comes back in onActivityResult under REQUEST_TYPE_LOGOUT.
		startActivityForResult(intent, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode, final Intent data) {
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
			// Any result other than RESULT_OK, such as a cancel, leaves the user on this screen;
			// unlike logoutRunnable, no task-clearing flags are set here.
			if (resultCode == RESULT_OK) {
				/* logout confirmed, return to login */
				final Intent intent = new Intent(mContext, ActivityLogin.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}

	/**
	 * Makes two posts in a row from one background call; err is shared, so any failure sets it,
	 * and the second request still runs after a first failure and may overwrite that error.
	 */
	private class GetData extends
		AsyncTask<String, Void, ArrayList<DataTelematicsSummary>> {
		ProgressDialog pd;
		String err = null;
		/**
		 * Maps event description text to the server's type code; filled by the first request and
		 * used in onPostExecute to place summary entries into fixed rows, with a later duplicate
		 * description overwriting the earlier one.
		 */
		private Dictionary<String, String> _eventTypes = new Hashtable<String, String>();
		/**
		 * Assigned only when the summary request succeeds with non-null data, which is also the
		 * only path that leaves err null.
		 */
		private String performanceStr;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected ArrayList<DataTelematicsSummary> doInBackground(
			final String... params) {

			/* first get event types */
			String result = UtilApp.doHttpPost(getString(R.string.url_base)
				+ getString(R.string.url_telematics_eventtypes), null, "");

			// A null result means the post failed; the error text is read from UtilApp.err as
			// JSON, and if that does not parse, the exception message is used instead.
			if (result == null) {
				/* request failed, decode err message */
				Log.v(TAG, "get return null");

				try {
					err = (new JSONObject(UtilApp.err))
						.getString("errorMessage");
				} catch (final JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}

			} else {
				Log.v(TAG, "get return non null");

				/* parse result */
				try {
					final JSONObject obj = new JSONObject(result);
					if (obj.getBoolean("success")) {
						Log.v(TAG, "success is true");

						/* is data null? */
						if (obj.isNull("data")) {
							Log.v(TAG, "data is null");

							/* yup, get the err msg */
							if (!"".equals(obj.getString("errorMessage"))) {
								err = obj.getString("errorMessage");
							}
							// Ensures err is non-empty so onPostExecute treats the result as a
							// failure.
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							Log.v(TAG, "data is not null");
							/* extract respond data */
							final JSONArray data = obj.getJSONArray("data");

							/* loop through the returned data */
							for (int i = 0; i < data.length(); i++) {
								final JSONObject jobj = data.getJSONObject(i);

								_eventTypes.put(jobj.getString("EventDesc"), jobj.getString("EventType"));
							}
						}
					} else {
						/* success is false, retrieve error message to show */
						Log.v(TAG, "success is false, error occured");
						err = obj.getString("errorMessage");
					}

				} catch (final JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}

			/* second get performance value */
			final ArrayList<DataTelematicsSummary> summary = new ArrayList<DataTelematicsSummary>();
			final ArrayList<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("buscaptainid", params[0]));
			kvp.add(new BasicNameValuePair("datayear", String.valueOf(mYear)));
			kvp.add(new BasicNameValuePair("datamonth", String.valueOf(mMonth)));

			// Sent with the token as params[1], unlike the event-type request.
			result = UtilApp.doHttpPost(getString(R.string.url_base)
				+ getString(R.string.url_telematics_summary), kvp, params[1]);

			if (result == null) {
				/* request failed, decode err message */
				Log.v(TAG, "get return null");

				try {
					err = (new JSONObject(UtilApp.err))
						.getString("errorMessage");
				} catch (final JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}

			} else {
				Log.v(TAG, "get return non null");
				
				/* parse result */
				try {
					final JSONObject obj = new JSONObject(result);
					if (obj.getBoolean("success")) {
						Log.v(TAG, "success is true");

						/* is data null? */
						if (obj.isNull("data")) {
							Log.v(TAG, "data is null");
							
							/* yup, get the err msg */
							if (!"".equals(obj.getString("errorMessage"))) {
								err = obj.getString("errorMessage");
							}
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							Log.v(TAG, "data is not null");
							/* extract respond data */
							final JSONArray data = obj.getJSONArray("data");
							// Read before the loop, so if the key is missing the catch sets err
							// and no entries are added.
							performanceStr = obj.getString("Performance");

							/* loop through the returned data */
							for (int i = 0; i < data.length(); i++) {
								final JSONObject jobj = data.getJSONObject(i);

								final DataTelematicsSummary asing = new DataTelematicsSummary();
								asing.type = jobj.getString("Type");
								asing.typedesc = jobj.getString("TypeFriendlyText");
								asing.occurence = jobj.getInt("Occurence");
								// A missing or mistyped field in any entry stops the loop with err
								// set, so the rows already added are never displayed.
								asing.score = jobj.getDouble("EventScore");

								summary.add(asing);
							}
						}
					} else {
						/* success is false, retrieve error message to show */
						Log.v(TAG, "success is false, error occured");
						err = obj.getString("errorMessage");
					}

				} catch (final JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}

			return summary;
		}

		@Override
		protected void onPostExecute(
			ArrayList<DataTelematicsSummary> summary) {
			UtilApp.dismissProgressDialog(pd);
			// Any error skips the rebuild, shows a popup and leaves the list as it was.
			if (err == null) {
				/* request ok */

				/* clear display data */
				mDisplayAdapter.dispdata.clear();

				/* Harsh Acceleration is the first item */
				DataTelematicsSummary asing = new DataTelematicsSummary();
				asing.type = _eventTypes.get("Harsh Acceleration");
				asing.typedesc = getString(R.string.harshacceleration);
				asing.occurence = 0;
				asing.score = 100;
				mDisplayAdapter.dispdata.add(asing);

				/* Harsh Braking is the second item */
				asing = new DataTelematicsSummary();
				asing.type = _eventTypes.get("Harsh Braking");
				asing.typedesc = getString(R.string.harshbraking);
				asing.occurence = 0;
				asing.score = 100;
				mDisplayAdapter.dispdata.add(asing);

				/* Idling is the third item */
				asing = new DataTelematicsSummary();
				asing.type = _eventTypes.get("Idling");
				asing.typedesc = getString(R.string.idling);
				asing.occurence = 0;
				asing.score = 100;
				mDisplayAdapter.dispdata.add(asing);

				/* Sharp Cornering is the fourth item */
				asing = new DataTelematicsSummary();
				asing.type = _eventTypes.get("Sharp Cornering");
				asing.typedesc = getString(R.string.sharpcornering);
				asing.occurence = 0;
				asing.score = 100;
				mDisplayAdapter.dispdata.add(asing);

				/* Speeding is the fifth item */
				asing = new DataTelematicsSummary();
				asing.type = _eventTypes.get("Speeding");
				asing.typedesc = getString(R.string.speeding);
				asing.occurence = 0;
				asing.score = 100;
				mDisplayAdapter.dispdata.add(asing);

				/* Swaying is the sixth item */
				asing = new DataTelematicsSummary();
				asing.type = _eventTypes.get("Swaying");
				asing.typedesc = getString(R.string.swaying);
				asing.occurence = 0;
				asing.score = 100;
				mDisplayAdapter.dispdata.add(asing);

				/* fill in the returned values of matching items */
				for (int i=0; i<summary.size(); i++) {
					asing = summary.get(i);

					if (asing.type.equals(_eventTypes.get("Harsh Acceleration"))) {
						mDisplayAdapter.dispdata.get(0).occurence = asing.occurence;
						mDisplayAdapter.dispdata.get(0).score = asing.score;
					} else if (asing.type.equals(_eventTypes.get("Harsh Braking"))) {
						mDisplayAdapter.dispdata.get(1).occurence = asing.occurence;
						mDisplayAdapter.dispdata.get(1).score = asing.score;
					} else if (asing.type.equals(_eventTypes.get("Idling"))) {
						mDisplayAdapter.dispdata.get(2).occurence = asing.occurence;
						mDisplayAdapter.dispdata.get(2).score = asing.score;
					} else if (asing.type.equals(_eventTypes.get("Sharp Cornering"))) {
						mDisplayAdapter.dispdata.get(3).occurence = asing.occurence;
						mDisplayAdapter.dispdata.get(3).score = asing.score;
					} else if (asing.type.equals(_eventTypes.get("Speeding"))) {
						mDisplayAdapter.dispdata.get(4).occurence = asing.occurence;
						mDisplayAdapter.dispdata.get(4).score = asing.score;
					} else if (asing.type.equals(_eventTypes.get("Swaying"))) {
						mDisplayAdapter.dispdata.get(5).occurence = asing.occurence;
						mDisplayAdapter.dispdata.get(5).score = asing.score;
					}
				}

				/* force data update of list adapter */
				mDisplayAdapter.notifyDataSetChanged();
				
				/* update performance text and icon */
				final TextView tvGreeting = (TextView) findViewById(R.id.tv_greeting);
				final ImageView ivGreeting = (ImageView) findViewById(R.id.iv_greeting);
				// Compared in lower case, so "Excellent" and "GOOD" both match; any other value,
				// including an empty one, shows the need-to-improve text and icon.
				if (performanceStr.toLowerCase().equals("excellent")) {
					tvGreeting.setText(getString(R.string.excellent));
					ivGreeting.setImageResource(R.drawable.icon_rating_excellent);
				} else if (performanceStr.toLowerCase().equals("good")) {
					tvGreeting.setText(getString(R.string.good));
					ivGreeting.setImageResource(R.drawable.icon_rating_good);
				} else {
					tvGreeting.setText(getString(R.string.needtoimprove));
					ivGreeting.setImageResource(R.drawable.icon_rating_needtoimprove);
				}
			} else {
				/* with err msg */
				UtilApp.showPopupMsg(
					mContext,
					getString(R.string.err_getting_data) + " - "
						+ err);
			}

		}

	}


}
