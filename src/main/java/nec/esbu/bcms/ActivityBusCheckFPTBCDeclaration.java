/*
 * Shows a yes/no declaration checklist loaded from the server, lets the user change each answer,
 * and posts the answers back. onCreate compares the PASSALONG extra with a resource string and
 * either finishes or fills mPa and calls init. init wires the list and drawer, starts the
 * inactivity logout timer and runs GetBCDeclaration. GetBCDeclaration refills the adapter's
 * dispdata list, the radio buttons change items in that same list, and SubmitBCDeclaration reads
 * it to build the request. On success the screen moves to ActivityBusCheckFPTReminder, while
 * cancel and back return to ActivityBusCheckLanding, each passing the same four session extras.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBusCheckFPTBCDeclaration extends Activity {
	// passalong data
	private DataPassAlong mPa;
	private static final String TAG ="Bus Check BCDeclaration";
	// drawer layout
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AdapterDrawer mDrawerAdapter;

	// context
	private Context mContext;
	private AdapterCheckItem mDisplayAdapter;
	/**
	 * Holds the time of the last timer reset, not of every touch; onUserInteraction compares
	 * against it to decide whether to reschedule the logout.
	 */
	private long lastInteractionTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Runs when the inactivity delay passes with no reset. It clears the static login flag and
	 * starts the login screen as a new task with the old task cleared, so earlier screens are
	 * dropped from the back stack.
	 */
	private final Runnable logoutTimeoutTask = new Runnable() {
		@Override
		public void run() {
			ActivityLogin.isLoggedin = false;
			Intent mIntent = new Intent(mContext, ActivityLogin.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mIntent);
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buscheck_fpt_bcdeclaration);
		mContext = this;
		Intent mIntent = getIntent();
		String passalong = mIntent.getStringExtra("PASSALONG");
		// When the extra does not match the expected code, the activity finishes before init, so
		// no list, drawer, timer or fetch is set up.
		if (!passalong.equals(getString(R.string.passalong))) {
			finish();
		} else {// passalong data
			mPa = new DataPassAlong();
			mPa.code = passalong;
			mPa.token = mIntent.getStringExtra("TOKEN");
			mPa.userid = mIntent.getStringExtra("USERID");
			mPa.username = mIntent.getStringExtra("USERNAME");
			init();
		}
	}

	/**
	 * The adapter gets an empty list first so GetBCDeclaration can fill it in place later. The
	 * logout timer is posted here and the fetch is started last, after all views exist.
	 */
	private void init() {
		ArrayList<DataCheckItem> initData = new ArrayList<DataCheckItem>();
		mDisplayAdapter = new AdapterCheckItem(mContext, initData, mPa);
		ListView mdisp = (ListView) findViewById(R.id.lv_content);
		mdisp.setAdapter(mDisplayAdapter);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The value 8 used for the drawer items is passed again to processDrawerAction in
		// DrawerItemClickListener.
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem,
				UtilDrawer.getDrawerItems(mContext, 8), 8);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		final ImageView drawerbtn = (ImageView) findViewById(R.id.iv_drawer);
		drawerbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		
		//start login timer
		handler.postDelayed(logoutTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);

//get checklist from server
		new GetBCDeclaration().execute();
	}
	/**
	 * Returns to the landing screen with the same four extras that this screen received. It does
	 * the same as onBackPressed but takes a View so it can act as a click handler.
	 */
	public void gotoCancel(View v) {
			Intent mIntent = new Intent(mContext, ActivityBusCheckLanding.class);
			mIntent.putExtra("PASSALONG", mPa.code);
			mIntent.putExtra("USERID", mPa.userid);
			mIntent.putExtra("USERNAME", mPa.username);
			mIntent.putExtra("TOKEN", mPa.token);
			startActivity(mIntent);
			overridePendingTransition(0, 0);
			finish();

	}
	/**
	 * Sends the answers currently held in dispdata, including any default yes values the user
	 * never changed.
	 */
	public void gotoSubmit(View v) {
		new SubmitBCDeclaration().execute();
	}
	@Override
	protected void onDestroy() {
		// Removing the pending task stops the logout runnable from opening the login screen after
		// this activity is gone.
		handler.removeCallbacks(logoutTimeoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();
		// The timer is rescheduled only when more than the buffer has passed since the last reset.
		// For example, with a 30 s buffer, a touch 20 s after a reset changes nothing, so logout
		// can come up to one buffer earlier than a full timeout after the last touch.
		if ((currentTime - lastInteractionTime) > UtilConst.APP_iNACTIVITY_BUFFER) { // 30 seconds
			lastInteractionTime = currentTime;
			handler.removeCallbacks(logoutTimeoutTask);
			handler.postDelayed(logoutTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT); // 8 minute
		}
	}
	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent(mContext, ActivityBusCheckLanding.class);
		mIntent.putExtra("PASSALONG", mPa.code);
		mIntent.putExtra("USERID", mPa.userid);
		mIntent.putExtra("USERNAME", mPa.username);
		mIntent.putExtra("TOKEN", mPa.token);
		startActivity(mIntent);
		overridePendingTransition(0, 0);
		finish();

	}
	// traps the click on drawer menu item
		private class DrawerItemClickListener implements ListView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				// Position 12 opens ActivityLogout for a result. Every other position is handed to
				// UtilDrawer with this screen's drawer value.
				if (position == 12) {// logout
					dologout();
				} else {
					UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
				}
			}
		}
		private void dologout() {
			Intent mIntent = new Intent(mContext, ActivityLogout.class);
			startActivityForResult(mIntent, UtilConst.REQUEST_TYPE_LOGOUT);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only RESULT_OK for the logout or change-password request goes to the login screen.
			// Any other result leaves this screen open.
			if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
				if (resultCode == RESULT_OK) {
					Intent mIntent = new Intent(mContext, ActivityLogin.class);
					startActivity(mIntent);
					overridePendingTransition(0, 0);
					finish();
				}
			}

		}

	/**
	 * A non-null err marks failure. onPostExecute checks only err, so a partly built result list
	 * is thrown away whenever err is set.
	 */
	private class GetBCDeclaration extends AsyncTask<String, Void, ArrayList<DataCheckItem>> {
		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected ArrayList<DataCheckItem> doInBackground(String... params) {
			ArrayList<DataCheckItem> result = new ArrayList<DataCheckItem>();
			// The GET URL is the base URL, the declaration path and the locale ID joined together,
			// and the session token is sent with the request.
			String enquiryres = UtilApp.doHttpGet(getString(R.string.url_base)
					+ getString(R.string.url_buscheck_fpt_getbcdeclaration) + getString(R.string.localeID), mPa.token);
			// A null response means the request failed. UtilApp.err is parsed as JSON for
			// errorMessage, and if that parse fails the JSON exception message is shown instead.
			if (enquiryres == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jObject = new JSONObject(UtilApp.err);
					err = jObject.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");
				try {
					Log.v(TAG, "data is not null");
					JSONObject mainObject = new JSONObject(enquiryres);
					if (mainObject.getBoolean("success")) {
						// When success is true but data is null, the server's errorMessage is used
						// if it is non-empty, otherwise a generic no-information message. A
						// missing errorMessage key throws, and the catch sets err to the exception
						// text.
						if (mainObject.isNull("data")) {
							Log.v(TAG, "data is null");
							if (!"".equals(mainObject.getString("errorMessage"))) {
								err = mainObject.getString("errorMessage");
							}
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							// data is jsonarray
							JSONArray jData = mainObject.getJSONArray("data");
							// Each element must have an int ID and a string Text. One bad element
							// throws, and the catch sets err, so none of the items are shown.
							for (int i = 0; i < jData.length(); i++) {
								JSONObject jdetail = jData.getJSONObject(i);
								int id=jdetail.getInt("ID");
								String desc=jdetail.getString("Text");
								result.add(new DataCheckItem(id, desc));
							}
						}
					} else {
						Log.v(TAG, "success is false, error occured");
						err = mainObject.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<DataCheckItem> result) {
			UtilApp.dismissProgressDialog(pd);
			if (err == null) {
				// The list is cleared and refilled in place because the adapter and
				// SubmitBCDeclaration both use this same list object.
				mDisplayAdapter.dispdata.clear();
				for (int i = 0; i < result.size(); i++) {
					mDisplayAdapter.dispdata.add(result.get(i));
				}
				mDisplayAdapter.notifyDataSetChanged();
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
		}
	}
	/**
	 * dr carries both the outcome and the message shown on failure. Its success flag first marks
	 * whether the JSON was built, then whether the server accepted it.
	 */
	private class SubmitBCDeclaration extends AsyncTask<Void, Void, DataResponse> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected DataResponse doInBackground(Void... params) {
			DataResponse dr = new DataResponse();
			// dr starts as failed and becomes successful only after every item is serialized. That
			// flag decides whether the POST is sent at all.
			dr.setSuccess(false);
			JSONArray jdata = new JSONArray();
			try {
				for (int i=0; i<mDisplayAdapter.dispdata.size(); i++) {
					DataCheckItem dt=mDisplayAdapter.dispdata.get(i);
					JSONObject detail = new JSONObject();
					// Two answered items give, for example,
					// [{"id":3,"checked":true},{"id":5,"checked":false}].
					detail.put("id", dt.id);
					detail.put("checked", dt.isyes);
					jdata.put(detail);
				}
				dr.setSuccess(true);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				dr.setSuccess(false);
				dr.setReturnMessage(getString(R.string.err_invalid_parameter));
			} catch (JSONException e) {
				e.printStackTrace();
				dr.setSuccess(false);
				dr.setReturnMessage(getString(R.string.err_invalid_parameter));
			}
			if (dr.getIsSuccess()) {
				// The user ID is appended directly after the submit path, and the answers travel
				// as the JSON body with the token.
				String enquiryresp = UtilApp.doHttpPostJsonInput(
						getString(R.string.url_base)+ getString(R.string.url_buscheck_fpt_submit_bcdeclaration) +  mPa.userid,
							jdata.toString(), mPa.token);
				if (enquiryresp == null) {
					Log.v(TAG, "get return null post");
					try {
						JSONObject jObject = new JSONObject(UtilApp.err);
						dr.setSuccess(false);	
						dr.setReturnMessage(jObject.getString("errorMessage"));
					} catch (JSONException e) {
						dr.setSuccess(false);
						dr.setReturnMessage(e.getMessage());
						e.printStackTrace();
					}
				} else {
					Log.v(TAG, "get return non null");
					try {
						JSONObject mainObject = new JSONObject(enquiryresp);
						// Only an explicit success of true counts. Otherwise the server's
						// errorMessage becomes the popup text, and a missing key falls through to
						// the exception message.
						if (mainObject.getBoolean("success")) {
							Log.v(TAG, "success is true");
							dr.setSuccess(true);
						} else {
							Log.v(TAG, "success is false, error occured");
							dr.setSuccess(false);
							dr.setReturnMessage(mainObject.getString("errorMessage"));
						}
					} catch (JSONException e) {
						dr.setSuccess(false);
						dr.setReturnMessage(e.getMessage());
						e.printStackTrace();
					}
				}
			}
			return dr;
		}

		@Override
		protected void onPostExecute(DataResponse dr) {
			UtilApp.dismissProgressDialog(pd);
			// On failure the screen stays open and the message is shown. On success it moves to
			// the reminder screen with the session extras.
			if (!dr.getIsSuccess()) {
				UtilApp.showPopupMsg(mContext, dr.getReturnMessage());
			} else {
				Intent mIntent = new Intent(mContext, ActivityBusCheckFPTReminder.class);
				mIntent.putExtra("PASSALONG", mPa.code);
				mIntent.putExtra("USERID", mPa.userid);
				mIntent.putExtra("USERNAME", mPa.username);
				mIntent.putExtra("TOKEN", mPa.token);
				startActivity(mIntent);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}
	// #########display adapter##############
		public class AdapterCheckItem extends BaseAdapter {
			private Context mContext;
			private DataPassAlong mPa;
			public ArrayList<DataCheckItem> dispdata;


			public AdapterCheckItem(Context mContext, ArrayList<DataCheckItem> dispdata,
					DataPassAlong mPa) {
				super();
				this.mContext = mContext;
				this.mPa = mPa;
				this.dispdata = dispdata;

			}

			@Override
			public int getCount() {
				return dispdata.size();
			}

			/**
			 * Returns null and, below, an id of 0, so rows can't be looked up through the
			 * ListView. Answers are reached by position in dispdata instead.
			 */
			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			public class ViewHolder {
				public LinearLayout llcontent;
				public TextView tvdesc;
				public RadioButton rbyes;
				public RadioButton rbno;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A new row is inflated only when there is no recycled view, and its child views
				// are kept in the tag so rebinding skips findViewById.
				if (convertView == null) {
					LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
					convertView = mInflater.inflate(R.layout.list_buscheck_fpt_bcdeclaration, parent, false);
					ViewHolder tmpholder = new ViewHolder();
					tmpholder.llcontent = (LinearLayout) convertView.findViewById(R.id.ll_content);
					tmpholder.tvdesc = (TextView) convertView.findViewById(R.id.tv_desc);
					tmpholder.rbyes = (RadioButton) convertView.findViewById(R.id.rb_yes);
					tmpholder.rbno = (RadioButton) convertView.findViewById(R.id.rb_no);
					convertView.setTag(tmpholder);

				}

				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.tvdesc.setText(dispdata.get(position).desc);
				// Every bind sets one of the two buttons from the item's current isyes, so a
				// recycled row shows the answer of the item it now displays.
				if(dispdata.get(position).isyes){
					holder.rbyes.setChecked(true);
				}else {
					holder.rbno.setChecked(true);
				}
				// Listeners are replaced on every bind so a recycled row writes to the item at its
				// current position. They go through the outer mDisplayAdapter, which init sets to
				// this adapter.
				holder.rbyes.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						mDisplayAdapter.dispdata.get(position).isyes=true;
					}
				} );
				holder.rbno.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						mDisplayAdapter.dispdata.get(position).isyes=false;
					}
				} );
				
				return convertView;
			}
		}
		//#######class for Data holder################
		class DataCheckItem {
			public int id;
			public String desc;
			public boolean isyes;
			
			public DataCheckItem(int aid,String adesc){
				id=aid;desc=adesc;isyes=true;
			}
			
		}
}
