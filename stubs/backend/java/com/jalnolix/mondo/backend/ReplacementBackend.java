/*
 * Replacement for the bookstore backend, not the real service: a small HTTP server on 127.0.0.1
 * that answers every path RESTClient calls, from the users and books in stubs/backend/data
 * (backend.json and the covers and book files in files/). State (tokens, api data, usage, library
 * changes) lives in memory for the life of the server.
 */
package com.jalnolix.mondo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class ReplacementBackend {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String APIDATA = "customer/current/apidata/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File files;
    private final Map<String, ObjectNode> books = new LinkedHashMap<String, ObjectNode>();
    private final Map<String, ObjectNode> users = new HashMap<String, ObjectNode>();
    private final Map<String, ObjectNode> tokens = new HashMap<String, ObjectNode>();

    private ReplacementBackend(File data) throws IOException {
        JsonNode root = MAPPER.readTree(new File(data, "backend.json"));
        for (JsonNode b : root.get("Books")) {
            books.put(b.get("ProductId").getTextValue(), (ObjectNode) b);
        }
        for (JsonNode u : root.get("Users")) {
            ObjectNode user = (ObjectNode) u;
            user.putObject("ApiData");
            user.putArray("Usage");
            users.put(user.get("UserName").getTextValue(), user);
        }
        files = new File(data, "files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on 127.0.0.1 and a free port, with the data under stubs/backend/data (or -Dmondo.backend.data). */
    public static ReplacementBackend start() throws IOException {
        return new ReplacementBackend(new File(System.getProperty("mondo.backend.data", "stubs/backend/data")));
    }

    public String getBaseUrl() {
        return host() + "api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().getBaseUrl());
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/stream/")) {
                ObjectNode book = bookByEan(path.substring("/stream/".length()));
                String file = book == null ? null : book.path("Files").path("MP3SingleFile").getTextValue();
                sendFile(ex, file == null ? "" : file);
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring("/api/".length()));
            } else {
                send(ex, 404, error("NotFound", "No such path"));
            }
        } catch (Exception e) {
            send(ex, 500, error("ServerError", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized void api(HttpExchange ex, String route) throws IOException {
        String method = ex.getRequestMethod();
        if (route.equals("token") && method.equals("POST")) {
            login(ex);
            return;
        }
        ObjectNode user = tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            send(ex, 401, error("Unauthorized", "Missing or invalid token"));
            return;
        }
        String[] download = route.split("/");
        if (route.startsWith(APIDATA)) {
            apiData(ex, user, route.substring(APIDATA.length()));
        } else if (download.length == 3 && download[0].equals("product") && download[2].equals("download")) {
            download(ex, user, download[1], query(ex).get("e_product_version"), false);
        } else if (download.length == 4 && route.startsWith("subscription/product/") && download[3].equals("download")) {
            download(ex, user, download[2], query(ex).get("e_product_version"), true);
        } else {
            ObjectNode res = MAPPER.createObjectNode();
            switch (method + " " + route) {
                case "GET customer/current":
                    ObjectNode info = res.putObject("Result");
                    for (String f : Arrays.asList("UserName", "FirstName", "LastName", "Email", "CustomerNumber")) {
                        info.put(f, user.get(f));
                    }
                    break;
                case "GET customer/current/library":
                    ObjectNode ids = res.putObject("Result");
                    ArrayNode owned = ids.putArray("ProductIds");
                    ArrayNode ignored = ids.putArray("IgnoredProductIds");
                    for (String pid : library(user)) {
                        (matches(books.get(pid), query(ex).get("e_product_version")) ? owned : ignored).add(pid);
                    }
                    break;
                case "GET customer/current/library/products":
                    products(ex, user, res);
                    break;
                case "GET customer/current/subscription":
                    res.put("Result", user.get("Subscriptions"));
                    break;
                case "POST customer/current/usage":
                    ArrayNode reported = res.putObject("Result").putArray("UsageIds");
                    for (JsonNode session : body(ex)) {
                        ((ArrayNode) user.get("Usage")).add(session);
                        reported.add(session.path("UsageID"));
                    }
                    break;
                case "PUT customer/current/library/remove/":
                case "PUT customer/current/library/add/":
                    // removes owned titles; adds known titles not yet owned, as subscription titles
                    boolean remove = route.endsWith("remove/");
                    ArrayNode changed = res.putObject("Result").putArray("ProductIds");
                    ObjectNode lib = (ObjectNode) user.get("Library");
                    for (JsonNode pid : body(ex)) {
                        String id = pid.asText();
                        if (remove ? lib.remove(id) != null : books.containsKey(id) && !lib.has(id)) {
                            if (!remove) {
                                lib.put(id, "Subscription");
                            }
                            changed.add(id);
                        }
                    }
                    break;
                case "POST notify":
                    user.put("Locale", body(ex).path("Locale").getTextValue());
                    res.put("Message", "OK");
                    break;
                default:
                    send(ex, 404, error("NotFound", "No such path"));
                    return;
            }
            send(ex, 200, res);
        }
    }

    private void login(HttpExchange ex) throws IOException {
        JsonNode req = body(ex);
        ObjectNode user = users.get(req.path("Username").getTextValue());
        if (user == null || !user.get("Password").getTextValue().equals(req.path("Password").getTextValue())) {
            send(ex, 401, error("InvalidCredentials", "Wrong user name or password"));
            return;
        }
        String locale = user.get("Locale").getTextValue();
        if (!locale.equalsIgnoreCase(ex.getRequestHeaders().getFirst("Accept-Language"))) {
            ObjectNode res = error("WrongLocale", "The user belongs to another locale");
            res.putArray("ValidationErrors").addObject().put("Value", locale);
            send(ex, 400, res);
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put("ADL " + token, user);
        ObjectNode res = MAPPER.createObjectNode();
        res.put("Result", token);
        send(ex, 200, res);
    }

    private void products(HttpExchange ex, ObjectNode user, ObjectNode res) {
        Map<String, String> q = query(ex);
        int page = Integer.parseInt(q.get("page"));
        int ps = Integer.parseInt(q.get("ps"));
        ArrayNode result = res.putArray("Result");
        int total = 0;
        for (String pid : library(user)) {
            ObjectNode book = books.get(pid);
            if (!matches(book, q.get("e_product_version"))) {
                continue;
            }
            if (total >= (page - 1) * ps && total < page * ps) {
                ObjectNode item = result.addObject();
                item.putAll(book);
                item.remove(Arrays.asList("Files", "Cover"));
                item.putObject("Cover").put("Uri", host() + "files/" + book.get("Cover").getTextValue());
                item.putObject("Thumbnail").put("Uri", host() + "files/" + book.get("Cover").getTextValue());
                item.putArray("Entitlements").addObject().put("Type", user.get("Library").get(pid).getTextValue());
            }
            total++;
        }
        res.put("TotalItems", total);
        res.put("NumItems", result.size());
        res.put("Page", page);
    }

    /**
     * A file link or a stream link. On the subscription path only a stream, only for a title held
     * by subscription while a subscription is valid, and its links as a bare list under Result.
     */
    private void download(HttpExchange ex, ObjectNode user, String ean, String versions, boolean subscription)
            throws IOException {
        ObjectNode book = bookByEan(ean);
        JsonNode entitlement = book == null ? null : user.get("Library").get(book.get("ProductId").getTextValue());
        if (entitlement == null
                || subscription && !(entitlement.getTextValue().equals("Subscription") && subscribed(user))) {
            send(ex, 401, error("NotEntitled", "The user has no entitlement to this product"));
            return;
        }
        JsonNode bookFiles = book.get("Files");
        List<String> asked = versions == null || versions.isEmpty()
                ? Arrays.asList(book.get("EProductVersions").get(0).getTextValue())
                : Arrays.asList(versions.split("\\|"));
        ObjectNode res = MAPPER.createObjectNode();
        ObjectNode result = res.putObject("Result");
        for (String version : asked) {
            // streams are plain HTTP: HttpStream is offered for audiobooks, TSStream never
            if (version.equals("HttpStream") && bookFiles.has("MP3SingleFile")) {
                ObjectNode link = (subscription ? res.putArray("Result") : result.putArray("Links")).addObject();
                link.put("Url", host() + "stream/" + ean + "?product=" + book.get("ProductId").getTextValue()
                        + "&version=" + version);
                link.put("EProductVersion", version);
                send(ex, 200, res);
                return;
            }
            if (!subscription && bookFiles.has(version)) {
                result.put("EProductVersion", version);
                result.putArray("Links").addObject().put("Url", host() + "files/" + bookFiles.get(version).getTextValue());
                send(ex, 200, res);
                return;
            }
        }
        send(ex, 404, error("NoSuchVersion", "The product has none of the versions asked for"));
    }

    private void apiData(HttpExchange ex, ObjectNode user, String key) throws IOException {
        ObjectNode store = (ObjectNode) user.get("ApiData");
        ObjectNode res = MAPPER.createObjectNode();
        if (ex.getRequestMethod().equals("POST")) {
            ObjectNode entry = res.putObject("Result");
            entry.put("Key", key);
            entry.put("Data", body(ex).path("value").getTextValue());
            entry.put("UpdatedDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            store.put(key, entry);
        } else if (store.has(key)) {
            res.put("Result", store.get(key));
        } else {
            send(ex, 404, error("NotFound", "No data stored under " + key));
            return;
        }
        send(ex, 200, res);
    }

    /** True while one of the user's subscriptions is valid. */
    private static boolean subscribed(ObjectNode user) {
        LocalDateTime now = LocalDateTime.now();
        for (JsonNode sub : user.get("Subscriptions")) {
            if (!now.isBefore(LocalDateTime.parse(sub.get("ValidFrom").getTextValue()))
                    && now.isBefore(LocalDateTime.parse(sub.get("ValidTo").getTextValue()))) {
                return true;
            }
        }
        return false;
    }

    private Iterable<String> library(ObjectNode user) {
        return () -> user.get("Library").getFieldNames();
    }

    /** True when no versions are asked for, or the book has one of the '|'-separated versions. */
    private static boolean matches(JsonNode book, String versions) {
        if (versions == null || versions.isEmpty()) {
            return true;
        }
        List<String> wanted = Arrays.asList(versions.split("\\|"));
        for (JsonNode v : book.get("EProductVersions")) {
            if (wanted.contains(v.getTextValue())) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode bookByEan(String ean) {
        for (ObjectNode b : books.values()) {
            if (b.get("EAN").getTextValue().equals(ean)) {
                return b;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JsonNode body(HttpExchange ex) throws IOException {
        return MAPPER.readTree(ex.getRequestBody());
    }

    private static ObjectNode error(String code, String message) {
        ObjectNode err = MAPPER.createObjectNode();
        err.put("ErrorCode", code);
        err.put("Message", message);
        return err;
    }

    private static void send(HttpExchange ex, int status, JsonNode json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File file = new File(files, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(ex, 404, error("NotFound", "No such file"));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Map<String, String> types = Map.of("png", "image/png", "epub", "application/epub+zip", "pdf", "application/pdf",
                "mp3", "audio/mpeg", "acsm", "application/vnd.adobe.adept+xml");
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", types.get(ext));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
