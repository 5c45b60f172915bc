/*
 * Defines how an activity places and drives a banner ad, and names gravity values that each
 * combine a vertical and a horizontal Gravity flag. A caller picks a constant and passes it to
 * addAdView or updateAdView as the banner's layout gravity. It then uses loadAd and stopAd to show
 * or hide content, removeAdView to detach the banner, and onDestroy to release it.
 */
package com.norderia.ads;

import android.view.Gravity;

public interface AdHelper {
    /**
     * Each constant ORs one vertical flag with one horizontal flag. For example, TOP_CENTER is TOP
     * | CENTER_HORIZONTAL, which pins the view to the top edge and centres it across.
     */
    public static final int GRAVITY_TOP_LEFT = Gravity.TOP | Gravity.LEFT;
    public static final int GRAVITY_TOP_CENTER = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    public static final int GRAVITY_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;
    public static final int GRAVITY_CENTER_LEFT = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    public static final int GRAVITY_CENTER = Gravity.CENTER;
    public static final int GRAVITY_CENTER_RIGHT = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    public static final int GRAVITY_BOTTOM_LEFT = Gravity.BOTTOM | Gravity.LEFT;
    public static final int GRAVITY_BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    public static final int GRAVITY_BOTTOM_RIGHT = Gravity.BOTTOM | Gravity.RIGHT;
    public static final int GRAVITY_FILL_LEFT = Gravity.FILL_VERTICAL | Gravity.LEFT;
    public static final int GRAVITY_FILL_CENTER = Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL;
    public static final int GRAVITY_FILL_RIGHT = Gravity.FILL_VERTICAL | Gravity.RIGHT;
    public static final int GRAVITY_TOP_FILL = Gravity.TOP | Gravity.FILL_HORIZONTAL;
    public static final int GRAVITY_CENTER_FILL = Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL;
    public static final int GRAVITY_BOTTOM_FILL = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
    public static final int GRAVITY_FILL = Gravity.FILL;

    /**
     * isAdLoaded decides whether a load starts right after the view is added.
     */
    public void addAdView(int gravity, boolean isAdLoaded);
    public void updateAdView(int gravity);
    public void removeAdView();

    public void loadAd();
    public void stopAd();
    public void onDestroy();
}
