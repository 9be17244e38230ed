/*
 * Fetches the user's bus checks for a window from 90 days ago to today and sorts them. The checks
 * are shown through an adapter that keeps the full list and applies a status filter. onCreate
 * validates PASSALONG and builds mPa. init() then sets up the adapter, three radio buttons that
 * each apply a fixed filter mode, the drawer and the idle logout timer, and starts
 * GetBusCheckHistory. The task's onPostExecute replaces the adapter data and reapplies the current
 * mode, and filter() also toggles the no-data text.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The captain's bus checks of the last 90 days, newest first, filtered by status. A row opens its
 * details.
 */
public class ActivityBusCheckHistory extends Activity {

	private static final String TAG = "BusCheckHistory";

	private Context mContext;
	private DataPassAlong mPa;
	/**
	 * Holds both the full list (dispdata) and the current filter mode, which onPostExecute reuses.
	 */
	private AdapterBusCheckHistory mDisplayAdapter;
	/**
	 * Visible only when the filtered count is zero.
	 */
	private TextView tvNoData;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;

	/**
	 * 480 * 1000 = 480000 ms, 8 minutes. This screen uses its own constant, so changing
	 * UtilConst.APP_iNACTIVITY_TIMEOUT does not affect it.
	 */
	private static final int LOGOUTTIME = 480 * 1000;
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	private final Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			ActivityLogin.isLoggedin = false;
			Intent goLogin = new Intent(mContext, ActivityLogin.class);
			goLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(goLogin);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buscheck_history);

		mContext = this;

		Intent gotIntent = getIntent();
		String PASSALONG = gotIntent.getStringExtra("PASSALONG");
		if (!PASSALONG.equals(getString(R.string.passalong))) {
			finish();
		} else {
			mPa = new DataPassAlong();
			mPa.code = PASSALONG;
			mPa.token = gotIntent.getStringExtra("TOKEN");
			mPa.userid = gotIntent.getStringExtra("USERID");
			mPa.username = gotIntent.getStringExtra("USERNAME");
			init();
		}
	}

	private void init() {
		// Starts empty, so the list shows nothing until the fetch completes.
		mDisplayAdapter = new AdapterBusCheckHistory(mContext, new ArrayList<DataBusCheckHistory>(), mPa);
		((ListView) findViewById(R.id.lv_content)).setAdapter(mDisplayAdapter);
		tvNoData = (TextView) findViewById(R.id.tv_nodata);

		// radios and modes pair by index: rb_all with 0, rb_pending with 2, rb_acknowledged with
		// 12. Both arrays must keep the same length and order.
		int[] radios = {R.id.rb_all, R.id.rb_pending, R.id.rb_acknowledged};
		final int[] modes = {0, 2, 12};
		for (int i = 0; i < radios.length; i++) {
			// A final copy per iteration lets each listener capture its own mode.
			final int mode = modes[i];
			findViewById(radios[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filter(mode, false);
				}
			});
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		((ImageView) findViewById(R.id.iv_drawer)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		handler.postDelayed(logoutRunnable, LOGOUTTIME);

		// The history is fetched once per creation; only the filter changes afterwards.
		new GetBusCheckHistory().execute();
	}

	/** Modes of AdapterBusCheckHistory.setFilter: 0 all, 2 pending, 12 acknowledged. */
	private void filter(int mode, boolean force) {
		mDisplayAdapter.setFilter(mode, force);
		mDisplayAdapter.notifyDataSetChanged();
		// getCount() is read after setFilter, so it reflects the filtered rows, not the full list.
		tvNoData.setVisibility(mDisplayAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	public void goback(View v) {
		goback();
	}

	private void goback() {
		Intent intent = new Intent(mContext, ActivityBusCheckLanding.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			// Position 12 opens logout for a result; any other position goes to
			// processDrawerAction with the same 8 used for the drawer items.
			if (position == 12) {
				dologout();
			} else {
				UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending logout from starting login after this screen is gone.
		handler.removeCallbacks(logoutRunnable);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long now = System.currentTimeMillis();
		// The timer is rescheduled at most once per buffer, so a burst of touches costs one
		// reschedule.
		if (now - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionTime = now;
			handler.removeCallbacks(logoutRunnable);
			handler.postDelayed(logoutRunnable, LOGOUTTIME);
		}
	}

	@Override
	public void onBackPressed() {
		goback();
	}

	private void dologout() {
		startActivityForResult(new Intent(mContext, ActivityLogout.class), UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from either request sends the user to login. Unlike the idle logout, no task
		// flags are set.
		if ((requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) && resultCode == Activity.RESULT_OK) {
			startActivity(new Intent(mContext, ActivityLogin.class));
			overridePendingTransition(0, 0);
			finish();
		}
	}

	private class GetBusCheckHistory extends AsyncTask<String, Void, ArrayList<DataBusCheckHistory>> {

		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			// Dismissed in onPostExecute on both the success and the error path.
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected ArrayList<DataBusCheckHistory> doInBackground(String... params) {
			ArrayList<DataBusCheckHistory> list = new ArrayList<DataBusCheckHistory>();
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			String end = day.format(cal.getTime());
			// end is formatted before the subtraction, so start falls 90 days earlier, rolling
			// back month and year as needed.
			cal.add(Calendar.DAY_OF_MONTH, -90);
			String url = getString(R.string.url_base) + getString(R.string.url_buscheck_history) + "?localeID=" + getString(R.string.localeID)
					+ "&personNumber=" + mPa.userid + "&start=" + day.format(cal.getTime()) + "&end=" + end;
			String result = UtilApp.doHttpGet(url, mPa.token);
			try {
				// On a null response, UtilApp.err is parsed for errorMessage; if it is not JSON,
				// the outer catch stores the parse message instead.
				if (result == null) {
					err = new JSONObject(UtilApp.err).getString("errorMessage");
					return list;
				}
				JSONObject json = new JSONObject(result);
				if (!json.getBoolean("success")) {
					err = json.getString("errorMessage");
				} else if (json.isNull("data")) {
					// An empty errorMessage with null data falls back to the generic no-info text.
					err = "".equals(json.getString("errorMessage")) ? getString(R.string.err_noinforeturned) : json.getString("errorMessage");
				} else {
					SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					JSONArray data = json.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject row = data.getJSONObject(i);
						DataBusCheckHistory item = new DataBusCheckHistory();
						item.setID(row.getInt("ID"));
						// The display string has its T replaced by a space, while the raw
						// TimeCreated is parsed separately below.
						item.setTimeCreated(row.getString("TimeCreated").replace("T", " "));
						// Types other than First, Last and EndTrip are shown as received.
						String type = row.getString("Type");
						if (type.equals("First")) {
							type = getString(R.string.firstparadetask);
						} else if (type.equals("Last")) {
							type = getString(R.string.lastparadetask);
						} else if (type.equals("EndTrip")) {
							type = getString(R.string.endoftriptask);
						}
						item.setType(type);
						item.setBusPlateNo(row.getString("VehicleNumber"));
						item.setStatus(row.getString("Status"));
						try {
							// DateFormat.parse reads from the start and ignores trailing text, so
							// a value with fractional seconds still parses.
							item.setDateTime(time.parse(row.getString("TimeCreated")));
						} catch (ParseException e) {
							// Left without a date: it sorts as equal to any other.
						}
						list.add(item);
					}
					// Reverses DataBusCheckHistory's own compareTo ordering. The sort runs only on
					// the data branch.
					Collections.sort(list, Collections.reverseOrder());
				}
			} catch (JSONException e) {
				// A missing field in any row lands here. err is then set and the partly filled
				// list is discarded by onPostExecute.
				err = e.getMessage();
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<DataBusCheckHistory> result) {
			UtilApp.dismissProgressDialog(pd);
			// On error the adapter keeps its previous rows and only a popup is shown.
			if (err == null) {
				mDisplayAdapter.dispdata.clear();
				mDisplayAdapter.dispdata.addAll(result);
				// Reusing the adapter's current mode keeps the chosen status filter applied to the
				// new data.
				filter(mDisplayAdapter.mFilterMode, true);
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
		}
	}
}
