/*
 * Caches one list row's name and address views so getView avoids repeated findViewById lookups.
 */
package com.zalletia.belnenex;

import android.widget.TextView;

class DeviceViewHolder {
	TextView nameView;
	TextView addressView;
	final DeviceListAdapter adapter;

	DeviceViewHolder(DeviceListAdapter adapter) {
		this.adapter = adapter;
	}

}
