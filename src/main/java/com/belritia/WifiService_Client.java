/*
 * Connects as a TCP client to a host on port 9999 and exchanges length-prefixed protobuf frames
 * with it. connect() starts a ConnectThread, which opens the socket off the caller's thread and
 * then calls connected(). connected() starts a ConnectedThread, sets STATE_CONNECTED and sends a
 * join message carrying BaseUtil.name. Every frame written here is a 4-byte big-endian length, a
 * code byte of 1 and a serialized message, and the length counts the code byte plus the body. The
 * reader decodes bodies as BattlePB.Request in STATE_CONNECTED and as Ghostsrv.GpbGamingReq in
 * STATE_CONNECTED_GAME, then hands the results to the Handler or to BaseUtil.
 */
package com.belritia;

import android.os.Handler;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.belritia.proto.BattlePB;
import com.belritia.proto.Ghostsrv;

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

/**
 * 作为客户端 连接服务端，并收发socket数据
 */
public class WifiService_Client {
    private static final String TAG = "WifiService_Client";

    // 通信的端口
    private static final int PORT = 9999;

    /**
     * One builder is reused for every outgoing BattlePB.Request; each sender clears it before
     * filling it, and all of them run while holding this object's lock.
     */
    private BattlePB.Request.Builder reqB;

    // 成员域
    private Handler mHandler;
    /**
     * This is the pending connection attempt; connect() cancels it only while the state is
     * STATE_CONNECTING.
     */
    private ConnectThread mConnectThread;
    /**
     * This is the reader/writer for the current socket; connected() replaces it, and stop() or a
     * new connect() clears it.
     */
    private ConnectedThread mConnectedThread;
    /**
     * It holds one of the STATE_ constants, and the reader thread checks it for every frame to
     * choose how to decode the body.
     */
    private int mState;

    // 常量表示当前连接状态
    public static final int STATE_NONE = 0; // 没有任何连接动作
    public static final int STATE_CONNECTING = 2; // 正在初始化一个输出连接
    public static final int STATE_CONNECTED = 3; // 连接已经建立
    /**
     * Nothing in this class sets this value itself; it arrives through setState(), and after that
     * incoming bodies are parsed as game items.
     */
    public static final int STATE_CONNECTED_GAME = 5;


    /**
     * The Handler receives lobby events that the reader thread decodes; no thread starts until
     * connect() is called.
     */
    public WifiService_Client(Handler handler) {
        mHandler=handler;
        reqB = BattlePB.Request.newBuilder();
    }

    /**
     * 设置当前连接状态
     */
    public synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " ->" + state);
        mState = state;

    }

    /**
     * 返回当前连接状态
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * 启动client服务
     */
    public synchronized void connect(String address) {
        Log.d(TAG, "connect to:" + address);

        // 判断当前客户端状态
        if (mState == STATE_CONNECTING) {
            // Closing the socket of an attempt still in progress makes its blocking connect()
            // throw, which ends that attempt.
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        // 取消任何已连接线程
        if (mConnectedThread != null) {
            // Any established session is closed before a new address is tried, so at most one
            // ConnectedThread is held.
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // 启动线程连接到给定设备
        mConnectThread = new ConnectThread(address);
        mConnectThread.start();
        // The state is set after start(), but connected() synchronizes on this same object and
        // this method still holds the lock, so the new thread cannot mark the session connected
        // before STATE_CONNECTING is recorded.
        setState(STATE_CONNECTING);
    }

    /**
     * 启动线程管理处理连接
     */
    public synchronized void connected(Socket socket) {
        // ConnectThread.run() calls this on the connecting thread once the socket is open.
        Log.d(TAG, "connected");

        // 取消完成连接的的线程
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // 启动线程管理连接和传输
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // STATE_CONNECTED must be set before the join message, because sendJoinUserMsg() returns
        // false in any other state.
        setState(STATE_CONNECTED);

        // 发送自己加入房间的信息
        sendJoinUserMsg(BaseUtil.name);
    }

    /**
     * 连接失败
     */
    private void connectionFailed() {
        // Only ConnectThread calls this, when the socket cannot connect; no Handler message is
        // posted, so callers see the failure only through getState().
        setState(STATE_NONE);
    }

    /**
     * 连接丢失
     */
    private void connectionLost() {
        // The reader thread calls this when a read fails; it resets the state but leaves
        // mConnectedThread set.
        setState(STATE_NONE);
    }

    /**
     * 读取消息体（长度包含一个字节的code），按实际到达的数据逐步分配
     */
    static byte[] readBody(DataInputStream in, int len) throws IOException {
        // The length comes from the frame header and counts the code byte already read, so the
        // body is len - 1 bytes: a len of 1 gives an empty body, and 0 or a negative value is
        // rejected.
        if (len < 1) {
            throw new IOException("invalid frame length: " + len);
        }
        int remaining = len - 1;
        // The initial capacity is capped at 8192, and the buffer grows only with data that
        // actually arrives, so a huge declared length does not allocate memory up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(remaining, 8192));
        byte[] buf = new byte[8192];
        while (remaining > 0) {
            // Each read asks for no more than what is left, so bytes of the next frame are never
            // consumed; for len 20000, the reads of up to 8192, 8192 and 3615 bytes add up to
            // 19999.
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            // If the stream ends before len - 1 bytes arrive, that is an error and no partial body
            // is returned.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * 停止所有线程
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        // Only the connected session is closed; a ConnectThread that is still connecting keeps
        // running.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * If a session exists, this sends code 4 with empty content, which receivers map to QUIT_ROOM;
     * it neither closes the socket nor changes the state.
     */
    public synchronized void quit() {
        if (mConnectedThread != null) {
            reqB.clear();
            reqB.setCode(4);
            reqB.setContent(ByteString.copyFromUtf8(""));
            mConnectedThread.send(reqB.build());
        }
    }

    /**
     * 导致它同步不使用线程
     *
     * @param message 要写入的数据
     */
    public synchronized boolean sendChatData(String message) {
        ConnectedThread r;
        // Nothing is sent while connecting or in game mode; otherwise the result of the write is
        // returned.
        if (mState != STATE_CONNECTED)
            return false;
        r = mConnectedThread;

        reqB.clear();
        // Receivers map code 0 to a chat message (READ).
        reqB.setCode(0);
        reqB.setContent(ByteString.copyFromUtf8(message));
        return r.sendChatData(reqB.build());
    }

    /**
     * 导致它同步不使用线程 发送用户刚刚加入房间的数据
     *
     * @param message 要写入的数据
     */
    public synchronized boolean sendJoinUserMsg(String message) {
        ConnectedThread r;
        if (mState != STATE_CONNECTED)
            return false;
        r = mConnectedThread;
        reqB.clear();
        // Code 2 carries the user's name, and receivers map it to JOIN_ROOM.
        reqB.setCode(2);
        reqB.setContent(ByteString.copyFromUtf8(message));
        System.out.println("join_USER:" + message);
        return r.sendJoinUserMsg(reqB.build());
    }

    /**
     * 发送游戏的图案
     */
    public synchronized boolean sendGameData(String s) {
        // The input is expected as "type,size" with both parts integers; for example "3,12"
        // becomes one Item with type 3, size 12 and quantity 0. Unlike the other senders, this
        // method does not check the state and always returns true.
        String[] temp = s.split(",");
        if (temp.length > 0) {
            Ghostsrv.GpbGamingReq.Builder ghost = Ghostsrv.GpbGamingReq.newBuilder();
            Ghostsrv.GpbGamingReq.Item.Builder itemBuilder = Ghostsrv.GpbGamingReq.Item.newBuilder();
            itemBuilder.setType(Integer.valueOf(temp[0]));
            itemBuilder.setSize(Integer.valueOf(temp[1]));
            itemBuilder.setQuantity(0);
            // The item is placed at index 0, which is where the receiver reads it with getItem(0).
            ghost.addItem(0, itemBuilder.build());
            ghost.setCode(0);
            mConnectedThread.sendGameData(ghost.build());
        }
        return true;
    }

    /**
     * 取消失败,发起客户端作为一个连接该线程运行。这个线程运行,直到一个连接被接受（或直到被取消）。
     */
    private class ConnectThread extends Thread {
        private final Socket mmSocket;
        private final String address;

        public ConnectThread(String address) {
            // The socket is connected in run(), on this thread, not on the caller's.
            this.address = address;
            // An unconnected Socket is created here so that cancel() can close it even before
            // run() connects it.
            mmSocket = new Socket();
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            // 创建连接到指定地址的socket
            try {
                // This blocks until the host accepts on PORT or the attempt fails; no timeout is
                // passed.
                mmSocket.connect(new InetSocketAddress(address, PORT));
            } catch (IOException e) {
                e.printStackTrace();
                connectionFailed();
                return;
            }
            // 开始一个线程管理连接和执行传输
            connected(mmSocket);
        }

        /**
         * Closing the socket from another thread interrupts a blocked connect() with an
         * IOException.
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
     * 这个线程时当连接是运行的。它通过socket处理全部的传入和传出接收。
     */
    private class ConnectedThread extends Thread {
        private final Socket mmSocket;
        private final DataOutputStream mmDataOutStream;
        private final DataInputStream mmDataInStream;
        /**
         * cancel() clears this loop guard, but a thread blocked in readInt() ends only when
         * closing the streams makes the read throw.
         */
        private boolean flag = true;

        public ConnectedThread(Socket socket) {
            Log.d(TAG, "create ConnectedThread");
            Log.d(TAG, "connectedThread.socket" + socket);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // 获得socket的输入和输出流
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "临时socket不能创建", e);
            }

            mmDataInStream = new DataInputStream(new BufferedInputStream(tmpIn));
            // Because output is buffered, nothing reaches the socket until flush(), which every
            // sender calls after writing a frame.
            mmDataOutStream = new DataOutputStream(new BufferedOutputStream(tmpOut));
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            setName("ConnectedThread");
            int len = 0;
            int code = 0;
            byte[] data;
            // 通过接收流管理连接
            while (flag) {
                try {
                    System.out.println("----------------------开始监听");
                    // The frame header is a big-endian int length followed by one code byte;
                    // readInt() throws EOFException when the peer closes the connection.
                    len = mmDataInStream.readInt();
                    System.out.println("readInt......");
                    // read() returns -1 at the end of the stream instead of throwing; -1 is not 1,
                    // so the next readInt() ends the loop with EOFException.
                    code = mmDataInStream.read();
                    System.out.println("readCode......");

                    // 大厅的消息处理
                    if (code == 1) {
                        if (WifiService_Client.this.getState() == STATE_CONNECTED) {
                            data = readBody(mmDataInStream, len);
                            BattlePB.Request req = BattlePB.Request.parseFrom(data);
                            System.out.println("len:" + len);
                            Log.d(TAG, "gameHallHelper" + req);
                            // Each request code maps to one BaseGameRoom message whose obj is the
                            // UTF-8 content, and codes outside 0 to 5 are dropped.
                            switch (req.getCode()) {
                                case 0://聊天消息
                                    Log.d(TAG, "CHAR_MSG");
                                    mHandler.obtainMessage(BaseGameRoom.READ, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 1://用户列表
                                    Log.d(TAG, "USER_LIST");
                                    mHandler.obtainMessage(BaseGameRoom.USER_LIST, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 2://有用户加入房间
                                    Log.d(TAG, "JOIN_ROOM");
                                    mHandler.obtainMessage(BaseGameRoom.JOIN_ROOM, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 3://更改房间设置
                                    Log.d(TAG, "CHANGE_ROOM_SETTING");
                                    mHandler.obtainMessage(BaseGameRoom.CHANGE_ROOM_SETTING, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 4://有用户退出房间
                                    Log.d(TAG, "QUIT_ROOM");
                                    mHandler.obtainMessage(BaseGameRoom.QUIT_ROOM, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 5://游戏开始
                                    Log.d(TAG, "GAME_START");
                                    mHandler.obtainMessage(BaseGameRoom.GAME_START, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                            }
                        } else if (WifiService_Client.this.getState() == STATE_CONNECTED_GAME) {
                            Log.d(TAG, "开始接受游戏数据");
                            Log.d(TAG, "len=" + len + "code=" + code);
                            System.out.println("len=" + len + "code=" + code);
                            data = readBody(mmDataInStream, len);
                            // Only item 0 is used, and it is turned back into "type,size", the
                            // same text format that sendGameData() parses.
                            Ghostsrv.GpbGamingReq.Item item = Ghostsrv.GpbGamingReq.parseFrom(data).getItem(0);
                            StringBuffer sb = new StringBuffer();
                            sb.append(item.getType()).append(",").append(item.getSize());
                            BaseUtil.onReceiveGameData(sb.toString());
                            Log.d(TAG, "接受到游戏数据:" + sb.toString());
                        }
                    }
                } catch (IOException e) {
                    // Any IO failure ends up here, including EOF when the peer closes and the
                    // exception raised when cancel() closes the streams; the state is reset and
                    // the socket is closed.
                    Log.e(TAG, "断开连接", e);
                    connectionLost();
                    cancel();
                    break;
                }
            }
        }

        /**
         * 写入connectedoutputstream
         * @param req 要写入的数据 
         */
        public boolean send(BattlePB.Request req) {
            // A 10-byte message goes out as header value 11 (the body plus the code byte), then
            // code 1, then the body: 15 bytes on the wire in total.
            try {
                // 构建消息
                int len = req.getSerializedSize();
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(1);
                req.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "不能写出", e);
                return false;
            }
            return true;
        }

        /**
         * 写入connectedoutputstream
         * @param req 要写入的数据 
         */
        public boolean sendChatData(BattlePB.Request req) {
            // The framing is the same as in send(), and the false return on failure reaches the
            // outer sendChatData().
            try {
                // 构建消息 
                int len = req.getSerializedSize();
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(1);
                req.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "不能写出", e);
                return false;
            }
            return true;
        }

        /**
         * 写入connectedoutputstream
         * @param req 要写入的数据 
         *            新加入房间的用户发送自己的信息
         */
        public boolean sendJoinUserMsg(BattlePB.Request req) {
            // The framing is the same as in send(); a failure is printed and reported as false.
            try {
                // 构建消息 
                int len = req.getSerializedSize();
                System.out.println("client:len" + len);
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(1);
                req.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * 写入connectedoutputstream
         * @param info 要写入的数据 
         */
        public void sendGameData(Ghostsrv.GpbGamingReq info) {
            // The framing is the same, but write errors are only printed, so the caller cannot see
            // them.
            try {
                // 构建消息 
                int len = info.getSerializedSize();
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(1);
                info.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The loop flag is cleared first and then the streams and socket are closed; a run()
         * blocked in a read wakes with an IOException and calls cancel() again.
         */
        public void cancel() {
            Log.d(TAG, "cancel" + this);
            try {
                flag = false;
                mmDataInStream.close();
                mmDataOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭连接失败", e);
            }
        }
    }
}
