/*
 * Shows rooms from a server room-list response, one row per Room message, with its id, name, free
 * slots out of two and a fixed type label. Unlike the other adapters, setData swaps in a new list
 * instead of editing one, and clear drops the reference instead of emptying the list, so the
 * caller's list is left untouched. getCount treats a null list as empty, so after clear the view
 * shows no rows. Row views are cached through a ViewHolder tag, as in the other adapters.
 */
package com.belritia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritia.proto.Ghostsrv;
import com.dalnedor.sm.R;

import java.util.List;

public class AdapterForInternetGamehall extends BaseAdapter {

    private List<Ghostsrv.GpbListRoomResp.Room> datas = null;
    private Activity activity;
    public int currNetId;// 当前点击的网络id。

    public AdapterForInternetGamehall(
            List<Ghostsrv.GpbListRoomResp.Room> datas, Activity activity) {
        this.datas = datas;
        this.activity = activity;
    }

    public void setData(List<Ghostsrv.GpbListRoomResp.Room> rooms) {
        // Stores the reference it is given, so later changes the caller makes to rooms appear
        // after the next notify.
        this.datas = rooms;
        notifyDataSetChanged();
    }

    public void clear() {
        if (datas != null) {
            datas = null;
        }
        notifyDataSetChanged();
    }

    public List<Ghostsrv.GpbListRoomResp.Room> getDatas() {
        return datas;
    }

    @Override
    public int getCount() {
        // A null list, from the constructor or from clear, counts as zero rows, so the list view
        // asks getView and getItem for no position while it is empty.
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView lblRoomId;
        TextView lblRoomHost;
        TextView lblRoomNum;
        TextView lblRoomType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            try {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.listview_head, null);
                viewHolder = new ViewHolder();
                viewHolder.lblRoomId = (TextView) convertView
                        .findViewById(R.id.lblRoomId);
                viewHolder.lblRoomHost = (TextView) convertView
                        .findViewById(R.id.lblRoomHost);
                viewHolder.lblRoomNum = (TextView) convertView
                        .findViewById(R.id.lblRoomNum);
                viewHolder.lblRoomType = (TextView) convertView
                        .findViewById(R.id.lblRoomType);

                convertView.setTag(viewHolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Ghostsrv.GpbListRoomResp.Room r = datas.get(position);
        viewHolder.lblRoomId.setText(String.valueOf(r.getRoomId()));
        // The name field holds bytes, which are decoded here as UTF-8 text.
        viewHolder.lblRoomHost.setText(r.getName().toStringUtf8());
        // For example, available = 1 shows "1/2". The denominator is always 2.
        viewHolder.lblRoomNum.setText(String.valueOf(r.getAvailable()) + "/2");
        viewHolder.lblRoomType.setText(R.string.live);

        return convertView;
    }
}
