/*
 * Mutable offset and length pair that Nobr's Nob1 readers fill in, so one instance is reused
 * across calls.
 */
package com.ibm.ssm.tree.nob;

/** An offset and a length in a byte array (value and length lookups of Nob). */
public class PtrLen {
  public int off;
  public int len;

  public PtrLen() {
  }
}
