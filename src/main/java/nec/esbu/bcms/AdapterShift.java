/*
 * Builds one list row per shift entry, reusing inflated rows through a ViewHolder stored as the
 * view's tag. Each row gets a background colour set by whether its position is even or odd, a date
 * header only when the entry asks for it, and labelled duty, time, bus and destination lines.
 * Entries whose duty text contains "rest" hide the time, bus and destination lines and show the
 * duty text where the depot would go.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterShift extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference to the caller's list, not copied; its size is the row count and getView
	 * reads each entry from it by position.
	 */
	public ArrayList<DataShift> dispdata;
	/**
	 * The context must be an Activity, because getView casts it to reach the layout inflater.
	 */
	public AdapterShift(Context eContext, ArrayList<DataShift> data) {
		mContext = eContext;
		dispdata = data;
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
	public View getView(final int pos, View convertView, ViewGroup parent) {
		
		// Inflate and look up the child views only for a fresh row; a recycled row already carries
		// its holder as the tag.
		if(convertView == null){
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_shift, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.ll = (LinearLayout)convertView.findViewById(R.id.ll_content);
			vh.tvdate = (TextView)convertView.findViewById(R.id.tv_date);
			vh.tvshiftdesc = (TextView)convertView.findViewById(R.id.tv_shiftdesc);
			vh.tvfrto = (TextView)convertView.findViewById(R.id.tv_frto);
			vh.tvbusnum = (TextView)convertView.findViewById(R.id.tv_busnum);
			vh.tvdest = (TextView)convertView.findViewById(R.id.tv_destination);
			vh.tvdepot = (TextView)convertView.findViewById(R.id.tv_depot);
			convertView.setTag(vh);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		// Rows 0, 2, 4 get white and rows 1, 3, 5 the shaded colour. Both branches set a colour
		// because a recycled row keeps its old background.
		if(pos % 2 == 0){
			holder.ll.setBackgroundResource(R.color.white);
		}else
			holder.ll.setBackgroundResource(R.color.bg_home_notif);
		
		// The header is set to GONE when the flag is off, so a recycled row never keeps an earlier
		// entry's date.
		if (dispdata.get(pos).showdate) {
			// The timestamp is formatted as the day number, the full month name and a four-digit
			// year.
			String newdate = UtilApp.timestamp2Date(dispdata.get(pos).date, "d MMMM yyyy");
			holder.tvdate.setText(newdate);
			holder.tvdate.setVisibility(View.VISIBLE);
		} else {
			holder.tvdate.setVisibility(View.GONE);
		}
		holder.tvshiftdesc.setText(mContext.getString(R.string.duty) + ": " + dispdata.get(pos).shiftdesc);
		holder.tvfrto.setText(mContext.getString(R.string.time) + ": " + dispdata.get(pos).startTime + "-" + dispdata.get(pos).endTime);
		holder.tvbusnum.setText(mContext.getString(R.string.busnum) + ": " + dispdata.get(pos).registrationnumber);
		holder.tvdest.setText(mContext.getString(R.string.dest) + ": " + dispdata.get(pos).to);			
		
		// Lower-casing first makes the match ignore case, so "Rest" and "REST" both count. Each
		// branch sets visibility again because rows are reused.
		if (dispdata.get(pos).shiftdesc.toLowerCase().contains("rest")) {
			holder.tvdepot.setText(dispdata.get(pos).shiftdesc);
			holder.tvfrto.setVisibility(View.INVISIBLE);
			holder.tvbusnum.setVisibility(View.INVISIBLE);
			holder.tvdest.setVisibility(View.INVISIBLE);
		} else {
			holder.tvfrto.setVisibility(View.VISIBLE);
			holder.tvbusnum.setVisibility(View.VISIBLE);
			holder.tvdest.setVisibility(View.VISIBLE);
			holder.tvdepot.setText(dispdata.get(pos).depot);
		}
	
		return convertView;
	}

	public class ViewHolder {
		LinearLayout ll;
		TextView tvdate, tvshiftdesc, tvfrto, tvbusnum, tvtriptype, tvroutedir, tvregnum, tvdest, tvdepot;
	}
}
