/*
 * Lets a signed-in user file a hazard report with a description, a location and an optional photo.
 * After the launch extras are checked, a background GET fills the location spinner, and its
 * selection listener keeps locationID and location current. A camera or gallery result is decoded,
 * turned upright from its EXIF orientation and held in mBm. Submit checks the inputs, then a
 * background POST sends everything as JSON with the passed-along token. The camera flow depends on
 * getOutputMediaFile storing imgTakePicPath before the camera starts, because onActivityResult
 * decodes that path.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReportHazard extends Activity {
	private static final String TAG = "ActivityReportHazard";

	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int REQUEST_IMAGE_GALLERY_PICK = 2;
	private DataPassAlong mPa;
	/**
	 * Static path of the file the camera is told to write into; set by getOutputMediaFile or
	 * createImageFile and read when the capture result arrives.
	 */
	private static String imgTakePicPath;
	private Uri imgTakePicURI;
	private Context mContext;
	private AdapterSpinnerDataLocation adapterSpinnerData;
	/**
	 * Holds -1 for the placeholder entry, 0 for "Others" and otherwise the server's LocationID, as
	 * set by the spinner listener.
	 */
	int locationID;
	private String location;
	private Spinner spinner_location;
	/**
	 * The photo to upload; while it stays null the report is sent without an image field.
	 */
	private Bitmap mBm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reporthazard);

		mContext = this;

		Intent i = getIntent();
		String passalong = i.getStringExtra("PASSALONG");
		// The UI and listeners are built only when the PASSALONG extra matches the app's passalong
		// string; otherwise the activity finishes straight away.
		if(passalong.equals(getString(R.string.passalong))) {
			mPa = new DataPassAlong();
			mPa.code = passalong;
			mPa.token = i.getStringExtra("TOKEN");
			mPa.userid = i.getStringExtra("USERID");
			mPa.username = i.getStringExtra("USERNAME");
			init();
		} else {
			finish();
		}

	}

	private void init() {
		loadLocation();

		TextView tv = (TextView) this.findViewById(R.id.tv_hazardpic);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photo;
				// The output file is made only after a camera app is found, because the && stops
				// early; making it also records imgTakePicPath as a side effect.
				if (takePictureIntent.resolveActivity(getPackageManager()) != null && (photo = getOutputMediaFile()) != null) {
					// The authority string has to match a FileProvider declared for the app, or
					// getUriForFile cannot build a content URI for the camera to write to.
					imgTakePicURI = FileProvider.getUriForFile(getBaseContext(),
							"nec.esbu.bcms.provider",
							photo);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgTakePicURI);
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				} else {
					UtilApp.showPopupMsg(mContext, ActivityReportHazard.this.getString(R.string.err_startcamera));
				}
			}
		});

		tv = (TextView) this.findViewById(R.id.tv_hazardpic_gallery);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				pickPhoto.setType("image/*");
				startActivityForResult(pickPhoto , REQUEST_IMAGE_GALLERY_PICK);
			}
		});

		tv = (TextView) this.findViewById(R.id.tv_submit);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				final EditText etsubj = (EditText)findViewById(R.id.et_subject);

				String subj = etsubj.getText().toString().trim();

				// The text is trimmed first, so input made only of whitespace also counts as
				// blank.
				if ("".equals(subj)) {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
					builder.setMessage(getString(R.string.desccannotbeblank));
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									etsubj.requestFocus();
								}
							});
					builder.show();
					return;
				}

				// Checks run in order: description, then the placeholder location, then the free
				// text when "Others" is chosen.
				if(locationID == -1) {

					showAlertBox(getString(R.string.locationcannotbeblank));
					return;

				} else if(locationID == 0) {

					final CustomEditTextBrandonRegular custEditTextLoc = (CustomEditTextBrandonRegular) findViewById(R.id.txt_others);

					// For "Others" the typed text becomes the location; for a listed entry the
					// spinner listener has already set it.
					location = custEditTextLoc.getText().toString().trim();

					if ("".equals(location)) {
						showAlertBox(getString(R.string.locationcannotbeblank));
						custEditTextLoc.requestFocus();
						return;
					}
				}


				ReportHazard rh = new ReportHazard();

				// The subject reaches doInBackground as strings[0].
				rh.execute(subj);

			}
		});
	}

	/**
	 * Shows a message whose OK button only closes the dialog.
	 */
	private void showAlertBox(String message) {

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}});
		builder.show();
	}

	private void loadLocation() {
		// The adapter starts empty; GetLocation later refills this same mEntries list in place.
		ArrayList<DataSpinner> entries = new ArrayList<DataSpinner>();

		adapterSpinnerData = new AdapterSpinnerDataLocation(mContext, entries);

		Spinner ddLocation = (Spinner) this.findViewById(R.id.dd_location);
		ddLocation.setAdapter(adapterSpinnerData);

		ddLocation.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				// Position i indexes mEntries directly, so it stays valid only while the adapter
				// shows exactly that list.
				locationID = adapterSpinnerData.mEntries.get(i).ID;

				final EditText custEditTextLoc = (EditText) findViewById(R.id.txt_others);

				// ID 0 is "Others" (free text), -1 is the placeholder entry
				if(locationID == 0) {
					location = "";
					custEditTextLoc.setVisibility(View.VISIBLE);
				} else if (locationID == -1) {
					location = "";
					custEditTextLoc.setVisibility(View.GONE);
				} else {
					location = adapterSpinnerData.mEntries.get(i).typedesc.trim();
					custEditTextLoc.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Runs asynchronously, so the spinner has no entries until onPostExecute.
		GetLocation gl = new GetLocation();
		gl.execute();
	}

	/**
	 * Builds the list as the placeholder (ID -1), then each server entry in response order, then
	 * "Others" (ID 0). Any failure fills err, and onPostExecute then leaves the spinner unchanged.
	 */
	private class GetLocation extends AsyncTask<String, Void, ArrayList<DataSpinner>> {
		String err = null;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<DataSpinner> doInBackground(String... strings) {

			ArrayList<DataSpinner> result = new ArrayList<DataSpinner>();

			// Put first so that it is what the spinner shows before the user picks anything.
			result.add(new DataSpinner(ActivityReportHazard.this.getString(R.string.location), -1));

			String ret = UtilApp.doHttpGet(getString(R.string.url_base) + getString(R.string.url_get_location), mPa.token);
			if(ret == null) {
				Log.v(TAG, "get return null");
				try {
					// When the GET returns null, UtilApp.err is parsed as a JSON error body; if it
					// is not valid JSON, the parser's message is used instead.
					JSONObject jo = new JSONObject(UtilApp.err);
					err = jo.getString("errorMessage");
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");
				try {
					JSONObject jo = new JSONObject(ret);
					boolean success = jo.getBoolean("success");
					if(success) {
						Log.v(TAG, "success is true");
						// A success flag with no data still counts as an error: a non-empty
						// errorMessage is used if present, otherwise the generic "no info
						// returned" text.
						if(jo.isNull("data")) {
							Log.v(TAG, "data is null");
							if(!"".equals(jo.getString("errorMessage"))) {
								err = jo.getString("errorMessage");
							}
							if(err == null || "".equals(err)) {
								err = getString(R.string.err_noinforeturned);
							}
						} else {
							Log.v(TAG, "data is not null");
							JSONArray ja = jo.getJSONArray("data");
							for(int b = 0; b < ja.length();b++) {
								JSONObject job = ja.getJSONObject(b);
								String typedesc = job.getString("Name");
								int id2 = job.getInt("LocationID");
								result.add(new DataSpinner(typedesc, id2));
							}
							// "Others" is added only when a data array came back, so the free-text
							// choice appears only alongside real entries.
							result.add(new DataSpinner(ActivityReportHazard.this.getString(R.string.Others), 0));
						}
					} else {
						Log.v(TAG, "success is false, error occured");
						err = jo.getString("errorMessage");
					}
				} catch (JSONException e) {
					err = e.getMessage();
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<DataSpinner> result) {
			// Entries are swapped only on full success; otherwise the popup shows the error text
			// and the old list stays.
			if(err == null) {
				adapterSpinnerData.mEntries.clear();
				for(int a = 0; a < result.size(); a++) {
					adapterSpinnerData.mEntries.add(result.get(a));
				}
				adapterSpinnerData.notifyDataSetChanged();
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_getting_data) + " - " + err );
			}
		}
	}

	/**
	 * Returns a path under the public Pictures/CameraDemo folder, or null if that folder cannot be
	 * made. The name uses a yyyyMMdd_HHmmss timestamp, so two captures within the same second get
	 * the same file name.
	 */
	private static File getOutputMediaFile(){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "CameraDemo");

		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
				"IMG_"+ timeStamp + ".jpg");
		imgTakePicPath = mediaFile.getAbsolutePath();

		return mediaFile;
	}

	/**
	 * Makes a file in the app's own Pictures folder, where createTempFile inserts a unique part
	 * between the prefix and ".jpg", and records its path in imgTakePicPath.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		imgTakePicPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Returns a new bitmap turned by degree about its centre, with filtering on; a 90-degree turn
	 * swaps the sides, so 4000x3000 becomes 3000x4000.
	 */
	public static Bitmap rotate(Bitmap src, int degree) {

		// create new matrix object
		Matrix matrix = new Matrix();

		// setup rotation degree
		matrix.postRotate(degree);

		int w = src.getWidth();
		int h = src.getHeight();

		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
	}

	/**
	 * Turns the bitmap upright using the file's EXIF orientation; it is not resized. Only the 90,
	 * 180 and 270 rotations are handled; normal or mirrored orientations come back unchanged, and
	 * any exception gives null.
	 */
	public static Bitmap scaleDownAndRotatePic(Bitmap bmp, String path) {
		try {

			// A file with no orientation tag is read as ORIENTATION_NORMAL and left as it is.
			int rotation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


			Log.e("ExifInteface .........", "rotation =" + rotation);

			Log.e("orientation", "" + rotation);

			Matrix matrix = new Matrix();

			if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {


				matrix.postRotate(180);
				Log.e("in orientation", "" + rotation);


				// rotate the Bitmap
				bmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);

			} else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				Log.e("in orientation", "" + rotation);
				// recreate the new Bitmap and set it back
				bmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);
			} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
				Log.e("in orientation", "" + rotation);
				bmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);
			}
			return bmp;
		} catch (Exception ex) {
			return null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera wrote to the EXTRA_OUTPUT file, so the photo is read from imgTakePicPath, not
		// from the result intent. EXIF values 6, 8 and 3 mean the image must turn 90, 270 and 180
		// degrees to stand upright.
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				try {
					Bitmap bm = BitmapFactory.decodeFile(imgTakePicPath);
					ExifInterface ei = new ExifInterface(imgTakePicPath);
					Log.d("EXIF value", String.valueOf(ei.getAttribute(ExifInterface.TAG_ORIENTATION)));
					if("6".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))){
						bm = rotate(bm, 90);
					}else if("8".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))){
						bm = rotate(bm, 270);
					}else if("3".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))){
						bm = rotate(bm, 180);
					}
					((ImageView) findViewById(R.id.iv_hazardpic)).setImageBitmap(bm);
					mBm = bm;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if(requestCode == REQUEST_IMAGE_GALLERY_PICK) {
			if(resultCode == RESULT_OK && data != null){
				Uri imageUri = data.getData();

				// The MediaStore DATA column gives a file path, so decoding and the EXIF read use
				// the same file.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				Bitmap bm = BitmapFactory.decodeFile(picturePath);

				// If rotating fails, this gives null, which clears the preview and leaves mBm
				// null, so the report goes without an image.
				bm = scaleDownAndRotatePic(bm, picturePath);
				((ImageView)findViewById(R.id.iv_hazardpic)).setImageBitmap(bm);
				mBm = bm;
				cursor.close();
			}
		}
	}

	/**
	 * Shows a progress dialog, builds the request JSON, posts it with the token and returns true
	 * only when the response has success set to true.
	 */
	class ReportHazard extends AsyncTask<String, Void, Boolean> {
		String err = null;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(String... strings) {

			JSONObject jo = new JSONObject();
			try {
				jo.put("personnelnumber", mPa.userid);
				jo.put("description", strings[0]);
				jo.put("LocationID", locationID);
				// When this runs, location holds either the typed "Others" text or the trimmed
				// name of the chosen entry.
				jo.put("Location", location);

				if (mBm != null) {
					// The bitmap is encoded as JPEG at quality 100, then Base64, and sent inline
					// in the JSON body.
					String img64 = UtilApp.encodeBitmapToBase64(mBm, Bitmap.CompressFormat.JPEG, 100);
					jo.put("image64bitstring", img64);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}

			// Skips the network call when the request JSON could not be built.
			if(err == null) {

				String ret = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_hazard_report), jo.toString(), mPa.token);
				if(ret == null) {
					Log.v(TAG, "get return null");
					try {
						// Error bodies are read the same way as in GetLocation; if they cannot be
						// parsed, the parser's message is kept.
						jo = new JSONObject(UtilApp.err);
						err = jo.getString("errorMessage");
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				} else {

					Log.v(TAG, "get return non null");
					try {
						jo = new JSONObject(ret);
						boolean success = jo.getBoolean("success");
						if(success) {
							Log.v(TAG, "success is true");
							return true;
						} else {
							Log.v(TAG, "success is false, error occured");
							err = jo.getString("errorMessage");
						}
					} catch (JSONException ex) {
						err = ex.getMessage();
						ex.printStackTrace();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			UtilApp.dismissProgressDialog(pd);
			// Any failure shows one generic message; the detail in err is not shown.
			if(!b) {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_reporthazard));
			} else {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
				builder.setMessage(getString(R.string.reporthazardsuccessful));
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The screen closes only after the user confirms the success
								// dialog.
								finish();
							}
						});
				builder.show();
			}
		}
	}
}
