// Stand-in for the activation server that ActivationApi posts to (https://activation.example/activate),
// which can't be had here. JDK only, HTTPS on port 443:
//   java stubs/ActivationServer.java KEYSTORE.p12 PASSWORD CODE...
// A known code (dashes and case aside) gets 200 with a fresh X25519 key pair for the client, the
// server's public key, its endpoint, the next address of its pool, its allowed IPs and keepalive;
// an unknown code gets 400, and every request 429 once five codes failed within a minute.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActivationServer {
    static final String ENDPOINT = "vpn.activation.example:51820";
    static final String ALLOWED_IPS = "[\"10.8.0.0/24\", \"192.168.100.0/24\"]";
    static final int KEEPALIVE = 25;
    static final int MAX_FAILURES = 5;
    static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    static final Set<String> codes = new HashSet<>();
    static final Deque<Long> failures = new ArrayDeque<>();
    static int nextHost = 2; // 10.8.0.1 is the server's own address

    public static void main(String[] args) throws Exception {
        for (String code : Arrays.copyOfRange(args, 2, args.length)) codes.add(normalize(code));
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keyStore.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        KeyPairGenerator x25519 = KeyPairGenerator.getInstance("X25519");
        String serverPublicKey = raw(x25519.generateKeyPair().getPublic().getEncoded());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/activate", exchange -> {
            Matcher code = CODE.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status;
            String body = "";
            synchronized (failures) {
                long now = System.currentTimeMillis();
                while (!failures.isEmpty() && now - failures.peekFirst() > 60_000) failures.removeFirst();
                if (failures.size() >= MAX_FAILURES) {
                    status = 429;
                } else if (!code.find() || !codes.contains(normalize(code.group(1)))) {
                    failures.addLast(now);
                    status = 400;
                } else if (nextHost > 254) {
                    status = 503;
                } else {
                    KeyPair client = x25519.generateKeyPair();
                    status = 200;
                    body = "{\"private_key\": \"" + raw(client.getPrivate().getEncoded())
                        + "\", \"server_public_key\": \"" + serverPublicKey
                        + "\", \"endpoint\": \"" + ENDPOINT
                        + "\", \"address\": \"10.8.0." + nextHost++
                        + "/32\", \"allowed_ips\": " + ALLOWED_IPS
                        + ", \"persistent_keepalive\": " + KEEPALIVE + "}";
                }
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("Activation server on port 443 for " + codes.size() + " codes");
    }

    static String normalize(String code) {
        return code.replace("-", "").trim().toUpperCase();
    }

    /** The last 32 bytes of an X25519 key's PKCS#8 or X.509 encoding are the raw key. */
    static String raw(byte[] encoded) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }
}
