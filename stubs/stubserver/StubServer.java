// Stand-in for the services the app cannot reach here: its own backend (api.chat-service.example and the
// other spellings of that host), the part of PubNub's HTTP protocol that pubnub-gson 4.25.0 uses, and the
// GIF search. Everything lives in memory on 127.0.0.1. No SMS and no push leave it: the text message a
// sign-up would send is written to log().
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    /** The app's pub_nub_prefix: a group's messages go out on PREFIX + groupId. */
    public static final String PREFIX = "dev_1_";
    private static final String[] COLORS = {"e53935", "8e24aa", "3949ab", "039be5", "00897b", "7cb342", "fdd835", "fb8c00", "6d4c41", "546e7a"};
    private static final String[][] GIFS = {{"happy dance", "fdd835"}, {"thumbs up", "43a047"}, {"sad rain", "1e88e5"},
            {"party time", "8e24aa"}, {"angry fire", "e53935"}, {"cool cat", "fb8c00"}};
    private static final List<String> CHAT = Arrays.asList("text", "image", "video", "giphy");
    private static final String[] EVENT_KEYS = {"name", "start_time", "end_time", "location", "location_lat", "location_lon", "image_url", "owner_user_id", "group_id"};

    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private int port;
    private volatile boolean stopped;
    private volatile String dropping;
    private boolean echo;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Random rnd = new SecureRandom();
    private long seq, lastTt;

    private final Map<String, JSONObject> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), messages = new LinkedHashMap<>(),
            polls = new LinkedHashMap<>(), pollVotes = new HashMap<>(), events = new LinkedHashMap<>();
    private final Map<String, String> byMobile = new HashMap<>(), codes = new HashMap<>(), passwords = new HashMap<>(),
            tokens = new HashMap<>(), refreshTokens = new HashMap<>(), deviceTokens = new HashMap<>();
    private final Map<String, List<JSONObject>> members = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> saved = new HashMap<>();
    private final Set<String> decided = new HashSet<>();
    private final List<JSONObject> devMessages = new ArrayList<>();
    private final List<Object[]> published = new ArrayList<>(); // {timetoken, channel, payload}
    private final Map<String, Object[]> files = new ConcurrentHashMap<>(); // "assets/x.jpg" -> {content type, bytes}

    public StubServer() {
    }

    public int start(int port) throws IOException {
        for (int i = 0; i < GIFS.length; i++) files.put("gifs/" + i + ".gif", new Object[]{"image/gif", gif(Color.decode("#" + GIFS[i][1]))});
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(12, r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "stubserver-timer"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        stopped = true;
        synchronized (this) { notifyAll(); }
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (timer != null) timer.shutdownNow();
    }

    public String url() {
        return "http://localhost:" + port;
    }

    /** Requests whose path starts with prefix get no answer, their connection closed as on a failed network; null ends it. */
    public void drop(String prefix) {
        dropping = prefix;
    }

    public List<String> log() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        s.echo = true;
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer on " + s.url());
        Thread.currentThread().join();
    }

    private void log(String line) {
        log.add(line);
        if (echo) System.out.println(line);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Reply {
        final int code; final String type; final byte[] data;
        Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
    }

    private static Reply json(int code, Object o) {
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
    }

    private static Reply err(int code, String key, String message) {
        return json(code, "{" + JSONObject.quote(key) + ":[" + JSONObject.quote(message) + "]}");
    }

    private static Reply notFound() {
        return json(404, "{\"name\":\"Not Found\",\"message\":\"Page not found.\",\"status\":404}");
    }

    private void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), raw = x.getRequestURI().getRawPath();
        String drop = dropping;
        if (drop != null && raw.startsWith(drop)) {
            log(method + " " + raw + " dropped");
            x.close();
            return;
        }
        Reply r;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            List<String> s = new ArrayList<>();
            for (String p : raw.split("/")) if (!p.isEmpty()) s.add(URLDecoder.decode(p.replace("+", "%2B"), UTF_8));
            r = route(method, s, query(x.getRequestURI().getRawQuery()), body, x.getRequestHeaders());
        } catch (JSONException | IllegalArgumentException e) {
            r = json(400, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } catch (Exception e) {
            r = json(500, "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        log(method + " " + raw + " " + r.code);
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, r.data.length == 0 ? -1 : r.data.length);
        try (OutputStream o = x.getResponseBody()) { o.write(r.data); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            m.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), UTF_8));
        }
        return m;
    }

    /** A JSON object, or a url-encoded form turned into one; an empty body is {}. */
    private static JSONObject body(byte[] b) throws JSONException {
        String s = new String(b, UTF_8).trim();
        if (s.isEmpty() || s.startsWith("{")) return new JSONObject(s.isEmpty() ? "{}" : s);
        JSONObject j = new JSONObject();
        for (Map.Entry<String, String> e : query(s).entrySet()) j.put(e.getKey(), e.getValue());
        return j;
    }

    private static JSONObject obj(Object o) throws JSONException {
        return o instanceof JSONObject ? (JSONObject) o : o == null || o == JSONObject.NULL || o.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(o.toString());
    }

    private static JSONArray arr(Object o) throws JSONException {
        return o instanceof JSONArray ? (JSONArray) o : o == null || o == JSONObject.NULL || o.toString().trim().isEmpty() ? new JSONArray() : new JSONArray(o.toString());
    }

    private static int num(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return d; }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String id(String prefix) {
        return prefix + (++seq);
    }

    private String secret() {
        return Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
    }

    private Reply route(String m, List<String> s, Map<String, String> q, byte[] b, Headers h) throws Exception {
        String a = s.isEmpty() ? "" : s.get(0), c = s.size() > 1 ? s.get(1) : "", d = s.size() > 2 ? s.get(2) : "";
        switch (a) {
            case "v2": case "time": case "publish": case "v1":
                return pubnub(s, q);
            case "assets": case "gifs":
                Object[] f = files.get(a + "/" + c);
                return f == null ? notFound() : new Reply(200, (String) f[0], (byte[]) f[1]);
        }
        synchronized (this) {
            switch (a + "/" + c) {
                case "mobilepass/create": return signUp(body(b));
                case "mobilepass/validate": return validate(body(b));
                case "oauth2/token": return token(body(b));
                case "developermessage/create": return developerMessage(body(b));
                case "giphy/trending": case "giphy/search": return giphy(c.equals("search") ? q.getOrDefault("q", "") : "", num(q.getOrDefault("limit", ""), 25));
            }
            String auth = String.valueOf(h.getFirst("Authorization")), me = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
            if (me == null) return json(401, "{\"name\":\"Unauthorized\",\"message\":\"Your request was made with invalid credentials.\",\"code\":0,\"status\":401}");
            if (a.equals("group") && c.isEmpty()) return groupList(me, q.getOrDefault("query", ""));
            if (a.equals("asset") && c.equals("create")) return asset(h, b);
            JSONObject j = body(b);
            boolean get = m.equals("GET");
            switch (a) {
                case "group":
                    if (c.equals("create")) return createGroup(me, j);
                    JSONObject g = groups.get(c);
                    if (g == null) return notFound();
                    switch (d) {
                        case "users": return groupUsers(c);
                        case "search": return search(c, q);
                        case "update": return updateGroup(me, g, j);
                        case "last_seen": return lastSeen(me, c, j);
                        case "typing": publish(PREFIX + c, new JSONObject().put("type", "typing").put("group_id", c).put("user_id", me)); return json(200, "{}");
                        case "mute": return mute(me, c, j);
                        case "respond": return respond(me, c, j);
                        case "invite": return invite(c, j);
                        case "stats": return groupStats(c, q.getOrDefault("type", ""), q.getOrDefault("interval", ""));
                        case "polls": return pendingPolls(me, c);
                    }
                    break;
                case "message":
                    if (c.equals("create")) return createMessage(me, j);
                    JSONObject msg = messages.get(c);
                    return msg == null ? notFound() : json(200, new JSONObject().put("model", msg));
                case "poll":
                    if (c.equals("create")) return createPoll(me, j);
                    break;
                case "event":
                    if (c.equals("create")) return createEvent(me, j);
                    JSONObject e = events.get(c);
                    return e == null ? notFound() : json(200, e);
                case "randomiser":
                    if (c.equals("create")) return randomiser(me, j);
                    break;
                case "user":
                    JSONObject u = users.get(c);
                    if (u == null) return notFound();
                    if (d.equals("update")) return updateUser(u, j);
                    if (d.equals("saved_messages")) return get ? savedList(c) : save(c, j);
                    if (d.equals("stats")) return userStats(c, q.getOrDefault("interval", ""));
                    break;
            }
            return notFound();
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply signUp(JSONObject j) throws JSONException {
        String mobile = j.optString("mobile").replaceAll("[\\s()-]", "");
        if (mobile.isEmpty()) return json(422, "{\"errors\":{\"mobile\":[\"Mobile cannot be blank.\"]}}");
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(mobile, code);
        if (!j.optString("device_token").isEmpty()) deviceTokens.put(mobile, j.optString("device_token"));
        log("SMS to " + mobile + ": your code is " + code);
        return json(200, new JSONObject().put("errors", ""));
    }

    private Reply validate(JSONObject j) throws JSONException {
        String mobile = j.optString("mobile").replaceAll("[\\s()-]", "");
        String code = codes.get(mobile);
        if (code == null || !code.equals(j.optString("code").trim())) return err(422, "code", "Incorrect code.");
        codes.remove(mobile);
        String uid = byMobile.get(mobile);
        if (uid == null) uid = newUser(mobile, "active");
        users.get(uid).put("status", "active");
        if (!passwords.containsKey(uid)) passwords.put(uid, secret());
        return json(200, new JSONObject().put("user_id", uid).put("password", passwords.get(uid)));
    }

    private String newUser(String mobile, String status) throws JSONException {
        String uid = id("u");
        users.put(uid, new JSONObject().put("_id", uid).put("name", "").put("image_thumbnail", "").put("mobile", mobile)
                .put("country_code", "").put("status", status));
        byMobile.put(mobile, uid);
        return uid;
    }

    private Reply token(JSONObject j) throws JSONException {
        String uid;
        if (j.optString("grant_type").equals("refresh_token")) {
            uid = refreshTokens.remove(j.optString("refresh_token"));
        } else {
            uid = users.containsKey(j.optString("user_id")) ? j.optString("user_id") : byMobile.get(j.optString("username"));
            if (uid != null && !j.optString("password").equals(passwords.get(uid))) uid = null;
        }
        if (uid == null) return json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid credentials.\"}");
        String access = secret(), refresh = secret();
        tokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        // Access tokens last the whole run and never lapse, although expires_in gives them a
        // one-day lifetime under OAuth 2.0.
        return json(200, new JSONObject().put("access_token", access).put("expires_in", 86400).put("token_type", "Bearer")
                .put("scope", JSONObject.NULL).put("refresh_token", refresh));
    }

    private static JSONObject publicUser(JSONObject u) throws JSONException {
        return new JSONObject().put("_id", u.get("_id")).put("name", u.get("name")).put("image_thumbnail", u.get("image_thumbnail")).put("status", u.get("status"));
    }

    private Reply updateUser(JSONObject u, JSONObject j) throws JSONException {
        for (String k : new String[]{"name", "image_thumbnail", "status", "country_code"})
            if (!j.optString(k).isEmpty()) u.put(k, j.optString(k));
        return json(200, u);
    }

    private Reply developerMessage(JSONObject j) throws JSONException {
        devMessages.add(j.put("inserted", now()));
        log("developer message from " + j.optString("user_id"));
        return json(200, "{}");
    }

    // ---------------------------------------------------------------- groups and members

    private List<JSONObject> members(String gid) {
        return members.computeIfAbsent(gid, k -> new ArrayList<>());
    }

    private JSONObject row(String gid, String uid) {
        for (JSONObject r : members(gid)) if (r.optString("user_id").equals(uid)) return r;
        return null;
    }

    private JSONObject newRow(String gid, String uid, String status) throws JSONException {
        JSONObject u = users.get(uid);
        long t = now();
        JSONObject r = new JSONObject().put("group_id", gid).put("user_id", uid).put("name", u.optString("name"))
                .put("image_thumbnail", u.optString("image_thumbnail")).put("color", COLORS[members(gid).size() % COLORS.length])
                .put("status", status).put("join_time", t).put("last_seen", t).put("block_expiry", "").put("muted_users", new JSONArray());
        members(gid).add(r);
        return r;
    }

    private Reply createGroup(String me, JSONObject j) throws JSONException {
        if (j.optString("name").trim().isEmpty()) return err(422, "name", "Name cannot be blank.");
        String gid = id("g");
        long t = now();
        JSONObject g = new JSONObject().put("_id", gid).put("name", j.optString("name")).put("inserted", t).put("inserted_user_id", me)
                .put("updated", t).put("updated_user_id", me).put("admin_user_id", me).put("image_thumbnail", j.optString("image_thumbnail"))
                .put("last_message", JSONObject.NULL).put("status", "active");
        groups.put(gid, g);
        newRow(gid, me, "active");
        return json(200, g);
    }

    private Reply groupList(String me, String query) throws JSONException {
        List<JSONObject> list = new ArrayList<>(groups.values());
        list.sort((x, y) -> Long.compare(y.optLong("updated"), x.optLong("updated")));
        JSONArray models = new JSONArray(), rows = new JSONArray();
        for (JSONObject g : list) {
            String gid = g.getString("_id");
            JSONObject r = row(gid, me);
            if (r == null || !g.optString("name").toLowerCase().contains(query.toLowerCase())) continue;
            models.put(g);
            rows.put(new JSONObject(r.toString()).put("unread_count", String.valueOf(unread(gid, r))));
        }
        return json(200, new JSONObject().put("models", models).put("group_users", rows));
    }

    private int unread(String gid, JSONObject r) {
        if (r.optString("status").equals("invited")) return 0;
        int n = 0;
        for (JSONObject m : messages.values())
            if (m.optString("group_id").equals(gid) && !hidden(m) && !m.optString("inserted_user_id").equals(r.optString("user_id"))
                    && m.optLong("inserted") > r.optLong("last_seen")) n++;
        return n;
    }

    private Reply groupUsers(String gid) throws JSONException {
        JSONArray rows = new JSONArray(), us = new JSONArray();
        for (JSONObject r : members(gid)) {
            rows.put(r);
            us.put(publicUser(users.get(r.getString("user_id"))));
        }
        return json(200, new JSONObject().put("group_users", rows).put("users", us));
    }

    private Reply updateGroup(String me, JSONObject g, JSONObject j) throws JSONException {
        String gid = g.getString("_id"), name = j.optString("name"), image = j.optString("image_thumbnail");
        if (!name.isEmpty() && !name.equals(g.optString("name"))) {
            JSONObject body = new JSONObject().put("type", "group-name-changed").put("admin_user_id", me).put("name_old", g.optString("name")).put("name_new", name);
            g.put("name", name).put("updated_user_id", me);
            post(null, gid, "group-name-changed", me, body, null);
        }
        if (!image.isEmpty() && !image.equals(g.optString("image_thumbnail"))) {
            g.put("image_thumbnail", image).put("updated_user_id", me);
            post(null, gid, "group-image-changed", me, new JSONObject().put("type", "group-image-changed").put("admin_user_id", me).put("url", image), null);
        }
        return json(200, g);
    }

    private Reply lastSeen(String me, String gid, JSONObject j) throws JSONException {
        JSONObject r = row(gid, me);
        if (r == null) return notFound();
        long t;
        try { t = Long.parseLong(j.optString("timestamp").trim()); } catch (NumberFormatException e) { t = now(); }
        return json(200, r.put("last_seen", t));
    }

    /** remove "false" mutes the user for the caller, "true" unmutes. */
    private Reply mute(String me, String gid, JSONObject j) throws JSONException {
        JSONObject r = row(gid, me);
        if (r == null) return notFound();
        String target = j.optString("user_id");
        JSONArray old = arr(r.opt("muted_users")), muted = new JSONArray();
        for (int i = 0; i < old.length(); i++) if (!old.optString(i).equals(target)) muted.put(old.optString(i));
        if (j.optString("remove").equals("false")) muted.put(target);
        return json(200, r.put("muted_users", muted));
    }

    private Reply invite(String gid, JSONObject j) throws JSONException {
        JSONArray mobiles = arr(j.opt("mobiles"));
        for (int i = 0; i < mobiles.length(); i++) {
            String mobile = mobiles.optString(i).replaceAll("[\\s()-]", "");
            if (mobile.isEmpty()) continue;
            String uid = byMobile.get(mobile);
            if (uid == null) uid = newUser(mobile, "invited");
            JSONObject r = row(gid, uid);
            if (r == null) newRow(gid, uid, "invited");
            else if (r.optString("status").equals("left")) r.put("status", "invited");
        }
        return groupUsers(gid);
    }

    private Reply respond(String me, String gid, JSONObject j) throws JSONException {
        JSONObject r = row(gid, me), u = users.get(me);
        if (r == null) return notFound();
        if (j.optString("response").equals("decline")) {
            members(gid).remove(r);
            return json(200, new JSONObject(r.toString()).put("status", "declined"));
        }
        if (!j.optString("response").equals("accept")) return err(422, "response", "Response must be accept or decline.");
        long t = now();
        String name = j.optString("name"), image = j.optString("image_thumbnail");
        r.put("status", "active").put("join_time", t).put("last_seen", t).put("block_expiry", "")
                .put("name", name.isEmpty() ? u.optString("name") : name).put("image_thumbnail", image.isEmpty() ? u.optString("image_thumbnail") : image);
        post(null, gid, "chat-join", me, new JSONObject().put("type", "chat-join").put("user_id", me), null);
        return json(200, r);
    }

    // ---------------------------------------------------------------- messages

    /** Reaction votes: stored for message/{id}, left out of lists and counts. */
    private static boolean hidden(JSONObject m) {
        return m.optString("type").equals("message-vote") && !m.optJSONObject("body").optString("vote_entity_type").equals("poll");
    }

    /** Stores a message, moves the group's last message and publishes it on the group's channel. */
    private JSONObject post(String mid, String gid, String type, String uid, JSONObject body, JSONObject meta) throws JSONException {
        long t = now();
        JSONObject m = new JSONObject().put("_id", mid == null ? id("m") : mid).put("group_id", gid).put("type", type)
                .put("inserted", t).put("inserted_user_id", uid).put("updated", t).put("updated_user_id", uid).put("body", body)
                .put("votes", new JSONObject().put("up", 0)).put("vote_totals", new JSONObject());
        if (meta != null) m.put("metadata", meta);
        messages.put(m.getString("_id"), m);
        if (!hidden(m)) groups.get(gid).put("updated", t).put("last_message", t);
        publish(PREFIX + gid, new JSONObject(m.toString()).put("message_id", m.getString("_id")));
        return m;
    }

    private Reply createMessage(String me, JSONObject j) throws JSONException {
        String gid = j.optString("group_id"), type = j.optString("type");
        JSONObject g = groups.get(gid), body = obj(j.opt("body")), meta = null;
        if (g == null) return err(422, "group_id", "Unknown group.");
        if (type.isEmpty()) return err(422, "type", "Type cannot be blank.");
        switch (type) {
            case "message-vote":
                if (body.optString("vote_entity_type").equals("poll")) return pollVote(me, gid, body);
                JSONObject target = messages.get(body.optString("vote_entity_id"));
                if (target == null) return err(404, "vote_entity_id", "Unknown message.");
                JSONObject totals = target.getJSONObject("vote_totals");
                if (totals.has(me)) totals.remove(me); else totals.put(me, 1);
                target.put("votes", new JSONObject().put("up", totals.length()));
                body.put("user_id", me);
                meta = new JSONObject().put("message", new JSONObject().put("_id", target.get("_id")).put("votes", target.get("votes")));
                break;
            case "event-response":
                JSONObject e = events.get(body.optString("event_id"));
                if (e == null) return err(404, "event_id", "Unknown event.");
                JSONArray rs = e.getJSONArray("user_responses"), kept = new JSONArray();
                for (int i = 0; i < rs.length(); i++) if (!rs.getJSONObject(i).optString("user_id").equals(me)) kept.put(rs.get(i));
                e.put("user_responses", kept.put(new JSONObject().put("user_id", me).put("response", body.optString("response"))));
                body.put("user_id", me);
                for (String k : EVENT_KEYS) if (!body.has(k)) body.put(k, e.get(k));
                break;
            case "user-nickname-changed": case "user-image-changed":
                JSONObject r = row(gid, body.optString("user_id"));
                if (r != null && type.startsWith("user-n")) r.put("name", body.optString("name_new"));
                if (r != null && type.startsWith("user-i")) r.put("image_thumbnail", body.optString("url"));
                break;
            case "group-name-changed":
                g.put("name", body.optString("name_new")).put("updated_user_id", me);
                break;
            case "group-image-changed":
                g.put("image_thumbnail", body.optString("url")).put("updated_user_id", me);
                break;
            case "chat-forfeit":
                JSONObject mine = row(gid, me);
                if (mine != null) mine.put("status", "left");
                break;
        }
        JSONObject m = post(null, gid, type, me, body, meta);
        if (type.equals("chat-forfeit")) checkPolls(gid);
        return json(200, m);
    }

    private Reply search(String gid, Map<String, String> q) throws JSONException {
        Set<String> types = new HashSet<>();
        for (String t : q.getOrDefault("type", "").split(",")) if (!t.trim().isEmpty()) types.add(t.trim());
        String text = q.getOrDefault("query", "").toLowerCase();
        int page = num(q.getOrDefault("page", ""), 1), per = num(q.getOrDefault("per-page", ""), 20);
        if (per <= 0) per = 20;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages.values()) {
            if (!m.optString("group_id").equals(gid) || hidden(m) || (!types.isEmpty() && !types.contains(m.optString("type")))) continue;
            if (!text.isEmpty() && !(m.optString("type").equals("text") && unescape(m.getJSONObject("body").optString("message_final")).toLowerCase().contains(text))) continue;
            found.add(m);
        }
        Collections.reverse(found);
        JSONArray models = new JSONArray();
        for (int i = page <= 1 ? 0 : (page - 1) * per; i < found.size() && models.length() < per; i++) models.put(found.get(i));
        return json(200, new JSONObject().put("models", models));
    }

    /** Undoes the app's escapeJava so that a search matches what the user typed. */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            if (n == 'u' && i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
        }
        return b.toString();
    }

    private Reply save(String uid, JSONObject j) {
        String mid = j.optString("message_id");
        if (!messages.containsKey(mid)) return err(404, "message_id", "Unknown message.");
        LinkedHashSet<String> set = saved.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        set.remove(mid);
        if (j.optString("saved").equals("true")) set.add(mid);
        return json(200, "{}");
    }

    private Reply savedList(String uid) throws JSONException {
        List<String> ids = new ArrayList<>(saved.getOrDefault(uid, new LinkedHashSet<>()));
        Collections.reverse(ids);
        JSONArray models = new JSONArray();
        for (String mid : ids) models.put(new JSONObject().put("message", messages.get(mid)));
        return json(200, new JSONObject().put("models", models));
    }

    // ---------------------------------------------------------------- polls, events, randomisers

    private Reply createPoll(String me, JSONObject j) throws JSONException {
        String gid = j.optString("group_id"), type = j.optString("poll_type");
        if (!groups.containsKey(gid)) return err(422, "group_id", "Unknown group.");
        if (!type.equals("group-block") && !type.equals("group-rejoin")) type = "user";
        JSONArray options = arr(j.opt("options"));
        if (options.length() < 2) return err(422, "options", "A poll needs at least two options.");
        boolean block = type.equals("group-block");
        JSONObject meta = obj(j.opt("metadata"));
        String target = block ? j.optString("user_id") : "";
        if (block) {
            if (row(gid, target) == null) return err(422, "user_id", "Not a member of this group.");
            if (!meta.has("hours")) meta.put("hours", 1);
        }
        String pid = id("p");
        long t = now();
        JSONObject p = new JSONObject().put("_id", pid).put("group_id", gid).put("name", j.optString("name")).put("options", options)
                .put("poll_type", type).put("owner_user_id", me).put("user_id", target).put("metadata", meta)
                .put("inserted_user_id", me).put("inserted", t).put("updated_user_id", me).put("updated", t);
        polls.put(pid, p);
        pollVotes.put(pid, new JSONObject());
        post(pid, gid, "poll-created", me, new JSONObject().put("type", "poll-created").put("poll_id", pid).put("owner_user_id", me)
                .put("poll_type", type).put("name", p.get("name")).put("options", options).put("user_id", target).put("metadata", meta), null);
        return json(200, p);
    }

    private Reply pollVote(String me, String gid, JSONObject body) throws JSONException {
        String pid = body.optString("vote_entity_id"), option = body.optString("vote_option");
        JSONObject p = polls.get(pid);
        if (p == null) return err(404, "vote_entity_id", "Unknown poll.");
        if (decided.contains(pid)) return err(422, "vote_entity_id", "The poll is closed.");
        JSONArray options = p.getJSONArray("options");
        boolean known = false;
        for (int i = 0; i < options.length(); i++) known |= options.optString(i).equals(option);
        if (!known) return err(422, "vote_option", "Not one of the poll's options.");
        if (p.optString("poll_type").equals("group-block") && p.optString("user_id").equals(me)) return err(403, "vote_entity_id", "You cannot vote on your own block.");
        JSONObject votes = pollVotes.get(pid).put(me, option);
        body.put("user_id", me);
        JSONObject m = post(null, gid, "message-vote", me, body,
                new JSONObject().put("poll", new JSONObject().put("options", options).put("votes", new JSONObject(votes.toString()))));
        checkPolls(gid);
        return json(200, m);
    }

    /** Decides every open poll of the group that all its active members (a block's target aside) have voted on. */
    private void checkPolls(String gid) throws JSONException {
        for (boolean again = true; again; ) {
            again = false;
            for (JSONObject p : polls.values()) {
                String pid = p.getString("_id"), target = p.optString("user_id");
                if (!p.optString("group_id").equals(gid) || decided.contains(pid) || pollVotes.get(pid).length() == 0) continue;
                boolean all = true;
                for (JSONObject r : members(gid))
                    if (r.optString("status").equals("active") && !r.optString("user_id").equals(target)) all &= pollVotes.get(pid).has(r.optString("user_id"));
                if (all) { decide(p); again = true; break; }
            }
        }
    }

    private void decide(JSONObject p) throws JSONException {
        String pid = p.getString("_id"), gid = p.getString("group_id"), target = p.optString("user_id"), result = "";
        decided.add(pid);
        JSONObject votes = pollVotes.get(pid);
        JSONArray options = p.getJSONArray("options");
        int best = -1;
        for (int i = 0; i < options.length(); i++) {
            int n = 0;
            for (Iterator<String> it = votes.keys(); it.hasNext(); ) n += votes.getString(it.next()).equals(options.getString(i)) ? 1 : 0;
            if (n > best) { best = n; result = options.getString(i); }
        }
        boolean block = p.optString("poll_type").equals("group-block");
        JSONObject body = new JSONObject().put("type", "poll-decided").put("poll_id", pid).put("name", p.get("name"))
                .put("poll_type", p.get("poll_type")).put("user_id", target).put("result", result).put("options", options).put("votes", votes);
        if (block) body.put("metadata", p.get("metadata"));
        post(null, gid, "poll-decided", p.getString("owner_user_id"), body, null);
        JSONObject r = row(gid, target);
        if (block && result.equals("yes") && r != null && r.optString("status").equals("active")) {
            long expiry = now() + (long) (p.getJSONObject("metadata").optDouble("hours", 1) * 3600);
            r.put("status", "blocked").put("block_expiry", expiry);
            timer.schedule(() -> unblock(gid, target, expiry), expiry * 1000 - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void unblock(String gid, String uid, long expiry) {
        try {
            JSONObject r = row(gid, uid);
            if (stopped || r == null || !r.optString("status").equals("blocked") || r.optLong("block_expiry") != expiry) return;
            r.put("status", "active").put("block_expiry", "");
            post(null, gid, "chat-join", uid, new JSONObject().put("type", "chat-join").put("user_id", uid).put("block_expiry", "1"), null);
        } catch (JSONException e) {
            log("unblock failed: " + e);
        }
    }

    private Reply pendingPolls(String me, String gid) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject r = row(gid, me);
        if (r != null && r.optString("status").equals("active"))
            for (JSONObject p : polls.values())
                if (p.optString("group_id").equals(gid) && !decided.contains(p.getString("_id")) && !pollVotes.get(p.getString("_id")).has(me)
                        && !(p.optString("poll_type").equals("group-block") && p.optString("user_id").equals(me))) list.put(p);
        return json(200, new JSONObject().put("polls", list));
    }

    private Reply createEvent(String me, JSONObject j) throws JSONException {
        String gid = j.optString("group_id");
        if (!groups.containsKey(gid)) return err(422, "group_id", "Unknown group.");
        long start, end;
        try {
            start = Long.parseLong(j.optString("start_time").trim());
            end = j.optString("end_time").trim().isEmpty() ? start : Long.parseLong(j.optString("end_time").trim());
        } catch (NumberFormatException e) {
            return err(422, "start_time", "Start time must be epoch seconds.");
        }
        String eid = id("e");
        JSONObject e = new JSONObject().put("_id", eid).put("name", j.optString("name")).put("owner_user_id", me).put("group_id", gid)
                .put("start_time", start).put("end_time", end).put("location", j.optString("location")).put("location_lat", j.optString("location_lat"))
                .put("location_lon", j.optString("location_lon")).put("image_url", j.optString("image_url")).put("inserted", now())
                .put("user_responses", new JSONArray());
        events.put(eid, e);
        JSONObject body = new JSONObject().put("type", "event-created").put("event_id", eid);
        for (String k : EVENT_KEYS) body.put(k, e.get(k));
        post(null, gid, "event-created", me, body, null);
        return json(200, e);
    }

    private Reply randomiser(String me, JSONObject j) throws JSONException {
        String gid = j.optString("group_id");
        if (!groups.containsKey(gid)) return err(422, "group_id", "Unknown group.");
        JSONArray us = arr(j.opt("users"));
        if (us.length() == 0) return err(422, "users", "Pick at least one user.");
        JSONObject body = new JSONObject().put("type", "randomiser-created").put("randomiser_id", id("r")).put("name", j.optString("name"))
                .put("users", us).put("owner_user_id", me).put("result", us.getString(rnd.nextInt(us.length())));
        return json(200, post(null, gid, "randomiser-created", me, body, null));
    }

    // ---------------------------------------------------------------- statistics

    private static long since(String interval) {
        long day = 86400;
        switch (interval.toLowerCase()) {
            case "day": return now() - day;
            case "week": return now() - 7 * day;
            case "month": return now() - 30 * day;
            case "year": return now() - 365 * day;
            default: return 0;
        }
    }

    /** Messages since a time, of the group (null: any) and the sender (null: anyone), of one of the types. */
    private List<JSONObject> sent(String gid, String uid, long since, Collection<String> types) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages.values())
            if ((gid == null || m.optString("group_id").equals(gid)) && (uid == null || m.optString("inserted_user_id").equals(uid))
                    && m.optLong("inserted") >= since && types.contains(m.optString("type"))) list.add(m);
        return list;
    }

    private int reactionsReceived(String gid, String uid, long since) {
        int n = 0;
        for (JSONObject m : sent(gid, uid, since, CHAT)) n += m.optJSONObject("vote_totals").length();
        return n;
    }

    private int attended(String gid, String uid, long since) throws JSONException {
        int n = 0;
        for (JSONObject e : events.values())
            if ((gid == null || e.optString("group_id").equals(gid)) && e.optLong("start_time") >= since && accepted(e, uid)) n++;
        return n;
    }

    private static boolean accepted(JSONObject e, String uid) throws JSONException {
        JSONArray rs = e.getJSONArray("user_responses");
        for (int i = 0; i < rs.length(); i++)
            if (rs.getJSONObject(i).optString("user_id").equals(uid) && rs.getJSONObject(i).optString("response").equals("accept")) return true;
        return false;
    }

    /** The days within the period, a day begun counting whole, that the user has been the group's admin: since its creation, when the server made them admin. */
    private static long adminDays(JSONObject g, String uid, long since) {
        if (!g.optString("admin_user_id").equals(uid)) return 0;
        return Math.max(1, (now() - Math.max(since, g.optLong("inserted")) + 86399) / 86400);
    }

    private Reply groupStats(String gid, String type, String interval) throws JSONException {
        long since = since(interval);
        int total = sent(gid, null, since, CHAT).size();
        JSONObject stats = new JSONObject();
        for (JSONObject r : members(gid)) {
            String uid = r.getString("user_id");
            if (r.optString("status").equals("invited")) continue;
            int mine = sent(gid, uid, since, CHAT).size();
            switch (type) {
                case "input_pct": stats.put(uid, total == 0 ? 0 : Math.round(1000.0 * mine / total) / 10.0); break;
                case "reactions_recd": stats.put(uid, reactionsReceived(gid, uid, since)); break;
                case "admin_count": stats.put(uid, adminDays(groups.get(gid), uid, since)); break;
                case "events_attended": stats.put(uid, attended(gid, uid, since)); break;
                default: stats.put(uid, mine + reactionsReceived(gid, uid, since));
            }
        }
        return json(200, new JSONObject().put("user_stats", stats));
    }

    private Reply userStats(String uid, String interval) throws JSONException {
        long since = since(interval), t = now();
        int mine = sent(null, uid, since, CHAT).size(), all = 0, reactionsSent = 0, pollsVoted = 0, missed = 0, daysAdmin = 0,
                randomisers = 0, won = 0;
        double blockedHours = 0;
        for (JSONObject g : groups.values()) {
            String gid = g.getString("_id");
            JSONObject r = row(gid, uid);
            if (r == null || r.optString("status").equals("invited")) continue;
            all += sent(gid, null, since, CHAT).size();
            daysAdmin += adminDays(g, uid, since);
            for (JSONObject e : events.values())
                if (e.optString("group_id").equals(gid) && e.optLong("start_time") >= since && e.optLong("start_time") < t && !accepted(e, uid)) missed++;
        }
        for (JSONObject m : messages.values()) {
            if (m.optLong("inserted") < since) continue;
            JSONObject b = m.getJSONObject("body");
            if (CHAT.contains(m.optString("type")) && m.getJSONObject("vote_totals").has(uid)) reactionsSent++;
            if (m.optString("type").equals("message-vote") && !hidden(m) && m.optString("inserted_user_id").equals(uid)) pollsVoted++;
            if (m.optString("type").equals("randomiser-created") && arr(b.opt("users")).toString().contains(JSONObject.quote(uid))) {
                randomisers++;
                if (b.optString("result").equals(uid)) won++;
            }
            if (m.optString("type").equals("poll-decided") && b.optString("poll_type").equals("group-block") && b.optString("result").equals("yes")
                    && b.optString("user_id").equals(uid)) blockedHours += obj(b.opt("metadata")).optDouble("hours", 1);
        }
        JSONObject s = new JSONObject().put("chat_interaction", mine + reactionsSent + pollsVoted).put("chat_interaction_pct", all == 0 ? 0 : (double) mine / all)
                .put("days_admin", daysAdmin).put("polls_voted", pollsVoted).put("events_attended", attended(null, uid, since)).put("events_missed", missed)
                .put("events_created", sent(null, uid, since, Collections.singleton("event-created")).size())
                .put("randomisers_total", randomisers).put("randomisers_won", won).put("messages_sent", mine)
                .put("message_reactions_sent", reactionsSent).put("message_reactions_recd", reactionsReceived(null, uid, since))
                .put("polls_created", sent(null, uid, since, Collections.singleton("poll-created")).size())
                .put("randomisers_created", sent(null, uid, since, Collections.singleton("randomiser-created")).size())
                .put("blocked_time", blockedHours).put("screenshots_taken", sent(null, uid, since, Collections.singleton("screenshot-alert")).size());
        return json(200, s);
    }

    // ---------------------------------------------------------------- files and GIFs

    private Reply asset(Headers h, byte[] b) throws JSONException {
        String ct = String.valueOf(h.getFirst("Content-Type")), type = "", fname = "";
        byte[] data = null;
        int bi = ct.indexOf("boundary=");
        if (bi >= 0) {
            String boundary = ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(b, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int he = part.indexOf("\r\n\r\n");
                if (he < 0 || !Pattern.compile("(?i)[;\\s]name=\"url\"").matcher(part.substring(0, he)).find()) continue;
                String head = part.substring(0, he), content = part.substring(he + 4);
                data = (content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content).getBytes(ISO_8859_1);
                Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                if (m.find()) type = m.group(1).trim().toLowerCase();
                m = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                if (m.find()) fname = m.group(1).toLowerCase();
            }
        }
        if (data == null || data.length == 0) return err(422, "url", "Please upload a file.");
        if (data.length > 20 * 1024 * 1024) return err(422, "url", "The file is too big.");
        boolean video = type.startsWith("video") || fname.endsWith(".mp4");
        String ext = video ? ".mp4" : type.contains("png") ? ".png" : type.contains("gif") ? ".gif" : ".jpg";
        if (!type.startsWith("image") && !type.startsWith("video")) type = video ? "video/mp4" : "image/jpeg";
        String name = id("a") + ext;
        files.put("assets/" + name, new Object[]{type, data});
        return json(200, new JSONObject().put("url", url() + "/assets/" + name));
    }

    private static byte[] gif(Color color) throws IOException {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /** Placeholder GIFs whose title holds any word of q (all of them for an empty q). */
    private Reply giphy(String q, int limit) throws JSONException {
        // Only six built-in titles are searched, word by word, where GIPHY ranks its whole
        // library, and trending here is simply all of them.
        JSONArray data = new JSONArray();
        for (int i = 0; i < GIFS.length && data.length() < limit; i++) {
            boolean hit = q.trim().isEmpty();
            for (String w : q.toLowerCase().split("\\s+")) hit |= !w.isEmpty() && GIFS[i][0].contains(w);
            // Every result is a flat 100x100 still image, unlike GIPHY's animated renditions.
            if (hit) data.put(new JSONObject().put("id", "gif" + i).put("title", GIFS[i][0]).put("images", new JSONObject().put("fixed_height_small",
                    new JSONObject().put("url", url() + "/gifs/" + i + ".gif").put("height", "100").put("width", "100"))));
        }
        // GIPHY's reply also carries pagination and meta objects; only data is built here.
        return json(200, new JSONObject().put("data", data));
    }

    // ---------------------------------------------------------------- PubNub

    /** A timetoken (epoch ms x 10000) never lower than one handed out before; next ones are higher. */
    private synchronized long tt(boolean next) {
        lastTt = Math.max(next ? lastTt + 1 : lastTt, System.currentTimeMillis() * 10000);
        return lastTt;
    }

    private synchronized void publish(String channel, Object payload) {
        published.add(new Object[]{tt(true), channel, payload});
        notifyAll();
    }

    /**
     * Publish and subscribe keys are never checked, while PubNub answers an unknown key with an
     * error.
     */
    private Reply pubnub(List<String> s, Map<String, String> q) throws Exception {
        String a = s.get(0);
        if (a.equals("time")) return json(200, "[" + tt(false) + "]");
        // Only a GET publish, its message in the path, is handled; a POST publish has just six
        // path segments and ends in 404, and store and meta parameters are ignored.
        if (a.equals("publish") && s.size() > 6) {
            publish(s.get(4), new JSONTokener(s.get(6)).nextValue());
            return json(200, "[1,\"Sent\",\"" + tt(false) + "\"]");
        }
        // Channel-group changes are acknowledged but not stored, and subscribe never reads a
        // channel-group parameter, while PubNub delivers the group's channels.
        if (a.equals("v1")) return json(200, "[1,\"Modified Channels\"]");
        // Every presence call gets a bare OK: here-now carries no occupancy, and no join, leave or
        // timeout events go out on -pnpres channels as PubNub sends them.
        if (s.size() > 1 && s.get(1).equals("presence"))
            return json(200, s.get(s.size() - 1).equals("leave") ? "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}"
                    : "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
        if (s.size() > 3 && s.get(1).equals("subscribe")) return subscribe(s.get(2), s.get(3), q.getOrDefault("tt", "0"));
        // Other calls, such as history, get 404, while PubNub serves stored messages.
        return notFound();
    }

    /** tt=0 answers at once with the current timetoken; otherwise waits up to 20 s for newer messages on the channels. */
    private synchronized Reply subscribe(String sub, String channels, String tt) throws Exception {
        // A filter expression and other query parameters are ignored, so every message on the
        // listed channels is delivered.
        Set<String> set = new HashSet<>(Arrays.asList(channels.split(",")));
        long since;
        try { since = Long.parseLong(tt); } catch (NumberFormatException e) { since = 0; }
        if (since == 0) return json(200, "{\"t\":{\"t\":\"" + tt(false) + "\",\"r\":1},\"m\":[]}");
        // A 20 s hold, far shorter than the roughly 280 s PubNub keeps a subscribe open.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            JSONArray m = new JSONArray();
            long last = since;
            for (Object[] p : published)
                if ((long) p[0] > since && set.contains((String) p[1]) && m.length() < 100) {
                    // The issuer is always stubserver and the region 1, where PubNub gives the
                    // publisher's uuid and its real region.
                    m.put(new JSONObject().put("a", "1").put("f", 0).put("i", "stubserver").put("p", new JSONObject().put("t", String.valueOf(p[0])).put("r", 1))
                            .put("k", sub).put("c", p[1]).put("b", p[1]).put("d", p[2]));
                    last = (long) p[0];
                }
            long left = end - System.currentTimeMillis();
            if (m.length() > 0 || left <= 0 || stopped) return json(200, new JSONObject().put("t", new JSONObject().put("t", String.valueOf(last)).put("r", 1)).put("m", m));
            wait(left);
        }
    }
}
