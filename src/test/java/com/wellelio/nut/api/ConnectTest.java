/*
 * Checks binding and the manager's connect and disconnect paths against the simulated tag.
 * Outcomes are read from mEvents, the device fields and Robolectric shadows. Each connect or
 * disconnect is followed by idle() before its events are checked.
 */
package com.wellelio.nut.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;

import com.wellelio.nut.api.ble.GattAttributes;
import com.wellelio.nut.api.ble.exception.BleNotAvailableException;
import com.wellelio.nut.api.model.BleDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ConnectTest extends BleServiceTestCase {

    @Test
    public void bindTellsTheConsumerAndUnbindEndsIt() {
        // Nothing in the test body binds, so binding has already happened before it runs.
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

        // Connecting fills in device.hardware and device.firmware as well as reporting them in the
        // event.
        assertEquals(Collections.singletonList("connect " + TAG_ADDRESS + " HW1 FW2"), mEvents);
        assertEquals("HW1", device.hardware);
        assertEquals("FW2", device.firmware);
    }

    @Test
    public void aTagWithThePhoneAlertServiceIsConnectedOnceItsNotificationsAreOn() {
        BluetoothGattCharacteristic phoneAlert = new BluetoothGattCharacteristic(GattAttributes.PHONE_ALERT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        phoneAlert.addDescriptor(new BluetoothGattDescriptor(GattAttributes.DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // The added phone alert service has a notifying characteristic with a configuration
        // descriptor. After connecting, that descriptor and the command characteristic's
        // descriptor both hold the enable value, and exactly one connect event is reported.
        mTag.mServices.add(mTag.service(GattAttributes.SERVICE_PHONE_ALERT, phoneAlert));

        mManager.connect(mApplication, mTag.device(), false);
        idle();

        assertEquals(Collections.singletonList("connect " + TAG_ADDRESS + " HW1 FW2"), mEvents);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                phoneAlert.getDescriptor(GattAttributes.DESCRIPTOR).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                mTag.mCommand.getDescriptor(GattAttributes.DESCRIPTOR).getValue());
    }

    @Test
    public void aTagWithoutTheBatteryServiceIsLetGoWithoutBlockingTheMainThread() {
        mTag.mServices.remove(mTag.mBattery.getService());

        // Wall-clock time is measured here, not Robolectric's clock. Connect and idle together
        // must return within 3500 ms, so connecting does not hold the calling thread that long.
        long start = System.nanoTime();
        mManager.connect(mApplication, mTag.device(), false);
        idle();
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(3500));
        // The tag is let go through a disconnect event with code 1001 once 3200 more ms are idled.
        idleFor(3200);

        assertEquals("disconnect " + TAG_ADDRESS + " 1001", mEvents.get(mEvents.size() - 1));
    }

    @Test(expected = BleNotAvailableException.class)
    public void connectThrowsWithoutBluetoothLe() {
        // With the Bluetooth LE feature reported absent, connect throws at once, before any
        // idling.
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

        // The first disconnect reports code 0. Repeating it on the now disconnected tag still
        // reports an event, this time with code 1007.
        assertEquals(Arrays.asList("disconnect " + TAG_ADDRESS + " 0", "disconnect " + TAG_ADDRESS + " 1007"),
                mEvents);
    }
}
