/*
 * Tests drive the leave list, application form, detail and cancel screens, the request-type
 * spinner and the commendation list against a stub LeaveApi that holds the applications, leave
 * types and quotas. Every date is an offset from TODAY, so seeded records and expected text stay
 * relative to the day of the run. Helpers read list rows through freshly built adapter views,
 * click and then drain the main looper, and set dates through the DatePickerDialog. applyElsewhere
 * posts an application straight to the server with the session token, changing data behind an open
 * screen; quota checks read captain 10001's remaining days for the current year from the stub.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubserver.LeaveApi;

/** Leave list, application, detail and cancel; the request-type spinner; commendations. */
public class RequestsTest extends AppTest {
    private static final int OK = android.content.DialogInterface.BUTTON_POSITIVE;
    /**
     * Every date the tests build or expect is an offset from this one value.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * For example, day(-30, "dd/MM/yy") is the date thirty days back with a two-digit year, the
     * form list cells use.
     */
    private static String day(int offset, String pattern) {
        return TODAY.plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
    }

    private static ListAdapter rows(Activity list) {
        return ((ListView) list.findViewById(R.id.lv_content)).getAdapter();
    }

    private static View row(Activity list, int row) {
        // A null convertView and parent make the adapter inflate a separate row view on each call.
        return rows(list).getView(row, null, null);
    }

    private static String cell(Activity list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Draining the main looper runs work the click posted, such as a list reload, before the
        // test checks the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(Activity add, int icon, int offset) {
        add.findViewById(icon).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        LocalDate d = TODAY.plusDays(offset);
        // DatePickerDialog months are zero-based while LocalDate's are 1 to 12, hence the minus
        // one.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(OK).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private LeaveApi leave() {
        return server.api(LeaveApi.class);
    }

    private int left(String type) {
        // The stub's remaining days for captain 10001 in this year's quota of the given type.
        return leave().currentQuota("10001", type, TODAY.getYear());
    }

    private Activity leaveList(Intent session) {
        Activity list = open(ActivityReqLeaveList.class, session);
        // At least four rows, the captain's seeded applications; >= also accepts lists that
        // already hold a newer one.
        waitFor(() -> rows(list).getCount() >= 4);
        return list;
    }

    /** An application sent from the captain's other device, with a JPEG of the given width or none. */
    private static void applyElsewhere(Intent session, String type, int from, int to, int width) {
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("BusCaptainID", "10001"));
        form.add(new BasicNameValuePair("StartDate", TODAY.plusDays(from).toString()));
        form.add(new BasicNameValuePair("EndDate", TODAY.plusDays(to).toString()));
        form.add(new BasicNameValuePair("LeaveType", type));
        // Width 0 sends an empty string for no picture; otherwise a blank JPEG of that width and
        // 48 high goes out base64-encoded.
        form.add(new BasicNameValuePair("Image64BitString", width == 0 ? "" : UtilApp.encodeBitmapToBase64(
                android.graphics.Bitmap.createBitmap(width, 48, android.graphics.Bitmap.Config.ARGB_8888),
                android.graphics.Bitmap.CompressFormat.JPEG, 90)));
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The raw reply must contain "success":true, so an application the server refuses fails
        // the test here.
        assertTrue(UtilApp.doHttpPost(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_leave_add), form,
                session.getStringExtra("TOKEN")).contains("\"success\":true"));
    }

    @Test
    public void leaveListShowsTheCaptainsApplicationsWithFiltersSortsAndRefresh() throws Exception {
        Intent session = session();
        Activity list = leaveList(session);
        assertEquals(4, rows(list).getCount());
        // By leave date, newest first: 503 (rejected), 502, 501, 504.
        assertEquals(day(-30, "dd/MM/yy"), cell(list, 0, R.id.tv_field_1));
        // A leave range shows its start, "-", a line break and its end.
        assertEquals(day(-10, "dd/MM/yy") + "-\n" + day(-6, "dd/MM/yy"), cell(list, 0, R.id.tv_field_2));
        assertEquals("Annual Leave", cell(list, 0, R.id.tv_field_3));
        assertEquals(list.getString(R.string.rejectedabbrcap), cell(list, 0, R.id.tv_field_4));
        // Sorting by apply date puts the application made 19 days ago first; sorting by leave date
        // restores the first order.
        click(list, R.id.iv_sort_applydate);
        assertEquals(day(-19, "dd/MM/yy"), cell(list, 0, R.id.tv_field_1));
        click(list, R.id.iv_sort_leavedate);
        assertEquals(day(-30, "dd/MM/yy"), cell(list, 0, R.id.tv_field_1));

        int[] filters = {R.id.rb_approved, R.id.rb_rejected, R.id.rb_cancelled, R.id.rb_pending, R.id.rb_all};
        // The seeded four split as two approved, one rejected, one cancelled and none pending; All
        // shows the four again.
        int[] counts = {2, 1, 1, 0, 4};
        for (int i = 0; i < filters.length; i++) {
            click(list, filters[i]);
            assertEquals(counts[i], rows(list).getCount());
        }

        // Annual leave 30 to 31 days ahead, with no picture.
        applyElsewhere(session, "AL", 30, 31, 0);
        click(list, R.id.iv_refresh);
        // Refresh reloads from the server; the new pending application has the latest leave date,
        // so it leads the list.
        waitFor(() -> rows(list).getCount() == 5);
        assertEquals(list.getString(R.string.pendingabbrcap), cell(list, 0, R.id.tv_field_4));
    }

    @Test
    public void applyingForLeaveStoresItPendingAndLowersTheQuota() throws Exception {
        installCamera();
        Activity list = leaveList(session());
        click(list, R.id.iv_add);
        Activity add = follow(nextStarted(list));
        String daysLeft = " " + add.getString(R.string.daysleft);
        // Annual leave is selected first; its row shows the stub's quota, a space and the daysleft
        // string.
        waitFor(() -> text(add, R.id.tv_leaveleft).equals(left("AL") + daysLeft));
        // The picture row stays hidden for annual leave.
        assertEquals(View.GONE, add.findViewById(R.id.rl_row5).getVisibility());
        int before = left("MC");
        ((Spinner) add.findViewById(R.id.sp_leavetype)).setSelection(1);
        // Type 1 is medical leave, which reveals the picture row and shows the medical quota.
        waitFor(() -> add.findViewById(R.id.rl_row5).getVisibility() == View.VISIBLE);
        assertEquals(before + daysLeft, text(add, R.id.tv_leaveleft));

        // A start three days back shows today, so the form does not accept a past start.
        pick(add, R.id.iv_datefr, -3);
        assertEquals(day(0, "dd/MM/yyyy"), text(add, R.id.et_datefr));
        // Moving the start to day 5 pushes the end to day 5 as well, keeping the end from
        // preceding the start.
        pick(add, R.id.iv_datefr, 5);
        assertEquals(day(5, "dd/MM/yyyy"), text(add, R.id.et_dateto));
        // An end of day 3, before the start at day 5, pulls the start back to day 3.
        pick(add, R.id.iv_dateto, 3);
        assertEquals(day(3, "dd/MM/yyyy"), text(add, R.id.et_datefr));
        // The range is now days 3 to 4, two days of leave.
        pick(add, R.id.iv_dateto, 4);

        click(add, R.id.tv_mcpic);
        ReportsTest.shoot(add, nextStarted(add), ReportsTest.photo(64, 48, 1));
        // The preview is scaled to the image_width_mc dimension, whatever the photo's own width.
        assertEquals((int) add.getResources().getDimension(R.dimen.image_width_mc), ReportsTest.shown(add, R.id.iv_mcpic).getWidth());
        click(add, R.id.iv_desc);
        ((EditText) add.findViewById(R.id.et_desc)).setText("Dental surgery");
        click(add, R.id.tv_submit);
        // The confirmation must be accepted before the application is sent.
        dialog().getButton(OK).performClick();
        assertEquals(add.getString(R.string.leaveappsuccess), dialogMessage());
        // The stub holds five applications before this one, so the new one is stored at index 5.
        LeaveApi.Application stored = leave().applications.get(5);
        assertEquals("MC", stored.type);
        assertEquals(TODAY.plusDays(3), stored.start);
        assertEquals(TODAY.plusDays(4), stored.end);
        assertEquals("Dental surgery", stored.applicantRemarks);
        // The photo was 64 wide, but the uploaded picture is 1024 wide, so the app scales it to
        // that width before sending.
        assertEquals(1024, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(stored.picture)).getWidth());
        // Two medical days come off this year's quota only when the start falls in this year; if
        // day 3 lands in the next year, this year's quota is unchanged.
        assertEquals(stored.start.getYear() == TODAY.getYear() ? before - 2 : before, left("MC"));

        // OK on the success dialog opens a new list showing the added application.
        dialog().getButton(OK).performClick();
        Activity again = follow(nextStarted(add));
        waitFor(() -> rows(again).getCount() == 5);
        click(again, R.id.rb_pending);
        assertEquals("Medical Leave", cell(again, 0, R.id.tv_field_3));
        assertEquals(day(3, "dd/MM/yy") + "-\n" + day(4, "dd/MM/yy"), cell(again, 0, R.id.tv_field_2));
    }

    @Test
    public void leaveFormWithoutTypesOrAPicturesFolderShowsItsMessagesAndKeepsThePhotoPrivate() throws Exception {
        installCamera();
        // Removing every leave type leaves the form with no types to offer.
        while (leave().types.length() > 0) {
            leave().types.remove(0);
        }
        Activity add = open(ActivityReqLeaveAdd.class, session());
        // The test waits until the latest dialog, shown while the form loads, is closed.
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        click(add, R.id.tv_submit);
        // Submitting with no types shows err_noinforeturned.
        assertEquals(add.getString(R.string.err_noinforeturned), dialogMessage());
        dialog().dismiss();

        // A file where the pictures folder belongs: the folder cannot be made.
        java.io.File pictures = add.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        // delete removes the empty pictures folder and createNewFile puts a plain file in its
        // place; both must succeed for the setup to hold.
        assertTrue(pictures.delete() && pictures.createNewFile());
        click(add, R.id.tv_mcpic);
        assertEquals(add.getString(R.string.err_startcamera), dialogMessage());
        dialog().dismiss();

        // Removing the file lets the app create the folder again.
        assertTrue(pictures.delete());
        click(add, R.id.tv_mcpic);
        ReportsTest.shoot(add, nextStarted(add), ReportsTest.photo(64, 48, 1));
        assertEquals((int) add.getResources().getDimension(R.dimen.image_width_mc), ReportsTest.shown(add, R.id.iv_mcpic).getWidth());
        // Exactly one file is kept in a CameraDemo folder under the directory getExternalFilesDir
        // returns for pictures.
        assertEquals(1, new java.io.File(pictures, "CameraDemo").list().length);
    }

    @Test
    public void applyingBeyondTheQuotaOrWithoutADocumentShowsTheServersMessage() throws Exception {
        Activity add = open(ActivityReqLeaveAdd.class, session());
        // The quota line begins with the annual-leave count and a space once the form has loaded.
        waitFor(() -> text(add, R.id.tv_leaveleft).startsWith(left("AL") + " "));
        ((Spinner) add.findViewById(R.id.sp_leavetype)).setSelection(2);
        // Type 2 is compassionate leave, with three days left.
        waitFor(() -> text(add, R.id.tv_leaveleft).startsWith("3 "));
        // Only the end is picked, day 4, so with the start at today the request spans five days,
        // days 0 to 4, which exceeds the three left.
        pick(add, R.id.iv_dateto, 4);
        String[] messages = {"You applied for 5 days of Compassionate Leave but have only 3 days left.",
                "Medical Leave needs a supporting document."};
        for (String message : messages) {
            click(add, R.id.tv_submit);
            dialog().getButton(OK).performClick();
            // The server's reason follows err_applying_leave and " - " in the error dialog.
            waitFor(() -> dialogMessage().startsWith(add.getString(R.string.err_applying_leave)));
            assertEquals(add.getString(R.string.err_applying_leave) + " - " + message, dialogMessage());
            dialog().dismiss();
            ((Spinner) add.findViewById(R.id.sp_leavetype)).setSelection(1);
            // The second pass switches to medical leave, sent without a document.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Still five applications: neither refused attempt was stored.
        assertEquals(5, leave().applications.size());
    }

    @Test
    public void detailShowsTheServersPictureAndCancellingAPendingOneGivesTheDaysBack() throws Exception {
        Intent session = session();
        int before = left("AL");
        // Annual leave for days 10 to 12, three days, with a 64-wide picture.
        applyElsewhere(session, "AL", 10, 12, 64);
        Activity list = leaveList(session);
        click(list, R.id.rb_pending);
        // Clicking the type cell of the only pending row opens its detail.
        row(list, 0).findViewById(R.id.tv_field_3).performClick();
        Activity detail = follow(nextStarted(list));
        assertEquals(detail.getString(R.string.pendingapproval), text(detail, R.id.tv_status));
        assertEquals(day(12, "dd/MM/yyyy"), text(detail, R.id.tv_to));
        // The picture arrives after the detail text, so the test waits for its row to appear.
        waitFor(() -> detail.findViewById(R.id.rl_pic).getVisibility() == View.VISIBLE);
        // The detail shows the server's picture at its own width.
        assertEquals(64, ReportsTest.shown(detail, R.id.iv_pic).getWidth());

        click(detail, R.id.tv_cancel);
        assertEquals(detail.getString(R.string.reallycancelreqqn), dialogMessage());
        dialog().getButton(OK).performClick();
        assertEquals(detail.getString(R.string.leavecancelled), dialogMessage());
        // The stored status becomes "4" and the three annual-leave days are back in the quota.
        assertEquals("4", leave().applications.get(5).status);
        assertEquals(before, left("AL"));
        // OK on the confirmation opens a new list.
        dialog().getButton(OK).performClick();
        Activity after = follow(nextStarted(detail));
        waitFor(() -> rows(after).getCount() == 5);
        click(after, R.id.rb_cancelled);
        // Cancelled now holds the seeded cancelled application and this one.
        assertEquals(2, rows(after).getCount());
    }

    @Test
    public void topBarSpinnerSwitchesBetweenTheRequestLists() throws Exception {
        Intent session = session();
        Activity list = leaveList(session);
        ((Spinner) list.findViewById(R.id.sp_menu)).setSelection(1);
        // Position 1 starts the uniform list and finishes the leave list.
        assertEquals(ActivityReqUniformList.class.getName(), nextStarted(list).getComponent().getClassName());
        assertTrue(list.isFinishing());

        Activity list2 = leaveList(session);
        ((Spinner) list2.findViewById(R.id.sp_menu)).setSelection(2);
        // Position 2 opens the commendations list; unlike position 1, it leaves the leave list
        // running.
        Activity reviews = follow(nextStarted(list2));
        waitFor(() -> rows(reviews).getCount() == 3);
        assertFalse(reviews.isFinishing());
        Spinner menu = reviews.findViewById(R.id.sp_menu);
        // The commendations screen's spinner shows its own entry as selected.
        assertEquals(reviews.getString(R.string.commendationscap), ((TextView) menu.getSelectedView()).getText().toString());
        // Choosing position 0 there starts the leave list.
        menu.setSelection(0);
        assertEquals(ActivityReqLeaveList.class.getName(), nextStarted(reviews).getComponent().getClassName());
    }

    @Test
    public void commendationsListShowsTheCaptainsRecordsWithFiltersAndOpensDetail() throws Exception {
        Activity list = open(ActivityReviewCommendationList.class, session());
        waitFor(() -> rows(list).getCount() == 3);
        // The first record has an incident date five days back and a record date three days back.
        assertEquals(day(-3, "dd/MM/yy"), cell(list, 0, R.id.tv_field_1));
        assertEquals(day(-5, "dd/MM/yy"), cell(list, 0, R.id.tv_field_2));
        assertEquals("Courteous service", cell(list, 0, R.id.tv_field_3));
        assertEquals(list.getString(R.string.commendation), cell(list, 0, R.id.tv_field_4));
        // A row that showed a date, bound again to the record without an incident date, shows none.
        View recycled = rows(list).getView(2, row(list, 0), null);
        assertEquals("Helpfulness", ((TextView) recycled.findViewById(R.id.tv_field_3)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.tv_field_2)).getText().toString());
        // The three records split into two commendations and one complaint.
        click(list, R.id.rb_commendations);
        assertEquals(2, rows(list).getCount());
        click(list, R.id.rb_complaints);
        assertEquals(1, rows(list).getCount());

        // The icon in field 5 of the complaint row opens its detail.
        row(list, 0).findViewById(R.id.iv_field_5).performClick();
        Activity detail = follow(nextStarted(list));
        assertEquals(detail.getString(R.string.complaintcap), text(detail, R.id.tv_subject));
        assertEquals("Driving behaviour", text(detail, R.id.tv_type));
        assertEquals(day(-13, "dd/MM/yyyy"), text(detail, R.id.tv_from));
        // Back from the detail starts the commendations list again.
        click(detail, R.id.iv_back);
        assertEquals(ActivityReviewCommendationList.class.getName(), nextStarted(detail).getComponent().getClassName());
    }
}
