/*
 * Starts WebServer as a Robolectric service with external storage mounted on a temporary folder,
 * asks its binder for the port, and talks raw HTTP to it over loopback sockets. request sends one
 * request and reads until the server closes the connection. bodyStart, head and body split the
 * reply at the blank line that ends the headers. The tests cover sending a file, listing a folder,
 * 404 for missing or outside paths, a multipart upload followed by a delete, and the front page at
 * "/".
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The phone's HTTP server as WebServer starts it, over a real socket: what the box and a browser ask. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceController<WebServer> service;
    private int port;

    @Before
    public void startServer() throws Exception {
        // Mounting storage at the temp root gives the server its root folder, as the front-page
        // test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        service = Robolectric.buildService(WebServer.class).create();
        // asInterface wraps the binder in the IHttpServer interface, whose getPort gives the port
        // the requests connect to.
        port = IHttpServer.Stub.asInterface(service.get().onBind(null)).getPort();
    }

    @After
    public void stopServer() {
        service.destroy();
    }

    @Test
    public void sendsFileNamedByEncodedPathWithTypeAndLength() throws Exception {
        // 70000 bytes cycling through all 256 values, larger than request's 8192-byte buffer, so a
        // lost, doubled or shifted chunk shows in the byte compare.
        byte[] song = new byte[70000];
        for (int i = 0; i < song.length; i++)
            song[i] = (byte) i;
        File file = tmp.newFile("my song.mp3");
        Files.write(file.toPath(), song);

        // The path is URL-encoded, including the space in "my song.mp3".
        byte[] response = request("GET " + URLHelper.encodePath(file.getAbsolutePath()) + " HTTP/1.1\r\n\r\n");

        String head = head(response);
        assertTrue(head, head.startsWith("HTTP/1.1 200"));
        // The type follows from the .mp3 extension and the length from the file size.
        assertTrue(head, head.contains("Content-Type: audio/mpeg\r\n"));
        assertTrue(head, head.contains("Content-Length: 70000\r\n"));
        assertArrayEquals(song, body(response));
    }

    @Test
    public void listsFolderAndAnswersMissingPathWith404() throws Exception {
        File dir = tmp.newFolder("docs");
        new File(dir, "report one.pdf").createNewFile();

        // The folder is asked for by its plain path with a trailing slash; the missing file is
        // named inside that existing folder.
        String listing = new String(request("GET " + dir.getAbsolutePath() + "/ HTTP/1.1\r\n\r\n"), StandardCharsets.UTF_8);
        String missing = new String(request("GET " + dir.getAbsolutePath() + "/gone.pdf HTTP/1.1\r\n\r\n"), StandardCharsets.UTF_8);

        assertTrue(listing, listing.startsWith("HTTP/1.1 200"));
        // Links in the listing carry the full path, with the space written as '+'.
        assertTrue(listing, listing.contains("href=\"" + dir.getAbsolutePath() + "/report+one.pdf\""));
        assertTrue(missing, missing.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void transferPageStoresUploadAndDeletesFile() throws Exception {
        File dir = tmp.newFolder("inbox");
        // The line "--not the boundary" starts with "--" but not with "--XyZ", so it must stay in
        // the file. The CRLF before "--XyZ--" belongs to the closing delimiter, so the stored
        // content ends with the CRLF after that line.
        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n" + "line one\r\n--not the boundary\r\n" + "\r\n--XyZ--\r\n";

        // part is all ASCII, so its length in chars equals its length in bytes, as Content-Length
        // needs.
        String upload = new String(request("POST " + dir.getAbsolutePath() + "/ HTTP/1.1\r\n"
                + "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + part.length() + "\r\n\r\n"
                + part), StandardCharsets.UTF_8);

        File stored = new File(dir, "new photo.jpg");
        assertTrue(upload, upload.startsWith("HTTP/1.1 200") && upload.contains("new photo.jpg"));
        assertEquals("line one\r\n--not the boundary\r\n", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));

        // The delete goes as a GET with the file name in the query, '+' for the space.
        request("GET " + dir.getAbsolutePath() + "/?delete=new+photo.jpg HTTP/1.1\r\n\r\n");

        assertFalse(stored.exists());
    }

    @Test
    public void servesOnlyTheStorageAndShowsItAtTheServersAddress() throws Exception {
        // A file in the app's own files dir, outside the storage root.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.txt");
        Files.write(own.toPath(), new byte[] {1});

        String refused = new String(request("GET " + URLHelper.encodePath(own.getAbsolutePath()) + " HTTP/1.1\r\n\r\n"), StandardCharsets.UTF_8);
        // "/" maps to the storage root, whose path the page shows as its heading.
        String front = new String(request("GET / HTTP/1.1\r\n\r\n"), StandardCharsets.UTF_8);

        assertTrue(refused, refused.startsWith("HTTP/1.1 404"));
        assertTrue(front, front.startsWith("HTTP/1.1 200") && front.contains("<h1>" + tmp.getRoot() + "/</h1>"));
    }

    private byte[] request(String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A stalled server ends the read with a SocketTimeoutException after 10 s instead of
            // hanging the test.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until -1, so every request depends on the server closing the connection after
            // its response.
            while ((n = in.read(buffer)) != -1)
                response.write(buffer, 0, n);
            return response.toByteArray();
        }
    }

    private static int bodyStart(byte[] response) {
        // Finds the first CRLFCRLF, with i + 3 < length keeping the four-byte window inside the
        // array; for "HTTP/1.1 200\r\n\r\nX" it returns 16.
        for (int i = 0; i + 3 < response.length; i++)
            if (response[i] == '\r' && response[i + 1] == '\n' && response[i + 2] == '\r' && response[i + 3] == '\n')
                return i + 4;
        throw new AssertionError("no end of headers");
    }

    private static String head(byte[] response) {
        // ISO-8859-1 maps each byte to exactly one char, so any header bytes decode without loss.
        return new String(response, 0, bodyStart(response), StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(byte[] response) {
        int start = bodyStart(response);
        // Everything after the headers, which the file test compares with the whole file.
        return java.util.Arrays.copyOfRange(response, start, response.length);
    }
}
