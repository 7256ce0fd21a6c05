package com.wellelio.nut.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Implemented by the app's Activity or Service that binds to the BleService through BleDeviceManager.
 */
public interface BleDeviceConsumer {

    void onServiceBound();

    Context getApplicationContext();

    boolean bindService(Intent intent, ServiceConnection connection, int mode);

    void unbindService(ServiceConnection connection);
}
