/*
 * Gives a non-copying window on part of a byte array, so tree names and values can be tokenized,
 * compared and searched without building Strings. Most operations move only off and end. Several
 * views, including a token cut by parseTok, can therefore share one array, and writes such as
 * toUpperCase show through every view on it. Indexes returned by the search methods are relative
 * to off, and clone is the way to get bytes of its own.
 */
package com.ibm.ssm.tree;

import java.util.Arrays;

/**
 A mutable view on the bytes arr[off..end) of a byte array. Indexes and lengths are relative to off.
 Text is taken in the platform charset, as the trees store it; case rules are ASCII.
*/
public class Bytes {
  /**
   * Shared zero-length array, so arr is never null, even for a default view or null input.
   */
  static final byte[] EMPTY = new byte[0];
  public byte[] arr = EMPTY;
  public int off;
  public int end;

  public Bytes() {
  }

  public Bytes(String s) {
    set(s);
  }

  /** Another view on the same bytes. */
  public Bytes(Bytes b) {
    set(b.arr, b.off, b.end);
  }

  public Bytes(byte[] arr, int off, int end) {
    set(arr, off, end);
  }

  public Bytes set(byte[] a, int o, int e) {
    // A null array is replaced by EMPTY; o and e are not checked against the array.
    arr = a == null ? EMPTY : a;
    off = o;
    end = e;
    return this;
  }

  public Bytes set(String s) {
    byte[] b = s == null ? EMPTY : s.getBytes();
    return set(b, 0, b.length);
  }

  public int length() {
    return end - off;
  }

  static boolean isBlank(int c) {
    // Any byte 0..32 counts as blank; negative (high-bit) bytes never do.
    return c >= 0 && c <= ' ';
  }

  /** Cut the next blank separated token off the front into arg; null (arg emptied) when none is left. */
  public Bytes parseTok(Bytes arg) {
    return parseTok(arg, ' ');
  }

  /**
   Cut the next token off the front into arg (a view on the same array): leading blanks are skipped, the
   token runs to the next sep (any blank when sep is ' '; empty when sep comes first), and that one separator
   is consumed. Returns arg, or null with arg emptied when no token is left. arg may be this.
  */
  public Bytes parseTok(Bytes arg, char sep) {
    int p = off;
    while (p < end && (sep == ' ' && isSep(arr[p], sep) || arr[p] == ' ' || arr[p] == '\t')) p++;
    int s = p;
    while (p < end && !isSep(arr[p], sep)) p++;
    int e = p;
    // Step over the separator so the next call starts after it; at the end, off just stays at end.
    off = p < end ? p + 1 : p;
    arg.arr = arr;
    arg.off = s;
    arg.end = e;
    // null only when nothing but skipped blanks was left; an empty token between two separators
    // comes back as a non-null empty view.
    return s == end ? null : arg;
  }

  static boolean isSep(int c, char sep) {
    return sep == ' ' ? isBlank(c) : c == sep;
  }

  /**
   Like parseTok(arg), but a token starting with ' or " runs to the matching quote. The token excludes the
   quotes, which stay just outside arg.off/arg.end (see isQuoted); this is left right after the closing quote.
  */
  public Bytes parseQTok(Bytes arg) {
    int p = off;
    while (p < end && isBlank(arr[p])) p++;
    off = p;
    // Not quoted: blank-separated parsing takes over, with off already past the leading blanks.
    if (p >= end || (arr[p] != '\'' && arr[p] != '"')) return parseTok(arg);
    byte q = arr[p];
    int s = ++p;
    while (p < end && arr[p] != q) p++;
    // An unterminated quote takes the rest of the view as the token and leaves off at end.
    off = p < end ? p + 1 : p;
    arg.arr = arr;
    arg.off = s;
    arg.end = p;
    return arg;
  }

  /** True if b was cut from a quoted string: the same quote stands right before off and at end. */
  public static boolean isQuoted(Bytes b) {
    // The quote positions off-1 and end must both lie inside the array; for arr "\"ab\"" with off
    // 1 and end 3, arr[0] and arr[3] are both '"', so this is true.
    if (b == null || b.off < 1 || b.end >= b.arr.length || b.end < b.off) return false;
    int q = b.arr[b.off - 1];
    return (q == '\'' || q == '"') && b.arr[b.end] == q;
  }

  static int upper(int c) {
    // ASCII only: 'a'..'z' move down by 32, and every other value, high-bit bytes included, is
    // unchanged.
    return c >= 'a' && c <= 'z' ? c - 32 : c;
  }

  /** Compare with b[bo..be) byte by byte, bytes unsigned; with prefix, 0 when this starts with it. */
  private int cmp(byte[] b, int bo, int be, boolean ic, boolean prefix) {
    int n = length(), m = be - bo;
    for (int i = 0; i < n && i < m; i++) {
      // Masking with 0xff makes bytes above 127 sort after ASCII instead of as negatives.
      int x = arr[off + i] & 0xff, y = b[bo + i] & 0xff;
      if (ic) {
        x = upper(x);
        y = upper(y);
      }
      if (x != y) return x - y;
    }
    // When equal over the shorter length the longer sorts after; with prefix, "abc" against "ab"
    // gives 0 but "ab" against "abc" gives 2-3 = -1.
    return prefix && n >= m ? 0 : n - m;
  }

  public int compareTo(String s) {
    // A null string sorts before every view, so the view compares greater.
    if (s == null) return 1;
    byte[] b = s.getBytes();
    return cmp(b, 0, b.length, false, false);
  }

  public int compareTo(Bytes b) {
    return cmp(b.arr, b.off, b.end, false, false);
  }

  public int compareToIgnoreCase(String s) {
    if (s == null) return 1;
    byte[] b = s.getBytes();
    return cmp(b, 0, b.length, true, false);
  }

  public int compareToIgnoreCase(Bytes b) {
    return cmp(b.arr, b.off, b.end, true, false);
  }

  /** 0 when this starts with s. */
  public int comparePrefix(String s) {
    byte[] b = s.getBytes();
    return cmp(b, 0, b.length, false, true);
  }

  /** 0 when this starts with b[bo..be). */
  public int comparePrefix(byte[] b, int bo, int be) {
    return cmp(b, bo, be, false, true);
  }

  /** Upper case the ASCII letters in place. */
  public Bytes toUpperCase() {
    // Writes into arr, so other views on the same array change too.
    for (int i = off; i < end; i++) arr[i] = (byte)upper(arr[i]);
    return this;
  }

  /** Drop leading and trailing blanks (control characters included). */
  public Bytes trim() {
    while (off < end && isBlank(arr[off])) off++;
    while (end > off && isBlank(arr[end - 1])) end--;
    return this;
  }

  public int indexOf(char c) {
    return indexOf(c, 0);
  }

  public int indexOf(char c, int from) {
    // A negative from is treated as 0; the result counts from off.
    for (int i = off + Math.max(from, 0); i < end; i++) if (arr[i] == (byte)c) return i - off;
    return -1;
  }

  public int lastIndexOf(char c) {
    for (int i = end - 1; i >= off; i--) if (arr[i] == (byte)c) return i - off;
    return -1;
  }

  private int find(byte[] b, int bo, int be, boolean ic) {
    int m = be - bo;
    outer:
    for (int i = off; i + m <= end; i++) {
      for (int j = 0; j < m; j++) {
        int x = arr[i + j], y = b[bo + j];
        if (x != y && (!ic || upper(x) != upper(y))) continue outer;
      }
      return i - off;
    }
    return -1;
  }

  public int indexOf(String s) {
    byte[] b = s.getBytes();
    return find(b, 0, b.length, false);
  }

  public int indexOf(Bytes b) {
    return find(b.arr, b.off, b.end, false);
  }

  public int indexOfIgnoreCase(Bytes b) {
    return find(b.arr, b.off, b.end, true);
  }

  /** The character at index i, or 0 outside the view. */
  public char charAt(int i) {
    // The byte is masked, so a byte stored as -1 reads as char 255.
    return i >= 0 && i < length() ? (char)(arr[off + i] & 0xff) : 0;
  }

  /** The byte at off, moving off past it. */
  public int getByte() {
    // No check against end; callers test length() first.
    return arr[off++];
  }

  public String substring(int b) {
    return new String(arr, off + b, end - off - b);
  }

  public String substring(int b, int e) {
    // e is clamped to the view's length; b is not checked.
    return new String(arr, off + b, Math.min(e, end - off) - b);
  }

  /** A copy of the viewed bytes in an array of its own. */
  public Object clone() {
    // The copy starts at 0 in a new array, so the clone shares no bytes with this view.
    return new Bytes(Arrays.copyOfRange(arr, off, end), 0, length());
  }

  public String toString() {
    // An empty or reversed view gives "".
    return end > off ? new String(arr, off, end - off) : "";
  }
}
