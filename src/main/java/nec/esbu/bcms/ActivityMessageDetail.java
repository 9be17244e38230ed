/*
 * Shows one message's time, subject, body and attachment grid from the launch extras, but only
 * after checking a pass-along code, and reports the message as read to the server on a background
 * task. Tapping an attachment checks storage permission and enqueues a DownloadManager download
 * into the public Downloads folder. The broadcast receiver then opens the finished file through a
 * FileProvider URI and posts a notification. The shared id list holds only the latest enqueued
 * download, so only that completion is acted on. A Handler-posted runnable logs out after
 * inactivity; it is rescheduled by user interaction and cancelled in onDestroy.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.ArrayList;

import nec.esbu.bcms.adapter.ExpandableHeightGridView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityMessageDetail extends Activity {
    private Context mContext;
    /**
     * Holds the pass-along code, token, user id and username from the launch intent; the token
     * authorises the read-reply POST, and all four are forwarded when navigating away.
     */
    private DataPassAlong mPa;
    private AdapterFileAttachment mAdapter;
    private long mMsgId;
    private String mMsgMsgId;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private AdapterDrawer mDrawerAdapter;

    private DownloadManager downloadManager;
    private long refid;
    String fileurl;
    String filename;
    private Uri Download_Uri;
    /**
     * Tracks enqueued download ids; it is cleared before each enqueue, so it holds at most the id
     * of the most recent tap.
     */
    private ArrayList<Long> list = new ArrayList<>();
    /**
     * Registered on each attachment tap for ACTION_DOWNLOAD_COMPLETE and unregistered in
     * onDestroy; it opens and announces only the tracked download.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our Enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Passing a long boxes it to Long, so this calls remove(Object) and removes the
            // matching id rather than an index. Example: list [42] and a broadcast for 42 leaves
            // it empty and continues; a broadcast for 41 from an earlier tap removes nothing, [42]
            // stays, and it is ignored.
            list.remove(referenceId);
            if (list.isEmpty()){
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(referenceId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    // With no matching row nothing is shown, but the cursor is still closed below.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {

                            String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // COLUMN_LOCAL_URI is a file URI, so its path gives the File to share.
                            File f = new File(Uri.parse(uriString).getPath());
                            // The authority must match a provider declared in the manifest;
                            // getUriForFile throws IllegalArgumentException if the file is outside
                            // that provider's configured paths.
                            Uri contentUri = FileProvider.getUriForFile(ActivityMessageDetail.this, "nec.esbu.bcms.provider", f);

                            String Fileextension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());
                            // An unrecognised extension yields a null type, and the intent then
                            // carries only the URI.
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Fileextension);

                            Intent intents = new Intent(Intent.ACTION_VIEW);

                            intents.setDataAndType(contentUri, mimeType);
                            intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Without the read grant, the receiving viewer app could not open the
                            // content URI.
                            intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intents);
                            // The notification reuses the same view intent, so tapping it opens
                            // the file again.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0 , intents, 0);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle(filename)
                                    .setContentText("Download complete.")
                                    .setContentIntent(pendingIntent);

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // A fixed id means each new completion notification replaces the
                            // previous one.
                            notificationManager.notify(455, builder.build());

                            Toast.makeText(getBaseContext(), "Downloaded Successfully", Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        mContext = this;
        Intent intent = getIntent();

        // for secure purpose, if Activity is not launch by correct program (pass alone code not equal)
        // the Activity will not launch
        String passCode = intent.getStringExtra("PASSALONG");
        // A missing extra gives null, which never equals the resource string, so the activity
        // finishes without building any UI.
        if (getString(R.string.passalong).equals(passCode)) {
            // init PassAlong data
            mPa = new DataPassAlong();
            mPa.code = passCode;
            mPa.token = intent.getStringExtra("TOKEN");
            mPa.userid = intent.getStringExtra("USERID");
            mPa.username = intent.getStringExtra("USERNAME");
            init(intent);
        } else {
            finish();
        }
    }

    private void init(Intent intent) {
        // Topbar
        TextView titleTv = (TextView) findViewById(R.id.tv_topbartitle);
        titleTv.setText(getString(R.string.messagescap));

        // Time stamp
        long millisecond = intent.getLongExtra("MSGREQUESTTIME", -1);
        // -1 is the default for an absent extra, so the time view then keeps its layout text.
        if (millisecond != -1) {
            TextView timeTv = (TextView) findViewById(R.id.tv_time);
            String strTime = UtilApp.timestamp2Date(millisecond, "HH:mm / d MMMM yy");
            timeTv.setText(strTime);
        }

        // Subject
        String title = intent.getStringExtra("MSGREQUESTTITLE");
        TextView subjectTv = (TextView) findViewById(R.id.tv_subject);
        subjectTv.setText(title);

        // Message body
        String body = intent.getStringExtra("MSGREQUESTBODY");
        TextView msgTv = (TextView) findViewById(R.id.tv_msg);
        msgTv.setText(body);

        loadFileAttachment();

        // -1 marks a missing numeric id and suppresses the read reply below.
        mMsgId = intent.getLongExtra("MSGREQUESTMSGID", -1);
        mMsgMsgId = intent.getStringExtra("MSGREQUESTMSGMSGID");

        // Home icon
        ImageView menuIcon = (ImageView) findViewById(R.id.iv_home);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ActivityHome.class);

                // The same four pass-along values are forwarded so the next screen gets the
                // session data this one received.
                intent.putExtra("PASSALONG", mPa.code);
                intent.putExtra("USERID", mPa.userid);
                intent.putExtra("USERNAME", mPa.username);
                intent.putExtra("TOKEN", mPa.token);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // Back icon
        ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ActivityMessageList.class);

                intent.putExtra("PASSALONG", mPa.code);
                intent.putExtra("USERID", mPa.userid);
                intent.putExtra("USERNAME", mPa.username);
                intent.putExtra("TOKEN", mPa.token);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer);
        mDrawerList = (ListView) findViewById(R.id.lv_drawercontent);
        mDrawerAdapter = new AdapterDrawer(this, R.layout.drawer_listitem, UtilDrawer.getDrawerItems(mContext, 2), 2);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        ImageView drawerIcon = (ImageView) findViewById(R.id.iv_drawer);
        drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 mDrawerLayout.openDrawer(mDrawerList);
            }
        });

        // start sending Read Reply
        if (mMsgId != -1) {
            // The check uses the numeric id, but the string id is what gets sent; doInBackground
            // skips the request when that string is null.
            SendReadReply work = new SendReadReply();
            work.execute(mMsgMsgId);
        }

        // set idle logout
        handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
    }

    private void loadFileAttachment() {
        Intent intent = getIntent();
        ArrayList arrFile = (ArrayList) intent.getSerializableExtra("MSGREQUESTMSGATTACHMENT");
        ExpandableHeightGridView gv = (ExpandableHeightGridView) findViewById(R.id.gv_attachment);

        // for ExpandableHeightGridView
        gv.setExpanded(true);

        // With a null or empty list, no adapter or click listener is set and the grid stays empty.
        if (arrFile != null && !arrFile.isEmpty()) {
            // init adapter
            mAdapter = new AdapterFileAttachment(getBaseContext(), arrFile);
            gv.setAdapter(mAdapter);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Without permission, a request is started and this tap is dropped; a later
                    // tap proceeds once it is granted.
                    if (!isStoragePermissionGranted()){
                        return;
                    }

                    filename = mAdapter.getFileName(position);
                    fileurl = mAdapter.getFileURL(position);
                    Download_Uri = Uri.parse(fileurl);
                    downloadManager =  (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // Registration happens per tap, which is why onDestroy unregisters only when
                    // downloadManager was set.
                    registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    // Clearing first means a completion for an earlier tap no longer matches, as
                    // traced in onReceive.
                    list.clear();
                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

                    //Restrict the types of networks over which this download may proceed.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                    //Set whether this download may proceed over a roaming connection.
                    request.setAllowedOverRoaming(false);

                    //Set the title of this download, to be displayed in notifications (if enabled).
                    request.setTitle("Downloading");

                    //Set a description of this download, to be displayed in notifications (if enabled)
                    request.setDescription("Downloading file");

                    //Set the local destination for the downloaded file to a path within the public external storage directory
                    request.setVisibleInDownloadsUi(true);
                    // The server-supplied name is reduced to a single path segment so the file
                    // lands directly in Downloads.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localFileName(filename));

                    //Enqueue a new download and save the referenceId
                    refid = downloadManager.enqueue(request);
                    Log.e("OUT", refid +"");

                    // Added after enqueue, so the receiver can match the completion broadcast to
                    // this id.
                    list.add(refid);
                }
            });
        }
    }


    /**
     * Turns backslashes into slashes, keeps only the last segment, and prefixes an underscore when
     * that is empty, "." or "..". Example: "a\\b\\report.pdf" becomes "report.pdf", and ".."
     * becomes "_..".
     */
    private static String localFileName(String name) {
        String base = new File(name.replace('\\', '/')).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            base = "_" + base;
        }
        return base;
    }

    public  boolean isStoragePermissionGranted() {

        // Below API 23, storage permission is granted at install, so no runtime check is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                Log.v("ContentValues","Permission is granted");
                return true;
            } else {

                Log.v("ContentValues","Permission is revoked");
                // The request is asynchronous with request code 1; the method returns false
                // immediately whatever the user later chooses.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v("ContentValues","External storage write permission is granted");
            return true;
        }
    }

    /**
     * Posts the message id as "MessageId" to the read endpoint built from two string resources,
     * authenticated with the pass-along token.
     */
    private class SendReadReply extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            if (params[0] != null) {
                try {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("MessageId", params[0]));
                    // Any exception is caught and the task ends with no result, so the screen
                    // never learns whether the post succeeded.
                    UtilApp.doHttpPost(getString(R.string.url_base) + getString(R.string.url_msg_send_read), nameValuePairs, mPa.token);
                } catch (Exception e)
                {

                }
            }
            return null;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 12 starts the logout flow; every other position closes the drawer and is
            // handled by UtilDrawer with the pass-along data.
            if (position == 12) {
                dologout();
            } else {
                // close the drawer and handle the selected item
                mDrawerLayout.closeDrawer(mDrawerList);
                UtilDrawer.processDrawerAction(mContext, position, 2, mPa, true);
            }
        }
    }

    private void dologout() {
        Intent intent = new Intent(mContext, ActivityLogout.class);
        // The outcome returns through onActivityResult under the same request code.
        startActivityForResult(intent, UtilConst.REQUEST_TYPE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == UtilConst.REQUEST_TYPE_LOGOUT) {
            // Only RESULT_OK goes to the login screen; any other result leaves the user here.
            if (resultCode == RESULT_OK){
                // force to login page
                Intent intent = new Intent(mContext, ActivityLogin.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    /**
     * Starts at construction time, so the first interaction after one buffer period reschedules
     * the timer.
     */
    private long lastInteractionTime = System.currentTimeMillis();
    private final Handler handler = new Handler();
    private final Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the static login flag before showing login; NEW_TASK with CLEAR_TASK empties
            // the back stack so back cannot return here.
            ActivityLogin.isLoggedin = false;
            // Perform automatic logout
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the callback stops the runnable from launching login after this activity is
        // gone.
        handler.removeCallbacks(logoutRunnable);
        // downloadManager is set only by an attachment tap, which registers the receiver.
        if (downloadManager != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long timeCurrent = System.currentTimeMillis();
        // limit 30 seconds
        if ((timeCurrent - lastInteractionTime) > UtilConst.APP_iNACTIVITY_BUFFER){
            lastInteractionTime = timeCurrent;
            handler.removeCallbacks(logoutRunnable);
            handler.postDelayed(logoutRunnable, UtilConst.APP_iNACTIVITY_TIMEOUT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the back icon, opening the message list with the pass-along data
        // instead of popping the stack.
        Intent intent = new Intent(mContext, ActivityMessageList.class);

        intent.putExtra("PASSALONG", mPa.code);
        intent.putExtra("USERID", mPa.userid);
        intent.putExtra("USERNAME", mPa.username);
        intent.putExtra("TOKEN", mPa.token);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
