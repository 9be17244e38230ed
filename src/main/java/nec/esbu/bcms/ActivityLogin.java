/*
 * Runs the login screen: it starts push-token registration, sets up the language spinner and a
 * hidden UAT/production switch, then logs in through two chained background tasks.
 * DoGetTokenAndLogin posts the typed credentials to the token endpoint. On success it hands the
 * access token to DoLogin, which posts the user name, push token and app version to the login
 * endpoint and opens either the change-password screen or the home screen. The push token reaches
 * mGcmId only through sendRegistrationIdToBackend, from the cached preference or from the Firebase
 * callback, and the token request is not sent while it is still null. Static isLoggedin and the
 * saved credentials let a recreated screen log in again by itself until the logout screen clears
 * the flag.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends Activity implements AdapterView.OnItemSelectedListener{

	public final static String EXTRA_MESSAGE = "message";
	/**
	 * Preference key for the cached push token; PROPERTY_APP_VERSION stores the app version code
	 * it was saved under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private String mRegId;
	private Context mContext;
	private static final String TAG = "ActivityLogin";
	/**
	 * Last user ID that logged in successfully, read in onCreate; DoLogin compares against it and
	 * writes the preference only when the ID changes.
	 */
	private String mLastLoginId;
	
	/**
	 * Push token sent with every login; it stays null until sendRegistrationIdToBackend sets it,
	 * and while null DoGetTokenAndLogin returns the FCM registration error instead of calling the
	 * server.
	 */
	private String mGcmId = null;

	private static int selectedLanguageIndex;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Static so they outlive this activity: set after a successful token request and replayed by
	 * onCreate to log in again without typing.
	 */
	public static boolean isLoggedin = false;
	private static String loginUserName = "", loginPwd = "";
	private static final String SENDER_ID = "000000000000";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mContext = this;

		EditText et_id = (EditText) findViewById(R.id.et_username);
		EditText et_pwd = (EditText) findViewById(R.id.et_password);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLastLoginId = prefs.getString("LASTLOGINID", null);
		
		et_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Pressing Done on the password keyboard hides the keyboard and submits the login.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	UtilApp.hideKeyboard(mContext);
	            	dologin();
	                return true;
	            }
	            return false;
	        }
	    });	   

		// 取得 token 的權限 url
		RefreshTokenAsynTask.tokenUrl = getString(R.string.url_base)+"token";
		
		// Runs before any login so mGcmId can be filled; a fresh registration may finish later
		// through a callback.
		doFCM();
		
		// Show Language
		Spinner sp_language = (Spinner) findViewById(R.id.language_spinner);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.language_array, R.layout.spinner_language );
	    adapter.setDropDownViewResource(R.layout.spinner_language);
	    
	    sp_language.setAdapter(adapter);
	    sp_language.setOnItemSelectedListener(this);
	    
	    // Restoring the saved index selects that language, and onItemSelected then applies its
	    // locale and stores the index again.
	    List<TableLanguageSelection> map = UtilDb.languageGet();
	    if (map.size() > 0) {
	    	sp_language.setSelection(map.get(0).SelectedIndex);
	    }
	    
	    // Check if it's testing
	    List<TableSystemSetting> mlistCoy = UtilDb.GetSystemSetting();
		// Setting1 holds "Prod" for production and any other value means testing; an empty table
		// defaults to production.
		if (mlistCoy.size() > 0) {
		    UtilApp.isProduction = mlistCoy.get(0).Setting1.equals("Prod");
		} else {
			UtilApp.isProduction = true;
		}
			
		final String prodLabel = getString(R.string.bcmsMobileApp);
		final String uatLabel = getString(R.string.bcmsMobileApp) + " UAT";
		
		final CustomTextViewBrandonMedium tvLabel = (CustomTextViewBrandonMedium)findViewById(R.id.tv_bcmsLabel);
		tvLabel.setOnClickListener(new View.OnClickListener() {
			// Starting at 1, the fifth tap finds 5 and opens the chooser; after the reset to 0,
			// the next chooser needs six taps.
			int clickCount = 1;
			@Override
			public void onClick(View v) {
				if (clickCount == 5) {
					// Here we add a Choose Production / Testing
					final String[] items = {"UAT", "Production"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					        // Choice 0 switches to UAT and 1 to production; each updates the
					        // in-memory flag, persists it and relabels the title, and the finally
					        // block closes the dialog even if saving throws.
					        if(which == 0) {
					        	try {
					        		UtilApp.isProduction = false;
					        		UtilDb.SetSetting1("UAT");
					        		tvLabel.setText(uatLabel);
								} catch(Exception e) {
								} finally {
					        		dialog.dismiss();
								}
					        } else if(which == 1) {
					        	try {
					        		UtilApp.isProduction = true;
					        		UtilDb.SetSetting1("Prod");
									tvLabel.setText(prodLabel);
								} catch(Exception e) {
								} finally {
					        		dialog.dismiss();
								}
					        } else {
							    dialog.dismiss();
					        }
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					
					clickCount = 0;
				} else {
					clickCount++;
				}
			}
		});

		UtilApp.setupUI((RelativeLayout) findViewById(R.id.login_parent), mContext);
		
		// Replays the credentials saved by the last successful token request, for example when
		// this screen is created again while still logged in.
		if (isLoggedin)
		{
			new DoGetTokenAndLogin().execute(loginUserName, loginPwd);
		}
	}
	
	// for change language
    private boolean updateResources(Context context, String language) {
        // Changing the default locale and the resource configuration only affects strings loaded
        // afterwards, so each label already on screen is reloaded below.
        Locale locale = new Locale( language );
        Locale.setDefault( locale );
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration( config, resources.getDisplayMetrics() );
        
        CustomTextViewBrandonMedium tvLogin = (CustomTextViewBrandonMedium) findViewById(R.id.tv_login);
        tvLogin.setText(getString(R.string.logincap));
        
        CustomTextViewBrandonMedium tvUid = (CustomTextViewBrandonMedium) findViewById(R.id.tv_userid);
        tvUid.setText(getString(R.string.userid));
        
        CustomTextViewBrandonMedium tvPwd = (CustomTextViewBrandonMedium) findViewById(R.id.tv_password);
        tvPwd.setText(getString(R.string.password));
        
        CustomTextViewBrandonMedium tvLable = (CustomTextViewBrandonMedium) findViewById(R.id.tv_bcmsLabel);
        tvLable.setText(getString(R.string.bcmsMobileApp));
        // The plain label set just above would drop the UAT suffix, so it is added back in testing
        // mode.
        if (!UtilApp.isProduction) {
        	tvLable.setText(getString(R.string.bcmsMobileApp) + " UAT");
        }  
    	
        return true;
    }

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    // Index 0 of language_array maps to English and every other index to Chinese.
	    if (arg2 == 0) {
	    	updateResources( this, "en" );
	    	
	    } else {
	    	updateResources( this, "zh" );
	    }
	    selectedLanguageIndex = arg2;
	    // Save the data now
	    UtilDb.languageSet(selectedLanguageIndex);		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When Play services are missing, this dialog's OK closes the login screen; the root check
		// below still runs and only warns, leaving login available.
		if (!checkPlayServices()) {
			Log.v(TAG, "No valid Google Play Services APK found.");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getString(R.string.nogoogleplayserviceapkfound));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.show();
		}
		RootBeer rootBeer = new RootBeer(this);
		if (rootBeer.isRooted())
		{
			//we found indication of root
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("Device is rooted. Proceed at your own risk.");
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case UtilConst.REQUEST_TYPE_CHG_PASSWORD:
			// After a successful first-login password change, the old password is cleared so the
			// user logs in again with the new one.
			if (resultCode == RESULT_OK) {
				EditText et = (EditText)findViewById(R.id.et_password);
				et.setText("");
				et.requestFocus();
			}
			break;
		}
	}


	// FCM
	private void doFCM() {
		Log.v(TAG, "FCM Start");

		FirebaseApp.initializeApp(mContext);
		
		// An empty result means there is no cached token, or one saved under another app version,
		// so a new token is requested.
		mRegId = getRegistrationId(mContext);
		if (mRegId.isEmpty()) {
			Log.v(TAG, "Reg ID is empty");
			registerInBackgroundFCM();

		} else {
			Log.v(TAG, "REGID not empty ="+mRegId);
			sendRegistrationIdToBackend(mRegId);
		}

	}

	public void doforgotpassword(View v) {
	}

	private void dologin() {
		EditText et_id = (EditText) findViewById(R.id.et_username);
		EditText et_pwd = (EditText) findViewById(R.id.et_password);

		// The user ID is checked as it is sent, trimmed.
		if ("".equals(et_id.getText().toString().trim())) {
			UtilApp.showPopupMsg(mContext, getString(R.string.useridcannotbeblank));
			et_id.requestFocus();
			return;
		}
		// The password is checked as typed, then trimmed before sending, like the user ID.
		if ("".equals(et_pwd.getText().toString())) {
			UtilApp.showPopupMsg(mContext, getString(R.string.pwdcannotbeblank));
			et_pwd.requestFocus();
			return;
		}

		String s_id = et_id.getText().toString().trim();
		String s_pwd = et_pwd.getText().toString().trim();
		//Do Login 先取得 Token，再呼叫 login api
		new DoGetTokenAndLogin().execute(s_id, s_pwd);
	}

	public void dologin(View v) {
		dologin();
	}

	/**
	 * Result shared by both tasks: the token task fills id, name and token, and the login task
	 * fills those again plus gender and isfirstlogin; errormsg carries any failure text.
	 */
	class LoginResult {
		public boolean success;
		public String errormsg;
		public String token;

		public boolean isfirstlogin;
		public String id;
		public String name;
		public String gender;

		public LoginResult() {
			success = false;
		}
	}
	
	// 取得 Token 與呼叫 login api
	class DoGetTokenAndLogin extends AsyncTask<String, Void, LoginResult> {
		ProgressDialog pd;
		String uid;
		String pwd;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null,getString(R.string.plswait));
		}

		@Override
		protected LoginResult doInBackground(String... params) {
			LoginResult res = new LoginResult();

			// Kept in fields so onPostExecute can save them as the credentials to replay.
			uid = params[0];
			pwd = params[1];
			
			if (mGcmId == null) {
				res.errormsg = getString(R.string.err_failtoregisterfcm);
			} else {
				// Form fields for an OAuth password grant.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", uid));	
				nameValuePairs.add(new BasicNameValuePair("password", pwd));
				nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));

				// 呼叫取得 Token 的 API 工具
				String jsonres = UtilApp.doHttpPost(
						getString(R.string.url_base) + getString(R.string.url_get_token), nameValuePairs, null);

				// A null response means the HTTP helper failed; its error text in UtilApp.err is
				// read as JSON for errorMessage, and if that text is not JSON the parser's message
				// is shown instead.
				if (jsonres == null) {
					Log.v(TAG, "get return null");

					try {
						JSONObject jo = new JSONObject(UtilApp.err);
						res.errormsg = jo.getString("errorMessage");
					} catch (JSONException e) {
						res.errormsg = e.getMessage();
						e.printStackTrace();
					}
				} else {
					Log.v(TAG, "get return non null");
					
					// Only status 200 counts as success; any other response is read for
					// error_description.
					if( UtilApp.retcode==200 ){
						try {
							JSONObject jo = new JSONObject(jsonres);
								
							res.id = jo.getString("userName");
							// userName serves as the display name until DoLogin returns
							// PersonnelName.
							res.name = res.id;
							res.token = jo.getString("access_token");
							res.success = true;

							// 儲存 refresh_token
							RefreshTokenAsynTask.RefreshToken =jo.getString("refresh_token");
							
						} catch (JSONException e) {
							res.errormsg = e.getMessage();
							e.printStackTrace();
						}
							
					}else{
						
						try {
							JSONObject jo = new JSONObject(jsonres);
							res.errormsg = jo.getString("error_description"); 
						} catch (JSONException e) {
							res.errormsg = e.getMessage();
							e.printStackTrace();
						}						
					}
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(LoginResult res) {
			UtilApp.dismissProgressDialog(pd);
			
			// Credentials are saved for replay before the login call, so they stay set even if
			// DoLogin then fails.
			if (res.success) {
				// 成功取得 Token, 呼叫 Login
				isLoggedin = true;
				loginUserName = uid;
				loginPwd = pwd;
				
				// The login call authenticates with the access token just received.
				new DoLogin().execute(uid, res.token);
				
			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_gettingtoken_failed)+" - "+ res.errormsg);
			}			
		}
	}

	// 執行 login
	class DoLogin extends AsyncTask<String, Void, LoginResult> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = UtilApp.showProgressDialog(mContext, null,getString(R.string.plswait));
		}

		@Override
		protected LoginResult doInBackground(String... params) {
			LoginResult res = new LoginResult();
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", params[0]));
			nameValuePairs.add(new BasicNameValuePair("gcmid", mGcmId));
			nameValuePairs.add(new BasicNameValuePair("AppVersion", getString(R.string.app_version)));
			nameValuePairs.add(new BasicNameValuePair("AppType", "Android"));   
			
			// 呼叫的 username 為登入帳號, token 為剛取得的帳號權限
			String jsonres = UtilApp.doHttpPost(
					getString(R.string.url_base) + getString(R.string.url_login), nameValuePairs, params[1]);

			if (jsonres == null) {
				Log.v(TAG, "get return null");

				try {
					JSONObject jo = new JSONObject(UtilApp.err);
					res.errormsg = jo.getString("errorMessage");
				} catch (JSONException e) {
					res.errormsg = e.getMessage();
					e.printStackTrace();
				}
			} else {
				Log.v(TAG, "get return non null");

				try {
					JSONObject jo = new JSONObject(jsonres);
					// The response carries a success flag, then either a data array of user rows
					// or an errorMessage.
					if (jo.getBoolean("success")) {
						Log.v(TAG, "success is true");

						if (!jo.isNull("data")) {
							Log.v(TAG, "data is not null");
							JSONArray jdata = jo.getJSONArray("data");

							// Each row overwrites the result, so with several rows the last one
							// wins; an empty array leaves success false.
							for (int i = 0; i < jdata.length(); i++) {
								JSONObject j = jdata.getJSONObject(i);

								res.id = j.getString("BusCaptainID");
								res.name = j.getString("PersonnelName");
								res.token = params[1];
								// IsFirstTimeLogin 0 means false and any other value means true.
								res.isfirstlogin = j.getInt("IsFirstTimeLogin") == 0 ? false : true;
								res.success = true;
								// Gender becomes "" when the key is missing or holds the text
								// "null", so the trim in onPostExecute always has a string.
								res.gender = j.has("Gender")?j.getString("Gender").equals("null")?"":j.getString("Gender"):"";
							}
						} else {
							Log.v(TAG, "data is null");

							// An empty or missing message falls through to the generic
							// no-information message below.
							if (!"".equals(jo.getString("errorMessage")))
								res.errormsg = jo.getString("errorMessage");

							if (res.errormsg == null || "".equals(res.errormsg)) {
								res.errormsg = getString(R.string.err_noinforeturned);
							}

						}
					} else { // No success flag
						Log.v(TAG, "success is false, error occured");

						res.errormsg = jo.getString("errorMessage");
					}
				} catch (JSONException e) {
					res.errormsg = e.getMessage();
					e.printStackTrace();
				}
			}

			return res;
		}

		@Override
		protected void onPostExecute(LoginResult res) {
			UtilApp.dismissProgressDialog(pd);

			if (res.success) {
				SharedPreferences prefs = getSharedPreferences(
				    "BCMS", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Stored in the BCMS preference file, apart from the default preferences that hold
				// LASTLOGINID and the push token.
				editor.putString("GENDER", res.gender.trim());
	    	    editor.commit();
				// Uses the typed ID saved by the token task, not the BusCaptainID returned by the
				// server.
				String login_id = loginUserName;
				if (!login_id.equals(mLastLoginId)) {
					SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(mContext);
		    	    SharedPreferences.Editor editor2 = prefs2.edit();
		    	    editor2.putString("LASTLOGINID", login_id);
		    	    editor2.commit();
				}

				// 登入成功
				if (res.isfirstlogin) {
					// 是否要改密碼?
					Intent i = new Intent(mContext, ActivityChgPassword.class);

					i.putExtra("PASSALONG", getString(R.string.passalong));
					i.putExtra("USERID", res.id);
					i.putExtra("USERNAME", res.name);
					i.putExtra("TOKEN", res.token);
					i.putExtra("FLAG", true);

					// Started for a result and without finishing, so onActivityResult can clear
					// the password field when the change succeeds.
					startActivityForResult(i, UtilConst.REQUEST_TYPE_CHG_PASSWORD);
				} else {
					// 不用改密碼，直接到主頁
					Intent i = new Intent(mContext, ActivityHome.class);
					i.putExtra("PASSALONG", getString(R.string.passalong));
					i.putExtra("USERID", res.id);
					i.putExtra("USERNAME", res.name);
					i.putExtra("TOKEN", res.token);
					startActivity(i);
					overridePendingTransition(0, 0);
					// Finishing removes the login screen from the back stack;
					// overridePendingTransition(0, 0) skips the switch animation.
					finish();
				}

			} else {
				UtilApp.showPopupMsg(mContext, getString(R.string.err_login_failed)+" - "+res.errormsg);
			}
		}
	}

	private boolean checkPlayServices() {
		Log.v(TAG, "checkPlayServices start");
		// Recoverable errors show the Play services fix-up dialog; either way, a false result
		// makes onResume show its closing dialog.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "checkPlayServices: This device is not supported.");
			}
			
			Log.v(TAG, "checkPlayServices: Connection result failed");
			
			return false;
		}
		Log.v(TAG, "checkPlayServices end");
		return true;
	}

	private String getRegistrationId(Context context) {
		Log.v(TAG, "getRegistrationId start");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		Log.v(TAG, "getRegistrationId end");
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			// The version code ties the cached push token to the build that fetched it; a missing
			// package is turned into an unchecked exception.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackgroundFCM() {
		// The Firebase request is itself asynchronous: doInBackground only starts it, msg reports
		// only exceptions thrown while starting it, and the token arrives later in onComplete.
		new AsyncTask<Void, Void, String> () {
			@Override
			protected String doInBackground(Void... params) {
				Log.v(TAG, "registerInBackground:doInBackground start");
				String msg = "";
				try {
					// FCM start
					FirebaseInstanceId.getInstance().getInstanceId()
							.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
								@Override
								public void onComplete(Task<InstanceIdResult> task) {
									// On failure mGcmId stays null, so every login attempt reports
									// the FCM registration error until a later launch registers.
									if (!task.isSuccessful()) {
										Log.w(TAG, "getInstanceId failed", task.getException());
										return;
									}
									else {
										// Get new Instance ID token
										mRegId = task.getResult().getToken();
										Log.v(TAG, "Device registered, registration ID=" + mRegId);
										// Cached with the current version code so the next launch
										// can reuse it and skip registration.
										storeRegistrationId(mContext, mRegId);
										sendRegistrationIdToBackend(mRegId);
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					msg = "Error :" + e.getMessage();
					Log.v(TAG, "error " + e.getMessage());
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private void sendRegistrationIdToBackend(String regId) {
		Log.v(TAG, "sendRegistrationIdToBackend "+regId);
		// This is the only place that sets mGcmId, and the token is kept only in memory here.
		mGcmId = regId;
	}

}
