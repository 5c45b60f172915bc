package com.belritia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameHall {
	public final String TAG = "GameHall";
	private Activity activity;
	private ListView lstGame;
	private Button btnExit;
	private Button btnCreate;
	private Button btnRapidJoin;
	private AdapterForGamehall adapter4Gamehall;
	/**
	 * Backing list handed to adapter4Gamehall; rows are the raw "name,ip" strings the listener
	 * receives.
	 */
	private List<String> gameroomData;
	/** 更新房间列表的Handler */
	private Handler mHandler;

	/* udp广播组播部分 */
	private final String BROADCAST_IP = "230.0.0.1";
	public final int BROADCAST_PORT = 30000;
	/**
	 * roomIps rejects an ip it already holds, so repeated beacons from one host add only one row.
	 * ips gets each ip in the same step that posts its row, so its order follows the order rows
	 * are added.
	 */
	private Set<String> roomIps;
	private List<String> ips;
	/**
	 * Volatile because the UI thread sets these flags while the sender and listener threads read
	 * them in their loops.
	 */
	public volatile boolean sendFlag = false;
	public volatile boolean listenFlag = false;

	/**
	 * Set for the length of a click handler and cleared before it returns.
	 */
	private boolean isClick = false;

	/**
	 * 
	 * @param activity
	 *            Activity
	 * @param resID
	 *            R.layout.**
	 */
	public GameHall(Activity activity, int resID) {
		// Inflates the given layout full screen, marks page 0 in BaseUtil and runs wifiInit, which
		// builds the list and starts listening if Wi-Fi is on.
		this.activity = activity;
		System.out.println("begin start()");
		System.out.println("start()");
		activity.setContentView(LayoutInflater.from(activity).inflate(resID, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		BaseUtil.currPage = 0;
		wifiInit();
		System.out.println("end start()");
	}

	/**
	 * Clearing the flag lets the sender loop end, after which it sends its exit packet.
	 */
	public void setSendFlag(boolean bool) {
		sendFlag = bool;
	}

	/**
	 * 重新启动游戏大厅
	 */
	public void reStart() {
		Log.d(TAG, "----------------GameHall.reStart()------------------");
		try {
			// Takes the activity from BaseUtil rather than the field and always inflates
			// game_hall. Any exception is only printed.
			activity = BaseUtil.activity;
			activity.setContentView(
					LayoutInflater.from(activity).inflate(R.layout.game_hall, null));
			BaseUtil.currPage = 0;
			wifiInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void localWifiSetting() {
		// The settings screen returns through the activity's onActivityResult with
		// REQUEST_ENABLE_WIFI.
		activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), BattleActivity.REQUEST_ENABLE_WIFI);
	}

	/** 激活被动创建游戏 */
	private void startMulticastSender() {
		IpUtil ipUtil = new IpUtil();
		final String data = ipUtil.getLocalIpAddress();
		// Builds "name,ip"; the listener takes the second comma-separated field as the ip, so the
		// name must not add a comma.
		String message = BaseUtil.name + "," + data;
		System.out.println("广播发送数据:" + message);
		final MulticastSender ms = new MulticastSender(message, BROADCAST_IP, BROADCAST_PORT);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is checked before each send. Once it is cleared, the loop ends after
				// the current one-second sleep and exit() sends the final packet.
				while (sendFlag) {
					ms.send();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				ms.exit();
			}
		});
		th.start();
	}

	/** 激活游戏中心,监听创建的对战的房间 */
	private void startMulticastListener() {
		final MulticastListener ml = new MulticastListener(BROADCAST_IP, BROADCAST_PORT);
		// Set before the thread starts, so the loop runs at least once.
		listenFlag = true;
		Thread th1 = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each listen() blocks until one packet arrives, so a cleared listenFlag stops the
				// loop only after the next packet.
				while (listenFlag) {
					System.out.println("监听中...");
					ml.listen();
				}
			}
		});
		th1.start();
	}

	/**
	 * Wifi广播组播监听法初始化init()
	 */
	private void wifiInit() {
		try {
			// A Handler built with no looper binds to the thread running wifiInit, so adapter
			// changes happen there and not on the listener thread.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == UPDATE_ADAPTER) {
						String message = (String) msg.obj;
						Log.d(TAG, "handleMessage:" + message);
						adapter4Gamehall.addItem(message);
					} else if (msg.what == DELETE_ADAPTER) {
						String message = (String) msg.obj;
						Log.d(TAG, "handleMessage.removeItem:" + message);
						adapter4Gamehall.removeItem(message);
					}
					super.handleMessage(msg);
				}
			};
			lstGame = (ListView) activity.findViewById(R.id.lstGame);
			View v = LayoutInflater.from(activity).inflate(R.layout.listview_head1, null);
			// 防止listview失去焦点 head获得焦点
			v.setClickable(false);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
			// Fresh collections on every init, so a restart forgets rooms found earlier.
			roomIps = new HashSet<String>();
			gameroomData = new ArrayList<String>();
			ips = new ArrayList<String>();
			// The header is added before setAdapter, the order older Android releases require.
			lstGame.addHeaderView(v);
			lstGame.setOnItemClickListener(mOnItemClickListener);
			adapter4Gamehall = new AdapterForGamehall(gameroomData, activity);
			lstGame.setAdapter(adapter4Gamehall);
			btnExit = (Button) activity.findViewById(R.id.btnExit);
			btnCreate = (Button) activity.findViewById(R.id.btnCreate);
			btnExit.setOnClickListener(mOnClickListener);
			btnCreate.setOnClickListener(mOnClickListener);
			btnRapidJoin = (Button) activity.findViewById(R.id.btnRapidJoin);
			btnRapidJoin.setOnClickListener(mOnClickListener);
			// 初始化UDP网络
			WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			System.out.println("wifiManage.isWifiEnabled()" + wifiManager.isWifiEnabled());
			// With Wi-Fi off, only the dialog is shown and no listener starts. Confirm opens
			// wireless settings with REQUEST_ENABLE_WIFI; exit finishes the activity.
			if (!wifiManager.isWifiEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.noNetwork);
				builder.setMessage(R.string.gotoWifiSetting);
				builder.setPositiveButton(R.string.confirm,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), BattleActivity.REQUEST_ENABLE_WIFI);
							}
						});
				builder.setNegativeButton(R.string.exit,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						});
				builder.create().show();
			} else {
				System.out.println("开启监听线程");
				// 开启监听线程
				startMulticastListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isClick) {
				isClick = true;
				int id = v.getId();
				// Exit clears both flags on the shared BaseUtil.gameHall instance so its threads
				// wind down before the activity finishes.
				if (id == btnExit.getId()) {
					// 返回首页
					BaseUtil.gameHall.sendFlag = false;
					BaseUtil.gameHall.listenFlag = false;
					activity.finish();
				} else if (id == btnCreate.getId()) {
					// 创建房间
					listenFlag = false;
					sendFlag = true;
					startMulticastSender();
					BaseUtil.gameRoom_Server = new GameRoom_Server(activity, BaseUtil.name);

				} else if (id == btnRapidJoin.getId()) {
					// 快速加入房间
					Log.d(TAG, "adapter4Gamehall.getCount():" + adapter4Gamehall.getCount());
					// Quick join takes the host name from adapter row 0 and the address from
					// ips.get(0), and does nothing when the list is empty.
					if (adapter4Gamehall.getCount() > 0) {
						String str = (String) adapter4Gamehall.getItem(0);
						// Splitting "name,ip" on commas gives the host name at index 0.
						String[] templist = str.split(",");
						String hostName = templist[0];
						System.out.println("ip" + ips.get(0));
						listenFlag = false;
						BaseUtil.gameRoom_Client = new GameRoom_Client(activity, hostName
								+ BattleActivity.res.getString(R.string.room), hostName, BaseUtil.name, ips.get(0));
					}
				}
				isClick = false;
			}
		}
	};

	/** 加入对战房间 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
			// Position 0 is the header. Room rows map to the adapter and ips at position - 1.
			if (position != 0) {
				if (!isClick) {
					isClick = true;
					// Row strings are the "name,ip" messages the listener posted.
					String str = (String) adapter4Gamehall.getItem(position - 1);
					String[] templist = str.split(",");
					String hostName = templist[0];
					System.out.println("ip" + ips.get(position - 1));
					listenFlag = false;
					BaseUtil.gameRoom_Client = new GameRoom_Client(activity, hostName
							+ BattleActivity.res.getString(R.string.room), hostName, BaseUtil.name, ips.get(position - 1));
					isClick = false;
				}
			}
		}
	};

	/*******************************************************************************************************************
	 * 消息 处理
	 ******************************************************************************************************************/
	/** 消息sender */
	class MulticastSender {
		/**
		 * Each call to send() or exit() opens a new socket, sends one packet and closes it; the
		 * socket is also closed on failure.
		 */
		private InetAddress ip;
		private String host;
		private int port;
		private MulticastSocket ms;
		private String data;

		public MulticastSender(String data, String host, int port) {
			this.data = data;
			this.host = host;
			this.port = port;
		}

		/** 发送消息 */
		public void send() {
			try {
				ip = InetAddress.getByName(host);
				DatagramPacket packet =
						new DatagramPacket(this.data.getBytes(), this.data.getBytes().length, ip, port);
				ms = new MulticastSocket();
				ms.send(packet);
				System.out.println(data + ":send");
				ms.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (ms != null)
					ms.close();
			}
		}

		/** 发送退出消息 */
		public void exit() {
			try {
				// Appending changes data itself: "name,ip" becomes "name,ipexit", which the
				// listener strips back to "name,ip".
				this.data += "exit";
				ip = InetAddress.getByName(host);
				DatagramPacket packet =
						new DatagramPacket(this.data.getBytes(), this.data.getBytes().length, ip, port);
				ms = new MulticastSocket();
				ms.send(packet);
				System.out.println(this.data + ":send");
				ms.close();
				// Reached only when the exit packet was sent; on failure the flag is left as it
				// was.
				sendFlag = false;
			} catch (Exception e) {
				e.printStackTrace();
				if (ms != null)
					ms.close();
			}
		}
	}

	/** 消息接收listener */
	class MulticastListener {
		private InetAddress ip;
		private String host;
		private int port;
		private MulticastSocket ms;

		/**
		 * MulticastListener(构造函数)
		 */
		public MulticastListener(String host, int port) {
			this.host = host;
			this.port = port;
		}

		/** 监听消息 */
		public void listen() {
			// Packets longer than 100 bytes are cut to their first 100 bytes.
			byte data[] = new byte[100];
			try {
				ip = InetAddress.getByName(host);
				// Each call binds a new socket to the port, joins the group, receives one packet
				// and closes the socket.
				ms = new MulticastSocket(port);
				ms.joinGroup(ip);
				DatagramPacket packet = new DatagramPacket(data, data.length);
				ms.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength());
				// Any packet containing "exit" counts as a leave notice. Dropping the last four
				// characters turns "name,ipexit" into the same "name,ip" row the add path posted,
				// so removeItem can match it.
				if (!message.contains("exit")) {
					String[] temp = message.split(",");
					// add returns false for a known ip, so only the first beacon from a host posts
					// UPDATE_ADAPTER.
					if (roomIps.add(temp[1])) {
						ips.add(temp[1]);
						mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, message).sendToTarget();
					}
					Log.d(TAG, "listenmessage:" + message);
				} else {
					message = message.substring(0, message.length() - 4);
					String[] temp = message.split(",");
					roomIps.remove(temp[1]);
					ips.remove(temp[1]);
					mHandler.obtainMessage(DELETE_ADAPTER, -1, -1, message).sendToTarget();
				}
				ms.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (ms != null)
					ms.close();
			}
		}
	}

	/**
	 * The what codes mHandler checks: 1 adds a row, 2 removes one.
	 */
	public static final int UPDATE_ADAPTER = 1;
	public static final int DELETE_ADAPTER = 2;

	public static final int SERVER = 1;
	public static final int CLIENT = 2;
}
