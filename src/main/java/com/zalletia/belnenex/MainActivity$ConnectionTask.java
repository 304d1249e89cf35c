package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.xming.xmfly.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects to the device picked by the user. On success it saves the connection details that
 * MainActivity uses to reconnect on its own at the next launch.
 */
public class MainActivity$ConnectionTask extends AsyncTask<Intent, Integer, Integer> {
    final MainActivity activity;
    private ProgressDialog progressDialog;
    private boolean connected;
    private String deviceName;

    public MainActivity$ConnectionTask(MainActivity activity) {
        this.activity = activity;
        this.deviceName = "";
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setTitle(this.activity.getResources().getString(R.string.connecting));
        this.progressDialog.setMessage(this.activity.getResources().getString(R.string.pleasewait));
        this.progressDialog.setCancelable(true);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Intent... params) {
        int devicePort = params[0].getIntExtra("devicePort", 2012);
        this.deviceName = params[0].getStringExtra("deviceName");
        this.activity.deviceIp = params[0].getStringExtra("deviceIp");
        int speakerPort = params[0].getIntExtra("speakerPort", 25123);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        // Cleared first so a failed or abandoned attempt does not trigger auto-reconnect later.
        editor.putBoolean("device_config", false).commit();
        this.connected = false;
        Socket socket = this.activity.contextApp.getSocket();
        if (socket != null) {
            try {
                socket.getOutputStream().close();
            } catch (Exception e) {
            }
            try {
                socket.getInputStream().close();
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        // At most four attempts, each waiting 1 s first. An empty IP skips every attempt without
        // waiting, so the result is "not connected".
        for (int i = 0; ((i <= 3) && (!isCancelled())); i++) {
            if (TextUtils.isEmpty(this.activity.deviceIp)) {
                continue;
            }
            try {
                Thread.sleep(1000L);
                socket = new Socket();
                socket.connect(new InetSocketAddress(InetAddress.getByName(this.activity.deviceIp), devicePort), 1000);
                // Shorter limits than the launch reconnect: 1 s connect timeout and 0.5 s read
                // timeout.
                socket.setSoTimeout(500);
                this.activity.contextApp.setConnection(socket, this.activity.deviceIp, this.deviceName, devicePort);
                this.activity.sayHello();
                this.activity.contextApp.setSpeakerPort(speakerPort);
                int port;
                if (this.activity.httpServer != null) {
                    try {
                        long startGetPort = System.currentTimeMillis();
                        do {
                            port = this.activity.httpServer.getPort();
                        } while ((port <= 0) && (System.currentTimeMillis() - startGetPort < 2000L));
                    } catch (Exception e) {
                        SVProgress.showError(this.activity, "Connect Error:getport");
                        // A failing server call counts as a failed attempt and the loop retries.
                        continue;
                    }
                } else {
                    port = this.activity.contextApp.getHttpPort();
                }
                this.activity.sendAuth(port, "onelong");
            } catch (Exception e) {
                Log.e("ecloud", "the exception is:" + e.getMessage());
                continue;
            }
            this.connected = true;
            break;
        }
        if (this.connected) {
            editor.putString("device_ip", this.activity.deviceIp).commit();
            editor.putString("device_name", this.deviceName).commit();
            editor.putInt("device_port", devicePort).commit();
            editor.putInt("device_speaker_port", speakerPort).commit();
            editor.putBoolean("device_config", true).commit();
            // The SSID is saved so auto-reconnect runs only on this network.
            editor.putString("device_network_ssid", this.activity.getWifiSsid()).commit();
        } else {
            editor.putBoolean("device_config", false).commit();
        }
        return Integer.valueOf(this.connected ? 1 : 0);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // 0 reopens the picker with an error. 1 lets the activity show the new device name.
        if (result.intValue() == 0) {
            this.activity.openFindDevice();
            SVProgress.showError(this.activity, this.activity.getResources().getString(R.string.connect_err_try_again));
        } else {
            this.activity.handler.sendEmptyMessage(7);
        }
        this.progressDialog.dismiss();
        super.onPostExecute(result);
    }
}
