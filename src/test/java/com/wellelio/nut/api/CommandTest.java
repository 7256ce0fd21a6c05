/*
 * Drives each tag command through the manager against the simulated tag from connectTag and checks
 * two records: the bytes the tag received in mTag.mWrites and the callbacks in mEvents. Each call
 * is followed by idle() or idleFor() before anything is checked.
 */
package com.wellelio.nut.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.wellelio.nut.api.model.BleDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class CommandTest extends BleServiceTestCase {

    @Test
    public void readBatteryAndABatteryNotificationReportTheLevel() {
        BleDevice device = connectTag(false);

        mManager.readBattery(device);
        idle();
        // The tag answers the read with 87, and a later notification brings 55; both are reported
        // the same way, in that order.
        assertArrayEquals(new byte[]{87}, shadowOf(mTag.mGatt).getLatestReadBytes());
        mTag.notify(mTag.mBattery, (byte) 55);

        assertEquals(Arrays.asList("battery 87", "battery 55"), mEvents);
    }

    @Test
    public void readRssiReportsTheTagsSignal() {
        BleDevice device = connectTag(false);
        shadowOf(mTag.mGatt).setRssi(-67);

        mManager.readRssi(device);
        idle();

        assertEquals(Collections.singletonList("rssi -67"), mEvents);
    }

    @Test
    public void changeRingStateWritesRingAndQuit() {
        BleDevice device = connectTag(false);

        mManager.changeRingState(device, BleDevice.STATE_RING);
        idle();
        mManager.changeRingState(device, BleDevice.STATE_QUIT);
        idle();

        // STATE_RING goes out as the single byte 4 and STATE_QUIT as 3.
        assertEquals(Arrays.asList("[4]", "[3]"), mTag.mWrites);
        assertEquals(Arrays.asList("ring 0 0", "ring 1 0"), mEvents);
    }

    @Test
    public void anUnacknowledgedRingIsWrittenAgainUntilTheTagAnswers() {
        BleDevice device = connectTag(false);

        mManager.changeRingState(device, BleDevice.STATE_RING);
        // Within 3000 ms an unanswered ring is written a second time.
        idleFor(3000);
        assertEquals(Arrays.asList("[4]", "[4]"), mTag.mWrites);

        // The tag answers with byte 4 then 0x55, and 6000 more ms bring no third write, so the
        // answer ends the repeats.
        mTag.notify(mTag.mCommand, (byte) 4, (byte) 0x55);
        idleFor(6000);
        assertEquals(Arrays.asList("[4]", "[4]"), mTag.mWrites);
    }

    @Test
    public void setDeviceAlertWritesOneOrZero() {
        BleDevice device = connectTag(false);

        mManager.setDeviceAlert(device, true);
        idle();
        mManager.setDeviceAlert(device, false);
        idle();

        assertEquals(Arrays.asList("[1]", "[0]"), mTag.mWrites);
        // Both calls report alert true, whichever value was written.
        assertEquals(Arrays.asList("alert true", "alert true"), mEvents);
    }

    @Test
    public void setBeaconUUIDWritesTheUUIDAndRefusesANonUUID() {
        BleDevice device = connectTag(false);

        mManager.setBeaconUUID(device, "not-a-uuid");
        idle();
        mManager.setBeaconUUID(device, "e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        idle();

        // The invalid string writes nothing and reports null and false. The valid one becomes byte
        // 32 followed by its 16 bytes in order: E2 as -30, C5 as -59, and so on up to E0 as -32.
        assertEquals(Collections.singletonList("[32, -30, -59, 109, -75, -33, -5, 72, -46, -80, 96, -48, -11, -89, 16, -106, -32]"),
                mTag.mWrites);
        assertEquals(Arrays.asList("uuid null false", "uuid E2C56DB5DFFB48D2B060D0F5A71096E0 true"), mEvents);
    }

    @Test
    public void setBeaconMajorMinorWritesBothBigEndian() {
        BleDevice device = connectTag(false);

        mManager.setBeaconMajorMinor(device, 258, 772);
        idle();

        // Byte 33 comes first, then 258 = 0x0102 as 1, 2 and 772 = 0x0304 as 3, 4.
        assertEquals(Collections.singletonList("[33, 1, 2, 3, 4]"), mTag.mWrites);
        assertEquals(Collections.singletonList("majorminor 258 772 true"), mEvents);
    }

    @Test
    public void switchToDFUModeWritesItsCommand() {
        BleDevice device = connectTag(false);

        mManager.switchToDFUMode(device);
        idle();

        assertEquals(Collections.singletonList("[34]"), mTag.mWrites);
        assertEquals(Collections.singletonList("dfu true 0"), mEvents);
    }

    @Test
    public void theTagsButtonReportsEachClick() {
        connectTag(false);

        // Clicks arrive only as notifications 0x11, 0x12 and 0x13 on the command characteristic,
        // with no manager call.
        mTag.notify(mTag.mCommand, (byte) 0x11);
        mTag.notify(mTag.mCommand, (byte) 0x12);
        mTag.notify(mTag.mCommand, (byte) 0x13);

        assertEquals(Arrays.asList("click " + BleDevice.ACTION_SINGLE_CLICK, "click " + BleDevice.ACTION_DOUBLECLICK,
                "click " + BleDevice.ACTION_LONGCLICK), mEvents);
    }

    @Test
    public void shutdownWritesItsCommandAndLetsTheTagGo() {
        BleDevice device = connectTag(false);

        mManager.shutdown(device);
        idle();
        mManager.readBattery(device);
        idle();

        // Shutdown writes byte 6 and four zeros. After it, the battery read reports nothing, and
        // no disconnect event appears.
        assertEquals(Collections.singletonList("[6, 0, 0, 0, 0]"), mTag.mWrites);
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void forceShutdownOfADisconnectedTagLetsItGo() {
        BleDevice device = connectTag(false);
        mManager.disconnect(mApplication, device);
        idle();
        mEvents.clear();

        mManager.forceShutdown(device);
        idle();
        mManager.disconnect(mApplication, device);
        idle();

        // In ConnectTest a second disconnect of a disconnected tag reports 1007, but after
        // forceShutdown nothing is reported at all.
        assertTrue(mEvents.isEmpty());
    }
}
