// Stand-in for the push server (not served): a small HTTP server on this machine that keeps the
// registered tokens per user and queues each push for the tokens of its recipient. Point the
// "eldatec.push.server" setting at url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
    /** user id -> registration sent by the device */
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    /** pushes accepted for a registered user, with the recipient's token added */
    public final List<JSONObject> delivered = new ArrayList<>();
    private final HttpServer server;

    public PushServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> {
            JSONObject body = read(exchange);
            boolean valid = body != null && body.optString("token").length() > 0 && body.optString("user_id").length() > 0;
            if (valid) registrations.put(body.optString("user_id"), body);
            answer(exchange, valid ? 200 : 400);
        });
        server.createContext("/push", exchange -> {
            JSONObject body = read(exchange);
            JSONObject recipient = body == null ? null : registrations.get(body.optString("to"));
            if (recipient != null) {
                try {
                    body.put("token", recipient.getString("token"));
                } catch (Exception ignored) {
                }
                synchronized (delivered) {
                    delivered.add(body);
                    delivered.notifyAll();
                }
            }
            answer(exchange, body == null ? 400 : recipient == null ? 404 : 200);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static JSONObject read(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return "POST".equals(exchange.getRequestMethod()) ? new JSONObject(out.toString("UTF-8")) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static void answer(HttpExchange exchange, int code) throws java.io.IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
