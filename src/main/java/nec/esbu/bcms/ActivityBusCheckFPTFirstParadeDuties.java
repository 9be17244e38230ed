/*
 * Runs the "duties" step of a first-parade bus check. It shows a list of checklist items with a
 * select-all box, lets the user take up to two photos per item, and offers a drawer menu. The Duty
 * items come from one of two places: a DataBusCheck parcel handed back by the exterior step, or an
 * HTTP GET that fetches the Duty, Exterior and Interior lists together. In both cases the whole
 * object is kept in dataBusCheck and passed forward to the exterior screen once every shown item
 * is checked. A Handler runs a logout task after a period of inactivity, and user interactions
 * push that task back. Each photo request records the row index and a generated file path before
 * launching the camera, and onActivityResult attaches that path to the row.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ActivityBusCheckFPTFirstParadeDuties extends Activity{
    private final static String TAG = "BusCheckFPTDuties";
    public static Bitmap bmtoshow;
    private AdapterDrawer mDrawerAdapter;
    private AdapterBusCheckListItem mDisplayAdapter;
    private ListView mDrawerList;
    private CheckBox checkall;
    private DrawerLayout mDrawerLayout;
    private CustomTextViewBrandonMedium txtTitle;
    private TextView tvbusplate;
    private TextView tvlocation;
    private Context mContext;
    /**
     * Request codes that tell onActivityResult which of the two photo slots a camera result
     * belongs to.
     */
    private static final int REQUEST_IMAGE_CAPTURE1 = 1;
    private static final int REQUEST_IMAGE_CAPTURE2 = 2;
    private DataPassAlong mPa;
    /**
     * Row indexes of the checklist item waiting for its first or second photo; set only once the
     * camera intent is actually launched, and read back in onActivityResult.
     */
    private int mImageIdx1, mImageIdx2;
    /**
     * Absolute paths of the most recently generated photo files; static because the static file
     * helpers write them, so every instance of this activity shares them.
     */
    private static String imgTakePicPath1,imgTakePicPath2;

    private String strBusPlateNumber = null;
    private String strLocation = null;
    /**
     * Holds the Duty, Exterior and Interior lists and their select-all flags; only the Duty list
     * is shown here, but the whole object is carried to the exterior step.
     */
    private DataBusCheck dataBusCheck = null;

    /**
     * Set at construction, so the first interaction can only reschedule the logout once the buffer
     * has passed since the activity was created.
     */
    private long lastInteractionTime = System.currentTimeMillis();
    private final Handler handler = new Handler();
    /**
     * Ends the session: clears the login flag, starts the login screen with NEW_TASK and
     * CLEAR_TASK so the existing back stack is dropped, then finishes this screen.
     */
    private final Runnable logoutTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ActivityLogin.isLoggedin = false;
            Intent mintent=new Intent(mContext, ActivityLogin.class);
            mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mintent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscheck_fpt);

        mContext = ActivityBusCheckFPTFirstParadeDuties.this;
        Intent intent = getIntent();
        String passAlong = intent.getStringExtra("PASSALONG");
        // The launching intent must carry the expected PASSALONG string; otherwise the activity
        // finishes before init sets up any view or starts the timer.
        if (!passAlong.equals(getString(R.string.passalong))) {
            finish();
        }
        else {
            // The session values gathered here are forwarded in every intent this screen starts,
            // and the token authorises the checklist request.
            mPa = new DataPassAlong();
            mPa.code = passAlong;
            mPa.token = intent.getStringExtra("TOKEN");
            mPa.userid = intent.getStringExtra("USERID");
            mPa.username = intent.getStringExtra("USERNAME");
            init();
        }
    }

    private void init(){
        ArrayList<DataBusChecklistItem> dispdata;
        dispdata = new ArrayList<>();

        mDisplayAdapter = new AdapterBusCheckListItem(ActivityConstants.ACTIVITY_FPT_DUTIES, mContext, dispdata, mPa);
        ListView lv = findViewById(R.id.lv_content);
        lv.setAdapter(mDisplayAdapter);

        tvbusplate = (TextView)findViewById(R.id.tv_getbusplateno);
        tvlocation = (TextView)findViewById(R.id.tv_getdepot);
        checkall = (CheckBox) findViewById(R.id.checkAll);

        txtTitle = (CustomTextViewBrandonMedium)findViewById(R.id.tv_title);
        txtTitle.setText(getString(R.string.firstparadeduties_cap));

        // Plate number and location come from the "BCMS" preferences and default to empty strings;
        // the plate is also sent as vehicleNumber in the checklist request.
        SharedPreferences pref = getSharedPreferences("BCMS", 0);
        pref.edit();
        strBusPlateNumber = pref.getString("BUS PLATE NUMBER", "");
        strLocation = pref.getString("LOCATION", "");

        tvbusplate.setText(strBusPlateNumber);
        tvlocation.setText(strLocation);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);

        mDrawerList =  (ListView) findViewById(R.id.lv_drawercontent);

        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        ImageView img = (ImageView) findViewById(R.id.iv_drawer);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        });

        // The logout timer starts as soon as the screen is set up; onUserInteraction pushes it
        // back.
        handler.postDelayed(logoutTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);//8mins
        // Returning from the exterior step reuses the DataBusCheck it passed back, so earlier
        // ticks, photo paths and the select-all state are kept; any other entry fetches a fresh
        // checklist from the server.
        if (getIntent().getIntExtra("ACTIVITY", 0) == ActivityConstants.ACTIVITY_FPT_Exterior) {
            Log.v(TAG, "come from exterior");
            dataBusCheck = getIntent().getParcelableExtra("DataBusCheck");
            GetCheckListItems(dataBusCheck);
        }
        else {
            Log.v(TAG, "come from safe driving tips");
            new GetCheckListItems().execute();
        }
    }

    /**
     * Copies the Duty items of an existing DataBusCheck into the adapter's list. When duty is null
     * the list is left empty. The select-all box is only ever turned on here, never off.
     */
    private void GetCheckListItems(DataBusCheck data){
        mDisplayAdapter.dispdata.clear();
        if (data.duty != null){
            for(int i=0; i<data.duty.size(); i++)
                mDisplayAdapter.dispdata.add(data.duty.get(i));
            mDisplayAdapter.notifyDataSetChanged();

            if (data.getIsCheckedAll_Duty())
                checkall.setChecked(true);
        }
    }

    public void gotoPrevious(View v){
        gotoBack();
    }

    /**
     * Goes back to the safe-driving-tips step with the session values only; dataBusCheck is not
     * passed, so the ticks on this step are not carried back.
     */
    private void gotoBack(){
        Intent intent = new Intent(mContext, ActivityBusCheckFPTSafeDrivingTips.class);
        intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
        startActivity(intent);
        // Passing 0 for both animations makes the switch between steps happen without a
        // transition.
        overridePendingTransition(0, 0);
        finish();

    }

    public void gotoNext(View v){
        // Moving forward requires UtilApp.isCheckedAll to accept the shown rows. The rows are then
        // stored as the duty list of dataBusCheck, which the exterior step receives as a parcel.
        if(UtilApp.isCheckedAll(mDisplayAdapter.dispdata)) {
            dataBusCheck.setDuty(mDisplayAdapter.dispdata);

            Intent intent = new Intent(mContext, ActivityBusCheckFPTExterior.class);
            intent.putExtra("PASSALONG", mPa.code);
            intent.putExtra("USERID", mPa.userid);
            intent.putExtra("USERNAME", mPa.username);
            intent.putExtra("TOKEN", mPa.token);
            intent.putExtra("DataBusCheck", dataBusCheck);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        else
            UtilApp.showPopupMsg(mContext, getString(R.string.pleasecheckallcheckboxes));
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task stops the logout runnable from firing after this activity is
        // gone.
        handler.removeCallbacks(logoutTimeoutTask);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long currentTime = System.currentTimeMillis();
        // Rescheduling is throttled: the timer is reset only when more than APP_iNACTIVITY_BUFFER
        // ms have passed since the last reset. With a 1000 ms buffer, touches at 400 ms and 1200
        // ms after a reset play out like this: the first is ignored, and the second restarts the
        // full timeout.
        if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
            lastInteractionTime = currentTime;
            handler.removeCallbacks(logoutTimeoutTask);
            handler.postDelayed(logoutTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);//8mins
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the previous button rather than closing the screen.
        gotoBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful logout or password change sends the user to login; other result codes
        // for these requests leave this screen as it is.
        if ((requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD)) {
            if (resultCode == RESULT_OK) {
                Intent mintent = new Intent(mContext, ActivityLogin.class);
                startActivity(mintent);
                overridePendingTransition(0, 0);
                finish();
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE1 && resultCode == RESULT_OK) {
            try {
                mDisplayAdapter.dispdata.get(mImageIdx1).picPath1 = imgTakePicPath1;
                mDisplayAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE2 && resultCode == RESULT_OK) {
            try {
                mDisplayAdapter.dispdata.get(mImageIdx2).picPath2 = imgTakePicPath2;
                mDisplayAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
            }
        }
    }

    /**
     * Builds a timestamped JPEG path in the public Pictures/CameraDemo folder, creating the folder
     * when needed, and returns null if it cannot be created. The name is IMG_BUSCHECK_FPT_ plus a
     * yyyyMMdd_HHmmss stamp and .jpg, so it changes only once per second. The path is also saved
     * to imgTakePicPath1.
     */
    private static File getOutputMediaFileImage1() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraDemo");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_BUSCHECK_FPT_" + timeStamp + ".jpg");
        imgTakePicPath1 = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    /**
     * Same as getOutputMediaFileImage1, except that the path goes to imgTakePicPath2 for the
     * second photo slot.
     */
    private static File getOutputMediaFileImage2() {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraDemo");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_BUSCHECK_FPT_" + timeStamp + ".jpg");
        imgTakePicPath2 = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    /**
     * Asks the camera to write its image into the generated file through a FileProvider URI under
     * the app's provider authority. The path is attached to row pos when the result returns with
     * REQUEST_IMAGE_CAPTURE1.
     */
    public void captureImage1(int pos) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no camera app available, or no pictures folder to hold the file, the stored index is
        // left unchanged and only a popup is shown.
        File photoFile = getOutputMediaFileImage1();
        // getOutputMediaFileImage1 has already overwritten imgTakePicPath1 by this point, even
        // when this check fails.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            mImageIdx1 = pos;
            takePictureIntent
                    .putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider", photoFile));
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE1);
        }
        else
            UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
    }

    /**
     * Second-photo counterpart of captureImage1, using mImageIdx2, imgTakePicPath2 and
     * REQUEST_IMAGE_CAPTURE2.
     */
    public void captureImage2(int pos) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = getOutputMediaFileImage2();
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            mImageIdx2 = pos;
            takePictureIntent
                    .putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider", photoFile));
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE2);
        }
        else
            UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
    }

    public void displayImage1(int position) {
        String filePath = mDisplayAdapter.dispdata.get(position).picPath1;
        Uri fileUri = Uri.fromFile(new File(filePath));
        String decodedImgUri = fileUri.toString();
        if (!UtilApp.isEmptyString(decodedImgUri)) {
            Intent intent = new Intent(mContext, ActivityShowPic.class);
            intent.putExtra("decodedImgUri", decodedImgUri);
            intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_FPT_DUTIES);
            mContext.startActivity(intent);
        }
    }

    /**
     * Second-photo counterpart of displayImage1, reading picPath2 of the row.
     */
    public void displayImage2(int position) {
        String filePath = mDisplayAdapter.dispdata.get(position).picPath2;
        Uri fileUri = Uri.fromFile(new File(filePath));
        String decodedImgUri = fileUri.toString();
        if (!UtilApp.isEmptyString(decodedImgUri)) {
            Intent intent = new Intent(mContext, ActivityShowPic.class);
            intent.putExtra("decodedImgUri", decodedImgUri);
            intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_FPT_DUTIES);
            mContext.startActivity(intent);
        }
    }

    /**
     * Clears only the select-all box and the stored duty flag; each row keeps its own checked
     * state.
     */
    public void unSelect(){
        checkall.setChecked(false);
        dataBusCheck.setIsCheckedAll_Duty(false);
    }

    /**
     * Sets every row to the box's new state and records the same state in dataBusCheck. The flag
     * then travels to the exterior step and is restored by GetCheckListItems(DataBusCheck) when
     * the object is passed back.
     */
    public void checkSelectAll(View v){
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            for(int i=0; i<mDisplayAdapter.dispdata.size(); i++){
                mDisplayAdapter.dispdata.get(i).setIsChecked(true);
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Duty(true);
        }
        else {
            for(int i=0; i<mDisplayAdapter.dispdata.size(); i++){
                mDisplayAdapter.dispdata.get(i).setIsChecked(false);
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Duty(false);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mDrawerLayout.closeDrawer(mDrawerList);
            // Drawer position 12 starts logout through ActivityLogout, with the result handled in
            // onActivityResult; every other position is handed to UtilDrawer together with the
            // session data.
            if(position == 12)
                dologout();
            else
                UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
        }
    }

    private void dologout() {
        Intent i1 = new Intent(mContext, ActivityLogout.class);
        startActivityForResult(i1, UtilConst.REQUEST_TYPE_LOGOUT);
    }

    /**
     * Fetches the full checklist for the stored plate. doInBackground sets err on any failure and
     * onPostExecute shows it; only when err stays null are the Duty items displayed.
     */
    private class GetCheckListItems extends AsyncTask<String, Void, DataBusCheck> {
        ProgressDialog pd;
        String err = null;
        /**
         * Sent as the type query parameter; it is never changed, so requests from this screen
         * always use "first".
         */
        String tasktype = "first";
        @Override
        protected void onPreExecute() {
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected DataBusCheck doInBackground(String... arg) {
            ArrayList<DataBusChecklistItem> dup = new ArrayList<>();
            ArrayList<DataBusChecklistItem> exr = new ArrayList<>();
            ArrayList<DataBusChecklistItem> inr = new ArrayList<>();
            DataBusCheck data = new DataBusCheck();
            // The plate is appended exactly as read from preferences; for plate SBS1 the URL ends
            // in "&vehicleNumber=SBS1&type=first".
            String getUrlPath = getString(R.string.url_base) + getString(R.string.url_buscheck_parade_task) + getString(R.string.localeID) + "&vehicleNumber=" + strBusPlateNumber + "&type=" + tasktype;
            String res = UtilApp.doHttpGet(getUrlPath, mPa.token);

            // A null response means the request failed, and the error body is read from
            // UtilApp.err. If that is not JSON with an errorMessage, the parse exception's message
            // is shown instead.
            if (res == null){
                Log.v(TAG, "get return null");
                try {
                    JSONObject obj = new JSONObject(UtilApp.err);
                    err = obj.getString("errorMessage");
                } catch (JSONException e1) {
                    err = e1.getMessage();
                    e1.printStackTrace();
                }
            }
            else {
                Log.v(TAG, "get return non null");
                try{
                    Log.v(TAG, "data is not null");
                    JSONObject jdata = new JSONObject(res);
                    boolean isSuccess = jdata.getBoolean("success");
                    if (isSuccess) {
                        Log.v(TAG, "success is true");
                        // A successful response without a record still counts as an error: the
                        // server's errorMessage is used if non-empty, otherwise the generic
                        // no-info message. A missing errorMessage key throws and is reported by
                        // the catch below.
                        if(jdata.isNull("record")) {
                            Log.v(TAG, "data is null");
                            if(!"".equals(jdata.getString("errorMessage")))
                                err = jdata.getString("errorMessage");
                            if(err == null)
                                err = getString(R.string.err_noinforeturned);
                        }
                        else {
                            Log.v(TAG, "data is not null");

                            // All three arrays must be present, and each element needs an integer
                            // ID and a Text; otherwise a JSONException stops parsing and sets err.
                            JSONObject json_data = jdata.getJSONObject("record");
                            JSONArray ardup = json_data.getJSONArray("Duty");
                            JSONArray arexr = json_data.getJSONArray("Exterior");
                            JSONArray arinr = json_data.getJSONArray("Interior");
                            for(int i=0; i<ardup.length(); i++){
                                JSONObject json = ardup.getJSONObject(i);
                                int id = json.getInt("ID");
                                String text = json.getString("Text");
                                DataBusChecklistItem dbc = new DataBusChecklistItem(id,text);
                                dup.add(dbc);
                            }

                            for(int i=0; i<arexr.length(); i++){
                                JSONObject json = arexr.getJSONObject(i);
                                int id = json.getInt("ID");
                                String text = json.getString("Text");
                                DataBusChecklistItem dbc = new DataBusChecklistItem(id,text);
                                exr.add(dbc);
                            }
                            for(int i=0; i<arinr.length(); i++){
                                JSONObject json = arinr.getJSONObject(i);
                                int id = json.getInt("ID");
                                String text = json.getString("Text");
                                DataBusChecklistItem dbc = new DataBusChecklistItem(id,text);
                                inr.add(dbc);
                            }

                            // A freshly fetched checklist starts with all three select-all flags
                            // false.
                            data.setDuty(dup);
                            data.setExterior(exr);
                            data.setInterior(inr);
                            data.setIsCheckedAll_Duty(false);
                            data.setIsCheckedAll_Exterior(false);
                            data.setIsCheckedAll_Interior(false);
                        }
                    }
                    else {
                        Log.v(TAG, "success is false, error occured");
                        err = jdata.getString("errorMessage");
                    }
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }
            // Every failure path returns an empty DataBusCheck, never null, and err is what tells
            // failure from success.
            return data;
        }

        @Override
        protected void onPostExecute(DataBusCheck result) {
            UtilApp.dismissProgressDialog(pd);
            // dataBusCheck is replaced even on failure, so gotoNext and checkSelectAll still have
            // an object to work on.
            dataBusCheck = result;
            if(err == null){
                // Same copy as GetCheckListItems(DataBusCheck), but the select-all box is not
                // restored because a fresh list starts with every flag false.
                mDisplayAdapter.dispdata.clear();
                for(int i=0; i<result.duty.size(); i++)
                    mDisplayAdapter.dispdata.add(result.duty.get(i));

                mDisplayAdapter.notifyDataSetChanged();
            }
            else
                UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
        }
    }
}
