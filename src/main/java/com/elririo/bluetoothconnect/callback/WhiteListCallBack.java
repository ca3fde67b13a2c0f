package com.elririo.bluetoothconnect.callback;

public interface WhiteListCallBack {
    // 白名单获取成功，names 以逗号分隔
    void onSucces(String names);

    // code: 服务端返回的 code，或 -1 / -2 / -3
    void onError(String code, String msg);
}
