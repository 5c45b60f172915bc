package com.norderia.jni;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Utilities class for handling calls from JNI code
 */
public class JNIUtilities {
	private static Activity activity;
	
	private JNIUtilities() {}
	
	/**
	 * Must be called before any other method here or before any ad helper call, since they all
	 * dereference the stored activity.
	 */
	public static void setActivity(Activity activity) {		
		JNIUtilities.activity = activity;
	}
	
	public static Activity getActivity() {
		return activity;
	}
	
	/**
	 * The package name is appended unencoded to the query string.
	 */
	public static void viewMarket(String packageName) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("http://market.example/mobile/details?id=" + packageName));
		activity.startActivity(goToMarket);

	}
	
	/**
	 * Returns true only when some activity resolves the settings details intent for this package.
	 */
	public static boolean isPackageInstalled(String packageName){
		boolean isInstalled = false;
		// The settings app resolves its app-details screen only for installed packages
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
		intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
		List<ResolveInfo> listResolveInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
	    if(!listResolveInfo.isEmpty()) {
	    	isInstalled = true;
	    }
	    
	    return isInstalled;
	}
}
