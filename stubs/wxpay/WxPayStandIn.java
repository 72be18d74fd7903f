// Stand-in for the WeChat Pay APIv3 server, which can't be reached here; not the real service. JDK only.
// An HTTPS proxy on a loopback port: it answers CONNECT api.mch.weixin.qq.com:443 and serves the tunnelled
// TLS itself, with a certificate that keytool makes on its first start into a PKCS12 file, which is also the
// client's trust store. It signs its answers with that certificate's key and hands the certificate out as the
// platform certificate. Orders stay unpaid until POST /standin/pay/{out_trade_no} (sent through the proxy or
// straight to its port) marks one paid.
// Start: java stubs/wxpay/WxPayStandIn.java [port] [apiV3Key] [keystore]
import java.io.*;
import java.net.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

public class WxPayStandIn {
    static final String HOST = "api.mch.weixin.qq.com", PASSWORD = "changeit";
    static final Map<String, Order> orders = new HashMap<>();
    static final Map<String, Map<String, Object>> refunds = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static String apiV3Key, serial;
    static PrivateKey key;
    static X509Certificate cert;

    static class Order {
        String outTradeNo, transactionId;
        long total, refunded;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        apiV3Key = args.length > 1 ? args[1] : "StandInApiV3Key-0123456789abcdef";
        File store = new File(args.length > 2 ? args[2] : "stubs/wxpay/standin.p12");
        if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "wxpay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
                .inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        key = (PrivateKey) keyStore.getKey("wxpay", PASSWORD.toCharArray());
        cert = (X509Certificate) keyStore.getCertificate("wxpay");
        serial = cert.getSerialNumber().toString(16).toUpperCase();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("WeChat Pay stand-in listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) {
                    serve(socket, tls);
                } catch (Exception e) {
                    System.err.println("stand-in: " + e);
                }
            }).start();
        }
    }

    /** One request a connection: a CONNECT tunnel to the API host, or a plain HTTP request. */
    static void serve(Socket socket, SSLContext tls) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String line = readLine(in);
        if (!line.startsWith("CONNECT ")) {
            handle(line, in, socket.getOutputStream());
            return;
        }
        while (!readLine(in).isEmpty()) {
            // the proxy request's headers are not needed
        }
        boolean known = line.startsWith("CONNECT " + HOST + ":443 ");
        socket.getOutputStream().write((known ? "HTTP/1.1 200 OK\r\n\r\n" : "HTTP/1.1 403 Forbidden\r\n\r\n").getBytes(UTF_8));
        if (known) {
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, 443, true)) {
                ssl.setUseClientMode(false);
                InputStream sslIn = new BufferedInputStream(ssl.getInputStream());
                handle(readLine(sslIn), sslIn, ssl.getOutputStream());
            }
        }
    }

    /** Reads an HTTP request and writes its answer, signed as the SDK checks it. */
    static void handle(String line, InputStream in, OutputStream out) throws Exception {
        String[] parts = line.split(" ");
        int length = 0;
        // Of the request headers only Content-Length is read, so the Authorization signature is
        // never checked, unlike WeChat Pay, which rejects a request whose merchant signature does
        // not verify.
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), UTF_8);
        String path = parts[1].replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*", "");
        int status = 200;
        String answer;
        synchronized (WxPayStandIn.class) {
            try {
                answer = route(parts[0] + " " + path, body);
            } catch (Fail e) {
                status = e.status;
                answer = json(Map.of("code", e.code, "message", e.getMessage()));
            }
        }
        String timestamp = String.valueOf(Instant.now().getEpochSecond()), nonce = randomString(32);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update((timestamp + "\n" + nonce + "\n" + answer + "\n").getBytes(UTF_8));
        byte[] bytes = answer.getBytes(UTF_8);
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json"
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\nWechatpay-Timestamp: " + timestamp
                + "\r\nWechatpay-Nonce: " + nonce + "\r\nWechatpay-Serial: " + serial + "\r\nWechatpay-Signature: "
                + Base64.getEncoder().encodeToString(signature.sign()) + "\r\n\r\n").getBytes(UTF_8));
        out.write(bytes);
        out.flush();
    }

    static String route(String request, String body) throws Exception {
        String last = request.substring(request.lastIndexOf('/') + 1);
        if (request.equals("GET /v3/certificates")) {
            return certificates();
        }
        if (request.equals("POST /v3/pay/transactions/jsapi")) {
            return prepay(body);
        }
        if (request.equals("POST /v3/refund/domestic/refunds")) {
            return refund(body);
        }
        // Querying a refund marks it SUCCESS at once, whereas WeChat Pay reports whatever status
        // the refund has actually reached.
        if (request.startsWith("GET /v3/refund/domestic/refunds/") && refunds.containsKey(last)) {
            refunds.get(last).put("status", "SUCCESS");
            return json(refunds.get(last));
        }
        // This route exists only in the stub: here an order becomes paid when this is posted,
        // while in WeChat Pay it becomes paid only when the user pays.
        if (request.startsWith("POST /standin/pay/") && orders.containsKey(last)) {
            Order order = orders.get(last);
            order.transactionId = order.transactionId != null ? order.transactionId : "42" + id();
            return json(Map.of("out_trade_no", last, "transaction_id", order.transactionId));
        }
        throw new Fail(404, "RESOURCE_NOT_EXISTS", request + " not found");
    }

    /** The stand-in's own certificate as the platform certificate, encrypted with the APIv3 key. */
    static String certificates() throws Exception {
        String nonce = randomString(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
        cipher.updateAAD("certificate".getBytes(UTF_8));
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        return json(Map.of("data", List.of(Map.of("serial_no", serial, "encrypt_certificate", Map.of(
                "algorithm", "AEAD_AES_256_GCM", "nonce", nonce, "associated_data", "certificate",
                "ciphertext", Base64.getEncoder().encodeToString(cipher.doFinal(pem.getBytes(UTF_8))))))));
    }

    static String prepay(String body) {
        for (String name : List.of("appid", "mchid", "description", "out_trade_no", "notify_url", "openid")) {
            String value = field(body, name);
            if (value == null || value.isBlank()) {
                throw new Fail(400, "PARAM_ERROR", name + " is required");
            }
        }
        if (number(body, "total") <= 0) {
            throw new Fail(400, "PARAM_ERROR", "amount.total must be above 0");
        }
        Order order = new Order();
        order.outTradeNo = field(body, "out_trade_no");
        order.total = number(body, "total");
        if (orders.putIfAbsent(order.outTradeNo, order) != null) {
            throw new Fail(400, "INVALID_REQUEST", "out_trade_no " + order.outTradeNo + " is already used");
        }
        return json(Map.of("prepay_id", "wx" + id()));
    }

    static String refund(String body) {
        String transactionId = field(body, "transaction_id"), outRefundNo = field(body, "out_refund_no");
        Order order = transactionId == null ? orders.get(field(body, "out_trade_no")) : orders.values().stream()
                .filter(o -> transactionId.equals(o.transactionId)).findAny().orElse(null);
        long total = number(body, "total"), refund = number(body, "refund");
        if (order == null) {
            throw new Fail(404, "RESOURCE_NOT_EXISTS", "order not found");
        }
        if (order.transactionId == null || total != order.total || order.refunded + refund > total) {
            throw new Fail(400, "INVALID_REQUEST", order.transactionId == null ? "the order is not paid"
                    : total != order.total ? "amount.total is not the order's total" : "refunds exceed the total");
        }
        order.refunded += refund;
        refunds.put(outRefundNo, new HashMap<>(Map.of("refund_id", "50" + id(), "out_refund_no", outRefundNo,
                "transaction_id", order.transactionId, "out_trade_no", order.outTradeNo, "status", "PROCESSING",
                "amount", Map.of("total", total, "refund", refund, "currency", "CNY"))));
        return json(refunds.get(outRefundNo));
    }

    /** A field of the SDK's request body, whose names are unique at any depth; null when absent. */
    static String field(String body, String name) {
        Matcher value = Pattern.compile("\"" + name + "\":\\s*\"?([^\",}]*)").matcher(body);
        return value.find() ? value.group(1) : null;
    }

    static long number(String body, String name) {
        String value = field(body, name);
        return value != null && value.matches("-?\\d+") ? Long.parseLong(value) : 0;
    }

    static String id() {
        return String.valueOf(random.nextLong() & Long.MAX_VALUE);
    }

    static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        return random.ints(length, 0, chars.length()).mapToObj(i -> String.valueOf(chars.charAt(i))).collect(joining());
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; line.write(b)) {
            if (b < 0) {
                throw new EOFException();
            }
        }
        return line.toString(UTF_8).trim();
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(WxPayStandIn::json).collect(joining(",", "[", "]"));
        }
        return value instanceof String text ? '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(value);
    }

    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
