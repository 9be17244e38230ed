/*
 * Shows one row per uniform entitlement, with the type, the total, the amount used, the amount
 * remaining and the financial year. Rows come from dispdatashow, a copy of dispdata made in the
 * constructor. Changes to dispdata reach the rows only after setData copies it again.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterUniformEntitlement extends BaseAdapter {
	private Context mContext;
	private DataPassAlong mPa;
	public ArrayList<DataEntitlement> dispdata;
	/**
	 * Holds the same entry objects as dispdata in the same order; getCount and getView read only
	 * this list.
	 */
	public ArrayList<DataEntitlement> dispdatashow;
	
	public AdapterUniformEntitlement(Context eContext, ArrayList<DataEntitlement> data, DataPassAlong pa) {
		this.mContext = eContext;
		this.mPa = pa;
		dispdata = data;		
		dispdatashow = new ArrayList<DataEntitlement>();
		for (int x=0; x<dispdata.size(); x++)
		{
			dispdatashow.add(dispdata.get(x));
		}
	}

	@Override
	public int getCount() {
		return dispdatashow.size();
	}

	/**
	 * Clearing before copying keeps the lists the same size. Without the clear, each call would
	 * add every entry again, so three entries would become six rows.
	 */
	public void setData() {
		dispdatashow.clear();
    	for (int x=0; x<dispdata.size(); x++)
    	{
    		dispdatashow.add(dispdata.get(x));
    	}
    }
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The context must be an Activity for the inflater cast below.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_entitlement, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.tvUniformType = (TextView)convertView.findViewById(R.id.tv_uniformtype);
			vh.tvTotal = (TextView)convertView.findViewById(R.id.tv_total);
			vh.tvUsed = (TextView)convertView.findViewById(R.id.tv_used);
			vh.tvRemaining = (TextView)convertView.findViewById(R.id.tv_remaining);
			vh.tvFinancialYear = (TextView)convertView.findViewById(R.id.tv_financialYear);
			convertView.setTag(vh);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		holder.tvUniformType.setText(dispdatashow.get(pos)._uniformType);
		// Number fields go through String.valueOf because setText with an int would be read as a
		// resource id.
		holder.tvTotal.setText(String.valueOf(dispdatashow.get(pos)._totalEntitlement));
		holder.tvUsed.setText(String.valueOf(dispdatashow.get(pos)._used));
		holder.tvRemaining.setText(String.valueOf(dispdatashow.get(pos)._remaining));
		// The financial year is also turned into text, so it shows exactly as stored.
		holder.tvFinancialYear.setText(String.valueOf(dispdatashow.get(pos)._financialYear));
		return convertView;
	}
	
	public class ViewHolder {
		public TextView tvFinancialYear, tvRemaining, tvTotal, tvUniformType, tvUsed;
	}
}
