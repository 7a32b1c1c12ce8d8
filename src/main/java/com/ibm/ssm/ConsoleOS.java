/*
 * Tees console output: each write goes to the saved SSM.origSystemOut, which is flushed at once,
 * and also to consoleFOS while that static is set. Setting or clearing consoleFOS starts or stops
 * the copy.
 */
package com.ibm.ssm;

import java.io.IOException;
import java.io.OutputStream;

/** The virtual console: writes to the original System.out, and to consoleFOS while that is set. */
public class ConsoleOS extends OutputStream {
  /** A copy of the console output goes here while it is not null. */
  public static OutputStream consoleFOS;

  public ConsoleOS() {}

  @Override
  public void write(int b) throws IOException {
    // Single bytes go through the synchronized array write, so both targets get bytes in the same
    // order.
    write(new byte[] { (byte)b }, 0, 1);
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) throws IOException {
    SSM.origSystemOut.write(b, off, len);
    SSM.origSystemOut.flush();
    // Read once into a local, so a concurrent clear between the null test and the write can't
    // cause a NullPointerException.
    OutputStream fos = consoleFOS;
    if (fos != null) fos.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    SSM.origSystemOut.flush();
    OutputStream fos = consoleFOS;
    if (fos != null) fos.flush();
  }
}
