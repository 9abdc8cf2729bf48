package cloud.tellevel.oglan.util;

/** Canonicalization of Oglan room codes: 4 chars, uppercase, from a 32-symbol alphabet. */
public final class RoomCode {
  public static final int LENGTH = 4;
  /**
   * This holds 24 letters plus 8 digits. I, O, 0 and 1 are left out.
   */
  public static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private RoomCode() {}

  /** Uppercase, strip separators/whitespace -> canonical code, or null if invalid. */
  public static String normalize(String code) {
    if (code == null) return null;
    StringBuilder sb = new StringBuilder(code.length());
    for (int i = 0; i < code.length(); i++) {
      char c = code.charAt(i);
      // Separators are dropped before the length check, so "ab-c d" becomes "ABCD".
      if (Character.isWhitespace(c) || c == '-') continue;
      sb.append(c);
    }
    String s = sb.toString().toUpperCase(java.util.Locale.ROOT);
    if (s.length() != LENGTH) return null;
    for (int i = 0; i < s.length(); i++) {
      if (ALPHABET.indexOf(s.charAt(i)) < 0) return null;
    }
    return s;
  }

  /** Keep only in-alphabet chars, uppercased, max LENGTH (for live input filtering). */
  public static String sanitizeInput(String in) {
    if (in == null) return "";
    String up = in.toUpperCase(java.util.Locale.ROOT);
    StringBuilder sb = new StringBuilder(up.length());
    // Characters outside the alphabet are dropped, not rejected, and the loop stops at LENGTH. For
    // example, "ab-cde" gives "ABCD".
    for (int i = 0; i < up.length() && sb.length() < LENGTH; i++) {
      char c = up.charAt(i);
      if (ALPHABET.indexOf(c) >= 0) sb.append(c);
    }
    return sb.toString();
  }

  public static boolean isValid(String code) { return normalize(code) != null; }
}
