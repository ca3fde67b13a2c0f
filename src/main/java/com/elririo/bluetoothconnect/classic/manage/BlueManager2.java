/*
 * Keeps one classic Bluetooth RFCOMM link as a process-wide singleton and connects on its own to a
 * bonded device whose name matches a comma-separated white list, retrying after failures. Control
 * enters at startConnect or the adapter-state receiver and reaches connectBondDevice. That method
 * fills mBondedList and passes its first entry to connectDevice, which submits a
 * ConnectDeviceRunnable to the executor. Once the socket is open, a ReadRunnable passes each
 * received byte to the parser. Failed or lost links go through connectFail or connectLost, which
 * remove the device and call connectBondDevice again. mCurrStatus, the socket and the streams are
 * shared by caller, handler and executor threads, and getInstance returns null until init is
 * called.
 */
package com.elririo.bluetoothconnect.classic.manage;

import util.StringFormat;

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
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements DisconnectBlue so other code can drop the current link by remote address.
 */
public class BlueManager2 implements DisconnectBlue {
    private final static String TAG = "BlueManager2";
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";
    /**
     * Volatile so the double-checked locking in init sees a fully built instance; close sets it
     * back to null so the next init builds a new manager.
     */
    private volatile static BlueManager2 blueManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mSocket;
    private Context mContext;
    /**
     * Runs connect, read and write tasks; close and closeConnect call shutdownNow on it, and
     * connectBondDevice replaces it with a new pool when it finds it shut down.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Candidates from the last white-list scan; index 0 is tried next, entries are removed on
     * failure or loss, and the list is rescanned only when it is empty.
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();
    private volatile Receiver mReceiver = new Receiver();
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private BlueManager2.ReadRunnable readRunnable;
    private static int DEFAULT_BUFFER_SIZE = 256;
    private IParder parser;
    /**
     * FREE is the only state in which connectBondDevice starts a new attempt; CONNECTING and
     * CONNECTED make it return without acting.
     */
    private volatile STATUS mCurrStatus = STATUS.FREE;
    private OnConnectListener onConnectListener;
    /**
     * Records that the receiver is registered, so close unregisters it once.
     */
    private boolean mNeed2unRegister;
    /**
     * Set by startConnect and setCanConnect; checked before every scan and again after the
     * blocking socket connect.
     */
    private boolean autoConnect = false;
    private List<String> whiteList = new ArrayList<>();
    private String filter;
    /**
     * Created on the thread that builds the manager and uses that thread's looper, so the delayed
     * 6000 ms retries run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Registers the receiver at once, so the adapter turning on later leads to connectBondDevice;
     * getDefaultAdapter can return null on hardware without Bluetooth, which startConnect reports.
     */
    private BlueManager2(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReciver();
    }

    /**
     * Calling getClass on a null argument throws NullPointerException; that is the whole check.
     */
    private void checkNotNull(Object o) {
        o.getClass();
    }

    /**
     * Retries after a lost link. For example, with [A, B] and A lost, the list becomes [B] and B
     * is tried at once without rescanning; with only A, the list empties and a rescan starts after
     * 6000 ms. The device is removed only when a listener is set.
     */
    private void connectLost(BlueConnectDevice blueConnectDevice) {
        mCurrStatus = STATUS.FREE;
        if (onConnectListener != null) {
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectionLost(blueConnectDevice);
        }
        if (mBondedList.size() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        } else
            connectBondDevice();
    }

    /**
     * Returns null before init and after close.
     */
    public static BlueManager2 getInstance() {
        return blueManager;
    }

    /**
     * A null context with no existing instance returns null; the context passed first is kept for
     * the instance's lifetime, and later contexts are ignored.
     */
    public static BlueManager2 init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager2.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager2(context);
                }
            }
        }

        return blueManager;
    }

    /**
     * Listens only for adapter state changes.
     */
    private void registerReciver() {
        if (mReceiver == null) mReceiver = new Receiver();
        android.content.IntentFilter intentFilter = new android.content.IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
        mNeed2unRegister = true;
    }

    /**
     * Full teardown that also clears the singleton, so a later init builds a new manager. An
     * exception in any close call skips the remaining steps; the catch only drops the socket
     * reference.
     */
    public void close() {
        try {
            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                // XOR with true flips the flag from true to false.
                mNeed2unRegister ^= true;
            }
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
                mExecutorService.shutdownNow();
            }
            mBondedList.clear();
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
     * Unlike close, this keeps the receiver, the singleton and autoConnect. It clears the
     * candidate list, so the next connectBondDevice rescans bonded devices.
     */
    public void closeConnect() {
        LogUtil.e(TAG, "closeConnect");
        mCurrStatus = STATUS.FREE;
        mBondedList.clear();
        try {
            if (mInputStream != null)
                mInputStream.close();
            if (mOutputStream != null)
                mOutputStream.close();
            if (mSocket != null)
                mSocket.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        mExecutorService.shutdownNow();
    }

    /**
     * Acts only while CONNECTED and the socket reports connected. Closing the socket makes the
     * reader's blocking read throw, which runs connectLost. Nulling readRunnable makes the next
     * connection create a new reader.
     */
    @SuppressLint("MissingPermission")
    public void closeDevice() {
        try {
            if (mCurrStatus != STATUS.CONNECTED) {
                LogUtil.e("blue", "the bluetooth is not conencted ! please connect devices !");
                return;
            }
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || (mSocket == null || !mSocket.isConnected())) {
                LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                return;
            }
            mSocket.close();
            mSocket = null;
            if (readRunnable != null) {
                readRunnable = null;
            }
            mCurrStatus = STATUS.FREE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans bonded devices against the white list and starts one connect. Example: white list
     * ["HC***", "Printer"] adds a device named "HC-05" because it contains "HC", and a device
     * named exactly "Printer"; the break stops at the first matching entry, so each device is
     * added at most once per scan.
     */
    public synchronized void connectBondDevice() {
        if (!autoConnect) {
            return;
        }
        if (mExecutorService.isShutdown()) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        try {

            // Moving to CONNECTING before the scan keeps repeated calls, such as from the receiver
            // or the delayed retries, from starting a second attempt while this one runs. The
            // method is synchronized, so calls from the receiver and from worker threads do not
            // interleave.
            if (autoConnect && mCurrStatus == STATUS.FREE && mBluetoothAdapter.enable()) {
                mCurrStatus = STATUS.CONNECTING;

                // Rescans only when the list is empty, so devices left from an earlier scan are
                // tried before any rescan.
                if (mBondedList.size() == 0) {
                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : bondedDevices) {
                        // a white list entry ending with "***" matches any name containing its prefix
                        for (String deviceName : whiteList) {
                            if (deviceName.endsWith("***")) {
                                if (device.getName() != null && device.getName().contains(deviceName.replace("***", ""))) {
                                    BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device);
                                    mBondedList.add(blueConnectDevice);
                                    LogUtil.e(TAG, device.getName());
                                    break;
                                }

                            } else if (deviceName.equals(device.getName())) {
                                BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device);
                                mBondedList.add(blueConnectDevice);
                                LogUtil.e(TAG, device.getName());
                                break;
                            }
                        }
                    }


                }
                if (autoConnect) {
                    if (mBondedList.size() > 0) {
                        connectDevice(mBondedList.get(0));
                    } else {
                        // No device matched: after 6000 ms the status goes back to FREE and the
                        // scan repeats, so the manager keeps polling while autoConnect stays true.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCurrStatus = STATUS.FREE;
                                connectBondDevice();

                            }
                        }, 6000);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the address and hands the blocking connect to the executor; checkBluetoothAddress
     * accepts only upper-case, colon-separated addresses.
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e("connectDevice", blueConnectDevice.getName());
        try {
            if (mCurrStatus == STATUS.CONNECTED) {
                LogUtil.e("blue", "the blue is connected !");
                return;
            }
            // Claiming CONNECTING here makes concurrent connectBondDevice calls return without
            // acting.
            mCurrStatus = STATUS.CONNECTING;

            // Discovery is cancelled first because a running discovery slows down connection
            // attempts.
            if (mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();
            if (TextUtils.isEmpty(blueConnectDevice.getAddress())) {
                throw new IllegalArgumentException("mac address is null or empty!");
            } else if (!BluetoothAdapter.checkBluetoothAddress(blueConnectDevice.getAddress())) {
                throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
            }
            // Without a listener, the attempt stops here and no connect task is submitted; the
            // status goes back to FREE so that a later attempt can start.
            if (onConnectListener == null) {
                mCurrStatus = STATUS.FREE;
                return;
            }
            if (onConnectListener != null)
                onConnectListener.onConnectStart(blueConnectDevice);
            ConnectDeviceRunnable connectDeviceRunnable = new ConnectDeviceRunnable(blueConnectDevice);
            checkNotNull(mExecutorService);
            mExecutorService.submit(connectDeviceRunnable);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same retry path as connectLost, but the listener gets onConnectFailed.
     */
    public void connectFail(BlueConnectDevice blueConnectDevice) {
        mCurrStatus = STATUS.FREE;
        if (onConnectListener != null) {
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectFailed(blueConnectDevice);
        }
        if (mBondedList.size() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        } else
            connectBondDevice();
    }


    /**
     * Beyond close, drops the parser, listener, white list and filter held by this instance.
     */
    public void destroy() {
        close();
        parser = null;
        onConnectListener = null;
        whiteList.clear();
        filter = "";
    }

    @Override
    public void disconnectDeviceByMac(String mac) {
        // Acts only when mac equals the connected remote device's address.
        if (mSocket != null && mSocket.getRemoteDevice().getAddress().equals(mac))
            closeDevice();
    }

    public STATUS getConnectStatus() {
        return mCurrStatus;
    }

    public boolean isCanConnect() {
        return autoConnect;
    }

    public boolean isConnected() {
        return mCurrStatus == STATUS.CONNECTED;
    }

    /**
     * Turning it off resets the status but leaves an open socket alone; a connect that is running
     * sees the flag after its blocking connect and closes the socket.
     */
    public void setCanConnect(boolean can) {
        autoConnect = can;
        if (!can)
            mCurrStatus = STATUS.FREE;
    }

    /**
     * A null or empty filter is stored as null and disconnects nothing. For example, a formatted
     * value "A,B," contains "A,", so a connected device named A is closed.
     */
    public void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            this.filter = null;
        } else {
            this.filter = StringFormat.withSeparator(filter, ",");
            if (isConnected()) {
                // Tests the formatted filter against the connected remote device's name followed by
                // a comma.
                if (this.filter.contains(mSocket.getRemoteDevice().getName() + ","))
                    closeDevice();
            }
        }
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setParser(IParder parser) {
        this.parser = parser;
    }

    /**
     * Entries are not trimmed: "A, B" yields "A" and " B", and " B" matches only a name that
     * starts with a space.
     */
    public void setWhiteList(String whiteList) {
        this.whiteList.clear();
        if (!TextUtils.isEmpty(whiteList)) {
            String[] whites = whiteList.split(",");
            for (String white : whites) {
                this.whiteList.add(white);
            }
        }
    }

    /**
     * Sets autoConnect before the adapter check, so the flag stays on even when the null check
     * throws. enable() returns before the adapter is on; the receiver then calls connectBondDevice
     * again once the state change arrives.
     */
    public void startConnect() {
        autoConnect = true;
        if (mBluetoothAdapter == null)
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        if (!mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.enable();
        connectBondDevice();
    }

    /**
     * Shared between write tasks and writeRunable; only accessed while holding the writeRunable
     * lock.
     */
    private byte[] writeBytes;

    /**
     * Returns at once; the bytes go out on an executor thread in whatever order the tasks take the
     * lock, and are dropped when no output stream is open.
     */
    public void write(final byte[] bytes) {
        // Each task sets the shared field and writes it under one lock, so every buffer is sent
        // once and whole.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (writeRunable) {
                    writeBytes = bytes;
                    writeRunable.run();
                }
            }
        });
    }

    /**
     * On a write failure it closes the output stream but leaves the field set and does not change
     * mCurrStatus or call connectLost.
     */
    Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            if (mOutputStream != null) {
                try {
                    mOutputStream.write(writeBytes);

                } catch (IOException e2) {
                    try {
                        mOutputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    e2.printStackTrace();

                }
            }
        }
    };

    public enum STATUS {
        CONNECTED,
        CONNECTING,
        FREE
    }


    /**
     * Private constructor, so only the manager creates receivers.
     */
    public class Receiver extends BroadcastReceiver {
        private Receiver() {
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Acts only on adapter state-change broadcasts and only on the single state value
                // in the switch; connectBondDevice still checks autoConnect and FREE itself.
                if ((action.hashCode() == -1530327060) && (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))) {
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (btState) {
                        case 12:
                            connectBondDevice();
                            break;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Performs the blocking socket connect on an executor thread, so callers of connectDevice are
     * not blocked.
     */
    public class ConnectDeviceRunnable implements Runnable {
        private BlueConnectDevice blueConnectDevice;

        public ConnectDeviceRunnable(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        public void run() {
            try {
                BluetoothDevice bluetoothDevice = blueConnectDevice.getDevice();
                mCurrStatus = STATUS.FREE;
                LogUtil.e(TAG, "prepare to connect: " + bluetoothDevice.getAddress() + " " + bluetoothDevice.getName());
                if (autoConnect) {
                    mCurrStatus = STATUS.CONNECTING;
                    // The socket uses a fixed service UUID; the insecure variant opens an
                    // unauthenticated RFCOMM channel.
                    mSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

                    if (mSocket != null) {
                        if (onConnectListener != null)
                            onConnectListener.onConnectting(blueConnectDevice);
                        // Blocks until the link is up or throws; a throw goes to the catch below,
                        // which closes whatever was opened and calls connectFail.
                        mSocket.connect();
                        mInputStream = mSocket.getInputStream();
                        mOutputStream = mSocket.getOutputStream();
                        mCurrStatus = STATUS.CONNECTED;
                        // Checks autoConnect again after the blocking connect, so
                        // setCanConnect(false) during a connect ends with the socket closed and
                        // connectFail.
                        if (!autoConnect) {
                            mSocket.close();
                            mOutputStream = null;
                            mInputStream = null;
                            connectFail(blueConnectDevice);
                            return;
                        }
                        if (onConnectListener != null) {
                            onConnectListener.onConnectSuccess(blueConnectDevice);
                            if (parser != null)
                                parser.setMac(blueConnectDevice.getAddress());

                        }
                        // One reader object is reused across connections; its device is updated
                        // before every submit so connectLost reports the current device.
                        if (readRunnable == null)
                            readRunnable = new ReadRunnable();
                        readRunnable.setBlueConnectDevice(blueConnectDevice);
                        mExecutorService.submit(readRunnable);

                    } else {
                        connectFail(blueConnectDevice);
                    }

                } else {
                    mSocket.close();
                    connectFail(blueConnectDevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (mInputStream != null)
                        mInputStream.close();

                    if (mOutputStream != null)
                        mOutputStream.close();
                    if (mSocket != null)
                        mSocket.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                connectFail(blueConnectDevice);
            }
        }

        ;
    }

    /**
     * Reads the input stream one byte at a time and passes each byte to the parser; bytes read
     * while the parser is null are discarded.
     */
    public class ReadRunnable implements Runnable {
        BlueConnectDevice blueConnectDevice;

        private ReadRunnable() {
        }

        public void run() {
            try {
                // Spins while a connect is still under way. The connect runnable sets CONNECTED before
                // submitting this one, so the loop normally exits at once; after a close the read
                // below fails and leads to connectLost.
                while (mCurrStatus == STATUS.CONNECTING) {
                }
                checkNotNull(mInputStream);

                byte[] buffer = new byte[1];
                int curByte = 0;
                // A return of -1 ends the loop and the task returns normally; only an exception
                // leads to the cleanup and connectLost below.
                while ((curByte = mInputStream.read(buffer)) != -1) {
                    if (curByte > 0 && parser != null)
                        parser.parseByte(buffer[0]);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    if (mInputStream != null)
                        mInputStream.close();

                    if (mOutputStream != null)
                        mOutputStream.close();
                    if (mSocket != null)
                        mSocket.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                connectLost(blueConnectDevice);
            }
        }

        /**
         * Set before each submit so a lost link is reported for the right device.
         */
        public void setBlueConnectDevice(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }
    }

}
