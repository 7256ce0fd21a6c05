/*
 * Receives beacon UUID and major/minor results for a BleDevice, each with a success flag.
 */
package com.wellelio.nut.api.callback;

import com.wellelio.nut.api.model.BleDevice;

public interface BeaconResultCallback {

    void onBeaconUUID(BleDevice bleDevice, String uuid, boolean isSuccess);

    void onBeaconMajorMinor(BleDevice bleDevice, int major, int minor, boolean isSuccess);
}
