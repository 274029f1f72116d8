// Stand-in for a Maven-layout artifact repository (where `mod publish` puts LSTs, and LSTs and recipe jars are
// downloaded from): serves a directory over HTTP on 127.0.0.1. GET and HEAD read a file, PUT writes one (creating
// its folders); no authentication, any Authorization header is accepted.
//
// Start: java -cp target/mod.jar io.moderne.stubs.ArtifactRepositoryServer <port> <dir>
package io.moderne.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;

/**
 * Each request runs on a cached thread pool and is closed after handling. A path that normalizes
 * outside the served directory gets 403, a missing file 404, a PUT onto a directory 409, and any
 * other method 405.
 */
public class ArtifactRepositoryServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Files.createDirectories(Paths.get(args[1]).toAbsolutePath().normalize());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex, root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Artifact repository serving " + root + " on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex, Path root) throws IOException {
        String method = ex.getRequestMethod();
        Path file = root.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        System.out.println(method + " " + ex.getRequestURI().getPath());
        if (!file.startsWith(root)) {
            ex.sendResponseHeaders(403, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            if (!Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, ex.getResponseBody());
            }
        } else if (method.equals("PUT")) {
            if (Files.isDirectory(file)) {
                ex.sendResponseHeaders(409, -1);
                return;
            }
            boolean existed = Files.exists(file);
            Files.createDirectories(file.getParent());
            Files.copy(ex.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
            ex.sendResponseHeaders(existed ? 200 : 201, -1);
        } else {
            ex.getResponseHeaders().set("Allow", "GET, HEAD, PUT");
            ex.sendResponseHeaders(405, -1);
        }
    }
}
