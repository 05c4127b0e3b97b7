// Stand-in for the image server and the config server, which cannot be had here: a small static
// file server on 127.0.0.1 that serves stubs/content (<dir>/std/<file>, <dir>/hi/<file> and
// cross/gallery_cross.txt) with a Content-Length, and 404 for anything else. In .txt files
// {base} stands for this server's own address, so the config can name images that it serves.
// Run: java stubs/server/StubServer.java [port] [root]
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".txt")) {
                    String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
                    body = new String(body, "UTF-8").replace("{base}", base).getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File root = new File(args.length > 1 ? args[1] : "stubs/content");
        start(port, root);
        System.out.println("serving " + root + " on http://127.0.0.1:" + port + "/");
    }
}
