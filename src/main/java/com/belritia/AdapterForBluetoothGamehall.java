/*
 * Shows Bluetooth devices in an Android list view, one row per device with its name, pairing state
 * and hardware address. The adapter keeps the caller's list by reference, so addItem, removeItem
 * and clear change that same list and then notify the view so rows are redrawn. getView inflates a
 * row layout only when it gets no recycled view, caches the row's three text views in a ViewHolder
 * stored as the view's tag, and reads that holder back for recycled rows.
 */
package com.belritia;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnedor.sm.R;

import java.util.List;

public class AdapterForBluetoothGamehall extends BaseAdapter {

    private List<BluetoothDevice> datas = null;
    private Activity activity;
    /**
     * Public and never read or written by any method in this adapter.
     */
    public int currNetId;// 当前点击的网络id。

    public AdapterForBluetoothGamehall(List<BluetoothDevice> datas,
            Activity activity) {
        this.datas = datas;
        this.activity = activity;
    }

    public void addItem(BluetoothDevice item) {
        datas.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(BluetoothDevice item) {
        datas.remove(item);
        System.out.println("datas.size()" + datas.size());
        // Removal uses notifyDataSetInvalidated rather than notifyDataSetChanged, so observers are
        // told the data is no longer valid, not merely changed.
        notifyDataSetInvalidated();
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    public List<BluetoothDevice> getDatas() {
        return datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id shifts when an item before it is removed.
        return position;
    }

    /**
     * Caches a row's text views so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView lblDeviceName;
        TextView lblIsBonded;
        TextView lblAddress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            try {
                // Inflated with a null parent, so the row layout's root layout params are not
                // resolved against the list.
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.bluetooth_listview_head, null);
                viewHolder = new ViewHolder();
                viewHolder.lblDeviceName = (TextView) convertView
                        .findViewById(com.dalnedor.sm.R.id.lblDeviceName);
                viewHolder.lblIsBonded = (TextView) convertView
                        .findViewById(com.dalnedor.sm.R.id.lblIsBonded);
                viewHolder.lblAddress = (TextView) convertView
                        .findViewById(com.dalnedor.sm.R.id.lblAddress);
                convertView.setTag(viewHolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Recycled views carry the holder set by setTag above, so this cast relies on every
            // row view coming from this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice data = datas.get(position);
        viewHolder.lblDeviceName.setText(data.getName());
        // Only BOND_NONE shows as not paired; every other state, including bonding, shows as
        // paired.
        if (data.getBondState() == BluetoothDevice.BOND_NONE) {
            viewHolder.lblIsBonded.setText(com.dalnedor.sm.R.string.noPaired);
        } else {
            viewHolder.lblIsBonded.setText(com.dalnedor.sm.R.string.paired);
        }
        viewHolder.lblAddress.setText(data.getAddress());

        return convertView;
    }
}
