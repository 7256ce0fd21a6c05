/*
 * Starts BleService whenever this receiver gets a broadcast, without checking the Intent's action.
 */
package com.wellelio.nut.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellelio.nut.api.ble.BleService;

public class RestartBleServiceBroadcast extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("BleService", "Restarting NUT SDK BleService because app closed from recent task");
        Intent service = new Intent(context, BleService.class);
        context.startService(service);
    }
}
