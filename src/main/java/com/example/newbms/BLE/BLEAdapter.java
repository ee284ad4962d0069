/*
 * Turns each scanned device into a list row with its name, address and signal strength. A recycled
 * row keeps its looked-up TextViews in a ViewHolder stored as the view's tag, so findViewById runs
 * once per row view.
 */
package com.example.newbms.BLE;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.newbms.R;

import java.util.List;

/**
 * Scan list of BLEActivity. It keeps the activity's own lists, so row i shows device i with
 * RSSI i; the activity adds to both lists and then calls notifyDataSetChanged.
 */
public class BLEAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<BluetoothDevice> mDevices;
    private final List<Integer> mRssis;

    public BLEAdapter(Context context, List<BluetoothDevice> devices, List<Integer> rssis) {
        mContext = context;
        mDevices = devices;
        mRssis = rssis;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move whenever the lists change order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so a new one is inflated and its
        // holder attached as the tag; otherwise the holder from that earlier inflation is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ble_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = mDevices.get(position);
        holder.nameTv.setText(device.getName());
        holder.addressTv.setText(device.getAddress());
        // mRssis must be at least as long as mDevices or this get throws; an RSSI of -58 is shown
        // as "-58 dBm".
        holder.rssiTv.setText(mRssis.get(position) + " dBm");
        return convertView;
    }

    class ViewHolder {
        public TextView nameTv;
        public TextView addressTv;
        public TextView rssiTv;

        public ViewHolder(View view) {
            nameTv = view.findViewById(R.id.ble_item_name);
            addressTv = view.findViewById(R.id.ble_item_address);
            rssiTv = view.findViewById(R.id.ble_item_rssi);
        }
    }
}
