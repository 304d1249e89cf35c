package com.belnenex.mirror;

import java.nio.ByteBuffer;

/**
 * One encoded unit for the mirror data socket: a 14-byte big-endian header (payload size as int,
 * type as short: 256 codec config, 257 frame; time as an 8-byte NtpTimestamp of the presentation
 * time in milliseconds) followed by the payload bytes.
 */
public class MirrorPacket {
    static final int HEADER_SIZE = 14;

    private final byte[] data;
    private final int size;
    private final short type;
    private final long time;

    public MirrorPacket(byte[] data, int size, short type, long time) {
        this.data = data;
        this.size = size;
        this.type = type;
        this.time = time;
    }

    /**
     * Sends the header, then the payload, on the caller's thread; false when either write fails.
     */
    public boolean send(SocketClient client) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        header.putInt(0, size);
        header.putShort(4, type);
        NtpTimestamp.fromMillis(time).writeTo(header, 6);
        return client.send(header.array()) && client.send(data, size);
    }
}
