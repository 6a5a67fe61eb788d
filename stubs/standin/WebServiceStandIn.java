// Stand-in for the web service (HTTPS on this machine); see the class comment.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web service the app logs in to and uploads readings to: an HTTPS server on
 * this machine, at the address the system property monitor_ble.server names, serving login.php,
 * reg.php, resetpwd.php and data.php. It keeps accounts, tokens and uploaded readings in memory
 * and answers {"status":1,"token":...} or {"status":0,"reason":N}. Its key is made with keytool
 * at start and trusted by this JVM.
 */
public final class WebServiceStandIn {
    private static final String PATH = "/wp-content/plugins/service-api/api/";
    private static final String PASS = "standin";
    private static final int REASON_INTERNAL_ERROR = 1;
    private static final int REASON_MALFORMED_JSON = 2;
    private static final int REASON_INSUFFICIENT_DATA = 3;
    private static final int REASON_EMAIL_INVALID = 4;
    private static final int REASON_EMAIL_EXISTS = 5;
    private static final int REASON_LOGON_FAILED = 6;
    private static final int REASON_INVALID_TOKEN = 7;
    private static final int REASON_EMAIL_NOT_FOUND = 8;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static WebServiceStandIn sRunning;

    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, List<double[]>> mReadings = new HashMap<>();
    private final List<String> mResetRequests = new ArrayList<>();

    /** Starts the service once for this JVM, or returns the running one emptied of its data. */
    public static synchronized WebServiceStandIn start() throws Exception {
        if (sRunning == null) {
            sRunning = new WebServiceStandIn();
        }
        sRunning.clear();
        return sRunning;
    }

    private WebServiceStandIn() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "standin",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the stand-in's key");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        URI address = URI.create(System.getProperty("monitor_ble.server"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public synchronized List<double[]> readings(String email) {
        return new ArrayList<>(mReadings.getOrDefault(email, new ArrayList<>()));
    }

    public synchronized List<String> resetRequests() {
        return new ArrayList<>(mResetRequests);
    }

    private synchronized void clear() {
        mPasswords.clear();
        mTokens.clear();
        mReadings.clear();
        mResetRequests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply;
        try {
            JsonElement request = JsonParser.parseString(body);
            reply = request.isJsonObject()
                    ? answer(exchange.getRequestURI().getPath().substring(PATH.length()), request.getAsJsonObject())
                    : failure(REASON_MALFORMED_JSON);
        } catch (JsonParseException e) {
            reply = failure(REASON_MALFORMED_JSON);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(String page, JsonObject request) {
        String email = text(request, "email");
        String password = text(request, "password");
        switch (page) {
            case "login.php":
                if (email == null || password == null) return failure(REASON_INSUFFICIENT_DATA);
                if (!password.equals(mPasswords.get(email))) return failure(REASON_LOGON_FAILED);
                return success(newToken(email));
            case "reg.php":
                if (email == null || password == null) return failure(REASON_INSUFFICIENT_DATA);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return failure(REASON_EMAIL_INVALID);
                if (mPasswords.containsKey(email)) return failure(REASON_EMAIL_EXISTS);
                mPasswords.put(email, password);
                return success(newToken(email));
            case "resetpwd.php":
                if (email == null) return failure(REASON_INSUFFICIENT_DATA);
                if (!mPasswords.containsKey(email)) return failure(REASON_EMAIL_NOT_FOUND);
                mResetRequests.add(email);
                return success(null);
            case "data.php":
                String token = text(request, "token");
                if (token == null || !request.has("data") || !request.get("data").isJsonArray()) {
                    return failure(REASON_INSUFFICIENT_DATA);
                }
                // Each upload spends its token and is answered with the next one.
                String owner = mTokens.remove(token);
                if (owner == null) return failure(REASON_INVALID_TOKEN);
                JsonArray data = request.getAsJsonArray("data");
                List<double[]> stored = mReadings.computeIfAbsent(owner, k -> new ArrayList<>());
                for (JsonElement reading : data) {
                    JsonObject r = reading.getAsJsonObject();
                    stored.add(new double[] { r.get("time").getAsDouble(), r.get("vol").getAsDouble() });
                }
                return success(newToken(owner));
            default:
                return failure(REASON_INTERNAL_ERROR);
        }
    }

    /** A signed-token-sized random string, so a reply with one is longer than 500 characters. */
    private String newToken(String email) {
        byte[] random = new byte[384];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        mTokens.put(token, email);
        return token;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject success(String token) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        if (token != null) reply.addProperty("token", token);
        return reply;
    }

    private static JsonObject failure(int reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.addProperty("reason", reason);
        return reply;
    }
}
