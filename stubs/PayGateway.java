// Stand-in for the payment gateway, a billing service that is not rebuilt here.
// It answers the MQ001 order query of WeChatNotifyActivity on 127.0.0.1: a query
// whose mhtSignature does not match its app key is refused with errorCode/errorMsg;
// any other order is not paid (A004). Start: java stubs/PayGateway.java PORT APPKEY
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class PayGateway {
    private final String appKey;
    private HttpServer server;

    public PayGateway(String appKey) {
        this.appKey = appKey;
    }

    /** The order's state: never paid. */
    protected String transStatus(String orderNo) {
        return "A004";
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and gives the query address. */
    public String start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String reply;
            try {
                reply = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = "errorCode=G999&errorMsg=" + URLEncoder.encode(String.valueOf(e), StandardCharsets.UTF_8);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String body) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!"MQ001".equals(fields.get("funcode"))) {
            return "errorCode=G001&errorMsg=" + URLEncoder.encode("未知的功能码", StandardCharsets.UTF_8);
        }
        String signature = fields.remove("mhtSignature");
        fields.remove("mhtSignType");
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            plain.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        if (!md5(plain + md5(appKey)).equals(signature)) {
            return "errorCode=G002&errorMsg=" + URLEncoder.encode("签名错误", StandardCharsets.UTF_8);
        }
        return "funcode=MQ001&mhtOrderNo=" + URLEncoder.encode(fields.get("mhtOrderNo"), StandardCharsets.UTF_8)
                + "&transStatus=" + transStatus(fields.get("mhtOrderNo"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("PayGateway listening at " + new PayGateway(args[1]).start(Integer.parseInt(args[0])));
    }
}
