// Stand-in for the Xserv real-time publish/subscribe service (the chat), working inside this process:
// every connected client subscribed to a topic gets what is published on it; messages are kept per topic for history.
// Events reach the listener on the main thread. Operation events: {"rc": 1 ok | -5 failed, "op", "topic", "data"}.
package com.mi.xserv;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Xserv {
    private static final int OP_PUBLISH = 200, OP_SUBSCRIBE = 201, OP_UNSUBSCRIBE = 202, OP_HISTORY = 203;
    private static final int RC_OK = 1, RC_FAIL = -5;

    public interface OnXservEventListener {
        void OnOpenConnection();
        void OnCloseConnection(Exception error);
        void OnErrorConnection(Exception error);
        void OnReceiveMessages(JSONObject message);
        void OnReceiveOperations(JSONObject operation);
    }

    private static final List<Xserv> clients = new ArrayList<>();
    private static final Map<String, List<JSONObject>> topics = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> subscribed = new HashSet<>();
    private OnXservEventListener listener;
    private boolean connected;

    public Xserv(String appId) {}

    public void setOnEventListener(OnXservEventListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        synchronized (clients) {
            return connected;
        }
    }

    public void connect() {
        synchronized (clients) {
            if (connected) return;
            connected = true;
            clients.add(this);
        }
        post(0, null);
    }

    public void disconnect() {
        synchronized (clients) {
            if (!connected) return;
            connected = false;
            clients.remove(this);
            subscribed.clear();
        }
        post(1, null);
    }

    public void subscribe(String topic) {
        boolean ok;
        synchronized (clients) {
            ok = connected && subscribed.add(topic);
        }
        operation(ok, OP_SUBSCRIBE, topic, null);
    }

    public void unsubscribe(String topic) {
        boolean ok;
        synchronized (clients) {
            ok = connected && subscribed.remove(topic);
        }
        operation(ok, OP_UNSUBSCRIBE, topic, null);
    }

    public void publish(String topic, JSONObject data) {
        JSONObject message = new JSONObject();
        List<Xserv> to = new ArrayList<>();
        synchronized (clients) {
            if (connected) {
                try {
                    message.put("id", UUID.randomUUID().toString()).put("topic", topic)
                            .put("timestamp", (int) (System.currentTimeMillis() / 1000)).put("data", data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                List<JSONObject> kept = topics.get(topic);
                if (kept == null) topics.put(topic, kept = new ArrayList<>());
                kept.add(message);
                for (Xserv c : clients) if (c.subscribed.contains(topic)) to.add(c);
            }
        }
        operation(message.has("id"), OP_PUBLISH, topic, null);
        for (Xserv c : to) c.post(2, message);
    }

    // params "limit": n > 0 the first n messages, n < 0 the last -n, absent or 0 all; oldest first.
    public void history(String topic, JSONObject params) {
        JSONArray data = new JSONArray();
        boolean ok;
        synchronized (clients) {
            ok = connected;
            List<JSONObject> kept = topics.get(topic);
            if (ok && kept != null) {
                int n = kept.size(), limit = params == null ? 0 : params.optInt("limit", 0);
                int from = limit < 0 ? Math.max(0, n + limit) : 0, to = limit > 0 ? Math.min(n, limit) : n;
                for (int i = from; i < to; i++) data.put(kept.get(i));
            }
        }
        operation(ok, OP_HISTORY, topic, data);
    }

    private void operation(boolean ok, int op, String topic, JSONArray data) {
        JSONObject o = new JSONObject();
        try {
            o.put("rc", ok ? RC_OK : RC_FAIL).put("op", op).put("topic", topic);
            if (data != null) o.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(3, o);
    }

    // kind: 0 open, 1 close, 2 message, 3 operation; the listener is read when the event is delivered,
    // open and messages are dropped if the client has disconnected meanwhile.
    private void post(final int kind, final JSONObject json) {
        main.post(new Runnable() {
            @Override
            public void run() {
                OnXservEventListener l = listener;
                if (l == null || (kind != 1 && kind != 3 && !isConnected())) return;
                if (kind == 0) l.OnOpenConnection();
                else if (kind == 1) l.OnCloseConnection(null);
                else if (kind == 2) l.OnReceiveMessages(json);
                else l.OnReceiveOperations(json);
            }
        });
    }
}
