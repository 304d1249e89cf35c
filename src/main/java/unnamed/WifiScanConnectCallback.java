/*
 * First step of connectWithCallback: once Wi-Fi is enabled, it starts a scan whose results go to
 * WifiScanResultCallback, carrying the SSID, password, caller callback and timeout forward. A
 * timeout or a failed enable ends the chain with onFailure.
 */
package unnamed;

import android.content.Context;

class WifiScanConnectCallback extends WifiResultCallback {
    final WifiHelper wifiHelper;

    private final OperationCallback callback;
    private final String ssid;
    private final String password;
    private final Context context;
    private final int timeout;

    /**
     * The first context goes to the base class and the second is kept for the next step;
     * WifiHelper passes the same context for both.
     */
    WifiScanConnectCallback(WifiHelper wifiHelper, Context context, Context context2, int timeout,
            OperationCallback callback, String ssid, String password) {
        super(context);
        this.wifiHelper = wifiHelper;
        this.context = context2;
        this.timeout = timeout;
        this.callback = callback;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onWifiEnabled() {
        super.onWifiEnabled();
        wifiHelper.connector.startScan(new WifiScanResultCallback(this, context, ssid, context, password, callback, timeout),
                timeout);

    }

    @Override
    public void onWifiEnableFailed() {
        super.onWifiEnableFailed();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
