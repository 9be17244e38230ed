/*
 * Builds the rows of a navigation drawer from an array of items, each row showing an icon and a
 * title. The title at the selected position is drawn in red and all others in black. The context
 * must be an Activity because rows are inflated through its layout inflater.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterDrawer extends ArrayAdapter<DrawerItem> {

    /**
     * There is no setter here, so the highlighted row stays the one given to the constructor.
     */
    private int selectedpos;
    private final Context context;
    private final int layoutResourceId;
    /**
     * Kept alongside the copy given to the superclass and indexed directly by position in getView.
     */
    private DrawerItem data[] = null;
    
    public AdapterDrawer(Context context, int layoutResourceId, DrawerItem[] data, int selectedpos) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.selectedpos = selectedpos;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ActionButtonHolder holder = null;

        // A row is inflated once; a reused convertView keeps its holder in its tag. Icon, title and
        // colour are set for the position each time.
        if(row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent,
                    false);

            holder = new ActionButtonHolder();
            holder.imgIcon = (ImageView) row.findViewById(R.id.iv_ditem);
            
            holder.txtTitle = (TextView) row.findViewById(R.id.tv_ditem);
            row.setTag(holder);
        } else {
            holder = (ActionButtonHolder) row.getTag();
        }

        holder.imgIcon.setImageResource(data[position].imgId);
        holder.txtTitle.setText(data[position].strId);
        
        // Black is set explicitly in the other branch so that a recycled row that was the selected
        // one does not stay red.
        if (position == selectedpos){
            holder.txtTitle.setTextColor(context.getResources().getColor(R.color.red)); 
        }else{
            holder.txtTitle.setTextColor(context.getResources().getColor(R.color.black)); 
        }

        return row;
    }

    static class ActionButtonHolder
    {
        ImageView imgIcon;
        TextView txtTitle;
    }
}
