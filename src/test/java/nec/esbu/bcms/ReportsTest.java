/*
 * Tests for the hazard report and feedback screens run on Robolectric against a stub server whose
 * ReportApi records each submission. Static helpers write camera-style JPEGs carrying an EXIF
 * orientation, act as the camera by copying such a file to the path behind EXTRA_OUTPUT and
 * answering OK, and read the bitmap an ImageView shows; RequestsTest reuses all three. The Gallery
 * provider, registered under the "media" authority, lets a picked content URI resolve to a file
 * path. Each test drives clicks and dialogs, then checks both what the screen shows and what the
 * server stored.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.ReportApi;

/** Hazard report and feedback, opened from the drawer of a requests screen. */
public class ReportsTest extends AppTest {

    /** A photo as a camera writes it: a JPEG of w x h pixels with an EXIF orientation. */
    static File photo(int w, int h, int orientation) throws Exception {
        // A fresh temporary file per call, so photos from different calls never share a path.
        File f = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(f)) {
            // A blank bitmap compressed at quality 90; only its pixel size matters to the tests.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is added after compression because Bitmap.compress writes no EXIF
        // data; saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    /** The camera writes the photo to the file behind EXTRA_OUTPUT (root "external_files") and answers OK. */
    static void shoot(Activity screen, Intent request, File photo) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("nec.esbu.bcms.provider", output.getAuthority());
        // The content URI path is turned back into a file by dropping the "/external_files/" root
        // and resolving the rest under external storage, so a path of
        // "/external_files/Pictures/a.jpg" maps to Pictures/a.jpg there.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external_files/", ""));
        // REPLACE_EXISTING overwrites any file already at that path instead of failing.
        Files.copy(photo.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data intent, so the screen must read the photo from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
    }

    static Bitmap shown(Activity screen, int id) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The host's gallery: the picked picture's file path under MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a test can set the path after registering the provider; being static, it keeps
         * its last value until a test sets it again.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, projection or selection, answers with one DATA row
            // holding the current path.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens a drawer row from the leave list, which stays open under the started screen. */
    private Activity fromDrawer(int row) throws Exception {
        Activity list = open(ActivityReqLeaveList.class, session());
        // Drawer rows are chosen by position; 3 opens the hazard report and 9 the feedback screen
        // in the tests below.
        shadowOf((ListView) list.findViewById(R.id.lv_drawercontent)).performItemClick(row);
        Intent started = nextStarted(list);
        // The requests list must stay open under the started screen, so leaving the report returns
        // to it.
        assertFalse(list.isFinishing());
        return follow(started);
    }

    private static Spinner locations(Activity hazard) {
        Spinner spinner = hazard.findViewById(R.id.dd_location);
        // Seven entries: a prompt at 0, five server locations at 1 to 5 and Others at 6.
        waitFor(() -> spinner.getAdapter().getCount() == 7);
        return spinner;
    }

    private static void select(Activity hazard, int position) {
        locations(hazard).setSelection(position);
        // Idling the main looper lets the posted selection callback run before the caller checks
        // its effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void submit(Activity hazard, String subject) {
        ((EditText) hazard.findViewById(R.id.et_subject)).setText(subject);
        hazard.findViewById(R.id.tv_submit).performClick();
    }

    @Test
    public void hazardListsTheServersLocationsAndOthersShowsTheFreeTextField() throws Exception {
        Activity hazard = fromDrawer(3);
        assertTrue(hazard instanceof ActivityReportHazard);
        AdapterSpinnerDataLocation entries = (AdapterSpinnerDataLocation) locations(hazard).getAdapter();
        // The prompt and Others entries come from the app's strings, while positions 1 to 5 carry
        // the server's names.
        assertEquals(hazard.getString(R.string.location), entries.mEntries.get(0).typedesc);
        assertEquals("Ang Mo Kio Depot", entries.mEntries.get(1).typedesc);
        assertEquals("Woodlands Temporary Interchange", entries.mEntries.get(5).typedesc);
        assertEquals(hazard.getString(R.string.Others), entries.mEntries.get(6).typedesc);
        View others = hazard.findViewById(R.id.txt_others);
        assertEquals(View.GONE, others.getVisibility());
        // Choosing Others reveals the free-text field; choosing a server location hides it again.
        select(hazard, 6);
        assertEquals(View.VISIBLE, others.getVisibility());
        select(hazard, 2);
        assertEquals(View.GONE, others.getVisibility());
    }

    @Test
    public void hazardRefusesABlankSubjectNoLocationAndOthersWithoutText() throws Exception {
        ActivityReportHazard hazard = open(ActivityReportHazard.class, session());
        locations(hazard);
        // The three refusals in order: a subject of only spaces counts as blank, no location
        // chosen, and Others chosen with empty free text, which shows the same location message.
        String[] expected = {hazard.getString(R.string.desccannotbeblank), hazard.getString(R.string.locationcannotbeblank),
                hazard.getString(R.string.locationcannotbeblank)};
        for (int i = 0; i < 3; i++) {
            // Only the third pass selects Others; the first two leave the prompt entry selected.
            if (i == 2) {
                select(hazard, 6);
            }
            submit(hazard, i == 0 ? "   " : "Loose drain cover at bay 3");
            assertEquals(expected[i], dialogMessage());
            dialog().dismiss();
        }
        // None of the refused attempts reached the server.
        assertTrue(server.api(ReportApi.class).hazards.isEmpty());
        // A seeded location and no photo are enough.
        select(hazard, 2);
        submit(hazard, "Broken kerb");
        assertEquals(hazard.getString(R.string.reporthazardsuccessful), dialogMessage());
        ReportApi.HazardReport stored = server.api(ReportApi.class).hazards.get(0);
        // Position 2 carries location id 12 and its name, which the report sends with it.
        assertEquals(12, stored.locationId);
        assertEquals("Bedok North Depot", stored.location);
        // With no photo taken or picked, the report is stored with no image.
        assertNull(stored.image);
    }

    @Test
    public void hazardPhotoFromGalleryOrCameraIsUprightAndTheReportIsStored() throws Exception {
        installCamera();
        ActivityReportHazard hazard = open(ActivityReportHazard.class, session());
        // The id 7 in the URI plays no part, since Gallery answers every query with the same path.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Registering Gallery under "media", the authority of MediaStore URIs, makes the screen's
        // lookup of the picked URI reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = photo(40, 30, ExifInterface.ORIENTATION_ROTATE_270).getAbsolutePath();
        hazard.findViewById(R.id.tv_hazardpic_gallery).performClick();
        Intent pick = nextStarted(hazard);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(hazard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A 270 degree EXIF rotation turns the 40 x 30 picture into 30 wide by 40 high, so the
        // screen must apply the tag when showing it.
        assertEquals(30, shown(hazard, R.id.iv_hazardpic).getWidth());
        assertEquals(40, shown(hazard, R.id.iv_hazardpic).getHeight());

        hazard.findViewById(R.id.tv_hazardpic).performClick();
        // The camera photo replaces the gallery one; 64 x 48 with a 90 degree tag must show 48
        // wide by 64 high.
        shoot(hazard, nextStarted(hazard), photo(64, 48, ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(48, shown(hazard, R.id.iv_hazardpic).getWidth());
        assertEquals(64, shown(hazard, R.id.iv_hazardpic).getHeight());

        select(hazard, 6);
        ((EditText) hazard.findViewById(R.id.txt_others)).setText("Jurong East bus stop 28009");
        submit(hazard, "Oil spill at the exit");
        assertEquals(hazard.getString(R.string.reporthazardsuccessful), dialogMessage());
        ReportApi.HazardReport stored = server.api(ReportApi.class).hazards.get(0);
        assertEquals("Oil spill at the exit", stored.description);
        // Others sends location id 0 and the free text as the location name.
        assertEquals(0, stored.locationId);
        assertEquals("Jurong East bus stop 28009", stored.location);
        // Decoding the uploaded bytes shows that the camera photo, not the earlier gallery pick,
        // was sent with its rotation already applied.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(stored.image));
        assertEquals(48, image.getWidth());
        assertEquals(64, image.getHeight());
        // The OK button of the success dialog closes the report screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(hazard::isFinishing);
    }

    @Test
    public void hazardCameraWithoutAPicturesFolderShowsTheCameraMessage() throws Exception {
        installCamera();
        ActivityReportHazard hazard = open(ActivityReportHazard.class, session());
        // Pressing the camera button after BusCheckTest.blockPictures shows err_startcamera
        // instead of starting a camera.
        BusCheckTest.blockPictures();
        hazard.findViewById(R.id.tv_hazardpic).performClick();
        assertEquals(hazard.getString(R.string.err_startcamera), dialogMessage());
    }

    @Test
    public void feedbackSendsTheRatingsAfterTheConfirmationWithTheVersion() throws Exception {
        Activity feedback = fromDrawer(9);
        assertTrue(feedback instanceof ActivityReportFeedback);
        feedback.findViewById(R.id.rb_payslip_good).performClick();
        feedback.findViewById(R.id.rb_performance_poor).performClick();
        feedback.findViewById(R.id.rb_messaging_average).performClick();
        ((EditText) feedback.findViewById(R.id.et_desc)).setText("  Please add the roster for next month. ");
        // Submitting first asks for confirmation and sends nothing yet.
        feedback.findViewById(R.id.tv_submit).performClick();
        assertEquals(feedback.getString(R.string.submitfeedbackqn), dialogMessage());
        // The negative button cancels, so the server still holds no feedback.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(server.api(ReportApi.class).feedback.isEmpty());

        feedback.findViewById(R.id.tv_submit).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(feedback.getString(R.string.feedbacksuccessfullysubmitted), dialogMessage());
        ReportApi.Feedback stored = server.api(ReportApi.class).feedback.get(0);
        // Ratings are sent as good 3, average 2 and poor 1 in the order payslip, performance,
        // messaging, with -1 for the two categories left unanswered.
        assertArrayEquals(new int[] {3, 1, 2, -1, -1}, stored.ratings);
        // Remarks are trimmed at both ends before sending.
        assertEquals("Please add the roster for next month.", stored.remarks);
        // The version goes out as a labelled string, not a bare number.
        assertEquals("Version 1.0", stored.version);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(feedback::isFinishing);
    }
}
