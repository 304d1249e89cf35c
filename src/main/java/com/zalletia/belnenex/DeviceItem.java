/*
 * Holds one row of the device list: either a Wi-Fi scan result (fromScan true) or a device given
 * by name, address, serial and two port numbers. A retry counter starts at 10; decrementRetry
 * lowers it by one but never below 0, and resetRetry sets it back to 10.
 */
package com.zalletia.belnenex;

import android.net.wifi.ScanResult;

class DeviceItem {
	final FindDeviceActivity activity;
	ScanResult scanResult;
	boolean fromScan;
	String name;
	String address;
	String serialNumber;
	int port;
	int speakerPort;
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
			String port, String speakerPort, String serialNumber) {
		this.activity = activity;
		this.name = name;
		this.address = address;
		fromScan = false;
		retryCount = 10;
		this.serialNumber = serialNumber;
		try {
			// A null or non-numeric port string leaves the port at 0 and only prints the stack
			// trace; the same holds for the speaker port below.
			this.port = Integer.valueOf(port);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			this.speakerPort = Integer.valueOf(speakerPort);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

}
