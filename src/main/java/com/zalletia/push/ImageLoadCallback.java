package com.zalletia.push;

import android.graphics.Bitmap;

/**
 * Receives a thumbnail that ListState decoded in the background, on the main thread. name is the
 * path the thumbnail was asked for, the tag of the view that shows it.
 */
interface ImageLoadCallback {
	void onImageLoaded(Bitmap bitmap, String name);
}
