package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Where WifiConnector reports one operation: enabling Wi-Fi, a scan, or a connection. WifiConnector
 * calls the event of the operation it runs, at most one final event each time, on the main thread.
 * Each event that ends an operation falls back to onSuccess or onFailure, so a caller that only
 * needs the outcome overrides those two and onTimeout.
 */
public class WifiResultCallback {

    /** The context of the caller that asked for the operation. */
    protected final Context context;

    public WifiResultCallback(Context context) {
        this.context = context;
    }

    /** The operation ended well. */
    public void onSuccess() {
    }

    /** Wi-Fi refused the operation or reported that it failed. */
    public void onFailure() {
    }

    /** The operation did not end within the time that its caller gave. */
    public void onTimeout() {
    }

    /** Wi-Fi is on. */
    public void onWifiEnabled() {
        onSuccess();
    }

    /** Wi-Fi refused to turn on. */
    public void onWifiEnableFailed() {
        onFailure();
    }

    /** A scan finished; these are the access points that Wi-Fi sees now. */
    public void onScanResults(List<ScanResult> scanResults) {
        onSuccess();
    }

    /** Wi-Fi refused to start a scan. */
    public void onScanFailed() {
        onFailure();
    }

    /** Wi-Fi is joining a network; the connection is not made yet. */
    public void onConnecting(WifiInfo info) {
    }

    /** The phone is connected to the network that was asked for. */
    public void onConnected(WifiInfo info) {
        onSuccess();
    }

    /** Wi-Fi refused the connection request or reported that the connection failed. */
    public void onConnectFailed(WifiInfo info) {
        onFailure();
    }
}
