/*
 * Bound Android service that repeatedly searches the local network for devices and exposes them
 * through DeviceBinder. onCreate starts a ScanRunnable thread that, once a second while searching
 * is set, runs scanDevices under the lock. Each round sends a UDP broadcast probe whose replies
 * become Devices, then adds matching Wi-Fi access points from a scan. Results live in the shared
 * copy-on-write lists, the search listener is notified through the main-thread handler, and
 * searching stays on until at least one device is known.
 */
package com.zalletia.belnenex.service;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zalletia.belnenex.model.Device;
import com.zalletia.belnenex.model.DeviceActionListener;
import com.zalletia.belnenex.model.DeviceSearchResultListener;
import com.belnenex.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.DebugLog;

public class DevicesService extends Service {
    final Lock lock;
    /**
     * Set by startScanning and clearResults and cleared by scanDevices once devices is non-empty;
     * the scan thread only scans while it is true.
     */
    volatile boolean searching;
    /**
     * Set once in onUnbind; ends both the scan loop and the receive loop of a running scanDevices.
     */
    volatile boolean stopped;
    private IBinder binder;
    private WifiManager wifiManager;
    private Thread scanThread;
    DeviceActionListener actionListener;
    DeviceSearchResultListener searchListener;
    /**
     * IPs that already produced a Device from a probe reply, so repeated replies from one host
     * only refresh its score.
     */
    List<String> foundAddresses;
    List<Device> devices;
    ContextApp app;
    private Handler handler;

    public DevicesService() {
        this.lock = new ReentrantLock();
        this.foundAddresses = new CopyOnWriteArrayList<>();
        this.devices = new CopyOnWriteArrayList<>();
        this.handler = new Handler();
    }

    /**
     * Sends a text block: the line auth, then the external storage path, code and key separated by
     * spaces, ended by a blank line. Without a socket it sends nothing, and write errors are
     * logged and rethrown to the caller.
     */
    void sendAuth(int code, String key) throws IOException {
        Socket socket = this.app.getSocket();
        if (socket == null) {
            return;
        }
        try {
            StringBuilder authBuilder = new StringBuilder();
            authBuilder.append("auth").append("\r\n");
            authBuilder.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(" ").append(code).append(" ").append(key);
            authBuilder.append("\r\n\r\n");
            OutputStream os = socket.getOutputStream();
            byte[] buffer = authBuilder.toString().getBytes();
            os.write(buffer);
            this.app.getSocket().getOutputStream().flush();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void sendProbe(DatagramSocket socket, InetAddress broadcast) throws IOException {
        byte[] payload = "FindECloudBox".getBytes();
        // Builds a fixed 50-byte packet: five big-endian ints fill the first 20 bytes, and only
        // the one at offset 12 is non-zero, holding the payload length. The payload bytes follow,
        // and the rest of the packet is zero padding.
        byte[] packet = new byte[50];
        DevicesService.writeInt(packet, 0, 0);
        DevicesService.writeInt(packet, 4, 0);
        DevicesService.writeInt(packet, 8, 0);
        DevicesService.writeInt(packet, 12, payload.length);
        DevicesService.writeInt(packet, 16, 0);
        System.arraycopy(payload, 0, packet, 20, payload.length);
        DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, broadcast, 48689);
        socket.send(datagramPacket);
    }

    /**
     * Writes value as four bytes, most significant first, at offset through offset+3; for example,
     * 300 gives 0, 0, 1, 44. The caller must leave four bytes of room.
     */
    private static void writeInt(byte[] buf, int offset, int value) {
        int k = offset + 1;
        buf[offset] = (byte) (value >> 24 & 0xFF);
        offset = k + 1;
        buf[k] = (byte) (value >> 16 & 0xFF);
        k = offset + 1;
        buf[offset] = (byte) (value >> 8 & 0xFF);
        offset = k + 1;
        buf[k] = (byte) (value & 0xFF);
    }

    /**
     * Announces the client with a sayHello line and the device model name, or a fixed fallback
     * when the model is null. It uses the same blank-line-terminated framing as sendAuth.
     */
    final void sayHello() throws IOException {
        Socket s = this.app.getSocket();
        try {
            if (s == null) {
                return;
            }
            StringBuilder callbuilder = new StringBuilder();
            callbuilder.append("sayHello").append("\r\n");
            callbuilder.append(android.os.Build.MODEL != null ? android.os.Build.MODEL : "BelneNexClient");
            callbuilder.append("\r\n\r\n");
            byte[] buffer = callbuilder.toString().getBytes();

            OutputStream os = s.getOutputStream();
            os.write(buffer);
            this.app.getSocket().getOutputStream().flush();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    void startScanning() {
        searching = true;
        scanThread = new Thread(new DevicesService.ScanRunnable(this));
        scanThread.start();
    }

    public void scanDevices() {
        int port = 48689;
        boolean ready = false;
        DatagramSocket socket = null;
        // Binds the first free UDP port counting up from 48689; a SocketException on one port
        // moves on to the next.
        do {
            try {
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
                ready = true;
            } catch (SocketException e) {
                port++;
            }
        } while (!ready);
        boolean sockSend = true;
        try {
            InetAddress broadcast = InetAddress.getByName(app.getDiscoveryAddress());
            sendProbe(socket, broadcast);
            socket.setBroadcast(true);
            // The 1 s timeout is what ends the receive loop when replies stop: the resulting
            // SocketTimeoutException falls into the empty catch below.
            socket.setSoTimeout(1000);
        } catch (java.lang.Exception e) {
            sockSend = false;
            Log.i("johndoe", "finddevices send data failed");


        }
        try {
            if (sockSend) {
                while (!stopped) {
                    byte[] data = new byte[1024];
                    DatagramPacket receive = new DatagramPacket(data, data.length);

                    socket.receive(receive);
                    String txt = new String(receive.getData(), 0, receive.getLength());
                    DebugLog.debug("receive " + txt + receive.getAddress());
                    if (txt.startsWith("ECloudBox516")) {
                        String ip = receive.getAddress().getHostAddress();
                        if (!foundAddresses.contains(ip)) {
                            // A reply is split on colons. Field 1 is the name, 2 the port, 3 the
                            // speaker port, and when there are at least six fields, 5 is the sf
                            // value. For example, ECloudBox516:Box:8080:9000:x:sn=1 yields name
                            // Box, port 8080, speaker port 9000 and sf sn=1. Replies with fewer
                            // than four fields add nothing.
                            String[] split = txt.split(":");
                            if (split.length > 3) {
                                Device d = new Device(split[1], ip, split[2], split[3], split.length > 5 ? split[5] : "sn=0x0000");
                                devices.add(d);
                                foundAddresses.add(ip);
                            }
                        }
                        // Every reply from a known ip, new or not, puts that device's score back
                        // to 10.
                        for (Device device : devices)
                            if (ip.equalsIgnoreCase(device.ip)) {
                                device.resetScore();
                            }
                    }
                }
            }
        } catch (Exception e) {
        }


        try {
            socket.disconnect();
            socket.close();
        } catch (java.lang.Exception e) {

        }


        // Access points and nameless entries from earlier rounds are dropped before the Wi-Fi
        // results are added again. Removing inside the loop works because the copy-on-write
        // iterator walks a snapshot.
        for (Device d : devices) {
            if ((d.isAp) || (d.name.length() < 1)) {
                devices.remove(d);
            }
        }

        wifiManager.startScan();
        List<ScanResult> rs = wifiManager.getScanResults();
        WifiInfo wi = wifiManager.getConnectionInfo();
        if (rs != null) {
            for (ScanResult r : rs) {

                // The access point the phone is currently joined to is never listed.
                if ((wi != null)
                        && wi.getBSSID() != null && wi.getBSSID().equals(r.BSSID)) {
                    continue;
                }

                boolean isExist = false;
                //去掉已经添加的特别名字
                for (Device d : devices) {
                    isExist = false;
                    if (d.name != null && d.name.equalsIgnoreCase(r.SSID)) {
                        isExist = true;
                        break;
                    }
                }

                // Adds only SSIDs with the NBCAST- prefix that are not already named in devices
                // and whose frequency lies outside 5150 to 5825 MHz. A network at 2437 MHz
                // qualifies; one at 5180 MHz does not.
                if (r.SSID.startsWith("NBCAST-")&&
                        !isExist && (r.frequency < 5150 || r.frequency > 5825)) {
                    devices.add(new Device(r));
                }
            }
        }

        if (searchListener != null) {
            // The listener runs on the handler's thread rather than on the scan thread.
            handler.post(new DevicesService.ResultNotifyRunnable(this));
        }

        // With no devices, searching stays true, and the scan thread repeats the whole round after
        // its 1 s sleep.
        if (devices.size() > 0) {
            searching = false;
        }


    }

    public List<Device> getDevices() {
        return this.devices;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.wifiManager = (WifiManager) this.getSystemService("wifi");
        this.app = (ContextApp) this.getApplication();
        // Scanning begins as soon as the service is created, before any client has set a search
        // listener.
        this.startScanning();
        this.binder = new DevicesService.DeviceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("janedoe", "stop the serachdevice service");
        // The interrupt wakes the scan thread from its sleep, and the stopped flag then makes it
        // exit. Returning false means onRebind is not requested.
        if (!this.stopped) {
            this.stopped = true;
            this.scanThread.interrupt();
        }

        this.stopSelf();
        return false;
    }

    static class ScanRunnable implements Runnable {
        final DevicesService service;

        ScanRunnable(DevicesService dService) {
            this.service = dService;
        }

        @Override
        public void run() {
            while (!service.stopped) {
                if (service.searching) {
                    synchronized (service.lock) {
                        service.scanDevices();
                    }
                }

                try {
                    Thread.sleep(1000L);
                } catch (java.lang.InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    static class ResultNotifyRunnable implements Runnable {
        final DevicesService service;

        ResultNotifyRunnable(DevicesService dService) {
            this.service = dService;
        }

        @Override
        public void run() {
            service.searchListener.onSearchResult(service.devices);
        }
    }

    public static class DeviceBinder extends Binder {
        final DevicesService service;

        public DeviceBinder(DevicesService dService) {
            this.service = dService;
        }

        /**
         * Empties both lists and turns searching back on, so the scan thread's next pass performs
         * a fresh round.
         */
        public void clearResults() {
            service.devices.clear();
            service.foundAddresses.clear();
            service.searching = true;
        }

        public void connect(Device device, DeviceActionListener l) {
            // The listener is stored before the task starts because the task reads it in
            // onPreExecute and again on completion.
            service.actionListener = l;
            new DeviceConnectTask(service).execute(new Device[]{device});
        }

        public DevicesService getService() {
            return this.service;
        }

        public void setOnResultListener(DeviceSearchResultListener l) {
            service.searchListener = l;
        }
    }
}
