/*
 * Network helpers plus two ways to join a Wi-Fi network. Static methods read connectivity state
 * from the system ConnectivityManager and settings. connect builds a WifiConfiguration from an
 * SSID and key and hands it to the shared connector. connectWithCallback instead enables Wi-Fi,
 * scans, finds the SSID among the results and connects to that scan result, each step passing its
 * outcome to the next callback class. Both paths report to one OperationCallback: onStart, then
 * onSuccess or onFailure.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.provider.Settings;

import java.lang.reflect.Field;

public final class WifiHelper {

    /**
     * Shared connector created in the constructor; the scan callbacks reach it through this field.
     */
    WifiConnector connector;

    /**
     * Builds an open or WPA/WPA2-PSK profile: a null key means no key management, while any other
     * key, even an empty one, means WPA-PSK. CCMP and TKIP are allowed for both pairwise and group
     * ciphers.
     */
    private WifiConfiguration buildConfiguration(Context context, String SSID, String preSharedKey)
            throws WifiException {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = SSID;
        config.preSharedKey = preSharedKey;

        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        config.allowedProtocols.clear();
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedKeyManagement.clear();

        if (preSharedKey == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.hiddenSSID = false;
        // Some builds carry a hidden mWifiApProfile field; when it is absent, the lookup fails
        // quietly and the plain config is returned.
        Field field = null;
        try {
            field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
        } catch (NoSuchFieldException e) {
        }
        // When the field is present, its public SSID, BSSID, secureType and dhcpEnable fields are
        // filled; a missing field or denied access is rethrown as WifiException.
        if (field != null) {
            try {
                field.setAccessible(true);
                Object profile = field.get(config);
                if (profile != null) {
                    Field ssidField = profile.getClass().getField("SSID");
                    ssidField.setAccessible(true);
                    ssidField.set(profile, config.SSID);

                    Field bssidField = profile.getClass().getField("BSSID");
                    bssidField.setAccessible(true);
                    bssidField.set(profile, config.BSSID);

                    Field secureTypeField = profile.getClass().getField("secureType");
                    secureTypeField.setAccessible(true);
                    secureTypeField.set(profile, "open");

                    Field dhcpEnableField = profile.getClass().getField("dhcpEnable");
                    dhcpEnableField.setAccessible(true);
                    dhcpEnableField.set(profile, 1);
                }

            } catch (IllegalAccessException e) {
                throw new WifiException(e);
            } catch (NoSuchFieldException e) {
                throw new WifiException(e);
            }

        }
        return config;
    }

    /**
     * Wi-Fi gives "WIFI". Otherwise a null extra info gives the upper-cased type name, and a
     * non-null one gives the first of six fixed tokens it contains, or else the whole upper-cased
     * extra info; for example, "internet" becomes "INTERNET". The info must not be null.
     */
    public static String describeNetwork(NetworkInfo info) {
        String result = "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            result = "WIFI";
        } else {
            String extraInfo = info.getExtraInfo();
            if (extraInfo == null) {
                result = info.getTypeName().toUpperCase();
            } else {
                extraInfo = extraInfo.toUpperCase();
                if (extraInfo.contains("CMNET")) {
                    return "CMNET";
                } else if (extraInfo.contains("CMWAP")) {
                    return "CMWAP";
                } else if (extraInfo.contains("UNINET")) {
                    return "UNINET";
                } else if (extraInfo.contains("UNIWAP")) {
                    return "UNIWAP";
                } else if (extraInfo.contains("CTNET")) {
                    return "CTNET";
                } else if (extraInfo.contains("CTWAP")) {
                    return "CTWAP";
                }
                result = extraInfo;
            }
        }
        return result;
    }

    /**
     * Second half of connectWithCallback: uses a new connector for the given context rather than
     * the shared one, with WifiInfoCallback mapping the outcome to the caller's callback.
     */
    void connectToScanResult(Context context, ScanResult result, String password,
            OperationCallback callback, int timeoutMillis) {
        new WifiConnector(context).connectScanResult(result, password,
                new WifiInfoCallback(this, context, callback), timeoutMillis);
    }

    /**
     * Returns false for every input.
     */
    public static boolean isStubbed(int statusCode, int cookie) {
        return false;
    }

    /**
     * False when there is no active network as well as when it is not yet connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * True for null as well as for zero length.
     */
    public static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * May return null when no network is active; the callers here check for that.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static NetworkInfo getMobileNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public static NetworkInfo getWifiNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public static NetworkInfo[] getAllNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getAllNetworkInfo();
    }

    /**
     * Null when no network is active.
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? null : describeNetwork(info);
    }

    /**
     * Reads the airplane mode flag, treating an unset value as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Any connected network that is not Wi-Fi counts as mobile. Returns true only when both kinds
     * are connected at once, and false when the array is null.
     */
    public static boolean isWifiAndMobileConnected(Context context) {
        NetworkInfo[] info = getAllNetworkInfo(context);
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiConnected = true;
                    } else {
                        mobileConnected = true;
                    }
                }
            }
        }
        return wifiConnected && mobileConnected;
    }

    public static void openWirelessSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    public WifiHelper(Context context) {
        connector = new WifiConnector(context);
    }

    /**
     * onStart is sent before the profile is built, so a build failure still reaches onFailure
     * after it; connector results arrive through WifiConnectCallback.
     */
    public void connect(Context context, String ssid, String password, int timeout,
            OperationCallback callback) {
        try {
            if (callback != null) {
                callback.onStart();
            }
            connector.connectConfiguration(buildConfiguration(context, ssid, password), true, new WifiConnectCallback(
                    this, context, callback), timeout);
        } catch (WifiException e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Chains enable, scan and connect: WifiScanConnectCallback scans once Wi-Fi is on, and
     * WifiScanResultCallback connects to the matching result. The same timeout is passed to every
     * step.
     */
    public void connectWithCallback(Context context, String ssid, String password,
            OperationCallback callback, int timeout) {
        connector.setWifiEnabled(true, new WifiScanConnectCallback(this, context, context, timeout, callback,
                ssid, password), timeout);
        // Unlike connect, onStart comes after the enable request has been handed to the connector.
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Reports false when the connector throws as well as when Wi-Fi is off.
     */
    public boolean isWifiEnabled() {
        boolean enabled = false;
        try {
            enabled = connector.isWifiEnabled();
        } catch (WifiException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public WifiInfo getWifiInfo() {
        return connector.getConnectionInfo();
    }
}
