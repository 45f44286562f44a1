package com.renneza.stubserver;

import android.content.Context;

import com.renneza.deepdetective.cloud.Auth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the maker's servers, which can't be had (update info, spyware signatures, licences).
 * A small HTTP server on 127.0.0.1 with the paths that cloud.Auth builds:
 * <ul>
 * <li>GET /update/1, /update/2: update info {latestVersionCode, url} of the two apps, from
 * data/update1.json and data/update2.json (read by guardproject.updater.Updater);</li>
 * <li>GET /signatures: the spyware signature list with its version, from data/signatures.json
 * (read by deepdetective.cloud.Cloud). The sample entry with a sha256 has the SHA-256 of the
 * bytes "sample recorder apk";</li>
 * <li>/licence/...: the licence lookup, customer registration and the two licence acceptances
 * (guardproject.utility.LicenseActivation) always refuse with 403 Forbidden;</li>
 * <li>anything else: 404.</li>
 * </ul>
 * The data folder is the system property "stubserver.data", else stubs/server/data under the
 * working directory (the project folder for Maven). The files are read on each request.
 */
public final class StubServer {

    private final HttpServer server;
    private final File dataDir;

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free port.
     */
    public static StubServer start(int port) throws IOException {
        String data = System.getProperty("stubserver.data");
        File dataDir = data != null ? new File(data) : new File(System.getProperty("user.dir"), "stubs/server/data");
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StubServer stub = new StubServer(httpServer, dataDir);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        httpServer.start();
        return stub;
    }

    /**
     * For example "http://127.0.0.1:41234".
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Points Auth's setting (the server base address) at baseUrl, for example at baseUrl() of a
     * started server, and loads it at once.
     */
    public static void pointAuthAt(Context context, String baseUrl) {
        context.getSharedPreferences(Auth.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Auth.SERVER_KEY, baseUrl).commit();
        Auth.load(context);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        boolean get = "GET".equals(exchange.getRequestMethod());
        if (get && path.equals("/update/1")) {
            sendFile(exchange, "update1.json");
        } else if (get && path.equals("/update/2")) {
            sendFile(exchange, "update2.json");
        } else if (get && path.equals("/signatures")) {
            sendFile(exchange, "signatures.json");
        } else if (path.startsWith("/licence/")) {
            send(exchange, 403, new byte[0]);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
