/*
 * Backs a ListView with request rows: dispdata holds the caller's list, and dispdatashow holds the
 * subset matching the current status filter that getCount, getView and clickAction all read.
 * setFilter rebuilds that subset in place and does not notify the list. getView reuses rows
 * through a ViewHolder tag, fills in the date, period, type and status text, and makes each field
 * open the detail screen. clickAction packs the session values and the tapped row into an Intent
 * for ActivityDataDetail and finishes the hosting Activity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterRequestLeave extends BaseAdapter {
	
	/**
	 * dispdata is the caller's list by reference, not a copy, so later changes to it show only
	 * after setFilter rebuilds dispdatashow. dispdatashow is a separate list holding the same row
	 * objects.
	 */
	public ArrayList<DataRequest> dispdata, dispdatashow;
	public int mReqType;
	/**
	 * Tracks the last applied filter so that repeated calls with the same mode can be skipped.
	 */
	public int mFilterMode;

	/**
	 * Returns at once only when the mode equals the current one and force is false; force true
	 * refilters after dispdata changes. Otherwise it clears the shown rows and re-adds each
	 * matching row in its original order. Any mode outside these cases leaves nothing shown.
	 * Example: statuses approved, rejected, approved under FILTER_APPROVED keep two rows.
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
		case UtilConst.FILTER_APPROVED:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_APPROVED) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_PENDING:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_PENDING) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_REJECTED:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_REJECTED) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_CANCELLED:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_CANCELLED) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_COMMENDATIONS:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_REVIEW_COMMENDATION) dispdatashow.add(dispdata.get(i));
			}
			break;
		case UtilConst.FILTER_COMPLAINTS:
			for (int i=0; i < dispdata.size(); i++){
				if (dispdata.get(i).status == UtilConst.STATUS_REVIEW_COMPLAINT) dispdatashow.add(dispdata.get(i));
			}
			break;
		}
	}
	
	private DataPassAlong mPa;
    private Context mContext;
    
    /**
     * The context is cast to Activity later, so it must be one. pa provides the user and token
     * values forwarded on every tap.
     */
    public AdapterRequestLeave(Context context, ArrayList<DataRequest> data, int type, DataPassAlong pa) {
        mContext = context;
        mPa = pa;
        mReqType =  type;
        dispdata = data;
        // A new list is filled with every row, so the adapter starts unfiltered, in step with
        // FILTER_ALL below.
        dispdatashow = new ArrayList<DataRequest>();
        for (int i = 0; i < dispdata.size(); i++ ){
        	dispdatashow.add(dispdata.get(i));
        }
        mFilterMode = UtilConst.FILTER_ALL;
    }

    @Override
    public int getCount() {
    	// Sizes the list by the filtered rows, so every position passed in refers to dispdatashow.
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
	 * Child views of one row, kept as the row's tag so that rebinding a recycled row needs no
	 * lookups.
	 */
	public class ViewHolder{
		public RelativeLayout rlcontent;
		public TextView tvappdate;
		public TextView tvperiod;
		public TextView tvtype;
		public TextView tvstatus;
		public ImageView ivaction;
	}
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        
    	// Only new rows are inflated and get a holder; a recycled convertView already has one
    	// attached.
    	if (convertView == null) {
	        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	        // The commendation layout must expose the same ids as list_request, because the
	        // lookups below use one set of ids for both.
	        if (mReqType == UtilConst.REQ_TYPE_COMMENDATION)	convertView = inflater.inflate(R.layout.list_commendations, parent, false);
	        else	convertView = inflater.inflate(R.layout.list_request, parent, false);

	        //	Initialize ViewHolder as a way to store type of views that set inside list_..
	        ViewHolder holder = new ViewHolder();
	        
	        //The following syntax is used associate each View component with type of view that will be used
	        holder.rlcontent 	= (RelativeLayout) convertView.findViewById(R.id.rl_content);
	        holder.tvappdate 	= (TextView) convertView.findViewById(R.id.tv_field_1);
	        holder.tvperiod 	= (TextView) convertView.findViewById(R.id.tv_field_2);
	        holder.tvtype 		= (TextView) convertView.findViewById(R.id.tv_field_3);
	        holder.tvstatus 	= (TextView) convertView.findViewById(R.id.tv_field_4);
	        holder.ivaction		= (ImageView) convertView.findViewById(R.id.iv_field_5);
	        convertView.setTag(holder);
    	}

        //Bind the view with data
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        
        // The application date is formatted day/month/two-digit year.
        holder.tvappdate.setText(UtilApp.timestamp2Date(dispdatashow.get(pos).reqdate, "dd/MM/yy"));
        // -1 marks an unset date. A distinct end date shows a two-line range, the start then "-"
        // and a line break then the end. An end equal to the start shows the start date alone.
        // With neither date set the period is blank.
        if (dispdatashow.get(pos).to != -1 & dispdatashow.get(pos).to != dispdatashow.get(pos).from){
        	holder.tvperiod.setText(UtilApp.timestamp2Date(dispdatashow.get(pos).from, "dd/MM/yy") + "-\n" + UtilApp.timestamp2Date(dispdatashow.get(pos).to, "dd/MM/yy"));
        }else if (dispdatashow.get(pos).from != -1){
        	holder.tvperiod.setText(UtilApp.timestamp2Date(dispdatashow.get(pos).from, "dd/MM/yy"));
        }else{
        	holder.tvperiod.setText("");
        }
        
        if (dispdatashow.get(pos).type == -1){
        	holder.tvtype.setText(dispdatashow.get(pos).typedesc);
        }else{
        	holder.tvtype.setText(dispdatashow.get(pos).typedesc);
        }
        
        // Statuses not listed here leave the status text as the recycled row last set it.
        switch (dispdatashow.get(pos).status){
	        case UtilConst.STATUS_PENDING:
	        	holder.tvstatus.setText(mContext.getString(R.string.pendingabbrcap));
	        	break;
	        case UtilConst.STATUS_APPROVED:
	        	holder.tvstatus.setText(mContext.getString(R.string.approvedabbrcap));
	        	break;
	        case UtilConst.STATUS_REJECTED:
	        	holder.tvstatus.setText(mContext.getString(R.string.rejectedabbrcap));
	        	break;
	        case UtilConst.STATUS_CANCELLED:
	        	holder.tvstatus.setText(mContext.getString(R.string.cancelledabbrcap));
	        	break;
	        case UtilConst.STATUS_REVIEW_COMMENDATION:
	        	holder.tvstatus.setText(mContext.getString(R.string.commendation));
	        	break;
	        case UtilConst.STATUS_REVIEW_COMPLAINT:
	        	holder.tvstatus.setText(mContext.getString(R.string.complaint));
	        	break;
        }

        // Each bind attaches fresh listeners that capture this pos, so a reused row acts on the
        // row it now shows.
        holder.ivaction.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        
        holder.tvstatus.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);
        	}
        });
        holder.tvtype.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clickAction(pos);

        	}
        });
        
        holder.tvperiod.setOnClickListener(new View.OnClickListener() {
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
     * Builds the detail Intent for position y of the shown rows. The session code, user id,
     * username and token from mPa go with every request.
     */
    private void clickAction(int y){
		Intent i = new Intent(mContext, ActivityDataDetail.class);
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
		if (mReqType == UtilConst.REQ_TYPE_LEAVE){
			i.putExtra("REQUESTTITLE", mContext.getString(R.string.leavereqcap));
			i.putExtra("DATAREQUEST", dispdatashow.get(y));
		}else if (mReqType == UtilConst.REQ_TYPE_UNIFORM){
			i.putExtra("REQUESTTITLE", mContext.getString(R.string.uniformreqcap));
			i.putExtra("DATAREQUEST", dispdatashow.get(y));
		}else if (mReqType == UtilConst.REQ_TYPE_COMMENDATION){
			// For the commendation type, only a title is added, and only for the two review
			// statuses. No DATAREQUEST extra is put here, unlike the leave and uniform branches.
			if (dispdatashow.get(y).status == UtilConst.STATUS_REVIEW_COMMENDATION) i.putExtra("REQUESTTITLE", mContext.getString(R.string.commendationcap));
			else if (dispdatashow.get(y).status == UtilConst.STATUS_REVIEW_COMPLAINT) i.putExtra("REQUESTTITLE", mContext.getString(R.string.complaintcap));
		}
		// The switch has no animation, and finish removes this Activity from the back stack.
		mContext.startActivity(i);
		((Activity) mContext).overridePendingTransition(0,0);
        ((Activity) mContext).finish();
    }
}
