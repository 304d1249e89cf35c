/*
 * Client side of a Binder interface to an HTTP server, reached through the IBinder given to the
 * constructor. Each call obtains request and reply parcels and writes the interface token. It then
 * runs a synchronous transact with the matching Stub code, rethrows any remote exception through
 * readException, reads the result and recycles both parcels in finally.
 */
package com.zalletia.belnenex;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class HttpServerProxy implements IHttpServer {
    private IBinder remote;

    HttpServerProxy(IBinder binder) {
        remote = binder;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * The same string is written as the token by every call below, and the receiving side must see
     * this exact value.
     */
    public String getInterfaceDescriptor() {
        return "com.zalletia.belnenex.IHttpServer";
    }

    @Override
    public boolean isRunning() throws RemoteException {
        boolean result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
            remote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
            _reply.readException();
            // The boolean arrives as an int, and any nonzero value means running.
            if (_reply.readInt() != 0) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void startServer(String dir) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
            // The directory path is the only argument and is sent as a string.
            _data.writeString(dir);
            this.remote.transact(Stub.TRANSACTION_startServer, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void stopServer() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
            this.remote.transact(Stub.TRANSACTION_stopServer, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public int getPort() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
            this.remote.transact(Stub.TRANSACTION_getPort, _data, _reply, 0);
            _reply.readException();
            // The port is read only after readException, so a remote failure throws instead of
            // returning a value.
            return _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
