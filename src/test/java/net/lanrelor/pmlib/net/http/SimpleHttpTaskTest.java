/*
 * Runs SimpleHttpTask against an in-process HTTPS server on a loopback port chosen by the system.
 * The server echoes what it received, so each expected string checks method, User-Agent,
 * Content-Type and decoded parameters at once. The run helper starts a request from a worker
 * thread and drives the main looper until a callback arrives; each callback puts a marker before
 * its text when it runs off the main thread, so a wrong thread shows up as a mismatched string.
 */
package net.lanrelor.pmlib.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.lanrelor.pmlib.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Requests to a local HTTPS server; every outcome arrives on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class SimpleHttpTaskTest {

    /**
     * Created before and stopped after each test.
     */
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        // Loads the server key and certificate from a PKCS12 file in the directory given by the
        // test.tls.dir system property; setup fails without it.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.dir") + "/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        // Robolectric puts Conscrypt first; a SunJSSE server would fail, so the server uses Conscrypt too
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back later through getAddress; backlog 0
        // means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // echoes method, user agent, content type, then the decoded form or query
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[1024];
                // Reads the whole request body before answering, even for GET where it is empty.
                for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
                // POST parameters come from the body, GET parameters from the raw query string.
                String form = ex.getRequestMethod().equals("POST") ? body.toString("UTF-8") : ex.getRequestURI().getRawQuery();
                String reply = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
                        + ex.getRequestHeaders().getFirst("Content-Type") + "|" + URLDecoder.decode(form, "UTF-8");
                byte[] out = reply.getBytes("UTF-8");
                // Passing the exact byte length sends a fixed-length response rather than a
                // chunked one.
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void postGetAndRefused() throws Exception {
        String base = "https://localhost:" + server.getAddress().getPort();
        SimpleHttpRequest post = new SimpleHttpRequest("post", base + "/login");
        post.setUserAgent("pm-test");
        post.setParam("User", "tano@example.org");
        post.setParam("Pass", "città & co");
        // getParam returns the value as set, before any encoding.
        assertEquals("tano@example.org", post.getParam("User"));
        // The lowercase method name goes out as POST, the form content type carries charset UTF-8,
        // and the non-ASCII letter and the literal & survive encoding on send and decoding on the
        // server.
        assertEquals("POST|pm-test|application/x-www-form-urlencoded; charset=UTF-8|User=tano@example.org&Pass=città & co",
                run(post));

        SimpleHttpRequest get = new SimpleHttpRequest("get", base + "/find");
        get.setParam("q", "1");
        String reply = run(get);
        // The GET reply is checked only at its ends, leaving User-Agent and Content-Type
        // unchecked.
        assertTrue(reply, reply.startsWith("GET|") && reply.endsWith("|q=1"));

        // Opening and closing a server socket yields a port with nothing listening, so the
        // connection is refused and onFail is expected.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("FAIL", run(new SimpleHttpRequest("post", "https://localhost:" + closed.getLocalPort() + "/x")));
    }

    /** Starts the task from a worker thread, as the profile poll does, and waits for the outcome. */
    private static String run(final IRequest request) throws Exception {
        // A one-element array lets the anonymous listener write a result this method can read.
        final String[] result = {null};
        final SimpleHttpTask task = new SimpleHttpTask();
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                result[0] = onMain() + response;
            }

            @Override
            public void onFail() {
                result[0] = onMain() + "FAIL";
            }
        });
        // The request starts off the main thread; joining only waits for execute to return, not
        // for the response.
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                task.execute(request);
            }
        });
        caller.start();
        caller.join();
        // Polls up to 500 times at 20 ms, about 10 s; each round runs the main looper's queued
        // tasks, which is where callbacks posted to the main thread run.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when no callback arrived in time, which fails the caller's assertion.
        return result[0];
    }

    private static String onMain() {
        // Empty on the main thread, so a callback on the right thread leaves the response text
        // unchanged.
        return Looper.myLooper() == Looper.getMainLooper() ? "" : "OFF MAIN THREAD ";
    }
}
