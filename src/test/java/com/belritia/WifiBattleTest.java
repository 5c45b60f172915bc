package com.belritia;

import static com.belritia.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;
import com.dalnedor.sm.SealTheMonstersActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** WiFi LAN play: the hall, the host and the client room, game data; the peer is a socket. */
@RunWith(RobolectricTestRunner.class)
public class WifiBattleTest {
	/**
	 * Resolved once per test. The app announces itself with this same address, so announcements
	 * and assertions compare against it.
	 */
	private final String ip = new IpUtil().getLocalIpAddress();
	private BattleActivity menu;
	private ServerSocket host;
	private Socket peer;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * Clears the hall's send and listen flags first so its loops stop, then stops the server and
	 * client services and closes the test's sockets. Each is null-checked because a test may
	 * create only some of them.
	 */
	@After
	public void tearDown() throws Exception {
		if (BaseUtil.gameHall != null) {
			BaseUtil.gameHall.sendFlag = false;
			BaseUtil.gameHall.listenFlag = false;
		}
		if (BaseUtil.wifiService_server != null) {
			BaseUtil.wifiService_server.stop();
		}
		if (BaseUtil.wifiService_client != null) {
			BaseUtil.wifiService_client.stop();
		}
		if (peer != null) {
			peer.close();
		}
		if (host != null) {
			host.close();
		}
		wifiLetGo();
	}

	/** Announces as a room does, until the hall shows what is awaited. */
	void announceUntil(BooleanSupplier done, String... messages) throws Exception {
		// A fifteen-second deadline covers all rounds. Once it passes, the assertion fails the
		// test instead of looping forever.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("hall never showed the announcements", System.currentTimeMillis() < end);
			// Every round resends all the messages, so a datagram sent before the hall listens is
			// not the only one.
			for (String m : messages) {
				announce(m);
			}
			// Sleeps 100 ms, then runs idle() so the hall's list updates are applied before done
			// is checked again.
			Thread.sleep(100);
			idle();
		}
	}

	void accept() throws Exception {
		peer = host.accept();
		// The 10-second read timeout makes a missing request fail the test instead of blocking it.
		peer.setSoTimeout(10000);
		in = new DataInputStream(peer.getInputStream());
		out = new DataOutputStream(peer.getOutputStream());
	}

	String text(int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	/** Opens the WiFi hall as Ann, with a peer host listening on the game port. */
	void openHall() throws Exception {
		menu = openMenu("Ann");
		click(menu, R.id.btnWifi);
		// Clicking WiFi must set the battle type to BATTLE_WIFI before the host socket is opened.
		assertEquals(BaseUtil.BATTLE_WIFI, BaseUtil.battleType);
		host = new ServerSocket(9999);
	}

	/**
	 * Bob's room is announced, Ann joins it by rapid join and sends her name. Back in the hall, the
	 * listener of the first visit may still run beside the new one and list the room twice.
	 */
	void joinBob() throws Exception {
		// Once the room shows, rapid join connects to the address carried in the announcement.
		announceUntil(() -> rows(menu) > 0, "Bob," + ip);
		click(menu, R.id.btnRapidJoin);
		accept();
		// The first thing the app sends on a new connection is request 2 carrying the joining
		// player's name.
		assertEquals(request(2, "Ann"), readRequest(in));
	}

	@Test
	public void hallListsRoomsOnceDropsClosedOnesAndJoinsTheRowsAddress() throws Exception {
		openHall();
		// The room that is announced twice per round still counts once, so two rows means one row
		// per distinct room.
		announceUntil(() -> rows(menu) == 2, "Cid,localhost", "Bob," + ip, "Bob," + ip);
		// The same announcement with "exit" appended removes that room from the hall.
		announceUntil(() -> rows(menu) == 1, "Cid,localhostexit");
		// The remaining room is read at list position 1, the same position clickRow uses next.
		assertEquals("Bob," + ip, ((ListView) menu.findViewById(R.id.lstGame)).getItemAtPosition(1));

		clickRow(menu, 1);
		accept();
		// An accepted socket's local address is the one the client dialed, so this proves the join
		// used the row's address.
		assertEquals(ip, peer.getLocalAddress().getHostAddress());
		assertEquals(request(2, "Ann"), readRequest(in));
		// The room label is the host's name followed by the room string resource.
		assertEquals("Bob" + menu.getString(R.string.room), text(R.id.lblRoomName));
		assertEquals("Ann", text(R.id.lblRoomClient));
	}

	@Test
	public void hallMistakesDoNoHarmAndExitOrWifiOffLeave() throws Exception {
		openHall();
		// With no rooms listed, rapid join and a click on position 0 do nothing: the page stays at
		// 0 and no client service is made.
		click(menu, R.id.btnRapidJoin);
		clickRow(menu, 0);
		assertEquals(0, BaseUtil.currPage);
		assertNull(BaseUtil.wifiService_client);

		click(menu, R.id.btnExit);
		assertTrue(menu.isFinishing());

		// a room whose host no longer listens
		host.close();
		menu = openMenu("Ann");
		click(menu, R.id.btnWifi);
		announceUntil(() -> rows(menu) > 0, "Bob," + ip);
		click(menu, R.id.btnRapidJoin);
		await("the join to fail", () -> BaseUtil.wifiService_client.getState() == WifiService_Client.STATE_NONE);

		menu = openMenu("Ann");
		WifiManager wifi = (WifiManager) menu.getSystemService(Context.WIFI_SERVICE);
		// With WiFi off, choosing WiFi shows a dialog. Button -1 (positive) opens the wireless
		// settings for a result, and button -2 (negative) closes the menu.
		wifi.setWifiEnabled(false);
		click(menu, R.id.btnWifi);
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		idle();
		Intent settings = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
		ShadowAlertDialog.getLatestAlertDialog().getButton(-2).performClick();
		idle();
		assertTrue(menu.isFinishing());
		wifi.setWifiEnabled(true);
	}

	@Test
	public void hostAnnouncesSendsSettingsStartsAndPlays() throws Exception {
		menu = openMenu("Ann");
		click(menu, R.id.btnWifi);
		// Joined before the room is created so the first announcement is caught. The 10-second
		// timeout fails the test if no announcement comes.
		MulticastSocket hall = new MulticastSocket(30000);
		hall.joinGroup(InetAddress.getByName("230.0.0.1"));
		hall.setSoTimeout(10000);
		click(menu, R.id.btnCreate);
		// An announcement is the host's name, a comma and its address.
		assertEquals("Ann," + ip, receive(hall));

		peer = new Socket(ip, 9999);
		peer.setSoTimeout(10000);
		in = new DataInputStream(peer.getInputStream());
		out = new DataOutputStream(peer.getOutputStream());
		// Joins as a client by sending request 2 with its name, the same step the app takes in the
		// other direction.
		write(out, 1, request(2, "Bob"));
		await("Bob to join", () -> text(R.id.lblRoomClient).equals("Bob"));
		Socket cid = new Socket(ip, 9999);
		// Recreating the activity checks that the room labels come back on the new instance.
		menu = battle.recreate().get();
		assertEquals("Ann", text(R.id.lblRoomHost));
		assertEquals("Bob", text(R.id.lblRoomClient));

		// Each settings click sends request 3 as "index,value": btnRight3 gives "1,1", btnLeft3
		// brings it back to "1,0", and btnRight2 gives "2,1".
		click(menu, R.id.btnRight3);
		assertEquals(request(3, "1,1"), readRequest(in));
		click(menu, R.id.btnLeft3);
		assertEquals(request(3, "1,0"), readRequest(in));
		click(menu, R.id.btnRight2);
		assertEquals(request(3, "2,1"), readRequest(in));

		click(menu, R.id.btnGameStart);
		assertEquals(request(5, ""), readRequest(in));
		// After start, the server's state is 5 and the game activity is launched.
		assertEquals(5, BaseUtil.wifiService_server.getState());
		assertEquals(SealTheMonstersActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(printed.contains("onStartGame(1,0,0,1,Bob)"));

		// another connection that drops leaves Bob's game as it is
		cid.close();
		// Gives the server 300 ms to notice the dropped socket before play is checked.
		Thread.sleep(300);
		playsBothWays(in, out, 1);

		// Back sends request 4 to the client, returns to the hall and drops the server service.
		click(menu, R.id.btnBack);
		assertEquals(request(4, ""), readRequest(in));
		assertEquals(0, BaseUtil.currPage);
		assertNull(BaseUtil.wifiService_server);
		String last;
		// Loops because ordinary announcements may still be queued ahead of the exit one. receive
		// throws after 10 s if the exit announcement never comes.
		do {
			last = receive(hall);
		} while (!last.endsWith("exit"));
		assertEquals("Ann," + ip + "exit", last);
		hall.close();
	}

	static String receive(MulticastSocket hall) throws Exception {
		// Reads one datagram into a 100-byte buffer and decodes only getLength bytes with the
		// default charset. A longer datagram is cut at 100 bytes.
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		hall.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	@Test
	public void hostCannotStartAloneOrAfterTheClientQuitOrOnABusyPort() throws Exception {
		menu = openMenu("Ann");
		click(menu, R.id.btnWifi);
		// Holding port 9999 makes room creation fail with the connectFale toast. The try block
		// releases the port before the next create.
		try (ServerSocket busy = new ServerSocket(9999)) {
			click(menu, R.id.btnCreate);
			await("the notice", () -> menu.getString(R.string.connectFale).equals(ShadowToast.getTextOfLatestToast()));
			click(menu, R.id.btnBack);
			assertEquals(0, BaseUtil.currPage);
		}
		click(menu, R.id.btnCreate);
		// With no client in the room, start must not bring the server to state 5.
		click(menu, R.id.btnGameStart);
		assertNotEquals(5, BaseUtil.wifiService_server.getState());

		peer = new Socket(ip, 9999);
		// Only an output stream is made because this test never reads the host's requests.
		out = new DataOutputStream(peer.getOutputStream());
		write(out, 1, request(2, "Bob"));
		await("Bob to join", () -> text(R.id.lblRoomClient).equals("Bob"));
		// Request 4 from the client resets the client label to the none string, after which start
		// is refused again.
		write(out, 1, request(4, ""));
		await("Bob to leave", () -> text(R.id.lblRoomClient).equals(menu.getString(R.string.none)));
		click(menu, R.id.btnGameStart);
		assertNotEquals(5, BaseUtil.wifiService_server.getState());
		assertFalse(printed.stream().anyMatch(l -> l.startsWith("onStartGame")));

		// The back key in the room returns to the hall and drops the server service, as the back
		// button does.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, BaseUtil.currPage);
		assertNull(BaseUtil.wifiService_server);
	}

	@Test
	public void clientFollowsTheHostsSettingsStartsAndPlays() throws Exception {
		openHall();
		joinBob();
		// Recreated while joined, the labels show the peer as host and the local player as client.
		menu = battle.recreate().get();
		assertEquals("Bob", text(R.id.lblRoomHost));
		assertEquals("Ann", text(R.id.lblRoomClient));
		ImageView mode = menu.findViewById(R.id.lblHelp);
		ImageView touch = menu.findViewById(R.id.lblTouch);
		Drawable modeBefore = mode.getDrawable();
		Drawable touchBefore = touch.getDrawable();

		// Three settings arrive from the host, and each one changes what the room shows.
		write(out, 1, request(3, "0,1"));
		write(out, 1, request(3, "1,3"));
		write(out, 1, request(3, "2,2"));
		// Waits for the touch image to change, then checks that the mode image was replaced and a
		// background was set.
		await("the settings", () -> touch.getDrawable() != touchBefore);
		assertNotSame(modeBefore, mode.getDrawable());
		assertNotNull(menu.findViewById(R.id.relBG).getBackground());

		// Request 5 from the host starts the game on the client side and closes the menu.
		write(out, 1, request(5, ""));
		awaitPrinted("onStartGame(2,1,3,2,Bob)");
		assertTrue(menu.isFinishing());

		playsBothWays(in, out, 1);
	}

	@Test
	public void clientLeavesWithBackAndReturnsWhenTheHostQuits() throws Exception {
		openHall();
		joinBob();
		// The back key in the room sends request 4 to the host and returns to the hall.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(request(4, ""), readRequest(in));
		assertEquals(0, BaseUtil.currPage);
		// Closed before the next join, which accepts a fresh connection on the same host socket.
		peer.close();

		joinBob();
		// Request 4 from the host sends the client back to the hall, clears its service and shows
		// the room list.
		write(out, 1, request(4, ""));
		await("the hall", () -> BaseUtil.currPage == 0);
		assertNull(BaseUtil.wifiService_client);
		assertTrue(shows(menu, R.id.lstGame));
	}
}
