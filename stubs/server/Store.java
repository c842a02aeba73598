// Stands in for the state and the work of the app's sync and media server: users, registration
// codes, devices, QR one-time codes, contact/SMS/call sync sessions, media groups and files, media
// plans, wake-up timers, and the outbox of mails the real server would send. StandInServer does the
// HTTP; every method here runs under the store's lock.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

final class Store {

    static final class Fail extends RuntimeException {
        final int status;
        final String field;

        Fail(int status, String message, String field) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    static final class User {
        String id, username, password, email;
        boolean emailConfirmed, agreement;
        int plan = 1, rev, nextGid;
        // the server's features for the user; limits go out with check-user-limits-before-upload
        final Set<String> features = new TreeSet<>(Set.of("phonecall-sync"));
        JsonObject limits;
        // days after which the app reminds of a sync not performed (the user's choice on the server; 0 = never)
        int notifications;
        byte[] logo;  // a partner's branding logo, named in the device info when set
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        // keyed by device id + "/" + luid
        final Map<String, JsonObject> sms = new LinkedHashMap<>(), calls = new LinkedHashMap<>();
    }

    static final class Contact {
        final String gid;
        JsonObject pim;
        int rev;
        boolean deleted;

        Contact(String gid) {
            this.gid = gid;
        }
    }

    static final class Device {
        String id, userId, username, password, uuid, name, groupName, lastAnchor;
        int group;
        Session session;
        final Set<Integer> subscriptions = new TreeSet<>();
        final Map<String, String> map = new HashMap<>();      // contact luid -> gid
        final Map<String, Integer> known = new HashMap<>();   // gid -> rev the device holds
        final Map<String, Integer> timers = new TreeMap<>();  // name -> minutes
        final Map<String, Partial> partials = new LinkedHashMap<>();
        int chunks;                                           // media chunks received
    }

    static final class Session {
        String ticket, way, anchor;
        boolean slow, closed;
        Set<String> pimtypes;
        final Map<String, Set<String>> uploaded = new HashMap<>();
        List<Mod> snapshot;
        final Map<Integer, String> maps = new HashMap<>();
    }

    record Mod(int number, String type, String gid, int rev, String luid) {}

    record Media(String id, int group, String mime, String name, String created, String metadata, long size, String md5) {}

    static final class Partial {
        long size;
        String mime, name, created, metadata, etag;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    record Upload(int status, String etag) {}

    record Chunk(byte[] data, Map<String, String> headers) {}

    final String base;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Map<String, Media>> groups = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();          // md5 -> content
    final Map<String, String[]> pending = new HashMap<>();      // code -> {email, username, "mail"|"google"}
    final Map<String, String[]> links = new HashMap<>();        // token -> {userId, "confirm"|"reset"}
    final Map<String, Object[]> otps = new HashMap<>();         // otp -> {userId, expiry millis}
    final Map<String, List<String>> outbox = new HashMap<>();   // lower-case e-mail -> mails
    final Map<String, String> codes = new HashMap<>();          // lower-case e-mail -> last code
    final List<String> reports = new ArrayList<>();
    String lastOtp;
    boolean captchaRequired;                                     // /config tells the app to show a captcha
    final Map<String, String> captchas = new HashMap<>();       // ticket -> text of its picture
    String lastCaptcha;
    private int ids;
    private final SecureRandom random = new SecureRandom();

    Store(String base) {
        this.base = base;
    }

    // ---- JSON helpers: replies never hold JSON null, so null values are left out

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add((String) kv[i], e);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** A deep copy without JSON null members or elements. */
    static JsonElement strip(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject r = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(m -> { if (!m.getValue().isJsonNull()) r.add(m.getKey(), strip(m.getValue())); });
            return r;
        }
        if (e.isJsonArray()) {
            JsonArray r = new JsonArray();
            e.getAsJsonArray().forEach(x -> { if (!x.isJsonNull()) r.add(strip(x)); });
            return r;
        }
        return e.deepCopy();
    }

    String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- accounts

    User userByLogin(String login) {
        for (User u : users.values())
            if (login != null && (login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email))) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (email != null && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User user(Device d) {
        return users.get(d.userId);
    }

    List<Device> devicesOf(User u) {
        return devices.values().stream().filter(d -> d.userId.equals(u.id)).toList();
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    void mail(String email, String text) {
        outbox.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(text);
    }

    void mailConfirmation(User u) {
        String t = token(16);
        links.put(t, new String[]{u.id, "confirm"});
        mail(u.email, "Confirm your e-mail address: " + base + "/ws/rest/users/confirm?token=" + t);
    }

    String suggest(String email) {
        String name = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9._-]", "");
        if (name.isEmpty()) name = "user";
        String s = name;
        for (int i = 2; userByLogin(s) != null; i++) s = name + i;
        return s;
    }

    User createUser(String username, String password, String email, boolean confirmed, boolean agreement) {
        if (username == null || username.isBlank()) throw new Fail(400, "Enter a username", "username");
        if (userByLogin(username) != null) throw new Fail(400, "This username is already taken", "username");
        if (password == null || password.isEmpty()) throw new Fail(400, "Enter a password", "password");
        if (!validEmail(email)) throw new Fail(400, "The e-mail address is not valid", "email");
        if (userByEmail(email) != null) throw new Fail(400, "This e-mail address is already registered", "email");
        User u = new User();
        u.id = "U" + (++ids);
        u.username = username;
        u.password = password;
        u.email = email;
        u.emailConfirmed = confirmed;
        u.agreement = agreement;
        users.put(u.id, u);
        return u;
    }

    /** Registers a device of u, or takes over the user's device with the same uuid. */
    Device device(User u, JsonObject info, String username, String password) {
        if (username == null || password == null) throw new Fail(400, "Device credentials are missing", null);
        String uuid = str(info, "uuid");
        Device d = null;
        for (Device x : devicesOf(u)) if (uuid != null && uuid.equals(x.uuid)) d = x;
        if (d == null) {
            d = new Device();
            d.id = "D" + (++ids);
            d.userId = u.id;
            d.uuid = uuid;
            d.group = ++ids;
            String name = str(info, "name") == null ? "Device" : str(info, "name").replaceAll("[/\\\\:]", "-").replace("..", ".").trim();
            if (name.isEmpty()) name = "Device";
            Set<String> taken = new HashSet<>();
            devicesOf(u).forEach(x -> taken.add(x.groupName));
            d.groupName = name;
            for (int i = 2; taken.contains(d.groupName); i++) d.groupName = name + " (" + i + ")";
            groups.put(d.group, new LinkedHashMap<>());
            devices.put(d.id, d);
        }
        d.name = str(info, "name");
        d.username = username;
        d.password = password;
        return d;
    }

    Device deviceAuth(String[] basic) {
        if (basic != null)
            for (Device d : devices.values())
                if (d.username.equals(basic[0]) && d.password.equals(basic[1])) return d;
        throw new Fail(401, "Unauthorized", null);
    }

    User userAuth(String[] basic, String uid) {
        User u = basic == null ? null : userByLogin(basic[0]);
        if (u == null || !Objects.equals(u.password, basic[1]) || !u.id.equals(uid)) throw new Fail(401, "Unauthorized", null);
        return u;
    }

    static JsonObject userJson(User u) {
        return o("id", o("ident", u.id), "username", u.username, "email", u.email);
    }

    static JsonObject deviceJson(Device d) {
        return o("id", o("ident", d.id), "username", d.username, "password", d.password, "name", d.name);
    }

    JsonObject signup(JsonObject body) {
        String email = str(obj(body, "user"), "email");
        if (!validEmail(email)) throw new Fail(400, "The e-mail address is not valid", "email");
        if (userByEmail(email) != null) return o("user", o("email", email));
        String code = token(6);
        pending.put(code, new String[]{email, suggest(email), "mail"});
        codes.put(email.toLowerCase(Locale.ROOT), code);
        mail(email, "Finish your registration: " + base + "/registration?code=" + code);
        return o("user", new JsonObject());
    }

    JsonObject verify(JsonObject body) {
        String code = str(obj(body, "user"), "code");
        String[] p = code == null ? null : pending.get(code);
        if (p == null || !p[2].equals("mail")) throw new Fail(400, "The code is not valid", "code");
        return o("user", o("code", code, "email", p[0], "username", p[1]));
    }

    /** registration2/finish (google = false) and oauth/registration (google = true). */
    JsonObject finish(JsonObject body, boolean google) {
        JsonObject user = obj(body, "user");
        String ticket = str(user, "ticket");
        if (captchaRequired && !captchas.containsKey(String.valueOf(ticket))) throw new Fail(400, "Load a new picture", "ticket");
        if (captchaRequired && !captchas.get(ticket).equalsIgnoreCase(String.valueOf(str(user, "captcha"))))
            throw new Fail(400, "The text does not match the picture", "captcha");
        String code = str(user, "code");
        String[] p = code == null ? null : pending.get(code);
        if ((code != null || google) && (p == null || !p[2].equals(google ? "google" : "mail")))
            throw new Fail(400, "The code is not valid", "code");
        String email = p != null ? p[0] : str(user, "email");
        User u = createUser(str(user, "username"), google ? token(16) : str(user, "password"), email, p != null, bool(user, "agreement"));
        if (p == null) {
            mailConfirmation(u);
            return o("user", userJson(u));
        }
        pending.remove(code);
        captchas.remove(ticket);
        Device d = device(u, obj(body, "device"), "android-" + UUID.randomUUID(), UUID.randomUUID().toString());
        return o("user", userJson(u), "device", deviceJson(d));
    }

    JsonObject login(JsonObject body) {
        JsonObject user = obj(body, "user");
        User u = userByLogin(str(user, "username"));
        if (u == null || !Objects.equals(u.password, str(user, "password")))
            throw new Fail(400, "Invalid username or password", "password");
        return o("user", userJson(u));
    }

    JsonObject newDevice(User u, JsonObject body) {
        JsonObject info = obj(body, "device");
        Device d = device(u, info, str(info, "username"), str(info, "password"));
        return o("device", o("id", o("ident", d.id)));
    }

    /** The e-mail of a stand-in Google ID token: a JWT whose payload names "email", or the address itself. */
    static String googleEmail(String token) {
        if (token == null) return null;
        if (token.contains("@")) return token;
        String[] parts = token.split("\\.");
        try {
            return parts.length == 3 ? str(JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject(), "email") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    JsonObject oauthVerify(JsonObject body) {
        String email = googleEmail(str(obj(obj(body, "user"), "token"), "data"));
        if (!validEmail(email)) throw new Fail(400, "The Google sign-in token is not valid", null);
        User u = userByEmail(email);
        if (u == null) {
            String code = token(6), name = suggest(email);
            pending.put(code, new String[]{email, name, "google"});
            codes.put(email.toLowerCase(Locale.ROOT), code);
            return o("user", o("code", code, "email", email, "username", name));
        }
        Device d = device(u, obj(body, "device"), "android-" + UUID.randomUUID(), UUID.randomUUID().toString());
        return o("user", userJson(u), "device", deviceJson(d));
    }

    void passwordRecovery(JsonObject body) {
        User u = userByEmail(str(obj(body, "user"), "email"));
        if (u == null) throw new Fail(400, "No account uses this e-mail address", "email");
        String t = token(16);
        links.put(t, new String[]{u.id, "reset"});
        mail(u.email, "Set a new password: " + base + "/ws/rest/users/reset?token=" + t + "&password=");
    }

    /** Follows a link from the outbox: confirms an e-mail address or sets a new password. */
    String followLink(String token, String password) {
        String[] l = token == null ? null : links.get(token);
        if (l == null) throw new Fail(400, "The link is not valid", null);
        User u = users.get(l[0]);
        if (l[1].equals("reset")) {
            if (password == null || password.isEmpty()) throw new Fail(400, "Enter a password", "password");
            u.password = password;
        } else {
            u.emailConfirmed = true;
        }
        links.remove(token);
        return l[1].equals("reset") ? "Password changed" : "E-mail address confirmed";
    }

    void editEmail(User u, JsonObject body) {
        String email = str(obj(body, "user"), "email");
        if (!validEmail(email)) throw new Fail(400, "The e-mail address is not valid", "email");
        User other = userByEmail(email);
        if (other != null && other != u) throw new Fail(400, "This e-mail address is already registered", "email");
        u.email = email;
        u.emailConfirmed = false;
        mailConfirmation(u);
    }

    // ---- QR log-in

    JsonObject otp(Device d) {
        String otp = token(16);
        otps.put(otp, new Object[]{d.userId, System.currentTimeMillis() + 600_000});
        lastOtp = otp;
        return o("qrCode", o("imageType", "image/png", "imageData", Base64.getEncoder().encodeToString(qrPng("*PC-LOGIN*" + otp))));
    }

    User otpUser(JsonObject body) {
        Object[] e = otps.get(String.valueOf(str(obj(body, "user"), "password")));
        if (e == null || (long) e[1] < System.currentTimeMillis()) throw new Fail(400, "QR code expired", null);
        return users.get((String) e[0]);
    }

    JsonObject otpNewDevice(JsonObject body) {
        User u = otpUser(body);
        JsonObject r = newDevice(u, body);
        otps.remove(str(obj(body, "user"), "password"));
        r.add("user", userJson(u));
        return r;
    }

    /** A new captcha picture for POST /captcha/: its ticket, and a PNG of its text. */
    Object[] captcha(int width) {
        String ticket = token(16), text = token(5);
        captchas.put(ticket, text);
        lastCaptcha = text;
        BufferedImage image = new BufferedImage(Math.max(width, 100), 60, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
        g.drawString(text, 10, 45);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Object[]{ticket, png.toByteArray()};
    }

    /** A grey-scale PNG of the QR code, 8 pixels a module. */
    static byte[] qrPng(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            int scale = 8, w = m.getWidth() * scale, h = m.getHeight() * scale;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) z.write(m.get(x / scale, y / scale) ? 0 : 255);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).array());
            pngChunk(png, "IDAT", raw.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(t);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- device information, plans, timers

    JsonObject info(Device d) {
        User u = user(d);
        JsonArray features = new JsonArray();
        u.features.forEach(features::add);
        return o("info", o("email", u.email, "emailConfirmed", u.emailConfirmed, "notifications", u.notifications, "features", features,
                "limits", u.features.contains("check-user-limits-before-upload") ? u.limits : null,
                "dataOnServer", o("contact", live(u), "sms", u.sms.size(), "phonecall", u.calls.size()),
                "mediaInfo", volume(u), "agreementRequired", u.agreement ? null : base + "/ws/rest/users/agreement",
                "branding", u.logo == null ? null : base + "/branding/" + u.id + "/"));
    }

    JsonObject estimate(Device d) {
        JsonObject r = info(d);
        r.getAsJsonObject("info").add("dataOnServer", o("contact", changes(user(d), d).size(), "sms", 0, "phonecall", 0));
        return r;
    }

    JsonObject preview(Device d) {
        User u = user(d);
        List<Mod> c = changes(u, d);
        int created = (int) c.stream().filter(m -> m.type.equals("created")).count(), deleted = (int) c.stream().filter(m -> m.type.equals("deleted")).count();
        return o("info", o("changesOnServer", o("contact", counts(created, c.size() - created - deleted, deleted, live(u)),
                "sms", counts(0, 0, 0, u.sms.size()), "phonecall", counts(0, 0, 0, u.calls.size()))));
    }

    private static JsonObject counts(int created, int updated, int deleted, int total) {
        return o("created", created, "updated", updated, "deleted", deleted, "totalChanges", created + updated + deleted, "totalCount", total);
    }

    static int live(User u) {
        return (int) u.contacts.values().stream().filter(c -> !c.deleted).count();
    }

    static final JsonObject[] PLANS = {
            o("id", 1, "amount", 0, "bytes", 5L << 30, "currency", "EUR", "duration", 0, "description", "Free 5 GB"),
            o("id", 2, "amount", 2.99, "bytes", 50L << 30, "currency", "EUR", "duration", 1, "description", "50 GB"),
            o("id", 3, "amount", 0, "bytes", 100L << 20, "currency", "EUR", "duration", 0, "description", "Free 100 MB")};

    static JsonObject product(int id) {
        for (JsonObject p : PLANS) if (p.get("id").getAsInt() == id) return p;
        return null;
    }

    JsonObject plan(User u) {
        JsonArray products = new JsonArray();
        for (JsonObject p : PLANS) products.add(p.deepCopy());
        return o("mediaPlan", o("current", o("id", u.plan), "products", products));
    }

    JsonObject choosePlan(User u, JsonObject body) {
        JsonElement id = obj(obj(body, "mediaPlan"), "current").get("id");
        JsonObject p = id == null ? null : product(id.getAsInt());
        if (p == null) throw new Fail(400, "Unknown media plan", null);
        if (p.get("amount").getAsDouble() > 0) throw new Fail(400, "Paid plans are not available", null);
        u.plan = p.get("id").getAsInt();
        return plan(u);
    }

    // ---- contact, SMS and call-log sync

    JsonObject ticket(Device d, JsonObject body) {
        JsonObject meta = obj(obj(body, "sync"), "meta");
        if (str(obj(body, "device"), "name") != null) d.name = str(obj(body, "device"), "name");
        Session s = new Session();
        s.ticket = "T" + token(12);
        s.way = Objects.requireNonNullElse(str(obj(meta, "way"), "type"), "twoway");
        s.slow = bool(meta, "slow") || !bool(meta, "fast") || d.lastAnchor == null || !d.lastAnchor.equals(str(meta, "anchor"));
        s.pimtypes = new HashSet<>(obj(meta, "pimtypes").keySet());
        d.session = s;
        return o("sync", o("meta", o("id", o("ident", s.ticket), s.slow ? "slow" : "fast", true)));
    }

    Session session(Device d, String ticket) {
        if (d.session == null || !d.session.ticket.equals(ticket)) throw new Fail(400, "Unknown sync ticket", null);
        return d.session;
    }

    void syncPut(Device d, String ticket, JsonObject sync) {
        Session s = session(d, ticket);
        User u = user(d);
        JsonObject meta = obj(sync, "meta");
        if (sync.has("maps")) {
            close(u, d, s);
            if (s.snapshot == null) s.snapshot = List.of();
            for (JsonElement e : arr(sync, "maps")) {
                JsonObject m = e.getAsJsonObject();
                s.maps.put(m.get("number").getAsInt(), str(m, "luid"));
            }
            if (bool(meta, "final")) commit(u, d, s);
            return;
        }
        if (str(meta, "anchor") != null) s.anchor = str(meta, "anchor");
        // a restore ignores what the device sends
        if (!s.way.equals("fromServer"))
            for (JsonElement e : arr(sync, "modifications")) apply(u, d, s, e.getAsJsonObject());
        if (bool(meta, "final")) close(u, d, s);
    }

    private void apply(User u, Device d, Session s, JsonObject m) {
        String type = str(m, "type"), luid = str(m, "luid");
        JsonObject pim = m.has("pim") && m.get("pim").isJsonObject() ? (JsonObject) strip(m.get("pim")) : null;
        if (type == null || luid == null) return;
        // a deleted item carries no pim: its luid tells the type
        String pimtype = pim != null ? str(pim, "pimtype") : luid.startsWith("sms") ? "sms" : luid.startsWith("call") ? "phonecall" : luid.startsWith("faked") ? null : "contact";
        if (pimtype == null) return;
        if (!type.equals("deleted")) s.uploaded.computeIfAbsent(pimtype, k -> new HashSet<>()).add(luid);
        if (!pimtype.equals("contact")) {
            Map<String, JsonObject> items = pimtype.equals("sms") ? u.sms : u.calls;
            if (type.equals("deleted")) items.remove(d.id + "/" + luid);
            else if (pim != null) items.put(d.id + "/" + luid, pim);
            return;
        }
        String gid = d.map.get(luid);
        Contact c = gid == null ? null : u.contacts.get(gid);
        if (type.equals("deleted")) {
            if (c != null && !c.deleted) {
                c.deleted = true;
                c.rev = ++u.rev;
            }
            d.map.remove(luid);
            if (gid != null) d.known.remove(gid);
            return;
        }
        if (pim == null) return;
        if (c != null) {
            JsonObject merged = merge(c.pim, pim);
            if (c.deleted || !merged.equals(c.pim)) {
                c.pim = merged;
                c.deleted = false;
                c.rev = ++u.rev;
            }
        } else {
            if (s.slow) {
                // de-duplication: the same person already on the server and not yet this device's
                String key = key(pim);
                for (Contact x : u.contacts.values())
                    if (!x.deleted && !d.map.containsValue(x.gid) && key.equals(key(x.pim))) c = x;
            }
            if (c == null) {
                c = new Contact("G" + (++u.nextGid));
                c.pim = merge(null, pim);
                c.rev = ++u.rev;
                u.contacts.put(c.gid, c);
            }
            d.map.put(luid, c.gid);
        }
        d.known.put(c.gid, c.rev);
    }

    /** A missing photo keeps the stored one; an empty photo removes it. */
    static JsonObject merge(JsonObject old, JsonObject pim) {
        JsonObject r = pim.deepCopy();
        if (!r.has("photo") && old != null && old.has("photo")) r.add("photo", old.get("photo").deepCopy());
        String photo = str(obj(r, "photo"), "data_b64");
        if (r.has("photo") && (photo == null || photo.isEmpty())) r.remove("photo");
        return r;
    }

    static String key(JsonObject pim) {
        JsonObject name = obj(pim, "name");
        return str(name, "given") + "|" + str(name, "family") + "|" + values(pim, "phones", "number") + "|" + values(pim, "emails", "address");
    }

    private static Set<String> values(JsonObject pim, String array, String field) {
        Set<String> r = new TreeSet<>();
        for (JsonElement e : arr(pim, array)) if (e.isJsonObject() && str(e.getAsJsonObject(), field) != null) r.add(str(e.getAsJsonObject(), field));
        return r;
    }

    /** Ends the upload phase: what the sync way means for the data the device did not send. */
    private void close(User u, Device d, Session s) {
        if (s.closed) return;
        s.closed = true;
        Set<String> sent = s.uploaded.getOrDefault("contact", Set.of());
        if (s.way.equals("fromServer")) {
            d.map.clear();
            d.known.clear();
            return;
        }
        if (!s.slow && !s.way.equals("fromClient")) return;
        d.map.keySet().retainAll(sent);
        d.known.keySet().retainAll(d.map.values());
        if (s.way.equals("fromClient"))
            for (Contact c : u.contacts.values())
                if (!c.deleted && !d.map.containsValue(c.gid)) {
                    c.deleted = true;
                    c.rev = ++u.rev;
                }
        for (String type : List.of("sms", "phonecall")) {
            if (!s.pimtypes.contains(type)) continue;
            Set<String> luids = s.uploaded.getOrDefault(type, Set.of());
            (type.equals("sms") ? u.sms : u.calls).keySet().removeIf(k -> k.startsWith(d.id + "/") && !luids.contains(k.substring(d.id.length() + 1)));
        }
    }

    /** What the server holds that device d does not: created, updated, deleted, numbered from 1. */
    List<Mod> changes(User u, Device d) {
        Map<String, String> luids = new HashMap<>();
        d.map.forEach((luid, gid) -> luids.put(gid, luid));
        List<Mod> r = new ArrayList<>();
        for (Contact c : u.contacts.values()) {
            String luid = luids.get(c.gid);
            if (c.deleted) {
                if (luid != null) r.add(new Mod(r.size() + 1, "deleted", c.gid, c.rev, luid));
            } else if (luid == null) {
                r.add(new Mod(r.size() + 1, "created", c.gid, c.rev, null));
            } else if (c.rev > d.known.getOrDefault(c.gid, 0)) {
                r.add(new Mod(r.size() + 1, "updated", c.gid, c.rev, luid));
            }
        }
        return r;
    }

    JsonObject page(Device d, String ticket, int skip, int limit) {
        Session s = session(d, ticket);
        User u = user(d);
        close(u, d, s);
        if (s.snapshot == null) s.snapshot = changes(u, d);
        JsonArray mods = new JsonArray();
        for (Mod m : s.snapshot.subList(Math.min(skip, s.snapshot.size()), Math.min(skip + limit, s.snapshot.size()))) {
            Contact c = u.contacts.get(m.gid);
            mods.add(m.type.equals("deleted") ? o("type", m.type, "number", m.number, "luid", m.luid, "pimtype", "contact")
                    : o("type", m.type, "number", m.number, "luid", m.luid, "pim", c == null ? new JsonObject() : c.pim.deepCopy()));
        }
        return o("sync", o("meta", o("final", skip + limit >= s.snapshot.size()), "modifications", mods));
    }

    private void commit(User u, Device d, Session s) {
        for (Mod m : s.snapshot) {
            switch (m.type) {
                case "created" -> {
                    String luid = s.maps.get(m.number);
                    if (luid != null) {
                        d.map.put(luid, m.gid);
                        d.known.put(m.gid, m.rev);
                    }
                }
                case "updated" -> d.known.put(m.gid, m.rev);
                default -> {
                    d.map.remove(m.luid);
                    d.known.remove(m.gid);
                }
            }
        }
        // tombstones no device holds any more are gone for good
        u.contacts.values().removeIf(c -> c.deleted && devicesOf(u).stream().noneMatch(x -> x.map.containsValue(c.gid)));
        d.lastAnchor = s.anchor;
        d.session = null;
    }

    // ---- media

    static String kind(String mime) {
        return mime != null && mime.startsWith("image/") ? "mediaImage" : mime != null && mime.startsWith("video/") ? "mediaVideo" : "document";
    }

    long quota(User u) {
        return product(u.plan).get("bytes").getAsLong();
    }

    JsonObject volume(User u) {
        Map<String, long[]> t = new HashMap<>();
        for (Device d : devicesOf(u)) {
            for (Media m : groups.get(d.group).values()) add(t, kind(m.mime()), "normal", m.size());
            for (Partial p : d.partials.values()) add(t, kind(p.mime), "chunks", p.data.size());
        }
        long[] normal = t.getOrDefault("normal", new long[2]), chunks = t.getOrDefault("chunks", new long[2]);
        JsonObject r = o("quota", o("bytes", quota(u), "count", 0), "total", o("bytes", normal[0] + chunks[0], "count", normal[1] + chunks[1]),
                "normal", item(t, "normal"), "deleted", item(t, "-"), "chunks", item(t, "chunks"), "all", o("normal", item(t, "normal")));
        for (String k : List.of("mediaImage", "mediaVideo", "document"))
            r.add(k, o("normal", item(t, k + "normal"), "deleted", item(t, "-"), "normalHistory", item(t, "-"), "deletedHistory", item(t, "-"), "chunks", item(t, k + "chunks")));
        return r;
    }

    private static void add(Map<String, long[]> t, String kind, String section, long bytes) {
        for (String k : List.of(section, kind + section)) {
            long[] a = t.computeIfAbsent(k, x -> new long[2]);
            a[0] += bytes;
            a[1]++;
        }
    }

    private static JsonObject item(Map<String, long[]> t, String key) {
        long[] a = t.getOrDefault(key, new long[2]);
        return o("bytes", a[0], "count", a[1]);
    }

    long used(User u) {
        JsonObject total = volume(u).getAsJsonObject("total");
        return total.get("bytes").getAsLong();
    }

    /** Own files by the device's luid; files of other groups of the same user as g<group>-<luid>. */
    Media resolve(Device d, String id) {
        Matcher m = Pattern.compile("g(\\d+)-(.+)").matcher(id);
        if (m.matches()) {
            int g = Integer.parseInt(m.group(1));
            boolean mine = devicesOf(user(d)).stream().anyMatch(x -> x.group == g);
            return mine ? groups.get(g).get(m.group(2)) : null;
        }
        return groups.get(d.group).get(id);
    }

    static JsonObject mediaJson(Media m, String id) {
        return o("id", id, "groupId", String.valueOf(m.group()), "displayName", m.name(), "mimeType", m.mime(), "etag", m.md5(), "byteSize", m.size(), "created", m.created());
    }

    JsonArray list(Device d) {
        JsonArray r = new JsonArray();
        groups.get(d.group).values().forEach(m -> r.add(mediaJson(m, m.id())));
        for (int g : d.subscriptions)
            if (g != d.group && groups.containsKey(g)) groups.get(g).values().forEach(m -> r.add(mediaJson(m, "g" + g + "-" + m.id())));
        return r;
    }

    JsonArray groupList(Device d) {
        JsonArray r = new JsonArray();
        for (Device x : devicesOf(user(d)))
            r.add(o("id", String.valueOf(x.group), "name", x.groupName, "count", groups.get(x.group).size(), "active_device", x == d, "default", false));
        return r;
    }

    void subscribe(Device d, JsonElement ids) {
        d.subscriptions.clear();
        if (ids.isJsonArray())
            for (JsonElement e : ids.getAsJsonArray())
                for (Device x : devicesOf(user(d))) if (x.group == e.getAsInt() && x != d) d.subscriptions.add(x.group);
    }

    Upload upload(Device d, String luid, Headers h, byte[] data) {
        long offset = Long.parseLong(Objects.requireNonNullElse(h.getFirst("PC-Chunk-Offset"), "0"));
        Partial p;
        if (offset == 0) {
            long size = Long.parseLong(Objects.requireNonNullElse(h.getFirst("PC-Byte-Size"), String.valueOf(data.length)));
            d.partials.remove(luid);
            if (used(user(d)) + size > quota(user(d))) return new Upload(507, null);
            if (d.partials.size() >= 20) return new Upload(429, null);
            p = new Partial();
            p.size = size;
            p.mime = Objects.requireNonNullElse(h.getFirst("PC-Content-Type"), "application/octet-stream");
            p.name = Objects.requireNonNullElse(decode(h.getFirst("PC-Display-Name")), luid);
            String created = h.getFirst("PC-Created");
            p.created = created == null || created.length() < 19 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()) : created.substring(0, 19).replace(' ', 'T');
            p.metadata = Objects.requireNonNullElse(decode(h.getFirst("PC-Metadata")), "{}");
            d.partials.put(luid, p);
        } else {
            p = d.partials.get(luid);
            if (p == null || p.data.size() != offset || !Objects.equals(p.etag, h.getFirst("If-Match"))) return new Upload(412, null);
        }
        p.data.writeBytes(data);
        d.chunks++;
        byte[] all = p.data.toByteArray();
        p.etag = md5(all);
        if (!"1".equals(h.getFirst("PC-Final-Chunk"))) return new Upload(204, p.etag);
        d.partials.remove(luid);
        if (all.length != p.size) throw new Fail(400, "InconsistentChunksError: received " + all.length + " of " + p.size + " bytes", null);
        blobs.put(p.etag, all);
        groups.get(d.group).put(luid, new Media(luid, d.group, p.mime, p.name, p.created, p.metadata, all.length, p.etag));
        return new Upload(201, p.etag);
    }

    Chunk download(Device d, String id, long offset, long length) {
        Media m = resolve(d, id);
        if (m == null) throw new Fail(404, "No such file", null);
        byte[] blob = blobs.get(m.md5());
        int from = (int) Math.min(Math.max(offset, 0), blob.length), to = (int) Math.min(from + Math.max(length, 0), blob.length);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Pc-Byte-Size", String.valueOf(blob.length));
        h.put("Pc-Content-Type", m.mime());
        h.put("Pc-Display-Name", URLEncoder.encode(m.name(), StandardCharsets.UTF_8));
        h.put("Pc-Created", m.created());
        h.put("Pc-Metadata", URLEncoder.encode(m.metadata(), StandardCharsets.UTF_8));
        h.put("Pc-Group-Id", String.valueOf(m.group()));
        h.put("Etag", m.md5());
        if (to >= blob.length) h.put("Pc-Final-Chunk", "1");
        return new Chunk(Arrays.copyOfRange(blob, from, to), h);
    }

    void remap(Device d, JsonElement pairs) {
        if (!pairs.isJsonArray()) return;
        for (JsonElement e : pairs.getAsJsonArray()) {
            String old = str(e.getAsJsonObject(), "old"), now = str(e.getAsJsonObject(), "new");
            Media m = old == null || now == null ? null : resolve(d, old);
            if (m == null) continue;
            // an own file renamed, or another group's file restored here and now also this device's
            if (m.group() == d.group) groups.get(d.group).remove(old);
            groups.get(d.group).put(now, new Media(now, d.group, m.mime(), m.name(), m.created(), m.metadata(), m.size(), m.md5()));
        }
    }

    JsonArray chunkList(Device d) {
        JsonArray r = new JsonArray();
        d.partials.keySet().forEach(luid -> r.add(o("id", luid)));
        return r;
    }

    /** Wake-up timers (name -> minutes) as the real service would keep them to push the device. */
    void timer(Device d, Map<String, String> q, boolean set) {
        String name = q.get("name");
        if (name == null) throw new Fail(400, "Timer name is missing", null);
        if (set) d.timers.put(name, Integer.parseInt(Objects.requireNonNullElse(q.get("minutes"), "0")));
        else d.timers.remove(name);
    }
}
