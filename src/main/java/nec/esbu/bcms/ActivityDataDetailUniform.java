/*
 * Shows the details of one request, taken from a DataRequest parcelable in the intent, and uses
 * the same pass-along gate as the other screens. The REQUESTTYPE extra decides which list screen
 * the back actions open and which drawer variant is built. The home, mail and drawer actions
 * forward the code, user id, name and token. The screen logs out when idle: logoutTask is posted
 * once in init, onUserInteraction reschedules it, and onDestroy cancels it. While the screen is
 * visible, a local broadcast receiver refreshes the mail icon from the unread-message count.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityDataDetailUniform extends Activity {
	private static final String TAG = "ActivityDataDetail";
	
	private Context mContext;
	private DataPassAlong mPa;
	/**
	 * Request type from the REQUESTTYPE extra, defaulting to -1. Both the back handlers and the
	 * drawer switches branch on it.
	 */
	private int mType;
	
	/**
	 * Starts at creation time, so an interaction within the buffer interval after opening does not
	 * reschedule the logout.
	 */
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Clears the static login flag and opens the login screen with CLEAR_TASK plus NEW_TASK, which
	 * empties the back stack before this activity finishes.
	 */
	private final Runnable logoutTask = new Runnable() {
		@Override
		public void run() {
			ActivityLogin.isLoggedin = false;
			Intent intLogin = new Intent(mContext, ActivityLogin.class);
			intLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intLogin);
			finish();
		}
	};
	
	private AdapterDrawer mDrawerAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_detail_uniform);
		
		mContext = this;
		
		Intent i = getIntent();
		String passalongCode = i.getStringExtra("PASSALONG");
		// Finishes without building the screen unless the caller supplied the matching pass-along
		// code.
		if (!passalongCode.equals(getString(R.string.passalong))){
			finish();
			return;
		}
		mPa = new DataPassAlong();
		mPa.code = passalongCode;
		mPa.token = i.getStringExtra("TOKEN");
		mPa.userid=i.getStringExtra("USERID");
		mPa.username=i.getStringExtra("USERNAME");
		
		init(i);
	}
	
	private void init(Intent i) {
		// -1 marks a missing time; in that case tv_time keeps its layout text.
		long requestTime = i.getLongExtra("REQUESTTIME", -1);
		if (requestTime != -1)
			((TextView)findViewById(R.id.tv_time)).setText(UtilApp.timestamp2Date(requestTime, "HH:mm / d MMMM yyyy"));
		
		TextView tv_topbartitle = (TextView)findViewById(R.id.tv_topbartitle);	
		
		DataRequest reqdetails = i.getParcelableExtra("DATAREQUEST");

		((TextView)findViewById(R.id.tv_orderno)).setText(reqdetails.orderno);
		((TextView)findViewById(R.id.tv_size)).setText(reqdetails.size);
		((TextView)findViewById(R.id.tv_location)).setText(reqdetails.pickupLocation);
		((TextView)findViewById(R.id.tv_type)).setText(reqdetails.typedesc);
		// A date of -1 hides the whole row rather than showing an empty value; reqdate below
		// follows the same rule.
		if (reqdetails.collecteddate == -1){
			((LinearLayout)findViewById(R.id.ll_collecteddate)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tv_collecteddate)).setText(UtilApp.timestamp2Date(reqdetails.collecteddate, "dd/MM/yyyy"));
		}
		if (reqdetails.reqdate == -1){
			((LinearLayout)findViewById(R.id.ll_submitteddate)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tv_submitteddate)).setText(UtilApp.timestamp2Date(reqdetails.reqdate, "dd/MM/yyyy"));
		}
		// The description is trimmed only to test for emptiness, while the untrimmed text is
		// displayed.
		String sDesc = reqdetails.desc.trim();
		if ("".equals(sDesc)){
			((LinearLayout)findViewById(R.id.ll_desc)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tv_desc)).setText(reqdetails.desc);
		}
		
		// A status outside the three uniform constants leaves the status label empty.
		String statusdesc = "";
		switch (reqdetails.status){
			case UtilConst.STATUS_UNIFORM_PENDING:
				statusdesc = getString(R.string.pending) ;
			break;
			case UtilConst.STATUS_UNIFORM_READYFORCOLLECTION:
				statusdesc = getString(R.string.readyforcollection) ;
				break;
			case UtilConst.STATUS_UNIFORM_COLLECTED:
				statusdesc = getString(R.string.collected) ;
				break;
		}
		((TextView)findViewById(R.id.tv_status)).setText(statusdesc);
		
		// request type: 0 leave, 1 uniform, 2 commendation
		mType = i.getIntExtra("REQUESTTYPE", -1);
		
		((TextView)findViewById(R.id.tv_collecteddate_lbl)).setText(getString(R.string.collecteddatecol));
		((TextView)findViewById(R.id.tv_materialnum)).setText(reqdetails.itemnumber);
		((LinearLayout)findViewById(R.id.ll_materialnum)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_qty)).setText(String.valueOf(reqdetails.qty));
		((LinearLayout)findViewById(R.id.ll_qty)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tv_typelbl)).setText(getString(R.string.itemcol));
		((TextView)findViewById(R.id.tv_desclbl)).setText(getString(R.string.request_type_col));		
		
		// Home button
		ImageView ivHome_toolbar = (ImageView)findViewById(R.id.iv_home);
		// Like the other navigation buttons, this forwards the four pass-along extras, turns off
		// the transition animation and finishes, so this screen does not stay on the back stack.
		ivHome_toolbar.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityHome.class);
	            i.putExtra("PASSALONG", mPa.code);
	            i.putExtra("USERID", mPa.userid);
	            i.putExtra("USERNAME", mPa.username);
	            i.putExtra("TOKEN", mPa.token);
	            startActivity(i);
	            overridePendingTransition(0, 0);
	            finish();			
			}
		});
				
		// Mail button
		ImageView ivMail_toolbar = (ImageView)findViewById(R.id.iv_mail);
		// Sets the mail icon from the unread count fetched with the user id and token; onNotice
		// repeats this on each BROADCASTMESSAGE.
		UtilMsg.setMsgImage(ivMail_toolbar, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		ivMail_toolbar.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityMessageList.class);
	            i.putExtra("PASSALONG", mPa.code);
	            i.putExtra("USERID", mPa.userid);
	            i.putExtra("USERNAME", mPa.username);
	            i.putExtra("TOKEN", mPa.token);
				startActivity(i);
	            overridePendingTransition(0, 0);
	            finish();

			}
		});
		
		//"<" Back button
		ImageView ivBack = (ImageView)findViewById(R.id.iv_back);
		// Mirrors onBackPressed. For a type other than the three request types, in stays null and
		// the tap does nothing.
		ivBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in= null;
        		switch(mType){
	        		case UtilConst.REQ_TYPE_LEAVE:
	        			in = new Intent(mContext, ActivityReqLeaveList.class);
	        			break;
	        		case UtilConst.REQ_TYPE_UNIFORM:
	        			in = new Intent(mContext, ActivityReqUniformList.class);
	        			break;
	        		case UtilConst.REQ_TYPE_COMMENDATION:
	        			in = new Intent(mContext, ActivityReviewCommendationList.class);
	        			break;
        		}
        		if (in != null){
		            in.putExtra("PASSALONG", mPa.code);
		            in.putExtra("USERID", mPa.userid);
		            in.putExtra("USERNAME", mPa.username);
		            in.putExtra("TOKEN", mPa.token);
		            startActivity(in);
		            overridePendingTransition(0, 0);
		            finish();
        		}
			}
		});			
		
		// drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView)findViewById(R.id.lv_drawercontent);
		// Leave and uniform both use drawer variant 4, commendation uses 1000 and any other type
		// uses 0. DrawerItemClickListener passes the same numbers to processDrawerAction, so the
		// two switches must stay in step.
		switch(mType){
    		case UtilConst.REQ_TYPE_LEAVE:
    			mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 4), 4);
    			break;
    		case UtilConst.REQ_TYPE_UNIFORM:
    			mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 4), 4);
    			break;	
    		case UtilConst.REQ_TYPE_COMMENDATION:
    			mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 1000), 1000);
    			break;
    		default:
    			mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 0), 0);
    			break;
    	}
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());		
		
		ImageView iv_openDrawer = (ImageView)findViewById(R.id.iv_drawer);
		iv_openDrawer.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		
		// log out automatically after 8 minutes without interaction
		handler.postDelayed(logoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Registering in onResume and unregistering in onPause means the mail icon refreshes only
		// while the screen is in the foreground.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));
	};
	
	@Override
	protected void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
	};
	
	@Override
	protected void onDestroy() {
		// Cancels the pending logout so it cannot start the login screen after this activity is
		// destroyed.
		handler.removeCallbacks(logoutTask);
		super.onDestroy();
	}

	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ImageView ivMail_toolbar = (ImageView)findViewById(R.id.iv_mail);
			UtilMsg.setMsgImage(ivMail_toolbar, UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token));
		}
	};	
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long now = System.currentTimeMillis();
		// Reschedules only if more than the buffer interval has passed since the last reset, so a
		// burst of touches costs one repost. The logout still fires a full timeout after the last
		// reset.
		if ((now - lastInteractionTime) > UtilConst.APP_iNACTIVITY_BUFFER){
			lastInteractionTime = now;
			handler.removeCallbacks(logoutTask);
			handler.postDelayed(logoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}	
	
	@Override
	public void onBackPressed(){
		// With an unmatched type, in stays null and Back leaves the screen open, because
		// super.onBackPressed is never called.
		Intent in = null;
		switch(mType){
    		case UtilConst.REQ_TYPE_LEAVE:
    			in = new Intent(mContext, ActivityReqLeaveList.class);    			
    			break;
    		case UtilConst.REQ_TYPE_UNIFORM:
    			in = new Intent(mContext, ActivityReqUniformList.class);    			
    			break;
    		case UtilConst.REQ_TYPE_COMMENDATION:
    			in = new Intent(mContext, ActivityReviewCommendationList.class);    			
    			break;
		}
		if (in != null){
            in.putExtra("PASSALONG", mPa.code);
            in.putExtra("USERID", mPa.userid);
            in.putExtra("USERNAME", mPa.username);
            in.putExtra("TOKEN", mPa.token);
            startActivity(in);
            overridePendingTransition(0, 0);
            finish();
		}	     
	}
	
	/**
	 * Asks for confirmation through ActivityLogout; onActivityResult acts only on RESULT_OK for
	 * this request code.
	 */
	private void dologout() {
		Intent intLogout = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(intLogout, UtilConst.REQUEST_TYPE_LOGOUT);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == UtilConst.REQUEST_TYPE_LOGOUT){
			if (resCode == RESULT_OK){
				// Unlike logoutTask, this login launch sets no task flags and does not clear the
				// static login flag here.
				Intent intLogin = new Intent(mContext, ActivityLogin.class);
				startActivity(intLogin);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}	

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 12 always logs out, whatever the request type. Other positions go to
			// processDrawerAction with the variant that was used to build the drawer.
			if (position == 12){
				dologout();
			}else{
				switch(mType){
		    		case UtilConst.REQ_TYPE_LEAVE:
		    			mDrawerLayout.closeDrawer(mDrawerList);
		    			UtilDrawer.processDrawerAction(mContext, position, 4, mPa, true);
		    			break;
		    		case UtilConst.REQ_TYPE_UNIFORM:
		    			mDrawerLayout.closeDrawer(mDrawerList);
		    			UtilDrawer.processDrawerAction(mContext, position, 4, mPa, true);
		    			break;
		    		case UtilConst.REQ_TYPE_COMMENDATION:
		    			mDrawerLayout.closeDrawer(mDrawerList);
		    			UtilDrawer.processDrawerAction(mContext, position, 1000, mPa, true);
		    			break;
		    		default:
		    			// For the default variant the drawer is not closed, and false is passed
		    			// instead of true.
		    			UtilDrawer.processDrawerAction(mContext, position, 0, mPa, false);
		    			break;
				}
			}			
		}
	}	
	
}
