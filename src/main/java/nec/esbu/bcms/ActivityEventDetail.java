/*
 * Shows a list of telematics events of one type for a given performance year and month, fetched
 * from a server using the session token and user id passed in the launching intent. onCreate
 * checks the extras, and init wires the header buttons, the drawer and an initially empty list
 * adapter before starting GetData. GetData's background POST builds DataEvent objects, and
 * onPostExecute sorts them newest first into the adapter. A handler-posted runnable logs the user
 * out after a period without interaction, and onUserInteraction pushes that deadline back. A local
 * broadcast receiver, live between onResume and onPause, refreshes the unread-mail icon, while the
 * home, mail and back navigations forward the session extras to the next activity.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEventDetail extends Activity {
	private static final String TAG="ActivityEventDetail";

	private Context mContext;
	private DataPassAlong mPa;
	/**
	 * mOccurence caps how many events from the response are kept; it defaults to 0 when the extra
	 * is absent, in which case no events are kept.
	 */
	private int mYear,mMonth,mOccurence;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;
	private AdapterEventDetail mDisplayAdapter;

	// handler for auto logout
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Clears the static login flag and restarts at the login screen with CLEAR_TASK|NEW_TASK, so
	 * the back stack is emptied rather than returning here.
	 */
	private final Runnable logoutRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	ActivityLogin.isLoggedin=false;
	    	Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();		
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_detail);
		mContext=this;
		Intent intent=getIntent();
		String pa=intent.getStringExtra("PASSALONG");
		// The PASSALONG extra must match the app's passalong string; otherwise the activity closes
		// before any view is wired up.
		if(getString(R.string.passalong).equals(pa)){
			mYear=intent.getIntExtra("PERFORMANCEYEAR", -1);
			mMonth=intent.getIntExtra("PERFORMANCEMONTH", -1);
		}else{
			finish();
			return;
		}
		// -1 is the getIntExtra default, so a missing year or month also closes the activity.
		if(mYear==-1||mMonth==-1){
			finish();
			return;
		}
		mPa=new DataPassAlong();	
		mPa.code=pa;
		mPa.token=intent.getStringExtra("TOKEN");
		mPa.userid=intent.getStringExtra("USERID");
		mPa.username=intent.getStringExtra("USERNAME");	
		String eventtype=intent.getStringExtra("EVENTTYPE");
		String eventtypedesc=intent.getStringExtra("EVENTTYPEDESC");
		mOccurence=intent.getIntExtra("EVENTOCCURENCE", 0);
		init(eventtype,eventtypedesc);
	}

	private void init(String eventtype,String eventtypedesc){
		((TextView)findViewById(R.id.tv_subject)).setText(eventtypedesc);
		((ImageView)findViewById(R.id.iv_home)).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityHome.class);
		    	intent.putExtra("PASSALONG", mPa.code);
		    	intent.putExtra("USERID", mPa.userid);
		    	intent.putExtra("USERNAME", mPa.username);
		    	intent.putExtra("TOKEN", mPa.token);
		    	startActivity(intent);
		    	overridePendingTransition(0,0);
		    	finish();
			}
		});
		ImageView ivbtnmail=(ImageView)findViewById(R.id.iv_mail);
		// The mail icon reflects the unread count for the current user id and token; onNotice
		// repeats the same lookup when a broadcast arrives.
		int msgcount=UtilMsg.GetUnreadMessageCount(getString(R.string.url_base)+getString(R.string.url_msg_getall), mPa.userid, mPa.token);
		UtilMsg.setMsgImage(ivbtnmail,msgcount);
		ivbtnmail.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityMessageList.class);
		    	intent.putExtra("PASSALONG", mPa.code);
		    	intent.putExtra("USERID", mPa.userid);
		    	intent.putExtra("USERNAME", mPa.username);
		    	intent.putExtra("TOKEN", mPa.token);
		    	startActivity(intent);
		    	overridePendingTransition(0,0);
		    	finish();
			}
		});
		((ImageView)findViewById(R.id.iv_back)).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) { 
		    	Intent intent = new Intent(mContext, ActivityPerformance.class);
		    	intent.putExtra("PASSALONG", mPa.code);   
		    	intent.putExtra("USERID", mPa.userid);
		    	intent.putExtra("USERNAME", mPa.username);
		    	intent.putExtra("TOKEN", mPa.token);
		    	intent.putExtra("PERFORMANCEYEAR", mYear);
		        intent.putExtra("PERFORMANCEMONTH", mMonth);
		    	startActivity(intent);
		    	overridePendingTransition(0,0);
		    	finish();
			}
		});
		//Display
		ArrayList<DataEvent> data=new ArrayList<DataEvent>();
		// The adapter starts with an empty list; GetData later fills its dispdata list in place.
		mDisplayAdapter=new AdapterEventDetail(mContext,data);
		ListView lv=(ListView)findViewById(R.id.lv_content);
		lv.setAdapter(mDisplayAdapter);

		// Drawer
		mDrawerLayout=(DrawerLayout)findViewById(R.id.dl_drawer);
		mDrawerList=(ListView)findViewById(R.id.lv_drawercontent);
		// The same value 6 is passed again to processDrawerAction in DrawerItemClickListener.
		mDrawerAdapter=new AdapterDrawer(this,R.layout.drawer_listitem,UtilDrawer.getDrawerItems(mContext, 6),6);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		((ImageView)findViewById(R.id.iv_drawer)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// proceed
		new GetData().execute(mPa.userid,mPa.token,eventtype);
		// Arms the first logout timer; onUserInteraction reposts it and onDestroy removes it so it
		// cannot fire after the activity is gone.
		handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);	
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Because it is registered here and unregistered in onPause, the icon only updates while
	    // the activity is in the foreground.
	    LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice,new IntentFilter("BROADCASTMESSAGE"));
	}
	 
	@Override
	protected void onPause() {
	    super.onPause();
	    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
	}
	// handler for received Intents for the "BROADCASTMESSAGE" event 
	private BroadcastReceiver onNotice= new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	ImageView ivmail=(ImageView)findViewById(R.id.iv_mail);
	    	int msgcount=UtilMsg.GetUnreadMessageCount(getString(R.string.url_base)+getString(R.string.url_msg_getall), mPa.userid, mPa.token);
	    	UtilMsg.setMsgImage(ivmail,msgcount); 	
	    }
	};

	@Override
    protected void onDestroy() {
		handler.removeCallbacks(logoutRunnable);	
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
	    super.onUserInteraction();
	    long timenow=System.currentTimeMillis();
	    // The timer is reposted only when more than APP_iNACTIVITY_BUFFER ms have passed since the
	    // last reset, so a burst of touches does not repost the runnable on every event.
	    if (timenow-lastInteractionTime>UtilConst.APP_iNACTIVITY_BUFFER) {
	        lastInteractionTime =timenow;
	        handler.removeCallbacks(logoutRunnable);
	        handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
	    }
	}

	@Override
	public void onBackPressed(){
		// Mirrors the iv_back button: returns to ActivityPerformance with the same year and month.
		Intent intent = new Intent(mContext, ActivityPerformance.class);
    	intent.putExtra("PASSALONG", mPa.code);
    	intent.putExtra("USERID", mPa.userid);
    	intent.putExtra("USERNAME", mPa.username);
    	intent.putExtra("TOKEN", mPa.token);
    	intent.putExtra("PERFORMANCEYEAR", mYear);
        intent.putExtra("PERFORMANCEMONTH", mMonth);
    	startActivity(intent);
    	overridePendingTransition(0,0);
    	finish();	
	}

	private void dologout(){
		Intent intent = new Intent(mContext, ActivityLogout.class);
		// The result arrives in onActivityResult; only RESULT_OK for this request code moves on to
		// the login screen.
		startActivityForResult(intent,UtilConst.REQUEST_TYPE_LOGOUT);
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode==UtilConst.REQUEST_TYPE_LOGOUT&&resultCode==Activity.RESULT_OK){
			Intent intent1 = new Intent(mContext, ActivityLogin.class);
			startActivity(intent1);
			overridePendingTransition(0,0);
			finish();
		}
	}

	/**
	 * Sorts by time descending, so times 300, 100, 200 become 300, 200, 100; explicit comparisons
	 * avoid the overflow that subtracting two longs into an int could cause.
	 */
	class EventComparator implements Comparator<DataEvent>{
		@Override
		public int compare(DataEvent left, DataEvent right) {
			if(left.time==right.time){
				return 0;
			}else if(left.time>right.time){
				return -1;
			}else{
				return 1;
			}
	    }
	}

	private class GetData extends AsyncTask <String, Void, ArrayList<DataEvent>>{
		/**
		 * err stays null on success; any non-null value makes onPostExecute show a popup instead
		 * of touching the list.
		 */
		String err=null;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd=UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected ArrayList<DataEvent> doInBackground(String... params) {
			ArrayList<DataEvent> data=new ArrayList<DataEvent>();
			List<BasicNameValuePair> postparam = new ArrayList<BasicNameValuePair>();
			postparam.add(new BasicNameValuePair("buscaptainid",params[0]));
			postparam.add(new BasicNameValuePair("type",params[2]));
			postparam.add(new BasicNameValuePair("datayear",String.valueOf(mYear)));
        	postparam.add(new BasicNameValuePair("datamonth",String.valueOf(mMonth)));
			// The token is passed as a separate argument to doHttpPost, not as a post parameter.
			String rtn=UtilApp.doHttpPost(getString(R.string.url_base)+getString(R.string.url_telematics_events), postparam,params[1]);
			// A null return means the request failed; UtilApp.err is parsed as JSON for the
			// server's errorMessage, falling back to the parse exception's message.
			if(rtn==null){
				Log.v(TAG, "get return null");
				try{
					JSONObject jo=new JSONObject(UtilApp.err);
					err= jo.getString("errorMessage");
				}catch(JSONException ex){
					err= ex.getMessage();
					ex.printStackTrace();
				}        
			}else{
				Log.v(TAG, "get return non null");
				try{
					JSONObject joall=new JSONObject(rtn);
					if(joall.getBoolean("success")){
						Log.v(TAG, "success is true");
						// A successful reply with null data is still treated as an error: the
						// server's errorMessage if it is non-empty, otherwise the generic no-info
						// string.
						if(joall.isNull("data")){
							Log.v(TAG, "data is null");
							if(!joall.getString("errorMessage").equals("")){
								err= joall.getString("errorMessage");
			      			}
			      			if(err == null || "".equals(err)){
			      				err= getString(R.string.err_noinforeturned);
			      			}
						}else{
							Log.v(TAG, "data is not null");
							JSONArray jarry=joall.getJSONArray("data");
							for(int k=0;k<jarry.length();k++){
								// Reading stops after mOccurence entries, e.g. with mOccurence 3
								// and 10 entries only k = 0, 1, 2 are read; they are taken in
								// response order, before any sorting.
								if(k>=mOccurence){
									break;
								}
								JSONObject j=jarry.getJSONObject(k);
								DataEvent event=new DataEvent();
								event.type=j.getString("Type");
								event.typedesc=j.getString("TypeFriendlyText");
								event.serviceno=j.getString("ServiceNo");
								event.loc=j.getString("Location");
								event.speed=j.getString("VehicleSpeed");
								// This timestamp is the only key EventComparator sorts on.
								event.time=j.getLong("TimestampInUnixFormat");
								event.distonroute=j.getInt("DistanceOnRoute");
								event.lat=j.getDouble("Latitude");
								event.lon=j.getDouble("Longitude");
								data.add(event);
							}
						}
					}else{
						Log.v(TAG, "success is false, error occured");
						err=joall.getString("errorMessage");
					}
				}catch(JSONException ex){
					err= ex.getMessage();
					ex.printStackTrace();
				}
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(ArrayList<DataEvent> result){
			UtilApp.dismissProgressDialog(pd);
			if(err==null){
				// The old contents are cleared only on success, so a failed load leaves whatever
				// the list already held.
				mDisplayAdapter.dispdata.clear();
				TextView tv=(TextView)findViewById(R.id.tv_nodata);
            	// An empty result shows tv_nodata instead of list rows.
            	if(result.size()==0){
            		tv.setVisibility(View.VISIBLE);
            	}else{
            		tv.setVisibility(View.GONE);
	            	for(int j=0;j<result.size();j++){
	            		mDisplayAdapter.dispdata.add(result.get(j));
	            	}
            	}	
            	//sort
            	Collections.sort(mDisplayAdapter.dispdata, new EventComparator());
            	//adapter
            	mDisplayAdapter.notifyDataSetChanged();	
			}else{
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data)+" - "+err);
			}
		}
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			// Position 12 starts logout through ActivityLogout; every other position is handed to
			// UtilDrawer.
			if(position==12){
				dologout();
			}else{
				UtilDrawer.processDrawerAction(mContext, position,6,mPa,false);
			}
	    }
	}
}
