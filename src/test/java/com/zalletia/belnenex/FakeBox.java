package com.zalletia.belnenex;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The box's side of the control socket for the control-screen tests: records every message and
 * answers the queries that the screens' pollers read back as stubs/TvBox.java does (each reply in
 * one write). An Openfile starts the new file at position 0.
 */
final class FakeBox implements Closeable {
    final List<List<String>> messages = new CopyOnWriteArrayList<>();
    volatile int position = 5000;
    volatile int duration = 125000;
    private final ServerSocket server = new ServerSocket(0);
    private volatile Socket client;
    private int seen;

    FakeBox() throws IOException {
        Thread t = new Thread(this::serve, "fake box");
        t.setDaemon(true);
        t.start();
    }

    /** The phone's end of the control socket. */
    Socket connect() throws IOException {
        return new Socket("127.0.0.1", server.getLocalPort());
    }

    private void serve() {
        try {
            client = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            List<String> m;
            while ((m = TestHost.readMessage(in)) != null) {
                String query = m.size() > 1 ? m.get(1).trim() : "";
                if (m.get(0).equals("Openfile"))
                    position = 0;
                String reply = reply(m.get(0), query);
                if (reply != null)
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                messages.add(m);
            }
        } catch (IOException ignored) {
        }
    }

    private String reply(String command, String query) {
        if (command.equals("serverinfo"))
            return "version:23";
        if (command.equals("ImageControl") && query.equals("imagecurrentpos"))
            return "none";
        if (!command.equals("MediaControl"))
            return null;
        switch (query) {
            case "getCurrentPosition":
            case "getMediaDuration":
            case "getCurrentVolume":
                return "CurrentPosition:" + position + " MediaDuration:" + duration + " CurrentVolume:6/15";
            case "getCurrentPos":
                return String.valueOf(position);
            case "getDuration":
                return String.valueOf(duration);
            case "getVolume":
                return "6/15";
            default:
                return null;
        }
    }

    /** Waits (running the main looper) for the next message after the last one returned whose lines start so. */
    List<String> next(String command, String field) {
        List<String>[] found = new List[1];
        TestHost.waitFor(command + " " + field, 10000, () -> {
            while (seen < messages.size()) {
                List<String> m = messages.get(seen++);
                if (m.get(0).equals(command) && m.size() > 1 && m.get(1).startsWith(field)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null)
            client.close();
    }
}
