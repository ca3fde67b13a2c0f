/*
 * Checks Bluetooth and location permissions and the GPS provider, shows a dialog for whichever is
 * missing, and otherwise sets up LinkManager with its callbacks and starts a scan.
 * requestPermissionsAndScan runs from onCreate and again whenever onRequestPermissionsResult gets
 * request code 2, repeating every check each time. While the activity is paused,
 * DataBroadcastService runs as a foreground service. onResume and onDestroy stop it, and onDestroy
 * also closes LinkManager through releaseResources.
 */
package top.braroLor.brainlink_hm;

import app.connect.ConnectCallback;

import E.k_2;

import app.ui.DialogClickListener;
import app.ui.ViewClickListener;
import app.ui.BrainWaveReceiver;
import app.ui.PermissionRequestListener;

import X.a_2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.i_2;
import androidx.appcompat.widget.AppCompatButton;

import com.elririo.bluetoothconnect.LinkManager;

import compat.ServiceLauncher;

import java.util.ArrayList;

public class MainActivity extends i_2 {
    public TextView statusText, detailText, tipText;
    public AppCompatButton connectButton;
    /**
     * Created once in requestPermissionsAndScan and registered on linkManager; releaseResources
     * drops it.
     */
    public ConnectCallback connectCallback;
    public BrainWaveReceiver multiEegListener;
    public LinkManager linkManager; // 蓝牙管理对象，用于扫描、解析设备
    public Intent serviceIntent; // 前台服务的意图
    /**
     * True from the service start in onPause until the stop in onResume, so neither call repeats
     * while the state is unchanged.
     */
    public boolean serviceRunningInBackground = false; // 记录服务是否在后台运行

    public MainActivity() {
        // Registers a_2 under the key "androidx:appcompat" on this.e.c, then passes an h_2 built
        // from this activity to g; both happen before onCreate.
        this.e.c.e("androidx:appcompat",
                new a_2(this));
        g(new androidx.appcompat.app.h_2(this));
    }

    // 页面被创建时调用（类似初始化）
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.statusText = findViewById(R.id.statusText);
        this.connectButton = findViewById(R.id.connectButton);
        this.detailText = findViewById(R.id.detailText);
        this.tipText = findViewById(R.id.tipText);
        this.connectButton.setOnClickListener(new ViewClickListener(0,this));
        // The same Intent instance starts and stops the service, so onPause, onResume and
        // onDestroy all refer to one service.
        this.serviceIntent = new Intent(this, DataBroadcastService.class);
        // Running the checks at once lets the scan start on the first launch when everything is
        // already granted.
        this.requestPermissionsAndScan();
    }

    // 回到前台时停止DataBroadcastService服务
    @Override
    public void onResume() {
        super.onResume();
        if (this.serviceRunningInBackground) {
            stopService(this.serviceIntent);
            this.serviceRunningInBackground = false;
        }
    }

    // 当该Activity不在前台时，会调用onPause，这时启动前台服务，
    // 让手机始终持有前台服务通知，让用户始终能感知到App在做相关的事情
    @Override
    public void onPause() {
        super.onPause();
        // Starts the service through ServiceLauncher only once per pause. onResume clears the flag again.
        if (!this.serviceRunningInBackground) {
            ServiceLauncher.start(this, this.serviceIntent);
            this.serviceRunningInBackground = true;
        }
    }

    //释放资源
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calling stopService for a service that is not running does nothing, so this is harmless
        // when the app is destroyed while in the foreground.
        if (this.serviceIntent != null) {
            stopService(this.serviceIntent);
        }
        this.releaseResources();
    }

    public void releaseResources() {
        if (connectCallback != null) {
            connectCallback = null;
        }
        if (multiEegListener != null) {
            multiEegListener = null;
        }

        // Closing and then clearing the reference means a later requestPermissionsAndScan builds a
        // fresh manager through its null check.
        if (linkManager != null) {
            linkManager.close(); // 关闭所有连接和资源
            linkManager = null; // 置空引用
        }

    }

    /**
     * 申请蓝牙和位置权限（蓝牙扫描需要位置权限）
     */
    public void requestPermissionsAndScan() {
        // 1. 定义需要申请的指定权限
        String[] requiredPermissions = {
                // 位置权限（蓝牙连接需要）
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                // 蓝牙核心权限: Android 12+ 的扫描、连接权限，更早的系统上是基础、管理蓝牙权限
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.BLUETOOTH,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH_ADMIN,
        };

        // 2. 用列表来保存未授予的权限
        // ArrayList是 java 的数据结构里的一个集合类（可以存很多数据）
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        // 3. 遍历每个权限，用 checkSelfPermission 方法来检查是否已经被授予了
        // int 类型的数据是 0 为授予了
        // int 类型的数据是 -1 为 没授予
        for (String permission : requiredPermissions) {
            // 用 checkSelfPermission 这个方法来检查是否已授权这个权限
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // 未授予 加到permissionsToRequest列表
                permissionsToRequest.add(permission);
            }
        }

        // 4. 处理未授权的权限
        if (!permissionsToRequest.isEmpty()) { // 判断列表是否为空（！ 是 非 的意思）
            // 创建对话框
            k_2 dialogBuilder = new k_2(this);
            androidx.appcompat.app.c params = dialogBuilder.b;
            params.d = "必备权限";

            // 构建权限说明文本
            StringBuilder message = new StringBuilder();
            message.append("为了正常使用脑波设备，请授予以下权限：");
            StringBuilder permissionDesc = new StringBuilder();
            // One line is appended per missing kind of permission, so the text follows the contents
            // of permissionsToRequest.
            for (String permission : permissionsToRequest) {
                // 将字符串放到switch里去比较
                switch (permission) {
                    // indexOf keeps the location line from being added twice when both fine and
                    // coarse are missing. Example: all four missing gives one location line and
                    // one Bluetooth line after the intro sentence.
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                    case Manifest.permission.ACCESS_COARSE_LOCATION: {
                        // 如果在fine和coarse类型情况的话，则追加下面这句字符串
                        if (permissionDesc.indexOf("位置权限") < 0) permissionDesc.append("\n• 位置权限（用于蓝牙设备发现）");
                        break; // 中断switch,如果不中断switch的话，则会继续执行下去（贯穿）
                    }
                    // Any of the four Bluetooth names maps to one shared line; on a given SDK
                    // level only two of them are in the requested array.
                    case Manifest.permission.BLUETOOTH:
                    case Manifest.permission.BLUETOOTH_ADMIN:
                    case Manifest.permission.BLUETOOTH_SCAN:
                    case Manifest.permission.BLUETOOTH_CONNECT:
                        if (permissionDesc.indexOf("蓝牙权限") < 0) permissionDesc.append("\n• 蓝牙权限（用于连接脑波设备）");
                        break;
                    // Every name in requiredPermissions matches a case above, so this branch is
                    // not taken for the current list.
                    default:
                        break;
                }
            }
            message.append(permissionDesc.toString()); // 追加各项权限的说明
            // 设置权限描述框的描述信息
            params.f = message.toString();
            // 点击“授予权限”时的监听器
            PermissionRequestListener permissionListener = new PermissionRequestListener(this, permissionsToRequest);

            params.g = "授予权限"; // 存入对话框的数据，实际上是参数
            params.h = permissionListener; // 把PermissionRequestListener类的数据存到对话框参数里。

            // 这部分和上述处理过程相似，创建取消按钮参数
            DialogClickListener cancelListener = new DialogClickListener(this, 0);
            params.i = "取消";
            params.j = cancelListener;
            params.k = false;

            // 构建并展示对话框
            dialogBuilder.a().show();
            // 【权限申请完成，等待并处理用户操作】
            return; // 未全部授权，等待用户操作
        }

        // Reached only once every listed permission is granted; the scan then waits on the GPS
        // provider being enabled.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            // 构建对话框
            k_2 dialogBuilder = new k_2(this);
            androidx.appcompat.app.c params = dialogBuilder.b;
            params.d = "位置服务";
            // 设置对话框的描述信息
            params.f = "为了正常使用蓝牙功能，请打开GPS位置服务";

            // 点击“去设置”时的监听器
            DialogClickListener settingsListener = new DialogClickListener(this, 1);

            params.g = "去设置"; // 存入对话框的数据，实际上是参数
            params.h = settingsListener; // 把DialogClickListener类的数据存到对话框参数里。

            // 这部分和上述处理过程相似，创建取消按钮参数
            DialogClickListener cancelListener = new DialogClickListener(this, 2);
            params.i = "取消";
            params.j = cancelListener;
            params.k = false;

            // 构建并展示对话框
            dialogBuilder.a().show();
            return; // GPS未开启，等待用户操作
        }

        // 5. 所有必备权限已授予，开始扫描蓝牙设备
        //获取蓝牙
        if (linkManager == null) {
            // Built only once and kept across later runs of this method, with the "BrainLink_Pro"
            // whitelist entry, a maximum connection size of 1, and debug output switched on.
            linkManager = LinkManager.init(this);
            linkManager.setWhiteList("BrainLink_Pro");
            linkManager.setMaxConnectSize(1);
            linkManager.setDebug(true);
        }

        // 设置连接回调，连接库的处理结果通过该回调返回
        if (connectCallback == null) {
            // Each listener is created and registered only once, so later runs after a permission
            // grant do not register duplicates.
            connectCallback = new ConnectCallback(this);
            if (linkManager != null) {
                linkManager.setOnConnectListener(connectCallback);
            }
        }

        if (multiEegListener == null) {
            multiEegListener = new BrainWaveReceiver(this);
            if (linkManager != null) {
                linkManager.setMultiEEGPowerDataListener(multiEegListener);
            }
        }

        if (linkManager != null) {
            // Every run that passes both checks starts a scan and shows the toast, including runs
            // triggered from onRequestPermissionsResult.
            linkManager.startScan();
            Toast.makeText(this, "正在努力为您连接头带设备……", Toast.LENGTH_SHORT).show();
        }
    }

    // 对应用户操作的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 runs the checks again; any other code goes only to the superclass.
        // If permissions are still denied, the permission dialog appears again.
        if (requestCode == 2) { // 权限申请的回调
            requestPermissionsAndScan(); // 重新检查权限并开始扫描
        }
    }
}
