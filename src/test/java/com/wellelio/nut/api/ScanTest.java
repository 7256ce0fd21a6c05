/*
 * Checks scanning through the manager with Robolectric's LE scanner shadow. Scan results are
 * queued on the scanner before a scan starts, active scans and their filters are read back from
 * the shadow, and reports come from mEvents. Each scan gets 250 ms of idling before checks.
 */
package com.wellelio.nut.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanFilter;
import android.os.Message;
import android.os.ParcelUuid;

import com.wellelio.nut.api.ble.GattAttributes;
import com.wellelio.nut.api.model.BleDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScanTest extends BleServiceTestCase {

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(mAdapter.getBluetoothLeScanner());
    }

    @Test
    public void startScanReportsNutTagsWithTheServiceFilters() {
        // Two advertisements are queued and only the one named nut is reported. The three filters
        // given to the scanner start with the nut name and the link loss service.
        scanner().addScanResult(mTag.advertisement("nut", -61));
        scanner().addScanResult(new Tag("C0:11:22:33:44:66").advertisement("abc", -40));

        mManager.startScan();
        idleFor(250);

        List<ScanFilter> filters = scanner().getActiveScans().get(0).scanFilters();
        assertEquals(3, filters.size());
        assertEquals("nut", filters.get(0).getDeviceName());
        assertEquals(new ParcelUuid(GattAttributes.SERVICE_LINK_LOSS), filters.get(0).getServiceUuid());
        assertEquals(Collections.singletonList("scanned nut " + TAG_ADDRESS + " -61 300 found=false"), mEvents);
    }

    @Test
    public void startScanReportsAHeldTagAsFoundAndKeepsIt() {
        BleDevice device = connectTag(false);
        scanner().addScanResult(mTag.advertisement("nut", -61));

        mManager.startScan();
        idleFor(250);
        mManager.disconnect(mApplication, device);
        idle();

        // A connected tag is reported with found=true and 0 where an unheld one shows 300. Its
        // later disconnect reports code 0 rather than 1007, so the scan did not drop it.
        assertEquals(Arrays.asList("scanned nut " + TAG_ADDRESS + " -61 0 found=true",
                "disconnect " + TAG_ADDRESS + " 0"), mEvents);
    }

    @Test
    public void stopScanStopsTheScanner() {
        mManager.startScan();
        idleFor(250);
        assertEquals(1, scanner().getActiveScans().size());

        mManager.stopScan();
        idle();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void theScheduledScanStartsAgainWhenBluetoothComesBackOn() {
        idleFor(250);
        shadowOf(mAdapter).setEnabled(false);
        // The scan period elapses while Bluetooth is off; the next scan is due once it is back on.
        mServiceController.get().handleMessage(Message.obtain(null, 12));
        shadowOf(mAdapter).setEnabled(true);
        scanner().addScanResult(mTag.advertisement("nut", -61));

        // Once the next message is handled with Bluetooth on, a scan runs and reports the queued
        // tag.
        mServiceController.get().handleMessage(Message.obtain(null, 13));
        idleFor(250);

        assertEquals(Collections.singletonList("scanned nut " + TAG_ADDRESS + " -61 300 found=false"), mEvents);
    }

    @Test
    public void startScheduleScanStartsTheScheduledScan() {
        idleFor(250);
        // Any running scan is stopped first, so the one active scan counted afterwards is the one
        // startScheduleScan began.
        mManager.stopScan();
        idle();
        assertTrue(scanner().getActiveScans().isEmpty());
        scanner().addScanResult(mTag.advertisement("nut", -70));

        mManager.startScheduleScan();
        idleFor(250);

        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(Collections.singletonList("scanned nut " + TAG_ADDRESS + " -70 300 found=false"), mEvents);
    }

    @Test
    public void anAutoConnectTagThatLosesItsLinkIsReportedLateAndConnectedAgain() throws Exception {
        connectTag(true);

        shadowOf(mTag.mGatt).notifyDisconnection(TAG_ADDRESS);
        // After the link drops, 250 ms of idling brings no event, so the loss of an auto-connect
        // tag is reported late.
        idleFor(250);
        assertTrue(mEvents.isEmpty());
        // A real sleep, not idleFor, lets 3.5 s of wall-clock time pass before the disconnect with
        // code 0 appears.
        Thread.sleep(3500);
        idle();
        assertEquals(Collections.singletonList("disconnect " + TAG_ADDRESS + " 0"), mEvents);

        scanner().addScanResult(mTag.advertisement("nut", -65));
        // Seen again by a scheduled scan, the tag is connected again without any call to connect.
        mManager.startScheduleScan();
        idleFor(250);
        assertEquals("connect " + TAG_ADDRESS + " HW1 FW2", mEvents.get(mEvents.size() - 1));
    }
}
