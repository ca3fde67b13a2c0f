/*
 * Keeps one shared manager that finds whitelisted brain-signal headsets over BLE and classic
 * Bluetooth, connects them one at a time, and routes their bytes to parsers that report to
 * EEGPowerDataListener objects. A scan runs BLE for five seconds and then classic discovery for
 * five more, and it can repeat. Found devices go either to the ScanCallBack or straight into the
 * FIFO connectList, whose head alone is being connected. Connection events come back through the
 * message handler for classic and through BluetoothWrapper for BLE; both advance the queue and
 * hand out listeners from a shared pool. init must run before getInstance returns anything, and
 * onDestroy ends the instance.
 */
package com.elririo.bluetoothconnect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.callback.ScanCallBack;
import com.elririo.bluetoothconnect.callback.WhiteListCallBack;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.Parser3;
import com.elririo.bluetoothconnect.services.BluetoothChatService;
import com.elririo.bluetoothconnect.services.LowBluetoothChatService;
import com.clj.fastble.data.BleDevice;

import callback.ScanCallback;

import state.ScanState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  脑电传输类
 *  用于连接脑电设备
 *  获取脑电数据
 */
public class LinkManager {

    private static final String TAG = "LinkManager";

    /**
     * Single shared instance; set only by init and cleared by onDestroy, so getInstance returns
     * null before init or after onDestroy.
     */
    private static LinkManager mLinkManager;

    private Context mContext;

    /**
     * Does not create the instance; callers must have called init first.
     */
    public static LinkManager getInstance() {
        return mLinkManager;
    }

    /**
     * The first call with a non-null context builds the instance and later calls return it
     * unchanged, whatever context they pass; a null context with no instance returns null.
     */
    public static LinkManager init(Context context) {
        if (mLinkManager == null && context != null) {
            mLinkManager = new LinkManager(context);
        }
        return mLinkManager;
    }

    private BluetoothAdapter bluetoothAdapter;//蓝牙适配器
    private BluetoothChatService classicService;//服务类

    /**
     * Bound to the main looper; it runs the delayed cut-off of classic discovery, which stopScan
     * and close cancel by removing all its callbacks.
     */
    private Handler scanHandler = new Handler(Looper.getMainLooper());
    /**
     * When set, found devices are only reported to it; when null, scans connect found devices
     * themselves.
     */
    public ScanCallBack scanCallBack;

    // 最大连接数量
    private int maxConnectSize = 1;

    /**
     * Device names are matched by exact, case-sensitive equality against these entries;
     * setWhiteList and a successful initWhiteList replace the whole list.
     */
    private ArrayList<String> whiteList = new ArrayList<>(
            Arrays.asList(
                    "BrainLink_Lite_D",
                    "BrainLink_Pro",
                    "BrainLink",
                    "Mind Link",
                    "BRAINLINK_SW",
                    "BRAINLINK_SA",
                    "BRAINLINK_SC",
                    "BRAINLINK_SD",
                    "BRAINLINK_SF",
                    "BRAINLINK_SG",
                    "BRAINLINK_SH"
            ));

    /**
     * A Handler built with no looper binds to the thread that runs the constructor; initWhiteList
     * posts its list update and callbacks here so they leave the network thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Number of scan restarts still allowed after a scan cycle ends; zero means a cycle is not
     * repeated.
     */
    private int scanCount = 0;

    /**
     * One parser shared by all classic connections; the classic bytes listener feeds it and the
     * message handler gives it listeners.
     */
    private Parser3 parser3;

    /**
     * Adds a listener to the pool that connections draw from; each successful connect takes at
     * most one, first in first out, and a lost connection returns its listener.
     */
    public void setMultiEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        listeners.offer(eegPowerDataListener);
    }

    // 设置脑电数据采样类型

    // 数据类型
    public final static int DATATYPE_DEFAULT = 0x00; // 默认数据
    /**
     * The type constants are bit flags that setDataType folds into one command, so they can be
     * combined with OR.
     */
    public final static int DATATYPE_GYRO = 0x01; // 陀螺仪信息
    public final static int DATATYPE_GRIND = 0x04; // 磨牙信息
    public final static int DATATYPE_AP = 0x08;

    /**
     * Picks the first connected BLE device if there is any, otherwise the connected classic
     * device's address, and sends the command there.
     */
    public void setDataType(int type) {

        List<BleDevice> devices = bleService.getAllConnectedDevice();

        if (devices.size() > 0) {

            setDataType(devices.get(0).getMac(), type);

        } else if (devices.size() == 0) {

            setDataType(classicService.getConnectedDeviceMac(), type);

        }


    }

    /**
     * Builds a text command from the flag bits and writes it to the device with this address.
     * Example: type 0x09 gives bit 3 = 1, bit 2 = 0, a fixed 1 and bit 0 = 1, so "B01:1011;", and
     * the unit is then sent five times in one string.
     */
    public void setDataType(String mac, int type) {

        String writeStr = "";

        if (type == DATATYPE_DEFAULT) {
           // The default command is the same five-unit form with every flag clear.
           writeStr = "B01:0010;B01:0010;B01:0010;B01:0010;B01:0010;";
        } else {

            StringBuilder sb = new StringBuilder();

            // Digit order is bit 3 (DATATYPE_AP), bit 2 (DATATYPE_GRIND), a constant 1, then bit 0
            // (DATATYPE_GYRO); bit 1 is never read.
            sb.append("B01:")
                    .append(((type >> 3) & 0x01) == 1 ? "1" : "0")
                    .append(((type >> 2) & 0x01) == 1 ? "1" : "0")
                    .append("1")
                    .append((type & 0x01) == 1 ? "1;" : "0;");
            String dataType = sb.toString();
            // The builder already holds one unit, so four more appends give five in total,
            // matching the default command.
            for (int i = 0; i < 4; i++) {
                sb.append(dataType);
            }

            writeStr = sb.toString();
        }


        if (writeStr.length() == 0) {
            return;
        }

        writeToDevice(mac, writeStr);

    }

    /**
     * Private so that init is the only way in; it needs a context for the receiver registration
     * and both services.
     */
    private LinkManager(Context context) {

        mContext = context;

        // 获取系统蓝牙适配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 通过广播获取周边可用 蓝牙设备
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);//搜索发现设备
        // Only ACTION_FOUND is in the filter, so the receiver gets classic discovery results;
        // onDestroy unregisters it.
        context.registerReceiver(receiver, intent);

        // 初始化蓝牙服务
        classicService = new BluetoothChatService(context, handler);
        // Both services report connection state and toasts through the same message handler.
        bleService = new LowBluetoothChatService(context, handler);
        parser3 = new Parser3(new DisconnectBlue() {
            @Override
            public void disconnectDeviceByMac(String macStr) {
            }
        });

        classicService.bytesListener = new OnReceiveBytesListener() {
            @Override
            public void onReceive(byte[] bytes, int len, String mac) {
                // The parser is told the sender's address before each chunk, since one parser
                // serves every classic device.
                parser3.setMac(mac);
                parser3.parseBytes(bytes);
            }
        };

    }


    /**
     * Needed by initWhiteList; while it is empty the whitelist request is not sent and no callback
     * fires.
     */
    public String appSoleCode;

    // 白名单接口地址（可指向其他服务器）
    public String whiteListUrl = "https://sys.vendor.example/equipment/getAllowList";

    public void setAppSoleCode(String appSoleCode) {
        this.appSoleCode = appSoleCode;
    }

    private WhiteListCallBack mWhiteListCallBack;
    /**
     * Fetches a fresh whitelist over HTTP on a new thread and, on success, replaces the local
     * list. Results reach the callback on mHandler's thread with these codes: "0" from the server
     * means success, a non-zero server code is passed through with its msg, "-1" is an empty body,
     * "-2" any status other than 200, "-3" any exception.
     */
    public void initWhiteList(WhiteListCallBack whiteListCallBack) {

        // Stored even when the request is skipped, so a later call replaces it.
        mWhiteListCallBack = whiteListCallBack;

        if (TextUtils.isEmpty(appSoleCode)) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {

                BufferedReader reader = null;
                HttpURLConnection connection = null;

                try {

                    // The endpoint is read from the public whiteListUrl field when the thread
                    // runs, so it can be changed before the call.
                    URL url = new URL(whiteListUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    // Connect and read each wait at most eight seconds; a timeout throws and ends
                    // as error "-3".
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    JSONObject body = new JSONObject();
                    // The JSON body carries the app code, the platform name and a fixed firmware
                    // version string.
                    body.put("appSoleCode", appSoleCode);
                    body.put("systemType", "Android");
                    body.put("firmwareVersion", "1.4.1");
                    String jsonStr = body.toString();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                    writer.write(jsonStr);
                    // Closing the writer flushes the body onto the connection's output stream
                    // before the response is read.
                    writer.close();
                    //调用接口
                    connection.connect();


                    // Reading the response code sends the request if it has not been sent yet;
                    // only 200 goes on to parse the body.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStream in = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        // 获取接口返回的数据
                        StringBuilder response = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which is enough for a single JSON
                        // object.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        // 判断是否有接口返回结果
                        if (!TextUtils.isEmpty(response.toString())) {

                            // 解析数据
                            JSONObject resJson = new JSONObject(response.toString());
                            // 获取code
                            final String code = resJson.getString("code");
                            // 获取msg
                            final String msg = resJson.getString("msg");

                            // The code is compared as a string, so a server code of "0" means
                            // success whatever its JSON type.
                            if ("0".equals(code)) {
                                // 获取白名单列表
                                JSONArray array = resJson.getJSONArray("list");
                                // Built on this thread and swapped in later on mHandler's thread,
                                // so the live list never holds a partial result.
                                final ArrayList<String> newList = new ArrayList<>();

                                for (int i = 0; i < array.length(); i++) {
                                    // 添加最新的白名单
                                    newList.add(array.getString(i));
                                }

                                // Replaced on mHandler's thread, where scans read the whitelist.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 清空原来的白名单列表
                                        whiteList.clear();
                                        whiteList.addAll(newList);
                                        if (mWhiteListCallBack != null) {
                                            // The callback receives the new list joined by commas,
                                            // the same form setWhiteList accepts.
                                            mWhiteListCallBack.onSucces(TextUtils.join(",", whiteList));
                                        }
                                    }
                                });

                            } else {

                                // 回调错误
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mWhiteListCallBack != null) {
                                            mWhiteListCallBack.onError(code, msg);
                                        }
                                    }
                                });

                            }

                        } else {

                            // 回调错误
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mWhiteListCallBack != null) {
                                        mWhiteListCallBack.onError("-1", "数据错误");
                                    }
                                }
                            });

                        }


                    } else {

                        //-2：网络错误
                        // 回调错误
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mWhiteListCallBack != null) {
                                    mWhiteListCallBack.onError("-2", "网络错误");
                                }
                            }
                        });

                    }


                } catch (Exception e) {
                    // Any failure, including a malformed JSON body or a missing "code", "msg" or
                    // "list" key, ends here as error "-3".
                    e.printStackTrace();

                    //-3：获取数据失败
                    // 回调错误
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWhiteListCallBack != null) {
                                mWhiteListCallBack.onError("-3", "获取数据失败");
                            }
                        }
                    });

                } finally {
                    // Runs on every path, so the reader and connection are released after success,
                    // server errors and exceptions alike.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }


            }
        }).start();

    }

    // 添加设备到连接队列

    private ArrayDeque<BlueConnectDevice> connectList = new ArrayDeque<>();

    /**
     * BLE wrappers keyed by device address with its first two characters removed; startScan clears
     * it and the BLE scan fills it, and connectDevice looks BLE devices up here.
     */
    private HashMap<String, BluetoothWrapper> deviceMap = new HashMap<>();

    /**
     * connectList is a first-in, first-out queue in which only the head is being connected. A new
     * device is queued, once, and starts only if the head is not already marked as connecting;
     * otherwise it waits for connectSuccess to advance the queue. Called with a device that is
     * already queued, this only starts the head.
     */
    public void connectDevice(BlueConnectDevice device) {


        // contains relies on BlueConnectDevice equality, so an equal device is queued only once.
        if (!connectList.contains(device)) {
            connectList.offer(device);
        }

        // 获取队首需连接的设备
        BlueConnectDevice nextDevice = connectList.peek();

        // isConnecting on the head marks a connect in progress; while it is set, new calls only
        // queue and do not start a second connect.
        if (nextDevice != null && !nextDevice.isConnecting) {

            // 设置设备为连接中
            nextDevice.isConnecting = true;

            // Type 1 is a classic device found by discovery; types 2 and 3 are connected over BLE
            // through a wrapper.
            switch (nextDevice.type) {
                case 1:

                    LogUtil.e(TAG, "Connect classic device name = " + nextDevice.getName() + " mac = " + nextDevice.getAddress());
                    // 经典蓝牙连接
                    if (!classicService.isConnected()) {
                        // Skipped while the classic service already holds a connection.
                        classicService.connect(nextDevice.getDevice(), false);
                    }
                    break;
                case 2:
                case 3:

                    LogUtil.e(TAG, "Connect ble device name = " + nextDevice.getName() + " mac = " + nextDevice.getAddress());
                    // BLE 连接类型
                    BluetoothWrapper wrapper = deviceMap.get(nextDevice.getAddress().substring(2));
                    if (wrapper != null) {
                        bleService.connect(wrapper);
                    }
                    break;
                default:

                    break;

            }

        }
    }

    public void setDebug(boolean isDebug) {
        LogUtil.IS_DEBUG = isDebug;
    }

    /**
     * Inner class, so it reads the manager's queue, listener pool and connect listener; the BLE
     * service calls these methods for one device's events and data.
     */
    public class BluetoothWrapper {


        private Parser3 parser3;

        public BluetoothWrapper(BlueConnectDevice device) {
            this.device = device;

            // Each BLE device has its own parser bound to its address, unlike the shared classic
            // parser.
            parser3 = new Parser3(eegPowerDataListener, new DisconnectBlue() {
                @Override
                public void disconnectDeviceByMac(String macStr) {
                }
            }, device.getAddress());

        }

        private BlueConnectDevice device;

        public BlueConnectDevice getDevice() {
            return device;
        }

        /**
         * The listener this device's parser reports to; null until connectSuccess takes one from
         * the pool or a caller sets one.
         */
        private EEGPowerDataListener eegPowerDataListener;

        // 设置信号监听类
        public void setEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
            this.eegPowerDataListener = eegPowerDataListener;
            parser3.setEEGPowerDataListener(eegPowerDataListener);
        }

        // 开始连接设备回调
        public void connectStart() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectStart(device);
            }
        }
        // 连接中设备回调
        public void connecting() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectting(device);
            }
        }
        // 设备连接成功回调
        public void connectSuccess() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectSuccess(device);
            }
            // 获取队首需连接的设备
            BlueConnectDevice onConnectDevice = connectList.peek();

            // A success for a device that is not the head leaves the queue untouched.
            if (onConnectDevice != null && onConnectDevice.getAddress().equals(getMac())) {

                if (eegPowerDataListener == null && listeners.size() > 0) {
                    EEGPowerDataListener listener = listeners.poll();
                    if (listener != null) {
                        setEEGPowerDataListener(listener);
                    }
                }

                onConnectDevice.isConnecting = false;

                connectList.poll();
                if (connectList.size() > 0) {
                    BlueConnectDevice nextDevice = connectList.peek();
                    // The next device is already queued, so connectDevice only starts the head.
                    connectDevice(nextDevice);
                }

            }
        }
        // 设备连接断开回调
        public void connectLost() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectionLost(device);
            }

            // 连接断开，将监听放回队列
            if (eegPowerDataListener != null) {
                listeners.offer(eegPowerDataListener);
            }

            eegPowerDataListener = null;
        }
        // 设备连接失败回调
        public void connectFailed() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectFailed(device);
            }
            // 获取在连接的设备
            BlueConnectDevice onConnectDevice = connectList.peek();
            if (onConnectDevice != null && onConnectDevice.getAddress().equals(getMac())) {
                // 重新连接队首设备
                onConnectDevice.isConnecting = false;
                connectDevice(onConnectDevice);
            }
        }

        // 设备连接出错回调
        public void connectError(Exception e) {
            if (mOnConnectListener != null) {
                mOnConnectListener.onError(e);
            }
        }

        // 获取到设备数据回调
        public void onReceivedBytes(byte[] bytes, int len) {
            // len is not passed on; the parser gets the whole array.
            parser3.parseBytes(bytes);
        }

        public String getMac() {
            return device.getAddress();
        }

        public String getName() {
            return device.getName();
        }

        public int getRSSI() {
            return device.getRssi();
        }

    }

    // 移除列表中的设备

    public void disconnectDevice(BlueConnectDevice devicewraper) {

        // 经典蓝牙
        String macStr = devicewraper.getAddress();
        if (classicService.getConnectedDeviceMac().equals(macStr)) {
            classicService.stop();
        } else {
            bleService.disconnectDevice(macStr);
        }
    }

    // 获取连接设备数量

    public int getConnectSize() {
        int count = 0;
        count += classicService.isConnected() ? 1 : 0;
        if (bleService != null) {
            count += bleService.getConnectedCount();
        }
        return count;
    }

    public int getMaxConnectSize() {
        return maxConnectSize;
    }

    /**
     * Scans stop connecting or restarting once queued plus connected devices reach this value; it
     * starts at one.
     */
    public void setMaxConnectSize(int maxConnectSize) {
        this.maxConnectSize = maxConnectSize;
    }

    /**
     * Replaces the whitelist with the comma-separated names; only the whole string is trimmed, so
     * "A, B" yields "A" and " B", and " B" will not match a device named "B".
     */
    public void setWhiteList(String whiteListStr) {

        String[] strs = whiteListStr.trim().split(",");

        this.whiteList.clear();
        this.whiteList.addAll(Arrays.asList(strs));

    }

    /**
     * The message handler for the {@link BluetoothChatService}.被blueservice引用
     * 传递结果、反馈，都在这里
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: //连接状态改变
                    BluetoothDevice device = msg.getData().getParcelable("device_target");
                    // A classic connect that ends, connected or failed, moves the queue on when
                    // its device is the head, as BluetoothWrapper does for BLE.
                    BlueConnectDevice head = connectList.peek();
                    if ((msg.arg1 == BluetoothChatService.STATE_CONNECTED || msg.arg1 == BluetoothChatService.STATE_FAILED)
                            && head != null && head.getAddress().equals(device.getAddress())) {
                        head.isConnecting = false;
                        connectList.poll();
                        if (connectList.size() > 0) {
                            connectDevice(connectList.peek());
                        }
                    }
                    // The listener callbacks run after the queue has moved on, so a connect
                    // started by that step may begin before onConnectSuccess or onConnectFailed is
                    // delivered.
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTING: //连接中
                            if (mOnConnectListener != null) {
                                // Each callback wraps the raw device in a new BlueConnectDevice,
                                // so it is not the same object that sits in connectList.
                                mOnConnectListener.onConnectStart(new BlueConnectDevice(device));
                            }
                            break;
                        case BluetoothChatService.STATE_CONNECTED: //连接成功
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectSuccess(new BlueConnectDevice(device));
                            }
                            // The classic connection takes at most one pooled listener and sets it
                            // on the shared classic parser.
                            if (listeners.size() > 0) {
                                EEGPowerDataListener listener = listeners.poll();
                                if (listener != null) {
                                    parser3.setEEGPowerDataListener(listener);
                                }
                            }
                            break;
                        case BluetoothChatService.STATE_FAILED: //连接失败
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectFailed(new BlueConnectDevice(device));
                            }
                            // 连接失败，检查是否需要重启扫描
                            if (scanCount > 0) {
                                int connectSize = getConnectSize();
                                if (connectList.size() + connectSize < maxConnectSize) {
                                    startScan();
                                }
                            }
                            break;
                        case BluetoothChatService.STATE_LOST: //丢失连接
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectionLost(new BlueConnectDevice(device));
                            }
                            // The classic parser's current listener returns to the pool so a later
                            // connection can take it.
                            EEGPowerDataListener lostListener = parser3.getEEGPowerDataListener();
                            if (lostListener != null) {
                                listeners.offer(lostListener);
                            }
                            break;
                    }
                    break;

                case 5://tooast消息
                    Toast.makeText(mContext, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * 得到扫描经典蓝牙设备的广播
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only classic discovery results arrive here; names that are null or empty are ignored
            // before the whitelist check.
            if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_FOUND)) {//找到设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                if (name == null || name.length() <= 0) {
                    return;
                }

                // 过滤无效设备
                for (int i = 0; i < whiteList.size(); i++) {

                    if (whiteList.get(i).equals(device.getName())) {
                        // 获取设备信号
                        short rssi =intent.getShortExtra(android.bluetooth.BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                        BlueConnectDevice newDevice = new BlueConnectDevice(device, rssi, null , 1);

                        LogUtil.e(TAG, "Found classic device name = " + name + " mac = " + device.getAddress() +  " rssi = " + rssi);

                        // 将设备放入到集合
                        if (!deviceMap.containsKey(device.getAddress().substring(2))) {

                            if (scanCallBack != null) {

                                scanCallBack.onScaningDeviceFound(newDevice);

                            } else {
                                // 开始连接
                                connectDevice(newDevice);
                                // 停止搜索
                                bluetoothAdapter.cancelDiscovery();
                            }


                        }
                        // Returning on the first matching name ends the loop, so a name listed
                        // twice is handled once.
                        return;

                    }
                }

            } else if (Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // 搜索完成的回调
                if (scanCallBack != null) {
                    scanCallBack.onScanFinish();
                }
            }
        }
    };




    private OnConnectListener mOnConnectListener;

    // 停止扫描设备

    public void stopScan() {


        LogUtil.e(TAG, "Stop Scan");

        // Stops classic discovery, the timed cut-off and the BLE scan, but leaves the connect
        // queue and any connections as they are.
        bluetoothAdapter.cancelDiscovery();
        // The pending 5 s cut-off of classic discovery would report and restart the scan
        scanHandler.removeCallbacksAndMessages(null);
        bleService.cancelScan();
    }

    /**
     * Zero sets the restart budget to Integer.MAX_VALUE so scanning keeps repeating; negative
     * counts are ignored and leave the old budget. Example: setScanCount(2) allows two further
     * cycles after the first.
     */
    public void setScanCount(int count) {
        if (count == 0) {
            scanCount = Integer.MAX_VALUE;
        } else {
            if (count > 0) {
                this.scanCount = count;
            }
        }
    }


    // 开始扫描
    public void startScan() {

        // Every scan starts from an empty wrapper map and queue, so connects pending from an
        // earlier scan are dropped.
        deviceMap.clear();

        connectList.clear();
        // A scan already running on either transport makes this call do nothing.
        if (bleService.getScanState() == ScanState.STATE_SCANNING || bluetoothAdapter.isDiscovering()) {
            return;
        }
        // 获取当前连接的设备数量
        int currentSize = getConnectSize();
        if (connectList.size() + currentSize >= maxConnectSize) {
            return;
        }
        LogUtil.e(TAG, "Start ble scan");
        // The BLE scan lasts 5000 ms; its finish starts classic discovery, so one full cycle takes
        // about ten seconds.
        bleService.scan(5000, new ScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> bluetoothDevices) {

                // 完成搜索，搜索经典蓝牙设备
                LogUtil.e(TAG, "Ble scan finish");
                // Classic discovery is skipped when the adapter is off or already discovering, and
                // then no timed cut-off or restart is scheduled.
                if (bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()) {
                    int connectSize = getConnectSize();
                    if (connectList.size() + connectSize < maxConnectSize) {
                        // 搜索经典蓝牙设备
                        LogUtil.e(TAG, "Start classic scan");
                        bluetoothAdapter.startDiscovery();
                        // 5s后停止搜索
                        scanHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.e(TAG, "Classic scan Finish");
                                bluetoothAdapter.cancelDiscovery();
                                if (scanCallBack != null) {
                                    scanCallBack.onScanFinish();
                                }
                                // 重启扫描
                                if (scanCount > 0) {
                                    int connectSize = getConnectSize();
                                    if (connectList.size() + connectSize < maxConnectSize) {
                                        startScan();
                                        scanCount --;
                                    }
                                }
                            }
                        }, 5000L);
                    }
                }
            }

            @Override
            public void onScanning(BleDevice device) {
                // BLE devices without a name are ignored before the whitelist check.
                if (device.getName() != null && device.getName().length() > 0) {
                    // 过滤无效设备
                    for (int i = 0; i < whiteList.size(); i++) {

                        if (whiteList.get(i).equals(device.getName())) {

                            LogUtil.e(TAG, "Found ble device name = " + device.getName() +  " mac = " + device.getMac() +  " rssi = " + device.mRssi);
                            // 找到有效设备

                            BlueConnectDevice bleDevice = new BlueConnectDevice(device.mDevice, device.mRssi, null, 2);
                            // BLE devices are created as type 2, which connectDevice routes to the
                            // BLE service.
                            bleDevice.isBleConnect = true;

                            // The wrapper is stored before anything else so connectDevice can find
                            // it by the same shortened key; a device seen again in the scan
                            // replaces its wrapper.
                            deviceMap.put(bleDevice.getAddress().substring(2), new BluetoothWrapper(bleDevice));

                            if (scanCallBack != null) {
                                scanCallBack.onScaningDeviceFound(bleDevice);

                            } else {
                                // 开始连接
                                Log.e(TAG, "Connect Size = " + getConnectSize() + connectList.size());
                                int connectSize = getConnectSize();
                                // Without a scan callback, each matching device is queued only
                                // while queued plus connected devices are below the limit.
                                if (connectList.size() + connectSize < maxConnectSize) {
                                    connectDevice(bleDevice);

                                }

                            }
                        }
                    }
                }
            }

            @Override
            public void onScanStarted(boolean success) {

            }
        });
    }

    /**
     * Stops scanning and both services but keeps the receiver and instance, so the manager can
     * scan again afterwards.
     */
    public void close() {
        LogUtil.e(TAG, "Close");
        // 停止搜索
        bluetoothAdapter.cancelDiscovery();
        scanHandler.removeCallbacksAndMessages(null);
        classicService.stop();
        bleService.stop();
    }

    /**
     * close runs first because it uses the services that are nulled below; clearing mLinkManager
     * makes the next init build a new manager, and this instance cannot be used again.
     */
    public void onDestroy() {

        close();
        bleService.destroy();

        mOnConnectListener = null;
        scanCallBack = null;
        mWhiteListCallBack = null;
        classicService = null;
        bleService = null;
        bluetoothAdapter = null;
        mContext.unregisterReceiver(receiver);
        receiver = null;
        mLinkManager = null;
    }

    private LowBluetoothChatService bleService;

    // 发数据到连接
    public void writeToDevice(String deviceMac, String str) {

        // The classic service's connected address picks the transport; any other address is sent
        // to the BLE service as a string.
        String eegDeviceMac = classicService.getConnectedDeviceMac();
        if (eegDeviceMac.equals(deviceMac)) {
            // Classic writes go out as UTF-8 bytes.
            classicService.write(str.getBytes(StandardCharsets.UTF_8));//向子线程写入数据
        } else {
            bleService.writeToDeviceWithValue(deviceMac, str);
        }

    }

    public void setScanCallBack(ScanCallBack callBack) {
        this.scanCallBack = callBack;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        mOnConnectListener = onConnectListener;
    }

    private EEGPowerDataListener eegPowerDataListener;

    /**
     * FIFO pool of EEG listeners shared by both transports: connects take from the front, lost
     * connections return theirs to the back.
     */
    private ArrayDeque<EEGPowerDataListener> listeners = new ArrayDeque<>();

}
