/*
 * Runs one Bluetooth RFCOMM link for a two-player room. The host listens on a server socket and
 * the guest connects to a chosen device; either way the socket ends up in a single connected
 * thread that reads and writes frames. start() (host) and connect() (guest) first cancel the
 * earlier connect and connected threads, and connected() cancels any running link before starting
 * a new one. Each frame is a 4-byte length that counts the code byte, then a code byte of 1, then
 * a protobuf body. Room requests and game items share that frame and are told apart only by the
 * service state: until it is STATE_CONNECTED_GAME a body parses as BattlePB.Request, and after
 * that as Ghostsrv.GpbGamingReq. Results reach the UI as messages on mHandler.
 */
package com.belritia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.belritia.battle.BattleActivity;
import com.belritia.proto.BattlePB;
import com.belritia.proto.Ghostsrv;
import com.dalnedor.sm.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙对战的连接服务：主机端监听RFCOMM连接，客户端连接主机，连接后收发房间消息及游戏数据。
 * 消息格式与WIFI服务相同：4字节长度（含1字节code）、code、protobuf消息体。
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";

    // 服务记录的名称及UUID，主机与客户端须一致
    private static final String NAME = "BattleRoom";
    /**
     * Both the listening host and the connecting guest use this UUID, so the two sides find each
     * other only when they share it; it is package-visible, and the Bluetooth test opens a socket
     * with it.
     */
    static final UUID MY_UUID = UUID.fromString("db645300-ab7d-4390-ac21-2766795074ad");

    /**
     * Taken once in the constructor; the accept thread listens on it and the connect thread
     * cancels discovery on it.
     */
    private final BluetoothAdapter mAdapter;
    /**
     * Receives device-name, room and toast messages; setmHandler can point it at another handler
     * while the threads run.
     */
    private Handler mHandler;
    /**
     * At most one of each thread is held; start, connect, connected and stop cancel or replace
     * them while holding the service lock.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Guarded by the synchronized setState and getState; the connected thread reads it on every
     * frame to choose how to parse the body.
     */
    private int mState;

    /**
     * One builder is reused for every room request; send clears it first, under the service lock,
     * so fields from an earlier request never carry into the next.
     */
    private BattlePB.Request.Builder reqB;

    // 常量表示当前连接状态
    public static final int STATE_NONE = 0;       // 没有任何连接动作
    public static final int STATE_LISTEN = 1;     // 主机正在监听
    public static final int STATE_CONNECTING = 2; // 正在连接主机
    public static final int STATE_CONNECTED = 3;  // 连接已经建立
    /**
     * Once the state is set to this value, incoming frames are read as game items instead of room
     * requests.
     */
    public static final int STATE_CONNECTED_GAME = 5;

    public BluetoothService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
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

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * 主机端：开始监听，等待客户端连接
     */
    public synchronized void start() {
        Log.d(TAG, "start");
        // Any guest-side attempt or existing link is dropped first; the accept thread is created
        // only when none exists, so a second start keeps the same listening socket.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * 客户端：连接指定的主机
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect to: " + device);
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // A new connect thread is made on every call, even for the same device, and its socket is
        // created in the constructor before the state becomes STATE_CONNECTING.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * 启动线程管理连接，并把对方的设备名告诉界面
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");
        // The accept thread is left running, so the host keeps listening and a later incoming
        // socket replaces this link.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);

        // Tells the UI the peer's name with MESSAGE_DEVICE_NAME, under the key
        // GameHall4Bluetooth.DEVICE_NAME.
        Message msg = mHandler.obtainMessage(BaseGameRoom.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(GameHall4Bluetooth.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 停止所有线程
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        // Cancels the guest attempt, then the link, then the listener, so afterwards none of the
        // three threads accepts, connects or reads.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * 告诉对方：我要退出房间了
     */
    public void quit() {
        // Code 4 with empty content; the peer's connected thread turns it into QUIT_ROOM.
        send(4, "");
    }

    /**
     * 告诉对方：开始游戏
     */
    public void gameStart() {
        // Code 5 becomes GAME_START on the peer.
        send(5, "");
    }

    /**
     * 房间设置的变化（"类型,序号"）发给对方
     */
    public void changeRoomSetting(String message) {
        // Code 3 becomes CHANGE_ROOM_SETTING on the peer, and the string, e.g. "2,1", is passed on
        // unchanged as UTF-8 content.
        send(3, message);
    }

    private synchronized void send(int code, String content) {
        // With no connected thread the request is dropped and the caller gets no sign of it.
        if (mConnectedThread != null) {
            reqB.clear();
            reqB.setCode(code);
            reqB.setContent(ByteString.copyFromUtf8(content));
            mConnectedThread.write(reqB.build().toByteArray());
        }
    }

    /**
     * 游戏数据
     * @param s 类型 +","+尺寸
     */
    public synchronized boolean sendGameData(String s) {
        // For "3,2", temp is ["3","2"], which gives one item with type 3, size 2 and quantity 0
        // under message code 0; the method returns true on every path that reaches the end.
        String[] temp = s.split(",");
        Ghostsrv.GpbGamingReq.Builder ghost = Ghostsrv.GpbGamingReq.newBuilder();
        Ghostsrv.GpbGamingReq.Item.Builder itemBuilder = Ghostsrv.GpbGamingReq.Item.newBuilder();
        itemBuilder.setType(Integer.valueOf(temp[0]));
        itemBuilder.setSize(Integer.valueOf(temp[1]));
        itemBuilder.setQuantity(0);
        ghost.addItem(itemBuilder.build());
        ghost.setCode(0);
        // Game data goes out in the same code-1 frame as room requests, and the receiver tells the
        // two apart only by its state.
        mConnectedThread.write(ghost.build().toByteArray());
        return true;
    }

    /**
     * 连接失败
     */
    private void connectionFailed() {
        setState(STATE_NONE);
        BaseUtil.sendToast(mHandler, BattleActivity.res.getString(R.string.connectFale));
    }

    /**
     * 连接丢失
     */
    private void connectionLost() {
        setState(STATE_NONE);
        BaseUtil.sendToast(mHandler, "断开连接");
    }

    /**
     * 主机端监听线程，接受客户端的连接
     */
    private class AcceptThread extends Thread {
        /**
         * Null when listening failed in the constructor, in which case run returns at once.
         */
        private final BluetoothServerSocket mmServerSocket;
        /**
         * Cleared by cancel so that a socket accepted while closing is not turned into a link.
         */
        private boolean flag = true;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            setName("AcceptThread");
            // Loops so the host keeps accepting, and each accepted socket goes to connected, which
            // replaces the previous link.
            while (flag && mmServerSocket != null) {
                BluetoothSocket socket;
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    // Closing the server socket in cancel makes accept throw, which ends the loop
                    // here.
                    break;
                }
                // The flag is checked again under the service lock, which stop holds while
                // cancelling, so a socket accepted during stop is not started.
                synchronized (BluetoothService.this) {
                    if (flag) {
                        connected(socket, socket.getRemoteDevice());
                    }
                }
            }
        }

        public void cancel() {
            // Set before closing so the loop ends even when close fails.
            flag = false;
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * 客户端连接线程
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");
            // 搜索会拖慢连接
            mAdapter.cancelDiscovery();
            try {
                // Blocks until the host accepts or the attempt fails; a failure closes the socket
                // and shows a toast, with no retry.
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect() failed", e);
                cancel();
                connectionFailed();
                return;
            }
            synchronized (BluetoothService.this) {
                // Cleared under the lock before connected runs, so a later connect or stop does
                // not close the socket that now belongs to the link.
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * 连接建立后收发数据的线程
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        /**
         * Both streams are buffered, and write flushes after each frame so the peer gets whole
         * frames.
         */
        private DataInputStream mmDataInStream;
        private DataOutputStream mmDataOutStream;
        /**
         * Cleared by cancel before the socket is closed, so the IOException that closing causes in
         * run is not reported as a lost link.
         */
        private boolean flag = true;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmDataInStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                mmDataOutStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                Log.e(TAG, "临时socket不能创建", e);
            }
        }

        public void run() {
            setName("ConnectedThread");
            while (flag) {
                try {
                    // Reads one frame: the length (which counts the code byte), the code, then the
                    // body through WifiService_Client.readBody with that length.
                    int len = mmDataInStream.readInt();
                    int code = mmDataInStream.read();
                    byte[] data = WifiService_Client.readBody(mmDataInStream, len);
                    // A frame with any other code is skipped after its body has been read.
                    if (code != 1) {
                        continue;
                    }
                    // The state picks the body type: a room request before STATE_CONNECTED_GAME, a
                    // game item after it.
                    if (BluetoothService.this.getState() != STATE_CONNECTED_GAME) {
                        BattlePB.Request req = BattlePB.Request.parseFrom(data);
                        int what;
                        switch (req.getCode()) {
                            case 3:
                                what = BaseGameRoom.CHANGE_ROOM_SETTING;
                                break;
                            case 4:
                                what = BaseGameRoom.QUIT_ROOM;
                                break;
                            case 5:
                                what = BaseGameRoom.GAME_START;
                                break;
                            // Any other request code is ignored; continue here moves on to the
                            // next frame of the while loop.
                            default:
                                continue;
                        }
                        // arg1 and arg2 are unused (-1), and the content string goes as obj, e.g.
                        // "1,3" for a setting.
                        mHandler.obtainMessage(what, -1, -1,
                                req.getContent().toStringUtf8()).sendToTarget();
                    } else {
                        // 接收到游戏数据
                        Ghostsrv.GpbGamingReq.Item item = Ghostsrv.GpbGamingReq.parseFrom(data).getItem(0);
                        // Only the first item is used, and it is passed on as "type,size", e.g.
                        // "4,1".
                        BaseUtil.onReceiveGameData(item.getType() + "," + item.getSize());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "断开连接", e);
                    // A read error after cancel is expected and stays silent; any other one is
                    // reported once, and the thread ends either way.
                    if (flag) {
                        connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * Synchronized so frames written from different threads don't interleave. A 10-byte body
         * goes out as length 11, code 1, then the 10 bytes. Write errors are only logged.
         */
        public synchronized void write(byte[] body) {
            try {
                mmDataOutStream.writeInt(body.length + 1);
                mmDataOutStream.write(1);
                mmDataOutStream.write(body);
                mmDataOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "不能写出", e);
            }
        }

        public void cancel() {
            // The flag comes first; closing the streams and the socket then unblocks readInt in
            // run.
            flag = false;
            try {
                mmDataInStream.close();
                mmDataOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭连接失败", e);
            }
        }
    }
}
