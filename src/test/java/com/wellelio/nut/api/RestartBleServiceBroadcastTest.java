/*
 * Follows BleService restarting itself after its task is removed. onTaskRemoved must send a
 * broadcast addressed to RestartBleServiceBroadcast, and that receiver must start BleService.
 */
package com.wellelio.nut.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.wellelio.nut.api.ble.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestartBleServiceBroadcastTest {

    @Test
    public void removingTheAppsTaskStartsBleServiceAgain() {
        Application application = RuntimeEnvironment.getApplication();
        Robolectric.buildService(BleService.class).create().get().onTaskRemoved(new Intent());

        Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(new ComponentName(application, RestartBleServiceBroadcast.class), broadcast.getComponent());
        // Robolectric only records the sent broadcast, so the test hands it to a new receiver
        // itself and then reads the started service from the shadow.
        new RestartBleServiceBroadcast().onReceive(application, broadcast);

        assertEquals(new ComponentName(application, BleService.class),
                shadowOf(application).getNextStartedService().getComponent());
    }
}
