package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;

import java.util.ArrayList;

/**
 * 头带数据包解析：[0xAA] [0xAA] [PLENGTH] [PAYLOAD] [CHKSUM]
 * <p>
 * PLENGTH is 0..169; any larger value means no packet and the search for the next sync starts
 * again. CHKSUM is the inverted low byte of the payload sum; a packet that fails it is dropped
 * whole. The payload is a run of rows: zero or more 0x55 bytes (the level), a code, for codes
 * from 0x80 a length byte, then the value (one byte below 0x80). Unknown codes are skipped by
 * their length. The parser keeps its state between parseBytes calls, so chunks of any size
 * parse as if the packet came whole.
 * <p>
 * Level 0: 0x02 signal, 0x03 heartRate, 0x04 att, 0x05 med (one byte each); 0x80 raw sample
 * (signed 16-bit, onRawData per row); 0x83 eight 3-byte band powers delta, theta, lowAlpha,
 * highAlpha, lowBeta, highBeta, lowGamma, middleGamma; 0x86 RR interval in ms (16-bit).
 * <p>
 * Level 1 (one 0x55 before the code), the headset's own values:
 * <pre>
 * | code | bytes | meaning                                      | field / callback |
 * | 0x01 | 1     | battery, percent                             | batteryCapacity  |
 * | 0x02 | 1     | hardware version                             | hardwareversion  |
 * | 0x03 | 1     | pleasure level 0..4                          | ap               |
 * | 0x04 | 1     | teeth grinding: 0 none, 1 light, 2 hard      | grind            |
 * | 0x85 | 2     | forehead temperature in tenths of a degree C | temperature      |
 * | 0x87 | 6     | gravity X, Y, Z, each signed 16-bit          | onGravity        |
 * </pre>
 * A packet holding 0x83 ends a reading: onBrainWavedata gets a new BrainWave with the latest
 * value of every field. A packet holding 0x86 rows gives onRR with its intervals in order and
 * the latest heart rate. Multi-byte values are big-endian.
 */
public class Parser3 {

    private static final int SYNC = 0xAA;
    private static final int EXCODE = 0x55;
    private static final int MAX_LENGTH = 169;

    private EEGPowerDataListener eegPowerDataListener;
    private DisconnectBlue disconnectBlue;
    private String mac;

    // 0 等待第一个同步字节，1 等待第二个，2 读长度，3 读数据，4 读校验和
    private int state = 0;
    private final byte[] payload = new byte[MAX_LENGTH];
    private int length;
    private int index;

    private final BrainWave latest = new BrainWave();

    public Parser3(DisconnectBlue disconnectBlue) {
        this(null, disconnectBlue, null);
    }

    public Parser3(EEGPowerDataListener eegPowerDataListener, DisconnectBlue disconnectBlue, String mac) {
        this.eegPowerDataListener = eegPowerDataListener;
        this.disconnectBlue = disconnectBlue;
        this.mac = mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        this.eegPowerDataListener = eegPowerDataListener;
    }

    public EEGPowerDataListener getEEGPowerDataListener() {
        return eegPowerDataListener;
    }

    public void parseBytes(byte[] bytes) {
        for (byte b : bytes) {
            int value = b & 0xFF;
            switch (state) {
                case 0:
                    if (value == SYNC) state = 1;
                    break;
                case 1:
                    state = value == SYNC ? 2 : 0;
                    break;
                case 2:
                    if (value > MAX_LENGTH) {
                        state = 0;
                        break;
                    }
                    length = value;
                    index = 0;
                    state = length == 0 ? 4 : 3;
                    break;
                case 3:
                    payload[index++] = b;
                    if (index == length) state = 4;
                    break;
                default:
                    state = 0;
                    int sum = 0;
                    for (int i = 0; i < length; i++) {
                        sum += payload[i] & 0xFF;
                    }
                    if ((~sum & 0xFF) == value) {
                        parsePayload();
                    }
                    break;
            }
        }
    }

    private void parsePayload() {
        boolean reading = false;
        ArrayList<Integer> rr = new ArrayList<>();
        int i = 0;
        while (i < length) {
            int level = 0;
            while (i < length && (payload[i] & 0xFF) == EXCODE) {
                level++;
                i++;
            }
            if (i >= length) break;
            int code = payload[i++] & 0xFF;
            int vlength = 1;
            if (code >= 0x80) {
                if (i >= length) break;
                vlength = payload[i++] & 0xFF;
            }
            if (i + vlength > length) break;
            if (level == 0) {
                switch (code) {
                    case 0x02: latest.signal = read(i, 1); break;
                    case 0x03: latest.heartRate = read(i, 1); break;
                    case 0x04: latest.att = read(i, 1); break;
                    case 0x05: latest.med = read(i, 1); break;
                    case 0x80:
                        if (vlength >= 2 && eegPowerDataListener != null) {
                            eegPowerDataListener.onRawData(mac, (short) read(i, 2));
                        }
                        break;
                    case 0x83:
                        if (vlength >= 24) {
                            latest.delta = read(i, 3);
                            latest.theta = read(i + 3, 3);
                            latest.lowAlpha = read(i + 6, 3);
                            latest.highAlpha = read(i + 9, 3);
                            latest.lowBeta = read(i + 12, 3);
                            latest.highBeta = read(i + 15, 3);
                            latest.lowGamma = read(i + 18, 3);
                            latest.middleGamma = read(i + 21, 3);
                            reading = true;
                        }
                        break;
                    case 0x86:
                        if (vlength >= 2) rr.add(read(i, 2));
                        break;
                    default:
                        break;
                }
            } else if (level == 1) {
                switch (code) {
                    case 0x01: latest.batteryCapacity = read(i, 1); break;
                    case 0x02: latest.hardwareversion = read(i, 1); break;
                    case 0x03: latest.ap = read(i, 1); break;
                    case 0x04: latest.grind = read(i, 1); break;
                    case 0x85:
                        if (vlength >= 2) latest.temperature = read(i, 2) / 10f;
                        break;
                    case 0x87:
                        if (vlength >= 6 && eegPowerDataListener != null) {
                            Gravity gravity = new Gravity();
                            gravity.X = (short) read(i, 2);
                            gravity.Y = (short) read(i + 2, 2);
                            gravity.Z = (short) read(i + 4, 2);
                            eegPowerDataListener.onGravity(mac, gravity);
                        }
                        break;
                    default:
                        break;
                }
            }
            i += vlength;
        }

        if (eegPowerDataListener == null) return;
        if (!rr.isEmpty()) {
            eegPowerDataListener.onRR(mac, rr, latest.heartRate);
        }
        if (reading) {
            eegPowerDataListener.onBrainWavedata(mac, copyLatest());
        }
    }

    // 无符号大端整数
    private int read(int from, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (payload[from + i] & 0xFF);
        }
        return value;
    }

    private BrainWave copyLatest() {
        BrainWave wave = new BrainWave();
        wave.signal = latest.signal;
        wave.heartRate = latest.heartRate;
        wave.att = latest.att;
        wave.med = latest.med;
        wave.ap = latest.ap;
        wave.delta = latest.delta;
        wave.theta = latest.theta;
        wave.lowAlpha = latest.lowAlpha;
        wave.highAlpha = latest.highAlpha;
        wave.lowBeta = latest.lowBeta;
        wave.highBeta = latest.highBeta;
        wave.lowGamma = latest.lowGamma;
        wave.middleGamma = latest.middleGamma;
        wave.temperature = latest.temperature;
        wave.grind = latest.grind;
        wave.batteryCapacity = latest.batteryCapacity;
        wave.hardwareversion = latest.hardwareversion;
        return wave;
    }
}
