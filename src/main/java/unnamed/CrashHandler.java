/*
 * Process-wide uncaught-exception hook that passes crash details to CrashReportService and then
 * hands the throwable to whichever handler was installed before it. init must run first: it stores
 * the context, names and version code that handleException later puts into the intent, and
 * installs the singleton as the default handler. handleException also writes the stack trace to a
 * file on external storage before starting the service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	private static CrashHandler instance;

	private Context context;

	private String apkName;

	private String mainPackage;

	private String versionCode;

	private CrashHandler() {

	}

	/**
	 * Looks up the version code of mainPackage, so init must set mainPackage before calling this;
	 * an unknown package yields 0.
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(mainPackage, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Creates the single instance on first call and returns the same one afterwards.
	 */
	public static CrashHandler getInstance() {
		if (null == instance) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private boolean handleException(Throwable throwable) {
		if (null != throwable) {
			Intent intent = new Intent(context, CrashReportService.class);

			intent.putExtra(BugReportConstants.KEY_APK_NAME, apkName);
			intent.putExtra(BugReportConstants.KEY_VERSION_CODE, versionCode);
			intent.putExtra(BugReportConstants.KEY_MAIN_PACKAGE, mainPackage);
			intent.putExtra(BugReportConstants.KEY_DEVICE_MSG,
					ErrorReportUtil.getDeviceInfo(context));
			intent.putExtra(BugReportConstants.KEY_STACK_TRACE,
					ErrorReportUtil.getStackTrace(throwable));
			// save the error into BelneNex.txt on the external storage
			Logger.write(Environment.getExternalStorageDirectory() + "/BelneNex.txt", ErrorReportUtil.getStackTrace(throwable).getBytes());
			context.startService(intent);
		}
		// Returns true whether or not a throwable was given; uncaughtException ignores the result.
		return true;
	}

	public void init(Context context, String apkName,
			String mainPackage) {
		this.context = context;
		this.apkName = apkName;
		this.mainPackage = mainPackage;
		// Kept as text because it travels as a string extra and then as a form field.
		this.versionCode = getVersionCode(context) + "";
		// A second init in the same process keeps the handler found by the first.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		// After the report the previous handler (the platform's, which ends the process) runs.
		handleException(throwable);
		if (null != defaultHandler) {
			defaultHandler.uncaughtException(thread, throwable);
		}

	}
}
