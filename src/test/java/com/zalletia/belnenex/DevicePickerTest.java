package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.xming.xmfly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {

    @Test
    public void listsTheAnnouncedBoxesAndReturnsThePickedOne() throws Exception {
        ScanResult boxAccessPoint = new ScanResult(); // a box's own AP, listed after the boxes
        boxAccessPoint.SSID = "ECloudBox_5G";
        boxAccessPoint.BSSID = "02:00:00:00:00:05";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(boxAccessPoint)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("discovery_address", "127.0.0.1").commit();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FindDeviceActivity.class)
                .setAction("com.zalletia.IP_VIEW");
        // The first announcement has six colon-separated fields and the second four; the
        // assertions below show which fields end up in each DeviceItem.
        try (BoxAnnouncer boxes = new BoxAnnouncer("ECloudBox516:Living room:2012:25123:x:SN42",
                "ECloudBox516:Kitchen:2013:25124")) {
            FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class, open)
                    .setup().get();
            try {
                ListAdapter list = picker.getListView().getAdapter();
                // Three rows: the two announced boxes plus the access point from the scan results.
                TestHost.waitFor("two boxes and the AP listed", 10000, () -> list.getCount() == 3);
                // Holding picker.scanLock around the manual rounds and the refresh; the list must
                // stay at three after the rounds and be empty right after the refresh, then fill
                // again once the lock is released.
                synchronized (picker.scanLock) {
                    // the AP item has no address: five more rounds with it listed keep both boxes
                    for (int round = 0; round < 5; round++)
                        picker.scanNetwork();
                    TestHost.waitFor("the list after five rounds", 1000, () -> list.getCount() == 3);
                    picker.findViewById(R.id.refresh).performClick();
                    // Refresh must clear the list before any new round adds to it.
                    TestHost.waitFor("the refreshed list emptied", 1000, () -> list.getCount() == 0);
                }
                TestHost.waitFor("the list filled again", 10000, () -> list.getCount() == 3);
                int kitchen = -1;
                for (int i = 0; i < 2; i++) {
                    DeviceItem box = (DeviceItem) list.getItem(i);
                    if (box.address.equals("127.0.0.1"))
                        assertEquals("Living room 2012 25123 SN42",
                                box.name + " " + box.port + " " + box.speakerPort + " " + box.serialNumber);
                    else
                        kitchen = i;
                }
                // These expectations fix the Kitchen entry's address and the serial text it gets
                // from an announcement with no serial field.
                DeviceItem box = (DeviceItem) list.getItem(kitchen);
                assertEquals("Kitchen 127.0.0.2 2013 25124 sn=0x0000", box.name + " "
                        + box.address + " " + box.port + " " + box.speakerPort + " " + box.serialNumber);

                // Tapping the kitchen row must finish the picker with RESULT_OK and the extras
                // that MainActivity reads back from the result.
                picker.getListView().performItemClick(null, kitchen, kitchen);

                assertTrue(picker.isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
                Intent picked = shadowOf(picker).getResultIntent();
                assertEquals("127.0.0.2", picked.getStringExtra("deviceIp"));
                assertEquals(2013, picked.getIntExtra("devicePort", 0));
                assertEquals("Kitchen", picked.getStringExtra("deviceName"));
                assertEquals(25124, picked.getIntExtra("speakerPort", 0));
            } finally {
                // Finishing in finally ends the activity even when an assertion fails, before the
                // announcer is closed.
                picker.finish();
            }
        }
    }

    @Test
    public void cancellingTheJoinOfAnOpenBoxAccessPointStopsListeningToWifi() {
        // The capabilities string "[ESS]" names no security, so this access point is listed as an
        // open network.
        FindDeviceActivity picker = pickerListing("BelneNex_Open", "02:00:00:00:00:08", "[ESS]");
        try {
            // Tapping the open access point must register a receiver for supplicant connection
            // changes while the join is pending.
            picker.getListView().performItemClick(null, 0, 0);
            Intent supplicant = new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(supplicant));

            // Cancels the dialog the tap showed; idling the main looper next lets the cancel
            // callbacks run before the receiver check.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(supplicant));
        } finally {
            picker.finish();
        }
    }

    @Test
    public void tappingASecuredBoxAccessPointKeepsItsSavedNetwork() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps the SSID and key as quoted strings, so the saved entry is
        // written with its quotes.
        saved.SSID = "\"BelneNex_Hall\"";
        saved.preSharedKey = "\"hall-secret\"";
        wifi.addNetwork(saved);
        FindDeviceActivity picker = pickerListing("BelneNex_Hall", "02:00:00:00:00:07", "[WPA2-PSK-CCMP][ESS]");
        try {
            picker.getListView().performItemClick(null, 0, 0);

            // Tapping must neither add a second configuration nor replace the saved one: still one
            // entry, with the same quoted SSID.
            assertEquals(1, wifi.getConfiguredNetworks().size());
            assertEquals("\"BelneNex_Hall\"", wifi.getConfiguredNetworks().get(0).SSID);
        } finally {
            picker.finish();
        }
    }

    /** Opens the picker with one box AP in the Wi-Fi scan and no box announcing, once the AP is listed. */
    private static FindDeviceActivity pickerListing(String ssid, String bssid, String capabilities) {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = ssid;
        accessPoint.BSSID = bssid;
        accessPoint.capabilities = capabilities;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(accessPoint)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("discovery_address", "127.0.0.1").commit();
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindDeviceActivity.class)
                        .setAction("com.zalletia.IP_VIEW")).setup().get();
        ListAdapter list = picker.getListView().getAdapter();
        // With no BoxAnnouncer running, the single row is the access point; waits up to 10 seconds
        // for it before returning the picker.
        TestHost.waitFor("the AP listed", 10000, () -> list.getCount() == 1);
        return picker;
    }
}
