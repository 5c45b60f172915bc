/*
 * Holds one static Activity reference for code called from native JNI. Other classes reach it
 * through getActivity, and the methods here use it to open a store page and check for installed
 * packages. setActivity must run before anything else here, since every other method reads that
 * field.
 */
package com.norderia.jni;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Utilities class for handling calls from JNI code
 */
public class JNIUtilities {
	private static Activity activity;
	
	private JNIUtilities() {}
	
	public static void setActivity(Activity activity) {		
		JNIUtilities.activity = activity;
	}
	
	public static Activity getActivity() {
		return activity;
	}
	
	public static void viewMarket(String packageName) {
		// Builds a view intent for the store details page, with packageName appended as the id
		// query parameter.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("http://market.example/mobile/details?id=" + packageName));
		activity.startActivity(goToMarket);

	}
	
	/**
	 * Returns true only when the package with this name is installed.
	 */
	public static boolean isPackageInstalled(String packageName){
		// Stays false when getPackageInfo throws NameNotFoundException for a name that is not
		// installed.
		boolean isInstalled = false;
		try {
			// Flags of 0 ask for basic info only. The result is discarded, and only whether the
			// call throws matters.
			activity.getPackageManager().getPackageInfo(packageName, 0);
	    	isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
	    
	    return isInstalled;
	}
}
