/*
 * Keeps classic Bluetooth serial links to bonded devices whose names pass a white list, up to a
 * set number of links, and feeds every received byte to parsers. After init() builds the single
 * instance, startConnect() turns auto-connect on and calls connectBondDevice(), which fills a
 * candidate list from the bonded devices and hands the first candidate to connectDevice(). One
 * shared ConnectDeviceRunnable opens the socket on the thread pool, records it in the
 * address-keyed maps, asks startConnecting() for the next candidate and then stays in readData()
 * until the stream fails. Failures and losses clear the runnable's busy marker and restart the
 * chain, and with no candidates the chain polls every six seconds.
 */
package com.elririo.bluetoothconnect.classic.manage;

import util.StringUtil;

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
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BlueManager3 implements DisconnectBlue {
    private static final String TAG = "BlueManager3";
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";
    /**
     * The single shared instance, created by init() and reset to null by close(), so getInstance()
     * returns null before init() and after close().
     */
    private static volatile BlueManager3 blueManager;
    private static int DEFAULT_BUFFER_SIZE = 256;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private EEGPowerDataListener eegPowerDataListener;
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Candidates still to try, filled by connectBondDevice(); startConnecting() always takes index
     * 0, and success, failure and loss each remove the entry they concern.
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();
    /**
     * Connected devices keyed by address; its size compared with maxConnectSize decides whether
     * more connects are started.
     */
    private Map<String, BluetoothDevice> mConnectedList = new ConcurrentHashMap<>();
    /**
     * Open sockets under the same address keys, closed by closeConnect() and
     * disconnectDeviceByMac().
     */
    private Map<String, BluetoothSocket> mConnectedSoket = new ConcurrentHashMap<>();
    /**
     * Upper bound on simultaneous links; with the default of 1, the chain stops after the first
     * success because connectDevice() and connectBondDevice() both find no free room.
     */
    private int maxConnectSize = 1;
    private OnConnectListener onConnectListener;
    private String filter;
    private IParder mIParder;
    private volatile Receiver mReceiver = new Receiver();
    /**
     * True while the receiver is registered, so close() unregisters it only once.
     */
    private boolean mNeed2unRegister;
    /**
     * Gate checked at each stage of a connect; stopConnecting() clears it so that pending polls
     * return and attempts in progress give up.
     */
    private boolean autoConnect = false;
    private ConnectDeviceRunnable connectDeviceRunnable;
    /**
     * One parser per device address, created lazily in readData() and cleared by closeConnect().
     */
    private Map<String, IParder> mParderMap = new HashMap<>();
    /**
     * Name patterns from setWhiteList(); while it is empty, no bonded device becomes a candidate.
     */
    private List<String> whiteList = new ArrayList<>();
    /**
     * Set by startConnect() so that a second call does not start a second chain.
     */
    private boolean isConnecting = false;
    /**
     * Built on the thread that runs init(), so the six-second poll in startConnecting() runs on
     * that thread's looper.
     */
    private Handler mHandler = new Handler();


    /**
     * Registers the adapter-state receiver at once, so Bluetooth being switched on later can
     * trigger a scan.
     */
    private BlueManager3(Context context) {
        this.mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectDeviceRunnable = new ConnectDeviceRunnable();
        registerReciver();
    }

    public static BlueManager3 getInstance() {
        return blueManager;
    }

    /**
     * Double-checked locking on the class. A null context returns the current instance, which is
     * null before the first successful call, and contexts passed in later calls are ignored.
     */
    public static BlueManager3 init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager3.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager3(context);
                }
            }
        }
        return blueManager;
    }

    /**
     * Dropping the failed candidate makes startConnecting() move on. For example, with candidates
     * [A, B], a failure of A leaves [B] and B is tried at once; with none left, the chain falls
     * back to the delayed poll.
     */
    private void connectFail(BlueConnectDevice blueConnectDevice) {
        if (blueConnectDevice != null) {
            mBondedList.remove(blueConnectDevice);
        }
        if (onConnectListener != null) {
            onConnectListener.onConnectFailed(blueConnectDevice);
        }
        // Clearing the busy marker lets connectDevice() accept the next attempt.
        connectDeviceRunnable.blueConnectDevice = null;
        startConnecting();
    }

    private void connectLost(BlueConnectDevice blueConnectDevice) {
        // Read before the maps shrink. At the maximum the scan chain from startConnecting() has
        // stopped. Below it the chain stopped too when a candidate was waiting, because the busy
        // runnable turned that connect away; with no candidate it is still polling. Either stopped
        // chain is restarted here.
        boolean isMax = maxConnectSize == mConnectedList.size();
        if (onConnectListener != null) {
            mConnectedList.remove(blueConnectDevice.getAddress());
            mConnectedSoket.remove(blueConnectDevice.getAddress());
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectionLost(blueConnectDevice);
        }
        connectDeviceRunnable.blueConnectDevice = null;
        if (isMax || mBondedList.size() > 0) {
            startConnecting();
        }
    }

    /**
     * awaitTermination with a zero timeout only checks whether the pool is already idle; if it is
     * not, shutdownNow() interrupts running tasks, such as a runnable sitting in readData().
     */
    private void executorServiceShoudown() {
        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                if (!mExecutorService.awaitTermination(0, TimeUnit.MILLISECONDS)) {
                    mExecutorService.shutdownNow();// Cancel currently executing tasks
                }
            } catch (InterruptedException e) {
                System.out.println("awaitTermination interrupted: " + e);
                mExecutorService.shutdownNow();
            }
        }
    }

    /**
     * Reads one byte per call and passes each byte first to the device's own Parser3 and then to
     * the shared parser set by setParder(). The loop runs on the pool thread of the connect and
     * ends only at end of stream or on an exception.
     */
    private void readData(BlueConnectDevice blueConnectDevice, InputStream inputStream, BluetoothSocket mSoket) {
        try {
            String address = blueConnectDevice.getAddress();
            int n;
            byte[] buf = new byte[1];
            // A Parser3 is created only if the data listener was set before the first read; it
            // receives this manager so it can close the link by address.
            if (!mParderMap.containsKey(address) && eegPowerDataListener != null) {
                LogUtil.e("添加解释器", address);
                mParderMap.put(address, new Parser3(eegPowerDataListener, this, address));
            }
            IParder mParder = mParderMap.get(address);
            while ((n = inputStream.read(buf)) != -1) {
                if (n > 0) {
                    if (mParder != null) {
                        mParder.parseByte(buf[0]);
                    }
                    if (mIParder != null) {
                        mIParder.parseByte(buf[0]);
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure, including one caused by the socket being closed elsewhere, closes
            // the stream and socket and reports the device as lost, which may restart the connect
            // chain.
            e.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (mSoket != null) {
                    mSoket.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            connectLost(blueConnectDevice);
        }
    }

    private void registerReciver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter1);
        mNeed2unRegister = true;
    }

    /**
     * Connects the first candidate when there is one; otherwise it schedules connectBondDevice()
     * in 6000 ms, which rescans bonded devices only while auto-connect is on and room remains.
     */
    private void startConnecting() {
        if (mBondedList.size() > 0) {
            connectDevice(mBondedList.get(0));
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        }
    }

    /**
     * Full teardown. The singleton field is cleared, so the next init() builds a fresh instance
     * with a new receiver and pool.
     */
    public void close() {
        try {
            closeConnect();
            isConnecting = false;
            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                // The flag becomes false here, so a second close() does not unregister again.
                mNeed2unRegister  = !mNeed2unRegister ;
            }
            mBondedList.clear();
            mReceiver = null;
            blueManager = null;
            autoConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto-connect is stopped first, so the read failures caused by the socket closes below end in
     * a poll that returns at once.
     */
    public void closeConnect() {
        stopConnecting();
        LogUtil.e(TAG, "closeConnect");
        mBondedList.clear();
        mParderMap.clear();
        // connectBondDevice() builds a new pool when connecting starts again after this shutdown.
        executorServiceShoudown();
        try {
            Collection<BluetoothSocket> values = mConnectedSoket.values();
            for (BluetoothSocket mSoket : values) {
                mSoket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mConnectedSoket.clear();
        mConnectedList.clear();
    }

    /**
     * Closes the socket only while it is connected and the adapter is on; otherwise it just logs.
     * The reading thread then sees the failure and reports the loss.
     */
    public void closeDevice(BluetoothSocket mSocket) {
        try {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mSocket != null && mSocket.isConnected()) {
                mSocket.close();
            } else {
                LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on start, on adapter STATE_ON and from the six-second poll. It rebuilds the candidate
     * list only when that list is empty, skips addresses already connected, and then starts the
     * connect chain; nothing happens once the link count has reached maxConnectSize.
     */
    public void connectBondDevice() {
        LogUtil.e(TAG, "Search Bond Device");
        if (!autoConnect) {
            return;
        }
        if (mExecutorService.isShutdown()) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        try {
            if (autoConnect && mBluetoothAdapter.enable() && maxConnectSize > mConnectedList.size()) {
                if (mBondedList.size() == 0) {
                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bondedDevice : bondedDevices) {
                        if (mConnectedList.containsKey(bondedDevice.getAddress())) {
                            continue;
                        }
                        // A white-list entry ending in *** matches any name that contains the
                        // entry with every *** removed, and any other entry must equal the name
                        // exactly. For example, EEG*** matches MyEEG-01, while EEG matches only a
                        // device named EEG. The first matching entry adds the device once.
                        for (String white : whiteList) {
                            boolean isok = false;
                            if (white.endsWith("***")) {
                                white = white.replace("***", "");
                                if (bondedDevice.getName() != null && bondedDevice.getName().contains(white)) {
                                    isok = true;
                                }
                            } else {
                                if (white.equals(bondedDevice.getName())) {
                                    isok = true;
                                }
                            }
                            if (isok) {
                                BlueConnectDevice blueConnectDevice = new BlueConnectDevice(bondedDevice);
                                mBondedList.add(blueConnectDevice);
                                LogUtil.e(TAG, "发现已绑定设备" + bondedDevice.getName());
                                break;
                            }
                        }
                    }
                }
                if (autoConnect) {
                    startConnecting();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the room is used up, no listener is set or the runnable is busy, so the
     * candidate stays in the list for a later attempt.
     */
    public synchronized void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e(TAG, "开始连接" + blueConnectDevice.getName());
        if (maxConnectSize > mConnectedList.size()) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // One shared runnable serves every attempt, and a non-null blueConnectDevice marks it
            // busy, so only one connect runs at a time. The method is synchronized, so two
            // threads cannot both find it free.
            if (onConnectListener != null && connectDeviceRunnable.blueConnectDevice == null) {
                onConnectListener.onConnectStart(blueConnectDevice);
                connectDeviceRunnable.blueConnectDevice = blueConnectDevice;
                mExecutorService.execute(connectDeviceRunnable);
            }
        }
    }

    /**
     * Also drops the listeners, the white list and the context, so later use needs init() and all
     * the setters again.
     */
    public void destroy() {
        close();
        mIParder = null;
        eegPowerDataListener = null;
        onConnectListener = null;
        whiteList.clear();
        filter = "";
        mContext = null;
    }

    @Override
    public void disconnectDeviceByMac(String macAddress) {
        BluetoothSocket bluetoothSocket = mConnectedSoket.get(macAddress);
        if (mBluetoothAdapter != null && mConnectedSoket.containsKey(macAddress)) {
            closeDevice(bluetoothSocket);
        }
    }

    public int getConnectSize() {
        return mConnectedList.size();
    }

    public boolean isCanConnect() {
        return autoConnect;
    }

    public void setEegPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        this.eegPowerDataListener = eegPowerDataListener;
    }

    /**
     * An empty value sets the filter to null; any other value is stored after StringUtil.normalize
     * with a comma separator.
     */
    public void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            this.filter = null;
        } else {
            this.filter = StringUtil.normalize(filter, ",");
        }
    }

    /**
     * Takes effect at the next room check; lowering it does not close links that are already open.
     */
    public void setMaxConnectSize(int maxConnectSize) {
        this.maxConnectSize = maxConnectSize;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setParder(IParder mIParder) {
        this.mIParder = mIParder;
    }

    /**
     * Splits a comma-separated list of name patterns, so "EEG***,Headset" gives two entries; null
     * or an empty string leaves the list empty.
     */
    public void setWhiteList(String whiteList) {
        this.whiteList.clear();
        if (TextUtils.isEmpty(whiteList)) {
            return;
        }
        String[] split = whiteList.split(",");
        for (String s : split) {
            this.whiteList.add(s);
        }
    }

    /**
     * Throws NullPointerException when the device has no Bluetooth adapter. autoConnect is set
     * before the isConnecting check, so a repeat call re-arms the gate without starting a second
     * chain.
     */
    public void startConnect() {
        autoConnect = true;
        if (isConnecting) {
            return;
        }
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } else {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        }
        isConnecting = true;
        connectBondDevice();
    }

    /**
     * Only clears the flags: open links stay open, and an attempt already inside the runnable
     * fails at its next autoConnect check.
     */
    public void stopConnecting() {
        isConnecting = false;
        autoConnect = false;
    }

    public class Receiver extends BroadcastReceiver {
        private Receiver() {}

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        if (state == BluetoothAdapter.STATE_ON) {
                            connectBondDevice();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A single instance is reused for every attempt, and its device field doubles as the busy
     * marker that connectDevice() checks.
     */
    public class ConnectDeviceRunnable implements Runnable {
        public BlueConnectDevice blueConnectDevice;
        private BluetoothSocket mSocket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;

        private ConnectDeviceRunnable() {}

        @Override
        public void run() {
            try {
                BluetoothDevice mDevice = blueConnectDevice.getDevice();
                if (!mConnectedList.containsKey(mDevice.getAddress())) {
                    LogUtil.e(TAG, "prepare to connect: " + mDevice.getAddress() + " " + mDevice.getName());
                    if (!autoConnect) {
                        connectFail(blueConnectDevice);
                        return;
                    }
                    // The class lock serializes socket setup, so only one socket connect and map
                    // update run at a time.
                    synchronized (BlueManager3.class) {
                        mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        if (mSocket == null) {
                            connectFail(blueConnectDevice);
                            return;
                        }
                        if (onConnectListener != null) {
                            onConnectListener.onConnectting(blueConnectDevice);
                        }
                        // connect() blocks until the link is up or throws; a throw lands in the
                        // catch below and in connectFail().
                        mSocket.connect();
                        inputStream = mSocket.getInputStream();
                        outputStream = mSocket.getOutputStream();
                        // Checked again after the blocking connect, because stopConnecting() or
                        // other links may have changed things in the meantime; the new socket is
                        // then closed and counted as a failure.
                        if (!autoConnect || mConnectedList.size() >= maxConnectSize) {
                            mSocket.close();
                            inputStream.close();
                            outputStream.close();
                            connectFail(blueConnectDevice);
                            return;
                        }
                        mConnectedList.put(mDevice.getAddress(), mDevice);
                        mConnectedSoket.put(mDevice.getAddress(), mSocket);
                        mBondedList.remove(blueConnectDevice);
                        if (onConnectListener != null) {
                            onConnectListener.onConnectSuccess(blueConnectDevice);
                        }
                        // Looks for the next candidate or schedules the poll; reading starts only
                        // after the lock is released.
                        startConnecting();
                    }
                    readData(blueConnectDevice, inputStream, mSocket);
                }
            } catch (Exception e) {
                // Any failure during setup closes whatever streams and socket were opened and
                // reports the candidate as failed.
                e.printStackTrace();
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                connectFail(blueConnectDevice);
            }
        }
    }
}
