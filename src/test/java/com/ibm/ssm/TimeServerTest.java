/*
 * Runs SSMComHTTPF.main on a daemon thread, which serves the time on port 89, and checks that each
 * client gets a Date.toString-style line within a minute of now, while System.out is captured to
 * check what the server logs. The test is skipped through an assumption wherever port 89 cannot be
 * bound.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** the time server on port 89 (run only where that port can be opened). */
public class TimeServerTest {
  @Test
  public void writesTheTimeAndLogsWhatClientsSend() throws Exception {
    // Binding and closing at once only proves the port can be opened; a failure skips the test
    // rather than failing it.
    try { new ServerSocket(89).close(); } catch (Exception ex) { assumeNoException(ex); }
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(log, true));
    try {
      // A daemon thread, so the server loop does not keep the JVM alive after the test.
      Thread th = new Thread(() -> SSMComHTTPF.main(new String[0]));
      th.setDaemon(true);
      th.start();
      Socket[] s = new Socket[3];
      for (int i = 0; i < s.length; i++) {
        // Retries each connection for about five seconds while the server starts.
        for (int t = 0; s[i] == null; t++) {
          try { s[i] = new Socket("localhost", 89); } catch (Exception ex) { if (t > 50) throw ex; Thread.sleep(100); }
        }
      }
      // All three clients connect before any of them sends.
      for (Socket c : s) c.getOutputStream().write("hi there".getBytes());
      long now = System.currentTimeMillis();
      for (Socket c : s) {
        c.setSoTimeout(10000);
        // readAllBytes returns once the server has written the time and closed the connection.
        String time = new String(c.getInputStream().readAllBytes()).trim();
        // The pattern is the Date.toString layout in a US locale; a parsed time more than 60 s
        // from now fails.
        long t = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time).getTime();
        assertTrue(time, Math.abs(t - now) < 60000);
        c.close();
      }
      try (Socket c = new Socket("localhost", 89)) {   // a client that has sent all it sends still gets the time
        c.setSoTimeout(10000);
        c.getOutputStream().write("bye".getBytes());
        c.shutdownOutput();
        // Even after the client has shut its output, the reply ends with the current year and a
        // newline.
        assertTrue(new String(c.getInputStream().readAllBytes()).endsWith(" " + Calendar.getInstance().get(Calendar.YEAR) + "\n"));
      }
      // a client's data is logged when it is there before the server writes the time, as it is here
      assertTrue(log.toString(), log.toString().contains("read 8/8 'hi there'"));
    } finally {
      System.setOut(out);
    }
  }
}
