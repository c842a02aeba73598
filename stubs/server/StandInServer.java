// Stands in for the app's sync and media server (REST under /ws/rest, media under
// /media/device-basic/, crash reports under /ws/rest/report/, partner logos under /branding/): a
// small HTTP server on 127.0.0.1 only, doing the real work in Store. Vouchers and licence keys are
// always refused; only the free media plan can be chosen. Start: StandInServer.start(port) or main [port].
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static server.Store.Fail;
import static server.Store.o;
import static server.Store.obj;

public final class StandInServer {
    private static final Gson GSON = new Gson();
    private static final String JSON = "application/json; charset=utf-8";

    private record Reply(int status, byte[] body, String type, Map<String, String> headers) {
        static Reply json(JsonElement e) {
            return new Reply(200, GSON.toJson(e).getBytes(StandardCharsets.UTF_8), JSON, Map.of());
        }

        static Reply empty(int status) {
            return new Reply(status, null, null, Map.of());
        }

        static Reply text(String text) {
            return new Reply(200, text.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8", Map.of());
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store;

    private StandInServer(HttpServer http) {
        this.http = http;
        this.store = new Store(baseUrl());
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one). */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StandInServer server = new StandInServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the value for the app's pellera.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- what tests read

    /** The last registration (or Google registration) code sent to this address, or null. */
    public String lastCode(String email) {
        synchronized (store) {
            return store.codes.get(email.toLowerCase(Locale.ROOT));
        }
    }

    /** Every mail sent to this address, oldest first (codes, confirmation and password links). */
    public List<String> mails(String email) {
        synchronized (store) {
            return List.copyOf(store.outbox.getOrDefault(email.toLowerCase(Locale.ROOT), List.of()));
        }
    }

    public String lastMail(String email) {
        List<String> mails = mails(email);
        return mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }

    /** A registered, confirmed user, as registration would leave it; returns the user id. */
    public String addUser(String username, String password, String email, boolean agreementAccepted) {
        synchronized (store) {
            return store.createUser(username, password, email, true, agreementAccepted).id;
        }
    }

    /** The server's features for the user (at first phonecall-sync); a free account's limits go with check-user-limits-before-upload. */
    public void setFeatures(String username, int contactLimit, int smsLimit, String... features) {
        synchronized (store) {
            Store.User u = user(username);
            u.features.clear();
            u.features.addAll(List.of(features));
            u.limits = o("contact", contactLimit, "sms", smsLimit);
        }
    }

    public void setEmailConfirmed(String username, boolean confirmed) {
        synchronized (store) {
            user(username).emailConfirmed = confirmed;
        }
    }

    /** The user's choice of the days after which the app reminds of a sync not performed (0: never). */
    public void setNotifications(String username, int days) {
        synchronized (store) {
            user(username).notifications = days;
        }
    }

    /** The user's live contacts, as the server keeps them (client format, no nulls). */
    public List<JsonObject> contacts(String username) {
        synchronized (store) {
            return user(username).contacts.values().stream().filter(c -> !c.deleted).map(c -> c.pim.deepCopy()).toList();
        }
    }

    public int smsCount(String username) {
        synchronized (store) {
            return user(username).sms.size();
        }
    }

    public int callCount(String username) {
        synchronized (store) {
            return user(username).calls.size();
        }
    }

    /** All media files of the user's groups, as list/ shows them to their own device. */
    public List<JsonObject> mediaFiles(String username) {
        synchronized (store) {
            List<JsonObject> r = new ArrayList<>();
            for (Store.Device d : store.devicesOf(user(username)))
                store.groups.get(d.group).values().forEach(m -> r.add(Store.mediaJson(m, m.id())));
            return r;
        }
    }

    /** The stored bytes of a media file, by its ETag (MD5). */
    public byte[] mediaContent(String etag) {
        synchronized (store) {
            byte[] b = store.blobs.get(etag);
            return b == null ? null : b.clone();
        }
    }

    /** The user deletes a media file on the server's web pages: it goes from every group of the user. */
    public void deleteMedia(String username, String displayName) {
        synchronized (store) {
            store.devicesOf(user(username)).forEach(d -> store.groups.get(d.group).values().removeIf(m -> m.name().equals(displayName)));
        }
    }

    /** Media chunks accepted from all the user's devices. */
    public int chunksReceived(String username) {
        synchronized (store) {
            return store.devicesOf(user(username)).stream().mapToInt(d -> d.chunks).sum();
        }
    }

    /** Wake-up timers (name -> minutes) of all the user's devices. */
    public Map<String, Integer> timers(String username) {
        synchronized (store) {
            Map<String, Integer> r = new LinkedHashMap<>();
            store.devicesOf(user(username)).forEach(d -> r.putAll(d.timers));
            return r;
        }
    }

    /** The user's media plan set on the server's side (an id of the plans mediaPlan lists). */
    public void setMediaPlan(String username, int plan) {
        synchronized (store) {
            user(username).plan = plan;
        }
    }

    public int mediaPlan(String username) {
        synchronized (store) {
            return user(username).plan;
        }
    }

    public boolean agreementAccepted(String username) {
        synchronized (store) {
            return user(username).agreement;
        }
    }

    public boolean emailConfirmed(String username) {
        synchronized (store) {
            return user(username).emailConfirmed;
        }
    }

    /** The one-time code behind the last QR log-in code shown (the QR holds "*PC-LOGIN*" + it). */
    public String lastOtp() {
        synchronized (store) {
            return store.lastOtp;
        }
    }

    /** Whether registration asks for the text of a captcha picture (what /config tells the app). */
    public void requireCaptcha(boolean required) {
        synchronized (store) {
            store.captchaRequired = required;
        }
    }

    /** The text of the last captcha picture handed out. */
    public String lastCaptcha() {
        synchronized (store) {
            return store.lastCaptcha;
        }
    }

    /** Gives the user's account a partner branding: the device info names its logo, served as any android_3_logo_*.png. */
    public void brand(String username, byte[] png) {
        synchronized (store) {
            user(username).logo = png.clone();
        }
    }

    /** Crash reports received (request bodies). */
    public List<String> reports() {
        synchronized (store) {
            return List.copyOf(store.reports);
        }
    }

    private Store.User user(String username) {
        Store.User u = store.userByLogin(username);
        if (u == null) throw new IllegalArgumentException("No such user: " + username);
        return u;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                r = route(ex, in);
            }
        } catch (Fail f) {
            r = f.getMessage() == null ? Reply.empty(f.status)
                    : new Reply(f.status, GSON.toJson(o("error", o("message", f.getMessage(), "form", f.field == null ? null : o(f.field, f.getMessage()))))
                    .getBytes(StandardCharsets.UTF_8), JSON, f.status == 401 ? Map.of("WWW-Authenticate", "Basic realm=\"sync\"") : Map.of());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, GSON.toJson(o("error", o("message", "Server error: " + e))).getBytes(StandardCharsets.UTF_8), JSON, Map.of());
        }
        Headers h = ex.getResponseHeaders();
        if (r.type != null) h.set("Content-Type", r.type);
        r.headers.forEach((k, v) -> exact(h, k, v));
        // -1: no body, sent as Content-length 0 (0 would mean chunked)
        ex.sendResponseHeaders(r.status, r.body == null || r.body.length == 0 ? -1 : r.body.length);
        if (r.body != null && r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    /**
     * Headers writes "Pc-byte-size" for "Pc-Byte-Size", but the app matches the exact names of the
     * download headers, so they go straight into its map.
     */
    @SuppressWarnings("unchecked")
    private static void exact(Headers h, String name, String value) {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(h, unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
            map.put(name, List.of(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static String[] basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String s = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
    }

    private static JsonElement parse(byte[] in) {
        try {
            JsonElement e = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            return e == null ? JsonNull.INSTANCE : e;
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private Reply route(HttpExchange ex, byte[] in) {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonElement el = parse(in);
        JsonObject body = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        String[] auth = basic(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.startsWith("/branding/") && method.equals("GET")) {
            Store.User u = store.users.get(segments(path).get(1));
            if (u == null || u.logo == null) throw new Fail(404, "Not found: " + path, null);
            return new Reply(200, u.logo, "image/png", Map.of());
        }
        if (path.startsWith("/media/device-basic/")) return media(ex, method, segments(path.substring(20)), q, el, in, store.deviceAuth(auth));
        if (!path.startsWith("/ws/rest/")) throw new Fail(404, "Not found: " + path, null);
        List<String> s = segments(path.substring(9));
        switch (method + " " + String.join("/", s)) {
            case "GET config":
                return Reply.json(o("registration", o("captcha_required", store.captchaRequired), "oauth", o("google", true)));
            case "POST captcha": {
                Object[] c = store.captcha(number(query(new String(in, StandardCharsets.UTF_8)).get("imageWidth"), 300));
                return new Reply(200, (byte[]) c[1], "image/png", Map.of("x-ticket-code", (String) c[0]));
            }
            case "POST users/registration2/signup":
                return Reply.json(store.signup(body));
            case "POST users/registration2/verification":
                return Reply.json(store.verify(body));
            case "POST users/registration2/finish":
                return Reply.json(store.finish(body, false));
            case "POST users/oauth/registration":
                return Reply.json(store.finish(body, true));
            case "POST users/oauth/verification":
                return Reply.json(store.oauthVerify(body));
            case "POST users/login":
                return Reply.json(store.login(body));
            case "POST users/otp/login":
                return Reply.json(o("user", Store.userJson(store.otpUser(body))));
            case "POST users/otp/newDevice":
                return Reply.json(store.otpNewDevice(body));
            case "POST users/password":
                store.passwordRecovery(body);
                return Reply.empty(204);
            case "GET users/confirm":
            case "GET users/reset":
                return Reply.text(store.followLink(q.get("token"), q.get("password")));
            case "GET users/agreement":
                return Reply.text("<html><body><h1>Terms of service and privacy policy</h1></body></html>");
            case "POST report":
                store.reports.add(new String(in, StandardCharsets.UTF_8));
                return Reply.empty(200);
            default:
        }
        if (s.size() == 3 && s.get(0).equals("user") && s.get(2).equals("newDevice") && method.equals("POST"))
            return Reply.json(store.newDevice(store.userAuth(auth, s.get(1)), body));
        if (s.size() == 2 && (s.get(0).equals("user") || s.get(0).equals("user-token")) && method.equals("POST")) {
            String bearer = ex.getRequestHeaders().getFirst("Authorization");
            Store.User u = s.get(0).equals("user") ? store.userAuth(auth, s.get(1))
                    : store.userByEmail(Store.googleEmail(bearer != null && bearer.startsWith("Bearer google:") ? bearer.substring(14) : null));
            if (u == null || !u.id.equals(s.get(1))) throw new Fail(401, "Unauthorized", null);
            store.editEmail(u, body);
            return Reply.empty(204);
        }
        if (s.size() >= 3 && s.get(0).equals("device-basic")) {
            Store.Device d = store.deviceAuth(auth);
            if (!d.id.equals(s.get(1))) throw new Fail(401, "Unauthorized", null);
            Store.User u = store.user(d);
            if (s.size() == 4 && s.get(2).equals("sync")) {
                if (method.equals("GET")) {
                    int limit = number(q.get("limit"), 500);
                    return Reply.json(store.page(d, s.get(3), Math.max(number(q.get("skip"), 0), 0), limit > 0 ? limit : 500));
                }
                if (method.equals("PUT")) {
                    store.syncPut(d, s.get(3), obj(body, "sync"));
                    return Reply.empty(204);
                }
            }
            switch (method + " " + String.join("/", s.subList(2, s.size()))) {
                case "GET info":
                    return Reply.json(store.info(d));
                case "GET syncEstimate":
                    return Reply.json(store.estimate(d));
                case "GET changesPreview":
                    return Reply.json(store.preview(d));
                case "POST sync":
                    return Reply.json(store.ticket(d, body));
                case "GET otp":
                    return Reply.json(store.otp(d));
                case "GET mediaPlan":
                    return Reply.json(store.plan(u));
                case "POST mediaPlan":
                    return Reply.json(store.choosePlan(u, body));
                case "POST userAgreement":
                    u.agreement = true;
                    return Reply.empty(204);
                case "POST emailResend":
                    store.mailConfirmation(u);
                    return Reply.empty(204);
                case "POST vouchers":
                    throw new Fail(400, "Licence key is not valid", "vouchers");
                case "GET partners/o2GuruPromo":
                    throw new Fail(404, "No promotion available", null);
                case "POST wakeUpTimer":
                case "DELETE wakeUpTimer":
                    store.timer(d, q, method.equals("POST"));
                    return Reply.empty(204);
                default:
            }
        }
        throw new Fail(404, "Not found: " + method + " " + path, null);
    }

    private Reply media(HttpExchange ex, String method, List<String> s, Map<String, String> q, JsonElement el, byte[] in, Store.Device d) {
        String id = s.size() > 1 ? s.get(1) : null;
        Headers h = ex.getRequestHeaders();
        switch (method + " " + (s.isEmpty() ? "" : s.get(0))) {
            case "GET volumeInfo":
                return Reply.json(store.volume(store.user(d)));
            case "GET list":
                return Reply.json(store.list(d));
            case "POST listGroups":
                return Reply.json(store.groupList(d));
            case "POST updateSubscriptions":
                store.subscribe(d, el);
                return Reply.empty(204);
            case "GET listChunks":
                return Reply.json(store.chunkList(d));
            case "POST clearChunks":
                d.partials.clear();
                return Reply.empty(204);
            case "POST unlockSync":
                return Reply.empty(204);
            case "POST remap":
                store.remap(d, el);
                return Reply.empty(204);
            default:
        }
        if (id == null) throw new Fail(404, "Not found: " + method + " " + s, null);
        switch (method + " " + s.get(0)) {
            case "PUT bigfile": {
                Store.Upload up = store.upload(d, id, h, in);
                return new Reply(up.status(), null, null, up.etag() == null ? Map.of() : Map.of("Etag", up.etag()));
            }
            case "GET bigfile": {
                String offset = h.getFirst("Pc-Chunk-Offset"), length = h.getFirst("Pc-Chunk-Length");
                Store.Chunk c = store.download(d, id, offset == null ? 0 : Long.parseLong(offset), length == null ? 2097152 : Long.parseLong(length));
                return new Reply(200, c.data(), "application/octet-stream", c.headers());
            }
            case "DELETE bigfile":
                d.partials.remove(id);
                if (!"true".equals(q.get("chunksOnly"))) store.groups.get(d.group).remove(id);
                return Reply.empty(204);
            case "DELETE file":
                store.groups.get(d.group).remove(id);
                return Reply.empty(204);
            default:
                throw new Fail(404, "Not found: " + method + " " + s, null);
        }
    }
}
