/*
 * Shows the details of one submitted bus check. onCreate checks the pass-along code from the
 * launching intent and copies the session fields. init then wires the item list, header views and
 * navigation drawer, starts the inactivity logout timer and runs a background task that fetches
 * the record over HTTP. The task parses the JSON into a details object, gathers each section's
 * items into its own list and into one combined list, and reports failure through its err field.
 * onPostExecute fills the header and list only when err is still null; otherwise it shows a popup.
 * The shared handler and logoutRunnable are rescheduled on user interaction and removed in
 * onDestroy.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBusCheckHistoryDetails extends Activity {
	
	private static final String TAG = "BusCheckHistoryDetails";
	
	private Context mContext;
	
	private DataPassAlong mPa;
	
	/**
	 * Record id from the intent extra "ID" (0 when absent); it becomes the last path segment of
	 * the fetch URL.
	 */
	int ID;
	TextView tvBusPlateNo, tvDepot, tvAction, tvBusType, tvSubmittedDate, tvTripNo;
	RelativeLayout rlTripNo;
	
	private AdapterBusCheckListHistoryDetails mDisplayAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buscheck_history_details);
		
		mContext = this;
		
		Intent gotIntent = getIntent();
		String PASSALONG = gotIntent.getStringExtra("PASSALONG");
		
		// Only a launch carrying the expected pass-along code goes on to init; any other value
		// closes the screen before any view or task is set up.
		if(!PASSALONG.equals(getString(R.string.passalong))){
			finish();
		}
		else{
			// The session values gathered here are handed to the list adapter and drawer actions
			// and are sent back out when navigating to the history list.
			mPa = new DataPassAlong();
			mPa.code = PASSALONG;
			mPa.token = gotIntent.getStringExtra("TOKEN");
        	mPa.userid = gotIntent.getStringExtra("USERID");
        	mPa.username = gotIntent.getStringExtra("USERNAME");
			init();
		}
	}
	
	private void init(){
		// The adapter starts empty; onPostExecute later replaces its dispdata contents with the
		// fetched items.
		ArrayList<DataBusCheckHistoryDetailsItems> items = new ArrayList<DataBusCheckHistoryDetailsItems>();
		mDisplayAdapter = new AdapterBusCheckListHistoryDetails(ActivityConstants.ACTIVITY_BUSCHECK_HISTORY_DETAILS, mContext, items, mPa);
		
		((ListView)findViewById(R.id.lv_content)).setAdapter(mDisplayAdapter);
		
		tvBusPlateNo = (TextView)findViewById(R.id.tv_getbusplateno);
		tvDepot = (TextView)findViewById(R.id.tv_getdepot);
		tvBusType = (TextView)findViewById(R.id.tv_gettype);
		tvSubmittedDate = (TextView)findViewById(R.id.tv_getdate);
		tvAction = (TextView)findViewById(R.id.tv_getaction);
		tvTripNo = (TextView)findViewById(R.id.tv_gettrip);
		rlTripNo = (RelativeLayout)findViewById(R.id.rl_trip);
		
		Intent i = getIntent();
		// Read before the task starts because doInBackground builds its URL from this field.
		ID = i.getIntExtra("ID", 0);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);

	    // Set the adapter for the list view
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The same value 8 is passed to UtilDrawer.processDrawerAction when a drawer item is
		// clicked.
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
	    mDrawerList.setAdapter(mDrawerAdapter);
	    
	    // Set the list's click listener
	    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

	    ((ImageView)findViewById(R.id.iv_drawer)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}	
		});
	    
	    // First scheduling of the logout timer; onUserInteraction later pushes it back.
	    handler.postDelayed(logoutRunnable, LOGOUTTIME);
	    
		// Started last so every header view is already assigned when onPostExecute writes into it.
		GetBusCheckHistoryDetails get = new GetBusCheckHistoryDetails();
		get.execute(mPa.userid, mPa.token);
	}

	public void goback(View v){
		goback();
	}
	
	/**
	 * Starts the history list with the same four session extras and no transition animation, then
	 * finishes this screen so it is not left on the back stack.
	 */
	private void goback(){
		Intent goProfile = new Intent(mContext, ActivityBusCheckHistory.class);
		goProfile.putExtra("PASSALONG", mPa.code);
		goProfile.putExtra("USERID", mPa.userid);
		goProfile.putExtra("USERNAME", mPa.username);
		goProfile.putExtra("TOKEN", mPa.token);
		startActivity(goProfile);
		overridePendingTransition(0, 0);
		
		finish();
	}
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener{
	    @Override 
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	    	mDrawerLayout.closeDrawer(mDrawerList);
	    	// Position 12 opens the logout screen for a result; every other position goes to the
	    	// shared drawer handler.
	    	if(position == 12){	    		
	    		dologout();
	    	}
	    	else{
	    		UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
	    	}
	    }
	}
	
	/**
	 * 480 * 1000 ms = 480 seconds, i.e. eight minutes without accepted interaction before logout.
	 */
	private static final int LOGOUTTIME = 480 * 1000;
	/**
	 * Set at construction, so an interaction shortly after the screen opens falls inside the
	 * buffer and does not reschedule the timer.
	 */
	private long lastInteractionTime = System.currentTimeMillis();

	private final Handler handler = new Handler();
	/**
	 * Clears the static login flag and opens the login screen with NEW_TASK | CLEAR_TASK, which
	 * drops the whole back stack, not just this screen.
	 */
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
	protected void onDestroy() {
		// Without this the delayed runnable could still fire and launch the login screen after
		// this activity is gone.
		handler.removeCallbacks(logoutRunnable);
		super.onDestroy();
	}

	// Restarts the inactivity logout timer, at most once every 30 seconds
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		long now = System.currentTimeMillis();
		if (now - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionTime = now;
			// Removing first keeps at most one pending logout, so the eight minutes always count
			// from the latest accepted interaction.
			handler.removeCallbacks(logoutRunnable);
			handler.postDelayed(logoutRunnable, LOGOUTTIME);
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back goes to the history list through goback instead of simply popping this activity.
		goback();
	}

	private void dologout(){
		Intent goLogout = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(goLogout, UtilConst.REQUEST_TYPE_LOGOUT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the logout screen leaves this screen; any other result keeps the
		// user here.
		if(requestCode == UtilConst.REQUEST_TYPE_LOGOUT && resultCode == Activity.RESULT_OK){				
			Intent goLogin = new Intent(mContext, ActivityLogin.class);
			startActivity(goLogin);
			overridePendingTransition(0, 0);
			
			finish();
		}
	}
	
	/**
	 * Returns the parsed details object, or null when the request fails before a record is built;
	 * err, not the return value, tells onPostExecute which path to take.
	 */
	private class GetBusCheckHistoryDetails extends AsyncTask<String, Void, DataBusCheckHistoryDetails>{
		
		ProgressDialog pd;
		/**
		 * Stays null only when parsing succeeds; every failure path stores a message here.
		 */
		String err = null;
		
		@Override
		protected void onPreExecute(){	
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}
		
		@Override
		protected DataBusCheckHistoryDetails doInBackground(String... params) {
			ArrayList<DataBusCheckHistoryDetailsItems> Duty = new ArrayList<DataBusCheckHistoryDetailsItems>();
			ArrayList<DataBusCheckHistoryDetailsItems> Ext = new ArrayList<DataBusCheckHistoryDetailsItems>();
			ArrayList<DataBusCheckHistoryDetailsItems> Int = new ArrayList<DataBusCheckHistoryDetailsItems>();
			ArrayList<DataBusCheckHistoryDetailsItems> Lower = new ArrayList<DataBusCheckHistoryDetailsItems>();
			ArrayList<DataBusCheckHistoryDetailsItems> Upper = new ArrayList<DataBusCheckHistoryDetailsItems>();
			ArrayList<DataBusCheckHistoryDetailsItems> Main = new ArrayList<DataBusCheckHistoryDetailsItems>();
			DataBusCheckHistoryDetails item = null;
			// Example: ID 42 yields base + history path +
			// "/42?localeID=...&personNumber=<userid>&start=1900-01-01&end=9999-12-31", so the
			// date filter spans the full range.
			String url = mContext.getString(R.string.url_base)+mContext.getString(R.string.url_buscheck_history)+"/"+ID+"?localeID="+getString(R.string.localeID)+"&personNumber="+mPa.userid+"&start=1900-01-01&end=9999-12-31";
			String result = UtilApp.doHttpGet(url, mPa.token);
			// A null body means the HTTP helper failed; its error text is read from UtilApp.err
			// and parsed for errorMessage, falling back to the parse exception's message when that
			// text is not JSON.
			if(result == null){
				Log.v(TAG, "get return null");
				try{
			    	JSONObject json = new JSONObject(UtilApp.err);
			    	err = json.getString("errorMessage");
				}
				catch(JSONException ex){
					err = ex.getMessage();
					ex.printStackTrace();
				}
			}
			else{
				Log.v(TAG, "get return non null");
				try {
					Log.v(TAG, "data is not null");
					JSONObject json = new JSONObject(result);
					// A missing success field throws JSONException, which lands in the catch below
					// and becomes err.
					boolean success = json.getBoolean("success");
					if(success){
						// A successful reply without a record is still treated as an error; an
						// empty errorMessage is replaced with the generic no-information string so
						// err is never left empty here.
						if(json.isNull("record")){
        					Log.v(TAG, "data is null");
        					err = json.getString("errorMessage");
        					if("".equals(err)){
        						err = getString(R.string.err_noinforeturned);
        					}
        				}
        				else{
        					JSONObject record = json.getJSONObject("record");
        					item = new DataBusCheckHistoryDetails();
        					// Each of these getString calls throws if its field is missing,
        					// aborting the parse with err set; item is then non-null but is never
        					// displayed.
        					item.setStatus(record.getString("Status"));
        					item.setTimecreated(record.getString("TimeCreated"));
        					item.setType(record.getString("Type"));
        					item.setPersonnelNo(record.getString("PersonNumber"));
        					item.setVehicleNo(record.getString("VehicleNumber"));
        					item.setLocation(record.getString("Location"));       					
        					item.setTripno(record.getString("TripNumber"));
        					item.setAction(record.getString("Action"));
        					
        					// All five arrays are read before the isNull checks below. A null or
        					// missing section reads as null here and is skipped by those checks.
        					JSONArray arrDuty = record.optJSONArray("Duty");
        					JSONArray arrExt = record.optJSONArray("Exterior");
        					JSONArray arrInt = record.optJSONArray("Interior");
        					JSONArray arrLower = record.optJSONArray("Lower");
        					JSONArray arrUpper = record.optJSONArray("Upper");
        					
        					// Sections are appended to Main in the order Duty, Exterior, Interior,
        					// Lower, Upper, and that is the display order. For example, 2 duty and
        					// 3 exterior items give a Main of 5 with the duty items first.
        					if(!record.isNull("Duty")){
        						for(int i = 0; i < arrDuty.length(); i++){
        							JSONObject duty = arrDuty.getJSONObject(i);
        							String selection = duty.getString("Text");
        							String picture1 = duty.getString("Image1");
        							String picture2 = duty.getString("Image2");
        							// Text, Image1 and Image2 are required and throw if missing;
        							// only a null Remark falls back to an empty string.
        							String remark = duty.isNull("Remark") ? "" : duty.getString("Remark");
        							DataBusCheckHistoryDetailsItems newitem = new DataBusCheckHistoryDetailsItems();
        							newitem.setDesc(selection);
        							newitem.setPic1(picture1);
        							newitem.setPic2(picture2);
        							newitem.setRemarks(remark);
        							Duty.add(newitem);
        							Main.add(newitem);
        						}
        						// A section's own list is set only when that section is present,
        						// so setters for absent sections are never called.
        						item.setArrDuty(Duty);
        					}
        					if(!record.isNull("Exterior")){
        						for(int i = 0; i < arrExt.length(); i++){
        							JSONObject ext = arrExt.getJSONObject(i);
        							String selection = ext.getString("Text");
        							String picture1 = ext.getString("Image1");
        							String picture2 = ext.getString("Image2");
        							String remark = ext.isNull("Remark") ? "" : ext.getString("Remark");
        							DataBusCheckHistoryDetailsItems newitem = new DataBusCheckHistoryDetailsItems();
        							newitem.setDesc(selection);
        							newitem.setPic1(picture1);
        							newitem.setPic2(picture2);
        							newitem.setRemarks(remark);
        							Ext.add(newitem);
        							Main.add(newitem);
        						}
        						item.setArrExterior(Ext);
        					}
        					if(!record.isNull("Interior")){
        						for(int i = 0; i < arrInt.length(); i++){
        							JSONObject inte = arrInt.getJSONObject(i);
        							String selection = inte.getString("Text");
        							String picture1 = inte.getString("Image1");
        							String picture2 = inte.getString("Image2");
        							String remark = inte.isNull("Remark") ? "" : inte.getString("Remark");
        							DataBusCheckHistoryDetailsItems newitem = new DataBusCheckHistoryDetailsItems();
        							newitem.setDesc(selection);
        							newitem.setPic1(picture1);
        							newitem.setPic2(picture2);
        							newitem.setRemarks(remark);
        							Int.add(newitem);
        							Main.add(newitem);
        						}
        						item.setArrInterior(Int);
        					}
        					if(!record.isNull("Lower")){
        						for(int i = 0; i < arrLower.length(); i++){
        							JSONObject lower = arrLower.getJSONObject(i);
        							String selection = lower.getString("Text");
        							String picture1 = lower.getString("Image1");
        							String picture2 = lower.getString("Image2");
        							String remark = lower.isNull("Remark") ? "" : lower.getString("Remark");
        							DataBusCheckHistoryDetailsItems newitem = new DataBusCheckHistoryDetailsItems();
        							newitem.setDesc(selection);
        							newitem.setPic1(picture1);
        							newitem.setPic2(picture2);
        							newitem.setRemarks(remark);
        							Lower.add(newitem);
        							Main.add(newitem);
        						}
        						item.setArrLower(Lower);
        					}
        					if(!record.isNull("Upper")){
        						for(int i = 0; i < arrUpper.length(); i++){
        							JSONObject upper = arrUpper.getJSONObject(i);
        							String selection = upper.getString("Text");
        							String picture1 = upper.getString("Image1");
        							String picture2 = upper.getString("Image2");
        							String remark = upper.isNull("Remark") ? "" : upper.getString("Remark");
        							DataBusCheckHistoryDetailsItems newitem = new DataBusCheckHistoryDetailsItems();
        							newitem.setDesc(selection);
        							newitem.setPic1(picture1);
        							newitem.setPic2(picture2);
        							newitem.setRemarks(remark);
        							Upper.add(newitem);
        							Main.add(newitem);
        						}
        						item.setArrUpper(Upper);
        					}
        					// Set whenever a record exists, even if every section was absent,
        					// leaving Main empty.
        					item.setArrMain(Main);
        				}
					}
					else{
						Log.v(TAG, "success is false, error occured");
						err = json.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			return item;
		}
		
		@Override
		protected void onPostExecute(DataBusCheckHistoryDetails result){
			UtilApp.dismissProgressDialog(pd);
			// Success path; err being null means doInBackground reached setArrMain, so result and
			// its combined list are filled.
			if(err == null){
				// Cleared first so the list shows only this record's items.
				mDisplayAdapter.dispdata.clear();
				for(int i = 0; i < result.getArrMain().size(); i++){
					mDisplayAdapter.dispdata.add(result.getArrMain().get(i));
				}
				mDisplayAdapter.notifyDataSetChanged();
				tvBusPlateNo.setText(result.getVehicleNo());
				tvDepot.setText(result.getLocation());
				tvAction.setText(result.getAction());
				// Turns a "yyyy-MM-ddTHH:mm:ss"-style value into a space-separated one; an empty
				// value leaves the date view unchanged.
				if(!UtilApp.isEmptyString(result.getTimecreated())){
					tvSubmittedDate.setText(result.getTimecreated().replace("T", " "));
				}
				String type = result.getType();
				// Known type codes map to localized labels; any other value is shown as received.
				// The trip-number row is revealed only for "EndTrip".
				switch(type){
				case "First":
					type = getString(R.string.firstparadetask);
					break;
				case "Last":
					type = getString(R.string.lastparadetask);
					break;
				case "EndTrip":
					rlTripNo.setVisibility(View.VISIBLE);
					tvTripNo.setText(result.getTripno());
					type = getString(R.string.endoftriptask);
					break;
				}
				tvBusType.setText(type);
			}
			else{
				// Failure shows one popup combining the generic error text and the collected
				// message; the header and list stay as they were.
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - "+ err);
			}
		}
	}
}
