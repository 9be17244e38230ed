/*
 * Lets a signed-in user change their password. onCreate finishes at once unless the PASSALONG
 * extra matches the app's pass-along string; otherwise it copies the token, user id and name into
 * a DataPassAlong. The submit click checks the three fields and then starts ChgPwd. ChgPwd posts
 * the form with the token, and on HTTP 200 makes a second JSON call to set a password-change flag.
 * onPostExecute then shows either an error popup or a confirmation dialog whose OK button returns
 * RESULT_OK to the caller.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChgPassword extends Activity {
	private static final String TAG = "ActivityChgPassword";
	
	private Context mContext;
	/**
	 * Carries the pass-along code, token, user id and user name; the token authorises both server
	 * calls.
	 */
	private DataPassAlong mPa;
	/**
	 * Read from the FLAG extra, defaulting to false; when true, init reveals the tv_info text.
	 */
	private boolean mFirstLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chgpassword);
		mContext = this;
		
		Intent i = getIntent();
		String passalongCode = i.getStringExtra("PASSALONG");
		// Gate against callers that lack the pass-along code; the return keeps init from running
		// on a finishing activity.
		if (!passalongCode.equals(getString(R.string.passalong))){
			finish();
			return;
		}
		
		mPa = new DataPassAlong();
		mPa.code = passalongCode;
		mPa.token = i.getStringExtra("TOKEN");
		mPa.userid=i.getStringExtra("USERID");
		mPa.username=i.getStringExtra("USERNAME");
		mFirstLogin=i.getBooleanExtra("FLAG", false);
		
		init();
	}

	private void init() {
		if (mFirstLogin)
			((TextView)findViewById(R.id.tv_info)).setVisibility(View.VISIBLE);
		
		TextView tvSubmit = (TextView)findViewById(R.id.tv_submit);
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText etCP = (EditText)findViewById(R.id.et_pwd_current);
				final EditText etNP = (EditText)findViewById(R.id.et_pwd_new);
				final EditText etNPC = (EditText)findViewById(R.id.et_pwd_new_confirm);
				
				// Values are trimmed, so a field holding only spaces counts as blank. The checks
				// run in order, so only the first failing field gets a message and focus.
				String currentpass = etCP.getText().toString().trim();
				String newpass = etNP.getText().toString().trim();
				String newpassconf = etNPC.getText().toString().trim();
				if ("".equals(currentpass)){
					UtilApp.showPopupMsg(mContext, getString(R.string.pwdcurrcannotbeblank));
					etCP.requestFocus();
				}else if("".equals(newpass)){
					UtilApp.showPopupMsg(mContext, getString(R.string.pwdnewcannotbeblank));
					etNP.requestFocus();
				}else if ("".equals(newpassconf)){
					UtilApp.showPopupMsg(mContext, getString(R.string.pwdnewconfcannotbeblank));
					etNPC.requestFocus();
				}else{
					//check if new == new conf
					if (!newpass.equals(newpassconf)){
						UtilApp.showPopupMsg(mContext, getString(R.string.newpwdnconfdoesnotmatch));
						etNP.requestFocus();
					}else{
						// Parameter order matters: doInBackground reads current, new and confirm
						// as params[0..2] and the token as params[3].
						new ChgPwd().execute(currentpass, newpass, newpassconf, mPa.token);
					}
				}
			}
		});
	}

	/**
	 * err is written on the background thread and read in onPostExecute, and onPostExecute shows
	 * it only when the result is false.
	 */
	class ChgPwd extends AsyncTask<String, Void, Boolean>{
		ProgressDialog pd;
		String err = null;
		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean r_b = false;
			List<NameValuePair> reqObj = new ArrayList<NameValuePair>();
			reqObj.add(new BasicNameValuePair("oldpassword", params[0]));
			reqObj.add(new BasicNameValuePair("newpassword", params[1]));
			reqObj.add(new BasicNameValuePair("confirmpassword", params[2]));
			String resMsgList = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_password_change),
					reqObj, params[3]);
			// With no response body, the error text comes from the errorMessage key of the JSON
			// held in the static UtilApp.err; if that JSON parse fails, the exception message
			// becomes err.
			if (resMsgList == null){
				Log.v(TAG, "get return null");
				try {
					err = new JSONObject(UtilApp.err).getString("errorMessage");
				} catch (JSONException je) {
					err = je.getMessage();
					je.printStackTrace();
				}
			}else{
				Log.v(TAG, "get return non null");
				// Only status 200 counts as success. For example, a 400 response goes to the else
				// branch and reports its ModelState text.
				if (UtilApp.retcode == 200){
					Log.v(TAG, "return code = 200");
					Log.v(TAG, "setting password change flag");
					
					// Create JSON Object here
					JSONObject primparam = new JSONObject();
					try {
						// Marks the password as changed for this user id with flagvalue 1, sent as
						// a raw JSON body rather than form pairs.
						primparam.put("buscaptainid", mPa.userid);
						primparam.put("flagvalue", 1);
					} catch(JSONException je){
						je.printStackTrace();
					}
					String resMsgList2 = UtilApp.doHttpPostJsonInput(
							getString(R.string.url_base) + getString(R.string.url_chg_password_change_flag),
							primparam.toString(), 
							mPa.token);
					// The flag call's outcome is only logged and never changes r_b or err.
					if (resMsgList2 == null){
						Log.v(TAG, "get return null");
						try {
							Log.v(TAG, new JSONObject(UtilApp.err).getString("errorMessage"));
						} catch (JSONException je) {
							je.printStackTrace();
						}
					}else{
						Log.v(TAG, "get return non null");
						try {
							JSONObject jObj = new JSONObject(resMsgList2);
							boolean isSuccess = jObj.getBoolean("success");
							if (isSuccess){
								Log.v(TAG, "success is true");
							}else{
								Log.v(TAG, "success is false, error occured");
								Log.v(TAG, jObj.getString("errorMessage"));
							}
						} catch (JSONException je) {
							je.printStackTrace();
						}
					}
					// True once the password call returned 200, even if the flag call failed.
					r_b = true;
				}else{
					Log.v(TAG, "return code != 200");
					try{
						// On a non-200 response the body is parsed as JSON, and its ModelState
						// value becomes the error text.
						JSONObject jObj = new JSONObject(resMsgList);
						err = jObj.getString("ModelState");
					}catch(JSONException je){
						err = je.getMessage();
						je.printStackTrace();
					}
				}
			}
			return r_b;
		}
		
		@Override
		protected void onPostExecute(Boolean result){			
			UtilApp.dismissProgressDialog(pd);
			
			// The error popup appends err to the generic failure message, separated by a colon.
			if (result == false){
				UtilApp.showPopupMsg(mContext, getString(R.string.err_chgpwd) + ": " + err);
			}else{
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
		        dlgAlert.setMessage(getString(R.string.pwdchged));
		        dlgAlert.setPositiveButton(getString(R.string.ok), 
		    		new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	Intent in = new Intent();
			            	// Returns RESULT_OK with an empty intent, so the caller knows the
			            	// change succeeded, then closes this screen.
			            	setResult(RESULT_OK, in);
			            	finish();
			        	}
		            });
		        dlgAlert.show();
		        
			}
		}
	}
}
