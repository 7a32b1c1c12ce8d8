/*
 * Walks a String token by token by advancing a shared index and count; remainder returns what is
 * left.
 */
package com.ibm.ssm.tree;

/**
 An index/length cursor over a String: x is the index, y the number of characters left.
*/
public class IndLen {
  public int x;
  public int y;

  public IndLen(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Skip leading seps, return the text up to the next sep; il is left on that sep ("" when none is left). */
  public static String getToken(String s, IndLen il, char sep) {
    // y bounds both loops: "a..b" from (0, 4) with '.' gives "a" and leaves x=1, y=3.
    while (il.y > 0 && s.charAt(il.x) == sep) {
      il.x++;
      il.y--;
    }
    int st = il.x;
    while (il.y > 0 && s.charAt(il.x) != sep) {
      il.x++;
      il.y--;
    }
    return s.substring(st, il.x);
  }

  /** The characters not yet taken. */
  public String remainder(String s) {
    return s.substring(x, x + y);
  }
}
