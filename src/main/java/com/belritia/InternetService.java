/*
 * Runs the client side of a TCP link to a game server. connect() starts a ConnectThread that opens
 * the socket and hands it to connected(), whose ConnectedThread logs in with the stored name and
 * then loops reading frames. Every frame, in both directions, is a 4-byte length, one message-code
 * byte and a protobuf body, and the length counts the code byte plus the body. Incoming frames go
 * to the receive* methods, which report to the UI by posting messages on the Handler. Outgoing
 * requests go through the public *Req methods, sendChatData and sendGameData, which forward to the
 * current ConnectedThread. The state field decides which incoming codes are handled and whether
 * chat may be sent.
 */
package com.belritia;

import android.os.Handler;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belritia.battle.BattleActivity;
import com.belritia.proto.BattlePB;
import com.belritia.proto.BattlePB.Request;
import com.belritia.proto.Ghostsrv.GpbCreateRoomReq;
import com.belritia.proto.Ghostsrv.GpbCreateRoomResp;
import com.belritia.proto.Ghostsrv.GpbGamingReq;
import com.belritia.proto.Ghostsrv.GpbJoinRoomReq;
import com.belritia.proto.Ghostsrv.GpbJoinRoomResp;
import com.belritia.proto.Ghostsrv.GpbListRoomReq;
import com.belritia.proto.Ghostsrv.GpbListRoomResp;
import com.belritia.proto.Ghostsrv.GpbLoginReq;
import com.belritia.proto.Ghostsrv.GpbLoginResp;
import com.belritia.proto.Ghostsrv.GpbQuitRoomReq;
import com.belritia.proto.Ghostsrv.GpbQuitRoomResp;
import com.belritia.proto.Ghostsrv.GpbStartGameReq;
import com.belritia.proto.Ghostsrv.GpbStartGameResp;
import com.dalnedor.sm.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class InternetService {
    // Debugging
    private static final String TAG = "InternetService";

    // 自已的名字
    private String name;
    // 服务器端口
    private final int port = 10010;
    // 服务器名, set by the system property com.belritia.server
    private final String ip = System.getProperty("com.belritia.server", "server.example");
    // Member fields
    private Handler mHandler;
    /**
     * Started by connect() and cancelled or replaced by connect() and stop().
     */
    private ConnectThread mConnectThread;
    /**
     * Created by connected() once the socket is open; the public request methods do nothing while
     * it is null.
     */
    private ConnectedThread mConnectedThread;
    /**
     * Holds one of the STATE_ constants; it is read and written inside synchronized methods or
     * blocks, so the reader thread and UI calls see the same value.
     */
    private int mState;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    /**
     * Set only by ConnectedThread.run after the server accepts the login; in this state the
     * receive loop handles the lobby and room codes, and sendChatData is allowed.
     */
    public static final int STATE_CONNECTED = 3;  // logged in to the server
    /**
     * In this state the receive loop handles only code 11 frames, passing them to
     * receiveGamingReq.
     */
    public static final int STATE_CONNECTED_GAME = 5; // connected and playing a game

    /**
     * Set when joinRoomReq is sent and when the server confirms a created room; stop() sends a
     * quit for this id, which is 0 if neither has happened.
     */
    private int currRoomid;

    /**
     * Written by the ConnectedThread after the login reply and read by isLogin(); the receive loop
     * runs only while it is true.
     */
    private boolean isLogin = false;

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Constructor. Prepares a new session.
     * param handler  A Handler to send messages back to the UI Activity
     * param name     The name used to log in
     */
    public InternetService(Handler handler, String name) {
        // setmHandler can swap the handler later, so each post uses whatever handler is current
        // when a frame arrives.
        mHandler = handler;
        this.name = name;
        // One builder is kept for chat requests and reused by every sendChatData call.
        reqB = BattlePB.Request.newBuilder();
    }

    /**
     * Set the current state of the chat connection
     * param state  An integer defining the current connection state
     */
    public synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " ->" + state);
        mState = state;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Start connecting to the server.
     */
    public synchronized void connect() {
        Log.d(TAG, "开始连接服务器");

        // Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to connect with the server
        mConnectThread = new ConnectThread(ip);
        mConnectThread.start();
        // The connect itself runs on the new thread, so this returns at once with the state
        // CONNECTING.
        setState(STATE_CONNECTING);
    }

    /**
     * Start the ConnectedThread to begin managing the server connection.
     * param socket  The socket on which the connection was made
     */
    public synchronized void connected(Socket socket) {
        // Called from ConnectThread.run on that thread once the socket is open; the state stays
        // CONNECTING until the login reply arrives in the new thread.
        Log.d(TAG, "connected");

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        // Starting the thread makes the login request the first frame sent on the socket.
        mConnectedThread.start();

    }

    /**
     * Indicate that the connection attempt or the login failed, and tell the UI.
     */
    private void connectionFailed() {
        // Used both for socket errors and for a refused login; the toast text comes from the
        // string resources held by BattleActivity.res.
        setState(STATE_NONE);
        BaseUtil.sendToast(mHandler, BattleActivity.res.getString(R.string.connectFale));
    }

    /**
     * Indicate that the connection was lost.
     */
    private void connectionLost() {
        // Unlike connectionFailed, a lost link only resets the state and posts nothing to the UI.
        setState(STATE_NONE);
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");

        if (mConnectedThread != null) {
            // The quit frame for currRoomid is written before the socket closes, so the server is
            // told the player left; a write error is only printed.
            mConnectedThread.quitRoomReq(currRoomid);
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Each forwarder below does nothing until connected() has created a ConnectedThread, and the
     * write itself runs on the calling thread, not on the reader thread.
     */
    public void listRoomReq() {
        if (mConnectedThread != null) {
            mConnectedThread.listRoomReq();
        }
    }

    public void createRoomReq(String name) {
        if (mConnectedThread != null) {
            mConnectedThread.createRoomReq(name);
        }
    }

    public void joinRoomReq(int roomid, String name) {
        if (mConnectedThread != null) {
            mConnectedThread.joinRoomReq(roomid, name);
        }
    }

    public void quitRoomReq(int roomid) {
        if (mConnectedThread != null) {
            mConnectedThread.quitRoomReq(roomid);
        }
    }

    public void startGameReq(int roomid) {
        if (mConnectedThread != null) {
            mConnectedThread.startGameReq(roomid);
        }
    }

    public boolean sendChatData(String msg) {
        ConnectedThread r;
        // The state check and the thread reference are taken under the lock, and the write happens
        // outside it, so a slow write does not hold up connect() or stop().
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            r = mConnectedThread;
        }
        // Code 0 and the UTF-8 bytes of msg go into the shared builder, and build() takes a
        // snapshot of them for this send.
        reqB.setCode(0);
        reqB.setContent(ByteString.copyFromUtf8(msg));
        // Returns false when the write throws, true after a flushed write.
        return r.sendChatData(reqB.build());
    }

    /**
     * This thread opens the socket to the server. It runs straight
     * through; the connection either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final Socket mmSocket;
        private final String ip;

        public ConnectThread(String ip) {
            // The socket is connected in run(), on this thread, not on the caller's.
            this.ip = ip;
            // The socket is created unconnected so that cancel() can close it even while connect()
            // is still blocking in run().
            mmSocket = new Socket();
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");
            try {
                // No timeout is given, so this waits until the connection is made, the platform
                // gives up, or cancel() closes the socket.
                mmSocket.connect(new InetSocketAddress(ip, port));
            } catch (UnknownHostException e) {
                e.printStackTrace();

                // An unresolvable host is reported to the UI as MESSAGE_TOAST with a "toast" text;
                // other IO errors are reported by connectionFailed.
                BaseUtil.sendToast(mHandler, BattleActivity.res.getString(R.string.noCreateHost));
                // This case sets STATE_NONE itself instead of calling connectionFailed, so the UI
                // gets only the unknown-host toast.
                setState(STATE_NONE);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                connectionFailed();
                return;
            }
            // The connection was made, start the connected thread
            connected(mmSocket);
        }

        /**
         * Closing the socket here is also how connect() interrupts a pending attempt.
         */
        public void cancel() {
            Log.d(TAG, "cancel" + this);
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This thread runs during a connection with the server.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final Socket mmSocket;
        private final DataInputStream mmDataInStream;
        private final DataOutputStream mmDataOutStream;

        /**
         * Cleared by cancel(); the receive loop checks it before each frame, and a read that is
         * already blocked ends when cancel() closes the streams.
         */
        private boolean flag = true;

        public ConnectedThread(Socket socket) {
            Log.d(TAG, "create ConnectedThread");
            Log.d(TAG, "connectedThread.socket" + socket);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the socket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "临时socket不能创建", e);
            }
            // The buffered output lets the length, code byte and body of a frame go out together
            // on flush; readInt and writeInt use big-endian order.
            mmDataInStream = new DataInputStream(new BufferedInputStream(tmpIn));
            mmDataOutStream = new DataOutputStream(new BufferedOutputStream(tmpOut));

        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            setName("ConnectedThread");

            // Login is the first frame, with code 1 and the user name as UTF-8; for example a
            // 5-byte body gives writeInt(6), the byte 1, then the five body bytes.
            GpbLoginReq.Builder req = GpbLoginReq.newBuilder();
            req.setName(ByteString.copyFromUtf8(name));
            GpbLoginReq login = req.build();

            // Each packet: length (code byte + body), code byte, protobuf body
            int length = login.getSerializedSize();
            try {
                mmDataOutStream.writeInt(length + 1);
                mmDataOutStream.write(1);
                login.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int len;
            int code;
            try {
                Log.d(TAG, "登录中..");
                // The reply uses the same framing: length, code byte, then length minus one body
                // bytes.
                len = mmDataInStream.readInt();
                checkPacketLength(len);
                code = mmDataInStream.read();
                // The length already includes the code byte read above; for example len 12 means
                // one code byte and then 11 body bytes.
                byte[] data = readPacketBody(len - 1);

                GpbLoginResp loginResp = GpbLoginResp.parseFrom(data);
                Log.d(TAG, "len=" + len + "code=" + code + "content:" + loginResp.getContent().toStringUtf8());

                // Non-empty content is the server's reason for refusing; the socket is closed, the
                // UI gets the failure toast and run returns without entering the loop.
                if (!loginResp.getContent().toStringUtf8().equals("")) {
                    isLogin = false;
                    Log.d(TAG, "登录Intent服务器失败," + loginResp.getContent().toStringUtf8());
                    cancel();
                    connectionFailed();
                    return;
                } else {
                    Log.d(TAG, "登录Intent服务器成功");
                    isLogin = true;
                    setState(STATE_CONNECTED);
                }
            } catch (IOException e) {
                e.printStackTrace();
                cancel();
                // A read error here also calls cancel(), which clears flag, so the loop below is
                // skipped even though run does not return.
                connectionFailed();
            }

            // Keep listening to the InputStream while connected
            while (flag && isLogin) {
                try {
                    Log.d(TAG, "接受服务器数据");
                    len = mmDataInStream.readInt();
                    checkPacketLength(len);
                    // The state is re-read for every frame, so a change of state takes effect from
                    // the next frame; unknown codes still have their body read, so the next
                    // readInt starts on a frame boundary.
                    if (InternetService.this.getState() == STATE_CONNECTED) {
                        code = mmDataInStream.read();
                        byte[] data = readPacketBody(len - 1);
                        Log.d(TAG, "len=" + len + "  code=" + code);
                        switch (code) {
                            case 10:
                                receiveListRoomResp(data);
                                break;
                            case 4:
                                receiveCreateRoomResp(data);
                                break;
                            case 5:
                                receiveJoinRoomReq(data);
                                break;
                            case 6:
                                receiveJoinRoomResp(data);
                                break;
                            case 8:
                                receiveKickRoomResp(data);
                                break;
                            case 13:
                                receiveQuitRoomReq(data);
                                break;
                            case 14:
                                receiveQuitRoomResp(data);
                                break;
                            case 12:
                                receiveGamingReq(data);
                                break;
                            case 15:
                                receiveStartGameReq(data);
                                break;
                            case 16:
                                receiveStartGameResp(data);
                                break;
                            default:
                                break;
                        }
                        System.out.println("len:" + len);
                    } else if (InternetService.this.getState() == STATE_CONNECTED_GAME) {
                        Log.d(TAG, "GAMEINFO");
                        code = mmDataInStream.read();
                        byte[] data = readPacketBody(len - 1);
                        switch (code) {

                            case 11:
                                receiveGamingReq(data);
                                break;
                            default:
                                break;
                        }

                    }
                } catch (IOException e) {
                    // Any read error, including the one caused by cancel() closing the streams,
                    // ends the loop through connectionLost.
                    Log.e(TAG, "断开连接", e);
                    connectionLost();
                    break;
                }
            }
        }

        private void checkPacketLength(int len) throws IOException {
            // A frame needs at least its code byte, so a length below 1 is rejected before
            // anything else is read; a negative length would also make readPacketBody's size
            // meaningless.
            if (len < 1) {
                throw new IOException("invalid packet length: " + len);
            }
        }

        /**
         * Reads exactly size bytes in chunks of at most 8192, looping because read may return
         * fewer bytes than asked. The start capacity is capped at 8192, so a large declared length
         * grows the buffer only as data arrives. Example: size 20000 is read as 8192, 8192 and
         * 3616 bytes at most per call. Size 0 returns an empty array, and end of stream before
         * size bytes throws EOFException.
         */
        private byte[] readPacketBody(int size) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
            byte[] buf = new byte[8192];
            int remaining = size;
            while (remaining > 0) {
                int n = mmDataInStream.read(buf, 0, Math.min(buf.length, remaining));
                if (n < 0) {
                    throw new EOFException();
                }
                out.write(buf, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        /**
         * Request the room list from the server.
         */
        public void listRoomReq() {
            try {
                GpbListRoomReq.Builder req = GpbListRoomReq.newBuilder();

                // With no fields set the body is empty, so the frame is the length 1 followed by
                // the code byte 9 alone.
                GpbListRoomReq roomReq = req.build();
                mmDataOutStream.writeInt(roomReq.getSerializedSize() + 1);
                mmDataOutStream.write(9);
                roomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void createRoomReq(String roomName) {
            Log.d(TAG, "createRoomReq");
            try {

                GpbCreateRoomReq.Builder req = GpbCreateRoomReq.newBuilder();
                // Sent as code 3 with the room name; the server's reply is handled under code 4 by
                // receiveCreateRoomResp.
                req.setRoomName(ByteString.copyFromUtf8(roomName));
                GpbCreateRoomReq createroomReq = req.build();
                mmDataOutStream.writeInt(createroomReq.getSerializedSize() + 1);
                mmDataOutStream.write(3);

                createroomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        public void joinRoomReq(int roomid, String username) {
            try {
                // currRoomid changes before the request is sent and whatever the server answers,
                // so a later stop() sends its quit for this room.
                currRoomid = roomid;
                GpbJoinRoomReq.Builder req = GpbJoinRoomReq.newBuilder();
                req.setRoomId(roomid);
                req.setUserName(ByteString.copyFromUtf8(username));
                GpbJoinRoomReq joinroomReq = req.build();
                mmDataOutStream.writeInt(joinroomReq.getSerializedSize() + 1);
                mmDataOutStream.write(5);

                joinroomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void quitRoomReq(int roomid) {
            try {
                GpbQuitRoomReq.Builder req = GpbQuitRoomReq.newBuilder();
                req.setRoomId(roomid);
                GpbQuitRoomReq quitroomReq = req.build();
                mmDataOutStream.writeInt(quitroomReq.getSerializedSize() + 1);
                // Code 13 is also the incoming code that the receive loop hands to
                // receiveQuitRoomReq.
                mmDataOutStream.write(13);

                quitroomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void startGameReq(int roomid) {
            try {

                // The body holds only the room id and the frame is tagged with code 15.
                GpbQuitRoomReq.Builder req = GpbQuitRoomReq.newBuilder();
                req.setRoomId(roomid);
                GpbQuitRoomReq quitroomReq = req.build();
                mmDataOutStream.writeInt(quitroomReq.getSerializedSize() + 1);
                mmDataOutStream.write(15);

                quitroomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void gamingReq() {
            try {

                // An empty body tagged with code 11, the same code that sendGameData uses.
                GpbQuitRoomReq.Builder req = GpbQuitRoomReq.newBuilder();
                GpbQuitRoomReq quitroomReq = req.build();
                mmDataOutStream.writeInt(quitroomReq.getSerializedSize() + 1);
                mmDataOutStream.write(11);

                quitroomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        public void kickRoomReq() {
            try {

                // An empty body tagged with code 7; incoming code 8 goes to receiveKickRoomResp.
                GpbQuitRoomReq.Builder req = GpbQuitRoomReq.newBuilder();
                GpbQuitRoomReq quitroomReq = req.build();
                mmDataOutStream.writeInt(quitroomReq.getSerializedSize() + 1);
                mmDataOutStream.write(7);

                quitroomReq.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public boolean sendChatData(Request req) {
            boolean ok = false;
            try {
                // Chat frames use code 0; ok becomes true only after the length, code and body
                // have been written and flushed.
                int len = req.getSerializedSize();
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(0);
                req.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
                ok = true;
            } catch (IOException e) {
                Log.e(TAG, "不能写出", e);
            }
            return ok;
        }

        public void sendGameData(GpbGamingReq info) {
            try {
                int len = info.getSerializedSize();
                // Game data uses code 11, the code the receive loop accepts in
                // STATE_CONNECTED_GAME.
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(11);

                info.writeTo(mmDataOutStream);
                mmDataOutStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            Log.d(TAG, "cancel" + this);
            try {
                // flag is cleared first, so the loop stops even if a close throws; closing the
                // input stream makes a blocked readInt in run throw, which ends the loop.
                flag = false;
                mmDataInStream.close();

                mmDataOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭连接失败", e);
            }
        }

    }

    /**
     * Created in the constructor and shared by all sendChatData calls.
     */
    private BattlePB.Request.Builder reqB;

    private void receiveGamingReq(byte[] data) {
        Log.d(TAG, "receiveStartGameResp");
        try {
            GpbGamingReq req = GpbGamingReq.parseFrom(data);
            // Only the first item is used, turned into a "type,size" string; for example type 2
            // and size 40 give "2,40" for BaseUtil.onReceiveGameData. A message with no items is
            // ignored.
            if (req.getItemCount() > 0) {
                GpbGamingReq.Item i = req.getItem(0);
                StringBuffer sb = new StringBuffer();
                sb.append(i.getType()).append(",").append(i.getSize());
                BaseUtil.onReceiveGameData(sb.toString());
            }
        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
        }
    }

    public synchronized boolean sendGameData(String info) {
        // Reverses receiveGamingReq's string form: "2,40" becomes one item with type 2, size 40
        // and quantity 0, in a message with code 0, sent as a code 11 frame. Integer.valueOf
        // throws NumberFormatException for a part that is not a number.
        String[] temp = info.split(",");

        if (temp.length > 0) {
            GpbGamingReq.Builder ghost = GpbGamingReq.newBuilder();
            GpbGamingReq.Item.Builder i = GpbGamingReq.Item.newBuilder();
            i.setType(Integer.valueOf(temp[0]));
            i.setSize(Integer.valueOf(temp[1]));
            i.setQuantity(0);
            ghost.setCode(0);
            ghost.addItem(i);
            mConnectedThread.sendGameData(ghost.build());
            Log.d(TAG, "sendGameData:" + info);
        }
        // The result does not report whether the write succeeded; ConnectedThread.sendGameData
        // only prints write errors.
        return true;
    }

    private void receiveStartGameResp(byte[] data) {
        Log.d(TAG, "receiveStartGameResp");
        try {

            GpbStartGameResp resp = GpbStartGameResp.parseFrom(data);
            // An empty content string means the game start succeeded, and GAME_START tells the UI
            // to start the game.
            if (resp.getContent().toStringUtf8().equals("")) {

                // The message carries -1 for both arguments and no object; a failed start is only
                // logged.
                mHandler.obtainMessage(BaseGameRoom.GAME_START, -1,
                        -1, null).sendToTarget();
                Log.d(TAG, "开始游戏");
            } else {
                // 游戏开始失败
                Log.d(TAG, "开始游戏失败" + resp.getContent().toStringUtf8());
            }
        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
        }
    }

    private void receiveStartGameReq(byte[] data) {
        Log.d(TAG, "receiveStartGameReq");
        try {

            // The body is parsed only to check that it is well formed; a parse error posts
            // nothing.
            GpbStartGameReq.parseFrom(data);

            // A start request pushed by the server starts the game through GAME_START, the same
            // message used for a successful start reply.
            mHandler.obtainMessage(BaseGameRoom.GAME_START, -1,
                    -1, null).sendToTarget();
            Log.d(TAG, "开始游戏");

        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
        }
    }

    private void receiveQuitRoomReq(byte[] data) {
        Log.d(TAG, "receiveQuitRoomReq");
        try {
            // As in receiveStartGameReq, the fields are not used; only a body that parses leads to
            // QUIT_ROOM.
            GpbQuitRoomReq.parseFrom(data);
            {
                // A quit pushed by the server sends QUIT_ROOM, the same message the UI gets after
                // its own quit succeeds.
                mHandler.obtainMessage(BaseGameRoom.QUIT_ROOM, -1, -1,
                        null).sendToTarget();
                Log.d(TAG, "副机离开游戏");
            }
        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
        }
    }

    private void receiveQuitRoomResp(byte[] data) {
        Log.d(TAG, "receiveQuitRoomResp");
        try {
            GpbQuitRoomResp res = GpbQuitRoomResp.parseFrom(data);
            String r = res.getContent().toStringUtf8();
            // Empty content means the quit succeeded; any other text is the server's reason and is
            // only logged.
            if (r.equals("")) {
                Log.d(TAG, "退出房间成功");
                mHandler.obtainMessage(BaseGameRoom.QUIT_ROOM, -1, -1,
                        null).sendToTarget();
            } else {
                Log.d(TAG, "退出房间失败," + r);

            }

        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Code 8 frames have their body read by the loop and are then dropped here.
     */
    private void receiveKickRoomResp(byte[] data) {
    }

    private void receiveJoinRoomResp(byte[] data) {
        Log.d(TAG, "receiveJoinRoomResp");
        try {
            GpbJoinRoomResp resp = GpbJoinRoomResp.parseFrom(data);
            // The reply to this client's own join posts GameHall4Internet.JOIN_ROOM, while another
            // player joining (code 5) posts BaseGameRoom.JOIN_ROOM.
            if (resp.getContent().toStringUtf8().equals("")) {
                mHandler.obtainMessage(GameHall4Internet.JOIN_ROOM, -1, -1,
                        null).sendToTarget();
                Log.d(TAG, "加入房间成功" + resp.getContent().toStringUtf8());
            } else {
                Log.d(TAG, "加入房间失败" + resp.getContent().toStringUtf8());
            }

        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
            Log.d(TAG, "加入房间失败,请求参数有误");
        }
    }

    // 接受加房间的信息
    private void receiveJoinRoomReq(byte[] data) {

        Log.d(TAG, "receiveJoinRoomReq");

        try {
            GpbJoinRoomReq req = GpbJoinRoomReq.parseFrom(data);
            req.getUserId();
            // The name bytes are decoded as UTF-8, the same encoding joinRoomReq uses when sending
            // them.
            String userName = req.getUserName().toStringUtf8();

            // The joining player's name is passed to the UI as the object of JOIN_ROOM.
            mHandler.obtainMessage(BaseGameRoom.JOIN_ROOM, -1, -1,
                    userName).sendToTarget();
            Log.d(TAG, userName + "加入游戏");

        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
            Log.d(TAG, "xx加入房间失败");
        }

    }

    // 接受房间创建成功的消息
    private void receiveCreateRoomResp(byte[] data) {
        Log.d(TAG, "receiveCreateRoomResp");
        try {

            GpbCreateRoomResp resp = GpbCreateRoomResp.parseFrom(data);

            // On success the new room id becomes the current room and is sent to the UI with
            // CREATE_ROOM.
            if (resp.getContent().toStringUtf8().equals("")) {
                // 创建房间成功
                currRoomid = resp.getRoomId();
                // The room id is boxed as an Integer object, since Message objects must be
                // objects.
                mHandler.obtainMessage(GameHall4Internet.CREATE_ROOM, -1, -1,
                        Integer.valueOf(currRoomid)).sendToTarget();
                Log.d(TAG, "创建房间成功");
            } else {
                // 创建房间失败
                Log.d(TAG, "创建房间失败:" + resp.getContent().toStringUtf8());
            }
        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
            Log.d(TAG, "创建房间失败,请求参数有误");
        }
    }

    // 接受房间列表的信息
    private void receiveListRoomResp(byte[] data) {
        Log.d(TAG, "receiveListRoomResp");
        try {
            GpbListRoomResp resp = GpbListRoomResp.parseFrom(data);
            List<GpbListRoomResp.Room> rooms = resp.getRoomListList();
            // The room list is handed to the UI as is with LIST_ROOM, even when it is empty.
            mHandler.obtainMessage(GameHall4Internet.LIST_ROOM, -1, -1,
                    rooms).sendToTarget();
            // The loop only prints each room; the UI has already been handed the same list.
            for (int i = 0; i < rooms.size(); i++) {
                System.out.println("room[" + i + "] = " + rooms.get(i));
            }
        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
        }
    }
}
