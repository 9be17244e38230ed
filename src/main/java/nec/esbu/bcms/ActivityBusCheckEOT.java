/*
 * Collects the bus plate, trip number and location for an end-of-trip check, then hands the
 * vehicle's checklists to the lower deck screen. onCreate checks the pass-along code, and init
 * restores the last saved values and starts GetLocation to fill the location spinner. gotoNext
 * validates the entry and runs GetEndTripTasks, which makes two requests in order: vehicle info,
 * then the end-of-trip lists. On success it writes the entry and the vehicle data under "BCMS" and
 * starts the lower deck screen with the DataBusCheck. The spinner listener sets locationID and
 * mLocation; GetLocation reads locationID to preselect an entry, and GetEndTripTasks saves both. A
 * handler logs the user out after a period without interaction.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the end-of-trip check: bus plate number, location and trip number. The vehicle is
 * checked with the server, then its end-of-trip lists and expected QR texts are fetched and saved
 * under "BCMS" before the lower deck checklist opens.
 */
public class ActivityBusCheckEOT extends Activity {

	private static final String TAG = "BusCheckEOT";
	private Context mContext;
	private EditText etbusplate, ettripno;
	private DataPassAlong mPa;
	private Spinner depotSpinner;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;
	/**
	 * Stays null until the spinner reports a selection; it is saved under "LOCATION" for the later
	 * screens.
	 */
	private String mLocation = null;
	/**
	 * -1 means no location chosen; init restores it from preferences before the locations load.
	 */
	private int locationID = -1;
	private AdapterSpinnerData mSpLocation;

	/**
	 * Time of the last timer reschedule, not of the last touch.
	 */
	private long lastInteractionMillis = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Clears the login flag and opens the login screen in a new, cleared task, dropping this
	 * screen and those behind it.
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
		setContentView(R.layout.activity_buscheck_eot_entry);

		mContext = this;

		Intent intent = getIntent();
		String code = intent.getStringExtra("PASSALONG");
		// Only intents carrying the app's pass-along string go on; otherwise the activity finishes
		// and init never runs, so no view or task is set up.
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
		etbusplate = (EditText) findViewById(R.id.et_busplateno);
		ettripno = (EditText) findViewById(R.id.et_tripno);

		// Values saved by an earlier pass (e.g. back from the lower deck) are shown again.
		SharedPreferences pref = getSharedPreferences("BCMS", MODE_PRIVATE);
		etbusplate.setText(pref.getString("BUS PLATE NUMBER", ""));
		ettripno.setText(pref.getString("TRIP NO", ""));
		locationID = pref.getInt("LOCATION ID", -1);

		// Must follow the read of locationID, because GetLocation uses it to pick the preselected
		// entry.
		loadLocation();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The same value 8 is passed again in DrawerItemClickListener when an item is handled.
		mDrawerAdapter = new AdapterDrawer(ActivityBusCheckEOT.this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
		iv_drawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// First scheduling of the idle logout; onUserInteraction pushes it back and onDestroy
		// removes it.
		handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT); // logout after 8 mins idle
	}

	public void focusBusPlateNoTextBox(View target) {
		etbusplate.setEnabled(true);
		etbusplate.requestFocus();
		UtilApp.showKeyboard(mContext);
	}

	public void gotoCancel(View target) {
		gotoBack();
	}

	private void gotoBack() {
		Intent intent = new Intent(mContext, ActivityBusCheckLanding.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	public void gotoNext(View target) {
		// Values are trimmed first, so a field holding only spaces counts as empty.
		if (etbusplate.getText().toString().trim().equals("")) {
			UtilApp.showPopupMsg(mContext, getString(R.string.pleasefillinbusplatenumber));
			etbusplate.requestFocus();
			return;
		}
		if (ettripno.getText().toString().trim().equals("")) {
			UtilApp.showPopupMsg(mContext, getString(R.string.pleasefillintripnumber));
			ettripno.requestFocus();
			return;
		}
		// -1 covers both the placeholder entry and a spinner that never loaded a selection.
		if (locationID == -1) {
			UtilApp.showPopupMsg(mContext, getString(R.string.pleaseselectalocation));
			return;
		}
		// The task reads the trimmed fields itself in onPreExecute, on the UI thread.
		new GetEndTripTasks().execute();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(idleLogoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long now = System.currentTimeMillis();
		// Rescheduling happens at most once per buffer period, so touches inside that period do
		// not push the logout back.
		if (now - lastInteractionMillis > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionMillis = now;
			handler.removeCallbacks(idleLogoutTask);
			handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	@Override
	public void onBackPressed() {
		gotoBack();
	}

	private void dologout() {
		Intent i = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(i, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from either request leads to login; any other result leaves this screen
		// as it is.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(mContext, ActivityLogin.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}

	/** The error text of a failed call: errorMessage of UtilApp.err, or the parse message. */
	private static String httpError() {
		try {
			return new JSONObject(UtilApp.err).getString("errorMessage");
		} catch (JSONException e) {
			return e.getMessage();
		}
	}

	/**
	 * Each element must have an int "ID" and a string "Text"; a missing key throws, and the caller
	 * turns that into err. An empty array gives an empty list.
	 */
	private static ArrayList<DataBusChecklistItem> toItems(JSONArray arr) throws JSONException {
		ArrayList<DataBusChecklistItem> items = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject json = arr.getJSONObject(i);
			items.add(new DataBusChecklistItem(json.getInt("ID"), json.getString("Text")));
		}
		return items;
	}

	private class GetLocation extends AsyncTask<String, Void, ArrayList<DataSpinner>> {

		String err = null;

		@Override
		protected ArrayList<DataSpinner> doInBackground(String... params) {
			ArrayList<DataSpinner> entries = new ArrayList<DataSpinner>();
			// The placeholder is always index 0, so the returned list is never empty, even on
			// error.
			entries.add(new DataSpinner(getString(R.string.selectlocation), -1));

			String url = getString(R.string.url_base) + getString(R.string.url_location) + getString(R.string.localeID);
			// A null result means the HTTP helper failed; its error text is read from UtilApp.err.
			String results = UtilApp.doHttpGet(url, mPa.token);
			if (results == null) {
				err = httpError();
				return entries;
			}
			try {
				JSONObject jo = new JSONObject(results);
				if (!jo.getBoolean("success")) {
					err = jo.getString("errorMessage");
				} else if (jo.isNull("data")) {
					// An empty errorMessage with no data is replaced by the generic no-information
					// text.
					err = "".equals(jo.getString("errorMessage")) ? getString(R.string.err_noinforeturned) : jo.getString("errorMessage");
				} else {
					JSONArray ja = jo.getJSONArray("data");
					for (int i = 0; i < ja.length(); i++) {
						entries.add(new DataSpinner(ja.getJSONObject(i).getString("Name"), ja.getJSONObject(i).getInt("LocationID")));
					}
				}
			} catch (JSONException e) {
				err = e.getMessage();
				e.printStackTrace();
			}
			return entries;
		}

		@Override
		protected void onPostExecute(ArrayList<DataSpinner> result) {
			// On error only the popup is shown and the spinner's entries are left unchanged.
			if (err == null) {
				mSpLocation.mEntries.clear();
				int position = 0;
				// The last entry whose ID matches locationID wins. For example, entries
				// [placeholder -1, A 5, B 7] with locationID 7 give position 2; with no match,
				// position stays 0.
				for (int i = 0; i < result.size(); i++) {
					mSpLocation.mEntries.add(result.get(i));
					if (result.get(i).ID == locationID) {
						position = i;
					}
				}
				mSpLocation.notifyDataSetChanged();
				// Selecting a position fires onItemSelected, which sets locationID and mLocation
				// from that entry.
				depotSpinner.setSelection(position);
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
		}
	}

	/**
	 * Checks the plate with the server (its deck count), then fetches the end-of-trip lists and
	 * the QR texts that the lower and upper deck screens compare their scans with.
	 */
	private class GetEndTripTasks extends AsyncTask<String, Void, DataBusCheck> {

		ProgressDialog pd;
		String err = null;
		String busPlate, tripNo;
		DataBusCheckVehicleInfo vehicle = new DataBusCheckVehicleInfo();
		String entry1, entry2, exit1;

		@Override
		protected void onPreExecute() {
			// Inputs are copied here because doInBackground runs off the UI thread and must not
			// read the views.
			busPlate = etbusplate.getText().toString().trim();
			tripNo = ettripno.getText().toString().trim();
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected DataBusCheck doInBackground(String... params) {
			DataBusCheck data = new DataBusCheck();
			// Uri.encode keeps the whole plate in one path segment, even with spaces or slashes.
			String results = UtilApp.doHttpGet(getString(R.string.url_base) + getString(R.string.url_buscheck_vehicleInfo) + "/" + Uri.encode(busPlate), mPa.token);
			if (results == null) {
				err = httpError();
				return data;
			}
			try {
				JSONObject jo = new JSONObject(results);
				if (!jo.getBoolean("success")) {
					err = jo.getString("errorMessage");
				} else if (jo.isNull("record")) {
					err = "".equals(jo.getString("errorMessage")) ? getString(R.string.err_noinforeturned) : jo.getString("errorMessage");
				} else {
					JSONObject record = jo.getJSONObject("record");
					vehicle.setVehicleModel(record.getString("Model"));
					vehicle.setVehicleNumber(record.getString("Number"));
					vehicle.setNumberOfDeck(record.getInt("NumberOfDeck"));
				}
				// The list request is sent only after the vehicle lookup succeeded.
				if (err != null) {
					return data;
				}

				results = UtilApp.doHttpGet(getString(R.string.url_base) + getString(R.string.url_buscheck_parade_task) + getString(R.string.localeID)
						+ "&vehicleNumber=" + busPlate + "&type=endtrip", mPa.token);
				if (results == null) {
					err = httpError();
					return data;
				}
				jo = new JSONObject(results);
				if (!jo.getBoolean("success")) {
					err = jo.getString("errorMessage");
				} else if (jo.isNull("record")) {
					err = "".equals(jo.getString("errorMessage")) ? getString(R.string.err_noinforeturned) : jo.getString("errorMessage");
				} else {
					JSONObject record = jo.getJSONObject("record");
					data.setLower(toItems(record.getJSONArray("Lower")));
					// Upper is read only when the deck count is exactly 2; otherwise the upper
					// list is left as DataBusCheck set it.
					if (vehicle.getNumberOfDeck() == 2) {
						data.setUpper(toItems(record.getJSONArray("Upper")));
					}
					entry1 = record.getString("BusEntry1");
					entry2 = record.getString("BusEntry2");
					exit1 = record.getString("BusExit1");
				}
			} catch (JSONException e) {
				err = e.getMessage();
				e.printStackTrace();
			}
			// The object is returned on error too; onPostExecute decides by err, not by the
			// result.
			return data;
		}

		@Override
		protected void onPostExecute(DataBusCheck result) {
			// The dialog is dismissed before either branch so it never stays up after a failure.
			UtilApp.dismissProgressDialog(pd);
			if (err == null) {
				SharedPreferences.Editor editor = getSharedPreferences("BCMS", MODE_PRIVATE).edit();
				editor.putString("BUS PLATE NUMBER", busPlate);
				editor.putString("LOCATION", mLocation);
				editor.putInt("LOCATION ID", locationID);
				editor.putString("VEHICLE MODEL", vehicle.getVehicleModel());
				editor.putInt("NUMBER OF DECK", vehicle.getNumberOfDeck());
				editor.putString("TRIP NO", tripNo);
				editor.putString("BUS ENTRY 1", entry1);
				editor.putString("BUS ENTRY 2", entry2);
				editor.putString("BUS EXIT 1", exit1);
				// commit writes synchronously, so the values are stored before the lower deck
				// screen starts.
				editor.commit();

				Intent intent = new Intent(mContext, ActivityBusCheckEOTLower.class);
				intent.putExtra("PASSALONG", mPa.code);
				intent.putExtra("USERID", mPa.userid);
				intent.putExtra("USERNAME", mPa.username);
				intent.putExtra("TOKEN", mPa.token);
				intent.putExtra("DataBusCheck", result);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else {
				Log.v(TAG, "end of trip tasks: " + err);
				// Only the exact server text "Vehicle Not Found" is replaced by the localized
				// message; any other error is shown as received.
				UtilApp.showPopupMsg(mContext, err.equals("Vehicle Not Found") ? getString(R.string.vehicle_not_found) : err);
			}
		}
	}

	private void loadLocation() {
		// The adapter starts empty and is filled by GetLocation.onPostExecute.
		mSpLocation = new AdapterSpinnerData(mContext, new ArrayList<DataSpinner>());

		depotSpinner = (Spinner) findViewById(R.id.sp_selectdepot);
		depotSpinner.setAdapter(mSpLocation);
		depotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The placeholder at position 0 sets locationID back to -1, which gotoNext refuses.
				locationID = mSpLocation.mEntries.get(arg2).ID;
				mLocation = mSpLocation.mEntries.get(arg2).typedesc.trim();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Started after the listener is attached, so the preselection made when the data arrives
		// reaches onItemSelected.
		new GetLocation().execute();
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			mDrawerLayout.closeDrawer(mDrawerList);
			// position 12 is the logout entry
			if (arg2 == 12)
				dologout();
			else
				UtilDrawer.processDrawerAction(mContext, arg2, 8, mPa, false);
		}
	}
}
