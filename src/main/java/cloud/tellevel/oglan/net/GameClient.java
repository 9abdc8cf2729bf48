/*
 * Keeps one OkHttp WebSocket to the game server, builds each protocol command as a small JSON
 * frame keyed by "t", and turns incoming frames into Listener calls posted to the main looper.
 * start(), pause() and close() drive the link, and connect() opens a socket with this object as
 * its listener. onOpen, onClosed and onFailure update the shared socket, connected and attempt
 * state under the object's lock, first checking that their socket is still the current one. A
 * create or join issued before the link opens is held and sent on open; otherwise a stored room
 * and token are used to send rejoin.
 */
package cloud.tellevel.oglan.net;

import android.os.Handler;
import android.os.Looper;

import cloud.tellevel.oglan.model.Card;
import cloud.tellevel.oglan.model.GameState;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Клиент игрового сокета Oğlan.
 *
 * Колбэки {@link Listener} вызываются на главном потоке (через Handler).
 * Reconnect с нарастающей задержкой.
 * Команды: {@code create|join|rejoin|start|play|nextRound|nextGame|leave|pong}.
 */
public final class GameClient extends WebSocketListener {

    /** События сервера (вызываются на главном потоке). */
    public interface Listener {
        default void onConnecting() {}
        default void onConnected() {}
        default void onDisconnected(String reason) {}
        default void onRoom(String room, int you, String token) {}
        default void onState(GameState state) {}
        default void onServerError(String code, String text) {}
        default void onServerEvent(String kind, String text) {}
    }

    /**
     * Delays between reconnect tries, indexed by attempt and capped at the last entry: the first
     * retry waits 1000 ms, the second 2000 ms, and from the fifth on every retry waits 15000 ms.
     */
    private static final long[] BACKOFF_MS = {1000, 2000, 4000, 8000, 15000};

    private final String url;
    private final Listener listener;
    private final boolean autoReconnect;
    private final OkHttpClient http;
    /**
     * Every Listener call goes through this handler, so listeners run on the main thread whichever
     * thread the socket callback came from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Current socket, or null when none is open or opening; the callbacks compare their socket
     * with it to ignore stale ones.
     */
    private WebSocket socket;
    private boolean connected;
    /**
     * running is true between start() and pause() or close() and gates connect() and retries;
     * disposed is set only by close() and turns start() and the callbacks into no-ops from then
     * on.
     */
    private boolean running;
    private boolean disposed;
    /**
     * Counts reconnect tries since the last open or start(), and picks the delay from BACKOFF_MS.
     */
    private int attempt;
    /**
     * At most one create or join frame waiting for onOpen; a newer one replaces it.
     */
    private JSONObject pendingMessage;

    /**
     * Room and token of the player's seat, empty when unknown; onOpen sends rejoin with them when
     * autoRejoin is on and nothing is pending.
     */
    private boolean autoRejoin = true;
    private String seatRoom = "";
    private String seatToken = "";

    public GameClient(String url, Listener listener, boolean autoReconnect) {
        this.url = url;
        this.listener = listener;
        this.autoReconnect = autoReconnect;
        // A read timeout of 0 means none, so a quiet game does not drop the link, while a ping
        // every 20 seconds keeps it checked.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
    }

    public GameClient(String url, Listener listener) {
        this(url, listener, true);
    }

    private final Runnable reconnectTask = new Runnable() {
        @Override public void run() {
            // The running check drops a retry that fires after pause() or close().
            if (running) connect();
        }
    };

    /** Запомнить комнату и токен для rejoin. */
    public synchronized void setSeat(String room, String token) {
        // Null is stored as empty, which the rejoin checks treat as no seat.
        this.seatRoom = room == null ? "" : room;
        this.seatToken = token == null ? "" : token;
    }

    /** Слать rejoin при открытии, если в памяти есть токен. */
    public synchronized void setAutoRejoin(boolean enabled) {
        this.autoRejoin = enabled;
    }

    public synchronized boolean isConnected() { return connected; }

    // ---------------- Управление соединением ----------------

    public synchronized void start() {
        if (disposed) return;
        running = true;
        attempt = 0;
        // Connects only when no socket exists, so repeated start() or resume() calls never open a
        // second one. The backoff still restarts at 1s, and a retry still pending is dropped.
        mainHandler.removeCallbacks(reconnectTask);
        if (socket == null) connect();
    }

    /** Возобновить связь после возврата в приложение: сброс бэкоффа и переподключение. */
    public void resume() {
        start();
    }

    public synchronized void pause() {
        running = false;
        mainHandler.removeCallbacks(reconnectTask);
        // closeSocket clears socket, so the late onClosed for this socket is ignored and schedules
        // no reconnect, even after resume() has opened a new one.
        closeSocket(1000, "pause");
    }

    public synchronized void close() {
        disposed = true;
        running = false;
        pendingMessage = null;
        mainHandler.removeCallbacks(reconnectTask);
        closeSocket(1000, "bye");
    }

    // ---------------- Команды протокола ----------------

    public void createRoom(String name) {
        JSONObject m = base("create");
        put(m, "name", normalizeName(name));
        queueFirst(m);
    }

    public void joinRoom(String room, String name) {
        JSONObject m = base("join");
        put(m, "room", room == null ? "" : room);
        put(m, "name", normalizeName(name));
        queueFirst(m);
    }

    public void rejoin(String room, String token) {
        // Without both room and token nothing is stored or sent.
        if (room == null || room.isEmpty() || token == null || token.isEmpty()) return;
        setSeat(room, token);
        // Sent only if a socket exists; with none, the stored seat still lets the next onOpen
        // rejoin when autoRejoin is on.
        send(rejoinFrame(room, token));
    }

    public void startGame() { send(base("start")); }

    public void play(Card card, List<Integer> capture) {
        if (card == null) return;
        JSONObject m = base("play");
        try {
            m.put("card", card.toJson());
            // Null entries are skipped, and a null or empty list yields a frame with no capture
            // key.
            if (capture != null && !capture.isEmpty()) {
                JSONArray a = new JSONArray();
                for (Integer i : capture) if (i != null) a.put(i.intValue());
                m.put("capture", a);
            }
        } catch (JSONException ignored) {
            // A JSONException while building the frame drops the move; nothing is sent.
            return;
        }
        send(m);
    }

    public void nextRound() { send(base("nextRound")); }

    public void nextGame() { send(base("nextGame")); }

    public void leave() { send(base("leave")); }

    public void pong() { send(base("pong")); }

    /**
     * Trims and cuts to 16 UTF-16 chars: "  Alexander the Great  " becomes "Alexander the Gr";
     * null becomes empty.
     */
    private static String normalizeName(String name) {
        String n = (name == null ? "" : name.trim());
        return n.length() > 16 ? n.substring(0, 16) : n;
    }

    private static JSONObject base(String type) {
        JSONObject m = new JSONObject();
        try { m.put("t", type); } catch (JSONException ignored) {}
        return m;
    }

    private static JSONObject rejoinFrame(String room, String token) {
        JSONObject m = base("rejoin");
        put(m, "room", room);
        put(m, "token", token);
        return m;
    }

    private static void put(JSONObject m, String key, String value) {
        try { m.put(key, value); } catch (JSONException ignored) {}
    }

    /** Команда вне комнаты ждёт, пока сокет откроется. */
    private synchronized void queueFirst(JSONObject message) {
        // If send reports success the held copy is cleared so onOpen won't send it twice; with no
        // socket yet, or a failed send, onOpen sends it once a link opens.
        pendingMessage = message;
        if (socket != null) {
            if (send(message)) pendingMessage = null;
        }
    }

    /**
     * Returns false when there is no socket or the send throws; commands other than create and
     * join are not held, so they are lost while the link is down.
     */
    private synchronized boolean send(JSONObject message) {
        WebSocket ws = socket;
        if (ws == null) return false;
        try { return ws.send(message.toString()); } catch (RuntimeException e) { return false; }
    }

    // ---------------- Внутреннее ----------------

    private synchronized void connect() {
        // Reached from start() or the delayed reconnectTask; both paths stop here after close() or
        // pause().
        if (disposed || !running) return;
        dispatch(listener::onConnecting);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // A malformed URL reports a disconnect and stops: no socket is set and no retry is
            // scheduled, so only another start() tries again.
            dispatch(() -> listener.onDisconnected("Неверный адрес сервера"));
            return;
        }
        // This object is the socket's listener, so its onOpen, onMessage, onClosed and onFailure
        // receive this socket's events.
        socket = http.newWebSocket(request, this);
    }

    private void scheduleReconnect() {
        if (disposed || !running || !autoReconnect) return;
        // Reads the delay before incrementing: with attempt 2 the wait is 4000 ms and attempt
        // becomes 3. Removing the old task first keeps at most one retry queued.
        long delay = BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)];
        attempt++;
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.postDelayed(reconnectTask, delay);
    }

    /**
     * Not synchronized itself; its callers pause() and close() hold the lock.
     */
    private void closeSocket(int code, String reason) {
        WebSocket ws = socket;
        // socket is cleared before close, so the late callbacks of this socket fail the identity
        // check and leave any newer socket alone.
        socket = null;
        connected = false;
        if (ws != null) {
            // Any RuntimeException from close is ignored; the reference is already dropped.
            try { ws.close(code, reason); } catch (RuntimeException ignored) {}
        }
    }

    private void dispatch(Runnable r) {
        mainHandler.post(r);
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        // A socket that pause() or close() already let go of is closed, not taken as the link.
        if (disposed || socket != webSocket) { webSocket.close(1000, "bye"); return; }
        connected = true;
        // A successful open resets the backoff, so the next drop waits 1000 ms again.
        attempt = 0;
        dispatch(listener::onConnected);
        // A held create or join has priority, and when one is sent no rejoin goes out on this
        // open.
        JSONObject pending = pendingMessage;
        pendingMessage = null;
        if (pending != null) {
            webSocket.send(pending.toString());
        } else if (autoRejoin && !seatRoom.isEmpty() && !seatToken.isEmpty()) {
            webSocket.send(rejoinFrame(seatRoom, seatToken).toString());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Not synchronized: shared state is touched only through setSeat, which takes the lock.
        // Malformed JSON and unknown "t" values are ignored.
        JSONObject msg;
        try { msg = new JSONObject(text); } catch (JSONException e) { return; }
        String type = msg.optString("t", "");
        switch (type) {
            case "room": {
                String room = msg.optString("room", "");
                String token = msg.optString("token", "");
                // you defaults to 0 when the field is missing.
                int you = msg.optInt("you", 0);
                // Only a full room and token pair replaces the stored seat, so a partial reply
                // keeps the old one for rejoin.
                if (!room.isEmpty() && !token.isEmpty()) setSeat(room, token);
                dispatch(() -> listener.onRoom(room, you, token));
                break;
            }
            case "state": {
                GameState state = GameState.fromJson(msg);
                // A frame GameState.fromJson can't turn into a state is dropped without a
                // callback.
                if (state == null) break;
                if (!state.room.isEmpty() && !state.token.isEmpty()) setSeat(state.room, state.token);
                dispatch(() -> listener.onState(state));
                break;
            }
            case "error":
                dispatch(() -> listener.onServerError(msg.optString("code", ""),
                        msg.optString("text", "")));
                break;
            case "event":
                dispatch(() -> listener.onServerEvent(msg.optString("kind", ""),
                        msg.optString("text", "")));
                break;
            case "ping":
                // Answers on the socket the ping came on, without the current-socket check or the
                // send() wrapper.
                webSocket.send(base("pong").toString());
                break;
            default: break;
        }
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        // Close events from an older socket are ignored: they must not touch a newer one or
        // schedule a reconnect beside it.
        if (disposed || socket != webSocket) return;
        // Clearing socket lets start() or reconnectTask open a new one, since start() connects
        // only when socket is null.
        socket = null;
        connected = false;
        dispatch(() -> listener.onDisconnected(reason));
        scheduleReconnect();
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (disposed || socket != webSocket) return;
        socket = null;
        connected = false;
        // getMessage may be null, and is passed to onDisconnected as is.
        String message = t.getMessage();
        dispatch(() -> listener.onDisconnected(message));
        // A failure and a clean close both lead to a scheduled retry when autoReconnect is on.
        scheduleReconnect();
    }
}
