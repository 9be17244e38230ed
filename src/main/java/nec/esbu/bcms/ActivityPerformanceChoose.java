/*
 * Shows the current month and the two months before it, and tapping one opens ActivityPerformance
 * for that year and month. Every screen it opens receives the session values (passalong code, user
 * id, user name, token) that came in the launching intent. onCreate checks the passalong code
 * against a string resource and either stores the session and calls init, or finishes at once.
 * init wires the home, mail, month and drawer controls and starts an inactivity timer that sends
 * the user to login. onUserInteraction pushes that timer back, and while resumed a local
 * "BROADCASTMESSAGE" broadcast refreshes the unread-message icon.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ActivityPerformanceChoose extends Activity {
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;
    private Context mContext;
    /**
     * Session values copied from the launching intent; every navigation below reads them at click
     * time, so they must be set before init runs.
     */
    private DataPassAlong mPassAlong;
    /**
     * mFirst is two months back, mSecond one month back and mThird the current month, all filled
     * in by init.
     */
    private Calendar mFirst;
    private Calendar mSecond;
    private Calendar mThird;
    /**
     * Starts at construction time, so interactions within the first buffer interval do not
     * reschedule the timer posted by init.
     */
    private long lastInteractionTime = System.currentTimeMillis();

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, the
     * main thread, so logoutRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs when no qualifying interaction has reset the timer within
     * UtilConst.APP_iNACTIVITY_TIMEOUT milliseconds.
     */
    private final Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityLogin.isLoggedin = false;
            Intent loginintent = new Intent(mContext, ActivityLogin.class);
            // CLEAR_TASK with NEW_TASK removes every activity in the task, so back from the login
            // screen cannot return into the signed-out session.
            loginintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginintent);
            finish();
        }
    };

    /**
     * Registered only between onResume and onPause, so counts refresh only while this screen is in
     * the foreground.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update Message Count
            ImageView mail = findViewById(R.id.iv_mail);
            final String surl = getString(R.string.url_base) + getString(R.string.url_msg_getall);
            // Uses the same URL, user id and token as the first count shown in init, so both paths
            // show the icon the same way.
            int icount = UtilMsg.GetUnreadMessageCount(surl, mPassAlong.userid, mPassAlong.token);
            UtilMsg.setMsgImage(mail, icount);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performancechoose);

        mContext = this;

        Intent intent = getIntent();
        String code = intent.getStringExtra("PASSALONG");
        String passalong = getString(R.string.passalong);
        // Only a matching code builds mPassAlong and wires the views; otherwise the activity
        // finishes with no listeners and no timer posted.
        if (code.equals(passalong)) {
            mPassAlong = new DataPassAlong();
            mPassAlong.code = code;
            mPassAlong.token = intent.getStringExtra("TOKEN");
            mPassAlong.userid = intent.getStringExtra("USERID");
            mPassAlong.username = intent.getStringExtra("USERNAME");
            init();
        } else {
            finish();
        }
    }

    private void init() {
        ImageView home = findViewById(R.id.iv_home);
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ActivityHome.class);
                intent.putExtra("PASSALONG", mPassAlong.code);
                intent.putExtra("USERID", mPassAlong.userid);
                intent.putExtra("USERNAME", mPassAlong.username);
                intent.putExtra("TOKEN", mPassAlong.token);
                startActivity(intent);
                // Zero resources turn off the transition animation; finish drops this screen so
                // screens do not pile up on the back stack.
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Set Mail
        ImageView mail = findViewById(R.id.iv_mail);
        final String surl = getString(R.string.url_base) + getString(R.string.url_msg_getall);
        int icount = UtilMsg.GetUnreadMessageCount(surl, mPassAlong.userid, mPassAlong.token);
        UtilMsg.setMsgImage(mail, icount);

        // Open the Message List
        mail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ActivityMessageList.class);
                intent.putExtra("PASSALONG", mPassAlong.code);
                intent.putExtra("USERID", mPassAlong.userid);
                intent.putExtra("USERNAME", mPassAlong.username);
                intent.putExtra("TOKEN", mPassAlong.token);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Generate the three months
        GregorianCalendar current = new GregorianCalendar();
        // Locale.ENGLISH keeps the month abbreviation in English whatever the device language,
        // giving a three-letter month followed by a four-digit year.
        SimpleDateFormat dateformat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);

        // Each field takes a clone because add changes current in place; without the clones all
        // three fields would share one object ending two months back.
        mThird = (Calendar) current.clone();
        current.add(Calendar.MONTH, -1);
        mSecond = (Calendar) current.clone();
        // Calendar.add carries across the year, so if current is January, mSecond becomes December
        // and mFirst November of the previous year.
        current.add(Calendar.MONTH, -1);
        mFirst = (Calendar) current.clone();

        TextView first = findViewById(R.id.tv_payslip1);
        first.setText(dateformat.format(mFirst.getTime()));
        first.setOnClickListener(new View.OnClickListener() {
                                  public void onClick(View v) {
                                      Intent intent = new Intent(mContext, ActivityPerformance.class);
                                      intent.putExtra("PASSALONG", mPassAlong.code);
                                      intent.putExtra("USERID", mPassAlong.userid);
                                      intent.putExtra("USERNAME", mPassAlong.username);
                                      intent.putExtra("TOKEN", mPassAlong.token);
                                      intent.putExtra("PERFORMANCEYEAR", mFirst.get(Calendar.YEAR));
                                      // Calendar.MONTH counts from zero, so adding one sends 1 to
                                      // 12; January is sent as 1.
                                      intent.putExtra("PERFORMANCEMONTH", mFirst.get(Calendar.MONTH) + 1);
                                      startActivity(intent);
                                      overridePendingTransition(0, 0);
                                      finish();
                                  }
                              }
        );
        TextView second = findViewById(R.id.tv_payslip2);
        second.setText(dateformat.format(mSecond.getTime()));
        second.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          Intent intent = new Intent(mContext, ActivityPerformance.class);
                                          intent.putExtra("PASSALONG", mPassAlong.code);
                                          intent.putExtra("USERID", mPassAlong.userid);
                                          intent.putExtra("USERNAME", mPassAlong.username);
                                          intent.putExtra("TOKEN", mPassAlong.token);
                                          intent.putExtra("PERFORMANCEYEAR", mSecond.get(Calendar.YEAR));
                                          intent.putExtra("PERFORMANCEMONTH", mSecond.get(Calendar.MONTH) + 1);
                                          startActivity(intent);
                                          overridePendingTransition(0, 0);
                                          finish();
                                      }
                                  }
        );
        TextView third = findViewById(R.id.tv_payslip3);
        third.setText(dateformat.format(mThird.getTime()));
        third.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          Intent intent = new Intent(mContext, ActivityPerformance.class);
                                          intent.putExtra("PASSALONG", mPassAlong.code);
                                          intent.putExtra("USERID", mPassAlong.userid);
                                          intent.putExtra("USERNAME", mPassAlong.username);
                                          intent.putExtra("TOKEN", mPassAlong.token);
                                          intent.putExtra("PERFORMANCEYEAR", mThird.get(Calendar.YEAR));
                                          intent.putExtra("PERFORMANCEMONTH", mThird.get(Calendar.MONTH) + 1);
                                          startActivity(intent);
                                          overridePendingTransition(0, 0);
                                          finish();
                                      }
                                  }
        );

        mDrawerLayout = findViewById(R.id.dl_drawer);
        mDrawerList = findViewById(R.id.lv_drawercontent);
        // The value 6 given here to UtilDrawer.getDrawerItems and the adapter matches the one
        // passed to UtilDrawer.processDrawerAction in DrawerItemClickListener.
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 6), 6);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        ImageView drawer = findViewById(R.id.iv_drawer);
        drawer.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          mDrawerLayout.openDrawer(mDrawerList);
                                      }
                                  }
        );


        // Posted only after a valid passalong, so a screen that finished in onCreate never
        // schedules a logout.
        handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so each resume registers the receiver once.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("BROADCASTMESSAGE"));
    }

    // Clean-up
    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onNotice);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps a timeout from starting the login screen and calling
        // finish after this activity is destroyed.
        handler.removeCallbacks(logoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long now = System.currentTimeMillis();
        // The timer resets only when more than the buffer has passed since the last reset, which
        // avoids reposting on every touch. A touch shortly after a reset leaves the timer counting
        // from that reset, so logout can come up to one buffer earlier than a full timeout after
        // the latest touch.
        if (now - lastInteractionTime > UtilConst.APP_iNACTIVITY_BUFFER) { // 30秒
            lastInteractionTime = now;
            handler.removeCallbacks(logoutRunnable);
            handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to ActivityHome with the session rather than to whichever screen came
        // before.
        Intent intent = new Intent(mContext, ActivityHome.class);
        intent.putExtra("PASSALONG", mPassAlong.code);
        intent.putExtra("USERID", mPassAlong.userid);
        intent.putExtra("USERNAME", mPassAlong.username);
        intent.putExtra("TOKEN", mPassAlong.token);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The drawer closes before any action, including the logout path.
            mDrawerLayout.closeDrawer(mDrawerList);
            // The item at position 12 is handled here as logout; every other position goes to
            // UtilDrawer.processDrawerAction.
            if (position == 12) {
                dologout();
            } else {
                UtilDrawer.processDrawerAction(mContext, position, 6, mPassAlong, false);
            }
        }
    }

    private void dologout() {
        Intent intent = new Intent(mContext, ActivityLogout.class);
        // The confirmation screen's answer comes back through onActivityResult under
        // UtilConst.REQUEST_TYPE_LOGOUT.
        startActivityForResult(intent, UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the logout screen leads to login; a cancel or any other request
        // code leaves this screen as it is. Unlike the timeout path, this start uses no task flags
        // and does not change ActivityLogin.isLoggedin.
        if ((requestCode == UtilConst.REQUEST_TYPE_LOGOUT) && (resultCode == RESULT_OK)) {
            Intent intent = new Intent(mContext, ActivityLogin.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }
}
