package com.zalletia.belnenex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short on-screen notices (a Toast). Callers pass an activity or the application context and may
 * call from any thread: off the main thread the notice is posted to the main looper.
 */
public final class SVProgress {

	private SVProgress() {
	}

	public static void show(Context context, String message) {
		toast(context, message, Toast.LENGTH_SHORT);
	}

	public static void showInfo(Context context, String message) {
		toast(context, message, Toast.LENGTH_SHORT);
	}

	public static void showMessage(Context context, String message) {
		toast(context, message, Toast.LENGTH_SHORT);
	}

	// Errors stay on screen longer than the other notices.
	public static void showError(Context context, String message) {
		toast(context, message, Toast.LENGTH_LONG);
	}

	private static void toast(final Context context, final String message, final int length) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, length).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, message, length).show();
				}
			});
		}
	}
}
