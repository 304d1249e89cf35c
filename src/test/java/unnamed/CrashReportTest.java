/*
 * Robolectric tests of the crash path that ContextApp.onCreate installs, and of the bug-report
 * upload. The first test replaces the process-wide default uncaught-exception handler with a
 * recorder before onCreate and crashes a separate thread. It then checks three things: the
 * recorder still received the exception, a trace file on external storage holds it, and a
 * CrashReportService start was requested carrying the app's name, version, package, device text
 * and stack trace as extras.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionWritesTraceStartsReportServiceAndReachesThePreviousHandler()
            throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        File trace = new File(Environment.getExternalStorageDirectory(), "BelneNex.txt");
        // Deleting any earlier file means the later read proves that this crash wrote it.
        trace.delete();
        // the platform's handler, which would end the process, is here one that records
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder must be the default before onCreate runs, because the assert below expects
        // the handler installed by onCreate to pass the exception on to the handler it found.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        app.onCreate();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crashing.start();
        // join returns only after the thread has died, and the uncaught handler runs on that
        // thread before it dies, so the trace and the recorded exception are in place afterwards.
        crashing.join();
        // The handler is restored before the asserts, so a failing assert does not leave the
        // recorder installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(installed);
        assertEquals("crash for the report", handedOn.get(0).getMessage());

        assertTrue(new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8)
                .contains("IllegalStateException: crash for the report"));
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(CrashReportService.class.getName(), report.getComponent().getClassName());
        assertEquals("BelneNex", report.getStringExtra(BugReportConstants.KEY_APK_NAME));
        assertEquals("1", report.getStringExtra(BugReportConstants.KEY_VERSION_CODE));
        assertEquals("com.zalletia.belnenex", report.getStringExtra(BugReportConstants.KEY_MAIN_PACKAGE));
        assertTrue(report.getStringExtra(BugReportConstants.KEY_DEVICE_MSG).contains("model: "));
        assertTrue(report.getStringExtra(BugReportConstants.KEY_STACK_TRACE)
                .contains("crash for the report"));
    }

    @Test
    public void submitBugReportIsFalseWhenTheServerIsUnreachable() {
        // With the server unreachable, the upload must return false rather than throw.
        assertFalse(BugReportUploader.submitBugReport("BelneNex", "1", "com.zalletia.belnenex",
                "model: x", "trace"));
    }
}
