/*
 * Lists uniform orders: dispdata is the caller's list, and dispdatashow is the subset shown under
 * the current filter. setFilter rebuilds that subset for one of four uniform filters, and getView
 * binds the order number, item, status text and date into list_request rows reused through a
 * ViewHolder. Any tap on a row calls clickAction, which passes the session values and the row's
 * DataRequest to ActivityDataDetailUniform and finishes the hosting Activity.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterRequestUniform extends BaseAdapter {
	
	
	/**
	 * dispdata is shared with the caller, not copied; dispdatashow is this adapter's own list of
	 * the same rows.
	 */
	public ArrayList<DataRequest> dispdata, dispdatashow;
	public int mReqType;
	public int mFilterMode;

	/**
	 * Skips work only when the mode is unchanged and force is false. It then keeps the rows whose
	 * uniform status matches, in their original order. Only these four modes are handled, so any
	 * other mode, such as FILTER_APPROVED, leaves the list empty.
	 */
	public void setFilter (int mode, boolean force){
		if (mFilterMode == mode & force == false) return;
		dispdatashow.clear();
		mFilterMode = mode;
		switch(mFilterMode){
		case UtilConst.FILTER_ALL:
			for (int i=0; i < dispdata.size(); i++){
				dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_PENDING:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_UNIFORM_PENDING) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_READYFORCOLLECTION:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_UNIFORM_READYFORCOLLECTION) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_COLLECTED:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_UNIFORM_COLLECTED) dispdatashow.add(dispdata.get(i));
			}
			break;
		}
	}
	
	private DataPassAlong mPa;
    private Context mContext;
    
    /**
     * context must be an Activity, because getView and clickAction cast it.
     */
    public AdapterRequestUniform(Context context, ArrayList<DataRequest> data, int type, DataPassAlong pa) {
        mContext = context;
        mPa = pa;
        mReqType =  type;
        dispdata = data;
        // Every row is shown at first, consistent with FILTER_ALL.
        dispdatashow = new ArrayList<DataRequest>();
        for (int i = 0; i < dispdata.size(); i++ ){
        	dispdatashow.add(dispdata.get(i));
        }
        mFilterMode = UtilConst.FILTER_ALL;
    }

    @Override
    public int getCount() {
    	return dispdatashow.size();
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
	 * Uses the same four text ids and icon id as the other request rows, but maps them to order
	 * number, item, status and date, in that order.
	 */
	public class ViewHolder{

		public TextView tvOrderNo;
		public TextView tvUniformItem;
		public TextView tvStatus;
		public TextView tvappdate;
		public ImageView ivaction;
	}
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
    	// Only new rows are inflated, and the layout is the same whatever mReqType is.
    	if (convertView == null) {
	        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	        convertView = inflater.inflate(R.layout.list_request, parent, false);

	        //	Initialize ViewHolder as a way to store type of views that set inside list_..
	        ViewHolder holder = new ViewHolder();
	        
	        //The following syntax is used associate each View component with type of view that will be used
	        holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tv_field_1);
	        holder.tvUniformItem = (TextView) convertView.findViewById(R.id.tv_field_2);
	        holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_field_3);
	        holder.tvappdate = (TextView) convertView.findViewById(R.id.tv_field_4);
	        holder.ivaction = (ImageView) convertView.findViewById(R.id.iv_field_5); 
	        
	        convertView.setTag(holder);
    	}

        //Bind the view with data
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        
        	
        holder.tvappdate.setText(UtilApp.timestamp2Date(dispdatashow.get(pos).reqdate, "dd/MM/yy"));
        
        holder.tvOrderNo.setText(dispdatashow.get(pos).orderno);
        
        // Status shows the row's own statusText instead of a string chosen from a status code.
        holder.tvStatus.setText(dispdatashow.get(pos).statusText);
        
        holder.tvUniformItem.setText(dispdatashow.get(pos).typedesc);
        
        // Listeners are rebound on every bind, so a recycled row opens the order it currently
        // shows.
        holder.ivaction.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        
        holder.tvOrderNo.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        
        holder.tvStatus.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        
        holder.tvUniformItem.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        
        holder.tvappdate.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        
        return convertView;
    }

    /**
     * The title is always the uniform one, whatever mReqType is. The DataRequest must be
     * Serializable or Parcelable for putExtra to accept it.
     */
    private void clickAction(int y){
		Intent i = new Intent(mContext, ActivityDataDetailUniform.class);
		//	Pass along
		i.putExtra("PASSALONG", mPa.code);
		//	userid 
		i.putExtra("USERID", mPa.userid);
		//	Username 
		i.putExtra("USERNAME", mPa.username);
		//	Token
		i.putExtra("TOKEN", mPa.token);
		//	Section
		i.putExtra("REQUESTTYPE", mReqType);
		i.putExtra("REQUESTTIME", dispdatashow.get(y).reqdate);
		i.putExtra("REQUESTTITLE", mContext.getString(R.string.uniformreqcap));
		i.putExtra("DATAREQUEST", dispdatashow.get(y));
 
		// Opens the detail screen without animation and finishes this Activity, removing it from
		// the back stack.
		mContext.startActivity(i);
		((Activity) mContext).overridePendingTransition(0,0);
        ((Activity) mContext).finish();
    }
}
