package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void wifiSetupResultReconnectsToTheFoundBox() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setHttpPort(8123);
        BlockingQueue<List<String>> messages = new LinkedBlockingQueue<>();
        try (ServerSocket box = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread reader = new Thread(() -> {
                try (Socket s = box.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                    List<String> message;
                    while ((message = TestHost.readMessage(in)) != null)
                        messages.add(message);
                } catch (Exception e) {
                    // the test ends the connection
                }
            });
            reader.start();

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_wifi).performClick();
            Intent wifiSetup = shadowOf(settings).getNextStartedActivity();
            assertEquals(AutoConnectWifiActivity.class.getName(), wifiSetup.getComponent().getClassName());

            Intent found = new Intent();
            found.putExtra("deviceIp", "127.0.0.1");
            found.putExtra("devicePort", Integer.valueOf(box.getLocalPort()));
            found.putExtra("deviceName", "Box");
            found.putExtra("speakerPort", 25123);
            shadowOf(settings).receiveResult(wifiSetup, Activity.RESULT_OK, found);

            TestHost.waitFor("hello and auth", 10000, () -> messages.size() >= 2);
            assertEquals("sayHello", messages.take().get(0));
            assertEquals(Arrays.asList("auth",
                    Environment.getExternalStorageDirectory().getAbsolutePath() + " 8123 onelong"), messages.take());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            TestHost.waitFor("saved device", 5000, () -> prefs.getBoolean("device_config", false));
            assertEquals("127.0.0.1", prefs.getString("device_ip", null));
            assertEquals(box.getLocalPort(), prefs.getInt("device_port", 0));
            assertEquals("Box", app.getDeviceName());
            assertTrue(app.getSocket().isConnected());
            app.getSocket().close();
        }
    }

    @Test
    public void opensAboutWithTheVersionAndWifiAndClosesOnBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_about).performClick();
        IntentForResult about = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about.intent).setup().get();
        // android:versionName in the manifest
        assertEquals("1.0", ((TextView) shown.findViewById(R.id.tv_version)).getText().toString());

        settings.findViewById(R.id.settings_wifi).performClick();
        IntentForResult wifi = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AutoConnectWifiActivity.class.getName(), wifi.intent.getComponent().getClassName());
        assertEquals(11, wifi.requestCode);

        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
