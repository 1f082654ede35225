// Stand-in backend server (routes): one handler for every host the app calls, chosen by the Host
// header (or the absolute URI of a proxy-style request). Backend paths carry an API version
// prefix (/v1, /v2 ...) that is stripped. Not part of the app.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.Http.ApiError;
import stub.server.Http.Reply;
import stub.server.Http.Req;

import static stub.server.Http.obj;

final class Router implements HttpHandler {

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final Store store;

    Router(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                reply = route(r);
            }
        } catch (ApiError e) {
            reply = Reply.json(e.status, e.body());
        } catch (RuntimeException e) {
            reply = Reply.json(500, new ApiError(500, 10000, String.valueOf(e)).body());
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) {
        switch (r.host) {
            case "account.oauth-provider.example":
                return provider(r);
            case "academy.example":
                if (r.method.equals("GET") && r.path.equals("/apis/academy/course_prefix_search.json")) {
                    return Reply.json(200, store.courses(r));
                }
                throw new ApiError(404, 20001, "no such endpoint");
            case "image-cdn.example":
                return image(r);
            // Only these two Qiniu hosts are recognised; any other upload host, including Qiniu's
            // regional ones, falls through to the backend routes and gets their answers instead.
            case "upload.qiniu.com":
            case "up.qiniu.com":
                return upload(r);
            default:
                return api(r);
        }
    }

    // ---------------------------------------------------------------- outside hosts

    /** POST /oauth2/token/ with a form body; errors in the provider's own {"error"} shape. */
    private Reply provider(Req r) {
        if (!r.method.equals("POST") || !r.path.matches("/oauth2/token/?")) {
            return Reply.json(404, obj("error", "not_found"));
        }
        try {
            return Reply.json(200, store.providerToken(Http.parseForm(new String(r.body, StandardCharsets.UTF_8))));
        } catch (ApiError e) {
            return Reply.json(e.status, obj("error", e.getMessage()));
        }
    }

    private Reply image(Req r) {
        byte[] data = r.method.equals("GET") ? store.images.get(Http.decode(r.path.substring(1))) : null;
        if (data == null) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        return new Reply(200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", data);
    }

    /** Qiniu form upload: multipart POST / with token, key and file; answers {"key","hash"} and the X-Reqid header the SDK needs. */
    private Reply upload(Req r) {
        Reply reply;
        // Only the token, key and file parts are read; other Qiniu form fields, such as crc32 or
        // x: variables, are ignored.
        Map<String, byte[]> parts = r.method.equals("POST") ? multipart(r) : new HashMap<String, byte[]>();
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        byte[] file = parts.get("file");
        if (token == null || !store.uploadTokenValid(token)) {
            reply = Reply.json(401, obj("error", "invalid upload token"));
        } else if (file == null) {
            reply = Reply.json(400, obj("error", "file is missing"));
        } else {
            // Plain SHA-1 in URL-safe Base64; Qiniu's own hash (its etag) puts a prefix byte
            // before the SHA-1 and splits files over 4 MB into blocks, so the values differ from
            // the real service's.
            String hash = sha1(file);
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            store.images.put(key, file);
            reply = Reply.json(200, obj("key", key, "hash", hash));
        }
        reply.headers.put("X-Reqid", UUID.randomUUID().toString());
        return reply;
    }

    private static Map<String, byte[]> multipart(Req r) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, 0, "not a multipart body");
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher m = PART_NAME.matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = Math.max(from, 0); k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[k + j] != pattern[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
    }

    private static String sha1(byte[] data) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- backend API

    /** Matches "METHOD /a/*\/b" against the request; the * segments are kept in a. */
    private static final class Match {
        final String method;
        final String[] segments;
        String[] a;

        Match(String method, String path) {
            this.method = method;
            this.segments = path.split("/");
        }

        boolean at(String spec) {
            int space = spec.indexOf(' ');
            String[] ps = spec.substring(space + 1).split("/");
            if (!spec.substring(0, space).equals(method) || ps.length != segments.length) {
                return false;
            }
            List<String> caps = new ArrayList<>();
            for (int k = 0; k < ps.length; k++) {
                if (ps[k].equals("*")) {
                    caps.add(segments[k]);
                } else if (!ps[k].equals(segments[k])) {
                    return false;
                }
            }
            a = caps.toArray(new String[0]);
            return true;
        }

        int id(int k) {
            try {
                return Integer.parseInt(a[k]);
            } catch (NumberFormatException e) {
                throw new ApiError(404, 20001, "no such endpoint");
            }
        }
    }

    private Reply api(Req r) {
        String path = r.path.replaceFirst("^/v\\d+(?=/|$)", "");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Match m = new Match(r.method, path);
        if (m.at("POST /oauth/token")) {
            return Reply.json(200, store.createToken(r.header("Authorization"), r.json()));
        }
        if (m.at("POST /oauth/token/refresh")) {
            return Reply.json(200, store.refreshToken(r.json()));
        }
        Store.Tok s = store.auth(r.header("Authorization"));
        boolean register = m.at("POST /user") || m.at("GET /user/check/*");
        if (s.userId == null && !register) {
            throw new ApiError(403, 20103, "a register token may only check a nickname and create the user");
        }
        if (s.userId != null && m.at("POST /user")) {
            throw new ApiError(400, 20203, "this account already has a user");
        }
        JsonElement out = backend(m, r, s);
        if (out == null) {
            throw new ApiError(404, 20001, "no such endpoint: " + r.method + " " + path);
        }
        return Reply.json(r.method.equals("POST") ? 201 : 200, out);
    }

    private JsonElement backend(Match m, Req r, Store.Tok s) {
        // users, education, feedback, services
        if (m.at("GET /user/check/*")) {
            return store.checkNickname(Http.decode(m.a[0]), "true".equals(r.q("is_suggest")));
        }
        if (m.at("POST /user")) {
            return store.createUser(s, r.json());
        }
        if (m.at("GET /user/current")) {
            return store.userView(s.userId);
        }
        if (m.at("PUT /user/current")) {
            return store.modifyUser(s, r.json());
        }
        if (m.at("GET /user/*/education")) {
            return store.educationList(m.id(0));
        }
        if (m.at("POST /user/*/education")) {
            return store.createEducation(s, m.id(0), r.json());
        }
        if (m.at("PUT /education/*")) {
            return store.modifyEducation(s, m.id(0), r.json());
        }
        if (m.at("DELETE /education/*")) {
            return store.deleteEducation(s, m.id(0));
        }
        if (m.at("POST /feedback")) {
            return store.feedback(s, r.json());
        }
        if (m.at("POST /hashkey")) {
            return store.hashkey(s);
        }
        if (m.at("POST /qiniu/token")) {
            return store.uploadToken();
        }
        // rooms and members
        if (m.at("GET /room/public")) {
            return store.publicRooms(s, r);
        }
        if (m.at("GET /user/*/room")) {
            return store.userRooms(s, m.id(0), r, false);
        }
        if (m.at("GET /user/*/room/lite")) {
            return store.userRooms(s, m.id(0), r, true);
        }
        if (m.at("POST /room")) {
            return store.createRoom(s, r.json());
        }
        if (m.at("GET /room/*")) {
            return store.roomById(s, m.id(0));
        }
        if (m.at("PUT /room/*")) {
            return store.editRoom(s, m.id(0), r.json());
        }
        if (m.at("POST /room/*/user/*")) {
            return store.join(s, m.id(0), m.id(1));
        }
        if (m.at("DELETE /room/*/user/*")) {
            // One's own id leaves the room; another member's id is a deputy removing that member.
            return Integer.valueOf(m.id(1)).equals(s.userId) ? store.quit(s, m.id(0), m.id(1)) : store.kick(s, m.id(0), m.id(1));
        }
        if (m.at("GET /room/*/user")) {
            return store.roomMembers(s, m.id(0), r);
        }
        if (m.at("GET /carousel/*")) {
            return store.carousel(m.a[0]);
        }
        if (m.at("POST /room/*/broadcast")) {
            return store.broadcast(s, m.id(0), r.json());
        }
        // posts, replies, likes
        if (m.at("GET /room/*/post")) {
            return store.roomPosts(s, m.id(0), r);
        }
        if (m.at("POST /room/*/post")) {
            return store.createPost(s, m.id(0), r.json());
        }
        if (m.at("GET /user/*/post")) {
            return store.userPosts(s, m.id(0), r);
        }
        if (m.at("GET /post/*")) {
            return store.postById(s, m.id(0));
        }
        if (m.at("PUT /post/*")) {
            return store.editPost(s, m.id(0), r.json());
        }
        if (m.at("DELETE /post/*")) {
            return store.deletePost(s, m.id(0));
        }
        if (m.at("POST /post/*/support")) {
            return store.like(s, m.id(0));
        }
        if (m.at("DELETE /post/*/support")) {
            return store.unlike(s, m.id(0));
        }
        if (m.at("GET /post/*/support")) {
            return store.supporters(s, m.id(0));
        }
        if (m.at("GET /post/*/statistics")) {
            return store.statistics(s, m.id(0));
        }
        if (m.at("GET /post/*/reply")) {
            return store.replies(s, m.id(0), r);
        }
        if (m.at("POST /post/*/reply")) {
            return store.createReply(s, m.id(0), r.json());
        }
        if (m.at("DELETE /reply/*")) {
            return store.deleteReply(s, m.id(0));
        }
        // favourites
        if (m.at("GET /user/*/favorite")) {
            return store.favorites(s, m.id(0), r);
        }
        if (m.at("POST /user/*/favorite")) {
            return store.collect(s, m.id(0), r.json());
        }
        if (m.at("DELETE /user/*/favorite")) {
            return store.uncollect(s, m.id(0), r.qi("favorite_id", 0));
        }
        if (m.at("POST /favorite/article")) {
            return store.collectWebPage(s, r.json());
        }
        if (m.at("DELETE /favorite/article")) {
            return store.uncollectWebPage(s, r.q("url"));
        }
        if (m.at("GET /favorite/article")) {
            return store.webPageCollected(s, r.q("url"));
        }
        // articles and remarks
        if (m.at("POST /article")) {
            return store.createArticle(s, r.json());
        }
        if (m.at("GET /article/*")) {
            return store.article(s, m.id(0));
        }
        if (m.at("GET /article/*/remark")) {
            return store.remarks(s, m.id(0));
        }
        if (m.at("POST /article/*/remark")) {
            return store.createRemark(s, m.id(0), r.json());
        }
        if (m.at("PUT /article/*/remark/*")) {
            return store.editRemark(s, m.id(0), m.id(1), r.json());
        }
        if (m.at("DELETE /article/*/remark/*")) {
            return store.deleteRemark(s, m.id(0), m.id(1));
        }
        // missions
        if (m.at("GET /member/*/mission")) {
            return store.memberTasks(s, m.id(0), null, r);
        }
        if (m.at("GET /member/*/mission/notice")) {
            return store.taskSummary(s, m.id(0));
        }
        if (m.at("GET /member/*/mission/*")) {
            return store.memberTasks(s, m.id(0), m.a[1], r);
        }
        if (m.at("PUT /member/mission/*")) {
            return store.setTaskStatus(s, m.id(0), r.json());
        }
        if (m.at("POST /room/*/mission")) {
            return store.createTask(s, m.id(0), r.json());
        }
        if (m.at("GET /room/*/mission")) {
            return store.roomTasks(s, m.id(0), r);
        }
        if (m.at("GET /room/mission/*")) {
            return store.task(s, m.id(0));
        }
        // notices
        if (m.at("GET /user/current/notice")) {
            return store.notices(s, r);
        }
        if (m.at("GET /user/current/notice/unread_count")) {
            return store.unreadNotices(s);
        }
        if (m.at("PUT /notice/*/read")) {
            return store.readNotice(s, m.id(0));
        }
        return null;
    }
}
