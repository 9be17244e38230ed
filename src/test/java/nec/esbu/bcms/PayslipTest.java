/*
 * Drives the payslip list and the opening of a payslip against the test server. list waits until
 * every row is both loaded and laid out, because the tests reach rows through getChildAt. Opening
 * a payslip needs mounted external storage: mountStorage lays out a temporary storage root, and
 * before it the tap only shows an error. The opened payslip is a PDF in the app's own payslip
 * folder that the viewer reads through the FileProvider, and handing the viewer's result back
 * deletes it.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Payslips: the list of the last three months, the password-protected payslip, a record without file. */
public class PayslipTest extends AppTest {

    private ListView list(ActivityPayslipList screen) {
        ListView lv = screen.findViewById(R.id.lv_content);
        // getChildAt returns only laid-out rows, so the wait also needs the child count to match
        // the adapter.
        waitFor(() -> lv.getAdapter().getCount() > 0 && lv.getChildCount() == lv.getAdapter().getCount());
        return lv;
    }

    /** The device's shared storage, as a phone lays it out: DCIM below the storage root. */
    private static void mountStorage() {
        // One temporary folder serves as both the storage root and the public directory, so DCIM
        // lies right under it, and the state is then set to mounted.
        java.nio.file.Path root = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The month back months before now, in English: month(0) is the current month and month(1) the
     * one before.
     */
    private static String month(int back) {
        return YearMonth.now().minusMonths(back).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    @Test
    public void listShowsTheLastThreeMonthsAndAPayslipOpensInThePdfViewer() throws Exception {
        ActivityPayslipList screen = open(ActivityPayslipList.class, session());
        ListView lv = list(screen);
        assertEquals(3, lv.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Row i shows the month i months back, newest first.
            assertEquals(month(i), ((TextView) lv.getChildAt(i).findViewById(R.id.tv_field_1)).getText().toString());
        }

        // Without external storage the payslip can't be saved.
        View view = lv.getChildAt(1).findViewById(R.id.iv_field_3);
        // Storage is not mounted yet, so the tap shows extstoragereq and opens nothing.
        view.performClick();
        assertEquals(screen.getString(R.string.extstoragereq), dialogMessage());
        dialog().dismiss();

        // Storage is mounted with the screen already open; the same row's next tap checks again
        // and goes ahead.
        mountStorage();
        view.performClick();
        Intent viewer = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The payslip lies in the app's own folder, not in the phone's shared storage.
        File dir = new File(screen.getExternalFilesDir(null), "payslip");
        File pdf = new File(dir, "Payslip.pdf");
        assertEquals("nec.esbu.bcms.provider", viewer.getData().getAuthority());
        assertTrue(viewer.getData().toString().endsWith("/payslip/Payslip.pdf"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "payslip").exists());
        // The app's FileProvider serves that file under the viewer's address.
        try (Cursor served = screen.getContentResolver().query(viewer.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals("Payslip.pdf", served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Equal sizes tie the served file to the extracted one.
            assertEquals(pdf.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // The text holds the captain's name, personnel number and the previous month, matching row
        // 1, the row tapped.
        assertTrue(text.contains("Name: Tan Ah Kow"));
        assertTrue(text.contains("Personnel number: 10001"));
        assertTrue(text.contains("Period: " + month(1)));
        assertFalse(new File(dir, "1.zip").exists());

        // The captain closes the viewer: the extracted payslip is deleted.
        shadowOf(screen).receiveResult(viewer, Activity.RESULT_OK, null);
        assertFalse(pdf.exists());
    }

    @Test
    public void aRecordWithoutFileShowsAnErrorMessage() throws Exception {
        mountStorage();
        ActivityPayslipList screen = open(ActivityPayslipList.class, session());
        // Row 0 is a record without a file: the tap shows err_noinforeturned and starts no viewer.
        list(screen).getChildAt(0).findViewById(R.id.iv_field_3).performClick();
        assertEquals(screen.getString(R.string.err_noinforeturned), dialogMessage());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
