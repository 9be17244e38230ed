/*
 * Drives the message list and detail screens of the session's captain against the test server.
 * openList waits for the four messages to load, and the row, titles, text and image helpers build
 * each row with getView, so checks do not depend on what is laid out. Opening a message finishes
 * the list and starts the detail, which marks the message read on the server; going back starts a
 * fresh list. unread asks the server for a count directly, so a test can see server state apart
 * from what a list shows.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import nec.esbu.bcms.adapter.ExpandableHeightGridView;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Messages: the list, hide read, search, delete, the detail that marks read, attachments. */
public class MessagesTest extends AppTest {
    /**
     * The four titles the session's captain sees, newest first; order matters because tests
     * compare whole lists with equals.
     */
    private static final List<String> ALL = Arrays.asList("Route 12 diversion", "Safety circular",
            "Depot car park closed", "Welcome to the BCMS app");

    private static ActivityMessageList openList(Intent extras) {
        ActivityMessageList list = open(ActivityMessageList.class, extras);
        // The list loads in the background; tests start only after all four rows are there.
        waitFor(() -> titles(list).size() == 4);
        return list;
    }

    private static View row(Activity list, int pos) {
        ListView lv = list.findViewById(R.id.lv_content);
        // A null convertView makes the adapter build a fresh row, so any position can be read even
        // if it is not on screen.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static List<String> titles(Activity list) {
        List<String> out = new ArrayList<>();
        // Counts the ListView's rows, so titles reflects filters such as hide read and search.
        for (int i = 0; i < ((ListView) list.findViewById(R.id.lv_content)).getCount(); i++) {
            out.add(text(row(list, i), R.id.tv_title));
        }
        return out;
    }

    private static String text(View v, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    private static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int unread(Intent extras) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Asks the server for the unread count with the given captain's id and token, through the
        // app's own UtilMsg helper.
        return UtilMsg.GetUnreadMessageCount(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_msg_getall),
                extras.getStringExtra("USERID"), extras.getStringExtra("TOKEN"));
    }

    /** Opens the row's message the way the captain does, and follows to the detail screen. */
    private static ActivityMessageDetail openMessage(ActivityMessageList list, int pos) throws Exception {
        // The tap goes on the row's content layout; the list finishes as the detail starts.
        row(list, pos).findViewById(R.id.rl_content).performClick();
        Intent next = nextStarted(list);
        assertEquals(ActivityMessageDetail.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());
        return (ActivityMessageDetail) follow(next);
    }

    @Test
    public void listShowsTheCaptainsMessagesNewestFirst() throws Exception {
        ActivityMessageList list = openList(session());
        // captain2's own message is not among them
        assertEquals(ALL, titles(list));

        View safety = row(list, 1);
        // The preview keeps the first 50 characters and adds " ..."; the 43-character text of the
        // depot row fits and is shown whole.
        assertEquals("Please read the attached safety circular before yo ...", text(safety, R.id.tv_msgpreview));
        assertEquals(UtilApp.timestamp2Date(1718600000000L, "HH:mm / d MMMM yy"), text(safety, R.id.tv_rcvdate));
        // Unread: unread icon and red title; its attachment icon is shown.
        assertEquals(R.drawable.icon_msg_unread, image(safety, R.id.iv_readstats));
        assertEquals(list.getColor(R.color.red), ((TextView) safety.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, safety.findViewById(R.id.iv_attach).getVisibility());

        View depot = row(list, 2);
        assertEquals("The depot parking area is closed on Sunday.", text(depot, R.id.tv_msgpreview));
        // A read message has a gray title and the read icon, and with no attachments the clip is
        // GONE.
        assertEquals(R.drawable.icon_msg_read, image(depot, R.id.iv_readstats));
        assertEquals(list.getColor(R.color.gray), ((TextView) depot.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(View.GONE, depot.findViewById(R.id.iv_attach).getVisibility());
    }

    @Test
    public void hideReadHidesTheReadOnesAndRefreshReloadsFromTheServer() throws Exception {
        Intent extras = session();
        ActivityMessageList list = openList(extras);
        // Hide read leaves only the two unread messages.
        click(list, R.id.cb_hideread);
        assertEquals(Arrays.asList("Route 12 diversion", "Safety circular"), titles(list));

        // the captain reads "Route 12 diversion" on another phone; the list learns it on refresh
        Context ctx = RuntimeEnvironment.getApplication();
        // Message 203 is marked read on the server directly; the list keeps its two rows until a
        // refresh fetches the list again.
        UtilApp.doHttpPost(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_msg_send_read),
                Arrays.asList(new BasicNameValuePair("MessageId", "203")), extras.getStringExtra("TOKEN"));
        assertEquals(2, titles(list).size());
        click(list, R.id.iv_refresh);
        // After the reload hide read still applies, so only the still unread circular stays.
        waitFor(() -> titles(list).equals(Arrays.asList("Safety circular")));

        click(list, R.id.cb_hideread);
        assertEquals(ALL, titles(list));
    }

    @Test
    public void aFailedRefreshShowsItsErrorAndKeepsTheList() throws Exception {
        ActivityMessageList list = openList(session());

        // The session has run out and cannot be renewed: the server refuses the list.
        String spent = RefreshTokenAsynTask.RefreshToken;
        // One renewal is run so the stored refresh token gets used, then the old value is put
        // back; with the access tokens also expired, the refresh has no way to a new token.
        new RefreshTokenAsynTask().doInBackground(new Object[0]);
        RefreshTokenAsynTask.RefreshToken = spent;
        server.store.expireAccessTokens();
        click(list, R.id.iv_refresh);
        // The server's refusal text is shown as it comes, and the four rows stay.
        assertEquals("Authorization has been denied for this request.", dialogMessage());
        assertEquals(ALL, titles(list));
        dialog().dismiss();

        // The server can't be reached.
        server.stop();
        // With the server stopped the dialog shows some other, non-empty reason; its exact text
        // depends on the connection failure, so only that is checked.
        click(list, R.id.iv_refresh);
        String reason = dialogMessage();
        assertTrue(reason, !reason.isEmpty() && !reason.startsWith("Authorization"));
        assertEquals(ALL, titles(list));
    }

    @Test
    public void searchFindsTitleOrTextAndClosingTheBarRestoresTheList() throws Exception {
        ActivityMessageList list = openList(session());
        click(list, R.id.iv_search);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_searchbar).getVisibility());
        // While the bar is open the search icon shows a cancel icon; the decor view is passed
        // because image takes any View.
        assertEquals(R.drawable.icon_cancel, image(list.getWindow().getDecorView(), R.id.iv_search));

        ((EditText) list.findViewById(R.id.et_search)).setText("car park");
        // The search starts from the bar's start area after the text is typed.
        click(list, R.id.rl_searchstart);
        // one in its title, one in its text
        assertEquals(Arrays.asList("Depot car park closed", "Welcome to the BCMS app"), titles(list));

        // Closing the bar also drops the filter and restores all four.
        click(list, R.id.iv_search);
        assertEquals(View.GONE, list.findViewById(R.id.rl_searchbar).getVisibility());
        assertEquals(R.drawable.icon_search, image(list.getWindow().getDecorView(), R.id.iv_search));
        assertEquals(ALL, titles(list));
    }

    @Test
    public void longPressAsksAndDeletesOnlyOnThePhone() throws Exception {
        ActivityMessageList list = openList(session());
        row(list, 0).findViewById(R.id.rl_content).performLongClick();
        assertEquals(list.getString(R.string.reallydelmsgqn), dialogMessage());
        // Cancel leaves the list as it was.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ALL, titles(list));

        row(list, 0).findViewById(R.id.rl_content).performLongClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the first row from this list only; subList(1, 4) is the other three
        // in order.
        assertEquals(ALL.subList(1, 4), titles(list));

        // the server still has it: a refresh brings it back
        click(list, R.id.iv_refresh);
        waitFor(() -> titles(list).equals(ALL));
    }

    @Test
    public void openingAMessageShowsItAndMarksItReadForThisCaptainOnly() throws Exception {
        // The two captains' counts differ because read flags are per captain: 2 unread for one, 3
        // for the other.
        Intent other = session("captain3", "Passw0rd3");
        Intent extras = session();
        assertEquals(2, unread(extras));
        assertEquals(3, unread(other));

        ActivityMessageDetail detail = openMessage(openList(extras), 0);
        assertEquals(detail.getString(R.string.messagescap), text(detail.getWindow().getDecorView(), R.id.tv_topbartitle));
        assertEquals(UtilApp.timestamp2Date(1719000000000L, "HH:mm / d MMMM yy"), text(detail.getWindow().getDecorView(), R.id.tv_time));
        assertEquals("Route 12 diversion", text(detail.getWindow().getDecorView(), R.id.tv_subject));
        assertEquals("Route 12 is diverted via Jalan Besar from Monday because of road works.",
                text(detail.getWindow().getDecorView(), R.id.tv_msg));

        // the message went to all captains; the read flag is captain1's own
        waitFor(() -> unread(extras) == 1);
        assertEquals(3, unread(other));

        // Back from the detail starts a new list, since the old one finished when the message
        // opened.
        detail.onBackPressed();
        Intent back = nextStarted(detail);
        assertEquals(ActivityMessageList.class.getName(), back.getComponent().getClassName());
        Activity list = follow(back);
        waitFor(() -> titles(list).size() == 4);
        assertEquals(R.drawable.icon_msg_read, image(row(list, 0), R.id.iv_readstats));
        assertEquals(list.getColor(R.color.gray), ((TextView) row(list, 0).findViewById(R.id.tv_title)).getCurrentTextColor());
    }

    @Test
    public void tappingAnAttachmentDownloadsItAndOffersItToAViewer() throws Exception {
        ActivityMessageDetail detail = openMessage(openList(session()), 1);
        ExpandableHeightGridView gv = detail.findViewById(R.id.gv_attachment);
        // The safety circular has two attachments, shown by file name.
        assertEquals(2, gv.getAdapter().getCount());
        assertEquals("circular.pdf", text(gv.getAdapter().getView(0, null, gv), R.id.txtFileName));
        assertEquals("roster_notes.txt", text(gv.getAdapter().getView(1, null, gv), R.id.txtFileName));
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager host = shadowOf(dm);

        // without the storage permission the tap asks for it and downloads nothing
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, host.getRequestCount());

        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
        assertEquals(1, host.getRequestCount());
        // The query gives the one queued download, whose id the shadow needs to find the request.
        Cursor queued = dm.query(new DownloadManager.Query());
        queued.moveToFirst();
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = host.getRequest(id);
        assertEquals(server.baseUrl + "files/circular.pdf", shadowOf(request).getUri().toString());
        File target = new File(shadowOf(request).getDestination().getPath());
        // The file is saved under its own name in a Download folder.
        assertEquals("Download/circular.pdf", target.getParentFile().getName() + "/" + target.getName());

        // the host's download manager fetches the file (no token) and reports it done
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        assertEquals("application/pdf", http.getContentType());
        try (InputStream in = http.getInputStream()) {
            Files.write(target.toPath(), in.readAllBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        detail.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // On completion the app offers the file to a viewer through its FileProvider authority,
        // with a new task and read permission on the URI.
        Intent view = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("nec.esbu.bcms.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(view.getData().getPath().endsWith("/Download/circular.pdf"));
        // The %PDF- start shows the bytes written are the PDF the server sent.
        assertTrue(new String(Files.readAllBytes(target.toPath()), "ISO-8859-1").startsWith("%PDF-"));
        // A notification titled with the file name and a toast also report the download.
        Notification done = shadowOf((NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("circular.pdf", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Download complete.", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Downloaded Successfully", ShadowToast.getTextOfLatestToast());
    }
}
