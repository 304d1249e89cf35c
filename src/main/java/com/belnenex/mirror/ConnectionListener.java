/*
 * Callback through which a connection client reports an event code, optionally with an exception.
 */
package com.belnenex.mirror;

public interface ConnectionListener {
    public abstract void onEvent(int eventCode, Exception e);
}
