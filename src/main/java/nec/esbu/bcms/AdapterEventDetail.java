/*
 * Shows a list of recorded events, one row each with date and time, service number, location,
 * speed and distance on route. When an event has no location text, a button takes its place that
 * opens a map activity at the event's latitude and longitude. Rows alternate between two
 * background colours by position. The context must be an Activity because rows are inflated
 * through its layout inflater.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterEventDetail extends BaseAdapter {

    private Context mContext = null;
    public ArrayList<DataEvent> dispdata;

    public AdapterEventDetail(Context context , ArrayList<DataEvent> receivedispData) {
        mContext = context;
        dispdata = receivedispData;

    }


    @Override
    public int getCount() {
        return dispdata.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so lookups through the adapter give nothing; the rows
        // read dispdata directly.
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

            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_event_detail, parent, false);

            holder.ll = (LinearLayout) convertView.findViewById(R.id.ll_content);
            holder.tvdate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvserviceno = (TextView) convertView.findViewById(R.id.tv_serviceno);
            holder.tvloc = (TextView) convertView.findViewById(R.id.tv_loc);
            holder.llspeed = (LinearLayout) convertView.findViewById(R.id.ll_speed);
            holder.tvspeed = (TextView) convertView.findViewById(R.id.tv_speed);
            holder.tvdistonroute = (TextView) convertView.findViewById(R.id.tv_distonroute);
            holder.btloc = (Button) convertView.findViewById(R.id.bt_loc);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Even positions get white and odd ones bg_sub_hdr; for example, position 3 gives 3 % 2 =
        // 1 and so the sub-header colour.
        if ((position % 2) == 0) {
            holder.ll.setBackgroundResource(R.color.white);
        } else {
            holder.ll.setBackgroundResource(R.color.bg_sub_hdr);
        }



        // The stored time is in seconds. Multiplying by 1000L turns it into milliseconds in long
        // arithmetic, so a value such as 1,700,000,000 seconds cannot overflow as it would in int.
        holder.tvdate.setText(UtilApp.timestamp2Date(dispdata.get(position).time * 1000L, "HH:mm / d MMMM yy"));
        holder.tvserviceno.setText(dispdata.get(position).serviceno);

        // The location must be non-null since it is trimmed; a blank or whitespace-only value
        // hides the text and shows the map button instead.
        if (!"".equals(dispdata.get(position).loc.trim())){
            holder.tvloc.setText(dispdata.get(position).loc.trim());
            holder.tvloc.setVisibility(View.VISIBLE);
            holder.btloc.setVisibility(View.GONE);
        }else{
            holder.tvloc.setVisibility(View.GONE);
            holder.btloc.setVisibility(View.VISIBLE);
        }

        Float speed = Float.valueOf(dispdata.get(position).speed);
        // Zero or negative speeds hide the whole speed row; positive ones show two decimals, e.g.
        // 42.456 becomes 42.46 followed by the km/h string.
        if (speed <= 0){
            holder.llspeed.setVisibility(View.GONE);
        }else{
            holder.llspeed.setVisibility(View.VISIBLE);
            holder.tvspeed.setText(String.format( "%.2f", speed) + " " + mContext.getString(R.string.kmperhr));
        }
        holder.tvdistonroute.setText(String.valueOf(dispdata.get(position).distonroute) + " " + mContext.getString(R.string.km));

        // The button is visible only on rows without location text, but the listener is attached
        // on every bind, using the coordinates of this row's event.
        holder.btloc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, ActivityShowMap.class);
                i.putExtra("LATITUDE", dispdata.get(position).lat);
                i.putExtra("LONGITUDE", dispdata.get(position).lon);
                mContext.startActivity(i);
            }
        });

        return convertView;
    }

    /**
     * Holder for the list items.
     */
    public class ViewHolder{
        public LinearLayout ll;
        public TextView tvdate;
        public TextView tvserviceno;
        public TextView tvloc;
        public LinearLayout llspeed;
        public TextView tvspeed;
        public TextView tvdistonroute;
        public Button btloc;
    }




}
