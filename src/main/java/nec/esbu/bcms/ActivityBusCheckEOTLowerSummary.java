/*
 * Shows the end-of-trip lower checklist summary for one bus check and sends it to the server, or
 * cancels back to the bus check landing screen. onCreate accepts the launch only when the
 * PASSALONG extra matches a resource string; it then builds the session data and calls init. init
 * wires the list, drawer and inactivity timer, and fills the list from the DataBusCheck
 * parcelable. Submitting goes through gotoSubmit, an optional choice dialog, then the
 * SubmitCheckList task, which builds JSON, posts it with the token and shows the result. A
 * Handler-posted task sends the user to login after inactivity; onUserInteraction reschedules it
 * and onDestroy removes it.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBusCheckEOTLowerSummary extends Activity {

	private static final String TAG = "BusCheckEOTLowerSummary";

	private Context mContext;
	/**
	 * Session values copied from the launch intent and forwarded on every navigation; they are
	 * only set when onCreate passes the PASSALONG check.
	 */
	private DataPassAlong mPa;

	private CustomTextViewBrandonMedium txtTitle;

	private TextView tvbusplate, tvlocation, tvTripNo;
	private String strBusPlateNumber = null, strLocation = null,
			strTripNo = null;
	private DrawerLayout mDrawerLayout;
	private AdapterDrawer mDrawerAdapter;
	private ListView mDrawerList;

	private AdapterBusCheckListItemSummary mDisplayAdapter;

	private DataBusCheck dataBusCheck = null;

	public static Bitmap bmtoshow;

	/**
	 * Starts at construction, so an interaction within the buffer interval of creation does not
	 * reschedule the timeout.
	 */
	private long lastInteractionTime = System.currentTimeMillis();

	private final Handler handler = new Handler();
	/**
	 * Clears the login flag and starts login with NEW_TASK and CLEAR_TASK, so no screen of the old
	 * task stays reachable with Back.
	 */
	private final Runnable sessionTimeoutTask = new Runnable() {
		@Override
		public void run() {
			ActivityLogin.isLoggedin = false;
			Intent i = new Intent(mContext, ActivityLogin.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(i);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buscheck_eot_summary);

		mContext = ActivityBusCheckEOTLowerSummary.this;

		// bind session-keeping data
		Intent intent = getIntent();
		String strPA = intent.getStringExtra("PASSALONG");

		// Calling equals on the resource string means a missing extra (null) also fails the check
		// and finishes the activity.
		if (!getString(R.string.passalong).equals(strPA)) {
			// means it came from somewhere out of our system, redirect out
			finish();

		} else {
			mPa = new DataPassAlong();
			mPa.code = strPA;
			mPa.token = intent.getStringExtra("TOKEN");
			mPa.userid = intent.getStringExtra("USERID");
			mPa.username = intent
					.getStringExtra("USERNAME");

			init();
		}
	}

	private void init() {

		// Starts empty; GetCheckListItems refills it later through the adapter's dispdata field,
		// which holds this same list.
		ArrayList<DataBusChecklistItem> dispdata = new ArrayList<>();

		mDisplayAdapter = new AdapterBusCheckListItemSummary(
				ActivityConstants.ACTIVITY_EOT_LOWER_SUMMARY, mContext, dispdata,
				mPa);
		ListView lv = (ListView) findViewById(R.id.lv_content);
		lv.setAdapter(mDisplayAdapter);

		tvbusplate = (TextView) findViewById(R.id.tv_getbusplateno);
		tvlocation = (TextView) findViewById(R.id.tv_getdepot);
		tvTripNo = (TextView) findViewById(R.id.tv_gettripno);

		txtTitle = (CustomTextViewBrandonMedium) findViewById(R.id.tv_title);
		txtTitle.setText(getString(R.string.eot_summary_title_cap));

		// Keys missing from the BCMS preferences yield empty strings, which appear blank on screen
		// and are sent as-is in the submit JSON.
		SharedPreferences storage = getSharedPreferences(
				"BCMS", 0);
		strBusPlateNumber = storage.getString(
				"BUS PLATE NUMBER", "");
		strLocation = storage.getString(
				"LOCATION", "");
		strTripNo = storage.getString(
				"TRIP NO", "");

		tvbusplate.setText(strBusPlateNumber);
		tvlocation.setText(strLocation);
		tvTripNo.setText(strTripNo);

		// drawer control
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The same 8 is passed to the drawer item builder and to processDrawerAction, so both must
		// agree on it.
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem,
				UtilDrawer.getDrawerItems(mContext,
						8),
				8);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		ImageView showDrawer = (ImageView) findViewById(R.id.iv_drawer);
		showDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// First scheduling of the inactivity logout; onUserInteraction moves it later.
		handler.postDelayed(sessionTimeoutTask,
				UtilConst.APP_iNACTIVITY_TIMEOUT);

		// GetCheckListItems and gotoSubmit both dereference this object, so the launching screen
		// must supply the extra.
		dataBusCheck = getIntent().getParcelableExtra("DataBusCheck");
		GetCheckListItems(dataBusCheck);
	}

	/**
	 * Has the public void (View) signature that android:onClick handlers use.
	 */
	public void gotoCancel(View v) {
		gotoBack();
	}

	/**
	 * Non-cancelable confirm dialog: No has a null listener and only dismisses; Yes opens the
	 * landing screen with the four session extras, no transition animation, and finishes this
	 * screen.
	 */
	private void gotoBack() {
		// cancel button
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(mContext);
		dialog2.setTitle(mContext.getString(R.string.buscheck_cap));
		dialog2.setMessage(mContext.getString(R.string.eot_confirm_cancel));
		dialog2.setNegativeButton(mContext.getString(R.string.nocap_new), null);
		dialog2.setCancelable(false);
		dialog2.setPositiveButton(mContext.getString(R.string.yescap_new),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(mContext,
								ActivityBusCheckLanding.class);
						intent.putExtra("PASSALONG", mPa.code);
						intent.putExtra("USERID", mPa.userid);
						intent.putExtra("USERNAME",
								mPa.username);
						intent.putExtra("TOKEN", mPa.token);
						startActivity(intent);
						overridePendingTransition(0, 0);

						finish();

					}
				});

		dialog2.show();
	}

	public void gotoSubmit(View v) {
		// Items with remarks or photos first ask for NoGo or GoWithMinor; otherwise the action
		// sent is the literal "Go".
		if (UtilApp.isRemarksPhotos(dataBusCheck.getLower()))
			CustomAlertDialogView();
		else
			new SubmitCheckList().execute("Go");

	}

	// custom alert dialog for select option for any remark and photos exist
	private void CustomAlertDialogView() {
		// The checked list position indexes this array, so index 0 is NoGo and index 1 is
		// GoWithMinor.
		final CharSequence[] items = { getString(R.string.NoGo),
				getString(R.string.GoWithMinor) };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityBusCheckEOTLowerSummary.this);
		builder.setTitle(getString(R.string.BusCheckItemSelectionDesc));
		builder.setCancelable(false);
		// The empty listener only lets the radio selection change; the choice is read when Submit
		// is pressed.
		builder.setSingleChoiceItems(items, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
					}
				});

		builder.setPositiveButton(getString(R.string.submitcap),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Position 0 is preselected, so NoGo is sent if the user never changes the
						// choice.
						int selectedPosition = ((AlertDialog) dialog)
								.getListView().getCheckedItemPosition();
						// The server receives the localized label text as the action value.
						new SubmitCheckList().execute(items[selectedPosition].toString());
					}
				});
		builder.setNegativeButton(R.string.cancelcap,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private class SubmitCheckList extends AsyncTask<String, Void, DataResponse> {

		ProgressDialog pd;
		/**
		 * err carries the message for both outcomes: the success text, or the server or parsing
		 * error.
		 */
		String err = null, returnMsg = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null,
					getString(R.string.plswait));
		}

		@Override
		protected DataResponse doInBackground(String... params) {
			boolean isSuccess = false;
			String action = params[0];

			DataResponse resp = new DataResponse();

			JSONObject JDATA = new JSONObject();
			JSONObject JTEMP = new JSONObject();
			// Set to the callbocc text when any item has a non-empty remark or a photo, and
			// appended to the result message.
			String minorProblem = null;

			try {
				JDATA.put("type", "endtrip");
				JDATA.put("personNumber", mPa.userid);
				JDATA.put("vehicleNumber", strBusPlateNumber);
				JDATA.put("location", strLocation);
				JDATA.put("tripNumber", strTripNo);
				JDATA.put("action", action);

				JSONArray JARR = new JSONArray();

				// Each lower item becomes an object with id, checked, remark, image1 and image2;
				// all are collected under "lower".
				for (int j = 0; j < dataBusCheck.getLower().size(); j++) {
					DataBusChecklistItem item = dataBusCheck.getLower().get(j);
					JTEMP = new JSONObject();

					JTEMP.put("id", item.id);
					JTEMP.put("checked", item.isChecked);
					JTEMP.put("remark", item.remark);
					if (!UtilApp.isEmptyString(item.remark))
						minorProblem = getString(R.string.callbocc);
					String encodedImage = null;
					if (item.picPath1 == null)
						JTEMP.put("image1", null);
					else {
						// Loads the photo at the path and encodes it as JPEG at quality 100, then
						// Base64.
						encodedImage = UtilApp.encodeBitmapToBase64(UtilApp
								.getImage(item.picPath1),
								Bitmap.CompressFormat.JPEG, 100);
						JTEMP.put("image1", encodedImage);
						minorProblem = getString(R.string.callbocc);
					}

					if (item.picPath2 == null)
						JTEMP.put("image2", null);
					else {
						encodedImage = UtilApp.encodeBitmapToBase64(UtilApp
								.getImage(item.picPath2),
								Bitmap.CompressFormat.JPEG, 100);
						JTEMP.put("image2", encodedImage);
						minorProblem = getString(R.string.callbocc);
					}

					JARR.put(JTEMP);
				}
				JDATA.put("lower", JARR);

			} catch (NumberFormatException e) {
				e.printStackTrace();
				// A build error sets err, so the HTTP post below is skipped and the error text is
				// shown.
				err = getString(R.string.err_invalid_parameter);
			} catch (JSONException e) {
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}

			if (err == null) {
				// Posts the JSON body to url_base plus url_buscheck_submit, authenticated with the
				// session token.
				String ret = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_buscheck_submit), JDATA.toString(), mPa.token);

				if (ret != null) {
					Log.v(TAG, "get return non null");
					JSONObject obj;
					try {
						// A missing "success" or "errorMessage" key throws JSONException, whose
						// message becomes the shown text.
						obj = new JSONObject(ret);
						// on success, report the submission
						if (obj.getBoolean("success")) {
							Log.v(TAG, "success is true");
							isSuccess = true;
							err = getString(R.string.buscheckinfosuccessfullysubmitted);
							isSuccess = true;


						} else {
							Log.v(TAG, "success is false, error occured");
							err = obj.getString("errorMessage");
						}

					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}

				} else {
					// exception in the do http request
					Log.v(TAG, "get return null");
					try {
						// When the post returns null, the error body saved in UtilApp.err is
						// parsed for its errorMessage.
						JSONObject jErrMsg = new JSONObject(UtilApp.err);
						err = jErrMsg.getString("errorMessage");

					} catch (JSONException e1) {
						err = e1.getMessage();
						e1.printStackTrace();
					}

				}
			}
			// Example: a successful submit with one photo yields the success text, a newline, then
			// the callbocc text.
			returnMsg = err;
			if (!UtilApp.isEmptyString(minorProblem))
				returnMsg = err + "\n" + minorProblem;

			resp.setSuccess(isSuccess);
			resp.setReturnMessage(returnMsg);
			return resp;
		}

		@Override
		protected void onPostExecute(DataResponse result) {
			UtilApp.dismissProgressDialog(pd);
			// On failure a popup is shown and the screen stays, so the user can submit again.
			if (!result.getIsSuccess()) {
				// show message
				UtilApp.showPopupMsg(mContext, result.getReturnMessage());

			} else {
				// go back to the bus check landing
				AlertDialog.Builder dialog1 = new AlertDialog.Builder(mContext);
				dialog1.setMessage(result.getReturnMessage());
				dialog1.setCancelable(false);
				dialog1.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								// after a successful submission, navigate to
								// the bus check landing
								Intent i = new Intent(mContext,
										ActivityBusCheckLanding.class);
								i.putExtra("PASSALONG", mPa.code);
								i.putExtra("USERID", mPa.userid);
								i.putExtra("USERNAME",
										mPa.username);
								i.putExtra("TOKEN", mPa.token);
								startActivity(i);
								overridePendingTransition(0, 0);

								finish();
							}
						});

				dialog1.show();

			}
		}

	}

	// the drawer item listener
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			// Drawer position 12 logs out; every other position is handed to UtilDrawer to
			// navigate.
			if(position == 12){
				// dologout
				dologout();
			} else {
				// let the util to process drawer action
				// and redirect to corresponding activity
				UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Removing the callback stops the timeout from starting login after this screen is gone.
		handler.removeCallbacks(sessionTimeoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();

		// Only do this every 30 seconds
		if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastInteractionTime = currentTime;

			// Reset timer
			handler.removeCallbacks(sessionTimeoutTask);
			handler.postDelayed(sessionTimeoutTask,
					UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirm dialog instead of closing the screen directly.
		gotoBack();
		return;
	}

	private void dologout() {
		Intent i = new Intent(mContext, ActivityLogout.class);
		// The logout screen's result is handled in onActivityResult under REQUEST_TYPE_LOGOUT.
		startActivityForResult(i, UtilConst.REQUEST_TYPE_LOGOUT);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from logout or password change leads to login; any other result leaves
		// this screen open.
		if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT
				|| requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
			if (resultCode == RESULT_OK) {

				Intent i = new Intent(mContext, ActivityLogin.class);

				startActivity(i);
				this.overridePendingTransition(0, 0);

				finish();

			}
		}
	}

	/**
	 * The position indexes this screen's adapter list that GetCheckListItems fills.
	 */
	public void displayImage1(int position) {

		// The photo path becomes a file URI string and opens in ActivityShowPic, tagged with this
		// screen's id.
		String pathString = mDisplayAdapter.dispdata
				.get(position).picPath1;
		File file = new File(pathString);
		String imageUri = Uri.fromFile(file).toString();

		if (!UtilApp.isEmptyString(imageUri)) {
			// redirect to display the picture
			Intent intent = new Intent(mContext, ActivityShowPic.class);
			intent.putExtra("decodedImgUri", imageUri);
			intent.putExtra("calling-activity",
					ActivityConstants.ACTIVITY_EOT_LOWER_SUMMARY);
			mContext.startActivity(intent);
		}
	}

	public void displayImage2(int position) {

		// Same flow as displayImage1, using the item's second photo path.
		String pathString = mDisplayAdapter.dispdata
				.get(position).picPath2;
		File file = new File(pathString);
		String imageUri = Uri.fromFile(file).toString();

		if (!UtilApp.isEmptyString(imageUri)) {
			// redirect to display the picture
			Intent intent = new Intent(mContext, ActivityShowPic.class);
			intent.putExtra("decodedImgUri", imageUri);
			intent.putExtra("calling-activity",
					ActivityConstants.ACTIVITY_EOT_LOWER_SUMMARY);
			mContext.startActivity(intent);

		}
	}

	private void GetCheckListItems(DataBusCheck dataBusCheck) {
		// The list is cleared first so it holds exactly this check's items.
		// The adapter is notified only when lower items exist.
		mDisplayAdapter.dispdata.clear();

		// A null lower list leaves the display list empty and the adapter unnotified.
		if (dataBusCheck.getLower() != null) {
			for (int i = 0; i < dataBusCheck.getLower().size(); i++)
				mDisplayAdapter.dispdata.add(dataBusCheck
						.getLower().get(i));
			mDisplayAdapter.notifyDataSetChanged();
		}

	}

}
