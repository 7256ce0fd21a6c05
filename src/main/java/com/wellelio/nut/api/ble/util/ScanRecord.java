/*
 * Turns the raw advertising bytes of a scanned device into a device name and a list of service
 * UUIDs, keeping the byte array it was given. parseFromBytes walks the length-type-value
 * structures in order, hands each service UUID list to parseServiceUuids, and that method uses
 * readLittleEndian to assemble each UUID, widening 16-bit and 32-bit ones onto the Bluetooth base
 * UUID. Instances come only from parseFromBytes, since the constructor is private.
 */
package com.wellelio.nut.api.ble.util;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The advertising data of a scanned device, parsed from its length-type-value structures.
 */
public class ScanRecord {

    /**
     * Advertising data type codes, read from the type byte of each structure; the partial and
     * complete variant of each kind are handled alike.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

    /** Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB. */
    private static final long BASE_UUID_MOST_SIGNIFICANT_BITS = 0x1000L;
    /**
     * For 16-bit and 32-bit UUIDs the short value is shifted left 32 and ORed into the most
     * significant bits, so 0x180D becomes 0000180D-0000-1000-8000-00805F9B34FB.
     */
    private static final long BASE_UUID_LEAST_SIGNIFICANT_BITS = 0x800000805F9B34FBL;

    private final byte[] mBytes;
    private final String mDeviceName;
    private final List<ParcelUuid> mServiceUuids;

    private ScanRecord(byte[] bytes, String deviceName, List<ParcelUuid> serviceUuids) {
        mBytes = bytes;
        mDeviceName = deviceName;
        mServiceUuids = serviceUuids;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    /**
     * Never returns null. A zero length ends the data: pre-Lollipop records are zero-padded.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        String deviceName = null;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        int position = 0;
        try {
            while (scanRecord != null && position < scanRecord.length) {
                // The length byte counts the type byte plus the data, so the data is length - 1
                // bytes starting just after the type byte; position now points at that type byte.
                int length = scanRecord[position++] & 0xFF;
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                int dataPosition = position + 1;
                switch (scanRecord[position] & 0xFF) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, dataPosition, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, dataPosition, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, dataPosition, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // An unreadable charset or a length running past the array throws here,
                        // and the catch below keeps what was parsed so far.
                        deviceName = new String(scanRecord, dataPosition, dataLength, "UTF-8");
                        break;
                    default:
                        break;
                }
                // Because position points at the type byte, adding length lands on the next length
                // byte; for 02 01 06 the length 2 is read at 0, position becomes 1, then 3.
                position += length;
            }
        } catch (Exception e) {
            // A truncated record keeps what was parsed before the fault.
        }
        // A null input gives a null name, an empty UUID list and null bytes.
        return new ScanRecord(scanRecord, deviceName, serviceUuids);
    }

    private static void parseServiceUuids(byte[] scanRecord, int position, int dataLength, int uuidLength,
                                          List<ParcelUuid> serviceUuids) {
        // Trailing bytes too few for a whole UUID are skipped: five data bytes of 16-bit UUIDs
        // yield two UUIDs.
        for (int end = position + dataLength; position + uuidLength <= end; position += uuidLength) {
            long mostSignificantBits = BASE_UUID_MOST_SIGNIFICANT_BITS;
            long leastSignificantBits = BASE_UUID_LEAST_SIGNIFICANT_BITS;
            if (uuidLength == 16) {
                // A 128-bit UUID is sent little-endian, so its last eight bytes form the most
                // significant half.
                mostSignificantBits = readLittleEndian(scanRecord, position + 8, 8);
                leastSignificantBits = readLittleEndian(scanRecord, position, 8);
            } else {
                mostSignificantBits |= readLittleEndian(scanRecord, position, uuidLength) << 32;
            }
            serviceUuids.add(new ParcelUuid(new UUID(mostSignificantBits, leastSignificantBits)));
        }
    }

    private static long readLittleEndian(byte[] bytes, int position, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            // Reading from the highest index down makes bytes[position] the lowest byte, so 0D 18
            // gives 0x180D.
            value = (value << 8) | (bytes[position + i] & 0xFF);
        }
        return value;
    }
}
