/*
 * Host side of the two-player Wi-Fi game room: it runs a WifiService_Server, shows the host and
 * client names, passes setting changes to the service and decides when the game starts. State is
 * shared through static BaseUtil fields (wifiService_server, type, gameHall) and the inherited
 * isAvailable flag, which receiveQuitRoom clears and gameStart requires. quit stops the whole
 * service and returns to the hall. A client leaving only stops index thread 0 and the host stays
 * in this room.
 */
package com.belritia;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

public class GameRoom_Server extends BaseGameRoom {


    public GameRoom_Server(Activity activity, String name) {

        this.activity = activity;
        this.name = name;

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

        init();

        lblRoomName.setText(name
                + BattleActivity.res.getString(R.string.room));
        lblRoomHost.setText(name);
        BattleActivity.hostName = name;

        // 开启服务端
        if (BaseUtil.wifiService_server == null) {
            BaseUtil.wifiService_server = new WifiService_Server(mHandler);
            BaseUtil.wifiService_server.start();
        }

        // SERVER marks this device as the server.
        BaseUtil.type = BaseUtil.SERVER;

        setSize();
    }

    /**
     * Unlike the constructor, reStart neither checks nor starts the server service, and it also
     * fills the client label.
     */
    public void reStart(Activity activity, String hostname, String clientname) {
        this.activity = activity;
        this.name = hostname;
        try {
            activity.setContentView(LayoutInflater.from(activity).inflate(
                    R.layout.game_room, null));
            BaseUtil.currPage = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        init();
        setSize();

        lblRoomName.setText(name
                + BattleActivity.res.getString(R.string.room));
        lblRoomHost.setText(name);
        lblRoomClient.setText(clientname);
        BaseUtil.type = BaseUtil.SERVER;
    }

    @Override
    public void changeRoomSetting(String str) {
        BaseUtil.wifiService_server.changeRoomSetting(str);
    }

    @Override
    public void receiveChangeRoomSetting(String str) {
    }

    @Override
    public void receiveQuitRoom() {
        // 客户端退出房间
        lblRoomClient.setText(R.string.none);
        // With isAvailable false, gameStart does nothing.
        BaseUtil.wifiService_server.stopIndexThread(0);
        isAvailable = false;
    }

    @Override
    public void quit() {
        // 要发送给客户端，我要退出了,然后主动断开socket
        BaseUtil.wifiService_server.quit();
        // The hall's send flag is cleared before the service is stopped and nulled. The hall
        // restarts only after BaseUtil.wifiService_server is null.
        BaseUtil.gameHall.setSendFlag(false);
        BaseUtil.wifiService_server.stop();
        BaseUtil.wifiService_server = null;
        // 关闭service要重新启动
        BaseUtil.gameHall.reStart();
    }

    @Override
    public void gameStart() {
        // 要发送给客户端，开始游戏
        if (isAvailable && BaseUtil.wifiService_server.getState() != WifiService_Server.STATE_CONNECTED_GAME) {
            BaseUtil.wifiService_server.gameStart();
            BaseUtil.wifiService_server.setState(WifiService_Server.STATE_CONNECTED_GAME);
            try {
                // The game activity is brought forward before onStartGame receives the host's
                // mode, map and brushwork indexes.
                BaseUtil.activity.startActivity(
                        new Intent(BaseUtil.activity, BaseUtil.gameActivity.getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                // SERVER identifies the server role; the opponent name comes from the client label.
                BaseUtil.onStartGame(BaseUtil.SERVER, gameModeIndex, gameMapIndex, brushworkIndex,
                        lblRoomClient.getText().toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveGameStart() {
    }
}
