/*
 * Hosts the Cocos2d-x game. onCreate places a transparent text field beneath a full-screen GL
 * surface view in the content frame and links the two, registers the activity with JNIUtilities,
 * and adds a bottom-left banner. The instance is also kept in a static field, which the static
 * entry points use to start the video, battle and store activities; it is set at the end of
 * onCreate and cleared in onDestroy. Pause and resume are passed on to the GL view, and the static
 * block loads the native libraries that the native callbacks rely on.
 */
package com.dalnedor.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norderia.ads.AdMobHelper;
import com.norderia.jni.JNIUtilities;
import com.belritia.BaseUtil;
import com.belritia.battle.BattleActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SealTheMonstersActivity extends Cocos2dxActivity {
	private Cocos2dxGLSurfaceView vwCocos2dx;
	private EditText txtCocos2dx;

	static final String TAG = "com.dalnedor.sm";

	private AdMobHelper adMobHelper = null;

	/**
	 * Null before onCreate finishes and after onDestroy, so getActivity and the static helpers see
	 * null in those periods.
	 */
	private static Activity activity = null;

	public static Activity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(SealTheMonstersActivity.TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// 设置包名路径
		String packageName = getApplication().getPackageName();
		super.setPackageName(packageName);

		FrameLayout layRoot = (FrameLayout) this
				.findViewById(android.R.id.content);

		// 文本输入框
		this.txtCocos2dx = new EditText(this);
		// Transparent so the field does not show; it exists only to receive keyboard text for the
		// GL view.
		this.txtCocos2dx.setBackgroundColor(Color.TRANSPARENT);
		this.txtCocos2dx.setRawInputType(InputType.TYPE_CLASS_TEXT);

		FrameLayout.LayoutParams sLayParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Added before the GL view, so the GL view, added later, is drawn above it in the frame.
		layRoot.addView(this.txtCocos2dx, sLayParams);

		// 渲染游戏
		this.vwCocos2dx = new Cocos2dxGLSurfaceView(this);
		this.vwCocos2dx.setId(0xCAFEBABE);
		this.vwCocos2dx.setTextField(this.txtCocos2dx);

		// 渲染控件添加到页面中
		FrameLayout.LayoutParams RLayParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.FILL);
		layRoot.addView(this.vwCocos2dx, RLayParams);

		// 初始化 JNI 环境
		JNIUtilities.setActivity(this);

		this.adMobHelper = AdMobHelper.getSharedHelper();
		this.adMobHelper.addAdView(Gravity.LEFT | Gravity.BOTTOM, false);

		// Assigned last, after the views and JNI are set up.
		SealTheMonstersActivity.activity = this;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(SealTheMonstersActivity.TAG, "onStart");

		// Focus is requested on each start so key events reach the GL view.
		this.vwCocos2dx.setFocusable(true);
		this.vwCocos2dx.requestFocus();

	}

	public static void openVideo() {
		// Without a live activity, nothing is started.
		if (SealTheMonstersActivity.activity != null) {
			Intent intent = new Intent(SealTheMonstersActivity.activity,
					VideoPlayActivity.class);
			SealTheMonstersActivity.activity.startActivity(intent);
		}

	}

	/**
	 * Replaced on each call to startNetwork.
	 */
	static BaseUtil util = null;

	public static void startNetwork() {

		// A new BaseUtil is bound to the current activity before the battle screen opens.
		util = new BaseUtil(SealTheMonstersActivity.activity);

		Intent intent = new Intent(SealTheMonstersActivity.activity,
				BattleActivity.class);
		SealTheMonstersActivity.activity.startActivity(intent);
	}

	public static void backToRoom() {
		BaseUtil.backToRoom();
	}

	public static void sendMessage(String msg) {
		BaseUtil.sendGameData(msg);
	}

	public static void setUserName(String val) {
		Log.d("setUserName", val);
		BaseUtil.setName(val);
	}

	public static void openDownloadPage(String googlePackageName) {
		Uri uri = null;

		// Uses the store app link when the store package is installed, otherwise falls back to the
		// web address.
		if (apkIsExistence(activity, "com.android.vending")) {

			uri = Uri.parse("market://details?id=" + googlePackageName);

		} else {

			uri = Uri.parse("https://market.android.com/details?id="
					+ googlePackageName);

		}

		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(it);

	}

	/**
	 * Returns true only if the package with the given name is installed.
	 */
	public static boolean apkIsExistence(Context context, String packageName) {

		try {

			// Flags of 0 ask only for basic info; a missing package throws NameNotFoundException,
			// which is turned into false.
			context.getPackageManager().getPackageInfo(packageName, 0);

			return true;

		} catch (PackageManager.NameNotFoundException e) {

			return false;
		}
	}

	static {
		// Runs once when the class is first loaded, so these libraries are in memory before any
		// native method below is called.
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("chipmunk");
		System.loadLibrary("box2d");
		System.loadLibrary("cocos2d");
		System.loadLibrary("game_logic");
		System.loadLibrary("sealthemonsters");
	}

	public static native void onAdShowOnScreen();

	public static native void onAdDismissAdScreen();

	/**
	 * Called from VideoPlayActivity.finish when the video closes.
	 */
	public static native void onVideoEnd();

	public static void mutilplay() {
		SealTheMonstersActivity.startNetwork();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The GL view follows the activity lifecycle, so its rendering pauses and resumes with it.
		this.vwCocos2dx.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.vwCocos2dx.onResume();
	}

	public static void endNetWork() {
		BaseUtil.destroy();

		Log.d("SealTheMonstersActivity", "endNetWork");
	}

	@Override
	protected void onDestroy() {
		// Null only if onCreate did not reach the helper setup.
		if (this.adMobHelper != null)
			this.adMobHelper.onDestroy();

		BaseUtil.destroy();
		// Clears both the JNI and the static references, so no later call reaches this destroyed
		// activity.
		JNIUtilities.setActivity(null);
		SealTheMonstersActivity.activity = null;

		super.onDestroy();
	}
}
