/*
 * Hosts the setup of a two-player battle over wifi, the internet or Bluetooth, keeping the chosen
 * mode and room in static fields of BaseUtil and this class. onCreate picks the client language
 * from the system locale. On a fresh start it shows a menu whose buttons create the matching game
 * hall helper and record BaseUtil.battleType; on a recreation it hands the saved names back to the
 * current room's reStart. The back key reads battleType and BaseUtil.currPage to either tear the
 * hall down and finish or leave the room and restart the hall. onActivityResult continues after
 * the system screens for enabling wifi or Bluetooth.
 */
package com.belritia.battle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalnedor.sm.R;
import com.belritia.BaseUtil;
import com.belritia.GameHall4Bluetooth;

import java.util.Locale;

public class BattleActivity extends Activity
{
	private final String TAG = "BattleActivity";
	/**
	 * Request code that onActivityResult matches to run the network checks after the wifi settings
	 * screen returns.
	 */
	public static final int REQUEST_ENABLE_WIFI = 2333;
	/**
	 * Request code that onActivityResult matches to react to the Bluetooth enable prompt.
	 */
	public static final int REQUEST_ENABLE_BT = 2444;
    /**
     * Values stored in language; onCreate sets one of them each time the screen is created.
     */
    public static final int LANGUAGE_ZH = 1;
    public static final int LANGUAGE_EN = 2;
	public AlertDialog dialog;
	public static String hostName=null;		//创建者名称
	public static String clientName=null;	//邀请者名称
	public static int roomid=0;	//房间号ID
	public static int language=LANGUAGE_EN;	//客户端语言   默认为英语
	/**
	 * Reassigned on every onCreate, so it refers to the newest instance; onActivityResult reads
	 * its dialog strings through it.
	 */
	public static Resources res;			//应用资源
	/**
	 * Created only in the wifi branch of onActivityResult; the polling thread watches whether it
	 * is showing and handler message 3 dismisses it.
	 */
	private ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        res = getResources();
        // Set on every creation, including a recreation, so BaseUtil works with the screen that is
        // currently alive.
        BaseUtil.activity = this;
        //判断用户语言
    	final Configuration config = res.getConfiguration();
    	Log.d(TAG, "语言:"+config.locale.getDisplayCountry());
    	Log.d(TAG, "语言:"+config.locale.getCountry());
    	Log.d(TAG, "语言:"+config.locale.getDisplayLanguage());
    	Log.d(TAG, "语言:"+config.locale.getDisplayName());
    	Log.d(TAG, "语言:"+config.locale.getDisplayVariant());
    	Log.d(TAG, "语言:"+config.locale+":"+Locale.ENGLISH);
    	// Compares the locale's display-language name as text, so only an exact "English" or "中文"
    	// is recognised and any other name falls back to English; all three branches leave
    	// language with a defined value.
    	if(config.locale.getDisplayLanguage().equals("English")){
    		Log.d(TAG, "语言为英语");
            language=LANGUAGE_EN;
    	}
        else if(config.locale.getDisplayLanguage().equals("中文")){
        	Log.d(TAG, "语言为中文");
            language=LANGUAGE_ZH;
    	}
    	else{
    		Log.d(TAG, "语言为英语");
            language=LANGUAGE_EN;
    	}
        // A fresh start builds the menu; a restore skips setContentView and lets the room already
        // held in BaseUtil rebuild itself against this new instance.
        if(savedInstanceState==null)
        {
            init();
        }
        else
        {
        	// These locals shadow the static fields and come from the bundle written by
        	// onSaveInstanceState, which copied the static values.
        	String hostName=savedInstanceState.getString("hostName");
    		String clientName=savedInstanceState.getString("clientName");
    		savedInstanceState.getInt("roomid");
    		// battleType is static and was set by a menu click before the recreation, so it still
    		// picks the right room here.
    		switch (BaseUtil.battleType) {
    		case BaseUtil.BATTLE_WIFI:
    			//如果为服务器
				if(BaseUtil.type==BaseUtil.SERVER){
					BaseUtil.gameRoom_Server.reStart(this,hostName,clientName);
				}
				//如果为客户端
				else if(BaseUtil.type==BaseUtil.CLIENT){
					BaseUtil.gameRoom_Client.reStart(this,hostName,clientName);
				}
				break;
    		case BaseUtil.BATTLE_INTERNET:
				//如果为房主
				if(BaseUtil.type==BaseUtil.SERVER)
					BaseUtil.gameRoom4Internet.reStart(this, hostName, clientName);
				//如果为客人
				else if(BaseUtil.type==BaseUtil.CLIENT)
					BaseUtil.gameRoom4Internet.reStart(this, hostName, clientName);
				break;
    		case BaseUtil.BATTLE_BLUETOOTH:
				// The hall outlives a recreated screen: the receiver that onDestroy took from the
				// old screen is registered on this one.
				if(BaseUtil.gameHall4Bluetooth!=null&&GameHall4Bluetooth.mReceiver!=null){
					GameHall4Bluetooth.registerReceiver(this);
				}
				//如果为服务器
				if(BaseUtil.type==BaseUtil.SERVER)
					BaseUtil.gameRoom4Bluetooth.reStart(this,hostName,clientName);
				//如果为客户端
				else if(BaseUtil.type==BaseUtil.CLIENT)
					BaseUtil.gameRoom4Bluetooth.reStart(this,hostName,clientName);
				break;
			}	
        }

    }
    @Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
		 // Making the window's root view focusable and giving it focus, also in touch mode, lets
		 // key events such as the back key reach onKeyDown.
		 View v = getWindow().getDecorView();
        //能够渴求焦点
	     v.setFocusable(true);
        //触屏模式下是否要求焦点
	     v.setFocusableInTouchMode(true);
        //获取焦点
	     v.requestFocus();
	}
    @Override
    protected void onResume() {
    	
    	super.onResume();
    }
    /**
     * 主菜单
     */
    private void init()
    {
        // Each button first creates its hall helper and then records battleType; onKeyDown and
        // onActivityResult later branch on that stored type.
        setContentView(R.layout.dialog);
        findViewById(com.dalnedor.sm.R.id.btnWifi).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	BaseUtil.createWifiGameHallHelper();
            	BaseUtil.battleType = BaseUtil.BATTLE_WIFI;
            }
        });
        findViewById(com.dalnedor.sm.R.id.btnInternet).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	BaseUtil.createInternetGameHallHelper();
            	BaseUtil.battleType = BaseUtil.BATTLE_INTERNET;
            }
        });
        findViewById(com.dalnedor.sm.R.id.btnBluetooth).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	BaseUtil.createBluetoothGameHallHelper();
            	BaseUtil.battleType = BaseUtil.BATTLE_BLUETOOTH;
            }
        });
    }
    
	/**
	 * 选择对战模式
	 */
    public void chooseBattleType(){
    	// Shows the same three-button layout as init inside a dialog; wifi and internet go through
    	// mhandler messages 0 and 1, Bluetooth is handled directly, and any exception while
    	// building the dialog is printed and swallowed.
    	Log.d(TAG, "chooseBattleType");
    	try{
	    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    	builder.setMessage("请选择对战方式");
	    	RelativeLayout rl=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
	    	builder.setView(rl);
	    	// With cancel disabled, the back key cannot close the dialog, so the user has to pick
	    	// one of the three buttons.
	    	builder.setCancelable(false);
	    	dialog=builder.create();
	    	dialog.show();
	    	Log.d(TAG, "显示dialog");
	    	rl.findViewById(com.dalnedor.sm.R.id.btnWifi).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	// The message is handled later on the main thread, so the dialog is cancelled
	            	// before the wifi hall is created.
	            	mhandler.sendEmptyMessage(0);
	            	dialog.cancel();
	            }
	        });
	    	rl.findViewById(com.dalnedor.sm.R.id.btnInternet).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	mhandler.sendEmptyMessage(1);
	            	dialog.cancel();
	            }
	        });
	    	rl.findViewById(com.dalnedor.sm.R.id.btnBluetooth).setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	dialog.cancel();
	            	BaseUtil.createBluetoothGameHallHelper();
	            	BaseUtil.battleType = BaseUtil.BATTLE_BLUETOOTH;
	            }
	        });
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    //0:WIFI 1:Internet 2:蓝牙 3:wifi已连接
    private Handler mhandler=new Handler(){
    	// Codes 0 to 2 create a hall and record battleType like the menu buttons; code 3 comes
    	// from the wifi polling thread so the spinner is dismissed and the toast shown on the main
    	// thread.
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 0:
    			BaseUtil.createWifiGameHallHelper();
            	BaseUtil.battleType = BaseUtil.BATTLE_WIFI;
    			break;
    		case 1:
    			BaseUtil.createInternetGameHallHelper();
            	BaseUtil.battleType = BaseUtil.BATTLE_INTERNET;
    			break;
    		case 2:
    			BaseUtil.createBluetoothGameHallHelper();
            	BaseUtil.battleType = BaseUtil.BATTLE_BLUETOOTH;
    			break;
    		case 3:
    			pd.dismiss();
    			Toast.makeText(BattleActivity.this, "wifi已连接", Toast.LENGTH_SHORT).show();
    			break;
    		default:
    			break;
    		}
    	};
    };
	/**
	 * 手机返回事件
	 */
    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event) {
    	System.out.println("onKeyDown");
		// Only the back key is handled here and then consumed by returning true; every other key
		// goes to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			switch (BaseUtil.battleType) {
			case BaseUtil.BATTLE_WIFI:
				// Page 0 shuts the wifi hall down and closes the screen; page 1 shuts the wifi
				// service down and shows the hall again.
				switch(BaseUtil.currPage){
				case 0:
					System.out.println("WIFI返回主菜单");
					if(BaseUtil.gameHall!=null){
						// Both flags on the hall are set false before the static reference is
						// dropped.
						BaseUtil.gameHall.sendFlag=false;
						BaseUtil.gameHall.listenFlag=false;
						BaseUtil.gameHall=null;
					}
					finish();
					break;
				case 1:
					if(BaseUtil.type==BaseUtil.SERVER){
						// Server order: quit, stop the hall's sending, stop the service, drop it,
						// then restart the hall; the client path has no sending flag to clear.
						BaseUtil.wifiService_server.quit();
						BaseUtil.gameHall.setSendFlag(false);
						BaseUtil.wifiService_server.stop();
						BaseUtil.wifiService_server=null;
						BaseUtil.gameHall.reStart();
					}
					else if(BaseUtil.type==BaseUtil.CLIENT){
						BaseUtil.wifiService_client.quit();
						BaseUtil.wifiService_client.stop();
						BaseUtil.wifiService_client=null;
						BaseUtil.gameHall.reStart();
					}
					else{
						System.out.println("WIFI返回游戏大厅");
					}
					break;
				}
				break;
			case BaseUtil.BATTLE_INTERNET:
				switch(BaseUtil.currPage){
				case 0:
					System.out.println("Intent返回主菜单");
					if(BaseUtil.gameHall4Internet!=null){
						// The hall's listen flag is set false and the connection service stopped,
						// with each step skipped when its object is null.
						BaseUtil.gameHall4Internet.listenFlag=false;
						BaseUtil.gameHall4Internet=null;
					}
					if(BaseUtil.service!=null){
						BaseUtil.service.stop();
						BaseUtil.service=null;
					}
					finish();
					break;
				case 1:
					System.out.println("Intent返回游戏大厅");
					// Asks the service to quit the room saved in roomid, then restarts the
					// internet hall.
					BaseUtil.service.quitRoomReq(BattleActivity.roomid);
					BaseUtil.gameHall4Internet.reStart();
					break;
				}
				break;
			case BaseUtil.BATTLE_BLUETOOTH:
				switch(BaseUtil.currPage){
				case 0:
					System.out.println("Bluetooth返回主菜单");
					if(BaseUtil.gameHall4Bluetooth!=null){
						if(GameHall4Bluetooth.mReceiver!=null){
							// Unregistering before dropping the hall means onDestroy finds no hall
							// and does not unregister the receiver again.
							unregisterReceiver(GameHall4Bluetooth.mReceiver);
							BaseUtil.gameHall4Bluetooth=null;
						}
					}
					finish();
					break;
				case 1:
					// The Bluetooth service is quit, stopped and dropped before the hall is
					// restarted, mirroring the wifi room exit.
					BaseUtil.bluetoothService.quit();
					BaseUtil.bluetoothService.stop();
					BaseUtil.bluetoothService=null;
					BaseUtil.gameHall4Bluetooth.reStart();
					System.out.println("Bluetooth返回游戏大厅");
					break;
				}
				break;
			default:
				// With no battle type chosen, back simply closes the screen.
				finish();
				break;
			}
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	/**
	 * 保存Instance
	 */
	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same keys are read back in onCreate when the screen is recreated.
		outState.putString("hostName", BattleActivity.hostName);
		outState.putString("clientName", BattleActivity.clientName);
		outState.putInt("roomid", BattleActivity.roomid);
	}
	/**
	 * 蓝牙销毁时 卸掉广播信息
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver belongs to this screen, so it is unregistered on every destroy; the hall is
		// cleared only when the screen is really finishing.
		if(BaseUtil.gameHall4Bluetooth!=null){
			if(GameHall4Bluetooth.mReceiver!=null){
				unregisterReceiver(GameHall4Bluetooth.mReceiver);
				// A screen that is only recreated leaves the hall to the new one.
				if(isFinishing())
					BaseUtil.gameHall4Bluetooth=null;
			}
		}
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult:requestCode="+requestCode+"resultCode="+resultCode);
		switch(requestCode){
		case REQUEST_ENABLE_WIFI:
			// Reads the mobile and wifi link states and whether wifi is switched on, then waits
			// for a connection, restarts the hall, or reports that no network is available.
			ConnectivityManager conMan =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			 // A device without a mobile radio has no mobile network info.
			 NetworkInfo mobileInfo =conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			 NetworkInfo.State mobile =mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
			 WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			 System.out.println("wifiManage.isWifiEnabled()"+wifiManager.isWifiEnabled());
			 NetworkInfo.State wifi =conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			 // When wifi is enabled or a link is still connecting, a spinner is shown. A
			 // background thread then checks the wifi state every 200 ms and ends once it reads
			 // CONNECTED, then sends what 3 to dismiss the spinner, or once the spinner is cancelled.
			 if(wifi == NetworkInfo.State.CONNECTING || mobile ==NetworkInfo.State.CONNECTING || wifiManager.isWifiEnabled()){
				 pd=new ProgressDialog(this);
				 pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				 pd.setCancelable(true);
				 pd.setTitle(res.getString(com.dalnedor.sm.R.string.wifiTruningOn));
				 pd.show();
				 new Thread(new Runnable() {
					@Override
					public void run() {
						boolean flag=true;
						// The loop also ends when the user cancels the spinner; after CONNECTED it
						// still sleeps once before flag is checked.
						while(flag && pd.isShowing()){
							NetworkInfo.State wifi =conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
							System.out.println(wifi);
							if(wifi == NetworkInfo.State.CONNECTED){
								mhandler.sendEmptyMessage(3);
								flag=false;
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			 }else if(wifi == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTED){
				 // A connected link restarts whichever hall matches battleType; other types do
				 // nothing here.
				 switch (BaseUtil.battleType) {
				case BaseUtil.BATTLE_WIFI:
					BaseUtil.gameHall.reStart();
					break;
				case BaseUtil.BATTLE_INTERNET:
					BaseUtil.gameHall4Internet.reStart();
				default:
					break;
				}
			 }
			 else{
				 // With no network, the confirm button clears every internet and wifi hall and
				 // service that exists, each guarded by a null check, and then finishes.
				 AlertDialog.Builder builder=new AlertDialog.Builder(this);
				 builder.setMessage(res.getString(com.dalnedor.sm.R.string.noNetwork));
				 builder.setPositiveButton(res.getString(com.dalnedor.sm.R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//没有打开wifi情况下
						if(BaseUtil.gameHall4Internet!=null){
							BaseUtil.gameHall4Internet.listenFlag=false;
							BaseUtil.gameHall4Internet=null;
						}
						if(BaseUtil.service!=null){
							BaseUtil.service.stop();
							BaseUtil.service=null;
						}
						if(BaseUtil.gameHall!=null){
							BaseUtil.gameHall.sendFlag=false;
							BaseUtil.gameHall.listenFlag=false;
							BaseUtil.gameHall=null;
						}
						if(BaseUtil.wifiService_server!=null){
							BaseUtil.wifiService_server.stop();
							BaseUtil.wifiService_server=null;
						}
						if(BaseUtil.wifiService_client!=null){
							BaseUtil.wifiService_client.stop();
							BaseUtil.wifiService_client=null;
						}
						finish();
					}
				});
				 AlertDialog ad=builder.create();
				 ad.show();
			 }
			 break;
		case REQUEST_ENABLE_BT:
			// Bluetooth was turned on, so the hall restarts and can search again.
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "蓝牙打开");
				BaseUtil.gameHall4Bluetooth.reStart();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                // The dialog only closes the screen on confirm; the teardown below runs right
                // after it is shown.
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setMessage(res.getString(com.dalnedor.sm.R.string.bluetoothDeviceNoEnable));
                builder.setPositiveButton(res.getString(com.dalnedor.sm.R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog ad=builder.create();
                ad.show();
                // Clearing the hall after unregistering stops onDestroy from unregistering the
                // receiver a second time; the receiver itself stays for later halls.
                if(GameHall4Bluetooth.mReceiver!=null){
                    unregisterReceiver(GameHall4Bluetooth.mReceiver);
                    BaseUtil.gameHall4Bluetooth=null;
                }
                // The Bluetooth service is stopped and dropped when present, so no connection
                // stays open after the screen finishes.
                if(BaseUtil.bluetoothService!=null){
                    BaseUtil.bluetoothService.stop();
                    BaseUtil.bluetoothService=null;
                }
            }
		}
	}
    
}
