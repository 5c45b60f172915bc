/*
 * Drives two-player Bluetooth play on Robolectric's shadow radio. Ann is the device under test;
 * Bob is a bonded device whose side the test plays through the shadow socket's streams. Helpers
 * open the hall and make Ann either host (Bob arrives on the listening socket) or guest (Ann picks
 * Bob's row), then point in and out at that socket. The tests check the device list, room messages
 * both ways, game start, game data, quitting, and the flow with the radio off. openMenu resets the
 * shared statics, and tearDown stops any service left running.
 */
package com.belritia;

import static com.belritia.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;
import com.dalnedor.sm.SealTheMonstersActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth play on Robolectric's radio; the peer is the far end of a shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBattleTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Bob is paired, so he is listed before any scan.
	 */
	private final BluetoothDevice bob = device("Bob", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
	private BattleActivity menu;
	private DataInputStream in;
	private DataOutputStream out;

	@Before
	public void radio() {
		// Each test starts with the radio on, the local name Ann and Bob as the only bonded
		// device.
		shadowOf(adapter).setEnabled(true);
		adapter.setName("Ann");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(bob)));
	}

	@After
	public void tearDown() throws Exception {
		// Closing the peer's output and then stopping the service ends the service's threads
		// between tests.
		if (out != null) {
			out.close();
		}
		if (BaseUtil.bluetoothService != null) {
			BaseUtil.bluetoothService.stop();
		}
	}

	static BluetoothDevice device(String name, String address, int bond) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bond);
		return device;
	}

	/**
	 * Opening the Bluetooth hall must set the battle type before any other step.
	 */
	void openHall() {
		menu = openMenu("Ann");
		click(menu, R.id.btnBluetooth);
		assertEquals(BaseUtil.BATTLE_BLUETOOTH, BaseUtil.battleType);
	}

	/**
	 * in reads what the service wrote to the socket, and out feeds what the service will read.
	 */
	void peerOn(BluetoothSocket socket) {
		in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
	}

	/** Ann hosts a room and Bob connects to it. */
	void hostWithBob() {
		openHall();
		click(menu, R.id.btnCreate);
		// The listening socket is private, so it is reached by reflection through the accept
		// thread; deviceConnected makes accept return a socket from Bob.
		Object accept = ReflectionHelpers.getField(BaseUtil.bluetoothService, "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		peerOn(shadowOf(server).deviceConnected(bob));
		// The guest label changes once the device-name message reaches the UI.
		await("Bob", () -> text(R.id.lblRoomClient).equals("Bob"));
	}

	/** Ann picks Bob from the list and joins his room. */
	void joinBob() throws Exception {
		openHall();
		// Row 0 is the header, so row 1 is Bob.
		clickRow(menu, 1);
		// The test takes Bob's socket on the shared UUID as the peer's end.
		peerOn(bob.createRfcommSocketToServiceRecord(BluetoothService.MY_UUID));
		await("the guest room", () -> BaseUtil.currPage == 1);
		assertEquals("Connected to Bob", ShadowToast.getTextOfLatestToast());
	}

	String text(int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	@Test
	public void hallListsPairedDevicesAndAddsEachFoundDeviceOncePerHall() {
		openHall();
		// Before scanning, only Bob, from the bonded list, is shown, and his row is marked as
		// paired.
		assertEquals(1, rows(menu));
		ListView list = menu.findViewById(R.id.lstGame);
		TextView bonded = list.getAdapter().getView(1, null, list).findViewById(R.id.lblIsBonded);
		assertEquals(menu.getString(R.string.paired), bonded.getText().toString());
		assertTrue(shows(menu, R.id.btnScan));

		click(menu, R.id.btnScan);
		assertTrue(adapter.isDiscovering());
		BluetoothDevice cid = device("Cid", "00:11:22:33:44:66", BluetoothDevice.BOND_NONE);
		// Cid found twice plus Bob found once add a single row, because devices already listed are
		// skipped.
		for (BluetoothDevice found : new BluetoothDevice[] {cid, cid, bob}) {
			menu.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			idle();
		}
		assertEquals(2, rows(menu));
		TextView address = list.getAdapter().getView(2, null, list).findViewById(R.id.lblAddress);
		assertEquals("00:11:22:33:44:66", address.getText().toString());

		click(menu, R.id.btnExit);
		assertTrue(menu.isFinishing());

		// a new hall lists a device found before once it is found again
		openHall();
		// The new hall starts from the bonded list alone.
		assertEquals(1, rows(menu));
		click(menu, R.id.btnScan);
		menu.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, cid));
		idle();
		assertEquals(2, rows(menu));
	}

	@Test
	public void hostMakesVisibleSendsSettingsStartsPlaysAndQuits() throws Exception {
		hostWithBob();
		// The room name is the host's name followed by the room string.
		assertEquals("Ann" + menu.getString(R.string.room), text(R.id.lblRoomName));
		click(menu, R.id.btnMakeVisible);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(menu).getNextStartedActivity().getAction());

		// Each setting button sends code 3 with "type,index": button 3 sends "1,1" and button 2
		// sends "2,1".
		click(menu, R.id.btnRight3);
		assertEquals(request(3, "1,1"), readRequest(in));
		click(menu, R.id.btnRight2);
		assertEquals(request(3, "2,1"), readRequest(in));

		// Start sends code 5, sets state 5 and launches the game; onStartGame(1,0,1,1,Bob) carries
		// 1 for the host and the settings just sent.
		click(menu, R.id.btnGameStart);
		assertEquals(request(5, ""), readRequest(in));
		assertEquals(5, BaseUtil.bluetoothService.getState());
		assertEquals(SealTheMonstersActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(printed.contains("onStartGame(1,0,1,1,Bob)"));

		// Game data uses frame code 1, the same code as room messages.
		playsBothWays(in, out, 1);

		// Back sends quit code 4, returns to the hall page and leaves the service in state 0.
		click(menu, R.id.btnBack);
		assertEquals(request(4, ""), readRequest(in));
		assertEquals(0, BaseUtil.currPage);
		assertEquals(0, BaseUtil.bluetoothService.getState());
	}

	@Test
	public void hostCannotStartAfterThePeerQuits() throws Exception {
		hostWithBob();
		// After Bob's quit clears the guest label, start must neither reach state 5 nor launch the
		// game.
		write(out, 1, request(4, ""));
		await("Bob to leave", () -> text(R.id.lblRoomClient).equals(menu.getString(R.string.none)));
		click(menu, R.id.btnGameStart);
		assertNotEquals(5, BaseUtil.bluetoothService.getState());
		assertFalse(printed.stream().anyMatch(l -> l.startsWith("onStartGame")));

		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, BaseUtil.currPage);
		assertEquals(1, rows(menu));
	}

	@Test
	public void guestFollowsTheHostStartsAndPlays() throws Exception {
		joinBob();
		// The room labels must survive recreating the activity.
		menu = battle.recreate().get();
		assertEquals("Bob", text(R.id.lblRoomHost));
		assertEquals("Ann", text(R.id.lblRoomClient));
		assertFalse(shows(menu, R.id.btnGameStart));

		// Settings "0,1", "1,3" and "2,2" followed by start give onStartGame(2,1,3,2,Bob): 2 for
		// the guest, then values 1, 3 and 2.
		write(out, 1, request(3, "0,1"));
		write(out, 1, request(3, "1,3"));
		write(out, 1, request(3, "2,2"));
		write(out, 1, request(5, ""));
		awaitPrinted("onStartGame(2,1,3,2,Bob)");
		assertTrue(menu.isFinishing());

		playsBothWays(in, out, 1);
	}

	@Test
	public void guestReturnsToTheHallWhenTheHostQuits() throws Exception {
		joinBob();
		write(out, 1, request(4, ""));
		// A quit from the host sends the guest back to the hall page, which lists Bob.
		await("the hall", () -> BaseUtil.currPage == 0);
		assertEquals(1, rows(menu));
	}

	@Test
	public void bluetoothOffAsksToEnableAndBackUnregistersOnce() {
		// With the radio off the hall asks to enable it with REQUEST_ENABLE_BT, and RESULT_OK then
		// lists the bonded device.
		shadowOf(adapter).setEnabled(false);
		openHall();
		assertEquals(BattleActivity.REQUEST_ENABLE_BT, shadowOf(menu).getNextStartedActivityForResult().requestCode);
		shadowOf(adapter).setEnabled(true);
		menu.onActivityResult(BattleActivity.REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
		assertEquals(1, rows(menu));

		// Back closes the hall and leaves no ACTION_FOUND receiver registered.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		assertFalse(shadowOf(menu.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		battle.destroy();

		shadowOf(adapter).setEnabled(false);
		openHall();
		// RESULT_CANCELED registers no receiver and creates no service, and the dialog's positive
		// button closes the menu.
		menu.onActivityResult(BattleActivity.REQUEST_ENABLE_BT, Activity.RESULT_CANCELED, null);
		assertFalse(shadowOf(menu.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		assertNull(BaseUtil.bluetoothService);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
		battle.destroy();

		// a later hall with Bluetooth on still lists what it finds
		shadowOf(adapter).setEnabled(true);
		// A later hall with the radio on still adds the devices it finds.
		openHall();
		click(menu, R.id.btnScan);
		menu.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				device("Cid", "00:11:22:33:44:66", BluetoothDevice.BOND_NONE)));
		idle();
		assertEquals(2, rows(menu));
	}
}
