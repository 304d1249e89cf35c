package com.zalletia.belnenex;

import android.app.IntentService;
import android.content.Intent;

import com.zalletia.push.MimeTypes;

import java.io.File;

/**
 * Makes the cached copies of the images in the folder named by the "dir" extra: the 480x320 copy
 * that ImageAdapter shows and the 1080p copy that ImageControl sends. Runs off the main thread,
 * one request after another, and stops when none is left.
 */
public class ImageCacheService extends IntentService {

	public ImageCacheService() {
		super("ImageCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File[] files = new File(intent.getStringExtra("dir")).listFiles();
		if (files == null) {
			return;
		}
		BitmapHelper bitmapHelper = BitmapHelper.getInstance();
		for (File file : files) {
			if (file.isFile() && MimeTypes.getMimeType(file.getName()).startsWith("image/")) {
				bitmapHelper.cacheSmall(file);
				bitmapHelper.cacheFullHd(file);
			}
		}
	}
}
