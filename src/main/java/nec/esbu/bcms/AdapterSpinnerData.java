/*
 * Feeds a spinner from a list of entries that each hold a code and a description. The closed
 * spinner and its drop-down rows each inflate their own layout but both show the description.
 * getItem returns the code, so a selected position can be turned back into its code. Views are
 * reused through a tag-held holder.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterSpinnerData extends BaseAdapter implements SpinnerAdapter {
	private Context mContext;
	/**
	 * Kept by reference, so a spinner position is an index into this list.
	 */
	public ArrayList<DataSpinner> mEntries;
	
	public AdapterSpinnerData(Context context, ArrayList<DataSpinner> data) {
		this.mContext = context;
		this.mEntries = data;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	/**
	 * Returns the entry's code rather than the description on screen. An index outside the list
	 * throws.
	 */
	@Override
	public String getItem(int key) {
		return mEntries.get(key).typecode;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Inflate the drop-down layout only for a fresh view; reused views get their TextView back
		// from the tag.
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_data_dropdown, parent, false);
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.spitem = (TextView)convertView.findViewById(R.id.tv_item);		
			convertView.setTag(holder);
		}
		
		SpinnerViewHolder vh = (SpinnerViewHolder)convertView.getTag();
		vh.spitem.setText(mEntries.get(position).typedesc);
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Same steps as the drop-down view but with the collapsed layout, so the closed spinner
		// can look different from the open list.
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_data, parent, false);
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.spitem = (TextView)convertView.findViewById(R.id.tv_item);		
			convertView.setTag(holder);
		}
		
		SpinnerViewHolder vh = (SpinnerViewHolder)convertView.getTag();
		vh.spitem.setText(mEntries.get(position).typedesc);
		
		return convertView;
	}
	
	private class SpinnerViewHolder {
        private TextView spitem;
    }
}
