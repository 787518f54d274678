// Stand-in for the receipt server (not served): a small HTTP server on this machine that answers
// /v4/google_receipt. It checks that the request names a purchase of this store and answers with
// a timestamp and a signature over the same message the client checks, made with a key of its own:
// it has no key of the real server, so the client's signature check refuses its answers. Point
// the "eldatec.receipt.server" setting at url().
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

public class ReceiptServer {
    /** every request received */
    public final List<JSONObject> received = new ArrayList<>();
    private final HttpServer server;

    public ReceiptServer() throws Exception {
        final PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v4/google_receipt", exchange -> {
            JSONObject body = PushServer.read(exchange);
            String answer = null;
            try {
                synchronized (received) {
                    received.add(body);
                }
                JSONObject purchase = new JSONObject(body.getString("originalJson"));
                if (purchase.getString("purchaseToken").equals(body.getString("token"))
                        && purchase.getString("productId").equals(body.getString("sku"))) {
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(key);
                    signer.update((body.getString("token") + body.getString("sku") + body.getString("signature") + timestamp).getBytes("UTF-8"));
                    answer = new JSONObject().put("timestamp", timestamp)
                            .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).toString();
                }
            } catch (Exception ignored) {
            }
            if (answer == null) {
                PushServer.answer(exchange, 400);
                return;
            }
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
