/*
 * Started Android service that keeps the app's device connection alive and fetches the server's
 * feature list. onStart records the application, clears stopped, runs getFeatures on its own
 * thread and starts a heartbeat thread that writes a HeartBeat message every 3 s. When a write
 * fails with a SocketException, the thread reconnects to the app's stored device ip and port and
 * sends auth again. After more than four reconnect failures in a row, the main-thread handler
 * clears the socket, opens MainActivity and stops the service.
 */
package com.zalletia.belnenex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.SVProgress;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import unnamed.DebugLog;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {

    /**
     * Message 1 is the only one handled here; the heartbeat thread sends it when reconnecting has
     * failed too often.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    SVProgress.showInfo(getApplicationContext(), getString(R.string.disconnect_server));
                    app.setSocket(null);
                    Intent intent = new Intent(HeartBeatServer.this,
                            MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    stopSelf();
                    // Setting stopped makes any heartbeat loop still running exit on its next
                    // check.
                    stopped = true;
                    break;

            }

        }

    };

    Thread heartThread;
    /**
     * Starts true and is false only between onStart and either onDestroy or a lost connection;
     * every heartbeat loop exits once it is true.
     */
    boolean stopped = true;
    /**
     * Counts consecutive failed reconnects; a successful heartbeat write or reconnect puts it back
     * to 0.
     */
    int missedBeats = 0;
    ContextApp app;
    public static volatile boolean running;


    /**
     * Uses the same auth framing as DevicesService: an auth line, then the external storage path,
     * code and password, then a blank line. Without a socket it sends nothing, and write errors
     * are rethrown.
     */
    final void sendAuth(int code, String password) throws IOException {
        Socket sock = app.getSocket();
        if (sock == null) {
            return;
        }
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("auth").append("\r\n");
            builder.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(" ").append(code).append(" ").append(password);
            builder.append("\r\n\r\n");
            OutputStream os = sock.getOutputStream();
            byte[] buffer = builder.toString().getBytes();
            os.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes a CheckACK message, then blocks on a read of up to 10 bytes, limited by the socket's
     * read timeout. The reply content is not examined; only a read that returns without throwing
     * resets missedBeats.
     */
    private void checkAlive(Socket socket) throws IOException {
// 发送信息
        OutputStream os = socket.getOutputStream();
        String order = "CheckACK" + "\r\n" + "live" + "\r\n\r\n";
        os.write(order.getBytes());
        os.flush();
        byte[] buffer = new byte[10];
        socket.getInputStream().read(buffer);
        missedBeats = 0;
    }

    /**
     * Success here means only that the write and flush did not throw; no reply is read.
     */
    final void sendHeartBeat(Socket socket) throws IOException {
        OutputStream os = socket.getOutputStream();
        String order = "HeartBeat" + "\r\n" + "live" + "\r\n\r\n";
        os.write(order.getBytes());
        os.flush();
        missedBeats = 0;
    }

    final void getFeatures() {

        if (app.getSocket() == null) {
            return;
        }
        // Up to three tries with an 800 ms read timeout. The first reply starting with
        // server_features: is stored without that prefix and ends the loop. A read that returns -1
        // at end of stream makes the String constructor throw, which the catch counts as one more
        // failed try.
        for (int i = 0; i < 3; i++) {
            try {
                app.getSocket().setSoTimeout(800);
                StringBuilder command = new StringBuilder();
                command.append("getFeatures").append("\r\n");
                command.append(
                        android.os.Build.MODEL != null ? android.os.Build.MODEL
                                : "BelneNexClient").append("\r\n\r\n");

                byte[] buffer = command.toString().getBytes();
                OutputStream os = app.getSocket().getOutputStream();
                os.write(buffer);
                app.getSocket().getOutputStream().flush();
                byte[] replyBuffer = new byte[1024];
                int count = app.getSocket().getInputStream().read(replyBuffer);
                String reply = new String(replyBuffer, 0, count);

                if (reply != null && reply.startsWith("server_features:")) {
                    app.setFeatures(reply.replace("server_features:", ""));
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private int threadCount = 0;

    public void startHeartBeat() {
        // Stopping first makes the old thread see it is no longer heartThread and exit. Thread
        // names are numbered heart 0, heart 1 and so on.
        stopHeartBeat();
        heartThread = new Thread(new HeartBeatTask(this));
        heartThread.setName("heart " + threadCount++);
        heartThread.start();
    }


    public void stopHeartBeat() {
        if (heartThread != null) {
            heartThread.interrupt();
            // Clearing heartThread matters as much as the interrupt: an interrupted sleep clears
            // the interrupt flag, so the loop relies on heartThread != current to stop.
            heartThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopHeartBeat();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        app = (ContextApp) getApplication();
        // Each start request refreshes app and starts a new features thread and a new heartbeat
        // thread, replacing any earlier heartbeat thread.
        stopped = false;
        new Thread(new FeaturesTask(this)).start();

        startHeartBeat();
    }

    static class FeaturesTask implements Runnable {
        final HeartBeatServer service;

        FeaturesTask(HeartBeatServer heartBeatServer) {
            this.service = heartBeatServer;
        }


        @Override
        public void run() {
            service.getFeatures();
        }
    }

    static class HeartBeatTask implements Runnable {
        final HeartBeatServer server;

        HeartBeatTask(HeartBeatServer server) {
            this.server = server;
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            while (true) {

                if (server.stopped || server.heartThread != current || current.isInterrupted()) {
                    break;
                }

                try {
                    DebugLog.debug("thread name" + server.heartThread.getName());
                    if (server.app != null) {
                        Socket socket = server.app.getSocket();
                        if (socket != null) {
                            try {
                                server.sendHeartBeat(socket);
                            } catch (java.lang.Exception e) {
                                e.printStackTrace();

                                // Only a SocketException triggers a reconnect; other write
                                // failures are just logged, and the next beat tries again after
                                // the sleep.
                                if (e instanceof SocketException && !server.stopped) {
                                    if (server.app.getSocket() != null) {
                                        try {
                                            server.app.getSocket().getInputStream().close();
                                            server.app.getSocket().getOutputStream().close();
                                            server.app.getSocket().close();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // A fresh socket replaces the closed one, with a 3 s connect
                                    // timeout and a 500 ms read timeout. It is stored in the app
                                    // before sendAuth because sendAuth reads it back from there.
                                    Socket sock = new Socket();
                                    try {
                                        sock.connect(
                                                new InetSocketAddress(InetAddress.getByName(server.app
                                                        .getDeviceIp()), server.app.getDevicePort()), 3000);
                                        sock.setSoTimeout(500);
                                        server.app.setSocket(sock);

                                        server.sendAuth(server.app.getHttpPort(), "Onelong");
                                        DebugLog.debug("reconnect..." + server.missedBeats);
                                        server.missedBeats = 0;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        server.missedBeats++;
                                        DebugLog.debug("reconnect exception..." + server.missedBeats);
                                        // With missedBeats counting up from 0, the fifth
                                        // consecutive failed reconnect gives 5 > 4 and ends this
                                        // thread after asking the handler to tear everything down.
                                        if (server.missedBeats > 4) {
                                            server.handler.sendEmptyMessage(1);
                                            return;
                                        }

                                    }
                                }
                            }
                        }
                    }
                    // An interrupt during this sleep lands in the catch below, and the loop then
                    // re-checks its exit conditions.
                    Thread.sleep(3000);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();

                    DebugLog.debug("exception  heart beat");
                }


            }
        }
    }
}
