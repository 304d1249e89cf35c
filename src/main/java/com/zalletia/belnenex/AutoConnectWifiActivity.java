/*
 * Lets the user pick a nearby Wi-Fi network, tells a device already linked through the app's
 * control socket to join it, moves the phone onto the same network, and then finds the device on
 * that network by UDP broadcast. onCreate fills a list from WifiManager scan results. Tapping a
 * row leads through connectToAccessPoint or a password dialog into connectWifi, which sends a
 * ControlWifi message on a worker thread and, two seconds later, starts the phone's own join
 * through WifiHelper. On success searchDevicesAsync runs searchDevice in the background, which
 * hands the device's address and ports back to the caller as the activity result; on failure the
 * phone tries to rejoin the network it was on before. Per-SSID passwords are kept in the default
 * shared preferences keyed by SSID, while a separate "setting" file holds the backup SSID and the
 * hotspot name.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalletia.belnenex.service.HeartBeatServer;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.DebugLog;
import unnamed.LoadingDialog;
import unnamed.OperationCallback;
import unnamed.WifiHelper;

/**
 * Activity whose result, when discovery succeeds, is RESULT_OK with deviceIp, devicePort,
 * deviceName and speakerPort extras; a back press sets RESULT_CANCELED.
 */
public class AutoConnectWifiActivity extends Activity {

    private ListView accessPointList;
    private TextView statusView;
    private WifiManager wifiManager;
    private ImageButton backButton; //返回按钮
    private LinearLayout backLayout; // 返回部分
    /**
     * Text shown by refreshConnectionStatus when there is no usable connection and WifiHelper
     * reports Wi-Fi as disabled.
     */
    private String statusLabel;  //当前的状态标签
    private String wifiConnectedLabel;
    private String wifiDisconnectedLabel;
    private String wifiDisconnectedLabel2;
    private String wifiDisconnectedLabel3;
    /**
     * Appended after the SSID, and bssidSuffix after the BSSID, when refreshConnectionStatus
     * builds the connected status line.
     */
    private String ssidSuffix;
    private String bssidSuffix;

    private String pleaseWaitWifiMessage;
    private String pleaseWaitMessage;
    private String enableWifiMessage;
    private String connectToMessage;
    private String alreadyConfiguredMessage;

    String connectButtonText; // 连接按钮文字　
    String enterPasswordMessage; // 输入密码　
    String cancelButtonText;
    private String signalStrengthLabel; //信号强度
    private String connectingMessage;
    private String deleteButtonText;
    private ProgressDialog progressDialog;
    WifiConfiguration wifiConfig;
    private String password = "";
    private ScanResult selectedResult;
    List<ScanResult> scanResults;
    private ContextApp app;
    /**
     * Holds the row map being built in getAvailableAPs; a new map is made for every row, so each
     * list entry keeps its own map even though this field is reused.
     */
    private HashMap<String, Object> currentitem = new HashMap<String, Object>();
    /**
     * Backing list of the SimpleAdapter; every change must be followed by
     * adapter.notifyDataSetChanged() on the UI thread, as refreshAccessPoints and getAvailableAPs
     * do.
     */
    ArrayList<HashMap<String, ?>> accessPointItems = new ArrayList<HashMap<String, ?>>();

    private SimpleAdapter adapter;
    private boolean scanning;
    /**
     * Written on the UI thread in onDestroy and read by the discovery loop in searchDevice on a
     * background thread; volatile makes the write visible to that loop.
     */
    private volatile boolean stopped; // 是不是停止状态
    WifiHelper wifiHelper;
    private Context context;
    public boolean enabled = false;
    private boolean paused;
    private int retryCount;

    /**
     * Dialog opened and closed only through showProgress; a dismiss request assumes an earlier
     * show has set this field.
     */
    LoadingDialog loadingDialog;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted or
     * delayed through it runs on the UI thread, even when posted from a worker thread.
     */
    Handler handler = new Handler();

    /**
     * Drawable state applied to a row's lock icon when its capabilities contain WEP or WPA;
     * EMPTY_STATE_SET clears it for open networks.
     */
    static final int[] ENCRYPTED_STATE_SET = { R.attr.state_encrypted };
    static final int[] EMPTY_STATE_SET = {};

    /**
     * Name of the private preferences file that holds the backup SSID and the hotspot name;
     * passwords live in the default preferences instead.
     */
    private static final String PREFS_KEY = "setting";
    private final String DEFAULT_HOTSPOT_SSID = "CloudCast-AP";
    private final String DEFAULT_HOTSPOT_PSWD = "12345678";
    private static final String BACK_UP_SSID = "back_up_ssid";

    /**
     * Stores a value synchronously with commit. Callers use the SSID as key and the password as
     * value; a null value removes the key, because putString with null acts like remove.
     */
    private void savePreference(String key, String value){
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
    }

    /**
     * Used both as the local port the discovery socket binds to and as the destination port of
     * every query, so a query's source and destination ports are the same.
     */
    private static final int DISCOVERY_PORT = 48689;

    /**
     * startHotspot waits for a scanned SSID that begins with this text before asking connectWifi
     * to join it.
     */
    private final String deviceSsidPrefix = "SMT"; // 设备的SSID 前缀

    /**
     * Builds a fixed 50-byte datagram: five big-endian 32-bit words at offsets 0, 4, 8, 12 and 16
     * are zero except offset 12, which holds the query length (13 for this query), then the query
     * bytes from offset 20, leaving bytes 33 to 49 zero. A query longer than 30 bytes would not
     * fit and arraycopy would throw.
     */
    private void sendDiscoveryPacket(DatagramSocket socket, InetAddress address) throws IOException
    {
        byte[] query =  "FindECloudBox".getBytes();
        byte[] packetData = new byte[50];

        writeInt32BigEndian(packetData,0,0);
        writeInt32BigEndian(packetData,4,0);
        writeInt32BigEndian(packetData,8,0);
        writeInt32BigEndian(packetData,12,query.length) ;
        writeInt32BigEndian(packetData,16,0);

        System.arraycopy(query, 0, packetData, 20, query.length);

        DatagramPacket packet = new DatagramPacket(packetData, packetData.length, address, DISCOVERY_PORT);

        socket.send(packet);
    }

    /**
     * Writes the most significant byte first; for example, value 13 at offset 12 puts 0, 0, 0, 13
     * into bytes 12 to 15. The caller must leave four bytes of room from the offset.
     */
    private static void writeInt32BigEndian(byte[] buf,int offset, int value)
    {
        int idx = offset;
        buf[idx++] = (byte)((value>>24) & 0xFF);
        buf[idx++] = (byte)((value>>16) & 0xFF);
        buf[idx++] = (byte)((value>>8) & 0xFF);
        buf[idx++] = (byte)((value>>0) & 0xFF);
    }

    private void startHotspot(final Context context)
    {
        try
        {

            // Joins the phone to the hotspot named by getHotspotSsid with the default password and
            // a 15-second limit, then starts device discovery once the success message closes.
            Runnable startHotspot = new Runnable()
            {
                @Override
                public void run()
                {


                    wifiHelper.connect(context, getHotspotSsid(), DEFAULT_HOTSPOT_PSWD, 15000, new OperationCallback()
                    {
                        private LoadingDialog dialog;

                        @Override
                        public void onSuccess()
                        {
                            // Relies on onStart having run first, since that is where the dialog
                            // is assigned.
                            dialog.dismiss();
                            LoadingDialog.showMessage(context, context.getString(R.string.open_hotspot_success), 2000, new DialogInterface.OnDismissListener()
                            {

                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    searchDevicesAsync(context);
                                }
                            });
                        }

                        @Override
                        public void onStart()
                        {
                            dialog = LoadingDialog.show(context, AutoConnectWifiActivity.this.getString(R.string.open_hotspot), true);
                        }

                        @Override
                        public void onFailure()
                        {
                            dialog.dismiss();
                            LoadingDialog.showMessage(context, context.getString(R.string.open_hotspot_failed), 2000);
                        }
                    });
                }



            };

            //添加打开热点成功后，自动连接设备Wi-Fi操作
            Runnable startConnectWifi = new Runnable(){
                @Override
                public void run() {
                    // Asks the device over the control socket to open its access point before the
                    // scan polling below starts looking for it.
                    openWifiAp();


                    String waitMessage = AutoConnectWifiActivity.this.getString(R.string.wait_hotspot_init);
                    showProgress(waitMessage, true);
                    // Blocks this worker thread for up to 35 seconds while scan results are polled
                    // for an SSID that begins with deviceSsidPrefix.
                    String ssid = waitForSsid(deviceSsidPrefix, 35000);
                    // Both showProgress calls post to the same handler, so the dismissal always
                    // runs after the dialog shown above.
                    showProgress("", false);
                    // waitForSsid returns an empty string on timeout, so the length check is what
                    // sends that case to finish().
                    if (ssid != null && ssid.length() > 0)
                    {
                        // A null password makes connectWifi use whatever password is stored for
                        // this SSID.
                        connectWifi(context, ssid, null);
                    }
                    else
                    {
                        finish();
                    }
                }
            };

            // Runs on its own thread because waitForSsid busy-waits and the socket write in
            // openWifiAp must stay off the UI thread.
            new Thread(startConnectWifi).start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Skips null or empty names so an existing backup is not overwritten with nothing; the value
     * is stored as WifiInfo returns it, which may include quotes.
     */
    private void saveBackupSsid(String backupSsid)
    {
        if(backupSsid != null && backupSsid.length() != 0) {
            getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).edit().putString(BACK_UP_SSID, backupSsid).commit();
        }
    }

    /**
     * Returns null when nothing is stored for the key; the row click handler uses that null to
     * choose between the password prompt and the already-configured dialog.
     */
    final String getPreference(String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString(key, null);
    }

    // 长度为 10、26 或 58 的十六进制字符串
    private static boolean isHexWepKey(String key) {
        // For example, "0123456789" (length 10, all hex digits) passes, while an 11-character
        // string fails here before the characters are checked.
        final int len = key.length();
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        return isHexString(key);
    }

    /**
     * Scans from the end and stops at the first non-hex character; an empty string returns true
     * because the loop never runs.
     */
    private static boolean isHexString(String s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            final char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string, not null, when no backup SSID has been saved.
     */
    private String getBackupSsid() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).getString(BACK_UP_SSID, "");
    }

    /**
     * Blocking discovery that must run off the UI thread. It binds DISCOVERY_PORT, broadcasts one
     * query to the app's discovery address, then waits in 500 ms receive slices and resends on
     * each timeout. It returns true only when a reply with the expected prefix has at least four
     * ':'-separated fields, a device name equal to app.getDeviceName() ignoring case, and two
     * numeric ports; in that case the result intent is set. It returns false on bind failure,
     * after about 200 resends, or when stopped becomes true.
     */
    final boolean searchDevice()
    {
        DatagramSocket s = null;
        int count = 0;
        boolean ret = false;
        while (true)
        {
            try
            {
                s = new DatagramSocket(DISCOVERY_PORT);
                s.setReuseAddress(true);
                break;
            }
            catch (SocketException e)
            {
                try
                {
                    Thread.sleep(500);
                    // Every failed bind sleeps 500 ms before this check, so the seventh failure
                    // returns false after about 3.5 seconds of waiting.
                    if (count > 5)
                    {
                        DebugLog.log("timeout.............");
                        return ret;
                    }
                    count++;
                }
                catch (Exception err)
                {
                }

                e.printStackTrace();
            }
        }

        int msgCounter = 0;
        InetAddress targetip = null;
        try
        {
            // If the lookup or the first send fails, only a log line is written; the loop below
            // still runs and retries the send after every timeout.
            targetip = InetAddress.getByName(app.getDiscoveryAddress());
            s.setBroadcast(true);
            // The short timeout makes receive return regularly, so stopped is rechecked and the
            // query is resent about twice a second.
            s.setSoTimeout(500);
            sendDiscoveryPacket(s, targetip);
        }
        catch (Exception e)
        {
            DebugLog.log("startConnectWifi send failed!");
        }

        while (!stopped)
        {
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try
            {
                s.receive(packet);

                String reply = new String(packet.getData(), 0, packet.getLength());
                // Datagrams without the expected prefix are dropped; only timeouts advance
                // msgCounter, so a stream of other traffic keeps the loop alive without using up
                // the retry budget.
                if (reply.startsWith("ECloudBox516"))
                {
                    String ip = packet.getAddress().getHostAddress();
                    // A reply of the form prefix:name:devicePort:speakerPort, for example one
                    // ending in ":Box:8000:9000", splits into four fields; a name that itself
                    // contains ':' would shift the port fields.
                    String[] deviceInfo = reply.split(":");
                    if (deviceInfo.length < 4)
                    {
                        continue;
                    }
                    Log.e("zhangsan", "mApp.getDeviceName():" + app.getDeviceName() + "deviceInfo[1]:" + deviceInfo[1]+ "deviceInfo[2]:" + deviceInfo[2]+ "deviceInfo[3]" + deviceInfo[3]);
                    if (app.getDeviceName().equalsIgnoreCase(deviceInfo[1]))
                    {
                        Integer devicePort;
                        int speakerPort;
                        try
                        {
                            // A non-numeric port skips this reply and keeps listening, rather than
                            // ending the search.
                            devicePort = Integer.valueOf(deviceInfo[2]);
                            speakerPort = Integer.parseInt(deviceInfo[3]);
                        }
                        catch (NumberFormatException e)
                        {
                            continue;
                        }

                        s.disconnect();
                        s.close();
                        Intent intent = new Intent(AutoConnectWifiActivity.this, SettingsActivity.class);
                        intent.putExtra("deviceIp", ip);
                        intent.putExtra("devicePort", devicePort);
                        intent.putExtra("deviceName", deviceInfo[1]);
                        intent.putExtra("speakerPort", speakerPort);
                        // The intent only becomes the activity's result when searchDevicesAsync
                        // later calls finish() after its message is dismissed.
                        setResult(RESULT_OK, intent);
                        ret = true;
                        break;
                    }
                    else
                    {
                        continue;
                    }

                }
            }
            catch (SocketTimeoutException e)
            {
                // socket is timeout, start another round
                DebugLog.log("count:" + msgCounter);
                // msgCounter grows by one per timeout, so the loop ends on the timeout that finds
                // it at 201, roughly 100 seconds after the first query.
                if (msgCounter > 200)// 捕获超时　
                {
                    s.disconnect();
                    s.close();
                    break;
                }

                try
                {
                    sendDiscoveryPacket(s, targetip);
                }
                catch (Exception err)
                {
                }
                msgCounter++;
            }
            catch (IOException e)
            {
                // Other receive errors are logged and do not count toward the timeout limit.
                DebugLog.log("634");
            }
        }

        s.close();
        return ret;
    }

    /**
     * Returns the name stored under hotspot_ssid. When nothing is stored, a suffix in 1000..9999
     * is drawn (Math.random() of 0.5 gives 4499.5 + 1000, which rounds to 5500) and a name built
     * from it is saved, so later calls read the stored value.
     */
    final String getHotspotSsid()
    {
        SharedPreferences sp = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        String ssid = sp.getString("hotspot_ssid", "");
        if (ssid.equals(""))
        {
           
            long suffix = Math.round(Math.random() * 8999+1000);	
            ssid =  "sampleap-" + suffix;
            sp.edit().putString("hotspot_ssid", "CloudCast-AP-" + suffix).commit();
        }
        
        return ssid;
    }

    /**
     * Integer.MAX_VALUE is treated as "no reading" and mapped to -1; any other RSSI falls into one
     * of four buckets, 0 to 3, which drive the signal icon's image level.
     */
    int getSignalLevel(int rssi) {
        return rssi == Integer.MAX_VALUE ? -1 : WifiManager.calculateSignalLevel(rssi, 4);
    }

    /**
     * Builds a cancelable progress dialog but does not show it; the caller must call show().
     */
    public ProgressDialog createProgressDialog(String message) {
        ProgressDialog progressdialog = new ProgressDialog(this);

        progressdialog.setMessage(message);
        progressdialog.setIndeterminate(false);
        progressdialog.setCancelable(true);

        return progressdialog;
    }

    /**
     * Busy-polls the latest scan results without sleeping and calls startScan on every pass so the
     * list keeps refreshing. Quotes are stripped from both sides before the prefix test, and the
     * first match is returned. It returns an empty string once timeout milliseconds pass, so it
     * must not run on the UI thread.
     */
    public String waitForSsid(String prefix, int timeout) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeout) {
            List<ScanResult> scanResultList = wifiManager.getScanResults();

            if (scanResultList != null) {
                for (ScanResult result : scanResultList) {
                    try {
                        // An entry whose SSID is null throws here; the catch below skips that
                        // entry and keeps scanning.
                        String ssid = result.SSID.replace("\"", "");
                        if (ssid.startsWith(prefix.replace("\"", ""))) {
                            return ssid;
                        }
                    } catch (Exception ex) {

                    }
                }
            }

            wifiManager.startScan();
        }
        return "";
    }

    /**
     * When Wi-Fi is off, the list is emptied instead of rescanned, so stale rows from an earlier
     * scan are not shown.
     */
    void refreshAccessPoints() {

        if (wifiManager.isWifiEnabled()) {
            getAvailableAPs();
        } else {
            accessPointItems.clear();
            currentitem.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 搜索局域网内所有设备
     *
     * @param context
     */
    public void searchDevicesAsync(final Context context) {
        // onPreExecute shows the searching dialog on the UI thread, doInBackground runs the
        // blocking searchDevice, and onPostExecute closes the dialog and shows a success or
        // timeout message. Both outcomes call finish() once the message closes, so whatever result
        // searchDevice set, or none, goes back to the caller.
        new AsyncTask<Object, Integer, Object>() {
            private LoadingDialog dialog;

            @Override
            protected Object doInBackground(Object... params) {
                return searchDevice();
            }

            @Override
            protected void onPostExecute(Object result) {
                // searchDevice's boolean arrives boxed, so toString gives "true" or "false" for
                // parseBoolean.
                boolean success = Boolean.parseBoolean(result.toString());
                dialog.dismiss();
                if (success) {
                    LoadingDialog.showMessage(context, context.getString(R.string.searching_devices_success), 2000, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    LoadingDialog.showMessage(context, context.getString(R.string.searching_devices_timeout), 2000, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                }

            }

            @Override
            protected void onPreExecute() {
                dialog = LoadingDialog.show(context, context.getString(R.string.searching_devices), true);

            }
        }.execute();
    }

    /**
     * 重连上一个Wifi
     *
     * @param context
     * @param ssid
     */
    public void reconnectLastWifi(final Context context, final String ssid) {
        // A null SSID does nothing, which is the case when no connection info was available before
        // the switch. On success the same discovery flow as connectWifi follows; the timeout
        // passed here is 30 seconds.
        if (ssid != null) {
            wifiHelper.connectWithCallback(context, ssid, null, new OperationCallback() {

                private LoadingDialog dialog;

                @Override
                public void onSuccess() {
                    dialog.dismiss();
                    DebugLog.log("onSuccess");
                    LoadingDialog.showMessage(context, context.getString(R.string.WiFiconnected) + ssid, 2000, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            searchDevicesAsync(context);
                        }
                    });
                }

                @Override
                public void onStart() {
                    // The format string receives the SSID, so the tip names the network being
                    // rejoined.
                    String tips = String.format(context.getString(R.string.reconnect_last_wifi), ssid);
                    dialog = LoadingDialog.show(context, tips, true);
                    DebugLog.log("onStart");
                }

                @Override
                public void onFailure() {
                    dialog.dismiss();
                    LoadingDialog.showMessage(context, context.getString(R.string.connect_failed), 2000);
                    DebugLog.log("reconnect onFailed");
                }
            }, 30 * 1000);
        }
    }

    /**
     * Works in two stages. A worker thread first sends the device a ControlWifi message with the
     * given password, or the stored one when none is given. It then posts the connect runnable
     * with a 2-second delay to the UI-thread handler, so the phone starts joining only after the
     * device has been told to. Nothing happens for a null SSID.
     */
    public void connectWifi(final Context context, final String ssid, String password) {
        if (ssid != null) {

            try {
                final String pwd = password;


            final Runnable connect = new Runnable() {
                @Override
                public void run() {
                    WifiInfo info = wifiHelper.getWifiInfo();
                    // Captured before switching so onFailure can try to rejoin the network the
                    // phone was on; getSSID may return the name in quotes.
                    final String curSsid = info != null ? info.getSSID() : null;
                    wifiHelper.connectWithCallback(context, ssid, pwd, new OperationCallback() {
                        private LoadingDialog dialog;

                        @Override
                        public void onSuccess() {
                            dialog.dismiss();
                            DebugLog.log("onSuccess");
                            LoadingDialog.showMessage(context, context.getString(R.string.WiFiconnected) + ssid, 2000, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    searchDevicesAsync(context);
                                }
                            });
                            // Saves the password only after a successful join; with a null pwd
                            // this removes any stored entry for the SSID.
                            savePreference(ssid, pwd);
                            refreshConnectionStatus();
                        }

                        @Override
                        public void onStart() {
                            String tips = String.format(context.getString(R.string.pleasewaitWiFi), ssid);
                            dialog = LoadingDialog.show(context, tips, true);
                            DebugLog.log("onStart");
                        }

                        @Override
                        public void onFailure() {
                            dialog.dismiss();
                            LoadingDialog.showMessage(context, context.getString(R.string.connect_failed), 2000, new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Rejoins the previous network only after the failure message
                                    // closes; reconnectLastWifi ignores a null curSsid.
                                    reconnectLastWifi(context, curSsid);
                                }
                            });
                            DebugLog.log("onFailed");
                        }
                    }, 20 * 1000);
                }
            };


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String str_pwd = null;
                        if (pwd == null) {
                            str_pwd = getPreference(ssid);
                        }else {
                            str_pwd = pwd;
                        }
                        DebugLog.log("------------ ssid " + ssid);
                        // Sends fixed placeholder values for the BSSID, mode and channel; only the
                        // password and SSID come from the caller.
                        sendControlWifi("00:00:00:00:00:00", str_pwd, ssid, 0, 0);
                        // postDelayed from this worker thread still runs connect on the main
                        // thread, because the handler belongs to the main looper.
                        handler.postDelayed(connect, 2000);
                    }
                }).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    /**
     * Records the chosen scan result and password, then joins using the raw SSID from the scan.
     */
    public void connectToAccessPoint(ScanResult sr, String password) {
        selectedResult = sr;
        this.password = password;


        connectWifi(this, sr.SSID, password);
    }

    /**
     * Sends one text frame over the app's shared socket: the command word, BSSID, password, SSID,
     * mode and channel, each followed by CRLF, with an empty line at the end. For example, SSID
     * "Home" and password "abc" give
     * "ControlWifi\r\n00:00:00:00:00:00\r\nabc\r\nHome\r\n0\r\n0\r\n\r\n". Nothing is sent when
     * the app has no socket; write errors are only logged.
     */
    void sendControlWifi(String hotspotBssid, String password, String ssid, int mode, int channel) {
        try {
            Socket socket = app.getSocket();
            if (socket != null) {
                String strmsg = "ControlWifi\r\n" + hotspotBssid + "\r\n" + password + "\r\n" + ssid + "\r\n" + mode + "\r\n" + channel + "\r\n\r\n";
                DebugLog.log("protocol-----===ControlWifi " + ssid);
                socket.getOutputStream().write(strmsg.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            DebugLog.log("here happpens an Exception!!!-------------------");
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread; the work is posted to the UI handler and runs in posting
     * order. A show replaces the loadingDialog reference, so a dismiss closes only the latest
     * dialog and needs a show before it.
     */
    public void showProgress(final String message, final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    loadingDialog = LoadingDialog.show(AutoConnectWifiActivity.this, message);
                } else {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Offered when a password is already stored for the SSID: connect reuses it, and delete
     * removes it by writing null under the SSID key.
     */
    public void showAlreadyConfiguredDialog(final ScanResult result, final String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alreadyConfiguredMessage).setTitle(R.string.tips).setCancelable(true).setPositiveButton(connectButtonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connectToAccessPoint(result, password);
                    }
                });

        builder.setNegativeButton(deleteButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Uses result.SSID as the key, which matches the "Name" value the row click
                // handler looks up, so deleting here makes the next click prompt for a password.
                savePreference(result.SSID, null);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true if any network reported by ConnectivityManager with type name WIFI or MOBILE is
     * connected; the type name is compared ignoring case.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nwinfo = mgr.getAllNetworkInfo();
        boolean isWifi = false;
        boolean isMobile = false;
        for (NetworkInfo info : nwinfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected())
                isWifi = true;
            if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected())
                isMobile = true;
        }
        return isWifi || isMobile;
    }

    //刷新连接状态
    public void refreshConnectionStatus() {
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        DebugLog.log("refreshing status-----------ssid====" + wifiinfo.getSSID() + "  ,bssid----" + wifiinfo.getBSSID() + "   ,ip address----");
        if (!TextUtils.isEmpty(wifiinfo.getBSSID()) && !wifiinfo.getSSID().equals("0x")) {
                        statusView.setText(wifiConnectedLabel + " " + wifiinfo.getSSID() + ssidSuffix + " "
                                + wifiinfo.getBSSID() + bssidSuffix + " " + wifiinfo.getLinkSpeed() + "MBps" + "\r\n" + "\r\n" + getResources().getString(R.string.connect_tip));
                        int ip = wifiinfo.getIpAddress();
                        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                            ip = Integer.reverseBytes(ip);
                        }
                        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
                        String address = null;
                        try {
                            address = InetAddress.getByAddress(ipByteArray).getHostAddress();
                        } catch (UnknownHostException ex) {
                            DebugLog.log("Unable to get host address.");
                            address = null;
                        }
                        // The 192.168.43 subnet check only writes a log line and does not change
                        // the status text.
                        if (!TextUtils.isEmpty(address) && address.startsWith("192.168.43")) {
                            DebugLog.log("we are in hot spot environment now");
                        }
        } else if (!wifiHelper.isWifiEnabled()) {
            statusView.setText(statusLabel);

        }


    }

    /**
     * Sends the access-point command frame over the app's shared socket on the calling thread; it
     * does nothing without a socket and ignores write errors.
     */
    void openWifiAp() {
        Socket socket = app.getSocket();
        if (socket != null) {
            try {
                String openap = "OpenWifiAP\r\n1\r\n\r\n";
                socket.getOutputStream().write(openap.getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * wifi列表<br>
     */
    public void getAvailableAPs() {

        // Rebuilds the list from scratch on every call, so rows for networks no longer in the scan
        // disappear.
        accessPointItems.clear();
        currentitem.clear();
        scanResults = wifiManager.getScanResults();

        WifiInfo info = wifiManager.getConnectionInfo();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                // Hides the device's own network, matched against app.getDeviceName() ignoring
                // case.
                if (result.SSID.equalsIgnoreCase(app.getDeviceName()))
                    continue;

                // Hides the network the phone is currently connected to, matched by BSSID.
                if (info != null && info.getBSSID() != null && info.getBSSID().equals(result.BSSID)) {
                    continue;
                }
                // Keeps only scan entries with a non-empty SSID, which drops hidden networks.
                if (result.SSID != null && (result.SSID == null || result.SSID.length() > 0)) {
                    currentitem = new HashMap<String, Object>();
                    currentitem.put("Id", result.BSSID);
                    currentitem.put("Name", result.SSID);
                    currentitem.put("BSSID", result.BSSID);
                    currentitem.put("level", result.level);
                    currentitem.put("capabilites", result.capabilities);
                    // WEP is tested before WPA, so a capabilities string naming both gets the WEP
                    // icon; the Type value is later compared to wifi_open to decide whether a
                    // password is needed.
                    if (result.capabilities.contains("WEP"))
                        currentitem.put("Type", R.drawable.wifi_wep);
                    else if (result.capabilities.contains("WPA"))
                        currentitem.put("Type", R.drawable.wifi_wpa);
                    else
                        currentitem.put("Type", R.drawable.wifi_open);
                    currentitem.put("Button", R.drawable.connect);

                    accessPointItems.add(currentitem);
                }
            }
        }
        // Sorts by RSSI from strongest to weakest; for example, with levels -70 and -40, compare
        // returns -40 - (-70) = 30, so the -40 entry comes first. dBm values are small, so the
        // subtraction cannot overflow.
        Collections.sort(accessPointItems, new Comparator<Object>() {
            public int compare(Object mapping, Object anotherMapping) {
                int level1 = (Integer) ((HashMap<String, Object>) mapping).get("level");
                int level2 = (Integer) ((HashMap<String, Object>) anotherMapping).get("level");
                return level2 - level1;
            }
        });

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Marks the exit as cancelled before the default back handling finishes the activity.
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_connect_wifi);

        app = (ContextApp)getApplication();
        context = this;
        wifiHelper = new WifiHelper(this);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        ssidSuffix = getResources().getString(R.string.statusconnected2);
        bssidSuffix = getResources().getString(R.string.statusconnected3);
        statusLabel = getResources().getString(R.string.status);
        wifiConnectedLabel = getResources().getString(R.string.wificonnected);
        wifiDisconnectedLabel = getResources().getString(R.string.wifidisconnected);
        wifiDisconnectedLabel2 = getResources().getString(R.string.wifidisconnected2);
        wifiDisconnectedLabel3 = getResources().getString(R.string.wifidisconnected3);
        pleaseWaitWifiMessage = getResources().getString(R.string.pleasewaitwifi);
        pleaseWaitMessage = getResources().getString(R.string.pleasewait);
        enableWifiMessage = getResources().getString(R.string.pleaseenablewifi);
        connectToMessage = getResources().getString(R.string.connectto);
        connectButtonText = getResources().getString(R.string.connect);
        enterPasswordMessage = getResources().getString(R.string.enterpassword);
        cancelButtonText = getResources().getString(R.string.cancel);
        signalStrengthLabel = getResources().getString(R.string.signalstrength);
        connectingMessage = getResources().getString(R.string.connecting);
        alreadyConfiguredMessage = getResources().getString(R.string.alreadyconfigured);
        deleteButtonText = getResources().getString(R.string.delete);

        backButton = (ImageButton) findViewById(R.id.wifi_back); //返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //返回按钮点击事件
                AutoConnectWifiActivity.this.finish();
            }
        });

        backLayout = (LinearLayout) findViewById(R.id.ll_wifiback);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoConnectWifiActivity.this.finish();
            }
        });
        if (wifiHelper.isWifiEnabled()) {
            DebugLog.log("open ap enabled ");
        } else {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                saveBackupSsid(wifiInfo.getSSID());
            }
        }

        app = (ContextApp) getApplication();

        statusView = (TextView) findViewById(R.id.tv_cur_net_status); //当前Wi-Fi连接状态
        accessPointList = (ListView) findViewById(R.id.lv_accesspointslist); //设备Wi-Fi列表
        accessPointList.setTextFilterEnabled(true);

		/* Build the wifi adapter */
        adapter = new SimpleAdapter(this,
                accessPointItems,    // data source
                R.layout.listitem,  // item layout
                new String[]{    // field names
                        "Id", "Name", "BSSID", "Type", "Button"},
                new int[]{    // View IDs
                        R.id.apID, R.id.name, R.id.bssid, R.id.wifitype,}) {

            // Reuses or inflates the row, sets the signal level and lock state from the row's map,
            // and attaches a click listener that captures this position; super.getView then binds
            // the text and icon fields onto the same view.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = convertView;

                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.listitem, null);
                }

                ImageView connectsig_img = (ImageView) v.findViewById(R.id.connect);
                ImageView lock_img = (ImageView) v.findViewById(R.id.lock);

                // level is stored as an Integer, so it is parsed back from its string form.
                int level = Integer.parseInt(accessPointItems.get(position).get("level").toString());
                String item_cap = accessPointItems.get(position).get("capabilites").toString();
                connectsig_img.setImageLevel(getSignalLevel(level));
                connectsig_img.setImageResource(R.drawable.wifi_signal_open);
                lock_img.setImageResource(R.drawable.wifi_signal);
                boolean weplockenabled = item_cap.contains("WEP");
                boolean wpalockenabled = item_cap.contains("WPA");
                // The lock shows the encrypted state when capabilities contain WEP or WPA;
                // otherwise the state set is cleared.
                lock_img.setImageState((weplockenabled || wpalockenabled) ? ENCRYPTED_STATE_SET : EMPTY_STATE_SET, true);

                v.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String bssid = accessPointItems.get(position).get("BSSID").toString(); //BSSID
                        String ssid = accessPointItems.get(position).get("Name").toString();
                        String pwd = getPreference(ssid); //密码
                        ScanResult sc = null;
                        // Looks the row up by BSSID in the latest scanResults, and the last match
                        // wins; if that network has left the scan, sc stays null and the click
                        // does nothing.
                        for (ScanResult scanResult : scanResults) {
                            if (scanResult.BSSID.equals(bssid)) {
                                sc = scanResult;
                            }
                        }
                        if (sc != null) {
                            // Type holds a boxed drawable id, so equals compares the ids by value.
                            // Open networks connect with no password, networks with a stored
                            // password get the confirmation dialog, and all others get a password
                            // prompt.
                            if (accessPointItems.get(position).get("Type").equals(R.drawable.wifi_open)) {
                                connectToAccessPoint(sc, null);
                            }
                            else if (pwd != null)
                            {
                                showAlreadyConfiguredDialog(sc, pwd);
                            }
                            else
                            {
                                final ScanResult target = sc;
                                AlertDialog.Builder builder = new AlertDialog.Builder(AutoConnectWifiActivity.this);
                                builder.setTitle(accessPointItems.get(position).get("Name").toString());
                                builder.setMessage(enterPasswordMessage);
                                final EditText text = new EditText(AutoConnectWifiActivity.this);
                                // Masks the typed characters as a password while keeping plain
                                // text input.
                                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                builder.setView(text);

                                builder.setPositiveButton(connectButtonText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Editable value = text.getText();
                                        // Reads the field when the button is pressed, so an empty
                                        // entry is passed on as an empty password.
                                        connectToAccessPoint(target, value.toString());
                                        dialog.dismiss();
                                    }
                                });

                                builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }

                    }
                });

                return super.getView(position, v, parent);
            }
        };

        accessPointList.setAdapter(adapter);

        // Fills the list once when the activity is created; onResume refreshes it again.
        refreshAccessPoints();


    }

    @Override
    protected void onDestroy() {
        // Makes a running discovery loop exit at its next check, within one 500 ms receive
        // timeout.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Stops the heartbeat service each time the screen returns to the foreground, then reloads
        // the access-point list and the status line.
        stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
        super.onResume();
        refreshAccessPoints();
        refreshConnectionStatus();
    }
}
