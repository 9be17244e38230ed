/*
 * Shows the signed-in user's leave requests in a list that can be sorted, filtered by status,
 * refreshed and left for other screens. onCreate checks the launching intent and copies the
 * session into mPa, then init wires the header, spinner, drawer, navigation icons, sort icons and
 * status buttons, and starts the first GetData fetch. GetData posts the user id with the token,
 * turns the JSON reply into DataRequest rows and, on success, replaces the adapter's dispdata,
 * sorts it by mSortMode and re-applies the filter. A Handler-posted task sends the user back to
 * login after SESSIONTIMEOUT milliseconds without throttled user interaction.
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReqLeaveList extends Activity {
	private static final String TAG = "ActivityReqLeaveList";
	/**
	 * Session values (code, token, user id, user name) that every outgoing screen intent forwards
	 * as the PASSALONG, TOKEN, USERID and USERNAME extras.
	 */
	private DataPassAlong mPa;
	private Context mContext;
	private AdapterRequestLeave mDisplayAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;
	/**
	 * Chooses the comparator onPostExecute applies after a fetch: 0 sorts by leave start date, 1
	 * by apply date, any other value uses LeaveComparatorMixed; the sort icons set it so a refresh
	 * keeps the order the user picked.
	 */
	private int mSortMode;
	
    /**
     * Time of the last interaction that reset the timeout; onUserInteraction compares against it
     * to throttle resets.
     */
    private long lastTouchTime = System.currentTimeMillis();
	private final static int SESSIONTIMEOUT = 480000; //30sec: 30000, 1 min: 60000, 2min: 120000, 4min: 240000, 8min: 480000, 20min: 1200000, 30min: 1800000
    private final Handler handler = new Handler();

    /**
     * Fires on the main thread through handler once the timeout passes: it clears the static login
     * flag and starts the login screen with NEW_TASK and CLEAR_TASK, so the back stack is emptied
     * and Back cannot return to this list.
     */
    private final Runnable sessionTimeoutTask = new Runnable()
	{
		@Override
		public void run() 
		{
			ActivityLogin.isLoggedin = false;
			
			Intent mIntent = new Intent(mContext, ActivityLogin.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mIntent);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_req_list_leave);
		  
		mContext = ActivityReqLeaveList.this;
		
		Intent oldIntent = getIntent();
		String msg = oldIntent.getStringExtra("PASSALONG");
		
		// The PASSALONG extra must equal the app's passalong string; when it doesn't, the activity
		// finishes without running init, so mPa stays null and no fetch or timer is started.
		if(!msg.equals(getString(R.string.passalong))){
			 finish(); //not started from within the app, just terminate here
		}else{
			mPa = new DataPassAlong();
			 
			mPa.code = msg;
			mPa.token = oldIntent.getStringExtra("TOKEN");
			mPa.userid = oldIntent.getStringExtra("USERID");
			mPa.username = oldIntent.getStringExtra("USERNAME");
			 
			init();
		}
	}
	
	/**
	 * All views are looked up and their listeners attached here, and mDisplayAdapter is created
	 * before the first GetData runs, since onPostExecute writes into its dispdata.
	 */
	private void init(){
		((TextView)findViewById(R.id.tv_hdr_field_1)).setText(getString(R.string.appdatecap));
		((TextView)findViewById(R.id.tv_hdr_field_2)).setText(getString(R.string.periodcap));
		((TextView)findViewById(R.id.tv_hdr_field_3)).setText(getString(R.string.typecap));
		((TextView)findViewById(R.id.tv_hdr_field_4)).setText(getString(R.string.statuscap));

		AdapterSpinnerRequest adapter = new AdapterSpinnerRequest(mContext, UtilSpinner.getSpReq(mContext));
		Spinner s = (Spinner)findViewById(R.id.sp_menu);
		s.setAdapter(adapter);
		 
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    	
	    	@Override
	    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    		// Spinner choices are handed to UtilSpinner with the session, which decides what
	    		// each position does.
	    		UtilSpinner.processSpinnerRequestAction(mContext, position, 0, mPa);
	    	}

	    	@Override
	    	public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		((ImageView)findViewById(R.id.iv_home)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 // Navigation repeats the same four extras the target screen needs, then finishes
				 // this activity with no transition animation so it does not stay on the back
				 // stack.
				 Intent mIntent = new Intent(mContext, ActivityHome.class);
				 mIntent.putExtra("PASSALONG", mPa.code);
				 mIntent.putExtra( "USERID", mPa.userid);
		    	 mIntent.putExtra( "USERNAME", mPa.username);
				 mIntent.putExtra("TOKEN", mPa.token);
				 startActivity(mIntent);
				 overridePendingTransition(0, 0);
				 finish();
			}
		});
		
		ImageView iv_mail = (ImageView)findViewById(R.id.iv_mail);
		// The unread count is fetched once at start-up to set the mail icon; later updates come
		// from the onNotice receiver.
		int mail_count = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
		UtilMsg.setMsgImage(iv_mail, mail_count);
		iv_mail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent mIntent = new Intent(mContext, ActivityMessageList.class);
				 mIntent.putExtra("PASSALONG", mPa.code);
				 mIntent.putExtra( "USERID", mPa.userid);
		    	 mIntent.putExtra( "USERNAME", mPa.username);
				 mIntent.putExtra("TOKEN", mPa.token);
				 startActivity(mIntent);
				 overridePendingTransition(0, 0);
				 finish();
			}
		});
		
		ImageView iv_add = (ImageView)findViewById(R.id.iv_add);
		iv_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent mIntent = new Intent(mContext, ActivityReqLeaveAdd.class);
				 mIntent.putExtra("PASSALONG", mPa.code);
				 mIntent.putExtra( "USERID", mPa.userid);
		    	 mIntent.putExtra( "USERNAME", mPa.username);
				 mIntent.putExtra("TOKEN", mPa.token);
				 startActivity(mIntent);
				 overridePendingTransition(0, 0);
				 finish();
			}
		});
		
		ImageView iv_refresh = (ImageView)findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refresh starts a new fetch with user id and token as params[0] and params[1],
				// the order doInBackground reads them in.
				new GetData().execute(new String[]{mPa.userid, mPa.token});
		   	}
		});
		
		ImageView iv_sort_leavedate = (ImageView)findViewById(R.id.iv_sort_leavedate);
		iv_sort_leavedate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSortMode = 0;
				// Sorts the adapter's dispdata in place, then re-applies the adapter's current
				// filter mode with true, as onPostExecute does after a fetch, so the shown rows
				// follow the new order.
				Collections.sort(mDisplayAdapter.dispdata, new LeaveComparatorLeaveDate());
		   		mDisplayAdapter.setFilter(mDisplayAdapter.mFilterMode, true);
		   		mDisplayAdapter.notifyDataSetChanged();
		   	}
		});
		
		ImageView iv_sort_applydate = (ImageView)findViewById(R.id.iv_sort_applydate);
		iv_sort_applydate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSortMode = 1;
				Collections.sort(mDisplayAdapter.dispdata, new LeaveComparatorApplyDate());
		   		mDisplayAdapter.setFilter(mDisplayAdapter.mFilterMode, true);
		   		mDisplayAdapter.notifyDataSetChanged();
		   	}
		});
		
		final RadioButton rb_all = (RadioButton)findViewById(R.id.rb_all);
		final RadioButton rb_approved = (RadioButton)findViewById(R.id.rb_approved);
		final RadioButton rb_pending = (RadioButton)findViewById(R.id.rb_pending);
		final RadioButton rb_rejected = (RadioButton)findViewById(R.id.rb_rejected);
		final RadioButton rb_cancelled = (RadioButton)findViewById(R.id.rb_cancelled);
		// All starts checked; each status button's click handler unchecks the other four by hand
		// so one filter stays selected, then sets that filter on the adapter.
		rb_all.setChecked(true);
		
		rb_all.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_approved.setChecked(false);
				rb_pending.setChecked(false);
				rb_rejected.setChecked(false);
				rb_cancelled.setChecked(false);
				
				// Passes false for the second setFilter argument, unlike the sort and refresh
				// paths, which pass true.
				mDisplayAdapter.setFilter(UtilConst.FILTER_ALL, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});

		rb_approved.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_all.setChecked(false);
				rb_pending.setChecked(false);
				rb_rejected.setChecked(false);
				rb_cancelled.setChecked(false);
				
				mDisplayAdapter.setFilter(UtilConst.FILTER_APPROVED, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});
		
		rb_pending.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_all.setChecked(false);
				rb_approved.setChecked(false);
				rb_rejected.setChecked(false);
				rb_cancelled.setChecked(false);
				
				mDisplayAdapter.setFilter(UtilConst.FILTER_PENDING, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});
		
		rb_rejected.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_all.setChecked(false);
				rb_approved.setChecked(false);
				rb_pending.setChecked(false);
				rb_cancelled.setChecked(false);
				
				mDisplayAdapter.setFilter(UtilConst.FILTER_REJECTED, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});
		
		rb_cancelled.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_all.setChecked(false);
				rb_approved.setChecked(false);
				rb_pending.setChecked(false);
				rb_rejected.setChecked(false);
				
				mDisplayAdapter.setFilter(UtilConst.FILTER_CANCELLED, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});
		
		// Starts with an empty list so the list view has an adapter before data arrives;
		// onPostExecute fills this same adapter's dispdata rather than setting a new adapter.
		ArrayList<DataRequest> tmplist = new ArrayList<DataRequest>();
		mDisplayAdapter = new AdapterRequestLeave(mContext, tmplist, UtilConst.REQ_TYPE_LEAVE, mPa);
		ListView v_lv = (ListView)findViewById(R.id.lv_content);
		v_lv.setAdapter(mDisplayAdapter);		
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.dl_drawer);
		mDrawerList = (ListView)findViewById(R.id.lv_drawercontent);
		mDrawerAdapter = new AdapterDrawer(ActivityReqLeaveList.this,
										   R.layout.drawer_listitem,
										   UtilDrawer.getDrawerItems(mContext, 4),
										   4);
	  
		mDrawerList.setAdapter(mDrawerAdapter); 
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		 
		ImageView iv_drawer = (ImageView)findViewById(R.id.iv_drawer);
		iv_drawer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
		   }
		});
		mSortMode = 0;
		// The first fetch runs with mSortMode 0, so the initial list is ordered by leave start
		// date, newest first.
		new GetData().execute(new String[]{mPa.userid, mPa.token});
		
		// Arms the inactivity timer; onUserInteraction pushes it back and onDestroy cancels it.
		handler.postDelayed(sessionTimeoutTask, SESSIONTIMEOUT);
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
		// Receiver is registered only while the activity is in the foreground and unregistered in
		// onPause, so mail-count refreshes touch views only while visible.
		LocalBroadcastManager.getInstance(mContext).registerReceiver((onNotice), new IntentFilter("BROADCASTMESSAGE"));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
	}
	
	@Override
	protected void onDestroy()
	{
		// Removing the pending task stops a destroyed activity from later forcing a jump to the
		// login screen.
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}
	 
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();
		// Resetting at most once per buffer interval avoids reposting the Handler task on every
		// touch; for example, with the timer set at time 0 and a touch at any later time past the
		// buffer, the timeout moves to that touch time plus SESSIONTIMEOUT.
		if (currentTime - lastTouchTime > UtilConst.APP_iNACTIVITY_BUFFER) //only reset the timer if 30 sec has elapsed
		{
			lastTouchTime = currentTime;
			handler.removeCallbacks(sessionTimeoutTask);
			handler.postDelayed(sessionTimeoutTask, SESSIONTIMEOUT);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		Intent mIntent = new Intent(mContext, ActivityHome.class);
		mIntent.putExtra("PASSALONG", mPa.code);
		mIntent.putExtra( "USERID", mPa.userid);
		mIntent.putExtra( "USERNAME", mPa.username);
		mIntent.putExtra("TOKEN", mPa.token);
        startActivity(mIntent);
        overridePendingTransition(0, 0);
        finish();
	}
	
	private void dologout(){
		Intent mIntent4Logout = new Intent(mContext, ActivityLogout.class);
		// The logout screen's result comes back through onActivityResult under
		// REQUEST_TYPE_LOGOUT.
		startActivityForResult(mIntent4Logout, UtilConst.REQUEST_TYPE_LOGOUT);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Only an OK result from the logout request leads to the login screen; any other result
		// leaves this list open.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT){
			if(resultCode==RESULT_OK){
				Intent i = new Intent(mContext, ActivityLogin.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		}		
	}
	
    /**
     * Orders by leave start time, largest first; for from values 5000 and 3000 it returns -1, so
     * the 5000 request comes first, and equal values return 0.
     */
    class LeaveComparatorLeaveDate implements Comparator<DataRequest> {
        public int compare(DataRequest o1, DataRequest o2) {
            if(o1.from == o2.from){
                return 0;
            }else{
            	if(o1.from > o2.from){
            		return -1; //descending order
            	}else{
            		return 1;
            	}
            } 
        }
    }

    class LeaveComparatorApplyDate implements Comparator<DataRequest> {
        public int compare(DataRequest o1, DataRequest o2) {
            if(o1.reqdate == o2.reqdate){
                return 0;
            }else{
            	if(o1.reqdate > o2.reqdate){
            		return -1; //descending order
            	}else{
            		return 1;
            	}
            } 
        }
    }
    
    /**
     * Sorts by status ascending, then by leave start descending within the same status; for
     * statuses 1 and 2 the status-1 row comes first whatever the dates.
     */
    class LeaveComparatorMixed implements Comparator<DataRequest> {
        public int compare(DataRequest o1, DataRequest o2) 
        {
            if(o1.status == o2.status)
            {
            	if(o1.from == o2.from){
                    return 0;
                }else{
                	if(o1.from > o2.from){
                		return -1; //descending order
                	}else{
                		return 1;
                	}
                } 
            }
            else
            {
            	if(o1.status < o2.status)
            	{
            		return -1;
            	}
            	else
            	{
            		return 1;
            	}
            }
        }
    }
    
	/**
	 * err doubles as the outcome flag: it stays null only when the reply parsed and carried data,
	 * and any non-null value makes onPostExecute show a popup instead of touching the list.
	 */
	private class GetData extends AsyncTask<String, Void, ArrayList<DataRequest> > {
		ProgressDialog pd;
		String err = null;
		
		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected ArrayList<DataRequest> doInBackground( String... params ) {
			ArrayList<DataRequest> tmplist = new ArrayList<DataRequest>();
			
			ArrayList<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("buscaptainid", params[0]));
		
			// params[0] is sent as the buscaptainid form field and params[1] is passed as the
			// token argument; a null return means the post failed and UtilApp.err holds the error
			// body.
			String rets = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_leave_list), postparams, params[1]);

			if ( rets == null ){
				Log.v(TAG, "get return null");
				try{
					// The failure body is parsed as JSON for its errorMessage; if that body is not
					// valid JSON or lacks the key, the exception text becomes err instead.
					JSONObject tmpjo = new JSONObject(UtilApp.err);
					err = tmpjo.getString("errorMessage");
				}
				catch(JSONException je){
					err = je.getMessage();
					je.printStackTrace();
				}
			}else{
				Log.v(TAG, "get return non null");
				
				try{
					JSONObject jsonRootObject = new JSONObject(rets);
					Boolean is_success = jsonRootObject.getBoolean("success");
					
					if(is_success)//if true then we are going to process the data because we can get the data from the server
					{
						Log.v(TAG, "success is true");
						
						// A successful reply without data is still an error: a non-empty
						// errorMessage is used, otherwise the generic no-information string. If
						// the key itself is absent, getString throws and the catch block supplies
						// the exception text.
						if(jsonRootObject.isNull("data"))
						{
							Log.v(TAG, "data is null");
							
							if(!"".equals(jsonRootObject.getString("errorMessage"))){
								err = jsonRootObject.getString("errorMessage");
							}
							
							if(err == null){
								err = getString(R.string.err_noinforeturned);
							}
						}
						else
						{
							Log.v(TAG, "data is not null");
							
							JSONArray jsonArray = jsonRootObject.getJSONArray("data");
							
							for (int i = 0; i < jsonArray.length(); i++) {
								
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								
								int type 			= -1;
								String typedesc		= ""; 
								long from 		= 0;
								long to 		= 0;
								String desc		= "";
								String comments 	= "";
								int status 			= 0;
								long reqdate 	= 0;
								long approvedrejdate 	= 0;
								
								// Fields read with getInt, getString or getLong must be present; a
								// missing one throws, which stops the loop and puts the exception
								// text in err, so no partial list is shown.
								int id = jsonObject.getInt("ID");
								
								// The leave type is not mapped to a code; rows keep -1 and show
								// typedesc.
								type = -1;
								
								typedesc = jsonObject.getString("LeaveTypeFriendlyText");
								// Server dates arrive in Unix seconds and are multiplied by 1000
								// for milliseconds; for example 86400 becomes 86400000. The long
								// literal keeps the product in long arithmetic.
								from = jsonObject.getLong("StartDateInUnixFormat") * 1000L;
								to = jsonObject.getLong("EndDateInUnixFormat") * 1000L;
								
								// Null remarks become empty strings so the adapter never gets a
								// null text field.
								if(jsonObject.isNull("ApplicantRemarks")){
									desc = "";
								}else{
									desc = jsonObject.getString("ApplicantRemarks");
								}
								
								if(jsonObject.isNull("ApproverRemarks")){
									comments = "";
								}else{
									comments = jsonObject.getString("ApproverRemarks");
								}
								
								String status_str = jsonObject.getString("Status");
								// Status arrives as a string code: "1" pending, "2" approved, "3"
								// rejected, "4" cancelled; anything else, such as "5", maps to
								// STATUS_UNKNOWN.
								if("1".equals(status_str))
								{
									status = UtilConst.STATUS_PENDING;
								}
								else if("2".equals(status_str))
								{
									status = UtilConst.STATUS_APPROVED;
								}
								else if("3".equals(status_str))
								{
									status = UtilConst.STATUS_REJECTED;
								}
								else if("4".equals(status_str))
								{
									status = UtilConst.STATUS_CANCELLED;
								}
								else
								{
									status = UtilConst.STATUS_UNKNOWN;
								}
								
								reqdate = jsonObject.getLong("SubmittedDateInUnixFormat") * 1000L;
								approvedrejdate = jsonObject.getLong("ApprovalDateInUnixFormat") * 1000L;
								
								DataRequest req = new DataRequest();
								req.id = id;
								req.type = type;
								req.typedesc = typedesc;
								req.from = from;
								req.to = to;
								req.desc = desc;
								req.comments = comments;
								req.status = status;
								req.reqdate = reqdate;
								req.approvedrejdate = approvedrejdate;
								req.ref = "";
								tmplist.add(req);
							}
						}
					}
					else
					{//if false then there is error, you need to retrieve the error message
						Log.v(TAG, "success is false, error occured");
						// A false success flag takes the server's errorMessage; if that key is
						// missing the JSONException path sets err.
						err = jsonRootObject.getString("errorMessage"); 
					}
				}
				catch(JSONException je){
					err = je.getMessage(); 
					je.printStackTrace();
				}
			}
			
			// The list is returned even when err is set, but onPostExecute ignores it in that
			// case.
			return tmplist;
		}

		@Override
		protected void onPostExecute(ArrayList<DataRequest> result) 
		{
			// The dialog is dismissed before either outcome, so it never stays up after a fetch
			// ends.
			UtilApp.dismissProgressDialog(pd);
			if(null == err)
            {
				// The rows are copied into the adapter's own dispdata instead of swapping the
				// list, so the reference the sort and filter code use stays the same.
				mDisplayAdapter.dispdata.clear();
				for( int i=0;i<result.size();i++)
				{
					mDisplayAdapter.dispdata.add(result.get(i));
				}
				
				if(mSortMode == 0)
				{
					Collections.sort(mDisplayAdapter.dispdata, new LeaveComparatorLeaveDate());
				}
				else if (mSortMode == 1)
				{
					Collections.sort(mDisplayAdapter.dispdata, new LeaveComparatorApplyDate());
				}
				else
				{
					Collections.sort(mDisplayAdapter.dispdata, new LeaveComparatorMixed());
				}
				// The filter is re-applied after sorting so a selected status button stays in
				// effect after refresh.
				mDisplayAdapter.setFilter(mDisplayAdapter.mFilterMode, true);
				mDisplayAdapter.notifyDataSetChanged();
            }
            else
            {
            	UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
            }
		}
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener 
	{
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	      {
	    	  // Closing the drawer comes first so it is shut whether the item logs out or opens
	    	  // another screen.
	    	  mDrawerLayout.closeDrawer(mDrawerList);//close the drawer first
	    	  // Position 12 goes to dologout, which waits for a result before opening login; every
	    	  // other position is passed to UtilDrawer with the session.
	    	  if(position==12) //logout
	    	  {
	    		  dologout();
	    	  }
	    	  else
	    	  {
	    		  UtilDrawer.processDrawerAction(mContext, position, 4, mPa, false);
	    	  }
	      }
	}
	
	/**
	 * On each BROADCASTMESSAGE it fetches the unread count again and updates the mail icon, using
	 * the same URL and session as init.
	 */
	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			int mail_count = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
			UtilMsg.setMsgImage((ImageView)findViewById(R.id.iv_mail), mail_count);
		}
	};
}
