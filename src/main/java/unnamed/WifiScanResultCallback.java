/*
 * Second step of connectWithCallback: looks through the scan results for the wanted SSID and, on a
 * match, hands that result to WifiHelper's connectToScanResult; otherwise it reports failure. A
 * timeout or a failed scan also ends with onFailure.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.List;

class WifiScanResultCallback extends WifiResultCallback {
    final WifiScanConnectCallback scanConnectCallback;

    private final String ssid;
    private final Context context;
    private final String password;
    private final OperationCallback callback;
    private final int timeout;

    WifiScanResultCallback(WifiScanConnectCallback wifiScanConnectCallback, Context context,
            String ssid, Context context2, String password, OperationCallback callback, int timeout) {
        super(context);
        scanConnectCallback = wifiScanConnectCallback;
        this.ssid = ssid;
        this.context = context2;
        this.password = password;
        this.callback = callback;
        this.timeout = timeout;
    }

    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        super.onScanResults(scanResults);
        // The first match wins. Results with an empty SSID are skipped; the rest are compared with
        // double quotes removed from both sides and case ignored, so a stored "\"Home\"" matches a
        // requested home. The requested SSID must not be null.
        for (ScanResult result : scanResults) {
            DebugLog.debug("scan result " + ssid + " " + result.SSID);
            if (!WifiHelper.isEmpty(result.SSID)
                    && result.SSID.replace("\"", "").equalsIgnoreCase(ssid.replace("\"", ""))) {
                DebugLog.debug("connect begin " + ssid + " " + result.SSID);
                scanConnectCallback.wifiHelper.connectToScanResult(context, result, password, callback, timeout);
                return;
            }
        }
        // Reached when no result matched, including when the list is empty.
        if (callback != null) {
            callback.onFailure();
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
    public void onScanFailed() {
        super.onScanFailed();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
