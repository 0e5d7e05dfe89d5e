package com.qz.verify;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's purchase-verify server (not rebuilt here), on loopback. It takes the
 * SDK's form POST (signtureData, signture, price, remark) and answers JSON: "session" "0" when
 * the signed data and the signature are there, "1" when either is missing.
 * Start: java -cp target/classes com.qz.verify.PurchaseVerifyServer 8090
 */
public class PurchaseVerifyServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Purchase verify stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/verify");
    }

    /** Starts the server on the port (0 for any free one) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/verify", exchange -> {
            Map<String, String> form;
            try (InputStream in = exchange.getRequestBody()) {
                form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            boolean signed = !form.getOrDefault("signtureData", "").isEmpty()
                    && !form.getOrDefault("signture", "").isEmpty();
            String reply = signed
                    ? "{\"session\":\"0\",\"msg\":\"verified\"}"
                    : "{\"session\":\"1\",\"msg\":\"signed data or signature missing\"}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
