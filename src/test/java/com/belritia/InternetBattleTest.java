/*
 * Exercises Internet play against a GameServer started on port 10010 for each test. The other
 * players are raw sockets that speak the same length, code and body frames. A Peer logs in when it
 * is constructed and can then create a room, join one by name, or quit. Ann is the app's menu,
 * opened through openHall. The tests cover the room list and its polling, the host and guest sides
 * of a game, a guest taking over as host, refused or mistaken input, missing networks, and a
 * server that breaks or never answers.
 */
package com.belritia;

import static com.belritia.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritia.battle.BattleActivity;
import com.belritia.proto.Ghostsrv.*;
import com.dalnedor.sm.R;
import com.google.protobuf.ByteString;

import gameserver.GameServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Internet play through the stand-in game server; the other player is a socket. */
@RunWith(RobolectricTestRunner.class)
public class InternetBattleTest {
	/**
	 * Replaced at the end of the broken-link test so tearDown still has a server to close.
	 */
	private GameServer server;
	private BattleActivity menu;
	/**
	 * Closed in tearDown.
	 */
	private final List<Socket> peers = new ArrayList<Socket>();

	@Before
	public void startServer() throws Exception {
		server = new GameServer(10010);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		if (BaseUtil.gameHall4Internet != null) {
			BaseUtil.gameHall4Internet.listenFlag = false;
		}
		if (BaseUtil.service != null) {
			BaseUtil.service.stop();
		}
		for (Socket s : peers) {
			s.close();
		}
		server.close();
	}

	/** A player on the other side, speaking InternetService's frames. */
	class Peer {
		final DataInputStream in;
		final DataOutputStream out;
		/**
		 * Set by create or join and used by quit.
		 */
		int roomId;

		Peer(String name) throws Exception {
			Socket s = new Socket("localhost", 10010);
			// A ten-second read timeout makes a missing frame fail the test instead of hanging it.
			s.setSoTimeout(10000);
			peers.add(s);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			// Login is code 1 and is answered with code 2, where empty content means the server
			// accepted the name.
			write(out, 1, GpbLoginReq.newBuilder().setName(utf8(name)).build());
			assertEquals("", GpbLoginResp.parseFrom(read(in, 2)).getContent().toStringUtf8());
		}

		Peer create(String room) throws Exception {
			write(out, 3, GpbCreateRoomReq.newBuilder().setRoomName(utf8(room)).build());
			// Create is code 3, answered with code 4, which carries the new room's id.
			roomId = GpbCreateRoomResp.parseFrom(read(in, 4)).getRoomId();
			return this;
		}

		void join(String room) throws Exception {
			// Lists rooms with codes 9 and 10 and keeps the id of the last room with that name,
			// then joins with code 5 and expects an empty code 6 answer.
			write(out, 9, GpbListRoomReq.getDefaultInstance());
			for (GpbListRoomResp.Room r : GpbListRoomResp.parseFrom(read(in, 10)).getRoomListList()) {
				if (r.getName().toStringUtf8().equals(room)) {
					roomId = r.getRoomId();
				}
			}
			write(out, 5, GpbJoinRoomReq.newBuilder().setRoomId(roomId).build());
			assertEquals("", GpbJoinRoomResp.parseFrom(read(in, 6)).getContent().toStringUtf8());
		}

		void quit() throws Exception {
			// Quit is code 13 with the room id, answered with code 14.
			write(out, 13, GpbQuitRoomReq.newBuilder().setRoomId(roomId).build());
			read(in, 14);
		}
	}

	static ByteString utf8(String s) {
		return ByteString.copyFromUtf8(s);
	}

	/**
	 * The host's name plus the room string, the same name the app gives Ann's room.
	 */
	static String room(String host) {
		return host + RuntimeEnvironment.getApplication().getString(R.string.room);
	}

	String text(int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	void openHall(String player) {
		menu = openMenu(player);
		click(menu, R.id.btnInternet);
		assertEquals(BaseUtil.BATTLE_INTERNET, BaseUtil.battleType);
	}

	@Test
	public void hallListsRoomsPollsAndJoinsByRow() throws Exception {
		Peer bob = new Peer("Bob").create(room("Bob"));
		Peer cid = new Peer("Cid").create(room("Cid"));
		openHall("Ann");
		// Row 0 is the header, so Bob's room is row 1 and Cid's is row 2.
		await("two rooms", () -> rows(menu) == 2);
		ListView list = menu.findViewById(R.id.lstGame);
		assertEquals(bob.roomId, ((GpbListRoomResp.Room) list.getItemAtPosition(1)).getRoomId());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(String.valueOf(cid.roomId), ((TextView) row.findViewById(R.id.lblRoomId)).getText().toString());
		assertEquals(room("Cid"), ((TextView) row.findViewById(R.id.lblRoomHost)).getText().toString());
		// A room that holds only its host shows 1/2.
		assertEquals("1/2", ((TextView) row.findViewById(R.id.lblRoomNum)).getText().toString());

		// Once Bob quits, the next poll no longer lists his room.
		bob.quit();
		await("the next poll", () -> rows(menu) == 1);
		clickRow(menu, 1);
		await("the room", () -> BaseUtil.currPage == 1);
		assertEquals("Cid", text(R.id.lblRoomHost));
		assertEquals("Ann", text(R.id.lblRoomClient));
		assertFalse(shows(menu, R.id.btnGameStart));

		// Cid first gets a code 5 frame for Ann's join, then starts with code 15 and gets code 16;
		// Ann prints 2 for the guest and zero settings.
		read(cid.in, 5);
		write(cid.out, 15, GpbStartGameReq.newBuilder().setRoomId(cid.roomId).build());
		read(cid.in, 16);
		awaitPrinted("onStartGame(2,0,0,0,Cid)");
	}

	@Test
	public void hostSeesTheGuestStartsAndPlays() throws Exception {
		openHall("Ann");
		// The room is created only after login.
		await("login", () -> BaseUtil.service.isLogin());
		click(menu, R.id.btnCreate);
		await("the room", () -> BaseUtil.currPage == 1);
		assertEquals(room("Ann"), text(R.id.lblRoomName));

		Peer bob = new Peer("Bob");
		bob.join(room("Ann"));
		await("Bob", () -> text(R.id.lblRoomClient).equals("Bob"));
		// The room and guest labels must survive recreating the activity.
		menu = battle.recreate().get();
		assertEquals(room("Ann"), text(R.id.lblRoomName));
		assertEquals("Bob", text(R.id.lblRoomClient));

		click(menu, R.id.btnGameStart);
		// The start reaches Bob as code 15.
		read(bob.in, 15);
		awaitPrinted("onStartGame(1,0,0,0,Bob)");
		assertTrue(menu.isFinishing());

		// Internet game data travels in code 11 frames.
		playsBothWays(bob.in, bob.out, 11);
	}

	@Test
	public void guestBecomesHostWhenTheHostQuitsAndLeavesWithBack() throws Exception {
		Peer bob = new Peer("Bob").create(room("Bob"));
		openHall("Ann");
		await("Bob's room", () -> rows(menu) == 1);
		// Rapid join enters the only listed room.
		click(menu, R.id.btnRapidJoin);
		await("the room", () -> BaseUtil.currPage == 1);
		assertEquals("Bob", text(R.id.lblRoomHost));
		read(bob.in, 5);

		bob.quit();
		// When the host quits, Ann becomes SERVER, takes the host label and gets the start button.
		await("Bob to leave", () -> BaseUtil.type == BaseUtil.SERVER);
		assertEquals("Ann", text(R.id.lblRoomHost));
		assertEquals(menu.getString(R.string.none), text(R.id.lblRoomClient));
		assertTrue(shows(menu, R.id.btnGameStart));

		Peer cid = new Peer("Cid");
		// The room keeps Bob's name after Ann takes over, so later guests join it by that name.
		cid.join(room("Bob"));
		await("Cid", () -> text(R.id.lblRoomClient).equals("Cid"));
		cid.quit();
		await("Cid to leave", () -> text(R.id.lblRoomClient).equals(menu.getString(R.string.none)));
		Peer dan = new Peer("Dan");
		dan.join(room("Bob"));
		await("Dan", () -> text(R.id.lblRoomClient).equals("Dan"));
		// Back sends the guest a code 13 frame and returns Ann to the hall page.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		read(dan.in, 13);
		assertEquals(0, BaseUtil.currPage);
	}

	@Test
	public void mistakesDoNoHarm() throws Exception {
		// the server refuses a login without a name
		openHall("");
		// The refusal leaves state STATE_NONE, a failure toast, no login and no rows, and exit
		// then clears the service.
		await("the refusal", () -> BaseUtil.service.getState() == InternetService.STATE_NONE);
		assertEquals(menu.getString(R.string.connectFale), ShadowToast.getTextOfLatestToast());
		assertFalse(BaseUtil.service.isLogin());
		assertEquals(0, rows(menu));
		click(menu, R.id.btnExit);
		assertTrue(menu.isFinishing());
		assertNull(BaseUtil.service);

		openHall("Ann");
		await("login", () -> BaseUtil.service.isLogin());
		// Clicking the header row does nothing.
		clickRow(menu, 0);
		click(menu, R.id.btnCreate);
		await("the room", () -> BaseUtil.currPage == 1);
		click(menu, R.id.btnGameStart);
		// The pause gives background threads time to act; afterwards the menu is still open and
		// the state stays 3 because there is no guest.
		Thread.sleep(300);
		idle();
		assertFalse(menu.isFinishing());
		assertEquals(3, BaseUtil.service.getState());

		menu = openMenu("Ann");
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both WiFi and mobile disconnected, the Internet button shows a dialog and creates
		// no service.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		click(menu, R.id.btnInternet);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(BaseUtil.service);

		// a device without a mobile radio, on WiFi
		menu = openMenu("Ann");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		click(menu, R.id.btnInternet);
		// The hall list shows and login goes ahead.
		assertTrue(shows(menu, R.id.lstGame));
		await("login", () -> BaseUtil.service.isLogin());
	}

	@Test
	public void brokenFrameOrLoginOrNoServerDropsTheLink() throws Exception {
		// With no server listening, the connection is refused and a failure toast shows.
		server.close();
		openHall("Ann");
		await("the refused connection", () -> BaseUtil.service.getState() == InternetService.STATE_NONE);
		assertEquals(menu.getString(R.string.connectFale), ShadowToast.getTextOfLatestToast());
		// A bare socket on the same port plays a misbehaving server, and reuse lets it bind right
		// after the real one closed.
		try (ServerSocket fake = new ServerSocket()) {
			fake.setReuseAddress(true);
			fake.bind(new InetSocketAddress(10010));
			// the login is never answered
			openHall("Ann");
			try (Socket s = fake.accept()) {
				s.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				read(in, 1);
				// Once the test shuts its side, the app closes the socket (read returns -1) and
				// its state falls back to STATE_NONE.
				s.shutdownOutput();
				assertEquals(-1, in.read());
				await("the failed login", () -> BaseUtil.service.getState() == InternetService.STATE_NONE);
			}

			openHall("Ann");
			Socket s = fake.accept();
			peers.add(s);
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			assertEquals("Ann", GpbLoginReq.parseFrom(read(in, 1)).getName().toStringUtf8());
			// This time the login gets an empty response, which brings the state to 3.
			write(out, 2, GpbLoginResp.getDefaultInstance());
			await("login", () -> BaseUtil.service.getState() == 3);
			// A length of 0, shorter than the code byte it has to count, makes the app drop the
			// link.
			out.writeInt(0);
			out.flush();
			await("the link to drop", () -> BaseUtil.service.getState() == 0);
		}
		// A new server object that is not started, so tearDown has one to close.
		server = new GameServer(10010);
	}
}
