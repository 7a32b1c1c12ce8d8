/*
 * Checked exception from loading; the two-argument form keeps the underlying I/O cause.
 */
package com.ibm.ssm.tree;

/** An object's stream could not be parsed into a trunk. */
public class MalformedTrunkException extends Exception {
  public MalformedTrunkException(String msg) {
    super(msg);
  }

  public MalformedTrunkException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
