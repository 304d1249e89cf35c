/*
 * Decodes image files into downsampled bitmaps and writes reduced copies into a hidden cache under
 * external storage, in a small directory and a 1080p subdirectory. Each cache file is named after
 * the source path relative to the storage root, with slashes replaced by "$". If that file already
 * exists, the cache methods return at once, and when writing fails they delete the file. A single
 * lazily created instance is shared through getInstance.
 */
package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapHelper {

	private static BitmapHelper instance;

	private static String cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	private BitmapHelper() {
		
	}
	
	public static BitmapHelper getInstance() {
		if (instance == null) {
			instance = new BitmapHelper();
		}

		return instance;
	}
	
	public Bitmap decodeSmall(String path) {
		return decodeScaled(path, 480, 320);
	}

	/**
	 * The first pass reads only the bounds. Files of 640 KiB (655360 bytes) or less are then
	 * decoded whole; larger ones with the sample size.
	 */
	public Bitmap decodeScaled(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		Bitmap bmp =  BitmapFactory.decodeFile(path, options);
		// The division is integer before ceil, so ratios are truncated: a 2000x1500 image against
		// 480x320 gives 1500/320 = 4 and 2000/480 = 4, so the sample size is 4.
		int heightRatio = (int) Math.ceil(options.outHeight / height);
		int widthRatio = (int) Math.ceil(options.outWidth / width);

		int sampleSize = 1;
		// The larger ratio is used, so the dimension that exceeds its target most sets the
		// reduction; 1 means no reduction.
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				sampleSize = heightRatio;
			} else {
				sampleSize = widthRatio;
			}
		}
		File imageFile = new File(path);
		if (imageFile != null) {
			if (imageFile.length() > 640 * 1024) {
				options.inSampleSize = sampleSize;
			}
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(path, options);
		}
		
		return bmp;
	}
	
	public void cacheSmall(File file) {
		
		File cacheDirFile = new File(cacheRoot + "/.esharecache/");
		if (!cacheDirFile.exists()) {
			cacheDirFile.mkdirs();
		}
		// For example cacheRoot + "/DCIM/a.jpg" is cached as "$DCIM$a.jpg" inside .esharecache.
		File cacheFile = new File(cacheRoot + "/.esharecache/" + file.getAbsolutePath().replace(cacheRoot, "").replace("/", "$"));
		if (cacheFile.exists()) {
			return;
		}
		
		Bitmap bmp = decodeSmall(file.getAbsolutePath());

		// Only jpg, jpeg and png names get a format; any other extension writes nothing, though
		// the decoded bitmap is still recycled.
		String name = file.getName().toLowerCase();
		try {
			Bitmap.CompressFormat format = null;
			if (name.endsWith("jpg") || name.endsWith("jpeg"))
			{
				format = Bitmap.CompressFormat.JPEG;
			}
			else if (name.endsWith("png"))
			{
				format = Bitmap.CompressFormat.PNG;
			}

			if (bmp != null && format != null)
			{
				FileOutputStream out = new FileOutputStream(cacheFile);				
				try {
					bmp.compress(format, 85, out);
					out.flush();
				} finally {
					out.close();
				}
			}

			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file so the exists check above does not treat it as a
			// finished cache entry on the next call.
			cacheFile.delete();
		}
	}

	public  Bitmap decodeToFit(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(path, options);
		// Targets 480x320 like decodeSmall, but always applies the sample size whatever the file
		// size.
		int heightRatio = (int) Math.ceil(options.outHeight / 320);
		int widthRatio = (int) Math.ceil(options.outWidth / 480);

		int sampleSize = 1;
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				sampleSize = heightRatio;
			} else {
				sampleSize = widthRatio;
			}
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, options);
	}


	public void cacheFullHd(File file)
	{
		File cacheDirFile = new File(cacheRoot + "/.esharecache/1080p/");
		if (!cacheDirFile.exists()) {
			cacheDirFile.mkdirs();
		}
		File cacheFile = new File(cacheRoot + "/.esharecache/1080p/" + file.getAbsolutePath().replace(cacheRoot, "").replace("/", "$"));
		if (cacheFile.exists()) {
			return;
		}

		// The 1080p cache decodes against 1920x1080, so only files over 640 KiB larger than that
		// are reduced.
		Bitmap bmp = decodeScaled(file.getAbsolutePath(), 1920, 1080);

		String name = file.getName().toLowerCase();
		try {
			Bitmap.CompressFormat format = null;
			if (name.endsWith("jpg") || name.endsWith("jpeg"))
			{
				format = Bitmap.CompressFormat.JPEG;
			}
			else if (name.endsWith("png"))
			{
				// PNG sources are written as JPEG in this cache, unlike cacheSmall.
				format = Bitmap.CompressFormat.JPEG;
			}

			if (bmp != null && format != null)
			{
				FileOutputStream out = new FileOutputStream(cacheFile);
				try {
					bmp.compress(format, 85, out);
					out.flush();
				} finally {
					out.close();
				}
			}

			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cacheFile.delete();
		}
	}
}
