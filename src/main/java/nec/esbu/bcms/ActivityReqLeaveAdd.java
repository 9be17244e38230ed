/*
 * Screen for filing a leave request: a leave type chosen from a spinner that a server call fills,
 * a from/to date pair, an optional description, and a camera photo for types that need a document.
 * onCreate checks the hand-over code and then runs init, which wires the widgets and starts
 * GetLeaveType; when that succeeds it starts GetLeaveRemaining, whose quotas back the days-left
 * label that each spinner selection looks up through findLeaveLeft. The two date listeners share
 * the six year/month/day fields and keep the from-date no later than the to-date and neither
 * before today. Submitting asks for confirmation, then ApplyLeave posts those fields, the type
 * code, the description and the scaled photo in mBmMc. A Handler-posted task logs the user out
 * after inactivity, and onUserInteraction pushes that deadline back.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session values from the launching intent live in mPa, and every screen this one opens
 * receives the same four extras.
 */
public class ActivityReqLeaveAdd extends Activity {

    private static final String TAG = "ActivityReqLeaveAdd";
    /**
     * Filled from the intent only when the hand-over code matches; otherwise the activity finishes
     * before init and this stays null.
     */
    private DataPassAlong mPa;
    private Context mContext;
    /**
     * Display format for the two date fields only; the submitted dates are rebuilt from the stored
     * year/month/day fields in yyyy-MM-dd form.
     */
    private DateFormat mDf;
    /**
     * Its mEntries list is filled by GetLeaveType, and spinner positions index straight into it,
     * so list order must match spinner order.
     */
    private AdapterSpinnerData mSpLeaveType;
    private static final int DATE_FR_DIALOG_ID = 1;
    private static final int DATE_TO_DIALOG_ID = 2;
    /**
     * Months here use Calendar's zero-based numbering (0 is January), because they go unchanged
     * into GregorianCalendar.set and DatePickerDialog.
     */
    private int mYrFr;
    private int mMthFr;
    private int mDayFr;
    private int mYrTo;
    private int mMthTo;
    private int mDayTo;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;
    /**
     * Upload copy of the document photo, 1024x768 or 768x1024; it stays null until a photo is
     * taken, and ApplyLeave then sends an empty image string.
     */
    private Bitmap mBmMc = null;

    /**
     * Quota rows from GetLeaveRemaining; while it is empty findLeaveLeft finds no match and the
     * label keeps its placeholder.
     */
    private ArrayList<Leave> mLeaveRemain;
    /**
     * Time of the last interaction that reset the logout timer; onUserInteraction advances it only
     * after the buffer interval has passed.
     */
    private long lastUserActionMillis = System.currentTimeMillis();
    private final Handler handler = new Handler();
    
    /**
     * Runs on the main thread when the inactivity delay expires; clearing the task stack means
     * Back cannot return to this screen without logging in again.
     */
    private final Runnable logoutTask = new Runnable() {
        @Override
        public void run() {
        	ActivityLogin.isLoggedin = false;
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };
    
	/**
	 * Registered only between onResume and onPause; on each local broadcast it recomputes the
	 * unread count through UtilMsg with the session's user id and token and updates the mail icon.
	 */
	private BroadcastReceiver onNotice= new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	       UtilMsg.setMsgImage((ImageView)findViewById(R.id.iv_mail),
	               UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall),
	               mPa.userid, mPa.token));
	     }
	};    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_req_add_leave);
        mContext = this;

        // Only an intent whose PASSALONG extra equals the app's passalong string gets past this
        // check; any other value finishes the activity at once.
        Intent in = getIntent();
        String code = in.getStringExtra("PASSALONG");
        if (!code.equals(this.getString(R.string.passalong))) {
        	finish();
        } else {
            mPa = new DataPassAlong();
        
            mPa.code = code;
            mPa.token = in.getStringExtra("TOKEN");
            mPa.userid = in.getStringExtra("USERID");
            mPa.username = in.getStringExtra("USERNAME");

            // init must come after mPa is filled, because the listeners and the background tasks
            // it starts read the session fields.
            init();
        }
    }

    private void init()
    {
       mLeaveRemain = new ArrayList<Leave>(); 
       TextView tv = (TextView)findViewById(R.id.tv_leaveleft);
       // Placeholder count shown until a quota for the selected type arrives.
       tv.setText("X " + getString(R.string.daysleft));

    	// Both dates start at today, so the initial pair already satisfies from <= to and
    	// not-before-today.
    	mDf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    	GregorianCalendar gc = new GregorianCalendar();
    	mYrFr = gc.get(gc.YEAR);
    	mYrTo = mYrFr;
    	mMthFr = gc.get(gc.MONTH);
    	mMthTo = mMthFr;
    	mDayFr = gc.get(gc.DATE);
    	mDayTo = mDayFr;
    	EditText et;
    	et = (EditText)findViewById(R.id.et_datefr);
    	et.setText(mDf.format(gc.getTime()));
    	et = (EditText)findViewById(R.id.et_dateto);
    	et.setText(mDf.format(gc.getTime()));
    	
    	ArrayList<DataSpinner> items = new ArrayList<DataSpinner>();
    	mSpLeaveType = new AdapterSpinnerData(mContext,items);
    	Spinner sp = (Spinner)findViewById(R.id.sp_leavetype);
    	sp.setAdapter(mSpLeaveType);
    	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
    	    	
    	    	RelativeLayout rl;
    	    	// The spinner position doubles as the index into mEntries.
    	    	String typecode = mSpLeaveType.mEntries.get(position).typecode;
    	    	Boolean needDoc = mSpLeaveType.mEntries.get(position).needDoc;

    	    	// The photo row is visible only for types whose needDoc flag is true.
    	    	rl = (RelativeLayout)findViewById(R.id.rl_row5);
    	    	if (needDoc) rl.setVisibility(View.VISIBLE);
    	    	else rl.setVisibility(View.GONE);
    	    	
    	    	// Refreshes the days-left label; if quotas have not loaded yet the label is left
    	    	// as it is, and GetLeaveRemaining refreshes it once they arrive.
    	    	findLeaveLeft(typecode);
    	    }
    	
    	    @Override
    	    public void onNothingSelected(AdapterView<?> parentView) {
    	        
    	    }

    	});

    	// Setup Event Listener

        ImageView iv = (ImageView)findViewById(R.id.iv_home);
    	// The navigation handlers all pass the four session extras, suppress the transition
    	// animation and finish this screen rather than keep it on the back stack.
    	iv.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
        		Intent myIntent = new Intent(mContext, ActivityHome.class);
                myIntent.putExtra("PASSALONG", mPa.code);
                myIntent.putExtra("USERID", mPa.userid);
                myIntent.putExtra("USERNAME", mPa.username);
                myIntent.putExtra("TOKEN", mPa.token);
    			startActivity(myIntent);
    			overridePendingTransition(0, 0);
    			finish();
    		} 
    	});

    	// Sets the mail icon from the current unread count once at start; later updates come
    	// through onNotice.
    	iv = (ImageView)findViewById(R.id.iv_mail);
    	UtilMsg.setMsgImage(iv,
    	        UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall),
    	        mPa.userid, mPa.token));
    	iv.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
        		Intent myIntent = new Intent(mContext, ActivityMessageList.class);
                myIntent.putExtra("PASSALONG", mPa.code);
                myIntent.putExtra("USERID", mPa.userid);
                myIntent.putExtra("USERNAME", mPa.username);
                myIntent.putExtra("TOKEN", mPa.token);
    			startActivity(myIntent);
    			overridePendingTransition(0, 0);
    			finish();
    		} 
    	});        

    	iv = (ImageView)findViewById(R.id.iv_cancel);
    	iv.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
        		Intent myIntent = new Intent(mContext, ActivityReqLeaveList.class);
                myIntent.putExtra("PASSALONG", mPa.code);
                myIntent.putExtra("USERID", mPa.userid);
                myIntent.putExtra("USERNAME", mPa.username);
                myIntent.putExtra("TOKEN", mPa.token);
    			startActivity(myIntent);
    			overridePendingTransition(0, 0);
    			finish();
    		} 
    	});

    	
    	iv = (ImageView)findViewById(R.id.iv_datefr);
    	iv.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			// The Activity's managed-dialog mechanism calls onCreateDialog only the first time
    			// an id is shown and reuses that dialog afterwards.
    			showDialog(DATE_FR_DIALOG_ID);
    		} 
    	});
    	
    	iv = (ImageView)findViewById(R.id.iv_dateto);
    	iv.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			showDialog(DATE_TO_DIALOG_ID);
    		} 
    	});


        tv = (TextView)findViewById(R.id.tv_mcpic);
        tv.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View view) {
                // The camera is started only when an app can handle the capture intent and the
                // target file could be created; in every other case the user gets the camera error
                // popup.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photo;
                if (takePictureIntent.resolveActivity(getPackageManager()) != null && (photo = getOutputMediaFile()) != null) {
                	// The camera app writes the full photo to this content URI, and
                	// onActivityResult later reads it back from imgTakePicPath under
                	// REQUEST_IMAGE_CAPTURE.
                	imgTakePicURI = FileProvider.getUriForFile(getBaseContext(),"nec.esbu.bcms.provider",photo);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgTakePicURI);
                	startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
                else {
                	UtilApp.showPopupMsg(mContext, getString(R.string.err_startcamera));
                }
        	}

		});
        
        
        // Drawer
 
        mDrawerLayout = ( DrawerLayout ) findViewById( R.id.dl_drawer );
        mDrawerList   = ( ListView ) findViewById( R.id.lv_drawercontent );
       
        // The same value 4 is passed to UtilDrawer.processDrawerAction in DrawerItemClickListener.
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 4), 4); 
        mDrawerList.setAdapter( mDrawerAdapter );
        
        mDrawerList.setOnItemClickListener( new DrawerItemClickListener() );
        iv = ( ImageView ) findViewById( R.id.iv_drawer );
        
        iv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                mDrawerLayout.openDrawer( mDrawerList );
            }
        });

        iv = ( ImageView ) findViewById( R.id.iv_desc );
        iv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            	// The description field is enabled and focused only when its icon is tapped, and
            	// the keyboard is opened for it.
            	EditText et = (EditText)findViewById(R.id.et_desc);
            	et.setEnabled(true);
            	et.requestFocus();
            	UtilApp.showKeyboard(mContext);
            }
        });

        tv = ( TextView ) findViewById( R.id.tv_submit );
        tv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            	final String fr, to,reason, typedesc;
            	Spinner sp;
            	int tspos;

            	sp = (Spinner)findViewById(R.id.sp_leavetype);

            	// These texts only feed the confirmation summary; the dates actually submitted
            	// come from the stored year/month/day fields, which the pickers keep in step with
            	// the fields.
            	fr = ((EditText)findViewById(R.id.et_datefr)).getText().toString();
                to = ((EditText)findViewById(R.id.et_dateto)).getText().toString();
                reason = ((EditText)findViewById(R.id.et_desc)).getText().toString();

                tspos = sp.getSelectedItemPosition();
                // With no leave types loaded nothing is selected (-1), and there is nothing to apply for.
                if (tspos == AdapterView.INVALID_POSITION) {
                	UtilApp.showPopupMsg(mContext, getString(R.string.err_noinforeturned));
                	return;
                }
                // tspos is captured here and read again inside the Yes handler, so the type shown
                // in the summary is the type submitted.
                typedesc = mSpLeaveType.mEntries.get(tspos).typedesc;

            	
            	// Summary is date range, type description and remarks, followed by the
            	// confirmation question; No simply closes the dialog.
            	String msg = "";
            	msg += fr + " - " + to + "\n";
            	msg += typedesc + "\n";
            	msg += reason + "\n\n";
            	msg += getString(R.string.qnconfirm);
        		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        		ab.setTitle(getString(R.string.leaveapplication));
        		ab.setMessage(msg); 
        		ab.setNegativeButton(getString(R.string.nocap),null);
        		ab.setPositiveButton(getString(R.string.yescap), new DialogInterface.OnClickListener(){
    		        @Override
    		        public void onClick(DialogInterface dialog, int which) {
    		        	
	                	// The three-argument set keeps the current time of day, which the
	                	// yyyy-MM-dd format drops; for example a stored month of 0 is formatted as
	                	// 01.
	                	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	                	GregorianCalendar gcfr = new GregorianCalendar();
	                	gcfr.set(mYrFr, mMthFr, mDayFr);
	                	GregorianCalendar gcto = new GregorianCalendar();
	                	gcto.set(mYrTo, mMthTo, mDayTo);
	                	
	                	String typecode = 	mSpLeaveType.mEntries.get(tspos).typecode;
	        			
	        			// Argument order matters: ApplyLeave reads index 0 as user id, 1 as token,
	        			// 2 and 3 as start and end, 4 as type code and 5 as remarks.
	        			new ApplyLeave().execute(mPa.userid,mPa.token,sdf.format(gcfr.getTime()),sdf.format(gcto.getTime()),typecode,reason);
	            			
    		        }
    	        });
    	        ab.show();
            }
        });

        // Starts the load chain; the quota request is issued from GetLeaveType.onPostExecute,
        // never directly here.
        new GetLeaveType().execute(mPa.token);
        
        UtilApp.setupUI((RelativeLayout)findViewById(R.id.req_leave_parent), mContext);

        // automatic logout after inactivity
        handler.postDelayed(logoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
        
    }

	/**
	 * Sets the from-date, clamping any day before today to today, then pulls the to-date forward
	 * if it now falls earlier.
	 */
	private DatePickerDialog.OnDateSetListener dateFrPickerListener 
		= new DatePickerDialog.OnDateSetListener() {

			// Because gc is built a moment before gctoday and both carry the current time, picking
			// today itself tests as before today; it lands on today either way.
			public void onDateSet(DatePicker view, int year, int month, int day) {
        		EditText et;
        		GregorianCalendar gc = new GregorianCalendar();
        		gc.set(year, month, day);
        		GregorianCalendar gctoday = new GregorianCalendar();
        		if (gc.before(gctoday)) {
        			mYrFr = gctoday.get(gctoday.YEAR);
        			mMthFr = gctoday.get(gctoday.MONTH);
        			mDayFr = gctoday.get(gctoday.DATE);
        			gc = (GregorianCalendar) gctoday.clone();
        		}
        		else {
        			mYrFr = year;
        			mMthFr = month;
        			mDayFr = day;
        			gc = (GregorianCalendar)gc.clone();
        		}
        		et = (EditText)findViewById(R.id.et_datefr);
        		et.setText(mDf.format(gc.getTime()));

        		GregorianCalendar gcto = new GregorianCalendar();
        		gcto.set(mYrTo, mMthTo, mDayTo);
        		// gcto also carries the current time and is created after gc, so an equal date
        		// does not count as earlier; only a strictly earlier to-date is moved to the new
        		// from-date.
        		if (gcto.before(gc)) {
        			mYrTo = mYrFr;
        			mMthTo = mMthFr;
        			mDayTo = mDayFr;
        			gcto.set(mYrTo, mMthTo, mDayTo);
        			et = (EditText)findViewById(R.id.et_dateto);
        			et.setText(mDf.format(gcto.getTime()));
        		}        		
        	}
        };

	/**
	 * Mirror of the from-date listener: clamps the to-date to today or later, and if it is now
	 * before the from-date, the from-date is moved back to it.
	 */
	private DatePickerDialog.OnDateSetListener dateToPickerListener 
		= new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int month, int day) {
        		EditText et;
        		GregorianCalendar gc = new GregorianCalendar();
        		gc.set(year, month, day);
        		GregorianCalendar gctoday = new GregorianCalendar();
        		if (gc.before(gctoday)) {
        			mYrTo = gctoday.get(gctoday.YEAR);
        			mMthTo = gctoday.get(gctoday.MONTH);
        			mDayTo = gctoday.get(gctoday.DATE);
        			gc = (GregorianCalendar) gctoday.clone();
        		}
        		else {
        			mYrTo = year;
        			mMthTo = month;
        			mDayTo = day;
        			gc = (GregorianCalendar)gc.clone();
        		}
        		et = (EditText)findViewById(R.id.et_dateto);
        		et.setText(mDf.format(gc.getTime()));

        		GregorianCalendar gcfr = new GregorianCalendar();
        		gcfr.set(mYrFr, mMthFr, mDayFr);
        		// For example, with the from-date on the 10th and a to-date picked on the 5th of
        		// the same future month, both fields end up on the 5th.
        		if (gc.before(gcfr)) {
        			mYrFr = mYrTo;
        			mMthFr = mMthTo;
        			mDayFr = mDayTo;
        			gcfr.set(mYrFr, mMthFr, mDayFr);
        			et = (EditText)findViewById(R.id.et_datefr);
        			et.setText(mDf.format(gcfr.getTime()));
        		}
        	}
        };
        
	/**
	 * Request code that onActivityResult uses to tell the camera result apart from the logout
	 * result.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
    private Uri imgTakePicURI; // uri of camera taken pic
    /**
     * Set by getOutputMediaFile just before the camera starts and read in onActivityResult to
     * decode the saved photo.
     */
    private static String imgTakePicPath; // path of camera taken pic

    /**
     * Returns null when the folder cannot be created. The folder is the app's own, so other apps
     * cannot read the document photos. The name has one-second resolution, so two
     * shots within the same second get the same file name. The path is also stored in
     * imgTakePicPath for onActivityResult.
     */
    private File getOutputMediaFile() { // Create a File for saving an image

        File mediaStorageDir = new File(getExternalFilesDir(
                          Environment.DIRECTORY_PICTURES), "CameraDemo");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        imgTakePicPath = mediaFile.getAbsolutePath();
        return mediaFile;
        
    }
    
    /**
     * Returns a new bitmap turned by degree around the origin; createBitmap shifts the result into
     * view, so for 90 or 270 the width and height swap.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
   
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
   
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
   
    @Override
    protected void onResume() {
      super.onResume();

      // Registering only in the foreground means onNotice never touches views while the screen is
      // paused.
      LocalBroadcastManager.getInstance(mContext).registerReceiver(
          (onNotice), new IntentFilter("BROADCASTMESSAGE"));
    }

    @Override
    protected void onPause() {
      super.onPause();

      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
    }

    @Override
    protected void onDestroy() {
       // Without this, a pending logout could still fire and open the login screen after the
       // activity has gone.
       handler.removeCallbacks(logoutTask);           
       super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long now = System.currentTimeMillis();
        // Throttles rescheduling: a reset happens only when more than the buffer has passed since
        // the last one, so logout can come up to that buffer earlier than the full timeout after
        // the final touch.
        if (now - lastUserActionMillis > UtilConst.APP_iNACTIVITY_BUFFER) {
            lastUserActionMillis = now;
            handler.removeCallbacks(logoutTask);
            handler.postDelayed(logoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);        
        }
   }
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Returns null for any id other than the two date dialogs.
    	DatePickerDialog di = null;
        switch (id) {
        case DATE_FR_DIALOG_ID:
               // The picker opens on the stored from-date, in calendar view with the spinners
               // hidden.
               di = new DatePickerDialog(mContext, dateFrPickerListener, mYrFr, mMthFr, mDayFr);
               di.getDatePicker().setCalendarViewShown(true);
               di.getDatePicker().setSpinnersShown(false);
               di.setTitle(getString(R.string.datefr));
               break;
        case DATE_TO_DIALOG_ID:
                di = new DatePickerDialog(mContext, dateToPickerListener, mYrTo, mMthTo, mDayTo);
                di.getDatePicker().setCalendarViewShown(true);
                di.getDatePicker().setSpinnersShown(false);
                di.setTitle(getString(R.string.dateto));
                break;
        }
        return di;
    }


    @Override
    public void onBackPressed()
    {
		// Back always leads to the leave list, whatever screen came before this one.
		Intent myIntent = new Intent(mContext, ActivityReqLeaveList.class);
        myIntent.putExtra("PASSALONG", mPa.code);
        myIntent.putExtra("USERID", mPa.userid);
        myIntent.putExtra("USERNAME", mPa.username);
        myIntent.putExtra("TOKEN", mPa.token);
		startActivity(myIntent);
		overridePendingTransition(0, 0);
		finish();

    }

	
    /**
     * The logout screen's answer comes back through onActivityResult under
     * UtilConst.REQUEST_TYPE_LOGOUT.
     */
    private void dologout()
    {
    	Intent in = new Intent(mContext, ActivityLogout.class);
    	startActivityForResult(in, UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only an OK result from the logout screen moves on to login, which is started without any
    	// session extras.
    	if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
       	   	if(resultCode == RESULT_OK){
       	   		Intent in = new Intent(mContext, ActivityLogin.class);
       	   		startActivity(in);
       			overridePendingTransition(0, 0);
       			finish();
       	   	}
       	} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
       		if(resultCode == RESULT_OK){
                try {
                	// EXIF orientation 6 means the stored image must turn 90 degrees, 8 means 270
                	// and 3 means 180; any other value, or none, leaves the bitmap as decoded.
                	// The photo is decoded reduced by a whole factor that keeps its short side at
                	// 768 pixels or more (the upload copy's), not at full camera size.
                	BitmapFactory.Options opts = new BitmapFactory.Options();
                	opts.inJustDecodeBounds = true;
                	BitmapFactory.decodeFile(imgTakePicPath, opts);
                	// For example, a 3000x4000 photo gives 3000 / 768 = 3; the decoder rounds
                	// sample sizes down to a power of two, so it decodes at 1500x2000. A short
                	// side under 768 gives factor 1.
                	opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / 768);
                	opts.inJustDecodeBounds = false;
                	Bitmap bm = BitmapFactory.decodeFile(imgTakePicPath, opts); // load
                    ExifInterface exif = new ExifInterface(imgTakePicPath);
                    Log.d("EXIF value", String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
                    // The three checks are exclusive, so at most one rotation is applied to the
                    // decoded bitmap.
                    if("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
                    	bm = rotate(bm, 90);
                    } else
                    if("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
                    	bm = rotate(bm, 270);
                    } else
                    if("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
                    	bm = rotate(bm, 180);
                    }
                    
                	// Preview size in pixels from dimension resources; it is swapped for portrait
                	// photos below.
                	int wt = (int) getResources().getDimension(R.dimen.image_width_mc);
                	int ht = (int) getResources().getDimension(R.dimen.image_height_mc);
                	
                	Bitmap bmp = null;
                	// Orientation is judged after rotation; a square image takes the portrait
                	// branch.
                	if (bm.getWidth() > bm.getHeight()) {
                		// The upload copy is stretched to a fixed 1024x768 or 768x1024 whatever
                		// the photo's own aspect ratio.
                		mBmMc = Bitmap.createScaledBitmap(bm, 1024, 768, false);
                		bmp = Bitmap.createScaledBitmap(bm, wt, ht, false);
                	} else {
                		mBmMc = Bitmap.createScaledBitmap(bm, 768, 1024, false);
                		bmp = Bitmap.createScaledBitmap(bm, ht, wt, false);
                	}
                	
                	ImageView iv = (ImageView)findViewById(R.id.iv_mcpic);
                	iv.setImageBitmap(bmp);
                	
	            } catch (IOException e) {
	                // On an I/O error the preview and mBmMc stay as they were before, so any
	                // earlier photo is kept.
	                e.printStackTrace();
	            }

       		}
    	}	 
    }
       
    /**
     * Scans every quota row and keeps the last one whose type code matches; if nothing matches,
     * the label is not touched.
     */
    private void findLeaveLeft(String typecode)
    {
    	// Sentinel meaning no match; a real quota of -999 would be treated the same way.
    	int remain = -999;
    	
    	// For example, with rows for types A (12) and B (5) and typecode B, remain becomes 5 and
    	// the label shows 5 followed by the days-left text.
    	for (int i=0; i< mLeaveRemain.size(); i++) {
    		if (typecode.equals(mLeaveRemain.get(i).typecode)) remain = mLeaveRemain.get(i).currquota;
    	}
    	if (remain != -999) {
    		TextView tv = (TextView)findViewById(R.id.tv_leaveleft);
    		tv.setText(String.valueOf(remain) + " " + getString(R.string.daysleft));
    	}
    }

	/**
	 * One quota row from the server; only typecode and currquota are read on this screen.
	 */
	class Leave
	{
		public String typecode;
		public int initquota;
		public int currquota;
		public int year;
	}

    
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick( AdapterView parent, View view, int position, long id) {
        	mDrawerLayout.closeDrawer( mDrawerList);
        	// Drawer position 12 opens the logout screen; every other position goes to UtilDrawer
        	// together with this screen's value 4 and the session.
        	if (position == 12) dologout();
        	else UtilDrawer.processDrawerAction(mContext, position, 4, mPa, false);
        }
    }
    
    // restful service to apply leave

    private class ApplyLeave extends AsyncTask<String, Void, Boolean> {
    	/**
    	 * Shown in onPreExecute and dismissed in onPostExecute; err holds the message shown when
    	 * the task returns false.
    	 */
    	ProgressDialog pd;
    	String err = null;
    	
    	@Override
    	protected void onPreExecute() { 
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }		

        @Override
        protected Boolean doInBackground(String... params) {
        	Boolean ret = false;
        	JSONObject json;

        	ArrayList<NameValuePair> querys = new ArrayList<NameValuePair>();
        	
        	// The token is not sent in the body; it goes as the separate argument to doHttpPost.
        	querys.add(new BasicNameValuePair("BusCaptainID", params[0]));
        	querys.add(new BasicNameValuePair("StartDate", params[2]));
        	querys.add(new BasicNameValuePair("EndDate", params[3]));
        	querys.add(new BasicNameValuePair("LeaveType", params[4]));
        	querys.add(new BasicNameValuePair("ApplicantRemarks", params[5]));
        	// The upload copy is sent as Base64 JPEG at quality 100, or as an empty string when no
        	// photo was taken.
        	if (mBmMc != null)
        		querys.add(new BasicNameValuePair("Image64BitString", UtilApp.encodeBitmapToBase64(mBmMc,Bitmap.CompressFormat.JPEG, 100)));
        	else querys.add(new BasicNameValuePair("Image64BitString", ""));
        	
        	
        	String url = getString(R.string.url_base) + getString(R.string.url_leave_add);

        	String response = UtilApp.doHttpPost(url, querys, params[1]);
        	
        	// A null response means the error body is in UtilApp.err; if that text is not JSON
        	// with an errorMessage, the parse exception's message is shown instead.
        	if (response == null) {
        		Log.v(TAG, "get return null");
        		try {
					json  = new JSONObject(UtilApp.err);
					err = json.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
        	} else {
        		Log.v(TAG, "get return non null");
        		try {
					json  = new JSONObject(response);
					// A missing success key throws JSONException, which is reported the same way
					// as a failure.
					if (json.getBoolean("success")) {
	            		Log.v(TAG, "success is true");
						ret = true;
					} else {
	            		Log.v(TAG, "success is false, error occured");
						err = json.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
        	}
            return ret;
		}

        @Override
        protected void onPostExecute(Boolean result) {
        	UtilApp.dismissProgressDialog(pd);
        	// Only on success does the user go back to the leave list, and only after tapping OK;
        	// on failure the screen stays so the request can be corrected and sent again.
        	if (result) {
        		final AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
        		alertbox.setMessage(getString(R.string.leaveappsuccess));
        		alertbox.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int which) {
	                	Intent myIntent = new Intent(mContext, ActivityReqLeaveList.class);
     	                myIntent.putExtra("PASSALONG", mPa.code);
     	                myIntent.putExtra("USERID", mPa.userid);
     	                myIntent.putExtra("USERNAME", mPa.username);
     	                myIntent.putExtra("TOKEN", mPa.token);
	        			startActivity(myIntent);
	        			overridePendingTransition(0, 0);
	        			finish();
	    	        }
	    	    });
	    	    alertbox.show();
			
        	} else {
	            UtilApp.showPopupMsg(mContext, getString(R.string.err_applying_leave) + " - " + err);        		
        	}
        }		

    }

    /**
     * Loads the leave types for the spinner using the session token; the type list is the first
     * link of the load chain started in init.
     */
    private class GetLeaveType extends AsyncTask<String, Void, ArrayList<DataSpinner>> {
    	ProgressDialog pd;
    	String err = null;
    	
    	@Override
    	protected void onPreExecute() { 
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }		

        @Override
        protected ArrayList<DataSpinner> doInBackground(String... params) {
            // An empty list is returned on every failure path, and onPostExecute tells failure
            // from success by err, not by list size.
            ArrayList<DataSpinner> list = new ArrayList<DataSpinner>();
            JSONObject json;
        
        	String url = getString(R.string.url_base) + getString(R.string.url_leave_type);

        	String response = UtilApp.doHttpGet(url, params[0]);
        	
        	if (response == null) {
        		Log.v(TAG, "get return null");
        		try {
					json  = new JSONObject(UtilApp.err);
					err = json.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
        	} else {
        		Log.v(TAG, "get return non null");
        		try {
					json  = new JSONObject(response);
					if (json.getBoolean("success")) {
	            		Log.v(TAG, "success is true");
						// Success with null data still counts as failure: the server's
						// errorMessage is used when it is not empty, otherwise the no-information
						// text.
						if (json.isNull("data")) {
		            		Log.v(TAG, "data is null");
		            		if (!("".equals(json.getString("errorMessage"))))
		            			err = json.getString("errorMessage");
		            		if (err == null) err = getString(R.string.err_noinforeturned);
						} else {
		            		Log.v(TAG, "data is not null");
					   		JSONArray av = json.getJSONArray("data");
					   		for (int i=0; i<av.length(); i++)
					   		{
					   			JSONObject o = av.getJSONObject(i);
					   			DataSpinner s = new DataSpinner();
					   			s.typecode = o.getString("TypeCode");
					   			s.typedesc = o.getString("FriendlyText");
					   			// Trims the first " Leave" substring and any later ones from the
					   			// label, for example "Annual Leave" becomes "Annual"; the type
					   			// code is unchanged.
					   			s.typedesc = s.typedesc.replace(" Leave", "");
					   			s.needDoc = o.getBoolean("NeedDocument");
					   			list.add(s);
					   		}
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
            return list;
		}

        @Override
        protected void onPostExecute(ArrayList<DataSpinner> list) {
        	UtilApp.dismissProgressDialog(pd);
        	// On success the adapter's list is replaced in place so the spinner keeps the same
        	// adapter object; a successful empty list leaves the spinner empty and the label at
        	// its placeholder.
        	if (err == null) {
    			mSpLeaveType.mEntries.clear();
    			for (int i=0; i< list.size(); i++) mSpLeaveType.mEntries.add(list.get(i));
    			mSpLeaveType.notifyDataSetChanged();
    			// Quotas are fetched only after the types are known, since the label lookup needs
    			// a type code to match against.
    			if (list.size() > 0) new GetLeaveRemaining().execute(mPa.userid, mPa.token);
        	    return;
        	} else {
	            UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);        		
        	}
        }		

    }
    
   /**
    * Fetches the user's per-type quotas by posting the user id, with the token passed separately;
    * a successful result replaces mLeaveRemain.
    */
   private class GetLeaveRemaining extends AsyncTask<String, Void, ArrayList<Leave>> {
    	ProgressDialog pd;
    	String err = null;
    	
    	@Override
    	protected void onPreExecute() { 
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }		

        @Override
        protected ArrayList<Leave> doInBackground(String... params) {
            ArrayList<Leave> list = new ArrayList<Leave>();
            JSONObject json;
        	ArrayList<NameValuePair> querys = new ArrayList<NameValuePair>();
        	querys.add(new BasicNameValuePair("buscaptainid", params[0]));
        
        	String url = getString(R.string.url_base) + getString(R.string.url_leave_quota);

        	// Uses the same response and error handling as GetLeaveType, including treating null
        	// data as a failure.
        	String response = UtilApp.doHttpPost(url, querys, params[1]);
        	
        	if (response == null) {
        		Log.v(TAG, "get return null");
        		try {
					json  = new JSONObject(UtilApp.err);
					err = json.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
        	} else {
        		Log.v(TAG, "get return non null");
        		try {
					json  = new JSONObject(response);
					if (json.getBoolean("success")) {
	            		Log.v(TAG, "success is true");
						if (json.isNull("data")) {
		            		Log.v(TAG, "data is null");
		            		if (!("".equals(json.getString("errorMessage"))))
		            			err = json.getString("errorMessage");
		            		if (err == null) err = getString(R.string.err_noinforeturned);
						} else {
		            		Log.v(TAG, "data is not null");
					   		JSONArray av = json.getJSONArray("data");
					   		for (int i=0; i<av.length(); i++)
					   		{
					   			JSONObject o = av.getJSONObject(i);
					   			Leave l = new Leave();
					   			l.typecode = o.getString("LeaveType");
					   			l.initquota = o.getInt("InitialQuota");
					   			l.currquota = o.getInt("CurrentQuota");
					   			l.year =  o.getInt("LeaveYear");
					   			list.add(l);
					   		}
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
            return list;
		}

        @Override
        protected void onPostExecute(ArrayList<Leave> list) {
        	UtilApp.dismissProgressDialog(pd);
        	// The old rows are cleared before the new ones are added, so a repeated load cannot
        	// leave duplicates behind.
        	if (err == null) {
        	    mLeaveRemain.clear();
        	    for (int i=0; i<list.size(); i++) mLeaveRemain.add(list.get(i));
        	    // Shows the quota for the adapter's first entry, which the spinner selects by
        	    // default after the list loads; this task only starts when that list is non-empty.
        	    String typecode = mSpLeaveType.getItem(0); 
        	    findLeaveLeft(typecode);
        	    return;
        	} else {
	            UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);        		
        	}
        }		

    }

   
}
