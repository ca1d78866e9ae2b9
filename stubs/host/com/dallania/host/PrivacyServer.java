/*
 * Stand-in for the game's privacy server: a small HTTP server on this machine. GET
 * /privacy/consent answers stubs/privacy/consent.json, GET /privacy/agreement answers
 * stubs/privacy/agreement.html. The shipped config's appParams.privacyUrl points at it.
 */
package com.dallania.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PrivacyServer {
    public static final int PORT = 18231;
    private static HttpServer server;

    /** The headers of the last consent request. */
    public static volatile Headers lastHeaders;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/privacy/consent", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            answer(exchange, "stubs/privacy/consent.json", "application/json; charset=utf-8");
        });
        server.createContext("/privacy/agreement",
                exchange -> answer(exchange, "stubs/privacy/agreement.html", "text/html; charset=utf-8"));
        server.start();
    }

    private static void answer(HttpExchange exchange, String file, String type) throws IOException {
        byte[] body = Files.readAllBytes(Paths.get(file));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
