/*
 * Tests each log destination in turn by changing SSM.logServer and setting reinitLog, so the next
 * SSM.prt reopens the log. The destinations are a numbered file, a socket, log4j, and a path that
 * cannot open. All steps share the same static log state, so they must run in this order.
 */
package com.ibm.ssm;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.nob.Nob;

import java.io.DataInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** LOGSERVER FILE (numbered), host,port and LOG4J targets; REDIRECTOUT sends System.out to the log. */
public class LoggingTest {

  @Test
  public void consoleLinesReachEachLogTarget() throws Exception {
    File dir = Files.createTempDirectory("ssmlog").toFile();
    new File(dir, "ssm0.log").createNewFile();   // taken: the log gets number 1
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><LOGSERVER>FILE " + dir + "/ssm?.log</LOGSERVER>"
        + "<REDIRECTOUT>ON</REDIRECTOUT><STARTUP/></CONFIG></SSMCONFIG>");
    File log = new File(dir, "ssm1.log");
    assertEquals("FILE " + log, SSM.logServer);
    System.out.println("routed line");
    String text = Files.readString(log.toPath());
    // Both the startup line and the redirected System.out line land in ssm1.log.
    assertTrue(text, text.matches("(?s).*\\d+,1 SSM starts.*\\d+,1 routed line\n.*"));

    try (ServerSocket ss = new ServerSocket(0)) {
      SSM.logServer = "localhost," + ss.getLocalPort();
      SSM.reinitLog = true;
      SSM.prt("to the socket");
      ss.setSoTimeout(10000);
      try (Socket s = ss.accept()) {
        s.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The 12-byte header starts with "GMP\n", and FBV reads the body length at offset 8.
        byte[] hdr = new byte[12];
        in.readFully(hdr);
        assertEquals("GMP\n", new String(hdr, 0, 4));   // first a Nob1 WRT XRS LOG object
        byte[] body = new byte[Nob.FBV(hdr, 8)];
        in.readFully(body);
        assertTrue(new String(body).contains("WRT XRS LOG"));
        StringBuilder sb = new StringBuilder();   // then lines as length-prefixed pieces
        while (sb.indexOf("to the socket\n") < 0) {
          // Each piece is one length byte followed by at most 255 bytes; pieces are gathered until
          // the line appears.
          byte[] b = new byte[in.readUnsignedByte()];
          in.readFully(b);
          sb.append(new String(b));
        }
      }
    }

    StringWriter sw = new StringWriter();
    Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%p %m%n"), sw));
    // DEBUG level lets the DEBUG line that prt writes pass the root logger.
    Logger.getRootLogger().setLevel(Level.DEBUG);
    SSM.logServer = "LOG4J";
    SSM.reinitLog = true;
    SSM.prt("to log4j");
    assertTrue(sw.toString(), sw.toString().contains("DEBUG to log4j\n"));

    // neither the log file nor the fallback /SSMconsole.log opens (a folder here, as root opens any file):
    // the lines go to the console and the caller goes on
    File fallback = new File("/SSMconsole.log");
    // Runs only if the fallback folder can be created, and removes it afterwards; prt returning
    // without an exception is the check.
    if (fallback.mkdir()) try {
      SSM.logServer = "FILE " + dir + "/no/such/ssm.log";
      SSM.reinitLog = true;
      SSM.prt("nowhere");
    } finally {
      fallback.delete();
    }
  }
}
