/*
 * Stand-in for the tracker service's REST server, which can't be had here: a small working
 * replacement on the JDK's HTTP server, with exactly the routes that the app calls. Its data
 * (users, trackers with their positions, alerts and rules) is loaded from a JSON file and kept in
 * memory; every answer is computed from that state.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {
    public static final int PORT = 3003;

    private final HttpServer http;
    private final JSONArray users;
    private final JSONArray trackers;
    private final JSONArray mobiles = new JSONArray();
    private final Map<String, byte[]> pictures = new HashMap<>();

    /** Thrown by a route to answer with an error status and body. */
    private static class Refusal extends Exception {
        final int status;
        final JSONObject body;

        Refusal(int status, String key, Object value) throws JSONException {
            this.status = status;
            this.body = new JSONObject().put(key, value);
        }
    }

    /** One request: its method, path, parameters (query or form), headers and body. */
    private static class Request {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        HttpExchange exchange;
        byte[] body;

        JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private TrackerServer(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        trackers = data.getJSONArray("trackers");
        http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.createContext("/", this::serve);
    }

    /** Loads the data file and serves it on localhost:3003. */
    public static TrackerServer start(String dataFile) throws IOException, JSONException {
        TrackerServer server = new TrackerServer(dataFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored tracker, as the server holds it, or null. */
    public synchronized JSONObject tracker(String sigId) {
        return find(trackers, "sig_id", sigId);
    }

    /** The stored user, as the server holds it, or null. */
    public synchronized JSONObject user(String email) {
        return find(users, "email", email);
    }

    /** The mobiles registered for push. */
    public synchronized JSONArray mobiles() {
        return mobiles;
    }

    /** The first object in the array whose key holds the value, or null. */
    public static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value != null && value.equals(item.optString(key, null))) {
                return item;
            }
        }
        return null;
    }

    private static void remove(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == item) {
                array.remove(i);
                return;
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            Request request = read(exchange);
            Object result;
            synchronized (this) {
                result = route(request);
            }
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                type = "image/png";
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = refusal.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            answer = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.exchange = exchange;
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        request.body = exchange.getRequestBody().readAllBytes();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Object route(Request r) throws Exception {
        String m = r.method;
        String p = r.path;
        Matcher g;
        if (m.equals("POST") && p.equals("/users/sign_in.json")) {
            return signIn(r);
        }
        if (m.equals("POST") && p.equals("/users.json")) {
            return register(r);
        }
        if (m.equals("POST") && p.equals("/mobiles/register.json")) {
            return registerMobile(r);
        }
        if ((g = match("POST /(devices|users)/([^/]+)/profile", m, p)) != null) {
            return putPicture(r, g.group(1), g.group(2));
        }
        if ((g = match("GET /data/(users/)?([^/]+)/(full|mini)\\.jpg", m, p)) != null) {
            byte[] picture = pictures.get((g.group(1) != null ? "users/" : "devices/") + g.group(2));
            if (picture == null) {
                throw new Refusal(404, "error", "No picture");
            }
            return picture;
        }
        JSONObject user = signedUser(r);
        if (m.equals("GET") && p.equals("/devices.json")) {
            return devicesOf(user);
        }
        if ((g = match("GET /users/([^/]+)\\.json", m, p)) != null) {
            return userJson(ownUser(user, g.group(1)));
        }
        if ((g = match("POST /users/([^/]+)/add_device\\.json", m, p)) != null) {
            return addDevice(ownUser(user, g.group(1)), r.json());
        }
        if ((g = match("POST /users/([^/]+)/remove_device\\.json", m, p)) != null) {
            String sigId = r.json().getString("sig_id");
            ownTracker(ownUser(user, g.group(1)), sigId);
            JSONArray owned = user.getJSONArray("devices");
            owned.remove(find(owned, sigId));
            return new JSONObject().put("removed", sigId);
        }
        if (m.equals("POST") && p.equals("/alerts/validate_multiple.json")) {
            return validateAlerts(user, r.json().getJSONArray("alerts"));
        }
        if ((g = match("(GET|PUT) /devices/([^/]+)\\.json", m, p)) != null) {
            JSONObject tracker = ownTracker(user, g.group(2));
            if (m.equals("PUT")) {
                tracker.put("name", r.json().getJSONObject("device").getString("name"));
            }
            return deviceJson(tracker);
        }
        if ((g = match("GET /devices/([^/]+)/pos\\.json", m, p)) != null) {
            return positions(ownTracker(user, g.group(1)), r.params);
        }
        if ((g = match("GET /devices/([^/]+)/(rules|alerts)\\.json", m, p)) != null) {
            return ownTracker(user, g.group(1)).getJSONArray(g.group(2));
        }
        if ((g = match("(POST|PUT|DELETE) /devices/([^/]+)/rules(/[^/.]+)?(\\.json)?", m, p)) != null) {
            return saveRule(ownTracker(user, g.group(2)), m, g.group(3) == null ? null : g.group(3).substring(1), r);
        }
        if ((g = match("PUT /devices/([^/]+)/alerts/([^/]+)\\.json", m, p)) != null) {
            JSONObject alert = find(ownTracker(user, g.group(1)).getJSONArray("alerts"), "id", g.group(2));
            if (alert == null) {
                throw new Refusal(404, "error", "Alert not found");
            }
            JSONObject change = r.json();
            for (String key : new String[]{"cleared", "visible"}) {
                if (change.has(key)) {
                    alert.put(key, change.getBoolean(key));
                }
            }
            return alert;
        }
        throw new Refusal(404, "error", "No route for " + m + " " + p);
    }

    private static Matcher match(String route, String method, String path) {
        Matcher matcher = Pattern.compile(route).matcher(method + " " + path);
        return matcher.matches() ? matcher : null;
    }

    /** The user whose credentials the request carries: parameters on GET, headers otherwise. */
    private JSONObject signedUser(Request r) throws JSONException, Refusal {
        String email = r.params.get("user_email");
        String token = r.params.get("user_token");
        if (!r.method.equals("GET")) {
            email = r.exchange.getRequestHeaders().getFirst("X-User-Email");
            token = r.exchange.getRequestHeaders().getFirst("X-User-Token");
        }
        JSONObject user = find(users, "email", email);
        if (user == null || token == null || !token.equals(user.optString("token"))) {
            throw new Refusal(401, "error", "You need to sign in or sign up before continuing.");
        }
        return user;
    }

    private static JSONObject ownUser(JSONObject user, String id) throws JSONException, Refusal {
        if (!user.getString("id").equals(id)) {
            throw new Refusal(404, "error", "User not found");
        }
        return user;
    }

    private JSONObject ownTracker(JSONObject user, String sigId) throws JSONException, Refusal {
        if (find(user.getJSONArray("devices"), sigId) < 0) {
            throw new Refusal(404, "error", "Tracker not found");
        }
        return find(trackers, "sig_id", sigId);
    }

    private static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private JSONObject signIn(Request r) throws JSONException, Refusal {
        JSONObject user = find(users, "email", r.params.get("user[email]"));
        if (user == null || !user.getString("password").equals(r.params.get("user[password]"))) {
            throw new Refusal(401, "errors", "Invalid email or password.");
        }
        return session(user);
    }

    private static JSONObject session(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("authentication_token", user.getString("token"))
                .put("name", user.getString("name")).put("pic_ver", user.optInt("pic_ver"));
    }

    private JSONObject register(Request r) throws JSONException, Refusal {
        String email = r.params.get("user[email]");
        String password = r.params.get("user[password]");
        JSONObject errors = new JSONObject();
        if (email == null || email.isEmpty()) {
            errors.put("email", new JSONArray().put("can't be blank"));
        } else if (find(users, "email", email) != null) {
            errors.put("email", new JSONArray().put("has already been taken"));
        }
        if (password == null || password.isEmpty()) {
            errors.put("password", new JSONArray().put("can't be blank"));
        } else if (!password.equals(r.params.get("user[password_confirmation]"))) {
            errors.put("password_confirmation", new JSONArray().put("doesn't match Password"));
        }
        if (errors.length() > 0) {
            throw new Refusal(422, "errors", errors);
        }
        String name = r.params.get("user[name]");
        JSONObject user = new JSONObject().put("id", "u" + (users.length() + 1)).put("email", email)
                .put("password", password).put("name", name == null ? "" : name)
                .put("token", UUID.randomUUID().toString()).put("pic_ver", 0).put("devices", new JSONArray());
        users.put(user);
        return session(user);
    }

    private JSONObject registerMobile(Request r) throws JSONException {
        JSONObject mobile = new JSONObject();
        for (String key : new String[]{"push_id", "platform", "app", "version", "user_id"}) {
            mobile.put(key, r.params.get(key));
        }
        remove(mobiles, find(mobiles, "push_id", mobile.optString("push_id", null)));
        mobiles.put(mobile);
        return mobile;
    }

    private Object putPicture(Request r, String kind, String id) throws JSONException, Refusal {
        JSONObject owner = kind.equals("users") ? find(users, "id", id) : find(trackers, "sig_id", id);
        byte[] picture = multipartFile(r, "image");
        if (owner == null || picture == null) {
            throw new Refusal(404, "error", "Nothing to store");
        }
        pictures.put((kind.equals("users") ? "users/" : "devices/") + id, picture);
        owner.put("pic_ver", owner.optInt("pic_ver") + 1);
        return new JSONObject().put("pic_ver", owner.getInt("pic_ver"));
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] multipartFile(Request r, String name) {
        String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String separator = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(separator))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private JSONArray devicesOf(JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray owned = user.getJSONArray("devices");
        for (int i = 0; i < owned.length(); i++) {
            result.put(deviceJson(find(trackers, "sig_id", owned.getString(i))));
        }
        return result;
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("name", user.getString("name")).put("pic_ver", user.optInt("pic_ver"))
                .put("devices", devicesOf(user));
    }

    private JSONObject addDevice(JSONObject user, JSONObject wanted) throws JSONException, Refusal {
        JSONObject tracker = find(trackers, "sig_id", wanted.optString("sig_id"));
        if (tracker == null) {
            throw new Refusal(404, "error", "Unknown tracker");
        }
        if (!tracker.getString("key").equalsIgnoreCase(wanted.optString("key"))) {
            throw new Refusal(403, "error", "Wrong key");
        }
        if (find(user.getJSONArray("devices"), tracker.getString("sig_id")) < 0) {
            user.getJSONArray("devices").put(tracker.getString("sig_id"));
        }
        return new JSONObject().put("device", deviceJson(tracker));
    }

    private static int find(JSONArray strings, String value) throws JSONException {
        for (int i = 0; i < strings.length(); i++) {
            if (strings.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Newest first. */
    private static List<JSONObject> sortedPositions(JSONObject tracker, String type) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray all = tracker.getJSONArray("positions");
        for (int i = 0; i < all.length(); i++) {
            if (type == null || type.equals(all.getJSONObject(i).getString("type_event"))) {
                result.add(all.getJSONObject(i));
            }
        }
        result.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
        return result;
    }

    private static JSONArray positions(JSONObject tracker, Map<String, String> params) throws JSONException {
        List<JSONObject> found = sortedPositions(tracker, params.get("type_event"));
        int length = params.containsKey("length") ? Integer.parseInt(params.get("length")) : found.size();
        return new JSONArray(found.subList(0, Math.min(length, found.size())));
    }

    private JSONObject deviceJson(JSONObject tracker) throws JSONException {
        JSONObject device = new JSONObject();
        for (String key : new String[]{"sig_id", "id", "key", "name", "rules"}) {
            device.put(key, tracker.get(key));
        }
        device.put("pic_ver", tracker.optInt("pic_ver"));
        List<JSONObject> positions = sortedPositions(tracker, null);
        if (!positions.isEmpty()) {
            JSONObject last = positions.get(0);
            device.put("lat", last.getDouble("lat")).put("lon", last.getDouble("lon")).put("battery", last.getInt("battery"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            device.put("last_seen", format.format(new Date(last.getLong("timestamp") * 1000)));
        }
        int active = 0;
        JSONArray alerts = tracker.getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            if (alert.getBoolean("visible") && alert.getBoolean("active") && !alert.getBoolean("cleared")) {
                active++;
            }
        }
        return device.put("alertsCount", active);
    }

    private Object saveRule(JSONObject tracker, String method, String id, Request r) throws JSONException, Refusal {
        JSONArray rules = tracker.getJSONArray("rules");
        JSONObject rule = id == null ? null : find(rules, "id", id);
        if (id != null && rule == null) {
            throw new Refusal(404, "error", "Rule not found");
        }
        if (method.equals("DELETE")) {
            remove(rules, rule);
            return new JSONObject().put("deleted", id);
        }
        JSONObject fields = r.json().getJSONObject("rule");
        String type = fields.has("_type") ? (String) fields.remove("_type") : rule.getString("type");
        if (rule == null) {
            // A tracker has one battery rule and one motion rule at most: a new one replaces it.
            if (type.equals("BatteryRule") || type.equals("MotionRule")) {
                remove(rules, find(rules, "type", type));
            }
            rule = new JSONObject().put("id", newId());
            rules.put(rule);
        }
        rule.put("type", type);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            rule.put(key, fields.get(key));
        }
        return rule;
    }

    private JSONObject validateAlerts(JSONObject user, JSONArray ids) throws JSONException {
        int validated = 0;
        JSONArray owned = user.getJSONArray("devices");
        for (int t = 0; t < owned.length(); t++) {
            JSONArray alerts = find(trackers, "sig_id", owned.getString(t)).getJSONArray("alerts");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject alert = find(alerts, "id", ids.getString(i));
                if (alert != null) {
                    alert.put("cleared", true).put("visible", false);
                    validated++;
                }
            }
        }
        return new JSONObject().put("validated", validated);
    }
}
