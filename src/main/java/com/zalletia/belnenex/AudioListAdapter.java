/*
 * Supplies the rows of an audio play list to a list view on the remote player screen. The
 * constructor fills files once, starting from the app's current file. getView inflates a play_item
 * row or reuses one, keeping its three views in a ViewHolder stored as the row's tag. indexOf maps
 * a file back to its row. The player's currentIndex decides which row shows the playing marker, so
 * the list must be redrawn whenever that index changes.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.push.FileBrowserFragment;
import com.zalletia.push.MimeTypes;
import com.xming.xmfly.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class AudioListAdapter extends BaseAdapter {
    /**
     * Filled only in the constructor, and stays empty when the app has no current file, which
     * gives a count of zero.
     */
    List<File> files = new ArrayList();
    private LayoutInflater inflater;
    final RemotePlayer player;

    public AudioListAdapter(RemotePlayer remotePlayer, Context context) {
        this.player = remotePlayer;
        this.inflater = LayoutInflater.from(context);
        File currentFile = this.player.app.getCurrentFile();
        if (currentFile != null) {
            // The shared playlist is used only when imageMode is set and closeSocketOnFinish
            // is false. Otherwise the list holds the audio files beside the current file, or just
            // that file when the folder lists nothing.
            if (FileBrowserFragment.imageMode && !this.player.closeSocketOnFinish) {
                this.files.addAll(FileBrowserFragment.playlist);
            } else if (currentFile.getParentFile().listFiles() == null || currentFile.getParentFile().listFiles().length <= 0) {
                this.files.add(currentFile);
            } else {
                // Entries keep the order listFiles gives. Files whose MIME type, looked up by
                // absolute path, does not contain "audio" are left out.
                for (File file : currentFile.getParentFile().listFiles()) {
                    if (MimeTypes.getMimeType(file.getAbsolutePath()).contains("audio")) {
                        this.files.add(file);
                    }
                }
            }
        }
    }

    /**
     * Linear search by File.equals. It returns 0 for a null or absent file as well as for the
     * first entry, so a miss looks the same as row 0.
     */
    public int indexOf(File file) {
        int ret = 0;
        if (file != null) {
            int i = 0;
            while (i < this.files.size()) {
                if (file.equals(this.files.get(i))) {
                    ret = i;
                    break;
                }
                i++;
            }
        }
        return ret;
    }

    public int getCount() {
        return this.files.size();
    }

    public Object getItem(int position) {
        return this.files.get(position);
    }

    public long getItemId(int position) {
        // The id is the row position, so ids follow position rather than the file shown there.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        if (convertView == null) {
            View inflatedView = this.inflater.inflate(R.layout.play_item, null);
            ViewHolder newHolder = new ViewHolder(this);
            newHolder.icon = (ImageView) inflatedView.findViewById(R.id.playicon);
            newHolder.title = (TextView) inflatedView.findViewById(R.id.playname);
            inflatedView.setTag(newHolder);
            newHolder.playingIcon = (ImageView) inflatedView.findViewById(R.id.playing_icon);
            inflatedView.setTag(newHolder);
            holder = newHolder;
            rowView = inflatedView;
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        // Only the row at currentIndex shows the playing marker.
        if (this.player.currentIndex == position) {
            holder.playingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playingIcon.setVisibility(View.GONE);
        }
        // Zero clears the icon, so entries whose type lacks "audio" show no picture. Here the type
        // is looked up by the lower-cased name, while the constructor uses the absolute path.
        int iconRes = 0;
        if (MimeTypes.getMimeType(this.files.get(position).getName().toLowerCase()).contains("audio")) {
            iconRes = R.drawable.audio_x_generic;
        }
        holder.title.setText(this.files.get(position).getName());
        holder.icon.setImageResource(iconRes);
        holder.playingIcon.setId(R.id.playing_icon);
        return rowView;
    }
}
