/*
 * Smooths RSSI readings per device address using four maps keyed by address: a five-sample window,
 * a weighted average, a held outlier value and a pending-check flag. Valid readings go through
 * filterProcess, which decides what enters the window, and rssiAvg weights newer samples more
 * heavily. A reading far from the average is held back until the next reading shows whether the
 * shift is real.
 */
package com.wellelio.nut.api.ble.filter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RssiFilter {

    /**
     * float the max value
     */
    private long FLOAT_MAX = 7;
    /**
     * float data length
     */
    private int FILTER_DATA_LENGTH = 5;

    private Map<String, Long> tempRssiMap;
    private Map<String, Long> avgRssiMap;
    private Map<String, Boolean> rssiCheckFlag;
    private Map<String, List<Long>> rssiFilterMap;

    public RssiFilter() {
        tempRssiMap = new HashMap<>();
        avgRssiMap = new HashMap<>();
        rssiFilterMap = new HashMap<>();
        rssiCheckFlag = new HashMap<>();
    }

    /**
     * filter
     *
     * @param addr
     * @param rssi
     */
    public Long filterRssi(String addr, long rssi) {
        // Only -120 through -1 are filtered; 0, positive or lower readings return the last stored
        // average for addr, or -50 if none exists.
        if (rssi >= -120 && rssi < 0) {
            return filterProcess(addr, rssi);
        } else {
            if (avgRssiMap != null && avgRssiMap.get(addr) != null) {
                return avgRssiMap.get(addr);
            }
        }

        return -50L;
    }

    public List<Long> getRssiHistory(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return null;
        }
        if (rssiFilterMap.get(addr) != null){
            return rssiFilterMap.get(addr);
        }else {
            return null;
        }
    }


    public String pRssiValue(String addr){
        if (TextUtils.isEmpty(addr)){
            return "";
        }
        StringBuffer log = new StringBuffer();
        // All three reads happen before any append, so a missing average or held value makes the
        // unboxing throw and an empty string is returned.
        try {
            long avgRssi = avgRssiMap.get(addr).longValue();
            long tempRssi=tempRssiMap.get(addr).longValue();
            List<Long> rssiList =  rssiFilterMap.get(addr);
            log.append(avgRssi);
            log.append(tempRssi);
            log.append(rssiList);
        }catch (Exception e){
        }
        return log.toString();
    }

    /**
     * new value
     *
     * @param rssiList
     * @param newValue
     * @return
     */
    private List<Long> insertNewValue(List<Long> rssiList, long newValue) {
        // Drops the oldest sample and appends the new one in place, keeping the size at five; the
        // list must not be empty.
        rssiList.remove(0);
        rssiList.add(newValue);
        return rssiList;
    }

    /**
     * Calculate the average value
     *
     * @param rssiList
     * @return
     */
    private long rssiAvg(List<Long> rssiList) {
        if (rssiList.size() != FILTER_DATA_LENGTH) {
            return 0;
        }
        // Weights of 5, 10, 15, 20 and 50 percent sum to 100, with the newest sample last. Each
        // term truncates toward zero, so five samples of -61 give -3-6-9-12-30 = -60.
        return rssiList.get(0) * 5 / 100 + rssiList.get(1) * 10 / 100 + rssiList.get(2) * 15 / 100 +
                rssiList.get(3) * 20 / 100 + rssiList.get(4) * 50 / 100;


    }

    /**
     * filter process
     *
     * @param addr
     * @param newRssi
     * @return
     */
    public long filterProcess(String addr, long newRssi) {
        if (TextUtils.isEmpty(addr)) {
            return 0;
        }
        long avgRssi = 0L;
        long tempRssi = 0L;
        List<Long> rssiList = new ArrayList<>();
        boolean isCheckFlag = false;
        try {
            if (avgRssiMap.get(addr) != null) {
                avgRssi = avgRssiMap.get(addr).longValue();
            }
            if (tempRssiMap.get(addr) != null) {
                tempRssi = tempRssiMap.get(addr).longValue();
            }
            if (rssiFilterMap.get(addr) != null) {
                rssiList = rssiFilterMap.get(addr);
            }
            if (rssiCheckFlag.get(addr) != null) {
                isCheckFlag = rssiCheckFlag.get(addr).booleanValue();
            }
        } catch (Exception e) {
        }
        // The first reading for addr fills the window with five copies and returns 0, because no
        // average is stored yet. For a second reading of -60, the average is still 0, so -60 is
        // held as an outlier, and rssiAvg of the five -60s then stores and returns -60.
        if (rssiList.size() < FILTER_DATA_LENGTH) {
            for (int i = 0; i < FILTER_DATA_LENGTH; i++) {
                rssiList.add(newRssi);
            }
            rssiFilterMap.put(addr, rssiList);
            return avgRssi;
        }
        // While an outlier is held, a reading that moves back toward the average (below a high
        // held value or above a low one) is admitted only if it is near the average; otherwise it
        // replaces the held value. A reading that continues or matches the outlier confirms the
        // shift, so both the held value and the new reading enter the window.
        if (isCheckFlag) {
            if (newRssi < tempRssi && tempRssi > avgRssi || newRssi > tempRssi && tempRssi < avgRssi) {
                if (Math.abs(avgRssi - newRssi) < FLOAT_MAX) {
                    rssiList = insertNewValue(rssiList, newRssi);
                    isCheckFlag = false;
                } else {
                    tempRssi = newRssi;
                }
            } else {
                rssiList = insertNewValue(rssiList, tempRssi);
                rssiList = insertNewValue(rssiList, newRssi);
                isCheckFlag = false;
            }
        } else {
            // For example, with an average of -60, a reading of -65 is within 7 and enters the
            // window. A reading of -70 differs by 10, so it is held and the window stays
            // unchanged.
            if (Math.abs(avgRssi - newRssi) < FLOAT_MAX) {
                rssiList = insertNewValue(rssiList, newRssi);
            } else {
                tempRssi = newRssi;
                isCheckFlag = true;
            }
        }
        avgRssi = rssiAvg(rssiList);
        avgRssiMap.put(addr, avgRssi);
        tempRssiMap.put(addr, tempRssi);
        rssiFilterMap.put(addr, rssiList);
        rssiCheckFlag.put(addr, isCheckFlag);
        return avgRssi;
    }

    /**
     * Range Median Filtering
     *
     * @param rssilist
     * @return
     */
    @Deprecated
    private List<Long> getRssiByMedianFilter(List<Long> rssilist) {
        if (rssilist == null) return rssilist;
        if (rssilist.size() < 3) return rssilist;
        try {
            int medianSampleCount = rssilist.size() / 2 + 1;
            List<Long> newSample = new ArrayList<>();
            for (int i = 0; i < rssilist.size(); i++) {
                List<Long> medianSample = new ArrayList<>();
                int count = medianSampleCount;
                boolean left = true;
                int step = 1;
                medianSample.add(rssilist.get(i));
                while (count-- > 1) {
                    int index = 0;
                    if (left) {
                        index = i - step;
                        if (index < 0) index = rssilist.size() - Math.abs(index);
                    } else {
                        index = i + step;
                        if (index >= rssilist.size()) index -= rssilist.size();
                        step++;
                    }
                    left = !left;
                    medianSample.add(rssilist.get(index));
                }
                Collections.sort(medianSample);
                if (medianSampleCount % 2 == 0) {
                    long avg = (medianSample.get(medianSampleCount / 2 - 1)
                            + medianSample.get(medianSampleCount / 2)) / 2;
                    newSample.add(avg);
                } else {
                    newSample.add(medianSample.get(medianSampleCount / 2));
                }
            }
            return newSample;
        } catch (Exception e) {
        }
        return rssilist;
    }
}
