/*
 * Adapts the connect-to-scan-result outcome to the caller's callback: a connected result maps to
 * onSuccess, and a timeout or failed connect maps to onFailure, each after the base handling. The
 * connecting state only runs the base handling, so the caller hears nothing until the attempt
 * ends.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;

class WifiInfoCallback extends WifiResultCallback {
    final WifiHelper wifiHelper;

    private final OperationCallback callback;

    WifiInfoCallback(WifiHelper wifiHelper, Context context, OperationCallback callback) {
        super(context);
        this.wifiHelper = wifiHelper;
        this.callback = callback;
    }

    @Override
    public void onConnected(WifiInfo info) {
        super.onConnected(info);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onConnecting(WifiInfo info) {
        super.onConnecting(info);
    }

    @Override
    public void onConnectFailed(WifiInfo info) {
        super.onConnectFailed(info);
        if (callback != null) {
            callback.onFailure();
        }
    }
}
