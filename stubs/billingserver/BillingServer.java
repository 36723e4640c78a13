package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's billing server, on loopback. A request is {"cmd": name, "data": the
 * JSON data, AES-encrypted with the key's bytes and Base64-encoded}; the answer is
 * {"Err": n, "Res": {...}}. Orders are kept in memory.
 * Run: BillingServer port key (the key is 16, 24 or 32 bytes, as the plug-in gets it).
 */
public class BillingServer {
    /** The data can't be decrypted or read, or the command is unknown. */
    public static final int ERR_BAD_REQUEST = 1;
    /** verifyOrderID for an order that was not issued or was verified already. */
    public static final int ERR_ORDER_REFUSED = 2;

    private final HttpServer server;
    private final SecretKeySpec key;
    /** Issued orders by order ID: the getOrderID data, whether it was verified, and by which purchase. */
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

    public BillingServer(int port, String key) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BillingServer server = new BillingServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Billing server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a new order ID, as getOrderID does. */
    public synchronized String issueOrder(String memberNo, String itemKey, int marketType)
            throws JSONException {
        String orderID = UUID.randomUUID().toString();
        orders.put(orderID, new JSONObject().put("memberNo", memberNo).put("itemKey", itemKey)
                .put("marketType", marketType).put("verified", false));
        return orderID;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cmd = "?";
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            cmd = body.getString("cmd");
            answer = answer(cmd, body.getString("data")).toString();
        } catch (Exception e) {
            answer = "{\"Err\":" + ERR_BAD_REQUEST + ",\"Res\":{}}";
        }
        System.out.println("BillingServer " + cmd + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Throws when the data can't be decrypted or lacks a field; handle then answers ERR_BAD_REQUEST. */
    private synchronized JSONObject answer(String cmd, String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        JSONObject data = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)),
                StandardCharsets.UTF_8));
        System.out.println("BillingServer " + cmd + " data " + data);

        JSONObject res = new JSONObject();
        int err = 0;
        if (cmd.equals("getOrderID")) {
            res.put("orderID", issueOrder(data.getString("memberNo"), data.getString("itemKey"),
                    data.getInt("marketType")));
        } else if (cmd.equals("verifyOrderID")) {
            // Google sends orderID and purchaseToken; Samsung OrderID, purchaseID and verifyUrl.
            boolean samsung = data.has("OrderID");
            JSONObject order = orders.get(data.getString(samsung ? "OrderID" : "orderID"));
            String purchase = samsung ? data.getString("purchaseID") + " " + data.getString("verifyUrl")
                    : data.getString("purchaseToken");
            if (order == null || order.getBoolean("verified"))
                err = ERR_ORDER_REFUSED;
            else
                order.put("verified", true).put("purchase", purchase);
        } else if (cmd.equals("verifyOrderMultipleID")) {
            JSONArray purchases = new JSONArray(data.getString("orderDataJsonStr"));
            StringBuilder states = new StringBuilder();
            for (int i = 0; i < purchases.length(); i++) {
                String payload = purchases.getJSONObject(i).optString("developerPayload");
                states.append(i > 0 ? "," : "").append(orders.containsKey(payload) ? "1" : "0");
            }
            res.put("ProcessState", states.toString());
        } else {
            err = ERR_BAD_REQUEST;
        }
        return new JSONObject().put("Err", err).put("Res", res);
    }
}
