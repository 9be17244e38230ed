/*
 * Acts as the hub for bus checks. After the same PASSALONG gate as the other screens, init removes
 * the bus-check values kept in the BCMS preferences, wires the home, mail and drawer controls, and
 * starts the idle-logout timer. Each goto method opens one flow (first parade, last parade, end of
 * trip, history) with the four session extras and finishes this screen. The mail icon's unread
 * state is set in init and refreshed on each BROADCASTMESSAGE local broadcast received while the
 * screen is resumed.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityBusCheckLanding extends Activity {

	private Context mContext;
	private DataPassAlong mPa;
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;
    
    private long lastInteractionMillis = System.currentTimeMillis();
    private final Handler handler = new Handler();
    /**
     * Same idle handler as the other bus-check screens: drops the logged-in flag and clears the
     * task stack on the way to login.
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
        setContentView(R.layout.activity_buscheck_landing);
        
        mContext = this;
        
		Intent intent = getIntent();
		String code = intent.getStringExtra("PASSALONG");
		// A mismatched code finishes the screen before init, so nothing is cleared or wired.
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
    	
    	SharedPreferences pref = getSharedPreferences("BCMS", MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();   
    	
    	// These removals keep a flow started from here from seeing an earlier check's values; for
    	// example the LPT screen then starts with an empty plate and location ID -1. apply updates
    	// the in-memory preferences at once, so the next screen's reads already see the removal.
    	editor.remove("LOCATION ID");
    	editor.remove("LOCATION");
    	editor.remove("BUS PLATE NUMBER");
    	editor.remove("VEHICLE MODEL");
    	editor.remove("NUMBER OF DECK");
    	editor.remove("TRIP NO");
    	editor.remove("BUS ENTRY 1");
    	editor.remove("BUS ENTRY 2");
    	editor.remove("BUS EXIT 1");
    	editor.apply();

    	ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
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
        
        final ImageView iv_message = (ImageView) findViewById(R.id.iv_mail);
        // The unread count is fetched with the session's user ID and token; the result only picks
        // which mail image is shown.
        int mailflag = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
        UtilMsg.setMsgImage(iv_message, mailflag);
        iv_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View target) {
                Intent intent = new Intent(mContext, ActivityMessageList.class); 
                intent.putExtra("PASSALONG", mPa.code);
                intent.putExtra("USERID", mPa.userid);
                intent.putExtra("USERNAME", mPa.username);
                intent.putExtra("TOKEN", mPa.token);
                startActivity(intent);
                overridePendingTransition(0,0);
                // The message list is opened and this screen finished, like every other navigation
                // here.
                finish();
            }
        });
    	
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
        mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
        mDrawerAdapter = new AdapterDrawer(ActivityBusCheckLanding.this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
        iv_drawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			
		});
        
        handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT); // logout after 8 mins idle
    }
    
    /**
     * Public with a View parameter, the signature Android requires for a layout onClick handler,
     * as are the other goto methods.
     */
    public void gotoFirstParadeTasks(View target) {
    	Intent intent = new Intent(mContext, ActivityBusCheckFPTBCDeclaration.class);
    	intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
    	startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }
    
    public void gotoLastParadeTasks(View target) {
    	Intent intent = new Intent(mContext, ActivityBusCheckLPT.class);
    	intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
    	startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }
    
    public void gotoEndofTripTasks(View target) {
    	Intent intent = new Intent(mContext, ActivityBusCheckEOT.class);
    	intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
    	startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }
    
    public void gotoBusChecklistHistory(View target) {    
    	Intent intent = new Intent(mContext, ActivityBusCheckHistory.class);
    	intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
    	startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }
    
    /**
     * Re-fetches the unread count and updates the mail icon each time a matching broadcast
     * arrives.
     */
    private BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final ImageView iv_message = (ImageView) findViewById(R.id.iv_mail);
            int mailflag = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
            UtilMsg.setMsgImage(iv_message, mailflag);
            
        }
    };
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registered here and unregistered in onPause, so the icon is refreshed by broadcasts only
    	// while this screen is in the foreground.
    	LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice,
				  new IntentFilter("BROADCASTMESSAGE"));
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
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
	    // Reposts the logout timer at most once per APP_iNACTIVITY_BUFFER ms, the same throttle as
	    // the LPT screen.
	    if (now - lastInteractionMillis > UtilConst.APP_iNACTIVITY_BUFFER) {
	        lastInteractionMillis = now;
	        handler.removeCallbacks(idleLogoutTask);
	        handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
	    }
	}

	@Override
	public void onBackPressed() {
        // Back always goes to the home screen with the session extras rather than to whichever
        // screen came before.
        Intent intent = new Intent(mContext, ActivityHome.class);
        intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
        startActivity(intent);
        overridePendingTransition(0,0);
		finish();
	}
    
    private void dologout() {
		Intent i = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(i, UtilConst.REQUEST_TYPE_LOGOUT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the logout request is handled here; a non-OK result leaves the user on this screen.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(mContext, ActivityLogin.class);
				startActivity(intent);
				overridePendingTransition(0,0);
				finish();
			}
		}
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
			// Closes the drawer before acting; the logout entry starts ActivityLogout for a
			// result, and all others go to UtilDrawer with value 8, the session data and false.
			mDrawerLayout.closeDrawer(mDrawerList);
			
			// position 12 is the logout entry
			if (arg2 == 12)
				dologout();
			else
				UtilDrawer.processDrawerAction(mContext, arg2, 8, mPa, false); 
			
		}
    	
    }
    
}
