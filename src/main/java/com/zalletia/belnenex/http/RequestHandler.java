/*
 * run drives one exchange: readRequest parses the request from one buffered stream, handle turns
 * it into a Response, and writeResponse writes that response before the socket is closed.
 * Multipart parts with a file name are streamed into temporary files in the cache folder while the
 * request is read, and their paths travel in the Request's files map to handle. When the URL names
 * a folder, handle moves each of those files into it or deletes it. Uploads are applied first,
 * then a delete, then the listing is built, so the page returned shows both changes.
 */
package com.zalletia.belnenex.http;

import android.content.Context;

import com.zalletia.belnenex.URLHelper;
import com.zalletia.push.MimeTypes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Serves one connection of the phone's HTTP server: reads one request, answers it and closes the
 * socket. The URL path is a file's absolute path ("/" stands for rootDir), served only inside
 * rootDir: a file is sent as it is; a folder gets an HTML page listing it, with an upload form (a
 * multipart POST saves the file into that folder) and a delete link per entry (?delete=name);
 * anything else gets 404.
 */
public class RequestHandler implements Runnable {
    private final Context context;
    private final Socket socket;
    private final File rootDir;

    public RequestHandler(Context context, Socket socket, File rootDir) {
        this.context = context;
        this.socket = socket;
        this.rootDir = rootDir;
    }

    public void run() {
        try {
            // Headers and body are read from this one buffered stream, because the buffer may
            // already hold the first body bytes; buffering also keeps the byte-by-byte readLine
            // from hitting the socket per byte.
            Request request = readRequest(new BufferedInputStream(this.socket.getInputStream()));
            if (request != null) {
                // A null request gets no response at all; the finally block just closes the
                // socket.
                writeResponse(handle(request), this.socket.getOutputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the request line, the headers and the body. A closed or empty connection gives null.
     */
    private Request readRequest(InputStream in) throws IOException {
        // A blank first line ends the request as null instead of being skipped.
        String line = readLine(in);
        if (line == null || line.length() == 0) {
            return null;
        }
        // Example: "GET /sdcard/a.jpg?x=1 HTTP/1.1" gives method "GET", uri "/sdcard/a.jpg?x=1"
        // and "HTTP/1.1".
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            return null;
        }
        Request request = new Request();
        request.setMethod(parts[0]);
        String uri = parts[1];
        // The query is cut off at the first raw '?' before the path is decoded.
        int query = uri.indexOf('?');
        if (query >= 0) {
            addParms(request, uri.substring(query + 1));
            uri = uri.substring(0, query);
        }
        request.setUrl(URLHelper.decodePath(uri));
        if (parts.length > 2 && parts[2].startsWith("HTTP/")) {
            request.setHttpVersion(parts[2].substring(5));
        }
        // Headers end at the first empty line or at the end of the stream; a line with no colon
        // after its first character is dropped.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String cookie = request.getHeader("Cookie");
        if (cookie != null) {
            // Example: "theme=dark; JSESSIONID=abc" sets the session id to "abc"; if the cookie
            // appears twice, the last one wins.
            for (String c : cookie.split(";")) {
                c = c.trim();
                if (c.startsWith("JSESSIONID=")) {
                    request.setJsessionid(c.substring("JSESSIONID=".length()));
                }
            }
        }
        String type = request.getHeader("Content-Type");
        String length = request.getHeader("Content-Length");
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            // Example: "multipart/form-data; boundary=----X; charset=utf-8" gives "----X", and
            // unquote then strips surrounding double quotes if there are any.
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
            if (boundary.indexOf(';') >= 0) {
                boundary = boundary.substring(0, boundary.indexOf(';'));
            }
            // A multipart body is read up to its closing boundary; Content-Length is not used for
            // it.
            readMultipart(request, in, unquote(boundary.trim()));
        } else if (length != null) {
            // readFully blocks until that many bytes arrive and throws EOFException if the stream
            // ends first; without Content-Length no body is read.
            byte[] body = new byte[Integer.parseInt(length.trim())];
            new DataInputStream(in).readFully(body);
            request.setBody(body);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                addParms(request, new String(body, "UTF-8"));
            }
        }
        return request;
    }

    /**
     * Each part with a file name is written to a file in the cache folder: the files map takes the
     * field name to that file's path, and the parameter of that name holds the uploaded file's
     * name. Other parts become parameters.
     */
    private void readMultipart(Request request, InputStream in, String boundary) throws IOException {
        // The CRLF ending each part belongs to the delimiter, so it is never written into the
        // part's value or file; boundary "XY" gives "\r\n--XY".
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        // the first boundary line has no line break before it
        readUntil(in, Arrays.copyOfRange(delimiter, 2, delimiter.length), null);
        // a boundary followed by "--" instead of a line break ends the body
        while (in.read() == '\r' && in.read() == '\n') {
            String name = null;
            String fileName = null;
            String line;
            // Only Content-Disposition is used; if it appears twice, the later one sets name and
            // filename.
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                }
            }
            // filename="" yields an empty string, not null, so such a part still goes to a temp
            // file, which handle deletes because the name is empty.
            if (fileName != null) {
                File tmp = File.createTempFile("upload", null, this.context.getCacheDir());
                OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
                try {
                    // The finally block closes the file even when the stream ends inside the part.
                    readUntil(in, delimiter, out);
                } finally {
                    out.close();
                }
                request.getFiles().put(name, tmp.getAbsolutePath());
                request.addParm(name, fileName);
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                readUntil(in, delimiter, value);
                request.addParm(name, value.toString("UTF-8"));
            }
        }
    }

    private Response handle(Request request) throws IOException {
        // "/" maps to rootDir; any other path is taken as an absolute file system path, such as
        // "/sdcard/Music".
        String url = request.getUrl().equals("/") ? this.rootDir.getPath() : request.getUrl();
        File file = new File(url);
        // A missing file and a file outside rootDir get the same 404.
        if (!file.exists() || !isServed(file)) {
            return page(404, "<html><body><h1>404 Not Found</h1></body></html>");
        }
        if (file.isFile()) {
            Response response = new Response();
            String type = MimeTypes.getMimeType(file.getName());
            response.setContentType(type.equals("*/*") ? "application/octet-stream" : type);
            response.addHeader("Content-Length", String.valueOf(file.length()));
            // writeResponse copies this stream and closes it.
            response.setStream(new FileInputStream(file), file.length());
            return response;
        }
        // uploads are saved into the folder under their own names
        for (Map.Entry<String, String> upload : request.getFiles().entrySet()) {
            File tmp = new File(upload.getValue());
            // getName keeps only the last path element, so a sent name such as "../x.jpg" is saved
            // as "x.jpg" in this folder.
            String name = new File(request.getParm(upload.getKey())).getName();
            if (name.length() > 0) {
                moveFile(tmp, new File(file, name));
            } else {
                tmp.delete();
            }
        }
        String delete = request.getParm("delete");
        // The name is resolved against this folder, and the result must still lie within rootDir.
        if (delete != null && isServed(new File(file, delete))) {
            File target = new File(file, delete);
            if (target.isDirectory()) {
                FileOrDirHelper.deleteDirectory(target);
            } else {
                FileOrDirHelper.deleteFile(target.getAbsolutePath());
            }
        }
        // The listing uses the request's path, not the canonical one, so its links keep the form
        // the client used.
        return page(200, listing(url, file));
    }

    /** Whether the file, with "..", "." and links resolved, is rootDir or lies inside it. */
    private boolean isServed(File file) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links on both sides before they are
        // compared.
        String root = this.rootDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the separator means "/sdcard/data2" does not count as inside "/sdcard/data".
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    private static String listing(String url, File dir) throws IOException {
        // With a trailing "/", each entry's link is simply base plus the entry's name.
        String base = url.endsWith("/") ? url : url + "/";
        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta charset=\"utf-8\"><title>").append(escape(base))
                .append("</title></head><body><h1>").append(escape(base)).append("</h1>");
        html.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(href(base))
                .append("\"><input type=\"file\" name=\"file\"> <input type=\"submit\" value=\"Upload\"></form><ul>");
        if (!base.equals("/")) {
            // Example: "/sdcard/Music/" searches for a '/' from the second-to-last character on,
            // finds the one before "Music", and keeps "/sdcard/".
            String parent = base.substring(0, base.lastIndexOf('/', base.length() - 2) + 1);
            html.append("<li><a href=\"").append(href(parent)).append("\">..</a></li>");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            // File compares by path name, so the entries are listed in name order.
            Arrays.sort(files);
            for (File f : files) {
                // A folder gets a trailing "/" in its label and its link.
                String name = f.isDirectory() ? f.getName() + "/" : f.getName();
                html.append("<li><a href=\"").append(href(base + name)).append("\">").append(escape(name))
                        .append("</a> <a href=\"").append(href(base)).append("?delete=")
                        .append(URLEncoder.encode(f.getName(), "UTF-8")).append("\">delete</a></li>");
            }
        }
        html.append("</ul></body></html>");
        return html.toString();
    }

    /**
     * The body goes out with its byte length, so the client knows where the page ends.
     */
    private static Response page(int status, String html) throws IOException {
        byte[] bytes = html.getBytes("UTF-8");
        Response response = new Response(status);
        response.setContentType("text/html; charset=utf-8");
        response.addHeader("Content-Length", String.valueOf(bytes.length));
        response.setBody(bytes);
        return response;
    }

    private static void writeResponse(Response response, OutputStream socketOut) throws IOException {
        OutputStream out = new BufferedOutputStream(socketOut);
        StringBuilder head = new StringBuilder();
        // Any status other than 404 gets the reason phrase "OK".
        head.append("HTTP/").append(response.getHttpVersion()).append(' ').append(response.getStatusCode())
                .append(response.getStatusCode() == 404 ? " Not Found" : " OK").append("\r\n");
        head.append("Date: ").append(response.getDate()).append("\r\n");
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // Each connection carries one response; run closes the socket afterwards.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        InputStream body = response.getBody();
        if (body != null) {
            try {
                copy(body, out);
            } finally {
                body.close();
            }
        }
        // The buffered stream still holds the tail of the response; without the flush it would be
        // lost when the socket closes.
        out.flush();
    }

    /**
     * Copies in to out (or drops it when out is null) up to the delimiter, which is read but not
     * copied. Bytes that begin like the delimiter are held back until they turn out not to be it.
     */
    private static void readUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        // fallback[i]: length of the longest proper prefix of delimiter[0..i] that is also its suffix
        int[] fallback = new int[delimiter.length];
        // Standard KMP failure table; example: "--a-" gives [0, 1, 0, 1].
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k]) {
                k = fallback[k - 1];
            }
            if (delimiter[i] == delimiter[k]) {
                k++;
            }
            fallback[i] = k;
        }
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            // On a mismatch, only the held-back bytes that cannot begin a new match are written.
            // Example: with "\r\n--XY" and input "\r\n-a", 'a' arrives at matched 3, fallback[2]
            // is 0, so "\r\n-" is written and then 'a' is written by itself.
            while (matched > 0 && (byte) b != delimiter[matched]) {
                int keep = fallback[matched - 1];
                if (out != null) {
                    out.write(delimiter, 0, matched - keep);
                }
                matched = keep;
            }
            if ((byte) b == delimiter[matched]) {
                matched++;
                // The whole delimiter has been consumed; the stream is now at the byte just after
                // it.
                if (matched == delimiter.length) {
                    return;
                }
            } else if (out != null) {
                out.write(b);
            }
        }
        // The stream ended before the delimiter appeared.
        throw new EOFException();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // A line ends at LF; a CR anywhere in the line is dropped, not just one right before the
        // LF.
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // null only when the stream ended with nothing read; a last line without a line break is
        // still returned.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    private static void addParms(Request request, String query) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Example: "a=1&flag&=x" gives a="1" and flag="", and drops "=x", whose name is empty.
            if (eq > 0) {
                request.addParm(URLHelper.decodePath(pair.substring(0, eq)), URLHelper.decodePath(pair.substring(eq + 1)));
            } else if (pair.length() > 0) {
                request.addParm(URLHelper.decodePath(pair), "");
            }
        }
    }

    /**
     * The value of key=value (quoted or not) in a header such as
     * Content-Disposition: form-data; name="file"; filename="a.jpg".
     */
    private static String headerParam(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            // Parts are trimmed first, and "filename=..." does not start with "name=", so the two
            // keys never match each other.
            if (part.startsWith(key + "=")) {
                return unquote(part.substring(key.length() + 1));
            }
        }
        return null;
    }

    private static String unquote(String value) {
        // Only a matching pair of surrounding double quotes is removed; a lone '"' stays.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static String escape(String text) {
        // "&" is replaced first, so the "&" of the entities added later is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The URL of a path; encodePath turns "/" into "", which would be the current page. */
    private static String href(String path) {
        String encoded = URLHelper.encodePath(path);
        return encoded.length() == 0 ? "/" : encoded;
    }

    private static void moveFile(File from, File to) throws IOException {
        // renameTo can fail, for example between the cache folder and another file system; the
        // file is then copied and the source deleted.
        if (from.renameTo(to)) {
            return;
        }
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        from.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until the input ends; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
