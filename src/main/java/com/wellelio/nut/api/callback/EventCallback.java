/*
 * Listener for BleDevice events: button clicks, RSSI and battery changes, ring state with its
 * source, alert state, and the result and status of switching to DFU mode.
 */
package com.wellelio.nut.api.callback;

import com.wellelio.nut.api.model.BleDevice;

public interface EventCallback {

    void onClickEvent(BleDevice bleDevice, int clicktype);

    void onRssiChangedEvent(BleDevice bleDevice, int rssi);

    void onBatteryChangedEvent(BleDevice bleDevice, int battery);

    void onDeviceRingStateChangedEvent(BleDevice bleDevice, int ringState, int source);

    void onDeviceAlert(BleDevice bleDevice, boolean isAlert);

    void onSwitchDFUMode(BleDevice bleDevice, boolean isSuccess, int status);
}
