/*
 * Defines a Binder interface that starts, stops and queries an HTTP server from another process.
 * Stub checks the interface token on each incoming call and passes the call to the abstract
 * method. It writes the no-exception header and then any result into the reply. asInterface
 * returns the local object when the binder lives in the same process, and otherwise wraps the
 * binder in HttpServerProxy.
 */
package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHttpServer extends IInterface {
	
	void startServer(String root) throws RemoteException;
	void stopServer() throws RemoteException;
	boolean isRunning() throws RemoteException;
	int getPort() throws RemoteException;
	
	abstract class Stub extends Binder implements IHttpServer{
		private static final String DESCRIPTOR = "com.zalletia.belnenex.IHttpServer";
		/**
		 * The codes follow declaration order from FIRST_CALL_TRANSACTION, so any sender must use
		 * the same numbers and DESCRIPTOR for a call to reach the right method.
		 */
		static final int TRANSACTION_startServer = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stopServer = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPort = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IHttpServer asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin!=null && iin instanceof IHttpServer) {
				return (IHttpServer)iin;
			}

			return new HttpServerProxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch(code) {
				// Answers the system's interface query with the descriptor string, without an
				// interface check.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_startServer:
					data.enforceInterface(DESCRIPTOR);
					startServer(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_stopServer:
					data.enforceInterface(DESCRIPTOR);
					stopServer();
					reply.writeNoException();
					return true;
				case TRANSACTION_isRunning:
					data.enforceInterface(DESCRIPTOR);
					boolean flag = isRunning();
					reply.writeNoException();
					// The boolean travels as an int, 1 for true and 0 for false.
					reply.writeInt(flag ? 1 : 0);
					return true;
				case TRANSACTION_getPort:
					data.enforceInterface(DESCRIPTOR);
					int port = getPort();
					reply.writeNoException();
					reply.writeInt(port);
					return true;
			}
			
			// Codes not handled here fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
