/*
 * Lists the captain's commendations and complaints fetched from the server, with radio buttons to
 * filter them and links to home, messages, a spinner of request screens and a drawer. onCreate
 * accepts the screen only when the PASSALONG extra matches the app's string, copies the session
 * extras into mPa, and then calls init, which wires the views, starts GetData and arms the
 * inactivity timer. GetData posts the user id and token, turns the JSON reply into DataRequest
 * rows, and on the UI thread swaps them into the adapter while keeping its current filter. A
 * posted runnable sends the user back to login after SESSIONTIMEOUT ms unless interaction re-arms
 * it, and a local broadcast refreshes the unread-mail icon while the screen is in front.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The commendations and complaints about the captain (request type 2), newest first as the server
 * sends them; a row opens its detail.
 */
public class ActivityReviewCommendationList extends Activity {
	private static final String TAG = "ActivityReviewCommendationList";
	/**
	 * The session (code, token, user id, user name) copied from the starting intent; the home,
	 * mail and Back navigations pass these four on as extras.
	 */
	private DataPassAlong mPa;
	private Context mContext;
	private AdapterRequest mDisplayAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;

	/**
	 * Time of the last interaction that re-armed the timeout; onUserInteraction compares against
	 * it so that a burst of touches does not repost the runnable on each one.
	 */
	private long lastTouchTime = System.currentTimeMillis();
	/**
	 * 480000 ms is eight minutes.
	 */
	private final static int SESSIONTIMEOUT = 480000;
	private final Handler handler = new Handler();

	/**
	 * Clears the login flag and starts the login screen on a fresh task, so the back stack holding
	 * this session's screens is dropped.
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
		setContentView(R.layout.activity_review_commendation_list);

		mContext = ActivityReviewCommendationList.this;

		Intent oldIntent = getIntent();
		String msg = oldIntent.getStringExtra("PASSALONG");

		// A PASSALONG that differs from the app's string closes the screen without calling init,
		// so nothing is fetched and no timeout is armed.
		if(!msg.equals(getString(R.string.passalong))){
			finish();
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
	 * Every listener and the first fetch read mPa, so this must run after onCreate fills it. The
	 * radio listeners use mDisplayAdapter, which is created further down; they only run on a click
	 * after this method returns.
	 */
	private void init(){
		((TextView)findViewById(R.id.tv_hdr_field_1)).setText(getString(R.string.receiveddatecap));
		((TextView)findViewById(R.id.tv_hdr_field_2)).setText(getString(R.string.periodcap));
		((TextView)findViewById(R.id.tv_hdr_field_3)).setText(getString(R.string.typecap));
		((TextView)findViewById(R.id.tv_hdr_field_4)).setText(getString(R.string.statuscap));

		AdapterSpinnerRequest adapter = new AdapterSpinnerRequest(mContext, UtilSpinner.getSpReq(mContext));
		Spinner s = (Spinner)findViewById(R.id.sp_menu);
		s.setAdapter(adapter);
		// Selected before the listener is set, else its first report (position 0) leaves the screen.
		s.setSelection(2);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				UtilSpinner.processSpinnerRequestAction(mContext, position, 2, mPa);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		((ImageView)findViewById(R.id.iv_home)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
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
		// The unread count is fetched once here; onNotice fetches it again whenever a broadcast
		// arrives.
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

		ImageView iv_refresh = (ImageView)findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refresh runs the same fetch again; its result replaces the list rather than
				// adding to it.
				new GetData().execute(new String[]{mPa.userid, mPa.token});
			}
		});

		final RadioButton rb_all = (RadioButton)findViewById(R.id.rb_all);
		final RadioButton rb_commendations = (RadioButton)findViewById(R.id.rb_commendations);
		final RadioButton rb_complaints = (RadioButton)findViewById(R.id.rb_complaints);
		// All starts checked. Each of the three listeners unchecks the other two itself.
		rb_all.setChecked(true);

		// Filter codes of AdapterRequest: 0 all, 10 commendations, 11 complaints.
		rb_all.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_commendations.setChecked(false);
				rb_complaints.setChecked(false);

				// Only the adapter's filter changes; the fetched rows stay, so switching needs no
				// new server call.
				mDisplayAdapter.setFilter(UtilConst.FILTER_ALL, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});

		rb_commendations.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_all.setChecked(false);
				rb_complaints.setChecked(false);

				mDisplayAdapter.setFilter(UtilConst.FILTER_COMMENDATIONS, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});

		rb_complaints.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rb_all.setChecked(false);
				rb_commendations.setChecked(false);

				mDisplayAdapter.setFilter(UtilConst.FILTER_COMPLAINTS, false);
				mDisplayAdapter.notifyDataSetChanged();
			}
		});

		// Starts empty; GetData fills dispdata in place, so this adapter and its ListView binding
		// are kept for the screen's lifetime.
		ArrayList<DataRequest> tmplist = new ArrayList<DataRequest>();
		mDisplayAdapter = new AdapterRequest(mContext, tmplist, UtilConst.REQ_TYPE_COMMENDATION, mPa);
		ListView v_lv = (ListView)findViewById(R.id.lv_content);
		v_lv.setAdapter(mDisplayAdapter);

		mDrawerLayout = (DrawerLayout)findViewById(R.id.dl_drawer);
		mDrawerList = (ListView)findViewById(R.id.lv_drawercontent);
		// DrawerItemClickListener passes the same 1000 when acting on a click.
		mDrawerAdapter = new AdapterDrawer(ActivityReviewCommendationList.this,
										   R.layout.drawer_listitem,
										   UtilDrawer.getDrawerItems(mContext, 1000),
										   1000);

		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		ImageView iv_drawer = (ImageView)findViewById(R.id.iv_drawer);
		iv_drawer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		new GetData().execute(new String[]{mPa.userid, mPa.token});

		// Armed once here; onUserInteraction reposts it and onDestroy removes it.
		handler.postDelayed(sessionTimeoutTask, SESSIONTIMEOUT);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered in onResume and unregistered in onPause, so the mail icon is refreshed only
		// while the screen is in front.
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
		// Removing the pending task stops it from opening the login screen after this screen is
		// gone.
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();
		// Re-arms only when more than APP_iNACTIVITY_BUFFER ms have passed since the last re-arm,
		// so the timeout can fire up to that buffer sooner than SESSIONTIMEOUT after the very last
		// touch.
		if (currentTime - lastTouchTime > UtilConst.APP_iNACTIVITY_BUFFER)
		{
			lastTouchTime = currentTime;
			handler.removeCallbacks(sessionTimeoutTask);
			handler.postDelayed(sessionTimeoutTask, SESSIONTIMEOUT);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back opens the home screen with the session extras instead of returning to the previous
		// activity, and this screen finishes.
		Intent mIntent = new Intent(mContext, ActivityHome.class);
		mIntent.putExtra("PASSALONG", mPa.code);
		mIntent.putExtra( "USERID", mPa.userid);
		mIntent.putExtra( "USERNAME", mPa.username);
		mIntent.putExtra("TOKEN", mPa.token);
		startActivity(mIntent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * The logout screen's answer arrives in onActivityResult.
	 */
	private void dologout(){
		Intent mIntent4Logout = new Intent(mContext, ActivityLogout.class);
		startActivityForResult(mIntent4Logout, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT){
			// Only an OK result leaves for login; cancelling the logout screen keeps this one
			// open.
			if(resultCode==RESULT_OK){
				Intent i = new Intent(mContext, ActivityLogin.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}

	/**
	 * params[0] is the user id and params[1] is the token. err stays null unless something failed.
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
			// The server takes the captain id as buscaptainid in a form body.
			postparams.add(new BasicNameValuePair("buscaptainid", params[0]));

			// doHttpPost may renew the token once on a 401 and repeat the call (see
			// UtilApp.withRenewal).
			String rets = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_commendation_list), postparams, params[1]);

			// null means no reply at all; UtilApp.err then holds the reason as JSON, so
			// errorMessage is read from it.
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
					// success with null data still counts as an error: the server's errorMessage
					// is shown, or a generic text when that is empty.
					if(jsonRootObject.getBoolean("success"))
					{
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

								// Status 5 is a commendation, 6 a complaint; an incident date of 0
								// means none, and there is no end date.
								DataRequest req = new DataRequest();
								req.id = jsonObject.getInt("ID");
								req.type = 2;
								req.typedesc = jsonObject.getString("Category");
								long incident = jsonObject.getLong("IncidentDateInUnixFormat");
								// Unix seconds become milliseconds, e.g. 1700000000 becomes
								// 1700000000000.
								req.from = incident == 0 ? -1 : incident * 1000L;
								req.to = -1;
								req.desc = jsonObject.getString("Description");
								// A JSON null remark becomes an empty string rather than whatever
								// getString would give for it.
								req.comments = jsonObject.isNull("Remarks") ? "" : jsonObject.getString("Remarks");
								req.status = jsonObject.getInt("Status");
								req.reqdate = jsonObject.getLong("ReceivedDateInUnixFormat") * 1000L;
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
					// A malformed row or missing field stops the loop; rows parsed before it are
					// still returned, but because err is set, onPostExecute does not show them.
					err = je.getMessage();
				}
			}
			return tmplist;
		}

		@Override
		protected void onPostExecute(ArrayList<DataRequest> result)
		{
			UtilApp.dismissProgressDialog(pd);
			// On error the list keeps its previous rows and only a popup appears.
			if(null == err)
			{
				mDisplayAdapter.dispdata.clear();
				mDisplayAdapter.dispdata.addAll(result);
				// Reapplies the current filter to the new rows, so a selected Commendations or
				// Complaints view survives a refresh.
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
			mDrawerLayout.closeDrawer(mDrawerList);
			// Position 12 starts logout here, because its result comes back to this screen's
			// onActivityResult; every other position goes to the shared handler.
			if(position==12)
			{
				dologout();
			}
			else
			{
				UtilDrawer.processDrawerAction(mContext, position, 1000, mPa, false);
			}
		}
	}

	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			// Fetches the unread count again for each BROADCASTMESSAGE and redraws the mail icon.
			int mail_count = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
			UtilMsg.setMsgImage((ImageView)findViewById(R.id.iv_mail), mail_count);
		}
	};
}
