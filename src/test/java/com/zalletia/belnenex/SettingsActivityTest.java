/*
 * Checks SettingsActivity's entry points. A Wi-Fi setup result carrying a box's address must
 * connect to a BoxControl peer with sayHello then auth, save the device and leave the app's socket
 * connected. The about entry must open AboutActivity, which shows the manifest's version name. The
 * Wi-Fi entry must start with request code 11, and the back button must finish the activity.
 */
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void wifiSetupResultReconnectsToTheFoundBox() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // A fixed HTTP port makes the auth message exact: the storage path followed by " 8123
        // onelong".
        app.setHttpPort(8123);
        try (BoxControl box = new BoxControl()) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_wifi).performClick();
            // Clicking the Wi-Fi entry records the started intent but opens nothing, so the test
            // supplies the setup activity's answer itself.
            Intent wifiSetup = shadowOf(settings).getNextStartedActivity();
            assertEquals(AutoConnectWifiActivity.class.getName(), wifiSetup.getComponent().getClassName());

            Intent found = new Intent();
            found.putExtra("deviceIp", "127.0.0.1");
            found.putExtra("devicePort", Integer.valueOf(box.port()));
            found.putExtra("deviceName", "Box");
            found.putExtra("speakerPort", 25123);
            // The result is delivered for the intent that was started, carrying the box's address,
            // port, name and speaker port.
            shadowOf(settings).receiveResult(wifiSetup, Activity.RESULT_OK, found);

            // Each box.next() gives one message as a list, with the message name first and its
            // arguments after it.
            assertEquals("sayHello", box.next().get(0));
            assertEquals(Arrays.asList("auth",
                    Environment.getExternalStorageDirectory().getAbsolutePath() + " 8123 onelong"), box.next());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // The device is saved asynchronously, so the flag is polled for up to 5 seconds before
            // the stored address and port are checked.
            TestHost.waitFor("saved device", 5000, () -> prefs.getBoolean("device_config", false));
            assertEquals("127.0.0.1", prefs.getString("device_ip", null));
            assertEquals(box.port(), prefs.getInt("device_port", 0));
            assertEquals("Box", app.getDeviceName());
            assertTrue(app.getSocket().isConnected());
            // The socket is closed before the box, so the connection does not outlive the test.
            app.getSocket().close();
        }
    }

    @Test
    public void opensAboutWithTheVersionAndWifiAndClosesOnBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_about).performClick();
        IntentForResult about = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
        // Recording a start does not open the activity, so AboutActivity is built from the
        // recorded intent.
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about.intent).setup().get();
        // android:versionName in the manifest
        assertEquals("1.0", ((TextView) shown.findViewById(R.id.tv_version)).getText().toString());

        settings.findViewById(R.id.settings_wifi).performClick();
        IntentForResult wifi = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AutoConnectWifiActivity.class.getName(), wifi.intent.getComponent().getClassName());
        // The Wi-Fi setup uses request code 11; MainActivity's picker uses 10.
        assertEquals(11, wifi.requestCode);

        settings.findViewById(R.id.settings_back).performClick();
        // The back button finishes the activity instead of starting another.
        assertTrue(settings.isFinishing());
    }
}
