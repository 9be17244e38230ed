package nec.esbu.bcms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Server;

/** Base of the tests: a fresh server stand-in on the app's port for each test, and helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Server server;

    @Before
    public void startServer() throws Exception {
        // On a device the public folders (Download, DCIM, Pictures) lie below the external storage
        // root that the FileProvider's external-path names; Robolectric puts them elsewhere.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps the roots it read in a static cache: each test has new folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Another test run on this machine may hold the port for a moment: wait for it.
        for (int tries = 0; ; tries++) {
            try {
                server = Server.start(Server.DEFAULT_PORT);
                return;
            } catch (java.net.BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The host's camera app, so that the screens' resolveActivity checks find one. */
    protected static void installCamera() {
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the newest dialog, once one shows. */
    protected static String dialogMessage() {
        return String.valueOf(((TextView) dialog().findViewById(android.R.id.message)).getText());
    }

    /** The newest alert (not a progress dialog), once one shows and no call is running. */
    protected static AlertDialog dialog() {
        waitFor(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next screen an activity started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in through the app's own calls, as the login screen does, and gives the session extras. */
    protected static Intent session(String login, String password) throws Exception {
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("username", login));
        form.add(new BasicNameValuePair("password", password));
        form.add(new BasicNameValuePair("grant_type", "password"));
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        JSONObject token = new JSONObject(UtilApp.doHttpPost(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_get_token), form, null));
        RefreshTokenAsynTask.tokenUrl = ctx.getString(R.string.url_base) + "token";
        RefreshTokenAsynTask.RefreshToken = token.getString("refresh_token");
        form.clear();
        form.add(new BasicNameValuePair("username", login));
        form.add(new BasicNameValuePair("gcmid", "test"));
        JSONObject user = new JSONObject(UtilApp.doHttpPost(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_login), form, token.getString("access_token")))
                .getJSONArray("data").getJSONObject(0);
        Intent intent = new Intent();
        intent.putExtra("PASSALONG", ctx.getString(R.string.passalong));
        intent.putExtra("USERID", user.getString("BusCaptainID"));
        intent.putExtra("USERNAME", user.getString("PersonnelName"));
        intent.putExtra("TOKEN", token.getString("access_token"));
        return intent;
    }

    /** The first seeded captain's session. */
    protected static Intent session() throws Exception {
        return session("captain1", "Passw0rd1");
    }

    /** Starts a screen with the given extras, as the app starts it. */
    protected static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    /** Starts the screen that an activity asked for, as the system would. */
    protected static Activity follow(Intent started) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }
}
