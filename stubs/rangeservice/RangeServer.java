// Stand-in for the breached-password range service: answers SHA-1 prefix (k-anonymity) queries from a given password list.
package rangeservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each count is how often a password occurs in the list given to the constructor, and answers go
 * over plain HTTP on loopback; the public service takes its counts from breach data and serves
 * HTTPS.
 */
public class RangeServer {

    private static final String RANGE_PATH = "/range/";

    /** How often each password occurs, by its SHA-1 in upper-case hex. */
    private final Map<String, Integer> counts = new TreeMap<>();
    private HttpServer server;

    public RangeServer(Collection<String> passwords) {
        for (String password : passwords) {
            counts.merge(sha1(password), 1, Integer::sum);
        }
    }

    /** Listens on an ephemeral loopback port; returns the base URL, ending in "/range/". */
    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(RANGE_PATH, this::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + RANGE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** GET /range/{5 hex digits}: one "SUFFIX:COUNT" line (CRLF between) per hash with that prefix. */
    private void answer(HttpExchange exchange) throws IOException {
        String prefix = exchange.getRequestURI().getPath().substring(RANGE_PATH.length()).toUpperCase(Locale.ROOT);
        int status = 200;
        StringBuilder body = new StringBuilder();
        if (prefix.matches("[0-9A-F]{5}")) {
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (!entry.getKey().startsWith(prefix)) continue;
                if (body.length() > 0) body.append("\r\n");
                body.append(entry.getKey().substring(prefix.length())).append(':').append(entry.getValue());
            }
        } else {
            status = 400;
            body.append("The hash prefix was not in a valid format");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha1(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
