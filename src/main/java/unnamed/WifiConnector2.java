/*
 * Adds, finds and connects to saved Wi-Fi networks through WifiManager, using the shared
 * WifiSecurity instance to read and apply security. connect and updateAndConnect build or rewrite
 * a configuration, store it, fetch the stored copy and hand it to connectToConfig. That method
 * lifts the network above every saved priority, renumbering all of them first if the value would
 * exceed MAX_PRIORITY. It then enables the network alone and reassociates or reconnects. Networks
 * match on quoted SSID, BSSID where set, and an equal security string.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class WifiConnector2 {
	public static final WifiSecurity securityHelper = WifiSecurity.getInstance();
	
	private static final String LOG_TAG = "Wifi Connecter";
	
	/**
	 * Acts as the cap on priorities. If the current top is 99999, the next would be 100000, so
	 * connectToConfig renumbers all networks from 0 first.
	 */
	private static final int MAX_PRIORITY = 99999;
	
	/**
	 * Sorts saved networks by ascending priority, rewrites their priorities as 0, 1, 2 and so on
	 * in that order, then saves once. It returns the count, which the caller uses as the next top
	 * priority. For example, priorities 5, 400 and 99999 become 0, 1 and 2, and 3 is returned.
	 */
	private static int reprioritizeNetworks(WifiManager wifiManager) {
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		sortByPriority(networks);
		
		final int size = networks.size();
		for(int i = 0; i < size; i++) {
			final WifiConfiguration config = networks.get(i);  
			config.priority = i;
			wifiManager.updateNetwork(config);
		}
		
		wifiManager.saveConfiguration();
		return size;
	}
	
	/**
	 * Returns the first saved network with the scan result's quoted SSID, the same BSSID unless
	 * the saved entry has none, and an equal security string, or null if none matches. A null
	 * security argument is derived from the scan result.
	 */
	public static WifiConfiguration findExistingConfig(WifiManager wifiManager, ScanResult result, String security) {

		//scan result is what we get from new scan
		//configuredNetworks is what have been configured for wifi devices

		WifiConfiguration existingConfig = null;

		String ssid = quoteSsid(result.SSID);

		if (ssid.length() == 0 || result.BSSID == null) 
			return null;

		if (security == null)
			security = securityHelper.getSecurity(result);

		final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		if (configuredNetworks != null) {
			for (WifiConfiguration conf : configuredNetworks) {
				if (conf.SSID == null 
						|| !ssid.equals(conf.SSID)
						|| (conf.BSSID != null && !result.BSSID.equals(conf.BSSID))) {
					continue;
				}
				String confSecurity = securityHelper.getSecurity(conf);
				if (security.equals(confSecurity)) {
					existingConfig = conf;
					break;
				}
			}
		}
		return existingConfig;
	}
	
	/**
	 * Differs from findExistingConfig in comparing the SSID as given, so it must already be
	 * quoted, and in comparing BSSIDs only when both sides have one. Callers use it to fetch the
	 * stored copy with its current networkId.
	 */
	public static WifiConfiguration findMatchingConfig(WifiManager wifiManager, WifiConfiguration contextConfig, String security) {

		final String ssid = contextConfig.SSID;
		if(ssid.length() == 0)
			return null;

		final String bssid = contextConfig.BSSID;

		if(security == null)
			security = securityHelper.getSecurity(contextConfig);

		//get configured networks but not from scan result

		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

		for(WifiConfiguration config : configurations) {			
			if(config.SSID == null || !ssid.equals(config.SSID)
					|| (config.BSSID != null && bssid != null && !bssid.equals(config.BSSID))) {
				continue;
			}

			String confSecurity = securityHelper.getSecurity(config);
			if(security.equals(confSecurity)) {
				return config;
			}
		}

		return null;
	}
	
	
	/**
	 * Wraps the SSID in double quotes unless its first and last characters are already quotes, and
	 * returns an empty string for null or empty input. For example, Home becomes "Home", while
	 * "Home" is returned unchanged. A one-character SSID is always wrapped because nIdx is 0.
	 */
	public static String quoteSsid(String unquoted) {
		if(TextUtils.isEmpty(unquoted))
			return "";
			
		final int nIdx = unquoted.length() - 1;
		//this value add 2 (quote)
		return (nIdx <= 0 || unquoted.charAt(0) != '"' || unquoted.charAt(nIdx) != '"') 
			? String.format("\"%s\"", unquoted) : unquoted;
	}
	 
	private static void sortByPriority(List<WifiConfiguration> configurations) {
		Collections.sort(configurations, new PriorityComparator());
	}
	
	/**
	 * Open networks first trigger pruning of older open entries. Returns false if adding yields -1
	 * (a NullPointerException from addNetwork counts the same), if saving fails, or if the stored
	 * copy is not found. Otherwise it connects with reassociate set.
	 */
	public static boolean connect(Context context, WifiManager wifi, ScanResult scanResult, String password, int maxNetsSamePass) {
		final String security = securityHelper.getSecurity(scanResult);

		final boolean isOpenNetwork = securityHelper.isOpenNetwork(security);
		
		if(isOpenNetwork) {
			removeOldNetworks(wifi, maxNetsSamePass);
		}
		
		WifiConfiguration config = new WifiConfiguration();

		config.SSID = quoteSsid(scanResult.SSID);
		config.BSSID = scanResult.BSSID;
		
		securityHelper.applySecurity(config, security, password);
		
		int newNetId;
		try {
			newNetId = wifi.addNetwork(config);
		} catch (NullPointerException ex) {
			Log.e(LOG_TAG, "Weird!! Really!! What's wrong??", ex);
			newNetId = -1;
		}
	
		boolean result;
		if(newNetId == -1 || !wifi.saveConfiguration()) {
			result = false;
		} else {
			final WifiConfiguration savedConfig = findMatchingConfig(wifi, config, security);
			if(savedConfig == null) {
				result = false;
			} else {
				result = connectToConfig(context, wifi, savedConfig, true);
			}
		}

		return result;
	}
	
	/**
	 * Reapplies the password using the configuration's own security and writes it back. Only if
	 * that succeeds is the current network dropped before connecting with reassociate.
	 */
	public static boolean updateAndConnect(
			Context context, WifiManager wifiManager, WifiConfiguration config, 
			final String password, final int maxNetsSamePass) {
		final String sec = securityHelper.getSecurity(config);
		securityHelper.applySecurity(config, sec, password);
		
		final int nId = wifiManager.updateNetwork(config);
		if(nId == -1) {
			return false;
		}
		
		wifiManager.disconnect();
		return connectToConfig(context, wifiManager, config, true);		
	}
	
	public static boolean connectToConfig(Context context, WifiManager wifiManager, WifiConfiguration config, final boolean reassociate) {
		final String sec = securityHelper.getSecurity(config);

		// Restored into the object if enabling or saving fails, so it keeps its earlier value.
		int oldPriority = config.priority;
		int maxPriority = getMaxPriority(wifiManager) + 1;

		if (maxPriority > MAX_PRIORITY) {
			// After renumbering, the object in hand still carries its old priority, so the stored
			// copy is fetched again. The returned count becomes the new top priority.
			maxPriority = reprioritizeNetworks(wifiManager);  
		    config = findMatchingConfig(wifiManager, config, sec); 
		    if(config == null) {      
		    	return false; 
		    }
		} 
		
		config.priority = maxPriority;
		
		final int netId = wifiManager.updateNetwork(config);
		if(netId == -1) {
			return false;
		} else if(!wifiManager.enableNetwork(netId, false)) {
			config.priority = oldPriority;
			return false;
		} else if(!wifiManager.saveConfiguration()) {
			config.priority = oldPriority;
			return false;
		}
		
		// the saved entry is looked up again to get its current network id
		final WifiConfiguration configToConnect = findMatchingConfig(wifiManager, config, sec);
		if(configToConnect == null) {
			return false;
		}
		
		WifiStateHelper.prepareForConnect(context);
		
		// Passing true disables every other saved network, so only this one is tried.
		if(!wifiManager.enableNetwork(configToConnect.networkId, true)) {
			return false;
		}
				
		return reassociate ? wifiManager.reassociate() : wifiManager.reconnect();
	}

	/**
	 * Walks saved networks from highest to lowest priority, counting only open ones. For example,
	 * with max 3 and five open networks, the three lowest-priority open ones are removed. It saves
	 * only when something was removed and otherwise returns true.
	 */
	private static boolean removeOldNetworks(final WifiManager wifiManager, final int max) {
		int count = 0;
		boolean needsSaving = false;

		final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		sortByPriority(configuredNetworks);

		for (int i = configuredNetworks.size() - 1; i >= 0; --i) {
			final WifiConfiguration config = configuredNetworks.get(i);
			if(!securityHelper.isOpenNetwork(securityHelper.getSecurity(config))) {
				continue;
			}
			
			// the highest-priority max - 1 matching networks are kept
			if(++count >= max) {
				wifiManager.removeNetwork(config.networkId);
				needsSaving = true;
			}			
		}

		return needsSaving ? wifiManager.saveConfiguration() : true;
	}
	
	/**
	 * Starts at 0, so an empty list or one with only negative priorities gives 0.
	 */
	private static int getMaxPriority(final WifiManager wifiManager) {
		int pri = 0;
		final List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		for(final WifiConfiguration config : configs) {
			if(config.priority > pri) {
				pri = config.priority;
			}
		}

		return pri;
	}
}
