/*
 * Static helpers that switch the default Bluetooth adapter on or off and ask for location
 * permission.
 */
package com.elririo.bluetoothconnect.ble.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import compat.PermissionCompat;

public class BluetoothUtil {
	// 关闭蓝牙设备
	public static void closeBluetooth(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// Does nothing when the device has no Bluetooth adapter or the adapter is already in the
		// wanted state.
		if (null != mBluetoothAdapter) {
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}
		}
	}

	// 打开蓝牙设备
	public static void openBluetooth(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (null != mBluetoothAdapter) {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}
	}

	/**
	 * Asks for coarse and fine location only when coarse location is not granted, and then the
	 * context must be an Activity for the cast; request code 0 is used.
	 */
	@SuppressLint("InlinedApi")
	public static void applyLimits(Context aty) {
		boolean permission = (PackageManager.PERMISSION_GRANTED == aty.checkPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()));
		if (!permission) {
			PermissionCompat.requestPermissions((Activity) aty,
					new String[] { Manifest.permission.ACCESS_COARSE_LOCATION ,Manifest.permission.ACCESS_FINE_LOCATION},
					0);
		}

		// Logged whether or not a request was made.
		LogUtil.i("####","=======需要申请位置权限=======");
	}
}
