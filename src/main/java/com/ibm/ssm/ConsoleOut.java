/*
 * A PrintStream with autoflush that gathers written bytes into lines and passes each completed
 * line, without its line end, to SSM.prt. Text after the last newline stays buffered until a
 * newline arrives.
 */
package com.ibm.ssm;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** The System.out that REDIRECTOUT installs: each line written goes through SSM.prt. */
public class ConsoleOut extends PrintStream {

  public ConsoleOut() {
    super(new LineOS(), true);
  }

  /** Collects bytes into lines and hands each line to SSM.prt. */
  static class LineOS extends OutputStream {
    final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /** Set while SSM.prt runs on this thread: a log target that writes to System.out must not loop. */
    static final ThreadLocal<Boolean> inPrt = new ThreadLocal<>();

    @Override
    public synchronized void write(int b) {
      // Only '\n' ends a line, and a trailing '\r' is dropped below, so "ab\r\n" yields "ab".
      if (b != '\n') {
        line.write(b);
        return;
      }
      int n = line.size();
      byte[] arr = line.toByteArray();
      line.reset();
      if (n > 0 && arr[n - 1] == '\r') --n;
      String str = new String(arr, 0, n);
      // This is a re-entry from inside SSM.prt on this thread, so the line goes straight to the
      // original stream instead of looping back into SSM.prt.
      if (inPrt.get() != null) {
        SSM.origSystemOut.println(str);
        return;
      }
      inPrt.set(Boolean.TRUE);
      try {
        SSM.prt(str);
      } finally {
        inPrt.remove();
      }
    }
  }
}
