package unnamed;

import android.net.wifi.WifiManager;

/**
 * One connection request that ConnectHelper runs as a ConnectTask: the configuration work, which
 * ends by asking Wi-Fi to reassociate or reconnect, and the report of whether Wi-Fi took it.
 */
interface ConnectCallback {

	/**
	 * Saves and enables the network to join (WifiConnector2), then asks Wi-Fi to reassociate when
	 * reassociate is true, else to reconnect. Returns false if Wi-Fi refused any of it.
	 */
	boolean startConnect(WifiManager wifiManager, boolean reassociate);

	/**
	 * The result of startConnect. True only means that the request was taken; the connection
	 * itself is known from Wi-Fi's broadcasts.
	 */
	void onConnectResult(boolean requested);
}
