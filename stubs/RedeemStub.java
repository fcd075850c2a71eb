// Stand-in for the site's redeem endpoint (POST /api/redeem), which the app's QR login calls. It
// runs on this machine only, for tries and tests, and hands out the settings of a local broker.
//
// usage: java stubs/RedeemStub.java PORT MQTT_HOST MQTT_PORT MQTT_USER MQTT_PASS [TOKEN:SECONDS ...]
//
// PORT 0 takes a free port. The tokens are one-shot and live for SECONDS from the start; with
// none given, three random ones are issued for 600 s. POST {"token": ..., "device": ...} answers
// 200 with the broker settings once, then 409; 404 for an unknown token, 410 for an expired one.
// It prints its address and each token with the link form that the app accepts.

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedeemStub {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java stubs/RedeemStub.java PORT MQTT_HOST MQTT_PORT MQTT_USER MQTT_PASS [TOKEN:SECONDS ...]");
            System.exit(2);
        }
        String host = args[1], user = args[3], pass = args[4];
        int mqttPort = Integer.parseInt(args[2]);
        long start = System.currentTimeMillis();
        Map<String, Long> expiry = new ConcurrentHashMap<>();
        Set<String> redeemed = ConcurrentHashMap.newKeySet();
        for (int i = 5; i < args.length; i++) {
            int colon = args[i].lastIndexOf(':');
            expiry.put(args[i].substring(0, colon), start + 1000L * Long.parseLong(args[i].substring(colon + 1)));
        }
        if (args.length == 5) {
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 3; i++) {
                StringBuilder t = new StringBuilder();
                for (int j = 0; j < 24; j++) t.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
                expiry.put(t.toString(), start + 600_000L);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/redeem", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = TOKEN.matcher(body);
            String token = m.find() ? m.group(1) : null;
            int code;
            if (!"POST".equals(ex.getRequestMethod())) code = 405;
            else if (token == null) code = 400;
            else if (!expiry.containsKey(token)) code = 404;
            else if (System.currentTimeMillis() > expiry.get(token)) code = 410;
            else code = redeemed.add(token) ? 200 : 409;
            String reply = code != 200 ? "{\"status\":\"error\",\"code\":" + code + "}"
                : "{\"status\":\"ok\",\"email\":" + q(user + "@localhost") + ",\"uid\":" + q(user)
                    + ",\"mqtt_host\":" + q(host) + ",\"mqtt_port\":" + mqttPort
                    + ",\"mqtt_username\":" + q(user) + ",\"mqtt_password\":" + q(pass)
                    + ",\"topics\":{\"up\":" + q("p8/v1/up/" + user) + ",\"dn\":" + q("p8/v1/dn/" + user)
                    + ",\"dev\":" + q("p8/v1/dev/" + user) + "}}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            System.out.println(code + " " + token);
        });
        server.start();

        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.out.println("redeem stub on " + base + " (the app takes it as -Dp8.base=" + base + ")");
        for (Map.Entry<String, Long> e : expiry.entrySet()) {
            System.out.println("token " + e.getKey() + " for " + (e.getValue() - start) / 1000 + " s: " + base + "/login?t=" + e.getKey());
        }
    }

    /** A JSON string. */
    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
