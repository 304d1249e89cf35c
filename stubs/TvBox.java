/*
 * TvBox: a stand-in for the TV box that the app drives, for runs and tests on this machine.
 * It is not the device and rebuilds none of it: it only answers the app's protocol the way the
 * app's own code expects, and prints what it receives.
 *
 *   java stubs/TvBox.java [options]        (JDK 17, no dependencies; --help lists the options)
 *
 * - UDP discovery (port 48689): a "FindECloudBox" probe is answered, to the sender's address and
 *   port, with "ECloudBox516:<name>:<control port>:<speaker port>".
 * - Control socket (TCP, default 2012, several clients): CRLF-framed messages (command line, field
 *   lines, an empty line) are printed one per line as "MSG <command> | <field> | ...". Only the
 *   messages whose replies the app reads are answered, each in one write, in the exact form its
 *   caller parses (see reply() below).
 * - auth "<storage path> <http port> onelong" is remembered with the sender's address; Openfile and
 *   Savefile then make the box fetch that path from the phone's HTTP server in the background and
 *   print "FETCHED <path> <n> bytes".
 * - Mirror: RTSP requests on port 7000 are answered "RTSP/1.0 200 OK" with their CSeq echoed; bytes
 *   on the mirror data port 7100 are counted and the total printed every second and at close.
 * Runs until killed.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers the box's discovery probe and serves the control, RTSP and mirror-data sockets, all from
 * the static state of one process. main parses the options, binds the UDP socket and the three TCP
 * listeners, starts daemon accept loops and the mirror meter, and then runs the discovery loop on
 * its own thread, which keeps the process alive. Each accepted connection is handled on its own
 * daemon thread, and out() is synchronized so lines printed by different threads do not
 * interleave. Every control client shares the Media and Images state, and the phone host and HTTP
 * port from the latest auth on any connection, which fetch falls back to when its own connection
 * has sent no auth. Media simulates playback from the clock: the position is the stored base plus
 * the time elapsed while playing, capped at the fixed duration.
 */
public class TvBox {
    static final int DISCOVERY_PORT = 48689;
    static final String PROBE = "FindECloudBox";

    // options
    static String name = "TvBoxStandIn";
    static String bind = "0.0.0.0";
    static int controlPort = 2012;
    static int speakerPort = 25123;
    static int rtspPort = 7000;
    static int mirrorPort = 7100;

    // fixed answers
    static final int SERVER_VERSION = 23;          // > 22: the players use the combined replies
    static final String FEATURES = "remote,mouse,image,audio,video,mirror";
    static final int SCREEN_WIDTH = 1920;
    static final int SCREEN_HEIGHT = 1080;
    static final int MAX_VOLUME = 15;

    // the phone's HTTP server, from the last auth
    static volatile String lastPhoneHost;
    static volatile int lastHttpPort;

    static final AtomicInteger clientIds = new AtomicInteger();
    static final AtomicLong mirrorTotal = new AtomicLong();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = null;
            int eq = a.indexOf('=');
            if (a.startsWith("--") && eq > 0) {
                v = a.substring(eq + 1);
                a = a.substring(0, eq);
            }
            if (a.equals("--help") || a.equals("-h")) {
                usage();
                return;
            }
            if (!List.of("--name", "--bind", "--port", "--speaker-port", "--rtsp-port", "--mirror-port").contains(a)) {
                System.err.println("unknown option " + a);
                usage();
                System.exit(2);
            }
            if (v == null) {
                if (i + 1 >= args.length) {
                    System.err.println("missing value for " + a);
                    usage();
                    System.exit(2);
                }
                v = args[++i];
            }
            switch (a) {
                case "--name": name = v; break;
                case "--bind": bind = v; break;
                case "--port": controlPort = Integer.parseInt(v); break;
                case "--speaker-port": speakerPort = Integer.parseInt(v); break;
                case "--rtsp-port": rtspPort = Integer.parseInt(v); break;
                case "--mirror-port": mirrorPort = Integer.parseInt(v); break;
            }
        }

        InetAddress addr = InetAddress.getByName(bind);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(addr, DISCOVERY_PORT));
        ServerSocket control = listen(addr, controlPort);
        ServerSocket rtsp = listen(addr, rtspPort);
        ServerSocket mirror = listen(addr, mirrorPort);

        daemon("control-accept", () -> acceptLoop(control, TvBox::controlClient));
        daemon("rtsp-accept", () -> acceptLoop(rtsp, TvBox::rtspClient));
        daemon("mirror-accept", () -> acceptLoop(mirror, TvBox::mirrorClient));
        daemon("mirror-meter", TvBox::mirrorMeter);

        out("READY name=" + name + " bind=" + bind + " discovery=udp/" + DISCOVERY_PORT
                + " control=" + controlPort + " speaker=" + speakerPort
                + " rtsp=" + rtspPort + " mirror=" + mirrorPort);
        discoveryLoop(udp);
    }

    static void usage() {
        System.out.println("TvBox: a stand-in for the TV box that the app drives (runs and tests on this machine).\n"
                + "usage: java stubs/TvBox.java [options]\n"
                + "  --name NAME          name announced to the discovery probe (default TvBoxStandIn)\n"
                + "  --bind ADDRESS       address every listener binds (default 0.0.0.0)\n"
                + "  --port N             control port, TCP (default 2012)\n"
                + "  --speaker-port N     speaker port announced to the probe (default 25123)\n"
                + "  --rtsp-port N        mirror RTSP port, TCP (default 7000)\n"
                + "  --mirror-port N      mirror data port, TCP (default 7100)\n"
                + "  --help               this text\n"
                + "The discovery probe is always taken on UDP " + DISCOVERY_PORT + ". Runs until killed.");
    }

    static synchronized void out(String s) {
        System.out.println(s);
        System.out.flush();
    }

    static void daemon(String threadName, Runnable r) {
        Thread t = new Thread(r, threadName);
        t.setDaemon(true);
        t.start();
    }

    static ServerSocket listen(InetAddress addr, int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(addr, port));
        return ss;
    }

    interface ClientHandler {
        void handle(Socket s) throws IOException;
    }

    static void acceptLoop(ServerSocket ss, ClientHandler h) {
        while (true) {
            try {
                Socket s = ss.accept();
                daemon("client " + s.getRemoteSocketAddress(), () -> {
                    try {
                        h.handle(s);
                    } catch (IOException e) {
                        out("ERROR " + s.getRemoteSocketAddress() + ": " + e);
                    } finally {
                        try {
                            s.close();
                        } catch (IOException ignore) {
                        }
                    }
                });
            } catch (IOException e) {
                out("ERROR accept on " + ss.getLocalPort() + ": " + e);
            }
        }
    }

    // ---------------------------------------------------------------- discovery

    // The probe is five big-endian ints (the fourth is the payload length), then the payload.
    static void discoveryLoop(DatagramSocket udp) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] d = p.getData();
                int off = p.getOffset();
                int len = p.getLength();
                String payload = null;
                if (len >= 20) {
                    int plen = ((d[off + 12] & 255) << 24) | ((d[off + 13] & 255) << 16)
                            | ((d[off + 14] & 255) << 8) | (d[off + 15] & 255);
                    if (plen >= 0 && 20 + plen <= len)
                        payload = new String(d, off + 20, plen, StandardCharsets.UTF_8);
                }
                String from = p.getAddress().getHostAddress() + ":" + p.getPort();
                if (PROBE.equals(payload)) {
                    String reply = "ECloudBox516:" + name + ":" + controlPort + ":" + speakerPort;
                    byte[] r = reply.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
                    out("PROBE from " + from + " -> " + reply);
                } else {
                    out("UDP from " + from + " ignored (" + len + " bytes, not a probe)");
                }
            } catch (IOException e) {
                out("ERROR discovery: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- control socket

    static class Client {
        final int id;
        final String host;
        final OutputStream os;
        int httpPort;        // from this connection's auth, 0 until then

        Client(int id, String host, OutputStream os) {
            this.id = id;
            this.host = host;
            this.os = os;
        }
    }

    static void controlClient(Socket s) throws IOException {
        Client c = new Client(clientIds.incrementAndGet(), s.getInetAddress().getHostAddress(), s.getOutputStream());
        out("CONNECT client " + c.id + " from " + s.getRemoteSocketAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String command = null;
        List<String> fields = new ArrayList<>();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    if (command != null) {
                        handleMessage(c, command, fields);
                        command = null;
                        fields = new ArrayList<>();
                    }
                } else if (command == null) {
                    command = line;
                } else {
                    fields.add(line);
                }
            }
        } catch (IOException e) {
            out("ERROR client " + c.id + ": " + e);
        }
        if (command != null)
            out("PARTIAL client " + c.id + " (no closing empty line): " + describe(command, fields));
        out("DISCONNECT client " + c.id);
    }

    static String describe(String command, List<String> fields) {
        StringBuilder sb = new StringBuilder(command);
        for (String f : fields)
            sb.append(" | ").append(f);
        return sb.toString();
    }

    static void handleMessage(Client c, String command, List<String> fields) throws IOException {
        out("MSG " + describe(command, fields));
        String first = fields.isEmpty() ? "" : fields.get(0);
        String[] words = first.trim().split(" +");
        String reply = null;
        switch (command) {
            case "auth": {
                // "<storage path> <http port> <password>": the port is the second word from the end
                if (words.length >= 3) {
                    try {
                        c.httpPort = Integer.parseInt(words[words.length - 2]);
                        lastPhoneHost = c.host;
                        lastHttpPort = c.httpPort;
                        out("AUTH phone http server at http://" + c.host + ":" + c.httpPort);
                    } catch (NumberFormatException e) {
                        out("AUTH without a port number: " + first);
                    }
                }
                break;
            }
            case "serverinfo":
                // FindDeviceActivity.readVersion parses all that one read returns as "version:<n>",
                // so nothing may follow the number.
                reply = "version:" + SERVER_VERSION;
                break;
            case "getFeatures":
                reply = "server_features:" + FEATURES;
                break;
            case "CheckACK":
                // read into a 10-byte buffer and dropped
                reply = "ACK";
                break;
            case "GETFBINFO":
                // ScreenSizeFetcher splits a 64-byte buffer on CRLF; the CRLF after the height
                // keeps the buffer's unused zero bytes out of the height.
                reply = SCREEN_WIDTH + "\r\n" + SCREEN_HEIGHT + "\r\n";
                break;
            case "MediaControl":
                reply = Media.control(words);
                break;
            case "ImageControl":
                reply = Images.control(words);
                break;
            case "Openfile":
            case "Savefile": {
                // "Open|Save <url-encoded path> <mime>[ <prev> <next>]"
                if (words.length >= 2) {
                    String path = words[1];
                    String mime = words.length >= 3 ? words[2] : "";
                    if (command.equals("Openfile")) {
                        if (mime.startsWith("audio") || mime.startsWith("video"))
                            Media.open(path);
                        else if (mime.startsWith("image"))
                            Images.open(path);
                    }
                    fetch(c, path);
                }
                break;
            }
            case "KEYEVENT":
                // volume keys move the box's volume, which the players read back
                if (first.trim().equals("24"))
                    Media.stepVolume(1);
                else if (first.trim().equals("25"))
                    Media.stepVolume(-1);
                break;
            default:
                break;
        }
        if (reply != null) {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            synchronized (c.os) {
                // one write, so the caller's single read gets the whole reply
                c.os.write(b);
                c.os.flush();
            }
            out("REPLY " + reply.replace("\r\n", "\\r\\n"));
        }
    }

    // ---------------------------------------------------------------- media (audio and video)

    static class Media {
        static final int DURATION = 100000;   // ms
        static boolean opened;
        static boolean playing;
        static long basePosition;             // ms, at sinceMillis
        static long sinceMillis;
        static int volume = 7;

        static synchronized int position() {
            if (!opened)
                return 0;
            long p = basePosition;
            if (playing)
                p += System.currentTimeMillis() - sinceMillis;
            if (p >= DURATION) {
                p = DURATION;
                basePosition = DURATION;
                playing = false;
            }
            return (int) p;
        }

        static synchronized void open(String path) {
            opened = true;
            playing = true;
            basePosition = 0;
            sinceMillis = System.currentTimeMillis();
        }

        static synchronized void seek(long ms) {
            basePosition = Math.max(0, Math.min(DURATION, ms));
            sinceMillis = System.currentTimeMillis();
        }

        static synchronized void stepVolume(int delta) {
            volume = Math.max(0, Math.min(MAX_VOLUME, volume + delta));
        }

        static String combined() {
            return "CurrentPosition:" + position() + " MediaDuration:" + DURATION
                    + " CurrentVolume:" + volume + "/" + MAX_VOLUME;
        }

        // Returns the reply, or null for the commands that the app does not read back.
        static synchronized String control(String[] w) {
            String cmd = w[0];
            String arg = w.length > 1 ? w[1] : "";
            switch (cmd) {
                // short replies: read into a 10-byte buffer and parsed whole, so no line end
                case "getCurrentPos":
                    return String.valueOf(position());
                case "getDuration":
                    return String.valueOf(DURATION);
                case "getVolume":
                    return volume + "/" + MAX_VOLUME;
                // combined replies: searched with CurrentPosition:, MediaDuration:, CurrentVolume:v/max
                case "getCurrentPosition":
                case "getMediaDuration":
                case "getCurrentVolume":
                    return combined();
                case "play":
                    if (opened && !playing) {
                        basePosition = position();
                        sinceMillis = System.currentTimeMillis();
                        playing = true;
                    }
                    return null;
                case "pause":
                    basePosition = position();
                    playing = false;
                    return null;
                case "seekTo":
                    try {
                        seek(Long.parseLong(arg));
                    } catch (NumberFormatException ignore) {
                    }
                    return null;
                case "setVolume":
                    try {
                        volume = Math.max(0, Math.min(MAX_VOLUME, Integer.parseInt(arg)));
                    } catch (NumberFormatException ignore) {
                    }
                    return null;
                case "finish":
                    opened = false;
                    playing = false;
                    basePosition = 0;
                    return null;
                default:
                    return null;
            }
        }
    }

    // ---------------------------------------------------------------- images

    static class Images {
        static String current;                // the shown image's path as Openfile carried it

        static synchronized void open(String path) {
            current = path;
        }

        static synchronized String control(String[] w) {
            if (w[0].equals("imagecurrentpos"))
                return current != null ? current : "none"; // one read of up to 2048 bytes
            if (w[0].equals("finish"))
                current = null;
            return null;
        }
    }

    // ---------------------------------------------------------------- fetching pushed files

    static void fetch(Client c, String path) {
        String host = c.httpPort != 0 ? c.host : lastPhoneHost;
        int port = c.httpPort != 0 ? c.httpPort : lastHttpPort;
        if (host == null || port == 0) {
            out("FETCH FAILED " + path + ": no auth yet, the phone's HTTP port is unknown");
            return;
        }
        String url = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port + path;
        daemon("fetch " + path, () -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code != 200) {
                    out("FETCH FAILED " + path + ": HTTP " + code + " from " + url);
                    return;
                }
                long n = 0;
                try (InputStream in = conn.getInputStream()) {
                    byte[] b = new byte[65536];
                    int r;
                    while ((r = in.read(b)) > 0)
                        n += r;
                }
                out("FETCHED " + path + " " + n + " bytes");
            } catch (IOException e) {
                out("FETCH FAILED " + path + ": " + e + " (" + url + ")");
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        });
    }

    // ---------------------------------------------------------------- mirror: RTSP

    static void rtspClient(Socket s) throws IOException {
        out("RTSP CONNECT " + s.getRemoteSocketAddress());
        InputStream in = s.getInputStream();
        OutputStream os = s.getOutputStream();
        while (true) {
            String requestLine = readHeaderLine(in);
            if (requestLine == null)
                break;
            if (requestLine.isEmpty())
                continue;
            String cseq = null;
            int contentLength = 0;
            String h;
            while ((h = readHeaderLine(in)) != null && !h.isEmpty()) {
                int colon = h.indexOf(':');
                if (colon < 0)
                    continue;
                String key = h.substring(0, colon).trim();
                String value = h.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("CSeq"))
                    cseq = value;
                else if (key.equalsIgnoreCase("Content-Length"))
                    contentLength = Integer.parseInt(value);
            }
            int got = 0;
            byte[] skip = new byte[4096];
            while (got < contentLength) {
                int r = in.read(skip, 0, Math.min(skip.length, contentLength - got));
                if (r < 0)
                    break;
                got += r;
            }
            out("RTSP " + requestLine + " (CSeq " + cseq + ", body " + got + " bytes)");
            String reply = "RTSP/1.0 200 OK\r\n" + (cseq != null ? "CSeq: " + cseq + "\r\n" : "")
                    + "Content-Length: 0\r\n\r\n";
            os.write(reply.getBytes(StandardCharsets.US_ASCII));
            os.flush();
            if (h == null)
                break;
        }
        out("RTSP DISCONNECT " + s.getRemoteSocketAddress());
    }

    // a CRLF (or LF) ended line, null at the end of the stream
    static String readHeaderLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') {
                String line = b.toString(StandardCharsets.UTF_8);
                return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            }
            b.write(ch);
        }
        return b.size() > 0 ? b.toString(StandardCharsets.UTF_8) : null;
    }

    // ---------------------------------------------------------------- mirror: data

    static void mirrorClient(Socket s) throws IOException {
        out("MIRROR CONNECT " + s.getRemoteSocketAddress());
        InputStream in = s.getInputStream();
        byte[] b = new byte[65536];
        long n = 0;
        try {
            int r;
            while ((r = in.read(b)) > 0) {
                n += r;
                mirrorTotal.addAndGet(r);
            }
        } finally {
            out("MIRROR CLOSED " + s.getRemoteSocketAddress() + " after " + n + " bytes (total "
                    + mirrorTotal.get() + ")");
        }
    }

    static void mirrorMeter() {
        long shown = 0;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            long now = mirrorTotal.get();
            if (now != shown) {
                out("MIRROR " + now + " bytes received so far");
                shown = now;
            }
        }
    }
}
