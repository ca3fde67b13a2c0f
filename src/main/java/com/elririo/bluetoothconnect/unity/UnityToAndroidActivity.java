/*
 * Extends the Unity host activity with handlers that relay EEG headset readings to Unity game
 * objects. Each BleListenerHandler pairs a device MAC with a Unity object name. Its listener finds
 * the first handler in the shared handlers list whose MAC equals the reporting device's MAC. It
 * then sends every reading as a string through UnityPlayer.UnitySendMessage, naming one Unity
 * method per field.
 */
package com.elririo.bluetoothconnect.unity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Objects;

public class UnityToAndroidActivity extends UnityPlayerActivity {
    /**
     * 初始化
     */
    public void init() {

    }

    private LinkManager linkManager;
    /**
     * Shared by all handlers' listeners, and order matters because a lookup stops at the first
     * matching MAC.
     */
    private ArrayList<BleListenerHandler> handlers = new ArrayList<>();

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }



    public class BleListenerHandler {
        /**
         * Compared with Objects.equals, so a handler with a null MAC only matches callbacks that
         * also pass null.
         */
        String deviceMac;
        String objectName;

        /**
         * The callbacks search the outer handlers list rather than using this handler's own
         * fields, so a listener attached to one handler may deliver to another, earlier-added
         * handler with the same MAC.
         */
        EEGPowerDataListener eegPowerDataListener = new EEGPowerDataListener() {
            @Override
            public void onBrainWavedata(String mac, BrainWave wave) {
                for (BleListenerHandler x : handlers){
                    if(!Objects.equals(x.deviceMac, mac)) continue;
                    // Each value becomes its decimal string via concatenation, since
                    // UnitySendMessage takes a string argument; sixteen messages are sent per
                    // reading.
                    UnityPlayer.UnitySendMessage(x.objectName,"ReceivePoorSignal",wave.signal + "");
                    UnityPlayer.UnitySendMessage(x.objectName,"ReceiveAttention",wave.att + "");
                    UnityPlayer.UnitySendMessage(x.objectName,"ReceiveMeditation",wave.med + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveDelta", wave.delta + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveTheta", wave.theta + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveLowAlpha", wave.lowAlpha + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveHighAlpha", wave.highAlpha + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveLowBeta", wave.lowBeta + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveHighBeta", wave.highBeta + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveLowGamma", wave.lowGamma + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveHighGamma", wave.middleGamma + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveAp4_0", wave.ap + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveBatteryCapacity", wave.batteryCapacity + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveHardwareversion4_0", wave.hardwareversion + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveHeaetRate", wave.heartRate + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveTemperature", wave.temperature + "");
                    break;
                }
            }
            @Override
            public void onGravity(String mac,Gravity gravity) {
                for (BleListenerHandler x : handlers){
                    if(!Objects.equals(x.deviceMac, mac)) continue;
                    // Axis values go to three separate Unity methods, one per axis.
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveXValue", gravity.X + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveYValue", gravity.Y + "");
                    UnityPlayer.UnitySendMessage(x.objectName, "ReceiveZValue", gravity.Z + "");
                    break;
                }
            }

            @Override
            public void onRawData(String mac,int data) {
                for (BleListenerHandler x : handlers){
                    if(!Objects.equals(x.deviceMac, mac)) continue;
                    // Raw samples use a lower-case method name, receiveRaw, unlike the other Unity
                    // methods.
                    UnityPlayer.UnitySendMessage(x.objectName, "receiveRaw", data + "");
                    break;
                }
            }

            // RR intervals and the heart rate given with them are not forwarded to Unity.
            @Override
            public void onRR(String mac,ArrayList<Integer> rr, int heartRate) {

            }
        };

        /**
         * The private constructor lets only the enclosing activity create handlers.
         */
        private BleListenerHandler() {
        }

        /**
         * Returns a Boolean object, true once deviceMac has been set.
         */
        public Boolean hasMac() {
            return deviceMac != null;
        }
    }
}
