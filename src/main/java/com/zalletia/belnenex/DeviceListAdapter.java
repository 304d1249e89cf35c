/*
 * Shows a list of DeviceItem rows in a list view, one box_item layout per row. A row view is
 * inflated only when none is recycled, and its two text views are cached in a DeviceViewHolder
 * kept as the view's tag. Scan items show SSID above BSSID; other items show name above address.
 */
package com.zalletia.belnenex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xming.xmfly.R;

import java.util.List;

class DeviceListAdapter extends BaseAdapter {

	private List<DeviceItem> items;
	private LayoutInflater inflater;
	final FindDeviceActivity activity;

	DeviceListAdapter(FindDeviceActivity activity, List items) {
		this.activity = activity;
		// The caller's list is kept by reference, not copied, so the count and rows follow its
		// current contents.
		this.items = items;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		// Only a fresh view needs the lookups; a recycled view already carries its holder in the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.box_item, null);
			holder = new DeviceViewHolder(this);
			holder.nameView = (TextView) convertView.findViewById(R.id.text1);
			holder.addressView = (TextView) convertView
					.findViewById(R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		final DeviceItem item = items.get(position);
		if (item.fromScan) {
			holder.nameView.setText(item.scanResult.SSID);
			holder.addressView.setText(item.scanResult.BSSID);

		} else {
			holder.nameView.setText(item.name);
			holder.addressView.setText(item.address);
		}
		return convertView;
	}
}
