/*
 * Holds process-wide static state for networked battles: screen size and scale factors, the
 * player's role and battle type, and the current service, hall and room objects for Wi-Fi,
 * internet and Bluetooth play. The constructor measures the display. The create*HallHelper methods
 * stop any earlier service before building a new hall on activity. sendGameData routes outgoing
 * data by battleType and then by type, and destroy() stops the services and drops the halls.
 */
package com.belritia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.dalnedor.sm.R;

/**
 * 该内部类用于存放联机通信用到的工具类如：WIFI服务器，以及rootActivity
 */
public class BaseUtil{
	/**
	 * SERVER and CLIENT are the values of type, and the BATTLE_* constants are the values of
	 * battleType. sendGameData switches on both.
	 */
	public static final int SERVER = 1;					//服务器端
	public static final int CLIENT = 2;					//客户端
	public static final int BATTLE_WIFI = 3;			//WIFI对战
	public static final int BATTLE_INTERNET = 4;		//互联网对战
	public static final int BATTLE_BLUETOOTH = 5;		//蓝牙对战

	public static WifiService_Server wifiService_server;
	public static WifiService_Client wifiService_client;
	public static InternetService service;
	public static BluetoothService bluetoothService;
	public final String TAG = "BaseUtil";

	/**
	 * wifi版本游戏所用
	 */
	public static GameHall gameHall;
    public static GameRoom_Server gameRoom_Server;
	public static GameRoom_Client gameRoom_Client;			//游戏过程中有可能使用到GameRoom_Client引用

	public static GameHall4Internet gameHall4Internet;

	/**
	 * 蓝牙版本游戏所用
	 */
	public static GameHall4Bluetooth gameHall4Bluetooth;
	public static GameRoom4Bluetooth gameRoom4Bluetooth;

	public static GameRoom4Internet gameRoom4Internet;

	public static Typeface tf=null; 			//字库

    public static Activity activity;			//界面activity
	public static Activity gameActivity;		//游戏activity

	public static int currPage;					//用于判断程序运行到哪个界面

	
	//屏幕分辨率
	public static int width;					//屏幕的宽度
	public static int height;					//屏幕的高度
	public static float widthScale;				//定义屏幕宽度缩放的比例，方便各组件的缩放
	public static float heightScale;			//定义屏幕高度缩放的比例，方便各组件的缩放

	/**
	 * BaseGameRoom.init hides the start button when this is CLIENT, so the role must be set before
	 * a room is built.
	 */
	public static int type;						//服务器端1 与 客户端2

	public static int battleType;				//对战方式

	public static String hostName = null;		//主机名称
	public static String clientName = null;		//用户名称[客户端]

	public static int roomid = 0;				//roomid和hostName唯一确定一个房间
	
	public static String name = "玩家一";		//玩家姓名

	/**
	 * The constructor writes only static fields, so each new instance overwrites them. The scales
	 * compare the screen to a 480x320 layout. For example, an 800x480 screen gives widthScale ≈
	 * 1.667 and heightScale 1.5.
	 */
	public BaseUtil(Activity activity){
		gameActivity=activity;

		//取得手机分辨率 返回对象
		DisplayMetrics dm = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		widthScale = width/480.f;
		heightScale = height/320.f;
		System.out.println("屏幕分辨率为"+width+"*"+height);
	}
	/**
	 * 创建WIFI版本之游戏等待厅
	 * 在进入各个WIFI游戏时都应该调用一次
	 */
	public static void createWifiGameHallHelper(){
		try {
			// The old service is stopped and cleared before a new hall is built, so a previous
			// connection is not left running.
			if(wifiService_server!=null){
				wifiService_server.stop();
				wifiService_server = null;
			}
			if(wifiService_client!=null){
				wifiService_client.stop();
				wifiService_client = null;
			}
			// When activity is null, no hall is created and no error is reported.
			if(activity!=null){
				gameHall = new GameHall(activity,R.layout.game_hall);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建互联网版本之游戏等待厅
	 * 在进入游戏时都应该调用一次
	 */
	public static void createInternetGameHallHelper(){
		try {
			if(service!=null){
				service.stop();
				service = null;
			}
			if(activity!=null){
				gameHall4Internet = new GameHall4Internet(activity,R.layout.game_hall);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 创建蓝牙版本之游戏等待厅
	 * 在进入各个蓝牙游戏时都应该调用一次
	 */
	public static void createBluetoothGameHallHelper(){
		try {
			if(bluetoothService!=null){
				bluetoothService.stop();
				bluetoothService = null;
			}
			if(activity!=null){
				gameHall4Bluetooth = new GameHall4Bluetooth(activity,R.layout.game_hall);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置玩家名称
	 * @param Cname
	 */
	public static void setName(String Cname){
		name = Cname;
	}

	/**
	 * 发送游戏数据(游戏过程中调用)
	 * @param data 要发送的数据
	 */
	public static void sendGameData(String data){
		// The service chosen by battleType, and by type for Wi-Fi, must be non-null. Combinations
		// with no matching case send nothing.
		switch (battleType){
			case BATTLE_WIFI:
				switch (type){
					case SERVER:
						wifiService_server.sendGameData(data);
						break;
					case CLIENT:
						wifiService_client.sendGameData(data);
						break;
				}
				break;
			case BATTLE_INTERNET:
				service.sendGameData(data);
				break;
			case BATTLE_BLUETOOTH:
				bluetoothService.sendGameData(data);
				break;
		}
	}
	/**
	 * Posts MESSAGE_TOAST with its "toast" text to the handler of the hall or room on screen.
	 */
	static void sendToast(Handler handler, String text){
		// The handler reads the text back from the "toast" entry in BaseGameRoom's MESSAGE_TOAST
		// case.
		Message msg = handler.obtainMessage(BaseGameRoom.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	/**
	 * 返回房间
	 */
	public static void backToRoom(){
		// Starts a new instance of the room activity's class from the game activity, so both
		// activity fields must already be set.
		gameActivity.startActivity(new Intent(gameActivity, activity.getClass()));
	}
	
	/**
	 * 退出游戏，关闭相应服务
	 */
	public static void destroy(){

		if(service!=null){
			service.stop();
			service = null;
		}
		if(wifiService_server!=null){
			wifiService_server.stop();
			wifiService_server = null;
		}
		if(wifiService_client!=null){
			wifiService_client.stop();
			wifiService_client = null;
		}
		if(gameHall!=null){
			gameHall = null;
		}
		if(gameHall4Internet!=null){
			gameHall4Internet = null;
		}
    }
	/**
	 * These methods are declared native, so their code is in a loaded native library and not in
	 * Java.
	 */
	public static native void onReceiveGameData(String data);				//接收到数据时调用
	public static native void onStartGame(int type,int gameModeIndex,int gameMapIndex,int brushworkIndex,String playerName);	//开始游戏
}
