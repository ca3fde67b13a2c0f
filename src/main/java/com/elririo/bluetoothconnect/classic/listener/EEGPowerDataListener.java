/*
 * Receives decoded headset data through four callbacks. Each call carries the MAC string of the
 * device the data came from, so a single listener can tell several devices apart.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;

import java.util.ArrayList;

public interface EEGPowerDataListener {
    // 每秒一次的脑波数据
    void onBrainWavedata(String mac, BrainWave wave);

    // 原始脑电采样
    void onRawData(String mac, int raw);

    // 重力（陀螺仪）数据
    void onGravity(String mac, Gravity gravity);

    // RR 间期（毫秒）与最新心率
    void onRR(String mac, ArrayList<Integer> rr, int heartRate);
}
