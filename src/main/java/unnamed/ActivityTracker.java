package unnamed;

import android.app.Activity;

/**
 * Remembers the activity in front: set when one resumes, cleared when that one pauses.
 */
public final class ActivityTracker {

	private static Activity resumedActivity;

	private ActivityTracker() {

	}

	public static void onActivityResumed(Activity activity) {
		resumedActivity = activity;
		DebugLog.d("resumed: " + activity.getClass().getSimpleName());
	}

	public static void onActivityPaused(Activity activity) {
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
		DebugLog.d("paused: " + activity.getClass().getSimpleName());
	}
}
