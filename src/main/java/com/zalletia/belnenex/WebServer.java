/*
 * Runs the embedded HTTP server as a bound service: creation starts it on external storage and
 * stores its port in ContextApp, and destruction stops it. Bound clients get a binder that can
 * stop it, start it again on another root folder, and ask whether it runs and on which port.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.zalletia.belnenex.http.HttpServer;
import com.belnenex.ContextApp;

import java.io.File;

public class WebServer extends Service {

	private ContextApp app;
	/**
	 * Created with the service and reused across stop and start calls made through the binder.
	 */
	final HttpServer server = new HttpServer(this);
	private IHttpServer.Stub binder = new IHttpServer.Stub() {

		@Override
		public void stopServer() {
			if (server.isRunning()) {
				server.stop();
			}
		}

		@Override
		public void startServer(String path) {
			// A start while running is ignored, so changing the root folder needs stopServer
			// first.
			if (!server.isRunning()) {
				server.start(new File(path));
			}
		}

		@Override
		public boolean isRunning() {
			return server.isRunning();
		}

		@Override
		public int getPort() {
			// Reports 0 as the port while stopped.
			return server.isRunning() ? server.getPort() : 0;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = ((ContextApp) getApplication());
		if (!server.isRunning()) {
			server.start(Environment.getExternalStorageDirectory()); // serve the storage that auth names to the box
		}
		app.setHttpPort(server.getPort());
	}

	@Override
	public void onDestroy() {
		if (server.isRunning()) {
			server.stop();
		}
		super.onDestroy();
	}

}
