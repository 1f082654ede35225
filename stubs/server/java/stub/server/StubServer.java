// Stand-in backend server for MoocMate: replaces the app's backend and the outside hosts it calls
// (sign-in provider, course search, image upload and image CDN) with one in-memory server on one
// local port. Not part of the app.
//
// The app reaches it as a JVM HTTP(S) proxy (configureClient sets the proxy and trust-store
// properties), so the URLs in the app stay as they are:
//   - plain HTTP requests (absolute-URI proxy style or normal paths) are served directly;
//   - "CONNECT host:443" is answered 200 and the TLS inside is ended with a certificate for all
//     hosts below (keystore target/stub-server/keystore.p12, made with keytool when missing).
// Routing by host:
//   api.moocmate.example (and any host not listed) - the backend; a leading /v<N> is stripped.
//     Backend calls need "Authorization: Bearer <access_token>" except POST /oauth/token (Basic
//     client auth, JSON {username,password,client_id,client_secret,grant_type,auth_approach}) and
//     POST /oauth/token/refresh ({grant_type:"refresh_token", refresh_token}).
//     Notices: GET /user/current/notice?until&limit, GET /user/current/notice/unread_count
//     -> {"count":n}, PUT /notice/{id}/read.
//   account.oauth-provider.example - POST /oauth2/token/ (form, grant_type=authorization_code):
//     any code of letters/digits/._- is an account: ukey = nickname = code ("alice" -> alice).
//   academy.example - GET /apis/academy/course_prefix_search.json?offset&limit&text.
//   upload.qiniu.com, up.qiniu.com - Qiniu form upload (multipart POST /: token, key, file).
//   image-cdn.example - GET /{key} of an uploaded image (or one a test put there).
// Token rules: for auth_approach "veltadex" the password must be an access_token the provider
// issued for that ukey; for weixin/weibo any non-empty password is accepted. A known account gets
// scope "open"; an unknown one scope "register", good only for GET /user/check/{nickname} and
// POST /user. Unknown or expired access token: 403 {"status":403,"code":20104,...}; refused
// refresh: 401 code 20105.
// Data: empty, or the seed file stubs/server/seed.json (relative to the working directory) when
// it exists; -Dstub.server.seed=<file> names another one.
// Start beside the app: run main with the test class path (port from args[0], default 8650).
package stub.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Accepts every connection on one loopback port and relays it to one of two internal servers on
 * free loopback ports, both of which hand all paths to the same Router over one shared Store. The
 * relay reads the first request line: a CONNECT is answered 200, its headers are dropped, and the
 * TLS bytes that follow go to the HTTPS server, whose certificate comes from a keystore made once
 * with keytool. Any other request goes to the plain server with the bytes already read replayed,
 * and an absolute URI that has no path gets "/" added. Each pair of sockets is then copied both
 * ways until either side closes, and on responses from the plain server a header starting
 * "X-reqid:" is rewritten to "X-Reqid:". The test hooks lock on the store, and configureClient can
 * only run after start, because it needs the bound port and the keystore path. stop closes the
 * front socket and every open relay socket before stopping both servers and the thread pool.
 */
public final class StubServer {

    static final String KEYSTORE = "target/stub-server/keystore.p12";
    static final String STORE_PASS = "changeit";
    static final String HOSTS = "dns:api.moocmate.example,dns:*.moocmate.example,dns:*.qa01.moocmate.example,dns:*.qa02.moocmate.example,"
            + "dns:account.oauth-provider.example,"
            + "dns:academy.example,dns:image-cdn.example,dns:upload.qiniu.com,dns:up.qiniu.com,dns:localhost,ip:127.0.0.1";

    private final Store store = new Store();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final ServerSocket front;
    private final HttpServer plain;
    private final HttpsServer tls;
    private final File keystore;

    private StubServer(int port) throws IOException, GeneralSecurityException, InterruptedException {
        Path seed = Paths.get(System.getProperty("stub.server.seed", "stubs/server/seed.json"));
        if (Files.exists(seed)) {
            store.load(seed);
        }
        keystore = keystore();
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, STORE_PASS.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        Router router = new Router(store);
        plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{plain, tls}) {
            server.createContext("/", router);
            server.setExecutor(pool);
            server.start();
        }
        front = new ServerSocket(port, 50, loopback);
        pool.execute(this::accept);
    }

    /** Starts the server on the port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket s : open) {
            close(s);
        }
        plain.stop(0);
        tls.stop(0);
        pool.shutdownNow();
    }

    /** Test hook: makes an access token expire now (its next use answers 403 code 20104). */
    public void expireToken(String accessToken) {
        synchronized (store) {
            store.expireToken(accessToken);
        }
    }

    /** Test hook: the image CDN serves the picture under the key, as a sign-in platform serves a profile picture. */
    public void putImage(String key, byte[] data) {
        synchronized (store) {
            store.images.put(key, data);
        }
    }

    /** Test hook: sets, or with null removes, a field of the named room (see Store.putRoomField). */
    public void putRoomField(String roomName, String key, String value) {
        synchronized (store) {
            store.putRoomField(roomName, key, value);
        }
    }

    /** Test hook: n new users join the room as members. */
    public void addMembers(int roomId, int n) {
        synchronized (store) {
            store.addMembers(roomId, n);
        }
    }

    /** Points this JVM's HTTP(S) at the server: proxy properties plus the server's certificate as the trust store. */
    public static void configureClient(StubServer s) {
        String port = String.valueOf(s.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        System.setProperty("javax.net.ssl.trustStore", s.keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8650);
        System.out.println("stub server ready on port " + server.port());
        new CountDownLatch(1).await();
    }

    private static File keystore() throws IOException, InterruptedException {
        File file = new File(KEYSTORE).getAbsoluteFile();
        if (file.exists()) {
            return file;
        }
        file.getParentFile().mkdirs();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub-server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=MoocMate stand-in server", "-ext", "SAN=" + HOSTS,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        return file;
    }

    // ---------------------------------------------------------------- TCP front

    private void accept() {
        while (!front.isClosed()) {
            try {
                final Socket client = front.accept();
                open.add(client);
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT goes to the TLS server, anything else to the plain one; bytes already read are passed on. */
    private void relay(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            String line = readLine(in, head);
            int target = plain.getAddress().getPort();
            if (line.startsWith("CONNECT ")) {
                while (!readLine(in, null).isEmpty()) {
                    // skip the CONNECT headers
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                head.reset();
                target = tls.getAddress().getPort();
            } else if (line.matches("\\S+ https?://[^/\\s]+ \\S+")) {
                // an absolute URI without a path ("POST http://upload.qiniu.com HTTP/1.1") gets "/"
                int end = line.lastIndexOf(' ');
                head.reset();
                head.write((line.substring(0, end) + "/" + line.substring(end) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            final Socket inner = new Socket(InetAddress.getLoopbackAddress(), target);
            final boolean fixCase = target == plain.getAddress().getPort();
            open.add(inner);
            inner.getOutputStream().write(head.toByteArray());
            pool.execute(() -> pipe(inner, client, fixCase));
            pipe(client, inner, false);
        } catch (IOException e) {
            close(client);
        }
    }

    private static String readLine(InputStream in, ByteArrayOutputStream copy) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (copy != null) {
                copy.write(b);
            }
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        if (b == -1 && sb.length() == 0) {
            throw new IOException("connection closed");
        }
        return sb.toString();
    }

    /**
     * Copies until either side closes. fixCase restores "X-Reqid" (the Qiniu SDK compares the
     * header name exactly; HttpServer sends it as "X-reqid").
     */
    private void pipe(Socket from, Socket to, boolean fixCase) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                for (int k = 0; fixCase && k + 8 < n; k++) {
                    if (buf[k] == '\n' && buf[k + 1] == 'X' && buf[k + 2] == '-' && buf[k + 3] == 'r' && buf[k + 8] == ':'
                            && new String(buf, k + 1, 8, StandardCharsets.ISO_8859_1).equals("X-reqid:")) {
                        buf[k + 3] = 'R';
                    }
                }
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side went away
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
