/*
 * Hosts a room on TCP port 9999: an AcceptThread takes connections, and each one gets its own
 * ConnectedThread, which is kept in mConnectedThreads. Frames have the client's layout: a 4-byte
 * length that includes one code byte, a code of 1, then a serialized protobuf. The broadcast
 * methods build one message and write it to each connection in turn, and chat from a client is
 * echoed to every connection, the sender included, and also posted to the Handler. Outside
 * STATE_CONNECTED_GAME bodies are decoded as BattlePB.Request, and in that state as
 * Ghostsrv.GpbGamingReq. The list and the state are guarded by this object's monitor.
 */
package com.belritia;

import android.os.Handler;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.belritia.battle.BattleActivity;
import com.belritia.proto.BattlePB;
import com.belritia.proto.Ghostsrv;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 这个类不做任何工作只管理线程接受传入的连接，启动工作线程，开始多个连接同时处理数据。
 */
public class WifiService_Server {
    // debugging
    private static final String TAG = "WifiService";

    // 通信的端口
    private static final int PORT = 9999;

    /**
     * Every broadcast method reuses this builder; each one clears it first, and all of them are
     * synchronized.
     */
    private BattlePB.Request.Builder reqB;

    // 成员域
    private Handler mHandler;
    /**
     * start() creates it once and stop() drops it.
     */
    private AcceptThread mAcceptThread;
    /**
     * There is one entry per accepted socket, in the order of acceptance; stopIndexThread()
     * addresses entries by position, and a reader removes itself when its connection fails.
     */
    private final List<ConnectedThread> mConnectedThreads
            = new ArrayList<ConnectedThread>();

    /**
     * It is written through setState() and reset to STATE_NONE when the last connection is lost;
     * readers check it for STATE_CONNECTED_GAME.
     */
    private int mState;

    // 常量表示当前连接状态
    public static final int STATE_NONE = 0;
    public static final int STATE_ACCEPTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTED_GAME = 5;


    public WifiService_Server(Handler handler) {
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


    public synchronized void start() {
        Log.d(TAG, "start");

        // Existing connections are cancelled but stay in the list until each reader, after this
        // lock is released, handles its IOException and removes itself.
        for(ConnectedThread t : mConnectedThreads) {
            if (t != null) {
                t.cancel();
            }
        }

//      启动线程来侦听服务器套接字，阻止多次开端
        if (mAcceptThread==null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * 启动线程来管理连接传输和服务器连接。
     */
    public synchronized void connected(Socket socket) {
        // AcceptThread calls this with the lock already held; a reader's own removal also needs
        // the lock, so the add below always happens before any removal.
        Log.d(TAG, "connected");

        // 启动线程来管理此连接并执行传输
        ConnectedThread connectedThread = new ConnectedThread(socket, this);
        connectedThread.start();
        mConnectedThreads.add(connectedThread);
    }

    /**
     * 连接丢失
     */
    private void connectionLost() {
        // This is called only when the list becomes empty.
        setState(STATE_NONE);
    }

    /**
     * 读取消息体（长度包含一个字节的code），按实际到达的数据逐步分配
     */
    private static byte[] readBody(DataInputStream in, int len) throws IOException {
        // This follows the client's framing rule, where the body size is the header length minus
        // the code byte; for example, len 3 reads exactly 2 bytes, and reads grow the buffer only
        // as data arrives.
        if (len < 1) {
            throw new IOException("invalid frame length: " + len);
        }
        int remaining = len - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(remaining, 8192));
        byte[] buf = new byte[8192];
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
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

        // Each reader then fails, removes itself and, once the list is empty, resets the state.
        for(ConnectedThread t: mConnectedThreads) {
            if (t != null) {
                t.cancel();
            }
        }

        if (mAcceptThread != null) {
            // Closing the ServerSocket makes a blocked accept() throw, which ends AcceptThread;
            // nulling the field lets a later start() create a new listener.
            mAcceptThread.cancel();
            mAcceptThread=null;
        }
    }

    /**
     * 停止指定序号的连接线程并将其移除
     */
    public synchronized void stopIndexThread(int index) {
        ConnectedThread r;
        // A connection that was lost has already removed itself.
        if (index >= mConnectedThreads.size())
            return;
        // The index is a position in acceptance order, so index 1 is the second connection still
        // listed, and later entries shift down by one after the remove. The cancelled thread later
        // calls remove(this), which then finds nothing.
        r = mConnectedThreads.get(index);
        r.cancel();
        mConnectedThreads.remove(index);
    }

    public synchronized boolean sendChatData(String message) {
        // Code 0 chat goes to every connection, and the return is true whether or not anything was
        // written, because send() only logs errors.
        reqB.clear();
        reqB.setCode(0);
        reqB.setContent(ByteString.copyFromUtf8(message));
        if (mConnectedThreads.size()>0) {
//		多个用户
            for(ConnectedThread t : mConnectedThreads) {
                // build() runs once per connection; each result holds the same code and content.
                t.send(reqB.build());
            }
        }
        return true;
    }

//    roomsetting的变化 发给每个客户端
    public synchronized boolean changeRoomSetting(String message) {
        reqB.clear();
        // Clients map code 3 to CHANGE_ROOM_SETTING.
        reqB.setCode(3);
        reqB.setContent(ByteString.copyFromUtf8(message));

        if (mConnectedThreads.size()>0) {
//		多个用户
            for(ConnectedThread t : mConnectedThreads) {
                t.send(reqB.build());
            }
        }
        return true;
    }

    /**
     * 用户请求退出房间的消息 给每个用户都发过去告诉他们
     */
    public synchronized void quit() {
        // Code 4 with empty content is sent to every connection, and the connections stay open.
        reqB.clear();
        reqB.setCode(4);
        reqB.setContent(ByteString.copyFromUtf8(""));

        if (mConnectedThreads.size()>0) {
//		多个用户
            for(ConnectedThread t : mConnectedThreads) {
                t.send(reqB.build());
            }
        }
    }

    /**
     * 游戏开始的消息
     */
    public synchronized void gameStart() {
        reqB.clear();
        // Code 5 tells clients the game has started; this server's state does not change here, so
        // its readers keep decoding lobby requests until setState(STATE_CONNECTED_GAME) is called.
        reqB.setCode(5);
        reqB.setContent(ByteString.copyFromUtf8(""));

        if (mConnectedThreads.size()>0) {
//		多个用户
            for(ConnectedThread t : mConnectedThreads) {
                t.send(reqB.build());
            }
        }
    }

    /**
     * 给所有的连接发送用户列表及房间信息
     */
    public synchronized boolean sendUserData(BattlePB.Request req) {
        // The caller's request is sent unchanged to every connection, and its content is also
        // posted locally to the Handler as JOIN_ROOM.
        if (mConnectedThreads.size()>0) {
//		多个用户
            for(ConnectedThread t : mConnectedThreads) {
                t.send(req);
            }
        }
        mHandler.obtainMessage(BaseGameRoom.JOIN_ROOM, -1, -1
                , req.getContent().toStringUtf8()).sendToTarget();
        return true;

    }

    /**
     *  游戏数据
     * @param s 类型 +","+尺寸
     */
    public synchronized boolean sendGameData(String s) {
        // Nothing is parsed when no client is connected. The input is "type,size", so "2,5"
        // becomes one Item with type 2, size 5 and quantity 0.
        if (mConnectedThreads.size()>0) {
            System.out.println("WifiService_Server.sendGameData().s:" + s);
            String[] temp = s.split(",");
            if (temp.length > 0) {
                Ghostsrv.GpbGamingReq.Builder ghost = Ghostsrv.GpbGamingReq.newBuilder();
                Ghostsrv.GpbGamingReq.Item.Builder itemBuilder = Ghostsrv.GpbGamingReq.Item.newBuilder();
                itemBuilder.setType(Integer.valueOf(temp[0]));
                itemBuilder.setSize(Integer.valueOf(temp[1]));
                itemBuilder.setQuantity(0);
                ghost.addItem(itemBuilder.build());
                ghost.setCode(0);
                for(ConnectedThread t : mConnectedThreads) {
                    t.sendGameData(ghost.build());
                }
            }
        }
        return true;
    }
    
//    转发游戏数据
    public synchronized boolean sendGameData(Ghostsrv.GpbGamingReq info) {
        // An already-built request is relayed unchanged to every listed connection.
        if (mConnectedThreads.size()>0) {
//		多个用户
            for(ConnectedThread t : mConnectedThreads) {
                t.sendGameData(info);
            }
        }
        return true;
    }

    private class AcceptThread extends Thread {
        /**
         * This is null when binding failed, and the flag is then false, so run() never calls
         * accept() on it.
         */
        private final ServerSocket mmServerSocket;
        boolean flag = true;

        public AcceptThread() {
            ServerSocket tmp = null;

            // 创建一个新的侦听服务器套接字
            try {
                // The second argument is the backlog, the number of pending connections the OS may
                // queue before accept() takes them.
                tmp = new ServerSocket(PORT,3000);
            } catch (IOException e) {
                e.printStackTrace();
                // The room cannot take players; the UI is told, and run() ends at once.
                flag = false;
                BaseUtil.sendToast(mHandler, BattleActivity.res.getString(R.string.connectFale));
            }
            mmServerSocket = tmp;
        }

        public void run() {
            Log.d(TAG, "BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            Socket socket = null;

            // 不断接受新的连接
            while (flag) {
                try {
                    // This blocks until a client connects; after cancel() closes the listener it
                    // throws, and the loop ends.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    break;
                }

                // 如果连接被接受
                if (socket != null) {
                    // connected() is also synchronized on the same monitor, which is reentrant, so
                    // taking the lock here does not block.
                    synchronized (WifiService_Server.this) {
                        connected(socket);
                    }
                }
            }
        }

        public void cancel() {
            Log.d(TAG, "cancel" + this);
            try {
                // Closing the listening socket ends a blocked accept(); connections that were
                // already accepted are not affected.
                flag = false;
                if (mmServerSocket != null)
                    mmServerSocket.close();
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
        private WifiService_Server server;
        private boolean flag = true;

        public ConnectedThread(Socket socket, WifiService_Server wifiServer) {
            Log.d(TAG, "create ConnectedThread");
            Log.d(TAG, "connectedThread.socket" + socket);
            mmSocket = socket;
            server = wifiServer;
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
                    // The header is a big-endian int length, which includes the code byte,
                    // followed by the code byte itself; EOF or a closed stream throws here.
                    len = mmDataInStream.readInt();
                    code = mmDataInStream.read();
                    if (code == 1) {
                        // Any state other than STATE_CONNECTED_GAME, including STATE_NONE, decodes
                        // lobby requests.
                        if (WifiService_Server.this.getState() != STATE_CONNECTED_GAME) {
                            Log.d(TAG, "len:" + len);
                            data = readBody(mmDataInStream, len);
                            BattlePB.Request req = BattlePB.Request.parseFrom(data);
                            // Request codes other than 0, 2, 3 and 4 are read and then ignored.
                            switch (req.getCode()) {
                                case 0:
                                    Log.d(TAG, "CHAR_MSG");
                                    // 再将消息传给别的客户端 
                                    synchronized (WifiService_Server.this) {
                                        for (ConnectedThread t : mConnectedThreads) {
                                            t.send(req);

                                        }
                                    }
//    								传递到大厅   
                                    mHandler.obtainMessage(BaseGameRoom.READ, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 2:
                                    Log.d(TAG, "USER_JOIN");
//    								用户的数据传到大厅处理。   
                                    mHandler.obtainMessage(BaseGameRoom.JOIN_ROOM, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 3:
                                    Log.d(TAG, "CHANGE_IMAGE");
                                    mHandler.obtainMessage(BaseGameRoom.CHANGE_ROOM_SETTING, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                                case 4://退出
                                    Log.d(TAG, "QUIT_ROOM");
                                    mHandler.obtainMessage(BaseGameRoom.QUIT_ROOM, -1, -1
                                            , req.getContent().toStringUtf8()).sendToTarget();
                                    break;
                            }
                        } else {
                            // 接收到游戏数据
                            data = readBody(mmDataInStream, len);
                            // Only item 0 is used, and it is rebuilt as the same "type,size" text
                            // that sendGameData(String) parses.
                            Ghostsrv.GpbGamingReq.Item item = Ghostsrv.GpbGamingReq.parseFrom(data).getItem(0);
                            StringBuffer sb = new StringBuffer();
                            sb.append(item.getType()).append(",").append(item.getSize());
                            BaseUtil.onReceiveGameData(sb.toString());
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "断开连接");
                    // Only the last connection's loss resets the server's state.
                    synchronized (WifiService_Server.this) {
                        // cancel() closes this connection's streams; removing by identity works
                        // whether or not stopIndexThread() has already removed the entry.
                        cancel();
                        mConnectedThreads.remove(this);
                        if (mConnectedThreads.isEmpty())
                            connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param req 要写入的数据
         */
        public void send(BattlePB.Request req) {
            // The frame is header len + 1, code 1, then the body; errors are only logged, so one
            // failing connection does not stop a broadcast loop.
            try {
                // 构建消息
                int len = req.getSerializedSize();
                mmDataOutStream.writeInt(len + 1);
                mmDataOutStream.write(1);
                req.writeTo(mmDataOutStream);
                mmDataOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "不能写出", e);
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param info 要写入的内容
         */
        public void sendGameData(Ghostsrv.GpbGamingReq info) {
            // The framing is the same as in send(), and write errors are printed without being
            // reported.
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
         * The flag is cleared before closing, so a reader woken by the close leaves its loop after
         * handling the exception.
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
