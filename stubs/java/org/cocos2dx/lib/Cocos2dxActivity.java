/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib), which is not part of this
 * project: a plain Activity that keeps the package name the game passes to it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	private static String packageName;

	/**
	 * Only stores the name; the engine also hands the APK path to native code.
	 */
	protected void setPackageName(String packageName) {
		Cocos2dxActivity.packageName = packageName;
	}
}
