/*
 * Checks the access-point list and its password flow: two scan results are placed in Robolectric's
 * WifiManager, the app is given a control socket to a BoxControl on loopback, and the activity
 * must list both networks with the stronger secured one first, ask for its password in a dialog
 * titled with its SSID, and send a ControlWifi message carrying that password and SSID to the box.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectWifiActivityTest {

    /**
     * Sets the public fields of ScanResult directly; level is signal strength, so -40 is stronger
     * than -75.
     */
    private static ScanResult accessPoint(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    @Test
    public void strongestSecuredAccessPointAsksPasswordAndSendsControlWifiToTheBox() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The weaker network comes first in the input, so HomeNet at position 0 shows the list is
        // sorted by level and not kept in scan order.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                accessPoint("CafeOpen", "02:00:00:00:00:02", "[ESS]", -75),
                accessPoint("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40))));
        try (BoxControl box = new BoxControl()) {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), box.port());
            // The test opens the socket itself and hands it to the app, so the box sees exactly
            // this connection.
            app.setConnection(socket, "127.0.0.1", "Box", box.port());

            AutoConnectWifiActivity activity = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.lv_accesspointslist);
            assertEquals(2, list.getAdapter().getCount());
            View strongest = list.getAdapter().getView(0, null, list);
            assertEquals("HomeNet", ((TextView) strongest.findViewById(R.id.name)).getText().toString());
            strongest.performClick();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("HomeNet", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText("secret123");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // next() returns the first message the box got, command first and then its fields in
            // order.
            assertEquals(Arrays.asList("ControlWifi", "00:00:00:00:00:00", "secret123", "HomeNet", "0", "0"),
                    box.next());
            socket.close();
        }
    }
}
