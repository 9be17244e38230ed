/*
 * Backs a list of submitted bus-check records, shows a subset filtered by status, and opens a
 * detail screen when a row is tapped. dispdata holds the full list as given, while dispdatashow
 * holds the rows currently visible, and getCount and getView read only dispdatashow. setFilter
 * rebuilds dispdatashow from dispdata but does not notify the list, so after dispdata changes the
 * caller must call it with force true and then refresh the view. A tap on any field of a row
 * starts the detail activity with the DataPassAlong session values and the record ID, then
 * finishes the hosting activity.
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

public class AdapterBusCheckHistory extends BaseAdapter
{
    private static final String TAG = "AdapterBusCheckHistory";
    private Context mContext;

    /**
     * This is the caller's own list, not a copy; its rows only appear once they are copied into
     * dispdatashow.
     */
    public ArrayList<DataBusCheckHistory> dispdata;
    private DataPassAlong mPa;
    /**
     * 0 shows every row, 2 only Pending and 12 only Acknowledged; the mode starts at 0.
     */
    public int mFilterMode;
    public ArrayList<DataBusCheckHistory> dispdatashow;//to filter results to be shown based on pending or acknowledged

    public void setFilter(int newfiltermode, boolean newforce)
    {
        // Skips the rebuild when the mode is unchanged. Pass newforce true to rebuild anyway, for
        // example after dispdata has been edited.
        if(mFilterMode == newfiltermode && !newforce)//no change
            return;

        // The list is cleared before the switch, so any mode other than 0, 2 or 12 leaves no rows
        // shown.
        dispdatashow.clear();
        mFilterMode = newfiltermode;
        switch (mFilterMode)
        {
            case 0:
                //show all data
                for (int i=0; i<dispdata.size(); i++)
                {
                    dispdatashow.add(dispdata.get(i));
                }
                break;

            case 2:
                //get data which status is pending
                for(int i=0; i<dispdata.size(); i++)
                {
                    // The match is exact and case-sensitive, so a status of pending in lower case
                    // is not picked up.
                    if(dispdata.get(i).getStatus().equals("Pending"))
                        dispdatashow.add(dispdata.get(i));
                }
                break;

            case 12:
                //get data which status is acknowledged
                for(int i=0; i<dispdata.size(); i++)
                {
                    if(dispdata.get(i).getStatus().equals("Acknowledged"))
                        dispdatashow.add(dispdata.get(i));
                }
                break;
        }
    }

    public AdapterBusCheckHistory(Context context, ArrayList<DataBusCheckHistory> data, DataPassAlong pa
    )
    {
        mContext = context;
        mPa = pa;
        dispdata = data;
        // Starts as a separate list holding every row, the same result as filter mode 0.
        dispdatashow = new ArrayList<DataBusCheckHistory>();
        for(int i=0; i<dispdata.size(); i++)
        {
            dispdatashow.add(dispdata.get(i));
        }
        mFilterMode = 0;
    }

    @Override
    public int getCount()
    {
        return dispdatashow.size();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(final int pos, View inView, ViewGroup parent)
    {
        // A newly inflated row has its views looked up once and stored as the row's tag. A
        // recycled row reuses that holder, so findViewById runs only on inflation.
        ViewHolder holder = null;
        final View v;
        if(inView == null)
        {
            LayoutInflater inflater = ((Activity)(mContext)).getLayoutInflater();
            v = inflater.inflate(R.layout.list_buscheck_history, parent, false);
            holder = new ViewHolder();
            holder.tvType = (TextView) v.findViewById(R.id.tv_field_1);
            holder.tvBusPlateNo = (TextView) v.findViewById(R.id.tv_field_2);
            holder.tvStatus = (TextView) v.findViewById(R.id.tv_field_3);
            holder.tvSubmittedDate = (TextView) v.findViewById(R.id.tv_field_4);
            holder.ivaction = (ImageView) v.findViewById(R.id.iv_field_5);

            v.setTag(holder);
        }
        else
        {
            v = inView;
        }
        //update data in the views

        holder = (ViewHolder) v.getTag();
        // pos indexes dispdatashow, so under a filter the row shows the filtered record, not
        // dispdata's entry at that index.
        holder.tvSubmittedDate.setText(dispdatashow.get(pos).getTimeCreated());
        holder.tvType.setText(dispdatashow.get(pos).getType());
        holder.tvStatus.setText(dispdatashow.get(pos).getStatus());
        holder.tvBusPlateNo.setText(dispdatashow.get(pos).getBusPlateNo());

        // Listeners are set again on every bind, so a recycled row opens the record at its current
        // position. The icon and all four text fields lead to the same action.
        holder.ivaction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickAction(pos);
            }
        });

        holder.tvType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickAction(pos);
            }
        });

        holder.tvStatus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickAction(pos);
            }
        });

        holder.tvBusPlateNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickAction(pos);
            }
        });

        holder.tvSubmittedDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickAction(pos);
            }
        });

        return v;
    }

    public class ViewHolder
    {
        public TextView tvType;
        public TextView tvBusPlateNo;
        public TextView tvStatus;
        public TextView tvSubmittedDate;
        public ImageView ivaction;

        public ViewHolder()
        {
        }
    }

    private void clickAction(int position)
    {
        Intent newIntent = new Intent(mContext, ActivityBusCheckHistoryDetails.class);
        // The session values travel with the record ID so the detail screen receives them even
        // though this activity finishes below.
        newIntent.putExtra("PASSALONG", mPa.code);
        newIntent.putExtra("USERID", mPa.userid);
        newIntent.putExtra("USERNAME", mPa.username);
        newIntent.putExtra("TOKEN", mPa.token);
        newIntent.putExtra("ID", dispdatashow.get(position).getID());
        // mContext must be an Activity, as the casts here and in getView assume. Finishing it
        // afterwards keeps the history list off the back stack.
        mContext.startActivity(newIntent);
        ((Activity)(mContext)).overridePendingTransition(0, 0);
        ((Activity)(mContext)).finish();
    }
}
