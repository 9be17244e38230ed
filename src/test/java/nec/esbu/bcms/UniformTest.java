/*
 * Drives the uniform screens (order, cart, order list and detail) under Robolectric against the
 * inherited test server and its seeded data. Tests reach a screen with open(...) and session(),
 * then move on by taking the next started intent with nextStarted and opening it with follow.
 * Screen contents are read through rows, which flattens a list into "a|b|c" strings, and text and
 * shown for single views. choose, settle and alert wait for the main looper and
 * AsyncTask.SERIAL_EXECUTOR to drain before reading. addToCart seeds the server's cart directly,
 * without going through a screen.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Uniform: entitlement, sizes and quota, cart, order, list and detail. */
public class UniformTest extends AppTest {

    /** The texts of a list's shown rows, one "a|b|c" string per row. */
    private static List<String> rows(ListView lv) {
        // Waits until the list has one child view per adapter item, so the rows read cover the
        // whole list rather than a partly laid-out one.
        waitFor(() -> lv.getChildCount() == lv.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            List<String> cells = new ArrayList<>();
            texts(lv.getChildAt(i), cells);
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    /**
     * Walks the view tree depth-first in child order, so cells appear left to right as laid out.
     * Views that are neither TextView nor ViewGroup, such as images, add nothing. A row of
     * TextViews "Pants", "3", "1", "2" and a year therefore reads "Pants|3|1|2|" plus that year.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Lets the screen lay out and its queued calls finish. (Robolectric's spinner reports a
     * selection both at once and again after layout, so each choice runs its call twice.)
     */
    private static void settle() {
        for (int round = 0; round < 2; round++) {
            // idleFor runs main-thread work posted up to 100 ms ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The serial executor runs tasks one at a time in order, so once this queued countdown
            // has run, every AsyncTask queued before it has finished.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            waitFor(() -> done.getCount() == 0);
        }
    }

    /** Chooses the entry with that label, as a user does once the spinner shows it. */
    private static void choose(Activity a, int id, String label) {
        // Settling first lets the spinner's adapter be filled before its entries are searched.
        settle();
        Spinner sp = a.findViewById(id);
        List<DataSpinner> entries = ((AdapterSpinnerData) sp.getAdapter()).mEntries;
        // The loop does not stop at a match, so a repeated label ends on its last entry; a missing
        // label leaves the selection as it was.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).typedesc.equals(label)) {
                sp.setSelection(i);
            }
        }
        // Settling afterwards lets the selection's follow-up calls and screen updates finish
        // before the test reads them.
        settle();
    }

    /** The newest alert once it shows this message. */
    private static AlertDialog alert(String message) {
        waitFor(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded explicitly. The message
            // must match exactly, and String.valueOf turns a null text into "null" instead of
            // throwing.
            return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()
                    && message.equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
    }

    /** A cart line stored as the order screen stores it. */
    private static void addToCart(Intent s, int serial, int quantity) throws Exception {
        // The line has the same fields the order screen sends. The call must report success, so a
        // failed seed stops the test at once.
        JSONObject line = new JSONObject().put("SerialNumber", serial).put("PersonnelNumber", s.getStringExtra("USERID")).put("Quantity", quantity);
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_base) + "Uniform/AddToCart";
        assertTrue(new JSONObject(UtilApp.doHttpPostJsonInput(url, line.toString(), s.getStringExtra("TOKEN"))).getBoolean("success"));
    }

    private static List<String> entitlement(Activity add) {
        ListView lv = add.findViewById(R.id.lv_content);
        // rows alone would accept an empty list, since 0 children equals 0 items, so at least one
        // entry is awaited first.
        waitFor(() -> lv.getAdapter().getCount() > 0);
        return rows(lv);
    }

    @Test
    public void orderScreenShowsTheEntitlementPeriodAndTable() throws Exception {
        Activity add = open(ActivityReqUniformAdd.class, session());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // In every row the fourth column is the second minus the third: 4-1=3 shirts, 3-1=2 pants,
        // 1-1=0 shoes.
        assertEquals(Arrays.asList("Shirt|4|1|3|" + year, "Pants|3|1|2|" + year, "Shoes|1|1|0|" + year), entitlement(add));
        assertEquals("01/01/" + year + " - 31/12/" + year, text(add, R.id.tv_entitlementPeriod));
        assertTrue(add.findViewById(R.id.tv_entitlementPeriod) instanceof CustomTextViewBrandonBold);
    }

    @Test
    public void choosingAnItemListsItsSizesAndASizeChecksTheQuota() throws Exception {
        Activity add = open(ActivityReqUniformAdd.class, session());
        // Safety shoes count against Shoes, whose balance is 0. Any size therefore shows
        // noentitlement and hides the quantity and submit controls.
        choose(add, R.id.sp_uniform_item, "Safety shoes");
        // The size adapter is taken after the item is chosen and counted after a size is picked.
        AdapterSpinnerData sizes = (AdapterSpinnerData) ((Spinner) add.findViewById(R.id.sp_size)).getAdapter();
        choose(add, R.id.sp_size, "UK 9");
        assertEquals(4, sizes.getCount());
        waitFor(() -> shown(add, R.id.tv_quotainfo));
        assertEquals(add.getString(R.string.noentitlement), text(add, R.id.tv_quotainfo));
        assertTrue(!shown(add, R.id.rl_qty) && !shown(add, R.id.tv_submit));

        choose(add, R.id.sp_uniform_item, "Long-sleeve shirt");
        choose(add, R.id.sp_size, "L");
        waitFor(() -> shown(add, R.id.tv_submit));
        assertTrue(shown(add, R.id.rl_qty) && !shown(add, R.id.tv_quotainfo));
        // Long-sleeve shirt draws on Shirt, which has 3 left. Five taps on plus stop at 3, and one
        // tap on minus gives 2.
        for (int i = 0; i < 5; i++) {
            add.findViewById(R.id.iv_qtyadd).performClick();
        }
        assertEquals("3", text(add, R.id.tv_qty));
        add.findViewById(R.id.iv_qtyminus).performClick();
        assertEquals("2", text(add, R.id.tv_qty));
    }

    @Test
    public void addingToTheCartAfterConfirmingStoresTheLineAndTheBadgeCountsIt() throws Exception {
        Activity add = open(ActivityReqUniformAdd.class, session());
        settle();
        // With an empty cart the badge is hidden.
        assertTrue(!shown(add, R.id.tv_cartitem_counter));
        choose(add, R.id.sp_uniform_item, "Long-sleeve shirt");
        choose(add, R.id.sp_size, "L");
        waitFor(() -> shown(add, R.id.tv_submit));
        // Quantity starts at 1, so two taps give the 3 shown in the confirmation text.
        add.findViewById(R.id.iv_qtyadd).performClick();
        add.findViewById(R.id.iv_qtyadd).performClick();
        add.findViewById(R.id.tv_submit).performClick();
        press(alert("Uniform item: Long-sleeve shirt\nSize: L\nRequest type: Entitlement\nQuantity: 3\n\nConfirm?"), AlertDialog.BUTTON_POSITIVE);
        press(alert(add.getString(R.string.uniformaddtocartsuccess)), AlertDialog.BUTTON_POSITIVE);

        // Dismissing the success dialog starts a new order screen, whose badge counts one cart
        // line.
        Activity again = follow(nextStarted(add));
        waitFor(() -> shown(again, R.id.tv_cartitem_counter));
        assertEquals("1", text(again, R.id.tv_cartitem_counter));
        // The cart now holds all three shirts that are left.
        choose(again, R.id.sp_uniform_item, "Short-sleeve shirt");
        choose(again, R.id.sp_size, "M");
        waitFor(() -> shown(again, R.id.tv_quotainfo));
        // Short-sleeve shirt also draws on Shirt, so nothing more can be added.
        assertEquals(again.getString(R.string.cannot_add_to_cart), text(again, R.id.tv_quotainfo));
        ((ActivityReqUniformAdd) again).gotoUniformCart(null);
        Activity cart = follow(nextStarted(again));
        waitFor(() -> !rows(cart.findViewById(R.id.lv_content)).isEmpty());
        assertEquals(Arrays.asList("Long-sleeve shirt|Shirt|L|3"), rows(cart.findViewById(R.id.lv_content)));
    }

    @Test
    public void theCartRemovesALineAndOrdersTheRestForAPickUpLocation() throws Exception {
        Intent s = session();
        // Serials 1103 and 2102 are the items and sizes that appear as the two rows below.
        addToCart(s, 1103, 2);
        addToCart(s, 2102, 1);
        Activity cart = open(ActivityReqUniformCart.class, s);
        ListView lv = cart.findViewById(R.id.lv_content);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Long-sleeve shirt|Shirt|L|2", "Trousers|Pants|32|1"), rows(lv));
        // A line carried in a bundle, as between screens, reads back as the same line.
        android.os.Bundle carried = new android.os.Bundle();
        carried.putParcelable("line", ((AdapterUniformCart) lv.getAdapter()).dispdata.get(1));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeBundle(carried);
        parcel.setDataPosition(0);
        // The class loader is passed so the bundle can rebuild DataUniformCart.
        DataUniformCart line = parcel.readBundle(DataUniformCart.class.getClassLoader()).getParcelable("line");
        assertEquals("Trousers|32|1", line.uniformItem + "|" + line.size + "|" + line.qty);
        // iv_field_5 in the second row is its remove control, which asks for confirmation before
        // the line is dropped.
        lv.getChildAt(1).findViewById(R.id.iv_field_5).performClick();
        press(alert(cart.getString(R.string.confirmMsgRemoveFromCart)), AlertDialog.BUTTON_POSITIVE);
        press(alert(cart.getString(R.string.uniformremovefromcartsuccess)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Long-sleeve shirt|Shirt|L|2"), rows(lv));

        // Submitting with no pick-up location chosen is refused before any order is sent.
        cart.findViewById(R.id.tv_submit).performClick();
        press(alert(cart.getString(R.string.pleaseselectalocation)), AlertDialog.BUTTON_POSITIVE);
        choose(cart, R.id.sp_location, "Bedok Depot");
        cart.findViewById(R.id.tv_submit).performClick();
        press(alert(cart.getString(R.string.uniformappsuccess)), AlertDialog.BUTTON_POSITIVE);
        Activity list = follow(nextStarted(cart));
        assertEquals(ActivityReqUniformList.class, list.getClass());
        // The seeded three orders plus the new one make 4, and the new order is listed first as
        // Pending.
        waitFor(() -> ((ListView) list.findViewById(R.id.lv_content)).getAdapter().getCount() == 4);
        assertTrue(rows(list.findViewById(R.id.lv_content)).get(0).matches("UO\\d{6}\\|Long-sleeve shirt\\|Pending\\|.*"));

        Activity add = open(ActivityReqUniformAdd.class, s);
        // Shirt now has 3 used (the seeded one plus the 2 just ordered), leaving 4-3=1, and the
        // emptied cart hides the badge again.
        assertEquals("Shirt|4|3|1|" + Calendar.getInstance().get(Calendar.YEAR), entitlement(add).get(0));
        settle();
        assertTrue(!shown(add, R.id.tv_cartitem_counter));
    }

    @Test
    public void theUniformListFiltersByStatusAndARowOpensItsDetail() throws Exception {
        Activity list = open(ActivityReqUniformList.class, session());
        ListView lv = list.findViewById(R.id.lv_content);
        // Three orders are seeded; the status filters below must show 1 ready, 2 collected, 0
        // pending and all 3.
        waitFor(() -> lv.getAdapter().getCount() == 3);
        List<String> all = rows(lv);
        assertTrue(all.get(0).matches("UO\\d{6}\\|Trousers\\|Ready for collection\\|\\d\\d/\\d\\d/\\d\\d"));
        assertTrue(all.get(1).contains("|Long-sleeve shirt|Collected|"));
        assertTrue(all.get(2).contains("|Safety shoes|Collected|"));
        int[][] filters = {{R.id.rb_readyforcollection, 1}, {R.id.rb_collected, 2}, {R.id.rb_pending, 0}, {R.id.rb_all, 3}};
        for (int[] f : filters) {
            list.findViewById(f[0]).performClick();
            assertEquals(f[1], rows(lv).size());
        }

        // tv_field_2 in the second row opens that order's detail.
        lv.getChildAt(1).findViewById(R.id.tv_field_2).performClick();
        Activity detail = follow(nextStarted(list));
        // The detail's order number must equal the first column of that list row.
        assertEquals(all.get(1).split("\\|")[0], text(detail, R.id.tv_orderno));
        assertEquals("Long-sleeve shirt", text(detail, R.id.tv_type));
        assertEquals("M", text(detail, R.id.tv_size));
        assertEquals("Ang Mo Kio Depot", text(detail, R.id.tv_location));
        assertEquals("1", text(detail, R.id.tv_qty));
        assertEquals("Entitlement", text(detail, R.id.tv_desc));
        assertEquals(detail.getString(R.string.collected), text(detail, R.id.tv_status));
        assertTrue(text(detail, R.id.tv_submitteddate).matches("\\d\\d/\\d\\d/\\d{4}") && shown(detail, R.id.ll_collecteddate));

        // Going back from the detail starts a list screen as a new activity, and its add button
        // leads to the order screen.
        detail.onBackPressed();
        Activity back = follow(nextStarted(detail));
        back.findViewById(R.id.iv_add).performClick();
        assertEquals(ActivityReqUniformAdd.class.getName(), nextStarted(back).getComponent().getClassName());
    }

    @Test
    public void anOrderRefusedByTheServerStopsAndTheCartKeepsTheRest() throws Exception {
        Intent s = session();
        // Serial 2101 is one trousers line and 1101 three long-sleeve shirts.
        addToCart(s, 2101, 1);
        addToCart(s, 1101, 3);
        // Meanwhile two shirts are ordered elsewhere, so the three in the cart exceed what is left.
        JSONObject other = new JSONObject().put("SerialNumber", 1201).put("PersonnelNumber", "10001").put("Quantity", 2).put("PickUpLocationID", "3");
        UtilApp.doHttpPostJsonInput(RuntimeEnvironment.getApplication().getString(R.string.url_base) + "Uniform/Add", other.toString(), s.getStringExtra("TOKEN"));
        Activity cart = open(ActivityReqUniformCart.class, s);
        ListView lv = cart.findViewById(R.id.lv_content);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        choose(cart, R.id.sp_location, "Woodlands Depot");
        cart.findViewById(R.id.tv_submit).performClick();
        // Shirt had 3 left; the 2 ordered directly leave 1, so the three in the cart are refused
        // with that count.
        press(alert("Only 1 of your Shirt entitlement is left."), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        // Afterwards only the refused shirt line remains; the trousers line no longer shows in the
        // cart.
        assertEquals(Arrays.asList("Long-sleeve shirt|Shirt|S|3"), rows(lv));

        // With the server stopped, the list's fetch fails and the message is err_getting_data,
        // then " - " and the cause.
        server.stop();
        Activity empty = open(ActivityReqUniformList.class, s);
        assertTrue(dialogMessage().startsWith(empty.getString(R.string.err_getting_data) + " - "));
    }
}
