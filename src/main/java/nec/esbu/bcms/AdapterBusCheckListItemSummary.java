/*
 * Fills a list of bus-check checklist items for a summary screen, one row per item showing its
 * text, a checked state, up to two photos loaded from file paths and a remark. The context must be
 * an Activity, since rows are inflated through its layout inflater. Photo taps are passed back to
 * either the lower or the upper EOT summary activity, chosen by the constant given at
 * construction. Each position is reported as its own view type, so a recycled row is handed back
 * only for the position it was built for.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class AdapterBusCheckListItemSummary extends BaseAdapter {

    /**
     * Cast to Activity in getView and, on photo taps, to the summary activity that
     * activityConstant selects, so the context passed in must be that activity.
     */
    private Context mContext = null;
    private static final String TAG = "BusCheckListItemSummary";
    /**
     * The list this adapter was given; each summary screen reads its own adapter's list.
     */
    public ArrayList<DataBusChecklistItem> dispdata;
    private DataPassAlong mPa;
    /**
     * Chooses which summary activity receives photo taps; any value other than the two EOT summary
     * constants makes taps do nothing.
     */
    private int activityConstant;

    public AdapterBusCheckListItemSummary(int receiveactivityConstant, Context context , ArrayList<DataBusChecklistItem> receivedispData, DataPassAlong da) {
        mContext = context;
        mPa = da;
        dispdata = receivedispData;
        activityConstant = receiveactivityConstant;

    }

    @Override
    public int getViewTypeCount() {
        // Because getItemViewType returns the position, every row has its own type; the extra one
        // keeps the count above the largest type. For example, 3 items use types 0 to 2 and report
        // 4, and an empty list still reports 1.
        return getCount() + 1;
    }

    @Override
    public int getCount() {
        return dispdata.size();
    }

    @Override
    public Object getItem(int position) {
        return dispdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;


        if (convertView == null) {

            holder = new ViewHolder();

            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_buscheck_checklist_summary, parent, false);

            holder.llcontent = (LinearLayout) convertView.findViewById(R.id.ll_content);
            holder.cblist = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.tvdesc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.ivpic1 = (ImageView) convertView.findViewById(R.id.iv_pic1);
            holder.ivpic2 = (ImageView) convertView.findViewById(R.id.iv_pic2);
            holder.tvremarks = (TextView) convertView.findViewById(R.id.tv_remarks);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvdesc.setText(dispdata.get(position).text);


        // Both states are set explicitly because a reused row would otherwise keep whatever state
        // it was last drawn with.
        if (dispdata.get(position).getIsChecked()){
            holder.cblist.setChecked(true);
        }else{
            holder.cblist.setChecked(false);
        }

        // A stored path is turned into a file URI string for Glide to load. INVISIBLE rather than
        // GONE keeps the photo's slot in the layout when there is no picture, and clearing the
        // bitmap drops any image left from an earlier bind.
        if (dispdata.get(position).picPath1 != null){
            String path = Uri.fromFile(new File(dispdata.get(position).picPath1)).toString();
            Glide.with(mContext).load(path).into(holder.ivpic1);
            holder.ivpic1.setVisibility(View.VISIBLE);
        }else{
            holder.ivpic1.setImageBitmap(null);
            holder.ivpic1.setVisibility(View.INVISIBLE);
        }

        if (dispdata.get(position).picPath2 != null){
            String path = Uri.fromFile(new File(dispdata.get(position).picPath2)).toString();
            Glide.with(mContext).load(path).into(holder.ivpic2);
            holder.ivpic2.setVisibility(View.VISIBLE);
        }else{
            holder.ivpic2.setImageBitmap(null);
            holder.ivpic2.setVisibility(View.INVISIBLE);
        }

        // The listener captures this row's position, so the summary activity receives the index
        // into dispdata rather than the view.
        holder.ivpic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (activityConstant) {
                    case ActivityConstants.ACTIVITY_EOT_LOWER_SUMMARY:
                        ((ActivityBusCheckEOTLowerSummary)mContext).displayImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_UPPER_SUMMARY:
                        ((ActivityBusCheckEOTUpperSummary)mContext).displayImage1(position);
                        break;
                }
            }
        });

        holder.ivpic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (activityConstant) {
                    case ActivityConstants.ACTIVITY_EOT_LOWER_SUMMARY:
                        ((ActivityBusCheckEOTLowerSummary)mContext).displayImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_UPPER_SUMMARY:
                        ((ActivityBusCheckEOTUpperSummary)mContext).displayImage2(position);
                        break;
                }
            }
        });

        holder.tvremarks.setText(dispdata.get(position).getRemark());


        return convertView;
    }

    /**
     * Holder for the list items.
     */
    public class ViewHolder{
        public LinearLayout llcontent;
        public CheckBox cblist;
        public TextView tvdesc;
        public ImageView ivpic1;
        public ImageView ivpic2;
        public TextView tvremarks;
    }




}
