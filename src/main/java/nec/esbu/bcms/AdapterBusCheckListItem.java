/*
 * Binds the editable checklist rows of one bus-check screen: a checkbox, a description, a remark
 * field and two photo slots per item. Row state lives in dispdata, and each edit goes straight
 * back into it: the checkbox sets the checked flag, the remark watcher copies the text after every
 * change, and the photo paths are read to show thumbnails. Actions that need the hosting screen
 * are dispatched on activityConstant, which selects which of six activity classes mContext is cast
 * to. Unchecking calls the host's unSelect, and the camera and thumbnail icons call
 * captureImage1/2 and displayImage1/2 with the row position. A constant matching none of the six
 * leaves those taps doing nothing beyond updating the checked flag.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class AdapterBusCheckListItem extends BaseAdapter
{
    private static final String TAG = "BusCheckItem";
    private Context mContext;

    /**
     * The list this adapter was given; each host screen works on its own adapter's list.
     */
    public ArrayList<DataBusChecklistItem> dispdata;
    private DataPassAlong mPa;

    /**
     * Must match the class of mContext: every switch casts mContext to the class chosen by this
     * value, so a mismatch throws ClassCastException on the first tap.
     */
    private int activityConstant;


    /* view holder class */
    public class ViewHolder
    {
        public LinearLayout llcontent;
        public CheckBox cblist;
        public TextView tvdesc;
        public ImageView ivtakepic1, ivpic1;
        public ImageView ivtakepic2, ivpic2;
        public EditText etremarks;
        public TextWatcher remarkWatcher;
    }


    /**
     * Keeps the caller's list itself, so edits made through the rows are visible to the host
     * without copying anything back.
     */
    public AdapterBusCheckListItem(int activityConstant, Context context, ArrayList<DataBusChecklistItem> data, DataPassAlong pa)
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
        // For example, with five items, positions 0 to 4 map to types 0 to 4 and getViewTypeCount
        // is 6. A row therefore only comes back for its own position, so holder fields such as
        // remarkWatcher always belong to that item.
        return i;
    }

    @Override
    public View getView(final int position, View inView, ViewGroup parent)
    {
        ViewHolder holder;
        final View v;
        // A null inView means a new row: its views are looked up once and kept in the holder,
        // which is stored as the tag.
        if (inView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity)(mContext)).getLayoutInflater();
            v = inflater.inflate(R.layout.list_buscheck_checklist, parent, false);
            holder.llcontent = (LinearLayout)v.findViewById(R.id.ll_content);
            holder.cblist = (CheckBox) v.findViewById(R.id.checkbox);
            holder.tvdesc = (TextView)v.findViewById(R.id.tv_desc);
            holder.ivtakepic1 = (ImageView)v.findViewById(R.id.iv_takepic1);
            holder.ivpic1 = (ImageView)v.findViewById(R.id.iv_pic1);
            holder.ivtakepic2 = (ImageView)v.findViewById(R.id.iv_takepic2);
            holder.ivpic2 = (ImageView)v.findViewById(R.id.iv_pic2);
            holder.etremarks = (EditText)v.findViewById(R.id.et_remarks);
            v.setTag(holder);
        }
        else
        {
            v = inView;
            holder = (ViewHolder)v.getTag();
        }
        holder.tvdesc.setText(dispdata.get(position).text);

        // The check state is set from the data on every bind, so the view never keeps a stale
        // check mark.
        if(dispdata.get(position).getIsChecked())
        {
            holder.cblist.setChecked(true);
        }
        else
            holder.cblist.setChecked(false);

        // A null path means no photo has been taken yet. A non-null path becomes a file URI that
        // Glide loads asynchronously into the thumbnail.
        if(dispdata.get(position).picPath1 != null)
        {
            String imageUri = Uri.fromFile(new File(dispdata.get(position).picPath1)).toString();
            Glide.with(mContext).load(imageUri).into(holder.ivpic1);
            holder.ivpic1.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ivpic1.setImageBitmap(null); //remove previous image, will always call this, even if previously null, its ok
            holder.ivpic1.setVisibility(View.INVISIBLE);
        }

        if(dispdata.get(position).picPath2 != null)
        {
            String imageUri = Uri.fromFile(new File(dispdata.get(position).picPath2)).toString();
            Glide.with(mContext).load(imageUri).into(holder.ivpic2);
            holder.ivpic2.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ivpic2.setImageBitmap(null); //remove previous image, will always call this, even if previously null, its ok
            holder.ivpic2.setVisibility(View.INVISIBLE);
        }

        // A click listener fires only on a user tap, so the setChecked calls made while binding
        // above never write back into the data.
        holder.cblist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // By the time onClick runs, isChecked already reflects the new state after the
                // tap.
                if (((CheckBox) view).isChecked())
                {
                    dispdata.get(position).setIsChecked(true);
                }
                else//unchecked
                {
                    dispdata.get(position).setIsChecked(false);
                    // Only unchecking notifies the host; checking just updates the flag.
                    switch (activityConstant)
                    {
                        // Each case casts mContext to one host screen class. The same six cases
                        // repeat in every switch below, so a new host screen needs a case in each.
                        case ActivityConstants.ACTIVITY_FPT_DUTIES:
                            ((ActivityBusCheckFPTFirstParadeDuties) mContext).unSelect();
                            break;
                        case ActivityConstants.ACTIVITY_FPT_Exterior:
                            ((ActivityBusCheckFPTExterior) mContext).unSelect();
                            break;
                        case ActivityConstants.ACTIVITY_FPT_Interior:
                            ((ActivityBusCheckFPTInterior) mContext).unSelect();
                            break;
                        case ActivityConstants.ACTIVITY_LPT_DUTIES:
                            ((ActivityBusCheckLPTLastParadeDuties) mContext).unSelect();
                            break;
                        case ActivityConstants.ACTIVITY_EOT_LOWER:
                            ((ActivityBusCheckEOTLower)mContext).unSelect();
                            break;
                        case ActivityConstants.ACTIVITY_EOT_UPPER:
                            ((ActivityBusCheckEOTUpper)mContext).unSelect();
                            break;
                    }
                }
            }


        });

        // Taking the photo is left to the host screen. The adapter passes only the row position,
        // and shows the result from picPath1 the next time the row is bound.
        holder.ivtakepic1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (activityConstant)
                {
                    case ActivityConstants.ACTIVITY_FPT_DUTIES:
                        ((ActivityBusCheckFPTFirstParadeDuties) mContext).captureImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Exterior:
                        ((ActivityBusCheckFPTExterior) mContext).captureImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Interior:
                        ((ActivityBusCheckFPTInterior) mContext).captureImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_LPT_DUTIES:
                        ((ActivityBusCheckLPTLastParadeDuties) mContext).captureImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_LOWER:
                        ((ActivityBusCheckEOTLower)mContext).captureImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_UPPER:
                        ((ActivityBusCheckEOTUpper)mContext).captureImage1(position);
                        break;
                }
            }
        });
        // Same dispatch as the first camera icon, but for the second photo slot through
        // captureImage2.
        holder.ivtakepic2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (activityConstant)
                {
                    case ActivityConstants.ACTIVITY_FPT_DUTIES:
                        ((ActivityBusCheckFPTFirstParadeDuties) mContext).captureImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Exterior:
                        ((ActivityBusCheckFPTExterior) mContext).captureImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Interior:
                        ((ActivityBusCheckFPTInterior) mContext).captureImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_LPT_DUTIES:
                        ((ActivityBusCheckLPTLastParadeDuties) mContext).captureImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_LOWER:
                        ((ActivityBusCheckEOTLower)mContext).captureImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_UPPER:
                        ((ActivityBusCheckEOTUpper)mContext).captureImage2(position);
                        break;
                }
            }
        });

        // Showing the full image is also left to the host, which receives the same row position
        // through displayImage1 or displayImage2.
        holder.ivpic1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (activityConstant)
                {
                    case ActivityConstants.ACTIVITY_FPT_DUTIES:
                        ((ActivityBusCheckFPTFirstParadeDuties) mContext).displayImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Exterior:
                        ((ActivityBusCheckFPTExterior) mContext).displayImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Interior:
                        ((ActivityBusCheckFPTInterior) mContext).displayImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_LPT_DUTIES:
                        ((ActivityBusCheckLPTLastParadeDuties) mContext).displayImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_LOWER:
                        ((ActivityBusCheckEOTLower)mContext).displayImage1(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_UPPER:
                        ((ActivityBusCheckEOTUpper)mContext).displayImage1(position);
                        break;
                }
            }
        });

        holder.ivpic2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (activityConstant)
                {
                    case ActivityConstants.ACTIVITY_FPT_DUTIES:
                        ((ActivityBusCheckFPTFirstParadeDuties) mContext).displayImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Exterior:
                        ((ActivityBusCheckFPTExterior) mContext).displayImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_FPT_Interior:
                        ((ActivityBusCheckFPTInterior) mContext).displayImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_LPT_DUTIES:
                        ((ActivityBusCheckLPTLastParadeDuties) mContext).displayImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_LOWER:
                        ((ActivityBusCheckEOTLower)mContext).displayImage2(position);
                        break;
                    case ActivityConstants.ACTIVITY_EOT_UPPER:
                        ((ActivityBusCheckEOTUpper)mContext).displayImage2(position);
                        break;
                }
            }
        });

        //remark
        if(holder.remarkWatcher != null)
            holder.etremarks.removeTextChangedListener(holder.remarkWatcher);
        // The previous watcher is removed first so that this setText does not fire it and only one
        // watcher stays attached. Otherwise each bind would echo the shown text back into the item
        // and add another watcher.
        holder.etremarks.setText(dispdata.get(position).getRemark());
        holder.remarkWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                Log.e(TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Log.e(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Copies the full text after every change, so the item always holds what the field
                // shows. The position captured at bind time stays correct because rows are never
                // reused across positions.
                dispdata.get(position).setRemark(s.toString());
                Log.e(TAG, "afterTextChanged");
            }
        };
        // Attached after setText, so the initial text is not treated as a user edit.
        holder.etremarks.addTextChangedListener(holder.remarkWatcher);

        return v;
    }

}
