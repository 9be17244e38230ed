/*
 * Runs a bus inspection checklist: the user picks a bus, marks each checklist item good or bad,
 * can attach a camera photo per item, and submits a report to the server. Three background tasks
 * run in a chain: GetBusNumbers fills the spinner, and only when it succeeds does it start
 * GetCheckListItems, which fills the list adapter; SubmitCheckList later reads the chosen bus and
 * every row. Photo capture shares mImageUri and mImageIdx between the row's camera click and
 * onActivityResult, and both are saved across recreation. A Handler posts a logout runnable after
 * the inactivity timeout; user interaction reschedules it and onDestroy removes it.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBusCheck extends Activity {
	/**
	 * MediaStore entry the camera app writes the photo into; set by a row's camera click and read
	 * back in onActivityResult.
	 */
	private Uri mImageUri = null;
	/**
	 * Row position the photo being taken belongs to; set together with mImageUri.
	 */
	private int mImageIdx;
	/** A photo came back before the checklist loaded (the screen was recreated meanwhile). */
	private boolean mPicPending = false;
	private DataPassAlong mPa;
	/**
	 * Bitmap of the tapped row's photo, set just before ActivityShowPic is started; being static,
	 * it outlives this activity instance.
	 */
	public static Bitmap bmtoshow;
	private Context mContext;
	/**
	 * Value from the selected spinner entry; null until the spinner reports a selection, and the
	 * submit check treats the placeholder text as no bus chosen.
	 */
	private String mBusNum = null;
	private AdapterCheckItem mDisplayAdapter;
	private AdapterSpinnerData mSpBusNum;
	private static final String TAG = "ActivityBusCheck";
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * When the logout timer was last rescheduled; onUserInteraction compares against it to limit
     * how often the timer is reset.
     */
    private long lastInteractionTime = System.currentTimeMillis();
    private final Handler handler = new Handler();
    /**
     * Clears the login flag and opens ActivityLogin with NEW_TASK and CLEAR_TASK, so the whole
     * back stack is dropped, not just this screen.
     */
    private final Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
        	ActivityLogin.isLoggedin = false;
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_buscheck);
    	mContext = this;
    	Intent intent = getIntent();
    	String p = intent.getStringExtra("PASSALONG");
    	// The activity only builds its screen when the PASSALONG extra matches the app's passalong
    	// string; otherwise it closes at once.
    	if (!p.equals(getString(R.string.passalong)))
    	{
    		finish();
    	}
    	else
    	{
    		mPa = new DataPassAlong();
    		mPa.code = p;
    		mPa.token = intent.getStringExtra("TOKEN");
    		mPa.userid = intent.getStringExtra("USERID");
    		mPa.username = intent.getStringExtra("USERNAME");
    		if (savedInstanceState != null) {
    			// Recreated while the camera app was in front: the photo's address and row.
    			mImageUri = savedInstanceState.getParcelable("IMAGE URI");
    			mImageIdx = savedInstanceState.getInt("IMAGE INDEX");
    		}
    		
	    	init();
    	}
	}
	
	/**
	 * Builds the list adapter over an empty list, which onActivityResult relies on to tell that
	 * the checklist has not loaded yet, wires the cancel and submit buttons and the spinner,
	 * starts the logout timer and then starts the load chain.
	 */
	private void init()
	{
		ArrayList<DataCheckItem> dispdata = new ArrayList<DataCheckItem>();
		mDisplayAdapter = new AdapterCheckItem(mContext, dispdata, mPa);
		ListView lv_content = (ListView) findViewById(R.id.lv_content);
		lv_content.setAdapter(mDisplayAdapter);
		
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submission needs a real bus: a missing value or the placeholder text shows a
				// prompt instead of starting SubmitCheckList.
				if (mBusNum == null || mBusNum.equals(getString(R.string.selectbus)))
				{
					UtilApp.showPopupMsg(mContext, getString(R.string.selectabus));
				}
				else
					new SubmitCheckList().execute();
			}
		});
		
		ArrayList<DataSpinner> r = new ArrayList<DataSpinner>();
		mSpBusNum = new AdapterSpinnerData(mContext, r);
		Spinner sp_busnumber = (Spinner) findViewById(R.id.sp_busnumber);
		sp_busnumber.setAdapter(mSpBusNum);
		sp_busnumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Reads the entry from the adapter's own list at the chosen position; choosing the
				// placeholder at position 0 also sets mBusNum, which the submit check then
				// rejects.
				mBusNum = mSpBusNum.mEntries.get(position).typecode;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT); // 8 minutes
		// Only the bus numbers are requested here; GetBusNumbers starts the checklist load itself
		// once it succeeds.
		new GetBusNumbers().execute();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("IMAGE URI", mImageUri);
		outState.putInt("IMAGE INDEX", mImageIdx);
	}
	
	@Override
	protected void onDestroy ()
	{
		// Without this, the pending runnable could log the user out after the screen has already
		// closed.
		handler.removeCallbacks(logoutRunnable);
        super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
	    	if (mDisplayAdapter.dispdata.isEmpty()) {
	    		// Recreated and the checklist is still loading: GetCheckListItems takes the photo.
	    		mPicPending = true;
	    		return;
	    	}
	    	try {
		        Bitmap thumbnail;
		        // Read the size first and decode at a power-of-two step that keeps the shorter side at
		        // 500 or more, so a full-size camera photo is never held in memory whole.
		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        opts.inJustDecodeBounds = true;
		        InputStream in = getContentResolver().openInputStream(mImageUri);
		        BitmapFactory.decodeStream(in, null, opts);
		        in.close();
		        // Example: a 4000×3000 photo gives 3000/500 = 6, and the decoder rounds that down
		        // to 4, giving 1000×750. A photo whose shorter side is under 500 gives 0, which
		        // max raises to 1.
		        opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / 500);
		        opts.inJustDecodeBounds = false;
		        in = getContentResolver().openInputStream(mImageUri);
					thumbnail = BitmapFactory.decodeStream(in, null, opts);
		        in.close();
		        
		        // get the decoded size
		        int origWidth = thumbnail.getWidth();
		        int origHeight = thumbnail.getHeight();
		        // The shorter side becomes 500, the longer side keeps the aspect ratio
		        final int destinationSizeMax = 500;
		        int outWidth = destinationSizeMax;
		        int outHeight = destinationSizeMax;
		        // Example: 1000×750 is landscape, ratio 1.333, so the result is 1333×500. Portrait
		        // scales the height instead, and a square falls into the else branch with ratio 1,
		        // giving 500×500.
		        if(origWidth > origHeight){
		            // landscape
		            float ratio = (float)thumbnail.getWidth() / thumbnail.getHeight();
		            outWidth = (int)(destinationSizeMax * ratio);
		        } else {
		            float ratio = (float)thumbnail.getHeight() / thumbnail.getWidth();
		            outHeight = (int)(destinationSizeMax * ratio);
		        }

		        // scale and show
		        Bitmap scaled = Bitmap.createScaledBitmap(thumbnail, outWidth, outHeight, false);
		        // The picture goes to the row recorded when the camera was launched, and the
		        // redraw makes it appear there.
		        mDisplayAdapter.dispdata.get(mImageIdx).pic = scaled;
		        mDisplayAdapter.notifyDataSetChanged();
	    	}
	    	catch (Exception ex)
	    	{
	    		UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingpic));
	    	}
	    }
	}
	
	@Override
	public void onUserInteraction() {
	    super.onUserInteraction();
	    long now = System.currentTimeMillis();
        if (now - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) { // Update only if 30 seconds have passed
        	lastInteractionTime = now;
	        handler.removeCallbacks(logoutRunnable);
	        handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT); // Reset timer for 8 minutes
        }
	}
	
	/**
	 * Posts the personnel number as JSON and returns a list that starts with the placeholder entry
	 * followed by one entry per BusNumber. Failures are recorded in err, which onPostExecute
	 * checks instead of the returned list.
	 */
	private class GetBusNumbers extends AsyncTask<String, Void, ArrayList<DataSpinner> > {
		ProgressDialog pd;
		String err = null;
		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}
		@Override
		protected ArrayList<DataSpinner>  doInBackground(String... params) {
			ArrayList<DataSpinner>  ret = new ArrayList<DataSpinner> ();
			
			// The placeholder always comes first, so spinner position 0 is the prompt.
			DataSpinner df = new DataSpinner(getString(R.string.selectbus));
			ret.add(df);
			
			JSONObject json = new JSONObject();
			String url = getString(R.string.url_base) + getString(R.string.url_checklist_busnum);
			try {
				json.put("PersonnelNumber", mPa.userid);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
			
			if (err == null)
			{
				// A null result means the request itself failed; the error body in UtilApp.err is
				// then parsed for its errorMessage.
				String result = UtilApp.doHttpPostJsonInput(url, json.toString(), mPa.token);
				if (result == null)
				{
					Log.v(TAG, "get return null");
					try {
						JSONObject js = new JSONObject(UtilApp.err);
						err = js.getString("errorMessage");
					} catch (JSONException e) {
						// When the error body is not JSON, the parser's message is shown instead.
						err = e.getMessage();
						e.printStackTrace();
					}
				}
				else
				{
					Log.v(TAG, "get return non null");
					try {
						JSONObject js = new JSONObject(result);
						if (js.getBoolean("success"))
						{
							Log.v(TAG, "success is true");
							// A success reply with no data still counts as an error: the server's
							// message is used when it is not empty, otherwise the generic
							// no-information text.
							if (js.isNull("data"))
					    	{
					    		Log.v(TAG, "data is null");
					    		
					    		if (!"".equals(js.getString("errorMessage")))
					    			err = js.getString("errorMessage");
					    		
					    		if (err == null)
					    			err = getString(R.string.err_noinforeturned);
					    	}
					    	else
					    	{
					    		Log.v(TAG, "data is not null");
					    		JSONArray ja = js.getJSONArray("data");
					    		for (int i = 0; i < ja.length(); i++) {
					    			JSONObject json_data = ja.getJSONObject(i);
					    			String busno = json_data.getString("BusNumber");
					    			DataSpinner d = new DataSpinner(busno);
					    			ret.add(d);
					    		}
					    	}
						}
						else
						{
							Log.v(TAG, "success is false, error occured");
							err = js.getString("errorMessage");
						}
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
		@Override
		protected void onPostExecute(ArrayList<DataSpinner>  result) {
			UtilApp.dismissProgressDialog(pd);
			// On error the spinner keeps its old entries and the checklist is never requested.
			if (err != null)
			{
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
			else
			{
				// The adapter's list is refilled in place because the adapter holds a reference to
				// that list.
				mSpBusNum.mEntries.clear();
				for (int i = 0; i < result.size(); i++)
				{
					mSpBusNum.mEntries.add(result.get(i));
				}
				mSpBusNum.notifyDataSetChanged();
				// Chaining here means the checklist is only loaded once bus numbers arrived
				// without error.
				new GetCheckListItems().execute();
			}
		}
	}
	
	/**
	 * Posts with no body and turns each returned ID and DisplayText into a row that starts as good
	 * with no picture. Error handling follows the same pattern as GetBusNumbers.
	 */
	private class GetCheckListItems extends AsyncTask<String, Void, ArrayList<DataCheckItem> > {
		ProgressDialog pd;
		String err = null;
		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}
		@Override
		protected ArrayList<DataCheckItem>  doInBackground(String... params) {
			ArrayList<DataCheckItem>  ret = new ArrayList<DataCheckItem> ();
			
			String url = getString(R.string.url_base) + getString(R.string.url_checklist_getitems);
			String result = UtilApp.doHttpPost(url, null, mPa.token);
			
			if (result == null)
			{
				Log.v(TAG, "get return null");
				try {
					JSONObject js = new JSONObject(UtilApp.err);
					err = js.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			else
			{
				Log.v(TAG, "get return non null");
				try {
					JSONObject js = new JSONObject(result);
					if (js.getBoolean("success"))
					{
						Log.v(TAG, "success is true");
						if (js.isNull("data"))
				    	{
				    		Log.v(TAG, "data is null");
				    		
				    		if (!"".equals(js.getString("errorMessage")))
				    			err = js.getString("errorMessage");
				    		
				    		if (err == null)
				    			err = getString(R.string.err_noinforeturned);
				    	}
				    	else
				    	{
				    		Log.v(TAG, "data is not null");
				    		JSONArray ja = js.getJSONArray("data");
				    		for (int i = 0; i < ja.length(); i++) {
				    			JSONObject json_data = ja.getJSONObject(i);
				    			int id = json_data.getInt("ID");
				    			String dispname = json_data.getString("DisplayText");
				    			DataCheckItem d = new DataCheckItem(id, dispname);
				    			ret.add(d);
				    		}
				    	}
					}
					else
					{
						Log.v(TAG, "success is false, error occured");
						err = js.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			return ret;
		}
		@Override
		protected void onPostExecute(ArrayList<DataCheckItem>  result) {
			UtilApp.dismissProgressDialog(pd);
			if (err != null)
			{
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err);
			}
			else
			{
				// Refilled in place: this is the same list onActivityResult checks for emptiness
				// and SubmitCheckList iterates.
				mDisplayAdapter.dispdata.clear();
				for (int i = 0; i < result.size(); i++)
				{
					mDisplayAdapter.dispdata.add(result.get(i));
				}
				mDisplayAdapter.notifyDataSetChanged();
				// A photo that arrived before the rows existed is applied now. The flag is cleared
				// first, so if the list came back empty the replay just sets it again and keeps
				// waiting.
				if (mPicPending) {
					mPicPending = false;
					onActivityResult(REQUEST_IMAGE_CAPTURE, RESULT_OK, null);
				}
			}
		}
	}
	
	/**
	 * Builds one request with the personnel number, the bus number and a ReportItems array holding
	 * one entry per row in list order, then posts it. The result is true only when the server
	 * answers with success true.
	 */
	private class SubmitCheckList extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog pd;
		String err = null;
		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			JSONObject json = new JSONObject();
			JSONObject json_item = new JSONObject();
			
			//PersonnelNumber
			//BusNumber
			//ReportItems
				//ChecklistItemID
				//Status
				//ProofPicture
			try {
				json.put("PersonnelNumber", mPa.userid);
				json.put("BusNumber", mBusNum);
				JSONArray jsonarr = new JSONArray();
				for (int i = 0; i < mDisplayAdapter.dispdata.size(); i++)
				{
					DataCheckItem di = mDisplayAdapter.dispdata.get(i);
					json_item = new JSONObject();
					json_item.put("ChecklistItemID", di.id);
					// Good maps to 1 and bad to 0; a row without a photo sends an empty string,
					// otherwise the photo as Base64 JPEG at quality 100.
					json_item.put("Status", di.isgood ? 1 : 0);
					if (di.pic == null)
						json_item.put("ProofPicture", "");
					else
						json_item.put("ProofPicture", UtilApp.encodeBitmapToBase64(di.pic, Bitmap.CompressFormat.JPEG, 100));
					jsonarr.put(json_item);
				}
				json.put("ReportItems", jsonarr);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}
			
			if (err == null)
			{
				String url = getString(R.string.url_base) + getString(R.string.url_checklist_createreport);
				String result = UtilApp.doHttpPostJsonInput(url, json.toString(), mPa.token);
				if (result == null)
				{
					Log.v(TAG, "get return null");
					try {
						JSONObject js = new JSONObject(UtilApp.err);
						err = js.getString("errorMessage");
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				}
				else
				{
					Log.v(TAG, "get return non null");
					try {
						JSONObject js = new JSONObject(result);
						if (js.getBoolean("success"))
						{
							Log.v(TAG, "success is true");
							ret = true;
						}
						else
						{
							Log.v(TAG, "success is false, error occured");
							err = js.getString("errorMessage");
						}
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			UtilApp.dismissProgressDialog(pd);
			// Any failure shows the same fixed message; the text in err is not displayed here,
			// unlike in the two load tasks.
			if (!result)
			{
				UtilApp.showPopupMsg(mContext, getString(R.string.err_submittingbuscheck));
			}
			else
			{
				AlertDialog.Builder a = new AlertDialog.Builder(mContext);
		    	a.setMessage(getString(R.string.buscheckinfosuccessfullysubmitted));
		    	a.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// The screen closes only after the user confirms the success dialog.
		    			finish();
		    		}
		    	});
		    	a.show();
			}
		}
	}
	
	/**
	 * One checklist row: the server ID, the display text, the good or bad choice and an optional
	 * photo; it starts as good with no photo.
	 */
	class DataCheckItem
	{
		public int id;
		public String desc;
		public boolean isgood;
		public Bitmap pic;
		
		public DataCheckItem(int id, String desc)
		{
			this.id = id;
			this.desc = desc;
			this.isgood = true;
			this.pic = null;
		}
	}
	
	/**
	 * Draws the checklist rows from dispdata, the list the activity's tasks and onActivityResult
	 * also read and write. Row controls write straight into the matching DataCheckItem.
	 */
	public class AdapterCheckItem extends BaseAdapter
	{
		private Context mContext;
		public ArrayList<DataCheckItem> dispdata;
		private DataPassAlong mPa;
		
		public AdapterCheckItem (Context ctx, ArrayList<DataCheckItem> data, DataPassAlong dpa)
		{
			this.mContext = ctx;
			this.mPa = dpa;
			this.dispdata = data;
    	}

		@Override
		public int getCount() {
			return dispdata.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup arg2) {
			View rowView = v;
	        // Views are inflated and looked up only for a new row; recycled rows reuse the holder
	        // stored in their tag.
	        if(rowView==null) {
	            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	            rowView = inflater.inflate(R.layout.list_buscheck, arg2, false);
	            final ViewHolder viewHolder = new ViewHolder();
	            viewHolder.llcontent = (LinearLayout) rowView.findViewById(R.id.ll_content);
	            viewHolder.tvdesc = (TextView) rowView.findViewById(R.id.tv_desc);
	            viewHolder.rbgood = (RadioButton) rowView.findViewById(R.id.rb_good);
	            viewHolder.rbbad = (RadioButton) rowView.findViewById(R.id.rb_bad);
	            viewHolder.ivtakepic = (ImageView) rowView.findViewById(R.id.iv_takepic);
	            viewHolder.ivpic = (ImageView) rowView.findViewById(R.id.iv_pic);
	            rowView.setTag(viewHolder);
	        }

	        ViewHolder holder = (ViewHolder) rowView.getTag();
	        holder.tvdesc.setText(dispdata.get(pos).desc);
	        // The choice is set from the item on every bind, so a recycled row shows this item's
	        // state and not the one it showed before.
	        if (dispdata.get(pos).isgood)
	        {
	        	holder.rbgood.setChecked(true);
	        }
	        else
	        {
	        	holder.rbbad.setChecked(true);
	        }
	        if (dispdata.get(pos).pic != null)
	        {
	        	holder.ivpic.setImageBitmap(dispdata.get(pos).pic);
	        	holder.ivpic.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	// Clearing the image stops a recycled row from showing another item's photo;
	        	// INVISIBLE keeps the space reserved.
	        	holder.ivpic.setImageBitmap(null);
	        	holder.ivpic.setVisibility(View.INVISIBLE);
	        }
	        // Listeners are attached again on every bind so they use this bind's pos, not the
	        // position the recycled row had before.
	        holder.ivtakepic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentValues values = new ContentValues();
				    values.put(MediaStore.Images.Media.TITLE, "ITEMPIC");
				    values.put(MediaStore.Images.Media.DESCRIPTION,"TABLETCAM");
				    // The row index and the output URI must be stored before the camera starts,
				    // since onActivityResult uses both to read and place the photo.
				    mImageIdx = pos;
				    // remember where the camera writes the picture, read back in onActivityResult
				    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					// When no app can handle the capture intent, the click does nothing further.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
				    }
				}
			});
	        holder.ivpic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped row's photo is put in the static field first; the viewer is
					// opened only when the row has one.
					bmtoshow = mDisplayAdapter.dispdata.get(pos).pic;
					if (bmtoshow != null)
					{
						Intent intent = new Intent(mContext, ActivityShowPic.class);
						startActivity(intent);
					}
				}
			});
	        holder.rbbad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The radio clicks update the item directly; no redraw is needed because the
					// button already shows the change.
					mDisplayAdapter.dispdata.get(pos).isgood = false;
				}
			});
	        holder.rbgood.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDisplayAdapter.dispdata.get(pos).isgood = true;
				}
			});
	        return rowView;
		}
		
		/**
		 * Holds the row's views after the first lookup, so binding a recycled row needs no further
		 * findViewById calls.
		 */
		public class ViewHolder {
			public LinearLayout llcontent;
	        public TextView tvdesc;
	        public RadioButton rbgood;
	        public RadioButton rbbad;
	        public ImageView ivtakepic;
	        public ImageView ivpic;
	    }
    }
}
