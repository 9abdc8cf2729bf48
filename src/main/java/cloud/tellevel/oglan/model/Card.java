package cloud.tellevel.oglan.model;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable playing card.
 *
 * <p>Rank tokens are kept as the server sends them ({@code "2".."10","J","Q","K","A"}).
 */
public final class Card {

    /** Rank order from low to high for sorting; Ace is high. */
    public static final String[] RANKS = {"2","3","4","5","6","7","8","9","10","J","Q","K","A"};

    public final String rank; // "2".."10","J","Q","K","A"
    public final String suit; // "h" red hearts / "d" red diamonds / "s" black spades / "c" black clubs

    public Card(String rank, String suit) {
        // Null tokens become "" so that equals, hashCode and the string switches never see null; a
        // switch on a null String throws.
        this.rank = rank == null ? "" : rank;
        this.suit = suit == null ? "" : suit;
    }

    /**
     * Parse a JSON object in the format produced by {@link #toJson}. Returns
     * {@code null} on missing/invalid data.
     */
    public static Card fromJson(JSONObject o) {
        // isNull is also true for a missing key, so an absent or JSON-null "r" or "s" both reject
        // the card.
        if (o == null || o.isNull("r") || o.isNull("s")) return null;
        String r = o.optString("r", "");
        String s = o.optString("s", "");
        // A parsed card always has a non-empty rank and suit.
        if (r.isEmpty() || s.isEmpty()) return null;
        return new Card(r, s);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("r", rank);
            o.put("s", suit);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * Sum-game value on the A=1..10 range. J/Q/K have no sum value, so they
     * return {@code -1} as a sentinel.
     */
    public int sumValue() {
        switch (rank) {
            case "2": return 2;
            case "3": return 3;
            case "4": return 4;
            case "5": return 5;
            case "6": return 6;
            case "7": return 7;
            case "8": return 8;
            case "9": return 9;
            case "10": return 10;
            case "A": return 1;
            // J, Q, K and any unknown token all map to -1, and hasSumValue depends on that.
            default: return -1;
        }
    }

    /** True for cards that fit into a sum (2-10, A) - everything except J/Q/K. */
    public boolean hasSumValue() {
        return sumValue() >= 0;
    }

    /** Rank order value (2..14) used for sort order. Unknown ranks return 0. */
    public int order() {
        for (int i = 0; i < RANKS.length; i++) {
            // Only this lookup ignores case, so "j" sorts as 11 like "J" but is not equal to "J".
            // Index 0 ("2") gives 2 and index 12 ("A") gives 14.
            if (RANKS[i].equals(rank.toUpperCase(Locale.ROOT))) return i + 2;
        }
        return 0;
    }

    /** Colour of the suit: h/d red, s/c black. */
    public boolean isRed() {
        // Matching is case-sensitive, and any other suit counts as black.
        return "h".equals(suit) || "d".equals(suit);
    }

    /** Unicode glyph for the suit symbol. */
    public String suitGlyph() {
        switch (suit) {
            case "h": return "\u2665";
            case "d": return "\u2666";
            case "s": return "\u2660";
            case "c": return "\u2663";
            default:  return "?";
        }
    }

    /** Russian suit name. */
    public String suitNameRu() {
        switch (suit) {
            case "h": return "\u0447\u0435\u0440\u0432\u0438"; // червы
            case "d": return "\u0431\u0443\u0431\u043D\u044B"; // бубны
            case "s": return "\u043F\u0438\u043A\u0438";       // пики
            case "c": return "\u0442\u0440\u0435\u0444\u044B"; // трефы
            default:  return "\u043D\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043D\u0430\u044F \u043C\u0430\u0441\u0442\u044C"; // неизвестная масть
        }
    }

    /**
     * Short human-friendly label of the card - e.g. {@code "A♥"} or {@code "10♠"}.
     * Uses {@link #suitGlyph()}.
     */
    public String label() {
        return rank + suitGlyph();
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Card)) return false;
        Card c = (Card) other;
        // The constructor keeps both fields non-null, so no null check is needed.
        return rank.equals(c.rank) && suit.equals(c.suit);
    }

    @Override public int hashCode() {
        return Objects.hash(rank, suit);
    }

    @Override public String toString() {
        return label();
    }
}
