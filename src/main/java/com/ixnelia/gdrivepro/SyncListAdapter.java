/*
 * Supplies SyncConfig pairs to an adapter view, one notify_item row per pair, showing folders, a
 * status line, an icon, the auto-sync state and a progress bar. The adapter holds the caller's
 * list object itself, so addItem changes that list and setItems swaps it. Neither calls
 * notifyDataSetChanged, so the view refreshes only when that is triggered elsewhere.
 */
package com.ixnelia.gdrivepro;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnelia.gdrive.R;

import java.util.List;

public class SyncListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Must be non-null, because getCount calls size() on it directly.
	 */
	private List<SyncConfig> items = null;

	public SyncListAdapter(Context context, List<SyncConfig> items) {
		this.context = context;
		this.items = items;
	}
	
	public void addItem(SyncConfig config) {
		items.add(config);
	}

	public void setItems(List<SyncConfig> items) {
		this.items = items;
	}

	public boolean allowsSelection() {
		return false;
	};

	/**
	 * Caches the six child views found once per inflated row, so recycled rows skip findViewById
	 * on later getView calls.
	 */
	static class ViewHolder {
		public ImageView icon;
		protected TextView titleText;
		protected TextView infoText;
		protected TextView localFolderText;
		protected TextView remoteFolderText;
		protected ProgressBar progressBar;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position is the id, so ids shift when items are added or removed ahead of a row;
	 * hasStableIds keeps its default false.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.notify_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
			viewHolder.titleText = (TextView) view.findViewById(R.id.text);
			viewHolder.infoText = (TextView) view.findViewById(R.id.info);
			viewHolder.localFolderText = (TextView) view
					.findViewById(R.id.syncPairLocalFolder);
			viewHolder.remoteFolderText = (TextView) view
					.findViewById(R.id.syncPairDropboxFolder);
			viewHolder.progressBar = (ProgressBar) view	.findViewById(R.id.progress_bar);
			view.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		SyncConfig config = items.get(position);
		if (config != null) {
			holder.localFolderText.setText(config.getLocalPath());
			holder.remoteFolderText.setText(config.getRemotePath());

			String displayMsg;
			String msg = context.getResources().getString(R.string.sync_status);
			// A running pair shows its status text alone; otherwise the sync_status string, a
			// space and the status text are joined, so status text T becomes sync_status + " " +
			// T.
			displayMsg = config.isRunning() ? config.getStatusText() : msg + " "
					+ config.getStatusText();

			holder.titleText.setText(displayMsg);
			
			String autoSyncEnabled = context.getResources().getString(R.string.auto_enabled);
			
			// status codes 0..5 select the icon
			switch (config.getSyncType()) {
			case 0:
				holder.icon.setImageResource(R.drawable.enabled);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.bio_up);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.bio_down);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.disabled);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.way_up);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.way_down);
				break;

			// Any other value leaves the icon as it was, which on a recycled row is the previous
			// pair's icon.
			default:
				break;
			}
			
			String autoSyncDisabled = context.getResources().getString(R.string.auto_disabled);
					
			// One global setting drives every row: enable_auto_sync from the default preferences,
			// false when unset, picks the enabled or disabled text.
			holder.infoText.setText(PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("enable_auto_sync", false) ? autoSyncEnabled : autoSyncDisabled);

			// GONE rather than INVISIBLE, so idle rows give the bar's space back to the layout.
			if (config.isRunning()) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}

		}
		return view;
	}

}
