package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns Wi-Fi on, scans and joins networks through WifiManager, and reports each of these through
 * a WifiResultCallback once WifiManager's broadcast says it is done (WIFI_STATE_CHANGED,
 * SCAN_RESULTS_AVAILABLE, NETWORK_STATE_CHANGED), or onTimeout after the time the caller gives.
 * Reports come on the main thread, never before the call that asked for them has returned.
 */
public class WifiConnector {

    /** How many saved open networks WifiConnector2.connect keeps, the new one included. */
    private static final int MAX_OPEN_NETWORKS = 10;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WifiConnector(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() throws WifiException {
        try {
            return wifiManager.isWifiEnabled();
        } catch (SecurityException e) {
            throw new WifiException(e);
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Turns Wi-Fi on or off. Turning on reports onWifiEnabled once WIFI_STATE_CHANGED says
     * enabled (at once if it already is), or onWifiEnableFailed if WifiManager refuses; turning
     * off reports onSuccess or onFailure the same way.
     */
    public void setWifiEnabled(final boolean enabled, final WifiResultCallback callback, int timeoutMillis) {
        if (wifiManager.isWifiEnabled() == enabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportWifiState(callback, enabled, true);
                }
            });
            return;
        }
        final int wantedState = enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
        final Watch watch = new Watch(callback, timeoutMillis, WifiManager.WIFI_STATE_CHANGED_ACTION) {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == wantedState
                        && finish()) {
                    reportWifiState(callback, enabled, true);
                }
            }
        };
        if (!wifiManager.setWifiEnabled(enabled)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (watch.finish()) {
                        reportWifiState(callback, enabled, false);
                    }
                }
            });
        }
    }

    private static void reportWifiState(WifiResultCallback callback, boolean enabled, boolean done) {
        if (enabled) {
            if (done) {
                callback.onWifiEnabled();
            } else {
                callback.onWifiEnableFailed();
            }
        } else if (done) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    /**
     * Starts a scan and reports onScanResults with WifiManager's results when
     * SCAN_RESULTS_AVAILABLE arrives, or onScanFailed if WifiManager refuses to scan.
     */
    public void startScan(final WifiResultCallback callback, int timeoutMillis) {
        final Watch watch = new Watch(callback, timeoutMillis, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (finish()) {
                    callback.onScanResults(wifiManager.getScanResults());
                }
            }
        };
        if (!wifiManager.startScan()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (watch.finish()) {
                        callback.onScanFailed();
                    }
                }
            });
        }
    }

    /**
     * Joins the network that the configuration describes. Its SSID may come unquoted and its
     * preSharedKey is the plain password (null for an open network), as WifiHelper builds it. A
     * saved entry of the same SSID and security is reused with that password, else the
     * configuration is added; WifiConnector2.connectToConfig then enables it and reassociates or
     * reconnects. Reports as connectScanResult does.
     */
    public void connectConfiguration(final WifiConfiguration config, boolean reassociate,
            WifiResultCallback callback, int timeoutMillis) {
        config.SSID = WifiConnector2.quoteSsid(config.SSID);
        ConnectHelper.connect(context, reassociate, new ConnectionWatch(config.SSID, callback, timeoutMillis) {
            @Override
            public boolean startConnect(WifiManager wifiManager, boolean reassociate) {
                final WifiSecurity securityHelper = WifiConnector2.securityHelper;
                final String security = securityHelper.getSecurity(config);
                final String password = config.preSharedKey;
                WifiConfiguration saved = WifiConnector2.findMatchingConfig(wifiManager, config, security);
                if (saved == null) {
                    securityHelper.applySecurity(config, security, password);
                    if (wifiManager.addNetwork(config) == -1) {
                        return false;
                    }
                    saved = WifiConnector2.findMatchingConfig(wifiManager, config, security);
                    if (saved == null) {
                        return false;
                    }
                } else {
                    securityHelper.applySecurity(saved, security, password);
                }
                return WifiConnector2.connectToConfig(context, wifiManager, saved, reassociate);
            }
        });
    }

    /**
     * Joins the scanned access point with the password (null for an open one) through
     * WifiConnector2.connect, which adds, saves and enables its configuration with the security
     * that the scan announces, and reassociates. Reports onConnected when NETWORK_STATE_CHANGED
     * says connected and the connection info's SSID is the access point's, onConnecting while
     * it says connecting, onConnectFailed if WifiManager refuses the request or the state says
     * FAILED, and onTimeout if none of this ends it in time.
     */
    public void connectScanResult(final ScanResult result, final String password,
            WifiResultCallback callback, int timeoutMillis) {
        ConnectHelper.connect(context, true, new ConnectionWatch(result.SSID, callback, timeoutMillis) {
            @Override
            public boolean startConnect(WifiManager wifiManager, boolean reassociate) {
                return WifiConnector2.connect(context, wifiManager, result, password, MAX_OPEN_NETWORKS);
            }
        });
    }

    private static String unquote(String ssid) {
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    /**
     * One operation in progress: a receiver for its broadcast and its timeout. finish() ends it,
     * and only the first caller of finish() reports.
     */
    private abstract class Watch extends BroadcastReceiver implements Runnable {
        final WifiResultCallback callback;
        private boolean finished;

        Watch(WifiResultCallback callback, int timeoutMillis, String action) {
            this.callback = callback;
            context.registerReceiver(this, new IntentFilter(action));
            handler.postDelayed(this, timeoutMillis);
        }

        /** Ends the operation; false if it had already ended. */
        final boolean finish() {
            if (finished) {
                return false;
            }
            finished = true;
            handler.removeCallbacks(this);
            context.unregisterReceiver(this);
            return true;
        }

        /** The timeout. */
        @Override
        public final void run() {
            if (finish()) {
                callback.onTimeout();
            }
        }
    }

    /** Waits for the connection to one SSID, started by ConnectHelper. */
    private abstract class ConnectionWatch extends Watch implements ConnectCallback {
        private final String ssid;

        ConnectionWatch(String ssid, WifiResultCallback callback, int timeoutMillis) {
            super(callback, timeoutMillis, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            this.ssid = unquote(ssid);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // the state that was current at registration comes before the request
            if (isInitialStickyBroadcast()) {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                return;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            if (networkInfo.isConnected()) {
                if (ssid.equals(unquote(info.getSSID())) && finish()) {
                    callback.onConnected(info);
                }
            } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.FAILED) {
                if (finish()) {
                    callback.onConnectFailed(info);
                }
            } else if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                callback.onConnecting(info);
            }
        }

        @Override
        public void onConnectResult(boolean requested) {
            if (!requested && finish()) {
                callback.onConnectFailed(wifiManager.getConnectionInfo());
            }
        }
    }
}
