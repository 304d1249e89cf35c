package com.zalletia.belnenex.model;

/**
 * Told by DevicesService whether connecting a device worked.
 */
public interface DeviceActionListener {
    void onConnectStart();

    void onConnectSuccess();

    void onConnectFailed();
}
