package nec.esbu.bcms.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** The base of the grid adapters: subclasses give the count and each cell's view. */
public abstract class GridAsGridBaseAdapter extends BaseAdapter {
	protected final Context context;

	protected GridAsGridBaseAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemCount();

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return getItemCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}
}
