/*
 * List adapter that shows each FileInfo as a row with its name, date, size and a checkbox image
 * for its select flag. Rows are recycled through a ViewHolder kept in the view's tag. The adapter
 * reads the caller's own list, so flag changes made elsewhere appear after notifyDataSetChanged.
 */
package com.example.newbms.queryHistory;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.newbms.R;

import java.util.List;

public class FileAdapter extends BaseAdapter {
    private List<FileInfo> listData;
    private Context mContext;

    public FileAdapter(Context context, List<FileInfo> listData) {
        this.mContext = context;
        this.listData = listData;
    }

    /**
     * Only swaps the list reference. The caller must then call notifyDataSetChanged, as the
     * activity does, for the rows to redraw.
     */
    public void setData(List<FileInfo> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        // listData must not be null here, or size() throws.
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row view is inflated and its children looked up once, then cached in the tag.
        // Recycled views reuse that holder instead of searching again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.file_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfo info = (FileInfo) getItem(position);
        holder.name.setText(info.name);
        holder.time.setText(info.date);
        holder.size.setText(info.size);
        // Logs the select flag and position of each bound row at error level.
        Log.e("fff", info.select + "==" + position);
        // The image is set on every bind, not only when selected, because a recycled view may
        // still show the previous row's checked state.
        holder.img.setImageResource(info.select ? R.drawable.checkbox_checked : R.drawable.checkbox_un);
        return convertView;
    }

    class ViewHolder {
        public TextView name;
        public TextView time;
        public TextView size;
        public ImageView img;

        public ViewHolder(View convertView) {
            name = convertView.findViewById(R.id.file_name);
            time = convertView.findViewById(R.id.file_time);
            size = convertView.findViewById(R.id.file_size);
            img = convertView.findViewById(R.id.img_select);
        }
    }
}
