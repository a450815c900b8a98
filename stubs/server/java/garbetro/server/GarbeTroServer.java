// Stands in for GarbeTro's backend: a small in-memory server on the JDK's HttpServer that answers the
// AccountService calls (POST <base>/<call>/ with a JSON body), the photo upload and the long poll with the
// envelope util/HttpUtil parses. Fixed data (dictionaries, cities, seed people) is read from the JSON files
// beside this class (stubs/server/data/garbetro/server/).
// It cannot ask Google Play about a purchase token, so makePaymentConfirmation refuses every confirmation (err 24)
// and grants no VIP; a test that needs a VIP user makes one with its own call, makeVipForTest.
package garbetro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GarbeTroServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final long DAY = 24L * 3600 * 1000;
    private static final String[] ABOUT_TEXTS = {"party_about", "lookfor"};
    private static final String[] ABOUT_LISTS = {"new_interests", "spoken_language"};
    private static final String[] SEARCH_KEYS = {"look_for", "age_from", "age_to", "max_distance", "party_about_list",
            "hheight_from", "hheight_to", "place_for_meet", "car"};

    /** A call answered with err_code != 0. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Person {
        long id;
        String login = "", password = "", secret = "";
        String name = "", gender = "", birth = "";
        long cityId, countryId;
        String cityName = "", countryName = "";
        double lat, lng, spotLat, spotLng;
        Map<String, Object> about = new LinkedHashMap<String, Object>();
        Map<String, Object> search = new LinkedHashMap<String, Object>();
        List<Long> photos = new ArrayList<Long>();
        long mainPhoto, paidTill, lastSeen;
        boolean deleted;
        Set<Long> blocked = new HashSet<Long>(), favorites = new HashSet<Long>();
        Map<Long, Long> contacts = new HashMap<Long, Long>(); // contact → time it was opened

        boolean hasProfile() {
            return !name.isEmpty() && !gender.isEmpty();
        }

        boolean isVip() {
            return paidTill > System.currentTimeMillis();
        }

        int age() {
            String[] p = birth.split("-");
            if (p.length != 3) return 0;
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            int age = now.get(Calendar.YEAR) - y;
            int nm = now.get(Calendar.MONTH) + 1;
            if (nm < m || (nm == m && now.get(Calendar.DAY_OF_MONTH) < d)) age--;
            return age;
        }

        String lookFor() {
            String s = str(search.get("look_for"));
            if (!s.isEmpty()) return s;
            return "M".equals(gender) ? "F" : "F".equals(gender) ? "M" : "";
        }

        int searchInt(String key, int def) {
            Object v = search.get(key);
            return v == null ? def : (int) num(v);
        }
    }

    static class Msg {
        long id, from, to, created;
        String text;
        boolean read;
    }

    static class Events {
        List<Object> newmess = new ArrayList<Object>();
        int likeNew, lookNew;
    }

    private HttpServer http;
    private ExecutorService pool;
    private final Map<String, Object> dict;
    private final List<Object> cities;
    private final Map<Long, Person> users = new LinkedHashMap<Long, Person>();
    private final Map<String, Long> devices = new HashMap<String, Long>();
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final Map<Long, byte[]> photoData = new HashMap<Long, byte[]>();
    private final Map<Long, Map<Long, long[]>> votes = new HashMap<Long, Map<Long, long[]>>(); // voter → target → {vote, time}
    private final List<Msg> messages = new ArrayList<Msg>();
    private final Map<Long, Events> events = new HashMap<Long, Events>();
    /** Recorded requests nothing answers: abuse reports, phone payment requests, account deletions. */
    public final List<Map<String, Object>> abuseReports = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> phonePaymentRequests = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> deletions = new ArrayList<Map<String, Object>>();
    /** Test switch: the err_code a call answers after doing its work, by call name ("*": every call), e.g. 1000. */
    public final Map<String, Integer> answers = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
    private long nextUserId = 5001, nextPhotoId = 1, nextMsgId = 1;
    private final ThreadLocal<String> base = new ThreadLocal<String>();

    @SuppressWarnings("unchecked")
    public GarbeTroServer() {
        dict = (Map<String, Object>) Json.parse(readData("dictionaries.json"));
        cities = (List<Object>) Json.parse(readData("cities.json"));
        for (Object o : (List<Object>) Json.parse(readData("people.json"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Person p = new Person();
            p.id = (long) num(m.get("id"));
            p.login = str(m.get("login"));
            p.password = str(m.get("password"));
            p.secret = str(m.get("secret"));
            users.put(p.id, p);
            applyProfile(p, m);
            Color color = new Color(Integer.parseInt(str(m.get("color")), 16));
            for (int i = 0; i < num(m.get("photos")); i++, color = color.darker()) addPhoto(p, image(color.getRGB()));
        }
    }

    /** Starts listening on the port (0 = a free one) and answers the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "garbetro-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                GarbeTroServer.this.handle(ex);
            }
        });
        http.start();
        return getPort();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's BASE_SERVER_API_URL should hold. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** Forgets every session, as a server does when they expire: the next call answers 7. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws IOException {
        GarbeTroServer server = new GarbeTroServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("GarbeTro stand-in server on " + server.baseUrl() + " (port " + port + ")");
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            List<String> seg = new ArrayList<String>();
            for (String s : path.split("/")) if (!s.isEmpty()) seg.add(s);
            int ph = seg.lastIndexOf("photo");
            if ("GET".equals(ex.getRequestMethod()) && ph >= 0 && ph + 1 < seg.size()) {
                byte[] img;
                synchronized (this) {
                    img = photoData.get(Long.parseLong(seg.get(ph + 1)));
                }
                if (img == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
                }
                return;
            }
            String name = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            base.set("http://" + (host != null ? host : "127.0.0.1:" + getPort())
                    + path.substring(0, path.lastIndexOf(name)));
            byte[] body = readAll(ex.getRequestBody());
            String out;
            synchronized (this) {
                if ("get".equals(name)) {
                    out = Json.write(poll(queryKey(ex.getRequestURI().getRawQuery())));
                } else {
                    Map<String, Object> env = new LinkedHashMap<String, Object>();
                    try {
                        Object data = "addPhoto".equals(name) ? upload(ex, body) : call(name, ex, bodyMap(body));
                        env.put("err_code", 0);
                        env.put("msg", "");
                        env.put("data", data);
                        env.put("actions", new LinkedHashMap<String, Object>());
                    } catch (ApiError e) {
                        env.put("err_code", e.code);
                        env.put("msg", e.getMessage());
                    }
                    Integer code = answers.containsKey(name) ? answers.get(name) : answers.get("*");
                    if (code != null) env.put("err_code", code);
                    out = Json.write(env);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", out.getBytes(UTF8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bodyMap(byte[] body) {
        try {
            Object o = Json.parse(new String(body, UTF8));
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (RuntimeException e) {
            // not JSON: no parameters
        }
        return new LinkedHashMap<String, Object>();
    }

    /** The long-poll key. */
    private static String queryKey(String query) throws IOException {
        if (query != null) for (String pair : query.split("&")) {
            if (pair.startsWith("key=")) return URLDecoder.decode(pair.substring(4), "UTF-8");
        }
        return "";
    }

    private String readData(String file) {
        try {
            InputStream in = GarbeTroServer.class.getResourceAsStream(file);
            if (in == null) {
                in = new FileInputStream(new File(System.getProperty("garbetro.server.data", "stubs/server/data"),
                        "garbetro/server/" + file));
            }
            return new String(readAll(in), UTF8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server data file missing: " + file, e);
        }
    }

    // ---- calls ----

    private Object call(String name, HttpExchange ex, Map<String, Object> b) {
        if ("authUser".equals(name)) return authUser(ex, b);
        if ("getConstantDictionary".equals(name)) return dict.get("constant");
        if ("getProfileDictionary".equals(name)) return dict.get("profile");
        if ("getSettings".equals(name)) return dict.get("settings");
        if ("getGreetingTextDictionary".equals(name)) return dict.get("greeting_texts");
        if ("loadLocation".equals(name)) return loadLocation(str(b.get("type")), str(b.get("name")));
        if ("logoutUser".equals(name)) {
            devices.values().remove(sessions.remove(cookie(ex))); // the device signs in anew
            return obj();
        }
        Person me = me(ex);
        int offset = (int) num(b.get("offset")), limit = b.containsKey("limit") ? (int) num(b.get("limit")) : 20;
        if ("initUser".equals(name)) return userJson(me, me);
        if ("loadDatingPeople".equals(name)) return datingPeople(me);
        if ("loadSympathy".equals(name)) return sympathy(me, (int) num(b.get("type")), offset, limit);
        if ("loadMeetings".equals(name)) return meetings(me, offset, limit);
        if ("loadGreetings".equals(name)) return page(contactList(me, greeters(me)), offset, limit);
        if ("loadContacts".equals(name)) return page(contactList(me, contacts(me, str(b.get("type")))), offset, limit);
        if ("loadMessages".equals(name)) return messagesOf(me, (long) num(b.get("uid")), offset, limit);
        if ("markAllMessagesAsReaded".equals(name)) {
            long uid = (long) num(b.get("uid"));
            for (Msg m : messages) if (m.to == me.id && (uid == 0 || m.from == uid)) m.read = true;
            return obj();
        }
        if ("updateUserProfile".equals(name)) {
            applyProfile(me, b);
            return userJson(me, me);
        }
        if ("updateSearchSettings".equals(name)) {
            applySearch(me, b);
            return userJson(me, me);
        }
        if ("deleteAccount".equals(name)) {
            me.deleted = true;
            deletions.add(obj("uid", me.id, "reason", str(b.get("reason")), "text", str(b.get("text"))));
            return obj();
        }
        if ("requestBuyVipWithPhoneNumber".equals(name)) {
            String phone = str(b.get("phone"));
            if (!phone.matches("\\d{10}")) throw new ApiError(8, "The phone number must have 10 digits");
            phonePaymentRequests.add(obj("uid", me.id, "phone", phone, "item_id", str(b.get("item_id"))));
            return obj();
        }
        // Google Play cannot be asked whether the token was paid: no confirmation is accepted
        if ("makePaymentConfirmation".equals(name)) throw new ApiError(24, "The payment could not be confirmed");
        if ("deletePhoto".equals(name) || "setProfilePhoto".equals(name)) {
            long pid = (long) num(b.get("photo_id"));
            if (!me.photos.contains(pid)) throw new ApiError(9, "No such photo");
            if ("setProfilePhoto".equals(name)) {
                me.mainPhoto = pid;
            } else {
                me.photos.remove(pid);
                photoData.remove(pid);
                if (me.mainPhoto == pid) me.mainPhoto = me.photos.isEmpty() ? 0 : me.photos.get(0);
            }
            return userJson(me, me);
        }
        // calls about another user
        Person other = users.get((long) num(b.get("uid")));
        if (other == null || other == me) throw new ApiError(9, "No such user");
        if ("initOtherUser".equals(name)) {
            events(other.id).lookNew++;
            Map<String, Object> u = userJson(other, me);
            u.put("is_favorite", me.favorites.contains(other.id));
            return u;
        }
        if ("abuseUser".equals(name)) {
            abuseReports.add(obj("from", me.id, "uid", other.id));
            return obj();
        }
        if ("manageFavoriteContact".equals(name) || "manageBlockContact".equals(name)) {
            Set<Long> set = "manageFavoriteContact".equals(name) ? me.favorites : me.blocked;
            if (num(b.get("on")) == 1) set.add(other.id); else set.remove(other.id);
            return obj();
        }
        if ("setLike".equals(name)) {
            if (me.photos.isEmpty()) throw new ApiError(26, "Add a profile photo to vote");
            int vote = (int) num(b.get("vote"));
            Map<Long, long[]> mine = votes.get(me.id);
            if (mine == null) votes.put(me.id, mine = new HashMap<Long, long[]>());
            long[] prev = mine.put(other.id, new long[]{vote, System.currentTimeMillis()});
            if (vote == 1 && (prev == null || prev[0] != 1)) events(other.id).likeNew++;
            return obj();
        }
        if (other.deleted) throw new ApiError(9, "The user has deleted the profile");
        if (me.blocked.contains(other.id) || other.blocked.contains(me.id)) throw new ApiError(16, "The user is blocked");
        if ("sendWink".equals(name)) {
            store(me, other, "__object:" + Json.write(obj("obj_type", "wink")));
            return obj();
        }
        if (!me.isVip() && vote(other, me) != 1 && !wrote(other, me)) {
            throw new ApiError(12, "VIP status is required to write first");
        }
        if ("createContact".equals(name)) {
            if (!me.contacts.containsKey(other.id)) me.contacts.put(other.id, System.currentTimeMillis());
            return obj();
        }
        if ("sendMessage".equals(name)) {
            String text = str(b.get("message"));
            Object attach = b.get("attach");
            if (attach instanceof String && !((String) attach).isEmpty()) attach = Json.parse((String) attach);
            if (attach instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> a = new LinkedHashMap<String, Object>((Map<String, Object>) attach);
                if (!text.isEmpty()) a.put("message", text);
                text = "__object:" + Json.write(a);
            }
            if (text.isEmpty()) throw new ApiError(8, "Empty message");
            Msg m = store(me, other, text);
            return obj("id", m.id, "created", iso(m.created));
        }
        throw new ApiError(500, "Unknown call " + name);
    }

    private Map<String, Object> authUser(HttpExchange ex, Map<String, Object> b) {
        String device = str(b.get("device_id")), login = str(b.get("login")), secret = str(b.get("secret"));
        Person u = null;
        if (!login.isEmpty()) {
            for (Person p : users.values()) if (login.equalsIgnoreCase(p.login)) u = p;
            if (u == null || !u.password.equals(str(b.get("password")))) throw new ApiError(3, "Wrong login or password");
        } else if (!secret.isEmpty()) {
            u = users.get((long) num(b.get("user_id")));
            if (u == null || !secret.equals(u.secret)) throw new ApiError(3, "The link is not valid");
        } else {
            Long id = devices.get(device);
            u = id == null ? null : users.get(id);
            if (u == null || u.deleted) {
                u = new Person();
                u.id = nextUserId++;
                users.put(u.id, u);
            }
        }
        if (u.deleted) throw new ApiError(15, "The profile has been deleted");
        if (!device.isEmpty()) devices.put(device, u.id);
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        u.lastSeen = System.currentTimeMillis();
        return userJson(u, u);
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String h : headers) for (String c : h.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && "session".equals(kv[0])) return kv[1];
        }
        return "";
    }

    /** The session user: 7 without a valid session, 15 once deleted. */
    private Person me(HttpExchange ex) {
        Long id = sessions.get(cookie(ex));
        if (id == null) throw new ApiError(7, "Authorization required");
        Person p = users.get(id);
        if (p.deleted) throw new ApiError(15, "The profile has been deleted");
        p.lastSeen = System.currentTimeMillis();
        return p;
    }

    private Map<String, Object> poll(String key) {
        Map<String, Object> out = obj();
        Long uid = devices.get(key);
        Events e = uid == null ? null : events.remove(uid);
        if (e == null) e = new Events();
        if (uid != null) users.get(uid).lastSeen = System.currentTimeMillis();
        out.put("newmess", e.newmess);
        out.put("like_new", e.likeNew);
        out.put("look_new", e.lookNew);
        return out;
    }

    private Events events(long uid) {
        Events e = events.get(uid);
        if (e == null) events.put(uid, e = new Events());
        return e;
    }

    // ---- people ----

    private boolean hidden(Person me, Person p) {
        return p == me || p.deleted || !p.hasProfile() || me.blocked.contains(p.id) || p.blocked.contains(me.id);
    }

    private int vote(Person voter, Person target) {
        Map<Long, long[]> m = votes.get(voter.id);
        long[] v = m == null ? null : m.get(target.id);
        return v == null ? -1 : (int) v[0];
    }

    private List<Object> datingPeople(Person me) {
        List<Object> out = new ArrayList<Object>();
        String lookFor = me.lookFor();
        for (Person p : users.values()) {
            if (hidden(me, p) || vote(me, p) >= 0 || (!lookFor.isEmpty() && !lookFor.equals(p.gender))) continue;
            int age = p.age();
            if (age > 0 && (age < me.searchInt("age_from", 18) || age > me.searchInt("age_to", 80))) continue;
            double d = distance(me.lat, me.lng, p.lat, p.lng);
            if (d >= 0 && d > me.searchInt("max_distance", 70) * 1000.0) continue;
            out.add(userJson(p, me));
            if (out.size() == 20) break;
        }
        return out;
    }

    private Map<String, Object> sympathy(Person me, int type, int offset, int limit) {
        final Map<Person, Long> found = new HashMap<Person, Long>();
        for (Person p : users.values()) {
            if (hidden(me, p)) continue;
            Map<Long, long[]> theirs = votes.get(p.id), mine = votes.get(me.id);
            long[] in = theirs == null ? null : theirs.get(me.id), out = mine == null ? null : mine.get(p.id);
            boolean likesMe = in != null && in[0] == 1, iLike = out != null && out[0] == 1;
            if (type == 0 && likesMe) found.put(p, in[1]);
            if (type == 1 && iLike) found.put(p, out[1]);
            if (type == 2 && likesMe && iLike) found.put(p, Math.max(in[1], out[1]));
        }
        List<Person> list = new ArrayList<Person>(found.keySet());
        Collections.sort(list, new Comparator<Person>() {
            @Override
            public int compare(Person a, Person b) {
                return found.get(b).compareTo(found.get(a));
            }
        });
        List<Object> rows = new ArrayList<Object>();
        for (Person p : list) rows.add(userJson(p, me));
        return obj("users", page(rows, offset, limit), "has_more", offset + limit < rows.size());
    }

    private Map<String, Object> meetings(Person me, int offset, int limit) {
        final Map<Person, Double> found = new HashMap<Person, Double>();
        String lookFor = me.lookFor();
        double myLat = me.spotLat != 0 ? me.spotLat : me.lat, myLng = me.spotLat != 0 ? me.spotLng : me.lng;
        for (Person p : users.values()) {
            if (hidden(me, p) || p.spotLat == 0 || (!lookFor.isEmpty() && !lookFor.equals(p.gender))) continue;
            double d = distance(myLat, myLng, p.spotLat, p.spotLng);
            if (d > me.searchInt("max_distance", 70) * 1000.0) continue;
            found.put(p, d < 0 ? Double.MAX_VALUE : d);
        }
        List<Person> list = new ArrayList<Person>(found.keySet());
        Collections.sort(list, new Comparator<Person>() {
            @Override
            public int compare(Person a, Person b) {
                int c = found.get(a).compareTo(found.get(b));
                return c != 0 ? c : Long.valueOf(a.id).compareTo(b.id);
            }
        });
        List<Object> items = new ArrayList<Object>();
        for (Person p : list) {
            double d = found.get(p);
            items.add(obj("id", String.valueOf(p.id), "name", p.name, "age", p.age(), "birth", p.birth,
                    "lat", p.spotLat, "lng", p.spotLng, "look_for", p.lookFor(),
                    "age_from", p.searchInt("age_from", 18), "age_to", p.searchInt("age_to", 80),
                    "party_about_list", p.searchInt("party_about_list", 0), "party_about", str(p.about.get("party_about")),
                    "distance", d == Double.MAX_VALUE ? 0 : Math.round(d), "info", userJson(p, me)));
        }
        return obj("spotlight", page(items, offset, limit), "has_more", offset + limit < items.size());
    }

    /** Metres between two points, -1 when either is unknown. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        if ((lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)) return -1;
        double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((r2 - r1) / 2), 2)
                + Math.cos(r1) * Math.cos(r2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Map<String, Object> userJson(Person p, Person viewer) {
        Map<String, Object> u = obj("id", p.id, "name", p.name, "gender", p.gender, "age", p.age(), "birth", p.birth);
        List<Object> photos = new ArrayList<Object>();
        for (long id : p.photos) photos.add(obj("id", id, "hidden", false, "url", photoUrl(id), "hidden_url", ""));
        u.put("photo_new", p.mainPhoto == 0 ? obj("url", "") : obj("id", p.mainPhoto, "url", photoUrl(p.mainPhoto)));
        u.put("photos_new", photos);
        u.put("about", p.about);
        Map<String, Object> s = new LinkedHashMap<String, Object>(p.search);
        s.put("look_for", p.lookFor());
        s.put("age_from", p.searchInt("age_from", 18));
        s.put("age_to", p.searchInt("age_to", 80));
        s.put("max_distance", p.searchInt("max_distance", 70));
        u.put("user_search", s);
        u.putAll(obj("lat", p.lat, "lng", p.lng, "spotlight_lat", p.spotLat, "spotlight_lng", p.spotLng,
                "city_id", p.cityId, "city_name", p.cityName, "country_id", p.countryId, "country_name", p.countryName,
                "online", System.currentTimeMillis() - p.lastSeen < 10 * 60 * 1000, "is_vip", p.isVip(),
                "not_active", p.deleted));
        int likes = 0, dislikes = 0;
        for (Map<Long, long[]> m : votes.values()) {
            long[] v = m.get(p.id);
            if (v != null && v[0] == 1) likes++;
            if (v != null && v[0] == 0) dislikes++;
        }
        u.put("rating", obj("likes_in", likes, "dislikes_in", dislikes,
                "smile_rating_in", likes + dislikes == 0 ? 0.0 : (double) likes / (likes + dislikes)));
        if (p == viewer) {
            if (p.paidTill > 0) u.put("paid_till_ts", plain(p.paidTill));
        } else {
            int v = vote(viewer, p);
            u.put("voted", v == 1 ? "like" : v == 0 ? "dislike" : "false");
            u.put("own_like", v == 1 ? 1 : 0);
        }
        return u;
    }

    private String photoUrl(long id) {
        return base.get() + "photo/" + id + "/@";
    }

    private void addPhoto(Person p, byte[] img) {
        long id = nextPhotoId++;
        photoData.put(id, img);
        p.photos.add(id);
        if (p.mainPhoto == 0) p.mainPhoto = id;
    }

    private Object upload(HttpExchange ex, byte[] body) throws IOException {
        Person me = me(ex);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        byte[] file = null;
        if (bi >= 0) {
            String boundary = "--" + ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(body, LATIN1).split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
                String data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                file = data.getBytes(LATIN1);
            }
        }
        if (file == null || file.length == 0) throw new ApiError(8, "No photo file in the request");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
        if (img == null) throw new ApiError(8, "The file is not a picture");
        if (Math.min(img.getWidth(), img.getHeight()) < 200) throw new ApiError(21, "The photo is too small");
        addPhoto(me, file);
        long id = nextPhotoId - 1;
        return obj("photo", obj("id", id, "url", photoUrl(id)));
    }

    /** A small solid-colour PNG standing for a seed person's photo. */
    private static byte[] image(int rgb) {
        try {
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- profile ----

    @SuppressWarnings("unchecked")
    private void applyProfile(Person p, Map<String, Object> b) {
        for (Map.Entry<String, Object> e : b.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("name".equals(k)) {
                p.name = str(v).trim();
            } else if ("gender".equals(k)) {
                String g = str(v).toUpperCase(Locale.US);
                if (!g.equals("M") && !g.equals("F")) throw new ApiError(8, "Gender must be M or F");
                p.gender = g;
            } else if ("birth".equals(k)) {
                p.birth = birth(v);
            } else if ("location".equals(k) && v instanceof Map) {
                setCity(p, ((Map<String, Object>) v).get("city_id"));
            } else if ("city_id".equals(k)) {
                setCity(p, v);
            } else if ("lat".equals(k)) {
                p.lat = num(v);
            } else if ("lng".equals(k)) {
                p.lng = num(v);
            } else if ("spotlight_lat".equals(k)) {
                p.spotLat = num(v);
            } else if ("spotlight_lng".equals(k)) {
                p.spotLng = num(v);
            } else if ("about".equals(k) && v instanceof Map) {
                for (Map.Entry<String, Object> a : ((Map<String, Object>) v).entrySet()) setAbout(p, a.getKey(), a.getValue());
            } else if (("user_search".equals(k) || "user_search_data".equals(k)) && v instanceof Map) {
                applySearch(p, (Map<String, Object>) v);
            } else {
                setAbout(p, k, v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setAbout(Person p, String k, Object v) {
        Map<String, Object> profile = (Map<String, Object>) dict.get("profile");
        if (contains(ABOUT_TEXTS, k)) {
            p.about.put(k, str(v));
        } else if (contains(ABOUT_LISTS, k)) {
            if (v instanceof String) v = ((String) v).isEmpty() ? new ArrayList<Object>() : java.util.Arrays.asList(((String) v).split(","));
            List<Object> ids = new ArrayList<Object>();
            if (v instanceof List) for (Object o : (List<Object>) v) ids.add(obj("id", (long) idOf(o)));
            p.about.put(k, ids);
        } else if (profile.containsKey(k) && !"party_about_list".equals(k)) {
            long id = (long) idOf(v);
            if (id == 0) {
                p.about.remove(k);
                return;
            }
            String text = "";
            for (Object o : (List<Object>) ((Map<String, Object>) profile.get(k)).get("options")) {
                if (num(((Map<String, Object>) o).get("id")) == id) text = str(((Map<String, Object>) o).get("text"));
            }
            p.about.put(k, obj("id", id, "text", text));
        }
    }

    @SuppressWarnings("unchecked")
    private void applySearch(Person p, Map<String, Object> b) {
        for (Map.Entry<String, Object> e : b.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("sex_type".equals(k) || "look_for".equals(k)) {
                p.search.put("look_for", str(v).toUpperCase(Locale.US));
            } else if ("age".equals(k) && v instanceof List && ((List<Object>) v).size() == 2) {
                p.search.put("age_from", (long) num(((List<Object>) v).get(0)));
                p.search.put("age_to", (long) num(((List<Object>) v).get(1)));
            } else if (contains(SEARCH_KEYS, k)) {
                p.search.put(k, (long) num(v));
            }
        }
    }

    private void setCity(Person p, Object cityId) {
        for (Object o : cities) {
            @SuppressWarnings("unchecked")
            Map<String, Object> c = (Map<String, Object>) o;
            if (num(c.get("id")) == num(cityId)) {
                p.cityId = (long) num(c.get("id"));
                p.cityName = str(c.get("name"));
                p.countryId = (long) num(c.get("country_id"));
                p.countryName = str(c.get("country_name"));
                return;
            }
        }
        throw new ApiError(8, "Unknown city");
    }

    /** "yyyy-MM-dd" from {year, month (1-12), day} or from a "y-m-d" string. */
    @SuppressWarnings("unchecked")
    private static String birth(Object v) {
        double y, m, d;
        if (v instanceof Map) {
            Map<String, Object> b = (Map<String, Object>) v;
            y = num(b.get("year"));
            m = num(b.get("month"));
            d = num(b.get("day"));
        } else {
            String[] parts = str(v).split("[-./ ]");
            if (parts.length != 3) throw new ApiError(8, "Bad birth date");
            y = num(parts[0]);
            m = num(parts[1]);
            d = num(parts[2]);
        }
        if (y < 1900 || m < 1 || m > 12 || d < 1 || d > 31) throw new ApiError(8, "Bad birth date");
        return String.format(Locale.US, "%04d-%02d-%02d", (int) y, (int) m, (int) d);
    }

    /** Test's call: the user (by login) is VIP for 30 days, as if paid on another phone. */
    public synchronized void makeVipForTest(String login) {
        for (Person p : users.values()) if (login.equalsIgnoreCase(p.login)) p.paidTill = System.currentTimeMillis() + 30 * DAY;
    }

    /** Places whose name starts with the prefix, as data.location.Location reads them (id, name, country_id, country_name). */
    private List<Object> loadLocation(String type, String name) {
        String prefix = name.trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<Object>();
        Set<Object> countries = new HashSet<Object>();
        for (Object o : cities) {
            @SuppressWarnings("unchecked")
            Map<String, Object> c = (Map<String, Object>) o;
            if ("country".equals(type)) {
                if (str(c.get("country_name")).toLowerCase(Locale.ROOT).startsWith(prefix) && countries.add(c.get("country_id"))) {
                    out.add(obj("id", c.get("country_id"), "name", c.get("country_name"),
                            "country_id", c.get("country_id"), "country_name", c.get("country_name")));
                }
            } else if (str(c.get("name")).toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- messages ----

    private Msg store(Person from, Person to, String text) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.from = from.id;
        m.to = to.id;
        m.text = text;
        m.created = System.currentTimeMillis();
        messages.add(m);
        Map<String, Object> lp = msgJson(m, to);
        lp.put("uid", from.id);
        lp.put("greeting", !wrote(to, from));
        events(to.id).newmess.add(lp);
        return m;
    }

    private boolean wrote(Person from, Person to) {
        for (Msg m : messages) if (m.from == from.id && m.to == to.id) return true;
        return false;
    }

    private Map<String, Object> msgJson(Msg m, Person viewer) {
        return obj("id", m.id, "message", m.text, "type", m.to == viewer.id ? "in" : "out",
                "created", iso(m.created), "is_read", m.read);
    }

    private Map<String, Object> messagesOf(Person me, long uid, int offset, int limit) {
        List<Object> all = new ArrayList<Object>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if ((m.from == me.id && m.to == uid) || (m.to == me.id && m.from == uid)) all.add(msgJson(m, me));
        }
        return obj("messages", page(all, offset, limit), "has_more", offset + limit < all.size());
    }

    /** Users who wrote (message or wink) to me whom I have not answered nor removed. */
    private List<Person> greeters(Person me) {
        List<Person> out = new ArrayList<Person>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Person p = users.get(messages.get(i).from);
            if (messages.get(i).to == me.id && !out.contains(p) && !me.blocked.contains(p.id) && !wrote(me, p)) out.add(p);
        }
        return out;
    }

    private List<Person> contacts(Person me, String type) {
        List<Person> greeters = greeters(me), out = new ArrayList<Person>();
        Set<Long> ids = new HashSet<Long>(me.contacts.keySet());
        for (Msg m : messages) {
            if (m.from == me.id) ids.add(m.to);
            if (m.to == me.id) ids.add(m.from);
        }
        if ("favorite".equals(type) || "favourite".equals(type)) ids = me.favorites;
        for (long id : ids) {
            Person p = users.get(id);
            if (greeters.contains(p) || me.blocked.contains(id)) continue;
            if ("new".equals(type) && unread(p, me) == 0) continue;
            out.add(p);
        }
        final Map<Person, Long> updated = new HashMap<Person, Long>();
        for (Person p : out) updated.put(p, updated(me, p));
        Collections.sort(out, new Comparator<Person>() {
            @Override
            public int compare(Person a, Person b) {
                return updated.get(b).compareTo(updated.get(a));
            }
        });
        return out;
    }

    private int unread(Person from, Person me) {
        int n = 0;
        for (Msg m : messages) if (m.from == from.id && m.to == me.id && !m.read) n++;
        return n;
    }

    private long updated(Person me, Person p) {
        Long t = me.contacts.get(p.id);
        long last = t == null ? 0 : t;
        for (Msg m : messages) if ((m.from == me.id && m.to == p.id) || (m.to == me.id && m.from == p.id)) last = Math.max(last, m.created);
        return last;
    }

    /** Contact rows: the user plus last_message, new_messages, is_favorite and updated. */
    private List<Object> contactList(Person me, List<Person> people) {
        List<Object> out = new ArrayList<Object>();
        for (Person p : people) {
            Map<String, Object> u = userJson(p, me);
            Msg last = null;
            for (Msg m : messages) if ((m.from == me.id && m.to == p.id) || (m.to == me.id && m.from == p.id)) last = m;
            u.put("last_message", last == null ? "" : Json.write(msgJson(last, me)));
            u.put("new_messages", unread(p, me));
            u.put("is_favorite", me.favorites.contains(p.id));
            u.put("updated", iso(updated(me, p)));
            out.add(u);
        }
        return out;
    }

    private List<Object> page(List<?> all, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), all.size());
        return new ArrayList<Object>(all.subList(from, Math.min(from + Math.max(limit, 0), all.size())));
    }

    // ---- small helpers ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object v) {
        return v == null ? "" : v instanceof Map || v instanceof List ? Json.write(v) : v.toString();
    }

    /** A number sent as a number or as a string (0 when absent or not a number). */
    static double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try {
            return Double.parseDouble(str(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static double idOf(Object v) {
        return num(v instanceof Map ? ((Map<String, Object>) v).get("id") : v);
    }

    private static boolean contains(String[] a, String k) {
        for (String s : a) if (s.equals(k)) return true;
        return false;
    }

    private static String format(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String iso(long ms) {
        return format("yyyy-MM-dd'T'HH:mm:ssZ", ms);
    }

    private static String plain(long ms) {
        return format("yyyy-MM-dd HH:mm:ss", ms);
    }
}
