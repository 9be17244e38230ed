/*
 * Lets a signed-in user pick a uniform item and size, see the entitlement and quota for that size,
 * choose a quantity and add it to a cart on the server. Selections drive the flow. onCreate checks
 * the pass-along extras, builds the views in init and starts GetUniformItem; choosing an item runs
 * GetUniformSize, and choosing a size runs CheckQuota. CheckQuota's reply sets quotaLeft and
 * orderableCount, which bound the quantity buttons and the submit check, and confirming the dialog
 * runs AddOrder. The "-1" code on each spinner's first entry means nothing is chosen, and a
 * Handler timer returns the user to login after a period without interaction.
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
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReqUniformAdd_Backup extends Activity
{
	private static final String TAG = "ActivityReqUniformAdd";

	private DrawerLayout mDrawerLayout;	
	private ListView mDrawerList;	
	private AdapterDrawer mDrawerAdapter;
	
	private TextView tvsubmit;	
	private Context mContext;
	/**
	 * Holds the code, token, user id and user name from the launching intent; every request sends
	 * mPa.token and every navigation copies these four values into the next intent.
	 */
	private DataPassAlong mPa;
	private LinearLayout rlqty;
	private ListView lv;
	/**
	 * Read from the BCMS preferences in onCreate and sent as the Gender parameter by
	 * GetUniformItem; it is null when no GENDER key was stored.
	 */
	private String gender;
	
	/**
	 * Selected codes start at "-1", the same code as each spinner's placeholder entry, so an
	 * untouched spinner reads as no choice.
	 */
	private String mLocationCode = "-1";
	private String mUniformItemCode = "-1";
	private String mSizeCode = "-1";
	/**
	 * Quantity to order, kept between 1 and orderableCount by the plus and minus buttons and reset
	 * to 1 by each CheckQuota reply.
	 */
	private int mQty = 1;
	/**
	 * Filled from availableQuota by CheckQuota; the submit button refuses any mQty above it, and a
	 * value of zero or less hides the quantity and submit views.
	 */
	private Integer quotaLeft = 0;
	private TextView tvqi;
	private TextView tvCartInfo;
	private TextView tvOrderableInfo;
	/**
	 * Both set from the CheckQuota reply; orderableCount is the upper bound the plus button
	 * checks.
	 */
	private Integer totalQtyInCart = 0;
	private Integer orderableCount = 0;
	private RelativeLayout rl_EntitlementList;
	
	private Spinner spLocation;
	private Spinner spUniformItem;
	private Spinner spSize;
	private TextView tvqty;
	
	private AdapterSpinnerData mSpUniformLocation;
	private AdapterSpinnerData mSpUniformItem;
	private AdapterSpinnerData mSpUniformSize;
	private AdapterUniformEntitlement mDisplayAdapter;

	/**
	 * Time of the last interaction that restarted the inactivity timer; onUserInteraction compares
	 * against it so the timer is rescheduled at most once per buffer period rather than on every
	 * touch.
	 */
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Posted on the handler created with this activity; when it runs it marks the user logged out
	 * and opens the login screen with NEW_TASK and CLEAR_TASK, which drops this activity and the
	 * rest of the task's back stack.
	 */
	private final Runnable sessionTimeoutTask = new Runnable()
	{
		public void run() 
		{
			//logout user
			ActivityLogin.isLoggedin = false;				
			Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
	        finish();
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_req_add_uniform);
	    
	    mContext = this;
	    
	    // Gender must be read before GetUniformItem starts, because that task sends it as a
	    // request parameter.
	    SharedPreferences pref = getSharedPreferences("BCMS", MODE_PRIVATE);
        gender = pref.getString("GENDER", null);
	    
		Intent intent = getIntent();
		String pa = intent.getStringExtra("PASSALONG");
		
		// The screen only continues when the PASSALONG extra equals the passalong string resource;
		// otherwise it finishes without building views or starting any request.
		if (!pa.equals(getString(R.string.passalong)))
		{
			finish();
		}
		else
		{
			mPa = new DataPassAlong();
			mPa.code = pa;
			mPa.token = intent.getStringExtra("TOKEN");
			mPa.userid = intent.getStringExtra("USERID");
			mPa.username = intent.getStringExtra("USERNAME");
			
			// init must run before GetUniformItem, because the task's onPostExecute fills
			// mSpUniformItem, which init creates and attaches to the spinner.
			init();
			new GetUniformItem().execute(mPa.token);
		}
	}
	
	/**
	 * Called from the layout with the clicked view; opens the cart screen with the same four
	 * extras onCreate reads, turns off the transition animation and finishes this screen so it
	 * does not stay in the back stack.
	 */
	public void gotoUniformCart(View v)
	{
		Intent intent = new Intent(mContext, ActivityReqUniformCart.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	/**
	 * Looks up the views and wires the two spinners, so that choosing an item loads its sizes and
	 * choosing a size loads its quota. It also wires the quantity, navigation, drawer and submit
	 * controls and starts the inactivity timer.
	 */
	private void init()
	{		
		rlqty = (LinearLayout)findViewById(R.id.rl_qty);
		tvsubmit = (TextView)findViewById(R.id.tv_submit);
		tvqi = (TextView)findViewById(R.id.tv_quotainfo);
		tvCartInfo = (TextView)findViewById(R.id.tv_cartinfo);
		tvOrderableInfo = (TextView)findViewById(R.id.tv_orderableinfo);
		spLocation = (Spinner)findViewById(R.id.sp_location);
		spUniformItem = (Spinner)findViewById(R.id.sp_uniform_item);
		spSize = (Spinner)findViewById(R.id.sp_size);
		rl_EntitlementList = (RelativeLayout)findViewById(R.id.rl_EntitlementList);
		
		// The entitlement list starts empty; CheckQuota later fills mDisplayAdapter.dispdata and
		// calls setListViewHeightBasedOnItems again after adding rows.
		ArrayList<DataEntitlement> al_Entitlement = new ArrayList<DataEntitlement>();		
		mDisplayAdapter = new AdapterUniformEntitlement(mContext, al_Entitlement, mPa);
		
		lv = (ListView)findViewById(R.id.lv_content);
		mDisplayAdapter.notifyDataSetChanged();
		lv.setAdapter(mDisplayAdapter);
		UtilApp.setListViewHeightBasedOnItems(lv);
		
		ArrayList<DataSpinner> al = new ArrayList<DataSpinner>();		
		mSpUniformItem = new AdapterSpinnerData(mContext, al);
		spUniformItem.setAdapter(mSpUniformItem);
		spUniformItem.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			 {
				 // The position indexes mEntries directly, so index 0 is the "-1" placeholder that
				 // GetUniformItem puts first.
				 mUniformItemCode = mSpUniformItem.mEntries.get(pos).typecode;
				 // Going back to the placeholder hides the size spinner and every view that
				 // depends on it; the visibility check skips the hiding when the size spinner is
				 // already not visible.
				 if ("-1".equals(mUniformItemCode))
				 {
					 //reset the size spinner
					 if (spSize.getVisibility() == View.VISIBLE)
					 {
						 spSize.setVisibility(View.GONE);
						 tvqi.setVisibility(View.GONE);
						 tvCartInfo.setVisibility(View.GONE);
						 tvOrderableInfo.setVisibility(View.GONE);
						 rlqty.setVisibility(View.GONE);
						 tvsubmit.setVisibility(View.GONE);
						 rl_EntitlementList.setVisibility(View.GONE);
					 }
				 }
				 else
				 {
					 // A real item hides the old entitlement list and reloads sizes; the size
					 // views keep their state until GetUniformSize replies.
					 rl_EntitlementList.setVisibility(View.GONE);
					 GetUniformSize gs = new GetUniformSize();
					 gs.execute(mPa.token);
				 }
			 }
			  
			 public void onNothingSelected(AdapterView<?> parent) 
			 {			  
			 }
		});
		
		al = new ArrayList<DataSpinner>();		
		mSpUniformSize = new AdapterSpinnerData(mContext, al);
		spSize.setAdapter(mSpUniformSize);
		spSize.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			 {				
				 // As with items, index 0 is the placeholder that GetUniformSize adds, and its
				 // "-1" code means no size is chosen.
				 mSizeCode = mSpUniformSize.mEntries.get(pos).typecode;
				 if ("-1".equals(mSizeCode))
				 {
					 //hide the quota and quantity views
					 tvqi.setVisibility(View.GONE);
					 tvCartInfo.setVisibility(View.GONE);
					 tvOrderableInfo.setVisibility(View.GONE);
					 rlqty.setVisibility(View.GONE);
					 tvsubmit.setVisibility(View.GONE);			 
				 }
				 else
				 {
					 // CheckQuota reads the mSizeCode set just above and sends it as the serial
					 // number.
					 CheckQuota cq = new CheckQuota();
					 cq.execute();
				 }
			 }
			  
			 public void onNothingSelected(AdapterView<?> parent) 
			 {			  
			 }
		});
		
		tvqty = (TextView)findViewById(R.id.tv_qty);
		// Shows the starting quantity of 1 before any quota is known.
		tvqty.setText(String.valueOf(mQty));
		
		ImageView iv = (ImageView)findViewById(R.id.iv_qtyadd);
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The upper bound is orderableCount from the last CheckQuota reply; with
				// orderableCount 2 and mQty 1, two taps leave mQty at 2, and with orderableCount 0
				// or less mQty stays at 1.
				if (mQty < orderableCount)
				{
					mQty++;
					tvqty.setText(String.valueOf(mQty));
				}
			}			
		});
		
		iv = (ImageView)findViewById(R.id.iv_qtyminus);
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The lower bound is 1, so the quantity never drops to zero.
				if (mQty > 1)
				{
					mQty--;
					tvqty.setText(String.valueOf(mQty));
				}
			}			
		});
		
		// The home, mail and cancel buttons all pass the same four extras, turn off the transition
		// and finish this screen.
		iv = (ImageView)findViewById(R.id.iv_home);
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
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
		
		iv = (ImageView)findViewById(R.id.iv_mail);
		// The mail icon shows the unread count fetched here when the screen is built; onNotice
		// repeats the same fetch each time a BROADCASTMESSAGE broadcast arrives.
		int result = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
		UtilMsg.setMsgImage(iv, result);
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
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
		
		iv = (ImageView)findViewById(R.id.iv_cancel);
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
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
		
		//set up drawer menu
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		
		// Set the adapter for the list view
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 
				                   5), 5);
		mDrawerList.setAdapter(mDrawerAdapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		iv = (ImageView)findViewById(R.id.iv_drawer);
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mDrawerLayout.openDrawer(mDrawerList);				
			}			 
		});
		
		tvsubmit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Rejects a quantity above the remaining quota; for example quotaLeft 2 and mQty 3
				// shows the reachentquota message, while mQty 2 goes on to the confirmation.
				if (quotaLeft < mQty)
				{
					UtilApp.showPopupMsg(mContext, getString(R.string.reachentquota));					
				}
				else
				{
					// The summary reads the selected spinner positions back out of mEntries to
					// show the chosen descriptions; the reason line is always the fixed text
					// Entitlement.
					int ipos = spUniformItem.getSelectedItemPosition();
					DataSpinner cm = mSpUniformItem.mEntries.get(ipos);
					String strconfirm = getString(R.string.uniformitem) + ": " + cm.typedesc + "\n";
					
					ipos = spSize.getSelectedItemPosition();
					cm = mSpUniformSize.mEntries.get(ipos);
					strconfirm += getString(R.string.size) + ": " + cm.typedesc + "\n";
					strconfirm += getString(R.string.reason) + ": " + "Entitlement" + "\n";
					strconfirm += getString(R.string.quantity) + ": " + mQty + "\n\n";
					strconfirm += getString(R.string.qnconfirm);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);				    
				    builder.setTitle(getString(R.string.uniformapplication));
				    builder.setMessage(strconfirm);
				    builder.setNegativeButton(getString(R.string.nocap), null);
				    // Only the positive button starts AddOrder; the negative button has no
				    // listener and just closes the dialog.
				    builder.setPositiveButton(getString(R.string.yescap), new DialogInterface.OnClickListener()
				    {
				           @Override
				           public void onClick(DialogInterface dialog, int which) 
				           {
				        	   AddOrder au = new AddOrder();
				        	   au.execute();
				           }
				       });			    	    
				    builder.show();
				}
			}
		});
		
		// First scheduling of the inactivity logout; onUserInteraction reschedules it and
		// onDestroy cancels it.
		handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered on resume and unregistered on pause, so the mail icon only refreshes while
		// the screen is in the foreground.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));	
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
		// Removing the pending task stops the logout from running after this activity is
		// destroyed.
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}
	
	@Override
	public void onUserInteraction() 
	{		
	     super.onUserInteraction();
	     long currentTime = System.currentTimeMillis();
	     // A touch within the buffer leaves the earlier deadline in place, so rapid touches do not
	     // repost the task each time.
	     if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) 
	     {
	         // More than 30 seconds have passed since the last user interaction
	    	 lastInteractionTime = currentTime;
	         handler.removeCallbacks(sessionTimeoutTask);
	         handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
	     }
	}
	
	@Override
	public void onBackPressed() 
	{		
	    // Back always goes to the uniform request list, whatever screen came before, and finishes
	    // this one.
	    Intent intent = new Intent(mContext, ActivityReqUniformList.class);
	    intent.putExtra("PASSALONG", mPa.code);
	    intent.putExtra("USERID", mPa.userid);
	    intent.putExtra("USERNAME", mPa.username);
	    intent.putExtra("TOKEN", mPa.token);
        startActivity(intent);
        overridePendingTransition(0, 0);
	    finish();
    }

	/**
	 * Refreshes the mail icon with a fresh unread count; the intent's content is not read.
	 */
	private BroadcastReceiver onNotice= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			ImageView iv = (ImageView)findViewById(R.id.iv_mail);
			int result = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
			UtilMsg.setMsgImage(iv, result);
		}
	};
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener 
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {	    	
	    	mDrawerLayout.closeDrawer(mDrawerList);
	    	
	    	// Position 12 goes through ActivityLogout for a result; every other position is handed
	    	// to UtilDrawer.processDrawerAction with skiponreload false.
	    	if (position == 12)
	    	{
	    		//logout
	    		dologout();
	    	}	    
	    	else
	    	{
	    		boolean skiponreload = false;	    	
		    	UtilDrawer.processDrawerAction(mContext, position, 5, mPa, skiponreload);
	    	}
	    }
	}
	
	private void dologout()
	{
	    Intent i = new Intent(mContext, ActivityLogout.class); 
	    // The outcome comes back to onActivityResult under REQUEST_TYPE_LOGOUT.
	    startActivityForResult(i, UtilConst.REQUEST_TYPE_LOGOUT);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
       // Only a RESULT_OK from the logout screen moves to login; any other result leaves this
       // screen open.
       if(requestCode == UtilConst.REQUEST_TYPE_LOGOUT && resultCode == RESULT_OK)
       {
    	   Intent intent = new Intent(mContext, ActivityLogin.class);
    	   startActivity(intent);
    	   overridePendingTransition(0, 0);
    	   finish();
       }
    }
	
	/**
	 * Posts a uniform request with the size serial number, user id, quantity and pickup location
	 * id to url_uniform_add; on success a dialog sends the user to the request list, otherwise err
	 * is shown in a popup.
	 */
	private class RequestUniform extends AsyncTask<Void, Void, Boolean> 
	{
		String err = null;
		ProgressDialog pd;
         @Override
         protected void onPreExecute() 
         {
			 pd = UtilApp.showProgressDialog(mContext, null, mContext.getString(R.string.plswait));		    	 
         }
        
        @Override               
        protected Boolean doInBackground(Void... p) 
        {
        	Boolean result = false;
        	
    		// request parameters
    		JSONObject requestbody = new JSONObject();	
    		try
    		{
    			// mSizeCode must be numeric: "-1" parses, but a non-numeric code throws
    			// NumberFormatException and the request is never sent.
    			requestbody.put("SerialNumber", Integer.valueOf(mSizeCode));
    			requestbody.put("PersonnelNumber", mPa.userid);
    			requestbody.put("Quantity", mQty);
    			requestbody.put("PickUpLocationID", mLocationCode);
    		} 
    		catch (NumberFormatException e) 
    		{        			
    			e.printStackTrace();
    			err = getString(R.string.err_invalid_parameter);
    		} 
    		catch (JSONException e) 
    		{
    			e.printStackTrace();
    			err = getString(R.string.err_invalid_parameter);
    		}
    		
    		// A failed body build skips the network call and returns false, so onPostExecute shows
    		// the parameter error.
    		if (err == null)
    		{
        		String url = getString(R.string.url_base) + 
        				     getString(R.string.url_uniform_add);
        		
        		String jsonresult = UtilApp.doHttpPostJsonInput(url, requestbody.toString(), mPa.token);
        		// A null reply means the call failed; the error body is read from UtilApp.err as
        		// JSON, and if it is not valid JSON the parse exception message is shown instead.
        		if (jsonresult == null)
        		{        			
        			Log.v(TAG, "get return null");
					try 
					{
						JSONObject returnobj = new JSONObject(UtilApp.err);
	        			err = returnobj.getString("errorMessage");
					} 
					catch (JSONException e) 
					{			
						err = e.getMessage();
						e.printStackTrace();					
					}					
        		}
        		else
        		{
        			Log.v(TAG, "get return non null");
        			
        			JSONObject obj;
					try 
					{
						obj = new JSONObject(jsonresult);
						// A reply that parses but has success false carries its own errorMessage,
						// which becomes the popup text.
						if (obj.getBoolean("success"))
	        			{
	        				Log.v(TAG, "success is true");
	        				result = true;	        				
	        			}
	        			else
	        			{
	        				Log.v(TAG, "success is false, error occured");
	        				err = obj.getString("errorMessage");
	        			}
					} 
					catch (JSONException e) 
					{						
						err = e.getMessage();
						e.printStackTrace();
					}
        		}
    	    }

    		return (result);
         }

         @Override
         protected void onPostExecute(final Boolean success) 
         {        	 
        	 // The progress dialog is dismissed before either outcome is shown.
        	 UtilApp.dismissProgressDialog(pd);
        	 if (success)
        	 {
				 AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
			     builder1.setMessage(getString(R.string.uniformappsuccess));
			     builder1.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			     {
			           @Override
			           public void onClick(DialogInterface dialog, int which) 
			           {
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
			      builder1.show();
        	 }
        	 else
        	 {
        		 UtilApp.showPopupMsg(mContext, err);
        	 }
         }
	}
	
	/**
	 * Fetches the quota and entitlement rows for the chosen size and user. doInBackground sets
	 * successful and err. onPostExecute then either shows err or updates quotaLeft,
	 * totalQtyInCart, orderableCount, the entitlement list and which of the quantity and submit
	 * views are visible.
	 */
	private class CheckQuota extends AsyncTask<Void, Void, JSONObject> 
	{      
		private String err;
		Boolean successful = false;
		
		@Override
       	protected JSONObject doInBackground(Void... params) 
  	    {
			// Starts as an empty object so onPostExecute always receives a non-null value; it is
			// only read when successful is true.
			JSONObject result = new JSONObject();
    
			JSONObject requestbody = new JSONObject();			
			try 
			{
				requestbody.put("SerialNumber", Integer.valueOf(mSizeCode));
				requestbody.put("PersonnelNumber", mPa.userid);
			} 
			catch (NumberFormatException e) 
			{		
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
    	
			String jsonresult = null;
			
			if (err == null)
			{
				String url = getString(R.string.url_base) + 
						     getString(R.string.url_uniform_checkquota_entitlement);
    		
				jsonresult = UtilApp.doHttpPostJsonInput(url, requestbody.toString(), mPa.token);
				if (jsonresult == null)
				{
					Log.v(TAG, "get return null");	
					try 
					{						
						JSONObject returnobj = new JSONObject(UtilApp.err);
	        			err = returnobj.getString("errorMessage");
					} 
					catch (JSONException e) 
					{		
						err = e.getMessage();
						e.printStackTrace();						
					}					
				}
				else
				{
					Log.v(TAG, "get return non null");
					try 
					{
						result = new JSONObject(jsonresult);        					
						if (result.getBoolean("success"))
						{
							Log.v(TAG, "success is true");
							successful = true;            					
						}
						else
						{
							Log.v(TAG, "success is false, error occured");
							err = result.getString("errorMessage");
						}
					}
					catch (JSONException e) 
					{	
						err = e.getMessage();
						e.printStackTrace();							
					}
				}  
			}
			else
			{
				// When building the body failed, this replaces the parameter error with
				// err_noinforeturned, so that message is what the popup shows.
				err = getString(R.string.err_noinforeturned);  
				successful = false;
			}
			
			return (result);
		}

		@Override
       	protected void onPostExecute(final JSONObject result) 
		{      
			// The quantity restarts at 1 for each new size before the limits from the reply are
			// applied.
			mQty = 1;
			JSONArray jsons = new JSONArray();
					
			// Old entitlement rows are cleared before the success check, so the adapter's data is
			// empty even when the request failed.
			mDisplayAdapter.dispdata.clear();				
			if (!successful)
			{					
				UtilApp.showPopupMsg(mContext, err);
			}
			else
			{
				try 
				{						
					// The three counts are read before the list; if a later field is missing, the
					// JSONException leaves the earlier values set, and the visibility logic below
					// still runs with them.
					quotaLeft = result.getInt("availableQuota");
					totalQtyInCart = result.getInt("totalQtyInCart");
					orderableCount = result.getInt("orderableCount");
					jsons = result.getJSONArray("lstEntitlement");
					// The list view is only made visible when rows exist; with an empty
					// lstEntitlement this code leaves its visibility unchanged.
					if (jsons.length() > 0)
					{
						rl_EntitlementList.setVisibility(View.VISIBLE);
						for (int i = 0; i < jsons.length(); i++)
						{
							JSONObject json_data = jsons.getJSONObject(i);
							DataEntitlement ur = new DataEntitlement();
							ur._uniformType = json_data.getString("Type");
							ur._totalEntitlement = json_data.getInt("Total");
							ur._used = json_data.getInt("Used");
							ur._remaining = json_data.getInt("Remaining");
							ur._financialYear = json_data.getInt("FinancialYear");
							mDisplayAdapter.dispdata.add(ur);
						} 	
						
						mDisplayAdapter.setData();
						mDisplayAdapter.notifyDataSetChanged();
    					UtilApp.setListViewHeightBasedOnItems(lv);
					}
				}
				catch (JSONException e)
				{		
					err = e.getMessage();
					e.printStackTrace();
				}
				
				rlqty = (LinearLayout)findViewById(R.id.rl_qty);
				tvqi = (TextView)findViewById(R.id.tv_quotainfo);
				tvsubmit = (TextView)findViewById(R.id.tv_submit);
				// Example: availableQuota 0 shows noentitlement and hides the quantity and submit
				// views, while availableQuota 3 shows quantity 1 with the controls; the cart and
				// orderable info views end hidden in both branches.
				if (quotaLeft <= 0)
				{
					//no quota left, cannot apply for uniform
					tvqi.setText(getString(R.string.noentitlement));
					tvqi.setVisibility(View.VISIBLE);
					rlqty.setVisibility(View.GONE);
					tvsubmit.setVisibility(View.GONE);
					tvCartInfo.setVisibility(View.GONE);
					tvOrderableInfo.setVisibility(View.GONE);
				}
				else
				{
					tvqi.setVisibility(View.GONE);
					tvqty.setText(String.valueOf(mQty));
					rlqty.setVisibility(View.VISIBLE);
					tvsubmit.setVisibility(View.VISIBLE);
					tvCartInfo.setVisibility(View.GONE);
					tvOrderableInfo.setVisibility(View.GONE);
				}
			}
        }
	}
	
	/**
	 * Loads the sizes for mUniformItemCode with the locale id, posting form parameters and the
	 * token passed as param[0]. onPostExecute rebuilds the size spinner with the placeholder
	 * first, or hides the size-dependent views and shows err.
	 */
	private class GetUniformSize extends AsyncTask<String, Void, ArrayList<DataSpinner>> 
	{
		ProgressDialog pd;
		String err = null;
     
		@Override
        protected void onPreExecute() 
		{
			pd = UtilApp.showProgressDialog(mContext, null, mContext.getString(R.string.plswait));
		}
	       
		@Override               
		protected ArrayList<DataSpinner> doInBackground(String... param) 
		{
			ArrayList<DataSpinner> al = new ArrayList<DataSpinner>();
			ArrayList<NameValuePair> np = new ArrayList<NameValuePair>();
			np.add(new BasicNameValuePair("UniformItem", mUniformItemCode));
			np.add(new BasicNameValuePair("LocaleID", mContext.getString(R.string.localeID)));
    	
			String url = getString(R.string.url_base) + 
    	 			 	 getString(R.string.url_uniform_size);
			// Same failure handling as the other tasks: a null reply reads its error from
			// UtilApp.err.
			String result = UtilApp.doHttpPost(url, np, param[0]);		
			if (result == null)
			{
				Log.v(TAG, "get return null");        			    			  
				try 
				{
					JSONObject request = new JSONObject(UtilApp.err);
	    			err = request.getString("errorMessage");
				} 
				catch (JSONException e) 
				{
					err = e.getMessage();
					e.printStackTrace();
				}					
			}
			else 
			{
				Log.v(TAG, "get return non null");            			
				try
				{
					JSONObject request = new JSONObject(result);
					if (request.getBoolean("success"))
					{
						Log.v(TAG, "success is true");
						if (request.isNull("data"))
						{
							Log.v(TAG, "data is null");
							// With success true but no data, a non-empty errorMessage becomes the
							// error shown.
							if (!"".equals(request.getString("errorMessage")))
							{
								err = request.getString("errorMessage");
							}
								
							if ("".equals(err))
							{
								err = mContext.getString(R.string.err_noinforeturned);
							}
						}
						else
						{
							Log.v(TAG, "data is not null");
							JSONArray jsons = request.getJSONArray("data");					    		
				    		for (int i = 0; i < jsons.length(); i++)
				    		{
				    			JSONObject _data = jsons.getJSONObject(i);
				    			String desc = _data.getString("Value");
				    			// Entries with an empty Value are dropped; Key becomes the
				    			// typecode later sent as SerialNumber.
				    			if (!"".equals(desc))
				    			{
					    			DataSpinner cm = new DataSpinner();
					    			cm.typecode = _data.getString("Key");
									cm.typedesc = desc;
									al.add(cm);
				    			}
				    		}		    	    		
						}				    		
					}
					else    					
					{
						Log.v(TAG, "success is false, error occured");
						err = request.getString("errorMessage");
					}
				}
				catch (JSONException e)
				{
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			
			return (al);
		}

		@Override
       	protected void onPostExecute(final ArrayList<DataSpinner> result) 
		{	
			UtilApp.dismissProgressDialog(pd);
			// err null means parsing finished, possibly with no sizes, in which case the spinner
			// holds only the placeholder.
			if (err == null)
            {
				//build the size spinner
				mSpUniformSize.mEntries.clear();
				DataSpinner cm = new DataSpinner();
				cm.typecode = "-1";
				cm.typedesc = getString(R.string.selectuniformsize);
				mSpUniformSize.mEntries.add(cm);
				
				for (int i = 0; i < result.size(); i++)
				{
					mSpUniformSize.mEntries.add(result.get(i));
				}
				
				mSpUniformSize.notifyDataSetChanged();
				Spinner size = (Spinner)findViewById(R.id.sp_size);
				// Selecting index 0 and resetting mSizeCode to "-1" keeps a size chosen for the
				// previous item from carrying over.
				size.setSelection(0);
        		mSizeCode = "-1";
        		size.setVisibility(View.VISIBLE);
            }
			else
			{
				//reset the sizecode spinner
				spSize.setVisibility(View.GONE);
				tvqi.setVisibility(View.GONE);
				tvCartInfo.setVisibility(View.GONE);
				tvOrderableInfo.setVisibility(View.GONE);
				rlqty.setVisibility(View.GONE);
				tvsubmit.setVisibility(View.GONE);	
				rl_EntitlementList.setVisibility(View.GONE);
				
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}
	
	/**
	 * Same request and parse flow as GetUniformSize, but it sends LocaleID and Gender and fills
	 * the item spinner; onCreate starts it once.
	 */
	private class GetUniformItem extends AsyncTask<String, Void, ArrayList<DataSpinner>> 
	{
		ProgressDialog pd;
		String err = null;
     
		@Override
        protected void onPreExecute() 
		{
			pd = UtilApp.showProgressDialog(mContext, null, mContext.getString(R.string.plswait));
		}
	       
		@Override               
		protected ArrayList<DataSpinner> doInBackground(String... param) 
		{
			ArrayList<DataSpinner> al = new ArrayList<DataSpinner>();
			ArrayList<NameValuePair> np = new ArrayList<NameValuePair>();			
			np.add(new BasicNameValuePair("LocaleID", mContext.getString(R.string.localeID)));
			np.add(new BasicNameValuePair("Gender", gender));
    	
			String url = getString(R.string.url_base) + 
    	 			 	 getString(R.string.url_uniform_item);
			String result = UtilApp.doHttpPost(url, np, param[0]);		
			if (result == null)
			{
				Log.v(TAG, "get return null");        			    			  
				try 
				{
					JSONObject request = new JSONObject(UtilApp.err);
	    			err = request.getString("errorMessage");
				} 
				catch (JSONException e) 
				{
					err = e.getMessage();
					e.printStackTrace();
				}					
			}
			else 
			{
				Log.v(TAG, "get return non null");            			
				try
				{
					JSONObject request = new JSONObject(result);
					if (request.getBoolean("success"))
					{
						Log.v(TAG, "success is true");
						if (request.isNull("data"))
						{
							Log.v(TAG, "data is null");
							if (!"".equals(request.getString("errorMessage")))
							{
								err = request.getString("errorMessage");
							}
								
							if ("".equals(err))
							{
								err = mContext.getString(R.string.err_noinforeturned);
							}
						}
						else
						{
							Log.v(TAG, "data is not null");
							JSONArray jsons = request.getJSONArray("data");					    		
				    		for (int i = 0; i < jsons.length(); i++)
				    		{
				    			JSONObject _data = jsons.getJSONObject(i);
				    			String typedesc = _data.getString("Value");
				    			// As with sizes, entries with an empty Value are skipped.
				    			if (!"".equals(typedesc))
				    			{
					    			DataSpinner cm = new DataSpinner();
					    			cm.typecode = _data.getString("Key");
									cm.typedesc = typedesc;
									al.add(cm);
				    			}
				    		}		    	    		
						}				    		
					}
					else    					
					{
						Log.v(TAG, "success is false, error occured");
						err = request.getString("errorMessage");
					}
				}
				catch (JSONException e)
				{
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			
			return (al);
		}

		@Override
       	protected void onPostExecute(final ArrayList<DataSpinner> result) 
		{	
			UtilApp.dismissProgressDialog(pd);
			if (err == null)
            {
				//build the uniform item spinner
				mSpUniformItem.mEntries.clear();
				DataSpinner cm = new DataSpinner();
				cm.typecode = "-1";
				cm.typedesc = getString(R.string.selectuniformitem);
				mSpUniformItem.mEntries.add(cm);
				
				for (int i = 0; i < result.size(); i++)
				{
					mSpUniformItem.mEntries.add(result.get(i));
				}
				
				mSpUniformItem.notifyDataSetChanged();
				Spinner uniformitem = (Spinner)findViewById(R.id.sp_uniform_item);
				uniformitem.setSelection(0);
        		mUniformItemCode = "-1";
        		uniformitem.setVisibility(View.VISIBLE);
            }
			else
			{
				//reset the sizecode spinner
				spSize.setVisibility(View.GONE);
				// On failure the item spinner keeps the entries it had, and unlike the size task
				// this branch leaves rl_EntitlementList's visibility as it was.
				tvqi.setVisibility(View.GONE);
				tvCartInfo.setVisibility(View.GONE);
				tvOrderableInfo.setVisibility(View.GONE);
				rlqty.setVisibility(View.GONE);
				tvsubmit.setVisibility(View.GONE);	
				
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}
	
	/**
	 * Fetches pickup locations with a GET that carries only the token. Each row's LocationID and
	 * Name become a spinner entry, and onPostExecute rebuilds mSpUniformLocation with the "-1"
	 * placeholder first.
	 */
	private class GetLocation extends AsyncTask<String, Void, ArrayList<DataSpinner>> 
	{
		ProgressDialog pd;
		String err = null;
     
		@Override
        protected void onPreExecute() 
		{
			pd = UtilApp.showProgressDialog(mContext, null, mContext.getString(R.string.plswait));
		}
	       
		@Override               
		protected ArrayList<DataSpinner> doInBackground(String... param) 
		{
			ArrayList<DataSpinner> al = new ArrayList<DataSpinner>();
    	
			String url = getString(R.string.url_base) + 
    	 			 	 getString(R.string.url_get_pickup_location);
			// Unlike the other loaders, it sends no parameters and does not filter out empty
			// names.
			String result = UtilApp.doHttpGet(url, mPa.token);		
			if (result == null)
			{
				Log.v(TAG, "get return null");        			    			  
				try 
				{
					JSONObject request = new JSONObject(UtilApp.err);
	    			err = request.getString("errorMessage");
				} 
				catch (JSONException e) 
				{
					err = e.getMessage();
					e.printStackTrace();
				}					
			}
			else 
			{
				Log.v(TAG, "get return non null");            			
				try
				{
					JSONObject request = new JSONObject(result);
					if (request.getBoolean("success"))
					{
						Log.v(TAG, "success is true");
						if (request.isNull("data"))
						{
							Log.v(TAG, "data is null");
							if (!"".equals(request.getString("errorMessage")))
							{
								err = request.getString("errorMessage");
							}
								
							if ("".equals(err))
							{
								err = mContext.getString(R.string.err_noinforeturned);
							}
						}
						else
						{
							Log.v(TAG, "data is not null");
							JSONArray jsons = request.getJSONArray("data");					    		
				    		for (int i = 0; i < jsons.length(); i++)
				    		{
				    			JSONObject _data = jsons.getJSONObject(i);
				    			DataSpinner cm = new DataSpinner();
				    			cm.typecode = _data.getString("LocationID");
								cm.typedesc = _data.getString("Name");
								al.add(cm);
				    		}				    	    		
						}				    		
					}
					else    					
					{
						Log.v(TAG, "success is false, error occured");
						err = request.getString("errorMessage");
					}
				}
				catch (JSONException e)
				{
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			
			return (al);
		}

		@Override
       	protected void onPostExecute(final ArrayList<DataSpinner> result) 
		{	
			UtilApp.dismissProgressDialog(pd);
			if (err == null)
            {
				//build the location spinner
				mSpUniformLocation.mEntries.clear();
				DataSpinner cm = new DataSpinner();
				cm.typecode = "-1";
				cm.typedesc = getString(R.string.selectlocation);
				mSpUniformLocation.mEntries.add(cm);
				
				for (int i = 0; i < result.size(); i++)
				{
					mSpUniformLocation.mEntries.add(result.get(i));
				}
				
				mSpUniformLocation.notifyDataSetChanged();
            }
			else
			{
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}
	
	/**
	 * Adds the chosen size and quantity to the user's cart at url_uniform_addtocart; on success a
	 * dialog reopens this same screen with the same extras, otherwise err is shown in a popup.
	 */
	private class AddOrder extends AsyncTask<Void, Void, Boolean> 
	{
		ProgressDialog pd;
		String err = null;
		 
		@Override
		protected void onPreExecute()
		{
			pd = UtilApp.showProgressDialog(mContext, null, mContext.getString(R.string.plswait));		    	 
		}
		
		@Override               
		protected Boolean doInBackground(Void... p) 
		{
			Boolean result = false;
        		
			// request parameters
			JSONObject requestbody = new JSONObject();	
			try
			{
				// Same body as RequestUniform without the pickup location; the Integer parse sends
				// SerialNumber as a number rather than a string.
				requestbody.put("SerialNumber", Integer.valueOf(mSizeCode));
				requestbody.put("PersonnelNumber", mPa.userid);
				requestbody.put("Quantity", mQty);
			} 
			catch (NumberFormatException e) 
			{        			
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
    		
			// A build error skips the post and returns false, with the parameter message as err.
			if (err == null)
			{
	    		String url = getString(R.string.url_base) + 
	    				     getString(R.string.url_uniform_addtocart);
	    		
	    		String jsonresult = UtilApp.doHttpPostJsonInput(url, requestbody.toString(), mPa.token);
	    		if (jsonresult == null)
	    		{        			
	    			Log.v(TAG, "get return null");
					try 
					{
						JSONObject returnobj = new JSONObject(UtilApp.err);
	        			err = returnobj.getString("errorMessage");
					} 
					catch (JSONException e) 
					{			
						err = e.getMessage();
						e.printStackTrace();					
					}					
	    		}
	    		else
	    		{
	    			Log.v(TAG, "get return non null");
	    			
	    			JSONObject obj;
					try 
					{
						obj = new JSONObject(jsonresult);
						if (obj.getBoolean("success"))
	        			{
	        				Log.v(TAG, "success is true");
	        				result = true;	        				
	        			}
	        			else
	        			{
	        				Log.v(TAG, "success is false, error occured");
	        				err = obj.getString("errorMessage");
	        			}
					} 
					catch (JSONException e) 
					{						
						err = e.getMessage();
						e.printStackTrace();
					}
	    		}
			}

			return (result);
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{        	 
			UtilApp.dismissProgressDialog(pd);
			if (success)
			{
				AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
			     builder1.setMessage(getString(R.string.uniformaddtocartsuccess));
			     builder1.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			     {
			           @Override
			           public void onClick(DialogInterface dialog, int which) 
			           {
	        			   // Starting a new instance and finishing this one reloads items from
	        			   // scratch, which resets every spinner, the quantity and the quota
	        			   // values.
	        			   Intent intent = new Intent(mContext, ActivityReqUniformAdd_Backup.class);
	        			   intent.putExtra("PASSALONG", mPa.code);
	       				   intent.putExtra("USERID", mPa.userid);
	        			   intent.putExtra("USERNAME", mPa.username);
	        			   intent.putExtra("TOKEN", mPa.token);
	        			   startActivity(intent);
	        			   overridePendingTransition(0, 0);
	        			   finish();
			           }
			      });	       
			      builder1.show();
			}
			else
			{
				// err holds the server's errorMessage, the parameter error or a JSON parse
				// message, whichever step failed.
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}
}
