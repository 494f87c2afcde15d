/*
 * Stand-in for the shop's server: the back end behind the app's
 * retrofitservices/api/CustomerDisplayApi (device registration, shops, shop settings with
 * schedule, ads, events, questionnaires, survey templates, background images, and the ad,
 * questionnaire, push-token and device-status reports). The real server can't be had here.
 *
 * It listens on loopback (127.0.0.1) only and serves the API under BASE_PATH; getAddress() is
 * the value for the app's url_address setting (SettingsRepository.saveAddressServer). Every
 * reply is computed from its data folder (read on each request) and from what it has been sent;
 * what the app sends is kept in memory for tests to read. Requests must carry the DeviceID,
 * TimeStamp and ACCESS-TOKEN headers of HeadersInterceptor (token = upper-case hex SHA-1 of
 * TimeStamp + DeviceID); a wrong or missing token gets HTTP 401.
 *
 * Data folder: shops.json, schedule.json, ads.json, ads/<file_id>/ (zipped on request),
 * events.json, questionnaires/<id>.json, templates/<question id>/ (zipped on request),
 * backgrounds/<id>[.ext], debug/<name> (GET /<name>, outside BASE_PATH: a folder or a non-zip
 * file is zipped, a .zip is sent as it is).
 *
 * Run alone: java ... ru.wellalix.customerdisplay.stubserver.StubServer [port [dataFolder]]
 */
package ru.wellalix.customerdisplay.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each HTTP request reaches handle through the single "/" context: handle strips BASE_PATH, checks
 * the token headers, lets route choose the reply by method and relative path, records "METHOD path
 * status" and writes the reply, while any exception thrown on the way becomes a plain-text 500.
 * The devices map, filled by POST device or register, gates the shops, settings, ads and events
 * replies and the PUT device move. Reports, push tokens and statuses pile up in concurrent
 * collections that the daemon handler threads write, and the list and map getters return copies of
 * them. start must run before getPort or getAddress.
 */
public class StubServer {
    public static final String BASE_PATH = "/api/hs/customer_display/";
    public static final String HOST = "127.0.0.1";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String BINARY = "application/octet-stream";

    private final File dataDir;
    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, String> devices = new ConcurrentHashMap<>();        // serial -> shop key
    private final List<JsonNode> registrationRequests = new CopyOnWriteArrayList<>();
    private final List<JsonNode> adReports = new CopyOnWriteArrayList<>();
    private final List<JsonNode> questionnaireReports = new CopyOnWriteArrayList<>();
    private final List<JsonNode> stats = new CopyOnWriteArrayList<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();     // device id -> token
    private final Map<String, List<Integer>> statuses = new ConcurrentHashMap<>(); // device id -> Status values
    private final List<String> requests = new CopyOnWriteArrayList<>();          // "METHOD path status"

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** The server address in the form the app's url_address setting holds. */
    public String getAddress() { return "http://" + HOST + ":" + getPort() + BASE_PATH; }

    /** URL of debug/<name> as typed on the app's debug screen. */
    public String getDebugFileUrl(String name) { return "http://" + HOST + ":" + getPort() + "/" + name; }

    public File getDataDir() { return dataDir; }

    /** Registers a device under a shop as a successful POST device would; false for an unknown key. */
    public boolean register(String serial, String shopKey) {
        JsonNode shop = findShop(shopKey);
        if (shop == null) return false;
        devices.put(serial, shop.path("api_key").asText());
        return true;
    }

    public String getShopKeyOf(String serial) { return devices.get(serial); }
    public Map<String, String> getDevices() { return new LinkedHashMap<>(devices); }
    public List<JsonNode> getRegistrationRequests() { return new ArrayList<>(registrationRequests); }
    public List<JsonNode> getAdReports() { return new ArrayList<>(adReports); }
    public List<JsonNode> getQuestionnaireReports() { return new ArrayList<>(questionnaireReports); }
    public List<JsonNode> getStats() { return new ArrayList<>(stats); }
    public Map<String, String> getPushTokens() { return new LinkedHashMap<>(pushTokens); }
    public List<Integer> getStatuses(String deviceId) {
        List<Integer> list = statuses.get(deviceId);
        return list == null ? Collections.<Integer>emptyList() : new ArrayList<>(list);
    }
    /** Every request as "METHOD path status", the path without BASE_PATH and query, e.g. "PUT device 200". */
    public List<String> getRequests() { return new ArrayList<>(requests); }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String rel = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : path.substring(1);
        Reply reply;
        try {
            reply = checkToken(ex.getRequestHeaders()) ? route(ex, ex.getRequestMethod(), rel)
                    : json(401, operation(401, "Wrong access token"));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        requests.add(ex.getRequestMethod() + " " + rel + " " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private boolean checkToken(Headers h) throws Exception {
        String deviceId = h.getFirst("DeviceID"), time = h.getFirst("TimeStamp"), token = h.getFirst("ACCESS-TOKEN");
        return deviceId != null && time != null && token != null && token.equalsIgnoreCase(accessToken(time, deviceId));
    }

    /** The token HeadersInterceptor sends: upper-case hex SHA-1 of the ISO-8859-1 bytes of timestamp + device id. */
    public static String accessToken(String timeStamp, String deviceId) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest((timeStamp + deviceId).getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private Reply route(HttpExchange ex, String method, String rel) throws Exception {
        String[] p = rel.split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
        String deviceId = ex.getRequestHeaders().getFirst("DeviceID");
        if ("POST".equals(method)) {
            JsonNode body = readBody(ex.getRequestBody());
            if (rel.equals("device")) return registerDevice(body);
            if (rel.equals("ads/report")) {
                for (JsonNode r : body.path("reports")) adReports.add(r);
                return json(200, ok(body.path("reports").size() + " ad reports kept"));
            }
            if (rel.equals("survey")) {
                for (JsonNode q : body.path("questionnaires")) questionnaireReports.add(q);
                for (JsonNode s : body.path("stats")) stats.add(s);
                return json(200, ok(body.path("questionnaires").size() + " questionnaire reports kept"));
            }
            if (rel.equals("device/push_token")) {
                String token = body.path("push_token").asText("");
                if (token.isEmpty()) return json(200, operation(5, "Push token is empty"));
                pushTokens.put(deviceId, token);
                return json(200, ok("Push token kept"));
            }
            if (rel.equals("send_status")) {
                String status = ex.getRequestHeaders().getFirst("Status");
                if (status == null || !status.trim().matches("-?\\d+")) return json(200, operation(6, "Status header is missing"));
                statuses.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(Integer.valueOf(status.trim()));
                return json(200, ok("Status kept"));
            }
        } else if ("PUT".equals(method) && rel.equals("device")) {
            JsonNode shop = findShop(readBody(ex.getRequestBody()).path("api_key").asText(""));
            if (!devices.containsKey(deviceId)) return json(200, notRegistered(deviceId));
            if (shop == null) return json(200, operation(1, "Unknown shop key"));
            devices.put(deviceId, shop.path("api_key").asText());
            return json(200, ok("Device moved to shop " + shop.path("name").asText()));
        } else if ("GET".equals(method)) {
            if (rel.equals("shops")) {
                if (!devices.containsKey(deviceId)) return json(200, notRegistered(deviceId));
                ObjectNode r = ok("OK");
                ArrayNode list = r.putArray("shops");
                for (JsonNode s : readArray("shops.json")) list.add(shopJson(s));
                return json(200, r);
            }
            if (rel.equals("shop_settings")) return settings(deviceId, ex.getRequestURI().getRawQuery());
            if (rel.equals("ads")) return adList(deviceId);
            if (rel.equals("events")) {
                if (currentShop(deviceId) == null) return json(200, notRegistered(deviceId));
                ObjectNode r = ok("OK");
                r.set("events", readArray("events.json"));
                return json(200, r);
            }
            if (p.length == 2 && p[0].equals("ads") && p[1].matches("\\d+")) return zipReply(new File(dataDir, "ads/" + p[1]));
            if (p.length == 2 && p[0].equals("questionnaire")) {
                File f = new File(dataDir, "questionnaires/" + p[1] + ".json");
                ObjectNode r = f.isFile() ? ok("OK") : operation(4, "Questionnaire " + p[1] + " not found");
                r.set("questionnaire", f.isFile() ? mapper.readTree(f) : mapper.createArrayNode());
                return json(200, r);
            }
            if (p.length == 3 && p[0].equals("getcontent") && p[1].equals("survey")) return zipReply(new File(dataDir, "templates/" + p[2]));
            if (p.length == 2 && p[0].equals("background")) return background(p[1]);
            return debugFile(URLDecoder.decode(rel, "UTF-8"));
        }
        return new Reply(404, "text/plain", ("No endpoint " + method + " " + rel).getBytes(StandardCharsets.UTF_8));
    }

    private Reply registerDevice(JsonNode body) throws IOException {
        registrationRequests.add(body);
        String key = body.path("api_key").asText("");
        String serial = body.path("device_serial").asText(body.path("password").asText(""));
        JsonNode shop = findShop(key);
        if (shop == null) return json(200, operation(1, "Shop with key \"" + key + "\" not found"));
        if (serial.isEmpty()) return json(200, operation(3, "Device serial is missing"));
        devices.put(serial, shop.path("api_key").asText());
        ObjectNode r = ok("Device registered in shop " + shop.path("name").asText());
        r.set("shop", shopJson(shop));
        return json(200, r);
    }

    private Reply settings(String deviceId, String rawQuery) throws IOException {
        JsonNode shop = currentShop(deviceId);
        if (shop == null) return json(200, notRegistered(deviceId));
        String query = rawQuery == null ? "" : URLDecoder.decode(rawQuery, "UTF-8");
        boolean withSchedule = query.contains("schedule=Истина") || query.contains("schedule=true");
        ObjectNode r = ok("OK");
        r.put("background_id", shop.path("background_id").asText(""));
        r.put("advertising_display_variant", shop.path("advertising_display_variant").asInt(1));
        r.set("schedule", withSchedule ? readArray("schedule.json") : mapper.createArrayNode());
        return json(200, r);
    }

    /** GET ads has no operation field: an unregistered device gets HTTP 403. */
    private Reply adList(String deviceId) throws IOException {
        if (currentShop(deviceId) == null) return json(403, notRegistered(deviceId));
        ArrayNode ads = mapper.createArrayNode();
        for (JsonNode a : readArray("ads.json")) {
            ObjectNode ad = a.deepCopy();
            File folder = new File(dataDir, "ads/" + ad.path("file_id").asLong());
            if (folder.isDirectory()) ad.put("size", files(folder).stream().mapToLong(f -> f.toFile().length()).sum());
            ad.put("file_uri", getAddress() + "ads/" + ad.path("file_id").asLong());
            if (ad.has("questionnaire_id")) {
                File q = new File(dataDir, "questionnaires/" + ad.path("questionnaire_id").asInt() + ".json");
                if (q.isFile()) ad.set("questionnaire", mapper.readTree(q));
            }
            ads.add(ad);
        }
        ObjectNode r = mapper.createObjectNode();
        r.set("ads", ads);
        return json(200, r);
    }

    private Reply background(String id) throws IOException {
        File[] found = new File(dataDir, "backgrounds").listFiles(f -> f.isFile()
                && (f.getName().equals(id) || f.getName().startsWith(id + ".")));
        if (found == null || found.length == 0) return new Reply(404, "text/plain", ("No background " + id).getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "image/*", Files.readAllBytes(found[0].toPath()));
    }

    private Reply debugFile(String rel) throws IOException {
        File root = new File(dataDir, "debug");
        File f = new File(root, rel);
        if (rel.isEmpty() || !f.exists() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            return new Reply(404, "text/plain", ("No file " + rel).getBytes(StandardCharsets.UTF_8));
        if (f.isFile() && f.getName().endsWith(".zip")) return new Reply(200, BINARY, Files.readAllBytes(f.toPath()));
        return zipReply(f);
    }

    /** A zip of a folder's files (entries relative to it, no folder entries) or of one file. */
    private Reply zipReply(File source) throws IOException {
        if (!source.exists()) return new Reply(404, "text/plain", ("Not found: " + source.getName()).getBytes(StandardCharsets.UTF_8));
        Path base = source.isDirectory() ? source.toPath() : source.getParentFile().toPath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : source.isDirectory() ? files(source) : Collections.singletonList(source.toPath())) {
                zip.putNextEntry(new ZipEntry(base.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return new Reply(200, BINARY, bytes.toByteArray());
    }

    private static List<Path> files(File folder) throws IOException {
        try (Stream<Path> s = Files.walk(folder.toPath())) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private JsonNode findShop(String key) {
        String wanted = normalizeKey(key);
        if (wanted.isEmpty()) return null;
        for (JsonNode s : readArray("shops.json")) {
            if (normalizeKey(s.path("api_key").asText("")).equals(wanted)) return s;
        }
        return null;
    }

    private JsonNode currentShop(String deviceId) {
        String key = deviceId == null ? null : devices.get(deviceId);
        return key == null ? null : findShop(key);
    }

    /** Keys are compared without the dashes the sign-in field shows. */
    private static String normalizeKey(String key) {
        return key == null ? "" : key.replace("-", "").trim();
    }

    private ObjectNode shopJson(JsonNode s) {
        ObjectNode shop = mapper.createObjectNode();
        shop.put("api_key", s.path("api_key").asText(""));
        shop.put("name", s.path("name").asText(""));
        shop.put("address", s.path("address").asText(""));
        return shop;
    }

    private ArrayNode readArray(String name) {
        File f = new File(dataDir, name);
        try {
            JsonNode node = f.isFile() ? mapper.readTree(f) : null;
            return node instanceof ArrayNode ? (ArrayNode) node : mapper.createArrayNode();
        } catch (IOException e) {
            throw new IllegalStateException("Bad data file " + f + ": " + e.getMessage(), e);
        }
    }

    private JsonNode readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        JsonNode node = out.size() == 0 ? null : mapper.readTree(out.toByteArray());
        return node == null ? mapper.createObjectNode() : node;
    }

    private ObjectNode ok(String message) { return operation(0, message); }

    private ObjectNode notRegistered(String deviceId) { return operation(2, "Device " + deviceId + " is not registered"); }

    private ObjectNode operation(int code, String message) {
        ObjectNode r = mapper.createObjectNode();
        r.putObject("operation").put("code", code).put("message", message);
        return r;
    }

    private Reply json(int status, JsonNode node) throws IOException {
        return new Reply(status, JSON, mapper.writeValueAsBytes(node));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer stub = new StubServer(data);
        stub.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Stub shop server on " + stub.getAddress() + " (data " + data.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
