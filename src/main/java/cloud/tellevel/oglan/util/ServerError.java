/*
 * Turns a server error into text for the user. A non-blank server message is returned trimmed.
 * Otherwise a known code selects a localized string resource, and a null or unrecognized code
 * gives the generic fallback string.
 */
package cloud.tellevel.oglan.util;

import android.content.Context;

import cloud.tellevel.oglan.R;

/** Maps Oglan {code,msg} errors to localized strings, preferring the server msg if present. */
public final class ServerError {
  private ServerError() {}

  public static String text(Context ctx, String code, String serverMsg) {
    // For example, code "room_full" with message " Full " returns "Full", not the room-full
    // resource.
    if (serverMsg != null && !serverMsg.trim().isEmpty()) return serverMsg.trim();
    if (code == null) return ctx.getString(R.string.server_error_fallback);
    switch (code) {
      case "room_full": return ctx.getString(R.string.err_room_full);
      case "bad_room": return ctx.getString(R.string.err_bad_room);
      case "game_started": return ctx.getString(R.string.err_game_started);
      case "not_your_turn": return ctx.getString(R.string.err_not_your_turn);
      case "illegal_move": return ctx.getString(R.string.err_illegal_move);
      case "wrong_phase": return ctx.getString(R.string.err_wrong_phase);
      case "no_room": return ctx.getString(R.string.err_no_room);
      case "bad_type": return ctx.getString(R.string.err_bad_type);
      default: return ctx.getString(R.string.server_error_fallback);
    }
  }
}
