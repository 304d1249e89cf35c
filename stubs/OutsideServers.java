/*
 * Stand-in for the app's two outside servers (not part of the app; for runs on this machine).
 *
 *  1. The update server: serves the files in stubs/update/ over HTTP (default port 8090), as read by
 *     unnamed.UpdateChecker: version.xml (the version file that unnamed.ConfigParser reads,
 *     <config><version>N</version></config>) and the three lists online_radio.xml, online_tv.xml,
 *     online_video.xml. src/main/res/raw/update.xml points at http://localhost:8090/version.xml.
 *  2. The bug-report server: takes the form POST that unnamed.BugReportUploader sends to
 *     BugReportConstants.BUG_REPORT_URL (port 8001, path /app/bugreport/interface.php), prints each
 *     field URL-decoded and answers 200. The URL's host (reports.example) is pointed at this machine
 *     through a hosts file: "127.0.0.1 reports.example" in a file named by the app JVM's
 *     -Djdk.net.hosts.file=<file> (mvn passes it on to the tests), or in /etc/hosts.
 *
 * Run (JDK 17, no dependencies), from the repository root:
 *   java stubs/OutsideServers.java [--update-port 8090] [--report-port 8001] [--dir stubs/update]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class OutsideServers {
    static final String REPORT_PATH = "/app/bugreport/interface.php";

    public static void main(String[] args) throws IOException {
        int updatePort = 8090;
        int reportPort = 8001;
        Path dir = Paths.get("stubs", "update");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--update-port": updatePort = Integer.parseInt(args[i + 1]); break;
                case "--report-port": reportPort = Integer.parseInt(args[i + 1]); break;
                case "--dir": dir = Paths.get(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        final Path root = dir;

        HttpServer update = HttpServer.create(new InetSocketAddress(updatePort), 0);
        update.createContext("/", ex -> {
            // only files directly in the folder: the last path segment names the file
            String path = ex.getRequestURI().getPath();
            Path file = root.resolve(path.substring(path.lastIndexOf('/') + 1));
            System.out.println("update: " + ex.getRequestMethod() + " " + path);
            if (Files.isRegularFile(file)) {
                reply(ex, 200, Files.readAllBytes(file));
            } else {
                reply(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        update.start();

        HttpServer report = HttpServer.create(new InetSocketAddress(reportPort), 0);
        report.createContext(REPORT_PATH, ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                System.out.println("  " + URLDecoder.decode(name, StandardCharsets.UTF_8) + " = "
                        + URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            reply(ex, 200, "OK\n".getBytes(StandardCharsets.UTF_8));
        });
        report.start();

        System.out.println("update server on port " + updatePort + " serving " + root.toAbsolutePath());
        System.out.println("bug-report server on port " + reportPort + " at " + REPORT_PATH);
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
