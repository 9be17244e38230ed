/*
 * Lists telematics summary entries for a chosen month, showing for each its description, its
 * occurrence count as a score, and a colour code and comment picked by score band. Tapping a row
 * with at least one occurrence opens the event detail screen. It passes the event type, the user's
 * pass-along data and the year and month given at construction, then closes the current activity.
 * The context must be an Activity, both for inflating rows and for the transition and finish
 * calls.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AdapterPerformance extends BaseAdapter {

    private Context mContext = null;
    private DataPassAlong mPa;
    public ArrayList<DataTelematicsSummary> dispdata;
    /**
     * Year and month are not used for display here; they are only forwarded to the event detail
     * screen.
     */
    private int mYear;
    private int mMonth;

    public AdapterPerformance(Context context , ArrayList<DataTelematicsSummary> receivedispData, DataPassAlong da, int receiveyear, int receivemonth) {
        mContext = context;
        mPa = da;
        dispdata = receivedispData;
        mYear = receiveyear;
        mMonth = receivemonth;

    }


    @Override
    public int getCount() {
        return dispdata.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();

            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_performance, parent, false);

            holder.rlcontent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            holder.tvtitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvscore = (TextView) convertView.findViewById(R.id.tv_score);
            holder.tvcomment = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.tvcolorcode = (TextView) convertView.findViewById(R.id.tv_colorcode);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The score shown is the entry's occurrence count, not a separate rating.
        int score = dispdata.get(position).occurence;

        holder.tvtitle.setText(dispdata.get(position).typedesc);
        holder.tvscore.setText(String.valueOf(score));
        // Up to 60 is green, 61 to 79 is yellow, and 80 and above is red. A score of exactly 60
        // takes the first branch, so it is green; 75 is yellow and 80 is red.
        if (score <= 60) {
            // Green resolves the colour value first, while the other bands set a colour resource
            // as the background; both end with a solid colour.
            holder.tvcolorcode.setBackgroundColor(ContextCompat.getColor(mContext, R.color.performance_green));
            holder.tvcomment.setText(mContext.getString(R.string.nointvreq));
        } else if ((score >= 60) && (score < 80)) {
            holder.tvcolorcode.setBackgroundResource(R.color.performance_yellow);
            holder.tvcomment.setText(mContext.getString(R.string.regmont));
        } else {
            holder.tvcolorcode.setBackgroundResource(R.color.performance_red);
            holder.tvcomment.setText(mContext.getString(R.string.reqconstmont));
        }

        holder.rlcontent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on rows with zero occurrences do nothing, since there are no events to
                // detail.
                if (dispdata.get(position).occurence > 0) {
                    Intent i = new Intent(mContext, ActivityEventDetail.class);
                    i.putExtra("EVENTTYPE", dispdata.get(position).type);
                    i.putExtra("EVENTTYPEDESC", dispdata.get(position).typedesc);
                    i.putExtra("EVENTOCCURENCE", dispdata.get(position).occurence);
                    i.putExtra("PASSALONG", mPa.code);
                    i.putExtra("USERID", mPa.userid);
                    i.putExtra("USERNAME", mPa.username);
                    i.putExtra("TOKEN", mPa.token);
                    i.putExtra("PERFORMANCEYEAR", mYear);
                    i.putExtra("PERFORMANCEMONTH", mMonth);
                    // Passing 0 for both animations switches screens without a transition, and
                    // finish removes this screen so that back does not return to it.
                    mContext.startActivity(i);
                    ((Activity)mContext).overridePendingTransition(0, 0);
                    ((Activity)mContext).finish();
                }
            }
        });

        return convertView;
    }

    /**
     * Holder for the list items.
     */
    public class ViewHolder{
        public RelativeLayout rlcontent;
        public TextView tvtitle;
        public TextView tvscore;
        public TextView tvcomment;
        public TextView tvcolorcode;
    }




}
