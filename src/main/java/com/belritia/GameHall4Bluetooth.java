/*
 * Shows the Bluetooth game hall. It lists paired devices plus those found by discovery, and lets
 * the player host a room or connect to a listed device. The activity, adapter, list adapter,
 * deviceName and mReceiver are static, so the static receiver adds found devices to the list the
 * latest init() built. The constructor and reStart() both rebuild BaseUtil.bluetoothService around
 * mHandler and call init() only when Bluetooth is already on. On MESSAGE_DEVICE_NAME a non-server
 * player enters a client room, so a row tap sets BaseUtil.type to CLIENT before it connects.
 */
package com.belritia;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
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
import com.dalnedor.sm.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameHall4Bluetooth {
	private static final String TAG = "BluetoothChat";
	private static final boolean D = true;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * What codes BluetoothService posts to mHandler; the handler here acts only on
	 * MESSAGE_DEVICE_NAME and MESSAGE_TOAST.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Backing list for adapter4Gamehall; init() clears it and refills it with the paired devices.
	 */
	private List<BluetoothDevice> listDevice = new ArrayList<BluetoothDevice>();
	static Activity activity;
	private ListView lstGame;
	private Button btnExit;
	private Button btnCreate;
	private Button btnScan;
	private ImageView lblWifi;
	private Set<BluetoothDevice> bondedDevice;
	/**
	 * Static so the static mReceiver can add discovered devices to it.
	 */
	static AdapterForBluetoothGamehall adapter4Gamehall;

	public GameHall4Bluetooth(Activity activity, int resID) {
		// Each new instance overwrites the shared activity, so the receiver and its dialogs use
		// the most recent screen.
		GameHall4Bluetooth.activity = activity;
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// With no adapter, only an exit dialog is shown and the constructor returns before
			// setting the layout or registering the receiver.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.bluetoothIsNotAvailable);
			builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			builder.create().show();
			return;
		}
		System.out.println("begin start()");
		System.out.println("start()");
		activity.setContentView(LayoutInflater.from(activity).inflate(resID, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		BaseUtil.currPage = 0;
		System.out.println("end start()");
		// Registered whether or not Bluetooth is on yet.
		registerReceiver(activity);

		// When Bluetooth is off, enabling is requested with result code REQUEST_ENABLE_BT, and init()
		// is not run here.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableIntent, BattleActivity.REQUEST_ENABLE_BT);
		} else {
			// Field initializers such as mHandler run before the constructor body, so the service
			// gets a live handler. An existing service is stopped and replaced so it reports to
			// this instance's handler.
			if (BaseUtil.bluetoothService == null) {
				BaseUtil.name = mBluetoothAdapter.getName();
				BaseUtil.bluetoothService = new BluetoothService(mHandler);

			} else {
				BaseUtil.bluetoothService.stop();
				BaseUtil.bluetoothService = null;
				BaseUtil.bluetoothService = new BluetoothService(mHandler);
			}
			init();
		}
	}

	/**
	 * Names already listed. init() clears it with the list and adds the paired device names here so
	 * that discovery does not list them a second time.
	 */
	static Set<String> deviceName = new HashSet<String>();
	/**
	 * 蓝牙 广播接收器，负责搜索出来的蓝牙设备。
	 * */
	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 获得周围的蓝牙设备;
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices are deduplicated by name, so a name already listed, including a paired
				// one, is not added again, and two devices sharing a name show as one row.
				if (deviceName.add(device.getName())) {
					adapter4Gamehall.addItem(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 发现完成;
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // 蓝牙设置改变;
				// If Bluetooth has been turned off, an exit dialog is shown and mReceiver is
				// unregistered from the shared activity, so no further broadcasts reach it.
				if (!mBluetoothAdapter.isEnabled()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.bluetoothDeviceNoEnable);
					builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
					builder.create().show();
					// 取消注册广播接收器;
					activity.unregisterReceiver(mReceiver);
				}
			}
		}
	};

	/**
	 * Registers mReceiver on the screen that shows the hall.
	 */
	public static void registerReceiver(Activity activity) {
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// 注册Receiver来获取蓝牙设备相关的结果
		activity.registerReceiver(mReceiver, filter);
		// 用BroadcastReceiver来取得搜索结果
		IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Both filters register the same receiver on the given activity; it has to be unregistered
		// from that same activity.
		activity.registerReceiver(mReceiver, finishedFilter);
	}

	/**
	 * 重新启动游戏大厅
	 */
	public void reStart() {
		Log.d(TAG, "----------------GameHall.reStart()------------------");
		try {
			// Takes the activity from BaseUtil and inflates game_hall, then repeats the
			// constructor's Bluetooth checks. Any exception is only printed.
			activity = BaseUtil.activity;
			activity.setContentView(
					LayoutInflater.from(activity).inflate(R.layout.game_hall, null));
			BaseUtil.currPage = 0;
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBluetoothAdapter == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.bluetoothDeviceNoEnable);
				builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
				builder.create().show();
			}

			// If Bluetooth is off, the activity is finished and then enabling is requested with
			// REQUEST_ENABLE_BT; init() is not run.
			if (!mBluetoothAdapter.isEnabled()) {
				activity.finish();
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableIntent, BattleActivity.REQUEST_ENABLE_BT);
			} else {
				// Both branches end in init(); an existing service is first stopped so only the
				// new one reports to mHandler.
				if (BaseUtil.bluetoothService == null) {
					BaseUtil.name = mBluetoothAdapter.getName();
					BaseUtil.bluetoothService = new BluetoothService(mHandler);
					init();
				} else {
					BaseUtil.bluetoothService.stop();
					BaseUtil.bluetoothService = null;
					BaseUtil.bluetoothService = new BluetoothService(mHandler);
					init();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(activity, activity.getResources().getString(R.string.connectTo) + mConnectedDeviceName,
							Toast.LENGTH_LONG).show();
					// 非服务端时进入客户端房间
					if (BaseUtil.type != BaseUtil.SERVER) {
						BaseUtil.gameRoom4Bluetooth =
								new GameRoom4Bluetooth(activity, mConnectedDeviceName, BaseUtil.name);
					}
					break;
				case MESSAGE_TOAST:
					// The text arrives in the message data under the key "toast".
					String content = msg.getData().getString("toast");
					Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
					content.equals("断开连接");
					break;
			}
		}
	};
	private boolean isClick = false;
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isClick) {
				isClick = true;
				int id = v.getId();
				if (id == btnExit.getId()) {
					activity.finish();
				} else if (id == btnCreate.getId()) {
					Log.d(TAG, "点击创建房间");
					// Hosting clears the listed devices, starts the service and opens a server
					// room named after this device.
					adapter4Gamehall.clear();
					BaseUtil.bluetoothService.start();
					BaseUtil.gameRoom4Bluetooth = new GameRoom4Bluetooth(activity, BaseUtil.name);
				} else if (id == btnScan.getId()) {
					Log.d(TAG, "搜索");
					// 判断是否在搜索,如果在搜索，就取消搜索
					if (mBluetoothAdapter.isDiscovering()) {
						mBluetoothAdapter.cancelDiscovery();
					}
					// 开启搜索
					mBluetoothAdapter.startDiscovery();
				}
				isClick = false;
			}
		}
	};

	private void init() {
		try {
			lblWifi = (ImageView) activity.findViewById(R.id.lblWifi);
			// 2: 英文
			if (BattleActivity.language == BattleActivity.LANGUAGE_EN) {
				lblWifi.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.en_bluetooth_title));
			} else {
				lblWifi.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.bluetooth));
			}
			lstGame = (ListView) activity.findViewById(R.id.lstGame);
			View v = LayoutInflater.from(activity).inflate(R.layout.bluetooth_listview_head1, null);
			// 防止listview失去焦点 head获得焦点
			v.setClickable(false);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
			// The header takes list position 0, so device rows start at 1.
			lstGame.addHeaderView(v);
			lstGame.setOnItemClickListener(mOnItemClickListener);
			// 已配对的设备
			bondedDevice = mBluetoothAdapter.getBondedDevices();
			// Both collections are cleared before refilling, so the list starts with only paired
			// devices and discovery skips their names.
			listDevice.clear();
			deviceName.clear();
			if (bondedDevice.size() > 0) {
				for (BluetoothDevice bd : bondedDevice) {
					System.out.println("已配对的设备:" + bd.getName());
					listDevice.add(bd);
					deviceName.add(bd.getName());
				}
			}
			// A new adapter is built over listDevice on each init and stored in the static field
			// the receiver uses.
			adapter4Gamehall = new AdapterForBluetoothGamehall(listDevice, activity);
			lstGame.setAdapter(adapter4Gamehall);
			btnExit = (Button) activity.findViewById(R.id.btnExit);
			btnCreate = (Button) activity.findViewById(R.id.btnCreate);
			btnScan = (Button) activity.findViewById(R.id.btnScan);
			btnScan.setVisibility(View.VISIBLE);
			btnScan.setOnClickListener(mOnClickListener);
			btnExit.setOnClickListener(mOnClickListener);
			btnCreate.setOnClickListener(mOnClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 加入对战房间 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
			// Position 0 is the header, so device rows map to adapter index position - 1.
			if (position != 0) {
				if (!isClick) {
					isClick = true;
					// Type is set before connect so that, when the service reports
					// MESSAGE_DEVICE_NAME, mHandler opens the client room.
					BaseUtil.type = BaseUtil.CLIENT;
					BaseUtil.bluetoothService.connect(adapter4Gamehall.getItem(position - 1));
					isClick = false;
				}
			}
		}
	};
}
