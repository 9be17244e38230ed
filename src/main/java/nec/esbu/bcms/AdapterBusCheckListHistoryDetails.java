/*
 * Shows the read-only items of one submitted bus check, each with a description, remarks and up to
 * two photos held as base64 strings. getView decodes each non-empty photo string to a bitmap and
 * hands it to Glide, and hides the image view when the string is empty. Tapping a photo decodes it
 * again, turns it into a byte array and opens ActivityShowPic with it. The item list is a static
 * field, so it is shared by every instance and replaced by each new constructor call.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AdapterBusCheckListHistoryDetails extends BaseAdapter
{
    private static final String TAG = "AdapterBusCheckListHistoryDetails";
    private Context mContext;

    public static ArrayList<DataBusCheckHistoryDetailsItems> dispdata;
    private DataPassAlong mPa;
    private int activityConstant;

    /* view holder class */
    public class ViewHolder
    {
        public TextView tvdesc;
        public ImageView ivpic1;
        public ImageView ivpic2;
        public TextView tvremarks;
    }



    public AdapterBusCheckListHistoryDetails(int activityConstant, Context context, ArrayList<DataBusCheckHistoryDetailsItems> data, DataPassAlong pa)
    {
        mContext = context;
        mPa = pa;
        dispdata = data;
        this.activityConstant = activityConstant;
    }

    @Override
    public int getViewTypeCount()
    {
        // one view type per item, so rows are never recycled across positions
        return getCount() + 1;
    }

    @Override
    public int getCount()
    {
        return dispdata.size();
    }

    @Override
    public Object getItem(int i)
    {
        return dispdata.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public int getItemViewType(int i)
    {
        // With three items the types are 0, 1 and 2 and getViewTypeCount reports 4, so each
        // position gets its own recycle pool.
        return i;
    }

    @Override
    public View getView(final int position, View inView, ViewGroup parent)
    {
        ViewHolder holder;
        final View v;
        // inView can only be a row of the same view type, which here means the same position, so
        // the holder read back always belongs to this item.
        if (inView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity)(mContext)).getLayoutInflater();
            v = inflater.inflate(R.layout.list_buscheck_history_details, parent, false);
            holder.tvdesc = (TextView)v.findViewById(R.id.tv_desc);
            holder.ivpic1 = (ImageView)v.findViewById(R.id.iv_pic1);
            holder.ivpic2 = (ImageView)v.findViewById(R.id.iv_pic2);
            holder.tvremarks = (TextView)v.findViewById(R.id.tv_remarks);
            v.setTag(holder);
        }
        else
        {
            v = inView;
            holder = (ViewHolder)v.getTag();
        }
        holder.tvdesc.setText(dispdata.get(position).getDesc());
        holder.tvremarks.setText(dispdata.get(position).getRemarks());
        String pic1 = dispdata.get(position).getPic1();
        // Decoding happens in every bind on the UI thread, and Glide receives an already decoded
        // Bitmap rather than the string.
        if(!UtilApp.isEmptyString(pic1))
        {
            Bitmap bitmap = UtilApp.decodeBase64Bitmap(pic1);
            Glide.with(mContext).asBitmap().load(bitmap).into(holder.ivpic1);
            holder.ivpic1.setVisibility(View.VISIBLE);
        }
        else
        {
            // Clearing the bitmap stops a previous image from lingering, and INVISIBLE, unlike
            // GONE, keeps the slot's space in the layout.
            holder.ivpic1.setImageBitmap(null);
            holder.ivpic1.setVisibility(View.INVISIBLE);
        }
        String pic2 = dispdata.get(position).getPic2();
        if(!UtilApp.isEmptyString(pic2))
        {
            Bitmap bitmap = UtilApp.decodeBase64Bitmap(pic2);
            Glide.with(mContext).asBitmap().load(bitmap).into(holder.ivpic2);
            holder.ivpic2.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ivpic2.setImageBitmap(null);
            holder.ivpic2.setVisibility(View.INVISIBLE);
        }

        // Listeners read the static list at click time, so they use whatever list it holds when
        // the tap happens.
        holder.ivpic1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                displayImage(dispdata.get(position).getPic1());
            }
        });

        holder.ivpic2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                displayImage(dispdata.get(position).getPic2());
            }
        });
        return v;
    }



    private void displayImage(String imgByteStr)
    {
        // An empty or missing photo string opens nothing.
        if(!UtilApp.isEmptyString(imgByteStr))
        {
            Bitmap bitmap = UtilApp.decodeBase64Bitmap(imgByteStr);
            // The base64 text is decoded and re-encoded so ActivityShowPic receives raw image
            // bytes under imgByteArr, together with the screen that launched it.
            byte[] imgByteArr = UtilApp.bitmapToByte(bitmap);
            Intent newIntent = new Intent(mContext, ActivityShowPic.class);
            newIntent.putExtra("imgByteArr", imgByteArr);
            newIntent.putExtra("calling-activity", ActivityConstants.ACTIVITY_BUSCHECK_HISTORY_DETAILS);
            mContext.startActivity(newIntent);
        }
    }

}
