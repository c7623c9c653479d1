/*
 * Backs a list view with DriveEntry rows, each showing the entry's title and an icon chosen by its
 * folder flag. getView inflates file_view only when no view is given to recycle, and caches its
 * two child views in a FileViewHolder kept as the view's tag. addFile and setFiles change the data
 * without notifying the list view, so the caller needs to call notifyDataSetChanged afterwards.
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

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    private List<DriveEntry> files = new ArrayList<>();
    private Context context;

    public FileListAdapter(Context context) {
        this.context = context;
    }

    public void addFile(DriveEntry file) {
        files.add(file);
    }

    public void setFiles(List<DriveEntry> files) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show up in the
        // adapter.
        this.files = files;
    }

    public boolean isSelectable() {
        return false;
    }

    public int getCount() {
        return files.size();
    }

    public Object getItem(int position) {
        return files.get(position);
    }

    public long getItemId(int position) {
        // The row id is just the position, so it changes when the list is reordered.
        return position;
    }

    public class FileViewHolder {
        public TextView fileName;
        public ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FileViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.file_view, null);
            holder = new FileViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.iconView);
            holder.fileName = (TextView) v.findViewById(R.id.TextView01);
            v.setTag(holder);
        } else {
            holder = (FileViewHolder) v.getTag();
        }

        DriveEntry item = files.get(position);
        holder.fileName.setText(item.getTitle());

        // Folders get the folder drawable; every other entry gets the parent_folder drawable.
        if (item.isFolder()) {
            holder.icon.setImageResource(R.drawable.folder);
        } else {
            holder.icon.setImageResource(R.drawable.parent_folder);
        }

        return v;
    }
}
