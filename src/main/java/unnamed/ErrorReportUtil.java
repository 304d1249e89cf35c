package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds the text fields of a crash report: the device description and the stack trace.
 */
public final class ErrorReportUtil {

	private ErrorReportUtil() {

	}

	/**
	 * One "name: value" line each for the maker, model, Android release and screen size.
	 */
	public static String getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		StringBuilder sb = new StringBuilder();
		sb.append("manufacturer: ").append(Build.MANUFACTURER).append('\n');
		sb.append("brand: ").append(Build.BRAND).append('\n');
		sb.append("model: ").append(Build.MODEL).append('\n');
		sb.append("device: ").append(Build.DEVICE).append('\n');
		sb.append("android: ").append(Build.VERSION.RELEASE)
				.append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("screen: ").append(dm.widthPixels).append('x')
				.append(dm.heightPixels).append(" dpi ").append(dm.densityDpi).append('\n');
		return sb.toString();
	}

	/**
	 * The throwable's full trace, causes included, as printStackTrace writes it.
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
