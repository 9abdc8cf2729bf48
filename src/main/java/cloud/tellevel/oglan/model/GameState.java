/*
 * Turns one JSON snapshot from the server into an immutable view of the game for one seat.
 * fromJson(String) parses the text and passes the object to fromJson(JSONObject), which fills a
 * private Builder field by field, dropping malformed players, cards, options and empty log lines.
 * The constructor then copies the Builder's fields, wrapping its lists as unmodifiable views. The
 * query methods below only read these fields, mostly comparing seat numbers such as turn, winner
 * and loser against you, so a new server message means building a new instance.
 */
package cloud.tellevel.oglan.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of the game from the point of view of one player, parsed from
 * the server's JSON.
 *
 * <h3>Phases ({@link #phase})</h3>
 * <ul>
 *   <li>{@code waiting}  - before the game starts.</li>
 *   <li>{@code playing} - an active round.</li>
 *   <li>{@code roundEnd}- end of a round.</li>
 *   <li>{@code gameEnd} - end of the game.</li>
 * </ul>
 */
public final class GameState {

    public static final String PHASE_WAITING  = "waiting";
    public static final String PHASE_PLAYING  = "playing";
    public static final String PHASE_ROUND_END = "roundEnd";
    public static final String PHASE_GAME_END  = "gameEnd";

    /** {@code need} field - the player's status for the current turn. */
    public static final String NEED_NONE = "none";
    public static final String NEED_PLAY = "play";

    // Header info
    public final String room;
    public final String phase;
    /**
     * Seat of the viewer; opponentSeat() and the seat checks below treat the game as having seats
     * 0 and 1.
     */
    public final int    you;          // seat index
    public final String token;
    public final int    target;       // points to end the game
    public final int    roundNumber;

    // Players
    public final List<PlayerInfo> players;

    // Table
    public final List<Card> hand;
    public final List<Card> ground;
    public final int stockCount;
    public final int myPile;
    public final int oppPile;
    public final int myClubs;
    public final int oppClubs;
    public final boolean myHas2c;     // we captured the 2♣
    public final boolean myHas10d;    // we captured the 10♦
    public final boolean oppHas2c;
    public final boolean oppHas10d;

    // Turn / status
    public final Integer turn;        // seat index or null
    public final String  need;        // {@link #NEED_NONE} / {@link #NEED_PLAY}
    public final List<PlayOption> options;
    public final boolean canStart;

    // Event log
    public final String lastEvent;
    public final List<String> log;

    // End of the game
    public final Integer winner;
    public final Integer loser;
    public final RoundSummary roundSummary;

    /**
     * The lists are wrapped, not copied; this holds up because the Builder is local to fromJson
     * and dropped after this call, so nothing else can reach the backing lists.
     */
    private GameState(Builder b) {
        this.room = b.room;
        this.phase = b.phase;
        this.you = b.you;
        this.token = b.token;
        this.target = b.target;
        this.roundNumber = b.roundNumber;
        this.players = Collections.unmodifiableList(b.players);
        this.hand = Collections.unmodifiableList(b.hand);
        this.ground = Collections.unmodifiableList(b.ground);
        this.stockCount = b.stockCount;
        this.myPile = b.myPile;
        this.oppPile = b.oppPile;
        this.myClubs = b.myClubs;
        this.oppClubs = b.oppClubs;
        this.myHas2c = b.myHas2c;
        this.myHas10d = b.myHas10d;
        this.oppHas2c = b.oppHas2c;
        this.oppHas10d = b.oppHas10d;
        this.turn = b.turn;
        this.need = b.need;
        this.options = Collections.unmodifiableList(b.options);
        this.canStart = b.canStart;
        this.lastEvent = b.lastEvent;
        this.log = Collections.unmodifiableList(b.log);
        this.winner = b.winner;
        this.loser = b.loser;
        this.roundSummary = b.roundSummary;
    }

    public static GameState fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            // Any parse failure falls to the catch and yields null, so callers see the same null
            // for empty text and for malformed text.
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public static GameState fromJson(JSONObject o) {
        if (o == null) return null;
        Builder b = new Builder();
        b.room = o.optString("room", "");
        b.phase = o.optString("phase", "");
        b.you = o.optInt("you", 0);
        b.token = o.optString("token", "");
        // Defaults match the Builder's own, so a message without target or roundNumber gives 21
        // and 1 either way.
        b.target = o.optInt("target", 21);
        b.roundNumber = o.optInt("roundNumber", 1);

        JSONArray players = o.optJSONArray("players");
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                // optJSONObject gives null for a non-object entry, and PlayerInfo.fromJson returns
                // null for that, so such entries are skipped instead of failing the whole parse.
                PlayerInfo p = PlayerInfo.fromJson(players.optJSONObject(i));
                if (p != null) b.players.add(p);
            }
        }
        b.hand.addAll(cards(o.optJSONArray("hand")));
        b.ground.addAll(cards(o.optJSONArray("ground")));
        b.stockCount = o.optInt("stockCount", 0);
        b.myPile = o.optInt("myPile", 0);
        b.oppPile = o.optInt("oppPile", 0);
        b.myClubs = o.optInt("myClubs", 0);
        b.oppClubs = o.optInt("oppClubs", 0);
        b.myHas2c = o.optBoolean("myHas2c", false);
        b.myHas10d = o.optBoolean("myHas10d", false);
        b.oppHas2c = o.optBoolean("oppHas2c", false);
        b.oppHas10d = o.optBoolean("oppHas10d", false);
        // Uses optNullableInt so a missing turn stays null instead of turning into 0, which would
        // look like seat 0's turn.
        b.turn = optNullableInt(o, "turn");
        b.need = o.optString("need", NEED_NONE);
        b.canStart = o.optBoolean("canStart", false);

        JSONArray opts = o.optJSONArray("options");
        if (opts != null) {
            for (int i = 0; i < opts.length(); i++) {
                // parseOption returns null when the option's card is missing or incomplete, so
                // that option is left out.
                PlayOption p = parseOption(opts.optJSONObject(i));
                if (p != null) b.options.add(p);
            }
        }
        b.lastEvent = o.optString("lastEvent", "");
        JSONArray log = o.optJSONArray("log");
        if (log != null) {
            for (int i = 0; i < log.length(); i++) {
                String line = log.optString(i, "");
                if (!line.isEmpty()) b.log.add(line);
            }
        }
        b.winner = optNullableInt(o, "winner");
        // Like turn, these stay null when absent; isDraw() relies on a null winner.
        b.loser = optNullableInt(o, "loser");
        // Stays null when the server sends no roundSummary object. Its arrays are by seat, so the
        // viewer's seat picks which entry is "You".
        b.roundSummary = RoundSummary.fromJson(o.optJSONObject("roundSummary"), b.you);
        return new GameState(b);
    }

    /**
     * Returns an empty list for a missing array, and skips entries Card.fromJson rejects, so hand
     * and ground never contain null.
     */
    private static List<Card> cards(JSONArray a) {
        List<Card> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            Card c = Card.fromJson(a.optJSONObject(i));
            if (c != null) out.add(c);
        }
        return out;
    }

    private static PlayOption parseOption(JSONObject o) {
        if (o == null) return null;
        Card card = Card.fromJson(o.optJSONObject("card"));
        if (card == null) return null;
        List<List<Integer>> sets = new ArrayList<>();
        JSONArray setsArr = o.optJSONArray("sets");
        if (setsArr != null) {
            for (int i = 0; i < setsArr.length(); i++) {
                JSONArray set = setsArr.optJSONArray(i);
                // Non-array entries in sets are skipped rather than added as empty sets, which
                // would make hasCapture() report a capture.
                if (set == null) continue;
                List<Integer> ids = new ArrayList<>();
                // A non-integer id becomes -1, so the inner list keeps the same length and order
                // as the server's array.
                for (int j = 0; j < set.length(); j++) ids.add(set.optInt(j, -1));
                sets.add(ids);
            }
        }
        return new PlayOption(card, sets);
    }

    private static Integer optNullableInt(JSONObject o, String field) {
        // Both a missing key and an explicit JSON null give null; a present but non-numeric value
        // falls back to 0.
        if (o.has(field) && !o.isNull(field)) {
            return o.optInt(field, 0);
        }
        return null;
    }

    /**
     * Finds a {@link PlayOption} for the card that the current player holds
     * in their hand at {@code handIndex}. Returns {@code null} if the index is
     * out of range or the card at that index is not among the legal options.
     */
    public PlayOption optionAt(int handIndex) {
        // Guards the get below, which would throw for an index outside the hand.
        if (handIndex < 0 || handIndex >= hand.size()) return null;
        Card c = hand.get(handIndex);
        for (PlayOption opt : options) {
            // Matches by rank and suit through Card.equals; if two options share a card, the first
            // one in the server's order wins.
            if (opt.card.equals(c)) return opt;
        }
        return null;
    }

    public boolean isMyTurn() {
        // The null check must come first, since turn == you unboxes turn and would throw on null.
        return turn != null && turn == you;
    }

    public PlayerInfo me() {
        return you >= 0 && you < players.size() ? players.get(you) : null;
    }

    public PlayerInfo opponent() {
        int other = opponentSeat();
        return other >= 0 && other < players.size() ? players.get(other) : null;
    }

    public int opponentSeat() {
        // Any value other than 0 maps to seat 0, so you = 1 gives 0 and you = 0 gives 1.
        return you == 0 ? 1 : 0;
    }

    public boolean isWinner() {
        return winner != null && winner == you;
    }

    public boolean isLoser() {
        return loser != null && loser == you;
    }

    public boolean isDraw() {
        // A draw needs the gameEnd phase and no winner; loser is not consulted.
        return isGameEnd() && winner == null;
    }

    public boolean isHost() {
        return you == 0;
    }

    public boolean isWaiting()   { return PHASE_WAITING.equals(phase); }
    public boolean isPlaying()   { return PHASE_PLAYING.equals(phase); }
    public boolean isRoundEnd()  { return PHASE_ROUND_END.equals(phase); }
    public boolean isGameEnd()   { return PHASE_GAME_END.equals(phase); }

    /**
     * Returns a copy of the first {@code maxLines} entries of the log.
     */
    public List<String> headLog(int maxLines) {
        // Example: with 3 log lines and maxLines 5, min(5, 3) = 3 and all three lines come back;
        // the result is a fresh ArrayList, so the caller can change it without touching this
        // snapshot.
        if (maxLines <= 0 || log.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(log.subList(0, Math.min(maxLines, log.size())));
    }

    /** Mutable builder used by {@link #fromJson(JSONObject)}. */
    private static final class Builder {
        /**
         * These defaults mirror the ones fromJson passes to optString and optInt; numeric fields
         * without one start at 0 and the Integer fields at null.
         */
        String room = "";
        String phase = "";
        int you = 0;
        String token = "";
        int target = 21;
        int roundNumber = 1;
        final List<PlayerInfo> players = new ArrayList<>();
        final List<Card> hand = new ArrayList<>();
        final List<Card> ground = new ArrayList<>();
        int stockCount;
        int myPile;
        int oppPile;
        int myClubs;
        int oppClubs;
        boolean myHas2c;
        boolean myHas10d;
        boolean oppHas2c;
        boolean oppHas10d;
        Integer turn;
        /**
         * need starts at NEED_NONE so a message without need never leaves it null.
         */
        String need = NEED_NONE;
        final List<PlayOption> options = new ArrayList<>();
        boolean canStart;
        String lastEvent = "";
        final List<String> log = new ArrayList<>();
        Integer winner;
        Integer loser;
        RoundSummary roundSummary;
    }
}
