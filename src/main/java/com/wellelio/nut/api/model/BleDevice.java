/*
 * Data holder for a Bluetooth LE device that Android components can pass between them as a
 * Parcelable. Identity rests on address plus id alone, so two instances with matching address and
 * id compare equal even if their name, rssi or firmware differ. Constants for click actions and
 * ring states are defined here as well.
 */
package com.wellelio.nut.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    public static final int ACTION_SINGLE_CLICK = 0;
    public static final int ACTION_DOUBLECLICK = 1;
    public static final int ACTION_LONGCLICK = 2;


    public static final int STATE_RING = 0;
    public static final int STATE_QUIT = 1;

    public String name;
    public String address;
    public int rssi;
    public String id;
    public int productId;
    public String hardware;
    public String firmware;

    /**
     * This constructor leaves hardware and firmware null, so they must be assigned separately.
     */
    public BleDevice(String name, String address, int rssi, String id, int productId) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.id = id;
        this.productId = productId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either order alone
     * would corrupt every device read back from a Parcel.
     */
    public BleDevice(Parcel source) {
        name = source.readString();
        address = source.readString();
        rssi = source.readInt();
        id = source.readString();
        productId = source.readInt();
        hardware = source.readString();
        firmware = source.readString();
    }


    @Override
    public int hashCode() {
        // Throws NullPointerException if address or id is null; it stays consistent with equals
        // because both use the same two fields.
        return address.hashCode() + id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof BleDevice)) {
            return false;
        }
        BleDevice bleDevice = (BleDevice) obj;
        // Also throws NullPointerException when this instance's address or id is null.
        return address.equals(bleDevice.address) && id.equals(bleDevice.id);
    }

    @Override
    public String toString() {
        return "name=" + name + "\naddress=" + address + "\nrssi=" + rssi + "\nid=" + id + "\nproductId=" + productId + "\nhardware=" + hardware + "\nfirmware=" + firmware + "\n";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(rssi);
        dest.writeString(id);
        dest.writeInt(productId);
        dest.writeString(hardware);
        dest.writeString(firmware);
    }

    public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
