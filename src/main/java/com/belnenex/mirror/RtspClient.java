/*
 * Keeps one RTSP-style control connection to a receiver. It sends a SETUP carrying a binary
 * property list on connect, an OPTIONS keep-alive every three seconds, and a TEARDOWN on abort.
 * Connect, keep-alive, reconnect and abort run as tasks on a private handler thread, and start and
 * stop reach that thread by posting to it. A failed keep-alive reports a disconnect, then retries
 * connect every second while the state stays connected. Events reach the listener on the main
 * thread.
 */
package com.belnenex.mirror;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import unnamed.DebugLog;

public class RtspClient {

    /**
     * Event codes are distinct bits, though each notification carries just one.
     */
    public static final int EVENT_CONNECTING = 1;
    public static final int EVENT_CONNECTED = 1 << 1;
    public static final int EVENT_DISCONNECTED = 1 << 2;
    /**
     * STATE_CONNECTED also holds while reconnecting, which keeps the keep-alive and reconnect
     * tasks running. start acts only in STATE_STOPPED.
     */
    private static final int STATE_CONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_STOPPING = 2;
    private static final int STATE_STOPPED = 3;
    int state = STATE_STOPPED;
    // stream control
    Handler workerHandler;
    /**
     * Reconnects and resumes keep-alives after a failed keep-alive, reposting itself one second
     * later on each IOException. Once abort has moved the state away from CONNECTED, a pending
     * retry does nothing.
     */
    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_CONNECTED) {
                try {
                    DebugLog.d("Trying to reconnect...");
                    connect();
                    try {
                        workerHandler.post(keepAliveTask);
                        notifyEvent(RtspClient.EVENT_CONNECTED);
                    } catch (Exception e) {
                        abort();
                    }
                } catch (IOException ioe) {
                    workerHandler.postDelayed(reconnectTask, 1000L);
                }
            }
        }
    };

    /**
     * Sends OPTIONS and, on success, reschedules itself three seconds later. An IOException
     * reports a disconnect and hands over to reconnectTask without changing the state.
     */
    Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_CONNECTED) {
                try {

                    sendOptions();// rtsp心跳包机制
                    workerHandler.postDelayed(keepAliveTask, 3000L);
                } catch (IOException ioe) {
                    notifyEvent(EVENT_DISCONNECTED);
                    workerHandler.post(reconnectTask);
                }
            }
        }
    };
    ConnectionListener listener;
    private String host;
    private int port;
    private Socket socket;
    // rtsp protocol
    private int cseq;
    private OutputStream output;
    private InputStream input;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public RtspClient() {

    }

    {
        // Creates the Thread that will be used to send keep-alives
        final Semaphore signal = new Semaphore(0);
        // The handler is built in onLooperPrepared so it binds to this thread's looper. All posted
        // protocol tasks then run here one at a time, in order.
        new HandlerThread("net.majorkernelpanic.streaming.RtspClient") {
            @Override
            protected void onLooperPrepared() {
                workerHandler = new Handler();
                signal.release();
            }
        }.start();
        // The constructor waits here until the looper is ready, so workerHandler is set before
        // start or stop can post to it.
        signal.acquireUninterruptibly();

        state = STATE_STOPPED;

    }

    /**
     * Each request takes the next sequence number. connect resets the counter to 0, so the SETUP
     * after each connect carries CSeq 1.
     */
    private String buildHeader(int contentLength) {
        return "CSeq: " + (++cseq) + "\r\n" + "Content-Length: " + contentLength + "\r\n" + "\r\n";
    }

    /**
     * Posted to the main looper so the listener runs on the main thread. The exception argument is
     * always null from here.
     */
    final void notifyEvent(final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(event, null);
                }
            }
        });
    }

    final void connect() throws IOException {
        DebugLog.info("tyrConnection begin");
        // A new socket restarts the sequence numbering; a reconnect closes the old one first.
        cseq = 0;
        if (socket != null) {
            socket.close();
        }
        // Opens a blocking connection on the worker thread. This connection and the SETUP exchange
        // finish before callers schedule keep-alives.
        socket = new Socket(host, port);

        input = socket.getInputStream();
        output = new BufferedOutputStream(socket.getOutputStream());

        sendSetup();
        DebugLog.info("tyrConnection over");
    }

    /**
     * Each step is wrapped separately, so a failing TEARDOWN or close, even before any socket
     * exists, still lets pending tasks be removed and the state reach STOPPED.
     */
    final void abort() {
        DebugLog.d("abort");
        try {
            sendTeardown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        workerHandler.removeCallbacks(keepAliveTask);
        workerHandler.removeCallbacks(reconnectTask);
        state = STATE_STOPPED;
        notifyEvent(EVENT_DISCONNECTED);
    }

    /**
     * SETUP carries one stream entry of type 110 with zero data and control ports. It is encoded
     * as a binary property list whose byte length goes into Content-Length.
     */
    private void sendSetup() throws IOException {
        NSDictionary stream = new NSDictionary();
        stream.put("type", 110L);
        stream.put("dataPort", 0L);

        stream.put("controlPort", 0L);
        NSObject[] items = {stream};
        NSArray streams = new NSArray(items);
        NSDictionary plist = new NSDictionary();
        plist.put("streams", streams);
        byte[] buf = BinaryPropertyListWriter.writeToArray(plist);
        String stdData =
                "SETUP rtsp://" + host + " RTSP/1.0\r\n"
                        + buildHeader(buf.length);

        output.write(stdData.getBytes("UTF-8"));
        output.write(buf);
        output.flush();

        // The reply is consumed before returning, whereas TEARDOWN below reads none.
        RtspResponse.parse(input);
    }

    final void sendOptions() throws IOException {
        String stdData =
                "OPTIONS " + "rtsp://" + host + " RTSP/1.0\r\n"
                        + buildEmptyHeader();
        output.write(stdData.getBytes("UTF-8"));
        output.flush();

        RtspResponse.parse(input);
    }

    private void sendTeardown() throws IOException {
        NSDictionary stream = new NSDictionary();
        stream.put("type", 110L);
        stream.put("dataPort", 0L);

        stream.put("controlPort", 0L);
        NSObject[] items = {stream};
        NSArray streams = new NSArray(items);
        NSDictionary plist = new NSDictionary();
        plist.put("streams", streams);
        byte[] buf = BinaryPropertyListWriter.writeToArray(plist);

        String stdData =
                "TEARDOWN rtsp://" + host + " RTSP/1.0\r\n"
                        + buildHeader(buf.length);

        output.write(stdData.getBytes("UTF-8"));
        output.write(buf);
        output.flush();
    }

    private String buildEmptyHeader() {
        return "CSeq: " + (++cseq) + "\r\n" + "Content-Length: 0\r\n" + "\r\n";
    }

    /**
     * Starts (or restart if stopped) the RTSP client.
     */
    public void start() {
        // A missing address is only logged; the connect task is still posted.
        if (host == null || port == 0) {
            DebugLog.info("the hostIp or hostPort is not set!");
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a stopped client connects, so repeated start calls while connecting or
                // connected do nothing.
                if (state == STATE_STOPPED) {
                    state = STATE_CONNECTING;
                    try {
                        connect();
                        workerHandler.post(keepAliveTask);
                        notifyEvent(RtspClient.EVENT_CONNECTED);
                    } catch (Exception e) {
                        abort();
                        return;
                    }
                    // The state becomes CONNECTED inside this same task, before the keep-alive
                    // posted above can run on this thread, so the keep-alive's first state check
                    // passes.
                    state = STATE_CONNECTED;
                }
            }
        });

    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setAddress(String ip, int port) {
        this.host = ip;
        this.port = port;
    }

    /**
     * Stops the RTSP client.
     */
    public void stop() {
        // Posted behind any pending start task, so start followed by stop connects first and then
        // aborts.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.d("stop mirror");
                // abort itself sets STOPPED, so STOPPING is seen only while abort runs.
                if (state != STATE_STOPPED) {
                    state = STATE_STOPPING;
                    abort();
                }
            }
        });

    }
}
