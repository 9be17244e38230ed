/*
 * Feeds a location spinner from code/description entries. The closed view and the drop-down rows
 * inflate the same layout and show the description, while getItem returns the entry's code.
 * Inflated views are reused through a holder stored as their tag.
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

public class AdapterSpinnerDataLocation extends BaseAdapter implements SpinnerAdapter {
	private Context mContext;
	/**
	 * Kept by reference; the spinner position indexes straight into it.
	 */
	public ArrayList<DataSpinner> mEntries;
	
	public AdapterSpinnerDataLocation(Context context, ArrayList<DataSpinner> data) {
		this.mContext = context;
		this.mEntries = data;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	/**
	 * Gives back the code, not the text shown, so the selected position maps to its code. An index
	 * outside the list throws.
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
		// Only a fresh view is inflated; the holder on a reused view saves the lookup of the
		// location TextView.
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_location, parent, false);
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.spitem = (TextView)convertView.findViewById(R.id.tv_location);
			convertView.setTag(holder);
		}
		
		SpinnerViewHolder vh = (SpinnerViewHolder)convertView.getTag();
		vh.spitem.setText(mEntries.get(position).typedesc);
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Uses the same layout as the drop-down, so the closed spinner shows the chosen location
		// exactly as it appears in the list.
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_location, parent, false);
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.spitem = (TextView)convertView.findViewById(R.id.tv_location);	
			convertView.setTag(holder);
		}
		
		SpinnerViewHolder vh = (SpinnerViewHolder)convertView.getTag();
		vh.spitem.setText(mEntries.get(position).typedesc);
		
		return convertView;
	}
	
	private class SpinnerViewHolder {
        private TextView  spitem;
        
    }
}
