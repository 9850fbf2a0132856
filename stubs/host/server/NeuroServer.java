/*
 * Stand-in for the app's API server (the endpoints of client.NeuroAPI), for runs and tests on this
 * machine: a JDK HTTP server keeping its users, docs and files in memory. The style transfer is not
 * rebuilt: a doc's result and collage are copies of its photo.
 */
package host.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class NeuroServer {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    static final int PAGE_SIZE = 10;
    static final long FREE_WAIT_MILLIS = 24 * 3600 * 1000L;
    static final int CREDITS_PER_PACK = 10;

    /** How long a new doc stays pending. */
    public long readyDelayMillis = 5 * 60 * 1000L;

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(DATE_FORMAT)
            .create();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<Long, Doc> docs = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> orders = new HashSet<>();
    private final List<String[]> styles = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;
    private int nextUser = 1;
    private long nextDoc = 1;
    private int nextFile = 1;

    public NeuroServer() {
        int[] colours = {0xC03030, 0x3060C0, 0x30A050};
        for (int c : colours) {
            styles.add(new String[]{store(png(120, 90, c)), store(png(90, 120, c))});
        }
    }

    public static void main(String[] args) throws IOException {
        NeuroServer s = new NeuroServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("API server stand-in at " + s.baseUrl());
    }

    public void start(int port) throws IOException {
        InetAddress host = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://" + host.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public synchronized int addUser(String name) {
        User u = new User();
        u.id = nextUser++;
        u.name = name != null ? name : "User " + u.id;
        u.token = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return u.id;
    }

    public synchronized long addDoc(int userId, byte[] photo, byte[] style, boolean isPublic, boolean ready) {
        Doc d = newDoc(users.get(userId), store(photo), store(style), isPublic, true);
        if (ready) d.readyAt = d.createdAt.getTime();
        return d.id;
    }

    private static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class User {
        int id;
        String name, provider, providerToken, providerClientId, token, pushToken;
        int proCredits;
        long freeAt;
        final Set<Long> hiddenDocs = new HashSet<>();
        final Set<Integer> hiddenUsers = new HashSet<>();
    }

    private static class Doc {
        long id, readyAt;
        User owner;
        Date createdAt;
        String photo, style, collage, result;
        boolean isPublic, pro;
        final Set<Integer> likedBy = new HashSet<>();

        boolean ok() {
            return System.currentTimeMillis() >= readyAt;
        }
    }

    // Answer shapes, as NeuroAPI reads them.
    static class Media {
        String url;
        int w, h;
        float r;
    }

    static class Me {
        boolean liked, isOwner;
    }

    static class UserOut {
        int id;
        String name;
        Me me;
    }

    static class DocOut {
        long id;
        Date createdAt;
        String url, status, creditType;
        Media style, photo, collage, result;
        Date estimatedReadyAt;
        int isPublic, likes;
        UserOut user;
        Me me;
    }

    static class SelfUser {
        List<Long> liked;
        String provider, providerClientId, name, referralLink;
        int uid, proCredits, ttFreeCredit;
    }

    static class AuthResult {
        String token;
        SelfUser me;
    }

    static class Style {
        Media collage, style;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            byte[] in = ex.getRequestBody().readAllBytes();
            if (p[0].equals("files") && p.length == 2) {
                body = files.get(p[1]);
                if (body == null) throw new HttpError(404, "not found");
                type = p[1].endsWith(".jpg") ? "image/jpeg" : "image/png";
            } else {
                Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                    form.putAll(parseForm(new String(in, StandardCharsets.UTF_8)));
                }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                User me = null;
                if (auth != null && auth.startsWith("Token ")) {
                    for (User u : users.values()) {
                        if (auth.substring(6).equals(u.token)) me = u;
                    }
                }
                Object answer = route(ex.getRequestMethod() + " " + String.join("/", p), p, form, me, ct, in);
                body = gson.toJson(answer != null ? answer : new JsonObject()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = e instanceof HttpError ? ((HttpError) e).code : 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            body = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String call, String[] p, Map<String, String> f, User me, String ct, byte[] in) {
        long now = System.currentTimeMillis();
        switch (call) {
            case "POST auth": {
                String provider = f.get("provider"), providerToken = f.get("provider_token");
                User u = users.values().stream().filter(x -> provider != null && provider.equals(x.provider)
                        && x.providerToken.equals(providerToken)).findFirst().orElse(null);
                if (u == null) {
                    u = users.get(addUser(null));
                    u.provider = provider;
                    u.providerToken = providerToken;
                }
                u.providerClientId = f.get("client_id");
                u.pushToken = f.getOrDefault("push_token", u.pushToken);
                return auth(u);
            }
            case "GET me":
                return auth(need(me));
            case "POST me/push_token":
                need(me).pushToken = f.get("push_token");
                return null;
            case "POST me/purchase": {
                need(me);
                JsonObject data = gson.fromJson(f.get("data"), JsonObject.class);
                String orderId = data.get("orderId").getAsString();
                if (!orders.add(orderId)) throw new HttpError(400, orderId + " already created");
                String digits = data.get("productId").getAsString().replaceAll("\\D", "");
                me.proCredits += digits.isEmpty() ? CREDITS_PER_PACK : Integer.parseInt(digits);
                return auth(me);
            }
            case "GET styles": {
                Map<String, List<Style>> out = new HashMap<>();
                out.put("styles", styles.stream().map(s -> {
                    Style st = new Style();
                    st.collage = media(s[0]);
                    st.style = media(s[1]);
                    return st;
                }).collect(Collectors.toList()));
                return out;
            }
            case "POST doc": {
                need(me);
                boolean pro = me.proCredits > 0;
                if (pro) {
                    me.proCredits--;
                } else if (now >= me.freeAt) {
                    me.freeAt = now + FREE_WAIT_MILLIS;
                } else {
                    throw new HttpError(400, "no credits");
                }
                return out(newDoc(me, local(f.get("photo_url")), local(f.get("style_url")),
                        "1".equals(f.get("is_public")), pro), me);
            }
            case "POST upload": {
                byte[] file = filePart(ct, in);
                if (file == null) throw new HttpError(400, "no file");
                return media(store(file));
            }
            case "GET me/feed":
                return feed(need(me), d -> d.owner == me, Comparator.comparingLong((Doc d) -> -d.id), f);
            case "GET feed/best":
                return feed(me, d -> d.isPublic && d.ok(), Comparator.comparingInt((Doc d) -> -d.likedBy.size())
                        .thenComparingLong(d -> -d.id), f);
            case "GET feed/recent":
                return feed(me, d -> d.isPublic && d.ok(), Comparator.comparingLong((Doc d) -> -d.createdAt.getTime())
                        .thenComparingLong(d -> -d.id), f);
        }
        if (p.length >= 2 && p[0].equals("doc")) {
            Doc d = docs.get(Long.parseLong(p[1]));
            if (d == null || !d.isPublic && d.owner != me) throw new HttpError(404, "not found");
            String action = p.length > 2 ? p[2] : "";
            if (call.startsWith("GET") && action.isEmpty()) return out(d, me);
            if (!call.startsWith("POST")) throw new HttpError(404, "not found");
            need(me);
            switch (action) {
                case "make_private":
                case "make_public":
                    if (d.owner != me) throw new HttpError(403, "not the owner");
                    d.isPublic = action.equals("make_public");
                    return null;
                case "like":
                    d.likedBy.add(me.id);
                    return null;
                case "unlike":
                    d.likedBy.remove(me.id);
                    return null;
                case "abuse":
                    me.hiddenDocs.add(d.id);
                    return null;
            }
        } else if (p.length >= 2 && p[0].equals("user")) {
            User u = users.get(Integer.parseInt(p[1]));
            if (u == null) throw new HttpError(404, "not found");
            String action = p.length > 2 ? p[2] : "";
            switch (action) {
                case "":
                    return userOut(u, me);
                case "feed":
                    return feed(me, d -> d.owner == u && d.isPublic && d.ok(), Comparator.comparingLong((Doc d) -> -d.id), f);
                case "abuse":
                    if (!call.startsWith("POST")) break;
                    need(me).hiddenUsers.add(u.id);
                    return null;
            }
        }
        throw new HttpError(404, "not found");
    }

    private static User need(User me) {
        if (me == null) throw new HttpError(401, "not authorized");
        return me;
    }

    private Doc newDoc(User owner, String photo, String style, boolean isPublic, boolean pro) {
        Doc d = new Doc();
        d.id = nextDoc++;
        d.owner = owner;
        d.createdAt = new Date();
        // A doc turns "ok" only because readyDelayMillis has passed since it was made, not because
        // any style transfer has finished. With the default of five minutes, a doc created at
        // 12:00:00 reads "pending" until 12:05:00. addDoc with ready set moves readyAt back to
        // createdAt, so such a doc is "ok" at once.
        d.readyAt = d.createdAt.getTime() + readyDelayMillis;
        d.photo = photo;
        d.style = style;
        // No style transfer runs here. The photo's bytes are stored twice more under new file
        // names, once as the collage and once as the result, so both show the photo unchanged. A
        // photo URL that names no stored file is kept as is for both.
        byte[] bytes = files.get(photo);
        d.collage = bytes != null ? store(bytes) : photo;
        d.result = bytes != null ? store(bytes) : photo;
        d.isPublic = isPublic;
        d.pro = pro;
        docs.put(d.id, d);
        return d;
    }

    private List<DocOut> feed(User me, java.util.function.Predicate<Doc> filter, Comparator<Doc> order, Map<String, String> f) {
        Doc offset = f.containsKey("offset_id") ? docs.get(Long.parseLong(f.get("offset_id"))) : null;
        if (f.containsKey("offset_id") && offset == null) return new ArrayList<>();
        return docs.values().stream()
                .filter(filter)
                .filter(d -> me == null || d.owner == me || !me.hiddenDocs.contains(d.id) && !me.hiddenUsers.contains(d.owner.id))
                .filter(d -> offset == null || order.compare(d, offset) > 0)
                .sorted(order)
                .limit(PAGE_SIZE)
                .map(d -> out(d, me))
                .collect(Collectors.toList());
    }

    private AuthResult auth(User u) {
        SelfUser s = new SelfUser();
        s.liked = docs.values().stream().filter(d -> d.likedBy.contains(u.id)).map(d -> d.id).collect(Collectors.toList());
        s.provider = u.provider;
        s.providerClientId = u.providerClientId;
        s.name = u.name;
        s.uid = u.id;
        s.proCredits = u.proCredits;
        s.ttFreeCredit = (int) Math.max(0, (u.freeAt - System.currentTimeMillis() + 999) / 1000);
        s.referralLink = baseUrl + "r/" + u.id;
        AuthResult a = new AuthResult();
        a.token = u.token;
        a.me = s;
        return a;
    }

    private UserOut userOut(User u, User viewer) {
        UserOut o = new UserOut();
        o.id = u.id;
        o.name = u.name;
        o.me = new Me();
        o.me.isOwner = u == viewer;
        return o;
    }

    private DocOut out(Doc d, User viewer) {
        DocOut o = new DocOut();
        o.id = d.id;
        o.createdAt = d.createdAt;
        o.url = baseUrl + "d/" + d.id;
        o.style = media(d.style);
        o.photo = media(d.photo);
        o.collage = media(d.collage);
        o.result = media(d.result);
        o.status = d.ok() ? "ok" : "pending";
        o.estimatedReadyAt = new Date(d.readyAt);
        o.isPublic = d.isPublic ? 1 : 0;
        o.user = userOut(d.owner, viewer);
        o.creditType = d.pro ? "pro" : "free";
        o.likes = d.likedBy.size();
        o.me = new Me();
        o.me.liked = viewer != null && d.likedBy.contains(viewer.id);
        o.me.isOwner = d.owner == viewer;
        return o;
    }

    /** A stored file's name, or else the URL as given. */
    private String local(String url) {
        String prefix = baseUrl + "files/";
        return url != null && url.startsWith(prefix) && files.containsKey(url.substring(prefix.length()))
                ? url.substring(prefix.length()) : url;
    }

    private Media media(String ref) {
        Media m = new Media();
        byte[] bytes = files.get(ref);
        m.url = bytes != null ? baseUrl + "files/" + ref : ref;
        if (bytes != null) {
            int[] size = imageSize(bytes);
            m.w = size[0];
            m.h = size[1];
            m.r = m.h > 0 ? (float) m.w / m.h : 0;
        }
        return m;
    }

    private String store(byte[] bytes) {
        String name = "f" + (nextFile++) + (imageSize(bytes)[2] == 1 ? ".jpg" : ".png");
        files.put(name, bytes);
        return name;
    }

    /** Width, height and 1 for a JPEG (0 otherwise), read from the image header. */
    static int[] imageSize(byte[] b) {
        if (b.length > 24 && b[0] == (byte) 0x89 && b[1] == 'P') {
            return new int[]{int32(b, 16), int32(b, 20), 0};
        }
        if (b.length > 4 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) {
            int i = 2;
            while (i + 9 < b.length && b[i] == (byte) 0xFF) {
                int marker = b[i + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    return new int[]{int16(b, i + 7), int16(b, i + 5), 1};
                }
                i += 2 + int16(b, i + 2);
            }
            return new int[]{0, 0, 1};
        }
        return new int[]{0, 0, 0};
    }

    private static int int16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    private static int int32(byte[] b, int i) {
        return int16(b, i) << 16 | int16(b, i + 2);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(String ct, byte[] in) {
        if (ct == null || !ct.contains("boundary=")) return null;
        byte[] delimiter = ("\r\n--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[in.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(in, 0, body, 2, in.length);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headEnd < 0 || next < 0) return null;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"file\"")) {
                byte[] out = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, out, 0, out.length);
                return out;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A PNG of one colour (0xRRGGBB). */
    public static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * (1 + 3 * w) + 1 + 3 * x;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        int n = data.length;
        head[0] = (byte) (n >> 24);
        head[1] = (byte) (n >> 16);
        head[2] = (byte) (n >> 8);
        head[3] = (byte) n;
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(head);
        out.writeBytes(data);
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
