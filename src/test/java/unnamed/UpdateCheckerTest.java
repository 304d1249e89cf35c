/*
 * Robolectric tests of UpdateChecker against a local JDK HttpServer. The server answers
 * version.xml with version 2 and answers any other path with a one-item list naming that path. One
 * test accepts the update dialog and expects the three lists to be saved under the files directory
 * and the version to be stored in default preferences. Another cancels the progress dialog while
 * the first list is half sent, and expects the download to end with nothing more requested and no
 * version saved. The last test stores version 2 beforehand and expects no dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.zalletia.belnenex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private HttpServer server;
    /**
     * The server's handler threads write these while the test thread reads them, hence the atomic
     * counter and the copy-on-write list, which keeps paths in arrival order.
     */
    private final AtomicInteger versionRequests = new AtomicInteger();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back when url is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The leading slash is cut, so /online_tv.xml is recorded as online_tv.xml.
            String name = ex.getRequestURI().getPath().substring(1);
            requested.add(name);
            byte[] body = (name.equals("version.xml")
                    ? "<config><version>2</version></config>"
                    : "<list><item>" + name + "</item></list>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
            // The request is counted only after the body is written and the stream closed, so a
            // count of 1 means the reply has already been sent.
            if (name.equals("version.xml"))
                versionRequests.incrementAndGet();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.xml";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void newerVersionAsksThenDownloadsTheListsAndSavesTheVersion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker(activity, url).startUpdateCheck();
        // TestHost.waitFor polls until an alert dialog exists, failing after 15000 ms.
        TestHost.waitFor("update dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("saved version", 15000, () -> "2".equals(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("version", null)));
        // Each file must hold exactly the body the server sent for its name, for example
        // <list><item>online_tv.xml</item></list>.
        for (String list : new String[] {"online_radio.xml", "online_tv.xml", "online_video.xml"})
            assertEquals("<list><item>" + list + "</item></list>", new String(
                    Files.readAllBytes(new File(activity.getFilesDir(), list).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/online_radio.xml", ex -> {
            requested.add("online_radio.xml");
            // A length of 0 selects chunked encoding, so the client can read <list> while the rest
            // is held back until the latch opens or 15 seconds pass.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write("<list>".getBytes(StandardCharsets.UTF_8));
                os.flush();
                cancelled.await(15, TimeUnit.SECONDS);
                os.write("</list>".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateChecker checker = new UpdateChecker(activity, url);
        AtomicBoolean finished = new AtomicBoolean();
        checker.setListener(() -> finished.set(true));
        checker.startUpdateCheck();
        TestHost.waitFor("update dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("radio list requested", 15000, () -> requested.contains("online_radio.xml"));

        // The latest dialog at this point is the progress dialog. Idling the main looper runs its
        // cancel handling before the server is released on the next line.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        cancelled.countDown();
        TestHost.waitFor("download ended", 15000, finished::get);
        // Only version.xml and the radio list may have been requested; the TV and video lists must
        // never be asked for after the cancel.
        assertEquals(Arrays.asList("version.xml", "online_radio.xml"), requested);
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("version", null));
    }

    @Test
    public void sameVersionAsksNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("version", "2").commit();
        new UpdateChecker(activity, url).startUpdateCheck();
        TestHost.waitFor("version request", 15000, () -> versionRequests.get() == 1);
        // the check decides right after the reply; give it a second
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
