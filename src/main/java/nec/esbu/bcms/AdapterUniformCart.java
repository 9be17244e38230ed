/*
 * Lists uniform cart items and puts a remove icon on each row. Tapping the icon asks for
 * confirmation. On yes, a background task posts the user's personnel number and the item's IDs as
 * JSON to the remove-from-cart endpoint, together with the session token. While it runs, a
 * progress dialog shows. Afterwards the user sees either a success dialog, whose OK button reloads
 * the cart when the host is the cart activity, or a popup with the error text.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterUniformCart extends BaseAdapter {
	private Context mContext;
	private DataPassAlong mPa;
	public ArrayList<DataUniformCart> dispdata;
	/**
	 * A second list filled in the constructor; getCount uses its size and the remove action takes
	 * the IDs from it.
	 */
	public ArrayList<DataUniformCart> dispdatashow;
	
	/**
	 * The context must be an Activity for the cast in getView. pa supplies the user id and the
	 * token used by the remove request.
	 */
	public AdapterUniformCart(Context eContext, ArrayList<DataUniformCart> data, DataPassAlong pa) {
		this.mContext = eContext;
		this.mPa = pa;
		dispdata = data;		
		dispdatashow = new ArrayList<DataUniformCart>();
		// Copies references one at a time. Both lists share the same entry objects, but adding to
		// or removing from one leaves the other's order and size unchanged.
		for (int x=0; x<dispdata.size(); x++)
		{
			dispdatashow.add(dispdata.get(x));
		}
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

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_uniform_cart, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.tvUniformItem = (TextView)convertView.findViewById(R.id.tv_field_1);
			vh.tvQuotaType = (TextView)convertView.findViewById(R.id.tv_field_2);
			vh.tvSize = (TextView)convertView.findViewById(R.id.tv_field_3);
			vh.tvQty = (TextView)convertView.findViewById(R.id.tv_field_4);
			vh.ivaction = (ImageView)convertView.findViewById(R.id.iv_field_5);
			convertView.setTag(vh);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		holder.tvUniformItem.setText(dispdatashow.get(pos).uniformItem);
		holder.tvQuotaType.setText(dispdata.get(pos).quotaType);
		holder.tvQty.setText(Integer.toString(dispdata.get(pos).qty));
		holder.tvSize.setText(dispdata.get(pos).size);
		
		// A new listener is attached on every bind, so a recycled row's icon acts on the position
		// it now shows, not the one it was first built for.
		holder.ivaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clickAction(pos);
			}
		});
			
		return convertView;
	}
	
	public class ViewHolder {
		public TextView tvUniformItem, tvQuotaType, tvSize, tvQty;
		public ImageView ivaction;
	}	
	
	/**
	 * pos is captured by the dialog's listener. The IDs are read only when the user confirms, from
	 * whatever entry sits at that position then.
	 */
	private void clickAction(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.uniformapplication));
		builder.setMessage(mContext.getString(R.string.confirmMsgRemoveFromCart));
		builder.setNegativeButton(mContext.getString(R.string.nocap_new), null);
		builder.setCancelable(false);
		builder.setPositiveButton(mContext.getString(R.string.yescap_new), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					String applicationId = dispdatashow.get(pos).ids;
					RemoveUniformItemFromCart ruifc = new RemoveUniformItemFromCart();
					ruifc.execute(applicationId);
                }
        });
		builder.show();
	}
	
	/**
	 * Takes the IDs string as its only parameter. It returns true only when the reply parses and
	 * its success field is true; every other path leaves a message in err.
	 */
	private class RemoveUniformItemFromCart extends AsyncTask<String, Void, Boolean> {
		ProgressDialog pd;
		
		/**
		 * Stays null unless a step fails; the HTTP call is made only while it is still null.
		 */
		String err = null;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the dialog is up before the
			// request starts.
			pd = UtilApp.showProgressDialog(mContext, null, mContext.getString(R.string.plswait));			
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false; 
    		JSONObject jo = new JSONObject();
			try {
				jo.put("PersonnelNumber", mPa.userid);
				jo.put("IDs", params[0]);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				err = mContext.getString(R.string.err_invalid_parameter);
			} catch (JSONException e) {
				e.printStackTrace();
				err = mContext.getString(R.string.err_invalid_parameter);
			}
    		
    		if(err == null){    			
    			// The body looks like {"PersonnelNumber": <userid>, "IDs": <ids>}. A null reply
    			// means the call failed, and its error body is then read from UtilApp.err.
    			String output = UtilApp.doHttpPostJsonInput(mContext.getString(R.string.url_base) + mContext.getString(R.string.url_uniform_removefromcart), jo.toString(), mPa.token);
    			if(output == null){
    				Log.v("ContentValues", "get return null");
    				try{
						// If that error body is not JSON with an errorMessage field, the parser's
						// own message becomes err instead.
						JSONObject jobj = new JSONObject(UtilApp.err);
						err = jobj.getString("errorMessage");
    				}catch (JSONException e) {
    					err = e.getMessage();
    					e.printStackTrace();
    				}
    			}else{
    				Log.v("ContentValues", "get return non null");
    				try {
						JSONObject jobj = new JSONObject(output);
						// getBoolean throws when success is missing, which lands in the catch
						// below with result still false.
						if (jobj.getBoolean("success")) {
							Log.v("ContentValues", "success is true");
							result = true;
						} else {
							Log.v("ContentValues", "success is false, error occured");
							err = jobj.getString("errorMessage");
						}
					} catch (JSONException e) {
						err = e.getMessage();
						e.printStackTrace();
					}
    			}
    		}
    		return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed before either branch, so the progress dialog never stays up after the task
			// ends.
			UtilApp.dismissProgressDialog(pd);			
			if (result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getString(R.string.uniformremovefromcartsuccess));
				builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
		       		public void onClick(DialogInterface dialog, int id) {
		       			
		       			// The cart reloads only when the host is the cart activity; any other host
		       			// just closes the dialog and keeps its current rows.
		       			if(mContext instanceof ActivityReqUniformCart){
		       				((ActivityReqUniformCart)mContext).new GetUniformCartData().execute(mPa.userid, mPa.token);
		       			}
		       			
		       		}
		       	});
				builder.show();
			}
			else {
				// Reached on every false result, each of which has assigned err.
				UtilApp.showPopupMsg(mContext, err);
			}
		}
	}
}
