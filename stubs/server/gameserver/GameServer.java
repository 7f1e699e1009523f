/*
 * Stand-in for the game's server: a plain HTTPS server in the test JVM that keeps a small world in memory
 * (World) and answers the paths the app calls. Not the real server; replies are computed from the world.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    // JVM-wide slot (system properties) for the live HttpHandler: each Robolectric sandbox has its own copy of
    // this class, the port is bound once, and the sandbox that called start() last serves with its own World.
    private static final String SLOT = "gameserver.handler";

    /** An encrypted path /<name>/<user_id>: data = the decrypted Data parameter. */
    public interface Handler {
        String handle(World w, World.Account a, JSONObject data) throws Exception;
    }

    static final Map<String, Handler> ROUTES = new HashMap<>();
    private static World world = new World();
    private static HttpsServer server;

    static {
        AccountHandlers.register();
        MailHandlers.register();
        EventHandlers.register();
        MapHandlers.register();
        ClanHandlers.register();
        PlayerHandlers.register();
    }

    /** Areas add their paths here (from a static register() called in the block above). */
    static void route(String name, Handler h) {
        ROUTES.put(name, h);
    }

    public static synchronized void start() {
        World.readAppVersions();
        System.getProperties().put(SLOT, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        if (server != null) return;
        try {
            String dir = System.getProperty("test.tls.dir");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir + "/server.p12")) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            ctx.init(kmf.getKeyManagers(), null, null);
            // the port the app is set to reach (string resource server_port)
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            int port = Integer.parseInt(app.getString(app.getResources().getIdentifier("server_port", "string", app.getPackageName())));
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    ((HttpHandler) System.getProperties().get(SLOT)).handle(ex);
                }
            });
            s.start();
            server = s;
            // the guide's two fixed host names (stubs/server/hosts) on the default HTTPS port, same handler slot
            try {
                HttpsServer guide = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
                guide.setHttpsConfigurator(new HttpsConfigurator(ctx));
                guide.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        ((HttpHandler) System.getProperties().get(SLOT)).handle(ex);
                    }
                });
                guide.start();
            } catch (BindException e) {
                // taken by another process: this run serves no guide
            }
        } catch (BindException e) {
            // bound by another sandbox of this JVM: its listener now calls our handler
            server = null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Re-seeds the world. */
    public static void reset() {
        synchronized (GameServer.class) {
            world = new World();
        }
    }

    /** The world of this sandbox (the one serving after start()). */
    public static World world() {
        return world;
    }

    private static void serve(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith(GuideHandlers.PREFIX)) {
            GuideHandlers.serve(ex);
            return;
        }
        int code = 200;
        String reply;
        try {
            Map<String, String> p = form(ex);
            World.readAppVersions();
            String[] parts = ex.getRequestURI().getPath().split("/");
            synchronized (GameServer.class) {
                World w = world;
                if (parts.length == 2 && parts[1].equals("login")) reply = LoginHandlers.login(w, p);
                else if (parts.length == 2 && parts[1].equals("social")) reply = LoginHandlers.social(w, p);
                else if (parts.length == 2 && parts[1].equals("reset_pass")) reply = LoginHandlers.resetPass(w, p);
                else if (parts.length == 3 && ROUTES.containsKey(parts[1])) {
                    World.Account a = w.accounts.get(Integer.valueOf(parts[2]));
                    JSONObject data = null;
                    try {
                        data = new JSONObject(EncryptionUtils.decrypt(a.key, p.get("Data")));
                    } catch (Exception e) {
                        // no such user or undecryptable Data
                    }
                    reply = data == null ? "KO" : ROUTES.get(parts[1]).handle(w, a, data);
                } else {
                    code = 404;
                    reply = "KO";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "KO";
        }
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A JSON reply (object or array) encrypted under the account's Key. */
    static String json(World.Account a, Object json) throws Exception {
        return EncryptionUtils.encrypt(a.key, json.toString());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return p;
    }
}
