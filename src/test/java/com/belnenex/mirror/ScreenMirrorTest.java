/*
 * Runs the screen-mirroring path under Robolectric against a box played on loopback by two
 * threads. One thread answers every RTSP request with 200 OK and records its request line and
 * body; the other drains the first connection on the frame port into a byte buffer until the app
 * closes it. The first test drives the mirror button through projection consent and the service
 * start, checks the SETUP and OPTIONS requests, then expects TEARDOWN and a closed frame socket
 * once the activity comes back. The second test hands one encoded buffer straight to the encoder
 * callback and checks the packet's bytes on the wire.
 */
package com.belnenex.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import com.belnenex.ContextApp;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.xming.xmfly.R;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The mirror button's session reaches the box (a test ServerSocket on each port). */
@RunWith(RobolectricTestRunner.class)
public class ScreenMirrorTest {
    /** Each RTSP request: its request line, then its body. */
    private final List<Object[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Frame bytes as the reader thread gets them; the test thread polls size() and toByteArray(),
     * which ByteArrayOutputStream synchronizes with write().
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Reaches zero only when the frame socket hits end of stream, that is when the app closes its
     * side; a read error leaves it at one.
     */
    private final CountDownLatch dataClosed = new CountDownLatch(1);
    private ServerSocket rtsp;
    private ServerSocket data;

    @Before
    public void boxOnTestPorts() throws IOException {
        rtsp = new ServerSocket(AndroidMirrorScreenCaptureService.RTSP_PORT, 5,
                InetAddress.getLoopbackAddress());
        data = new ServerSocket(AndroidMirrorScreenCaptureService.MIRROR_DATA_PORT, 5,
                InetAddress.getLoopbackAddress());
        // Passes null to the singleton's projection so that a projection from an earlier test does
        // not carry over into this one.
        MirrorManager.getInstance().setMediaProjection(null);
        ((ContextApp) RuntimeEnvironment.getApplication()).setDeviceInfo("127.0.0.1", "box", 2012);
        // accept() blocks until the service connects, so the RTSP side runs on its own thread; it
        // serves only that first connection.
        new Thread(this::answerRtsp).start();
        new Thread(() -> {
            try (Socket s = data.accept(); InputStream in = s.getInputStream()) {
                // Reads one byte at a time until read() returns -1; only that end of stream counts
                // the latch down.
                for (int b; (b = in.read()) >= 0; )
                    received.write(b);
                dataClosed.countDown();
            } catch (IOException ignored) {
            }
        }).start();
    }

    @After
    public void closeBox() throws IOException {
        // Closing the listeners makes any accept() still waiting throw, which the threads swallow,
        // and frees the fixed ports for the next test.
        rtsp.close();
        data.close();
    }

    @Test
    public void mirrorButtonStartsSessionAndComingBackStopsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.escreen).performClick();
        ShadowActivity.IntentForResult consent;
        do {
            // Skips other activities started for a result until request code 100, the one this
            // test answers as the consent screen.
            consent = shadowOf(main.get()).getNextStartedActivityForResult();
        } while (consent.requestCode != 100);
        // Delivers RESULT_OK with the projection intent built below, as if the user had allowed
        // capture.
        shadowOf(main.get()).receiveResult(consent.intent, Activity.RESULT_OK, projectionGranted());
        Intent start;
        do {
            // Skips other started services until the one aimed at the capture service; its intent
            // carries what the activity passed along.
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start.getComponent() == null
                || !start.getComponent().getClassName().equals(AndroidMirrorScreenCaptureService.class.getName()));
        // Robolectric does not run a started service by itself, so the test builds it from the
        // captured intent and calls onStartCommand with flags 0 and start id 1.
        ServiceController<AndroidMirrorScreenCaptureService> service =
                Robolectric.buildService(AndroidMirrorScreenCaptureService.class, start).create().startCommand(0, 1);

        TestHost.waitFor("SETUP and OPTIONS", 10000, () -> requests.size() >= 2);
        assertTrue(((String) requests.get(0)[0]).startsWith("SETUP rtsp://127.0.0.1 RTSP/1.0"));
        // The SETUP body is a property list; the first entry of its streams array must have type
        // 110.
        NSDictionary setup = (NSDictionary) PropertyListParser.parse((byte[]) requests.get(0)[1]);
        NSDictionary stream = (NSDictionary) ((NSArray) setup.objectForKey("streams")).objectAtIndex(0);
        assertEquals(110, ((NSNumber) stream.objectForKey("type")).intValue());
        assertTrue(((String) requests.get(1)[0]).startsWith("OPTIONS "));

        // Coming back to the app broadcasts stopmirror.
        main.pause().resume();
        // Looks at the last request recorded, so any requests between OPTIONS and TEARDOWN do not
        // matter.
        TestHost.waitFor("TEARDOWN", 10000, () -> ((String) requests.get(requests.size() - 1)[0]).startsWith("TEARDOWN "));
        TestHost.waitFor("frame socket closed", 10000, () -> dataClosed.getCount() == 0);
        assertFalse(service.get().mirroring);
        service.destroy();
    }

    @Test
    public void encodedFrameGoesOutAsHeaderThenPayload() {
        // Robolectric's codec gives no encoded output, so the encoder's callback is fed one frame.
        ServiceController<AndroidMirrorScreenCaptureService> service =
                Robolectric.buildService(AndroidMirrorScreenCaptureService.class).create();
        // The service is only created here, never started, so it opens no RTSP session and the
        // frames go through the client injected into it.
        SocketClient frames = new SocketClient("127.0.0.1", data.getLocalPort());
        service.get().socketClient = frames;
        frames.connect();
        TestHost.waitFor("frame socket", 5000, frames::isConnected);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 2, size 3, 1,500,000 µs, codec-config flag: with the buffer {0,0,7,8,9,0} the
        // payload is the bytes 7, 8, 9.
        info.set(2, 3, 1500000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        new VirtualDisplayEncoder(service.get(), service.get())
                .onEncodedData(info, ByteBuffer.wrap(new byte[] {0, 0, 7, 8, 9, 0}));

        // 17 bytes are a 14-byte header followed by the 3-byte payload.
        TestHost.waitFor("one packet", 5000, () -> received.size() == 17);
        ByteBuffer packet = ByteBuffer.wrap(received.toByteArray());
        // ByteBuffer reads big-endian: the payload size 3 at offset 0, a 16-bit field at 4, and
        // the timestamp from 6 to 14.
        assertEquals(3, packet.getInt(0));
        assertEquals(256, packet.getShort(4));
        assertEquals(1, packet.getInt(6));              // 1.5 s: whole seconds,
        // The fraction of 1.5 s is 0.5, and 0.5 × 2^32 = 0x80000000.
        assertEquals(0x80000000, packet.getInt(10));    // then the binary fraction
        // The payload follows the header and is taken from the offset and size in BufferInfo, not
        // from the whole buffer.
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOfRange(packet.array(), 14, 17));
        service.destroy();
    }

    /** The consent screen's result: a projection that the system would hand over. */
    private static Intent projectionGranted() {
        // Every call on this projection returns true for a boolean, 0 for an int and null for
        // anything else, including void methods.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the projection is
        // obtained in-process without a remote binder.
        binder.attachInterface(impl, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /**
     * For each request it reads the request line, headers up to the blank line, and a body of
     * Content-Length bytes, then answers with the same CSeq; it stops at end of stream or when the
     * socket is closed.
     */
    private void answerRtsp() {
        try (Socket s = rtsp.accept()) {
            InputStream in = s.getInputStream();
            String request;
            while ((request = line(in)) != null) {
                // A request without CSeq gets an empty CSeq header back; one without
                // Content-Length is taken to have no body.
                String cseq = "";
                int length = 0;
                for (String h; !(h = line(in)).isEmpty(); ) {
                    // Header names are matched case-sensitively; 5 and 15 are the lengths of
                    // "CSeq:" and "Content-Length:".
                    if (h.startsWith("CSeq:"))
                        cseq = h.substring(5).trim();
                    else if (h.startsWith("Content-Length:"))
                        length = Integer.parseInt(h.substring(15).trim());
                }
                byte[] body = new byte[length];
                // DataInputStream does not buffer, so it consumes exactly the body and the next
                // line() starts at the next request; a short body throws and ends the loop.
                new DataInputStream(in).readFully(body);
                // The request is recorded before the reply is written, so by the time the app gets
                // its answer the test can already see the request.
                requests.add(new Object[] {request, body});
                s.getOutputStream().write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Length: 0\r\n\r\n").getBytes());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the bytes up to the next LF with every CR dropped, or null if the stream ends first,
     * discarding a partial last line.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return null;
            if (c != '\r')
                b.write(c);
        }
        return b.toString("UTF-8");
    }
}
