/*
 * Runs one request per execute call on its own new thread and posts the outcome back to the main
 * thread. send builds the form-encoded query from the request's parameters, opens the connection,
 * writes a body for POST and reads the whole reply as UTF-8 text; any IOException on the way turns
 * into onFail instead of a reply. The listener is read only when the posted result runs, so it can
 * be set or cleared after execute.
 */
package net.lanrelor.pmlib.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one request on a worker thread (HttpURLConnection, or its HTTPS subclass for https urls)
 * and hands the outcome to the listener on the main thread, whatever thread called execute.
 */
public class SimpleHttpTask implements ITaskListener {

    /**
     * Both are in milliseconds; hitting either throws a SocketTimeoutException, which is an
     * IOException, so the listener gets onFail.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    /**
     * Bound to the main looper, so delivery lands on the main thread whichever thread built the
     * task.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnResponseListener mListener;

    @Override
    public void setOnResponseListener(OnResponseListener listener) {
        mListener = listener;
    }

    @Override
    public void execute(final IRequest request) {
        // Each call starts a separate thread, so several calls can run at once and their replies
        // can arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = send(request);
                } catch (IOException e) {
                    deliver(null, true);
                    return;
                }
                deliver(response, false);
            }
        }).start();
    }

    private void deliver(final String response, final boolean failed) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                if (failed)
                    mListener.onFail();
                else
                    mListener.onResponse(response);
            }
        });
    }

    /** Form-encodes the params (UTF-8); POST sends them as the body, GET as the query. */
    private static String send(IRequest request) throws IOException {
        StringBuilder query = new StringBuilder();
        for (String key : request.getParamsKey()) {
            String value = request.getParam(key);
            if (query.length() > 0) query.append('&');
            // Keys and values are encoded as UTF-8 with spaces as '+', and a null value becomes
            // empty: key 'a b' with a null value gives 'a+b='.
            query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        }
        boolean post = "post".equalsIgnoreCase(request.getMethod());
        String url = request.getUrl();
        // A url already holding '?' gets '&k=v' appended, otherwise '?k=v'.
        if (!post && query.length() > 0)
            url += (url.contains("?") ? "&" : "?") + query;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Settings and headers must be set before the output or input stream is opened, since
            // opening either connects.
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (request.getUserAgent() != null)
                conn.setRequestProperty("User-Agent", request.getUserAgent());
            if (request.getContentType() != null)
                conn.setRequestProperty("Content-Type", request.getContentType());
            if (post) {
                if (request.getContentType() == null)
                    conn.setRequestProperty("Content-Type", FORM_TYPE);
                byte[] body = query.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // A reply status of 400 or more makes this throw, which ends in onFail.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            in.close();
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
