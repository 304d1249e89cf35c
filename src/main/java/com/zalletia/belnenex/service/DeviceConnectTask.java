/*
 * Connects to a chosen Device on a background thread and reports the outcome to the service's
 * action listener on the UI thread. onPreExecute signals the start. connectDevice drops any socket
 * the app already holds, then retries a TCP connect followed by the hello and auth messages from
 * DevicesService. onPostExecute maps the 1 or 0 result to onConnectSuccess or onConnectFailed.
 */
package com.zalletia.belnenex.service;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.belnenex.model.Device;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class DeviceConnectTask extends AsyncTask {
    final DevicesService service;

    DeviceConnectTask(DevicesService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (service.actionListener != null) {
            service.actionListener.onConnectStart();
        }

    }


    protected Integer connectDevice(Device... params) {
        boolean success = true;
        Device d = params[0];
        Socket s = service.app.getSocket();
        // The previous connection is closed stream by stream, and every error is ignored, so a
        // half-closed socket cannot block the new attempt.
        if (s != null) {
            try {
                s.getOutputStream().close();
            } catch (Exception e) {
            }
            try {
                s.getInputStream().close();
            } catch (Exception e) {
            }
            try {
                s.close();
            } catch (Exception e) {
            }
        }
        int i = 0;
        while (true) {
            // Allows attempts with i from 0 to 3, four in all, each spending a 1 s pause plus up
            // to 1 s connecting. An empty ip skips the try body, so the loop runs its four passes
            // without sleeping and then reports failure.
            if (i > 3){
                success = false;
                break;
            }
            if (isCancelled()){
                success = false;
                break;
            }
            try {
                if (!TextUtils.isEmpty(d.ip)) {
                    Thread.sleep(1000);
                    s = new Socket();
                    s.connect(new InetSocketAddress(InetAddress.getByName(d.ip), d.port), 1000);
                    s.setSoTimeout(500);
                    // The socket must be registered with the app before sayHello and sendAuth,
                    // because both read it back from the app and do nothing when it is missing.
                    service.app.setConnection(s, d.ip, d.name, d.port);
                    service.sayHello();
                    service.app.setSpeakerPort(d.speakerPort);
                    int authcode = service.app.getHttpPort();
                    service.sendAuth(authcode, "onelong");
                    break;
                }
            } catch (Exception e) {
                Log.e("connect", "the exception is:" + e.getMessage());
                try {
                    s.close();
                } catch (Exception e2) {
                }
            }
            i++;
        }

        return success ? 1 : 0;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return connectDevice((Device[]) params);
    }

    @Override
    protected void onPostExecute(Object object) {
        onConnectResult((Integer) object);
    }


    /**
     * Called with the background result on the UI thread; 0 means every attempt failed or the task
     * was cancelled.
     */
    protected void onConnectResult(Integer result) {
        if (result == 0) {
            if (service.actionListener != null) {
                service.actionListener.onConnectFailed();
            }
        } else {
            if (service.actionListener != null) {
                service.actionListener.onConnectSuccess();
            }
        }
        super.onPostExecute(result);
    }
}
