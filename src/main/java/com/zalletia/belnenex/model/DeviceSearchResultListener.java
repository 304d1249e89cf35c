package com.zalletia.belnenex.model;

import java.util.List;

/**
 * Handed the devices that DevicesService has found so far, on the main thread.
 */
public interface DeviceSearchResultListener {
    void onSearchResult(List<Device> devices);
}
