/*
 * Runs the shared waiting-room screen for networked matches. init() finds the room's buttons and
 * labels on the host activity, setSize() loads and scales their images, and onClick() cycles the
 * game mode, control scheme and map, sending each change to the peer through changeRoomSetting.
 * Network events arrive as Messages on mHandler, which updates the client label and the
 * isAvailable flag and hands setting, quit and start events to the abstract receive methods.
 * activity must be set before init(), and init() must run before setSize(), because setSize uses
 * the views that init finds. Subclasses supply the transport by implementing the six abstract
 * methods.
 */
package com.belritia;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏房间的基类
 */
public abstract class BaseGameRoom implements View.OnClickListener{

	/**
	 * Host activity whose views init() looks up. It must be assigned before init(), or every
	 * lookup fails inside init's try block.
	 */
	protected Activity activity;//该界面的activity

	protected final String TAG = "GameRoom";		//LOG输出
	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * These are the msg.what codes that mHandler dispatches on. BaseUtil.sendToast posts
	 * MESSAGE_TOAST with its text in the "toast" Bundle entry.
	 */
	public static final int READ = 2;
	public static final int WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int JOIN_ROOM = 6;//有用户加入
	private static final int GAME_OVER = 6;
	public static final int USER_LIST = 7;//房间内的用户列表
	public static final int CHANGE_ROOM_SETTING = 8;//修改房间游戏规则
	public static final int QUIT_ROOM = 9;//某个用户退出房间
	public static final int GAME_START = 10;//开始游戏

	/**
	 * This field is static, so every room instance shares one value.
	 */
	protected static int roomid = 0;		//roomid和hostName唯一确定一个房间

	protected int id_btnLeft3;				//地图切换按钮（←）
	protected int id_btnRight1;				//游戏模式切换按钮（→）
	protected int id_btnRight2;				//游戏操作切换按钮（→）
	protected int id_btnRight3;				//地图切换按钮（→）
	protected int id_btnBack;				//返回
	protected int id_btnGameStart;			//开始游戏

	protected Button btnLeft3;
	protected ImageView btnRight1;
	protected ImageView btnRight2;
	protected Button btnRight3;
	protected Button btnBack;
	protected Button btnGameStart;			//开始游戏

	protected TextView lblRoomName;
	protected TextView lblRoomHost;			//房间主机
	protected TextView lblRoomClient;		//房间游戏者
	protected ImageView lblGameType;		//游戏类型
	protected ImageView lblGameType1;		//游戏类型描述
	protected ImageView lblTouch;			//游戏操作
	protected ImageView lblTouch1;			//游戏操作描述
	protected ImageView lblHelp;			//游戏说明
	protected ImageView imgGameMap;			//游戏地图

	/**
	 * onClick cycles these values: the mode through 0..1, the map through 0..9 and the control
	 * scheme through 0..3. Each change is sent to the peer as "<kind>,<index>", where kind 0 is
	 * mode, 1 is map and 2 is controls.
	 */
	protected int gameModeIndex = 0;		//游戏模式
	protected int gameMapIndex = 0;			//游戏地图
	protected int brushworkIndex = 0;		//游戏操作
	protected List<String> userList  = new ArrayList<String>();	//用户列表

	protected int mCurrPosition;
	protected RelativeLayout relBG;			//整个房间的背景图片层

	protected AssetManager mgr;				//资源管理器
	/**
	 * Localized text atlas loaded in setSize. onClick crops the mode, help and control labels from
	 * it, so setSize must run before any of those buttons is clicked.
	 */
	protected Bitmap RoomBitmap;
	/**
	 * Scratch bitmap that is reassigned at each load, crop or scale step.
	 */
	protected Bitmap currBitmap;

	protected String serverIP;						//服务器端IP地址
	protected String name;							//玩家姓名

	/**
	 * mHandler sets this to true when a device connects or a user joins. The start button does
	 * nothing until it is true.
	 */
	protected boolean isAvailable = false;	//表示是否可开始游戏
	
	protected String mConnectedDeviceName;	//连接成功后的主机名称
	protected String hostName;				//主机名称
	
	/**
	 * onClick sets this on entry and clears it on exit, so a click delivered while another is
	 * still being handled is dropped.
	 */
	protected boolean isClick = false;		//是否处于点击状态

	public BaseGameRoom(){

	}

	/**
	 * 初始化各种组件
	 */
	void init(){
		// If any lookup or cast throws, the rest of init is skipped and the remaining view fields
		// stay null.
		try {
			// The ids are kept in fields because onClick compares each clicked view's id against
			// them.
			id_btnLeft3 = R.id.btnLeft3;
            id_btnRight1 = R.id.btnRight1;
            id_btnRight2 = R.id.btnRight2;
            id_btnRight3 = R.id.btnRight3;
			id_btnBack = R.id.btnBack;
			id_btnGameStart = R.id.btnGameStart;

			btnLeft3 = (Button)activity.findViewById(id_btnLeft3);
			btnRight1 = (ImageView)activity.findViewById(id_btnRight1);
			btnRight2 = (ImageView)activity.findViewById(id_btnRight2);
			btnRight3 = (Button)activity.findViewById(id_btnRight3);

			// The mode-switch arrow starts hidden, but it still gets a click listener below.
			btnRight1.setVisibility(View.GONE);

			btnLeft3.setOnClickListener(this);
			btnRight1.setOnClickListener(this);
			btnRight2.setOnClickListener(this);
			btnRight3.setOnClickListener(this);
			btnBack = (Button)activity.findViewById(id_btnBack);
			btnBack.setOnClickListener(this);
			btnGameStart = (Button)activity.findViewById(id_btnGameStart);
			btnGameStart.setOnClickListener(this);
			// Only the server can start a game, so clients never see the start button. onClick
			// also checks SERVER before calling gameStart().
			if(BaseUtil.type == BaseUtil.CLIENT){
				btnGameStart.setVisibility(View.GONE);
			}

			lblRoomName = (TextView)activity.findViewById(R.id.lblRoomName);
			lblRoomHost = (TextView)activity.findViewById(R.id.lblRoomHost);
			lblRoomClient = (TextView)activity.findViewById(R.id.lblRoomClient);
			lblGameType = (ImageView)activity.findViewById(R.id.lblGameType);
			lblGameType1 = (ImageView)activity.findViewById(R.id.lblGameType1);
			lblTouch = (ImageView)activity.findViewById(R.id.lblTouch);
			lblTouch1 = (ImageView)activity.findViewById(R.id.lblTouch1);
			lblHelp = (ImageView)activity.findViewById(R.id.lblHelp);
			relBG = (RelativeLayout)activity.findViewById(R.id.relBG);
			imgGameMap = (ImageView)activity.findViewById(R.id.imgGameMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设定界面各组件的大小及图片
	 */
	protected void setSize(){
		mgr=activity.getAssets();
		// Full scale relative to the 480x320 layout. For example, on a 960x640 screen both factors
		// are 2.0.
		Matrix m = new Matrix();
		m.setScale(BaseUtil.widthScale,BaseUtil.heightScale);

		//设置游戏地图背景
		currBitmap = ImageHelp.loadImage(mgr, "textures/background/wood.jpg");
		Matrix m1 = new Matrix();
		// The map preview is drawn at half the screen scale, so on a 960x640 screen it is scaled
		// by 1.0.
		m1.setScale(BaseUtil.widthScale*0.5f,BaseUtil.heightScale*0.5f);
		currBitmap = Bitmap.createBitmap(currBitmap, 0, 0, currBitmap.getWidth(), currBitmap.getHeight(), m1, true);
		imgGameMap.setImageBitmap(currBitmap);

		//设置游戏类型等
		if(BattleActivity.language==BattleActivity.LANGUAGE_ZH){	//中文
			RoomBitmap = ImageHelp.loadImage(mgr,"textures/text_box.png");
			currBitmap = ImageHelp.loadBitmap(RoomBitmap,0,0,m);
			lblGameType.setImageBitmap(currBitmap);	//游戏类型
			currBitmap = ImageHelp.loadBitmap(RoomBitmap,1,0,m);
			lblTouch.setImageBitmap(currBitmap);//游戏操作
			Matrix m2 = new Matrix();
			// The help text is drawn at two-thirds scale. For example, a widthScale of 2.0 becomes
			// 2.0/3*2 ≈ 1.333.
			m2.setScale(BaseUtil.widthScale/3*2,BaseUtil.heightScale/3*2);
			currBitmap = ImageHelp.loadBitmap(RoomBitmap,2,0,m2);
			lblHelp.setImageBitmap(currBitmap);//详细描述

			// The description captions are fixed rectangles cropped from the atlas and then scaled
			// by m. onClick never redraws them, so they stay the same whatever option is chosen.
			currBitmap = Bitmap.createBitmap(RoomBitmap,178,247,92,21);
			currBitmap = Bitmap.createBitmap(currBitmap,0,0,currBitmap.getWidth(),currBitmap.getHeight(),m,true);
			lblGameType1.setImageBitmap(currBitmap);	//游戏类型

			currBitmap = Bitmap.createBitmap(RoomBitmap,14,308,92,20);
			currBitmap = Bitmap.createBitmap(currBitmap,0,0,currBitmap.getWidth(),currBitmap.getHeight(),m,true);
			lblTouch1.setImageBitmap(currBitmap);//游戏操作

		}else{							//英文
            RoomBitmap = ImageHelp.loadImage(mgr,"textures/text_box_en.png");
			currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap, 0, 0, m);
			lblGameType.setImageBitmap(currBitmap);
			currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap, 1, 0, m);
			lblTouch.setImageBitmap(currBitmap);
			Matrix m2 = new Matrix();
			m2.setScale(BaseUtil.widthScale/3*2,BaseUtil.heightScale/3*2);
			currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap, 2, 0, m2);
			lblHelp.setImageBitmap(currBitmap);

			// The English atlas lays out the same two captions at different rectangles and sizes.
			currBitmap = Bitmap.createBitmap(RoomBitmap,189,246,51,23);
			currBitmap = Bitmap.createBitmap(currBitmap,0,0,currBitmap.getWidth(),currBitmap.getHeight(),m,true);
			lblGameType1.setImageBitmap(currBitmap);
			currBitmap = Bitmap.createBitmap(RoomBitmap,11,306,63,28);
			currBitmap = Bitmap.createBitmap(currBitmap,0,0,currBitmap.getWidth(),currBitmap.getHeight(),m,true);
			lblTouch1.setImageBitmap(currBitmap);
		}

		//更改按钮的默认样式
        StateListDrawable btnLeft3States = new StateListDrawable();
		Bitmap l = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu411_left);
		l = Bitmap.createBitmap(l, 0, 0, l.getWidth(), l.getHeight(), m, true);
		Bitmap lClick = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu411_left_1);
		lClick = Bitmap.createBitmap(lClick, 0, 0, lClick.getWidth(), lClick.getHeight(), m, true);
		Bitmap r = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu411_right);
		r = Bitmap.createBitmap(r, 0, 0, r.getWidth(), r.getHeight(), m, true);
		Bitmap rClick = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu411_right_1);
		rClick = Bitmap.createBitmap(rClick, 0, 0, rClick.getWidth(), rClick.getHeight(), m, true);
		btnLeft3States.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},new BitmapDrawable(lClick));
		btnLeft3States.addState(new int[]{android.R.attr.state_enabled},new BitmapDrawable(l));
		btnLeft3.setBackgroundDrawable(btnLeft3States);
		// The two arrow ImageViews take their state list through setImageDrawable, while the
		// Buttons take theirs as a background.
		StateListDrawable btnRight1States = new StateListDrawable();
		btnRight1States.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},new BitmapDrawable(rClick));
		btnRight1States.addState(new int[]{android.R.attr.state_enabled},new BitmapDrawable(r));
		btnRight1.setImageDrawable(btnRight1States);

        // Each view gets its own StateListDrawable built from the shared bitmaps, since one
        // drawable instance tracks a single current state.
        StateListDrawable btnRight2States = new StateListDrawable();
        btnRight2States.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},new BitmapDrawable(rClick));
        btnRight2States.addState(new int[]{android.R.attr.state_enabled},new BitmapDrawable(r));
        StateListDrawable btnRight3States = new StateListDrawable();
		btnRight3States.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},new BitmapDrawable(rClick));
		btnRight3States.addState(new int[]{android.R.attr.state_enabled},new BitmapDrawable(r));
		btnRight2.setImageDrawable(btnRight2States);
		btnRight3.setBackgroundDrawable(btnRight3States);

		// The back and start buttons use the same normal/pressed pattern with their own four
		// images, each scaled by m.
		Bitmap back = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu422_39);
		back = Bitmap.createBitmap(back, 0, 0, back.getWidth(), back.getHeight(), m, true);
		Bitmap start = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu422_40);
		start = Bitmap.createBitmap(start, 0, 0, start.getWidth(), start.getHeight(), m, true);
		Bitmap backClick = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu422_41);
		backClick = Bitmap.createBitmap(backClick, 0, 0, backClick.getWidth(), backClick.getHeight(), m, true);
		Bitmap startClick = BitmapFactory.decodeResource(BattleActivity.res, R.drawable.anniu422_42);
		startClick = Bitmap.createBitmap(startClick, 0, 0, startClick.getWidth(), startClick.getHeight(), m, true);
        StateListDrawable btnBackStates = new StateListDrawable();
		btnBackStates.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},new BitmapDrawable(backClick));
		btnBackStates.addState(new int[]{android.R.attr.state_enabled},new BitmapDrawable(back));
		btnBack.setBackgroundDrawable(btnBackStates);
        StateListDrawable btnGameStartStates = new StateListDrawable();
		btnGameStartStates.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},new BitmapDrawable(startClick));
		btnGameStartStates.addState(new int[]{android.R.attr.state_enabled},new BitmapDrawable(start));
		btnGameStart.setBackgroundDrawable(btnGameStartStates);
	}

	@Override
	public void onClick(View v) {
		// Ignore this click while a previous one is still being handled.
		if(isClick==true){
			return;
		}
		isClick = true;
		int id=v.getId();
		// A fresh matrix is created for each click, and each branch sets the scale it needs.
		Matrix m1 = new Matrix();
		if(id==id_btnLeft3){
			//切换至前一张地图
			if(gameMapIndex==0){gameMapIndex= 9;}else{gameMapIndex--;}
			// The full map image becomes the room background. A half-scale copy of the same bitmap
			// then replaces currBitmap for the preview.
			currBitmap = ImageHelp.loadBitmap(gameMapIndex, mgr);
			relBG.setBackgroundDrawable(new BitmapDrawable(BattleActivity.res,currBitmap));
			m1.setScale(BaseUtil.widthScale*0.5f,BaseUtil.heightScale*0.5f);
			currBitmap = Bitmap.createBitmap(currBitmap, 0, 0, currBitmap.getWidth(), currBitmap.getHeight(), m1, true);
            // The peer is sent, for example, "1,9" after wrapping left from map 0.
            changeRoomSetting("1,"+gameMapIndex);
            imgGameMap.setImageBitmap(currBitmap);
		}else if(id==id_btnRight1){
			//切换游戏模式
			if(gameModeIndex==1){gameModeIndex=0;}else{gameModeIndex++;}
            changeRoomSetting("0,"+gameModeIndex);

			if(BattleActivity.language==BattleActivity.LANGUAGE_ZH){
				m1.setScale(BaseUtil.widthScale,BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap(RoomBitmap,0,gameModeIndex,m1);
				lblGameType.setImageBitmap(currBitmap);
				m1 = new Matrix();
				m1.setScale(BaseUtil.widthScale/3*2,BaseUtil.heightScale/3*2);
				currBitmap = ImageHelp.loadBitmap(RoomBitmap,2,gameModeIndex,m1);
				lblHelp.setImageBitmap(currBitmap);
			}else{
				m1.setScale(BaseUtil.widthScale,BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap,0,gameModeIndex,m1);
				lblGameType.setImageBitmap(currBitmap);
				m1 = new Matrix();
				m1.setScale(BaseUtil.widthScale/3*2,BaseUtil.heightScale/3*2);
				currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap,2,gameModeIndex,m1);
				lblHelp.setImageBitmap(currBitmap);
			}
		}else if(id==id_btnRight2){
			//切换游戏操作
			if(brushworkIndex==3){brushworkIndex=0;}else{brushworkIndex++;}
            changeRoomSetting("2,"+brushworkIndex);

            if(BattleActivity.language==BattleActivity.LANGUAGE_ZH){
				m1.setScale(BaseUtil.widthScale,BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap(RoomBitmap,1,brushworkIndex,m1);
				lblTouch.setImageBitmap(currBitmap);
			}else{
				m1.setScale(BaseUtil.widthScale,BaseUtil.heightScale);
				currBitmap = ImageHelp.loadBitmap_EN(RoomBitmap,1,brushworkIndex,m1);
				lblTouch.setImageBitmap(currBitmap);
			}
		}else if(id==id_btnRight3){
			//切换至后一张地图
			if(gameMapIndex==9){gameMapIndex=0;}else{gameMapIndex++;}
            changeRoomSetting("1,"+gameMapIndex);

            currBitmap = ImageHelp.loadBitmap(gameMapIndex, mgr);
			relBG.setBackgroundDrawable(new BitmapDrawable(BattleActivity.res,currBitmap));
			m1.setScale(BaseUtil.widthScale*0.5f,BaseUtil.heightScale*0.5f);
			currBitmap = Bitmap.createBitmap(currBitmap, 0, 0, currBitmap.getWidth(), currBitmap.getHeight(), m1, true);
			imgGameMap.setImageBitmap(currBitmap);
		}else if(id==id_btnBack){
			//退出房间
            quit();

		}else if(id==id_btnGameStart){
			//开始游戏
			if(BaseUtil.type==BaseUtil.SERVER&&isAvailable){
				gameStart();
			}
		}
		// Clear the guard so the next click is handled.
		isClick = false;
	}

	/**
	 * 处理联机通信消息（连接、玩家加入、房间设置变更、退出及开始游戏）
	 */
	protected final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The Handler was created with the no-argument constructor, so it runs on the looper
			// of the thread that built the room. Its view and Toast updates rely on that being the
			// UI thread.
			switch(msg.what){
			case MESSAGE_STATE_CHANGE:
				break;
			case READ:
				Log.d(TAG, "接受到信息");
				break;
			case WRITE:
				break;
			case MESSAGE_DEVICE_NAME:
                //从成功连接的Activity取得连接的设备名
                mConnectedDeviceName=msg.getData().getString("device_name");
                Toast.makeText(activity, BattleActivity.res.getString(R.string.connectTo)+mConnectedDeviceName, Toast.LENGTH_LONG).show();
                // On a non-server, a GameRoom4Bluetooth is built from the activity, the player
                // name and the connected device name.
                if(BaseUtil.type!=BaseUtil.SERVER){//不是主机
                    new GameRoom4Bluetooth(activity,BaseUtil.name,mConnectedDeviceName);
                }
                lblRoomClient.setText(mConnectedDeviceName);
                // The peer's name is also stored in BattleActivity.clientName, so it is available
                // outside the room.
                BattleActivity.clientName = mConnectedDeviceName;
                isAvailable = true;
				break;
			case MESSAGE_TOAST:
				String content = msg.getData().getString("toast");
                Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
				content.equals("断开连接");
				break;
			case JOIN_ROOM:
				// Only the server reacts to a join. msg.obj carries the joining user's name as a
				// String.
				if(BaseUtil.type==BaseUtil.SERVER){
					String user = (String)msg.obj;
					Log.d(TAG, user+BattleActivity.res.getString(R.string.join));
					lblRoomClient.setText(user);
					BattleActivity.clientName = user;
					isAvailable = true;
				}
				break;
			case CHANGE_ROOM_SETTING:
				// Only the client applies setting changes. The subclass's receive method
				// interprets the "<kind>,<index>" string.
				if(BaseUtil.type==BaseUtil.CLIENT){
					String message = (String)msg.obj;
					receiveChangeRoomSetting(message);
				}
				break;
			case QUIT_ROOM:
                // Quit and start events are passed on whatever the role.
                receiveQuitRoom();
				break;
			case GAME_START:
                receiveGameStart();
				break;
			}
		}
	};


    /**
     * onClick calls changeRoomSetting with "<kind>,<index>", and mHandler calls the receive*
     * methods. quit runs from the back button, and gameStart runs only on a server once
     * isAvailable is true.
     */
    public abstract void changeRoomSetting(String setting);
    public abstract void receiveChangeRoomSetting(String setting);
    public abstract void quit();
    public abstract void receiveQuitRoom();
    public abstract void gameStart();
    public abstract void receiveGameStart();
}
