/*
 * Feeds an animated expandable list of information entries, in which each group has a text entry
 * and a list of child entries shown under it. setData must run before the list asks for counts,
 * because the group list starts null. After that, setData copies the given groups into the
 * adapter's own list. Group and child rows each inflate their own layout once and keep a holder in
 * the view tag, so recycled rows only have their text reset.
 */
package nec.esbu.bcms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nec.idunnololz.widgets.AnimatedExpandableListView;

public class AdapterInfoList extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private LayoutInflater inflater;

    private ArrayList<DataInfoGroupItem> items;

    public AdapterInfoList(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only the list of groups is copied: later adds or removes on the caller's list do not reach
     * the adapter, but the group objects and their child lists are shared. Passing null throws
     * when the loop reads its size.
     */
    public void setData(ArrayList<DataInfoGroupItem> items) {
        if ((this.items != null)) {
            this.items.clear();
        } else {
            // this will be used the first time the adapter is initialized
            this.items = new ArrayList<>();
        }
        for (int i = 0; i < items.size(); i++) {
            this.items.add(items.get(i));
        }
    }

    @Override
    public DataInfoChildItem getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the group, so child 0 of every group has id 0.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        DataInfoChildItem item = getChild(groupPosition, childPosition);
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.elist_info_child, parent, false);
            holder.tv_childitem = (TextView) convertView
                    .findViewById(R.id.tv_entry_child);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        holder.tv_childitem.setText(item.entry);
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Child counts come straight from each group's own list, so a group with an empty list
        // shows no children.
        return items.get(groupPosition).items.size();
    }

    @Override
    public DataInfoGroupItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        DataInfoGroupItem item = getGroup(groupPosition);
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.elist_info_group, parent, false);
            holder.tv_groupitem = (TextView) convertView
                    .findViewById(R.id.tv_entry_group);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.tv_groupitem.setText(item.entry);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, which change when setData reorders the groups.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected and clicked.
        return true;
    }


    private static class GroupHolder {

        TextView tv_groupitem;

    }

    private static class ChildHolder {
        TextView tv_childitem;
    }
}
