/*
 * Starts a local HttpServer on a free port that echoes the request method and body, and checks
 * that PluginManager.sendHttpRequest form-encodes its data and returns the response body.
 */
package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpTest {

    @Test
    void postEchoesTheBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("name", "a b&c");
            // The space becomes '+' and '&' becomes %26, so the value cannot split the form.
            assertEquals("POST name=a+b%26c", PluginManager.sendHttpRequest(url, data));
            assertEquals("POST ", PluginManager.sendHttpRequest(url));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped the request fails, and an empty string comes back instead of
        // an exception.
        assertEquals("", PluginManager.sendHttpRequest(url));
    }
}
