/*
 * Endpoint and field names shared by both sides of crash reporting: CrashHandler uses the keys as
 * intent extras and BugReportUploader uses them as form field names, so the two must stay in step.
 */
package unnamed;

public interface BugReportConstants {

    public static final String BUG_REPORT_URL =
            "http://reports.example:8001/app/bugreport/interface.php";

    public static final String KEY_SECURITY_TOKEN = "security_token";
    public static final String KEY_APK_NAME = "apk_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_MAIN_PACKAGE = "main_package";
    public static final String KEY_DEVICE_MSG = "device_msg";
    public static final String KEY_STACK_TRACE = "stack_trace";
}
