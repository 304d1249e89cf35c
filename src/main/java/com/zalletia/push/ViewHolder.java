/*
 * Caches one row's label and icon views; getView stores it in the row's tag.
 */
package com.zalletia.push;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView name;
	ImageView icon;
	final FileListAdapter adapter;
	
	ViewHolder(final FileListAdapter fileListAdapter) {
		adapter = fileListAdapter;
	}
}
