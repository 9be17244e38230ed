/*
 * Drives the app's end-of-trip bus check screens under Robolectric against a stub server: the
 * lower and upper deck checklists, the QR scans that gate moving between decks, the summaries that
 * submit a check, the history list with its details, and the older checklist reached from home.
 * Tests call each activity's button handler directly, take the intent it started and open that
 * with follow, so each step works on what earlier steps stored in the "BCMS" preferences. Results
 * are read back from dialogs, toasts, list adapters and the records the stub server keeps. Queued
 * work on the main looper is drained with idle before asserting.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import stubserver.BusCheckApi;
import stubserver.ChecklistApi;
import stubserver.Server;

/** End of trip (entry, lower and upper decks, QR scans, summaries), history, legacy checklist. */
public class EotTest extends AppTest {
    /** A one-deck and a two-deck bus of the server's vehicles (seed/buscheck.json). */
    private static final String ONE_DECK = "SBS3001K";
    private static final String TWO_DECK = "SBS7002D";

    /**
     * Runs the tasks queued on the main looper, so spinner selections, clicks and activity results
     * that post work have taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads in private mode (0) and gives "" for an absent key; tests use it to learn the QR codes
     * and location the screens stored, rather than hardcoding them.
     */
    private static String pref(Activity a, String key) {
        return a.getSharedPreferences("BCMS", 0).getString(key, "");
    }

    /**
     * String.valueOf turns the CharSequence into a String so assertEquals compares content.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Searches from the activity's content root, so any id in the activity's own layout is found.
     */
    private static String text(Activity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    /**
     * Counts the adapter's rows, not the visible children, so rows scrolled out of sight count
     * too; each screen tested here lists its rows in lv_content.
     */
    private static int count(Activity a) {
        return ((ListView) a.findViewById(R.id.lv_content)).getAdapter().getCount();
    }

    /**
     * An 80 by 60 bitmap compressed at quality 90 gives a valid JPEG byte array for photo fields
     * and for the fake camera's output.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * For a class in the app's package getShortClassName gives e.g. ".ActivityBusCheckEOTLower";
     * removing ".Activity" leaves "BusCheckEOTLower", the name the assertions use.
     */
    private static String screen(Intent started) {
        return started.getComponent().getShortClassName().replace(".Activity", "");
    }

    /** The bus checks the server keeps (what url_buscheck_history lists). */
    private List<JSONObject> checks() {
        // Tests add records to this list to seed the history, and read its last entry as the
        // newest submission.
        return server.api(BusCheckApi.class).records;
    }

    /** The row view at a list position, scrolled into sight. */
    private static View row(Activity a, int position) {
        ListView lv = a.findViewById(R.id.lv_content);
        // setSelection only asks for the scroll; the list lays out later, so the position is
        // polled for.
        lv.setSelection(position);
        waitFor(() -> lv.getChildCount() > 0 && lv.getFirstVisiblePosition() <= position && position <= lv.getLastVisiblePosition());
        // Child views are indexed from the first visible row: for position 5 with first visible
        // position 3, getChildAt(2) is the row.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** The screen the activity started for this request code, or null (the started list is shared). */
    private static ShadowActivity.IntentForResult startedFor(Activity a, int requestCode) {
        // Pops started-for-result entries until one carries the request code; entries skipped on
        // the way are consumed, so a later call only sees screens started after the match. Returns
        // null once the queue is empty, which tests use to show nothing was started.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode == requestCode) {
                return r;
            }
        }
        return null;
    }

    /** Fills the entry screen and goes on to the lower deck checklist. */
    private Activity lowerDeck(String plate) throws Exception {
        ActivityBusCheckEOT entry = open(ActivityBusCheckEOT.class, session());
        Spinner locations = entry.findViewById(R.id.sp_selectdepot);
        // Locations load asynchronously; position 2 must exist before it is selected.
        waitFor(() -> locations.getCount() > 2);
        // The plate field starts disabled; this handler enables it for typing.
        entry.focusBusPlateNoTextBox(null);
        ((EditText) entry.findViewById(R.id.et_busplateno)).setText(plate);
        ((EditText) entry.findViewById(R.id.et_tripno)).setText("T42");
        locations.setSelection(2);
        // Lets the spinner's selection take effect before gotoNext reads it.
        idle();
        entry.gotoNext(null);
        Intent next = nextStarted(entry);
        assertEquals("BusCheckEOTLower", screen(next));
        return follow(next);
    }

    /** Ticks every row with the header box, starts the scanner and plays it with the text (null: cancelled). */
    private static void scan(Activity deck, String text) {
        // A click toggles the header box, so it is clicked only when unticked; clicking a ticked
        // box would untick it.
        if (!((android.widget.CheckBox) deck.findViewById(R.id.checkAll)).isChecked()) {
            deck.findViewById(R.id.checkAll).performClick();
        }
        // gotoNext is called through each deck's own class.
        if (deck instanceof ActivityBusCheckEOTLower) {
            ((ActivityBusCheckEOTLower) deck).gotoNext(null);
        } else {
            ((ActivityBusCheckEOTUpper) deck).gotoNext(null);
        }
        // 49374 is the request code the decks start the scanner with. If no scanner was started,
        // scanner is null and the next line throws.
        ShadowActivity.IntentForResult scanner = startedFor(deck, 49374);
        // Null text answers RESULT_CANCELED with no data; any other text answers RESULT_OK with
        // the text under SCAN_RESULT.
        shadowOf(deck).receiveResult(scanner.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
        // Lets the deck handle the result before the caller looks at dialogs or started screens.
        idle();
    }

    @Test
    public void oneDeckEndOfTripIsEnteredScannedAndSubmitted() throws Exception {
        ActivityBusCheckEOT entry = open(ActivityBusCheckEOT.class, session());
        Spinner locations = entry.findViewById(R.id.sp_selectdepot);
        waitFor(() -> locations.getCount() > 2);
        EditText plate = entry.findViewById(R.id.et_busplateno);
        // The plate stays disabled until focusBusPlateNoTextBox runs, as in lowerDeck.
        assertFalse(plate.isEnabled());
        entry.gotoNext(null);
        // With nothing filled in, the plate is checked first; then the trip, then the location,
        // each step below filling one more field.
        assertEquals(entry.getString(R.string.pleasefillinbusplatenumber), dialogMessage());
        entry.focusBusPlateNoTextBox(null);
        assertTrue(plate.isEnabled());
        plate.setText("NO1PLATE");
        entry.gotoNext(null);
        assertEquals(entry.getString(R.string.pleasefillintripnumber), dialogMessage());
        ((EditText) entry.findViewById(R.id.et_tripno)).setText("T42");
        entry.gotoNext(null);
        assertEquals(entry.getString(R.string.pleaseselectalocation), dialogMessage());
        // Position 1 is a valid location, so validation passes and only the unknown plate NO1PLATE
        // stops the step.
        locations.setSelection(1);
        idle();
        entry.gotoNext(null);
        // The vehicle lookup answers after gotoNext returns, so the dialog is polled for.
        waitFor(() -> dialogMessage().equals(entry.getString(R.string.vehicle_not_found)));
        // No screen was started for the unknown plate.
        assertNull(shadowOf(entry).getNextStartedActivity());

        Activity lower = lowerDeck(ONE_DECK);
        // Back on the entry screen the stored location is selected again (depot ids are not list positions).
        Spinner again = open(ActivityBusCheckEOT.class, session()).findViewById(R.id.sp_selectdepot);
        waitFor(() -> again.getCount() > 2);
        assertEquals(2, again.getSelectedItemPosition());
        // A one-deck bus stores 1; the default 0 would show nothing was stored.
        assertEquals(1, lower.getSharedPreferences("BCMS", 0).getInt("NUMBER OF DECK", 0));
        // BUS EXIT 1 is the code the lower deck accepts below, so it must be stored by now.
        assertFalse(pref(lower, "BUS EXIT 1").isEmpty());
        // Plate, location and trip are joined so one failure message shows all three header
        // fields.
        assertEquals(ONE_DECK + " " + pref(lower, "LOCATION") + " T42", text(lower, R.id.tv_getbusplateno) + " "
                + text(lower, R.id.tv_getdepot) + " " + text(lower, R.id.tv_gettripno));
        int items = count(lower);
        assertTrue(items > 0);
        ((ActivityBusCheckEOTLower) lower).gotoNext(null);
        // Unticked rows block the step: a dialog, and no scanner started.
        assertEquals(lower.getString(R.string.pleasecheckallcheckboxes), dialogMessage());
        assertNull(startedFor(lower, 49374));

        scan(lower, null);
        // A cancelled scan only shows a toast and leaves the deck open.
        assertEquals("QR scanner is cancelled", ShadowToast.getTextOfLatestToast());
        // The stored code with an extra "X" is refused; only the exact code passes.
        scan(lower, pref(lower, "BUS EXIT 1") + "X");
        assertEquals(lower.getString(R.string.invalidQRCodeLevel1Back), dialogMessage());
        scan(lower, pref(lower, "BUS EXIT 1"));
        Intent toSummary = nextStarted(lower);
        assertEquals("BusCheckEOTLowerSummary", screen(toSummary));

        // Cancelling asks first; yes goes back to the bus check landing without storing anything.
        Activity summary = follow(toSummary);
        // Back asks for confirmation; yes leads to the bus check landing.
        summary.onBackPressed();
        assertEquals(summary.getString(R.string.eot_confirm_cancel), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("BusCheckLanding", screen(nextStarted(summary)));

        // The same intent is followed again for a fresh summary, since the first one was left for
        // the landing.
        summary = follow(toSummary);
        // The summary lists the same rows as the lower deck.
        assertEquals(items, count(summary));
        ((ActivityBusCheckEOTLowerSummary) summary).gotoSubmit(null);
        assertEquals(summary.getString(R.string.buscheckinfosuccessfullysubmitted), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("BusCheckLanding", screen(nextStarted(summary)));
        // The newest submission is the last record in the server's list.
        JSONObject stored = checks().get(checks().size() - 1);
        String got = "";
        // Each value is followed by a space, so the expected string ends with a space, e.g.
        // "EndTrip Go Acknowledged SBS3001K T42 <location> ".
        for (String key : new String[] {"Type", "Action", "Status", "VehicleNumber", "TripNumber", "Location"}) {
            got += stored.getString(key) + " ";
        }
        assertEquals("EndTrip Go Acknowledged " + ONE_DECK + " T42 " + pref(summary, "LOCATION") + " ", got);
        // Every lower deck row is submitted in the Lower array.
        assertEquals(items, stored.getJSONArray("Lower").length());
    }

    @Test
    public void twoDeckEndOfTripChecksTheUpperDeckAndSubmitsBothWithTheChosenAction() throws Exception {
        Activity lower = lowerDeck(TWO_DECK);
        int lowerItems = count(lower);
        // On a two-deck bus the lower deck refuses BUS EXIT 1 with the level 2 message and accepts
        // BUS ENTRY 2, which leads to the upper deck.
        scan(lower, pref(lower, "BUS EXIT 1"));
        assertEquals(lower.getString(R.string.invalidQRCodeLevel2Back), dialogMessage());
        scan(lower, pref(lower, "BUS ENTRY 2"));
        Intent toUpper = nextStarted(lower);
        assertEquals("BusCheckEOTUpper", screen(toUpper));

        Activity upper = follow(toUpper);
        int upperItems = count(upper);
        assertTrue(upperItems > 0);
        ((EditText) row(upper, 0).findViewById(R.id.et_remarks)).setText("Umbrella left behind");
        // The upper deck works the other way round: BUS ENTRY 2 is refused, BUS EXIT 1 accepted.
        scan(upper, pref(upper, "BUS ENTRY 2"));
        assertEquals(upper.getString(R.string.invalidQRCodeLevel1Back), dialogMessage());
        scan(upper, pref(upper, "BUS EXIT 1"));
        Intent toSummary = nextStarted(upper);
        assertEquals("BusCheckEOTUpperSummary", screen(toSummary));

        Activity summary = follow(toSummary);
        assertEquals(lowerItems + upperItems, count(summary));
        // The summary lists lower rows first, so the first upper row sits at position lowerItems.
        assertEquals("Umbrella left behind", text(row(summary, lowerItems), R.id.tv_remarks));
        ((ActivityBusCheckEOTUpperSummary) summary).gotoCancel(null);
        assertEquals(summary.getString(R.string.eot_confirm_cancel), dialogMessage());
        // Answering no must keep the summary open; idle first so a posted finish would show.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(summary.isFinishing());

        ((ActivityBusCheckEOTUpperSummary) summary).gotoSubmit(null);
        AlertDialog chooser = dialog();
        // Submit asks for an action first; item 1 is the one stored as GoWithMinor, with status
        // Pending and an extra line to call BOCC in the message.
        chooser.getListView().setItemChecked(1, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(summary.getString(R.string.buscheckinfosuccessfullysubmitted) + "\n" + summary.getString(R.string.callbocc), dialogMessage());
        JSONObject stored = checks().get(checks().size() - 1);
        assertEquals(summary.getString(R.string.GoWithMinor) + " Pending", stored.getString("Action") + " " + stored.getString("Status"));
        assertEquals(lowerItems, stored.getJSONArray("Lower").length());
        // Upper holds the upper rows; its first item carries the typed remark under Remark.
        assertEquals("Umbrella left behind", stored.getJSONArray("Upper").getJSONObject(0).getString("Remark"));
    }

    private static JSONObject record(int id, String person, String type, int daysAgo, String status, String section, JSONObject item) throws Exception {
        // TimeCreated is local time without a zone. The L keeps the day arithmetic in long: 200
        // days is 17,280,000,000 ms, past the int range.
        JSONObject r = new JSONObject().put("ID", id).put("PersonNumber", person).put("Type", type).put("Status", status)
                .put("TimeCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)))
                .put("VehicleNumber", "SG77" + id).put("Location", "Bedok Depot").put("TripNumber", type.equals("EndTrip") ? "T7" : "")
                .put("Action", status.equals("Pending") ? "No go" : "Go");
        // Only EndTrip records get trip T7, Pending ones get action "No go", and the named section
        // holds the one given item.
        return r.put(section, new JSONArray().put(item));
    }

    @Test
    public void historyListsTheCaptainsChecksByStatusAndOpensTheirDetails() throws Exception {
        // Image1 holds a Base64 JPEG and Image2 is empty, so details must show the first picture
        // and hide the second.
        JSONObject item = new JSONObject().put("Text", "Floor clear").put("Image1", android.util.Base64.encodeToString(jpeg(), 2))
                .put("Image2", "").put("Remark", "Wet floor");
        // Remark is JSON null, a case the screens must render.
        JSONObject plain = new JSONObject().put("Text", "Horn works").put("Image1", "").put("Image2", "").put("Remark", JSONObject.NULL);
        List<JSONObject> stored = checks();
        // The list is expected to hold 901 to 903 only: 904 belongs to another person number and
        // 905 is 200 days old.
        stored.add(record(901, "10001", "First", 2, "Acknowledged", "Duty", plain));
        stored.add(record(902, "10001", "Last", 1, "Pending", "Duty", plain));
        stored.add(record(903, "10001", "EndTrip", 0, "Pending", "Lower", item));
        stored.add(record(904, "10002", "EndTrip", 0, "Pending", "Lower", item));
        stored.add(record(905, "10001", "First", 200, "Acknowledged", "Duty", plain));

        ActivityBusCheckHistory history = open(ActivityBusCheckHistory.class, session());
        // The history loads asynchronously, so its row count is polled for.
        waitFor(() -> count(history) == 3);
        AdapterBusCheckHistory rows = (AdapterBusCheckHistory) ((ListView) history.findViewById(R.id.lv_content)).getAdapter();
        // Rows are newest first: 903 (today), 902 (one day ago), 901 (two days ago).
        assertEquals("903 902 901", rows.dispdatashow.get(0).getID() + " " + rows.dispdatashow.get(1).getID() + " " + rows.dispdatashow.get(2).getID());
        // The type shows as the localised task name, not the raw "EndTrip".
        assertEquals(history.getString(R.string.endoftriptask), text(row(history, 0), R.id.tv_field_1));
        assertEquals(history.getString(R.string.firstparadetask), rows.dispdatashow.get(2).getType());
        // Pending keeps 903 and 902, Acknowledged keeps 901, All restores the three.
        history.findViewById(R.id.rb_pending).performClick();
        assertEquals(2, count(history));
        history.findViewById(R.id.rb_acknowledged).performClick();
        assertEquals(1, count(history));
        history.findViewById(R.id.rb_all).performClick();
        assertEquals(3, count(history));
        idle();

        // Tapping a row's second field opens details for that record's ID.
        row(history, 0).findViewById(R.id.tv_field_2).performClick();
        Intent toDetails = nextStarted(history);
        assertEquals(903, toDetails.getIntExtra("ID", 0));
        Activity details = follow(toDetails);
        // Details load asynchronously; the plate filled in shows they arrived.
        waitFor(() -> text(details, R.id.tv_getbusplateno).length() > 0);
        assertEquals("SG77903 Bedok Depot " + details.getString(R.string.endoftriptask) + " No go T7", text(details, R.id.tv_getbusplateno) + " "
                + text(details, R.id.tv_getdepot) + " " + text(details, R.id.tv_gettype) + " " + text(details, R.id.tv_getaction) + " "
                + text(details, R.id.tv_gettrip));
        // The date shown drops the "T" between date and time of the stored value.
        assertFalse(text(details, R.id.tv_getdate).contains("T"));
        // The trip row shows for an EndTrip record, which carries trip T7.
        assertEquals(View.VISIBLE, details.findViewById(R.id.rl_trip).getVisibility());
        View first = row(details, 0);
        assertEquals("Wet floor", text(first, R.id.tv_remarks));
        // Image2 is empty, so its view is hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.iv_pic2).getVisibility());
        // Tapping the first picture opens ShowPic with the image bytes.
        first.findViewById(R.id.iv_pic1).performClick();
        Intent pic = nextStarted(details);
        assertEquals("ShowPic", screen(pic));
        assertTrue(pic.getByteArrayExtra("imgByteArr").length > 0);
        ((ActivityBusCheckHistoryDetails) details).goback(null);
        assertEquals("BusCheckHistory", screen(nextStarted(details)));

        // Another captain's check is not shown; a captain without checks sees "no data".
        Intent other = session("captain3", "Passw0rd3");
        other.putExtra("ID", 903);
        // The details intent is built by hand with that session's extras and the ID.
        follow(new Intent(history, ActivityBusCheckHistoryDetails.class).putExtras(other));
        // The refused lookup shows the data error followed by " - " and further text.
        waitFor(() -> dialogMessage().startsWith(history.getString(R.string.err_getting_data) + " - "));
        ActivityBusCheckHistory none = open(ActivityBusCheckHistory.class, other);
        // This captain has no records, so the "no data" view shows.
        waitFor(() -> none.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
    }

    @Test
    public void legacyChecklistFromHomeStoresTheReportWithGoodBadAndPhoto() throws Exception {
        ActivityHome home = open(ActivityHome.class, session());
        home.findViewById(R.id.tv_buscheck).performClick();
        // Home starts the legacy checklist with request code 1001.
        ShadowActivity.IntentForResult started = startedFor(home, 1001);
        Activity check = follow(started.intent);
        Spinner buses = check.findViewById(R.id.sp_busnumber);
        // Three bus entries and five checklist rows arrive from the server asynchronously.
        waitFor(() -> buses.getCount() == 3 && count(check) == 5);

        // Submitting with no bus chosen is refused first.
        check.findViewById(R.id.tv_submit).performClick();
        assertEquals(check.getString(R.string.selectabus), dialogMessage());
        buses.setSelection(2);
        idle();
        // The second row is marked bad; untouched rows are expected to submit as good (1).
        row(check, 1).findViewById(R.id.rb_bad).performClick();

        // The camera is the host's: it writes a JPEG where the app asked.
        installCamera();
        row(check, 0).findViewById(R.id.iv_takepic).performClick();
        // The photo for the first row is started with request code 1.
        ShadowActivity.IntentForResult shot = startedFor(check, 1);
        // The content resolver serves the JPEG for the URI the app put in EXTRA_OUTPUT, standing
        // for the file the camera wrote.
        shadowOf(check.getContentResolver()).registerInputStreamSupplier((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(jpeg()));
        // The result carries no data intent; the app must read the photo from the URI it gave.
        shadowOf(check).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        // After the photo the row shows its thumbnail, which opens ShowPic.
        assertEquals(View.VISIBLE, row(check, 0).findViewById(R.id.iv_pic).getVisibility());
        row(check, 0).findViewById(R.id.iv_pic).performClick();
        assertEquals("ShowPic", screen(nextStarted(check)));

        check.findViewById(R.id.tv_submit).performClick();
        assertEquals(check.getString(R.string.buscheckinfosuccessfullysubmitted), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the success dialog finishes the checklist.
        assertTrue(check.isFinishing());
        List<JSONObject> reports = server.api(ChecklistApi.class).reports;
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        JSONArray answers = report.getJSONArray("ReportItems");
        // Bus at position 2 is SBS1002B; statuses read good, bad, good for the first three rows.
        assertEquals("SBS1002B 1 0 1", report.getString("BusNumber") + " " + answers.getJSONObject(0).getInt("Status") + " "
                + answers.getJSONObject(1).getInt("Status") + " " + answers.getJSONObject(2).getInt("Status"));
        // Only the row photographed has a ProofPicture; the others hold "".
        assertFalse(answers.getJSONObject(0).getString("ProofPicture").isEmpty());
        assertEquals("", answers.getJSONObject(1).getString("ProofPicture"));
    }

    /** A check with this many lower and upper deck rows. */
    private static DataBusCheck check(int lower, int upper) {
        DataBusCheck c = new DataBusCheck();
        c.setLower(new ArrayList<>());
        c.setUpper(new ArrayList<>());
        for (int i = 0; i < lower; i++) {
            // Lower ids start at 1 and upper ids at 11, so up to 10 lower rows keep ids distinct.
            c.getLower().add(new DataBusChecklistItem(i + 1, "Lower " + i));
        }
        for (int i = 0; i < upper; i++) {
            c.getUpper().add(new DataBusChecklistItem(i + 11, "Upper " + i));
        }
        return c;
    }

    @Test
    public void eachChecklistScreenKeepsItsOwnRowsWhenAnotherOpens() throws Exception {
        Intent s = session();
        // The lower screen is opened first, then the upper one with its own rows.
        Activity lower = open(ActivityBusCheckEOTLower.class, new Intent(s).putExtra("DataBusCheck", check(2, 0)));
        Activity upper = open(ActivityBusCheckEOTUpper.class, new Intent(s).putExtra("DataBusCheck", check(2, 3)));
        // Back on the first screen: its own rows, and its header box ticks only them.
        assertEquals(2, count(lower));
        lower.findViewById(R.id.checkAll).performClick();
        assertEquals("Lower 1", text(row(lower, 1), R.id.tv_desc));
        // Ticking the lower header left the upper screen's first row unticked.
        assertFalse(((android.widget.CheckBox) row(upper, 0).findViewById(R.id.checkbox)).isChecked());

        // The same check is made for the two summary screens.
        Activity summary = open(ActivityBusCheckEOTLowerSummary.class, new Intent(s).putExtra("DataBusCheck", check(2, 0)));
        open(ActivityBusCheckEOTUpperSummary.class, new Intent(s).putExtra("DataBusCheck", check(2, 3)));
        assertEquals(2, count(summary));
        assertEquals("Lower 1", text(row(summary, 1), R.id.tv_desc));
    }

    @Test
    public void deckPhotosWhereThePicturesFolderCannotBeMadeShowTheCameraError() throws Exception {
        installCamera();
        // From here the pictures folder cannot be made, so a photo cannot start.
        BusCheckTest.blockPictures();
        Intent s = session().putExtra("DataBusCheck", check(1, 1));
        // Both decks get the same intent with one lower and one upper row.
        for (Activity deck : new Activity[] {open(ActivityBusCheckEOTLower.class, s), open(ActivityBusCheckEOTUpper.class, s)}) {
            for (int id : new int[] {R.id.iv_takepic1, R.id.iv_takepic2}) {
                row(deck, 0).findViewById(id).performClick();
                // Each of the two photo buttons shows the camera error instead of starting a
                // camera.
                assertEquals(deck.getString(R.string.err_startcamera), dialogMessage());
                // Dismissed so the next click's dialog is the one read.
                dialog().dismiss();
                // No camera was started: iv_takepic1 would use request code 1, iv_takepic2 code 2.
                assertNull(startedFor(deck, id == R.id.iv_takepic1 ? 1 : 2));
            }
        }
    }

    @Test
    public void historyDetailsShowARecordWhoseOtherSectionsAreNullOrMissing() throws Exception {
        JSONObject plain = new JSONObject().put("Text", "Horn works").put("Image1", "").put("Image2", "").put("Remark", JSONObject.NULL);
        // Upper is JSON null and Lower is absent; only Duty has an item.
        JSONObject stored = record(906, "10001", "Last", 0, "Acknowledged", "Duty", plain).put("Upper", JSONObject.NULL);
        // The history lookup for any ID answers with this record.
        server.route("GET", "api/BusCheck/History/*", r -> Server.ok("record", stored));
        Intent s = session();
        s.putExtra("ID", 906);
        Activity details = open(ActivityBusCheckHistoryDetails.class, s);
        waitFor(() -> text(details, R.id.tv_getbusplateno).length() > 0);
        assertEquals("SG77906", text(details, R.id.tv_getbusplateno));
        // The null and missing sections add no rows; only the Duty item is listed.
        assertEquals(1, count(details));
        assertEquals("Horn works", text(row(details, 0), R.id.tv_desc));
    }
}
