/*
 * Listener for scan results, passing each scanned device's connection state along with it.
 */
package com.wellelio.nut.api.callback;

import com.wellelio.nut.api.model.BleDevice;

public interface ScanResultCallback {

    /**
     * 扫描到设备回调
     *
     * @param isFound   是否是已经发现的设备
     */
    void onBleDeviceScanned(BleDevice bleDevice, boolean isFound, int connectionState);
}
