/*
 * Shows the last-parade duty checklist for the bus plate and location stored in the BCMS
 * preferences, lets the user tick rows and attach up to two photos per row, and submits the result
 * to the server. Rows come from a DataBusCheck in the intent or saved-instance bundle, or from a
 * background GET, and always land in the adapter's dispdata list, while dataBusCheck holds the
 * whole check set that is passed back or submitted. A camera launch stores its target row and file
 * path, and onActivityResult writes that path into the row. A Handler-posted task returns to login
 * after inactivity.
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
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBusCheckLPTLastParadeDuties extends Activity {
	/**
	 * Its dispdata list holds the rows the user edits; the row indexes given to captureImage1/2
	 * and displayImage1/2 index into this list.
	 */
	private AdapterBusCheckListItem mDisplayAdapter;
	private AdapterDrawer mDrawerAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private TextView tvbusplate;
	private TextView tvlocation;
	private String strBusPlateNumber = null;
	private String strLocation = null;
	private Context mContext;
	private CustomTextViewBrandonMedium txtTitle;
	private CustomTextViewBrandonRegular txtBtn;
	private CustomTextViewBrandonRegular txtActionBar;
	private CheckBox checkall;
	private DataPassAlong mPa;
	/**
	 * Stays null until init takes it from the intent or the load task finishes; gotoBack, unSelect
	 * and checkSelectAll read it without a null check.
	 */
	private DataBusCheck dataBusCheck = null;

	/**
	 * Compared against APP_iNACTIVITY_BUFFER so the logout timer is reposted only when more than
	 * the buffer has passed since the last reset, not on every touch.
	 */
	private long lastUserActivityTime = System.currentTimeMillis();
	private final Handler handler = new Handler();
	/**
	 * Posted on the main-thread Handler, so it runs on the UI thread; the NEW_TASK and CLEAR_TASK
	 * flags drop every activity below the login screen.
	 */
	private final Runnable idleLogoutTask = new Runnable() {
		@Override
		public void run() {
			// idle timeout: return to the login screen
			ActivityLogin.isLoggedin = false;
			Intent intent = new Intent(mContext, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	};
	private static final String TAG = "BusCheckLPTDuties";

	public static Bitmap bmtoshow = null;

	/**
	 * Row index and file path for a pending first-photo capture, matched by request code 1 in
	 * onActivityResult; the path is static because the static file helper assigns it.
	 */
	private int mImageIdx1;
	private static String imgTakePicPath1;
	private static final int REQUEST_IMAGE_CAPTURE1 = 1;
	/**
	 * Same pairing for the second photo, matched by request code 2.
	 */
	private int mImageIdx2;
	private static String imgTakePicPath2;
	private static final int REQUEST_IMAGE_CAPTURE2 = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buscheck_fpt);
		mContext = this;

		// reading from previous activity
		Intent intent = getIntent();
		String strCode = intent.getStringExtra("PASSALONG");
		// The screen is built only when the PASSALONG extra equals R.string.passalong; otherwise
		// it finishes before any views are set up.
		if (!strCode.equals(getString(R.string.passalong))) {
			finish();
		} else {
			// store the info to pass along to next activity
			mPa = new DataPassAlong();
			mPa.code = strCode;
			mPa.token = intent.getStringExtra("TOKEN");
			mPa.userid = intent.getStringExtra("USERID");
			mPa.username = intent.getStringExtra("USERNAME");
			if (savedInstanceState != null) {
				// Recreated, for example while the camera app was in front: show the saved rows
				// instead of a fresh load, and put the photo on the row it was taken for.
				intent.putExtra("DataBusCheck", (DataBusCheck) savedInstanceState.getParcelable("DataBusCheck"));
				// The check set is put back into the intent so init takes the same path as a
				// hand-over from the previous screen, and no server load runs; the indexes and
				// paths are needed because onActivityResult may arrive on this new instance.
				mImageIdx1 = savedInstanceState.getInt("IMAGE INDEX 1");
				mImageIdx2 = savedInstanceState.getInt("IMAGE INDEX 2");
				imgTakePicPath1 = savedInstanceState.getString("IMAGE PATH 1");
				imgTakePicPath2 = savedInstanceState.getString("IMAGE PATH 2");
			}
			// user is valid go ahead
			init();
		}
	}

	private void init() {
		ArrayList<DataBusChecklistItem> arrbuschecklistitem = new ArrayList<DataBusChecklistItem>();
		// The adapter starts with an empty list; one of the two branches at the end of init fills
		// dispdata.
		mDisplayAdapter = new AdapterBusCheckListItem(ActivityConstants.ACTIVITY_LPT_DUTIES, mContext, arrbuschecklistitem, mPa);
		ListView lvcontent = (ListView) findViewById(R.id.lv_content);
		lvcontent.setAdapter(mDisplayAdapter);

		tvbusplate = (TextView) findViewById(R.id.tv_getbusplateno);
		tvlocation = (TextView) findViewById(R.id.tv_getdepot);
		checkall = (CheckBox) findViewById(R.id.checkAll);
		// customize fonts
		txtTitle = (CustomTextViewBrandonMedium) findViewById(R.id.tv_title);
		txtBtn = (CustomTextViewBrandonRegular) findViewById(R.id.tv_next);
		txtActionBar = (CustomTextViewBrandonRegular) findViewById(R.id.tv_actionbar);

		txtTitle.setText(getString(R.string.lastparadeduties_cap));
		txtBtn.setText(R.string.submitcap);
		txtActionBar.setText(R.string.lastparadetask_cap);

		SharedPreferences pref = getSharedPreferences("BCMS", MODE_PRIVATE);
		pref.edit();
		// Both values default to an empty string; the plate goes into the load URL and both go
		// into the submit body.
		strBusPlateNumber = pref.getString("BUS PLATE NUMBER", "");
		strLocation = pref.getString("LOCATION", "");
		tvbusplate.setText(strBusPlateNumber);
		tvlocation.setText(strLocation);

		// action bar drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
		mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
		// The 8 passed here matches the one given to UtilDrawer.processDrawerAction in the drawer
		// click listener.
		mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem,
				UtilDrawer.getDrawerItems(mContext, 8), 8);
		mDrawerList.setAdapter(mDrawerAdapter);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// init drawer button
		ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
		iv_drawer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open drawer
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		// schedule the idle logout
		handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);

		// checking incoming data
		dataBusCheck = getIntent().getParcelableExtra("DataBusCheck");
		// The idle timer has just been scheduled, so it runs even while the load task is pending.
		// With incoming rows the adapter is filled at once; without them GetCheckListItems fetches
		// them from the server and fills the adapter in onPostExecute.
		if (dataBusCheck != null) {
			Log.v(TAG, "chechlist items exist");
			dataBusCheck = getIntent().getParcelableExtra("DataBusCheck");
			GetCheckListItems(dataBusCheck);
		} else {
			Log.v(TAG, "there is no checklist items");
			new GetCheckListItems().execute();
		}
	}

	/**
	 * Shares its name with the inner AsyncTask class; calls with a DataBusCheck argument resolve
	 * to this method, while new GetCheckListItems() creates the task.
	 */
	private void GetCheckListItems(DataBusCheck busCheck) {
		// dispdata is this screen's adapter list. It is cleared
		// first so it holds exactly this screen's duties. If duty is null, the list stays empty
		// and the select-all box is left untouched.
		mDisplayAdapter.dispdata.clear();
		if (busCheck.duty != null) {
			for (int i = 0; i < busCheck.duty.size(); i++) {
				mDisplayAdapter.dispdata.add(busCheck.duty.get(i));
			}
			mDisplayAdapter.notifyDataSetChanged();
			// The select-all box is only ever checked here, never cleared, so an unchecked stored
			// flag leaves it as the layout set it.
			if (busCheck.getIsCheckedAll_Duty()) {
				checkall.setChecked(true);
			}
		}
	}

	public void gotoPrevious(View v) {
		gotoBack();
	}

	/**
	 * Writes the edited rows into dataBusCheck before handing it to ActivityBusCheckLPT, so ticks,
	 * remarks and photo paths survive the trip; the ACTIVITY extra tells that screen which screen
	 * it came from.
	 */
	private void gotoBack() {
		dataBusCheck.setDuty(mDisplayAdapter.dispdata);

		Intent intent = new Intent(mContext, ActivityBusCheckLPT.class);
		intent.putExtra("PASSALONG", mPa.code);
		intent.putExtra("USERID", mPa.userid);
		intent.putExtra("USERNAME", mPa.username);
		intent.putExtra("TOKEN", mPa.token);
		intent.putExtra("ACTIVITY", ActivityConstants.ACTIVITY_LPT_DUTIES);
		intent.putExtra("DataBusCheck", dataBusCheck);
		startActivity(intent);
		overridePendingTransition(0, 0);

		// Finishing keeps this screen off the back stack, since the previous screen is started
		// fresh rather than resumed.
		finish();
	}

	public void gotoNext(View v) {
		// Submission needs every row ticked. When UtilApp.isRemarksPhotos reports true for the
		// duty rows, the user picks the action from a dialog; otherwise the action "Go" is sent.
		// For example, with three rows all ticked and that check false, SubmitCheckList runs with
		// "Go".
		boolean isCheckedAll = UtilApp.isCheckedAll(mDisplayAdapter.dispdata);
		if (isCheckedAll) {
			boolean result = UtilApp.isRemarksPhotos(dataBusCheck.getDuty());
			if (result) {
				CustomAlertDialogView();
			} else {
				new SubmitCheckList().execute("Go");
			}
		} else {
			UtilApp.showPopupMsg(mContext, getString(R.string.pleasecheckallcheckboxes));
		}
	}

	private void CustomAlertDialogView() {
		// The order matters: index 0 is NoGo and is preselected, index 1 is GoWithMinor. The
		// chosen label's text itself is sent as the action.
		final CharSequence[] items = { getString(R.string.NoGo), getString(R.string.GoWithMinor) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BusCheckItemSelectionDesc));
		// Not cancelable, so only the Submit or Cancel button closes it.
		builder.setCancelable(false);

		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			// Left empty because the choice is read from the list view when Submit is pressed.
			public void onClick(DialogInterface dialog, int item) {

			}
		});

		builder.setPositiveButton(getString(R.string.submitcap), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// Reads the radio selection at the moment Submit is pressed; with the preselection
				// at 0 and no tap, NoGo is sent.
				int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				new SubmitCheckList().execute(items[selectedPosition].toString());
			}
		});

		builder.setNegativeButton(R.string.cancelcap, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The rows (with ticks, remarks and photo paths) and a pending photo's row and file.
		if (dataBusCheck != null) {
			// Copies the adapter rows back first, so ticks and photos added since the last copy
			// are saved.
			dataBusCheck.setDuty(mDisplayAdapter.dispdata);
			outState.putParcelable("DataBusCheck", dataBusCheck);
		}
		// Saved whether or not a capture is pending; with none, the values are the last ones set,
		// or 0 and null.
		outState.putInt("IMAGE INDEX 1", mImageIdx1);
		outState.putInt("IMAGE INDEX 2", mImageIdx2);
		outState.putString("IMAGE PATH 1", imgTakePicPath1);
		outState.putString("IMAGE PATH 2", imgTakePicPath2);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending task stops a destroyed screen from later starting the login screen.
		handler.removeCallbacks(idleLogoutTask);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		long currentTime = System.currentTimeMillis();
		// For example, with a 5000 ms buffer, touches 1000 ms apart after a reset leave the timer
		// alone; the first touch more than 5000 ms after the reset reposts it with the full
		// timeout.
		if (currentTime - lastUserActivityTime > UtilConst.APP_iNACTIVITY_BUFFER) {
			lastUserActivityTime = currentTime;
			handler.removeCallbacks(idleLogoutTask);
			handler.postDelayed(idleLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
		}
	}

	@Override
	public void onBackPressed() {
		gotoBack();
	}

	// perform logout
	private void dologout() {

		Intent intent = new Intent(mContext, ActivityLogout.class);
		// The result arrives in onActivityResult under REQUEST_TYPE_LOGOUT.
		startActivityForResult(intent, UtilConst.REQUEST_TYPE_LOGOUT);
	}

	// handle the requestcode and resultcode and close this activity (logout)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logout and change-password results with RESULT_OK both lead to the login screen; the
		// camera checks below are tested separately, not as an else branch.
		if (((requestCode == UtilConst.REQUEST_TYPE_LOGOUT) || (requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD)) && (resultCode == RESULT_OK)) {
			// close all activities after logout
			Intent intent = new Intent(mContext, ActivityLogin.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}

		// A cancelled capture returns a result other than RESULT_OK and leaves the row unchanged.
		// The catch covers an index that no longer exists in dispdata, for example after the list
		// was reloaded with fewer rows.
		if ((requestCode == REQUEST_IMAGE_CAPTURE1) && (resultCode == RESULT_OK)) {
			try {
				// The camera wrote to the file chosen before launch, so the stored path is all the
				// row needs.
				mDisplayAdapter.dispdata.get(mImageIdx1).picPath1 = imgTakePicPath1;
				mDisplayAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
			}
		}
		if ((requestCode == REQUEST_IMAGE_CAPTURE2) && (resultCode == RESULT_OK)) {
			try {
				mDisplayAdapter.dispdata.get(mImageIdx2).picPath2 = imgTakePicPath2;
				mDisplayAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
			}
		}
	}

	// create image file
	private static File getOutputMediaFileImage1() {
		// Use the public Pictures directory
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"CameraDemo");

		// Create a storage directory if it doesn't exist
		if (!mediaStorageDir.exists()) {
			// A null return makes captureImage1 show the camera error instead of launching.
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name has a timestamp down to the second in the form yyyyMMdd_HHmmss, under
		// Pictures/CameraDemo.
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_BUSCHECK_LPT_" + timeStamp + ".jpg");
		// Set as a side effect even when the camera is not launched afterwards; onActivityResult
		// reads it only after a successful capture.
		imgTakePicPath1 = mediaFile.getAbsolutePath();
		return mediaFile;
	}

	// create image file
	private static File getOutputMediaFileImage2() {
		// Use the public Pictures directory
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"CameraDemo");

		// Create a storage directory if it doesn't exist
		if (!mediaStorageDir.exists()) {
			// Same null handling as the first-photo helper, for captureImage2.
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_BUSCHECK_LPT_" + timeStamp + ".jpg");
		// Fills the second-photo path that onActivityResult applies for request code 2.
		imgTakePicPath2 = mediaFile.getAbsolutePath();
		return mediaFile;
	}

	// capture image
	public void captureImage1(int idx) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// resolveActivity is null when no app can take the picture, and photoFile is null when the
		// pictures folder cannot be created. The row index is stored only when the camera is really
		// launched.
		File photoFile = getOutputMediaFileImage1();
		// The FileProvider authority must match the provider declared for this package, or
		// getUriForFile throws.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
			// Create the File where the Photo should go
			mImageIdx1 = idx;
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider", photoFile));
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE1);
		} else {
			UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
		}
	}

	// capture image
	public void captureImage2(int idx) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Mirrors captureImage1, but stores mImageIdx2 and uses request code 2 so the result fills
		// picPath2.
		File photoFile = getOutputMediaFileImage2();
		if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
			// Create the File where the Photo should go
			mImageIdx2 = idx;
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider", photoFile));
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE2);
		} else {
			UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
		}
	}

	// load the checklist items from the server and display. Done from worker thread

	private class GetCheckListItems extends AsyncTask<String, Void, DataBusCheck> {
		ProgressDialog pd;
		String err = null;
		/**
		 * Sent as the type query parameter; the submit body uses the same "last" type.
		 */
		String tasktype = "last";

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected DataBusCheck doInBackground(String... params) {
			ArrayList<DataBusChecklistItem> arrbuschecklistitem = new ArrayList<DataBusChecklistItem>();
			ArrayList<DataBusCheck> arrbuscheck = new ArrayList<DataBusCheck>();
			ArrayList<DataBusCheck> arrduty = new ArrayList<DataBusCheck>();
			DataBusCheck dataBusCheck = new DataBusCheck();
			// Runs on the worker thread; a null return means the request failed, and UtilApp.err
			// is then parsed for an errorMessage field.
			String returned = UtilApp.doHttpGet(getString(R.string.url_base)
					+ getString(R.string.url_buscheck_parade_task) + getString(R.string.localeID)
					+ "&vehicleNumber=" + strBusPlateNumber + "&type=" + tasktype, mPa.token);
			if (returned == null) {
				Log.v(TAG, "get return null");
				try {
					JSONObject jsonObjErr = new JSONObject(UtilApp.err);
					err = jsonObjErr.getString("errorMessage");

				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");
				try {
					Log.v(TAG, "data is not null");
					JSONObject json = new JSONObject(returned);

					// Four outcomes set err: a failed request, success false, a null record, or
					// malformed JSON. Only success with a record fills the duty list.
					if (json.getBoolean("success")) {
						Log.v(TAG, "success is true");
						if (json.isNull("record")) {
							Log.v(TAG, "data is null");
							// we have invalid info check if error msg
							// available
							if (!"".equals(json.getString("errorMessage"))) {
								err = json.getString("errorMessage");
							}

							// Falls back to a generic message when the server gave an empty
							// errorMessage, so onPostExecute still reports an error.
							if (err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							Log.v(TAG, "data is not null");
							int dutyID;
							String dutyname;

							// Each element of record.Duty needs an integer ID and a Text string; a
							// missing field throws JSONException and stops the loop, keeping the
							// message in err.
							JSONObject json1 = json.getJSONObject("record");
							JSONArray Duty = json1.getJSONArray("Duty");
							for (int i = 0; i < Duty.length(); i++) {
								JSONObject dutylist = Duty.getJSONObject(i);

								dutyID = dutylist.getInt("ID");
								dutyname = dutylist.getString("Text");
								arrbuschecklistitem.add(new DataBusChecklistItem(dutyID, dutyname));
							}
					
							dataBusCheck.setDuty(arrbuschecklistitem);
							// A freshly loaded list starts with the select-all flag cleared.
							dataBusCheck.setIsCheckedAll_Duty(false);

						}
					} else {
						Log.v(TAG, "success is false, error occured");
						err = json.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}

			// Always returns a DataBusCheck object, even on error; err decides how onPostExecute
			// uses it.
			return dataBusCheck;
		}

		@Override
		protected void onPostExecute(DataBusCheck result) {
			UtilApp.dismissProgressDialog(pd);
			// Replaces the activity's check set whether or not the load succeeded.
			dataBusCheck = result;
			// On success the rows replace dispdata; on error the popup shows the server or parse
			// message after the generic text.
			if (err == null) {
				mDisplayAdapter.dispdata.clear();
				for (int i = 0; i < result.duty.size(); i++) {
					mDisplayAdapter.dispdata.add(result.duty.get(i));
				}
				mDisplayAdapter.notifyDataSetChanged();
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}

		}
	}

	// submit the checklist to server. Done from worker thread
	private class SubmitCheckList extends AsyncTask<String, Void, Boolean> {
		ProgressDialog pd;
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean retVal = false;

			// The action text comes from gotoNext ("Go") or from the selected dialog label.
			String status = params[0];
			JSONObject json = new JSONObject();
			JSONObject jsonchecklist = new JSONObject();
			try {
				json.put("type", "last");
				json.put("personNumber", mPa.userid);
				json.put("vehicleNumber", strBusPlateNumber);
				json.put("location", strLocation);
				json.put("action", status);

				DataBusChecklistItem itemtobesent = null;
				JSONArray dutyArray = new JSONArray();
				// Builds one object per duty row with id, checked, remark and two images; a row
				// without a photo path sends null for that image, otherwise the file is read and
				// sent as base64 JPEG at quality 100.
				for (int i = 0; i < dataBusCheck.getDuty().size(); i++) {
					itemtobesent = dataBusCheck.getDuty().get(i);

					JSONObject dutyobj = new JSONObject();
					dutyobj.put("id", itemtobesent.id);
					dutyobj.put("checked", itemtobesent.isChecked);
					dutyobj.put("remark", itemtobesent.remark);
					if (itemtobesent.picPath1 == null) {
						dutyobj.put("image1", null);
					} else {
						dutyobj.put(
								"image1",
								UtilApp.encodeBitmapToBase64(UtilApp.getImage(itemtobesent.picPath1),
										Bitmap.CompressFormat.JPEG, 100));
					}
					if (itemtobesent.picPath2 == null) {
						dutyobj.put("image2", null);
					} else {
						dutyobj.put(
								"image2",
								UtilApp.encodeBitmapToBase64(UtilApp.getImage(itemtobesent.picPath2),
										Bitmap.CompressFormat.JPEG, 100));
					}
					dutyArray.put(dutyobj);

				}
				json.put("duty", dutyArray);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			} catch (JSONException ex) {
				ex.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
			// The POST is sent only when the body was built without error; otherwise retVal stays
			// false.
			if (err == null) {
				// post the checklist
				String returned = UtilApp.doHttpPostJsonInput(getString(R.string.url_base)
						+ getString(R.string.url_buscheck_submit), json.toString(), mPa.token);
				if (returned == null) {
					Log.v(TAG, "get return null");
					try {
						JSONObject jsonObjErr = new JSONObject(UtilApp.err);
						err = jsonObjErr.getString("errorMessage");

					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				} else {
					Log.v(TAG, "get return non null");
					try {
						JSONObject jsonObj = new JSONObject(returned);
						// Only a response whose success field is true counts as a submit; any
						// other outcome leaves retVal false.
						if (jsonObj.getBoolean("success")) {
							Log.v(TAG, "success is true");
							retVal = true;
						} else {
							Log.v(TAG, "success is false, error occured");
							err = jsonObj.getString("errorMessage");
						}
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				}
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			UtilApp.dismissProgressDialog(pd);
			// Only a generic submit error is shown here; the detail in err is not displayed.
			if (!result) {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_submittingbuscheck));
			} else {
				// The dialog cannot be cancelled, so OK is the only way on to the landing screen,
				// and this screen then finishes.
				AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
				adb.setMessage(getString(R.string.buscheckinfosuccessfullysubmitted));
				adb.setCancelable(false);
				adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, ActivityBusCheckLanding.class);
						intent.putExtra("PASSALONG", mPa.code);
						intent.putExtra("USERID", mPa.userid);
						intent.putExtra("USERNAME", mPa.username);
						intent.putExtra("TOKEN", mPa.token);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				});
				adb.show();
			}
		}
	}

	public void displayImage1(int index) {
		// Reads the first photo path of the given row and opens it in ActivityShowPic, which is
		// told that this screen started it.
		String imagePath = mDisplayAdapter.dispdata.get(index).picPath1;
		Uri imageUri = Uri.fromFile(new File(imagePath));
		String decodedImgUri = imageUri.toString();
		if (!UtilApp.isEmptyString(decodedImgUri)) {
			Intent intent = new Intent(mContext, ActivityShowPic.class);
			intent.putExtra("decodedImgUri", decodedImgUri);
			intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_LPT_DUTIES);
			mContext.startActivity(intent);
		}
	}

	public void displayImage2(int index) {
		// Same as displayImage1, but for the row's second photo path.
		String imagePath = mDisplayAdapter.dispdata.get(index).picPath2;
		Uri imageUri = Uri.fromFile(new File(imagePath));
		String decodedImgUri = imageUri.toString();
		if (!UtilApp.isEmptyString(decodedImgUri)) {
			Intent intent = new Intent(mContext, ActivityShowPic.class);
			intent.putExtra("decodedImgUri", decodedImgUri);
			intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_LPT_DUTIES);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Clears both the select-all box and the stored flag, keeping them in step when a single row
	 * is unticked.
	 */
	public void unSelect() {
		checkall.setChecked(false);
		dataBusCheck.setIsCheckedAll_Duty(false);
	}

	/**
	 * Ticks or unticks every row to match the box and stores the same state in dataBusCheck, so it
	 * is restored when this screen is rebuilt from that check set.
	 */
	public void checkSelectAll(View v) {
		boolean checked = ((CheckBox) v).isChecked();
		int i;
		if (checked) {

			for (i = 0; i < mDisplayAdapter.dispdata.size(); i++)
				mDisplayAdapter.dispdata.get(i).setIsChecked(true);
			mDisplayAdapter.notifyDataSetChanged();
			dataBusCheck.setIsCheckedAll_Duty(true);
		} else {
			for (i = 0; i < mDisplayAdapter.dispdata.size(); i++)
				mDisplayAdapter.dispdata.get(i).setIsChecked(false);
			mDisplayAdapter.notifyDataSetChanged();
			dataBusCheck.setIsCheckedAll_Duty(false);
		}

	}

	/**
	 * Drawer implementation
	 */

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// close drawer
			mDrawerLayout.closeDrawer(mDrawerList);
			// Position 12 logs out through ActivityLogout; every other position goes to the shared
			// drawer handler with this screen's drawer number 8.
			if (position == 12) {
				dologout();
			} else {
				// call the drawer process
				UtilDrawer.processDrawerAction(mContext, position, 8,
						mPa, false);
			}
		}
	}
}
