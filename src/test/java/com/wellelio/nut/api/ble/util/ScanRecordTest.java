/*
 * Parses a raw advertisement made of length-type-data structures, then checks the name, the
 * service UUIDs and that getBytes keeps the whole input.
 */
package com.wellelio.nut.api.ble.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    @Test
    public void scanRecordReadsNameAndServiceUuidsAndStopsAtZeroPadding() {
        // Type 8 gives the name nu, type 7 holds a 128-bit UUID stored little-endian, and type 2
        // holds 0x1803 as 03 18. The zero length after these ends parsing, so the type 9 name late
        // is ignored.
        byte[] record = new byte[]{3, 8, 'n', 'u',
                17, 7, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0, 0, (byte) 0x80, 0, 0x10, 0, 0, 0x30, 0x15, 0, 0,
                3, 2, 0x03, 0x18, 0, 0, 5, 9, 'l', 'a', 't', 'e'};

        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);

        assertEquals("nu", scanRecord.getDeviceName());
        assertEquals(Arrays.asList(ParcelUuid.fromString("00001530-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00001803-0000-1000-8000-00805f9b34fb")), scanRecord.getServiceUuids());
        assertArrayEquals(record, scanRecord.getBytes());
    }
}
