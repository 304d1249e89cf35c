/*
 * Drives Android share and view intents through the app's manifest to FindDeviceActivity and
 * checks what reaches a BoxControl on loopback. The shared preferences name that BoxControl as the
 * saved device. setUp saves the device, creates a WebServer whose binder answers the app's
 * bindService, and installs Media under the "media" authority so content: uris turn into file
 * paths. Each test builds an intent and hands it to share. It then waits, running the main looper
 * through TestHost.waitFor, on the box's recorded messages, started activities, toasts or the
 * picker finishing.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** Another app's share reaches FindDeviceActivity, which connects the saved device (the test's box). */
@RunWith(RobolectricTestRunner.class)
public class ShareToBoxTest {
    /**
     * Gives each test a fresh folder for its shared files, deleted after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ContextApp app;
    private BoxControl box;
    private ServiceController<WebServer> webServer;

    /** Stands in for MediaStore: every content: uri's _data column is the path given here. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, not the test; each test that
         * shares a content: uri sets it before calling share.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, columns, selection and order and returns one row, so ids 7 and 8 both
         * resolve to the current path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws IOException {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        box = new BoxControl();
        // Saves the box as the configured device: loopback address, its listening port, and
        // device_config set. commit() writes synchronously, so the values are in place before any
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("discovery_address", "127.0.0.1")
                .putBoolean("device_config", true)
                .putString("device_ip", "127.0.0.1")
                .putInt("device_port", box.port())
                .putInt("device_speaker_port", 25123)
                .putString("device_name", "Living room")
                .commit();
        // Robolectric does not bind services on its own; registering the created WebServer's
        // binder makes the app's bindService to that component receive it.
        webServer = Robolectric.buildService(WebServer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServer.class), webServer.get().onBind(null));
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    @After
    public void tearDown() throws IOException {
        // Releases the box and stops the web server so each test's setUp makes its own.
        box.close();
        webServer.destroy();
    }

    @Test
    public void sharedLinkReachesTheBoxAsOpenLink() {
        FindDeviceActivity picker = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this http://example.com/page?x=1"));

        // Two messages: the auth that opens the connection, then OpenLink.
        TestHost.waitFor("auth and OpenLink", 5000, () -> box.messages.size() >= 2);
        assertEquals("auth", box.messages.get(0).get(0));
        // The auth line ends with the phone's HTTP port followed by "onelong".
        assertTrue(box.messages.get(0).get(1).endsWith(" " + app.getHttpPort() + " onelong"));
        assertEquals(Arrays.asList("OpenLink", "http://example.com/page?x=1"), box.messages.get(1));
        // The picker closing is checked only after the message has reached the box.
        TestHost.waitFor("the picker to close", 5000, picker::isFinishing);
    }

    @Test
    public void sharedImageOpensImageControlWhichOpensItOnTheBox() throws IOException {
        // A 100-byte file with a space in its name, so the Open line shows how the path is
        // encoded.
        File image = write(new File(temp.newFolder("Pictures"), "beach day.jpg"));
        Media.path = image.getAbsolutePath();
        FindDeviceActivity picker = share(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/jpeg"));

        // An array of one so the lambda can keep the intent it took; getNextStartedActivity
        // removes each intent it returns.
        Intent[] started = new Intent[1];
        TestHost.waitFor("ImageControl to start", 5000,
                () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ImageControl.class.getName(), started[0].getComponent().getClassName());
        TestHost.waitFor("the picker to close", 5000, picker::isFinishing);
        // Robolectric only records startActivity, so ImageControl is built from the recorded
        // intent to run it.
        ImageControl control = Robolectric.buildActivity(ImageControl.class, started[0]).setup().get();

        TestHost.waitFor("Openfile", 5000, () -> box.find("Openfile") != null);
        assertEquals("auth", box.messages.get(0).get(0));
        // The Open line carries the encoded path and the MIME type from the intent; startsWith
        // leaves whatever follows unchecked.
        assertTrue(box.find("Openfile").get(1).startsWith(
                "Open " + URLHelper.encodePath(image.getAbsolutePath()) + " image/jpeg"));
        control.finish();
    }

    @Test
    public void savedDeviceThatRefusesOpensNothingAndThePickerStays() throws Exception {
        File image = write(new File(temp.newFolder("Pictures"), "beach day.jpg"));
        Media.path = image.getAbsolutePath();
        // The box is closed before the share, so the saved device can't be reached.
        box.close();
        FindDeviceActivity picker = share(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/jpeg"));

        // A real-time pause lets the background connect attempt end, then idle runs whatever it
        // posted to the main thread.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void fileInsideTheAppsOwnDataIsRefused() throws IOException {
        // The file sits under the app's data dir; the picker is expected to refuse it with a toast
        // and finish.
        File own = write(new File(app.getApplicationInfo().dataDir, "own.jpg"));
        Media.path = own.getAbsolutePath();
        // ACTION_SEND carries the uri in EXTRA_STREAM rather than in the intent data.
        FindDeviceActivity picker = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8")));

        // Both conditions sit in one wait, since the toast may appear before the picker finishes.
        TestHost.waitFor("the refusal", 5000,
                () -> ShadowToast.getTextOfLatestToast() != null && picker.isFinishing());
        assertEquals(app.getString(R.string.file_path_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the activity that the share intent resolves to, then lets its delayed connect run. */
    private FindDeviceActivity share(Intent intent) {
        // Resolving through the package manager checks the manifest's intent filters, not just the
        // activity class.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(FindDeviceActivity.class.getName(), target.activityInfo.name);
        // setClassName makes the intent explicit for the resolved activity, so buildActivity
        // starts the one a real share would reach.
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class,
                intent.setClassName(app, target.activityInfo.name)).setup().get();
        // 300 ms of looper time covers the picker's delay before it connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return picker;
    }

    /**
     * Makes parent folders as needed and writes 100 zero bytes, so the file exists with a nonzero
     * size.
     */
    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        return file;
    }
}
