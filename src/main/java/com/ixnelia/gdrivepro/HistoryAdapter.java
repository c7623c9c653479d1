/*
 * Shows SyncHistoryEntry rows in an ArrayAdapter, each with a direction icon, the entry's path and
 * a success or failure icon. The list passed in is held both by the superclass and in items, and
 * getCount, getItem and getView all read items. getView reuses recycled row views through a
 * HistoryViewHolder kept in the view's tag, and inflates history_item only when no view is given.
 */
package com.ixnelia.gdrivepro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelia.gdrive.R;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter {

    private List<SyncHistoryEntry> items;
    Context context;

    public HistoryAdapter(Context context, int textViewResourceId, List items) {
        super(context, textViewResourceId, items);
        // Both the superclass and this field refer to the same list, so a change made through
        // either one is seen by both.
        this.items = items;
        this.context = context;
    }

    public SyncHistoryEntry getHistoryItem(int pos) {
        return items.get(pos);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return getHistoryItem(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public class HistoryViewHolder {
        public ImageView directionView;
        public TextView pathView;
        public ImageView resultView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HistoryViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.history_item, null);
            holder = new HistoryViewHolder();
            holder.directionView = (ImageView) v.findViewById(R.id.direction);
            holder.pathView = (TextView) v.findViewById(R.id.path);
            holder.resultView = (ImageView) v.findViewById(R.id.result);
            v.setTag(holder);
        } else {
            // A recycled view already carries its holder, so the three child views are not looked
            // up again.
            holder = (HistoryViewHolder) v.getTag();
        }

        SyncHistoryEntry item = items.get(position);
        if (item != null) {
            // A direction of 0 shows the up icon; any other value, e.g. 1 or -1, shows the down
            // icon.
            if (item.getDirection() == 0) {
                holder.directionView.setImageResource(R.drawable.up);
            } else {
                holder.directionView.setImageResource(R.drawable.down);
            }

            holder.pathView.setText(item.getPath());

            Drawable icon;
            // Only a result above zero counts as success; 0 or a negative value shows the failure
            // icon.
            boolean success = item.getResult() > 0;
            if (success) {
                icon = context.getResources().getDrawable(R.drawable.yes);
            } else {
                icon = context.getResources().getDrawable(R.drawable.no);
            }
            holder.resultView.setImageDrawable(icon);
        }

        return v;
    }
}
