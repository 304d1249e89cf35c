/*
 * Robolectric tests of WifiHelper.connectWithCallback against the shadow WifiManager. Each test
 * sets a single scan result, calls connectWithCallback and drives the main looper, then inspects
 * the configured networks and the events the callback recorded. Success needs a network-state
 * broadcast carrying a connected Wi-Fi NetworkInfo. A missing access point fails without a
 * configuration being added, and an open network with no broadcast fails only once its timeout
 * passes. @Config registers the ReassociatingWifi shadow for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joining a scanned access point as AutoConnectWifiActivity asks for it (WifiHelper.connectWithCallback):
 * Wi-Fi on, scan, configuration added, enabled and saved, then success on the connection broadcast or
 * failure when none comes in time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiHelperTest.ReassociatingWifi.class)
public class WifiHelperTest {

    /** Robolectric's Wi-Fi has no reassociate(); here it joins like reconnect() does. */
    @Implements(WifiManager.class)
    public static class ReassociatingWifi extends ShadowWifiManager {
        @Implementation
        protected boolean reassociate() {
            return reconnect();
        }
    }

    private Context context;
    private WifiManager wifi;
    /**
     * Callback events are kept in order. onStart asserts it runs only once, so a second start
     * fails the test from inside the callback.
     */
    private final List<String> events = new ArrayList<>();
    private final OperationCallback callback = new OperationCallback() {
        public void onStart() {
            assertFalse("started again", events.contains("start"));
            events.add("start");
        }

        public void onSuccess() {
            events.add("success");
        }

        public void onFailure() {
            events.add("failure");
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private void scanFinds(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The BSSID and signal level are fixed; the capabilities text is what varies,
        // [WPA2-PSK-CCMP][ESS] for the WPA PSK case and plain [ESS] for the open one.
        result.BSSID = "02:00:00:00:00:01";
        result.capabilities = capabilities;
        result.level = -50;
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(result)));
    }

    private WifiConfiguration onlyConfiguration() {
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        // Exactly one saved network is required, so a second added configuration also fails here.
        assertEquals(1, configs.size());
        return configs.get(0);
    }

    @Test
    public void securedAccessPointIsSavedEnabledAndReportsSuccessOnConnection() {
        scanFinds("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        new WifiHelper(context).connectWithCallback(context, "HomeNet", "secret123", callback, 20000);
        // Robolectric's paused main looper runs posted work only when idled, so the helper's
        // queued steps run here.
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration config = onlyConfiguration();
        // WifiConfiguration keeps SSIDs and passphrases in double quotes: HomeNet is stored as
        // "HomeNet", and secret123 as "secret123".
        assertEquals("\"HomeNet\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"secret123\"", config.preSharedKey);
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        // The pair holds the network id passed to enableNetwork and its disableOthers flag; true
        // means the other networks were disabled.
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // Until the broadcast arrives only start is recorded, so saving and enabling alone do not
        // count as success.
        assertEquals(List.of("start"), events);

        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // sendBroadcast only queues the intent; idling delivers it to the receiver the helper
        // registered, which then reports success.
        context.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("start", "success"), events);
    }

    @Test
    public void accessPointMissingFromTheScanFails() {
        scanFinds("OtherNet", "[ESS]");
        new WifiHelper(context).connectWithCallback(context, "HomeNet", "secret123", callback, 20000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("start", "failure"), events);
        // When the SSID is not among the scan results, the helper must give up before adding any
        // configuration.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void openAccessPointWithoutConnectionFailsAfterTimeout() {
        scanFinds("CafeOpen", "[ESS]");
        // A null password selects an open network: KeyMgmt.NONE and no pre-shared key.
        new WifiHelper(context).connectWithCallback(context, "CafeOpen", null, callback, 5000);
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration config = onlyConfiguration();
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertNull(config.preSharedKey);

        // With a 5000 ms timeout, 4900 ms of looper time must leave only start, and another 200 ms
        // (5100 ms in all) must bring failure. idleFor advances the looper's clock without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(List.of("start"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("start", "failure"), events);
    }
}
