/*
 * The replacement of the shop server (the https://www.*.example/index.php?route=... routes) for the tests
 * and the start: it runs in-process on a free loopback port (127.0.0.1 only). Data comes from
 * stubs/server/shop-data.json (relative to the project dir) and is kept and changed in memory;
 * downloads are served from stubs/server/files/.
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shop server replacement: JDK HttpServer on 127.0.0.1, routing on the "route" query value. */
public class ShopServer {

    private static final Path DATA_FILE = Paths.get("stubs/server/shop-data.json");
    private static final Path FILES_DIR = Paths.get("stubs/server/files");
    private static final String[] LIBRARY_TYPES = {"ebook", "test_preparation, mock_test", "video", "combo", "goUnlimited"};
    private static final Map<String, String> PAGE_TITLES = Map.of("account/account/store", "Store",
            "product/search", "Search results", "account/account/studyPackages", "Study Packages",
            "product/recommendations/page", "Recommended for you");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The data file's layout; customers, purchases and ratings change while the server runs. */
    static class Data {
        JsonObject version;
        JsonObject version_popup;
        List<String> streams = new ArrayList<>();
        boolean streams_enabled;
        JsonArray drawer_menu = new JsonArray();
        List<Map<String, String>> products = new ArrayList<>();
        Map<String, List<Tab>> combos = new LinkedHashMap<>();
        List<Customer> customers = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
    }

    static class Tab {
        String name;
        List<String> product_ids = new ArrayList<>();
    }

    static class Customer {
        String customer_id, email, password, firstname, lastname, stream, last_sync;
        boolean blocked;
    }

    static class Purchase {
        String customer_id, product_id, left_days;
    }

    private final HttpServer server;
    private final Data data;
    private final Map<String, Map<String, String>> productsById = new LinkedHashMap<>();
    /** "customer_id|product_id" -> {rating, review_id}. */
    private final Map<String, String[]> ratings = new HashMap<>();
    /** "customer_id|device_id" -> app_id. */
    private final Map<String, String> devices = new HashMap<>();
    private int nextReviewId = 1;
    private int nextAppId = 1;

    private ShopServer(int port) throws IOException {
        data = GSON.fromJson(Files.readString(DATA_FILE), Data.class);
        for (Map<String, String> p : data.products) {
            productsById.put(p.get("product_id"), p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ShopServer.this.handle(ex);
            }
        });
        server.start();
    }

    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        ShopServer shop = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(shop.baseUrl());
    }

    // ---- request handling ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String route = first(params, "route");
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            if (route.equals("account/download/file")) {
                download(ex, first(params, "file"));
            } else if (PAGE_TITLES.containsKey(route)) {
                sendPage(ex, PAGE_TITLES.get(route), pageProducts(route, params));
            } else {
                JsonObject reply = reply(route, params);
                sendJson(ex, reply == null ? 404 : 200, reply == null ? error("Unknown route") : reply);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 400, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    /** The JSON reply of a route, null for an unknown route. */
    private JsonObject reply(String route, Map<String, List<String>> params) {
        String customerId = first(params, "customer_id");
        switch (route) {
            case "account/register/registerWithFB": {
                String fbResponse = first(params, "fb_response");
                JsonObject fb = GSON.fromJson(fbResponse.isEmpty() ? "{}" : fbResponse, JsonObject.class);
                return socialLogin(str(fb, "email"), str(fb, "first_name"), str(fb, "last_name"));
            }
            case "account/register/registerWithGoogle":
                return socialLogin(first(params, "email"), first(params, "firstname"), first(params, "lastname"));
            case "account/login/emailLogin":
                return emailLogin(first(params, "email"), first(params, "password"));
            case "account/register/emailRegister":
                return emailRegister(params);
            case "account/device/register":
                return registerDevice(customerId, first(params, "device_id"));
            case "account/customer/sync":
                return syncCustomer(customerId, first(params, "stream"));
            case "account/library/products":
                return library(customerId);
            case "account/library/comboProducts":
                return comboProducts(customerId, first(params, "combo_product_id"));
            case "common/app/version":
                return withStatus(data.version);
            case "common/app/versionPopup":
                return withStatus(data.version_popup);
            case "product/recommendations":
                return recommendations(params);
            case "product/product/getRating":
                return getRating(customerId, first(params, "product_id"));
            case "product/product/addRating":
                return addRating(customerId, first(params, "product_id"), first(params, "rating"));
            default:
                return null;
        }
    }

    // ---- login and registration ----

    private JsonObject socialLogin(String email, String firstname, String lastname) {
        if (email.isEmpty()) {
            return refused(email, "E-mail address not shared.");
        }
        Customer c = findCustomer(email);
        if (c != null && c.blocked) {
            return refused(email, "Your account has been suspended. Please contact support.");
        } else if (c != null) {
            return loggedIn(c, false);
        } else {
            return loggedIn(addCustomer(email, null, firstname, lastname), true);
        }
    }

    private JsonObject emailLogin(String email, String password) {
        Customer c = findCustomer(email);
        if (email.isEmpty() || password.isEmpty()) {
            return refused(email, "Please enter e-mail and password.");
        } else if (c != null && c.blocked) {
            return refused(email, "Your account has been suspended. Please contact support.");
        } else if (c == null || !password.equals(c.password)) {
            return refused(email, "Incorrect e-mail or password.");
        } else {
            return loggedIn(c, false);
        }
    }

    private JsonObject emailRegister(Map<String, List<String>> params) {
        String email = first(params, "email");
        String password = first(params, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return refused(email, "Please enter e-mail and password.");
        } else if (findCustomer(email) != null) {
            return refused(email, "E-mail already registered. Please log in.");
        } else {
            Customer c = addCustomer(email, password, first(params, "firstname"), first(params, "lastname"));
            return loggedIn(c, true);
        }
    }

    private Customer addCustomer(String email, String password, String firstname, String lastname) {
        int max = 0;
        for (Customer c : data.customers) {
            max = Math.max(max, Integer.parseInt(c.customer_id));
        }
        Customer c = new Customer();
        c.customer_id = String.valueOf(max + 1);
        c.email = email;
        c.password = password;
        c.firstname = firstname;
        c.lastname = lastname;
        data.customers.add(c);
        return c;
    }

    private JsonObject loggedIn(Customer c, boolean registered) {
        JsonObject o = status(true);
        o.addProperty("customer_id", c.customer_id);
        o.addProperty("email", c.email);
        o.addProperty("new_registration", registered ? "1" : "0");
        o.addProperty("messageStatus", registered ? "Registration successful. Welcome!" : "Login successful.");
        return o;
    }

    private JsonObject refused(String email, String why) {
        JsonObject o = status(false);
        o.addProperty("customer_id", "");
        o.addProperty("email", email);
        o.addProperty("messageStatus", why);
        return o;
    }

    // ---- device, sync, library ----

    private JsonObject registerDevice(String customerId, String deviceId) {
        if (customer(customerId) == null) {
            return error("Unknown customer");
        }
        String key = customerId + "|" + deviceId;
        if (!devices.containsKey(key)) {
            devices.put(key, String.valueOf(nextAppId++));
        }
        JsonObject o = status(true);
        o.addProperty("app_id", devices.get(key));
        o.add("drawer_menu", data.drawer_menu);
        o.addProperty("streams_enabled", data.streams_enabled);
        o.add("streams", GSON.toJsonTree(data.streams));
        return o;
    }

    private JsonObject syncCustomer(String customerId, String stream) {
        Customer c = customer(customerId);
        if (c == null) {
            return error("Unknown customer");
        }
        if (!stream.isEmpty()) {
            c.stream = stream;
        }
        c.last_sync = String.valueOf(System.currentTimeMillis());
        return status(true);
    }

    private JsonObject library(String customerId) {
        if (customer(customerId) == null) {
            return error("Unknown customer");
        }
        List<Map<String, String>> owned = owned(customerId);
        JsonObject libraries = new JsonObject();
        for (String key : LIBRARY_TYPES) {
            List<String> types = List.of(key.split(", "));
            Map<String, JsonArray> categories = new LinkedHashMap<>();
            for (Map<String, String> p : owned) {
                if (types.contains(p.get("product_type"))) {
                    if (!categories.containsKey(p.get("category"))) {
                        categories.put(p.get("category"), new JsonArray());
                    }
                    categories.get(p.get("category")).add(productJson(customerId, p));
                }
            }
            if (!categories.isEmpty()) {
                JsonObject lib = new JsonObject();
                lib.add("products", categoryList(categories));
                libraries.add(key, lib);
            }
        }
        JsonObject o = status(true);
        o.add("libraries", libraries);
        return o;
    }

    private JsonObject comboProducts(String customerId, String comboId) {
        List<Tab> tabs = data.combos.get(comboId);
        if (tabs == null || purchase(customerId, comboId) == null) {
            return error("Combo not owned");
        }
        Map<String, JsonArray> categories = new LinkedHashMap<>();
        for (Tab tab : tabs) {
            JsonArray list = new JsonArray();
            for (String id : tab.product_ids) {
                list.add(productJson(customerId, productsById.get(id)));
            }
            categories.put(tab.name, list);
        }
        JsonObject o = status(true);
        o.add("products", categoryList(categories));
        return o;
    }

    private JsonObject recommendations(Map<String, List<String>> params) {
        JsonArray list = new JsonArray();
        for (Map<String, String> p : pageProducts("product/recommendations/page", params)) {
            JsonObject r = new JsonObject();
            r.addProperty("product_id", p.get("product_id"));
            r.addProperty("name", p.get("name"));
            r.addProperty("href", p.get("url"));
            r.addProperty("image_url", p.get("image_url"));
            list.add(r);
        }
        JsonObject o = status(true);
        o.add("products", list);
        return o;
    }

    // ---- ratings ----

    private JsonObject getRating(String customerId, String productId) {
        String[] r = ratings.get(customerId + "|" + productId);
        if (r == null) {
            return status(false);
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("rating", r[0]);
        rating.addProperty("review_id", r[1]);
        JsonObject o = status(true);
        o.add("rating", rating);
        return o;
    }

    private JsonObject addRating(String customerId, String productId, String value) {
        if (customer(customerId) == null || !productsById.containsKey(productId)) {
            return error("Unknown customer or product");
        }
        String rating = String.valueOf(Float.parseFloat(value));
        String key = customerId + "|" + productId;
        String reviewId = ratings.containsKey(key) ? ratings.get(key)[1] : String.valueOf(nextReviewId++);
        ratings.put(key, new String[] {rating, reviewId});
        JsonObject o = status(true);
        o.addProperty("review_id", reviewId);
        return o;
    }

    // ---- downloads and pages ----

    private void download(HttpExchange ex, String name) throws IOException {
        boolean badName = name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".");
        Path file = FILES_DIR.resolve(badName ? "-" : name);
        if (badName || !Files.isRegularFile(file)) {
            sendJson(ex, 404, error("File not found"));
            return;
        }
        send(ex, 200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", Files.readAllBytes(file));
    }

    private void sendPage(HttpExchange ex, String title, List<Map<String, String>> products) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body><h1>").append(escape(title)).append("</h1><ul>");
        for (Map<String, String> p : products) {
            html.append("<li>").append(escape(p.get("name"))).append("</li>");
        }
        html.append("</ul></body></html>");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- data helpers ----

    private Customer findCustomer(String email) {
        for (Customer c : data.customers) {
            if (c.email.equalsIgnoreCase(email)) {
                return c;
            }
        }
        return null;
    }

    private Customer customer(String customerId) {
        for (Customer c : data.customers) {
            if (c.customer_id.equals(customerId)) {
                return c;
            }
        }
        return null;
    }

    private Purchase purchase(String customerId, String productId) {
        for (Purchase p : data.purchases) {
            if (p.customer_id.equals(customerId) && p.product_id.equals(productId)) {
                return p;
            }
        }
        return null;
    }

    /** The customer's products, in the order of the product list. */
    private List<Map<String, String>> owned(String customerId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> p : data.products) {
            if (purchase(customerId, p.get("product_id")) != null) {
                list.add(p);
            }
        }
        return list;
    }

    /** The products a page lists: store (product_type[] filter), search, study packages owned, not owned. */
    private List<Map<String, String>> pageProducts(String route, Map<String, List<String>> params) {
        List<String> types = params.getOrDefault("product_type[]", List.of());
        String filter = first(params, "filter_name").toLowerCase(Locale.ROOT);
        List<Map<String, String>> owned = owned(first(params, "customer_id"));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> p : data.products) {
            boolean listed;
            if (route.equals("account/account/store")) {
                listed = types.isEmpty() || types.contains(p.get("product_type"));
            } else if (route.equals("product/search")) {
                listed = p.get("name").toLowerCase(Locale.ROOT).contains(filter);
            } else if (route.equals("account/account/studyPackages")) {
                listed = owned.contains(p) && p.get("product_type").equals("goUnlimited");
            } else {
                listed = !owned.contains(p);
            }
            if (listed) {
                list.add(p);
            }
        }
        return list;
    }

    /** The product map of the contract: all strings, no category, left_days when the purchase has it. */
    private JsonObject productJson(String customerId, Map<String, String> p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("category")) {
                o.addProperty(e.getKey(), e.getValue());
            }
        }
        Purchase purchase = purchase(customerId, p.get("product_id"));
        if (purchase != null && purchase.left_days != null) {
            o.addProperty("left_days", purchase.left_days);
        }
        return o;
    }

    private static JsonArray categoryList(Map<String, JsonArray> categories) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : categories.entrySet()) {
            JsonObject category = new JsonObject();
            category.addProperty("name", e.getKey());
            category.add("products", e.getValue());
            list.add(category);
        }
        return list;
    }

    // ---- HTTP helpers ----

    private static void parseForm(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!params.containsKey(key)) {
                params.put(key, new ArrayList<String>());
            }
            params.get(key).add(value);
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? "" : values.get(0);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject status(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = status(false);
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject withStatus(JsonObject fields) {
        JsonObject o = status(true);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
