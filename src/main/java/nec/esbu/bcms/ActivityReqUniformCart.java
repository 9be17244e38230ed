/*
 * Shows the captain's uniform cart and submits it. onCreate checks the passalong extra, wires the
 * views in init, then starts GetUniformCartData and GetLocation. The first task replaces the list
 * adapter, and the second fills the location spinner behind a placeholder. Submit snapshots the
 * current adapter's lines into RequestUniform, which posts them one at a time; success leads to
 * the order list, and a refusal reloads the cart. replyError reads the reply envelope for all
 * three tasks, while an idle timer and the unread-mail broadcast follow the activity lifecycle.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The uniform cart: its lines (each removable), the pick-up location and the order of every line.
 */
public class ActivityReqUniformCart extends Activity {

	private static final String TAG = "ActivityReqUniformCart";

	private Context mContext;
	private DataPassAlong mPa;
	/**
	 * Replaced on every successful cart load, so code must read dispdata through this field at the
	 * time of use rather than keep an older reference.
	 */
	private AdapterUniformCart mDisplayAdapter;
	/**
	 * Once GetLocation succeeds, entry 0 is the "-1" placeholder, so spinner position p is server
	 * location p-1.
	 */
	private AdapterSpinnerData mSpLocation;
	private Spinner spLocation;
	/**
	 * Kept so a reload can install a new adapter on the same list.
	 */
	private ListView lv;

	private AdapterDrawer mDrawerAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	/**
	 * Time of the last idle-timer reset, moved only when onUserInteraction reposts the timer.
	 */
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();

	/**
	 * Ends the session: it clears the login flag and opens login with NEW_TASK and CLEAR_TASK, so
	 * the old stack, this screen included, is discarded.
	 */
	private final Runnable sessionTimeoutTask = new Runnable() {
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
		setContentView(R.layout.activity_req_cart_uniform);
		mContext = this;

		Intent intent = getIntent();
		String code = intent.getStringExtra("PASSALONG");
		// Any intent without the app's passalong value ends the screen before init, so no task or
		// timer starts.
		if (!(code.equals(getString(R.string.passalong)))) {
			finish();
		} else {
			mPa = new DataPassAlong();
			mPa.code = code;
			mPa.token = intent.getStringExtra("TOKEN");
			mPa.userid = intent.getStringExtra("USERID");
			mPa.username = intent.getStringExtra("USERNAME");

			// init must run first, because it creates the adapters and spinner that the two tasks
			// fill when they complete.
			init();
			new GetUniformCartData().execute(mPa.userid, mPa.token);
			new GetLocation().execute();
		}
	}

	private void init() {
		lv = (ListView) findViewById(R.id.lv_content);
		// An empty adapter keeps the list and the submit check usable before the cart arrives.
		mDisplayAdapter = new AdapterUniformCart(mContext, new ArrayList<DataUniformCart>(), mPa);
		lv.setAdapter(mDisplayAdapter);

		spLocation = (Spinner) findViewById(R.id.sp_location);
		mSpLocation = new AdapterSpinnerData(mContext, new ArrayList<DataSpinner>());
		spLocation.setAdapter(mSpLocation);

		findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScreen(ActivityHome.class);
			}
		});

		ImageView ivm = (ImageView) findViewById(R.id.iv_mail);
		// Read once here; onNotice refreshes the icon later.
		int msgc = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
		UtilMsg.setMsgImage(ivm, msgc);
		ivm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScreen(ActivityMessageList.class);
			}
		});

		findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel, like Back, returns to the add screen and finishes this one.
				startScreen(ActivityReqUniformAdd.class);
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The same index 5 is passed to processDrawerAction in DrawerItemClickListener.
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 5), 5);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		findViewById(R.id.iv_drawer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty cart submits nothing and shows no message.
				if (mDisplayAdapter.dispdata.isEmpty()) {
					return;
				}
				// getSelectedItemPosition gives -1 when nothing is selected, for example before
				// locations load, and that is mapped to the placeholder code; both cases end in
				// the select-location popup.
				String location = spLocation.getSelectedItemPosition() < 0 ? "-1"
						: mSpLocation.mEntries.get(spLocation.getSelectedItemPosition()).typecode;
				if ("-1".equals(location)) {
					UtilApp.showPopupMsg(mContext, getString(R.string.pleaseselectalocation));
					return;
				}
				// The task copies the current lines in its constructor, which runs here on the UI
				// thread.
				new RequestUniform(location).execute();
			}
		});

		// The idle timer starts only after every view is wired.
		handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
	}

	/** Starts a screen of the session with the four extras and closes this one. */
	private void startScreen(Class<?> screen) {
		Intent intent = new Intent(mContext, screen);
		// The screens in this package read these four extras back in onCreate, and PASSALONG must
		// match the resource or the target finishes at once.
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		startActivity(intent);
		// With no transition and this screen finished, only the new screen remains on the back
		// stack.
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so each registration is paired and the
		// icon is refreshed only while visible.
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
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();
		// The timer is reposted only when more than APP_iNACTIVITY_BUFFER has passed since the
		// last reset, so a stream of touches does not repost it on every event.
		if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionTime = currentTime;
			handler.removeCallbacks(sessionTimeoutTask);
			handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ImageView iv = (ImageView) findViewById(R.id.iv_mail);
			int msgc = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
			UtilMsg.setMsgImage(iv, msgc);
		}
	};

	@Override
	public void onBackPressed() {
		// Back goes to the add screen instead of the previous activity, matching the cancel icon.
		startScreen(ActivityReqUniformAdd.class);
	}

	private void dologout() {
		Intent intent = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(intent, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the logout code is handled; on RESULT_OK the login screen opens and this one
		// finishes.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(mContext, ActivityLogin.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}

	/** The error text of a reply of the app's envelope, or null on success. */
	private String replyError(String result) {
		// A null reply means the HTTP helper failed; the message then comes from the JSON in
		// UtilApp.err, or from the parse exception if that is not valid JSON.
		if (result == null) {
			try {
				return new JSONObject(UtilApp.err).getString("errorMessage");
			} catch (JSONException e) {
				return e.getMessage();
			}
		}
		try {
			JSONObject jo = new JSONObject(result);
			// Example: {"success":false,"errorMessage":"X"} gives "X", {"success":true} gives
			// null, and a reply without success gives the JSONException message.
			return jo.getBoolean("success") ? null : jo.getString("errorMessage");
		} catch (JSONException e) {
			return e.getMessage();
		}
	}

	/**
	 * Loads the cart (arg[0] user id, arg[1] token) into a new AdapterUniformCart, which copies
	 * its list only when built.
	 */
	class GetUniformCartData extends AsyncTask<String, Void, ArrayList<DataUniformCart>> {
		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected ArrayList<DataUniformCart> doInBackground(String... arg) {
			ArrayList<DataUniformCart> dispdata = new ArrayList<DataUniformCart>();
			String result = null;
			try {
				// The body is a JSON object that holds only PersonnelNumber; arg[1] is the token.
				result = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_uniform_cart),
						new JSONObject().put("PersonnelNumber", arg[0]).toString(), arg[1]);
			} catch (JSONException e) {
				// A JSONException here comes from building the body, and the task returns an empty
				// list with an error.
				err = getString(R.string.err_invalid_parameter);
				return dispdata;
			}
			// The data array is parsed only when the envelope reports success.
			err = replyError(result);
			if (err == null) {
				try {
					JSONArray items = new JSONObject(result).getJSONArray("data");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						// Every key is read with get, so one missing or mistyped field stops the
						// loop and sets err; onPostExecute then ignores the partial list.
						dispdata.add(new DataUniformCart(item.getString("IDs"), item.getString("SKU"), item.getString("QuotaType"),
								item.getString("UniformItem"), item.getInt("Quantity"), item.getString("Size"), item.getLong("SerialNumber")));
					}
				} catch (JSONException e) {
					err = e.getMessage();
				}
			}
			return dispdata;
		}

		@Override
		protected void onPostExecute(ArrayList<DataUniformCart> result) {
			UtilApp.dismissProgressDialog(pd);
			if (err == null) {
				// A new adapter replaces the old one, so mDisplayAdapter, which submit and
				// RequestUniform read, now refers to the latest cart.
				mDisplayAdapter = new AdapterUniformCart(mContext, result, mPa);
				lv.setAdapter(mDisplayAdapter);
				findViewById(R.id.tv_nodata).setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				// On error the previous adapter and its rows stay on screen.
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}

	/** The pick-up locations after the placeholder ("-1"). */
	private class GetLocation extends AsyncTask<Void, Void, ArrayList<DataSpinner>> {
		String err = null;

		@Override
		protected ArrayList<DataSpinner> doInBackground(Void... arg) {
			ArrayList<DataSpinner> dispdata = new ArrayList<DataSpinner>();
			// Only the token is sent, and no progress dialog is shown for this request.
			String result = UtilApp.doHttpGet(getString(R.string.url_base) + getString(R.string.url_get_pickup_location), mPa.token);
			err = replyError(result);
			if (err == null) {
				try {
					JSONArray items = new JSONObject(result).getJSONArray("data");
					for (int i = 0; i < items.length(); i++) {
						DataSpinner si = new DataSpinner();
						si.typecode = items.getJSONObject(i).getString("LocationID");
						si.typedesc = items.getJSONObject(i).getString("Name");
						dispdata.add(si);
					}
				} catch (JSONException e) {
					err = e.getMessage();
				}
			}
			return dispdata;
		}

		@Override
		protected void onPostExecute(ArrayList<DataSpinner> result) {
			if (err == null) {
				// Clearing first keeps a repeated load from duplicating entries.
				mSpLocation.mEntries.clear();
				DataSpinner si = new DataSpinner();
				si.typecode = "-1";
				si.typedesc = getString(R.string.selectlocation);
				mSpLocation.mEntries.add(si);
				mSpLocation.mEntries.addAll(result);
				mSpLocation.notifyDataSetChanged();
				// Selecting the placeholder makes the user pick a location before submit is
				// accepted.
				spLocation.setSelection(0);
			} else {
				// On error the spinner keeps its earlier entries, none at first, so the location
				// check still blocks submit.
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}

	/**
	 * Orders every cart line (url_uniform_add) for the pick-up location; stops at the first refusal.
	 */
	private class RequestUniform extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog pd;
		String err = null;
		final String mLocationCode;
		final ArrayList<DataUniformCart> mLines;

		RequestUniform(String locationCode) {
			mLocationCode = locationCode;
			// The lines are copied when the task is built, so a cart reload during the upload does
			// not change what is sent.
			mLines = new ArrayList<DataUniformCart>(mDisplayAdapter.dispdata);
		}

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			// Lines are posted one by one with the same location: with three lines and a refusal
			// on the second, the first is ordered, the third is never sent, and the task returns
			// false.
			for (DataUniformCart line : mLines) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("SerialNumber", (int) line.serialNo);
					jsonObject.put("PersonnelNumber", mPa.userid);
					jsonObject.put("Quantity", line.qty);
					jsonObject.put("PickUpLocationID", mLocationCode);
				} catch (JSONException e) {
					err = getString(R.string.err_invalid_parameter);
					return false;
				}
				Log.v(TAG, "ordering " + line.sku);
				// A null reply also counts as a refusal, since replyError then returns an error
				// text.
				err = replyError(UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_uniform_add), jsonObject.toString(), mPa.token));
				if (err != null) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			UtilApp.dismissProgressDialog(pd);
			if (result.booleanValue()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
				alertDialog.setMessage(getString(R.string.uniformappsuccess));
				// The dialog cannot be cancelled, so it closes only through OK, which opens the
				// order list.
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startScreen(ActivityReqUniformList.class);
					}
				});
				alertDialog.show();
			} else {
				// The lines ordered before the refusal have left the cart: show what is left.
				new GetUniformCartData().execute(mPa.userid, mPa.token);
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			// Row 12 opens the logout screen; other rows go to UtilDrawer with this screen's index
			// 5 and true.
			if (position == 12) {
				dologout();
			} else {
				UtilDrawer.processDrawerAction(mContext, position, 5, mPa, true);
			}
		}
	}
}
