// Stand-in for the app's backend (HTTP/JSON, state in memory), for local runs and tests. JDK only.
// From the repo root: java stubs/server/Backend.java [port=8089] [assetsDir=src/main/assets]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    // groups and locations are kept as their JSON objects, with the owning user (null: city manager)
    record Owned(Account owner, Map<String, Object> json) {}
    // favorites as "highlights/<id>" and "coupons/<id>"
    static class Account { Set<String> fav = new HashSet<>(); }
    static class HttpError extends RuntimeException { int status; HttpError(int status) { this.status = status; } }

    static final String[] countries = {null, "Switzerland", "Austria"};
    static final Map<Integer, Map<String, Object>> cities = new LinkedHashMap<>(), managers = new HashMap<>();
    // highlights and coupons by id; favorite and rate are added per user
    static final Map<String, Map<String, Object>> highlights = new LinkedHashMap<>(), coupons = new LinkedHashMap<>();
    static final Map<String, Map<Account, Integer>> votes = new HashMap<>();
    static final Map<Integer, Owned> groups = new LinkedHashMap<>();
    static final Map<String, Owned> locs = new LinkedHashMap<>();
    static final Map<String, Account> users = new HashMap<>(), sessions = new HashMap<>();
    static int nextGroup = 1, nextLoc = 1;
    static Path assets;
    static final long DAY = 86400000L, NOW = System.currentTimeMillis();

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8089;
        assets = Paths.get(a.length > 1 ? a[1] : "src/main/assets");
        seed();
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        srv.createContext("/", Backend::handle);
        srv.setExecutor(Executors.newFixedThreadPool(4));
        srv.start();
        System.out.println("Backend listening on 127.0.0.1:" + port);
    }

    static void seed() {
        city(1, 1, "Zürich", "Zurich", 47.3769, 8.5417);
        city(2, 1, "Genève", "Geneva", 46.2044, 6.1432);
        city(3, 2, "Wien", "Vienna", 48.2082, 16.3738);
        highlight(1, "Grossmünster", 1, 47.3701, 8.5441, 4.7);
        highlight(1, "Lindenhof", 5, 47.3730, 8.5407, 4.3);
        highlight(1, "Kunsthaus Zürich", 3, 47.3703, 8.5480, 4.5);
        highlight(1, "Bahnhofstrasse", 4, 47.3721, 8.5390, 4.1);
        highlight(1, "Fraumünster", 1, 47.3697, 8.5413, 4.6);
        highlight(1, "Chagall Windows", 2, 47.3697, 8.5413, 4.8);
        highlight(2, "Jet d'Eau", 5, 46.2074, 6.1557, 4.6);
        highlight(2, "Cathédrale Saint-Pierre", 1, 46.2011, 6.1484, 4.5);
        highlight(2, "Palais des Nations", 2, 46.2266, 6.1406, 4.4);
        highlight(2, "Horloge Fleurie", 4, 46.2043, 6.1510, 3.9);
        highlight(2, "Patek Philippe Museum", 3, 46.1974, 6.1411, 4.7);
        highlight(3, "Stephansdom", 1, 48.2085, 16.3731, 4.8);
        highlight(3, "Schönbrunn Palace", 2, 48.1845, 16.3122, 4.7);
        highlight(3, "Prater", 5, 48.2167, 16.3958, 4.2);
        coupon(1, "10% off at Café Sprüngli", 47.3699, 8.5392, 30, false);
        coupon(1, "Free entry Kunsthaus", 47.3703, 8.5480, -1, false);
        coupon(1, "Lake cruise 2 for 1", 47.3664, 8.5417, 10, true);
        coupon(1, "Free dessert with fondue", 47.3727, 8.5436, 60, false);
        coupon(2, "Watch museum discount", 46.1974, 6.1411, 20, false);
        coupon(2, "Boat tour for half price", 46.2074, 6.1557, -5, false);
        coupon(2, "Chocolate tasting", 46.2035, 6.1466, 15, true);
        coupon(2, "Free guided old town walk", 46.2011, 6.1484, 45, false);
        coupon(3, "Coffee with Sachertorte", 48.2039, 16.3694, 7, false);
        managers.put(1, mapOf("id", 1, "cityId", 1, "name", "Zürich Tourism", "highlightIds", List.of("h1", "h3", "h5")));
        managers.put(2, mapOf("id", 2, "cityId", 2, "name", "Genève Tourisme", "highlightIds", List.of("h7", "h8", "h9")));
        group(null, 1, "Old Town Classics", "group_premium_1", List.of("h1", "h2", "h5"));
        group(null, 1, "Art in Zurich", "", List.of("h3", "h6"));
        group(null, 2, "Lakeside Walk", "group_premium_2", List.of("h7", "h10"));
        group(null, 2, "International Geneva", "", List.of("h9", "h8"));
        Account demo = users.computeIfAbsent("demo", k -> new Account());
        demo.fav.addAll(List.of("highlights/h1", "highlights/h3", "highlights/h7", "coupons/1", "coupons/5"));
        group(demo, 1, "My Zurich", "", List.of("h1", "h3"));
        loc(demo, mapOf("cityId", 1, "title", "Hotel", "address", "Bahnhofplatz 7, 8001 Zürich",
                "latitude", 47.3779, "longitude", 8.5403, "timeCreated", NOW - 3 * DAY));
        loc(demo, mapOf("cityId", 2, "title", "Meeting point", "address", "Place du Molard, 1204 Genève",
                "latitude", 46.2035, "longitude", 6.1466));
    }

    static void city(int id, int country, String name, String en, double lat, double lon) {
        cities.put(id, mapOf("id", id, "countryId", country, "name", name, "nameEn", en, "latitude", lat, "longitude", lon));
    }

    static void highlight(int city, String title, int cat, double lat, double lon, double rate) {
        String id = "h" + (highlights.size() + 1);
        highlights.put(id, mapOf("id", id, "cityId", city, "title", title, "categoryRefId", cat, "latitude", lat, "longitude", lon, "rate", rate,
                "picture", "/pictures/" + id + ".png"));
        votes.put(id, new HashMap<>());
    }

    static void coupon(int city, String title, double lat, double lon, int days, boolean used) {
        int id = coupons.size() + 1;
        coupons.put("" + id, mapOf("id", id, "cityId", city, "title", title, "latitude", lat, "longitude", lon, "validUntil", NOW + days * DAY,
                "used", used, "picture", "/pictures/c" + id + ".png"));
    }

    static Owned group(Account owner, int city, String name, String token, List<Object> hl) {
        Owned g = new Owned(owner, mapOf("id", nextGroup, "cityId", city, "name", name, "type", owner == null ? "CITY_MANAGER" : "PERSONAL",
                "token", token, "highlightIds", hl));
        groups.put(nextGroup++, g);
        return g;
    }

    static Owned loc(Account owner, Map<String, Object> in) {
        Owned l = fill(new Owned(owner, mapOf("id", in.get("id") instanceof String i && !i.isEmpty() && !locs.containsKey(i) ? i : "l" + nextLoc++)), in);
        locs.put((String) l.json.get("id"), l);
        return l;
    }

    static Owned fill(Owned l, Map<String, Object> in) {
        for (String k : List.of("cityId", "title", "address", "latitude", "longitude", "timeCreated"))
            if (in.containsKey(k) || !l.json.containsKey(k))
                l.json.put(k, k.equals("cityId") ? cityId(in.get(k)) : in.get(k) != null && k.equals("timeCreated") ? ((Number) in.get(k)).longValue() : in.get(k));
        return l;
    }

    static void handle(HttpExchange x) throws IOException {
        int code = 200;
        byte[] b;
        String type = "application/json; charset=utf-8";
        try {
            Object r = route(x);
            if (r instanceof Object[] f) { code = (Integer) f[0]; r = f[1]; }
            if (r instanceof Path p) type = p.toString().endsWith(".png") ? "image/png" : "text/xml";
            b = r instanceof Path p ? Files.readAllBytes(p) : toJson(r).getBytes(UTF_8);
        } catch (RuntimeException e) {
            b = toJson(mapOf("error", code = e instanceof HttpError k ? k.status : 400)).getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    @SuppressWarnings("unchecked")
    static synchronized Object route(HttpExchange x) throws IOException {
        String meth = x.getRequestMethod(), sid = x.getRequestHeaders().getFirst("X-sessionId");
        String[] p = x.getRequestURI().getPath().substring(1).split("/");
        String key = meth + " " + p[0] + "/" + p.length + (p.length > 2 ? "/" + p[2] : "");
        boolean login = key.equals("POST login/1"); // ignores X-sessionId, so that a stale session can sign in again
        Account u = sid == null ? null : sessions.get(sid);
        if (!login && (sid != null && u == null || u == null && !meth.equals("GET"))) throw new HttpError(401);
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        Map<String, Object> in = body.isBlank() ? Map.of() : (Map<String, Object>) parseJson(body, new int[1]);
        if (login) {
            String name = (String) in.get("name"), pw = (String) in.get("password");
            if (name == null || name.isEmpty() || pw == null || pw.isEmpty()) throw new HttpError(401);
            String s = UUID.randomUUID().toString();
            sessions.put(s, users.computeIfAbsent(name, k -> new Account()));
            return mapOf("sessionId", s, "name", name);
        }
        switch (key) {
            case "GET cities/1":
                return mapOf("cities", cities.values());
            case "GET cities/2": {
                int c = cityId(p[1]);
                Object country = cities.get(c).get("countryId");
                return mapOf("city", cities.get(c), "country", mapOf("id", country, "name", countries[(Integer) country]),
                        "cityManager", managers.get(c),
                        "highlights", highlights.values().stream().filter(h -> h.get("cityId").equals(c)).map(h -> item("highlights", h, u)).toList(),
                        "coupons", coupons.values().stream().filter(k -> k.get("cityId").equals(c)).map(k -> item("coupons", k, u)).toList());
            }
            case "GET cities/3/favorites": {
                Object c = cityId(p[1]);
                return mapOf("groups", groups.values().stream().filter(g -> c.equals(g.json.get("cityId")) && (g.owner == null || g.owner == u)).map(Owned::json).toList(),
                        "locations", locs.values().stream().filter(l -> l.owner == u).map(Owned::json).toList());
            }
            case "POST groups/1":
                return new Object[] {201, group(u, cityId(in.get("cityId")), (String) in.get("name"), "",
                        (List<Object>) in.getOrDefault("highlightIds", List.of())).json};
            case "DELETE groups/2":
                groups.values().remove(own(groups, num(p[1]), u));
                return mapOf();
            case "POST locations/1": {
                Owned l = loc(u, in);
                if (l.json.get("timeCreated") == null) l.json.put("timeCreated", System.currentTimeMillis());
                return new Object[] {201, l.json};
            }
            case "PUT locations/2":
                return fill(own(locs, p[1], u), in).json;
            case "DELETE locations/2":
                locs.values().remove(own(locs, p[1], u));
                return mapOf();
            case "PUT highlights/3/favorite", "PUT coupons/3/favorite": {
                Map<String, Object> j = (p[0].equals("coupons") ? coupons : highlights).get(p[1]);
                if (j == null) throw new HttpError(404);
                if (in.get("favorite") instanceof Boolean f && f) u.fav.add(p[0] + "/" + p[1]);
                else if (in.get("favorite") instanceof Boolean) u.fav.remove(p[0] + "/" + p[1]);
                int r = Math.min(5, num(in.getOrDefault("rate", 0)));
                if (r > 0 && p[0].equals("highlights")) votes.get(p[1]).put(u, r);
                return item(p[0], j, u);
            }
            case "GET localization/2": {
                Path f = assets.resolve("localization").resolve(p[1]);
                if (!p[1].matches("[A-Za-z_-]+\\.plist") || !Files.isRegularFile(f)) throw new HttpError(404);
                return f;
            }
            case "GET pictures/2":
                if (Stream.concat(highlights.values().stream(), coupons.values().stream()).noneMatch(j -> j.get("picture").equals("/pictures/" + p[1])))
                    throw new HttpError(404);
                return Paths.get("stubs/server/placeholder.png");
            default:
                throw new HttpError(404);
        }
    }

    static int cityId(Object id) {
        if (!cities.containsKey(num(id))) throw new HttpError(404);
        return num(id);
    }

    static Owned own(Map<?, Owned> map, Object id, Account u) {
        Owned l = map.get(id);
        if (l == null || l.owner != u) throw new HttpError(404);
        return l;
    }

    static int num(Object o) {
        return o instanceof Number n ? n.intValue() : String.valueOf(o).matches("\\d{1,9}") ? Integer.parseInt((String) o) : -1;
    }

    static Map<String, Object> item(String kind, Map<String, Object> j, Account u) {
        Map<String, Object> r = new LinkedHashMap<>(j);
        r.put("favorite", u != null && u.fav.contains(kind + "/" + j.get("id")));
        Map<Account, Integer> v = votes.get(j.get("id"));
        if (v != null) // the seeded rate counts as ten votes; users' votes move it
            r.put("rate", Math.round(((Double) j.get("rate") * 10 + v.values().stream().mapToInt(k -> k).sum()) * 10 / (10 + v.size())) / 10.0);
        return r;
    }

    static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String toJson(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> mp)
            return mp.entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(Backend::toJson).collect(Collectors.joining(",", "[", "]"));
        return String.valueOf(o);
    }

    static Object parseJson(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> mp = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            for (i[0]++; ; ) {
                while (Character.isWhitespace(s.charAt(i[0])) || s.charAt(i[0]) == ',') i[0]++;
                if (s.charAt(i[0]) == (c == '{' ? '}' : ']')) { i[0]++; return c == '{' ? mp : l; }
                if (c == '[') { l.add(parseJson(s, i)); continue; }
                String k = (String) parseJson(s, i);
                while (s.charAt(i[0]++) != ':') ;
                mp.put(k, parseJson(s, i));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i[0]++; (c = s.charAt(i[0]++)) != '"'; ) {
                if (c == '\\') {
                    int e = "bfnrt".indexOf(c = s.charAt(i[0]++));
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16); i[0] += 4; }
                    else if (e >= 0) c = "\b\f\n\r\t".charAt(e);
                }
                b.append(c);
            }
            return b.toString();
        }
        int st = i[0];
        while (i[0] < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String t = s.substring(st, i[0]);
        return switch (t) { case "true" -> true; case "false" -> false; case "null" -> null; default -> Double.parseDouble(t); };
    }
}
