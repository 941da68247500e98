/*
 * Stand-in for the Nacos config server, with only what nacos-client 1.4.8 calls when this project
 * reads a config: it serves the file FOLDER/<tenant, or public>/<group>/<dataId>.
 */
package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NacosStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8848;
        HttpServer server = start(Path.of(args[0]), port, args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Nacos stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; a null username asks for no login. */
    public static HttpServer start(Path folder, int port, String username, String password) throws IOException {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/auth/users/login", exchange -> {
            // username comes in the query, password in the form body
            Map<String, String> form = params(exchange.getRequestURI().getRawQuery() + "&"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (username != null && username.equals(form.get("username")) && password.equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                // Tokens stay valid until the stub stops, even though the reply gives a tokenTtl;
                // a real Nacos server expires its tokens after that time.
                tokens.add(token);
                reply(exchange, 200, "{\"accessToken\":\"" + token + "\",\"tokenTtl\":18000}");
            } else {
                reply(exchange, 403, "unknown user!");
            }
        });
        server.createContext("/nacos/v1/cs/configs", exchange -> {
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            Path file = folder.resolve(query.getOrDefault("tenant", "public")).resolve(query.get("group")).resolve(query.get("dataId"));
            if (username != null && !tokens.contains(query.getOrDefault("accessToken", ""))) {
                reply(exchange, 403, "no right");
            } else if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readString(file));
            } else {
                reply(exchange, 404, "config data not exist");
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(text).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
