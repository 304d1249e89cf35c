/*
 * Holds the three views of one play_item row, so getView need not look them up again.
 */
package com.zalletia.belnenex;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    final AudioListAdapter adapter;
    ImageView icon;
    ImageView playingIcon;
    TextView title;

    ViewHolder(AudioListAdapter audioListAdapter) {
        this.adapter = audioListAdapter;
    }
}
