/*
 * Starts the shared server with a TCP listener on 1808, which the sample clients use, plus
 * on-demand start and stop commands, and two objects that answer GETOBJ-style commands. Clients
 * send framed packets over SSMComTCP or Nob, and replies are matched by sequence number. The tests
 * also cover console start and stop, the sample mains' printed output, packets that are too long
 * or cut short, the allowIP filter, how long a wait for a reply lasts, and clone keeping its own
 * session.
 */
package com.ibm.ssm;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.nob.Nob;
import com.ibm.ssm.util.ChessGame;
import com.ibm.ssm.util.IngestSample;
import com.ibm.ssm.util.NobCRtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** TCP service, sample clients, and the TCP error paths. */
public class TcpServiceTest {
  static int port, port2;

  @BeforeClass
  public static void startServer() throws Exception {
    port = 1808;   // the port ChessGame and NobCRtest call
    port2 = TestServer.freePort();
    String get = "LIB com.ibm.ssm.SSMcmds cmdGetObj";
    // STOP reuses cmdStart; given a port, it stops that listener. LBMAILYEH's root value "yeh" is
    // checked as part of the reply.
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP><S1>STARTTCP</S1></STARTUP>"
        + "<CMDSTARTTCP>LIB com.ibm.ssm.SSMComTCP cmdStart<PORT>" + port + "</PORT></CMDSTARTTCP>"
        + "<CMDSTARTTCP2>LIB com.ibm.ssm.SSMComTCP cmdStart<PORT>" + port2 + "</PORT></CMDSTARTTCP2>"
        + "<CMDSTOP>LIB com.ibm.ssm.SSMComTCP cmdStart</CMDSTOP></CONFIG></SSMCONFIG>",
        "LBMAILYEH", "<LBMAILYEH>yeh<MARK>yehReply</MARK><CMDINGEST>" + get + "</CMDINGEST><CMDINGESTNOB1>"
        + get + "</CMDINGESTNOB1></LBMAILYEH>",
        "LBDOC-SANDBOX", "<LBDOC-SANDBOX><MARK>sandboxReply</MARK><CMDGETSODC>" + get
        + "</CMDGETSODC></LBDOC-SANDBOX>");
    // Every test needs the STARTUP listener, so setup waits until it accepts connections.
    TestServer.await(port);
  }

  /** Waits until something listens on p. */
  @Test
  public void answersNobrNob1AndAliveOnTheSameSocket() throws Exception {
    SSMComTCP c = new SSMComTCP("localhost," + port);
    assertTrue(c.connect());
    // a SKIP packet is passed over without a reply
    c.os.write(new byte[] { 'n', 'b', 0, 1, 0, 0, 0, 0, 0, 0, 0, 4, 'S', 'K', 'I', 'P' });
    Tree cmd = TrunkFactory.newTree();
    cmd.changeValue("WRT LBMAILYEH INGEST");
    // A successful send returns 0.
    assertEquals(0, c.sendObj(cmd, 0, 5));
    TXinfo ti = new TXinfo();
    Tree resp = c.recvObj(ti, 10000);
    // The reply carries the request's sequence number 5 with 0x8000 set.
    assertEquals(0x8005, ti.sn);
    assertEquals(resp.list(), "yehReply", resp.value("MARK"));
    assertEquals("yeh", resp.value());   // the XML object's root value too
    String alive = c.isServerAlive();
    assertTrue(alive, alive.contains("I'm here"));
    c.release();

    // The command is the root value, set through an empty name; cmdReply connects, sends and reads
    // back a Nob reply.
    Nob nb = new Nob().addsel("", "WRT LBMAILYEH INGESTNOB1");
    Nob reply = nb.cmdReply("localhost," + port, nb);
    assertEquals("yehReply", reply.valueString("MARK"));   // a Nob1 body came back
    nb.closeSocket();
  }

  @Test
  public void consoleStartAndStop() throws Exception {
    // The listener runs on its own thread, so "Started" is returned before it accepts connections.
    assertTrue(TestServer.run("STARTTCP2").value().contains("Started"));
    TestServer.await(port2);
    while (!listening(port2)) Thread.sleep(20);   // STOP closes the listener's socket once it holds it
    assertTrue(TestServer.run("STOP " + port2).value().startsWith("Stopping"));
    try {   // the accepting thread lets go of the socket a moment after the close
      // Connects every 100 ms for up to five seconds, until the connection is refused.
      for (int i = 0; i < 50; i++) { new Socket("localhost", port2).close(); Thread.sleep(100); }
      fail("still listening");
    } catch (ConnectException expected) { }
    // A second STOP finds no session for the port.
    assertEquals("Couldn't find a communication session for port " + port2 + ".",
        TestServer.run("STOP " + port2).value());
  }

  static boolean listening(int p) {
    // Walks the SSM.comList chain; a TCP com for port p counts only once its server socket is set.
    for (SSMCom c = SSM.comList; c != null; c = c.comListNext)
      if (c instanceof SSMComTCP && ((SSMComTCP)c).listenPort == p && ((SSMComTCP)c).ssock != null) return true;
    return false;
  }

  @Test
  public void sampleClientsPrintTheReply() throws Exception {
    File f = File.createTempFile("ingest", ".html");
    Files.writeString(f.toPath(), "<P>from\nfile</P>");
    // ChessGame takes no arguments and calls port 1808.
    String out = output(() -> ChessGame.main(new String[0]));
    assertTrue(out, out.contains("LBMAILYEH INGEST") && out.contains("yehReply"));
    out = output(() -> IngestSample.main(new String[] { "localhost:" + port, f.getPath() }));
    assertTrue(out, out.contains("fromfile") && out.contains("yehReply"));
    // When the file is missing, nothing is sent and neither the preamble nor a reply is printed.
    out = output(() -> IngestSample.main(new String[] { "localhost:" + port, f.getPath() + ".none" }));
    assertFalse(out, out.contains("Stuff to") || out.contains("yehReply"));   // nothing sent
    out = output(() -> NobCRtest.main(new String[0]));
    assertTrue(out, out.contains("MARK: 'sandboxReply'"));
  }

  /** What r prints on System.out and on the console. */
  static String output(Runnable r) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(bos, true));
    ConsoleOS.consoleFOS = bos;
    try { r.run(); }
    finally { ConsoleOS.consoleFOS = null; System.setOut(out); }
    return bos.toString();
  }

  @Test
  public void badPacketsAndDisallowedAddressesCloseTheConnection() throws Exception {
    assertClosed(new byte[] { 'n', 'b', 0, 1, 0, 0, 0, 0, 0x7f, 0, 0, 0 }, false);   // length over 10 MB
    assertClosed(new byte[] { 'n', 'b', 0, 1, 0, 0, 0, 0, 0, 0, 0, 100, 'N', 'o' }, true); // ends early
    // Only addresses starting with 10.99. may connect, so a localhost connection is closed without
    // any data being sent.
    SSMComTCP.allowIP = new String[] { "10.99." };
    try {
      assertClosed(new byte[0], false);
      // Adding "127." lets localhost through again; allowIP goes back to null in finally so other
      // tests are not filtered.
      SSMComTCP.allowIP = new String[] { "10.99.", "127." };
      SSMComTCP c = new SSMComTCP("localhost," + port);
      assertTrue(c.connect());
      assertNotNull(c.isServerAlive());
      c.release();
    } finally { SSMComTCP.allowIP = null; }
  }

  @Test(timeout = 20000)
  public void aWaitForAReplyEndsWithItsTimeOrItsConnection() throws Exception {
    try (ServerSocket peer = new ServerSocket(0)) {   // a peer that never replies
      SSMComTCP c = new SSMComTCP("localhost," + peer.getLocalPort());
      assertTrue(c.connect());
      Socket p = peer.accept();
      // The receive loop has to run so that a closed connection can end a pending wait.
      c.recvLoop(0);
      TXinfo ti = new TXinfo();
      ti.sn = 5;
      // With no reply within 300 ms, the wait returns null.
      assertNull(c.recvObj(ti, 300));
      new Thread(() -> { try { Thread.sleep(300); p.close(); } catch (Exception ex) { } }).start();
      assertNull(c.recvObj(ti, 0));   // the peer closes: the RecvLoop ends, and so does the wait
    }
  }

  @Test
  public void aCloneHasASessionOfItsOwn() {
    // A clone must get its own session, must leave the original's session id as it was, and must
    // not fail when sctx is null.
    SSMComTCP c = new SSMComTCP();
    c.sctx = new SSMSessCtx();
    c.sctx.sessionId.set("S7");
    assertNotSame(c.sctx, ((SSMComTCP)c.clone()).sctx);
    assertEquals("S7", c.sctx.sessionId.toString());   // the original keeps its session
    c.sctx.release();
    c.sctx = null;
    c.clone();
  }

  /** Sends data (then closes our side when shut) and expects the server to close the connection. */
  static void assertClosed(byte[] data, boolean shut) throws Exception {
    try (Socket s = new Socket("localhost", port)) {
      s.setSoTimeout(5000);
      s.getOutputStream().write(data);
      if (shut) s.shutdownOutput();
      assertEquals(-1, s.getInputStream().read());
    }
  }
}
