/*
 * Stores and reads the player's name, the server URL and the current seat (room plus token) in one
 * private SharedPreferences file, opened through the application context. Each getter and setter
 * goes through raw. Missing values read back as empty strings, and setters store null as empty, so
 * callers can test with isEmpty instead of checking for null.
 */
package cloud.tellevel.oglan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import cloud.tellevel.oglan.BuildConfig;

public final class Prefs {
  private static final String FILE = "oglan_prefs";
  private static final String KEY_NAME = "player_name";
  private static final String KEY_SERVER = "server_url";
  private static final String KEY_ROOM = "seat_room";
  private static final String KEY_TOKEN = "seat_token";
  private Prefs() {}

  public static SharedPreferences raw(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  public static String name(Context ctx) {
    return raw(ctx).getString(KEY_NAME, "");
  }
  public static void setName(Context ctx, String name) {
    raw(ctx).edit().putString(KEY_NAME, name == null ? "" : name).apply();
  }

  public static String serverUrl(Context ctx) {
    String v = raw(ctx).getString(KEY_SERVER, "");
    // A blank or whitespace-only value falls back to the build's default URL, so both
    // resetServerUrl and setServerUrl with an empty string restore the default.
    if (v == null || v.trim().isEmpty()) return BuildConfig.DEFAULT_WS_URL;
    String url = v.trim();
    // Migrate a stored URL from the old host to the current one, the host of the default URL.
    if (url.contains("legacy-host.example")) {
      url = url.replace("legacy-host.example", Uri.parse(BuildConfig.DEFAULT_WS_URL).getHost());
      // The rewritten URL is saved back, so later reads skip the migration.
      raw(ctx).edit().putString(KEY_SERVER, url).apply();
    }
    return url;
  }
  public static void setServerUrl(Context ctx, String url) {
    raw(ctx).edit().putString(KEY_SERVER, url == null ? "" : url.trim()).apply();
  }
  public static void resetServerUrl(Context ctx) {
    raw(ctx).edit().remove(KEY_SERVER).apply();
  }

  public static String room(Context ctx)  { return raw(ctx).getString(KEY_ROOM, ""); }
  public static String token(Context ctx) { return raw(ctx).getString(KEY_TOKEN, ""); }
  public static boolean hasSeat(Context ctx) {
    // A seat counts only when both room and token are non-empty, so setSeat with a null token
    // reports no seat.
    return !room(ctx).isEmpty() && !token(ctx).isEmpty();
  }
  public static void setSeat(Context ctx, String room, String token) {
    // Room and token are written in one edit and applied together.
    raw(ctx).edit().putString(KEY_ROOM, room == null ? "" : room)
        .putString(KEY_TOKEN, token == null ? "" : token).apply();
  }
  public static void clearSeat(Context ctx) {
    raw(ctx).edit().remove(KEY_ROOM).remove(KEY_TOKEN).apply();
  }
}
