package com.zalletia.belnenex;

import android.net.wifi.ScanResult;

class DeviceItem {
	final FindDeviceActivity activity;
	ScanResult scanResult;
	boolean fromScan;
	String name;
	String address;
	String extra;
	int countA;
	int countB;
	int retryCount;

	public void resetRetry() {
		retryCount = 10;
	}

	public void decrementRetry() {
		if (--retryCount < 0) {
			retryCount = 0;
		}
	}

	public int getRetry() {
		return retryCount;
	}

	DeviceItem(FindDeviceActivity activity, ScanResult scanResult) {
		this.activity = activity;
		this.scanResult = scanResult;
		fromScan = true;
		retryCount = 10;
	}

	DeviceItem(FindDeviceActivity activity, String name, String address,
			String countA, String countB, String extra) {
		this.activity = activity;
		this.name = name;
		this.address = address;
		fromScan = false;
		retryCount = 10;
		this.extra = extra;
		try {
			this.countA = Integer.valueOf(countA);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			this.countB = Integer.valueOf(countB);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

}
