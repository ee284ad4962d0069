/*
 * Fills a grid with nine fixed rows, each naming a reading with its unit, and adds the value and
 * cycle count from the FragmentHistory.HistoryInfo entry at the same position. getCount is always
 * nine, so the labels show before any data arrives and rows without an entry show empty values.
 * setData only swaps the list reference, so the caller must call notifyDataSetChanged.
 */
package com.example.newbms.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.newbms.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held as given, not copied, and its order must match mNameList.
     */
    private List<FragmentHistory.HistoryInfo> mHistoryList;

    private List<NameItem> mNameList;


    class NameItem {
        public String name;
        public String unit;

        public NameItem(String name, String unit) {
            this.name = name;
            this.unit = unit;
        }
    }

    public HistoryAdapter(Context context, List<FragmentHistory.HistoryInfo> list) {
        mContext = context;

        // Units by row are three in mV, two in A and four in degrees Celsius, in the order
        // FragmentHistory fills its list.
        mNameList = new ArrayList<>();
            mHistoryList = list;
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_max_c_dianya), "mV"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_min_f_dianya), "mV"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_max_yacha), "mV"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_max_f_dianliu), "A"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_max_c_dianliu), "A"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_max_c_wendu), "\u00b0C"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_min_c_wendu), "\u00b0C"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_max_f_wendu), "\u00b0C"));
            mNameList.add(new NameItem(context.getResources().getString(R.string.his_min_f_wendu), "\u00b0C"));
    }

    public void setData(List<FragmentHistory.HistoryInfo> list) {
            mHistoryList = list;
    }

    @Override
    public int getCount() {
        return mNameList.size();
    }

    @Override
    public Object getItem(int i) {
            // An empty list yields "" instead of an entry.
            return mHistoryList.size() == 0 ? "" : mHistoryList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates a row only when no view is recycled, and the ViewHolder saves repeating the
        // view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_list_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

            NameItem nameItem = mNameList.get(position);
            viewHolder.unitTv.setText(nameItem.unit);
            viewHolder.nameTv.setText(nameItem.name);
            // Cleared first, so a recycled row keeps no value from its earlier position when data
            // is missing.
            viewHolder.countTv.setText("");
            viewHolder.valueTv.setText("");

            if (mHistoryList.size() == 0) {
                return convertView;
            }
            if (position >= mHistoryList.size()) {
                return convertView;
            }
            FragmentHistory.HistoryInfo historyInfo = mHistoryList.get(position);
            // cycle is truncated to an int and value is printed as a float: a raw value of 4200
            // shows as "4200.0", a scaled 12.3 as "12.3".
            viewHolder.countTv.setText(String.valueOf((int) historyInfo.cycle));
            viewHolder.valueTv.setText(String.valueOf(historyInfo.value));

        return convertView;
    }

    /**
     * Holds the four TextViews, looked up once per inflated row.
     */
    class ViewHolder {
        public TextView countTv;
        public TextView valueTv;
        public TextView unitTv;
        public TextView nameTv;

        public ViewHolder(View view) {
            countTv = view.findViewById(R.id.h_count_value);
            valueTv = view.findViewById(R.id.h_value);
            unitTv = view.findViewById(R.id.h_unit);
            nameTv = view.findViewById(R.id.h_name);
        }
    }
}
