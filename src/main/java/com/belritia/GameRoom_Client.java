/*
 * Client side of a two-player Wi-Fi game room: it shows the room the host created, stores the
 * mode, map and brushwork indexes it receives, and starts the game on the host's signal. The
 * constructor and reStart both inflate game_room, run init and setSize, fill the labels and
 * publish both names to BattleActivity. Only the constructor opens a WifiService_Client, and only
 * when the static BaseUtil.wifiService_client is null; leaving the room stops it and sets it back
 * to null.
 */
package com.belritia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

public class GameRoom_Client extends BaseGameRoom {

	/**
	 * roomName is the room title, hostname the host and name the local player; ip is the host
	 * address used only when no client service exists yet.
	 */
	public GameRoom_Client(Activity activity, String roomName, String hostname, String name, String ip) {
		this.activity = activity;
		this.name = name;
		this.hostName = hostname;
		// An inflate failure is only logged and construction goes on; currPage becomes 1 only when
		// setContentView succeeds.
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(
					R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 0 正在搜索服务器
		// 1 服务器端
		// 2 客户端
		BaseUtil.type = BaseUtil.CLIENT;

		init();

		lblRoomName.setText(roomName);
		lblRoomHost.setText(hostname);
		lblRoomClient.setText(name);
		
		BattleActivity.hostName = hostname;
		BattleActivity.clientName = name;

		// 开启服务客户端
		if (BaseUtil.wifiService_client == null) {
			BaseUtil.wifiService_client = new WifiService_Client(mHandler);
			BaseUtil.wifiService_client.connect(ip);
		}
		setSize();
		
		// These buttons are hidden on the client, where changeRoomSetting and gameStart do
		// nothing.
		btnRight1.setVisibility(ImageButton.INVISIBLE);
		btnRight2.setVisibility(ImageButton.INVISIBLE);
		btnRight3.setVisibility(ImageButton.INVISIBLE);
		btnLeft3.setVisibility(ImageButton.INVISIBLE);
	}

	/**
	 * Unlike the constructor, reStart leaves BaseUtil.wifiService_client untouched and does not
	 * hide the buttons. The room title is built as hostname plus the room string.
	 */
	public void reStart(Activity activity, String hostname, String clientname) {
		this.activity = activity;
		this.name = clientname;
		this.hostName = hostname;

		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(
					R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		init();
		
		lblRoomName.setText(hostname + BattleActivity.res.getString(R.string.room));
		lblRoomHost.setText(hostname);
		lblRoomClient.setText(clientname);
		BaseUtil.type = BaseUtil.CLIENT;
		
		BattleActivity.hostName = hostname;
		BattleActivity.clientName = clientname;
		
		setSize();
	}

	@Override
	public void receiveChangeRoomSetting(String str) {
		// str is read as two comma-separated integers, kind then index. For example, "1,3" stores
		// gameMapIndex 3, sets cave.jpg as the background and shows a half-scale copy in
		// imgGameMap. A kind other than 0, 1 or 2 changes nothing.
		String[] temp = str.split(",");
		int index = Integer.valueOf(temp[1]);
		Matrix m1 = new Matrix();
		switch (Integer.valueOf(temp[0]).intValue()) {
		// Kind 0 is the game mode. The type-0 crop fills lblGameType at full screen scale, and the
		// type-2 image fills lblHelp at two thirds of it. The Chinese or English loader is chosen
		// by language.
		case 0:
			gameModeIndex = index;
			if (BattleActivity.language == BattleActivity.LANGUAGE_ZH) {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp
						.loadBitmap(RoomBitmap, 0, index, m1);
				lblGameType.setImageBitmap(currBitmap);
				
				m1 = new Matrix();
				m1.setScale(BaseUtil.widthScale/3f*2, BaseUtil.heightScale/3f*2);
				currBitmap = ImageHelp
						.loadBitmap(RoomBitmap, 2, index, m1);
				lblHelp.setImageBitmap(currBitmap);
			} else {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp
						.loadBitmap_EN(RoomBitmap, 0, index, m1);
				lblGameType.setImageBitmap(currBitmap);
				
				m1 = new Matrix();
				m1.setScale(BaseUtil.widthScale/3f*2, BaseUtil.heightScale/3f*2);
				currBitmap = ImageHelp
						.loadBitmap_EN(RoomBitmap, 2, index, m1);
				lblHelp.setImageBitmap(currBitmap);
			}
			break;
		case 1:
			gameMapIndex = index;
			currBitmap = ImageHelp.loadBitmap(index, mgr);
			// The background keeps the unscaled bitmap, because currBitmap is reassigned to the
			// scaled copy only afterwards.
			relBG.setBackgroundDrawable(new BitmapDrawable(BattleActivity.res,
					currBitmap));
			m1.setScale(BaseUtil.widthScale * 0.5f, BaseUtil.heightScale * 0.5f);
			currBitmap = Bitmap.createBitmap(currBitmap, 0, 0,
					currBitmap.getWidth(), currBitmap.getHeight(), m1, true);

			imgGameMap.setImageBitmap(currBitmap);
			break;
		case 2:
			brushworkIndex = index;
			
			if (BattleActivity.language == BattleActivity.LANGUAGE_ZH) {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp
						.loadBitmap(RoomBitmap, 1, index, m1);
				lblTouch.setImageBitmap(currBitmap);
			} else {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp
						.loadBitmap_EN(RoomBitmap, 1, index, m1);
				lblTouch.setImageBitmap(currBitmap);
			}
			break;
		}
	}

	@Override
	public void receiveQuitRoom() {
		// Nulling the shared service lets the next constructor open a fresh connection instead of
		// finding a stopped one.
		BaseUtil.wifiService_client.stop();
		BaseUtil.wifiService_client = null;
		// 关闭service要重新启动
		BaseUtil.gameHall.reStart();
	}

	@Override
	public void quit() {
		// 发给服务器离开房间,然后主动断开socket
		BaseUtil.wifiService_client.quit();
		BaseUtil.wifiService_client.stop();
		BaseUtil.wifiService_client = null;
		BaseUtil.gameHall.reStart();
	}

	@Override
	public void changeRoomSetting(String str) {
	}

	@Override
	public void gameStart() {
	}

	@Override
	public void receiveGameStart() {
		Log.d("GameRoom", "副机准备开始");
		// STATE_CONNECTED_GAME is set before finishing the activity, the same state the server
		// checks to refuse a second start.
		BaseUtil.wifiService_client.setState(WifiService_Client.STATE_CONNECTED_GAME);
		try {
			// onStartGame gets the indexes last stored by receiveChangeRoomSetting.
			BaseUtil.activity.finish();
			// CLIENT identifies the client role; the opponent name is taken from the host label.
			BaseUtil.onStartGame(BaseUtil.CLIENT, gameModeIndex, gameMapIndex, brushworkIndex, lblRoomHost.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
