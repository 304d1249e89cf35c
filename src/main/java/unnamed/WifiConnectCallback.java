/*
 * Adapts the connector's result for a direct connect to the caller's callback: success maps to
 * onSuccess, while timeout and failure both map to onFailure, each after the base handling runs. A
 * null callback is allowed.
 */
package unnamed;

import android.content.Context;

class WifiConnectCallback extends WifiResultCallback {
    final WifiHelper wifiHelper;

    private final OperationCallback callback;

    WifiConnectCallback(WifiHelper wifiHelper, Context context, OperationCallback callback) {
        super(context);
        this.wifiHelper = wifiHelper;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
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
    public void onFailure() {
        super.onFailure();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
