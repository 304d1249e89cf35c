/*
 * Orders WifiConfiguration objects by ascending priority, so a sort puts the lowest priority
 * first.
 */
package unnamed;

import android.net.wifi.WifiConfiguration;

import java.util.Comparator;

class PriorityComparator implements Comparator {
	
	public int comparePriority(WifiConfiguration object1, WifiConfiguration object2) {
		return object1.priority - object2.priority;
	}
	
	/**
	 * Casts both arguments, so any other element type throws ClassCastException.
	 */
	@Override
	public int compare(Object object1, Object object2) {
		return comparePriority((WifiConfiguration) object1, (WifiConfiguration) object2);
	}
}
