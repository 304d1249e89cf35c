/*
 * Feeds images to a Gallery for the image control screen. The constructor builds files from the
 * shared playlist or from the image files in the current file's folder. getView decodes one image
 * per call and prefers a copy in the .esharecache folder under storageDir. Which image appears
 * depends on ImageControl state: its playing flag, currentPosition, and the gallery's
 * pendingSelect flag, which getView clears on every call. The decoded bitmap is also stored in
 * imageControl.cachedBitmap as a weak reference.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.zalletia.push.FileBrowserFragment;
import com.zalletia.push.MimeTypes;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.DebugLog;

class ImageAdapter extends BaseAdapter {
    private Context context;
    List<File> files = new ArrayList();
    final ImageControl imageControl;

    public ImageAdapter(ImageControl imageControl, Context c) {
        this.imageControl = imageControl;
        this.context = c;
        File currentFile = this.imageControl.contextApp.getCurrentFile();
        if (currentFile != null) {
            if (!this.imageControl.closeSocketOnFinish && FileBrowserFragment.imageMode) {
                this.files.addAll(FileBrowserFragment.playlist);
            } else if (currentFile.getParentFile().listFiles() == null || currentFile.getParentFile().listFiles().length <= 0) {
                this.files.add(currentFile);
            } else {
                for (File file : currentFile.getParentFile().listFiles()) {
                    // Only entries whose MIME type, looked up by absolute path, contains "image"
                    // are kept, in the order listFiles gives.
                    if (MimeTypes.getMimeType(file.getAbsolutePath()).contains("image")) {
                        this.files.add(file);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when file is null or not found, the same value as for the first entry.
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
        return this.files == null ? 0 : this.files.size();
    }

    public Object getItem(int position) {
        return this.files.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String path;
        File selectedImage = null;
        // While playing, every position shows the image at currentPosition. The exception is a
        // pending gallery selection, which makes the requested position show once.
        if (this.imageControl.playing) {
            selectedImage = this.files.get(this.imageControl.currentPosition);
            if (this.imageControl.gallery.pendingSelect) {
                selectedImage = this.files.get(position);
            }
        } else {
            selectedImage = this.files.get(position);
        }
        this.imageControl.gallery.pendingSelect = false;
        // cached copy of the image, keyed by its path relative to the storage directory
        File outfile = new File(this.imageControl.storageDir + "/.esharecache/" + selectedImage.getAbsolutePath().replace(this.imageControl.storageDir, "").replace("/", "$"));
        if (outfile.exists()) {
            path = outfile.getAbsolutePath();
        } else {
            path = selectedImage.getAbsolutePath();
        }
        DebugLog.debug("outfile name=====" + outfile.getName() + " , path===" + outfile.getAbsolutePath());
        Bitmap bitmap = this.imageControl.bitmapHelper.decodeToFit(path);
        this.imageControl.cachedBitmap = new WeakReference(bitmap);
        MyImageView imageView;
        if (convertView == null) {
            imageView = new MyImageView(this.context);
            // The view is its own tag, so a recycled convertView is cast back to MyImageView
            // through getTag.
            imageView.setTag(imageView);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        } else {
            imageView = (MyImageView) convertView.getTag();
        }
        // Reads the bitmap back through the weak reference just set. The local variable keeps the
        // bitmap reachable until this point.
        imageView.setImageBitmap(this.imageControl.cachedBitmap.get());
        return imageView;
    }
}
