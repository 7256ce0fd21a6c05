/*
 * Writes a BleDevice into a Parcel and reads it back through CREATOR, comparing the two by
 * toString.
 */
package com.wellelio.nut.api.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

    @Test
    public void aBleDeviceComesBackWholeFromAParcel() {
        BleDevice device = new BleDevice("nut", "C0:11:22:33:44:55", -61, "211394935719253", 300);
        device.hardware = "HW1";
        device.firmware = "FW2";

        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // The read has to start at the beginning, since writeToParcel leaves the position at the
        // end.
        parcel.setDataPosition(0);
        BleDevice copy = BleDevice.CREATOR.createFromParcel(parcel);

        assertEquals(device.toString(), copy.toString());
    }
}
