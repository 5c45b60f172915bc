/*
 * Implements the internet game room on top of BaseGameRoom. There is a host constructor, a client
 * constructor and reStart, and each routes BaseUtil.service messages to this room's mHandler. Room
 * settings are not exchanged here, and the constructors hide btnLeft3, btnRight1, btnRight2 and
 * btnRight3. gameStart only sends startGameReq, and the resulting receiveGameStart finishes the
 * activity and launches the game. quit sends quitRoomReq and rebuilds the hall through
 * BaseUtil.gameHall4Internet.reStart.
 */
package com.belritia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

/**
 * <p>Description: 网络对战游戏房间</p>
 */
public class GameRoom4Internet extends BaseGameRoom {

	/**
	 * 创建房间
	 */
	public GameRoom4Internet(Activity activity, String name, int roomid) {
		this.activity = activity;
		this.name = name;
		// Kept for startGameReq and quitRoomReq.
		this.roomid = roomid;
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch(Exception e) {
			e.printStackTrace();
		}
		BaseUtil.type = BaseUtil.SERVER;
		init();
		setSize();
		lblRoomHost.setText(name);
		lblRoomName.setText(name + BattleActivity.res.getString(R.string.room));
		BattleActivity.hostName = name;
		BaseUtil.service.setmHandler(mHandler);
		
		btnLeft3.setVisibility(View.GONE);
		btnRight1.setVisibility(View.GONE);
		btnRight2.setVisibility(View.INVISIBLE);
		btnRight3.setVisibility(View.GONE);
	}
	
	/**
	 * Here name holds the host name, and the client name appears only in its label. BaseUtil.type
	 * is left unchanged, so only a non-SERVER player loses the start button.
	 */
	public void reStart(Activity activity, String hostname, String clientname) {
		this.activity = activity;
		this.name = hostname;
		
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch(Exception e) {
			e.printStackTrace();
		}
		init();
		setSize();
		lblRoomHost.setText(hostname);
		lblRoomName.setText(name + BattleActivity.res.getString(R.string.room));
		lblRoomClient.setText(clientname);
		BaseUtil.service.setmHandler(mHandler);
		if (BaseUtil.type != BaseUtil.SERVER) {
			btnGameStart.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 加入房间
	 */
	public GameRoom4Internet(Activity activity, String hostname, String name, int roomid) {
		this.activity = activity;
		this.name = name;
		this.roomid = roomid;
		this.hostName = hostname;
		try {
			activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_room, null));
			BaseUtil.currPage = 1;
		} catch(Exception e) {
			e.printStackTrace();
		}
		BaseUtil.type = BaseUtil.CLIENT;
		init();
		setSize();
		lblRoomHost.setText(hostname);
		lblRoomName.setText(hostname + BattleActivity.res.getString(R.string.room));
		lblRoomClient.setText(name);
		BattleActivity.hostName = hostname;
		BattleActivity.clientName = name;
		BaseUtil.service.setmHandler(mHandler);
		
		btnLeft3.setVisibility(View.GONE);
		btnRight1.setVisibility(View.GONE);
		btnRight2.setVisibility(View.INVISIBLE);
		btnRight3.setVisibility(View.GONE);
	}

	@Override
	public void changeRoomSetting(String s) {
		// room settings are not synced for internet rooms
	}

	@Override
	public void gameStart() {
		switch (BaseUtil.type) {
		case BaseUtil.SERVER:
			// Only the host may start, and only with a client present and the service in STATE_CONNECTED.
			// The server's reply then triggers receiveGameStart.
			if (isAvailable == true && (BaseUtil.service.getState() == InternetService.STATE_CONNECTED) && BaseUtil.type == BaseUtil.SERVER) {
				BaseUtil.service.startGameReq(roomid);
			}
			break;
		}
	}

	@Override
	public void receiveChangeRoomSetting(String message) {
		// room settings are not synced for internet rooms
	}

	@Override
	public void receiveQuitRoom() {
		switch (BaseUtil.type) {
		case BaseUtil.SERVER:
			lblRoomClient.setText(R.string.none);
			isAvailable = false;
			break;
		case BaseUtil.CLIENT:
			// When the host leaves, the client takes the host's place. Its own name moves to the
			// host label, the client slot is emptied, the start button is shown and the type
			// becomes SERVER. isAvailable is not set here.
			lblRoomHost.setText(lblRoomClient.getText());
			lblRoomClient.setText(R.string.none);
			btnGameStart.setVisibility(View.VISIBLE);
			BaseUtil.type = BaseUtil.SERVER;
			break;
		}
	}

	@Override
	public void receiveGameStart() {
		// STATE_CONNECTED_GAME is set before the activity finishes, matching the Bluetooth flow.
		BaseUtil.service.setState(InternetService.STATE_CONNECTED_GAME);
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
		// The request is not awaited. The hall's reStart redirects the service's handler back to
		// the hall.
		BaseUtil.service.quitRoomReq(roomid);
		BaseUtil.gameHall4Internet.reStart();
	}
}
