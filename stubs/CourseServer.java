/*
 * Stand-in for the course server (http://courses.example:7080/), which can't be had here: the
 * JDK's own HTTP server serving a folder. A folder path answers
 * {"courses":[{"name","path","size"}...]} for the .zip files in it (name without .zip, path = the
 * folder's path as asked, without leading or trailing slash, size = the zip's bytes); a file path
 * answers the file; anything else 404. Run it alone with the folder as its argument, or start() it
 * in-process. stubs/hosts maps courses.example to this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CourseServer {
    public static final int PORT = 7080;
    public static final File SAMPLE_CATALOGUE = new File(System.getProperty("user.dir"), "stubs/catalogue");

    public static void main(String[] args) throws IOException {
        File root = args.length > 0 ? new File(args[0]) : SAMPLE_CATALOGUE;
        start(root);
        System.out.println("Course server on port " + PORT + " serving " + root);
    }

    public static HttpServer start(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                serve(root, exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void serve(File root, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        File target = new File(root, path);
        if (!target.getCanonicalPath().startsWith(root.getCanonicalPath()) || !target.exists()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (target.isFile()) {
            send(exchange, 200, Files.readAllBytes(target.toPath()));
        } else {
            File[] zips = target.listFiles((dir, name) -> name.endsWith(".zip"));
            Arrays.sort(zips);
            StringBuilder json = new StringBuilder("{\"courses\":[");
            for (File zip : zips) {
                String name = zip.getName().substring(0, zip.getName().length() - 4);
                json.append(zip == zips[0] ? "" : ",")
                        .append("{\"name\":").append(quote(name))
                        .append(",\"path\":").append(quote(path))
                        .append(",\"size\":").append(zip.length()).append('}');
            }
            send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
