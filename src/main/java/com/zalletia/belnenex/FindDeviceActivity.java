/*
 * Lets the user pick a receiver on the network, either found by a UDP broadcast probe or listed as
 * a nearby Wi-Fi access point whose SSID matches configured prefixes. A background thread started
 * in onCreate calls scanNetwork about once a second while the volatile scanning flag is set. Each
 * pass fills scannedDevices and posts message 0, and the main-thread handler then copies those
 * entries into deviceList, which the list adapter shows. Picking an entry does one of three
 * things: it joins an open access point and probes for the first responder, it opens a TCP control
 * socket kept by the application object, or it returns the device's address and ports through
 * setResult. When launched with a VIEW or SEND intent, a bound web server supplies the port for
 * the auth command, and the shared file or link is then forwarded over the control socket.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.push.MimeTypes;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.DebugLog;
import unnamed.UpdateChecker;

@SuppressLint("HandlerLeak") public class FindDeviceActivity extends ListActivity
{
    /**
     * Closed by closeDiscoverySocket when it is non-null at destroy time; findFirstDevice and
     * scanNetwork each work with a local socket of the same name.
     */
    private DatagramSocket datagramSocket;
    private WifiManager wifiManager;
    /**
     * Set by onResume and whenever findFirstDevice gives up, cleared by onPause, list clicks and
     * closeDiscoverySocket. The scan thread runs scanNetwork only while it is true. It is volatile
     * because the main thread writes it and the scan thread reads it.
     */
    volatile boolean scanning;
    /**
     * Set in finish and never cleared; it ends the scan thread loop and the receive loops of both
     * discovery methods.
     */
    volatile boolean finishing;
    private ImageButton refreshButton;
    private ImageButton backButton;

    private TextView statusView;
    /**
     * Application object that holds the shared control socket, the HTTP port, the serial number,
     * the current file and the address the probes are sent to.
     */
    ContextApp appContext;
    /**
     * Read from the launching intent. When true, the handler does not auto-open a single device,
     * and a click opens the control socket here instead of returning a result.
     */
    boolean isReconnect;
    private boolean isResumeControl;
    private LinearLayout deviceBackLayout;
    /**
     * Static, so every instance shares it; onCreate resets it to false. While it is true, the
     * handler never auto-opens the only listed device.
     */
    public static boolean skipAutoConnect;
    private Thread connectThread;
    private boolean isViewIntent;
    private boolean isSendIntent;

    /**
     * Colon-separated list read from the bundled update xml. Each access point whose SSID contains
     * any one part becomes a list entry.
     */
    private String devicePrefix;
    /**
     * Assigned by readIntent only when the launching intent has an action; handleSharedContent
     * reads the type, extras and data from it.
     */
    private Intent intent;
    /**
     * Filled once the web server service connects; connectToDevice asks it for the port it sends
     * in the auth command.
     */
    IHttpServer httpServer;

    private String belneNexUrl;
    private ProgressBar progressBar;
    /**
     * IP addresses already turned into entries, so repeated replies from one host add nothing new.
     * Copy-on-write lists are used because the scan thread writes them while the main thread
     * iterates them.
     */
    private List<String> foundHosts = new CopyOnWriteArrayList<String>();
    /**
     * Working list built on the background threads. deviceList is the copy the adapter shows, and
     * it is refreshed only on the main thread through message 0.
     */
    List<DeviceItem> scannedDevices = new CopyOnWriteArrayList<DeviceItem>();
    List<DeviceItem> deviceList = new CopyOnWriteArrayList<DeviceItem>();
    DeviceListAdapter deviceAdapter;
    /**
     * Used only as a plain monitor with synchronized. It keeps scanNetwork and findFirstDevice
     * from running at the same time, since both try to bind the same UDP port.
     */
    final Lock scanLock = new ReentrantLock();
    
    /**
     * Once the web server is bound, its stub is stored and the last saved device is reconnected,
     * so a VIEW or SEND launch can forward its content to that device.
     */
    private ServiceConnection webServerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            httpServer = IHttpServer.Stub.asInterface(service);
            reconnectSavedDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Writes a request of two CRLF-terminated lines and a blank line, then does a single read of
     * at most 50 bytes. If the reply contains "version:", the rest of the reply is parsed as an
     * int; for example, a reply of "version:3" gives 3. It returns -1 when the socket is null, on
     * an IOException, or when the marker is absent.
     */
    private int readVersion(Socket socket) {
        int length;
        int version = -1;
        if (socket != null) {

            try {
                socket.getOutputStream()
                .write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
                
                socket.getOutputStream().flush();
                byte[] buffer = new byte[50];
                length = socket.getInputStream().read(buffer);
                String reply = new String(buffer, 0, length);
                if (reply.indexOf("version:") != -1) {
                    version = Integer.valueOf(reply.replace("version:", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Runs on the main thread. The message codes are 0 to redraw the list, 3 to return a device
     * found by findFirstDevice, 4 to show the unavailable-path toast, and 5 to bind the web
     * server.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The displayed list is rebuilt here on the main thread, so the adapter's data
                    // only changes together with notifyDataSetChanged.
                    deviceList.clear();
                    for (DeviceItem item : scannedDevices)
                    {
                        deviceList.add(item);
                    }
                    deviceAdapter.notifyDataSetChanged();
                    String action = getIntent().getAction();
                    // a single found device is opened right away, unless started for an IP view or a reconnect
                    if (!(action != null && "com.zalletia.IP_VIEW".equals(action))
                            && deviceList.size() == 1 && !skipAutoConnect && !isReconnect) {
                        // Views and id are passed as null and 0, because onListItemClick reads
                        // only the position.
                        onListItemClick(null, null, 0, 0);
                    }
                    break;
                case 3:
                    // Builds the same four extras as the normal click path, so the caller handles
                    // a device found after joining an access point exactly like a picked one.
                    DeviceItem deviceInfo = (DeviceItem) msg.obj;
                    final Intent intent = new Intent(FindDeviceActivity.this,
                            MainActivity.class);
                    intent.putExtra("deviceIp", deviceInfo.address);
                    intent.putExtra("devicePort", deviceInfo.port);
                    intent.putExtra("deviceName", deviceInfo.name);
                    intent.putExtra("speakerPort", deviceInfo.speakerPort);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case 4:
                    Toast.makeText(FindDeviceActivity.this, getResources().getString(R.string.file_path_not_available), Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    bindWebServer();
                    break;
            }
        }
    };

    @SuppressLint("InlinedApi") private String getFilePathFromUri(Uri dataPath, String fileType) {
        String filePath="";
        Cursor cursor=null;
        try{
            if(fileType.startsWith("image")) {
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor= getContentResolver().query(dataPath, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                DebugLog.d("column_index=="+column_index);
                cursor.moveToFirst();
                filePath=cursor.getString(column_index);
            } else if(fileType.startsWith("audio")) {
                String[] proj = { MediaStore.Audio.Media.DATA };
                cursor= getContentResolver().query(dataPath, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                cursor.moveToFirst();
                filePath=cursor.getString(column_index);
            } else if(fileType.startsWith("text") || fileType.startsWith("application")) {
                filePath=dataPath.getPath();
            } else if(fileType.startsWith("video")) {
                String[] proj = { MediaStore.Video.Media.DATA };
                cursor= getContentResolver().query(dataPath, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                cursor.moveToFirst();
                filePath=cursor.getString(column_index);
            }
            // Closes the cursor on the success path; the catch block closes it on failure.
            if(cursor!=null) {
                cursor.close();
                cursor=null;
            }
        }catch(Exception e) {
            filePath="";
            e.printStackTrace();
            if(cursor!=null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * The command is an "auth" line, then the external storage root, the port and the password
     * separated by single spaces, then a blank line. For a port of 8080 the second line reads
     * "<root> 8080 <password>". Nothing is read back, and an IOException is only printed.
     */
    private void sendAuth(int controlPort, String password) {
        Socket socket = appContext.getSocket();
        if (socket != null) {
            try {
            	String authCommand ="auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " "
                        + controlPort + " "
                        + password + "\r\n\r\n";
                socket.getOutputStream().write(authCommand.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the five keys that reconnectSavedDevice reads back; device_config marks that a saved
     * device exists. Each put is applied separately on the same editor. It is called from
     * background threads after a socket opens.
     */
    @SuppressLint("NewApi") private void saveDeviceConfig(DeviceItem deviceInfo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("device_config", true).apply();
        editor.putString("device_name", deviceInfo.name).apply();
        editor.putString("device_ip", deviceInfo.address).apply();
        editor.putInt("device_port", deviceInfo.port).apply();
        editor.putInt("device_speaker_port", deviceInfo.speakerPort).apply();
    }

    /**
     * Sends an "Openfile" line, then "Open", the absolute path passed through
     * URLHelper.encodePath, and the MIME type guessed from the path, separated by spaces and
     * followed by a blank line.
     */
    private void sendOpenFile(File f) {
        Socket socket = appContext.getSocket();
        if (socket != null) {
            try {
                String path = f.getAbsolutePath();

                String s = "Openfile\r\nOpen "
                           + URLHelper.encodePath(path)
                           + " " + MimeTypes.getMimeType(path) + "\r\n\r\n";
                socket.getOutputStream().write(s.getBytes());
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    // probe packet: five big-endian ints (the fourth is the payload length), then the payload
    private void sendDiscoveryPacket(DatagramSocket socket, InetAddress address) throws IOException {
        byte[] payload = "FindECloudBox".getBytes();
        // Fixed 50-byte datagram. The 20 bytes of header are followed by the 13-byte payload in
        // bytes 20 to 32, and bytes 33 to 49 stay zero. It goes to port 48689, the port both
        // listeners bind.
        byte[] packet = new byte[50];
        writeIntBigEndian(packet, 0, 0);
        writeIntBigEndian(packet, 4, 0);
        writeIntBigEndian(packet, 8, 0);
        writeIntBigEndian(packet, 12, payload.length);
        writeIntBigEndian(packet, 16, 0);
        System.arraycopy(payload, 0, packet, 20, payload.length);
        DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length,
                address, 48689);
        socket.send(datagramPacket);
    }

    /**
     * Writes the most significant byte first: for value 13, bytes offset..offset+3 become 00 00 00
     * 0D. The increments only change the local copy of offset.
     */
    private static void writeIntBigEndian(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) ((value >> 24) & 255);
        buf[offset++] = (byte) ((value >> 16) & 255);
        buf[offset++] = (byte) ((value >> 8) & 255);
        buf[offset++] = (byte) (value & 255);
    }

    /**
     * Opens the TCP socket on a new thread, registers it with appContext, asks the web server for
     * its port and sends auth. The finally block saves the device and forwards the shared content
     * only if the socket opened. On a failed connect nothing is saved and the picker stays open.
     * handleSharedContent therefore runs on this background thread.
     */
    private void connectToDevice(final DeviceItem deviceItem) {
        try {
            connectThread = new Thread(new Runnable() {

                public void run() {
                    Socket socket = null;
                    try {
                        socket = new Socket(
                            InetAddress.getByName(deviceItem.address),
                            deviceItem.port);
                        appContext.setSocket(socket, deviceItem.address,deviceItem.port);
                        // A failure while getting the port, including a null httpServer before the
                        // service binds, is only logged, so saving and forwarding still happen.
                        try{
                        	int port=httpServer.getPort();
                        	DebugLog.d("httpPort sent to server--" +port	+" ,deviceinfo.port--"+ deviceItem.port);
                        	sendAuth(port, "onelong");
                        }catch(Exception e)
                        {
                        	DebugLog.error("FindDeviceActivity updateDevicePortAndShareFile catch err>>>");
                        	e.printStackTrace();
                        }

                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally{

                    	// socket is non-null only when the Socket constructor succeeded, so a
                    	// failed connect skips both steps.
                    	if (socket != null) {
                    		saveDeviceConfig(deviceItem);
                    		handleSharedContent();
                    	}
                    }

                }
            });
            connectThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isValidUrl(String str) { 
        boolean isurl=false;
        if(!TextUtils.isEmpty(str)){
        	if(str.contains("http://")||str.contains("https://")){
        	 str=str.substring(str.indexOf("http"));
        	}
                        	 try {
        					new URL(str);
        					isurl=true;
        				} catch (MalformedURLException e) {
        					DebugLog.d("is not valid url--------");
        				}
        }

        return isurl;
    } 

    /**
     * Sends "OpenLink" and the link trimmed to start at its first "http", followed by a blank
     * line. handleSharedContent calls it only after isValidUrl passes, so the trimmed text is the
     * part that was validated.
     */
    private void sendOpenLink(String link) {
        Socket socket = appContext.getSocket();
        if (socket != null) {
            try {
                String s = "OpenLink\r\n"
                           +link.substring(link.indexOf("http")) + "\r\n\r\n";
                socket.getOutputStream().write(s.getBytes());
                DebugLog.d("socket wrote>>>>>>>>>>>>>>");
            } catch (IOException e) {
            	DebugLog.d("share web encounter error>>>>>>>> see following");
                e.printStackTrace();
            }
        }
    }

    /**
     * Used after joining an open access point, to return the first device that answers. Binding is
     * retried every 500 ms; attempts is checked before it is incremented, so the seventh failed
     * bind gives up after about 3.5 s. Giving up sets scanning, which hands control back to the
     * periodic scan.
     */
    final void findFirstDevice() {
        DatagramSocket datagramSocket = null;
        foundHosts.clear();
        scannedDevices.clear();
        int attempts = 0;
        while (true) {
            boolean bound = false;
            try {
                datagramSocket = new DatagramSocket(48689);
                datagramSocket.setReuseAddress(true);
                bound = true;
            } catch (SocketException e) {
                try {
                    Thread.sleep(500);
                    if (attempts++ > 5) {
                        scanning = true;
                        return;
                    }
                } catch (Exception ee) {
                    // If the sleep is interrupted, the attempt is not counted and binding is
                    // retried at once.
                    continue;
                }
            }
            if (bound) break;
        }

        InetAddress address = null;
        try {
            address = InetAddress.getByName(appContext.getDiscoveryAddress());
            sendDiscoveryPacket(datagramSocket, address);
            datagramSocket.setBroadcast(true);
            // With the short 200 ms timeout, each quiet period triggers the timeout branch below,
            // which resends the probe.
            datagramSocket.setSoTimeout(200);
        } catch (Exception e) {
            Log.i("finddevices", "startConnectWifi send failed!");
            datagramSocket.close();
            scanning = true;
            return;
        }
        int count = 0;
        while (!finishing) {
            byte[] incomingData = new byte[1024];
            DatagramPacket incomingPacket = new DatagramPacket(incomingData,
                    incomingData.length);

            try {
                datagramSocket.receive(incomingPacket);
                String resp = new String(incomingPacket.getData(), 0,
                                         incomingPacket.getLength());

                // Reply fields are colon-separated. Field 1 is the name, and fields 2 and 3 go in
                // the constructor positions that reconnectSavedDevice uses for port and speaker
                // port. Field 5, when present, is passed last; otherwise a default value takes its
                // place. Field 4 is not used.
                if (resp.startsWith("ECloudBox516")) {
                    String ip = incomingPacket.getAddress()
                                .getHostAddress();
                    // The first host not already seen wins: message 3 hands it to the handler,
                    // which returns it as the result, and the socket is closed.
                    if (!foundHosts.contains(ip)) {
                        String[] fields = resp.split(":");
                        Message msg = new Message();
                        msg.what = 3;
                        DeviceItem deviceInfo = new DeviceItem(this, fields[1],
                                                               ip, fields[2], fields[3], (fields.length > 5 ? fields[5] : "sn=0x0000"));
                        msg.obj = deviceInfo;
                        handler.sendMessage(msg);
                        datagramSocket.disconnect();
                        datagramSocket.close();
                        return;
                    }
                }

            } catch (SocketTimeoutException e) {
                // count is checked before it is incremented. The first six timeouts each resend
                // the probe, and the seventh gives up, about 1.4 s with no new reply.
                if (count > 5) {
                    datagramSocket.disconnect();
                    datagramSocket.close();
                    scanning = true;
                    return;
                }
                try {
                    sendDiscoveryPacket(datagramSocket, address);
                } catch (Exception e1) {
                }

                count++;
            } catch (IOException e) {
            }
        }
        datagramSocket.close();
    }

    /**
     * Runs only for VIEW or SEND launches, through message 5 posted by onResume. startService
     * keeps the service running independently of this binding, and setPackage limits the intent to
     * this app.
     */
    final void bindWebServer() {
        if (isViewIntent || isSendIntent) {
        	DebugLog.d("findDeviceActivity going to bind servide");
            Intent serviceIntent = new Intent("com.zalletia.belnenex.intent.WEBSERVER");
            serviceIntent.setAction("com.zalletia.belnenex.intent.WEBSERVER");
            serviceIntent.setPackage(getPackageName());
            startService(serviceIntent);
            bindService(serviceIntent, webServerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Rebuilds the saved device and connects to it. The ports come from getInt with a default of 0
     * and become "0", which is never empty, so only a missing ip or name blocks the reconnect. The
     * device name is also passed in the last constructor argument.
     */
    private void reconnectSavedDevice() {
        SharedPreferences pref = PreferenceManager
                                 .getDefaultSharedPreferences(this);
        boolean hasSavedDevice = pref.getBoolean("device_config", false);
        if (hasSavedDevice) {
            String port = String.valueOf(pref.getInt("device_port", 0));
            String ip = pref.getString("device_ip", "");
            String speakerPort = String.valueOf(pref.getInt("device_speaker_port", 0));
            String deviceName = pref.getString("device_name", "");
            DebugLog.d("deviceName==="+deviceName+"  ,speakPort--"+speakerPort+" port--"+port+" ,ip==" +ip);
            if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(port)
                && !TextUtils.isEmpty(speakerPort)) {
                DeviceItem deviceInfo = new DeviceItem(this, deviceName, ip, port,
                        speakerPort, deviceName);
                DebugLog.d("info.ip="+deviceInfo.address+"  ,port--"+deviceInfo.port);
                connectToDevice(deviceInfo);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Yes opens the Wi-Fi settings
     * screen; Cancel ends the picker with RESULT_CANCELED. The progress bar is hidden because no
     * scan result will arrive.
     */
    private void showWifiDisabledDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips).
        setMessage(R.string.network_unavailable).setCancelable(false).
        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        ad.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ad.create().show();
        progressBar.setVisibility(View.GONE);
    }

    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    private void initViews() {
        refreshButton = (ImageButton) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing foundHosts lets hosts seen before be added again. Message 0 empties the
                // visible list until the next scan pass refills it.
                foundHosts.clear();
                scannedDevices.clear();
                handler.sendEmptyMessage(0);
            }
        });
        deviceBackLayout = (LinearLayout) findViewById(R.id.ll_deviceback);
        deviceBackLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        backButton = (ImageButton) findViewById(R.id.device_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter is backed directly by deviceList, which the handler rebuilds.
        deviceAdapter = new DeviceListAdapter(this, deviceList);
        setListAdapter(deviceAdapter);
    }

    /**
     * Both flags are reset on every call so each resume reflects the current intent. When the
     * action is null, the intent field keeps its earlier value.
     */
    private void readIntent() {
        isViewIntent = false;
        isSendIntent = false;
        DebugLog.d("getIntent---" + getIntent());
        if (getIntent().getAction() != null) {
            intent = getIntent();
            isViewIntent = intent.getAction()
                           .equals(Intent.ACTION_VIEW);
            isSendIntent = intent.getAction().equals(Intent.ACTION_SEND);
        }
    }

    /**
     * Runs on the connect thread once the control socket is open. A text/plain SEND holding a
     * valid URL is forwarded as a link. Otherwise the file path is resolved, checked and opened
     * remotely, and a matching control screen is started for media and images. Every path ends in
     * finish.
     */
    final void handleSharedContent() {
        File f = null;
        String fileType = intent.getType();
        if (isSendIntent) {
            DebugLog.d("before get parcelable extra-------------------"+intent.toString()+" , text--"+intent.getStringExtra(Intent.EXTRA_TEXT));
            if(fileType.equals("text/plain") && isValidUrl(intent.getStringExtra(Intent.EXTRA_TEXT))){ 
            	sendOpenLink(intent.getStringExtra(Intent.EXTRA_TEXT));
            	finish();
            	return;
            }
            final Uri mFileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mFileUri == null) {
                finish();
                return;
            }
            DebugLog.d("mFileUri---" + mFileUri.toString()+" , file type=="+fileType);
            String filePath="";
            // Paths under /storage or /mnt are used directly, and other URIs go through the media
            // store lookup. The VIEW branch below accepts only /storage directly.
            if(mFileUri.getPath().startsWith("/storage")||mFileUri.getPath().startsWith("/mnt")){
            	filePath=mFileUri.getPath();
            }else{
            filePath=getFilePathFromUri(mFileUri, fileType);
            }
            if(!TextUtils.isEmpty(filePath)){
                f=new File(filePath);  
                DebugLog.d("mFileUri---" + mFileUri.toString()+" ,filepath=="+filePath);
            }

        } else {
            String filePath="";
            if((intent.getData().getPath()).startsWith("/storage")){
            	filePath=intent.getData().getPath();
            }else{	
            Uri tempUri=intent.getData();
            filePath=getFilePathFromUri(tempUri, fileType);
            }
            DebugLog.d(" ,file path=="+filePath);
            if(!TextUtils.isEmpty(filePath)){
            f = new File(filePath);
            }
        }
        
        
        // A missing file, a file with no parent, or a file inside the app's own data directory is
        // rejected. The toast is requested through message 4 because this code runs off the main
        // thread.
        if (f == null || !f.exists()
            || f.getParent() == null || isInsideAppData(f)) {
        	 handler.sendEmptyMessage(4);
            finish();
            return;
        }

        Intent serviceIntent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
        serviceIntent.setAction("com.zalletia.eshareclientz.intent.CACHE_480X320");
        serviceIntent.setPackage(getPackageName());
        // The cache service is told the directory that holds the shared file.
        serviceIntent.putExtra("dir", f.getParent());
        startService(serviceIntent);
        // Images get no open command here; the current file is still recorded before ImageControl
        // starts.
        if (!fileType.contains("image")) {
            sendOpenFile(f);
        }
        appContext.setCurrentFile(f);
        if (fileType.contains("video") || fileType.contains("audio")) {
            Intent player = new Intent(this, RemotePlayer.class);
            // Both control screens receive needCloseSocket set to true.
            player.putExtra("needCloseSocket", true);
            startActivity(player);
        } else if (fileType.contains("image")) {
            DebugLog.d("going to open ImageControl.class");
            Intent imagecontrol = new Intent(this, ImageControl.class);
            imagecontrol.putExtra("needCloseSocket", true);
            startActivity(imagecontrol);
        }
        finish();
    }


    /**
     * Compares canonical paths, so symlinks and ".." resolve before the prefix test. Appending the
     * separator keeps a sibling directory from matching: with a data dir of /data/data/pkg,
     * /data/data/pkg2/f is not inside. If either path cannot be canonicalized, the file counts as
     * inside and is rejected.
     */
    private boolean isInsideAppData(File f) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Uses the system alert window type so the dialog can appear over other windows; the user can
     * cancel it.
     */
    public ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        return dialog;
    }


    /**
     * Polls once a second until finishing is set and runs scanNetwork under scanLock only while
     * scanning is true. Nothing else stops this thread.
     */
    void startScanThread() {
        new Thread(new Runnable() {
            public void run() {
                while (!finishing) {
                    if (scanning) {
                        synchronized (scanLock) {
                            scanNetwork();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * One pass of discovery. It binds a UDP socket, probes, and collects replies until a receive
     * fails. It then rebuilds the access point entries from the Wi-Fi scan results, ages every
     * entry, and posts message 0.
     */
    public void scanNetwork() {

        boolean bound=false;
        int port=48689;
        DatagramSocket datagramSocket=null;
        // If port 48689 is taken, the next port up is tried, repeating until a bind succeeds.
        do{
            try {
                datagramSocket = new DatagramSocket(port);
                datagramSocket.setReuseAddress(true);
                bound=true;
            } catch(SocketException e) {
                port++;

            }
        }while(bound!=true);
        boolean broadcastSuccess = false;

        try {
            InetAddress address = InetAddress.getByName(appContext.getDiscoveryAddress());
            sendDiscoveryPacket(datagramSocket, address);
            datagramSocket.setBroadcast(true);
            datagramSocket.setSoTimeout(500);
            broadcastSuccess = true;
        } catch (Exception e) {
            DebugLog.error("failed//////////");
        }

        if (broadcastSuccess) {
            try {

                while (!finishing) {
                    byte[] incomingData = new byte[1024];
                    DatagramPacket incomingPacket = new DatagramPacket(
                        incomingData, incomingData.length);
                    // Any receive exception, including the 500 ms timeout, ends collection. A pass
                    // therefore lasts until half a second goes by with no reply.
                    try {
                        datagramSocket.receive(incomingPacket);
                    } catch (Exception e) {
                        break;
                    }

                    String resp = new String(incomingPacket.getData(), 0,
                                        incomingPacket.getLength());

                    if (resp.startsWith("ECloudBox516")) {
                        String ip = incomingPacket.getAddress()
                                    .getHostAddress();

                        // A new host adds an entry. Every reply, new or repeated, then resets the
                        // retry count of each entry with that address.
                        if (!foundHosts.contains(ip)) {
                            String[] fields = resp.split(":");
                            scannedDevices.add(new DeviceItem(this,
                                                              fields[1], ip, fields[2], fields[3],
                                                              (fields.length > 5 ? fields[5] : "sn=0x0000")));

                            foundHosts.add(ip);

                        }
                        for (DeviceItem itm : scannedDevices) {
                            if (ip.equalsIgnoreCase(itm.address)) {
                                itm.resetRetry();
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        try {
            datagramSocket.disconnect();
            datagramSocket.close();
        } catch (Exception e) {
        }

        // Walks backwards so each removal does not shift entries still to be visited. Access point
        // entries are removed here and re-added from the current scan results.
        for (int i = scannedDevices.size()-1; i>=0; i--) {
            if (scannedDevices.get(i).fromScan) {
                scannedDevices.remove(i);
            }
        }
        // startScan only requests a new scan; getScanResults returns the latest results already
        // available, so a fresh scan shows up on a later pass.
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        WifiInfo connectedInfo = wifiManager.getConnectionInfo();

        if (results != null) {
            for (ScanResult result : results) {
                boolean connected = false;
                // The access point the phone is already connected to, matched by BSSID, is left
                // out.
                if (connectedInfo != null && connectedInfo.getBSSID() != null
                    && connectedInfo.getBSSID().equals(
                        result.BSSID)) {
                    connected = true;
                }
                if (connected) continue;
                // An SSID that contains two prefixes is added twice, once for each match.
                String[] prefixes = devicePrefix.split(":");
                for (String prefix : prefixes) {
                    if (result.SSID.contains(prefix)) {
                        scannedDevices.add(new DeviceItem(this, result));
                    }
                }
            }
        }

        // Iterating a copy-on-write list walks a snapshot, so entries can be removed inside the
        // loop. Each pass lowers every entry's retry count, and entries at 5 or below are dropped
        // together with their host address.
        for (DeviceItem item : scannedDevices) {

            item.decrementRetry();
            if (item.getRetry() <= 5) {
                foundHosts.remove(item.address);
                scannedDevices.remove(item);
            }
        }
        handler.sendEmptyMessage(0);
    }


    /**
     * Closes the datagramSocket field and stops further passes by clearing scanning.
     */
    public void closeDiscoverySocket() {
        datagramSocket.disconnect();
        datagramSocket.close();
        scanning = false;
    }

    @Override
    public void finish() {
        // Setting the flag before super.finish ends the background loops even while the activity
        // is still being torn down.
        finishing = true;
        DebugLog.d("FindDeviceActivity is finishing>>>>>>>");
        super.finish();

    }
    
    /**
     * Reads the update URL and device prefixes from the raw xml; if that fails, both stay null. It
     * then builds the views and starts the scan thread. Scanning itself starts only when onResume
     * sets the flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipAutoConnect = false;
        this.setContentView(R.layout.boxlist);
        this.setTitle(R.string.find_device);

        // read the belneNex url and the device name prefixes from the bundled update xml
        try{
            InputStream in = this.getResources().openRawResource(R.raw.update);
            ParseUpdateXmlService ps = ParseUpdateXmlService.parse(in);
            belneNexUrl = ps.getBelneNexURL();
            devicePrefix = ps.getDevicePrefix();
            in.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        progressBar=(ProgressBar) findViewById(R.id.progressBar);
        // appContext is assigned before startScanThread, because scanNetwork reads the discovery
        // address from it.
        this.appContext = (ContextApp) this.getApplication();
        this.isReconnect = this.getIntent().getBooleanExtra("isReconnect",
                           false);
        this.isResumeControl = this.getIntent().getBooleanExtra("isResancontrol",
                               false);

        wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        initViews();
        startScanThread();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.find_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        DebugLog.d("ondestory>>>>>>>>>>");
        // Unbinding is attempted only on the VIEW or SEND path, where bindWebServer bound it; any
        // exception from unbindService is caught.
        if (isViewIntent || isSendIntent) {
            try {
                if (webServerConnection != null) {
                	DebugLog.d("FindDeviceActivity going to unbind service>>>>>>");
                    this.unbindService(webServerConnection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

      if(datagramSocket!=null) { DebugLog.d("FindDeviceActivity close datagramsocket>>>>");
            this.closeDiscoverySocket();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Ends with an explicit RESULT_CANCELED so the caller can tell a back press apart from
            // a picked device.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
    	
        // Every click records the serial number and stops scanning. The entry then takes one of
        // three paths: access point, reconnect, or connect or return.
        DeviceItem deviceInfo = this.deviceList.get(position);
        this.appContext.setSerialNumber(deviceInfo.serialNumber);
        this.scanning = false;
        
        if (deviceInfo.fromScan) {
            ArrayList<String> params = new ArrayList<String>();
            params.add(deviceInfo.scanResult.BSSID);
            String ssid = deviceInfo.scanResult.SSID;
            boolean open = false;
            boolean wepNetwork = false;
            // Entries whose capabilities mention WEP or WPA return without connecting; only open
            // networks continue.
            if (deviceInfo.scanResult.capabilities.contains("WEP")) {
                open = false;
                wepNetwork = true;
            } else if (deviceInfo.scanResult.capabilities.contains("WPA")) {
                open = false;
            } else {
                open = true;
            }
            List<WifiConfiguration> configuredWifis = wifiManager.getConfiguredNetworks();
            // Removes any saved profile for the same open SSID, which the platform stores in
            // quotes, before the connection attempt.
            for (WifiConfiguration w : configuredWifis) {
                if (open && w.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                    int networkId = wifiManager.updateNetwork(w);
                    wifiManager.removeNetwork(networkId);
                     }
            }
            if (!open) {
                return;
            } else {
                // AutoConnectWifi receives the BSSID, an open-network marker and the SSID, in that
                // order.
                params.add("open-network");
                params.add(deviceInfo.scanResult.SSID);
                ProgressDialog progressDialog = createProgressDialog(getString(R.string.pleasewaitwifi));
                AutoConnectWifi connectWifi = new AutoConnectWifi(this, progressDialog);
                connectWifi.setInterceptor(new AutoConnectWifi.Interceptor() {
				@Override
                public boolean onConnected() {

                    // called on the main thread, where the probe may not be sent
                    new Thread(new Runnable() {
                        public void run() {
                            synchronized (scanLock) {
                                findFirstDevice();
                            }
                        }
                    }).start();

                    return false;
                }

			@Override
                public boolean shouldIntercept() {
                    return false;
                }
                        });
                connectWifi.connectToNetwork(params, open, wepNetwork);


                return;
            }
        }
        if (isReconnect) {
            // the socket is opened off the main thread; if it fails the picker stays open
            new Thread(new Runnable() {
                public void run() {
                    try {
                        DeviceItem info = deviceList.get(position);
                        Socket socket = new Socket(
                            InetAddress.getByName(info.address),
                            info.port);
                        appContext.setSocket(socket, info.address, info.port);
                        if (appContext.getHttpPort() != 0) {
                            sendAuth(appContext.getHttpPort(), "onelong");

                        }
                        saveDeviceConfig(info);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }
        
        // VIEW and SEND launches connect and forward their content. Any other launch returns the
        // device's address, ports and name to the caller.
        if (isViewIntent || isSendIntent) {
            connectToDevice(deviceList.get(position));
        } else {
            Intent intent = new Intent(FindDeviceActivity.this,
                                       MainActivity.class);
            DeviceItem tempDeviceInfo = deviceList.get(position);
            intent.putExtra("deviceIp", tempDeviceInfo.address);
            intent.putExtra("devicePort", tempDeviceInfo.port);
            intent.putExtra("deviceName", tempDeviceInfo.name);
            intent.putExtra("speakerPort", tempDeviceInfo.speakerPort);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.upload:
                Intent uploadIntent = new Intent(FindDeviceActivity.this, UploadActivity.class);
                // The HTTP port known to the app is passed to the upload screen as a string.
                uploadIntent.putExtra("port", String.valueOf(appContext.getHttpPort()));
                startActivity(uploadIntent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Empties both lists and the display and stops scanning, so no passes run while paused.
        // The scan thread itself keeps sleeping and checking.
        foundHosts.clear();
        scannedDevices.clear();
        handler.sendEmptyMessage(0);
          scanning=false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @SuppressLint("NewApi") @Override
    protected void onResume() {
        super.onResume();
        // Restarts scanning. On API levels above ECLAIR_MR1, where killBackgroundProcesses exists,
        // it also asks the system to kill the background processes of one fixed package.
        scanning = true;	

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(
                                                   ACTIVITY_SERVICE);
            mActivityManager.killBackgroundProcesses("com.zalletia.EcloudBrowser");
        }
        this.wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        readIntent();
        // The Wi-Fi status is shown only for a plain picker launch, naming the current SSID when
        // the phone is connected.
        if ((!isViewIntent) && (!isSendIntent)) {
            WifiInfo connectedInfo = wifiManager.getConnectionInfo();
            if (connectedInfo != null && connectedInfo.getBSSID() != null) {
                SVProgress.show(this, getResources().getString(R.string.wificonnected)+connectedInfo.getSSID());
            } else {
                SVProgress.show(this, getResources().getString(R.string.status));
            }
        }
        if (!isWifiEnabled()) {
            showWifiDisabledDialog();
        } else {
            // Binding is posted 300 ms later through message 5; bindWebServer binds only for VIEW
            // or SEND launches. The update check runs only when the xml supplied a URL.
            handler.sendEmptyMessageDelayed(5, 300);
            if (!TextUtils.isEmpty(belneNexUrl)) {
                UpdateChecker updateUtil = new UpdateChecker(this, belneNexUrl);
                updateUtil.startUpdateCheck();
            }

        }
    }
}
