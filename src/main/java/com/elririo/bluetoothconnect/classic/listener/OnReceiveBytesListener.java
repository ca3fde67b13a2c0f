package com.elririo.bluetoothconnect.classic.listener;

public interface OnReceiveBytesListener {
    // bytes holds exactly len bytes read from the device with this mac
    void onReceive(byte[] bytes, int len, String mac);
}
