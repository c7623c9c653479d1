/*
 * Supplies list rows for a collection of HistoryItem objects, showing each item's entry title in
 * the conflict_item layout. The adapter keeps the given list by reference, so addItem and setItems
 * change what getCount, getItem and getView read.
 */
package com.ixnelia.gdrivepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelia.gdrive.R;

import java.util.List;

public class ConflictAdapter extends BaseAdapter{

	/**
	 * Cached row children, stored as the row's tag so that findViewById runs only when a row is
	 * first inflated.
	 */
	static class ViewHolder {
		protected TextView pathView;
		public ImageView icon;
	}
	
	private Context context;
	private List<HistoryItem> items = null;
	
	public ConflictAdapter(Context context, List<HistoryItem> items) {
		super();
		this.context = context;
		this.items = items;
	}
	
	public void addItem(HistoryItem item){
		// Appends to the very list passed in, so the caller's list grows too.
		items.add(item);
	}
	
	public void setItems(List<HistoryItem> items){
		this.items = items;
	}
	
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Only a new row is inflated and given a holder; a recycled convertView already carries
		// one, which the getTag cast below relies on.
		if(row == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.conflict_item, null);
			ViewHolder holder = new ViewHolder();
			holder.pathView = (TextView) row.findViewById(R.id.path);
			row.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)row.getTag();
		HistoryItem item = items.get(position);
		// For a null item the reused row keeps its earlier text.
		if(item != null){
			holder.pathView.setText(item.getEntry().getTitle());
		}
	    return row;
	}

}
