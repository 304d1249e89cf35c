package unnamed;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * The security type of an access point or of a saved Wi-Fi configuration, as one of the strings
 * OPEN, WEP, PSK and EAP, so that a scan result and a saved entry can be compared, and the
 * settings that a new configuration needs for that type.
 */
public class WifiSecurity {
	public static final String OPEN = "OPEN";
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";

	private static final WifiSecurity INSTANCE = new WifiSecurity();

	public static WifiSecurity getInstance() {
		return INSTANCE;
	}

	private WifiSecurity() {
	}

	/**
	 * Reads the type from the capabilities that the access point announces, for example
	 * [WPA2-PSK-CCMP][ESS] gives PSK and [ESS] alone gives OPEN.
	 */
	public String getSecurity(ScanResult result) {
		final String cap = result.capabilities;
		if (cap.contains("WEP")) {
			return WEP;
		} else if (cap.contains("PSK")) {
			return PSK;
		} else if (cap.contains("EAP")) {
			return EAP;
		}
		return OPEN;
	}

	/**
	 * Reads the type from the key management of a configuration; a configuration without key
	 * management other than NONE is WEP when it holds a WEP key, else OPEN.
	 */
	public String getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return EAP;
		}
		return config.wepKeys[0] != null ? WEP : OPEN;
	}

	public boolean isOpenNetwork(String security) {
		return OPEN.equals(security);
	}

	/**
	 * Sets the key management and the key of the type on the configuration. A null password leaves
	 * the stored key as it is. A WEP key of 10, 26 or 58 hex digits and a PSK of 64 hex digits are
	 * raw keys and stay bare; any other password is a passphrase and is quoted.
	 */
	public void applySecurity(WifiConfiguration config, String security, String password) {
		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			if (password != null) {
				final int len = password.length();
				config.wepKeys[0] = (len == 10 || len == 26 || len == 58) && isHex(password)
						? password : quote(password);
				config.wepTxKeyIndex = 0;
			}
		} else if (PSK.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (password != null) {
				config.preSharedKey = password.length() == 64 && isHex(password)
						? password : quote(password);
			}
		} else if (EAP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			if (password != null) {
				config.enterpriseConfig.setPassword(password);
			}
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}

	private static String quote(String s) {
		return "\"" + s + "\"";
	}

	private static boolean isHex(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			final char c = s.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
				return false;
			}
		}
		return true;
	}
}
