/*
 * Shows the safe driving tips as a bulleted list and lets the user go back to the reminder screen
 * or on to the duties screen. Each move passes the session extras (PASSALONG, USERID, USERNAME,
 * TOKEN) to the next screen. onCreate checks PASSALONG and only then builds mPa and calls init(),
 * which fills the tips, wires the side drawer and starts the idle logout timer. handler and
 * idleLogoutTask are shared by init(), onUserInteraction() and onDestroy(). Each move to the
 * reminder, duties or login screen finishes this one.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The safe driving tips of the first parade, between the reminder (plate and location) and the
 * duties checklist.
 */
public class ActivityBusCheckFPTSafeDrivingTips extends Activity {

	/**
	 * Set to this in onCreate before anything else runs; idleLogoutTask reads it when it fires.
	 */
	private Context mContext;
	/**
	 * Stays null when the PASSALONG check fails, and gotoBack() and gotoNext() read it, so they
	 * depend on init() having run.
	 */
	private DataPassAlong mPa;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;

	/**
	 * Starts at construction time, so touches within the buffer after the screen opens do not
	 * reschedule the timer.
	 */
	private long lastInteractionMillis = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Clears the logged-in flag and opens login in a fresh task, so no screen of the old session
	 * remains on the back stack.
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
		setContentView(R.layout.activity_buscheck_fpt_safedrivingtips);

		mContext = this;

		Intent intent = getIntent();
		String code = intent.getStringExtra("PASSALONG");
		// Only the exact expected code proceeds. Otherwise the screen finishes without init(), so
		// the tips, drawer and timer are never set up.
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
		// One tip per paragraph.
		StringBuilder tips = new StringBuilder();
		for (String tip : getResources().getStringArray(R.array.safedrivingtips)) {
			// The separator goes before each tip except the first, so tips A and B give "• A", a
			// blank line, then "• B", with no trailing break.
			if (tips.length() > 0)
				tips.append("\n\n");
			tips.append("\u2022 ").append(tip);
		}
		((TextView) findViewById(R.id.tv_tips)).setText(tips.toString());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The drawer items and the adapter both get 8, and the click listener passes the same 8 to
		// processDrawerAction, so keep them in step.
		mDrawerAdapter = new AdapterDrawer(ActivityBusCheckFPTSafeDrivingTips.this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
		iv_drawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}

		});

		// Arms the idle logout once; onUserInteraction() moves it forward and onDestroy() removes
		// it.
		handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT); // logout after 8 mins idle
	}

	public void gotoPrevious(View target) {
		gotoBack();
	}

	private void gotoBack() {
		Intent intent = new Intent(mContext, ActivityBusCheckFPTReminder.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		startActivity(intent);
		// Zero animations make the switch between screens instant.
		overridePendingTransition(0,0);
		finish();
	}

	/** Any ACTIVITY but 1003 makes the duties screen fetch its checklists afresh. */
	public void gotoNext(View target) {
		Intent intent = new Intent(mContext, ActivityBusCheckFPTFirstParadeDuties.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		intent.putExtra("ACTIVITY", ActivityConstants.ACTIVITY_FPT_SafeDrivingTips);
		startActivity(intent);
		overridePendingTransition(0,0);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Without this removal, the pending logout could still start login after this screen is
		// gone.
		handler.removeCallbacks(idleLogoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long now = System.currentTimeMillis();
		// The timer is rescheduled at most once per buffer. With a reset at t=0 and a touch inside
		// the buffer, logout still fires one timeout after t=0.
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
		// Logout (10000) or a changed password (1000) from the drawer: back to login.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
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

			// The drawer closes before the chosen action starts, so it is not left open if this
			// screen stays.
			mDrawerLayout.closeDrawer(mDrawerList);

			// position 12 is the logout entry
			if (arg2 == 12)
				dologout();
			else
				UtilDrawer.processDrawerAction(mContext, arg2, 8, mPa, false);

		}

	}

}
