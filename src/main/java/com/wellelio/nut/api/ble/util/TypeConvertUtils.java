package com.wellelio.nut.api.ble.util;

public class TypeConvertUtils {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * The 48-bit MAC address as a decimal string.
     */
    public static String convertMacAddressToDeviceId(String macAddress) {
        return String.valueOf(Long.parseLong(macAddress.replace(":", ""), 16));
    }

    /**
     * The device id back to an upper-case MAC address, as BluetoothAdapter.getRemoteDevice accepts it.
     */
    public static String convertDeviceIdToMacAddress(long deviceId) {
        StringBuilder builder = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8) {
            builder.append(String.format("%02X", (deviceId >> shift) & 0xFF));
            if (shift > 0) {
                builder.append(':');
            }
        }
        return builder.toString();
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * @return the bytes, or null when the string is of odd length or holds a character that is not hex
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(2 * i)));
            int low = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(2 * i + 1)));
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static int byteArrayToInt(byte[] bytes) {
        return (int) convertByteArrayToLong(bytes);
    }

    /**
     * The bytes read big-endian as an unsigned value.
     */
    public static long convertByteArrayToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
