/*
 * Wraps one TCP socket that is connected in the background and then written to synchronously. It
 * reports connect success or failure to a listener by event code. When the socket is already
 * connected, connect just reports success; otherwise a new thread resolves the host and connects
 * with a five-second timeout. A failed send closes the socket.
 */
package com.belnenex.mirror;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {

    public final static int EVENT_CONNECTED = 1;
    public final static int EVENT_CONNECT_FAILED = 2;

    private String host;
    private int port;
    private SocketListener listener;
    /**
     * Created once with the client. A closed java.net.Socket cannot be connected again, so
     * reconnecting needs a new SocketClient.
     */
    final Socket socket = new Socket();

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;

    }

    public Socket getSocket() {
        return socket;
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    public boolean send(byte[] buf) {
        return send(buf, buf.length);
    }

    /**
     * Writes the first len bytes of buf. Returns false without writing when not connected, and
     * returns false after closing the socket when the write or flush throws.
     */
    public boolean send(byte[] buf, int len) {
        boolean result = false;
        if (socket.isConnected()) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(buf, 0, len);
                out.flush();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }

        return result;
    }

    public void connect() {
        if (!socket.isConnected()) {
            // Host lookup and connect block, so they run on a new thread, and the listener is
            // called on that thread rather than the caller's.
            new Thread() {
                @Override
                public void run() {
                    try {
                        InetAddress ip = InetAddress.getByName(host);
                        socket.connect(new InetSocketAddress(ip, port), 5000);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onConnectFailed();
                        return;
                    }
                    if (socket.isConnected()) {
                        onConnected();
                    } else {
                        onConnectFailed();
                    }
                }
            }.start();
        } else {
            // The socket is already connected, so the listener is called at once on the caller's
            // thread.
            onConnected();
        }
    }

    protected void onConnectFailed() {
        if (listener != null) {
            listener.onSocketEvent(EVENT_CONNECT_FAILED);
        }
    }

    protected void onConnected() {
        if (listener != null) {
            listener.onSocketEvent(EVENT_CONNECTED);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return socket.isConnected();
    }
}
