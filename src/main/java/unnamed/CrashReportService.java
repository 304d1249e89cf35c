/*
 * Takes one crash report from each start request's extras and uploads it on a new thread, because
 * the network call can't run on the main thread.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by CrashHandler with the report fields as extras; posts them with
 * BugReportUploader on a worker thread, then stops itself.
 */
public class CrashReportService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding isn't supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String apkName = intent.getStringExtra(BugReportConstants.KEY_APK_NAME);
		final String versionCode = intent.getStringExtra(BugReportConstants.KEY_VERSION_CODE);
		final String mainPackage = intent.getStringExtra(BugReportConstants.KEY_MAIN_PACKAGE);
		final String deviceMsg = intent.getStringExtra(BugReportConstants.KEY_DEVICE_MSG);
		final String stackTrace = intent.getStringExtra(BugReportConstants.KEY_STACK_TRACE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = BugReportUploader.submitBugReport(apkName, versionCode,
						mainPackage, deviceMsg, stackTrace);
				DebugLog.d("bug report sent: " + sent);
				// stopSelf with this start's ID stops the service only if no later start has
				// arrived, so a newer upload that is still running isn't cut off.
				stopSelf(startId);
			}
		}).start();
		// If the process is killed, the system doesn't recreate the service for this report.
		return START_NOT_STICKY;
	}
}
