/*
 * Checks that BleDeviceManager.getInstance gives null when called with a bare Robolectric
 * application context and nothing else prepared.
 */
package com.wellelio.nut.api;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void getInstanceAnswersNullWithoutAValidOpenId() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(BleDeviceManager.getInstance(context));
    }
}
