package cloud.tellevel.oglan.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary of a round. The JSON arrays have two entries, indexed by seat.
 */
public final class RoundSummary {
    /**
     * The "You" fields hold the viewer's entry and the "Opponent" fields the other seat's:
     * {@link #fromJson} reads the arrays from the viewer's seat.
     */
    public final int pointsYou, pointsOpponent;
    public final int cardsYou, cardsOpponent;
    public final int clubsYou, clubsOpponent;
    public final boolean has2cYou, has2cOpponent;
    public final boolean has10dYou, has10dOpponent;
    public final int totalsYou, totalsOpponent;
    public final int lastCapturer; // seat index, or -1

    public RoundSummary(int[] pts, int[] cards, int[] clubs,
                        boolean[] has2c, boolean[] has10d, int[] totals, int lastCapturer) {
        this.pointsYou = at(pts, 0);       this.pointsOpponent = at(pts, 1);
        this.cardsYou  = at(cards, 0);     this.cardsOpponent  = at(cards, 1);
        this.clubsYou  = at(clubs, 0);     this.clubsOpponent  = at(clubs, 1);
        this.has2cYou  = at(has2c, 0);     this.has2cOpponent  = at(has2c, 1);
        this.has10dYou = at(has10d, 0);    this.has10dOpponent = at(has10d, 1);
        this.totalsYou = at(totals, 0);    this.totalsOpponent = at(totals, 1);
        this.lastCapturer = lastCapturer;
    }

    /** {@code you} is the viewer's seat: its entries become the "You" fields. */
    public static RoundSummary fromJson(JSONObject o, int you) {
        if (o == null) return null;
        // lastCapturer defaults to -1 when absent.
        return new RoundSummary(
                ints(o.optJSONArray("points"), you), ints(o.optJSONArray("cards"), you),
                ints(o.optJSONArray("clubs"), you),
                bools(o.optJSONArray("has2c"), you), bools(o.optJSONArray("has10d"), you),
                ints(o.optJSONArray("totals"), you), o.optInt("lastCapturer", -1));
    }

    private static int[] ints(JSONArray a, int you) {
        // The result always has length 2: the viewer's entry first (seat 1 swaps the pair).
        // Missing or short arrays leave 0s, and extra entries are ignored.
        int[] out = new int[2];
        if (a != null) for (int i = 0; i < 2; i++) out[i] = a.optInt(i ^ you, 0);
        return out;
    }

    private static boolean[] bools(JSONArray a, int you) {
        boolean[] out = new boolean[2];
        if (a != null) for (int i = 0; i < 2; i++) out[i] = a.optBoolean(i ^ you, false);
        return out;
    }

    /**
     * Indices past the end of a shorter array from the public constructor give 0 or false.
     */
    private static int at(int[] a, int i)         { return i >= 0 && i < a.length ? a[i] : 0; }
    private static boolean at(boolean[] a, int i) { return i >= 0 && i < a.length && a[i]; }
}
