package com.wellelio.nut.api.ble.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void scanRecordReadsNameAndServiceUuidsAndStopsAtZeroPadding() {
        byte[] record = new byte[]{3, 8, 'n', 'u',
                17, 7, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0, 0, (byte) 0x80, 0, 0x10, 0, 0, 0x30, 0x15, 0, 0,
                3, 2, 0x03, 0x18, 0, 0, 5, 9, 'l', 'a', 't', 'e'};

        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);

        assertEquals("nu", scanRecord.getDeviceName());
        assertEquals(Arrays.asList(ParcelUuid.fromString("00001530-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00001803-0000-1000-8000-00805f9b34fb")), scanRecord.getServiceUuids());
        assertArrayEquals(record, scanRecord.getBytes());
    }

    @Test
    public void typeConvertUtilsRules() {
        assertEquals("258", TypeConvertUtils.convertMacAddressToDeviceId("00:00:00:00:01:02"));
        assertEquals("C0:11:22:33:44:FF", TypeConvertUtils.convertDeviceIdToMacAddress(0xC011223344FFL));
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x01}, TypeConvertUtils.hexStringToByteArray("aB01"));
        assertNull(TypeConvertUtils.hexStringToByteArray("AB0"));
        assertNull(TypeConvertUtils.hexStringToByteArray("AG"));
        assertEquals(0xFF01, TypeConvertUtils.byteArrayToInt(new byte[]{(byte) 0xFF, 0x01}));
    }
}
