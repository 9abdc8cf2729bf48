/*
 * Holds one player's public status as one entry of the server's player list. fromJson fills every
 * field with a default when its key is missing, and the constructor swaps a null or empty name for
 * a fixed default name.
 */
package cloud.tellevel.oglan.model;

import org.json.JSONObject;

/**
 * Snapshot of a single player.
 */
public final class PlayerInfo {

    public final String name;
    public final boolean connected;
    public final int total;
    public final int roundPoints;
    public final int pile;

    public PlayerInfo(String name, boolean connected, int total, int roundPoints, int pile) {
        this.name = name == null || name.isEmpty() ? "\u0418\u0433\u0440\u043E\u043A" : name; // "Игрок"
        this.connected = connected;
        this.total = total;
        this.roundPoints = roundPoints;
        this.pile = pile;
    }

    public static PlayerInfo fromJson(JSONObject o) {
        // GameState relies on this null result to skip player entries that are not JSON objects.
        if (o == null) return null;
        return new PlayerInfo(
                o.optString("name", "\u0418\u0433\u0440\u043E\u043A"),
                o.optBoolean("connected", false),
                o.optInt("total", 0),
                o.optInt("roundPoints", 0),
                o.optInt("pile", 0));
    }
}
