package com.wellelio.nut.api.callback;

import com.wellelio.nut.api.model.BleDevice;

/**
 *  连接状态变化回调。
 *
 */
public interface ConnectStateChangedCallback {

    /**
     *  连接成功
     *
     *  @param bleDevice  设备model
     */
    void onConnect(BleDevice bleDevice);

    /**
     * 连接断开
     *
     * @param bleDevice 断开连接的设备
     * @param errorCode 错误码
     */
    void onDisconnect(BleDevice bleDevice, int errorCode);
}
