/*
 * Collects five radio-group ratings and a free-text remark, asks the user to confirm, then posts
 * them as JSON to a feedback endpoint on a background task. onCreate checks the "PASSALONG" extra
 * against a string resource; only on a match does it fill mPa and call init. The submit click maps
 * each checked button's label to a code through getRatingCode. Confirming stores the description
 * in mDesc and runs SendFeedback with the five codes. SendFeedback posts them with the token and
 * reads "success" or "errorMessage", then shows an error popup or a success dialog that closes the
 * activity.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReportFeedback extends Activity {
	// Log
	private static final String TAG = "ActivityReportFeedback";

	// Context
	private Context mContext;

	// Data Passed Along
	private DataPassAlong mPa;
	
	// Description
	private String mDesc;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reportfeedback);

		// Initialize Variables
		mContext = this;

		// get data passed along
		Intent i = getIntent();
		String code = i.getStringExtra("PASSALONG");
		// When the extra does not match the resource, the activity finishes without calling init,
		// so the submit listener is never attached.
		if (!code.equals(getString(R.string.passalong))) {
			finish();
		} else {
			mPa = new DataPassAlong();
			mPa.code = code;
			mPa.token = i.getStringExtra("TOKEN");
			mPa.userid = i.getStringExtra("USERID");
			mPa.username = i.getStringExtra("USERNAME");

			init();
		}
	}

	private void init() {

		// Set Submit listener
		TextView submit = (TextView) findViewById(R.id.tv_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// 
				// Payslip
				// 
				RadioGroup rg = (RadioGroup) findViewById(R.id.rg_feedback_payslip);
				// A value of -1 stands for no selection or an unrecognised label, and it is sent
				// to the server unchanged.
				int ratingcodeps = -1;
				int rgIndex = rg.getCheckedRadioButtonId();
				if (rgIndex != -1){
					RadioButton rb = (RadioButton) rg.findViewById(rgIndex);
					// The rating comes from the button's visible label rather than its id, so it
					// matches only if the label equals one of the poor, average or good resources.
					ratingcodeps = getRatingCode((String) rb.getText());
				}

				// 
				// PerformanceOverview
				// 
				rg = (RadioGroup) findViewById(R.id.rg_feedback_performance);
				int ratingcodepf = -1;
				rgIndex = rg.getCheckedRadioButtonId();
				if (rgIndex != -1){
					RadioButton rb = (RadioButton) rg.findViewById(rgIndex);
					ratingcodepf = getRatingCode((String) rb.getText());
				}
				
				// 
				// Messaging
				// 
				rg = (RadioGroup) findViewById(R.id.rg_feedback_messaging);
				int ratingcodemg = -1;
				rgIndex = rg.getCheckedRadioButtonId();
				if (rgIndex != -1){
					RadioButton rb = (RadioButton) rg.findViewById(rgIndex);
					ratingcodemg = getRatingCode((String) rb.getText());
				}
				
				// 
				// Profile
				// 
				rg = (RadioGroup) findViewById(R.id.rg_feedback_profile);
				int ratingcodepr = -1;
				rgIndex = rg.getCheckedRadioButtonId();
				if (rgIndex != -1){
					RadioButton rb = (RadioButton) rg.findViewById(rgIndex);
					ratingcodepr = getRatingCode((String) rb.getText());
				}
				
				// 
				// Help and Support
				// 
				rg = (RadioGroup) findViewById(R.id.rg_feedback_helpnsupport);
				int ratingcodehs = -1;
				rgIndex = rg.getCheckedRadioButtonId();
				if (rgIndex != -1){
					RadioButton rb = (RadioButton) rg.findViewById(rgIndex);
					ratingcodehs = getRatingCode((String) rb.getText());
				}

				// ratings captured for the confirmation listener
				final int cps = ratingcodeps;
				final int cpf = ratingcodepf;
				final int cm = ratingcodemg;
				final int cpr = ratingcodepr;
				final int chs = ratingcodehs;
				
				// create dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				// Set Message
				builder.setMessage(getString(R.string.submitfeedbackqn));

				// Set Negative Button
				builder.setNegativeButton(getString(R.string.nocap), null);

				// Set Positive Button
				builder.setPositiveButton(getString(R.string.yescap), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						final EditText et = (EditText) findViewById(R.id.et_desc);
						// The remark is read only after confirmation. It is kept in the mDesc
						// field so that doInBackground can include it in the request.
						mDesc = et.getText().toString().trim();
						SendFeedback task = new SendFeedback();
						// The argument order sets the server fields: payslip becomes RateField1,
						// followed by performance, messaging, profile, and help and support as
						// RateField5.
						task.execute(cps, cpf, cm, cpr, chs);
					}
				});

				// Show Dialog
				builder.show();
			}
		});

		// Initialize Scroll View
		ScrollView sv = (ScrollView) findViewById(R.id.sv_items);
		// Resets the form to the top when it first opens.
		sv.smoothScrollTo(0, 0);
	}

	/**
	 * For example, a label equal to the average resource returns 2. A label matching none of the
	 * three returns -1.
	 */
	private int getRatingCode(String rating){
		if (getString(R.string.poor).equals(rating)){
			return 1;
		} else if (getString(R.string.average).equals(rating)){
			return 2;
		} else if (getString(R.string.good).equals(rating)){
			return 3;
		}
		
		return -1;
	}
	
	class SendFeedback extends AsyncTask<Integer, Void, Boolean> {

		ProgressDialog pd;
		/**
		 * A null value means no failure so far. Setting it skips the network call and leaves the
		 * result false.
		 */
		String err = null;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			boolean suc = false;
			JSONObject parameters = new JSONObject();

			// format json input
			try {
				parameters.put("PersonnelNumber", mPa.userid);
				parameters.put("RateField1", params[0]);
				parameters.put("RateField2", params[1]);
				parameters.put("RateField3", params[2]);
				parameters.put("RateField4", params[3]);
				parameters.put("RateField5", params[4]);
				parameters.put("Remarks", mDesc);
				// Joins the version label and the app version with a single space.
				parameters.put("Version", getString(R.string.version) + " " + getString(R.string.app_version));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			} catch (JSONException e) {
				e.printStackTrace();
				err = getString(R.string.err_invalid_parameter);
			}

			// send feedback to server
			if (err == null) {
				String url = getString(R.string.url_base) + getString(R.string.url_feedback);
				// The token is passed to the POST helper. A null response is treated as a failure
				// whose details are expected as JSON in UtilApp.err.
				String response = UtilApp.doHttpPostJsonInput(url, parameters.toString(), mPa.token);

				if (response == null) {
					Log.v(TAG, "get return null");
					try {
						// If UtilApp.err cannot be parsed, the JSONException message becomes err
						// instead.
						JSONObject jObj = new JSONObject(UtilApp.err);
						err = jObj.getString("errorMessage");
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				} else {
					Log.v(TAG, "get return non null");
					// Parse the error code and message if any
					try {
						JSONObject jsonobj = new JSONObject(response);
						// A missing or non-boolean "success" throws a JSONException, which is
						// caught below and leaves suc false.
						boolean success = jsonobj.getBoolean("success");
						if (success) {
							Log.v(TAG, "success is true");
							suc = true;
						} else {
							Log.v(TAG, "success is false, error occured");
							err = jsonobj.getString("errorMessage");
						}

					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
				}
			}

			// The result is true only when the server answered with "success" set to true. Every
			// other path returns false.
			return suc;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			UtilApp.dismissProgressDialog(pd);
			// Any failure path shows the same generic popup, so the specific text collected in err
			// is not displayed.
			if (!result) {
				// invalid submission
				UtilApp.showPopupMsg(mContext, getString(R.string.err_send_feedback));
			} else {

				// create dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				// Set Message
				builder.setMessage(getString(R.string.feedbacksuccessfullysubmitted));

				// Set Positive Button
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Closes the feedback screen only after the user acknowledges the success
						// message.
						finish();
					}
				});

				// Show Dialog
				builder.show();

			}
		}
	}
}
