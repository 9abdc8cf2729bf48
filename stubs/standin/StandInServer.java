/*
 * Stand-in for the game's server, which is not rebuilt: a plain WebSocket server on this machine
 * that speaks the protocol of net/GameClient and plays the rules of ../shared/STANDIN.md (rooms of
 * two seats, capture by sums, rounds, scoring, game end). Java-WebSocket serves the socket; JSON is
 * the org.json of android-all. Start: mvn -q test-compile exec:exec@server -Dport=8090 [-Dseed=1]
 */
package standin;

import cloud.tellevel.oglan.model.Card;
import cloud.tellevel.oglan.util.RoomCode;

import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer extends WebSocketServer {

    static final int TARGET = 21;
    private static final String[] SUITS = {"h", "d", "s", "c"};

    private final Long seed;
    private final Random codes = new SecureRandom();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<WebSocket, Player> seated = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in ping");
        t.setDaemon(true);
        return t;
    });

    /** port 0 takes a free one; seed, when not null, makes every room's shuffles repeatable. */
    public StandInServer(int port, Long seed) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.seed = seed;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Long seed = args.length > 1 ? Long.valueOf(args[1]) : null;
        StandInServer server = new StandInServer(port, seed);
        server.start();
        System.out.println("Stand-in game server listening on " + server.url());
    }

    /** The ws:// URL to enter in the app's Settings; waits until the server has bound its port. */
    public String url() throws InterruptedException {
        started.await();
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onStart() {
        pinger.scheduleAtFixedRate(() -> broadcast("{\"t\":\"ping\"}"), 15, 15, TimeUnit.SECONDS);
        pinger.scheduleWithFixedDelay(this::rearmStalledWrites, 50, 50, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    /**
     * Java-WebSocket can lose a write wake-up: a frame sent from a worker thread just as the selector
     * thread ends the socket's previous write stays queued until the next send to that socket. This
     * asks again for the write of a socket that holds queued frames with no write armed.
     */
    private void rearmStalledWrites() {
        for (WebSocket socket : getConnections()) {
            WebSocketImpl c = (WebSocketImpl) socket;
            try {
                if (!c.outQueue.isEmpty() && (c.getSelectionKey().interestOps() & SelectionKey.OP_WRITE) == 0) {
                    onWriteDemand(c);
                }
            } catch (CancelledKeyException e) {
                // The socket is closing: its frames are not sent any more.
            }
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Player p = seated.remove(socket);
        if (p != null && p.socket == socket) {
            p.socket = null;
            try {
                p.room.sendStates();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        try {
            handle(socket, text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(WebSocket socket, String text) throws JSONException {
        JSONObject m;
        try {
            m = new JSONObject(text);
        } catch (JSONException e) {
            error(socket, "bad_type");
            return;
        }
        String type = m.optString("t", "");
        switch (type) {
            case "create": create(socket, m.optString("name", "")); return;
            case "join": join(socket, m.optString("room", ""), m.optString("name", "")); return;
            case "rejoin": rejoin(socket, m.optString("room", ""), m.optString("token", "")); return;
            case "pong": return;
            case "start": case "play": case "nextRound": case "nextGame": case "leave": break;
            default: error(socket, "bad_type"); return;
        }
        Player p = seated.get(socket);
        if (p == null) {
            error(socket, "no_room");
            return;
        }
        Room room = p.room;
        String problem;
        switch (type) {
            case "start": problem = room.start(p); break;
            case "play": problem = room.play(p, Card.fromJson(m.optJSONObject("card")), m.optJSONArray("capture")); break;
            case "nextRound": problem = room.vote(p, Room.ROUND_END); break;
            case "nextGame": problem = room.vote(p, Room.GAME_END); break;
            default: problem = leave(p); break;
        }
        if (problem != null) error(socket, problem);
        else room.sendStates();
    }

    private void create(WebSocket socket, String name) throws JSONException {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < RoomCode.LENGTH; i++) {
                sb.append(RoomCode.ALPHABET.charAt(codes.nextInt(RoomCode.ALPHABET.length())));
            }
            code = sb.toString();
        } while (rooms.containsKey(code));
        Room room = new Room(code, seed == null ? new Random() : new Random(seed));
        rooms.put(code, room);
        seat(socket, room, 0, name);
    }

    private void join(WebSocket socket, String code, String name) throws JSONException {
        String normalized = RoomCode.normalize(code);
        Room room = normalized == null ? null : rooms.get(normalized);
        if (normalized == null) error(socket, "bad_room");
        else if (room == null) error(socket, "no_room");
        else if (!Room.WAITING.equals(room.phase)) error(socket, "game_started");
        else if (room.players[1] != null) error(socket, "room_full");
        else {
            seat(socket, room, 1, name);
            event(room.players[0], "joined", room.players[1].name + " входит в комнату");
        }
    }

    private void seat(WebSocket socket, Room room, int index, String name) throws JSONException {
        Player p = new Player(room, name, Long.toHexString(codes.nextLong()) + Long.toHexString(codes.nextLong()));
        room.players[index] = p;
        attach(socket, p);
    }

    private void rejoin(WebSocket socket, String code, String token) throws JSONException {
        Room room = rooms.get(code);
        Player p = null;
        if (room != null) {
            for (Player q : room.players) if (q != null && q.token.equals(token)) p = q;
        }
        if (p == null) error(socket, "no_room");
        else attach(socket, p);
    }

    private void attach(WebSocket socket, Player p) throws JSONException {
        if (p.socket != null && p.socket != socket) seated.remove(p.socket);
        p.socket = socket;
        seated.put(socket, p);
        JSONObject reply = frame("room");
        reply.put("room", p.room.code);
        reply.put("you", p.seat());
        reply.put("token", p.token);
        socket.send(reply.toString());
        p.room.sendStates();
    }

    /** Frees the seat; the other player takes seat 0 and the room waits again with totals 0. */
    private String leave(Player p) throws JSONException {
        Room room = p.room;
        seated.remove(p.socket);
        Player other = room.players[1 - p.seat()];
        room.players[0] = other;
        room.players[1] = null;
        if (other == null) {
            rooms.remove(room.code);
            return null;
        }
        room.reset();
        event(other, "left", p.name + " выходит из комнаты");
        return null;
    }

    private static void event(Player to, String kind, String text) throws JSONException {
        if (to == null || to.socket == null) return;
        JSONObject m = frame("event");
        m.put("kind", kind);
        m.put("text", text);
        to.socket.send(m.toString());
    }

    private static void error(WebSocket socket, String code) throws JSONException {
        JSONObject m = frame("error");
        m.put("code", code);
        socket.send(m.toString());
    }

    static JSONObject frame(String type) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("t", type);
        return m;
    }

    static final class Player {
        final Room room;
        final String name;
        final String token;
        WebSocket socket;
        int total;
        final List<Card> hand = new ArrayList<>();
        final List<Card> pile = new ArrayList<>();

        Player(Room room, String name, String token) {
            this.room = room;
            this.name = name;
            this.token = token;
        }

        int seat() {
            return room.players[0] == this ? 0 : 1;
        }

        int clubs() {
            int n = 0;
            for (Card c : pile) if ("c".equals(c.suit)) n++;
            return n;
        }

        boolean has(String rank, String suit) {
            return pile.contains(new Card(rank, suit));
        }
    }

    static final class Room {
        static final String WAITING = "waiting";
        static final String PLAYING = "playing";
        static final String ROUND_END = "roundEnd";
        static final String GAME_END = "gameEnd";

        final String code;
        final Random random;
        final Player[] players = new Player[2];
        String phase = WAITING;
        int roundNumber = 1;
        int firstSeat;
        int turn;
        int lastCapturer = -1;
        final List<Card> stock = new ArrayList<>();
        final List<Card> ground = new ArrayList<>();
        final List<String> log = new ArrayList<>();
        final boolean[] votes = new boolean[2];
        JSONObject summary;

        Room(String code, Random random) {
            this.code = code;
            this.random = random;
        }

        /** Back to the waiting room: totals 0, no round. */
        void reset() {
            phase = WAITING;
            roundNumber = 1;
            firstSeat = 0;
            lastCapturer = -1;
            summary = null;
            stock.clear();
            ground.clear();
            log.clear();
            for (Player p : players) {
                if (p == null) continue;
                p.total = 0;
                p.hand.clear();
                p.pile.clear();
            }
        }

        String start(Player p) {
            if (!WAITING.equals(phase) || p.seat() != 0 || players[1] == null) return "wrong_phase";
            deal();
            return null;
        }

        void deal() {
            stock.clear();
            for (String s : SUITS) for (String r : Card.RANKS) stock.add(new Card(r, s));
            Collections.shuffle(stock, random);
            ground.clear();
            lastCapturer = -1;
            summary = null;
            votes[0] = votes[1] = false;
            for (Player p : players) {
                p.hand.clear();
                p.pile.clear();
            }
            for (int i = 0; i < 4; i++) ground.add(stock.remove(stock.size() - 1));
            dealHands();
            turn = firstSeat;
            phase = PLAYING;
        }

        private void dealHands() {
            for (Player p : players) for (int i = 0; i < 4; i++) p.hand.add(stock.remove(stock.size() - 1));
        }

        String play(Player p, Card card, JSONArray capture) throws JSONException {
            if (!PLAYING.equals(phase)) return "wrong_phase";
            if (p.seat() != turn) return "not_your_turn";
            if (card == null || !p.hand.contains(card)) return "illegal_move";
            List<Integer> chosen = new ArrayList<>();
            if (capture != null) for (int i = 0; i < capture.length(); i++) chosen.add(capture.optInt(i, -1));
            Collections.sort(chosen);
            List<List<Integer>> sets = sets(card);
            if (sets.isEmpty() ? !chosen.isEmpty() : !sets.contains(chosen)) return "illegal_move";

            p.hand.remove(card);
            if (chosen.isEmpty()) {
                ground.add(card);
                note(p.name + " кладёт " + card.label());
            } else {
                StringBuilder taken = new StringBuilder();
                for (int i = chosen.size() - 1; i >= 0; i--) {
                    Card c = ground.remove((int) chosen.get(i));
                    p.pile.add(c);
                    taken.insert(0, (i > 0 ? " " : "") + c.label());
                }
                p.pile.add(card);
                lastCapturer = p.seat();
                note(p.name + " берёт " + card.label() + ": " + taken);
            }
            turn = 1 - turn;
            if (players[0].hand.isEmpty() && players[1].hand.isEmpty()) {
                if (!stock.isEmpty()) dealHands();
                else endRound();
            }
            return null;
        }

        /** The capture sets of a card: ascending ground indices. */
        List<List<Integer>> sets(Card card) {
            List<List<Integer>> out = new ArrayList<>();
            if (card.hasSumValue()) {
                sums(card.sumValue(), 0, new ArrayList<>(), out);
            } else {
                for (int i = 0; i < ground.size(); i++) {
                    if (ground.get(i).rank.equals(card.rank)) out.add(Collections.singletonList(i));
                }
            }
            return out;
        }

        private void sums(int left, int from, List<Integer> set, List<List<Integer>> out) {
            if (left == 0) {
                out.add(new ArrayList<>(set));
                return;
            }
            for (int i = from; i < ground.size(); i++) {
                int v = ground.get(i).sumValue();
                if (v < 1 || v > left) continue;
                set.add(i);
                sums(left - v, i + 1, set, out);
                set.remove(set.size() - 1);
            }
        }

        private void note(String line) {
            log.add(0, line);
            if (log.size() > 50) log.remove(50);
        }

        /** Points of the round so far, by seat. */
        int[] points() {
            int[] pts = new int[2];
            Player a = players[0];
            Player b = players[1];
            if (a.pile.size() != b.pile.size()) pts[a.pile.size() > b.pile.size() ? 0 : 1] += 3;
            if (a.clubs() != b.clubs()) pts[a.clubs() > b.clubs() ? 0 : 1] += 1;
            for (int s = 0; s < 2; s++) {
                if (players[s].has("2", "c")) pts[s] += 1;
                if (players[s].has("10", "d")) pts[s] += 2;
            }
            return pts;
        }

        private void endRound() throws JSONException {
            if (lastCapturer >= 0) {
                players[lastCapturer].pile.addAll(ground);
                ground.clear();
            }
            int[] pts = points();
            for (int i = 0; i < 2; i++) players[i].total += pts[i];
            summary = new JSONObject();
            summary.put("points", new JSONArray(pts));
            summary.put("cards", new JSONArray(new int[] {players[0].pile.size(), players[1].pile.size()}));
            summary.put("clubs", new JSONArray(new int[] {players[0].clubs(), players[1].clubs()}));
            summary.put("has2c", new JSONArray(new boolean[] {players[0].has("2", "c"), players[1].has("2", "c")}));
            summary.put("has10d", new JSONArray(new boolean[] {players[0].has("10", "d"), players[1].has("10", "d")}));
            summary.put("totals", new JSONArray(new int[] {players[0].total, players[1].total}));
            summary.put("lastCapturer", lastCapturer);
            votes[0] = votes[1] = false;
            phase = players[0].total >= TARGET || players[1].total >= TARGET ? GAME_END : ROUND_END;
        }

        /** nextRound (in roundEnd) or nextGame (in gameEnd); both seats' votes start it. */
        String vote(Player p, String when) throws JSONException {
            if (!when.equals(phase)) return "wrong_phase";
            votes[p.seat()] = true;
            if (!votes[0] || !votes[1]) return null;
            if (GAME_END.equals(phase)) {
                for (Player q : players) q.total = 0;
                roundNumber = 1;
                firstSeat = 0;
            } else {
                roundNumber++;
                firstSeat = 1 - firstSeat;
            }
            deal();
            return null;
        }

        void sendStates() throws JSONException {
            for (Player p : players) {
                if (p != null && p.socket != null && p.socket.isOpen()) p.socket.send(state(p).toString());
            }
        }

        JSONObject state(Player me) throws JSONException {
            int you = me.seat();
            Player opp = players[1 - you];
            boolean full = opp != null;
            JSONObject o = frame("state");
            o.put("room", code);
            o.put("phase", phase);
            o.put("you", you);
            o.put("token", me.token);
            o.put("target", TARGET);
            o.put("roundNumber", roundNumber);
            int[] pts = full && !WAITING.equals(phase) ? points() : new int[2];
            JSONArray list = new JSONArray();
            for (int i = 0; i < 2; i++) {
                Player p = players[i];
                if (p == null) continue;
                JSONObject info = new JSONObject();
                info.put("name", p.name);
                info.put("connected", p.socket != null);
                info.put("total", p.total);
                info.put("roundPoints", pts[i]);
                info.put("pile", p.pile.size());
                list.put(info);
            }
            o.put("players", list);
            o.put("hand", cards(me.hand));
            o.put("ground", cards(ground));
            o.put("stockCount", stock.size());
            o.put("myPile", me.pile.size());
            o.put("oppPile", full ? opp.pile.size() : 0);
            o.put("myClubs", me.clubs());
            o.put("oppClubs", full ? opp.clubs() : 0);
            o.put("myHas2c", me.has("2", "c"));
            o.put("myHas10d", me.has("10", "d"));
            o.put("oppHas2c", full && opp.has("2", "c"));
            o.put("oppHas10d", full && opp.has("10", "d"));
            boolean onTurn = PLAYING.equals(phase) && turn == you;
            if (PLAYING.equals(phase)) o.put("turn", turn);
            o.put("need", onTurn ? "play" : "none");
            JSONArray options = new JSONArray();
            if (onTurn) {
                for (Card c : me.hand) {
                    JSONObject option = new JSONObject();
                    option.put("card", c.toJson());
                    JSONArray sets = new JSONArray();
                    for (List<Integer> set : sets(c)) sets.put(new JSONArray(set));
                    option.put("sets", sets);
                    options.put(option);
                }
            }
            o.put("options", options);
            o.put("canStart", you == 0 && WAITING.equals(phase) && full);
            o.put("lastEvent", log.isEmpty() ? "" : log.get(0));
            o.put("log", new JSONArray(log));
            if (GAME_END.equals(phase) && players[0].total != players[1].total) {
                int winner = players[0].total > players[1].total ? 0 : 1;
                o.put("winner", winner);
                o.put("loser", 1 - winner);
            }
            if (summary != null) o.put("roundSummary", summary);
            return o;
        }

        private static JSONArray cards(List<Card> cards) throws JSONException {
            JSONArray a = new JSONArray();
            for (Card c : cards) a.put(c.toJson());
            return a;
        }
    }
}
