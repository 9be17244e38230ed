/*
 * Trades a stored refresh token for a new access and refresh token pair on a background thread.
 * State lives in three static fields shared with the rest of the app: a caller sets tokenUrl and
 * RefreshToken, then runs the task, and afterwards reads AccessToken and RefreshToken. The POST
 * goes through UtilApp.doHttpPostInternal, whose result together with UtilApp.retcode and
 * UtilApp.err decides the branch. Only a 200 reply updates the tokens; every other outcome leaves
 * them unchanged and is swallowed, so a caller cannot tell from the task itself whether the
 * refresh worked.
 */
package nec.esbu.bcms;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: parameters arrive as Object[] and are ignored; all input comes from the static
 * fields.
 */
public class RefreshTokenAsynTask extends AsyncTask {
    /**
     * All three fields are static, so every instance and caller shares one copy; two tasks running
     * at once both read and write the same values.
     */
    public static String tokenUrl = "";
    public static String RefreshToken = "";
    public static String AccessToken = "";

    @Override
    protected Void doInBackground(Object[] params) {
        try {

            ArrayList<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
            // Form fields for a refresh_token grant: the current refresh token plus the grant
            // type.
            nameValuePairs1.add(new BasicNameValuePair("refresh_token",RefreshToken));
            nameValuePairs1.add(new BasicNameValuePair("grant_type","refresh_token"));
                // The refresh token is passed again as the third argument as well as in the form
                // body.
                String strJson = UtilApp.doHttpPostInternal(tokenUrl,nameValuePairs1,RefreshToken);
            // A null reply is taken as failure, with the server's error text expected in
            // UtilApp.err.
            if (strJson==null) {
                Log.v("refresh_token","get return null");
                try {
                    JSONObject jsonObject = new JSONObject(UtilApp.err);
                    String error_message= jsonObject.getString("errorMessage");
                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();

                }
            } else {
                Log.v("refresh_token","get return non null");
                // Tokens are read only when the status is 200; any other status goes to the else
                // branch.
                if (UtilApp.retcode==200) {
                    try {
                        //here read access and refresh token to be used later
                        JSONObject jsonObject = new JSONObject(strJson);
                        // If the reply has access_token but no refresh_token, AccessToken is
                        // already overwritten when the second getString throws, so the old refresh
                        // token stays alongside the new access token.
                        AccessToken= jsonObject.getString("access_token");
                        RefreshToken= jsonObject.getString("refresh_token");

                    } catch (JSONException e) {
                        e.getMessage();
                        e.printStackTrace();

                    }
                }
                else {
                    // A non-200 reply is parsed for an error_description; a body that is not JSON
                    // or lacks that key lands in the catch below.
                    try {
                        JSONObject jsonObject = new JSONObject(strJson);
                        String error_message= jsonObject.getString("error_description");

                    } catch (JSONException e) {
                        e.getMessage();
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            //if exception, dont do anything.
        }
        // Raw AsyncTask needs a return value; nothing is passed on to onPostExecute.
        return null;
    }
}
