/*
 * Holds the Bluetooth LE identifiers and one-byte values the library works with: GATT service,
 * characteristic and descriptor UUIDs, plus byte constants. Every UUID is a 16-bit id placed in
 * the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
package com.wellelio.nut.api.ble;

import java.util.UUID;

public class GattAttributes {
    public static UUID SERVICE_OAUTH = UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), which a client writes to
     * turn notifications or indications on or off for a characteristic.
     */
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID OAUTH_READ_RANDOM = UUID.fromString("0000FF05-0000-1000-8000-00805f9b34fb");
    public static final UUID OAUTH_WRITE_PWD = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");
    public static final UUID OAUTH_READ_VERSION = UUID.fromString("0000FF53-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Battery Service (0x180F); BATTERY is its Battery Level characteristic (0x2A19), a
     * single byte percentage.
     */
    public static final UUID SERVICE_BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    public static final UUID SERVICE_PHONE_ALERT = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    public static final UUID PHONE_ALERT = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");

    /**
     * Link Loss (0x1803) and Immediate Alert (0x1802) are standard services; IMMEDIATE_ALERT below
     * is the standard Alert Level characteristic (0x2A06).
     */
    public static final UUID SERVICE_LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_DFU = UUID.fromString("00001530-0000-1000-8000-00805f9b34fb"); //dfu service

    public  static final UUID IMMEDIATE_ALERT =  UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    public static final UUID WRITE_COMMAND = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");

  //device info service
  public static final  UUID SERVICE_DEVICE_INFO =  UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  /**
   * Firmware revision, hardware revision and manufacturer name characteristics of the standard
   * Device Information service (0x180A), each holding a text string.
   */
  public static final   UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
  public static final   UUID HARDWARE_VERSION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
  public static final   UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    public  static  final byte SOUND_LIGHT_OFF = 0x00;
    public  static final byte SOUND_LIGHT_ON = 0x01;

    public  static final byte ALERT_ON = 0x04;

    public  static final byte ALERT_OFF = 0x05;
}
