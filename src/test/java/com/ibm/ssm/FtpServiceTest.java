/*
 * Tests the FTP listener with a small client that speaks the control protocol line by line and
 * opens its own data socket for active-mode uploads. Setup points the upload folder at a temp
 * directory and starts a server with the accounts joe and toBilling, plus the SFTP account used
 * for billing uploads. Each test opens its own Client, so logins never carry over between tests.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** the FTP service, with a minimal active-mode client. */
public class FtpServiceTest {
  static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    port = TestServer.freePort();
    // Set before start so that uploads land in a folder the tests can read back.
    SSMComFTP.baseDir = Files.createTempDirectory("ftp").toString();
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP><S1>STARTFTP</S1></STARTUP>"
      + "<CMDSTARTFTP>LIB com.ibm.ssm.SSMComFTP cmdStart<PORT>" + port + "</PORT><USERS><joe>pw</joe>"
      + "<toBilling>pw</toBilling></USERS><SFTPUSER>bill</SFTPUSER><SFTPPASSWORD>p\"w x</SFTPPASSWORD></CMDSTARTFTP></CONFIG></SSMCONFIG>");
  }

  /** One control connection: each command gets one reply line. */
  static class Client implements AutoCloseable {
    Socket s;
    BufferedReader in;
    OutputStream out;

    Client() throws Exception {
      // Retries every 100 ms; once t passes 50, the connect exception is rethrown.
      for (int t = 0; s == null; t++) {
        try { s = new Socket("localhost", port); } catch (Exception ex) { if (t > 50) throw ex; Thread.sleep(100); }
      }
      s.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      out = s.getOutputStream();
      // The greeting comes before any command; reading it here keeps later replies in step with
      // their commands.
      assertEquals("220 (ftp)", in.readLine());
    }

    String cmd(String line) throws Exception {
      out.write((line + "\r\n").getBytes());
      return in.readLine();
    }

    /** Active mode: PORT to a local data socket, STOR, send the bytes; returns the two replies. */
    String stor(String name, String data) throws Exception {
      try (ServerSocket ds = new ServerSocket(0)) {
        int p = ds.getLocalPort();
        // PORT takes four address bytes, then the port as high and low byte: for port 50000, 50000
        // >> 8 is 195 and 50000 & 255 is 80.
        assertEquals("200 Port command sucessful.", cmd("PORT 127,0,0,1," + (p >> 8) + "," + (p & 255)));
        String r = cmd("STOR " + name);
        // Closing the data socket after writing ends the upload, and only then does the second
        // reply arrive.
        try (Socket d = ds.accept()) { d.getOutputStream().write(data.getBytes()); }
        return r + "|" + in.readLine();
      }
    }

    public void close() throws Exception { s.close(); }
  }

  @Test
  public void storesFilesAndAnswersCommands() throws Exception {
    try (Client c = new Client()) {
      assertEquals("331 User name ok, need password", c.cmd("USER joe"));
      assertEquals("230 User logged in", c.cmd("PASS pw"));
      assertEquals("215 UNIX", c.cmd("SYST"));
      assertEquals("200 directory changed to /in", c.cmd("CWD /in"));
      assertEquals("257 /in", c.cmd("PWD"));
      assertEquals("200 Switched to I mode.", c.cmd("TYPE I"));
      // only the last part of the name is kept
      assertEquals("150 File status ok, about to open data connection.|250 transfer completed.",
        c.stor("../x/trip.txt", "trip data"));
      // The ../x/ part was dropped, so the file sits directly in baseDir.
      assertEquals("trip data", Files.readString(new File(SSMComFTP.baseDir, "trip.txt").toPath()));
      assertEquals("250 file deleted", c.cmd("DELE trip.txt"));  // the server keeps it
      assertTrue(new File(SSMComFTP.baseDir, "trip.txt").exists());
      assertEquals("220", c.cmd("LIST"));
      assertEquals("220", c.cmd("RETR trip.txt"));
      assertEquals("502 not implemented", c.cmd("NOOP"));
      // no one listens on the data port: the transfer fails
      int p = TestServer.freePort();
      c.cmd("PORT 127,0,0,1," + (p >> 8) + "," + (p & 255));
      assertEquals("150 File status ok, about to open data connection.", c.cmd("STOR lost.txt"));
      // The 451 arrives as a second line after the 150.
      assertEquals("451 transfer failed.", c.in.readLine());   // a failure code, not 226
      assertEquals("220", c.cmd("QUIT"));
    }
  }

  @Test
  public void onlyAnAccountsPasswordLogsIn() throws Exception {
    try (Client c = new Client()) {
      assertEquals("530 Not logged in.", c.cmd("STOR x.txt"));
      // PASS before any USER fails, and a wrong password afterwards leaves the session logged out.
      assertEquals("530 Login incorrect.", c.cmd("PASS pw"));
      c.cmd("USER joe");
      assertEquals("530 Login incorrect.", c.cmd("PASS bad"));
      assertEquals("530 Not logged in.", c.cmd("CWD /in"));
      c.cmd("USER toBilling");
      assertEquals("230 User logged in", c.cmd("PASS pw"));
    }
  }

  @Test
  public void eachCommandGetsOneReplyHoweverItArrives() throws Exception {
    try (Client c = new Client()) {
      // Three commands in one write still get three separate replies, in order.
      c.out.write("USER joe\r\nPASS pw\r\nSYST\r\n".getBytes());   // three in one write
      assertEquals("331 User name ok, need password", c.in.readLine());
      assertEquals("230 User logged in", c.in.readLine());
      assertEquals("215 UNIX", c.in.readLine());
      c.out.write("CW".getBytes());   // one split over two writes
      c.out.flush();
      // The pause lets the server read "CW" alone; "D /a" then completes it to "CWD /a".
      Thread.sleep(300);
      assertEquals("200 directory changed to /a", c.cmd("D /a"));
      // A 600-byte name overflows the 256-byte buffer, so the line has to be built from several
      // reads.
      String dir = "/" + "d".repeat(600);   // longer than the 256 byte buffer
      assertEquals("200 directory changed to " + dir, c.cmd("CWD " + dir));
      assertEquals("257 " + dir, c.cmd("PWD"));
    }
  }

  @Test
  public void billingAccountReachesSftpAsArguments() throws Exception {
    File args = File.createTempFile("sftpargs", ".txt"), prog = File.createTempFile("sftp", ".sh");
    // The wrapper writes each argument on its own line to the args file, then runs the real sftp,
    // so the test sees the exact argument list.
    Files.writeString(prog.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + args + "\nexec sftp \"$@\"\n");
    prog.setExecutable(true);
    String name = "arg" + System.nanoTime() + ".txt", old = SSMComFTP.sftpProg;
    SSMComFTP.sftpProg = prog.getPath();
    try (Client c = new Client()) {
      c.cmd("USER toBilling");
      c.cmd("PASS pw");
      c.stor(name, "x");
      // Waits up to 10 s for the wrapper to have written its arguments.
      for (int i = 0; i < 100 && args.length() == 0; i++) Thread.sleep(100);
      // The password with quote and blank arrives as a single argument; the host and batch script
      // name come from SSMComFTP.
      assertEquals("-l\nbill\n-pw\np\"w x\n" + SSMComFTP.multimedSFTPHost + "\n-b\n" + SSMComFTP.scriptFn + "\n",
        Files.readString(args.toPath()));
    } finally {
      SSMComFTP.sftpProg = old;
      // Removes the uploaded copy from the folder named by SFTP_STUB_DIR, or from /tmp/sftp-stub.
      new File(System.getenv().getOrDefault("SFTP_STUB_DIR", "/tmp/sftp-stub"), "Trip Sheets/" + name).delete();
    }
  }

  @Test
  public void billingUploadsGoOnBySftp() throws Exception {
    String name = "bill " + System.nanoTime() + ".txt";   // a name with a blank stays whole
    File sent = new File(System.getenv().getOrDefault("SFTP_STUB_DIR", "/tmp/sftp-stub"), "Trip Sheets/" + name);
    try (Client c = new Client()) {
      c.cmd("USER toBilling");
      c.cmd("PASS pw");
      assertTrue(c.stor(name, "billing data").endsWith("|250 transfer completed."));
      for (int i = 0; i < 100 && !sent.exists(); i++) Thread.sleep(100);
      assertEquals("billing data", Files.readString(sent.toPath()));
      // The file is kept in baseDir as well as sent on.
      assertTrue(new File(SSMComFTP.baseDir, name).exists());
    } finally {
      sent.delete();
    }
  }
}
