/*
 * Lets a signed-in user pick a uniform item and size, checks the quota left for that size with the
 * server, and adds a chosen quantity to the uniform cart. onCreate checks the pass-along code,
 * builds the views in init, then starts the item and entitlement fetches. Choosing an item loads
 * its sizes, and choosing a size runs the quota check that decides whether the quantity stepper
 * and submit button appear. Server calls for items, sizes, quota, entitlements, cart count and the
 * add run as AsyncTasks, and their onPostExecute methods update shared state: the spinner adapters
 * and the fields mQty, quotaLeft and orderableCount. Submit reads those fields behind a
 * confirmation dialog, and a Handler-posted task signs the user out after a period without
 * interaction.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current selection (mUniformItemCode, mSizeCode, mQty) and the last quota figures in
 * fields, so the spinner listeners, the button handlers and the async tasks all work on the same
 * values.
 */
public class ActivityReqUniformAdd extends Activity {

    /**
     * Log tag for the verbose traces written by the request tasks.
     */
    private static final String TAG = "ActivityReqUniformAdd";

    private Context mContext;
    /**
     * Read from the BCMS preferences in onCreate and sent as the Gender form field when items and
     * sizes are fetched. It is null when no GENDER value was stored, because null is the default
     * passed to getString.
     */
    private String gender;
    private AdapterSpinnerData mSpUniformLocation;
    /**
     * Backs spUniformItem. Once GetUniformItem has loaded, index 0 holds a "-1" placeholder, so
     * spinner positions index mEntries directly.
     */
    private AdapterSpinnerData mSpUniformItem;
    private String mLocationCode = "-1";
    /**
     * "-1" means no uniform item is chosen. The item listener sets it, and GetUniformItem resets
     * it after each reload.
     */
    private String mUniformItemCode = "-1";
    private Spinner spUniformItem;
    /**
     * Rebuilt by GetUniformSize each time a real item is picked, with its own "-1" placeholder at
     * index 0.
     */
    private AdapterSpinnerData mSpUniformSize;
    private Spinner spSize;
    private Spinner spLocation;
    private TextView tvSizeDesc;
    /**
     * Size key from the size spinner. CheckQuota and AddOrder convert it with Integer.valueOf into
     * SerialNumber, and "-1" means no size is chosen.
     */
    private String mSizeCode = "-1";
    /**
     * Built in onCreate from the intent extras. Its token goes with the server requests, and its
     * four values are forwarded when navigating to other screens.
     */
    private DataPassAlong mPa;
    /**
     * Quantity shown in tv_qty. The stepper keeps it between 1 and orderableCount, and every quota
     * check resets it to 1.
     */
    private int mQty = 1;
    /**
     * Figures from the last successful CheckQuota. They stay 0 until one succeeds, so the plus
     * button cannot raise mQty and submit would fail the quotaLeft test.
     */
    private Integer quotaLeft = 0, totalQtyInCart = 0, orderableCount = 0;
    private ListView lv;
    /**
     * Adapter for the entitlement list. It starts empty, and GetEntitlement refills its dispdata.
     */
    private AdapterUniformEntitlement mDisplayAdapter;
    private RelativeLayout rl_EntitlementList;
    private TextView tvqty, tvqi, tvsubmit, tvCartInfo, tvOrderableInfo;
    /**
     * Row holding the quantity stepper. It is shown only when the quota check finds both quota and
     * orderable count above zero.
     */
    private LinearLayout rlqty;

    /**
     * The drawer adapter, layout and list are wired in init and used by DrawerItemClickListener to
     * close the drawer after a tap.
     */
    private AdapterDrawer mDrawerAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    //Session State
    private long lastInteractionTime = System.currentTimeMillis();
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread. It holds the pending sessionTimeoutTask, which onUserInteraction and onDestroy
     * remove.
     */
    private final Handler handler = new Handler();

    /**
     * Runs once the inactivity delay passes without a reset. It clears the static login flag, then
     * starts the login screen with NEW_TASK and CLEAR_TASK, which drops the whole task, this
     * screen included, so back cannot return into the session.
     */
    private final Runnable sessionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ActivityLogin.isLoggedin = false;
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_add_uniform);
        mContext = this;
        // Private BCMS preferences; only GENDER is read here.
        SharedPreferences loginPrefs = getSharedPreferences("BCMS", MODE_PRIVATE);
        gender = loginPrefs.getString("GENDER", null);

        Intent intent = getIntent();
        String code = intent.getStringExtra("PASSALONG");
        // A caller that does not pass the expected pass-along code has the screen closed before
        // init, so no views are wired and no request is sent.
        if (!(code.equals(getString(R.string.passalong)))) {
            finish();
        } else {
            mPa = new DataPassAlong();
            mPa.code = code;
            mPa.token = intent.getStringExtra("TOKEN");
            mPa.userid = intent.getStringExtra("USERID");
            mPa.username = intent.getStringExtra("USERNAME");

            // init must run before the tasks start, because their onPostExecute methods fill
            // adapters and change views that init creates.
            init();
            // The token is passed as the task parameter and read there as arg[0]. The entitlement
            // task is queued right after and fills the list under the form.
            new GetUniformItem().execute(mPa.token);
            new GetEntitlement().execute();
        }


    }

    /**
     * Clears and hides the size-check note so text from an earlier size does not stay on screen.
     * Both spinner listeners call it, and CheckQuota calls it again before drawing its result.
     */
    public void hideSizeDesc() {
        tvSizeDesc.setVisibility(View.GONE);
        tvSizeDesc.setText("");
    }

    /**
     * Opens the cart with the same four extras and finishes this screen. The View parameter is not
     * used.
     */
    public void gotoUniformCart(View v) {
        Intent intent = new Intent(mContext, ActivityReqUniformCart.class);
        intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }


    /**
     * Looks up the views and wires the spinners, the stepper, the footer, the drawer and submit,
     * then starts the inactivity timer. The spinner adapters start empty; GetUniformItem and
     * GetUniformSize fill them later.
     */
    private void init() {
        rlqty = findViewById(R.id.rl_qty);
        tvsubmit = findViewById(R.id.tv_submit);
        tvqi = findViewById(R.id.tv_quotainfo);
        tvCartInfo = findViewById(R.id.tv_cartinfo);
        tvOrderableInfo = findViewById(R.id.tv_orderableinfo);
        tvSizeDesc = findViewById(R.id.tv_sizeDesc);


        spLocation = findViewById(R.id.sp_location);
        spUniformItem = findViewById(R.id.sp_uniform_item);
        spSize = findViewById(R.id.sp_size);

        /*RelativeLayout Entitlement_List*/
        rl_EntitlementList = findViewById(R.id.rl_EntitlementList);
        ArrayList<DataEntitlement> dispdata = new ArrayList<>();
        // The entitlement adapter starts empty; GetEntitlement fills its dispdata later and
        // re-measures the list.
        mDisplayAdapter = new AdapterUniformEntitlement(mContext, dispdata, mPa);
        lv = (ListView) findViewById(R.id.lv_content);
        mDisplayAdapter.notifyDataSetChanged();
        lv.setAdapter(mDisplayAdapter);
        UtilApp.setListViewHeightBasedOnItems(lv);


        /*Uniform Item##################################                      ===Start===*/
        ArrayList<DataSpinner> uniformItemDisplayItems = new ArrayList<DataSpinner>();
        // The item adapter wraps this empty list; GetUniformItem clears and refills mEntries in
        // place and then notifies.
        mSpUniformItem = new AdapterSpinnerData(mContext, uniformItemDisplayItems);
        spUniformItem.setAdapter(mSpUniformItem);
        spUniformItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideSizeDesc();
                // The position indexes mEntries directly because the spinner shows the adapter's
                // list in order. Position 0 is the "-1" placeholder after a load.
                mUniformItemCode = mSpUniformItem.mEntries.get(position).typecode;

                // Placeholder chosen: hide the size spinner and every view that depends on a size.
                // The inner check skips this when the size spinner is already not visible.
                if ("-1".equals(mUniformItemCode)) {
                    if (spSize.getVisibility() == View.VISIBLE) {
                        spSize.setVisibility(View.GONE);
                        tvqi.setVisibility(View.GONE);
                        tvCartInfo.setVisibility(View.GONE);
                        tvOrderableInfo.setVisibility(View.GONE);
                        rlqty.setVisibility(View.GONE);
                        tvsubmit.setVisibility(View.GONE);
                    }
                } else {
                    // A real item loads its sizes. GetUniformSize rebuilds the size list with its
                    // placeholder first and sets mSizeCode back to "-1", so a size chosen for the
                    // previous item is not kept.
                    new ActivityReqUniformAdd.GetUniformSize().execute(mPa.token);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });/*                                                               ===END===*/

        /*Size##########################################                      ===Start===*/
        ArrayList<DataSpinner> sizeDisplayItems = new ArrayList<DataSpinner>();
        mSpUniformSize = new AdapterSpinnerData(mContext, sizeDisplayItems);
        spSize.setAdapter(mSpUniformSize);
        spSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Called before the new size is read, so a note from the previous size disappears
                // even if the new check fails.
                hideSizeDesc();
                //call the check quota if all field is not "-1"
                mSizeCode = mSpUniformSize.mEntries.get(position).typecode;

                // Placeholder size: hide the quota text, stepper and submit so nothing can be sent
                // without a size.
                if ("-1".equals(mSizeCode)) {
                    tvqi.setVisibility(View.GONE);
                    tvCartInfo.setVisibility(View.GONE);
                    tvOrderableInfo.setVisibility(View.GONE);
                    rlqty.setVisibility(View.GONE);
                    tvsubmit.setVisibility(View.GONE);
                } else {
                    // A real size starts CheckQuota, which resets mQty to 1 and decides what to
                    // show.
                    new ActivityReqUniformAdd.CheckQuota().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });/*                                                               ===END===*/

        /*Quantity######################################                      ===Start===*/
        tvqty = findViewById(R.id.tv_qty);
        // Shows the starting quantity of 1 before any quota check has run.
        tvqty.setText(String.valueOf(mQty));
        findViewById(R.id.iv_qtyadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap comes from the last quota check. With orderableCount 3 and a start at 1,
                // two taps reach 3 and a third tap is ignored. With orderableCount 0 the button
                // does nothing.
                if (mQty < orderableCount) {
                    mQty++;
                    tvqty.setText(String.valueOf(mQty));
                }
            }
        });
        findViewById(R.id.iv_qtyminus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floor is 1, so the quantity sent can never be zero or negative.
                if (mQty > 1) {
                    mQty--;
                    tvqty.setText(String.valueOf(mQty));
                }
            }
        });/*                                                               ===END===*/

        /*Footer Menu###################################                      ===Start===*/
        findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each footer target gets the four pass-along extras, and this screen finishes so
                // it is not left on the back stack. overridePendingTransition(0, 0) turns off the
                // switch animation.
                Intent intent = new Intent(mContext, ActivityHome.class);
                intent.putExtra("PASSALONG", mPa.code);
                intent.putExtra("USERID", mPa.userid);
                intent.putExtra("USERNAME", mPa.username);
                intent.putExtra("TOKEN", mPa.token);
                mContext.startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        ImageView ivm = (ImageView) findViewById(R.id.iv_mail);
        // The unread badge is computed here when the screen is built. onNotice recomputes it
        // whenever a BROADCASTMESSAGE arrives while the screen is resumed.
        int msgc = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
        UtilMsg.setMsgImage(ivm, msgc);
        ivm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message list gets the same four extras as the other footer targets.
                Intent intent = new Intent(mContext, ActivityMessageList.class);
                intent.putExtra("PASSALONG", mPa.code);
                intent.putExtra("USERID", mPa.userid);
                intent.putExtra("USERNAME", mPa.username);
                intent.putExtra("TOKEN", mPa.token);
                mContext.startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        ImageView iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes to the uniform request list, the same target as the back button.
                Intent intent = new Intent(mContext, ActivityReqUniformList.class);
                intent.putExtra("PASSALONG", mPa.code);
                intent.putExtra("USERID", mPa.userid);
                intent.putExtra("USERNAME", mPa.username);
                intent.putExtra("TOKEN", mPa.token);
                mContext.startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
        mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
        // The same 5 is passed to getDrawerItems, to the adapter and, in DrawerItemClickListener,
        // to processDrawerAction. Keep all three in step when changing it.
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext,5),5);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        findViewById(R.id.iv_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer list as a side panel over the form.
                mDrawerLayout.openDrawer(mDrawerList);
            }
        });
        /*Footer Menu###################################                      ===END===*/

        tvsubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //check if quota left is less than qty
                if (quotaLeft < mQty) {
                    //showerrorpopup
                    UtilApp.showPopupMsg(mContext, getString(R.string.reachentquota));
                    return;
                }

                // Reached only when quotaLeft is at least mQty. For example, quotaLeft 2 with mQty
                // 3 stopped at the popup above, while quotaLeft 2 with mQty 2 gets here. The item
                // and size text comes from mEntries at each spinner's current position.
                String msg = getString(R.string.uniformitem_new) + ": "
                        + mSpUniformItem.mEntries.get(spUniformItem.getSelectedItemPosition()).typedesc + "\n";

                msg += getString(R.string.size_new) + ": "
                        + mSpUniformSize.mEntries.get(spSize.getSelectedItemPosition()).typedesc + "\n";

                // The request type in the summary is always the literal Entitlement.
                msg += getString(R.string.request_type) + ": "
                        + "Entitlement" + "\n";

                msg += getString(R.string.quantity) + ": "
                        + mQty + "\n\n";

                msg += getString(R.string.confirm) + "?";

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(getString(R.string.uniform_request));
                alertDialog.setMessage(msg);
                // The dialog cannot be cancelled, so the user must choose yes or no. No just
                // closes it because its listener is null.
                alertDialog.setCancelable(false);

                alertDialog.setNegativeButton(getString(R.string.nocap_new), null);

                alertDialog.setPositiveButton(getString(R.string.yescap_new), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the yes button sends the order. AddOrder reads mSizeCode and mQty
                        // on its worker thread.
                        new AddOrder().execute();
                    }
                });

                alertDialog.show();
            }
        });

        // check if not interact for 8 minutes then will redirect to login page
        handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the badge refresh runs only while the
        // screen is in front. The cart count is fetched again on every resume.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));
        new ActivityReqUniformAdd.GetUniformCartItemCount().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. The receiver must be unregistered here so that
        // LocalBroadcastManager no longer delivers to it while paused.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so it cannot start the login screen after this activity is
        // gone.
        handler.removeCallbacks(sessionTimeoutTask);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long currentTime = System.currentTimeMillis();
        // Throttles the resets. An interaction less than APP_iNACTIVITY_BUFFER after the last
        // reset leaves the running timer alone, so the timeout counts from the last reset rather
        // than from the very last touch.
        if (currentTime - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) {
            lastInteractionTime = currentTime;

            // Reset the auto logout timer
            handler.removeCallbacks(sessionTimeoutTask);
            handler.postDelayed(sessionTimeoutTask, UtilConst.APP_iNACTIVITY_TIMEOUT);
        }
    }

    /**
     * Refreshes the mail badge when the BROADCASTMESSAGE broadcast arrives, using the same count
     * call as init.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImageView iv = (ImageView) findViewById(R.id.iv_mail);
            int msgc = UtilMsg.GetUnreadMessageCount(getString(R.string.url_base) + getString(R.string.url_msg_getall), mPa.userid, mPa.token);
            UtilMsg.setMsgImage(iv, msgc);
        }
    };

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with an explicit jump to the uniform request list,
        // carrying the four extras.
        Intent intent = new Intent(mContext, ActivityReqUniformList.class);
        intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void dologout() {
        Intent intent = new Intent(mContext, ActivityLogout.class);
        // The outcome comes back through onActivityResult under REQUEST_TYPE_LOGOUT.
        startActivityForResult(intent, UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code, or a logout that does not return RESULT_OK, leaves this screen
        // as it is.
        if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                //start login activity
                Intent intent = new Intent(mContext, ActivityLogin.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    /**
     * Fetches the cart item count on a worker thread through UtilUniformCartCount and shows it on
     * the cart badge.
     */
    public class GetUniformCartItemCount extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            String url = getString(R.string.url_base) + getString(R.string.url_uniform_cart);

            return UtilUniformCartCount.GetUniformCartItemCount(url, mPa.userid, mPa.token, ActivityReqUniformAdd.this);
        }

        @Override
        protected void onPostExecute(Integer count) {
            TextView tv = (TextView) findViewById(R.id.tv_cartitem_counter);
            // A positive count shows the badge, for example 3 shows "3". Zero or less hides it.
            if (count > 0) {
                tv.setText(String.valueOf(count));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Posts the chosen size, user and quantity as JSON to the add-to-cart endpoint with the token.
     * On success it reloads this screen; on any failure it shows err in a popup.
     */
    private class AddOrder extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pd;
        String err = null;

        @Override
        protected void onPreExecute() {
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            JSONObject jsonObject = new JSONObject();
            // Stays false on every failure path, and err then holds the text that onPostExecute
            // shows.
            Boolean successful = false;

            try {
                // A non-numeric size key makes Integer.valueOf throw, which sets the
                // invalid-parameter message and skips the request. For example, mSizeCode "12" and
                // mQty 2 give SerialNumber 12 and Quantity 2 next to the user id.
                jsonObject.put("SerialNumber", Integer.valueOf(mSizeCode));
                jsonObject.put("PersonnelNumber", mPa.userid);
                jsonObject.put("Quantity", mQty);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            } catch (JSONException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            }

            if (err == null) {

                // The body is sent as a JSON string; the token is the third argument.
                String result = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_uniform_addtocart), jsonObject.toString(), mPa.token);
                // A null result means the HTTP helper returned nothing. The error body is then
                // read from the static UtilApp.err as JSON with an errorMessage field, and if that
                // does not parse, the JSONException message is shown instead.
                if (result == null) {
                    Log.v(TAG, "get return null");
                    try {
                        JSONObject jo = new JSONObject(UtilApp.err);
                        err = jo.getString("errorMessage");
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                } else {
                    Log.v(TAG, "get return non null");
                    try {
                        JSONObject jo = new JSONObject(result);
                        // The reply must carry a boolean success. If the key is missing,
                        // getBoolean throws and its message becomes err.
                        if (jo.getBoolean("success")) {
                            Log.v(TAG, "success is true");
                            successful = true;
                        } else {
                            Log.v(TAG, "success is false, error occured");
                            err = jo.getString("errorMessage");
                        }
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                }
            }

            return successful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            UtilApp.dismissProgressDialog(pd);
            // On success the OK button starts this activity again with the same extras and
            // finishes the old one. That clears the form, and onResume fetches the new cart count.
            if (result.booleanValue()) {
                //create popup to show submit success and reload this page
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(getString(R.string.uniformaddtocartsuccess));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getString(R.string.okcap_new), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(mContext, ActivityReqUniformAdd.class);
                        intent.putExtra("PASSALONG", mPa.code);
                        intent.putExtra("USERID", mPa.userid);
                        intent.putExtra("USERNAME", mPa.username);
                        intent.putExtra("TOKEN", mPa.token);

                        mContext.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();


                    }
                });
                alertDialog.show();
            } else {
                // Failure shows whatever err holds: a server message, a parse message or the
                // invalid-parameter text.
                UtilApp.showPopupMsg(mContext, err);
            }
        }
    }

    /**
     * Follows the same request and reply handling as AddOrder but posts to the uniform-add
     * endpoint and also sends PickUpLocationID from mLocationCode. On success it goes to the
     * uniform request list.
     */
    private class RequestUniform extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pd;
        String err = null;

        @Override
        protected void onPreExecute() {
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            JSONObject jsonObject = new JSONObject();
            Boolean successful = false;

            try {
                jsonObject.put("SerialNumber", Integer.valueOf(mSizeCode));
                jsonObject.put("PersonnelNumber", mPa.userid);
                jsonObject.put("Quantity", mQty);
                jsonObject.put("PickUpLocationID", mLocationCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            } catch (JSONException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            }

            if (err == null) {
                String result = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_uniform_add), jsonObject.toString(), mPa.token);
                if (result == null) {
                    Log.v(TAG, "get return null");
                    try {
                        JSONObject jo = new JSONObject(UtilApp.err);
                        err = jo.getString("errorMessage");
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                } else {
                    Log.v(TAG, "get return non null");
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.getBoolean("success")) {
                            Log.v(TAG, "success is true");
                            successful = true;
                        } else {
                            Log.v(TAG, "success is false, error occured");
                            err = jo.getString("errorMessage");
                        }
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                }
            }

            return successful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            UtilApp.dismissProgressDialog(pd);
            // On success the OK button opens the request list with the four extras and finishes
            // this screen.
            if (result.booleanValue()) {
                //create popup to show submit success and go to the request list
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(getString(R.string.uniformappsuccess));
                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(mContext, ActivityReqUniformList.class);
                        intent.putExtra("PASSALONG", mPa.code);
                        intent.putExtra("USERID", mPa.userid);
                        intent.putExtra("USERNAME", mPa.username);
                        intent.putExtra("TOKEN", mPa.token);

                        mContext.startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();


                    }
                });
                alertDialog.show();
            } else {
                UtilApp.showPopupMsg(mContext, err);
            }
        }
    }

    /**
     * Asks the server how much quota is left for the chosen size and decides whether the stepper
     * and submit are offered.
     */
    private class CheckQuota extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after doInBackground returns.
         */
        Boolean successful = false;
        private String err;

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("SerialNumber", Integer.valueOf(mSizeCode));
                jsonObject.put("PersonnelNumber", mPa.userid);
                // The locale id comes from a string resource, as in the entitlement, item and size
                // requests.
                jsonObject.put("LocaleID", getString(R.string.localeID));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            } catch (JSONException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            }

            if (err == null) {

                // Posted to the quota-check endpoint with the token, handled the same way as in
                // AddOrder.
                String result = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_uniform_checkquota_1), jsonObject.toString(), mPa.token);
                if (result == null) {
                    Log.v(TAG, "get return null");
                    try {
                        JSONObject jo = new JSONObject(UtilApp.err);
                        err = jo.getString("errorMessage");
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                } else {
                    Log.v(TAG, "get return non null");
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.getBoolean("success")) {
                            Log.v(TAG, "success is true");
                            successful = true;
                            // Only a reply with success true is passed on to onPostExecute.
                            json = jo;
                        } else {
                            Log.v(TAG, "success is false, error occured");
                            err = jo.getString("errorMessage");
                        }
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                }
            } else {
                // Reached when building the body failed. This replaces the invalid-parameter text
                // with the no-info message, so that is what the popup shows.
                err = getString(R.string.err_noinforeturned);
                successful = false;
            }

            // An empty JSONObject comes back on failure. onPostExecute decides by successful, not
            // by the object.
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Each check restarts the quantity at 1, whatever the outcome, so a quantity from the
            // previous size cannot carry over.
            mQty = 1;
            if (!successful) {
                UtilApp.showPopupMsg(mContext, err);
            } else {
                String sizeCheck = "";
                try {
                    // Keys are read in order. If one is missing, the fields read before it keep
                    // their new values, the rest keep those of the previous check, and the display
                    // below still runs.
                    quotaLeft = result.getInt("availableQuota");
                    totalQtyInCart = result.getInt("totalQtyInCart");
                    orderableCount = result.getInt("orderableCount");
                    sizeCheck = result.getString("strSizeCheck");

                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }

                // These local lookups hide the fields of the same names but find the same views by
                // id.
                LinearLayout rlqty = findViewById(R.id.rl_qty);
                TextView tvqi = findViewById(R.id.tv_quotainfo);
                TextView tvsubmit = findViewById(R.id.tv_submit);

                hideSizeDesc();

                // No quota left: show the no-entitlement text and hide ordering. For example,
                // availableQuota 0 ends here even when orderableCount is 5.
                if (quotaLeft <= 0) {
                    //hide rlqty and tvsubmit and show tvqi
                    tvqi.setText(getString(R.string.noentitlement));
                    tvqi.setVisibility(View.VISIBLE);
                    rlqty.setVisibility(View.GONE);
                    tvsubmit.setVisibility(View.GONE);
                    tvCartInfo.setVisibility(View.GONE);
                    tvOrderableInfo.setVisibility(View.GONE);
                } else //check quantity left
                {
                    // Quota is left but nothing can be ordered, for example availableQuota 4 and
                    // orderableCount 0, so the cannot-add text is shown.
                    if (orderableCount <= 0) {
                        //hide rlqty and tvsubmit and show tvqi
                        tvqi.setText(getString(R.string.cannot_add_to_cart));
                        tvqi.setVisibility(View.VISIBLE);
                        rlqty.setVisibility(View.GONE);
                        tvsubmit.setVisibility(View.GONE);
                        tvCartInfo.setVisibility(View.GONE);
                        tvOrderableInfo.setVisibility(View.GONE);
                    } else {
                        //show quantity and submit
                        tvqi.setVisibility(View.GONE);
                        // Both values are positive here, for example availableQuota 4 and
                        // orderableCount 2, so the stepper starts at 1 and can go up to 2.
                        tvqty.setText(String.valueOf(mQty));
                        rlqty.setVisibility(View.VISIBLE);
                        tvsubmit.setVisibility(View.VISIBLE);
                        tvCartInfo.setVisibility(View.GONE);
                        tvOrderableInfo.setVisibility(View.GONE);

                        // The size note from strSizeCheck is shown only when it is non-empty.
                        // hideSizeDesc above has already removed any older note.
                        if (!TextUtils.isEmpty(sizeCheck)) {
                            tvSizeDesc.setVisibility(View.VISIBLE);
                            tvSizeDesc.setText(sizeCheck);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the user's entitlement period and the per-type totals, then fills the list under the
     * form.
     */
    private class GetEntitlement extends AsyncTask<Void, Void, JSONObject> {
        Boolean successful = false;
        private String err;

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            JSONObject jsonObject = new JSONObject();

            try {
                // The body holds only the user id and the locale; no item or size is involved.
                jsonObject.put("PersonnelNumber", mPa.userid);
                jsonObject.put("LocaleID", getString(R.string.localeID));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            } catch (JSONException e) {
                e.printStackTrace();
                err = getString(R.string.err_invalid_parameter);
            }

            if (err == null) {

                String result = UtilApp.doHttpPostJsonInput(getString(R.string.url_base) + getString(R.string.url_uniform_getEntitlement), jsonObject.toString(), mPa.token);
                if (result == null) {
                    Log.v(TAG, "get return null");
                    try {
                        JSONObject jo = new JSONObject(UtilApp.err);
                        err = jo.getString("errorMessage");
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                } else {
                    Log.v(TAG, "get return non null");
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.getBoolean("success")) {
                            Log.v(TAG, "success is true");
                            successful = true;
                            json = jo;
                        } else {
                            Log.v(TAG, "success is false, error occured");
                            err = jo.getString("errorMessage");
                        }
                    } catch (JSONException e) {
                        err = e.getMessage();
                        e.printStackTrace();
                    }
                }
            } else {
                // As in CheckQuota, a failed body build ends with the no-info message.
                err = getString(R.string.err_noinforeturned);
                successful = false;
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            DataEntitlement si;

            // The list is cleared before the success check, so rows from an earlier load are never
            // doubled.
            mDisplayAdapter.dispdata.clear();

            if (successful == false) {
                UtilApp.showPopupMsg(mContext, err);
            } else {
                try {
                    //Get Entitlement Period
                    CustomTextViewBrandonBold tv_EntitlementPeriod = findViewById(R.id.tv_entitlementPeriod);
                    // The period text is read first. If strEntitlementPeriod is missing, the
                    // JSONException skips the list as well.
                    tv_EntitlementPeriod.setText(result.getString("strEntitlementPeriod"));
                    //go through the result array
                    JSONArray entitlements = result.getJSONArray("lstEntitlement");
                    //add the entitlements if there are any
                    if (entitlements.length() > 0)
                    {
                        //initialize all the values
                        for (int i = 0; i < entitlements.length(); i++) {

                            // Each element maps Type, Total, Used, Remaining and FinancialYear
                            // into one row. A missing key stops the loop at that element.
                            JSONObject entitlement = entitlements.getJSONObject(i);
                            si = new DataEntitlement();
                            si._uniformType = entitlement.getString("Type");
                            si._totalEntitlement = entitlement.getInt("Total");
                            si._used = entitlement.getInt("Used");
                            si._remaining = entitlement.getInt("Remaining");
                            si._financialYear = entitlement.getInt("FinancialYear");

                            mDisplayAdapter.dispdata.add(si);
                        }


                        // setData is called on the adapter before the redraw. The ListView height
                        // is then recomputed from its items, which init also did for the empty
                        // list.
                        mDisplayAdapter.setData();
                        mDisplayAdapter.notifyDataSetChanged();


                        UtilApp.setListViewHeightBasedOnItems(lv);
                    }

                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the sizes for mUniformItemCode and gender as form fields, then rebuilds the size
     * spinner.
     */
    private class GetUniformSize extends AsyncTask<String, Void, ArrayList<DataSpinner>> {

        ProgressDialog pd;
        String err = null;

        @Override
        protected void onPreExecute() {
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected ArrayList<DataSpinner> doInBackground(String... arg) {

            ArrayList<DataSpinner> dispdata = new ArrayList<DataSpinner>();

            ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
            formparams.add(new BasicNameValuePair("UniformItem", mUniformItemCode));
            formparams.add(new BasicNameValuePair("LocaleID", getString(R.string.localeID)));
            // gender may be null here when the preference was never stored.
            formparams.add(new BasicNameValuePair("Gender", gender));

            // Unlike the JSON tasks, this request uses form parameters, with the token taken from
            // arg[0].
            String result = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_uniform_size), formparams, arg[0]);
            if (result == null) {
                Log.v(TAG, "get return null");
                try {
                    JSONObject jo = new JSONObject(UtilApp.err);
                    err = jo.getString("errorMessage");
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            } else {
                Log.v(TAG, "get return non null");
                try {
                    DataSpinner si;
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("success")) {
                        Log.v(TAG, "success is true");
                        // A success reply with a null data field uses a non-empty errorMessage if
                        // present, and otherwise the generic no-info text.
                        if (jo.isNull("data")) {
                            Log.v(TAG, "data is null");
                            if (!"".equals(jo.getString("errorMessage"))) {
                                err = jo.getString("errorMessage");
                            }
                            if (err == null) {
                                err = getString(R.string.err_noinforeturned);
                            }
                        } else {

                            Log.v(TAG, "data is not null");
                            JSONArray items = jo.getJSONArray("data");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                String itemdesc = item.getString("Value");
                                // Entries with an empty Value are dropped. For example, a data
                                // array holding Key 12 with Value M and Key 13 with an empty Value
                                // gives one size: M with code 12.
                                if (!"".equals(itemdesc)) {
                                    si = new DataSpinner();
                                    si.typecode = item.getString("Key");
                                    si.typedesc = itemdesc;
                                    dispdata.add(si);
                                }
                            }
                        }
                    } else {
                        Log.v(TAG, "success is false, error occured");
                        err = jo.getString("errorMessage");
                    }
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }

            return dispdata;
        }

        @Override
        protected void onPostExecute(ArrayList<DataSpinner> result) {
            UtilApp.dismissProgressDialog(pd);

            // err decides the outcome, so a success with an empty data array still shows the
            // spinner, holding only the placeholder.
            if (err == null) {
                mSpUniformSize.mEntries.clear();
                // The placeholder with code "-1" goes at index 0, the value both listeners treat
                // as nothing chosen.
                DataSpinner si = new DataSpinner();
                si.typecode = "-1";
                si.typedesc = getString(R.string.selectsize);
                mSpUniformSize.mEntries.add(si);
                for (int i = 0; i < result.size(); i++) {
                    mSpUniformSize.mEntries.add(result.get(i));
                }

                mSpUniformSize.notifyDataSetChanged();

                Spinner spinner = (Spinner) findViewById(R.id.sp_size);

                spinner.setSelection(0);

                // Resetting mSizeCode keeps a size from the previous item from being used with the
                // new one.
                mSizeCode = "-1";

                spinner.setVisibility(View.VISIBLE);
            } else {
                // Any error hides the size spinner and every quota, stepper and submit view before
                // showing the message.
                spSize.setVisibility(View.GONE);
                tvqi.setVisibility(View.GONE);
                tvCartInfo.setVisibility(View.GONE);
                tvOrderableInfo.setVisibility(View.GONE);
                rlqty.setVisibility(View.GONE);
                tvsubmit.setVisibility(View.GONE);
                UtilApp.showPopupMsg(mContext, err);
            }
        }
    }

    /**
     * Fetches the uniform items for the stored gender and locale, then rebuilds the item spinner.
     * The reply handling is the same as in GetUniformSize, including dropping entries with an
     * empty Value.
     */
    private class GetUniformItem extends AsyncTask<String, Void, ArrayList<DataSpinner>> {

        ProgressDialog pd;
        String err = null;

        @Override
        protected void onPreExecute() {
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected ArrayList<DataSpinner> doInBackground(String... arg) {

            ArrayList<DataSpinner> dispdata = new ArrayList<DataSpinner>();

            ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
            formparams.add(new BasicNameValuePair("LocaleID", getString(R.string.localeID)));
            formparams.add(new BasicNameValuePair("Gender", gender));

            // Only the locale and gender are sent; no item code exists yet at this point.
            String result = UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_uniform_item), formparams, arg[0]);
            if (result == null) {
                Log.v(TAG, "get return null");
                try {
                    JSONObject jo = new JSONObject(UtilApp.err);
                    err = jo.getString("errorMessage");
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            } else {
                Log.v(TAG, "get return non null");
                try {
                    DataSpinner si;
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("success")) {
                        Log.v(TAG, "success is true");
                        if (jo.isNull("data")) {
                            Log.v(TAG, "data is null");
                            if (!"".equals(jo.getString("errorMessage"))) {
                                err = jo.getString("errorMessage");
                            }
                            if (err == null) {
                                err = getString(R.string.err_noinforeturned);
                            }
                        } else {

                            Log.v(TAG, "data is not null");
                            JSONArray items = jo.getJSONArray("data");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                String itemdesc = item.getString("Value");
                                if (!"".equals(itemdesc)) {
                                    si = new DataSpinner();
                                    si.typecode = item.getString("Key");
                                    si.typedesc = itemdesc;
                                    dispdata.add(si);
                                }
                            }
                        }
                    } else {
                        Log.v(TAG, "success is false, error occured");
                        err = jo.getString("errorMessage");
                    }
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }

            return dispdata;
        }

        @Override
        protected void onPostExecute(ArrayList<DataSpinner> result) {
            UtilApp.dismissProgressDialog(pd);

            if (err == null) {
                // The entries are rebuilt in place because the spinner keeps the adapter created
                // in init.
                mSpUniformItem.mEntries.clear();
                DataSpinner si = new DataSpinner();
                si.typecode = "-1";
                si.typedesc = getString(R.string.selectuniformitem_new);
                mSpUniformItem.mEntries.add(si);
                for (int i = 0; i < result.size(); i++) {
                    mSpUniformItem.mEntries.add(result.get(i));
                }

                mSpUniformItem.notifyDataSetChanged();

                Spinner spinner = (Spinner) findViewById(R.id.sp_uniform_item);

                spinner.setSelection(0);

                // mUniformItemCode returns to "-1" to match the placeholder now selected at index
                // 0.
                mUniformItemCode = "-1";

                spinner.setVisibility(View.VISIBLE);

            } else {
                // On failure the size row and ordering views are hidden, and the item spinner
                // keeps whatever it held before.
                spSize.setVisibility(View.GONE);
                tvqi.setVisibility(View.GONE);
                tvCartInfo.setVisibility(View.GONE);
                tvOrderableInfo.setVisibility(View.GONE);
                rlqty.setVisibility(View.GONE);
                tvsubmit.setVisibility(View.GONE);
                UtilApp.showPopupMsg(mContext, err);
            }
        }
    }

    /**
     * Fetches pickup locations with a GET that carries only the token, and maps LocationID and
     * Name into spinner entries.
     */
    private class GetLocation extends AsyncTask<String, Void, ArrayList<DataSpinner>> {

        ProgressDialog pd;
        String err = null;

        @Override
        protected void onPreExecute() {
            pd = UtilApp.showProgressDialog(mContext, null, getString(R.string.plswait));
        }

        @Override
        protected ArrayList<DataSpinner> doInBackground(String... arg) {

            ArrayList<DataSpinner> dispdata = new ArrayList<DataSpinner>();
            String result = UtilApp.doHttpGet(getString(R.string.url_base) + getString(R.string.url_get_pickup_location), mPa.token);
            if (result == null) {
                Log.v(TAG, "get return null");
                try {
                    JSONObject jo = new JSONObject(UtilApp.err);
                    err = jo.getString("errorMessage");
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            } else {
                Log.v(TAG, "get return non null");
                try {
                    DataSpinner si;
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("success")) {
                        Log.v(TAG, "success is true");
                        if (jo.isNull("data")) {
                            Log.v(TAG, "data is null");
                            if (!"".equals(jo.getString("errorMessage"))) {
                                err = jo.getString("errorMessage");
                            }
                            if (err == null) {
                                err = getString(R.string.err_noinforeturned);
                            }
                        } else {

                            Log.v(TAG, "data is not null");
                            JSONArray items = jo.getJSONArray("data");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                si = new DataSpinner();
                                // Unlike the item and size tasks, this loop keeps every entry,
                                // even one with an empty Name.
                                si.typecode = item.getString("LocationID");
                                si.typedesc = item.getString("Name");
                                dispdata.add(si);
                            }
                        }
                    } else {
                        Log.v(TAG, "success is false, error occured");
                        err = jo.getString("errorMessage");
                    }
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }

            return dispdata;
        }

        @Override
        protected void onPostExecute(ArrayList<DataSpinner> result) {
            UtilApp.dismissProgressDialog(pd);

            if (err == null) {
                mSpUniformLocation.mEntries.clear();
                DataSpinner si = new DataSpinner();
                si.typecode = "-1";
                si.typedesc = getString(R.string.selectlocation);
                mSpUniformLocation.mEntries.add(si);
                for (int i = 0; i < result.size(); i++) {
                    mSpUniformLocation.mEntries.add(result.get(i));
                }

                mSpUniformLocation.notifyDataSetChanged();
            } else {
                UtilApp.showPopupMsg(mContext, err);
            }
        }
    }

    /**
     * Closes the drawer before acting on the tap, so it is shut before any screen change.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mDrawerLayout.closeDrawer(mDrawerList);
            if (position == 12) {
                //log out option
                dologout();
            } else {
                boolean isedit = false;
                // Other positions go to UtilDrawer with mPa and isedit set to false.
                UtilDrawer.processDrawerAction(mContext, position, 5, mPa, isedit);
            }
        }
    }
}
