/*
 * Shows game rooms in a list view, built from a list of comma-separated strings with one row per
 * string. Like the Bluetooth adapter, it edits the caller's list in place and notifies the view
 * after each change. getView caches the row's text views in a ViewHolder kept as the view's tag.
 * Only the first comma field reaches the screen, and the other three columns get fixed text.
 */
package com.belritia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnedor.sm.R;

import java.util.List;

public class AdapterForGamehall extends BaseAdapter {
	
	private List<String> datas = null;
	private Activity activity;
	/**
	 * Public and not used by any method in this adapter.
	 */
	public int currNetId;//当前点击的网络id。
	
	public AdapterForGamehall(List<String> datas, Activity activity){
		this.datas = datas;
		this.activity = activity;
	}
	
	public void addItem(String item){
		datas.add(item);
		notifyDataSetChanged();
	}
	
	public void removeItem(String item) {
		datas.remove(item);
		System.out.println("datas.size()" + datas.size());
		notifyDataSetInvalidated();
	}
	
	public void clear(){
		datas.clear();
		notifyDataSetChanged();
	}
	
	public List<String> getDatas(){
		return datas;
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder{
		TextView lblRoomId;
		TextView lblRoomHost;
		TextView lblRoomNum;
		TextView lblRoomType;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		if(convertView==null){
			try {
				convertView = LayoutInflater.from(activity).inflate(R.layout.listview_head, null);
				viewHolder = new ViewHolder();
				viewHolder.lblRoomId = (TextView) convertView.findViewById(R.id.lblRoomId);
				viewHolder.lblRoomHost = (TextView) convertView.findViewById(R.id.lblRoomHost);
				viewHolder.lblRoomNum = (TextView) convertView.findViewById(R.id.lblRoomNum);
				viewHolder.lblRoomType = (TextView) convertView.findViewById(R.id.lblRoomType);
				
				convertView.setTag(viewHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
	      	} else {
	      		viewHolder = (ViewHolder)convertView.getTag();
	      	}
		
		// For an entry "host1,5000", split gives ["host1","5000"] and only "host1" is shown. An
		// entry with no comma gives a one-element array holding the whole string, so temp[0]
		// exists.
		String[] temp = datas.get(position).split(",");
		// The room id, the count "1/2" and the type are fixed values here and are not taken from
		// the entry.
		viewHolder.lblRoomId.setText(R.string.none);
		viewHolder.lblRoomHost.setText(temp[0]);
		viewHolder.lblRoomNum.setText("1/2");
		viewHolder.lblRoomType.setText(R.string.live);
		
		return convertView;
	}
}
