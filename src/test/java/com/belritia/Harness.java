package com.belritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belritia.battle.BattleActivity;
import com.belritia.proto.BattlePB;
import com.belritia.proto.Ghostsrv;
import com.dalnedor.sm.SealTheMonstersActivity;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the tests: the two-player menu opened the way the game opens it, waiting on the main
 * looper for background threads, the frames of the links, and the lines the native stand-in
 * prints.
 */
public class Harness {
	/** Lines printed to System.out, among them the native stand-in's calls. */
	public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	static {
		// Only println(String) is recorded; other print forms still reach the console but are not
		// seen by awaitPrinted.
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				printed.add(line);
				super.println(line);
			}
		});
	}

	/** Clears what earlier tests left in the shared statics. */
	public static void reset() {
		BaseUtil.battleType = 0;
		BaseUtil.type = 0;
		BaseUtil.currPage = 0;
		BaseUtil.service = null;
		BaseUtil.wifiService_server = null;
		BaseUtil.wifiService_client = null;
		BaseUtil.bluetoothService = null;
		BaseUtil.gameHall = null;
		BaseUtil.gameHall4Internet = null;
		BaseUtil.gameHall4Bluetooth = null;
		BattleActivity.hostName = null;
		BattleActivity.clientName = null;
		printed.clear();
	}

	/** The lifecycle of the menu that openMenu opened last. */
	public static ActivityController<BattleActivity> battle;

	/** Launches the game, names the player and opens the menu through startNetwork. */
	public static BattleActivity openMenu(String player) {
		reset();
		Robolectric.buildActivity(SealTheMonstersActivity.class).setup();
		SealTheMonstersActivity.setUserName(player);
		SealTheMonstersActivity.startNetwork();
		// The menu is opened with the intent the game started, so it gets the same extras.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		battle = Robolectric.buildActivity(BattleActivity.class, intent).setup();
		return battle.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 20 ms for up to 15 s, idling the main looper each time so handler messages from
	 * background threads are delivered.
	 */
	public static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void awaitPrinted(String line) {
		await(line, () -> printed.contains(line));
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Clicks list row n; row 0 is the header. */
	public static void clickRow(Activity activity, int row) {
		ListView list = activity.findViewById(com.dalnedor.sm.R.id.lstGame);
		list.performItemClick(null, row, row);
		idle();
	}

	public static int rows(Activity activity) {
		ListView list = activity.findViewById(com.dalnedor.sm.R.id.lstGame);
		// The header row is not counted; -1 means the screen has no list.
		return list == null ? -1 : list.getCount() - 1;
	}

	public static boolean shows(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/** A room message of the WiFi and Bluetooth links. */
	public static BattlePB.Request request(int code, String content) {
		return BattlePB.Request.newBuilder().setCode(code).setContent(ByteString.copyFromUtf8(content)).build();
	}

	/** Game data as the services send it. */
	public static Ghostsrv.GpbGamingReq gaming(int type, int size) {
		return Ghostsrv.GpbGamingReq.newBuilder().setCode(0)
				.addItem(Ghostsrv.GpbGamingReq.Item.newBuilder().setType(type).setSize(size).setQuantity(0)).build();
	}

	public static BattlePB.Request readRequest(DataInputStream in) throws IOException {
		return BattlePB.Request.parseFrom(read(in, 1));
	}

	/** Writes one frame: length counting the code byte, the code byte, the body. */
	public static void write(DataOutputStream out, int code, MessageLite body) throws IOException {
		// The length counts the code byte, e.g. a 5-byte body is sent with length 6.
		out.writeInt(body.getSerializedSize() + 1);
		out.write(code);
		body.writeTo(out);
		out.flush();
	}

	/** Game data goes both ways in frames of this code: the game's "3,2" out, the peer's "4,1" in. */
	public static void playsBothWays(DataInputStream in, DataOutputStream out, int code) throws IOException {
		// The game's "3,2" has to leave as one item of type 3 and size 2.
		SealTheMonstersActivity.sendMessage("3,2");
		assertEquals(gaming(3, 2), Ghostsrv.GpbGamingReq.parseFrom(read(in, code)));
		write(out, code, gaming(4, 1));
		awaitPrinted("onReceiveGameData(4,1)");
	}

	/** Sends a datagram to the WiFi halls' group. */
	public static void announce(String message) throws Exception {
		try (MulticastSocket socket = new MulticastSocket()) {
			byte[] data = message.getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("230.0.0.1"), 30000));
		}
	}

	/** Wakes the WiFi hall listeners left waiting and waits until the game port is free again. */
	public static void wifiLetGo() throws Exception {
		// a hall listener that still waits for a datagram ends on the next one
		announce("x,xexit");
		// the game port is free once the server's accept thread has let go of it
		for (int i = 0; i < 50; i++) {
			try (ServerSocket probe = new ServerSocket(9999)) {
				break;
			} catch (BindException e) {
				Thread.sleep(100);
			}
		}
	}

	/** Reads one frame and returns its body; the code is checked. */
	public static byte[] read(DataInputStream in, int code) throws IOException {
		// The whole frame is consumed before the code is checked; a length below 1 throws.
		byte[] body = new byte[in.readInt() - 1];
		int got = in.read();
		in.readFully(body);
		if (got != code) {
			fail("frame code " + got + ", expected " + code);
		}
		return body;
	}
}
