/*
 * Tracks, per key, whether a connect, out-of-range or disconnect alert has already fired, using
 * three separate maps of boolean flags. insert sets a flag, clear resets it to false, and
 * processFilter resets all three once the key is found again. The is* queries report true only
 * while a key's flag is set. Unknown type values and null or empty keys are ignored.
 */
package com.wellelio.nut.api.ble.filter;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AlertFilter {

    /**
     * Type selectors for insert and clear; any other int matches no case and changes nothing.
     */
    public static final int TYPE_CONNECT = 1;
    public static final int TYPE_OUT_RANGE = 2;
    public static final int TYPE_DISCONNECT = 3;

    /**
     * A filter reminding that an address is connected once without being reminded again
     */
    private Map<String, Boolean> mAlertConnect;
    /**
     * Filter that only remind you once if someone is out of range
     */
    private Map<String, Boolean> mAlertOutRange;
    /**
     * A filter that disconnects from the prompt without being prompted again
     */
    private Map<String, Boolean> mAlertDisconnect;

    public AlertFilter() {
        mAlertConnect = new HashMap<>();
        mAlertOutRange = new HashMap<>();
        mAlertDisconnect = new HashMap<>();
    }

    public void insert(int type, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        switch (type) {
            case TYPE_CONNECT:
                mAlertConnect.put(key, true);
                break;
            case TYPE_OUT_RANGE:
                mAlertOutRange.put(key, true);
                break;
            case TYPE_DISCONNECT:
                mAlertDisconnect.put(key, true);
                break;
        }
    }

    /**
     * Stores false rather than removing the entry; the is* checks treat false and absent alike.
     */
    public void clear(int type, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        switch (type) {
            case TYPE_CONNECT:
                mAlertConnect.put(key, false);
                break;
            case TYPE_OUT_RANGE:
                mAlertOutRange.put(key, false);
                break;
            case TYPE_DISCONNECT:
                mAlertDisconnect.put(key, false);
                break;
        }
    }

    /**
     * A found key rearms all three alert kinds; isFound false leaves every flag as it is.
     */
    public void processFilter(String key, boolean isFound) {
        if (isFound) {
            clear(TYPE_CONNECT, key);
            clear(TYPE_OUT_RANGE, key);
            clear(TYPE_DISCONNECT, key);
        }
    }

    /**
     * A key never inserted yields a null Boolean, which counts as not yet alerted, and the null
     * check keeps it from being unboxed.
     */
    public boolean isConn(String key) {
        if (mAlertConnect == null || TextUtils.isEmpty(key)) {
            return false;
        }
        Boolean isFilter = mAlertConnect.get(key);
        return isFilter != null && isFilter;
    }

    public boolean isOut(String key) {
        if (mAlertOutRange == null || TextUtils.isEmpty(key)) {
            return false;
        }
        Boolean isFilter = mAlertOutRange.get(key);
        return isFilter != null && isFilter;
    }

    public boolean isDisConn(String key) {
        if (mAlertDisconnect == null || TextUtils.isEmpty(key)) {
            return false;
        }
        Boolean isFilter = mAlertDisconnect.get(key);
        return isFilter != null && isFilter;
    }

}
