/*
 * Runs a single HTTPS GET on a background thread with certificate pinning and logs whether it
 * succeeded. The OkHttp client only completes the TLS handshake if the server's certificate chain
 * matches one of the three pinned hashes for that host. The response is closed straight away and
 * nothing is returned, so the outcome is visible only in the log.
 */
package nec.esbu.bcms;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Must be started with execute(); doInBackground runs off the main thread, which is why the
 * blocking call below is allowed.
 */
class NetworkTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {

        Log.e("Testing", "Fired from bg");
        // The three pins apply to the same host; a match on any one of them is enough. If none
        // matches, the call fails with an exception.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("www.transitapp.example", "sha256/sfmC3ck5dhZXetJIczx7GfkLEBOxTX4izmQfCZwebR8=")
                .add("www.transitapp.example", "sha256/980Ionqp3wkYtN9SZVgMzuWQzJta1nfxNPwTem1X0uc=")
                .add("www.transitapp.example", "sha256/du6FkDdMcVQ3u8prumAo6t3i3G27uMP2EOhR8R0at/U=")
                .build();

        // A new client is built on each run, so no connection pool or cache is shared with other
        // requests.
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();

        Request request = new Request.Builder()
                .url("https://www.transitapp.example/bcms.webapp/")
                .build();

        try {
            // execute() blocks until headers arrive; closing the response releases the connection
            // even though the body is never read.
            client.newCall(request).execute().close();
            Log.e("Testing", "req sent");
        } catch (Exception e) {
            // Any failure, including a pin mismatch, a timeout or no network, ends up here and is
            // only logged.
            Log.e("Testing", "error: " + e.getMessage());
        }

        Log.e("Testing", "Completed");
        // AsyncTask<Void, Void, Void> requires returning a Void, so null is the only value
        // possible.
        return null;
    }
}
