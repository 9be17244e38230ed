/*
 * Shows a splash screen while a background task asks the server for the current app version, then
 * decides where to go next. CheckVersion posts to the version URL off the main thread and hands
 * its result to onPostExecute on the main thread: a version string, or null with the reason kept
 * in err. A matching version goes straight to startApp. A different version shows a notice whose
 * OK button also calls startApp, and a failed lookup shows an error whose OK button closes the
 * activity. startApp reads a first-use flag from the default shared preferences to pick the
 * disclaimer or login screen, then finishes the splash.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends Activity {

    final Handler handler = new Handler();
    final Runnable startAppRunnable = new Runnable() {
        @Override
        public void run() {
            startApp();
        }
    };
    private static final String TAG = "ActivitySplash";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Kept so the inner task and the dialog listeners can build intents and dialogs and read
        // preferences against this activity.
        mContext = this;

        // The lookup runs once per onCreate, and no navigation happens until its result arrives.
        new CheckVersion().execute();
    }

    private void startApp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The flag defaults to true, so a missing key counts as first use; this class only reads
        // it and never writes it.
        boolean firstuse = prefs.getBoolean("PREF_PARAM_FIRSTUSE", true);
        if(firstuse)
        {
            // First use: show the disclaimer screen
            Intent newIntent = new Intent(mContext, ActivityInfoDisclaimer.class);
            startActivity(newIntent);
            // Zero enter and exit animations make the switch instant, and finish removes the
            // splash so Back does not return to it.
            overridePendingTransition(0, 0);
            finish();
        }
        else
        {
            Intent newIntent = new Intent(mContext, ActivityLogin.class);
            startActivity(newIntent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    class CheckVersion extends AsyncTask<Void, Void, String>
    {
        /**
         * Set only on the failure paths in doInBackground and read later in onPostExecute.
         */
        String err = null;
        ProgressDialog pd;

        @Override
        protected void onPreExecute()
        {
            // Shown on the main thread before doInBackground starts, and dismissed first thing in
            // onPostExecute.
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String url = getString(R.string.url_base) + getString(R.string.url_getversion);
            String stringData = null;
            // No parameters are sent. A null reply is treated as failure, and the error detail is
            // then parsed as JSON from UtilApp.err.
            String jsonStr = UtilApp.doHttpPost(url, null, null);

            if(jsonStr == null)
            {
                Log.v(TAG, "get return null");
                try
                {
                    JSONObject tempJson = new JSONObject(UtilApp.err);
                    err = tempJson.getString("errorMessage");
                } catch (JSONException e)
                {
                    // If UtilApp.err is not valid JSON, the parser's own message becomes the error
                    // text instead.
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }
            else
            {
                Log.v(TAG, "get return non null");
                try
                {
                    JSONObject tempJson = new JSONObject(jsonStr);

                    // getBoolean throws when the success key is missing, which lands in the catch
                    // below and leaves stringData null.
                    if(tempJson.getBoolean("success"))
                    {
                        Log.v(TAG, "success is true");
                        stringData = tempJson.getString("version");

                    }
                    else
                    {
                        Log.v(TAG, "success is false, error occured");
                        err = tempJson.getString("errorMessage");
                    }

                } catch (JSONException e)
                {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }
            // Null on every failure path; only a reply with success true and a version key returns
            // non-null.
            return stringData;
        }



        @Override
        protected void onPostExecute(String version)
        {
            UtilApp.dismissProgressDialog(pd);
            if(version == null)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                // Not cancelable, so OK is the only way out, and it finishes the activity without
                // opening another screen.
                dialog.setCancelable(false);
                // For example, a reply with success false and errorMessage X shows the
                // err_gettingversion text followed by ':X'.
                String msg = getString(R.string.err_gettingversion) + ":" + err;
                dialog.setMessage(msg);
                dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
                dialog.show();
            }
            else if(version.equals(getString(R.string.app_version)))
            {
                // The check is an exact match against the app_version resource string, so any
                // other value, older or newer, falls to the notice below.
                startApp();
            }
            else
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                dialog.setMessage(getString(R.string.newversionavailable));
                // The notice does not stop the user: OK continues into the app just as a matching
                // version does.
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startApp();
                    }
                });
                dialog.show();
            }

        }
    }
}
