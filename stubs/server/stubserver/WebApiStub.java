// Stand-in for the app's web API server and its address lookup: the JDK HTTP server on localhost, state in memory seeded from stubs/data/webapi-seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Web API at http://localhost:port/ws/name, address lookup at /geocode/json?address=..., stored
 * images at /img/n. Every answer is a JSON object; a refused call answers {"error": code, "message"}.
 */
public class WebApiStub {
    // error codes (those the screens test: 4, 5, 9, 11, 28, 31, 32)
    static final int NOT_LOGGED_IN = 1, BAD_CREDENTIALS = 2, BAD_PARAMS = 3, PASSWORD_ACCOUNT_UNKNOWN = 4,
            SOCIAL_ACCOUNT_UNKNOWN = 5, NOT_FOUND = 6, NOT_ALLOWED = 7, EMAIL_TAKEN = 9, EMAIL_INVALID = 11,
            SOCIAL_ALREADY_USED = 28, ALREADY_MEMBER = 31, ALREADY_REQUESTED = 32,
            PAYMENT_REFUSED = 40;
    static final long DAY = 86400, YEAR = 365 * DAY, RENEW_WINDOW = 30 * DAY;
    static final String SEED = "webapi-seed.json";

    private final int port, imPort;
    private final Object lock = new Object();
    private HttpServer server;
    private ExecutorService executor;

    private JSONArray langs, activities, categories, networks, places;
    private double radiusKm;
    private final Map<Integer, UserRecord> users = new TreeMap<>();
    private final Map<Integer, EntityRecord> entities = new TreeMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private int nextId = 1000;

    static class UserRecord {
        int id;
        String email = "", password = "", prenom = "", nom = "", genre = "", birthdate = "", telephone = "",
                description = "", emploi = "", avatar = "", adresse = "", cp = "", ville = "", pays = "FR",
                status = "WI", imKey, pushToken = "", facebookId = "", googleId = "";
        boolean telChecked, emailChecked, idChecked, conventionChecked;
        Double lat, lng;
        List<Integer> langs = new ArrayList<>(), activities = new ArrayList<>(), networks = new ArrayList<>();
        Set<Integer> blocked = new LinkedHashSet<>(), contactAuthorized = new LinkedHashSet<>();
        List<ActionRecord> actions = new ArrayList<>();
    }

    static class EntityRecord {
        int id;
        String nom = "", adresse = "", adresse2 = "", cp = "", ville = "", pays = "FR", telephone = "", email = "",
                site = "", facebook = "", description = "";
        Double lat, lng;
        List<Integer> categories = new ArrayList<>(), langs = new ArrayList<>(), networks = new ArrayList<>();
        List<String> photos = new ArrayList<>(), horaires;
        Set<Integer> admins = new LinkedHashSet<>(), members = new LinkedHashSet<>(), likes = new HashSet<>();
        long paidUntil;
    }

    /** A pending action of a user: type request_phone / request_phone_accepted / request_join. */
    static class ActionRecord {
        int id, from, entity;
        String type, title;
        long stamp = now();
    }

    static class Err extends Exception {
        final int code;

        Err(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public WebApiStub(int port, int imPort) {
        this.port = port;
        this.imPort = imPort;
        try {
            load(new JSONObject(readSeed()));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("web API stub: cannot load " + SEED, e);
        }
    }

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webapi-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/ws/", this::serve);
        server.createContext("/geocode/json", this::serve);
        server.createContext("/img/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The messenger's user lookup: its wss path token is the user's im_hashkey. */
    public Map<String, Object> messengerUser(String token) {
        synchronized (lock) {
            for (UserRecord u : users.values()) {
                if (u.imKey.equals(token)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", u.id);
                    m.put("avatar", u.avatar);
                    m.put("status", u.status);
                    m.put("prenom", u.prenom);
                    m.put("nom", u.nom);
                    return m;
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.startsWith("/img/")) {
                byte[] img;
                synchronized (lock) {
                    img = images.get(parseInt(path.substring(5)));
                }
                if (img == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    body = img;
                    type = img.length > 3 && (img[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg";
                }
            } else {
                JSONObject p = params(ex);
                JSONObject out;
                try {
                    if (path.startsWith("/geocode/")) {
                        synchronized (lock) {
                            // Only the address parameter is read here; any key, language or region
                            // parameter is ignored, whereas Google's geocoding service refuses a
                            // request that has no valid API key.
                            out = geocode(str(p, "address"));
                        }
                    } else {
                        out = call(path.substring(4), p);
                    }
                } catch (Err e) {
                    out = new JSONObject().put("error", e.code).put("message", e.getMessage());
                }
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Parameters from a JSON body, a form body and the query. */
    static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        JSONObject p = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        if (!body.startsWith("{"))
            form(body, p);
        form(ex.getRequestURI().getRawQuery(), p);
        return p;
    }

    static void form(String s, JSONObject p) throws JSONException {
        if (s == null || s.isEmpty())
            return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            if (!p.has(k))
                p.put(k, v);
        }
    }

    // ---------------------------------------------------------------- webservices

    JSONObject call(String ws, JSONObject p) throws Exception {
        synchronized (lock) {
            switch (ws) {
                case "login":
                    return login(p);
                case "register":
                    return register(p);
                case "lost_password":
                    if (byEmail(str(p, "email")) == null)
                        throw new Err(PASSWORD_ACCOUNT_UNKNOWN, "account not registered");
                    return ok();
                case "get_langs":
                    return new JSONObject().put("langs", langs);
                case "get_activities":
                    return new JSONObject().put("items", activities);
                case "get_categories":
                    return new JSONObject().put("items", categories);
                case "contact_us":
                    if (str(p, "text").isEmpty())
                        throw new Err(BAD_PARAMS, "empty message");
                    return ok();
                default:
                    break;
            }
            String token = str(p, "token");
            Integer uid = sessions.get(token);
            if (uid == null)
                throw new Err(NOT_LOGGED_IN, "not logged in");
            UserRecord me = users.get(uid);
            switch (ws) {
                case "get_data":
                    return session(me, token);
                case "logout":
                    sessions.remove(token);
                    return ok();
                case "update_profile":
                    updateProfile(me, p);
                    return session(me, token);
                case "confirm_tel": {
                    String tel = str(p, "telephone");
                    boolean valid = tel.replaceAll("[^0-9]", "").length() >= 6 && tel.matches("[+0-9 ().-]+");
                    if (valid && tel.equals(me.telephone))
                        me.telChecked = true;
                    return ok().put("tel_checked", valid && tel.equals(me.telephone));
                }
                case "confirm_convention":
                    me.conventionChecked = true;
                    return ok();
                case "set_status": {
                    String s = str(p, "status");
                    if (!List.of("WI", "WIP", "WO", "OFF").contains(s))
                        throw new Err(BAD_PARAMS, "unknown status");
                    if (s.equals("WIP") && entitiesOf(me).isEmpty())
                        throw new Err(NOT_ALLOWED, "WIP needs an entity");
                    me.status = s;
                    return ok();
                }
                case "update_loc": {
                    Double lat = dbl(p, "lat"), lng = dbl(p, "lng");
                    if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180)
                        throw new Err(BAD_PARAMS, "bad position");
                    me.lat = lat;
                    me.lng = lng;
                    return ok();
                }
                case "push_token":
                    if (str(p, "pushtoken").isEmpty())
                        throw new Err(BAD_PARAMS, "no push token");
                    me.pushToken = str(p, "pushtoken");
                    return ok();
                case "block_user": {
                    UserRecord target = user(p, "targetid");
                    if (target == me)
                        throw new Err(BAD_PARAMS, "cannot block oneself");
                    me.blocked.add(target.id);
                    me.contactAuthorized.remove(target.id);
                    target.contactAuthorized.remove(me.id);
                    return ok();
                }
                case "get_user": {
                    UserRecord u = user(p, "user_id");
                    if (u.blocked.contains(me.id))
                        throw new Err(NOT_FOUND, "no such user");
                    return new JSONObject().put("user", userJson(u, me, true));
                }
                case "get_users":
                case "get_entites":
                case "get_actors":
                    return search(ws, me, p);
                case "get_entite":
                    return new JSONObject().put("entite", entityJson(entity(p), me, true));
                case "search_entite": {
                    String q = norm(str(p, "search"));
                    JSONArray a = new JSONArray();
                    for (EntityRecord e : entities.values())
                        if (!q.isEmpty() && (norm(e.nom).contains(q) || norm(e.ville).contains(q)) && a.length() < 30)
                            a.put(entityJson(e, me, false));
                    return new JSONObject().put("entites", a);
                }
                case "entity_like": {
                    EntityRecord e = entity(p);
                    if (bool(p, "like"))
                        e.likes.add(me.id);
                    else
                        e.likes.remove(me.id);
                    return ok().put("liked", e.likes.contains(me.id)).put("likes", e.likes.size());
                }
                case "get_actions": {
                    JSONArray a = new JSONArray();
                    me.actions.sort(Comparator.comparingLong((ActionRecord x) -> -x.stamp));
                    for (ActionRecord x : me.actions)
                        a.put(actionJson(x));
                    return new JSONObject().put("actions", a);
                }
                case "join_entity": {
                    EntityRecord e = entity(p);
                    if (e.members.contains(me.id))
                        throw new Err(ALREADY_MEMBER, "already a member");
                    for (int admin : e.admins)
                        for (ActionRecord x : users.get(admin).actions)
                            if (x.type.equals("request_join") && x.entity == e.id && x.from == me.id)
                                throw new Err(ALREADY_REQUESTED, "already requested");
                    for (int admin : e.admins)
                        addAction(users.get(admin), "request_join", me, e);
                    return ok();
                }
                case "reject_join_request": {
                    EntityRecord e = adminEntity(me, p);
                    UserRecord u = user(p, "user_id");
                    if (!dropJoinRequests(e, u.id))
                        throw new Err(NOT_FOUND, "no such request");
                    return ok();
                }
                case "contact_request_answer": {
                    ActionRecord a = action(me, p, "request_phone");
                    UserRecord requester = users.get(a.from);
                    me.actions.remove(a);
                    if (bool(p, "accept") && requester != null) {
                        requester.contactAuthorized.add(me.id);
                        addAction(requester, "request_phone_accepted", me, null);
                    }
                    return ok();
                }
                case "contact_request_answer_accepted": {
                    ActionRecord a = action(me, p, "request_phone_accepted");
                    UserRecord contact = users.get(a.from);
                    if (contact == null || !me.contactAuthorized.contains(contact.id))
                        throw new Err(NOT_ALLOWED, "contact not authorized");
                    me.actions.remove(a);
                    return ok().put("user", userJson(contact, me, true))
                            .put("contact_authorized", new JSONArray(me.contactAuthorized));
                }
                case "create_entity": {
                    EntityRecord e = new EntityRecord();
                    e.id = nextId++;
                    e.admins.add(me.id);
                    e.members.add(me.id);
                    editEntity(e, p);
                    entities.put(e.id, e);
                    return ok().put("entity", entityJson(e, me, true)).put("user", userJson(me, me, true))
                            .put("token", token);
                }
                case "update_entity": {
                    EntityRecord e = adminEntity(me, p);
                    editEntity(e, p);
                    return ok().put("entity", entityJson(e, me, true));
                }
                case "entity_pay":
                    return pay(me, p);
                default:
                    throw new Err(NOT_FOUND, "unknown webservice " + ws);
            }
        }
    }

    private JSONObject login(JSONObject p) throws Exception {
        UserRecord u;
        if (p.has("facebook_user_id")) {
            if (str(p, "facebook_token").isEmpty())
                throw new Err(BAD_CREDENTIALS, "no facebook token");
            u = social(str(p, "facebook_user_id"), null);
            if (u == null)
                throw new Err(SOCIAL_ACCOUNT_UNKNOWN, "account not registered");
        } else if (p.has("google_token")) {
            u = social(null, str(p, "google_token"));
            if (u == null)
                throw new Err(SOCIAL_ACCOUNT_UNKNOWN, "account not registered");
        } else {
            u = byEmail(str(p, "email"));
            if (u == null || u.password.isEmpty() || !u.password.equals(str(p, "password")))
                throw new Err(BAD_CREDENTIALS, "bad email or password");
        }
        return session(u, newSession(u));
    }

    private JSONObject register(JSONObject p) throws Exception {
        String email = str(p, "email").toLowerCase(), fb = str(p, "facebook_user_id");
        String google = str(p, "google_token");
        if (p.has("facebook_user_id") && (fb.isEmpty() || str(p, "facebook_token").isEmpty()) || p.has("google_token") && google.isEmpty())
            throw new Err(BAD_PARAMS, "no social account");
        if (!fb.isEmpty() && social(fb, null) != null || !google.isEmpty() && social(null, google) != null)
            throw new Err(SOCIAL_ALREADY_USED, "social account already used");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Err(EMAIL_INVALID, "invalid email address");
        if (byEmail(email) != null)
            throw new Err(EMAIL_TAKEN, "email address already taken");
        if (fb.isEmpty() && google.isEmpty() && str(p, "password").length() < 8)
            throw new Err(BAD_PARAMS, "password too short");
        if (str(p, "prenom").isEmpty())
            throw new Err(BAD_PARAMS, "first name missing");
        UserRecord u = new UserRecord();
        u.id = nextId++;
        u.email = email;
        u.password = str(p, "password");
        u.facebookId = fb;
        u.googleId = google;
        u.emailChecked = !fb.isEmpty() || !google.isEmpty();
        u.avatar = str(p, "photo_url");
        u.imKey = "im-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        u.prenom = str(p, "prenom");
        u.nom = str(p, "nom");
        u.genre = str(p, "genre");
        u.birthdate = str(p, "birthdate");
        u.ville = str(p, "ville");
        u.cp = str(p, "cp");
        if (!str(p, "pays").isEmpty())
            u.pays = str(p, "pays");
        if (ids(p, "langs") != null)
            u.langs = ids(p, "langs");
        users.put(u.id, u);
        return session(u, newSession(u));
    }

    private void updateProfile(UserRecord me, JSONObject p) throws Exception {
        String email = str(p, "email").toLowerCase();
        if (!email.isEmpty() && !email.equals(me.email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Err(EMAIL_INVALID, "invalid email address");
            if (byEmail(email) != null)
                throw new Err(EMAIL_TAKEN, "email address already taken");
            me.email = email;
            me.emailChecked = false;
        }
        if (!str(p, "prenom").isEmpty())
            me.prenom = str(p, "prenom");
        if (!str(p, "nom").isEmpty())
            me.nom = str(p, "nom");
        if (p.has("genre"))
            me.genre = str(p, "genre");
        if (p.has("birthdate"))
            me.birthdate = str(p, "birthdate");
        if (p.has("cp"))
            me.cp = str(p, "cp");
        if (p.has("ville"))
            me.ville = str(p, "ville");
        if (!str(p, "pays").isEmpty())
            me.pays = str(p, "pays");
        if (p.has("description"))
            me.description = str(p, "description");
        if (p.has("telephone") && !str(p, "telephone").equals(me.telephone)) {
            me.telephone = str(p, "telephone");
            me.telChecked = false;
        }
        if (ids(p, "langs") != null)
            me.langs = ids(p, "langs");
        if (ids(p, "activities") != null)
            me.activities = ids(p, "activities");
        if (ids(p, "networks") != null)
            me.networks = ids(p, "networks");
        if (p.has("avatar")) {
            images.remove(imageId(me.avatar));
            me.avatar = str(p, "avatar").isEmpty() ? "" : saveImage(str(p, "avatar"));
        }
    }

    private void editEntity(EntityRecord e, JSONObject p) throws Exception {
        if (!p.has("id") && str(p, "nom").isEmpty())
            throw new Err(BAD_PARAMS, "name missing");
        if (!str(p, "nom").isEmpty())
            e.nom = str(p, "nom");
        if (p.has("adresse"))
            e.adresse = str(p, "adresse");
        if (p.has("adresse2"))
            e.adresse2 = str(p, "adresse2");
        if (p.has("cp"))
            e.cp = str(p, "cp");
        if (p.has("ville"))
            e.ville = str(p, "ville");
        if (!str(p, "pays").isEmpty())
            e.pays = str(p, "pays");
        if (p.has("telephone"))
            e.telephone = str(p, "telephone");
        if (p.has("email"))
            e.email = str(p, "email");
        if (p.has("site"))
            e.site = str(p, "site");
        if (p.has("facebook"))
            e.facebook = str(p, "facebook");
        if (p.has("description"))
            e.description = str(p, "description");
        if (ids(p, "categories") != null)
            e.categories = ids(p, "categories");
        if (ids(p, "langs") != null)
            e.langs = ids(p, "langs");
        if (ids(p, "networks") != null)
            e.networks = ids(p, "networks");
        if (strs(p, "horaires") != null)
            e.horaires = strs(p, "horaires");
        // the position is the app's: the one its address lookup found
        Double lat = dbl(p, "lat"), lng = dbl(p, "lng");
        if (lat != null && lng != null) {
            e.lat = lat;
            e.lng = lng;
        }
        if (strs(p, "delete_photos") != null)
            for (String url : strs(p, "delete_photos"))
                if (e.photos.remove(url))
                    images.remove(imageId(url));
        if (strs(p, "photos") != null)
            for (String b64 : strs(p, "photos"))
                e.photos.add(saveImage(b64));
    }

    private JSONObject pay(UserRecord me, JSONObject p) throws Exception {
        EntityRecord e = adminEntity(me, p);
        String token = str(p, "stripe_token");
        if (!paymentTokenIssued(token, e))
            throw new Err(PAYMENT_REFUSED, "payment refused");
        UserRecord joining = null;
        if (p.has("user_id")) {
            joining = user(p, "user_id");
            if (!e.members.contains(joining.id) && !dropJoinRequests(e, joining.id))
                throw new Err(NOT_FOUND, "no such join request");
        }
        e.paidUntil = Math.max(now(), e.paidUntil) + YEAR;
        if (joining != null)
            e.members.add(joining.id);
        return ok().put("entity", entityJson(e, me, true));
    }

    /** A token of the billing stand-in (stubs.billing.BillingStandIn): "stub-pay-" entity id "-" n. */
    static boolean paymentTokenIssued(String token, EntityRecord e) {
        return token.matches("stub-pay-" + e.id + "-[1-9][0-9]*");
    }

    private JSONObject search(String ws, UserRecord me, JSONObject p) throws Exception {
        Double lat = dbl(p, "lat"), lng = dbl(p, "lng");
        if (lat == null || lng == null)
            throw new Err(BAD_PARAMS, "no position");
        JSONArray bounds = p.optJSONArray("bounds");
        List<Object[]> found = new ArrayList<>();
        if (!ws.equals("get_entites")) {
            for (UserRecord u : users.values())
                if (u != me && !u.status.equals("OFF") && !me.blocked.contains(u.id) && !u.blocked.contains(me.id)
                        && in(u.lat, u.lng, lat, lng, bounds) && userMatches(u, p))
                    found.add(new Object[]{km(lat, lng, u.lat, u.lng), userJson(u, me, true)});
        }
        if (!ws.equals("get_users")) {
            for (EntityRecord e : entities.values())
                if (e.paidUntil > now() && in(e.lat, e.lng, lat, lng, bounds) && any(ids(p, "categories"), e.categories)
                        && any(ids(p, "langs"), e.langs) && any(ids(p, "networks"), e.networks))
                    found.add(new Object[]{km(lat, lng, e.lat, e.lng), entityJson(e, me, false)});
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        JSONArray a = new JSONArray();
        for (Object[] o : found)
            a.put(o[1]);
        return new JSONObject().put(ws.equals("get_users") ? "users" : ws.equals("get_entites") ? "entites" : "actors", a);
    }

    private boolean in(Double lat, Double lng, double cLat, double cLng, JSONArray b) throws JSONException {
        if (lat == null || lng == null)
            return false;
        if (b == null || b.length() < 4)
            return km(cLat, cLng, lat, lng) <= radiusKm;
        double neLat = b.getDouble(0), neLng = b.getDouble(1), swLat = b.getDouble(2), swLng = b.getDouble(3);
        return lat <= neLat && lat >= swLat && (swLng <= neLng ? lng >= swLng && lng <= neLng : lng >= swLng || lng <= neLng);
    }

    private static boolean userMatches(UserRecord u, JSONObject p) throws JSONException {
        boolean wi = bool(p, "status_wi_wip"), wo = bool(p, "status_wo");
        if ((wi || wo) && !(wi && (u.status.equals("WI") || u.status.equals("WIP"))) && !(wo && u.status.equals("WO")))
            return false;
        boolean m = bool(p, "gender_male"), f = bool(p, "gender_female");
        if ((m || f) && !(m && u.genre.equals("M")) && !(f && u.genre.equals("F")))
            return false;
        Integer start = integer(p, "age_start"), end = integer(p, "age_end");
        if (start != null || end != null) {
            int age = age(u.birthdate);
            if (age < 0 || start != null && age < start || end != null && age > end)
                return false;
        }
        return any(ids(p, "activities"), u.activities) && any(ids(p, "langs"), u.langs) && any(ids(p, "networks"), u.networks);
    }

    /** Google geocode shape: results[].geometry.location, address_components. */
    private JSONObject geocode(String address) throws JSONException {
        Set<String> q = words(address);
        String best = null, country = "";
        double lat = 0, lng = 0;
        int bestSize = 0;
        Map<String, Object[]> known = new LinkedHashMap<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject pl = places.getJSONObject(i);
            known.put(pl.getString("address"), new Object[]{pl.getDouble("lat"), pl.getDouble("lng"), pl.optString("pays")});
        }
        for (EntityRecord e : entities.values())
            if (e.lat != null)
                known.put(fullAddress(e), new Object[]{e.lat, e.lng, e.pays});
        // the most detailed known address whose words all appear in the query
        for (Map.Entry<String, Object[]> k : known.entrySet()) {
            Set<String> w = words(k.getKey());
            if (!w.isEmpty() && w.size() > bestSize && q.containsAll(w)) {
                best = k.getKey();
                bestSize = w.size();
                lat = (Double) k.getValue()[0];
                lng = (Double) k.getValue()[1];
                country = (String) k.getValue()[2];
            }
        }
        JSONArray results = new JSONArray();
        // A match yields exactly one result, with only geometry.location and a single country
        // component holding short_name and types. Google's results also carry formatted_address,
        // place_id, a fuller geometry and long_name in every component.
        if (best != null)
            results.put(new JSONObject()
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lng)))
                    .put("address_components", new JSONArray().put(new JSONObject()
                            .put("short_name", country).put("types", new JSONArray().put("country")))));
        // Only results is filled here. Google's geocoding answers always include a status field,
        // such as "OK" or "ZERO_RESULTS", while this stub leaves it out and signals no match only
        // by an empty results array.
        return new JSONObject().put("results", results);
    }

    // ---------------------------------------------------------------- answers

    private JSONObject session(UserRecord u, String token) throws JSONException {
        return new JSONObject().put("user", userJson(u, u, true)).put("token", token)
                .put("im_server_host", "localhost").put("im_server_port", imPort)
                .put("activities", activities).put("categories", categories).put("networks", networks).put("langs", langs);
    }

    private JSONObject userJson(UserRecord u, UserRecord viewer, boolean withEntities) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.id).put("prenom", u.prenom).put("nom", u.nom).put("genre", u.genre)
                .put("avatar", u.avatar).put("status", u.status).put("emploi", u.emploi).put("description", u.description)
                .put("cp", u.cp).put("ville", u.ville).put("pays", u.pays)
                .put("langs_ids", new JSONArray(u.langs)).put("activities_ids", new JSONArray(u.activities))
                .put("networks_ids", new JSONArray(u.networks))
                .put("tel_checked", u.telChecked ? 1 : 0).put("email_checked", u.emailChecked ? 1 : 0)
                .put("id_checked", u.idChecked ? 1 : 0).put("convention_checked", u.conventionChecked ? 1 : 0)
                .put("im_hashkey", u.imKey);
        if (!u.birthdate.isEmpty())
            o.put("birthdate", u.birthdate);
        if (u.lat != null)
            o.put("lat", u.lat).put("lng", u.lng);
        if (u == viewer || viewer.contactAuthorized.contains(u.id))
            o.put("telephone", u.telephone);
        if (u == viewer) {
            JSONArray actions = new JSONArray(), admin = new JSONArray();
            for (ActionRecord a : u.actions)
                actions.put(actionJson(a));
            for (EntityRecord e : entities.values())
                if (e.admins.contains(u.id))
                    admin.put(e.id);
            o.put("email", u.email).put("adresse", u.adresse).put("actions", actions).put("administered_entities", admin)
                    .put("contact_authorized", new JSONArray(u.contactAuthorized));
        }
        if (withEntities) {
            JSONArray a = new JSONArray();
            for (EntityRecord e : entitiesOf(u))
                a.put(entityJson(e, viewer, false));
            o.put("entites", a);
        }
        return o;
    }

    private JSONObject entityJson(EntityRecord e, UserRecord viewer, boolean withUsers) throws JSONException {
        int wip = 0;
        for (int m : e.members)
            if (users.get(m).status.equals("WIP"))
                wip++;
        byte[] preview = e.photos.isEmpty() ? null : images.get(imageId(e.photos.get(0)));
        JSONObject o = new JSONObject().put("id", e.id).put("nom", e.nom).put("adresse", e.adresse).put("adresse2", e.adresse2)
                .put("cp", e.cp).put("ville", e.ville).put("pays", e.pays).put("telephone", e.telephone).put("email", e.email)
                .put("site", e.site).put("facebook", e.facebook).put("description", e.description)
                .put("categories_ids", new JSONArray(e.categories)).put("langs_ids", new JSONArray(e.langs))
                .put("networks_ids", new JSONArray(e.networks)).put("photos", new JSONArray(e.photos))
                .put("photo_preview", preview == null ? JSONObject.NULL : Base64.getEncoder().encodeToString(preview))
                .put("likes", e.likes.size()).put("liked", e.likes.contains(viewer.id)).put("nb_wip", wip)
                .put("payment_expiration", e.paidUntil).put("renew_available", e.paidUntil - now() < RENEW_WINDOW);
        if (e.horaires != null)
            o.put("horaires", new JSONArray(e.horaires));
        if (e.lat != null)
            o.put("lat", e.lat).put("lng", e.lng);
        if (withUsers) {
            JSONArray a = new JSONArray();
            for (int m : e.members)
                a.put(userJson(users.get(m), viewer, false));
            o.put("users", a);
        }
        return o;
    }

    private JSONObject actionJson(ActionRecord a) throws JSONException {
        UserRecord from = users.get(a.from);
        String name = Base64.getEncoder().encodeToString(display(from).getBytes(StandardCharsets.UTF_8)).replace("/", "%2F");
        String first = a.type.equals("request_join") ? "" + a.entity : "" + a.id;
        return new JSONObject().put("id", a.id).put("titre", a.title).put("image_url", from.avatar).put("stamp", a.stamp)
                .put("url", "action://" + a.type + "/" + first + "/" + from.id + "/" + name);
    }

    private void addAction(UserRecord to, String type, UserRecord from, EntityRecord e) {
        ActionRecord a = new ActionRecord();
        a.id = nextId++;
        a.type = type;
        a.from = from.id;
        a.entity = e == null ? 0 : e.id;
        a.title = type.equals("request_join") ? display(from) + " asks to join " + e.nom
                : type.equals("request_phone") ? display(from) + " asks for your phone number"
                : display(from) + " shares their phone number with you";
        to.actions.add(a);
    }

    private boolean dropJoinRequests(EntityRecord e, int userId) {
        boolean found = false;
        for (int admin : e.admins)
            found |= users.get(admin).actions.removeIf(x -> x.type.equals("request_join") && x.entity == e.id && x.from == userId);
        return found;
    }

    // ---------------------------------------------------------------- look-ups

    private String newSession(UserRecord u) {
        String t = UUID.randomUUID().toString();
        sessions.put(t, u.id);
        return t;
    }

    private UserRecord byEmail(String email) {
        for (UserRecord u : users.values())
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    private UserRecord social(String facebookId, String googleId) {
        for (UserRecord u : users.values())
            if (facebookId != null && !facebookId.isEmpty() && facebookId.equals(u.facebookId)
                    || googleId != null && !googleId.isEmpty() && googleId.equals(u.googleId))
                return u;
        return null;
    }

    private UserRecord user(JSONObject p, String key) throws Err {
        UserRecord u = users.get(integer(p, key));
        if (u == null)
            throw new Err(NOT_FOUND, "no such user");
        return u;
    }

    private EntityRecord entity(JSONObject p) throws Err {
        EntityRecord e = entities.get(integer(p, p.has("entity_id") ? "entity_id" : "id"));
        if (e == null)
            throw new Err(NOT_FOUND, "no such entity");
        return e;
    }

    private EntityRecord adminEntity(UserRecord me, JSONObject p) throws Err {
        EntityRecord e = entity(p);
        if (!e.admins.contains(me.id))
            throw new Err(NOT_ALLOWED, "not an administrator of this entity");
        return e;
    }

    private ActionRecord action(UserRecord me, JSONObject p, String type) throws Err {
        Integer id = integer(p, "action_id");
        for (ActionRecord a : me.actions)
            if (id != null && a.id == id && a.type.equals(type))
                return a;
        throw new Err(NOT_FOUND, "no such request");
    }

    private List<EntityRecord> entitiesOf(UserRecord u) {
        List<EntityRecord> list = new ArrayList<>();
        for (EntityRecord e : entities.values())
            if (e.members.contains(u.id) || e.admins.contains(u.id))
                list.add(e);
        return list;
    }

    private String saveImage(String b64) throws Err {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(b64.replaceFirst("^data:[^,]*,", ""));
            int id = nextId++;
            images.put(id, bytes);
            return "http://localhost:" + port + "/img/" + id;
        } catch (IllegalArgumentException e) {
            throw new Err(BAD_PARAMS, "bad image");
        }
    }

    private Integer imageId(String url) {
        String prefix = "http://localhost:" + port + "/img/";
        return url.startsWith(prefix) ? parseInt(url.substring(prefix.length())) : null;
    }

    static String fullAddress(EntityRecord e) {
        return (e.adresse + " " + e.adresse2).trim() + ", " + e.cp + " " + e.ville;
    }

    static String display(UserRecord u) {
        return u.nom.isEmpty() ? u.prenom : u.prenom + " " + u.nom.charAt(0) + ".";
    }

    // ---------------------------------------------------------------- values

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", 1);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String str(JSONObject p, String k) {
        Object o = p.opt(k);
        return o == null || o == JSONObject.NULL ? "" : o.toString().trim();
    }

    static Integer parseInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Integer integer(JSONObject p, String k) {
        return parseInt(str(p, k));
    }

    static Double dbl(JSONObject p, String k) {
        try {
            return Double.valueOf(str(p, k));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean bool(JSONObject p, String k) {
        String v = str(p, k);
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** A list parameter (a JSON array); null when absent. */
    static List<String> strs(JSONObject p, String k) throws JSONException {
        JSONArray a = p.optJSONArray(k);
        if (a == null)
            return null;
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            r.add(a.isNull(i) ? "" : a.get(i).toString());
        return r;
    }

    static List<Integer> ids(JSONObject p, String k) throws JSONException {
        List<String> s = strs(p, k);
        if (s == null)
            return null;
        List<Integer> r = new ArrayList<>();
        for (String v : s)
            if (parseInt(v) != null)
                r.add(parseInt(v));
        return r;
    }

    /** True when the filter is absent or empty, or shares a value with the actor's list. */
    static boolean any(List<Integer> filter, Collection<Integer> values) {
        if (filter == null || filter.isEmpty())
            return true;
        for (Integer v : filter)
            if (values.contains(v))
                return true;
        return false;
    }

    static int age(String birthdate) {
        try {
            return Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears(); // yyyy-MM-dd
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    static Set<String> words(String s) {
        Set<String> w = new HashSet<>();
        for (String x : norm(s).split(" "))
            if (!x.isEmpty())
                w.add(x);
        return w;
    }

    // ---------------------------------------------------------------- seed

    private static String readSeed() throws IOException {
        try (InputStream in = WebApiStub.class.getResourceAsStream("/" + SEED)) {
            if (in != null)
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new IOException(SEED + " not found on the class path");
    }

    private void load(JSONObject s) throws JSONException {
        langs = s.getJSONArray("langs");
        activities = s.getJSONArray("activities");
        categories = s.getJSONArray("categories");
        networks = s.getJSONArray("networks");
        places = s.getJSONArray("places");
        radiusKm = s.optDouble("radius_km", 25);
        JSONArray a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            UserRecord u = new UserRecord();
            u.id = o.getInt("id");
            u.email = o.getString("email");
            u.password = o.optString("password");
            u.prenom = o.getString("prenom");
            u.nom = o.optString("nom");
            u.genre = o.optString("genre");
            u.birthdate = o.optString("birthdate");
            u.telephone = o.optString("telephone");
            u.description = o.optString("description");
            u.emploi = o.optString("emploi");
            u.cp = o.optString("cp");
            u.ville = o.optString("ville");
            u.pays = o.optString("pays", "FR");
            u.status = o.optString("status", "WI");
            u.imKey = o.getString("im_hashkey");
            u.facebookId = o.optString("facebook_id");
            u.googleId = o.optString("google_id");
            u.telChecked = o.optInt("tel_checked") != 0;
            u.emailChecked = o.optInt("email_checked") != 0;
            u.conventionChecked = o.optInt("convention_checked") != 0;
            u.lat = o.has("lat") ? o.getDouble("lat") : null;
            u.lng = o.has("lng") ? o.getDouble("lng") : null;
            u.langs = ids(o, "langs") == null ? u.langs : ids(o, "langs");
            u.activities = ids(o, "activities") == null ? u.activities : ids(o, "activities");
            u.networks = ids(o, "networks") == null ? u.networks : ids(o, "networks");
            users.put(u.id, u);
        }
        a = s.getJSONArray("entities");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            EntityRecord e = new EntityRecord();
            e.id = o.getInt("id");
            e.nom = o.getString("nom");
            e.adresse = o.optString("adresse");
            e.cp = o.optString("cp");
            e.ville = o.optString("ville");
            e.pays = o.optString("pays", "FR");
            e.telephone = o.optString("telephone");
            e.email = o.optString("email");
            e.site = o.optString("site");
            e.facebook = o.optString("facebook");
            e.description = o.optString("description");
            e.lat = o.has("lat") ? o.getDouble("lat") : null;
            e.lng = o.has("lng") ? o.getDouble("lng") : null;
            e.categories = ids(o, "categories") == null ? e.categories : ids(o, "categories");
            e.langs = ids(o, "langs") == null ? e.langs : ids(o, "langs");
            e.networks = ids(o, "networks") == null ? e.networks : ids(o, "networks");
            e.horaires = strs(o, "horaires");
            e.admins.addAll(ids(o, "admins"));
            e.members.addAll(ids(o, "members"));
            if (ids(o, "likes") != null)
                e.likes.addAll(ids(o, "likes"));
            e.paidUntil = o.optInt("paid_days") > 0 ? now() + o.getInt("paid_days") * DAY : 0;
            entities.put(e.id, e);
        }
        a = s.getJSONArray("actions");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            UserRecord from = users.get(o.getInt("from"));
            if (o.has("entity")) {
                EntityRecord e = entities.get(o.getInt("entity"));
                for (int admin : e.admins)
                    addAction(users.get(admin), o.getString("type"), from, e);
            } else {
                UserRecord to = users.get(o.getInt("to"));
                addAction(to, o.getString("type"), from, null);
                if (o.getString("type").equals("request_phone_accepted"))
                    to.contactAuthorized.add(from.id);
            }
        }
    }
}
