package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub CRM server: a small working replacement of the app's server at
 * https://prod-api.crm-api.example/, which cannot be had here. It serves the paths of the app's
 * ApiInterface that its jobs call, reading the same form fields, query maps and multipart parts,
 * and answers in the JSON shapes the app's models read, from in-memory state (see {@link Store})
 * that starts from stubs/server/initial-state.json. Every call but the sign-in ones must carry an
 * access token that a login handed out.
 *
 * The host is mapped to 127.0.0.1 by -Djdk.net.hosts.file and its key (made by android-build.sh
 * with keytool) is trusted through -Djavax.net.ssl.trustStore: settings, not code. Start it alone,
 * from the project root after a build, with
 * {@code java -cp target/test-classes:<gson jar> stubserver.CrmStubServer}, or in-process with
 * {@link #start()}. The routes live in {@link Routes}, one class per area of the app.
 */
public class CrmStubServer {
    /** The statuses of the app's appData.Codes.StatusCode. */
    public static final int OK = 200;
    public static final int SHOW_ERROR_MESSAGE = 400;
    public static final int INVALID_ACCESS_TOKEN = 401;
    public static final int PARAMETER_MISSING = 422;
    public static final int EXECUTION_ERROR = 500;

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A handler of one path: reads the request, changes the store, returns the JSON body. */
    public interface Route {
        JsonElement handle(Request request) throws ApiException;
    }

    /** Ends a call with the status and message the app shows. */
    public static class ApiException extends Exception {
        final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One uploaded file: its part name, file name and content. */
    public static class Upload {
        public final String name;
        public final String fileName;
        public final byte[] bytes;

        Upload(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One request: its path, its fields (form, query or multipart text parts) and its files. */
    public static class Request {
        public final String path;
        public final Map<String, List<String>> fields = new LinkedHashMap<>();
        /** The file parts in the order sent; one part name may carry several files. */
        public final List<Upload> files = new ArrayList<>();
        /** The signed-in user the access token belongs to; null on the sign-in paths. */
        public JsonObject user;

        Request(String path) {
            this.path = path;
        }

        public String get(String key) {
            List<String> values = fields.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String get(String key, String fallback) {
            String value = get(key);
            return value == null ? fallback : value;
        }

        public int getInt(String key, int fallback) {
            String value = get(key);
            if (value == null || value.isEmpty()) return fallback;
            return (int) Double.parseDouble(value);
        }

        public List<String> all(String key) {
            List<String> values = fields.get(key);
            return values == null ? new ArrayList<>() : values;
        }

        public String require(String key) throws ApiException {
            String value = get(key);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiException(PARAMETER_MISSING, "Parameter missing: " + key);
            }
            return value;
        }
    }

    private static CrmStubServer running;

    public final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> openRoutes = new HashMap<>();
    private HttpsServer server;

    public CrmStubServer(Store store) {
        this.store = store;
        Routes.register(this);
    }

    /** A path that needs a signed-in user. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A path open without an access token (sign-in, sign-up and the like). */
    public void openRoute(String path, Route route) {
        openRoutes.put(path, route);
    }

    /** Starts a server on port 443 with fresh state, or gives the one already running. */
    public static synchronized CrmStubServer start() throws Exception {
        if (running == null) {
            CrmStubServer stub = new CrmStubServer(Store.load());
            stub.listen(443);
            running = stub;
        }
        return running;
    }

    /** Puts the running server's state back to the initial data file. */
    public static synchronized CrmStubServer reset() throws Exception {
        CrmStubServer stub = start();
        stub.store.reset();
        return stub;
    }

    public void listen(int port) throws Exception {
        String keyStore = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stub/stub.jks"));
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        JsonObject body;
        try {
            Request request = parse(exchange);
            body = answer(request);
        } catch (Exception e) {
            e.printStackTrace();
            body = envelope(EXECUTION_ERROR, "Stub server error: " + e, null);
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JsonObject answer(Request request) {
        try {
            Route open = openRoutes.get(request.path);
            Route route = open != null ? open : routes.get(request.path);
            if (route == null) {
                return envelope(EXECUTION_ERROR, "No such path: " + request.path, null);
            }
            synchronized (store) {
                if (open == null) {
                    request.user = store.userByToken(request.get("access_token"));
                    if (request.user == null) {
                        return envelope(INVALID_ACCESS_TOKEN, "Session expired. Please log in again.", null);
                    }
                }
                store.log(request);
                JsonElement data = route.handle(request);
                if (data instanceof JsonObject && ((JsonObject) data).has("status") && ((JsonObject) data).has("message")) {
                    return (JsonObject) data;
                }
                return envelope(OK, "Successful", data);
            }
        } catch (ApiException e) {
            return envelope(e.status, e.getMessage(), null);
        }
    }

    /** The envelope every answer has: status, message and data. */
    public static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("message", message);
        if (data != null) body.add("data", data);
        return body;
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, request);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request);
        }
        return request;
    }

    private static void parseForm(String form, Request request) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            request.fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break;
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = text.substring(start + 2, next);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName != null) {
                    request.files.add(new Upload(name, fileName, bytes));
                } else {
                    request.fields.computeIfAbsent(name, k -> new ArrayList<>())
                            .add(new String(bytes, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) key = ";" + name + "=\"";
        at = headers.indexOf(key);
        if (at < 0) return null;
        int end = headers.indexOf('"', at + key.length());
        return headers.substring(at + key.length(), end);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub CRM server listening on https://prod-api.crm-api.example/ (127.0.0.1:443)");
    }
}
