package com.zalletia.push;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.zalletia.belnenex.BitmapHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of the browser's rows. A thumbnail decoded once is kept in memory under its kind and
 * path, so redrawn rows get it at once.
 */
class ListState {
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the cached thumbnail, or null after queueing its decode; the decoded bitmap then goes
	 * to callback on the main thread.
	 */
	Bitmap loadThumbnail(int kind, final String path, final ImageLoadCallback callback) {
		final String key = kind + ":" + path;
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				// A row redrawn before the first decode ended queues the same key again.
				Bitmap thumb = cache.get(key);
				if (thumb == null) {
					thumb = BitmapHelper.getInstance().decodeToFit(path);
					if (thumb == null) {
						return;
					}
					cache.put(key, thumb);
				}
				final Bitmap result = thumb;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(result, path);
					}
				});
			}
		});
		return null;
	}
}
