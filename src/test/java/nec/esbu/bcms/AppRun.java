package nec.esbu.bcms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric (its host here) from the launcher on, against the server
 * stand-in that is already running (see README), and saves each screen it passes as a PNG in
 * target/screens/. Sign-in: -Dlogin=… -Dpassword=… (defaults: a seeded captain).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        save(screen, "1-splash");
        screen = next(screen);
        if (screen instanceof ActivityInfoDisclaimer) {
            ((CheckBox) screen.findViewById(R.id.cb_iagree)).setChecked(true);
            save(screen, "2-disclaimer");
            ((ActivityInfoDisclaimer) screen).proceedtologin(null);
            screen = next(screen);
        }
        ((EditText) screen.findViewById(R.id.et_username)).setText(System.getProperty("login", "captain1"));
        ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", "Passw0rd1"));
        save(screen, "3-login");
        ((ActivityLogin) screen).dologin(null);
        screen = next(screen);
        settle(3000);
        save(screen, "4-" + screen.getClass().getSimpleName());
    }

    private static Activity next(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Intent started;
        while ((started = shadowOf(from).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no next screen after " + from.getClass().getSimpleName());
            }
            settle(20);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static void save(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screens/" + name + ".png");
    }
}
