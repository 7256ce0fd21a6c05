/*
 * Callback interface for data reported by a NutDeviceController: click events, battery level, raw
 * response bytes, and hardware and firmware strings. Each method receives the reporting controller
 * first.
 */
package com.wellelio.nut.api.ble.callback;

import com.wellelio.nut.api.ble.NutDeviceController;

public interface DeviceNotifyDataListener {

    void onClickDeviceEvent(NutDeviceController device, byte value);

    void onBatteryChanged(NutDeviceController device, int battery);

    void onReceiveResponse(NutDeviceController device, byte[] value);

    void onDeviceHardware(NutDeviceController device, String hardware);

    void onDeviceFirmware(NutDeviceController device, String firmware);
}
