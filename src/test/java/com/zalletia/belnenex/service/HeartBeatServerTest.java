/*
 * Gives ContextApp a loopback connection to a BoxControl that answers getFeatures, then runs the
 * HeartBeatServer service that setConnection starts. The heartbeat must send "live" to the box.
 * The features reply, minus its "server_features:" prefix, must reach app.getFeatures.
 */
package com.zalletia.belnenex.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnenex.ContextApp;
import com.zalletia.belnenex.BoxControl;
import com.zalletia.belnenex.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServerTest {

    @Test
    public void connectionStartsHeartBeatAndFetchesTheBoxFeatures() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        try (BoxControl box = new BoxControl().answer("getFeatures", "server_features:remote,mouse");
             Socket socket = new Socket("127.0.0.1", box.port())) {
            app.setConnection(socket, "127.0.0.1", "Living room", box.port());
            // Robolectric records startService without running it, so the service is built from
            // the recorded intent and given a start command with flags 0 and start id 1.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());
            ServiceController<HeartBeatServer> heartBeat =
                    Robolectric.buildService(HeartBeatServer.class, started).create().startCommand(0, 1);
            try {
                assertEquals("live", box.await("HeartBeat").get(1));
                TestHost.waitFor("features", 5000, () -> "remote,mouse".equals(app.getFeatures()));
            } finally {
                heartBeat.destroy();
            }
        }
    }
}
