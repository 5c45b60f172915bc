/*
 * Stand-in for the Internet game server, which is not part of this project. It speaks the frames
 * of com.belritia.InternetService on TCP (4-byte length counting the code byte, 1 code byte,
 * protobuf body) and keeps players and rooms per connection: login 1 -> 2, list rooms 9 -> 10,
 * create 3 -> 4, join 5 -> 6 (and 5 to the host), quit 13 -> 14 (and 13 to the other player),
 * start 15 -> 16 (and 15 to the guest), game data 11 passed on to the other player.
 *
 * Run: java gameserver.GameServer [port], port 10010 unless given.
 */
package gameserver;

import com.belritia.proto.Ghostsrv.GpbCreateRoomReq;
import com.belritia.proto.Ghostsrv.GpbCreateRoomResp;
import com.belritia.proto.Ghostsrv.GpbJoinRoomReq;
import com.belritia.proto.Ghostsrv.GpbJoinRoomResp;
import com.belritia.proto.Ghostsrv.GpbListRoomResp;
import com.belritia.proto.Ghostsrv.GpbLoginReq;
import com.belritia.proto.Ghostsrv.GpbLoginResp;
import com.belritia.proto.Ghostsrv.GpbQuitRoomReq;
import com.belritia.proto.Ghostsrv.GpbQuitRoomResp;
import com.belritia.proto.Ghostsrv.GpbStartGameReq;
import com.belritia.proto.Ghostsrv.GpbStartGameResp;
import com.google.protobuf.ByteString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer extends Thread {
	private final ServerSocket serverSocket = new ServerSocket();
	private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	private final List<Player> players = new ArrayList<Player>();
	private int nextId = 1;

	public GameServer(int port) throws IOException {
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		setName("GameServer");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10010;
		System.out.println("game server on port " + port);
		new GameServer(port).run();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				Player player;
				synchronized (this) {
					player = new Player(socket);
					players.add(player);
				}
				player.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Stops listening, drops every connection and waits until the port is free again. */
	public void close() throws IOException, InterruptedException {
		serverSocket.close();
		synchronized (this) {
			for (Player player : players) {
				player.socket.close();
			}
		}
		join();
	}

	private static ByteString text(String s) {
		return ByteString.copyFromUtf8(s);
	}

	private static class Room {
		final int id;
		final ByteString name;
		Player host;
		Player guest;

		Room(int id, ByteString name, Player host) {
			this.id = id;
			this.name = name;
			this.host = host;
		}

		int players() {
			return (host != null ? 1 : 0) + (guest != null ? 1 : 0);
		}

		Player other(Player player) {
			return player == host ? guest : host;
		}
	}

	private class Player extends Thread {
		final Socket socket;
		final int id;
		final DataInputStream in;
		final DataOutputStream out;
		ByteString name;
		Room room;

		Player(Socket socket) throws IOException {
			this.socket = socket;
			this.id = nextId++;
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		@Override
		public void run() {
			try {
				while (true) {
					int len = in.readInt();
					if (len < 1) {
						throw new IOException("invalid frame length: " + len);
					}
					int code = in.read();
					byte[] body = new byte[len - 1];
					in.readFully(body);
					synchronized (GameServer.this) {
						handle(code, body);
					}
				}
			} catch (IOException e) {
				synchronized (GameServer.this) {
					leave();
					players.remove(this);
				}
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		void send(int code, byte[] body) {
			synchronized (out) {
				try {
					out.writeInt(body.length + 1);
					out.write(code);
					out.write(body);
					out.flush();
				} catch (IOException e) {
					// the reader of this connection sees it closed and cleans up
				}
			}
		}

		void handle(int code, byte[] body) throws IOException {
			if (code == 1) {
				ByteString n = GpbLoginReq.parseFrom(body).getName();
				String refusal = n.isEmpty() ? "a name is needed" : "";
				if (!n.isEmpty()) {
					name = n;
				}
				send(2, GpbLoginResp.newBuilder().setContent(text(refusal)).build().toByteArray());
				return;
			}
			if (name == null) {
				return;
			}
			switch (code) {
			case 9:
				GpbListRoomResp.Builder list = GpbListRoomResp.newBuilder();
				for (Room r : rooms.values()) {
					list.addRoomList(GpbListRoomResp.Room.newBuilder().setRoomId(r.id).setName(r.name)
							.setAvailable(r.players()));
				}
				send(10, list.build().toByteArray());
				break;
			case 3:
				leave();
				room = new Room(nextId++, GpbCreateRoomReq.parseFrom(body).getRoomName(), this);
				rooms.put(room.id, room);
				send(4, GpbCreateRoomResp.newBuilder().setContent(text("")).setRoomId(room.id).build()
						.toByteArray());
				break;
			case 5:
				GpbJoinRoomReq join = GpbJoinRoomReq.parseFrom(body);
				Room target = rooms.get(join.getRoomId());
				String joinRefusal = target == null ? "no such room"
						: target == room ? "already in this room" : target.guest != null ? "the room is full" : "";
				if (joinRefusal.isEmpty()) {
					leave();
					target.guest = this;
					room = target;
				}
				send(6, GpbJoinRoomResp.newBuilder().setContent(text(joinRefusal)).build().toByteArray());
				if (joinRefusal.isEmpty()) {
					target.host.send(5, join.toBuilder().setUserId(id).setUserName(name).build().toByteArray());
				}
				break;
			case 13:
				int quitId = GpbQuitRoomReq.parseFrom(body).getRoomId();
				boolean inRoom = room != null && room.id == quitId;
				if (inRoom) {
					leave();
				}
				send(14, GpbQuitRoomResp.newBuilder().setContent(text(inRoom ? "" : "not in this room")).build()
						.toByteArray());
				break;
			case 15:
				int startId = GpbStartGameReq.parseFrom(body).getRoomId();
				String startRefusal = room == null || room.id != startId || room.host != this ? "not the host"
						: room.guest == null ? "nobody has joined" : "";
				send(16, GpbStartGameResp.newBuilder().setContent(text(startRefusal)).build().toByteArray());
				if (startRefusal.isEmpty()) {
					room.guest.send(15, GpbStartGameReq.newBuilder().setRoomId(startId).build().toByteArray());
				}
				break;
			case 11:
				Player other = room != null ? room.other(this) : null;
				if (other != null) {
					other.send(11, body);
				}
				break;
			default:
				break;
			}
		}

		/** Takes this player out of its room; the guest of a host who leaves becomes the host. */
		void leave() {
			if (room == null) {
				return;
			}
			Player other = room.other(this);
			room.host = other;
			room.guest = null;
			if (other == null) {
				rooms.remove(room.id);
			} else {
				other.send(13, GpbQuitRoomReq.newBuilder().setRoomId(room.id).build().toByteArray());
			}
			room = null;
		}
	}
}
