/*
 * Fetches the user's messages from a server using the user id and token received in the intent,
 * parses the JSON reply into DataMessage rows, and shows them in a list where read messages can be
 * hidden, text can be searched, a row can be opened in detail or deleted after confirmation. The
 * credentials are re-passed as extras to every screen this activity opens. AdapterMessages keeps
 * the full list in dispdata and the rows on screen in dispdatashow; GetData refills dispdata, and
 * every filter rebuilds dispdatashow from it. A runnable posted on a Handler logs the user out
 * after a period without interaction, and onUserInteraction reschedules it.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessageList extends Activity {
    private Context mContext;
    private DataPassAlong mPa;

    /**
     * True while the search bar is expanded; the search icon's click handler reads it to choose
     * between opening and closing the bar.
     */
    private boolean mIsSBVisible = false;

    private AdapterMessages mDisplayAdapter;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;

    /**
     * Set when the activity object is built, so the first interaction counts from creation and not
     * from zero.
     */
    private long lastActivityTime = System.currentTimeMillis();

    /**
     * Created on the main thread with no looper argument, so logoutRunnable runs on the UI thread
     * and can start activities directly.
     */
    private final Handler handler = new Handler();
    /**
     * Clears the static login flag and opens the login screen with NEW_TASK and CLEAR_TASK, which
     * empties the task's back stack so Back cannot return to a logged-in screen.
     */
    private final Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityLogin.isLoggedin = false;
            Intent i = new Intent(mContext, ActivityLogin.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        mContext = this;

        // step 1 - check passalong
        Intent intent = getIntent();
        String strPa = intent.getStringExtra("PASSALONG");
        // The extra must equal the passalong string resource; otherwise the activity finishes
        // before init runs, so mPa stays null and no fetch or logout timer is started.
        if (!this.getString(R.string.passalong).equals(strPa)) {
            finish();
        } else {
            // step 2 - set up passalong data
            mPa = new DataPassAlong();
            mPa.code = strPa;
            mPa.token = intent.getStringExtra("TOKEN");
            mPa.userid = intent.getStringExtra("USERID");
            mPa.username = intent.getStringExtra("USERNAME");

            // step 3 - init activity
            init();
        }
    }

    /**
     * Wires every control, builds the empty adapter that GetData later fills, starts the first
     * fetch and arms the inactivity timer; it assumes mPa has already been set by onCreate.
     */
    private void init() {
        // set up home button
        ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting home keeps only one of these screens on the stack;
                // overridePendingTransition(0, 0) turns off the switch animation.
                Intent i = new Intent(mContext, ActivityHome.class);

                // re-pass in all information again
                i.putExtra("PASSALONG", mPa.code);
                i.putExtra("USERID", mPa.userid);
                i.putExtra("USERNAME", mPa.username);
                i.putExtra("TOKEN", mPa.token);

                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // set cb onclick handler
        CheckBox cb_hideread = (CheckBox) findViewById(R.id.cb_hideread);
        cb_hideread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // A checked box means hide read messages, so the adapter gets the inverse;
                // setShowRead rebuilds dispdatashow and the notify redraws the list.
                mDisplayAdapter.setShowRead(!cb.isChecked());
                mDisplayAdapter.notifyDataSetChanged();
            }
        });

        // set up expanding button
        ImageView iv_search = (ImageView) findViewById(R.id.iv_search);
        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView) v;
                RelativeLayout rl_sb = (RelativeLayout) findViewById(R.id.rl_searchbar);
                // Opening shows the bar, swaps the icon to cancel, focuses the text field and
                // raises the keyboard so the user can type at once.
                if (!mIsSBVisible) {
                    rl_sb.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.drawable.icon_cancel);
                    mIsSBVisible = true;
                    EditText et_search = (EditText) findViewById(R.id.et_search);
                    et_search.requestFocus();
                    UtilApp.showKeyboard(mContext);
                } else {
                    rl_sb.setVisibility(View.GONE);
                    iv.setImageResource(R.drawable.icon_search);
                    mIsSBVisible = false;
                    // Calling setShowRead with its own current value rebuilds dispdatashow from
                    // dispdata, which drops any search result while keeping the hide-read choice.
                    mDisplayAdapter.setShowRead(mDisplayAdapter.mShowRead);
                    mDisplayAdapter.notifyDataSetChanged();
                }
            }
        });

        // set up refresh button
        ImageView iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new GetData is built for each refresh because an AsyncTask instance can be
                // executed only once; its err field therefore starts null every time.
                GetData task = new GetData();
                task.execute(mPa.userid, mPa.token);
            }
        });

        RelativeLayout rl_searchstart = (RelativeLayout) findViewById(R.id.rl_searchstart);
        rl_searchstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilApp.hideKeyboard(mContext);
                v.clearFocus();

                EditText et_searchstart = (EditText) findViewById(R.id.et_search);
                String strSearch = et_searchstart.getText().toString().trim();

                // The search rebuilds the visible list from the full dispdata, not from the
                // hide-read result, and contains() is case-sensitive; an empty search text matches
                // every message because every string contains "".
                mDisplayAdapter.dispdatashow.clear();
                for (int i = 0; i < mDisplayAdapter.dispdata.size(); i++) {
                    DataMessage temp = mDisplayAdapter.dispdata.get(i);
                    if (temp.title.contains(strSearch) || temp.msg.contains(strSearch)) {
                        mDisplayAdapter.dispdatashow.add(temp);
                    }
                }

                mDisplayAdapter.notifyDataSetChanged();
            }
        });

        // set up list view
        ArrayList<DataMessage> data = new ArrayList<DataMessage>();
        // The adapter keeps this same list object as dispdata, so GetData fills it in place rather
        // than replacing it.
        mDisplayAdapter = new AdapterMessages(mContext, data, mPa);
        ListView lv_content = (ListView) findViewById(R.id.lv_content);
        lv_content.setAdapter(mDisplayAdapter);

        // set up nav drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
        mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);

        // Set the adapter for the list view
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 2), 2);
        mDrawerList.setAdapter(mDrawerAdapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // setup action bar
        ImageView iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
        iv_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        });

        // now refresh dat
        GetData task = new GetData();
        task.execute(mPa.userid, mPa.token);

        // start handler for checking
        handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
    }

    @Override
    protected void onDestroy(){
        // Removing the pending runnable stops a logout from firing after this screen is gone.
        handler.removeCallbacks(logoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long curtime = System.currentTimeMillis();
        // restart the inactivity timer at most every 30 seconds
        if(curtime - lastActivityTime > UtilConst.APP_iNACTIVITY_BUFFER) {
            lastActivityTime = curtime;
            handler.removeCallbacks(logoutRunnable);
            handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
        }
    }

    /**
     * Only redraws from the current dispdatashow; it does not reapply the hide-read or search
     * filter.
     */
    public void refreshList(){
        mDisplayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen with the same extras as the home button instead of popping
        // the stack, then finishes this activity.
        Intent i = new Intent(mContext, ActivityHome.class);

        // re-pass in all information again
        i.putExtra("PASSALONG", mPa.code);
        i.putExtra("USERID", mPa.userid);
        i.putExtra("USERNAME", mPa.username);
        i.putExtra("TOKEN", mPa.token);

        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * dispdata is the full message list, dispdatashow the subset on screen; getCount and getView
     * read only dispdatashow, so any change to dispdata shows only after setShowRead or a search
     * rebuilds it.
     */
    public class AdapterMessages extends BaseAdapter {
        public ArrayList<DataMessage> dispdata;
        public ArrayList<DataMessage> dispdatashow;

        private Context mContext;
        private DataPassAlong mPa;

        public boolean mShowRead = true;

        /**
         * Starts the visible list as a copy of every entry, so a fresh adapter shows all messages
         * with mShowRead true.
         */
        public AdapterMessages(Context context, ArrayList<DataMessage> data, DataPassAlong pa) {
            mContext = context;
            mPa = pa;
            dispdata = data;
            dispdatashow = new ArrayList<DataMessage>();

            for (int i=0;i<dispdata.size();i++) {
                dispdatashow.add(dispdata.get(i));
            }
        }

        /**
         * Clears and refills dispdatashow: with isshow true it copies all of dispdata, otherwise
         * only messages whose isread is false; callers must call notifyDataSetChanged afterwards.
         */
        public void setShowRead(boolean isshow) {
            mShowRead = isshow;

            dispdatashow.clear();
            if (mShowRead) {
                for (int i=0;i<dispdata.size();i++) {
                    dispdatashow.add(dispdata.get(i));
                }
            } else {
                for (int i=0;i<dispdata.size();i++) {
                    if (!dispdata.get(i).isread) {
                        dispdatashow.add(dispdata.get(i));
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return dispdatashow.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        /**
         * Holds the row's child views in the row's tag so a recycled row skips findViewById.
         */
        public class ViewHolder {
            public RelativeLayout rlcontent;
            public TextView tvtitle;
            public TextView tvmsgpreview;
            public TextView tvrcvdate;
            public ImageView ivreadstats;
            public ImageView iv_attach;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final View rowView;
            ViewHolder holder;

            // A null convertView means no recycled row, so a new row is inflated and its holder
            // built; otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                rowView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.list_messages, parent, false);

                // configure view holder
                holder = new ViewHolder();
                holder.rlcontent = (RelativeLayout) rowView.findViewById(R.id.rl_content);
                holder.tvtitle = (TextView) rowView.findViewById(R.id.tv_title);
                holder.tvmsgpreview = (TextView) rowView.findViewById(R.id.tv_msgpreview);
                holder.tvrcvdate = (TextView) rowView.findViewById(R.id.tv_rcvdate);
                holder.ivreadstats = (ImageView) rowView.findViewById(R.id.iv_readstats);
                holder.iv_attach = (ImageView) rowView.findViewById(R.id.iv_attach);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // now set up view holder
            holder.tvtitle.setText(dispdatashow.get(pos).title);

            // for display, only get 50 characters
            String strmsgpreview = dispdatashow.get(pos).msg;
            // Messages longer than 50 characters are cut: a 120-character message shows its first
            // 50 characters plus " ...", 54 in all; a null message is passed to setText unchanged.
            if (strmsgpreview != null) {
                if (strmsgpreview.length() > 50) {
                    strmsgpreview = strmsgpreview.substring(0, 50) + " ...";
                }
            }
            holder.tvmsgpreview.setText(strmsgpreview);

            holder.tvrcvdate.setText(UtilApp.timestamp2Date(dispdatashow.get(pos).rcvdate, "HH:mm / d MMMM yy"));
            // Every branch sets the icon and both text colours, so a recycled row never keeps the
            // read or unread look of the message it showed before.
            if (dispdatashow.get(pos).isread) {
                holder.ivreadstats.setImageResource(R.drawable.icon_msg_read);
                holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.gray));
                holder.tvmsgpreview.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                holder.ivreadstats.setImageResource(R.drawable.icon_msg_unread);
                holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.red));
                holder.tvmsgpreview.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            // The attachment icon shows only for a non-null, non-empty list and is hidden
            // otherwise, which also resets recycled rows.
            if (dispdatashow.get(pos).arrFileAttachment != null && !dispdatashow.get(pos).arrFileAttachment.isEmpty()) {
                holder.iv_attach.setVisibility(View.VISIBLE);
            } else {
                holder.iv_attach.setVisibility(View.GONE);
            }

            holder.rlcontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the login extras plus the message's fields and attachments to the
                    // detail screen, then finishes this list so the detail screen replaces it.
                    Intent i = new Intent(mContext, ActivityMessageDetail.class);
                    i.putExtra("PASSALONG", mPa.code);
                    i.putExtra("USERID", mPa.userid);
                    i.putExtra("USERNAME", mPa.username);
                    i.putExtra("TOKEN", mPa.token);
                    i.putExtra("MSGREQUESTTIME", dispdatashow.get(pos).rcvdate);
                    i.putExtra("MSGREQUESTTITLE", dispdatashow.get(pos).title);
                    i.putExtra("MSGREQUESTBODY", dispdatashow.get(pos).msg);
                    i.putExtra("MSGREQUESTMSGID", dispdatashow.get(pos).id);
                    i.putExtra("MSGREQUESTMSGMSGID", dispdatashow.get(pos).msgid);
                    i.putExtra("MSGREQUESTMSGATTACHMENT", dispdatashow.get(pos).arrFileAttachment);

                    mContext.startActivity(i);
                    ((Activity) mContext).overridePendingTransition(0,0);
                    ((Activity) mContext).finish();
                }
            });

            holder.rlcontent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press asks for confirmation; the "no" button has no listener, so it
                    // only closes the dialog, and returning true stops a normal click from
                    // following.
                    AlertDialog.Builder del_msg = new AlertDialog.Builder(mContext);
                    del_msg.setMessage(mContext.getString(R.string.reallydelmsgqn));
                    del_msg.setNegativeButton(mContext.getString(R.string.nocap), null);
                    del_msg.setPositiveButton(mContext.getString(R.string.yescap), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // get id of item to find index in dispdata and delete it
                            long dataid = dispdatashow.get(pos).id;
                            for (int j=0;j<dispdata.size();j++) {
                                if (dispdata.get(j).id == dataid) {
                                    dispdata.remove(j);
                                    break;
                                }
                            }

                            dispdatashow.remove(pos);

                            mDisplayAdapter.notifyDataSetChanged();
                        }
                    });
                    del_msg.show();
                    return true;
                }
            });

            return rowView;
        }
    }

    /**
     * Runs the fetch off the UI thread; params[0] is the user id and params[1] the token, and any
     * error text is left in err for onPostExecute to show.
     */
    public class GetData extends AsyncTask<String, String, ArrayList<DataMessage>> {
        String err = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DataMessage> doInBackground(String... params) {
            ArrayList<DataMessage> retmsgs = new ArrayList<DataMessage>();
            ArrayList<NameValuePair> postParam = new ArrayList<>();
            postParam.add(new BasicNameValuePair("BcId", params[0].toString()));
            postParam.add(new BasicNameValuePair("ReadStatus", "0"));
            postParam.add(new BasicNameValuePair("Count", "0"));
            // The URL is the base string resource joined with the message path resource; the token
            // goes to the post helper apart from the form fields.
            String retmsg = UtilApp.doHttpPost(getString(R.string.url_base)+getString(R.string.url_msg_getall), postParam, params[1]);

            if (retmsg != null) {
                Log.v("get BroadCast Message", "get return non null");
                try {
                    // Only a reply whose success field is true and whose data field is present
                    // fills retmsgs; a false success copies errorMessage into err.
                    JSONObject json = new JSONObject(retmsg);
                    boolean isok = json.getBoolean("success");
                    if (isok) {
                        Log.v("get BroadCast Message", "success is true");
                        if (json.isNull("data")) {
                            Log.v("get BroadCast Message", "data is null");
                            String msg = "";
                            if (!"".equals(json.getString("errorMessage"))) {
                                msg = json.getString("errorMessage");
                            }
                            if (msg.equals("")) {
                                msg = getString(R.string.err_noinforeturned);
                            }
                        } else {
                            Log.v("get BroadCast Message", "data is not null");
                            JSONArray arrdata = json.getJSONArray("data");
                            for (int i=0;i<arrdata.length();i++) {
                                JSONObject rowdata = arrdata.getJSONObject(i);

                                ArrayList<DataMessageFileAttachment> arrAttachments = new ArrayList<DataMessageFileAttachment>();
                                // A missing or null Attachments field leaves an empty list, so
                                // each DataMessage gets a non-null attachment list.
                                if (!rowdata.isNull("Attachments")) {
                                    JSONArray jsonArr = rowdata.getJSONArray("Attachments");
                                    for (int j=0;j<jsonArr.length();j++) {
                                        JSONObject rdata = jsonArr.getJSONObject(j);
                                        arrAttachments.add(new DataMessageFileAttachment(rdata.getString("Name"), rdata.getString("URL")));
                                    }
                                }

                                // A JSONException on any row or attachment stops the loop and
                                // sets err, so the rows already added are not shown.
                                retmsgs.add(new DataMessage(i, rowdata.getString("Title"), rowdata.getString("Message"),
                                        rowdata.getLong("UnixTime"),
                                        rowdata.getBoolean("IsRead"),
                                        rowdata.getString("ID"),
                                        arrAttachments));
                            }

                            // Sorts by the rcd field in descending order, compared as strings
                            // without regard to case.
                            Collections.sort(retmsgs, new Comparator<DataMessage>() {
                                @Override
                                public int compare(DataMessage o1, DataMessage o2) {
                                    return o2.rcd.compareToIgnoreCase(o1.rcd);
                                }
                            });
                        }
                    } else {
                        Log.v("get BroadCast Message", "success is false, error occured");
                        err = json.getString("errorMessage");
                    }
                } catch (JSONException ex) {
                    err = ex.getMessage();
                    ex.printStackTrace();
                }
            } else {
                // A null reply means the post helper failed; its error text is read from
                // UtilApp.err as JSON, and a parse failure puts the exception message in err
                // instead.
                Log.v("get BroadCast Message", "get return null");
                try {
                    JSONObject json = new JSONObject(UtilApp.err);
                    err = json.getString("errorMessage");
                } catch (JSONException e) {
                    err = e.getMessage();
                    e.printStackTrace();
                }
            }

            return retmsgs;
        }

        @Override
        protected void onPostExecute(ArrayList<DataMessage> retmsgs) {
            // retmsgs is never null. After a failure the error shows and the list currently shown
            // stays; a null "data" field gives an empty list.
            if (err != null) {
                UtilApp.showPopupMsg(mContext, err);
            } else if (mDisplayAdapter != null && mDisplayAdapter.dispdata != null) {
                // The list is emptied and refilled in place so the adapter keeps its reference;
                // the following setShowRead reapplies the hide-read choice and drops any search
                // result.
                mDisplayAdapter.dispdata.clear();
                for (int i=0;i<retmsgs.size();i++) {
                    mDisplayAdapter.dispdata.add(retmsgs.get(i));
                }

                mDisplayAdapter.setShowRead(mDisplayAdapter.mShowRead);
                mDisplayAdapter.notifyDataSetChanged();
            }
        }
    }

    /*  Begin Items related to menu drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The drawer closes before any action, and the row at position 12 starts the logout
            // flow instead of the shared drawer handling.
            mDrawerLayout.closeDrawer(mDrawerList);
            if (position == 12) {
                dologout();
            } else {
                UtilDrawer.processDrawerAction(mContext, position, 2, mPa, false);
            }
        }
    }

    /**
     * The logout screen is started for a result so onActivityResult can decide whether to leave
     * this screen.
     */
    private void dologout() {
        Intent i = new Intent(mContext, ActivityLogout.class);
        startActivityForResult(i, UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the logout request opens the login screen and finishes this one; any
        // other result keeps the user here.
        if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(mContext, ActivityLogin.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }
    /*  End Items related to menu drawer    */
}
