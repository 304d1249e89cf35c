/*
 * Runs DevicesService with a BoxControl on loopback and a BoxAnnouncer advertising it, binding to
 * it directly through onBind. The device it reports must carry the announced name, address and
 * ports. Connecting that device is expected to send sayHello and then auth to the box and to
 * report start then success to the listener. It must also leave the device name in ContextApp.
 */
package com.zalletia.belnenex.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.belnenex.ContextApp;
import com.zalletia.belnenex.BoxAnnouncer;
import com.zalletia.belnenex.BoxControl;
import com.zalletia.belnenex.TestHost;
import com.zalletia.belnenex.model.Device;
import com.zalletia.belnenex.model.DeviceActionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DevicesServiceTest {

    @Test
    public void reportsTheFoundBoxAndConnectsIt() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("discovery_address", "127.0.0.1").commit();
        // Copy-on-write lists because the listeners may add from other threads while waitFor reads
        // them on the test thread.
        List<Device> found = new CopyOnWriteArrayList<>();
        List<String> events = new CopyOnWriteArrayList<>();
        try (BoxControl box = new BoxControl();
             BoxAnnouncer announcer = new BoxAnnouncer("ECloudBox516:Living room:" + box.port() + ":25123")) {
            ServiceController<DevicesService> service = Robolectric.buildService(DevicesService.class).create();
            try {
                DevicesService.DeviceBinder binder =
                        (DevicesService.DeviceBinder) service.get().onBind(new Intent());
                binder.setOnResultListener(devices -> found.addAll(devices));
                TestHost.waitFor("box found", 10000, () -> !found.isEmpty());
                Device device = found.get(0);
                // Joined into one string so that a mismatch shows all four fields at once.
                assertEquals("Living room 127.0.0.1 " + box.port() + " 25123",
                        device.name + " " + device.ip + " " + device.port + " " + device.speakerPort);

                binder.connect(device, new DeviceActionListener() {
                    public void onConnectStart() {
                        events.add("start");
                    }

                    public void onConnectSuccess() {
                        events.add("success");
                    }

                    public void onConnectFailed() {
                        events.add("failed");
                    }
                });

                // The box is awaited for sayHello and then auth, the order in which the connect is
                // expected to send them.
                box.await("sayHello");
                assertEquals("auth", box.await("auth").get(0));
                // Two events are expected: start, then either success or failed.
                TestHost.waitFor("connect result", 10000, () -> events.size() == 2);
                assertEquals(Arrays.asList("start", "success"), events);
                assertEquals("Living room", app.getDeviceName());
            } finally {
                // Unbinds before destroying, as a bound service is torn down.
                service.unbind().destroy();
            }
        }
    }
}
