/*
 * Tracks devices by address in two maps: a done flag set by insert(address, boolean) and a
 * last-seen time set by insert(address, long). get lists the addresses whose flag is still false.
 * isExist needs both maps, so a device counts only once both inserts have been made for it.
 */
package com.wellelio.nut.api.ble.find;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FindReportLost {

    private Map<String, Boolean> findDeviceM = new HashMap<>();
    private Map<String, Long> lastTime = new HashMap<>();

    public void insert(String address, boolean flag){
        if(!TextUtils.isEmpty(address) && findDeviceM != null)
        findDeviceM.put(address,flag);
    }

    /**
     * Returns null when no flags are stored at all, but an empty list when every stored flag is
     * true.
     */
    public ArrayList<String> get(){
        if(findDeviceM != null && !findDeviceM.isEmpty()){
            ArrayList<String> findList = new ArrayList<>();
            for(Map.Entry<String, Boolean> entry: findDeviceM.entrySet()){
                String address = entry.getKey();
                boolean isFinish = entry.getValue();
                if(!isFinish){
                    findList.add(address);
                }
            }
            return findList;
        }
        return null;
    }

    public void insert(String address, long currentMillis){
        if(TextUtils.isEmpty(address)){
            return;
        }
        lastTime.put(address, currentMillis);
    }

    public long getLastTime(String address){
        if(TextUtils.isEmpty(address)){
            return 0;
        }
        if(lastTime.get(address) != null){
            return lastTime.get(address);
        }
        return 0;
    }

    public  boolean isExist(String macAddress){
        if(findDeviceM != null){
            // With no stored time, getLastTime returns 0, so the age equals the current epoch time
            // and the five-minute check fails.
            Boolean isExist = findDeviceM.get(macAddress);
            if(isExist != null){
                // only counts if the last record is younger than five minutes
                if(System.currentTimeMillis() - getLastTime(macAddress) < 5 * 60 * 1000){
                    return true;
                }
            }
        }

        return false;
    }
}
