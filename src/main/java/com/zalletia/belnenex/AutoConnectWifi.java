/*
 * Joins a Wi-Fi network from a BSSID, password and SSID. It builds an open, WEP or pre-shared-key
 * WifiConfiguration, adds and enables it, shows the optional progress dialog and registers
 * wifiReceiver. The receiver watches supplicant and connectivity broadcasts. On a supplicant error
 * it removes the added network. Once Wi-Fi reports connected to the configured BSSID, it toasts,
 * unregisters itself, calls the interceptor's onConnected and dismisses the progress. The
 * connecting flag, wifiConfig and networkId are shared by connectToNetwork, the receiver and the
 * cancel listener, and connecting guards every unregister.
 */
package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.xming.xmfly.R;

import java.util.ArrayList;

public class AutoConnectWifi {

	/**
	 * Accepts only a hex key of 10, 26 or 58 characters; for example "0123456789" passes, while a
	 * 9-character or non-hex key is rejected.
	 */
	private static boolean isValidWepKey(String wepKey) {
		final int len = wepKey.length();

		// Hex key lengths for WEP-40, WEP-104 and WEP-232
		if (len != 10 && len != 26 && len != 58)
			return false;

		return isHexString(wepKey);
	}

	/**
	 * Scans from the last character and stops at the first non-hex one. An empty string returns
	 * true, but isValidWepKey has already rejected length 0.
	 */
	private static boolean isHexString(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			final char c = s.charAt(i);
			if (!('0' <= c && c <= '9' || 'A' <= c && c <= 'F' || 'a' <= c && c <= 'f')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The receiver calls onConnected once the target BSSID is reached and ignores its return
	 * value.
	 */
	public interface Interceptor {
		public boolean onConnected();
		public boolean shouldIntercept();
	}

	Context context;
	WifiManager wifiManager;
	WifiConfiguration wifiConfig;
	/**
	 * Id returned by the most recent addNetwork call; the error branch of the receiver removes
	 * this network.
	 */
	int networkId;
	private ProgressDialog progressDialog;
	/**
	 * True only while wifiReceiver is registered; unregistering a receiver that is not registered
	 * throws IllegalArgumentException, so every unregister checks this flag and clears it.
	 */
	boolean connecting;
	String errorMessage;
	String connectedMessage;
	Interceptor interceptor;
	private IntentFilter intentFilter;

	private String password = "";
	public AutoConnectWifi(Context context, ProgressDialog progressDialog)
	{
		this.context = context;

		this.progressDialog = progressDialog;
		// Cancelling the progress ends the attempt, so the receiver no longer re-adds the network.
		if (progressDialog != null) {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (connecting) {
						AutoConnectWifi.this.context.unregisterReceiver(wifiReceiver);
						connecting = false;
					}
				}
			});
		}
		connectedMessage = this.context.getResources().getString(R.string.wificonnected);
		connecting = false;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		 // Of these four actions, the receiver treats supplicant-state changes on their own and
		 // sends the other three through the else branch.
		 intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}
	/**
	 * This receiver is registered only when an attempt starts. It unregisters itself and clears
	 * connecting on a supplicant error, or once the target BSSID is reached; cancelling the
	 * progress does the same.
	 */
	BroadcastReceiver wifiReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// Errors are ignored unless an attempt is running, so late broadcasts after cancel
				// or success do nothing.
				if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) && connecting)
				{
					Toast.makeText(AutoConnectWifi.this.context, errorMessage, Toast.LENGTH_SHORT).show();
					wifiManager.removeNetwork(networkId);		
					AutoConnectWifi.this.context.unregisterReceiver(wifiReceiver);
					connecting = false;
					dismissProgress();
				}
			} else {
				intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
				ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				State wifiState = networkInfo.getState();
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// This re-add does not check connecting; while the supplicant connection change
				// reports anything but CONNECTED, wifiConfig is added and enabled again.
				if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) && State.CONNECTED != wifiState) {
					//连接失败，可以再次尝试链接
					addAndEnableNetwork(wifiConfig);
				}
				if (State.CONNECTED == wifiState && connecting)
				{
					// Success is matched on the exact BSSID string from connectToNetwork; a
					// connection to another access point with the same SSID keeps the attempt
					// waiting.
					if (wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(wifiConfig.BSSID))
					{
						if (wifiInfo.getSSID() != null) {
							Toast.makeText(AutoConnectWifi.this.context, connectedMessage + wifiInfo.getSSID(), Toast.LENGTH_SHORT).show();
						}
						AutoConnectWifi.this.context.unregisterReceiver(wifiReceiver);
						connecting = false;
	
						if (interceptor != null) {
						    interceptor.onConnected();
						}
						
						dismissProgress();
					}
				}
			}
		}
		
	};
	void showProgress()
	{
		// Skips show when the dialog is already visible, so repeated attempts do not stack calls.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	void dismissProgress()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("AutoConnectWifi", "dissmiss the progress");

		}
	}

   /**
    * The id from addNetwork is written back into the config itself and into networkId, the network
    * that a supplicant error removes. A null config is ignored.
    */
   public void  addAndEnableNetwork(WifiConfiguration config)
	{
		if (config != null) {
			networkId = config.networkId = wifiManager.addNetwork(config);
			wifiManager.enableNetwork(config.networkId, true);
		}
	}
	/**
	 * networkFields must hold at least three entries: 0 is the BSSID, 1 the password and 2 the SSID.
	 * openNetwork takes precedence over enc.
	 */
	public void connectToNetwork(ArrayList<String> networkFields, boolean openNetwork, boolean enc)
	{
		String bssid=networkFields.get(0);
		password = networkFields.get(1);
		String SSID = networkFields.get(2);

		// When openNetwork is true, enc is not read and no password length is checked.
		if (openNetwork) {
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + SSID + "\"";
			wifiConfig.BSSID = bssid;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.priority = 1;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			showProgress();
			// Calls addNetwork directly rather than addAndEnableNetwork, so wifiConfig.networkId
			// keeps its default while networkId gets the new id.
			networkId = wifiManager.addNetwork(wifiConfig);
			

			wifiManager.enableNetwork(networkId, true);
			
			context.registerReceiver(wifiReceiver, intentFilter);
			connecting = true;
		} else {
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + SSID + "\"";
			wifiConfig.BSSID = bssid;

			if (enc) {
				// A valid hex key is stored as is; any other key is wrapped in double quotes as an
				// ASCII key, so abcde becomes "abcde" with the quotes.
				if (isValidWepKey(password)) {
					Log.d("xxx", "HEX = True!");
					wifiConfig.wepKeys[0] = password;
				} else {
					Log.d("xxx", "HEX = False!");
					wifiConfig.wepKeys[0] = "\"" + password + "\"";
				}
				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				wifiConfig.priority = 1;
			} else {
				// A WPA passphrase needs at least 8 characters; shorter or null input toasts and
				// returns before any network is added or the receiver registered.
				if (password == null || password.length() < 8 || password == null) {
					Toast.makeText(context, context.getResources().getString(R.string.wifidisconnected3), Toast.LENGTH_SHORT).show();
					return;
				}
				wifiConfig.preSharedKey = "\"" + password + "\"";
			}
			
			// The network is added before the receiver is registered, and connecting is set only
			// after registration, matching what the cancel listener and receiver expect.
			addAndEnableNetwork(wifiConfig);
			context.registerReceiver(wifiReceiver, intentFilter);
			connecting = true;
			showProgress();
		}
	}
	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}
}
