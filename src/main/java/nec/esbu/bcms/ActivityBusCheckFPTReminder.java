/*
 * Collects the bus plate number and depot location before a first parade check. At start,
 * loadLocation fills the depot spinner from the server through GetLocation, and the last saved
 * plate and location ID are restored from the "BCMS" preferences. The spinner listener keeps
 * locationID and mLocation in step with the selection. Next requires a non-blank plate and a real
 * location, then GetVehicleInfo looks up the plate. Only a lookup with no error saves the details
 * and moves on. An idle timer logs the user out, as on the other check screens.
 */
package nec.esbu.bcms;

import android.app.Activity;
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
 * The first parade reminder, after the declaration: the bus plate number and location are entered
 * here. The vehicle is checked with the server first, and only a successful check saves the plate,
 * location and vehicle under "BCMS" (read by the duties screen) and moves on to the safe driving tips.
 */
public class ActivityBusCheckFPTReminder extends Activity {

	private static final String TAG = "BusCheckFPTReminder";
	private Context mContext;
	private EditText etbusplate;
	private DataPassAlong mPa;
	private Spinner depotSpinner;	
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;
    private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;
	private String mLocation = null;
	/**
	 * -1 means no location chosen. The placeholder spinner entry carries -1, so selecting it keeps
	 * Next blocked.
	 */
	private int locationID = -1;
	private AdapterSpinnerData mSpLocation;
	private ArrayList<DataSpinner> splocation;
	
	/**
	 * Time of the last idle-timer restart; touches within the buffer after it do not reschedule.
	 */
	private long lastInteractionMillis = System.currentTimeMillis();
    private final Handler handler = new Handler();
    /**
     * After the timeout, clears the login flag and restarts at the login screen in a cleared task.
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
        setContentView(R.layout.activity_buscheck_fpt_reminder);
        
        mContext = this;   
        
        Intent intent = getIntent();
		String code = intent.getStringExtra("PASSALONG");
		// A mismatched pass-along code ends the screen at once; otherwise the credentials are kept
		// in mPa for the requests and navigation.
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
    	
    	depotSpinner = (Spinner) findViewById(R.id.sp_selectdepot);   
    	etbusplate = (EditText)findViewById(R.id.et_busplateno);
    	
    	// GetLocation's onPostExecute runs on the UI thread after init returns, so the saved
    	// location ID read below is already in place when it picks the spinner position.
    	loadLocation();
    	
    	SharedPreferences pref = getSharedPreferences("BCMS", MODE_PRIVATE);    	
    	String busPlate = pref.getString("BUS PLATE NUMBER", "");
    	// -1 when nothing has been saved, in which case the spinner ends on the placeholder.
    	locationID = pref.getInt("LOCATION ID", -1);
    	etbusplate.setText(busPlate);
    	
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
        mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
        mDrawerAdapter = new AdapterDrawer(ActivityBusCheckFPTReminder.this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
        iv_drawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			
		});
        
        // First scheduling of the idle logout; onUserInteraction reschedules it and onDestroy
        // cancels it.
        handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT); // logout after 8 mins idle
    }
    
    /**
     * Re-enables the plate field, focuses it and opens the keyboard.
     */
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
        overridePendingTransition(0,0);
        finish(); 
    }
    
    /**
     * For example, a plate of "  " trims to "" and only the fill-in popup is shown. A plate with
     * no real location selected shows the location popup, and no request is made in either case.
     */
    public void gotoNext(View target) {
    	// validate values
    	String busplateno = etbusplate.getText().toString().trim();
    	if (busplateno.equals("")) {
    		UtilApp.showPopupMsg(mContext, getString(R.string.pleasefillinbusplatenumber));
    		etbusplate.requestFocus();
    		return;
    	}
    	if (locationID == -1) {
    		UtilApp.showPopupMsg(mContext, getString(R.string.pleaseselectalocation));
    		return;
    	}
    	new GetVehicleInfo().execute();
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
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(mContext, ActivityLogin.class);
				startActivity(intent);
				overridePendingTransition(0,0);
				finish();
			}
		}
	}
	
	/**
	 * Fetches the depot list for the spinner, building the entries off the UI thread and applying
	 * them in onPostExecute.
	 */
	private class GetLocation extends AsyncTask<String, Void, ArrayList<DataSpinner>> {
		
		/**
		 * Null means success; onPostExecute tests it to choose between filling the spinner and
		 * showing the error.
		 */
		String err = null;
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
	    protected ArrayList<DataSpinner> doInBackground(String... params) {
			
			ArrayList<DataSpinner> entries = new ArrayList<DataSpinner>();
        	// The placeholder is always at position 0 with ID -1.
        	entries.add(new DataSpinner(getString(R.string.selectlocation), -1));
			
			String url = getString(R.string.url_base) + getString(R.string.url_location) + getString(R.string.localeID);
			
			String results = UtilApp.doHttpGet(url, mPa.token);
			if (results == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jo = new JSONObject(UtilApp.err);
					err = jo.getString("errorMessage");
					
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
				return entries;
			} else {
				Log.v(TAG, "get return non null");
				try {
					JSONObject jo = new JSONObject(results);
					boolean success = jo.getBoolean("success");
					if (success) {
						Log.v(TAG,"success is true");
						// Success with no data still counts as an error: the server's message is
						// used, or a generic no-information message if that is empty.
						if (jo.isNull("data")) {
							Log.v(TAG,"data is null");
							if (!"".equals(jo.getString("errorMessage"))) {
								err = jo.getString("errorMessage");
							}
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							Log.v(TAG,"data is not null");
							JSONArray ja = jo.getJSONArray("data");
							String name = "";
							// This local hides the field, so the loop leaves the stored locationID
							// untouched.
							int locationID = -1;
				            for (int i = 0; i < ja.length(); i++) {
				            	jo = ja.getJSONObject(i);
				            	name = jo.getString("Name");
				            	locationID = jo.getInt("LocationID");
				            	entries.add(new DataSpinner(name, locationID));
				            }
						}
						
					} else {
						Log.v(TAG,"success is false, error occured");
						err = jo.getString("errorMessage");

					}

				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			return entries;								
		}

		@Override
	    protected void onPostExecute(ArrayList<DataSpinner> result) {
			// The adapter's entries are replaced only when no error was recorded; on error the
			// spinner keeps its previous entries.
			if (err == null) {
				mSpLocation.mEntries.clear();
				for (int i=0; i < result.size(); i++) {
					mSpLocation.mEntries.add(result.get(i));
				}
				mSpLocation.notifyDataSetChanged();
				// setSelection takes a position: select the entry that holds the stored location ID.
				int position = 0;
				// For example, with entry IDs [-1, 3, 7] and a stored ID of 7, position 2 is
				// selected. With no match, position 0 (the placeholder) stays.
				for (int i = 0; i < mSpLocation.mEntries.size(); i++) {
					if (mSpLocation.mEntries.get(i).ID == locationID)
						position = i;
				}
				depotSpinner.setSelection(position);
				
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}	
		}		
	}
	
    private class GetVehicleInfo extends AsyncTask<String, Void, DataBusCheckVehicleInfo> {
		
		String err = null;
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
	    protected DataBusCheckVehicleInfo doInBackground(String... params) {
			
			DataBusCheckVehicleInfo busCheckVehicleInfo = new DataBusCheckVehicleInfo();

			String busPlateNo = etbusplate.getText().toString().trim();
			
			// The trimmed plate is appended, encoded, as the last path segment.
			String url = getString(R.string.url_base) + getString(R.string.url_buscheck_vehicleInfo) + "/" + Uri.encode(busPlateNo);
			
			String results = UtilApp.doHttpGet(url, mPa.token);
			if (results == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jo = new JSONObject(UtilApp.err);
					err = jo.getString("errorMessage");
					
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
				return busCheckVehicleInfo;
			} else {
				Log.v(TAG, "get return non null");
				try {
					Log.v(TAG,"data is not null");
					JSONObject jo = new JSONObject(results);
					boolean success = jo.getBoolean("success");
					if (success) {
						// Success without a record is also an error, using the server's message or
						// the generic fallback.
						if (jo.isNull("record")) {
							Log.v(TAG,"data is null");
							if (!"".equals(jo.getString("errorMessage"))) {
								err = jo.getString("errorMessage");
							}
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
							
						} else {
							// Model, number and deck count are read from the record; a missing key
							// raises JSONException and becomes the error.
							JSONObject record = jo.getJSONObject("record");
							busCheckVehicleInfo.setVehicleModel(record.getString("Model"));
							busCheckVehicleInfo.setVehicleNumber(record.getString("Number"));
							busCheckVehicleInfo.setNumberOfDeck(record.getInt("NumberOfDeck"));
						}
							            
					} else {
						Log.v(TAG,"success is false, error occured");
						err = jo.getString("errorMessage");
					}

				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			return busCheckVehicleInfo;	
		}

		@Override
	    protected void onPostExecute(DataBusCheckVehicleInfo result) {
			// The plate is read again from the field, trimmed as it was for the request.
			if (err == null) {
				
				String busPlate = etbusplate.getText().toString().trim();
				
				mPref = getSharedPreferences("BCMS", MODE_PRIVATE);    	
				mEditor = mPref.edit();		
				// Saves the plate, the location name and ID, the model and the deck count.
				mEditor.putString("BUS PLATE NUMBER", busPlate);
				mEditor.commit();
				
				mEditor.putString("LOCATION", mLocation);
				mEditor.commit();
				
				mEditor.putInt("LOCATION ID", locationID);
				mEditor.putString("VEHICLE MODEL", result.getVehicleModel());
				mEditor.putInt("NUMBER OF DECK", result.getNumberOfDeck());
				mEditor.commit();
				
				Intent intent = new Intent(mContext, ActivityBusCheckFPTSafeDrivingTips.class);
				intent.putExtra("PASSALONG", mPa.code);
				intent.putExtra("USERID", mPa.userid);
				intent.putExtra("USERNAME", mPa.username);
				intent.putExtra("TOKEN", mPa.token);
				startActivity(intent);
		        overridePendingTransition(0,0);
		        finish();				
				
			} else {
				String errCode = "";
				// Only the exact server text "Vehicle Not Found" is replaced by the app's own
				// message; any other error is shown as received.
				if (err.equals("Vehicle Not Found"))
					errCode = getString(R.string.vehicle_not_found);
				else
					errCode = err;
				
				UtilApp.showPopupMsg(mContext, errCode);
			}	
		}		
	}
    
    /**
     * The adapter starts with an empty list that GetLocation fills. Each selection copies its ID
     * and trimmed name into the fields that Next checks and that are saved.
     */
    private void loadLocation() {
    	
    	splocation = new ArrayList<DataSpinner>();
        mSpLocation = new AdapterSpinnerData(mContext, splocation);
        
        depotSpinner = (Spinner) findViewById(R.id.sp_selectdepot);
        depotSpinner.setAdapter(mSpLocation);
        depotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the selected position in the adapter's entries.
				locationID = mSpLocation.mEntries.get(arg2).ID;
				mLocation = mSpLocation.mEntries.get(arg2).typedesc.trim();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        });
        
        new GetLocation().execute();
    	
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
			// The drawer is closed before acting, so it is shut when the screen returns. Position
			// 12 opens logout; other positions go to UtilDrawer.
			mDrawerLayout.closeDrawer(mDrawerList);
			
			// position 12 is the logout entry
			if (arg2 == 12)
				dologout();
			else
				UtilDrawer.processDrawerAction(mContext, arg2, 8, mPa, false); 
			
		}
    	
    }
    
}
