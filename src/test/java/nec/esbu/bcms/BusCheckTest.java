package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.BusCheckApi;

/** Bus check: landing, first parade (declaration, reminder, tips, three checklists) and last parade. */
public class BusCheckTest extends AppTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BCMS", 0);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The popup's message once it shows; the popup is then closed. */
    private static String popup() {
        AlertDialog d = dialog();
        String message = dialogMessage();
        d.dismiss();
        return message;
    }

    /** Row i of a list, laid out as on a tall screen so that every row exists. */
    private static View row(Activity screen, int i) {
        ListView lv = screen.findViewById(R.id.lv_content);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 6000);
        return lv.getChildAt(i);
    }

    private static int rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.lv_content)).getAdapter().getCount();
    }

    private static boolean ticked(Activity screen, int i) {
        return ((CheckBox) row(screen, i).findViewById(R.id.checkbox)).isChecked();
    }

    /** Types a plate and picks the spinner entry at a position, as on the entry screens. */
    private static void enter(Activity screen, String plate, int position) {
        click(screen, R.id.iv_edit);
        ((EditText) screen.findViewById(R.id.et_busplateno)).setText(plate);
        ((Spinner) screen.findViewById(R.id.sp_selectdepot)).setSelection(position);
        waitFor(() -> true);
    }

    private static Activity next(Activity screen, Class<?> expected) throws Exception {
        Intent intent = nextStarted(screen);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return follow(intent);
    }

    private List<JSONObject> records() {
        return server.api(BusCheckApi.class).records;
    }

    @Test
    public void landingClearsTheLastCheckAndOffersTheFourTasks() throws Exception {
        prefs().edit().putString("BUS PLATE NUMBER", "SBS3001K").putInt("LOCATION ID", 2)
                .putString("TRIP NO", "7").putString("BUS EXIT 1", "x").commit();
        ActivityBusCheckLanding landing = open(ActivityBusCheckLanding.class, session());
        assertFalse(prefs().contains("BUS PLATE NUMBER"));
        assertFalse(prefs().contains("LOCATION ID"));
        assertFalse(prefs().contains("TRIP NO"));
        assertFalse(prefs().contains("BUS EXIT 1"));
        int[] ids = {R.id.tv_fpt, R.id.tv_lpt, R.id.tv_eot, R.id.tv_history};
        Class<?>[] screens = {ActivityBusCheckFPTBCDeclaration.class, ActivityBusCheckLPT.class,
                ActivityBusCheckEOT.class, ActivityBusCheckHistory.class};
        for (int i = 0; i < ids.length; i++) {
            click(landing, ids[i]);
            Intent next = nextStarted(landing);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("10001", next.getStringExtra("USERID"));
        }
    }

    @Test
    public void declarationDefaultsToYesAndARefusalIsShown() throws Exception {
        Activity declaration = open(ActivityBusCheckFPTBCDeclaration.class, session());
        waitFor(() -> rows(declaration) == 5);
        assertEquals("I am fit to drive and have had enough rest before this duty.",
                ((TextView) row(declaration, 0).findViewById(R.id.tv_desc)).getText().toString());
        for (int i = 0; i < 5; i++) {
            assertTrue(((RadioButton) row(declaration, i).findViewById(R.id.rb_yes)).isChecked());
        }
        // A "No" to a statement that must be Yes: the server refuses and the screen stays.
        row(declaration, 1).findViewById(R.id.rb_no).performClick();
        click(declaration, R.id.tv_submit);
        assertTrue(popup().contains("\"I have not taken alcohol or drugs in the last 8 hours.\" must be answered Yes"));
        assertEquals(null, shadowOf(declaration).getNextStartedActivity());

        row(declaration, 1).findViewById(R.id.rb_yes).performClick();
        row(declaration, 4).findViewById(R.id.rb_no).performClick();
        click(declaration, R.id.tv_submit);
        next(declaration, ActivityBusCheckFPTReminder.class);
        List<JSONObject> answers = server.api(BusCheckApi.class).declarations;
        assertEquals(2, answers.size());
        assertFalse(answers.get(0).getBoolean("Accepted"));
        assertTrue(answers.get(1).getBoolean("Accepted"));
        assertFalse(answers.get(1).getJSONArray("Answers").getJSONObject(4).getBoolean("Checked"));
        assertEquals("10001", answers.get(1).getString("PersonNumber"));
    }

    @Test
    public void firstParadeGoesFromReminderThroughTheThreeChecklistsToTheServer() throws Exception {
        Activity reminder = open(ActivityBusCheckFPTReminder.class, session());
        Spinner depots = reminder.findViewById(R.id.sp_selectdepot);
        waitFor(() -> depots.getCount() == 5);
        assertFalse(reminder.findViewById(R.id.et_busplateno).isEnabled());
        click(reminder, R.id.tv_next);
        assertEquals(reminder.getString(R.string.pleasefillinbusplatenumber), popup());
        enter(reminder, "XX1234", 0);
        click(reminder, R.id.tv_next);
        assertEquals(reminder.getString(R.string.pleaseselectalocation), popup());
        enter(reminder, "XX1234", 2);
        click(reminder, R.id.tv_next);
        assertEquals(reminder.getString(R.string.vehicle_not_found), popup());
        enter(reminder, "SBS7002D", 2);
        click(reminder, R.id.tv_next);
        Activity tips = next(reminder, ActivityBusCheckFPTSafeDrivingTips.class);
        assertEquals("Bedok North Depot", prefs().getString("LOCATION", ""));
        assertEquals("Volvo B9TL", prefs().getString("VEHICLE MODEL", ""));
        assertEquals(2, prefs().getInt("NUMBER OF DECK", 0));
        String firstTip = tips.getResources().getStringArray(R.array.safedrivingtips)[0];
        assertTrue(((TextView) tips.findViewById(R.id.tv_tips)).getText().toString().contains(firstTip));

        click(tips, R.id.tv_next);
        Activity duties = next(tips, ActivityBusCheckFPTFirstParadeDuties.class);
        waitFor(() -> rows(duties) == 4);
        assertEquals("SBS7002D", ((TextView) duties.findViewById(R.id.tv_getbusplateno)).getText().toString());
        row(duties, 0).findViewById(R.id.checkbox).performClick();
        click(duties, R.id.tv_next);
        assertEquals(duties.getString(R.string.pleasecheckallcheckboxes), popup());
        click(duties, R.id.checkAll);
        click(duties, R.id.tv_next);

        Activity exterior = next(duties, ActivityBusCheckFPTExterior.class);
        assertEquals(5, rows(exterior));
        row(exterior, 0).findViewById(R.id.checkbox).performClick();
        click(exterior, R.id.tv_previous);
        Activity dutiesAgain = next(exterior, ActivityBusCheckFPTFirstParadeDuties.class);
        assertEquals(4, rows(dutiesAgain));
        assertTrue(((CheckBox) dutiesAgain.findViewById(R.id.checkAll)).isChecked());
        assertTrue(ticked(dutiesAgain, 3));
        click(dutiesAgain, R.id.tv_next);
        Activity exteriorAgain = next(dutiesAgain, ActivityBusCheckFPTExterior.class);
        assertTrue(ticked(exteriorAgain, 0));
        assertFalse(ticked(exteriorAgain, 1));
        click(exteriorAgain, R.id.tv_next);
        assertEquals(exterior.getString(R.string.pleasecheckallcheckboxes), popup());
        click(exteriorAgain, R.id.checkAll);
        click(exteriorAgain, R.id.tv_next);

        Activity interior = next(exteriorAgain, ActivityBusCheckFPTInterior.class);
        assertEquals(5, rows(interior));
        assertEquals(interior.getString(R.string.submitcap), ((TextView) interior.findViewById(R.id.tv_next)).getText().toString());
        click(interior, R.id.checkAll);
        click(interior, R.id.tv_next);
        AlertDialog done = dialog();
        assertEquals(interior.getString(R.string.buscheckinfosuccessfullysubmitted), dialogMessage());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(interior, ActivityBusCheckLanding.class);

        JSONObject record = records().get(0);
        assertEquals("First", record.getString("Type"));
        assertEquals("SBS7002D", record.getString("VehicleNumber"));
        assertEquals("Bedok North Depot", record.getString("Location"));
        assertEquals("Go", record.getString("Action"));
        assertEquals("Acknowledged", record.getString("Status"));
        assertEquals(4, record.getJSONArray("Duty").length());
        assertEquals(5, record.getJSONArray("Exterior").length());
        assertEquals("Staircase and upper deck clear", record.getJSONArray("Interior").getJSONObject(4).getString("Text"));
        assertTrue(record.getJSONArray("Interior").getJSONObject(0).isNull("Remark"));
        assertEquals(0, record.getJSONArray("Lower").length());
    }

    @Test
    public void remarksAndPhotosAskForTheOutcomeAndReachTheServer() throws Exception {
        installCamera();
        prefs().edit().putString("BUS PLATE NUMBER", "SBS3001K").putString("LOCATION", "Hougang Depot").commit();
        Intent s = session();
        s.putExtra("ACTIVITY", 1005);
        Activity duties = open(ActivityBusCheckFPTFirstParadeDuties.class, s);
        waitFor(() -> rows(duties) == 4);

        ((EditText) row(duties, 1).findViewById(R.id.et_remarks)).setText("Card reader slow");
        row(duties, 1).findViewById(R.id.iv_takepic1).performClick();
        Intent shot = nextStarted(duties);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The camera writes the file behind the FileProvider address (root "external_files").
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("nec.esbu.bcms.provider", output.getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external_files/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(duties).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, row(duties, 1).findViewById(R.id.iv_pic1).getVisibility());
        assertEquals(View.INVISIBLE, row(duties, 1).findViewById(R.id.iv_pic2).getVisibility());
        row(duties, 1).findViewById(R.id.iv_pic1).performClick();
        Activity pic = next(duties, ActivityShowPic.class);
        assertNotNull(((BitmapDrawable) ((ImageView) pic.findViewById(R.id.iv_pic)).getDrawable()).getBitmap());
        click(pic, R.id.iv_cancel);
        assertTrue(pic.isFinishing());

        click(duties, R.id.checkAll);
        click(duties, R.id.tv_next);
        Activity exterior = next(duties, ActivityBusCheckFPTExterior.class);
        click(exterior, R.id.checkAll);
        click(exterior, R.id.tv_next);
        Activity interior = next(exterior, ActivityBusCheckFPTInterior.class);
        assertEquals(4, rows(interior));
        click(interior, R.id.checkAll);
        click(interior, R.id.tv_next);
        AlertDialog chooser = dialog();
        shadowOf(chooser.getListView()).performItemClick(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogMessage().startsWith(interior.getString(R.string.buscheckinfosuccessfullysubmitted)));
        assertTrue(dialogMessage().endsWith(interior.getString(R.string.callbocc)));

        JSONObject record = records().get(0);
        assertEquals(interior.getString(R.string.GoWithMinor), record.getString("Action"));
        assertEquals("Pending", record.getString("Status"));
        JSONObject item = record.getJSONArray("Duty").getJSONObject(1);
        assertEquals("Card reader slow", item.getString("Remark"));
        assertEquals(64, UtilApp.decodeBase64Bitmap(item.getString("Image1")).getWidth());
        assertEquals("", item.getString("Image2"));
    }

    @Test
    public void showPicShowsBytesElseTheLegacyBitmap() {
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Intent bytes = new Intent().putExtra("imgByteArr", jpeg.toByteArray()).putExtra("calling-activity", 1011);
        Activity pic = open(ActivityShowPic.class, bytes);
        assertNotNull(((ImageView) pic.findViewById(R.id.iv_pic)).getDrawable());
        ActivityBusCheck.bmtoshow = bm;
        Activity legacy = open(ActivityShowPic.class, null);
        assertEquals(bm, ((BitmapDrawable) ((ImageView) legacy.findViewById(R.id.iv_pic)).getDrawable()).getBitmap());
        ActivityBusCheck.bmtoshow = null;
    }

    @Test
    public void lastParadeKeepsTicksAndLocationBackAndForthAndIsStored() throws Exception {
        Activity lpt = open(ActivityBusCheckLPT.class, session());
        Spinner depots = lpt.findViewById(R.id.sp_selectdepot);
        waitFor(() -> depots.getCount() == 5);
        enter(lpt, "SBS9999Z", 3);
        click(lpt, R.id.tv_next);
        assertEquals(lpt.getString(R.string.vehicle_not_found), popup());
        enter(lpt, "SBS8325B", 3);
        click(lpt, R.id.tv_next);

        Activity duties = next(lpt, ActivityBusCheckLPTLastParadeDuties.class);
        waitFor(() -> rows(duties) == 4);
        assertEquals("Hougang Depot", ((TextView) duties.findViewById(R.id.tv_getdepot)).getText().toString());
        click(duties, R.id.tv_next);
        assertEquals(duties.getString(R.string.pleasecheckallcheckboxes), popup());
        click(duties, R.id.checkAll);
        row(duties, 2).findViewById(R.id.checkbox).performClick();
        assertFalse(((CheckBox) duties.findViewById(R.id.checkAll)).isChecked());
        row(duties, 2).findViewById(R.id.checkbox).performClick();
        click(duties, R.id.tv_previous);

        Activity lptAgain = next(duties, ActivityBusCheckLPT.class);
        Spinner again = lptAgain.findViewById(R.id.sp_selectdepot);
        waitFor(() -> again.getCount() == 5 && again.getSelectedItemPosition() == 3);
        assertEquals("SBS8325B", ((EditText) lptAgain.findViewById(R.id.et_busplateno)).getText().toString());
        click(lptAgain, R.id.tv_next);
        Activity dutiesAgain = next(lptAgain, ActivityBusCheckLPTLastParadeDuties.class);
        assertEquals(4, rows(dutiesAgain));
        for (int i = 0; i < 4; i++) {
            assertTrue(ticked(dutiesAgain, i));
        }
        click(dutiesAgain, R.id.tv_next);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(dutiesAgain, ActivityBusCheckLanding.class);

        JSONObject record = records().get(0);
        assertEquals("Last", record.getString("Type"));
        assertEquals("SBS8325B", record.getString("VehicleNumber"));
        assertEquals("Hougang Depot", record.getString("Location"));
        assertEquals("Acknowledged", record.getString("Status"));
        assertEquals(4, record.getJSONArray("Duty").length());
        assertEquals("", record.getString("TripNumber"));
    }

    /**
     * No folder can be made in the public pictures folder: it stands on a read-only file system
     * (the tests run as root, whom folder rights do not stop).
     */
    static void blockPictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Files.walk(pictures.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        Files.createSymbolicLink(pictures.toPath(), new File("/proc").toPath());
        assertFalse(new File(pictures, "CameraDemo").mkdirs());
    }

    @Test
    public void photosWhereThePicturesFolderCannotBeMadeShowTheCameraError() throws Exception {
        installCamera();
        blockPictures();
        ArrayList<DataBusChecklistItem> duty = new ArrayList<>(), exterior = new ArrayList<>(), interior = new ArrayList<>();
        duty.add(new DataBusChecklistItem(1, "Horn works"));
        exterior.add(new DataBusChecklistItem(2, "Tyres sound"));
        interior.add(new DataBusChecklistItem(3, "Floor clear"));
        Intent s = session().putExtra("ACTIVITY", 1003)
                .putExtra("DataBusCheck", new DataBusCheck(duty, exterior, interior, null, null, false, false, false));
        Class<?>[] screens = {ActivityBusCheckLPTLastParadeDuties.class, ActivityBusCheckFPTFirstParadeDuties.class,
                ActivityBusCheckFPTExterior.class, ActivityBusCheckFPTInterior.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity check = open((Class<Activity>) screen, s);
            for (int id : new int[] {R.id.iv_takepic1, R.id.iv_takepic2}) {
                row(check, 0).findViewById(id).performClick();
                assertEquals(screen.getSimpleName(), check.getString(R.string.err_startcamera), popup());
                assertEquals(null, shadowOf(check).getNextStartedActivity());
            }
        }
    }

    @Test
    public void lastParadePhotoTakenWhileTheScreenIsRecreatedLandsOnItsRow() throws Exception {
        installCamera();
        prefs().edit().putString("BUS PLATE NUMBER", "SBS8325B").putString("LOCATION", "Hougang Depot").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBusCheckLPTLastParadeDuties.class).putExtras(session());
        ActivityController<ActivityBusCheckLPTLastParadeDuties> screen =
                Robolectric.buildActivity(ActivityBusCheckLPTLastParadeDuties.class, intent).setup();
        Activity duties = screen.get();
        waitFor(() -> rows(duties) == 4);
        row(duties, 0).findViewById(R.id.checkbox).performClick();
        row(duties, 2).findViewById(R.id.iv_takepic1).performClick();
        Intent shot = nextStarted(duties);
        // The system recreates the screen while the camera app is in front.
        Activity again = screen.recreate().get();
        shadowOf(again).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> rows(again) == 4);
        assertTrue(ticked(again, 0));
        assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.iv_pic1).getVisibility());
        assertEquals(View.INVISIBLE, row(again, 0).findViewById(R.id.iv_pic1).getVisibility());
    }
}
