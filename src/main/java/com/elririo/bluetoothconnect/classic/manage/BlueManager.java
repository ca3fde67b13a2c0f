/*
 * Runs a single shared classic-Bluetooth session: it searches for bonded devices, connects to one
 * over RFCOMM, streams incoming bytes to a parser and writes outgoing bytes. init creates the
 * instance and registers a receiver; startScanDevice turns on auto-connect and either enables the
 * adapter or starts a search. Bonded devices that pass the white and black lists go into a pending
 * map and a result list, and connections run on a thread pool. The first task opens the socket,
 * and a second task then reads from it one byte at a time. Any failure or lost link calls
 * connectBondDevice, which tries the next pending device or searches again, as long as
 * auto-connect is on. mCurrStatus is the state shared across the receiver and pool threads.
 */
package com.elririo.bluetoothconnect.classic.manage;

import util.Strings;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.bean.MessageBean;
import com.elririo.bluetoothconnect.classic.listener.IErrorListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.classic.listener.OnSearchDeviceListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("MissingPermission")
public class BlueManager implements DisconnectBlue {
    private static final String TAG = BlueManager.class.getSimpleName();
    /**
     * 设备无蓝牙模块提示
     */
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";

    /**
     * searchDevices starts only from FREE, connectDevice refuses to start while CONNECTED, and
     * ReadRunnable waits for CONNECTED before it reads.
     */
    public enum STATUS {
        DISCOVERING,
        CONNECTED,
        CONNECTING,
        FREE
    }

    private ExecutorService mExecutorService;
    private OnSearchDeviceListener mOnSearchDeviceListener;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile Receiver mReceiver;
    private Context mContext;

    /**
     * Devices accepted during the current search. It is cleared when a search starts, set to null
     * by close, and recreated by the next search.
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();
    /**
     * Pending devices keyed by address. A device is removed once it connects or fails, and
     * connectBondDevice takes its next candidate from here. The map is written from the receiver
     * and from pool threads.
     */
    private Map<String, BlueConnectDevice> needConnectDevice = new ConcurrentHashMap<>();
    /**
     * Volatile because ReadRunnable polls it in a loop on a pool thread while other threads change
     * it.
     */
    private volatile STATUS mCurrStatus;
    private boolean mNeed2unRegister;
    private OnConnectListener onConnectListener;
    private IParder parser;
    private Queue<MessageBean> mMessageBeanQueue = new LinkedBlockingQueue<>();
    /**
     * The read loop checks this only between single-byte reads, so clearing it stops a reader
     * after its next byte or once its socket closes.
     */
    private volatile boolean mReadable = true;   //是否能读取消息
    /**
     * Gate for the whole automatic cycle. While it is false, searchDevices does nothing,
     * connectBondDevice returns, and a finished connect is closed and reported as failed.
     */
    private boolean autoConnect = false;
    private ReadRunnable readRunnable;

    /**
     * Stored wrapped in commas, so a lookup for ",name," matches whole names. For example, "A,B"
     * becomes ",A,B,". Empty means every name is allowed.
     */
    private String whiteList = "";
    /**
     * Device names to skip, checked as the name followed by a comma. Null means no name is
     * blocked.
     */
    private String filter;


    /**
     * The context passed to init holds the receiver registrations, and close later unregisters
     * from that same context.
     */
    private BlueManager(Context context) {
        mCurrStatus = STATUS.FREE;
        mExecutorService = Executors.newCachedThreadPool();
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReciver();
    }

    /**
     * The same receiver is registered once per action: adapter state change, device found and
     * discovery finished. The discovery-started action is not among them.
     */
    private void registerReciver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
        //蓝牙状态变化、查找到设备、结束搜索广播
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        // Lets close unregister only once.
        mNeed2unRegister = true;
    }

    /**
     * Runs on the pool and blocks on the socket connect. It publishes the socket and streams into
     * the shared fields that the reader and writer use.
     */
    public class ConnectDeviceRunnable implements Runnable {
        private BlueConnectDevice blueConnectDevice;

        public ConnectDeviceRunnable(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try {
                BluetoothDevice device_temp = blueConnectDevice.getDevice();
                // Discovery is stopped first, because an ongoing discovery slows down a new
                // connection.
                mBluetoothAdapter.cancelDiscovery();
                mCurrStatus = STATUS.CONNECTING;
                LogUtil.e(TAG, "prepare to connect: " + device_temp.getAddress() + " " + device_temp.getName());
                if (autoConnect) {
                    // Opens an insecure RFCOMM socket to the standard Serial Port Profile UUID.
                    mSocket = device_temp.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    // Blocks until the link is up or throws. A throw jumps to the catch below,
                    // which cleans up and moves to the next device.
                    mSocket.connect();
                    if (onConnectListener != null) {
                        onConnectListener.onConnectting(blueConnectDevice);
                    }
                    //获取输入输出流.
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    mCurrStatus = STATUS.CONNECTED;
                    // autoConnect is checked again because it may have been switched off during
                    // the blocking connect. In that case the new socket is closed, the status goes
                    // back to FREE and the attempt is reported as failed.
                    if (autoConnect) {
                        needConnectDevice.remove(blueConnectDevice.getAddress());
                        if (onConnectListener != null) {
                            onConnectListener.onConnectSuccess(blueConnectDevice);
                            if (parser != null) {
                                parser.setMac(blueConnectDevice.getAddress());
                            }
                        }
                        // One reader instance is reused across connections, and only the device it
                        // reports on is replaced.
                        if (readRunnable == null) {
                            readRunnable = new ReadRunnable();
                        }
                        readRunnable.setBlueConnectDevice(blueConnectDevice);
                        mExecutorService.submit(readRunnable);
                    } else {
                        mSocket.close();
                        mOutputStream = null;
                        mInputStream = null;
                        mCurrStatus = STATUS.FREE;
                        if (onConnectListener != null) {
                            onConnectListener.onConnectFailed(blueConnectDevice);
                        }
                    }
                } else {
                    // When auto-connect is already off, this closes whatever socket the field
                    // currently holds and reports the attempt as failed.
                    mSocket.close();
                    if (onConnectListener != null) {
                        onConnectListener.onConnectFailed(blueConnectDevice);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onConnectListener.onConnectFailed(blueConnectDevice);
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                mCurrStatus = STATUS.FREE;
                needConnectDevice.remove(blueConnectDevice.getAddress());
                connectBondDevice();
            }
        }
    }

    /**
     * 蓝牙设备搜索广播器
     */
    public class Receiver extends BroadcastReceiver {
        private Receiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                int key = -1;
                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        key = 0;
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        key = 1;
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        key = 2;
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        key = 3;
                        break;
                }
                switch (key) {
                    case 0:
                        if (mOnSearchDeviceListener != null) {
                            mOnSearchDeviceListener.onStartDiscovery();
                        }
                        break;
                    case 1:
                        // Accepts only bonded devices that appear in the white list (when one is
                        // set) and do not appear in the black list. For example, with white list
                        // ",A,B," a device named "B" passes, because ",B," is found.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        //只处理已配对的设备
                        if (device.getBondState() != BluetoothDevice.BOND_NONE
                                && device.getBondState() == BluetoothDevice.BOND_BONDED
                                && mBondedList != null && //设备列表未被释放
                                (TextUtils.isEmpty(whiteList) || whiteList.contains("," + device.getName() + ",")) &&    //白名单名字判断
                                (TextUtils.isEmpty(filter) || !filter.contains(device.getName() + ","))  //黑名单名字判断
                        ) {
                            // The signal strength arrives as a short and falls back to
                            // Short.MIN_VALUE when the broadcast carries none.
                            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                            BlueConnectDevice obj = new BlueConnectDevice(device, rssi, null, 2);
                            mBondedList.add(obj);
                            needConnectDevice.put(device.getAddress(), obj);
                            // The first accepted device is connected right away. connectDevice
                            // then sets CONNECTING, so devices found later in the same discovery
                            // are only queued in the map.
                            if (autoConnect && mCurrStatus == STATUS.DISCOVERING) {
                                connectDevice(obj);
                            }
                        }
                        break;
                    case 2:
                        if (mOnSearchDeviceListener != null) {
                            // The same list is passed for both arguments.
                            mOnSearchDeviceListener.onSearchCompleted(mBondedList, mBondedList);
                        }
                        // Only a search ends here; a connect that cancelled discovery keeps its status.
                        if (mCurrStatus == STATUS.DISCOVERING) {
                            mCurrStatus = STATUS.FREE;
                        }
                        // An empty search with auto-connect on retries after 3000 ms. The Handler
                        // is bound to the receiver's main-thread looper.
                        if (mBondedList.size() == 0 && autoConnect) {
                            //延时3秒，重新搜索

                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            searchDevices();
                                        }
                                    },
                                    3000);
                        }
                        break;
                    case 3:
                        // Only STATE_ON is acted on. This is how a search follows once
                        // startScanDevice has asked a disabled adapter to enable.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        if (state == BluetoothAdapter.STATE_ON) {
                            searchDevices();
                            return;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnectDeviceByMac(String mac) {
        if (mSocket != null && mSocket.getRemoteDevice().getAddress().equals(mac)) {
            closeDevice();
        }
    }

    /**
     * Waits until the status is CONNECTED, then reads one byte at a time and hands each byte to
     * the parser.
     */
    public class ReadRunnable implements Runnable {
        BlueConnectDevice blueConnectDevice;

        private ReadRunnable() {
        }

        @Override
        public void run() {
            try {
                // Setting the flag back to true here undoes the false that connectDevice set
                // before this connection began.
                mReadable = true;
                while (mCurrStatus != STATUS.CONNECTED && mReadable) ;
                checkNotNull(mInputStream);
                blueConnectDevice.getDevice().getAddress();
                byte[] tmp = new byte[1];
                while (mReadable) {
                    int read = mInputStream.read(tmp);
                    // End of stream ends the loop quietly, without a lost-connection callback and
                    // without a status change.
                    if (read == -1) {
                        break;
                    }
                    if (read > 0) {
                        if (parser != null) {
                            parser.parseByte(tmp[0]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (onConnectListener != null) {
                    onConnectListener.onConnectionLost(blueConnectDevice);
                }

                mCurrStatus = STATUS.FREE;
                connectBondDevice();
            }
        }

        public void setBlueConnectDevice(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }
    }


    /**
     * Shared by the connect, read and write tasks and by close and closeDevice.
     */
    private BluetoothSocket mSocket;    //连接socket
    private InputStream mInputStream;   //输入流socket
    private OutputStream mOutputStream; //输出流

    /**
     * 发送信息至单片机.
     */
    private byte[] writeBytes;

    /**
     * Does nothing when no output stream exists. If a write fails, the stream is closed but the
     * field still points to it.
     */
    Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            if (mOutputStream != null) {
                try {
                    mOutputStream.write(writeBytes);
                } catch (IOException e) {
                    try {
                        mOutputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
    };

    public void write(final byte[] instruction) {
        // Each task sets the shared field and writes it under one lock, so every message is sent
        // once and whole.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (writeRunable) {
                    writeBytes = instruction;
                    writeRunable.run();
                }
            }
        });
    }

    /**
     * Reports the auto-connect flag.
     */
    public boolean isCanConnect() {
        return autoConnect;
    }

    public void setParser(IParder parder) {
        parser = parder;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public boolean isConnected() {
        return mCurrStatus == STATUS.CONNECTED;
    }

    /**
     * getInstance returns null before init and again after close.
     */
    private static volatile BlueManager blueManager;

    public static BlueManager getInstance() {
        return blueManager;
    }

    /**
     * Double-checked creation. A null context never creates an instance, so it returns the
     * existing one or null.
     */
    public static BlueManager init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager(context);
                }
            }
        }
        return blueManager;
    }

    /**
     * Tears everything down: discovery, receiver, queue, reader, socket, streams and pool. It also
     * clears the singleton, so init must be called again before further use. The pool is shut down
     * without waiting for running tasks.
     */
    public void close() {
        try {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothAdapter = null;
                blueManager = null;
            }
            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mNeed2unRegister = !mNeed2unRegister;
            }
            if (mMessageBeanQueue != null) {
                mMessageBeanQueue.clear();
                mMessageBeanQueue = null;
            }
            // Cleared before the socket is closed, so the reader does not go on reading once its
            // blocked read fails.
            mReadable = false;
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }
            mBondedList = null;
            mReceiver = null;
            blueManager = null;
            mCurrStatus = STATUS.FREE;
            autoConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
            mSocket = null;
        }
    }

    /**
     * Sets whether the reader keeps consuming bytes; the change takes effect after the reader's
     * next byte.
     */
    public void pauseBlue(boolean continueReceiveChannel, boolean reset) {
        mReadable = continueReceiveChannel;
    }

    /**
     * 设置蓝牙设备扫描时的白名单
     */
    public void setWhiteList(String whiteList) {
        if (TextUtils.isEmpty(whiteList)) {
            this.whiteList = "";
            return;
        }
        this.whiteList = "," + whiteList + ",";
    }
    /**
     * 关闭当前连接的蓝牙RFCOMM
     */
    @SuppressLint("MissingPermission")
    public void closeDevice() {
        try {
            if (mCurrStatus == STATUS.CONNECTED) {
                mReadable = false;
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mSocket != null && mSocket.isConnected()) {
                    mSocket.close();
                    mSocket = null;
                    if (readRunnable != null) {
                        readRunnable = null;
                    }
                    mCurrStatus = STATUS.FREE;
                } else {
                    LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                }
            } else {
                LogUtil.e("blue", "the bluetooth is not conencted ! please connect devices !");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 侦检
     */
    public void searchDevices() {
        if (autoConnect) {
            try {
                if (mCurrStatus == STATUS.FREE) {
                    mCurrStatus = STATUS.DISCOVERING;
                    needConnectDevice.clear();
                    if (mBondedList == null) {
                        mBondedList = new ArrayList<>();
                    }
                    if (mBluetoothAdapter == null) {
                        if (mOnSearchDeviceListener != null) {
                            mOnSearchDeviceListener.onError(new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE));
                            return;
                        }
                    }
                    mBondedList.clear();
                    if (!mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.startDiscovery();
                    }
                    if (mOnSearchDeviceListener != null) {
                        mOnSearchDeviceListener.onStartDiscovery();
                    }
                    LogUtil.e(TAG, "开始扫描3.0设备");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public STATUS getConnectStatus() {
        return mCurrStatus;
    }

    /**
     * Turning the flag off ends a DISCOVERING status right away, without cancelling discovery on
     * the adapter. A connect already in progress sees the flag when it finishes.
     */
    public void setCanConnect(boolean bo) {
        autoConnect = bo;
        if (!bo && mCurrStatus == STATUS.DISCOVERING) {
            mCurrStatus = STATUS.FREE;
        }
    }

    /**
     * Next step after a failure or lost link. It connects the first pending address, or searches
     * again when none is left.
     */
    private void connectBondDevice() {
        //闭链后的自动连接
        if (!autoConnect || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        if (needConnectDevice.size() > 0) {      //还有设备没有连接上，先连上这个设备
            Set<String> strings = needConnectDevice.keySet();
            // Map order decides which pending device comes first, not the order devices were
            // found.
            for (String device : strings) {      //取出第一个设备
                connectDevice(needConnectDevice.get(device));
                return;
            }
        } else {
            //没有待连接的设备时重新搜索
            searchDevices();
        }
    }

    /**
     * Refuses while CONNECTED and marks CONNECTING before checking the address. The address must
     * be non-empty and in the uppercase form that checkBluetoothAddress accepts. A bad address
     * resets the status to FREE, drops the device and moves on to the next one.
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e("connectDevice",blueConnectDevice.getName());
        try {
            if (mCurrStatus == STATUS.CONNECTED) {
                LogUtil.e("blue", "the blue is connected !");
                return;
            }
            mCurrStatus = STATUS.CONNECTING;
            if(TextUtils.isEmpty(blueConnectDevice.getAddress())){
                throw new IllegalArgumentException("mac address is null or empty!");
            }
            if(!BluetoothAdapter.checkBluetoothAddress(blueConnectDevice.getAddress())){
                throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
            }
            // Stops an old read loop so it does not consume bytes during the new connection.
            mReadable = false;
            if (onConnectListener != null) {
                if (onConnectListener != null) {
                    onConnectListener.onConnectStart(blueConnectDevice);
                }
                // The connection task is submitted only when a connect listener is set.
                ConnectDeviceRunnable connectDeviceRunnable = new ConnectDeviceRunnable(blueConnectDevice);
                checkNotNull(mExecutorService);
                mExecutorService.submit(connectDeviceRunnable);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mCurrStatus = STATUS.FREE;
            needConnectDevice.remove(blueConnectDevice.getAddress());
            connectBondDevice();
        }
    }

    /**
     * Turns auto-connect on. It throws when the device has no adapter. A disabled adapter is asked
     * to enable, and the receiver's STATE_ON case then starts the search.
     */
    @SuppressLint("MissingPermission")
    public void startScanDevice() {
        autoConnect = true;
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        } else if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        } else {
            searchDevices();
        }
    }

    /**
     * Throws NullPointerException for a null argument.
     */
    private void checkNotNull(Object o) {
        Objects.requireNonNull(o);
    }


    /**
     * An empty argument clears the black list. Otherwise the formatted string becomes the black
     * list, and a connected device whose name now matches is dropped from the pending map and
     * disconnected.
     */
    public void setFilter(String str) {
        if (TextUtils.isEmpty(str)) {
            filter = null;
            return;
        }
        filter = Strings.format(str, ",");
        // Checks the formatted filter, as the receiver does, against the connected remote
        // device's name followed by a comma.
        if (isConnected() && filter.contains(mSocket.getRemoteDevice().getName() + ",")) {
            needConnectDevice.remove(mSocket.getRemoteDevice().getAddress());
            closeDevice();
        }
    }
}
