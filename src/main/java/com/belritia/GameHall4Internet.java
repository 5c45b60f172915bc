/*
 * Runs the internet lobby screen. It checks for a mobile or Wi-Fi connection, inflates the given
 * layout, wires up the room list and buttons, and creates the shared BaseUtil.service with this
 * object's mHandler. A background thread from startListenRoom sends listRoomReq every 5 seconds
 * while listenFlag is set and the service is logged in, and checks again every 200 ms while it is
 * not. mHandler refreshes the list on LIST_ROOM and replaces the screen with a GameRoom4Internet
 * on CREATE_ROOM or JOIN_ROOM. Creating or joining a room clears listenFlag first, so polling
 * stops before the room takes over.
 */
package com.belritia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belritia.battle.BattleActivity;
import com.belritia.proto.Ghostsrv;
import com.dalnedor.sm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description:  网络对战大厅</p>
 */
public class GameHall4Internet {
	/**
	 * Values of msg.what that mHandler switches on.
	 */
	public static final int LIST_ROOM = 1;
	public static final int CREATE_ROOM = 3;
	public static final int JOIN_ROOM = 4;
	public static final int DELETE_ADAPTER = 2;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Set when a join is requested and read later by the JOIN_ROOM branch, so the chosen room
	 * survives until the asynchronous reply arrives.
	 */
	private int roomid;
	private String hostname;
	
	private final String TAG = "GameHall4Internet";

	/**
	 * Volatile because the UI thread writes it and the polling thread reads it. Clearing it ends
	 * the loop once the current sleep finishes.
	 */
	public volatile boolean listenFlag = false;
	/**
	 * Set at the start of a click handler and reset at its end.
	 */
	private boolean isClick = false;
	private List<String> ips = new ArrayList<String>();
	private Activity activity;
	private ListView lstGame;
	private Button btnExit;
	private Button btnCreate;
	private Button btnRapidJoin;
	private ImageView lblWifi;

	/**
	 * Latest list delivered by LIST_ROOM. It stays null until the first reply, and the click
	 * handlers index into it.
	 */
	private List<Ghostsrv.GpbListRoomResp.Room> rooms;
	private AdapterForInternetGamehall adapter4Gamehall;

	/**
	 * Shows the internet game hall in the given layout. Without a mobile or Wi-Fi connection it
	 * only offers a non-cancelable dialog: open the wireless settings (request code
	 * REQUEST_ENABLE_WIFI) or finish the activity. In that case no service, list or buttons are
	 * set up.
	 */
	public GameHall4Internet(Activity activity, int resID) {
		// 0 marks the hall as the current page. The room classes set 1.
		BaseUtil.currPage = 0;
		
		ConnectivityManager conMan = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no mobile network info.
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		// The layout is shown before the network check, so a no-network dialog appears over the
		// hall.
		activity.setContentView(LayoutInflater.from(activity).inflate(resID, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		this.activity = activity;
		// Either connection is enough. Any state other than CONNECTED, such as CONNECTING, counts
		// as offline.
		if (wifi != NetworkInfo.State.CONNECTED && mobile != NetworkInfo.State.CONNECTED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.noNetwork);
			builder.setMessage(R.string.gotoWifiSetting);
			builder.setPositiveButton(
					R.string.confirm,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivityForResult(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS), BattleActivity.REQUEST_ENABLE_WIFI);
						}
					});
			builder.setNegativeButton(R.string.exit,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}

					});
			AlertDialog alertDialog = builder.create();
			// Not cancelable, so the user must pick settings or exit.
			alertDialog.setCancelable(false);
			alertDialog.show();
		} else {
			// init runs first so that adapter4Gamehall exists before any LIST_ROOM reply reaches
			// mHandler.
			init();
			Log.d(TAG, "new InternetService()");
			// Any existing service is stopped and replaced. That leaves one connection, and it
			// reports to this instance's mHandler.
			if(BaseUtil.service == null) {
				BaseUtil.service = new InternetService(mHandler, BaseUtil.name);
			} else {
				BaseUtil.service.stop();
				BaseUtil.service = null;
				BaseUtil.service = new InternetService(mHandler, BaseUtil.name);
			}
			
			Log.d(TAG, "service.connect");
			// connect is not awaited. The polling thread waits in 200 ms steps until isLogin
			// returns true.
			BaseUtil.service.connect();
			startListenRoom();
		}
	}
	
	/**
	 * Rebuilds the hall on BaseUtil.activity, for example after GameRoom4Internet.quit. An
	 * existing service is kept and only redirected to this handler. The layout is always
	 * R.layout.game_hall, not the constructor's resID, and the settings button uses startActivity
	 * without a request code. Any exception is printed and swallowed.
	 */
	public void reStart() {
		Log.d(TAG, "----------------GameHall4Internet.reStart()------------------");
		try {
			activity = BaseUtil.activity;
			BaseUtil.currPage = 0;
			ConnectivityManager conMan = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
			if (wifi != NetworkInfo.State.CONNECTED && mobile != NetworkInfo.State.CONNECTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.noNetwork);
				builder.setMessage(R.string.gotoWifiSetting);
				builder.setPositiveButton(
						R.string.confirm,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							}
						});
				builder.setNegativeButton(R.string.exit,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}

						});
				AlertDialog alertDialog = builder.create();
				alertDialog.setCancelable(false);
				alertDialog.show();
			} else {
				if(BaseUtil.service == null) {
					BaseUtil.service = new InternetService(mHandler, BaseUtil.name);
					BaseUtil.service.connect();
				}
				activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.game_hall, null));
				init();
				// Messages from the service go back to the hall instead of the room.
				BaseUtil.service.setmHandler(mHandler);
				startListenRoom();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// 点击事件
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isClick == false) {
				isClick = true;
				int id = v.getId();
				
				// Exit stops polling, stops and drops the shared service, then finishes the
				// activity.
				if (id == btnExit.getId()) {
					listenFlag = false;
					if (BaseUtil.service != null) {
						BaseUtil.service.stop();
						BaseUtil.service = null;
					}
					activity.finish();
				} else if (id == btnCreate.getId()) {
					Log.d(TAG, "点击创建房间");
					adapter4Gamehall.clear();
					// 退到房间
					listenFlag = false;
					// The room is named after the player's name plus the R.string.room text. The
					// CREATE_ROOM reply carries the new room id.
					BaseUtil.service.createRoomReq(BaseUtil.name + activity.getString(R.string.room));
				} else if (id == btnRapidJoin.getId()) {
					// Quick join takes the first room and does nothing when the list is empty.
					if (adapter4Gamehall.getCount() > 0) {
						listenFlag = false;
						roomid = rooms.get(0).getRoomId();
						String roomName = rooms.get(0).getName().toStringUtf8();
						// The host name is the room name without its last three characters, which
						// reverses the name-plus-suffix naming used when creating a room. A name
						// shorter than three characters throws StringIndexOutOfBoundsException.
						hostname = roomName.substring(0,roomName.length()-3);
						Log.d(TAG, "Intent加入房间请求.roomid=" + roomid);
						BaseUtil.service.joinRoomReq(roomid, BaseUtil.name);
					}
				}

				isClick = false;
			}
		}
	};

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position 0 is the list header
			if (position != 0) {
				if (isClick == false) {
					isClick = true;
					listenFlag = false;
					// The pre-decrement turns a list position into a rooms index, so position 3
					// becomes rooms[2]. The name lookup on the next line reuses the decremented
					// value.
					roomid = rooms.get(--position).getRoomId();
					String roomName = rooms.get(position).getName().toStringUtf8();
					hostname = roomName.substring(0,roomName.length()-3);
					Log.d(TAG, "Intent加入房间请求.roomid=" + roomid);
					BaseUtil.service.joinRoomReq(roomid, BaseUtil.name);
					isClick = false;
				}
			}
		}

	};

	/**
	 * 初始化实例
	 */
	private void init() {
		try {
			lblWifi = (ImageView) activity.findViewById(R.id.lblWifi);
			// LANGUAGE_EN selects the English title image. Any other value selects the default
			// image.
			if(BattleActivity.language == BattleActivity.LANGUAGE_EN) {
				lblWifi.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.en_server_title));
			} else {
				lblWifi.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.internet));
			}
			
			lstGame = (ListView) activity.findViewById(R.id.lstGame);
			// The header is made unclickable but still takes position 0, which is why the item
			// handler subtracts one.
			View v = LayoutInflater.from(activity).inflate(R.layout.listview_head1, null);
			v.setClickable(false);  
			v.setFocusable(false);  
			v.setFocusableInTouchMode(false); 
			lstGame.addHeaderView(v);
			lstGame.setOnItemClickListener(mOnItemClickListener);

			// The adapter starts without data and is filled by LIST_ROOM.
			adapter4Gamehall = new AdapterForInternetGamehall(null, activity);
			lstGame.setAdapter(adapter4Gamehall);

			btnExit = (Button) activity.findViewById(R.id.btnExit);
			btnCreate = (Button) activity.findViewById(R.id.btnCreate);
			btnExit.setOnClickListener(mOnClickListener);
			btnCreate.setOnClickListener(mOnClickListener);
			
			btnRapidJoin = (Button) activity.findViewById(R.id.btnRapidJoin);
			btnRapidJoin.setOnClickListener(mOnClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage");
			switch (msg.what) {
			case GameHall4Internet.LIST_ROOM:
				rooms = (List<Ghostsrv.GpbListRoomResp.Room>)msg.obj;
				// 更新adapter数据
				adapter4Gamehall.clear();
				adapter4Gamehall.setData(rooms);
				break;
			case GameHall4Internet.DELETE_ADAPTER:
				break;
			case GameHall4Internet.CREATE_ROOM:
				// CREATE_ROOM carries the new room id as an Integer in msg.obj. This player opens
				// the room as host.
				roomid = (Integer) msg.obj;
				BattleActivity.roomid = roomid;
				BaseUtil.gameRoom4Internet = new GameRoom4Internet(activity,BaseUtil.name,roomid);
				break;
			case GameHall4Internet.JOIN_ROOM:
				// JOIN_ROOM uses the roomid and hostname stored when the join was requested, not
				// the message contents.
				BattleActivity.roomid = roomid;
				BaseUtil.gameRoom4Internet = new GameRoom4Internet(activity,hostname,BaseUtil.name,roomid);
				break;
			case GameHall4Internet.MESSAGE_TOAST:
				// The text comes from the "toast" key of the message's Bundle.
				String content = msg.getData().getString("toast");
				Toast.makeText(activity, content, Toast.LENGTH_LONG).show();
				if(content.equals("断开连接")){
					
				}
				break;
			}
		}

	};

	/**
	 * Each call starts another thread, and all such threads stop together once listenFlag is
	 * cleared.
	 */
	public void startListenRoom() {
		listenFlag = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (listenFlag) {
					try {
						if(BaseUtil.service.isLogin()) {
							BaseUtil.service.listRoomReq();
							Thread.sleep(5000);
						} else {
							Thread.sleep(200);
						}
					} catch (InterruptedException e) {
						// The exception is only printed and the loop continues, so only listenFlag
						// ends it.
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

}
