package com.zalletia.belnenex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test side of the control socket: a box's listener on an ephemeral port that takes each client on
 * a background thread, keeps every message (command line, fields) and answers the commands, or
 * "command field" queries, given to answer().
 */
public final class BoxControl implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0);
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Map<String, String> answers = new HashMap<>();
    public final List<List<String>> messages = new CopyOnWriteArrayList<>();
    private int taken;

    public BoxControl() throws IOException {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread read = new Thread(() -> read(client));
                    read.setDaemon(true);
                    read.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A box on protocol version 23 that answers each media query (position, duration, volume) with this status. */
    public static BoxControl playing(String status) throws IOException {
        return new BoxControl().answer("serverinfo", "version:23")
                .answer("MediaControl getCurrentPosition", status).answer("MediaControl getMediaDuration", status)
                .answer("MediaControl getCurrentVolume", status);
    }

    public BoxControl answer(String command, String reply) {
        answers.put(command, reply);
        return this;
    }

    /** Waits (running the main looper) up to 10 s for the next message after the last one taken whose command is this and whose first field starts so. */
    public List<String> next(String command, String field) {
        List<String>[] found = new List[1];
        TestHost.waitFor(command + " " + field, 10000, () -> {
            while (taken < messages.size()) {
                List<String> message = messages.get(taken++);
                if (message.get(0).equals(command) && message.size() > 1 && message.get(1).startsWith(field)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits (running the main looper) for a message with this command and returns it. */
    public List<String> await(String command) {
        TestHost.waitFor(command, 10000, () -> find(command) != null);
        return find(command);
    }

    /** Waits (running the main looper) up to 5 s for the message after the one next() returned last. */
    public List<String> next() {
        int n = taken++;
        TestHost.waitFor("message " + (n + 1) + " at the box", 5000, () -> messages.size() > n);
        return messages.get(n);
    }

    /** Waits (running the main looper) for the phone's connection and ends the box's side of it: the phone reads the end of the stream, the box still takes its messages. */
    public void hangUp() throws IOException {
        TestHost.waitFor("the phone's connection", 10000, () -> !clients.isEmpty());
        for (Socket client : clients)
            client.shutdownOutput();
    }

    /** The first message with this command, or null. */
    public List<String> find(String command) {
        for (List<String> message : messages)
            if (message.get(0).equals(command))
                return message;
        return null;
    }

    private void read(Socket client) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            List<String> message;
            while ((message = TestHost.readMessage(in)) != null) {
                messages.add(message);
                String query = message.get(0) + (message.size() > 1 ? " " + message.get(1).trim() : "");
                String reply = answers.getOrDefault(query, answers.get(message.get(0)));
                if (reply != null)
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException closed) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients)
            client.close();
    }
}
