/*
 * Robolectric tests drive the performance screens against a stub server: the month choice, the
 * six-row summary of one month, the event list of one type and the map screen. The summary helper
 * clicks one of the three month buttons, follows the started intent and waits for six rows, so
 * every test that reads rows goes through it first. Rows are read by asking the list's adapter for
 * a freshly built view of a position, which does not depend on what the list has laid out. Event
 * rows are checked against the adapter's own dispdata entries, so the tests check formatting and
 * order rather than fixed values.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import stubserver.Server;

/** Performance: month choice, the month's summary, the events of one type and the map screen. */
public class PerformanceTest extends AppTest {

    /** The month screen, then the summary of the month of the given button (1 = oldest, 3 = current). */
    private ActivityPerformance summary(int button) throws Exception {
        ActivityPerformanceChoose choose = open(ActivityPerformanceChoose.class, session());
        // The ternary maps 1 to tv_payslip1 and 2 to tv_payslip2; any other value, not only 3,
        // falls through to tv_payslip3, the current month.
        choose.findViewById(button == 1 ? R.id.tv_payslip1 : button == 2 ? R.id.tv_payslip2 : R.id.tv_payslip3).performClick();
        ActivityPerformance screen = (ActivityPerformance) follow(nextStarted(choose));
        ListView lv = screen.findViewById(R.id.lv_content);
        // One row per event type, six in all; waiting keeps the test from reading the adapter
        // before the month's data has loaded.
        waitFor(() -> lv.getAdapter().getCount() == 6);
        return screen;
    }

    /** Row i as the list shows it. */
    private static View row(Activity screen, int i) {
        ListView lv = screen.findViewById(R.id.lv_content);
        // A null convertView makes the adapter inflate a new row on each call, so callers get a
        // separate view they can read or click without touching the list's on-screen children.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void monthScreenOffersThisAndTheTwoPreviousMonths() throws Exception {
        ActivityPerformanceChoose choose = open(ActivityPerformanceChoose.class, session());
        // Labels use English short month names and a four-digit year, whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        Calendar month = Calendar.getInstance();
        // Ids run from the current month backwards: tv_payslip3 is this month, tv_payslip2 the one
        // before, tv_payslip1 two months back.
        int[] ids = {R.id.tv_payslip3, R.id.tv_payslip2, R.id.tv_payslip1};
        for (int id : ids) {
            assertEquals(format.format(month.getTime()), ((TextView) choose.findViewById(id)).getText().toString());
            // Calendar.add rolls the year as needed, so stepping back from January gives December
            // of the previous year.
            month.add(Calendar.MONTH, -1);
        }
        choose.findViewById(R.id.tv_payslip3).performClick();
        Intent next = nextStarted(choose);
        assertEquals(ActivityPerformance.class.getName(), next.getComponent().getClassName());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), next.getIntExtra("PERFORMANCEYEAR", 0));
        // Calendar.MONTH is zero-based, so the extra must carry it plus one; January, which
        // Calendar gives as 0, arrives as 1.
        assertEquals(now.get(Calendar.MONTH) + 1, next.getIntExtra("PERFORMANCEMONTH", 0));
        ActivityPerformance screen = (ActivityPerformance) follow(next);
        // The title puts the year and the unpadded month, joined by "-", inside " ( " and " )"
        // after the caption, so March shows as the year followed by "-3".
        assertEquals(screen.getString(R.string.performance_cap) + " ( " + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + " )",
                ((TextView) screen.findViewById(R.id.tv_rating)).getText().toString());
    }

    @Test
    public void summaryShowsTheCountsBandsAndRatingOfTheMonth() throws Exception {
        // Last month (seed): 8, 62, 81, 0, 4, 2 events, so one row is yellow, one red.
        ActivityPerformance screen = summary(2);
        String[] counts = {"8", "62", "81", "0", "4", "2"};
        // Rows come in a fixed order: acceleration, braking, idling, cornering, speeding, swaying.
        int[] titles = {R.string.harshacceleration, R.string.harshbraking, R.string.idling, R.string.sharpcornering, R.string.speeding, R.string.swaying};
        // Each comment pairs with the colour below it: nointvreq with green, regmont with yellow
        // and reqconstmont with red.
        int[] comments = {R.string.nointvreq, R.string.regmont, R.string.reqconstmont, R.string.nointvreq, R.string.nointvreq, R.string.nointvreq};
        int[] colours = {R.color.performance_green, R.color.performance_yellow, R.color.performance_red,
                R.color.performance_green, R.color.performance_green, R.color.performance_green};
        for (int i = 0; i < 6; i++) {
            View row = row(screen, i);
            assertEquals(screen.getString(titles[i]), text(row, R.id.tv_title));
            assertEquals(counts[i], text(row, R.id.tv_score));
            assertEquals(screen.getString(comments[i]), text(row, R.id.tv_comment));
            // The colour bar is read as a ColorDrawable background, so the row must set a plain
            // colour on it for the cast to succeed.
            assertEquals(screen.getColor(colours[i]), ((ColorDrawable) row.findViewById(R.id.tv_colorcode).getBackground()).getColor());
        }
        // text takes a View, so the greeting is looked up from the decor view rather than from a
        // list row.
        assertEquals(screen.getString(R.string.needtoimprove), text(screen.getWindow().getDecorView(), R.id.tv_greeting));
        // Robolectric's drawable shadow records the resource id the drawable was built from, so
        // the icon is identified by id.
        assertEquals(R.drawable.icon_rating_needtoimprove,
                shadowOf(((ImageView) screen.findViewById(R.id.iv_greeting)).getDrawable()).getCreatedFromResId());

        // Two months ago had no events: six clean rows.
        screen = summary(1);
        for (int i = 0; i < 6; i++) {
            assertEquals("0", text(row(screen, i), R.id.tv_score));
            assertEquals(screen.getString(R.string.nointvreq), text(row(screen, i), R.id.tv_comment));
        }
        // A month whose six rows are all zero is rated excellent.
        assertEquals(screen.getString(R.string.excellent), text(screen.getWindow().getDecorView(), R.id.tv_greeting));
        // A row without events opens nothing.
        row(screen, 0).findViewById(R.id.rl_content).performClick();
        // getNextStartedActivity returns null when nothing was started, so a zero-count row must
        // not open the event list.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aTypeTheServerDoesNotListShowsAsACleanRow() throws Exception {
        // The telematics system lists five of the six types; last month has events of each of them.
        server.route("POST", "api/Telematics/EventTypes", r -> {
            // The stubbed event-type answer has no harsh acceleration entry, only these five codes
            // with their descriptions.
            JSONArray data = new JSONArray();
            String[][] types = {{"HB", "Harsh Braking"}, {"ID", "Idling"}, {"SC", "Sharp Cornering"}, {"SP", "Speeding"}, {"SW", "Swaying"}};
            for (String[] t : types) {
                data.put(new JSONObject().put("EventType", t[0]).put("EventDesc", t[1]));
            }
            return Server.ok("data", data);
        });
        ActivityPerformance screen = summary(2);
        // Harsh acceleration shows 0 although the month has such events, so the summary counts
        // only types the server lists; the other five counts are unchanged.
        String[] counts = {"0", "62", "81", "0", "4", "2"};
        for (int i = 0; i < 6; i++) {
            assertEquals(counts[i], text(row(screen, i), R.id.tv_score));
        }
        // The yellow and red rows still give the month the needs-improvement rating.
        assertEquals(screen.getString(R.string.needtoimprove), text(screen.getWindow().getDecorView(), R.id.tv_greeting));
    }

    @Test
    public void rowOpensItsEventsNewestFirstAndBackReturnsToTheMonth() throws Exception {
        ActivityPerformance screen = summary(3);
        // Row 1 is harsh braking, which the subject line of the next screen must show.
        row(screen, 1).findViewById(R.id.rl_content).performClick();
        Intent next = nextStarted(screen);
        ActivityEventDetail detail = (ActivityEventDetail) follow(next);
        assertEquals(screen.getString(R.string.harshbraking), ((TextView) detail.findViewById(R.id.tv_subject)).getText().toString());
        ListView lv = detail.findViewById(R.id.lv_content);
        // The current month's seed holds five harsh braking events.
        waitFor(() -> lv.getAdapter().getCount() == 5);
        AdapterEventDetail adapter = (AdapterEventDetail) lv.getAdapter();
        boolean map = false;
        boolean place = false;
        for (int i = 0; i < 5; i++) {
            DataEvent e = adapter.dispdata.get(i);
            // Each event is compared with the one before it using >=, so equal times are allowed
            // while any older-before-newer pair fails.
            assertTrue(i == 0 || adapter.dispdata.get(i - 1).time >= e.time);
            View row = adapter.getView(i, null, lv);
            // Event times are in seconds; multiplying by 1000L makes the product long milliseconds
            // before formatting.
            assertEquals(UtilApp.timestamp2Date(e.time * 1000L, "HH:mm / d MMMM yy"), text(row, R.id.tv_date));
            assertEquals(e.serviceno, text(row, R.id.tv_serviceno));
            // Speed shows with two decimals in the default locale, then the unit, so 45.5 becomes
            // "45.50" followed by the km/h string.
            assertEquals(String.format("%.2f", Float.valueOf(e.speed)) + " " + screen.getString(R.string.kmperhr), text(row, R.id.tv_speed));
            assertEquals(e.distonroute + " " + screen.getString(R.string.km), text(row, R.id.tv_distonroute));
            // A row shows either the map button or the place text: the button is visible exactly
            // when the text is gone and the event has no place name.
            boolean button = row.findViewById(R.id.bt_loc).getVisibility() == View.VISIBLE;
            assertEquals(button, row.findViewById(R.id.tv_loc).getVisibility() == View.GONE);
            assertEquals(button, e.loc.isEmpty());
            map |= button;
            place |= !button;
        }
        // The seeded events must include both kinds, so both branches of the row layout are
        // checked.
        assertTrue(map && place);

        // The drawer's Home row works here (section 6).
        detail.findViewById(R.id.iv_drawer).performClick();
        ListView drawer = detail.findViewById(R.id.lv_drawercontent);
        // Position 0 of the drawer list is the Home row.
        drawer.performItemClick(null, 0, 0);
        assertEquals(ActivityHome.class.getName(), nextStarted(detail).getComponent().getClassName());

        // A new detail screen is built from the same intent, so back is tested on a screen that
        // has not already navigated to Home.
        detail = (ActivityEventDetail) follow(next);
        detail.onBackPressed();
        Intent back = nextStarted(detail);
        assertEquals(ActivityPerformance.class.getName(), back.getComponent().getClassName());
        // Back restarts the summary with the same year and month; the -1 defaults make a missing
        // extra fail instead of matching 0.
        assertEquals(next.getIntExtra("PERFORMANCEYEAR", 0), back.getIntExtra("PERFORMANCEYEAR", -1));
        assertEquals(next.getIntExtra("PERFORMANCEMONTH", 0), back.getIntExtra("PERFORMANCEMONTH", -1));
    }

    @Test
    public void mapButtonShowsTheEventsCoordinates() throws Exception {
        ActivityPerformance screen = summary(3);
        row(screen, 1).findViewById(R.id.rl_content).performClick();
        ActivityEventDetail detail = (ActivityEventDetail) follow(nextStarted(screen));
        ListView lv = detail.findViewById(R.id.lv_content);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        AdapterEventDetail adapter = (AdapterEventDetail) lv.getAdapter();
        int i = 0;
        // The loop stops at the first event without a place name and depends on the seeded events
        // containing at least one.
        while (!adapter.dispdata.get(i).loc.isEmpty()) {
            i++;
        }
        adapter.getView(i, null, lv).findViewById(R.id.bt_loc).performClick();
        Intent map = nextStarted(detail);
        // The map is started without PASSALONG and the detail screen stays open, so closing the
        // map leaves the event list in place.
        assertFalse(map.hasExtra("PASSALONG"));
        assertFalse(detail.isFinishing());
        Activity show = follow(map);
        // Latitude and longitude must show exactly as String.valueOf renders the stored numbers.
        assertEquals(String.valueOf(adapter.dispdata.get(i).lat), ((TextView) show.findViewById(R.id.tv_latitude)).getText().toString());
        assertEquals(String.valueOf(adapter.dispdata.get(i).lon), ((TextView) show.findViewById(R.id.tv_longitude)).getText().toString());
        show.findViewById(R.id.iv_cancel).performClick();
        // The cancel icon finishes the map screen.
        assertTrue(show.isFinishing());
    }
}
