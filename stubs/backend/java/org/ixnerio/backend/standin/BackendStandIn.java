/*
 * Stands in for the research backend at https://api.backend.example/ (the host that
 * org.ixnerio.backend.HTTPOperations talks to): an HTTPS server on 127.0.0.1:443 that answers the
 * app's four requests from the JSON data files in a data folder (stubs/backend/data) and keeps
 * each upload as a readable file.
 */
package org.ixnerio.backend.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in. Start it with {@link #start(Path, Path)} (tests, the start) or as a main
 * ({@code BackendStandIn DATA_DIR WORK_DIR}).
 * <ul>
 * <li>DATA_DIR holds min_version.json (the GetMinVersionResponse fields), third_party_list.json
 * (library prefix to name) and app_3pls.json (app package to its library prefixes). They are read
 * on every request.</li>
 * <li>WORK_DIR is where stubs/backend/keystore.sh wrote server.p12; uploads are kept in
 * WORK_DIR/uploads/&lt;install ID&gt;/&lt;time&gt;.json, one pretty-printed file per upload.</li>
 * </ul>
 */
public class BackendStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 443;
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    /** The fields of the app's GetMinVersionResponse; nothing else is answered. */
    private static final String[] MIN_VERSION_FIELDS = {"minSdkVersion", "minBundleVersion",
            "currentBundleVersion", "features", "downloadUrl", "postInterval"};

    private static final ObjectMapper mapper = new ObjectMapper();
    private static HttpsServer server;

    private final Path dataDir;
    private final Path uploadDir;
    private int uploadCount = 0;

    private BackendStandIn(Path dataDir, Path uploadDir) {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
    }

    /**
     * Starts the server on 127.0.0.1:443, first stopping one this class started before.
     * @param dataDir the folder with the server's data files
     * @param workDir the folder with server.p12; uploads go to its "uploads" folder
     */
    public static synchronized void start(Path dataDir, Path workDir) throws Exception {
        stop();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(workDir.resolve("server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        BackendStandIn backend = new BackendStandIn(dataDir, workDir.resolve("uploads"));
        HttpsServer s = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        s.createContext("/get_min_version/", backend.handler("GET", backend::minVersion));
        s.createContext("/get_third_party_list/", backend.handler("GET", backend::thirdPartyList));
        s.createContext("/get_app_3pls/", backend.handler("POST", backend::app3pls));
        s.createContext("/add_json/", backend.handler("POST", backend::addJson));
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: BackendStandIn DATA_DIR WORK_DIR");
            System.exit(2);
        }
        start(Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("backend stand-in listening on https://" + HOST + ":" + PORT + "/");
    }

    /** One answer: a status and a JSON body, or no body when body is null. */
    private static class Answer {
        final int status;
        final JsonNode body;

        Answer(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Route {
        Answer answer(byte[] requestBody) throws IOException;
    }

    private HttpHandler handler(final String method, final Route route) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    byte[] requestBody = exchange.getRequestBody().readAllBytes();
                    Answer answer;
                    if (!method.equals(exchange.getRequestMethod())) {
                        answer = new Answer(405, null);
                    } else {
                        try {
                            answer = route.answer(requestBody);
                        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                            answer = new Answer(400, null);
                        }
                    }
                    if (answer.body == null) {
                        exchange.sendResponseHeaders(answer.status, -1);
                    } else {
                        byte[] out = mapper.writeValueAsBytes(answer.body);
                        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                        exchange.sendResponseHeaders(answer.status, out.length);
                        try (OutputStream os = exchange.getResponseBody()) {
                            os.write(out);
                        }
                    }
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private JsonNode readData(String fileName) throws IOException {
        return mapper.readTree(dataDir.resolve(fileName).toFile());
    }

    /** GET /get_min_version/: the GetMinVersionResponse fields from min_version.json. */
    private Answer minVersion(byte[] requestBody) throws IOException {
        JsonNode data = readData("min_version.json");
        ObjectNode response = mapper.createObjectNode();
        for (String field : MIN_VERSION_FIELDS) {
            if (data.has(field)) {
                response.set(field, data.get(field));
            }
        }
        return new Answer(200, response);
    }

    /** GET /get_third_party_list/: library prefix -> name, from third_party_list.json. */
    private Answer thirdPartyList(byte[] requestBody) throws IOException {
        ObjectNode response = mapper.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> libs = readData("third_party_list.json").fields();
        while (libs.hasNext()) {
            Map.Entry<String, JsonNode> lib = libs.next();
            response.put(lib.getKey(), lib.getValue().asText());
        }
        return new Answer(200, response);
    }

    /**
     * POST /get_app_3pls/ with {"apps":[{package: version}, ...]}: {"metadata":[{"app": package,
     * "libs": [...]}, ...]} for each posted app that app_3pls.json knows, in the posted order.
     */
    private Answer app3pls(byte[] requestBody) throws IOException {
        JsonNode apps = mapper.readTree(requestBody).path("apps");
        JsonNode table = readData("app_3pls.json");
        ArrayNode metadata = mapper.createArrayNode();
        for (JsonNode app : apps) {
            Iterator<String> packages = app.fieldNames();
            while (packages.hasNext()) {
                String packageName = packages.next();
                if (table.has(packageName)) {
                    ObjectNode entry = metadata.addObject();
                    entry.put("app", packageName);
                    entry.set("libs", table.get(packageName));
                }
            }
        }
        ObjectNode response = mapper.createObjectNode();
        response.set("metadata", metadata);
        return new Answer(200, response);
    }

    /**
     * POST /add_json/ with the app's PMPData: kept as uploads/&lt;installID&gt;/&lt;time&gt;.json.
     * 201 when the install ID has no upload yet, 200 after that; 400 without an install ID.
     */
    private synchronized Answer addJson(byte[] requestBody) throws IOException {
        JsonNode upload = mapper.readTree(requestBody);
        String installID = upload.path("installID").asText("");
        if (installID.isEmpty()) {
            return new Answer(400, null);
        }
        // The install ID names a folder, so only file-name-safe characters are kept.
        Path installDir = uploadDir.resolve(installID.replaceAll("[^A-Za-z0-9._-]", "_"));
        boolean seen = Files.isDirectory(installDir);
        Files.createDirectories(installDir);
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        Path file = installDir.resolve(time + "-" + (++uploadCount) + ".json");
        mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), upload);
        return new Answer(seen ? 200 : 201, null);
    }
}
