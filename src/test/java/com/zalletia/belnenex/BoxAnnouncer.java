/*
 * Binds the shared probe port, opens one reply socket per reply, and starts a daemon thread that
 * keeps answering probes; close() ends that thread by closing the sockets under it.
 */
package com.zalletia.belnenex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test side of discovery: takes the app's probe on UDP 48689 and answers it with each given reply,
 * the i-th from its own loopback address 127.0.0.(i+1), as boxes at different addresses would.
 */
public final class BoxAnnouncer implements AutoCloseable {
    /**
     * Created unbound so that SO_REUSEADDR can be set before the bind.
     */
    private final DatagramSocket probes = new DatagramSocket(null);
    private final List<DatagramSocket> boxes = new ArrayList<>();

    public BoxAnnouncer(String... replies) throws Exception {
        probes.setReuseAddress(true);
        // An earlier announcer may still hold the port, so binding is retried every 250 ms; the
        // 41st failure, after about 10 s, is thrown.
        for (int tries = 0; !probes.isBound(); tries++) {
            try {
                probes.bind(new InetSocketAddress(48689));
            } catch (SocketException busy) {
                if (tries == 40)
                    throw busy;
                Thread.sleep(250);
            }
        }
        for (int i = 0; i < replies.length; i++)
            boxes.add(new DatagramSocket(new InetSocketAddress("127.0.0." + (i + 1), 0)));
        Thread answer = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                    probes.receive(probe);
                    // ISO-8859-1 maps each byte to one char, so any probe decodes; packets without
                    // the marker get no answer.
                    if (!new String(buffer, 0, probe.getLength(), StandardCharsets.ISO_8859_1)
                            .contains("FindECloudBox"))
                        continue;
                    for (int i = 0; i < replies.length; i++) {
                        byte[] reply = replies[i].getBytes(StandardCharsets.UTF_8);
                        // Replies go to the probe's source address, so they reach the socket the
                        // app sent from.
                        boxes.get(i).send(new DatagramPacket(reply, reply.length,
                                probe.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so a thread still blocked in receive() does not keep the JVM alive.
        answer.setDaemon(true);
        answer.start();
    }

    @Override
    public void close() {
        probes.close();
        for (DatagramSocket box : boxes)
            box.close();
    }
}
