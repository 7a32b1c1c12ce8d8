/*
 * A plain mutable pair of ints with no behaviour.
 */
package com.ibm.ssm.tree.nob;

/** A pair of ints; Nob.cmdReply sends x as the command code and returns the reply code in y. */
public class XY {
  public int x;
  public int y;
}
