package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Undoes the side effect of joining one network with all others disabled, which
 * WifiConnector2.connectToConfig does: the other saved networks stay disabled until the phone is
 * connected again, and are then enabled, so that Wi-Fi may return to them later.
 */
public final class WifiStateHelper {

	private WifiStateHelper() {
	}

	/**
	 * Called right before one network is enabled with all others disabled. At the next connection
	 * (NETWORK_STATE_CHANGED with a connected NetworkInfo), every saved network is enabled again,
	 * without disabling the one in use.
	 */
	public static void prepareForConnect(Context context) {
		final Context appContext = context.getApplicationContext();
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// the state that was current at registration says nothing about this connection
				if (isInitialStickyBroadcast()) {
					return;
				}
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo == null || !networkInfo.isConnected()) {
					return;
				}
				WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
				for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
					wifiManager.enableNetwork(config.networkId, false);
				}
				appContext.unregisterReceiver(this);
			}
		}, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}
}
