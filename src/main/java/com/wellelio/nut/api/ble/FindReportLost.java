/*
 * Keeps two per-MAC maps: a flag map and a timestamp map, each filled by its own insert overload.
 * get lists the MACs whose flag is false. isExist returns true only when a MAC has a flag and its
 * stored time is under 300000 ms old.
 */
package com.wellelio.nut.api.ble;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FindReportLost {
	/**
	 * mac -- isExistThisNOP
	 */
	private Map<String, Boolean> findDeviceM = new HashMap<>();
	private Map<String, Long> lastTime = new HashMap<>();


	public void insert(String mac, boolean isExistThisNOP) {
		if (TextUtils.isEmpty(mac) || findDeviceM == null) {
			return;
		}
		findDeviceM.put(mac, isExistThisNOP);
	}


	/**
	 * 获取未完成查找的设备列表
	 */
	public ArrayList<String> get() {
		// Returns null, not an empty list, when nothing was inserted.
		if (findDeviceM == null || findDeviceM.isEmpty()) {
			return null;
		}
		ArrayList<String> findList = new ArrayList<>();
		for (Map.Entry<String, Boolean> entry : findDeviceM.entrySet()) {
			String deviceMac = entry.getKey();
			boolean isFindState = entry.getValue();
			if (isFindState == false) {
				findList.add(deviceMac);
			}
		}
		return findList;
	}


	public void insert(String mac,long time) {
		if (TextUtils.isEmpty(mac)) {
			return;
		}
		lastTime.put(mac, time);
	}



	public long getLastTime(String mac) {
		// An empty or unknown MAC yields 0, which makes isExist's age test fail.
		if (TextUtils.isEmpty(mac) || lastTime.get(mac) == null) {
			return 0;
		} else {
			return lastTime.get(mac);
		}
	}



	public boolean isExist(String key) {
		if (findDeviceM == null) {
			return false;
		}
		Boolean exist = findDeviceM.get(key);
		if (exist != null) {
			// 300000 ms is five minutes: a time stored four minutes ago passes, six minutes fails.
			if (System.currentTimeMillis() - getLastTime(key) < 300000) {
				return true;
			}
		}
		return false;
	}
}
