/*
 * Runs the lower-deck end-of-trip checklist screen. It accepts the launch intent only if its
 * pass-along code matches, then fills a list adapter with the lower-deck rows carried in a
 * parcelable DataBusCheck and shows the plate, location and trip number read from shared
 * preferences. Moving on needs every row checked. The rows are then stored back into DataBusCheck
 * and a QR scan starts. The scanned text is compared with a stored code chosen by deck count,
 * which routes to the summary screen for one deck or the upper-deck screen for two. Per-row camera
 * captures write file paths into the rows, and a handler-posted inactivity task sends the user
 * back to login unless user interaction keeps pushing it later.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityBusCheckEOTLower extends Activity {
    private static final String TAG = "BusCheckEOTLower";

    private Context mContext;
    private DataPassAlong mPa;

    private String strBusPlateNumber = null;
    private String strLocation = null;
    private String strTripNo = null;
    private TextView tvbusplate, tvlocation, tvTripNo;
    private CheckBox checkall;
    private DataBusCheck dataBusCheck = null;   // the object is to hold all type of checked data

    /**
     * Absolute path of the file prepared for photo slot 1. It is set by getOutputMediaFileImage1
     * before the camera starts and copied into the chosen row when REQUEST_IMAGE_CAPTURE1 returns.
     */
    private static String imgTakePicPath1;
    private static String imgTakePicPath2;
    /**
     * Row positions recorded by captureImage1 and captureImage2, read back in onActivityResult to
     * know which row gets the new picture path.
     */
    private int mImageIdx1, mImageIdx2;
    /**
     * Request codes for the two photo slots; in onActivityResult any code that is neither these
     * nor the logout or password codes falls through to the QR scan parser.
     */
    private static final int REQUEST_IMAGE_CAPTURE1 = 1;
    private static final int REQUEST_IMAGE_CAPTURE2 = 2;

    private AdapterBusCheckListItem mDisplayAdapter;
    public static Bitmap bmtoshow;

    private CustomTextViewBrandonMedium txtTitle;
    // to detect inactivity
    private long lastInteractionTime = System.currentTimeMillis();
    private final Handler handler = new Handler();
    /**
     * Clears the static login flag, opens the login screen and finishes this one when the posted
     * timeout elapses without being rescheduled.
     */
    private final Runnable inactivityLogoutTask = new Runnable() {
        @Override
        public void run() {
            ActivityLogin.isLoggedin = false;
            Intent i = new Intent(mContext, ActivityLogin.class);
            // NEW_TASK with CLEAR_TASK drops the whole back stack, so pressing back from login
            // cannot return to this checklist.
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity(i);
            finish();
        }
    };

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscheck_eot);

        mContext = this;
        Intent i = getIntent();
        String v = i.getStringExtra("PASSALONG");
        // Only a matching pass-along code leads to init; any other value finishes the activity
        // straight away with nothing set up.
        if (v.equals(getString(R.string.passalong))) {
            mPa = new DataPassAlong();
            mPa.code=v;
            mPa.token=i.getStringExtra("TOKEN");
            mPa.userid=i.getStringExtra("USERID");
            mPa.username=i.getStringExtra("USERNAME");
            init();
        }
        else {
            finish();
        }
    }

    /**
     * Order matters here: the adapter and the select-all checkbox must exist before
     * GetCheckListItems runs, because it fills the adapter's list and may tick the checkbox.
     */
    private void init() {
        // create table data array list
        ArrayList<DataBusChecklistItem> data = new ArrayList<>();
        // The adapter starts with an empty list; GetCheckListItems later refills its dispdata in
        // place rather than creating a new adapter.
        mDisplayAdapter = new AdapterBusCheckListItem(ActivityConstants.ACTIVITY_EOT_LOWER, mContext, data, mPa);
        ListView lv = findViewById(R.id.lv_content);
        lv.setAdapter(mDisplayAdapter);

        tvbusplate = findViewById(R.id.tv_getbusplateno);
        tvlocation = findViewById(R.id.tv_getdepot);
        tvTripNo = findViewById(R.id.tv_gettripno);

        checkall=findViewById(R.id.checkAll);

        txtTitle = findViewById(R.id.tv_title);
        txtTitle.setText(getString(R.string.eot_title_cap));

        // Mode 0 is private mode; missing keys come back as empty strings, so the header fields
        // show blank rather than failing.
        SharedPreferences pref = getSharedPreferences("BCMS", 0);
        strBusPlateNumber = pref.getString("BUS PLATE NUMBER", "");
        strLocation = pref.getString("LOCATION", "");
        strTripNo = pref.getString("TRIP NO", "");
        tvbusplate.setText(strBusPlateNumber);
        tvlocation.setText(strLocation);
        tvTripNo.setText(strTripNo);

        mDrawerLayout = findViewById(R.id.dl_drawer);
        mDrawerList = findViewById(R.id.lv_drawercontent);
        // The same value 8 is passed to UtilDrawer.processDrawerAction in the drawer click
        // listener.
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
        iv_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        });

        // begin initial inactivity timer
        handler.postDelayed(inactivityLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);

        //to get Bus Check objects
        dataBusCheck = getIntent().getParcelableExtra("DataBusCheck");
        GetCheckListItems(dataBusCheck);
    }


    public void gotoPrevious(View view){
        gotoBack();

    }

    /**
     * Forwards only the four credential extras to the previous EOT screen; DataBusCheck is not
     * passed along.
     */
    private void gotoBack(){
        Intent i = new Intent(mContext, ActivityBusCheckEOT.class);
        i.putExtra("PASSALONG", mPa.code);
        i.putExtra("USERID", mPa.userid);
        i.putExtra("USERNAME", mPa.username);
        i.putExtra("TOKEN", mPa.token);
        startActivity(i);
        // Zero animation resources switch off the transition animation between the two screens.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The rows are written into dataBusCheck before scanning starts, because the scan result
     * handler forwards that object to the next screen.
     */
    public void gotoNext(View view) {
        if (UtilApp.isCheckedAll(mDisplayAdapter.dispdata)) {
            dataBusCheck.setLower(mDisplayAdapter.dispdata);

            //Initiate QR Code scanning
            IntentIntegrator integrator = new IntentIntegrator(this);
            //Barcode type formats
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            //text that is displayed in scanner
            integrator.setPrompt("Scan a QR code");
            // Unlocking orientation lets the scanner follow the device rotation.
            integrator.setOrientationLocked(false);
            //start scanning
            integrator.initiateScan();

        }
        else {
            UtilApp.showPopupMsg(mContext, getString(R.string.pleasecheckallcheckboxes));
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task stops the logout runnable from firing after this activity is
        // gone.
        handler.removeCallbacks(inactivityLogoutTask);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // at most every 30s, restart the inactivity timer
        long now = System.currentTimeMillis();
        // Worked example: with a 30000 ms buffer, touches 10 s and 25 s after the last restart
        // change nothing, while a touch at 31 s restarts the full timeout from that moment.
        if (now - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
            lastInteractionTime = now;
            handler.removeCallbacks(inactivityLogoutTask);
            handler.postDelayed(inactivityLogoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the previous button and does not simply finish this screen.
        gotoBack();
    }

    private void dologout() {
        // The result comes back through onActivityResult under REQUEST_TYPE_LOGOUT.
        startActivityForResult(new Intent(mContext, ActivityLogout.class), UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both logout and password change lead to the login screen, but only on RESULT_OK; other
        // results leave the user here.
        if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(mContext, ActivityLogin.class));
                overridePendingTransition(0, 0);
                finish();
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE1) {
            if (resultCode == RESULT_OK) {
                try {
                    // If the recorded row no longer exists, get throws, and the catch shows the
                    // picture error instead of crashing.
                    mDisplayAdapter.dispdata.get(mImageIdx1).picPath1=imgTakePicPath1;
                    mDisplayAdapter.notifyDataSetChanged();
                }
                catch (Exception e) {
                    UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
                }
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE2) {
            if (resultCode == RESULT_OK) {
                try {
                    mDisplayAdapter.dispdata.get(mImageIdx2).picPath2=imgTakePicPath2;
                    mDisplayAdapter.notifyDataSetChanged();
                }
                catch (Exception e) {
                    UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
                }
            }
        }
        else {
            // parseActivityResult returns null for request codes that are not its own, in which
            // case nothing happens.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (result != null) {
                String contents = result.getContents();
                if (contents != null) {
                    SharedPreferences pref = getSharedPreferences("BCMS", 0);
                    String strUpperEntry = pref.getString("BUS ENTRY 2", "");
                    String strLowerExit = pref.getString("BUS EXIT 1", "");
                    // A missing deck count gives -1, which matches neither branch and shows the
                    // invalid bus type message.
                    int numDeck = pref.getInt("NUMBER OF DECK", -1);
                    //compare scanned QR Code with the one expected for a one-decker or two-decker bus

                    if(numDeck==1){
                        // One-deck buses must scan the code stored under BUS EXIT 1; the
                        // comparison is exact and case-sensitive.
                        if(!contents.equals(strLowerExit)) {
                            UtilApp.showPopupMsg(mContext, getString(R.string.invalidQRCodeLevel1Back));

                        }
                        else{
                            Log.v(TAG, "valid QR code");
                            Intent i = new Intent(mContext, ActivityBusCheckEOTLowerSummary.class);
                            i.putExtra("PASSALONG", mPa.code);
                            i.putExtra("USERID", mPa.userid);
                            i.putExtra("USERNAME", mPa.username);
                            i.putExtra("TOKEN", mPa.token);
                            // The forwarded object already holds the lower-deck rows stored by
                            // gotoNext.
                            i.putExtra("DataBusCheck", dataBusCheck);
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                    else if(numDeck==2){
                        // Two-deck buses must instead scan the code stored under BUS ENTRY 2
                        // before going on to the upper-deck checklist.
                        if(!contents.equals(strUpperEntry)) {
                            UtilApp.showPopupMsg(mContext, getString(R.string.invalidQRCodeLevel2Back));

                        }
                        else{
                            Log.v(TAG, "valid QR code");
                            Intent i = new Intent(mContext, ActivityBusCheckEOTUpper.class);
                            i.putExtra("PASSALONG", mPa.code);
                            i.putExtra("USERID", mPa.userid);
                            i.putExtra("USERNAME", mPa.username);
                            i.putExtra("TOKEN", mPa.token);
                            i.putExtra("DataBusCheck", dataBusCheck);
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                    else{
                        UtilApp.showPopupMsg(mContext, getString(R.string.invalidBusType));
                    }

                }
                else {
                    // QR scanner is cancelled
                    Toast.makeText(this, "QR scanner is cancelled", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds a file under the public Pictures directory in a CameraDemo folder and returns null if
     * that folder cannot be created.
     */
    private static File getOutputMediaFileImage1() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraDemo");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The pattern gives eight date digits, an underscore and six time digits, so names are
        // unique only to the second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_BUSCHECK_EOT_" + timeStamp + ".jpg");
        // Stored before returning so the capture result can be matched to this file after the
        // camera app finishes.
        imgTakePicPath1 = mediaFile.getAbsolutePath();

        return mediaFile;
    }

    /**
     * Same as getOutputMediaFileImage1, but the path goes to the slot 2 field.
     */
    private static File getOutputMediaFileImage2() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraDemo");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_BUSCHECK_EOT_" + timeStamp + ".jpg");
        imgTakePicPath2 = mediaFile.getAbsolutePath();

        return mediaFile;
    }

    /**
     * Always prepares the file and sets the static path, even when no camera app is found and the
     * error popup is shown instead.
     */
    public void captureImage1(int position) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        File photoFile = getOutputMediaFileImage1();
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            // The row index is recorded only when a camera app and the file exist, and it is read
            // back when REQUEST_IMAGE_CAPTURE1 returns.
            mImageIdx1=position;
            // The authority must match a FileProvider declared in the manifest. EXTRA_OUTPUT makes
            // the camera write the full image to this content URI, so the result intent's data is
            // not read.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider",
                    photoFile));
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE1);
        }
        else {
            UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
        }
    }

    /**
     * Mirror of captureImage1 for photo slot 2, returning under REQUEST_IMAGE_CAPTURE2.
     */
    public void captureImage2(int position) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        File photoFile = getOutputMediaFileImage2();
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            mImageIdx2=position;
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider",
                    photoFile));
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE2);
        }
        else {
            UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
        }
    }

    /**
     * Converts the row's slot 1 path to a file URI string and opens ActivityShowPic with it,
     * tagging the call with this screen's activity constant.
     */
    public void displayImage1(int position) {
        String imgpath = mDisplayAdapter.dispdata.get(position).picPath1;
        String encodedImgUri = Uri.fromFile(new File(imgpath)).toString();

        if (! UtilApp.isEmptyString(encodedImgUri)) {
            Intent intent = new Intent(mContext, ActivityShowPic.class);
            intent.putExtra("decodedImgUri", encodedImgUri);
            intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_EOT_LOWER);
            mContext.startActivity(intent);
        }
    }

    /**
     * Same as displayImage1, but reads the row's slot 2 path.
     */
    public void displayImage2(int position) {
        String imgpath = mDisplayAdapter.dispdata.get(position).picPath2;
        String encodedImgUri = Uri.fromFile(new File(imgpath)).toString();

        if (! UtilApp.isEmptyString(encodedImgUri)) {
            Intent intent = new Intent(mContext, ActivityShowPic.class);
            intent.putExtra("decodedImgUri", encodedImgUri);
            intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_EOT_LOWER);
            mContext.startActivity(intent);
        }
    }

    /**
     * Clears only the select-all checkbox and the stored flag; the individual rows keep their
     * checked state.
     */
    public void unSelect() {
        checkall.setChecked(false);
        dataBusCheck.setIsCheckedAll_Lower(false);
    }

    /**
     * Sets every row to the checkbox's new state, refreshes the list and stores the same value as
     * the lower-deck select-all flag, so reopening the screen restores it.
     */
    public void checkSelectAll(View v) {
        boolean checkedAll = ((CheckBox) v).isChecked();

        if (checkedAll) {
            for (int i = 0; i < mDisplayAdapter.dispdata.size(); i++) {
                mDisplayAdapter.dispdata.get(i).isChecked = true;
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Lower(true);
        }
        else {
            for (int i = 0; i < mDisplayAdapter.dispdata.size(); i++) {
                mDisplayAdapter.dispdata.get(i).isChecked = false;
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Lower(false);
        }
    }

    /**
     * Replaces the adapter's rows with the lower-deck list of the given object; when that list is
     * null the adapter stays empty and no refresh is issued.
     */
    private void GetCheckListItems(DataBusCheck obj) {
        mDisplayAdapter.dispdata.clear();
        if (obj.getLower() != null) {
            for (int i = 0; i < obj.getLower().size(); i++) {
                mDisplayAdapter.dispdata.add(obj.getLower().get(i));
            }
            mDisplayAdapter.notifyDataSetChanged();

            // Restores the select-all tick that was saved earlier through checkSelectAll.
            if (obj.getIsCheckedAll_Lower())
                checkall.setChecked(true);

        }
    }


    /**
     * Handles taps in the navigation drawer list.
     */
    private class DrawerItemClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The drawer is closed before acting, so it is already shut when another screen or the
            // logout screen opens.
            mDrawerLayout.closeDrawer(mDrawerList);
            // position 12 is the logout entry
            if (pos == 12)
                dologout();
            else
                UtilDrawer.processDrawerAction(mContext, pos, 8, mPa, false);
        }

    }

}
