// Stand-in backend server (data): the in-memory store of users, tokens, rooms, members, posts,
// replies, likes, favourites, articles, remarks, missions, notices and uploaded images, with the
// operations the routes call and the JSON views the app's model classes read. Not part of the app.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.Http.ApiError;
import stub.server.Http.Req;

import static stub.server.Http.GSON;
import static stub.server.Http.empty;
import static stub.server.Http.i;
import static stub.server.Http.obj;
import static stub.server.Http.s;

/**
 * Every table is a TreeMap from id to a JsonObject row, and insert takes the next id from a
 * per-table counter that load first raises to the highest seeded id, so a new row always sorts
 * after the seeded ones and rows(table, true, ...) lists newest first for page to cut by until,
 * offset and limit. Each route gets a Tok from auth, and its userId drives the self, room, member
 * and deputy checks that throw ApiError before anything is changed. Hashkeys are spent by
 * useHashkey before a post, reply or task is inserted. Task statuses are created lazily the first
 * time a mission is viewed per member, and every view is rebuilt from the tables on each call.
 */
final class Store {

    static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;
    private static final List<String> DEGREES = Arrays.asList("doctor", "master", "bachelor", "senior", "junior", "other");
    private static final List<String> GENDERS = Arrays.asList("male", "female", "guess");
    private static final Pattern ARTICLE_URI = Pattern.compile("/article/(\\d+)");

    /** An issued backend token. userId is null for a "register" token (identity has no user yet). */
    static final class Tok {
        String access;
        String refresh;
        String identity;
        Integer userId;
        long expires;
    }

    private final Map<String, TreeMap<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<String, Integer> identities = new HashMap<>();      // "approach:username" -> user id
    private final Map<String, Tok> tokens = new HashMap<>();              // access token -> token
    private final Map<String, Tok> refreshTokens = new HashMap<>();
    private final Map<String, String> providerTokens = new HashMap<>();   // provider access token -> ukey
    private final Map<String, Integer> hashkeys = new HashMap<>();        // unused hashkey -> user id
    private final Set<String> uploadTokens = new HashSet<>();
    final Map<String, byte[]> images = new HashMap<>();
    private final List<JsonObject> courses = new ArrayList<>();
    private final Map<String, JsonArray> carousels = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // ---------------------------------------------------------------- seed and table helpers

    /** Loads a seed file: {"users":[..], "rooms":[..], ... , "identities":{..}, "courses":[..], "carousels":{..}}. */
    void load(Path file) throws IOException {
        JsonObject seed = GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if ("identities".equals(e.getKey())) {
                for (Map.Entry<String, JsonElement> id : e.getValue().getAsJsonObject().entrySet()) {
                    identities.put(id.getKey(), id.getValue().getAsInt());
                }
            } else if ("carousels".equals(e.getKey())) {
                for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                    carousels.put(c.getKey(), c.getValue().getAsJsonArray());
                }
            } else if ("courses".equals(e.getKey())) {
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    courses.add(c.getAsJsonObject());
                }
            } else {
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    JsonObject o = row.getAsJsonObject();
                    t(e.getKey()).put(i(o, "id"), o);
                    seq.merge(e.getKey(), i(o, "id"), Math::max);
                }
            }
        }
    }

    private TreeMap<Integer, JsonObject> t(String table) {
        return tables.computeIfAbsent(table, k -> new TreeMap<>());
    }

    private JsonObject insert(String table, JsonObject o) {
        int id = seq.merge(table, 1, Integer::sum);
        o.addProperty("id", id);
        t(table).put(id, o);
        return o;
    }

    private JsonObject find(String table, int id, int code, String what) {
        JsonObject o = t(table).get(id);
        if (o == null) {
            throw new ApiError(404, code, "no such " + what);
        }
        return o;
    }

    /** Rows in id order (newest first when desc). */
    private List<JsonObject> rows(String table, boolean desc, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : (desc ? t(table).descendingMap() : t(table)).values()) {
            if (p.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Paging: until (ids below it, for newest-first lists), offset, limit (default 20). */
    private static List<JsonObject> page(List<JsonObject> ordered, Req r) {
        int until = r.qi("until", 0);
        int offset = Math.max(r.qi("offset", 0), 0);
        int limit = r.qi("limit", 20);
        limit = limit <= 0 ? 20 : limit;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : ordered) {
            if (until > 0 && i(o, "id") >= until) {
                continue;
            }
            if (offset > 0) {
                offset--;
            } else if (out.size() < limit) {
                out.add(o);
            }
        }
        return out;
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    private static String iso(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(ms);
    }

    /** ISO 8601 with or without a zone; an unreadable date counts as never. */
    private static long millis(String iso) {
        for (String format : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(iso).getTime();
            } catch (ParseException | NullPointerException ignored) {
                // next format
            }
        }
        return Long.MAX_VALUE;
    }

    // ---------------------------------------------------------------- sign-in provider, tokens

    /** The provider's authorization-code grant. Any code made of letters/digits is an account: ukey = nickname = code. */
    JsonObject providerToken(Map<String, String> form) {
        String code = form.get("code");
        if (!"authorization_code".equals(form.get("grant_type"))) {
            throw new ApiError(400, 0, "unsupported_grant_type");
        }
        if (code == null || !code.matches("[A-Za-z0-9_.-]{1,32}")) {
            throw new ApiError(400, 0, "invalid_grant");
        }
        String token = newKey();
        providerTokens.put(token, code);
        return obj("access_token", token, "token_type", "bearer", "expires_in", 86400, "ukey", code, "nickname", code);
    }

    /** POST /oauth/token: password grant with the provider's token as password. */
    JsonObject createToken(String basic, JsonObject body) {
        String client = null;
        if (basic != null && basic.trim().startsWith("Basic ")) {
            try {
                client = new String(Base64.getMimeDecoder().decode(basic.trim().substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // answered below
            }
        }
        if (client == null || !client.startsWith("android:")) {
            throw new ApiError(401, 20100, "client authentication failed");
        }
        String approach = s(body, "auth_approach");
        String username = s(body, "username");
        String password = s(body, "password");
        if (!"password".equals(s(body, "grant_type")) || !Arrays.asList("veltadex", "weixin", "weibo").contains(approach)) {
            throw new ApiError(400, 20102, "unsupported grant_type or auth_approach");
        }
        boolean valid = "veltadex".equals(approach)
                ? password != null && username != null && username.equals(providerTokens.get(password))
                : !empty(password) && !empty(username);
        if (!valid) {
            throw new ApiError(401, 20101, "third-party credentials rejected");
        }
        Tok tok = new Tok();
        tok.identity = approach + ":" + username;
        tok.refresh = newKey();
        refreshTokens.put(tok.refresh, tok);
        return issue(tok);
    }

    /** POST /oauth/token/refresh: new access and refresh tokens for a known refresh token, which is then spent. */
    JsonObject refreshToken(JsonObject body) {
        Tok old = refreshTokens.get(s(body, "refresh_token"));
        if (old == null || !"refresh_token".equals(s(body, "grant_type"))) {
            throw new ApiError(401, 20105, "refresh token rejected");
        }
        tokens.remove(old.access);
        refreshTokens.remove(old.refresh);
        old.refresh = newKey();
        refreshTokens.put(old.refresh, old);
        return issue(old);
    }

    private JsonObject issue(Tok tok) {
        tok.userId = identities.get(tok.identity);
        tok.access = newKey();
        tok.expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokens.put(tok.access, tok);
        return obj("access_token", tok.access, "refresh_token", tok.refresh, "token_type", "bearer",
                "expires_in", TOKEN_LIFETIME_MS / 1000, "scope", tok.userId == null ? "register" : "open");
    }

    Tok auth(String header) {
        Tok tok = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        if (tok == null || tok.expires < System.currentTimeMillis()) {
            throw new ApiError(403, 20104, "access token expired or unknown");
        }
        return tok;
    }

    void expireToken(String access) {
        Tok tok = tokens.get(access);
        if (tok != null) {
            tok.expires = 0;
        }
    }

    // ---------------------------------------------------------------- users, education, feedback

    private boolean nicknameTaken(String nickname, int exceptUser) {
        for (JsonObject u : t("users").values()) {
            if (i(u, "id") != exceptUser && nickname.equalsIgnoreCase(s(u, "nickname"))) {
                return true;
            }
        }
        return false;
    }

    JsonObject checkNickname(String nickname, boolean suggest) {
        if (empty(nickname)) {
            throw new ApiError(400, 20201, "nickname is empty");
        }
        String name = nickname.trim();
        if (nicknameTaken(name, 0)) {
            if (!suggest) {
                throw new ApiError(400, 20202, "nickname is taken");
            }
            int n = 2;
            while (nicknameTaken(name + n, 0)) {
                n++;
            }
            name = name + n;
        }
        return obj("nickname", name);
    }

    JsonObject createUser(Tok s, JsonObject body) {
        if (identities.containsKey(s.identity)) {
            throw new ApiError(400, 20203, "this account already has a user");
        }
        JsonObject u = new JsonObject();
        applyProfile(u, body, 0);
        if (empty(s(u, "nickname"))) {
            throw new ApiError(400, 20201, "nickname is empty");
        }
        if (!u.has("gender")) {
            u.addProperty("gender", "guess");
        }
        u.addProperty("date_created", now());
        insert("users", u);
        identities.put(s.identity, i(u, "id"));
        return userView(i(u, "id"));
    }

    JsonObject modifyUser(Tok s, JsonObject body) {
        applyProfile(t("users").get(s.userId), body, s.userId);
        return userView(s.userId);
    }

    private void applyProfile(JsonObject u, JsonObject body, int self) {
        String nickname = s(body, "nickname");
        String gender = s(body, "gender");
        if (nickname != null) {
            if (empty(nickname)) {
                throw new ApiError(400, 20201, "nickname is empty");
            }
            if (nicknameTaken(nickname.trim(), self)) {
                throw new ApiError(400, 20202, "nickname is taken");
            }
            u.addProperty("nickname", nickname.trim());
        }
        if (gender != null) {
            if (!GENDERS.contains(gender)) {
                throw new ApiError(400, 20204, "gender must be male, female or guess");
            }
            u.addProperty("gender", gender);
        }
        if (s(body, "avatar") != null) {
            u.addProperty("avatar", s(body, "avatar"));
        }
    }

    JsonObject userView(int uid) {
        JsonObject u = find("users", uid, 20200, "user");
        JsonArray edu = new JsonArray();
        for (JsonObject e : educations(uid)) {
            edu.add(educationView(e));
        }
        return obj("id", uid, "nickname", s(u, "nickname"), "avatar", s(u, "avatar"), "gender", s(u, "gender"), "educations", edu);
    }

    private static void self(Tok s, int uid) {
        if (s.userId != uid) {
            throw new ApiError(403, 20209, "this belongs to another user");
        }
    }

    private List<JsonObject> educations(int uid) {
        return rows("educations", false, e -> i(e, "user_id") == uid);
    }

    JsonArray educationList(int uid) {
        find("users", uid, 20200, "user");
        JsonArray out = new JsonArray();
        for (JsonObject e : educations(uid)) {
            out.add(educationView(e));
        }
        return out;
    }

    JsonObject createEducation(Tok s, int uid, JsonObject body) {
        self(s, uid);
        String degree = s(body, "degree");
        for (JsonObject e : educations(uid)) {
            if (s(e, "degree").equals(degree)) {
                throw new ApiError(400, 20206, "a record for this degree exists");
            }
        }
        JsonObject e = obj("user_id", uid);
        applyEducation(e, body);
        return educationView(insert("educations", e));
    }

    JsonObject modifyEducation(Tok s, int id, JsonObject body) {
        JsonObject e = ownEducation(s, id);
        applyEducation(e, body);
        return educationView(e);
    }

    JsonObject deleteEducation(Tok s, int id) {
        JsonObject e = ownEducation(s, id);
        t("educations").remove(id);
        return educationView(e);
    }

    private JsonObject ownEducation(Tok s, int id) {
        JsonObject e = find("educations", id, 20208, "education record");
        self(s, i(e, "user_id"));
        return e;
    }

    private static void applyEducation(JsonObject e, JsonObject body) {
        String degree = s(body, "degree") != null ? s(body, "degree") : s(e, "degree");
        if (!DEGREES.contains(degree)) {
            throw new ApiError(400, 20205, "degree must be one of " + DEGREES);
        }
        e.addProperty("degree", degree);
        for (String k : new String[]{"college", "major"}) {
            if (s(body, k) != null) {
                e.addProperty(k, s(body, k));
            }
        }
    }

    private static JsonObject educationView(JsonObject e) {
        return obj("id", i(e, "id"), "degree", s(e, "degree"), "college", s(e, "college"), "major", s(e, "major"));
    }

    JsonObject feedback(Tok s, JsonObject body) {
        body.addProperty("user_id", s.userId);
        body.addProperty("date_created", now());
        return obj("id", i(insert("feedback", body), "id"));
    }

    // ---------------------------------------------------------------- hashkeys, uploads

    JsonObject hashkey(Tok s) {
        String key = newKey();
        hashkeys.put(key, s.userId);
        return obj("hashkey", key);
    }

    private void useHashkey(Tok s, JsonObject body) {
        Integer owner = hashkeys.remove(s(body, "hashkey"));
        if (owner == null || !owner.equals(s.userId)) {
            throw new ApiError(400, 20401, "hashkey missing, used or unknown");
        }
    }

    /** An upload token shaped as the Qiniu SDK parses it: ak:sign:urlsafe-base64({"scope","deadline"}). */
    JsonObject uploadToken() {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = Base64.getUrlEncoder().encodeToString(
                ("{\"scope\":\"moocmate\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        // The middle part is random hex, not the urlsafe-base64 HMAC-SHA1 of the policy that a
        // real Qiniu upload token carries, so the token proves nothing to Qiniu and is accepted
        // only by uploadTokenValid's lookup in this store's own set.
        String token = "stub-ak:" + newKey() + ":" + policy;
        uploadTokens.add(token);
        return obj("token", token);
    }

    boolean uploadTokenValid(String token) {
        return uploadTokens.contains(token);
    }

    // ---------------------------------------------------------------- views shared by rooms and posts

    JsonObject author(int uid) {
        JsonObject u = t("users").get(uid);
        return u == null ? null : obj("id", uid, "nickname", s(u, "nickname"), "avatar", s(u, "avatar"), "gender", s(u, "gender"));
    }

    private List<JsonObject> members(int rid) {
        List<JsonObject> ms = rows("members", false, m -> i(m, "room_id") == rid);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : ms) {
            if ("deputy".equals(s(m, "position"))) {
                out.add(m);
            }
        }
        for (JsonObject m : ms) {
            if (!"deputy".equals(s(m, "position"))) {
                out.add(m);
            }
        }
        return out;
    }

    private JsonObject member(int rid, Integer uid) {
        for (JsonObject m : t("members").values()) {
            if (i(m, "room_id") == rid && uid != null && i(m, "user_id") == uid) {
                return m;
            }
        }
        return null;
    }

    private boolean deputy(int rid, Integer uid) {
        JsonObject m = member(rid, uid);
        return m != null && "deputy".equals(s(m, "position"));
    }

    private JsonObject memberView(JsonObject m) {
        return obj("id", i(m, "id"), "date_created", s(m, "date_created"), "position", s(m, "position"),
                "room_id", i(m, "room_id"), "user", author(i(m, "user_id")), "settings", m.get("settings"));
    }

    /** A room the user may see: open rooms for everyone, rooms waiting for review only for their creator. */
    private JsonObject room(Tok s, int rid) {
        JsonObject r = find("rooms", rid, 20301, "room");
        if (!"open".equals(s(r, "state")) && i(r, "user_id") != s.userId) {
            throw new ApiError(404, 20301, "no such room");
        }
        return r;
    }

    private JsonObject roomLite(int rid) {
        JsonObject r = t("rooms").get(rid);
        return r == null ? null : obj("id", rid, "name", s(r, "name"), "icon", s(r, "icon"),
                "background_color", s(r, "background_color"), "category", s(r, "category"), "chatgroup_id", s(r, "chatgroup_id"));
    }

    JsonObject roomView(JsonObject r, Integer viewer) {
        int rid = i(r, "id");
        JsonObject v = r.deepCopy();
        JsonArray tags = new JsonArray();
        if (r.has("tags")) {
            for (JsonElement tag : r.getAsJsonArray("tags")) {
                tags.add(obj("name", tag.getAsString()));
            }
        }
        v.add("tags", tags);
        JsonArray deputies = new JsonArray();
        List<JsonObject> ms = members(rid);
        for (JsonObject m : ms) {
            if ("deputy".equals(s(m, "position"))) {
                deputies.add(memberView(m));
            }
        }
        JsonObject mine = member(rid, viewer);
        v.add("deputies", deputies);
        v.addProperty("members_count", ms.size());
        v.addProperty("posts_count", rows("posts", false, p -> i(p, "room_id") == rid).size());
        v.addProperty("missions_count", rows("missions", false, m -> i(m, "room_id") == rid).size());
        v.addProperty("is_member", mine != null);
        v.addProperty("is_deputy", mine != null && "deputy".equals(s(mine, "position")));
        if (mine != null) {
            v.add("current_member", memberView(mine));
        }
        JsonObject creator = author(i(r, "user_id"));
        if (creator != null) {
            v.add("user", creator);
        }
        return v;
    }

    private JsonArray roomViews(List<JsonObject> rooms, Integer viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject r : rooms) {
            out.add(roomView(r, viewer));
        }
        return out;
    }

    // ---------------------------------------------------------------- rooms and members

    /** Open rooms; tag matches a tag name or the category; order_by=first_time is oldest first, otherwise newest first. */
    JsonArray publicRooms(Tok s, Req r) {
        String tag = r.q("tag");
        boolean oldestFirst = "first_time".equals(r.q("order_by"));
        List<JsonObject> rooms = rows("rooms", !oldestFirst, room -> "open".equals(s(room, "state"))
                && (empty(tag) || tag.equals(s(room, "category")) || (room.has("tags") && room.getAsJsonArray("tags").contains(GSON.toJsonTree(tag)))));
        return roomViews(page(rooms, r), s.userId);
    }

    /** The user's open rooms (newest membership first), or with verify=new their own rooms waiting for review. */
    JsonArray userRooms(Tok s, int uid, Req r, boolean lite) {
        find("users", uid, 20200, "user");
        if ("new".equals(r.q("verify"))) {
            self(s, uid);
            return roomViews(rows("rooms", true, room -> "new".equals(s(room, "state")) && i(room, "user_id") == uid), s.userId);
        }
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonObject m : rows("members", true, m -> i(m, "user_id") == uid)) {
            JsonObject room = t("rooms").get(i(m, "room_id"));
            if (room != null && "open".equals(s(room, "state"))) {
                rooms.add(room);
            }
        }
        return roomViews(lite ? rooms : page(rooms, r), s.userId);
    }

    JsonObject roomById(Tok s, int rid) {
        return roomView(room(s, rid), s.userId);
    }

    /** Creates a room waiting for review; its creator is its deputy. */
    JsonObject createRoom(Tok s, JsonObject body) {
        JsonObject r = new JsonObject();
        applyRoom(r, body, 0);
        r.addProperty("state", "new");
        r.addProperty("user_id", s.userId);
        r.addProperty("date_created", now());
        insert("rooms", r);
        // The backend makes the room's chat group along with the room.
        r.addProperty("chatgroup_id", String.valueOf(1000000 + i(r, "id")));
        insert("members", obj("room_id", i(r, "id"), "user_id", s.userId, "position", "deputy", "date_created", now(),
                "settings", Collections.singletonList(obj("key", "status", "value", "accept"))));
        return roomView(r, s.userId);
    }

    JsonObject editRoom(Tok s, int rid, JsonObject body) {
        JsonObject r = room(s, rid);
        if (!deputy(rid, s.userId)) {
            throw new ApiError(403, 20303, "only a deputy of the room may do this");
        }
        applyRoom(r, body, rid);
        return roomView(r, s.userId);
    }

    private void applyRoom(JsonObject r, JsonObject body, int rid) {
        String name = s(body, "name") != null ? s(body, "name").trim() : s(r, "name");
        if (empty(name)) {
            throw new ApiError(400, 20300, "room name is empty");
        }
        for (JsonObject other : t("rooms").values()) {
            if (i(other, "id") != rid && name.equalsIgnoreCase(s(other, "name"))) {
                throw new ApiError(400, 20302, "room name exists");
            }
        }
        r.addProperty("name", name);
        for (String k : new String[]{"icon", "synopsis", "category", "background_color", "plan", "academy_course_id", "academy_course_info", "tags"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) {
                r.add(k, body.get(k));
            }
        }
    }

    JsonObject join(Tok s, int rid, int uid) {
        JsonObject r = room(s, rid);
        if (uid != s.userId) {
            throw new ApiError(403, 20306, "you can only join for yourself");
        }
        if (!"open".equals(s(r, "state"))) {
            throw new ApiError(400, 20307, "room is waiting for review");
        }
        if (member(rid, uid) != null) {
            throw new ApiError(400, 20304, "already a member");
        }
        return memberView(insert("members", obj("room_id", rid, "user_id", uid, "position", "member", "date_created", now(),
                "settings", Collections.singletonList(obj("key", "status", "value", "accept")))));
    }

    JsonObject quit(Tok s, int rid, int uid) {
        room(s, rid);
        if (uid != s.userId) {
            throw new ApiError(403, 20306, "you can only leave for yourself");
        }
        JsonObject m = member(rid, uid);
        if (m == null) {
            throw new ApiError(404, 20305, "not a member of the room");
        }
        t("members").remove(i(m, "id"));
        return obj("result", true);
    }

    JsonObject kick(Tok s, int rid, int uid) {
        JsonObject r = room(s, rid);
        if (!deputy(rid, s.userId)) {
            throw new ApiError(403, 20303, "only a deputy of the room may do this");
        }
        JsonObject m = member(rid, uid);
        if (m == null) {
            throw new ApiError(404, 20305, "not a member of the room");
        }
        if (uid == s.userId) {
            throw new ApiError(400, 20308, "a deputy cannot remove themselves");
        }
        t("members").remove(i(m, "id"));
        notice(uid, s.userId, "kick", "You were removed from the room " + s(r, "name"), "/room/" + rid, rid, null);
        return obj("result", true);
    }

    JsonArray roomMembers(Tok s, int rid, Req r) {
        room(s, rid);
        JsonArray out = new JsonArray();
        for (JsonObject m : page(members(rid), r)) {
            out.add(memberView(m));
        }
        return out;
    }

    /** Test hook: sets, or with null removes, a field of the room with the name, as another client may have stored it. */
    void putRoomField(String name, String key, String value) {
        for (JsonObject r : t("rooms").values()) {
            if (name.equals(s(r, "name"))) {
                r.remove(key);
                if (value != null) {
                    r.addProperty(key, value);
                }
            }
        }
    }

    /** Test hook: n new users join the room as members. */
    void addMembers(int rid, int n) {
        for (int k = 0; k < n; k++) {
            JsonObject u = insert("users", obj("nickname", "member " + k, "gender", "guess", "date_created", now()));
            insert("members", obj("room_id", rid, "user_id", i(u, "id"), "position", "member", "date_created", now(),
                    "settings", Collections.singletonList(obj("key", "status", "value", "accept"))));
        }
    }

    JsonObject carousel(String name) {
        return obj("slides", carousels.containsKey(name) ? carousels.get(name) : new JsonArray());
    }

    JsonObject broadcast(Tok s, int rid, JsonObject body) {
        JsonObject r = room(s, rid);
        if (!deputy(rid, s.userId)) {
            throw new ApiError(403, 20303, "only a deputy of the room may do this");
        }
        JsonObject p = find("posts", i(body, "post_id"), 20501, "post");
        if (i(p, "room_id") != rid) {
            throw new ApiError(404, 20501, "no such post in this room");
        }
        String display = empty(s(body, "display")) ? s(r, "name") + ": " + s(p, "comment") : s(body, "display");
        for (JsonObject m : members(rid)) {
            if (i(m, "user_id") != s.userId) {
                notice(i(m, "user_id"), s.userId, "room_broadcast", display, "/room/" + rid + "/post/" + i(p, "id"), rid, s(p, "comment"));
            }
        }
        return obj("result", true);
    }

    // ---------------------------------------------------------------- posts, replies, likes

    private JsonObject snapshot(String uri) {
        Matcher m = ARTICLE_URI.matcher(uri == null ? "" : uri);
        JsonObject a = m.matches() ? t("articles").get(Integer.parseInt(m.group(1))) : null;
        return a == null ? null : obj("display", s(a, "title"), "cover", s(a, "cover"), "url", s(a, "url"),
                "uri", uri, "genre", "article", "with_video", false);
    }

    private JsonObject favoriteOf(Integer uid, String genre, int relation) {
        for (JsonObject f : t("favorites").values()) {
            if (uid != null && i(f, "user_id") == uid && genre.equals(s(f, "genre")) && i(f, "relation_id") == relation) {
                return f;
            }
        }
        return null;
    }

    JsonObject postView(JsonObject p, Integer viewer) {
        int pid = i(p, "id");
        int rid = i(p, "room_id");
        List<JsonObject> supports = rows("supports", true, x -> i(x, "post_id") == pid);
        JsonArray supporters = new JsonArray();
        boolean supported = false;
        for (JsonObject x : supports) {
            supported |= viewer != null && i(x, "user_id") == viewer;
            if (supporters.size() < 10) {
                supporters.add(supportView(x));
            }
        }
        JsonObject fav = favoriteOf(viewer, "post", pid);
        return obj("id", pid, "date_created", s(p, "date_created"), "comment", s(p, "comment"),
                "images", p.has("images") ? p.get("images") : new JsonArray(), "uri", s(p, "uri"), "user_id", i(p, "user_id"),
                "room", roomLite(rid), "user", author(i(p, "user_id")), "supporters", supporters,
                "supports_count", supports.size(),
                "favorites_count", rows("favorites", false, f -> "post".equals(s(f, "genre")) && i(f, "relation_id") == pid).size(),
                "replies_count", rows("replies", false, x -> i(x, "post_id") == pid).size(),
                "is_support", supported, "current_favorite", fav == null ? null : favoriteView(fav),
                "can_delete", viewer != null && (i(p, "user_id") == viewer || deputy(rid, viewer)),
                "article_snapshot", snapshot(s(p, "uri")));
    }

    private JsonArray postViews(List<JsonObject> posts, Integer viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject p : posts) {
            out.add(postView(p, viewer));
        }
        return out;
    }

    private JsonObject post(Tok s, int pid) {
        JsonObject p = find("posts", pid, 20501, "post");
        room(s, i(p, "room_id"));
        return p;
    }

    JsonArray roomPosts(Tok s, int rid, Req r) {
        room(s, rid);
        return postViews(page(rows("posts", true, p -> i(p, "room_id") == rid), r), s.userId);
    }

    JsonArray userPosts(Tok s, int uid, Req r) {
        find("users", uid, 20200, "user");
        return postViews(page(rows("posts", true, p -> i(p, "user_id") == uid), r), s.userId);
    }

    JsonObject postById(Tok s, int pid) {
        return postView(post(s, pid), s.userId);
    }

    JsonObject createPost(Tok s, int rid, JsonObject body) {
        room(s, rid);
        if (member(rid, s.userId) == null) {
            throw new ApiError(403, 20305, "not a member of the room");
        }
        useHashkey(s, body);
        JsonObject p = obj("room_id", rid, "user_id", s.userId, "date_created", now());
        applyPost(p, body);
        return postView(insert("posts", p), s.userId);
    }

    JsonObject editPost(Tok s, int pid, JsonObject body) {
        JsonObject p = post(s, pid);
        if (i(p, "user_id") != s.userId) {
            throw new ApiError(403, 20503, "only the author may do this");
        }
        applyPost(p, body);
        return postView(p, s.userId);
    }

    private void applyPost(JsonObject p, JsonObject body) {
        for (String k : new String[]{"comment", "images", "uri"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) {
                p.add(k, body.get(k));
            }
        }
        String uri = s(p, "uri");
        if (!empty(uri) && snapshot(uri) == null) {
            throw new ApiError(404, 20801, "no such article: " + uri);
        }
        if (empty(s(p, "comment")) && empty(uri) && (!p.has("images") || p.getAsJsonArray("images").size() == 0)) {
            throw new ApiError(400, 20502, "a post needs a comment, images or a link");
        }
    }

    JsonObject deletePost(Tok s, int pid) {
        JsonObject p = post(s, pid);
        if (i(p, "user_id") != s.userId && !deputy(i(p, "room_id"), s.userId)) {
            throw new ApiError(403, 20503, "only the author or a deputy may do this");
        }
        t("posts").remove(pid);
        t("replies").values().removeIf(x -> i(x, "post_id") == pid);
        t("supports").values().removeIf(x -> i(x, "post_id") == pid);
        t("favorites").values().removeIf(f -> "post".equals(s(f, "genre")) && i(f, "relation_id") == pid);
        return obj("result", true);
    }

    private JsonObject supportView(JsonObject x) {
        return obj("post_id", i(x, "post_id"), "user", author(i(x, "user_id")), "date_created", s(x, "date_created"));
    }

    JsonObject like(Tok s, int pid) {
        post(s, pid);
        if (!rows("supports", false, x -> i(x, "post_id") == pid && i(x, "user_id") == s.userId).isEmpty()) {
            throw new ApiError(400, 20504, "already liked");
        }
        insert("supports", obj("post_id", pid, "user_id", s.userId, "date_created", now()));
        return obj("result", true);
    }

    JsonObject unlike(Tok s, int pid) {
        post(s, pid);
        if (!t("supports").values().removeIf(x -> i(x, "post_id") == pid && i(x, "user_id") == s.userId)) {
            throw new ApiError(404, 20505, "not liked");
        }
        return obj("result", true);
    }

    JsonArray supporters(Tok s, int pid) {
        post(s, pid);
        JsonArray out = new JsonArray();
        for (JsonObject x : rows("supports", true, x -> i(x, "post_id") == pid)) {
            out.add(supportView(x));
        }
        return out;
    }

    JsonObject statistics(Tok s, int pid) {
        JsonObject v = postView(post(s, pid), s.userId);
        return obj("articles_count", s(v, "uri") == null ? 0 : 1, "favorites_count", v.get("favorites_count"),
                "replies_count", v.get("replies_count"), "supports_count", v.get("supports_count"));
    }

    private JsonObject replyView(JsonObject x) {
        return obj("id", i(x, "id"), "post_id", i(x, "post_id"), "content", s(x, "content"), "date_created", s(x, "date_created"),
                "uid_at", i(x, "uid_at"), "user", author(i(x, "user_id")), "user_at", author(i(x, "uid_at")));
    }

    JsonArray replies(Tok s, int pid, Req r) {
        post(s, pid);
        JsonArray out = new JsonArray();
        for (JsonObject x : page(rows("replies", true, x -> i(x, "post_id") == pid), r)) {
            out.add(replyView(x));
        }
        return out;
    }

    JsonObject createReply(Tok s, int pid, JsonObject body) {
        JsonObject p = post(s, pid);
        if (member(i(p, "room_id"), s.userId) == null) {
            throw new ApiError(403, 20305, "not a member of the room");
        }
        if (empty(s(body, "content"))) {
            throw new ApiError(400, 20506, "reply is empty");
        }
        int at = i(body, "uid_at");
        if (at > 0) {
            find("users", at, 20200, "user");
        }
        useHashkey(s, body);
        JsonObject x = insert("replies", obj("post_id", pid, "user_id", s.userId, "uid_at", at, "content", s(body, "content"), "date_created", now()));
        String uri = "/room/" + i(p, "room_id") + "/post/" + pid;
        String nick = s(t("users").get(s.userId), "nickname");
        if (i(p, "user_id") != s.userId) {
            notice(i(p, "user_id"), s.userId, "post", nick + " replied to your post", uri, i(p, "room_id"), s(p, "comment"));
        }
        if (at > 0 && at != s.userId && at != i(p, "user_id")) {
            notice(at, s.userId, "post", nick + " replied to you", uri, i(p, "room_id"), s(p, "comment"));
        }
        return replyView(x);
    }

    JsonObject deleteReply(Tok s, int id) {
        JsonObject x = find("replies", id, 20507, "reply");
        JsonObject p = post(s, i(x, "post_id"));
        if (i(x, "user_id") != s.userId && i(p, "user_id") != s.userId && !deputy(i(p, "room_id"), s.userId)) {
            throw new ApiError(403, 20503, "only the author or a deputy may do this");
        }
        t("replies").remove(id);
        return replyView(x);
    }

    // ---------------------------------------------------------------- favourites

    /** genre post and article point at a relation_id; genre web holds a page url and is shown as an article. */
    private JsonObject favoriteView(JsonObject f) {
        int rel = i(f, "relation_id");
        JsonObject snapshot;
        String uri;
        if ("post".equals(s(f, "genre"))) {
            JsonObject p = t("posts").get(rel);
            uri = "/post/" + rel;
            snapshot = obj("genre", "post", "display", s(p, "comment"), "user", author(i(p, "user_id")),
                    "images", p == null ? null : p.get("images"), "article_snapshot", snapshot(s(p, "uri")));
        } else if ("article".equals(s(f, "genre"))) {
            uri = "/article/" + rel;
            JsonObject a = t("articles").get(rel);
            snapshot = obj("genre", "article", "display", s(a, "title"), "article_snapshot", snapshot(uri));
        } else {
            uri = s(f, "url");
            snapshot = obj("genre", "article", "display", uri, "article_snapshot", obj("display", uri, "url", uri, "genre", "article"));
        }
        // A page favourite has room_id 0 and no room; the app reads the room of every favourite.
        JsonObject room = roomLite(i(f, "room_id"));
        return obj("id", i(f, "id"), "user_id", i(f, "user_id"), "date_created", s(f, "date_created"), "uri", uri,
                "room", room == null ? obj("id", 0) : room, "snapshot", snapshot);
    }

    JsonArray favorites(Tok s, int uid, Req r) {
        self(s, uid);
        JsonArray out = new JsonArray();
        for (JsonObject f : page(rows("favorites", true, f -> i(f, "user_id") == uid), r)) {
            out.add(favoriteView(f));
        }
        return out;
    }

    JsonObject collect(Tok s, int uid, JsonObject body) {
        self(s, uid);
        String genre = s(body, "genre");
        int rel = i(body, "relation_id");
        int rid = i(body, "room_id");
        if ("post".equals(genre)) {
            rid = i(post(s, rel), "room_id");
        } else if ("article".equals(genre)) {
            find("articles", rel, 20801, "article");
        } else {
            throw new ApiError(400, 20701, "genre must be post or article");
        }
        if (favoriteOf(uid, genre, rel) != null) {
            throw new ApiError(400, 20702, "already in favourites");
        }
        return favoriteView(insert("favorites", obj("user_id", uid, "genre", genre, "relation_id", rel, "room_id", rid, "date_created", now())));
    }

    JsonObject uncollect(Tok s, int uid, int favoriteId) {
        self(s, uid);
        JsonObject f = t("favorites").get(favoriteId);
        if (f == null || i(f, "user_id") != uid) {
            throw new ApiError(404, 20703, "no such favourite");
        }
        JsonObject v = favoriteView(f);
        t("favorites").remove(favoriteId);
        return v;
    }

    private JsonObject webFavorite(Tok s, String url) {
        for (JsonObject f : t("favorites").values()) {
            if (i(f, "user_id") == s.userId && "web".equals(s(f, "genre")) && url.equals(s(f, "url"))) {
                return f;
            }
        }
        return null;
    }

    /** The app sends the page url URL-encoded (in the body as well as in the query). */
    JsonObject collectWebPage(Tok s, JsonObject body) {
        String url = s(body, "url") == null ? null : Http.decode(s(body, "url"));
        if (empty(url)) {
            throw new ApiError(400, 20704, "url is empty");
        }
        if (webFavorite(s, url) != null) {
            throw new ApiError(400, 20702, "already in favourites");
        }
        return favoriteView(insert("favorites", obj("user_id", s.userId, "genre", "web", "url", url, "room_id", i(body, "room_id"), "date_created", now())));
    }

    JsonObject uncollectWebPage(Tok s, String url) {
        JsonObject f = url == null ? null : webFavorite(s, url);
        if (f == null) {
            throw new ApiError(404, 20703, "no such favourite");
        }
        t("favorites").remove(i(f, "id"));
        return favoriteView(f);
    }

    JsonObject webPageCollected(Tok s, String url) {
        return obj("tof", url != null && webFavorite(s, url) != null);
    }

    // ---------------------------------------------------------------- articles and remarks

    /** Makes (or finds) the article for a link. Nothing is fetched: the title is the link's host and path. */
    JsonObject createArticle(Tok s, JsonObject body) {
        String url = s(body, "url");
        if (url == null || !url.matches("https?://[^/\\s]+.*")) {
            throw new ApiError(400, 20802, "url must be an http(s) address");
        }
        for (JsonObject a : t("articles").values()) {
            if (url.equals(s(a, "url"))) {
                return articleView(a, s.userId);
            }
        }
        String title = url.replaceFirst("^https?://", "").replaceFirst("[?#].*$", "").replaceFirst("/$", "");
        String safe = url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return articleView(insert("articles", obj("url", url, "title", title, "cover", "", "images", new JsonArray(),
                "content", "<p>Shared link: <a href=\"" + safe + "\">" + safe + "</a></p>", "date_created", now())), s.userId);
    }

    private JsonObject articleView(JsonObject a, Integer viewer) {
        JsonObject v = a.deepCopy();
        JsonObject fav = favoriteOf(viewer, "article", i(a, "id"));
        if (fav != null) {
            v.add("current_favorite", favoriteView(fav));
        }
        return v;
    }

    JsonObject article(Tok s, int id) {
        return articleView(find("articles", id, 20801, "article"), s.userId);
    }

    private JsonObject remarkView(JsonObject x) {
        return obj("id", i(x, "id"), "key", i(x, "start") + "_" + i(x, "ending"), "user", author(i(x, "user_id")),
                "article_id", i(x, "article_id"), "start", i(x, "start"), "ending", i(x, "ending"),
                "color", s(x, "color"), "label", s(x, "label"), "date_created", s(x, "date_created"));
    }

    /** Remarks are personal: each user sees their own. */
    JsonArray remarks(Tok s, int aid) {
        find("articles", aid, 20801, "article");
        JsonArray out = new JsonArray();
        for (JsonObject x : rows("remarks", false, x -> i(x, "article_id") == aid && i(x, "user_id") == s.userId)) {
            out.add(remarkView(x));
        }
        return out;
    }

    JsonObject createRemark(Tok s, int aid, JsonObject body) {
        find("articles", aid, 20801, "article");
        JsonObject x = obj("article_id", aid, "user_id", s.userId, "date_created", now());
        applyRemark(x, body);
        return remarkView(insert("remarks", x));
    }

    JsonObject editRemark(Tok s, int aid, int id, JsonObject body) {
        JsonObject x = ownRemark(s, aid, id);
        applyRemark(x, body);
        return remarkView(x);
    }

    JsonObject deleteRemark(Tok s, int aid, int id) {
        JsonObject x = ownRemark(s, aid, id);
        t("remarks").remove(id);
        return remarkView(x);
    }

    private JsonObject ownRemark(Tok s, int aid, int id) {
        JsonObject x = t("remarks").get(id);
        if (x == null || i(x, "article_id") != aid) {
            throw new ApiError(404, 20805, "no such remark");
        }
        if (i(x, "user_id") != s.userId) {
            throw new ApiError(403, 20804, "only the author may do this");
        }
        return x;
    }

    private static void applyRemark(JsonObject x, JsonObject body) {
        for (String k : new String[]{"start", "ending", "color", "label"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) {
                x.add(k, body.get(k));
            }
        }
        if (i(x, "start") < 0 || i(x, "ending") <= i(x, "start")) {
            throw new ApiError(400, 20803, "a remark needs 0 <= start < ending");
        }
    }

    // ---------------------------------------------------------------- missions (tasks)

    /** The stored status is accept, complete or refuse; past the deadline accept shows as expired and complete as expired_complete. */
    private static String shownStatus(JsonObject st, JsonObject mission) {
        String status = s(st, "status");
        if (millis(s(mission, "date_deadline")) < System.currentTimeMillis()) {
            return "accept".equals(status) ? "expired" : "complete".equals(status) ? "expired_complete" : status;
        }
        return status;
    }

    /** Every member has a status for every mission of the room, made on first look. */
    private List<JsonObject> statuses(JsonObject mission) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : members(i(mission, "room_id"))) {
            out.add(status(mission, m));
        }
        return out;
    }

    private JsonObject status(JsonObject mission, JsonObject member) {
        for (JsonObject st : t("statuses").values()) {
            if (i(st, "mission_id") == i(mission, "id") && i(st, "member_id") == i(member, "id")) {
                return st;
            }
        }
        return insert("statuses", obj("mission_id", i(mission, "id"), "member_id", i(member, "id"), "user_id", i(member, "user_id"),
                "status", "accept", "is_read", false, "date_modified", s(mission, "date_created")));
    }

    private JsonObject statusView(JsonObject st, JsonObject mission, boolean withMission) {
        return obj("id", i(st, "id"), "status", shownStatus(st, mission), "is_read", st.get("is_read"),
                "date_modified", s(st, "date_modified"), "user", author(i(st, "user_id")),
                "mission", withMission ? taskView(mission, false) : null);
    }

    private JsonObject taskView(JsonObject mission, boolean withStatuses) {
        int complete = 0;
        int refuse = 0;
        int expired = 0;
        JsonArray list = new JsonArray();
        List<JsonObject> all = statuses(mission);
        for (JsonObject st : all) {
            String shown = shownStatus(st, mission);
            complete += shown.endsWith("complete") ? 1 : 0;
            refuse += "refuse".equals(shown) ? 1 : 0;
            expired += "expired".equals(shown) ? 1 : 0;
            if (withStatuses) {
                list.add(statusView(st, mission, false));
            }
        }
        return obj("id", i(mission, "id"), "room_id", i(mission, "room_id"), "caption", s(mission, "caption"),
                "date_deadline", s(mission, "date_deadline"), "date_created", s(mission, "date_created"),
                "user", author(i(mission, "user_id")), "complete_count", complete, "refuse_count", refuse,
                "expired_count", expired, "total_count", all.size(), "statuses", withStatuses ? list : null);
    }

    private JsonObject ownMember(Tok s, int mid) {
        JsonObject m = find("members", mid, 20305, "membership");
        if (i(m, "user_id") != s.userId) {
            throw new ApiError(403, 20306, "this membership belongs to another user");
        }
        return m;
    }

    /** A member's tasks, newest first, refused ones left out (or only those whose shown status starts with the given one); listing marks them read. */
    JsonArray memberTasks(Tok s, int mid, String status, Req r) {
        JsonObject member = ownMember(s, mid);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject mission : rows("missions", true, x -> i(x, "room_id") == i(member, "room_id"))) {
            JsonObject st = status(mission, member);
            if (status == null ? !"refuse".equals(s(st, "status")) : shownStatus(st, mission).startsWith(status)) {
                list.add(st);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject st : page(list, r)) {
            out.add(statusView(st, t("missions").get(i(st, "mission_id")), true));
            st.addProperty("is_read", true);
        }
        return out;
    }

    JsonObject taskSummary(Tok s, int mid) {
        JsonObject member = ownMember(s, mid);
        int accept = 0;
        int complete = 0;
        int expired = 0;
        JsonObject next = null;
        for (JsonObject mission : rows("missions", false, x -> i(x, "room_id") == i(member, "room_id"))) {
            String shown = shownStatus(status(mission, member), mission);
            accept += "accept".equals(shown) ? 1 : 0;
            complete += shown.endsWith("complete") ? 1 : 0;
            expired += "expired".equals(shown) ? 1 : 0;
            if ("accept".equals(shown) && (next == null || millis(s(mission, "date_deadline")) < millis(s(next, "date_deadline")))) {
                next = mission;
            }
        }
        return obj("caption", s(next, "caption"), "date_deadline", s(next, "date_deadline"),
                "accept_count", accept, "complete_count", complete, "expired_count", expired);
    }

    /** Body: {hashkey, caption, date_deadline (ISO 8601; a week from now when left out)}. Deputies only. */
    JsonObject createTask(Tok s, int rid, JsonObject body) {
        room(s, rid);
        if (!deputy(rid, s.userId)) {
            throw new ApiError(403, 20303, "only a deputy of the room may do this");
        }
        if (empty(s(body, "caption"))) {
            throw new ApiError(400, 20901, "task caption is empty");
        }
        useHashkey(s, body);
        String deadline = empty(s(body, "date_deadline")) ? iso(System.currentTimeMillis() + 7L * 24 * 3600 * 1000) : s(body, "date_deadline");
        return taskView(insert("missions", obj("room_id", rid, "user_id", s.userId, "caption", s(body, "caption"),
                "date_deadline", deadline, "date_created", now())), false);
    }

    JsonObject setTaskStatus(Tok s, int statusId, JsonObject body) {
        JsonObject st = find("statuses", statusId, 20902, "task status");
        if (i(st, "user_id") != s.userId) {
            throw new ApiError(403, 20306, "this task status belongs to another user");
        }
        String status = s(body, "status");
        if (!Arrays.asList("accept", "complete", "refuse").contains(status)) {
            throw new ApiError(400, 20903, "status must be accept, complete or refuse");
        }
        st.addProperty("status", status);
        st.addProperty("date_modified", now());
        return taskView(t("missions").get(i(st, "mission_id")), false);
    }

    JsonArray roomTasks(Tok s, int rid, Req r) {
        room(s, rid);
        if (member(rid, s.userId) == null) {
            throw new ApiError(403, 20305, "not a member of the room");
        }
        JsonArray out = new JsonArray();
        for (JsonObject mission : page(rows("missions", true, x -> i(x, "room_id") == rid), r)) {
            out.add(taskView(mission, false));
        }
        return out;
    }

    JsonObject task(Tok s, int id) {
        JsonObject mission = find("missions", id, 20904, "task");
        room(s, i(mission, "room_id"));
        return taskView(mission, true);
    }

    // ---------------------------------------------------------------- notices

    private void notice(int to, int from, String genre, String display, String uri, int rid, String quote) {
        String now = now();
        insert("notices", obj("user_id", to, "from_user_id", from, "genre", genre, "display", display, "uri", uri,
                "room_id", rid, "quote", quote, "date_created", now, "is_read", false));
    }

    private JsonObject noticeView(JsonObject n) {
        return obj("id", i(n, "id"), "display", s(n, "display"), "uri", s(n, "uri"), "redirect_uri", "", "genre", s(n, "genre"),
                "user", author(i(n, "user_id")), "from_user", author(i(n, "from_user_id")),
                "date_created", s(n, "date_created"), "date_send", s(n, "date_created"), "is_read", n.get("is_read"), "is_send", true,
                "snapshot", obj("display", s(n, "display"), "user", author(i(n, "from_user_id")), "date_display", s(n, "date_created"),
                        "room", roomLite(i(n, "room_id")), "quote_display", s(n, "quote")));
    }

    JsonArray notices(Tok s, Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject n : page(rows("notices", true, n -> i(n, "user_id") == s.userId), r)) {
            out.add(noticeView(n));
        }
        return out;
    }

    JsonObject unreadNotices(Tok s) {
        return obj("count", rows("notices", false, n -> i(n, "user_id") == s.userId && !n.get("is_read").getAsBoolean()).size());
    }

    JsonObject readNotice(Tok s, int id) {
        JsonObject n = t("notices").get(id);
        if (n == null || i(n, "user_id") != s.userId) {
            throw new ApiError(404, 21001, "no such notice");
        }
        n.addProperty("is_read", true);
        return noticeView(n);
    }

    // ---------------------------------------------------------------- course search

    /** Courses whose name or chinese_name starts with text (case-insensitive); an empty text matches all. */
    JsonObject courses(Req r) {
        String text = r.q("text") == null ? "" : r.q("text").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject c : courses) {
            String name = String.valueOf(s(c, "name")).toLowerCase(Locale.ROOT);
            String cn = String.valueOf(s(c, "chinese_name")).toLowerCase(Locale.ROOT);
            if (name.startsWith(text) || cn.startsWith(text)) {
                hits.add(c);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : page(hits, r)) {
            out.add(c);
        }
        return obj("result", out);
    }
}
