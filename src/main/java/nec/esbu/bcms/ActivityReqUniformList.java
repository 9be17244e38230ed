/*
 * Lists the captain's uniform orders. init wires the request-type spinner, the home, mail, add and
 * refresh icons, four radio filters and the drawer, then starts GetData. GetData posts the
 * personnel number and locale and parses each order into a DataRequest. Its onPostExecute refills
 * the adapter's dispdata in place, sorts it newest-first and re-applies the current filter. The
 * adapter is built once and shared by the filters and every reload, while an idle timer of
 * SESSIONTIMEOUT and the unread-mail receiver follow the activity lifecycle.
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

/**
 * The captain's uniform orders, newest first, with the filters all, pending, ready for collection
 * and collected. A row opens its detail; the add icon opens the order screen.
 */
public class ActivityReqUniformList extends Activity {
	private static final String TAG = "ActivityReqUniformList";
	/**
	 * Session values read from the launching intent; the listeners and tasks below read them, and
	 * it stays null when the passalong check fails.
	 */
	private DataPassAlong mPa;
	private Context mContext;
	private AdapterRequestUniform mDisplayAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;

	/**
	 * Time of the last idle-timer reset, moved only when onUserInteraction reposts the timer.
	 */
	private long lastTouchTime = System.currentTimeMillis();
	/**
	 * Used here instead of UtilConst.APP_iNACTIVITY_TIMEOUT, both for the first post in init and
	 * for every repost.
	 */
	private final static int SESSIONTIMEOUT = 480000; //8 min
	private final Handler handler = new Handler();

	/**
	 * Ends the session: it clears the login flag and opens login with NEW_TASK and CLEAR_TASK,
	 * discarding the whole back stack.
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
		setContentView(R.layout.activity_req_list_uniform);

		mContext = ActivityReqUniformList.this;

		Intent oldIntent = getIntent();
		String msg = oldIntent.getStringExtra("PASSALONG");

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

	private void init(){
		AdapterSpinnerRequest adapter = new AdapterSpinnerRequest(mContext, UtilSpinner.getSpReq(mContext));
		Spinner s = (Spinner)findViewById(R.id.sp_menu);
		s.setAdapter(adapter);
		// The selection is set before the listener, so the first callback reports this screen (1).
		s.setSelection(1);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				UtilSpinner.processSpinnerRequestAction(mContext, position, 1, mPa);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		((ImageView)findViewById(R.id.iv_home)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startScreen(ActivityHome.class);
			}
		});

		ImageView iv_mail = (ImageView)findViewById(R.id.iv_mail);
		int mail_count = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
		UtilMsg.setMsgImage(iv_mail, mail_count);
		iv_mail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startScreen(ActivityMessageList.class);
			}
		});

		((ImageView)findViewById(R.id.iv_add)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startScreen(ActivityReqUniformAdd.class);
			}
		});

		((ImageView)findViewById(R.id.iv_refresh)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refresh reruns GetData, and the chosen radio filter is kept because
				// onPostExecute re-applies mFilterMode.
				new GetData().execute(new String[]{mPa.userid, mPa.token});
			}
		});

		// Filter codes of AdapterRequestUniform: 0 all, 2 pending (10), 5 ready (12), 6 collected (13).
		final RadioButton[] rbs = {(RadioButton)findViewById(R.id.rb_all), (RadioButton)findViewById(R.id.rb_pending),
				(RadioButton)findViewById(R.id.rb_readyforcollection), (RadioButton)findViewById(R.id.rb_collected)};
		// modes[i] belongs to rbs[i], so the two arrays must stay in the same order.
		final int[] modes = {UtilConst.FILTER_ALL, UtilConst.FILTER_PENDING, UtilConst.FILTER_READYFORCOLLECTION, UtilConst.FILTER_COLLECTED};
		// All starts checked; the adapter's filter changes only when a button is clicked.
		rbs[0].setChecked(true);
		for (int i = 0; i < rbs.length; i++) {
			// Copied into a final local so each listener keeps its own mode.
			final int mode = modes[i];
			rbs[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Each click checks only the clicked button and unchecks the other three, so
					// exactly one stays checked.
					for (RadioButton rb : rbs) {
						rb.setChecked(rb == v);
					}
					// Filtering works on the rows already loaded, and no request is made.
					mDisplayAdapter.setFilter(mode, false);
					mDisplayAdapter.notifyDataSetChanged();
				}
			});
		}

		ArrayList<DataRequest> tmplist = new ArrayList<DataRequest>();
		// Built once on an empty list; GetData fills its dispdata in place instead of replacing
		// the adapter.
		mDisplayAdapter = new AdapterRequestUniform(mContext, tmplist, UtilConst.REQ_TYPE_UNIFORM, mPa);
		ListView v_lv = (ListView)findViewById(R.id.lv_content);
		v_lv.setAdapter(mDisplayAdapter);

		mDrawerLayout = (DrawerLayout)findViewById(R.id.dl_drawer);
		mDrawerList = (ListView)findViewById(R.id.lv_drawercontent);
		// The same index 5 is passed to processDrawerAction in DrawerItemClickListener.
		mDrawerAdapter = new AdapterDrawer(ActivityReqUniformList.this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 5), 5);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		((ImageView)findViewById(R.id.iv_drawer)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		// The first load starts only after the adapter exists.
		new GetData().execute(new String[]{mPa.userid, mPa.token});

		// The idle timer starts only after every view is wired.
		handler.postDelayed(sessionTimeoutTask, SESSIONTIMEOUT);
	}

	/** Starts a screen of the session with the four extras and closes this one. */
	private void startScreen(Class<?> screen) {
		Intent mIntent = new Intent(mContext, screen);
		mIntent.putExtra("PASSALONG", mPa.code);
		mIntent.putExtra("USERID", mPa.userid);
		mIntent.putExtra("USERNAME", mPa.username);
		mIntent.putExtra("TOKEN", mPa.token);
		startActivity(mIntent);
		overridePendingTransition(0, 0);
		// With no transition and this screen finished, only the new screen remains on the back
		// stack.
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered in onResume and removed in onPause, so each registration is paired and the
		// icon is refreshed only while visible.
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
		// Removing the pending task stops a finished screen from opening the login screen later.
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastTouchTime > UtilConst.APP_iNACTIVITY_BUFFER) //only reset the timer if 30 sec has elapsed
		{
			lastTouchTime = currentTime;
			handler.removeCallbacks(sessionTimeoutTask);
			// Reposts with SESSIONTIMEOUT, the same delay that init uses.
			handler.postDelayed(sessionTimeoutTask, SESSIONTIMEOUT);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always leads to the home screen and finishes this one.
		startScreen(ActivityHome.class);
	}

	private void dologout(){
		Intent mIntent4Logout = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(mIntent4Logout, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Only the logout code is handled; on RESULT_OK the login screen opens and this one
		// finishes.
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
	 * Newest submission first.
	 */
	class UniformComparatorApplyDate implements Comparator<DataRequest> {
		public int compare(DataRequest o1, DataRequest o2) {
			// Long.compare avoids the overflow of subtracting longs: with reqdate 1000 in o1 and
			// 2000 in o2 it returns a positive value, so the 2000 row sorts first.
			return Long.compare(o2.reqdate, o1.reqdate);
		}
	}

	/**
	 * params[0] is the user id and params[1] is the token (url_uniform_list).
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
			// Sent as form fields with the token from params[1]; the locale comes from the
			// localeID resource.
			postparams.add(new BasicNameValuePair("PersonnelNumber", params[0]));
			postparams.add(new BasicNameValuePair("LocaleID", getString(R.string.localeID)));

			String rets = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_uniform_list), postparams, params[1]);

			// A null reply means the HTTP helper failed, and its error JSON is then in
			// UtilApp.err.
			if ( rets == null ){
				Log.v(TAG, "get return null");
				try{
					JSONObject tmpjo = new JSONObject(UtilApp.err);
					err = tmpjo.getString("errorMessage");
				}
				catch(JSONException je){
					err = je.getMessage();
				}
			}else{
				try{
					JSONObject jsonRootObject = new JSONObject(rets);
					if(jsonRootObject.getBoolean("success"))
					{
						// A success reply with a null data field still counts as an error, and an
						// empty errorMessage is replaced by err_noinforeturned.
						if(jsonRootObject.isNull("data"))
						{
							err = jsonRootObject.getString("errorMessage");
							if("".equals(err)){
								err = getString(R.string.err_noinforeturned);
							}
						}
						else
						{
							JSONArray jsonArray = jsonRootObject.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								DataRequest req = new DataRequest();
								// Keys are read with get, so one missing field throws, sets err,
								// and keeps every row from being shown.
								req.id = jsonObject.getInt("ID");
								req.orderno = jsonObject.getString("OrderNo");
								req.typedesc = jsonObject.getString("UniformItem");
								req.size = jsonObject.getString("Size");
								req.qty = jsonObject.getInt("Quantity");
								req.itemnumber = jsonObject.getString("ItemNumber");
								req.status = jsonObject.getInt("Status");
								req.statusText = jsonObject.getString("StatusText");
								req.desc = jsonObject.getString("RequestType");
								req.pickupLocation = jsonObject.getString("PickUpLocation");
								// Seconds to milliseconds: 60 becomes 60000.
								req.reqdate = jsonObject.getLong("SubmittedDateInUnixFormat") * 1000L;
								long collected = jsonObject.getLong("CollectedDateInUnixFormat");
								// 0 means no collection date and becomes -1; 60 would become
								// 60000.
								req.collecteddate = collected == 0 ? -1 : collected * 1000L;
								// Fields that are not read from the reply get fixed values.
								req.type = 1;
								req.from = -1;
								req.to = -1;
								req.comments = "";
								req.ref = "";
								tmplist.add(req);
							}
						}
					}
					else
					{
						err = jsonRootObject.getString("errorMessage");
					}
				}
				catch(JSONException je){
					err = je.getMessage();
				}
			}
			// After an error the list may be partial or empty; onPostExecute uses it only when err
			// is null.
			return tmplist;
		}

		@Override
		protected void onPostExecute(ArrayList<DataRequest> result)
		{
			UtilApp.dismissProgressDialog(pd);
			if(null == err)
			{
				// Refilling dispdata in place keeps the adapter shared with the radio listeners.
				mDisplayAdapter.dispdata.clear();
				mDisplayAdapter.dispdata.addAll(result);
				// The rows are sorted before the filter is re-applied with the adapter's own
				// mFilterMode, so a reload keeps the user's radio choice.
				Collections.sort(mDisplayAdapter.dispdata, new UniformComparatorApplyDate());
				mDisplayAdapter.setFilter(mDisplayAdapter.mFilterMode, true);
				mDisplayAdapter.notifyDataSetChanged();
			}
			else
			{
				// On error the rows already shown stay, and the message is err_getting_data
				// followed by the detail.
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			mDrawerLayout.closeDrawer(mDrawerList);
			if(position==12) //logout
			{
				dologout();
			}
			else
			{
				// Other rows go to UtilDrawer with this screen's index 5 and true.
				UtilDrawer.processDrawerAction(mContext, position, 5, mPa, true);
			}
		}
	}

	/**
	 * Re-queries the unread count whenever a BROADCASTMESSAGE local broadcast arrives while the
	 * screen is resumed.
	 */
	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int mail_count = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
			UtilMsg.setMsgImage((ImageView)findViewById(R.id.iv_mail), mail_count);
		}
	};
}
