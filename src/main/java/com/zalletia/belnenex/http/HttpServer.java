/*
 * Serves files under a root directory over HTTP, with one RequestHandler for each accepted
 * connection. start binds a ServerSocket, sets running, and runs an accept loop on a cached thread
 * pool that all instances share through a static field. stop clears running and closes the socket.
 * getPort gives 5454 until start has bound a port.
 */
package com.zalletia.belnenex.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {
    /**
     * Static, so starting any instance shuts down the pool, and every task on it, left by the
     * previous start.
     */
    static ExecutorService executor;
    Context context;
    private int port;
    File rootDir;
    volatile boolean running;
    ServerSocket serverSocket;

    public HttpServer(Context mContext) {
        this.port = 5454;
        this.context = mContext;
    }

    public void stop() {
        this.running = false;
        try {
            this.serverSocket.close();
        } catch (IOException e) {
        }
    }

    public void start(File dir) {
        this.rootDir = dir;
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newCachedThreadPool();
        this.port = 8888;
        boolean bound = false;
        // try successive ports until one can be bound
        do {
            try {
                this.serverSocket = new ServerSocket(this.port);
                bound = true;
            } catch (IOException e) {
                this.port++;
            }
        } while (!bound);
        this.running = true;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // accept blocks. Closing the socket in stop makes it throw, which ends the
                    // loop through the catch below.
                    while (HttpServer.this.running) {
                        HttpServer.executor.execute(new RequestHandler(HttpServer.this.context, HttpServer.this.serverSocket.accept(), HttpServer.this.rootDir));
                    }
                    HttpServer.this.running = false;
                    try {
                        HttpServer.this.serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e2) {
                    // On any failure, running is cleared and the socket closed, so isRunning turns
                    // false once the loop ends.
                    HttpServer.this.running = false;
                    try {
                        HttpServer.this.serverSocket.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } catch (Throwable th) {
                    HttpServer.this.running = false;
                    try {
                        HttpServer.this.serverSocket.close();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    throw th;
                }
            }
        });
    }

    public boolean isRunning() {
        return this.running;
    }

    public int getPort() {
        return this.port;
    }
}
