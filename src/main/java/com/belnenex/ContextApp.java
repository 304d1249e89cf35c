package com.belnenex;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalletia.belnenex.model.Device;
import com.zalletia.belnenex.service.HeartBeatServer;

import java.io.File;
import java.net.Socket;

import unnamed.BelneNexApplication;
import unnamed.CrashHandler;

/**
 * The application: keeps the control socket to the connected box, that box's details, the phone's
 * HTTP server port, the file being shown on the box and the box's features.
 */
public class ContextApp extends BelneNexApplication {
    private Socket socket;
    private Device connectedDevice;
    private int httpPort;
    private File currentFile;
    private String features;
    private String serialNumber;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this,
                getApplicationInfo().loadLabel(getPackageManager()).toString(), getPackageName());
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setSocket(Socket socket, String ip, int port) {
        setConnection(socket, ip, ip, port);
    }

    /** Keeps the socket and the box it reaches, and starts the keep-alive for it. */
    public void setConnection(Socket socket, String ip, String name, int port) {
        this.socket = socket;
        setDeviceInfo(ip, name, port);
        startService(new Intent(this, HeartBeatServer.class));
    }

    /** Where the discovery probe goes: the "discovery_address" setting, else the broadcast address. */
    public String getDiscoveryAddress() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("discovery_address", "255.255.255.255");
    }

    /** A null ip forgets the box. */
    public void setDeviceInfo(String ip, String name, int port) {
        if (ip == null) {
            connectedDevice = null;
            return;
        }
        Device device = new Device();
        device.ip = ip;
        device.name = name;
        device.port = port;
        if (connectedDevice != null)
            device.speakerPort = connectedDevice.speakerPort;
        connectedDevice = device;
    }

    public Device getConnectedDevice() {
        return connectedDevice;
    }

    public String getDeviceIp() {
        return connectedDevice == null ? null : connectedDevice.ip;
    }

    public String getDeviceName() {
        return connectedDevice == null ? "" : connectedDevice.name;
    }

    public int getDevicePort() {
        return connectedDevice == null ? 0 : connectedDevice.port;
    }

    public void setSpeakerPort(int speakerPort) {
        if (connectedDevice != null)
            connectedDevice.speakerPort = speakerPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File currentFile) {
        this.currentFile = currentFile;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }
}
