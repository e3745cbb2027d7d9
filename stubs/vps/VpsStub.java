// Stand-in for the app's own server (the "VPS"), which cannot be had here.
// It answers the two calls the app makes, on 127.0.0.1 (port 8787 unless given):
//   POST /activate  always refuses: 403 {"ok": false, "error": "..."}. The code check is a
//                   licence check and stays in force, so no code is ever accepted here.
//   POST /push      answers 200; prints each item, numbered, and keeps it in memory.
// Run: java stubs/vps/VpsStub.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VpsStub {
    private static final List<String> pushed = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/activate", ex -> {
            String body = read(ex);
            System.out.println("activate " + body + " -> refused");
            answer(ex, 403, "{\"ok\": false, \"error\": \"Código no autorizado (servidor de prueba)\"}");
        });
        server.createContext("/push", ex -> {
            String body = read(ex);
            synchronized (pushed) {
                pushed.add(body);
                System.out.println("push #" + pushed.size() + " " + body);
            }
            answer(ex, 200, "{\"ok\": true}");
        });
        server.start();
        System.out.println("VPS stand-in on http://127.0.0.1:" + port);
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
