/*
 * Exercises the game activity and the static entry points the native side calls, under
 * Robolectric. The content frame holds a text field, the GL view and the ad banner, and
 * JNIUtilities keeps the running activity from create until destroy. openVideo, the ad helper, the
 * store helpers, backToRoom and endNetWork each act on that activity or on BaseUtil's static
 * services. The harness's printed list is read to see which game calls were made.
 */
package com.dalnedor.sm;

import static com.belritia.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.belritia.BaseUtil;
import com.belritia.InternetService;
import com.belritia.WifiService_Server;
import com.belritia.battle.BattleActivity;
import com.google.ads.AdView;
import com.norderia.ads.AdMobHelper;
import com.norderia.jni.JNIUtilities;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The game activity and the entry points that the native game calls. */
@RunWith(RobolectricTestRunner.class)
public class SealTheMonstersActivityTest {
	/**
	 * Takes the next activity started through the application, or null when none is queued.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void launchShowsTextFieldGlViewAndBannerThroughItsLifecycle() {
		ActivityController<SealTheMonstersActivity> game = Robolectric.buildActivity(SealTheMonstersActivity.class)
				.setup();
		FrameLayout root = game.get().findViewById(android.R.id.content);
		// The child order is fixed: the text field first, the focused GL view second, and the
		// banner third at the bottom left.
		assertTrue(root.getChildAt(0) instanceof EditText);
		assertTrue(root.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
		assertTrue(root.getChildAt(1).hasFocus());
		assertTrue(root.getChildAt(2) instanceof AdView);
		assertEquals(Gravity.LEFT | Gravity.BOTTOM,
				((FrameLayout.LayoutParams) root.getChildAt(2).getLayoutParams()).gravity);
		assertSame(game.get(), JNIUtilities.getActivity());

		// Passes through pause and resume twice before destroy. Destroy clears the activity in
		// JNIUtilities and the helper's adView field.
		game.pause().resume().pause().stop().destroy();
		assertNull(JNIUtilities.getActivity());
		assertNull(ReflectionHelpers.getField(AdMobHelper.getSharedHelper(), "adView"));
	}

	@Test
	public void storyVideoClosesOnTapOrEndAndTellsTheGameOnce() throws Exception {
		// Clearing the static activity field leaves openVideo nothing to start from, so no
		// activity is started.
		ReflectionHelpers.setStaticField(SealTheMonstersActivity.class, "activity", null);
		SealTheMonstersActivity.openVideo();
		assertNull(nextStarted());

		// Building a new game sets that field again, so openVideo now starts the player.
		Robolectric.buildActivity(SealTheMonstersActivity.class).setup();
		SealTheMonstersActivity.openVideo();
		Intent intent = nextStarted();
		assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.story).available() > 0);
		// Runs once with a tap before completion and once without. Either way, completion finishes
		// the player and onVideoEnd() is recorded exactly once, with printed cleared each round.
		for (boolean tap : new boolean[] {true, false}) {
			printed.clear();
			VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
			VideoView view = (VideoView) ((FrameLayout) video.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("android.resource://com.dalnedor.sm/raw/story", shadowOf(view).getVideoURIString());
			assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
			// Back is ignored while the video plays.
			video.onBackPressed();
			assertFalse(video.isFinishing());
			if (tap) {
				// A down and an up at the same point, 50 ms apart.
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
			}
			shadowOf(view).getOnCompletionListener().onCompletion(null);
			assertTrue(video.isFinishing());
			assertEquals(1, printed.stream().filter("onVideoEnd()"::equals).count());
		}
	}

	@Test
	public void adBannerMovesHidesShowsAndGoes() {
		SealTheMonstersActivity game = Robolectric.buildActivity(SealTheMonstersActivity.class).setup().get();
		FrameLayout root = game.findViewById(android.R.id.content);
		View banner = root.getChildAt(2);
		AdMobHelper ads = AdMobHelper.getSharedHelper();

		// Each helper call is checked only after idle().
		ads.updateAdView(AdMobHelper.GRAVITY_TOP_RIGHT);
		idle();
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		ads.stopAd();
		idle();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		ads.loadAd();
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		ads.removeAdView();
		idle();
		// Removal leaves only the text field and the GL view in the frame.
		assertEquals(2, root.getChildCount());
	}

	@Test
	public void storeHelpersLinkThePackageAndCheckItIsInstalled() {
		SealTheMonstersActivity game = Robolectric.buildActivity(SealTheMonstersActivity.class).setup().get();
		// viewMarket opens the web details page for the given package name.
		JNIUtilities.viewMarket("com.example.game");
		assertEquals(Uri.parse("http://market.example/mobile/details?id=com.example.game"), nextStarted().getData());

		// the settings' details screen resolves for any name, installed or not
		ResolveInfo details = new ResolveInfo();
		details.activityInfo = new ActivityInfo();
		details.activityInfo.packageName = "com.android.settings";
		details.activityInfo.name = "com.android.settings.InstalledAppDetails";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
				.setClassName(details.activityInfo.packageName, details.activityInfo.name), details);
		// The package is reported as not installed even though the details intent resolves.
		assertFalse(JNIUtilities.isPackageInstalled("com.example.game"));
		assertFalse(SealTheMonstersActivity.apkIsExistence(game, "com.android.vending"));
		// Without the market app, openDownloadPage opens the web address.
		SealTheMonstersActivity.openDownloadPage("com.example.game");
		assertEquals(Uri.parse("https://market.android.com/details?id=com.example.game"), nextStarted().getData());

		for (String name : new String[] {"com.example.game", "com.android.vending"}) {
			PackageInfo installed = new PackageInfo();
			installed.packageName = name;
			// Installs both the game package and the market app.
			shadowOf(game.getPackageManager()).installPackage(installed);
		}
		assertTrue(JNIUtilities.isPackageInstalled("com.example.game"));
		assertTrue(SealTheMonstersActivity.apkIsExistence(game, "com.android.vending"));
		// With the market app present, the download page is a VIEW intent on the market scheme.
		SealTheMonstersActivity.openDownloadPage("com.example.game");
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.game"), market.getData());
	}

	@Test
	public void gameReturnsToTheRoomAndEndsTheNetwork() {
		BattleActivity menu = openMenu("Ann");
		// Once a menu exists, backToRoom starts BattleActivity.
		SealTheMonstersActivity.backToRoom();
		assertEquals(BattleActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Both services are built with null arguments only so that endNetWork has something to
		// clear.
		BaseUtil.wifiService_server = new WifiService_Server(null);
		BaseUtil.service = new InternetService(null, "Ann");
		SealTheMonstersActivity.endNetWork();
		assertNull(BaseUtil.wifiService_server);
		assertNull(BaseUtil.service);
	}
}
