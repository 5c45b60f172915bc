/*
 * Checks the battle menu outside a live game. It covers screen scaling and the vertical order of
 * the three mode buttons, both in the activity and in the chooser dialog. It checks that a room in
 * each mode survives activity recreation and leads back to its hall, that the title image follows
 * the locale, and how onActivityResult reacts to each network state when the WiFi settings return.
 * Network states are set through Robolectric's connectivity shadow. tearDown stops the internet
 * hall listener and the service that some paths start.
 */
package com.belritia.battle;

import static com.belritia.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.belritia.BaseUtil;
import com.dalnedor.sm.R;
import com.dalnedor.sm.SealTheMonstersActivity;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The two-player menu, its dialog form, the locale and the results of the WiFi settings. */
@RunWith(RobolectricTestRunner.class)
public class BattleActivityTest {
	private BattleActivity menu;

	@After
	public void tearDown() {
		// Clearing the listen flag ends the internet hall's loop. Both objects are null-checked
		// for tests that never reach internet mode.
		if (BaseUtil.gameHall4Internet != null) {
			BaseUtil.gameHall4Internet.listenFlag = false;
		}
		if (BaseUtil.service != null) {
			BaseUtil.service.stop();
		}
	}

	void network(NetworkInfo.State wifi, NetworkInfo.State mobile) {
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The WiFi entry is always set, marked available, with the given state.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		// no mobile state: a device without a mobile radio
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile == null ? null
				: ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
	}

	void wifiEnabled(boolean on) {
		((WifiManager) menu.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	@Test
	public void menuOpensScaledWithItsButtonsAndAsADialog() {
		menu = openMenu("Ann");
		// Scales are the screen size divided by a 480 by 320 base; for example, an 800-pixel width
		// gives 800 / 480 = 1.6667.
		assertEquals(BaseUtil.width / 480f, BaseUtil.widthScale, 1e-6);
		assertEquals(BaseUtil.height / 320f, BaseUtil.heightScale, 1e-6);
		stacked(menu.findViewById(android.R.id.content));
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());

		// Called from the game side, mutilplay starts BattleActivity through the application
		// context.
		SealTheMonstersActivity.mutilplay();
		assertEquals(BattleActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());

		menu = openMenu("Ann");
		menu.chooseBattleType();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View buttons = shadowOf(dialog).getView();
		// Lets the dialog lay out before the button positions are compared.
		idle();
		stacked(buttons);
		buttons.findViewById(R.id.btnInternet).performClick();
		// The internet choice is applied only after the main looper runs: the type is still 0
		// right after the click, becomes BATTLE_INTERNET after idle(), and the dialog is closed.
		assertEquals(0, BaseUtil.battleType);
		idle();
		assertEquals(BaseUtil.BATTLE_INTERNET, BaseUtil.battleType);
		assertFalse(dialog.isShowing());

		menu.chooseBattleType();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnBluetooth).performClick();
		// The Bluetooth choice applies at once, with no idle() in between.
		assertEquals(BaseUtil.BATTLE_BLUETOOTH, BaseUtil.battleType);
	}

	/** The three buttons show one under the other, none of them flat. */
	static void stacked(View root) {
		View wifi = root.findViewById(R.id.btnWifi);
		View internet = root.findViewById(R.id.btnInternet);
		View bluetooth = root.findViewById(R.id.btnBluetooth);
		for (View button : new View[] {wifi, internet, bluetooth}) {
			// Each button must be visible and have a height above zero.
			assertTrue(button.isShown() && button.getHeight() > 0);
		}
		// Each bottom sits at or above the next button's top, so WiFi, internet and Bluetooth
		// stack in that order without overlapping.
		assertTrue(wifi.getBottom() <= internet.getTop() && internet.getBottom() <= bluetooth.getTop());
	}

	@Test
	public void roomRestoredAfterRecreationLeavesToItsHallOnTheNewScreen() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A local GameServer on port 10010 gives internet mode something to log in to.
		GameServer server = new GameServer(10010);
		server.start();
		try {
			for (int mode : new int[] {R.id.btnWifi, R.id.btnInternet, R.id.btnBluetooth}) {
				menu = openMenu("Ann");
				click(menu, mode);
				// WiFi and Bluetooth start no service, so the null check passes at once. Internet
				// mode waits for its login.
				await("the login", () -> BaseUtil.service == null || BaseUtil.service.isLogin());
				click(menu, R.id.btnCreate);
				await("the room", () -> BaseUtil.currPage == 1);
				// After recreation, back must still reach the hall on the new instance: the page
				// is 0 and the list is shown.
				menu = battle.recreate().get();
				click(menu, R.id.btnBack);
				assertEquals(0, BaseUtil.currPage);
				assertTrue(shows(menu, R.id.lstGame));
				menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertTrue(menu.isFinishing());
			}
			// After all three modes are left, no receiver for Bluetooth ACTION_FOUND may remain
			// registered.
			assertFalse(shadowOf(menu.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		} finally {
			// Runs even if a step fails, so the port and the WiFi state are released.
			server.close();
			wifiLetGo();
		}
	}

	/** Whether the hall's title shows this image. */
	boolean title(int drawable) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) menu.findViewById(R.id.lblWifi)).getDrawable()).getBitmap();
		// Only pixel (1,1) is compared with the decoded resource, so two images that share that
		// pixel cannot be told apart.
		return bitmap.getPixel(1, 1) == BitmapFactory.decodeResource(menu.getResources(), drawable).getPixel(1, 1);
	}

	@Test
	public void localePicksChineseOrEnglishLabels() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Qualifiers are set before openMenu because the language is asserted right after the menu
		// opens.
		RuntimeEnvironment.setQualifiers("zh-land");
		menu = openMenu("Ann");
		assertEquals(BattleActivity.LANGUAGE_ZH, BattleActivity.language);
		click(menu, R.id.btnBluetooth);
		assertTrue(title(R.drawable.bluetooth));
		assertFalse(title(R.drawable.en_bluetooth_title));

		RuntimeEnvironment.setQualifiers("en-land");
		menu = openMenu("Ann");
		assertEquals(BattleActivity.LANGUAGE_EN, BattleActivity.language);
		click(menu, R.id.btnBluetooth);
		assertTrue(title(R.drawable.en_bluetooth_title));
	}

	@Test
	public void wifiSettingsResultWaitsForWifiOrCancelRestartsTheHallOrLeaves() {
		menu = openMenu("Ann");
		network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		// With both networks down, the result shows a spinner. It closes by itself once WiFi
		// reports connected, and a toast follows.
		menu.onActivityResult(BattleActivity.REQUEST_ENABLE_WIFI, 0, null);
		AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(spinner.isShowing());
		network(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED);
		await("WiFi to connect", () -> !spinner.isShowing());
		assertEquals("wifi已连接", ShadowToast.getTextOfLatestToast());

		// With no mobile entry the menu still waits, and back dismisses the waiting dialog.
		network(NetworkInfo.State.DISCONNECTED, null);
		menu.onActivityResult(BattleActivity.REQUEST_ENABLE_WIFI, 0, null);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		waiting.onBackPressed();
		assertFalse(waiting.isShowing());

		// With WiFi off and no network, the internet click creates no service. Once mobile
		// connects, the result starts the service and shows the hall.
		wifiEnabled(false);
		network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		click(menu, R.id.btnInternet);
		assertNull(BaseUtil.service);
		network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
		menu.onActivityResult(BattleActivity.REQUEST_ENABLE_WIFI, 0, null);
		assertNotNull(BaseUtil.service);
		assertTrue(shows(menu, R.id.lstGame));

		// With no network at all, the positive button of the dialog closes the menu and clears
		// both the service and the internet hall.
		network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		menu.onActivityResult(BattleActivity.REQUEST_ENABLE_WIFI, 0, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
		assertNull(BaseUtil.service);
		assertNull(BaseUtil.gameHall4Internet);
	}
}
