package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs WifiConnector's connection requests as ConnectTasks on the main thread.
 */
final class ConnectHelper {

	private ConnectHelper() {
	}

	/**
	 * Queues the request; it runs after the caller returns, so that the caller's own start (and
	 * its broadcast receiver) comes before any report.
	 */
	static void connect(Context context, boolean reassociate, ConnectCallback callback) {
		new Handler(Looper.getMainLooper()).post(new ConnectTask(context, reassociate, callback));
	}

	/**
	 * The body of a ConnectTask: runs the request against the context's WifiManager and reports
	 * whether Wi-Fi took it.
	 */
	static void runConnect(Context context, boolean reassociate, ConnectCallback callback) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		callback.onConnectResult(callback.startConnect(wifiManager, reassociate));
	}
}
