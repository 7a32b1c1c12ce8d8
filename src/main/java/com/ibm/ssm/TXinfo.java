/*
 * Public-field record whose fields callers set and read directly.
 */
package com.ibm.ssm;

/** Header of an object sent or received: its sequence number and command rc. */
public class TXinfo {
  public int sn;
  public int cmdrc;

  public TXinfo() {}
}
