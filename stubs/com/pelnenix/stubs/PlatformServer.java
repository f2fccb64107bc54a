/*
 * Stand-in for the event platform's server, which this project cannot reach: it serves the files
 * of one folder over HTTP on 127.0.0.1, so that the attachment sync and the PDF download have
 * something real to fetch. Tests and tries put their own JSON and PDF files in the folder.
 *
 *   java stubs/com/pelnenix/stubs/PlatformServer.java FOLDER [PORT]
 */
package com.pelnenix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlatformServer implements AutoCloseable {
    private final HttpServer server;

    /**
     * Starts serving the folder on 127.0.0.1 and the given port (0: a free one).
     */
    public PlatformServer(Path folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * The url of a file in the folder.
     */
    public String url(String relativePath) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + relativePath;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(Path.of(args[0]).toAbsolutePath().normalize(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + args[0] + " at " + server.url(""));
    }
}
