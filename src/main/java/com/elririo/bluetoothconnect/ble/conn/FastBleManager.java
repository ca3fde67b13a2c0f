/*
 * Scans for BLE devices, connects to those whose advertised name is in a comma-separated white
 * list, and subscribes to their read characteristic so incoming bytes reach a per-listener parser.
 * A scan result triggers connectBleDevice and stops the scan; on success a free BleHandler is
 * bound to the device after a 100 ms delay and subscribed through the shared BleManagerHolder
 * instance. Each handler is registered by setMultiEEGPowerDataListener and serves at most one
 * device, so the number of registered handlers caps how many devices get notifications.
 * connectedDevices is filled only when a subscription succeeds and is emptied on disconnect, and
 * every connection and subscription event is reported through mOnConnectListener, which must be
 * set before connecting.
 */
package com.elririo.bluetoothconnect.ble.conn;

import blegatt.BleController;
import blegatt.GattAccess;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.MultiEEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;
import com.clj.fastble.data.BleDevice;

import blemanager.BleManager;
import blemanager.BleManagerHolder;

import bleconnection.GattConnection;

import blecallback.ConnectCallback;
import blecallback.NotifyCallback;
import blecallback.ScanCallback;
import blecallback.WriteCallback;

import blecollection.LruMap;

import bleexception.BleException;

import blescan.BleConfig;
import blescan.ScannerHolder;

import blestate.ScanState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FastBleManager implements DisconnectBlue {
    /**
     * Holds the single shared instance; it is volatile so that the double-checked locking in init
     * sees a fully built object.
     */
    private static volatile FastBleManager instance = null;
    private Context context;
    //白名单
    private List<String> whiteList = new ArrayList<String>();
    /**
     * One handler per registered listener; each is free or bound to exactly one device, and
     * binding always picks the first free one in registration order.
     */
    private ArrayList<BleHandler> handlers = new ArrayList<BleHandler>();
    //暂停扫描时的缓存设备
    private ArrayList<BleDevice> cacheDevices = new ArrayList<BleDevice>();
    //当前连接成功的设备
    private ArrayList<BleDevice> connectedDevices = new ArrayList<BleDevice>();
    private EEGPowerDataListener eegPowerDataListener;
    private MultiEEGPowerDataListener multiEEGPowerDataListener;
    private OnConnectListener mOnConnectListener;
    /**
     * While true, white-listed devices seen by the scan are queued in cacheDevices instead of
     * being connected.
     */
    private Boolean pause = false; //扫描暂停标志
    private IParder mIParder;
    private BleDevice mBleDevice;

    /**
     * Creates the instance on the first call that passes a non-null context; later calls return it
     * and ignore their context, and a null context before creation returns null.
     */
    public static FastBleManager init(Context context){
        if (instance == null && context != null) {
            synchronized (FastBleManager.class) {
                if (instance == null) {
                    instance = new FastBleManager(context);
                }

            }
        }
        return instance;
    }

    /**
     * Only an Application or an Activity, through its Application, initializes the library here,
     * with scan timeout 0, one reconnect attempt and a 5000 ms reconnect interval; any other
     * context type leaves the library settings untouched.
     */
    private FastBleManager(Context context){
        this.context = context;
        if (Application.class.isInstance(context)){
            BleManagerHolder.instance.init((Application)context);
            //高级设置
            BleConfig boptions = new BleConfig();
            boptions.timeout = 0;
            BleManagerHolder.instance.bleScanRuleConfig =boptions;
            BleManagerHolder.instance.reConnectCount = 1;
            BleManagerHolder.instance.reConnectInterval = 5000;
        }else if (Activity.class.isInstance(context)){
            BleManagerHolder.instance.init(((Activity)context).getApplication());
            //高级设置
            BleConfig boptions = new BleConfig();
            boptions.timeout = 0;
            BleManagerHolder.instance.bleScanRuleConfig =boptions;
            BleManagerHolder.instance.reConnectCount = 1;
            BleManagerHolder.instance.reConnectInterval = 5000;
        }
    }


    /**
     * A scan already in progress is stopped first, so only one scan callback is active at a time.
     */
    public void startScanBleDevice(){
        final BleManager manager = BleManagerHolder.instance;
        BleController scanner = ScannerHolder.scanner;
        if ((ScanState) scanner.data == ScanState.STATE_SCANNING){
            scanner.stopScan();
        }
        manager.scan(new ScanCallback() {

            @Override
            public void onScanStarted(boolean success) {
                Log.e("fast","scan start");
            }

            @Override
            public void onScanning(final BleDevice bleDevice) {
                            Log.e("fast",bleDevice.getMac()+"-"+bleDevice.getName());
                            // When not paused, a device queued during an earlier pause is
                            // connected ahead of the device just seen, and the current result is
                            // then dropped; only with an empty queue is the current device matched
                            // against the white list by name, not by MAC.
                            if (!pause) {
                                if (cacheDevices.size()>0){
                                    Log.e("fast",String.valueOf(cacheDevices.size()));
                                    BleDevice tmpDevice = cacheDevices.get(0);
                                    connectBleDevice(tmpDevice);
                                    // Stopping after one connection is started means each scan
                                    // session connects at most one device; startScanBleDevice must
                                    // be called again for the next one.
                                    stopScanBleDevice();
                                    // The head is removed after it is used, so queued devices are
                                    // served first-in first-out, one per scan result.
                                    cacheDevices.remove(0);
                                }else {
                                    if (whiteList.contains(bleDevice.getName())) {
                                        Log.e("fast contain",bleDevice.getName());
                                        connectBleDevice(bleDevice);
                                        stopScanBleDevice();
                                    }
                                }
                            }else {
                                if (whiteList.contains(bleDevice.getName())) {
                                    cacheDevices.add(bleDevice);
                                }
                            }


            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.e("fast","scan finish");
            }
        });
    }

    public void stopScanBleDevice() {
        final BleManager manager = BleManagerHolder.instance;
        ScannerHolder.scanner.stopScan();
    }

    @Override
    public void disconnectDeviceByMac(String macAddress){
        final BleManager manager = BleManagerHolder.instance;
        ArrayList<BleDevice> bleDevices = manager.getAllConnectedDevice();
        for (int i = 0;i < bleDevices.size();i++){
            if (bleDevices.get(i).getMac().equals(macAddress)){
                manager.disconnect(bleDevices.get(i));
            }
        }
    }

    /**
     * Replaces the white list with the comma-separated entries, untrimmed, so "A, B" stores "A"
     * and " B"; a null or empty string leaves the list empty and no scanned device will match.
     */
    public void setWhiteList(String addresList){
        whiteList.clear();
        if (!TextUtils.isEmpty(addresList)){
            String[] address = addresList.split(",");
            for (int i = 0;i<address.length;i++){
                whiteList.add(address[i]);
            }
        }
        Log.e("FastBleManager",whiteList.toString());
    }

    public void setParder(IParder iParder) {
        this.mIParder = iParder;
    }

    /**
     * Returns without subscribing when no handler is registered or all are bound, leaving the
     * device connected but never reported as successfully connected.
     */
    private void notifyBleDevice(final BleDevice bleDevice){
        BleHandler handler = null;
        if (handlers.size() > 0){
            Iterator<BleHandler> iterator = handlers.iterator();
            while (iterator.hasNext()){
                BleHandler tmpHandler = iterator.next();
                if (!tmpHandler.hasDevice()){
                    handler = tmpHandler;
                    break;
                }
            }
        }else {
            return;
        }
        if (handler != null){
            // The device is bound, which also creates its parser, before the subscription is
            // requested, so the first notification already has a parser to receive it.
            handler.setBleDevice(bleDevice);
            BleManagerHolder.instance.notify(bleDevice, UUIDUtils.CMD_SERVICE.toString(),
                    UUIDUtils.CMD_READ_CHARACTERISTIC.toString(), handler.bleNotifyCallback);
        }

    }

    /**
     * Both this connect and the later subscription run 100 ms after being posted, on a Handler
     * bound to the Looper of the calling thread, so the caller must be on a thread with a Looper.
     */
    public void connectBleDevice(final BleDevice bleDevice){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManagerHolder.instance.connect(bleDevice, new ConnectCallback() {
                    @Override
                    public void onStartConnect() {
                        mOnConnectListener.onConnectStart(new BlueConnectDevice(bleDevice.mDevice));
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        Log.e("fast","failed");
                        mOnConnectListener.onConnectFailed(new BlueConnectDevice(bleDevice.mDevice));
                    }

                    @Override
                    public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {

                        Log.e("fast","success");
                        // The most recently connected device becomes the target of
                        // writeToFirstDeviceWithValue.
                        mBleDevice = bleDevice;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyBleDevice(bleDevice);
                            }
                        },100);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        Log.e("fast","disconnected");
                        // Frees the first handler bound to the disconnected MAC so a later
                        // connection can reuse it.
                        for (BleHandler handler : handlers){
                            if (handler.hasDevice()){
                                if(handler.bleDevice.getMac().equals(device.getMac())){
                                    handler.removeDevice();
                                    break;
                                }
                            }
                        }
                        // Uses the device passed to connectBleDevice, not the callback's device
                        // argument, and relies on BleDevice equality to find it.
                        if (connectedDevices.contains(bleDevice)){
                            connectedDevices.remove(bleDevice);
                        }
                        mOnConnectListener.onConnectionLost(new BlueConnectDevice(bleDevice.mDevice));
                    }
                });
            }
        },100);
    }

    /**
     * Each call adds a new handler rather than replacing one, so registering three listeners
     * allows up to three devices to be subscribed at once.
     */
    public void setMultiEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        BleHandler handler = new BleHandler(eegPowerDataListener);
        handlers.add(handler);
    }


    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.mOnConnectListener = onConnectListener;
    }

    /**
     * Counts devices whose subscription succeeded and that have not reported a disconnect since.
     */
    public int getConnectSize(){
        return connectedDevices.size();
    }

    /**
     * Under the controller's lock, closes every GattConnection held in both its LRU map and its
     * temporary map, then empties both; returns at once when the controller is null.
     */
    public void destroy(){
        BleController manager = BleManagerHolder.instance.multipleBluetoothController;
        if(manager == null){
            return;
        }
        synchronized (manager) {
            for (Map.Entry entry : (Set<Map.Entry>) ((LruMap) manager.data).entrySet()) {
                ((GattConnection) entry.getValue()).close();
            }
            ((LruMap) manager.data).clear();
            for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) manager.tempData).entrySet()) {
                ((GattConnection) entry.getValue()).close();
            }
            ((HashMap) manager.tempData).clear();
        }
    }

    public void close(){
        final BleManager manager = BleManagerHolder.instance;
        manager.destroy();
    }

    /**
     * Sends the string's bytes in the platform default charset to the write characteristic of
     * mBleDevice; write success and failure are both ignored.
     */
    public void writeToFirstDeviceWithValue(String value) {
        BleManagerHolder.instance.write(mBleDevice, UUIDUtils.CMD_SERVICE.toString(),
                UUIDUtils.CMD_WRITE_CHARACTERISTIC.toString(), value.getBytes(),
                new WriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /**
     * Pairs one listener with at most one device at a time and turns that device's notifications
     * into listener calls through a Parser3.
     */
    public class BleHandler implements DisconnectBlue {
        private EEGPowerDataListener eegPowerDataListener;
        private Parser3 parser3;
        private BleDevice bleDevice;
        private NotifyCallback bleNotifyCallback = new NotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.e("fast","notify success");
                // Adding only when absent keeps a repeated success from listing the device twice.
                if (!connectedDevices.contains(bleDevice)){
                    connectedDevices.add(bleDevice);
                }
                mOnConnectListener.onConnectSuccess(new BlueConnectDevice(bleDevice.mDevice));

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e("fast","notify failed");
                // 关闭该特征的通知后重新连接
                BleManager manager = BleManagerHolder.instance;
                BleDevice device = bleDevice;
                String serviceUuid = UUIDUtils.CMD_SERVICE.toString();
                String characteristicUuid = UUIDUtils.CMD_READ_CHARACTERISTIC.toString();
                GattConnection connection = manager.multipleBluetoothController.getConnection(device);
                if (connection != null) {
                    GattAccess access = connection.newAccess();
                    access.selectCharacteristic(serviceUuid, characteristicUuid);
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) access.characteristic;
                    boolean disabled = false;
                    // 0x10 is the Android PROPERTY_NOTIFY bit, so notification is turned off only
                    // on a characteristic that supports it.
                    if (characteristic != null && (characteristic.getProperties() & 0x10) > 0) {
                        BluetoothGattCharacteristic notifyCharacteristic = (BluetoothGattCharacteristic) access.characteristic;
                        disabled = access.setNotification((BluetoothGatt) access.gatt, notifyCharacteristic, false, null);
                    }
                    // The callback entry, keyed by the characteristic UUID string, is removed only
                    // when turning off notification succeeded.
                    if (disabled) {
                        synchronized (connection) {
                            if (connection.notifyCallbacks.containsKey(characteristicUuid)) {
                                connection.notifyCallbacks.remove(characteristicUuid);
                            }
                        }
                    }
                }
                connectBleDevice(bleDevice);
            }

            @Override
            public void onCharacteristicChanged(byte[] bytes) {
                // Bytes go to the parser created by the latest setBleDevice call.
                parser3.parseBytes(bytes);
            }
        };

        public BleHandler(EEGPowerDataListener eegPowerDataListener) {
            this.eegPowerDataListener = eegPowerDataListener;
        }

        @Override
        public void disconnectDeviceByMac(String address) {

        }

        public Boolean hasDevice(){
            if (bleDevice!= null){
                return true;
            }
            return false;
        }

        public void removeDevice(){
            bleDevice = null;
        }

        /**
         * A fresh parser is built on each binding with the device MAC, so no parser state carries
         * over from the previously bound device.
         */
        public void setBleDevice(BleDevice bleDevice){
            this.bleDevice = bleDevice;
            parser3 = new Parser3(eegPowerDataListener, this, bleDevice.getMac());
        }


    }
}
