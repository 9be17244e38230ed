/*
 * Feeds a spinner from a plain list of strings, one row per string. The closed view and the
 * drop-down rows use separate top-bar layouts, and getItem returns the string itself. Inflated
 * views are reused through a holder kept in their tag.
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

public class AdapterSpinnerRequest extends BaseAdapter implements SpinnerAdapter {
	
	private Context mContext;
	/**
	 * Held by reference; position i in the spinner is element i here.
	 */
	private ArrayList<String> mEntries;
	
	public AdapterSpinnerRequest(Context context, ArrayList<String> data) {
		this.mContext = context;
		this.mEntries = data;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	/**
	 * The item is the displayed string itself, so the caller reads the selection with no extra
	 * lookup. An index outside the list throws.
	 */
	@Override
	public String getItem(int key) {
		return mEntries.get(key);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Inflate the drop-down layout only when no view is handed back for reuse; the tag holder
		// keeps the TextView lookup.
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_type_topbar_dropdown, parent, false);
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.spitem = (TextView)convertView.findViewById(R.id.tv_item);		
			convertView.setTag(holder);
		}
		
		SpinnerViewHolder vh = (SpinnerViewHolder)convertView.getTag();
		vh.spitem.setText(mEntries.get(position));
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Same steps with the collapsed top-bar layout, so the closed spinner can be styled apart
		// from its open list.
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_type_topbar, parent, false);
			SpinnerViewHolder holder = new SpinnerViewHolder();
			holder.spitem = (TextView)convertView.findViewById(R.id.tv_item);		
			convertView.setTag(holder);
		}
		
		SpinnerViewHolder vh = (SpinnerViewHolder)convertView.getTag();
		vh.spitem.setText(mEntries.get(position));
		
		return convertView;
	}
	
	private class SpinnerViewHolder {
        private TextView spitem;
        
    }
}
