/*
 * Implements AdHelper with a single AdMob banner held in one shared instance. Each public action
 * gets the current activity from JNIUtilities and posts its work to that activity's UI thread,
 * because views may only be changed there, so these calls return before the work runs. addAdView
 * creates the banner and attaches it to the content root with the given gravity. updateAdView,
 * loadAd, stopAd and removeAdView all act on that same adView field, so addAdView must run first.
 * The listener callbacks only log events.
 */
package com.norderia.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.norderia.jni.JNIUtilities;

public class AdMobHelper implements AdHelper, AdListener {
    protected static final String TAG = "com.norderia.ads.AdMobHelper";

    /**
     * Created lazily by getSharedHelper. The private constructor keeps this the only instance.
     */
    private static AdMobHelper singleton;

    /**
     * The one banner that every method shares. addAdView sets it, and removeAdView and onDestroy
     * set it back to null.
     */
    private AdView adView;

    public static AdMobHelper getSharedHelper() {
        if (singleton == null)
            singleton = new AdMobHelper();
        return singleton;
    }

    private AdMobHelper() {
    }

    @Override
    public void onDestroy() {
        // The guard lets onDestroy be called when no banner exists or after it was already
        // destroyed.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void addAdView(final int gravity, final boolean isAdLoaded) {
        final Activity activity = JNIUtilities.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // android.R.id.content is the activity's content root, so the gravity in params
                // positions the banner within the whole content area.
                FrameLayout layRoot = (FrameLayout) activity.findViewById(android.R.id.content);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
                // Create an ad.
                adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
                adView.setFocusable(false);
                // Registers this helper so the callbacks below receive this banner's events.
                adView.setAdListener(AdMobHelper.this);
                // Add the adView to the content root
                layRoot.addView(adView, params);
                // Initiate a generic request to load it with an ad
                if (isAdLoaded) {
                    // loadAd posts a separate runnable, so the request starts after this runnable
                    // has finished adding the view.
                    loadAd();
                }
            }
        });
    }

    @Override
    public void updateAdView(final int gravity) {
        final Activity activity = JNIUtilities.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout layRoot = (FrameLayout) activity.findViewById(android.R.id.content);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
                // Only the layout params are replaced, so the banner keeps its current ad while it
                // moves to the new gravity.
                layRoot.updateViewLayout(adView, params);
            }
        });
    }

    @Override
    public void removeAdView() {
        final Activity activity = JNIUtilities.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopAd();
                FrameLayout layRoot = (FrameLayout) activity.findViewById(android.R.id.content);
                layRoot.removeView(adView);
                // Detaching the listener before dropping the reference keeps this helper from
                // getting callbacks for the removed banner.
                adView.setAdListener(null);
                adView = null;
            }
        });
    }

    @Override
    public void loadAd() {
        final Activity activity = JNIUtilities.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest reqAdMob = new AdRequest();
                // Listed devices and the emulator receive test ads instead of live ones.
                reqAdMob.addTestDevice(AdRequest.TEST_EMULATOR);
                reqAdMob.addTestDevice("99AF736630328D573CD952EAC1C07040");
                reqAdMob.addTestDevice("388821A3B9AC97B39543D52C5344B575");
                reqAdMob.addTestDevice("D69569A73062B88ACD400B268F9A63EE");
                /* Start loading the ad in the background. */
                adView.loadAd(reqAdMob);
                // Makes the banner visible again, because stopAd hides it.
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void stopAd() {
        final Activity activity = JNIUtilities.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding the banner and stopping its load go together, so a later loadAd can both
                // reload it and show it.
                adView.setVisibility(View.INVISIBLE);
                adView.stopLoading();
            }
        });
    }

    @Override
    public void onReceiveAd(Ad ad) {
        // The callbacks only log and change no state, on success or on failure alike.
        Log.d(TAG, "onReceiveAd(Ad)");
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
        Log.d(TAG, "onFailedToReceiveAd(Ad, ErrorCode)");
    }

    @Override
    public void onPresentScreen(Ad ad) {
        Log.d(TAG, "onPresentScreen(Ad)");
    }

    @Override
    public void onDismissScreen(Ad ad) {
        Log.d(TAG, "onDismissScreen(Ad)");

    }

    @Override
    public void onLeaveApplication(Ad ad) {
        Log.d(TAG, "onLeaveApplication(Ad)");
    }

}
