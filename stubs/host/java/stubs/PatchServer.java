package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the maker's patch server: a small HTTP server on loopback serving a folder of .syx
 * files under /style_patch/syn_dump/. The folder itself answers with the file names, one a line; a
 * file answers with its bytes; a missing one with 404. The app's own address reaches it through the
 * JVM's proxy properties, which start() sets.
 */
public class PatchServer {
    final HttpServer server;
    public final File folder;

    private PatchServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/style_patch/syn_dump/", this::serve);
        server.start();
        // Only plain http URLs follow http.proxyHost, so https requests never reach this server.
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static PatchServer start(File folder) throws IOException {
        folder.mkdirs();
        return new PatchServer(folder);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/style_patch/syn_dump/".length());
        byte[] body;
        if (name.isEmpty()) {
            StringBuilder list = new StringBuilder();
            String[] files = folder.list();
            java.util.Arrays.sort(files);
            for (String file : files) {
                if (file.toLowerCase().endsWith(".syx")) list.append(file).append('\n');
            }
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        } else if (new File(folder, name).isFile() && !name.contains("/")) {
            body = Files.readAllBytes(new File(folder, name).toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
