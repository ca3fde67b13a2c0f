/*
 * Keeps at most one classic RFCOMM link, because connect always runs stop first. Every received
 * chunk goes to bytesListener. A ConnectThread opens the socket and, on success, hands it to a
 * ConnectedThread that reads until an IOException. All writes to mState and to the two thread
 * fields happen while holding this object's lock. Each thread's report method first checks that
 * the calling thread is still the current one, so a replaced thread stays silent. write and
 * getConnectedDeviceMac act only in the connected state.
 */
package com.elririo.bluetoothconnect.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 经典蓝牙（RFCOMM 串口）连接。One thread connects, another reads. Every state change goes to the
 * Handler as what 1 with the state in arg1 (2 connecting, 3 connected, 4 failed, 5 lost) and the
 * device under "device_target"; failures also send what 5 with text under "toast".
 */
public class BluetoothChatService {

    /**
     * The well-known Serial Port Profile UUID. The remote device must advertise a service record
     * with it for the socket connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * stop sets STATE_NONE directly without messaging the Handler, so only the other four states
     * ever appear in arg1.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_LOST = 5;

    /**
     * Called on the reading thread, not the main thread, once per successful read. While it is
     * null, received bytes are discarded.
     */
    public OnReceiveBytesListener bytesListener;

    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Read and written only inside synchronized methods or blocks of this object.
     */
    private int mState = STATE_NONE;

    public BluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * connect holds the lock while the new thread starts, so that thread's connected or
     * connectionFailed call must wait until this method returns. CONNECTING therefore always
     * reaches the Handler before the result does. The secure flag chooses between an authenticated
     * and an insecure RFCOMM socket.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        stop();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING, device);
    }

    /**
     * Closing a socket makes a blocked connect or read throw. The thread that owns it then finds
     * it is no longer current and reports nothing. When nothing is open, this only resets mState.
     */
    public synchronized void stop() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mState = STATE_NONE;
    }

    /**
     * The thread is picked up under the lock but written to outside it, so a slow write does not
     * block the synchronized methods. If stop runs in between, the write fails on the closed
     * socket, and its lost report is ignored. In any other state the bytes are dropped.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    public synchronized boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    /**
     * Returns an empty string, not null, when no link is up. While connected, mConnectedThread is
     * always set, because both are assigned together.
     */
    public synchronized String getConnectedDeviceMac() {
        if (mState != STATE_CONNECTED) return "";
        return mConnectedThread.device.getAddress();
    }

    /**
     * Callers hold the lock. Messages are queued in call order, so the Handler sees states in the
     * order they were set.
     */
    private void setState(int state, BluetoothDevice device) {
        mState = state;
        Message msg = mHandler.obtainMessage(1, state, -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("device_target", device);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Each toast is queued right after its state message, so the Handler gets the state change
     * first.
     */
    private void toast(String text) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * A thread replaced by stop or a newer connect returns here without reporting. The CONNECTED
     * state is sent before the reader starts, so isConnected is already true when the first bytes
     * reach the listener.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectThread != from) return;
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket, device);
        setState(STATE_CONNECTED, device);
        mConnectedThread.start();
    }

    private synchronized void connectionFailed(ConnectThread from, BluetoothDevice device) {
        if (mConnectThread != from) return;
        mConnectThread = null;
        setState(STATE_FAILED, device);
        toast("无法连接设备");
    }

    private synchronized void connectionLost(ConnectedThread from) {
        // A link closed by stop() is no longer current and reports nothing.
        if (mConnectedThread != from) return;
        // Clearing the field first means a later failure from the same thread, such as a write
        // error after the read loop has ended, is no longer current. Each link therefore reports
        // lost only once.
        mConnectedThread = null;
        setState(STATE_LOST, from.device);
        toast("设备连接已断开");
    }

    /**
     * Makes one connection attempt and ends. It reports through either connected or
     * connectionFailed, never both.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        /**
         * Volatile because cancel runs on another thread and must see the socket that run created.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // 搜索会拖慢连接
                mAdapter.cancelDiscovery();
                // Blocks until the link is up or fails. A socket closed by stop makes it throw
                // here.
                socket.connect();
            } catch (IOException e) {
                // The socket is closed before the failure is reported. A thread that stop has
                // already replaced is then ignored by connectionFailed.
                cancel();
                connectionFailed(this, device);
                return;
            }
            connected(this, socket, device);
        }

        void cancel() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Owns an open socket. run reads on its own thread, while write sends on whichever thread
     * calls it.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        /**
         * Set by cancel before the socket is closed, so a chunk read at the same moment as a stop
         * is dropped rather than delivered.
         */
        private volatile boolean cancelled;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            this.socket = socket;
            this.device = device;
        }

        @Override
        public void run() {
            // 1024 bytes is the most one read can deliver; a longer burst arrives as several
            // onReceive calls.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    int bytes = in.read(buffer);
                    // read returns -1 at end of stream. Throwing sends that case down the same
                    // lost path as a socket error.
                    if (bytes < 0) throw new IOException("stream closed");
                    if (cancelled) return;
                    if (bytesListener != null) {
                        // The shared buffer is copied to the exact length, so the listener may
                        // keep the array. For example, a 20-byte read gives a 20-byte copy with
                        // len 20.
                        bytesListener.onReceive(Arrays.copyOf(buffer, bytes), bytes, device.getAddress());
                    }
                }
            } catch (IOException e) {
                // The socket is closed first so that any concurrent write fails at once.
                // connectionLost then reports only if this thread is still current.
                cancel();
                connectionLost(this);
            }
        }

        /**
         * A failed write ends the link exactly as a failed read does.
         */
        void write(byte[] out) {
            try {
                OutputStream os = socket.getOutputStream();
                os.write(out);
                os.flush();
            } catch (IOException e) {
                cancel();
                connectionLost(this);
            }
        }

        /**
         * Closing the socket is what unblocks a read waiting in run.
         */
        void cancel() {
            cancelled = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
