/*
 * Drives the home screen and what it opens through Robolectric against the test server: the week
 * of duties, the side drawer, logout, change password, help and contact us, the mail icon that
 * pushes refresh, and the idle logout. loginToHome goes through the real login screen, while most
 * tests open Home with a session's extras; drawerRow is the one path for any drawer tap and
 * returns the start it caused. Results reach Home only when a test passes them with receiveResult.
 * ActivityLogin.isLoggedin is static and shared by the screens, so tests set it as the login
 * screen would and signOut clears it after each.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import nec.idunnololz.widgets.AnimatedExpandableListView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import stubserver.Server;

/** Home, the drawer, logout, change password, contact us, help, the mail icon, push messages, idle logout. */
public class HomeTest extends AppTest {

    /**
     * Runs after every test: isLoggedin is a static flag that outlives the activity, so a value
     * left true by one test would reach the screens of the next.
     */
    @After
    public void signOut() {
        ActivityLogin.isLoggedin = false;
    }

    /** Signs in on the login screen, as a captain does, and opens the Home it starts. */
    private static ActivityHome loginToHome(String login, String password) throws Exception {
        // setup() takes the login screen through create, start and resume, so its views exist and
        // can be filled and clicked.
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_username)).setText(login);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.bt_login).performClick();
        // The login click leads to a started screen; the cast fails the test if the sign-in
        // started anything other than Home.
        return (ActivityHome) follow(nextStarted(screen));
    }

    /** Opens the drawer from its icon and taps a row; gives what the row started, or null. */
    private static IntentForResult drawerRow(Activity screen, int row) {
        DrawerLayout dl = screen.findViewById(R.id.dl_drawer);
        ListView drawer = screen.findViewById(R.id.lv_drawercontent);
        // Clicking the drawer icon only begins the slide; the lines below finish it before a row
        // can be tapped.
        screen.findViewById(R.id.iv_drawer).performClick();
        // Robolectric does not draw: after the slide's time, run the frame step that moves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dl.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dl.isDrawerOpen(drawer));
        shadowOf(drawer).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Robolectric records the start in both lists; taking it here too keeps a later
        // nextStarted from seeing this start again and mistaking it for a new one.
        shadowOf(screen).getNextStartedActivity(); // the same start, also listed there
        // Null when the tapped row started nothing, as for the row of the current screen.
        return started;
    }

    private static int mailIcon(Activity screen) {
        // Compares by the resource the drawable was created from, since the drawable object itself
        // carries no resource id to compare.
        return shadowOf(((ImageView) screen.findViewById(R.id.iv_mail)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeAfterLoginShowsTheNameAndTheWeekOfDutiesWithARestDay() throws Exception {
        ActivityHome home = loginToHome("captain1", "Passw0rd1");
        assertEquals("Welcome, Tan Ah Kow", ((TextView) home.findViewById(R.id.tv_username)).getText().toString());
        ListView list = home.findViewById(R.id.lv_content);
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<DataShift> rows = ((AdapterShift) list.getAdapter()).dispdata;
        // The seed: one duty a day, two on Wednesdays, rest days at the weekend.
        assertEquals(8, rows.size());
        assertEquals(View.GONE, home.findViewById(R.id.tv_nodata).getVisibility());
        LocalDate today = LocalDate.now();
        // The first row is today at local midnight in epoch milliseconds, and row 7 is six days
        // later: seven days give eight rows because one day holds two duties.
        assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000, rows.get(0).date);
        assertEquals(today.plusDays(6).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000, rows.get(7).date);
        View first = list.getAdapter().getView(0, null, list);
        // The first row shows its date as day, full month name and year, built from the row's own
        // timestamp.
        assertEquals(UtilApp.timestamp2Date(rows.get(0).date, "d MMMM yyyy"), ((TextView) first.findViewById(R.id.tv_date)).getText().toString());
        boolean rest = false;
        for (int i = 0; i < rows.size(); i++) {
            DataShift s = rows.get(i);
            View row = list.getAdapter().getView(i, null, list);
            // Rest days are found by their description, so the test does not depend on which
            // weekday today is.
            if (s.shiftdesc.contains("Rest")) {
                rest = true;
                assertEquals("Rest Day", ((TextView) row.findViewById(R.id.tv_depot)).getText().toString());
                // A rest day's time slot is INVISIBLE rather than GONE, so it still takes up its
                // space in the row.
                assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_frto).getVisibility());
            }
            if (s.shiftdesc.startsWith("Split Duty 205 (PM)")) {
                // The second duty of a day comes after the first, under the same date.
                assertEquals("Split Duty 205 (AM)", rows.get(i - 1).shiftdesc);
                // The second duty carries showdate false and its date view is GONE, so the day's
                // date appears once.
                assertFalse(s.showdate);
                assertEquals(View.GONE, row.findViewById(R.id.tv_date).getVisibility());
                assertEquals(home.getString(R.string.time) + ": 16:30-20:00", ((TextView) row.findViewById(R.id.tv_frto)).getText().toString());
            }
        }
        // Guards against a week with no rest day, which would let the checks above pass without
        // running.
        assertTrue(rest);
    }

    @Test
    public void aCaptainWithoutARosterSeesNoData() throws Exception {
        // captain3 has no duties; the list loads in the background, so the test waits for the
        // no-data text before checking the list is empty.
        ActivityHome home = open(ActivityHome.class, session("captain3", "Passw0rd3"));
        waitFor(() -> home.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) home.findViewById(R.id.lv_content)).getAdapter().getCount());
    }

    @Test
    public void drawerMarksHomeAndEachRowOpensItsScreen() throws Exception {
        Intent extras = session();
        ActivityHome home = open(ActivityHome.class, extras);
        // Row 0 is Home itself: the tap starts nothing and Home stays open.
        assertNull(drawerRow(home, 0));
        assertFalse(home.isFinishing());
        ListView drawer = home.findViewById(R.id.lv_drawercontent);
        // Thirteen rows: rows 0 to 11 match the screens array below, and row 12 is logout, tested
        // on its own.
        assertEquals(13, drawer.getCount());
        // The row of the current screen is red and the rest black; getChildAt works here because
        // the drawer's rows are laid out.
        assertEquals(home.getColor(R.color.red), ((TextView) drawer.getChildAt(0).findViewById(R.id.tv_ditem)).getCurrentTextColor());
        assertEquals(home.getColor(R.color.black), ((TextView) drawer.getChildAt(1).findViewById(R.id.tv_ditem)).getCurrentTextColor());
        // A row scrolled out is reused for another: it shows that one's title, icon and colour.
        View reused = drawer.getAdapter().getView(7, drawer.getAdapter().getView(0, null, drawer), drawer);
        // The item list for Home from the drawer helper; index 7 is the payslip row, whose title
        // and icon the reused view must take over.
        DrawerItem payslips = UtilDrawer.getDrawerItems(home, 0)[7];
        assertEquals(payslips.strId, ((TextView) reused.findViewById(R.id.tv_ditem)).getText().toString());
        assertEquals(payslips.imgId, shadowOf(((ImageView) reused.findViewById(R.id.iv_ditem)).getDrawable()).getCreatedFromResId());
        assertEquals(home.getColor(R.color.black), ((TextView) reused.findViewById(R.id.tv_ditem)).getCurrentTextColor());

        // Indexed by drawer row; index 0 stays null because the Home row starts nothing.
        Class<?>[] screens = {null, ActivityChgPassword.class, ActivityMessageList.class, ActivityReportHazard.class,
                ActivityReqLeaveList.class, ActivityReqUniformAdd.class, ActivityPerformanceChoose.class, ActivityPayslipList.class,
                ActivityBusCheckLanding.class, ActivityReportFeedback.class, ActivityInfoHelp.class, ActivityContactUs.class};
        for (int row = 1; row < screens.length; row++) {
            // A fresh Home for each row, since most taps finish the one they came from.
            ActivityHome h = open(ActivityHome.class, extras);
            IntentForResult started = drawerRow(h, row);
            assertEquals("row " + row, screens[row].getName(), started.intent.getComponent().getClassName());
            // Every screen gets the same four session extras that Home was opened with.
            for (String key : new String[] {"PASSALONG", "USERID", "USERNAME", "TOKEN"}) {
                assertEquals(extras.getStringExtra(key), started.intent.getStringExtra(key));
            }
            // Change password, report hazard, feedback, help and contact us keep Home open below
            // them; every other row finishes Home as it starts its screen.
            boolean staysOpen = row == 1 || row == 3 || row == 9 || row == 10 || row == 11;
            assertEquals("row " + row, !staysOpen, h.isFinishing());
            // Only change password is started for a result, with code 1000; Robolectric reports -1
            // for a plain start.
            assertEquals(row == 1 ? 1000 : -1, started.requestCode);
        }
    }

    @Test
    public void logoutAsksNoStaysYesGoesToLoginWithoutSigningInAgain() throws Exception {
        ActivityHome home = open(ActivityHome.class, session());
        ActivityLogin.isLoggedin = true; // as the login screen leaves it
        // Row 12 asks first: the logout screen is started for a result with code 10000, and Home
        // acts only on the answer.
        IntentForResult ask = drawerRow(home, 12);
        assertEquals(ActivityLogout.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(10000, ask.requestCode);

        Activity no = follow(ask.intent);
        no.findViewById(R.id.tv_ans_no).performClick();
        assertTrue(no.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
        // Home learns the answer only through this call; a cancel leaves it open, starts nothing
        // and keeps the sign-in flag.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ActivityLogin.isLoggedin);

        Activity yes = follow(ask.intent);
        yes.findViewById(R.id.tv_ans_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        // An OK answer makes Home start the login screen, finish, and clear isLoggedin.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent next = nextStarted(home);
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(ActivityLogin.isLoggedin);
        Activity login = follow(next);
        // Idling lets the new login screen run its posted work; that it starts nothing shows it
        // does not sign in again on its own.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void changePasswordFromTheDrawerEndsOnLogin() throws Exception {
        ActivityHome home = open(ActivityHome.class, session());
        ActivityLogin.isLoggedin = true;
        IntentForResult chg = drawerRow(home, 1);
        assertFalse(chg.intent.hasExtra("FLAG"));
        ActivityChgPassword screen = (ActivityChgPassword) follow(chg.intent);
        ((EditText) screen.findViewById(R.id.et_pwd_current)).setText("Passw0rd1");
        ((EditText) screen.findViewById(R.id.et_pwd_new)).setText("Changed11");
        ((EditText) screen.findViewById(R.id.et_pwd_new_confirm)).setText("Changed11");
        screen.findViewById(R.id.tv_submit).performClick();
        // A successful change shows the pwdchged dialog; the screen sets RESULT_OK only after the
        // dialog is confirmed, so the test waits for it.
        assertEquals(screen.getString(R.string.pwdchged), dialogMessage());
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        // The test server's store now holds the new password for user 10001.
        assertEquals("Changed11", server.store.userById("10001").password);

        // Passing the OK result back makes Home send the captain to the login screen and finish,
        // as after logout.
        shadowOf(home).receiveResult(chg.intent, Activity.RESULT_OK, null);
        Intent next = nextStarted(home);
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        Activity login = follow(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        session("captain1", "Changed11");
    }

    @Test
    public void contactUsClosesAndHelpShowsTheAnswerOfATappedQuestion() throws Exception {
        Intent extras = session();
        ActivityHome home = open(ActivityHome.class, extras);
        // Contact us closes from its cancel icon.
        Activity contact = follow(drawerRow(home, 11).intent);
        contact.findViewById(R.id.iv_cancel).performClick();
        assertTrue(contact.isFinishing());

        // Help is opened from the same Home, which stayed open under contact us.
        Activity help = follow(drawerRow(home, 10).intent);
        assertFalse(home.isFinishing());
        String[] questions = help.getResources().getStringArray(R.array.help_questions);
        String[] answers = help.getResources().getStringArray(R.array.help_answers);
        AnimatedExpandableListView list = help.findViewById(R.id.elv_info);
        // One group per entry in the help_questions array.
        assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());
        assertEquals(questions[1], ((TextView) list.getChildAt(1).findViewById(R.id.tv_entry_group)).getText().toString());
        // Tapping the group at position 1 expands it; its answer is a child at list position 2,
        // read after 100 ms so the expand animation has run.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(list.isGroupExpanded(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(answers[1], ((TextView) list.getChildAt(2).findViewById(R.id.tv_entry_child)).getText().toString());
        // A second tap on the same group collapses it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertFalse(list.isGroupExpanded(1));
        help.findViewById(R.id.iv_cancel).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void mailIconFollowsUnreadMessagesAndAPushRefreshesIt() throws Exception {
        // A CopyOnWriteArrayList lets the route iterate while the test adds and sets entries.
        List<Boolean> read = new CopyOnWriteArrayList<>(List.of(true, true));
        // The route replaces the message list with one entry per flag, so the unread count is the
        // number of false flags: two true flags give zero and the no-mail icon.
        server.route("POST", "api/Message/GetAll", r -> {
            r.user();
            JSONArray data = new JSONArray();
            for (Boolean b : read) {
                data.put(new JSONObject().put("IsRead", b));
            }
            return Server.ok("data", data);
        });
        ActivityHome home = open(ActivityHome.class, session());
        assertEquals(R.drawable.icon_mail_none, mailIcon(home));

        // A third, unread message appears, and a push with a title and body follows.
        read.add(false);
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New message");
        push.putString("gcm.n.body", "Please report to the depot.");
        // The push is handed straight to the messaging service, which posts a notification with
        // its title and text and leads Home to fetch the count again.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New message", shadowOf(posted).getContentTitle().toString());
        assertEquals("Please report to the depot.", shadowOf(posted).getContentText().toString());
        waitFor(() -> mailIcon(home) == R.drawable.icon_mail_new);

        // A refused count (expired token, no renewal here) keeps the last known state.
        read.set(2, true);
        server.store.expireAccessTokens();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // Idling lets the refused refresh finish before the icon is read, so the unchanged icon is
        // not just a refresh still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon_mail_new, mailIcon(home));
    }

    @Test
    public void aDataOnlyPushShowsNoNotificationButRefreshesTheMailIcon() throws Exception {
        Intent extras = session();
        ActivityHome home = open(ActivityHome.class, extras);
        // The session's captain starts with two unread messages, so the icon shows new mail.
        waitFor(() -> mailIcon(home) == R.drawable.icon_mail_new);
        // The captain reads the two unread messages on another phone; a push with data only follows.
        for (String id : new String[] {"202", "203"}) {
            // Marks messages 202 and 203 read through the server's mark-read call, outside any
            // screen.
            UtilApp.doHttpPost(home.getString(R.string.url_base) + home.getString(R.string.url_msg_send_read),
                    List.of(new org.apache.http.message.BasicNameValuePair("MessageId", id)), extras.getStringExtra("TOKEN"));
        }
        Bundle push = new Bundle();
        // A push with one data field and no title or body.
        push.putString("MessageId", "206");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted, yet the count is fetched again and the icon turns to no mail.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        waitFor(() -> mailIcon(home) == R.drawable.icon_mail_none);
    }

    @Test
    public void eightMinutesWithoutATouchLogOut() throws Exception {
        ActivityHome home = open(ActivityHome.class, session());
        // Set as the login screen would, so the idle logout can be seen clearing it.
        ActivityLogin.isLoggedin = true;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One second short of eight minutes nothing has happened; the next second reaches exactly
        // eight minutes and the logout fires.
        looper.idleFor(Duration.ofMinutes(7).plusSeconds(59));
        assertNull(shadowOf(home).getNextStartedActivity());
        looper.idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted(home);
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // The login screen replaces the whole task, so Back cannot return to Home.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(home.isFinishing());
        assertFalse(ActivityLogin.isLoggedin);
    }
}
