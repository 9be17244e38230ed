/*
 * Runs the exterior step of the first parade check: it shows the exterior items from the
 * DataBusCheck handed in, lets the user tick them or tick all at once, take up to two photos per
 * item, then passes the updated DataBusCheck on. Next moves to the interior step only when every
 * item is ticked; the Back button and back key go to the duties step, each storing the current
 * list first. Photos are taken by the camera app into a file whose path is saved in a static field
 * before launch and attached to the saved item position when the result returns. An inactivity
 * timer returns to login if the user stays idle.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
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

/**
 * The exterior step of the first parade check. Back goes to duties and Next goes to interior. The
 * DataBusCheck from the duties (or back from the interior) step carries all three checklists.
 */
public class ActivityBusCheckFPTExterior extends Activity{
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
     * Request codes that tell onActivityResult which photo slot a camera result fills.
     */
    private static final int REQUEST_IMAGE_CAPTURE1 = 1;
    private static final int REQUEST_IMAGE_CAPTURE2 = 2;
    private DataPassAlong mPa;
    /**
     * Item positions waiting for a camera result; each is set just before its launch.
     */
    private int mImageIdx1, mImageIdx2;
    /**
     * Static because the static file helpers write them; each holds the path of the latest file
     * made for its slot and is read when the camera returns.
     */
    private static String imgTakePicPath1,imgTakePicPath2;

    private String strBusPlateNumber = null;
    private String strLocation = null;
    /**
     * State shared by the three steps; the list shown here is written back into it before leaving
     * by Next or Back.
     */
    private DataBusCheck dataBusCheck = null;

    private long lastInteractionTime = System.currentTimeMillis();
    private final Handler handler = new Handler();
    /**
     * Clears the login flag and opens login in a new, cleared task once the timer fires.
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

        mContext = ActivityBusCheckFPTExterior.this;
        Intent intent = getIntent();
        String passAlong = intent.getStringExtra("PASSALONG");
        // A mismatched code closes the screen before init, leaving mPa and dataBusCheck null.
        if (!passAlong.equals(getString(R.string.passalong))) {
            finish();
        }
        else {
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

        mDisplayAdapter = new AdapterBusCheckListItem(ActivityConstants.ACTIVITY_FPT_Exterior, mContext, dispdata, mPa);
        ListView lv = findViewById(R.id.lv_content);
        lv.setAdapter(mDisplayAdapter);

        tvbusplate = (TextView)findViewById(R.id.tv_getbusplateno);
        tvlocation = (TextView)findViewById(R.id.tv_getdepot);
        checkall = (CheckBox) findViewById(R.id.checkAll);

        txtTitle = (CustomTextViewBrandonMedium)findViewById(R.id.tv_title);
        txtTitle.setText(getString(R.string.exterior_cap));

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

        // First arm of the timer; onUserInteraction re-posts it and onDestroy removes it.
        handler.postDelayed(logoutTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);//8mins
        // From the duties step or back from the interior step (ACTIVITY 1004): either way the
        // list comes from the DataBusCheck that was handed on.
        dataBusCheck = getIntent().getParcelableExtra("DataBusCheck");
        GetCheckListItems(dataBusCheck);
    }

    /**
     * Copies the exterior items into the adapter's list. If exterior is null the list stays empty.
     */
    private void GetCheckListItems(DataBusCheck data){
        mDisplayAdapter.dispdata.clear();
        if (data.exterior != null){
            // Items are added by reference, so ticks and photo paths changed through the adapter
            // change the same objects held in data.exterior.
            for(int i=0; i<data.exterior.size(); i++)
                mDisplayAdapter.dispdata.add(data.exterior.get(i));
            mDisplayAdapter.notifyDataSetChanged();

            // The box is only turned on here, from the flag saved by checkSelectAll or unSelect;
            // when the flag is false the box keeps its layout state.
            if (data.getIsCheckedAll_Exterior())
                checkall.setChecked(true);
        }
    }

    public void gotoPrevious(View v){
        gotoBack();
    }

    private void gotoBack(){
        // The exterior ticks, remarks and photos go back with the DataBusCheck, so the duties
        // step shows its own list as it was left and Next here keeps this one.
        dataBusCheck.setExterior(mDisplayAdapter.dispdata);

        Intent intent = new Intent(mContext, ActivityBusCheckFPTFirstParadeDuties.class);
        intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
        // Tags the intent with this step's constant under ACTIVITY, which Next does not send.
        intent.putExtra("ACTIVITY", ActivityConstants.ACTIVITY_FPT_Exterior);
        intent.putExtra("DataBusCheck", dataBusCheck);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();

    }

    public void gotoNext(View v){
        // Moves on only when UtilApp.isCheckedAll accepts the list; otherwise the user stays on
        // this step and sees a popup.
        if(UtilApp.isCheckedAll(mDisplayAdapter.dispdata)) {
            // The current list, including check states and picture paths, is stored into the
            // shared DataBusCheck before it is handed to the interior step.
            dataBusCheck.setExterior(mDisplayAdapter.dispdata);

            Intent intent = new Intent(mContext, ActivityBusCheckFPTInterior.class);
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
        handler.removeCallbacks(logoutTimeoutTask);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long currentTime = System.currentTimeMillis();
        // Re-posts at most once per APP_iNACTIVITY_BUFFER so each tap does not remove and re-add
        // the callback.
        if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
            lastInteractionTime = currentTime;
            handler.removeCallbacks(logoutTimeoutTask);
            handler.postDelayed(logoutTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);//8mins
        }
    }

    @Override
    public void onBackPressed() {
        // The back key leaves the same way as the Back button, storing this list first.
        gotoBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logout and change-password results go to login on RESULT_OK; camera results fill a photo
        // slot.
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
                // The photo goes to the position saved in captureImage1, using the path saved by
                // getOutputMediaFileImage1; a cancelled capture changes nothing, and a position no
                // longer in the list throws and shows the error popup.
                mDisplayAdapter.dispdata.get(mImageIdx1).picPath1 = imgTakePicPath1;
                mDisplayAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE2 && resultCode == RESULT_OK) {
            try {
                // Same as the first slot, using the second index and path.
                mDisplayAdapter.dispdata.get(mImageIdx2).picPath2 = imgTakePicPath2;
                mDisplayAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
            }
        }
    }

    /**
     * Creates the public Pictures/CameraDemo folder when needed and returns a new file named from
     * the current time to the second, storing its path for the camera result; returns null if the
     * folder cannot be made. E.g. a call at 09:05:07 gives a name ending in _090507.jpg.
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
     * Same as getOutputMediaFileImage1 but records the path for the second photo slot.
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

    public void captureImage1(int pos) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no camera app available, or no pictures folder to hold the file, the stored index is
        // left unchanged and only a popup is shown.
        File photoFile = getOutputMediaFileImage1();
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            mImageIdx1 = pos;
            // The camera app writes the full picture into this file through the app's file
            // provider, so onActivityResult needs only the stored path, not the returned data.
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
     * Same flow as captureImage1 for the second photo slot, with its own index, path and request
     * code.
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

    /**
     * Opens the viewer on the item's first photo as a file URI and names this step as the caller.
     */
    public void displayImage1(int position) {
        String filePath = mDisplayAdapter.dispdata.get(position).picPath1;
        Uri fileUri = Uri.fromFile(new File(filePath));
        String decodedImgUri = fileUri.toString();
        if (!UtilApp.isEmptyString(decodedImgUri)) {
            Intent intent = new Intent(mContext, ActivityShowPic.class);
            intent.putExtra("decodedImgUri", decodedImgUri);
            intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_FPT_Exterior);
            mContext.startActivity(intent);
        }
    }

    /**
     * Same as displayImage1 for the second photo.
     */
    public void displayImage2(int position) {
        String filePath = mDisplayAdapter.dispdata.get(position).picPath2;
        Uri fileUri = Uri.fromFile(new File(filePath));
        String decodedImgUri = fileUri.toString();
        if (!UtilApp.isEmptyString(decodedImgUri)) {
            Intent intent = new Intent(mContext, ActivityShowPic.class);
            intent.putExtra("decodedImgUri", decodedImgUri);
            intent.putExtra("calling-activity", ActivityConstants.ACTIVITY_FPT_Exterior);
            mContext.startActivity(intent);
        }
    }

    /**
     * Clears the select-all box and its saved flag without touching the items, so the box is not
     * restored as checked on return.
     */
    public void unSelect(){
        checkall.setChecked(false);
        dataBusCheck.setIsCheckedAll_Exterior(false);
    }

    /**
     * Applies the box state to every item. It also mirrors the state into dataBusCheck, so the box
     * is restored when returning from the interior step.
     */
    public void checkSelectAll(View v){
        // A CheckBox has already toggled when its click reaches this handler, so isChecked is the
        // new state.
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            for(int i=0; i<mDisplayAdapter.dispdata.size(); i++){
                mDisplayAdapter.dispdata.get(i).setIsChecked(true);
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Exterior(true);
        }
        else {
            for(int i=0; i<mDisplayAdapter.dispdata.size(); i++){
                mDisplayAdapter.dispdata.get(i).setIsChecked(false);
            }
            mDisplayAdapter.notifyDataSetChanged();
            dataBusCheck.setIsCheckedAll_Exterior(false);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mDrawerLayout.closeDrawer(mDrawerList);
            // Position 12 is treated as logout; other positions go to UtilDrawer with the same 8
            // used to build the drawer list.
            if(position == 12)
                dologout();
            else
                UtilDrawer.processDrawerAction(mContext, position, 8, mPa, false);
        }
    }

    /**
     * Logout runs as a result request; only RESULT_OK in onActivityResult leads to login.
     */
    private void dologout() {
        Intent i1 = new Intent(mContext, ActivityLogout.class);
        startActivityForResult(i1, UtilConst.REQUEST_TYPE_LOGOUT);
    }
}
