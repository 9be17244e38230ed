/*
 * Runs the upper-deck end-of-trip checklist screen. It accepts pass-along credentials and a
 * DataBusCheck parcel from the intent, loads that parcel's upper items into the list adapter, and
 * shows the plate, location and trip number saved in the "BCMS" preferences. Camera captures write
 * file paths into list rows. Next requires every row checked, stores the list back into the parcel
 * and starts a QR scan. A scan matching the stored lower-deck exit code opens the summary screen.
 * Back returns to the lower-deck screen, and a handler-posted runnable logs out after inactivity
 * unless user interaction reschedules it.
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

public class ActivityBusCheckEOTUpper extends Activity {

    private static final int REQUEST_IMAGE_CAPTURE1 = 1;
    private static final int REQUEST_IMAGE_CAPTURE2 = 2;
    /**
     * Hold the absolute path of the most recently prepared photo file for each picture slot. They
     * are set when the output file is created, before the camera starts, and copied into the
     * chosen row when the capture result arrives.
     */
    private static String imgTakePicPath1;
    private static String imgTakePicPath2;
    private static final String TAG = "BusCheckEOTUpper";
    /**
     * Row index whose first or second picture is being taken. It is stored only when the camera
     * launch goes ahead and is read back in onActivityResult.
     */
    private int mImageIdx1;
    private int mImageIdx2;
    public static Bitmap bmtoshow;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private CustomTextViewBrandonMedium txtTitle;
    private Context mContext;
    private DataPassAlong mPa;
    private AdapterBusCheckListItem mDisplayAdapter;
    private TextView tvbusplate;
    private TextView tvlocation;
    private TextView tvTripNo;
    private String strBusPlateNumber = null;
    private String strLocation = null;
    private String strTripNo = null;
    private CheckBox checkall;
    private AdapterDrawer mDrawerAdapter;
    private DataBusCheck dataBusCheck = null;
    /**
     * Time of the last interaction that rescheduled the logout timer. It starts at construction,
     * so an interaction soon after opening does not reschedule it.
     */
    private long lastInteractionTime = System.currentTimeMillis();

    private final Handler handler = new Handler();
    /**
     * Clears the login flag and opens the login screen with NEW_TASK and CLEAR_TASK, so the
     * existing task stack is discarded rather than left behind it.
     */
    private final Runnable logoutRunnable = new Runnable() {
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
        setContentView(R.layout.activity_buscheck_eot);

        mContext = this;
        Intent in = getIntent();
        String code = in.getStringExtra("PASSALONG");
        // Only a code matching the pass-along resource builds the screen. Otherwise the activity
        // finishes without calling init.
        if (!code.equals(getString(R.string.passalong))) {
            finish();
        } else {
            mPa = new DataPassAlong();
            mPa.code = code;
            mPa.token = in.getStringExtra("TOKEN");
            mPa.userid = in.getStringExtra("USERID");
            mPa.username = in.getStringExtra("USERNAME");
            init();
        }
    }



    private void init() {

        ArrayList<DataBusChecklistItem> ld = new ArrayList<>();
        // The adapter starts with an empty list. GetCheckListItems fills its dispdata at the end
        // of init, once the parcel has been read.
        mDisplayAdapter = new AdapterBusCheckListItem(ActivityConstants.ACTIVITY_EOT_UPPER, mContext, ld, mPa);
        ListView lvc = findViewById(R.id.lv_content);
        lvc.setAdapter(mDisplayAdapter);

        tvbusplate = findViewById(R.id.tv_getbusplateno);
        tvlocation = findViewById(R.id.tv_getdepot);
        tvTripNo = findViewById(R.id.tv_gettripno);
        checkall = findViewById(R.id.checkAll);

        txtTitle = findViewById(R.id.tv_title);
        txtTitle.setText(getString(R.string.eot_title_cap));

        // These values come from the shared "BCMS" preferences file; a missing key shows as an
        // empty field.
        SharedPreferences sp = getSharedPreferences("BCMS", Context.MODE_PRIVATE);
        strBusPlateNumber = sp.getString("BUS PLATE NUMBER", "");
        strLocation = sp.getString("LOCATION", "");
        strTripNo = sp.getString("TRIP NO", "");

        tvbusplate.setText(strBusPlateNumber);
        tvlocation.setText(strLocation);
        tvTripNo.setText(strTripNo);

        // Drawer
        mDrawerLayout = findViewById(R.id.dl_drawer);
        mDrawerList = findViewById(R.id.lv_drawercontent);
        // The same value 8 is passed again to processDrawerAction in DrawerItemClickListener, so
        // the two calls stay consistent.
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 8), 8);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        ImageView iv = findViewById(R.id.iv_drawer);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        });

        // The inactivity logout is first scheduled here. onUserInteraction reschedules it and
        // onDestroy removes it, so it cannot fire after the activity is gone.
        handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);

        Intent intent = getIntent();
        // The DataBusCheck parcel carries checklist state between the end-of-trip screens and is
        // forwarded on every navigation from this one.
        dataBusCheck = intent.getParcelableExtra("DataBusCheck");
        GetCheckListItems(dataBusCheck);
    }

    public void gotoPrevious(View view) {
        gotoBack();
    }

    private void gotoBack() {
        // Forwards the same credentials and the current parcel to the lower-deck screen, with no
        // transition animation, and finishes this screen so it is not left on the stack.
        Intent in = new Intent(mContext, ActivityBusCheckEOTLower.class);
        in.putExtra("PASSALONG", mPa.code);
        in.putExtra("USERID", mPa.userid);
        in.putExtra("USERNAME", mPa.username);
        in.putExtra("TOKEN", mPa.token);
        in.putExtra("DataBusCheck", dataBusCheck);
        startActivity(in);
        overridePendingTransition(0, 0);
        finish();

    }

    public void gotoNext(View view) {
        // Every row must be checked before the scan starts. The list is stored into the parcel
        // first, so the summary screen opened after a valid scan receives it. The scan result
        // comes back through the last branch of onActivityResult.
        boolean isCheckedAll = UtilApp.isCheckedAll(mDisplayAdapter.dispdata);
        if (isCheckedAll) {
            dataBusCheck.setUpper(mDisplayAdapter.dispdata);
            IntentIntegrator integrator = new IntentIntegrator(ActivityBusCheckEOTUpper.this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("Scan a QR code");
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        } else {
            UtilApp.showPopupMsg(mContext, getString(R.string.pleasecheckallcheckboxes));
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(logoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long currentTime = System.currentTimeMillis();
        // Rapid interactions do not repost the runnable each time. For example, with a 30000 ms
        // buffer, touches at 0 s and 10 s reschedule only once, so the timeout still counts from
        // the first touch.
        if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) { // Only reset timer if interaction is longer than 30 seconds
            lastInteractionTime = currentTime;
            handler.removeCallbacks(logoutRunnable);
            handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
        }
    }

    @Override
    public void onBackPressed() {
        gotoBack();
    }

    private void dologout() {
        startActivityForResult(new Intent(mContext, ActivityLogout.class), UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When logout or password change reports success, the user goes to the login screen and
        // this activity finishes.
        if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT || requestCode == UtilConst.REQUEST_TYPE_CHG_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(mContext, ActivityLogin.class));
                overridePendingTransition(0, 0);
                finish();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE1) {

            // Attaches the path prepared before launch to the row chosen in captureImage1. Any
            // exception from the lookup or update, such as an index the list no longer has, shows
            // the picture error popup instead.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    mDisplayAdapter.dispdata.get(mImageIdx1).picPath1 = imgTakePicPath1;
                    mDisplayAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE2) {

            if (resultCode == Activity.RESULT_OK) {
                try {
                    mDisplayAdapter.dispdata.get(mImageIdx2).picPath2 = imgTakePicPath2;
                    mDisplayAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
                }
            }
        } else {
            // Request codes not handled above go to the ZXing parser, which returns null when the
            // result is not from its scan.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            //this part is for the QR code
            if (result != null) {
                String contents = result.getContents();

                if (contents == null) {
                    Toast.makeText(this, "QR scanner is cancelled", Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences sp = getSharedPreferences("BCMS", Context.MODE_PRIVATE);
                    String strUpperEntry = sp.getString("BUS ENTRY 2", "");
                    String strLowerExit = sp.getString("BUS EXIT 1", "");
                    // A missing deck count defaults to -1, which falls through to the invalid bus
                    // type message.
                    int numOfDeck = sp.getInt("NUMBER OF DECK", -1);

                    if(numOfDeck == 2){
                        // The scanned text must exactly equal the value saved under "BUS EXIT 1";
                        // any other text shows the invalid QR popup and stays on this screen.
                        if(contents.equals(strLowerExit)){
                            //means the inspector scan the correct QR code
                            Log.v(TAG, "valid QR code");

                            // Opens the upper-deck summary with the same credentials and the
                            // parcel that gotoNext filled, then finishes this screen.
                            Intent in = new Intent(mContext, ActivityBusCheckEOTUpperSummary.class);
                            in.putExtra("PASSALONG", mPa.code);
                            in.putExtra("USERID", mPa.userid);
                            in.putExtra("USERNAME", mPa.username);
                            in.putExtra("TOKEN", mPa.token);
                            in.putExtra("DataBusCheck", dataBusCheck);
                            startActivity(in);
                            overridePendingTransition(0, 0);
                            finish();
                        }else{
                            UtilApp.showPopupMsg(mContext, getString(R.string.invalidQRCodeLevel1Back));
                            return;
                        }
                    }else{
                        UtilApp.showPopupMsg(mContext, getString(R.string.invalidBusType));
                        return;
                    }
                }
            }
        }

    }

    /**
     * Ensures a "CameraDemo" folder exists under the public Pictures directory and returns null if
     * it cannot be created. The file name uses a timestamp with one-second resolution, in the
     * pattern IMG_BUSCHECK_EOT_yyyyMMdd_HHmmss.jpg.
     */
    private static File getOutputMediaFileImage1() {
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
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_BUSCHECK_EOT_" + timeStamp + ".jpg");

        // The path is kept in this field because the capture result handler reads it from here,
        // not from the returned intent.
        imgTakePicPath1 = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    /**
     * Matches getOutputMediaFileImage1 but records the path for the second picture slot.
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
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_BUSCHECK_EOT_" + timeStamp + ".jpg");

        imgTakePicPath2 = mediaFile.getAbsolutePath();
        return mediaFile;
    }

    public void captureImage1(int idx) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = getOutputMediaFileImage1();
        // The camera starts only if some app can handle the capture intent and the output file was
        // created. The FileProvider authority must match a declared provider, or getUriForFile
        // throws IllegalArgumentException.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            mImageIdx1 = idx;
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider", photoFile));

            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE1);

        } else {
            UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
        }
    }

    public void captureImage2(int idx) {

        // Matches captureImage1 for the second picture, using its own request code and index field
        // so the two results are not confused.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = getOutputMediaFileImage2();
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            mImageIdx2 = idx;
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), "nec.esbu.bcms.provider", photoFile));

            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE2);

        } else {
            UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
        }
    }

    public void displayImage1(int idx) {
        // Converts the row's stored first picture path into a file URI and passes it to
        // ActivityShowPic, tagged with this screen's activity constant.
        String ph = mDisplayAdapter.dispdata.get(idx).picPath1;
        String sf = null;
        sf = Uri.fromFile(new File(ph)).toString();

        if (!UtilApp.isEmptyString(sf)) {
            Intent in = new Intent(mContext, ActivityShowPic.class);
            in.putExtra("decodedImgUri", sf);
            in.putExtra("calling-activity", ActivityConstants.ACTIVITY_EOT_UPPER);
            mContext.startActivity(in);
        }

    }

    public void displayImage2(int idx) {
        // Matches displayImage1 but reads the row's second picture path.
        String ph = mDisplayAdapter.dispdata.get(idx).picPath2;
        String sf = null;
        sf = Uri.fromFile(new File(ph)).toString();

        if (!UtilApp.isEmptyString(sf)) {
            Intent in = new Intent(mContext, ActivityShowPic.class);
            in.putExtra("decodedImgUri", sf);
            in.putExtra("calling-activity", ActivityConstants.ACTIVITY_EOT_UPPER);
            mContext.startActivity(in);
        }
    }

    public void unSelect() {
        // Clears the select-all box and the parcel's upper select-all flag together, so a restored
        // screen does not tick the box again.
        checkall.setChecked(false);
        dataBusCheck.setIsCheckedAll_Upper(false);
    }

    public void checkSelectAll(View v) {
        // Sets every row's isChecked to the state of the select-all box and copies that state into
        // the parcel flag. GetCheckListItems uses that flag to restore the box.
        boolean checked = ((CheckBox) v).isChecked();

        if (checked) {
            for (int x = 0; x < mDisplayAdapter.dispdata.size(); x++) {
                mDisplayAdapter.dispdata.get(x).isChecked = true;
            }
            mDisplayAdapter.notifyDataSetChanged();

            dataBusCheck.setIsCheckedAll_Upper(true);
        } else {
            for (int x = 0; x < mDisplayAdapter.dispdata.size(); x++) {
                mDisplayAdapter.dispdata.get(x).isChecked = false;
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Upper(false);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mDrawerLayout.closeDrawer(mDrawerList);
            // Drawer position 12 starts ActivityLogout for a result that onActivityResult handles;
            // every other position is delegated to UtilDrawer.
            if (position == 12) {
                dologout();
            } else {
                UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
            }
        }
    }

    private void GetCheckListItems(DataBusCheck pass) {
        // Rebuilds dispdata from the parcel's upper list, adding its item objects in order. A null
        // upper list leaves the list empty and the select-all box untouched. The box is ticked
        // only when the parcel's select-all flag is set.
        mDisplayAdapter.dispdata.clear();

        if (pass.getUpper() != null) {
            for (int x = 0; x < pass.getUpper().size(); x++) {
                mDisplayAdapter.dispdata.add(pass.getUpper().get(x));
            }

            mDisplayAdapter.notifyDataSetChanged();
            if (pass.getIsCheckedAll_Upper()) {
                Log.v(TAG, "upper checked");
                checkall.setChecked(true);
            }
        }
    }
}
