package com.wellelio.nut.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.wellelio.nut.api.ble.exception.BleNotAvailableException;
import com.wellelio.nut.api.model.BleDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ConnectTest extends BleServiceTestCase {

    @Test
    public void bindTellsTheConsumerAndUnbindEndsIt() {
        assertTrue(mConsumer.mIsBound);
        assertTrue(mManager.isBound(mConsumer));

        mManager.unbind(mConsumer);
        assertFalse(mManager.isBound(mConsumer));
    }

    @Test
    public void connectReportsTheTagWithItsVersions() {
        BleDevice device = mTag.device();
        mManager.connect(mApplication, device, false);
        idle();

        assertEquals(Collections.singletonList("connect " + TAG_ADDRESS + " HW1 FW2"), mEvents);
        assertEquals("HW1", device.hardware);
        assertEquals("FW2", device.firmware);
    }

    @Test(expected = BleNotAvailableException.class)
    public void connectThrowsWithoutBluetoothLe() {
        shadowOf(mApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        mManager.connect(mApplication, mTag.device(), false);
    }

    @Test
    public void disconnectOfAConnectedTagThenOfADisconnectedOne() {
        BleDevice device = connectTag(false);

        mManager.disconnect(mApplication, device);
        idle();
        mManager.disconnect(mApplication, device);
        idle();

        assertEquals(Arrays.asList("disconnect " + TAG_ADDRESS + " 0", "disconnect " + TAG_ADDRESS + " 1007"),
                mEvents);
    }
}
