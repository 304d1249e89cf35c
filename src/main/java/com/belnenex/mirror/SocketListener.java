package com.belnenex.mirror;

public interface SocketListener {
    /**
     * Receives SocketClient.EVENT_CONNECTED or EVENT_CONNECT_FAILED, on SocketClient's connect
     * thread.
     */
    void onSocketEvent(int event);
}
