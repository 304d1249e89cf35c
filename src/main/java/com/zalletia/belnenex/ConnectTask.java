/*
 * Connects to a receiver device in the background, using an Intent that carries its address, name
 * and ports, while a cancelable progress dialog is shown. connect closes any socket the app
 * already holds and retries a TCP connection. It then hands the new socket to the app and calls
 * sendHello, sets the speaker port and calls sendAuth, in that order. The outcome is written to
 * the default shared preferences. onPostExecute reports a failure by opening the device finder and
 * showing an error.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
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

@SuppressLint({"NewApi"})
class ConnectTask extends AsyncTask<Intent, Integer, Integer> {
    private boolean connected;
    private String deviceName = "";
    final SettingsActivity activity;

    @Override
    protected Integer doInBackground(Intent... intents) {
        return this.connect(intents);
    }

    protected Integer connect(Intent... params) {
        // Missing extras fall back to port 2012 and speaker port 25123. deviceIp is stored on the
        // activity, and the retry loop and the preference writes read it from there.
        int devicePort = params[0].getIntExtra("devicePort", 2012);
        this.deviceName = params[0].getStringExtra("deviceName");
        this.activity.deviceIp = params[0].getStringExtra("deviceIp");
        int speakerPort = params[0].getIntExtra("speakerPort", 25123);
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        // Marks the device as unconfigured before trying, so an attempt that stops part way leaves
        // the flag false.
        e.putBoolean("device_config", false).commit();
        this.connected = false;
        // close any previous connection before reconnecting
        Socket s = this.activity.app.getSocket();
        if (s != null) {
            try {
                s.getOutputStream().close();
            } catch (Exception e2) {
            }
            try {
                s.getInputStream().close();
            } catch (Exception e3) {
            }
            try {
                s.close();
            } catch (Exception e4) {
            }
        }
        // attempts 0 through 3 allow at most four tries, each waiting one second before it
        // connects. With an empty deviceIp the loop runs through the count without sleeping or
        // connecting.
        int attempts = 0;
        while (attempts <= 3 && !isCancelled()) {
            if (!TextUtils.isEmpty(this.activity.deviceIp)) {
                try {
                    Thread.sleep(1000);
                    s = new Socket();
                    // The connect timeout is 1000 ms and the read timeout 500 ms. Any exception,
                    // from the DNS lookup through sendAuth, is logged and the next attempt starts.
                    s.connect(new InetSocketAddress(InetAddress.getByName(this.activity.deviceIp), devicePort), 1000);
                    s.setSoTimeout(500);
                    this.activity.app.setConnection(s, this.activity.deviceIp, this.deviceName, devicePort);
                    this.activity.sendHello();
                    this.activity.app.setSpeakerPort(speakerPort);
                    this.activity.sendAuth(this.activity.app.getHttpPort(), "onelong");
                    this.connected = true;
                    break;

                } catch (Exception ex) {
                    Log.e("ecloud", "the exception is:" + ex.getMessage());
                }
            }
            attempts++;
        }
        // On success, the address, name, both ports, the configured flag and the current Wi-Fi
        // SSID are all saved through the same editor.
        if (this.connected) {
            SharedPreferences.Editor editor = e.putString("device_ip", this.activity.deviceIp);
            editor.apply();
            editor = e.putString("device_name", this.deviceName);
            editor.commit();
            e.putInt("device_port", devicePort).apply();
            e.putInt("device_speaker_port", speakerPort).apply();
            e.putBoolean("device_config", true).apply();
            e.putString("device_network_ssid", this.activity.getWifiSsid()).apply();
        } else {
            e.putBoolean("device_config", false).apply();
        }
        // 1 means connected and 0 means failed; onConnectResult acts only on 0.
        return Integer.valueOf(this.connected ? 1 : 0);
    }

    ConnectTask(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
    private ProgressDialog progressDialog;
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage(this.activity.getResources().getString(R.string.pleasewait));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        super.onPreExecute();
    }

    // Runs on the UI thread through onPostExecute, and the dialog is dismissed on both outcomes.
    protected void onConnectResult(final Integer res) {
        if (res.intValue() == 0) {
            this.activity.openFindDevice();
            SVProgress.showError(this.activity, this.activity.getResources().getString(R.string.connect_err_try_again));
        }
        progressDialog.dismiss();
        super.onPostExecute(res);
    }

    protected void onPostExecute(Integer res) {
        this.onConnectResult(res);
    }
}
