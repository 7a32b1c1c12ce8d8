/*
 * Checked exception TrunkFactory throws for an unknown type code or stream format.
 */
package com.ibm.ssm.tree;

/** No trunk exists for a type code or stream format. */
public class UnsupportedTrunkTypeException extends Exception {
  public UnsupportedTrunkTypeException() {
  }

  public UnsupportedTrunkTypeException(String msg) {
    super(msg);
  }
}
