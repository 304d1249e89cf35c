/*
 * Drives MainActivity against a BoxControl socket peer to check how it connects a box. Each test
 * starts on a Wi-Fi whose SSID the setup fixes, so the saved "device_network_ssid" can be compared
 * with what WifiManager reports. One test hands back a picker result for the peer's port, then
 * checks the handshake messages and the saved preferences. One saves those preferences first and
 * expects the launch to reconnect without opening the picker. One hands back a port that nothing
 * listens on and expects the picker again with "device_config" false.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.time.Duration;

/** MainActivity connecting a box: the picker's choice, the launch's reconnect, a refusal. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceTest {
    private ContextApp app;
    private SharedPreferences prefs;
    /**
     * Read back from WifiManager rather than taken as the literal "HomeWifi", so the assertions
     * compare against the same form the app reads from getConnectionInfo.
     */
    private String ssid;

    @Before
    public void onHomeWifi() {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The WifiInfo shadow fixes the SSID, and the WifiManager shadow then returns this info
        // from getConnectionInfo for every test here.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeWifi");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        ssid = wifiManager.getConnectionInfo().getSSID();
    }

    @Test
    public void connectsThePickedBoxAndSavesIt() throws Exception {
        // WebServer is created by hand and its binder registered, so a bindService call naming
        // WebServer gets this instance's binder; the finally block destroys it even when an
        // assertion fails.
        ServiceController<WebServer> webServer = Robolectric.buildService(WebServer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServer.class), webServer.get().onBind(null));
        try (BoxControl box = new BoxControl()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.IntentForResult picker = awaitPicker(main);
            // The picker is expected to be started with request code 10; the refusal test checks
            // the same code on the reopened picker.
            assertEquals(10, picker.requestCode);

            // Delivers the picker's answer as MainActivity's onActivityResult would receive it,
            // pointing at the BoxControl's own port on 127.0.0.1.
            shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked(box.port()));

            // Element 1 of the "auth" message must be the external storage path, the app's HTTP
            // port and "onelong", joined by single spaces.
            assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + " "
                    + app.getHttpPort() + " onelong", box.await("auth").get(1));
            // The first message the box saw is "sayHello", so it came before "auth".
            assertEquals("sayHello", box.messages.get(0).get(0));
            assertTrue(app.getHttpPort() > 0);
            TextView name = main.findViewById(R.id.theme);
            // The name is shown asynchronously, so the view is polled for up to 5 seconds before
            // the preferences are checked.
            TestHost.waitFor("name shown", 5000, () -> name.getText().toString().equals("Living room"));
            assertTrue(prefs.getBoolean("device_config", false));
            assertEquals("127.0.0.1", prefs.getString("device_ip", null));
            assertEquals(box.port(), prefs.getInt("device_port", 0));
            assertEquals("Living room", prefs.getString("device_name", null));
            assertEquals(25123, prefs.getInt("device_speaker_port", 0));
            assertEquals(ssid, prefs.getString("device_network_ssid", null));
        } finally {
            webServer.destroy();
        }
    }

    @Test
    public void launchReconnectsTheBoxSavedOnTheSameWifi() throws Exception {
        try (BoxControl box = new BoxControl()) {
            // commit writes synchronously, so the saved box is in place before MainActivity is
            // built and reads it.
            prefs.edit().putBoolean("device_config", true).putString("device_ip", "127.0.0.1")
                    .putInt("device_port", box.port()).putString("device_name", "Living room")
                    .putInt("device_speaker_port", 25123).putString("device_network_ssid", ssid)
                    .commit();

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // Both handshake messages are awaited in order, with no picker result given, so the
            // connection must come from the saved preferences alone.
            box.await("sayHello");
            box.await("auth");
            TextView name = main.findViewById(R.id.theme);
            TestHost.waitFor("name shown", 5000, () -> {
                // Each poll also moves the main looper's clock on by 500 ms, so delayed posts that
                // lead to the name being shown can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return name.getText().toString().equals("Living room");
            });
            assertEquals("127.0.0.1", app.getDeviceIp());
            // No started activity means the launch did not open the picker.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void refusedConnectionReopensThePicker() throws Exception {
        int closedPort;
        // A ServerSocket on port 0 gets a free port from the OS; closing it at once leaves a port
        // with no listener, so connecting there is refused.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = awaitPicker(main);

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked(closedPort));

        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        ShadowActivity.IntentForResult[] again = new ShadowActivity.IntentForResult[1];
        // Allows up to 15 seconds for the refused connect to lead to the picker opening again.
        TestHost.waitFor("picker reopened", 15000,
                () -> (again[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(FindDeviceActivity.class.getName(), again[0].intent.getComponent().getClassName());
        assertEquals("com.zalletia.IP_VIEW", again[0].intent.getAction());
        assertEquals(10, again[0].requestCode);
        // The default is true, so a missing key fails this check as well as a true one.
        assertFalse(prefs.getBoolean("device_config", true));
    }

    /**
     * Polls for up to 5 seconds for the next activity started for a result and checks that it
     * targets FindDeviceActivity; the caller checks the request code where it matters.
     */
    private static ShadowActivity.IntentForResult awaitPicker(MainActivity main) {
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        TestHost.waitFor("picker opened", 5000,
                () -> (picker[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(FindDeviceActivity.class.getName(), picker[0].intent.getComponent().getClassName());
        return picker[0];
    }

    private static Intent picked(int port) {
        return new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", port)
                .putExtra("deviceName", "Living room").putExtra("speakerPort", 25123);
    }
}
