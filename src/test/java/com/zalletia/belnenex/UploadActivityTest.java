package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    @Test
    public void pickersUploadItemShowsTheWifiAddressAndHttpPortOrClosesWithoutWifi() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // Points discovery_address at loopback, as the other tests in this package do.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("discovery_address", "127.0.0.1").commit();
        ServiceController<WebServer> webServer = Robolectric.buildService(WebServer.class).create();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 5}));
        shadowOf(wifi).setConnectionInfo(connected);
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        try {
            shadowOf(picker).clickMenuItem(R.id.upload);
            Intent upload = shadowOf(picker).getNextStartedActivity();
            assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());

            UploadActivity shown = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
            String text = ((TextView) shown.findViewById(R.id.textip)).getText().toString();
            // endsWith leaves the label text before the URL unchecked.
            assertTrue(text, text.endsWith("http://10.0.0.5:" + app.getHttpPort()));
            assertFalse(shown.isFinishing());

            // A fresh WifiInfo carries no address, the case the activity treats as having no Wi-Fi
            // connection.
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            UploadActivity noWifi = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
            assertEquals(app.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());
            assertTrue(noWifi.isFinishing());
        } finally {
            // Runs even when an assertion fails, so neither the picker nor the server outlives the
            // test.
            picker.finish();
            webServer.destroy();
        }
    }
}
