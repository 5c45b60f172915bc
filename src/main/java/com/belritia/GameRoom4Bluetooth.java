/*
 * Implements the Bluetooth game room on top of BaseGameRoom. There is a host constructor (type
 * SERVER), a client constructor (type CLIENT) and reStart. Each of them inflates game_room, sets
 * currPage 1, runs init and setSize, and points BaseUtil.bluetoothService at this room's mHandler.
 * Setting changes go out through changeRoomSetting and arrive as "kind,index" strings in
 * receiveChangeRoomSetting, which updates the indices and images. Starting needs isAvailable and a
 * service state other than STATE_CONNECTED_GAME. Quitting stops the service and restarts the
 * Bluetooth hall.
 */
package com.belritia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

/**
 * <p>Description: 蓝牙游戏房间</p>
 */
public class GameRoom4Bluetooth extends BaseGameRoom {
	/**
	 * Shown only by the host constructor.
	 */
	private Button btnMakeVisible;			//让本机可被发现
	/**
	 * 创建房间
	 */
	public GameRoom4Bluetooth(Activity activity, String name) {
		this.activity = activity;
		this.name = name;
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_room, null));
			BaseUtil.type = BaseUtil.SERVER;
			BaseUtil.currPage = 1;
			init();
			setSize();
			
			lblRoomName.setText(name + BattleActivity.res.getString(R.string.room));
			lblRoomHost.setText(name);
			BattleActivity.hostName = name;
			BaseUtil.bluetoothService.setmHandler(mHandler);
			
			btnMakeVisible = (Button) activity.findViewById(R.id.btnMakeVisible);
			btnMakeVisible.setVisibility(View.VISIBLE);
			btnMakeVisible.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent discoverableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					discoverableIntent.putExtra(
							BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
					activity.startActivity(discoverableIntent);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the room view without changing BaseUtil.type. Only a non-SERVER player gets the
	 * start button hidden. Unlike the client constructor, it does not set BattleActivity.hostName
	 * or clientName.
	 */
	public void reStart(Activity activity, String hostname, String clientname) {
		this.activity = activity;
		this.name = clientname;
		this.hostName = hostname;
		
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch(Exception e) {
			e.printStackTrace();
		}
		init();
		setSize();
		if (BaseUtil.type != BaseUtil.SERVER) {
			btnGameStart.setVisibility(View.GONE);
		}
		lblRoomName.setText(hostname + BattleActivity.res.getString(R.string.room));
		lblRoomHost.setText(hostname);
		lblRoomClient.setText(clientname);
		BaseUtil.bluetoothService.setmHandler(mHandler);
	}
	
	/**
	 * 加入房间
	 */
	public GameRoom4Bluetooth(Activity activity, final String hostname, String clientname) {
		this.activity = activity;
		this.name = clientname;
		this.hostName = hostname;
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Unlike the host constructor, this one sets up the view outside the try block, so an
		// exception from init or the labels propagates to the caller.
		BaseUtil.type = BaseUtil.CLIENT;
		init();
		setSize();
		btnGameStart.setVisibility(View.GONE);
		lblRoomName.setText(hostname + BattleActivity.res.getString(R.string.room));
		lblRoomHost.setText(hostname);
		lblRoomClient.setText(clientname);
		BattleActivity.hostName = hostname;
		BattleActivity.clientName = clientname;
		BaseUtil.bluetoothService.setmHandler(mHandler);
	}
	
	@Override
	public void receiveChangeRoomSetting(String message) {
		// The message is "kind,index": kind 0 is game mode, 1 is map and 2 is brushwork. For
		// example, "1,2" sets gameMapIndex to 2 and loads map 2. A message without a comma throws
		// ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, and any
		// other kind is ignored.
		String temp[] = message.split(",");
		int index = Integer.valueOf(temp[1]);
		Matrix m1 = new Matrix();
		switch (Integer.valueOf(temp[0])) {
		case 0:
			gameModeIndex = index;
			// LANGUAGE_ZH uses loadBitmap. Any other language uses loadBitmap_EN with the same row
			// and index.
			if(BattleActivity.language == BattleActivity.LANGUAGE_ZH) {
			m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
			currBitmap = ImageHelp.loadBitmap(RoomBitmap, 0, index, m1);
			lblGameType.setImageBitmap(currBitmap);

			m1 = new Matrix();
			// The help image is drawn at the title scale divided by 3 and multiplied by 2.
			m1.setScale((BaseUtil.widthScale/3)*2, (BaseUtil.heightScale/3)*2);
			currBitmap = ImageHelp.loadBitmap(RoomBitmap, 2, index, m1);
			lblHelp.setImageBitmap(currBitmap);
			} else {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap, 0, index, m1);
				lblGameType.setImageBitmap(currBitmap);

				m1 = new Matrix();
				m1.setScale((BaseUtil.widthScale/3)*2, (BaseUtil.heightScale/3)*2);
				currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap, 2, index, m1);
				lblHelp.setImageBitmap(currBitmap);
			}
			break;
		case 1:
			gameMapIndex = index;
			currBitmap = ImageHelp.loadBitmap(index, mgr);
			// The full map becomes the room background, and a half-scale copy becomes the
			// thumbnail.
			relBG.setBackgroundDrawable(new BitmapDrawable(BattleActivity.res, currBitmap));
			m1.setScale(BaseUtil.widthScale*0.5f, BaseUtil.heightScale*0.5f);
			currBitmap = Bitmap.createBitmap(currBitmap, 0, 0, currBitmap.getWidth(), currBitmap.getHeight(), m1, true);
			
			imgGameMap.setImageBitmap(currBitmap);
			
			break;
		case 2:
			brushworkIndex = index;
			if(BattleActivity.language == BattleActivity.LANGUAGE_ZH) {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap(RoomBitmap, 1, index, m1);
				lblTouch.setImageBitmap(currBitmap);
			} else {
				m1.setScale(BaseUtil.widthScale, BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap, 1, index, m1);
				lblTouch.setImageBitmap(currBitmap);
			}
			break;
		}
	}

	@Override
	public void receiveQuitRoom() {
		// The host only marks the slot empty, and isAvailable=false blocks gameStart. A client
		// whose host left drops the connection and returns to the hall.
		switch (BaseUtil.type) {
		case BaseUtil.SERVER:
			lblRoomClient.setText(R.string.none);
			isAvailable = false;
			break;
		case BaseUtil.CLIENT:
			BaseUtil.bluetoothService.stop();
			BaseUtil.bluetoothService = null;
			BaseUtil.gameHall4Bluetooth.reStart();
			break;
		}
	}

	@Override
	public void receiveGameStart() {
		// STATE_CONNECTED_GAME is set before starting, and gameStart() checks for it so the game is
		// not started twice.
		BaseUtil.bluetoothService.setState(BluetoothService.STATE_CONNECTED_GAME);
		// The activity is finished before onStartGame. The opponent name depends on role: the host
		// passes the client label and the client passes the host label.
		BaseUtil.activity.finish();
		try {
			switch (BaseUtil.type) {
			case BaseUtil.SERVER:
				BaseUtil.onStartGame(BaseUtil.SERVER,
						gameModeIndex, gameMapIndex, brushworkIndex,lblRoomClient.getText().toString());
				break;
			case BaseUtil.CLIENT:
				BaseUtil.onStartGame(BaseUtil.CLIENT,
						gameModeIndex, gameMapIndex, brushworkIndex,lblRoomHost.getText().toString());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void quit() {
		// The peer is notified first, then the service is stopped and cleared before the hall
		// rebuilds.
		BaseUtil.bluetoothService.quit();
		BaseUtil.bluetoothService.stop();
		BaseUtil.bluetoothService = null;
		BaseUtil.gameHall4Bluetooth.reStart();
	}

	@Override
	public void changeRoomSetting(String s) {
		BaseUtil.bluetoothService.changeRoomSetting(s);
	}

	@Override
	public void gameStart() {
		// The host path sends the start message to the peer and then sets STATE_CONNECTED_GAME, so
		// a repeated tap does nothing.
		if(isAvailable == true && BaseUtil.bluetoothService.getState() != BluetoothService.STATE_CONNECTED_GAME) {
				BaseUtil.bluetoothService.gameStart();
				BaseUtil.bluetoothService.setState(BluetoothService.STATE_CONNECTED_GAME);
				try {
					// Launches the class of BaseUtil.gameActivity and then starts the game as
					// SERVER with the client's name.
					BaseUtil.activity.startActivity(new Intent(BaseUtil.activity,BaseUtil.gameActivity.getClass()
							).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
					BaseUtil.onStartGame(BaseUtil.SERVER,
							gameModeIndex, gameMapIndex, brushworkIndex,lblRoomClient.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
}
