/*
 * Formats debug output: the current call stack as text, and hex dumps with an offset column, 16
 * hex bytes a line and a printable-character column. The printing forms send their text through
 * NB.prt.
 */
package com.ibm.ssm.tree.nob;

/** Debug helpers: call stack text and hex forms of bytes. */
public class Ribo {
  static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /** The caller's stack, one frame a line. */
  public static String callStack() {
    StringBuffer sb = new StringBuffer();
    StackTraceElement[] st = new Throwable().getStackTrace();
    // Starts at 1 to skip callStack's own frame.
    for (int i = 1; i < st.length; i++) sb.append("  at ").append(st[i]).append('\n');
    return sb.toString();
  }

  /** Print a hex dump of the whole array. */
  public static void hexdump(byte[] arr) {
    hexdump(arr, 0, arr == null ? 0 : arr.length);
  }

  /** Print a hex dump of len bytes from off (clipped to the array). */
  public static void hexdump(byte[] arr, int off, int len) {
    StringBuffer sb = new StringBuffer();
    hexdump(arr, off, len, sb);
    NB.prt(sb.toString());
  }

  /** Append a hex dump of len bytes from off: lines of offset, 16 bytes in hex, and their printable characters. */
  public static void hexdump(byte[] arr, int off, int len, StringBuffer sb) {
    if (arr == null) {
      sb.append("(null)");
      return;
    }
    // end is computed before off is clamped, so a negative off shortens the dump.
    int end = Math.min(arr.length, off + len);
    if (off < 0) off = 0;
    for (int line = off; line < end; line += 16) {
      if (line > off) sb.append('\n');
      String addr = Integer.toHexString(line);
      // The offset is padded with zeros to six hex digits.
      sb.append("00000000", 0, Math.max(0, 6 - addr.length())).append(addr).append(": ");
      // A short last line is padded so its character column lines up.
      for (int i = line; i < line + 16; i++) sb.append(i < end ? hexb(arr[i]) + " " : "   ");
      sb.append(' ');
      for (int i = line; i < line + 16 && i < end; i++) {
        int c = arr[i] & 0xff;
        // Bytes outside printable ASCII show as '.'.
        sb.append(c >= 32 && c < 127 ? (char) c : '.');
      }
    }
  }

  /** Two hex digits of the low byte of b. */
  public static String hexb(int b) {
    // Only the low 8 bits of b are used.
    return new String(new char[] {HEX[(b >> 4) & 15], HEX[b & 15]});
  }

  /** Hex digits of i. */
  public static String hex(int i) {
    return Integer.toHexString(i).toUpperCase();
  }
}
