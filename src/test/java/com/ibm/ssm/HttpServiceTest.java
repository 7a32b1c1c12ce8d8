/*
 * Tests the HTTP listener with raw requests over sockets. It covers static files and listings from
 * DIRMAP, URL-to-command mapping, reply formats, POST bodies in several content types, CORS
 * preflight, cookie sessions and polling, binary packets, forwarding, caching and DITA. Setup
 * builds temp folders, a small web host and a central folder, then starts a server whose config
 * maps URL prefixes to them and defines the FMT test command. cmdFmt echoes what the server handed
 * it, so most tests assert on that echo.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nob;
import com.ibm.ssm.tree.nob.Nobr;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** the HTTP service, through the listener STARTUP starts, with raw HTTP requests. */
public class HttpServiceTest {
  static int port;
  static File files;

  static void write(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  @BeforeClass
  public static void startServer() throws Exception {
    port = TestServer.freePort();
    // A second free port, for the web host that FWD forwards to.
    int webPort = TestServer.freePort();
    files = Files.createTempDirectory("files").toFile();
    File web = Files.createTempDirectory("web").toFile(), dita = Files.createTempDirectory("dita").toFile();
    write(files, "a.txt", "0123456789");
    write(files, "p.css", "body{}");
    write(files, "sub/b.txt", "bee");
    write(files, "idx/index.html", "<p>i</p>");
    // A file name holding template syntax, so the listing test can check it is escaped and not
    // run.
    write(files, "x<INSERT EXEC('STOP')>&.txt", "");
    write(web, "w.txt", "from web");
    File central = Files.createTempDirectory("central").toFile();   // the central server's base folder
    // Set before the server starts; the CACHE test fetches cdir/c.txt from this folder.
    System.setProperty("central.dir", central.getPath());
    write(central, "cdir/c.txt", "central cdir/c.txt");
    write(dita, "t.dita", "<topic id=\"t\"><title>Hello</title><body><p>Para</p></body></topic>");
    stubs.WebHost.start(webPort, web);
    // DIRMAP maps the first path part: FILES and DITA to folders, JS to the JSWRAP entry, PRE to a
    // TREE prefix, FWD to the web host with LOCAL nested as a file forward, and CACHE to cdir
    // fetched from this same server.
    String cfg = "<SSMCONFIG><CONFIG><HOST>localhost:" + port + "</HOST><STARTUP><S1>STARTHTTP</S1></STARTUP>"
      + "<DIRMAP><FILES>" + files + "</FILES><JS>-js</JS><PRE>-prefix TREE</PRE><DITA>" + dita + "</DITA>"
      + "<FWD>-forward URL http://localhost:" + webPort + "<LOCAL>-forward FILE " + files + "</LOCAL></FWD>"
      + "<CACHE>-cache cdir localhost:" + port + "</CACHE></DIRMAP>"
      + "<CMDSTARTHTTP>LIB com.ibm.ssm.SSMComHTTP cmdStart<PORT>" + port + "</PORT></CMDSTARTHTTP>"
      + "<CMDGETOBJ>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMDGETOBJ><CMDGET>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMDGET>"
      + "<CMDFMT>LIB com.ibm.ssm.HttpServiceTest cmdFmt</CMDFMT><CMDREAD>LIB stubs.CentralServer cmdRead</CMDREAD>"
      + "</CONFIG></SSMCONFIG>";
    // TREE comes from the store file and holds the FILELIST and DEFAULT templates used for
    // listings.
    TestServer.start("SSMCONFIG", cfg, "TREE", Files.readString(Path.of("ssm/store/TREE.xml")));
    // Cached files are written into cdir under the server's base folder.
    new File(TestServer.baseDir, "cdir").mkdir();
    for (int i = 0; i < 50; i++) try { new Socket("localhost", port).close(); break; } catch (IOException e) { Thread.sleep(100); }
  }

  /** Command for the tests: answers in the format named by its argument (as DbAccess/Nitro set JSON), telling
      who asks, the session, the object, the arguments, and the A attribute and CONTENT part it got. */
  public static void cmdFmt(SSMSessCtx s) {
    String a = s.args.toString();
    // A purely word-character argument such as JSON or XML becomes the reply format; an argument
    // like "x y" leaves the format unchanged.
    if (a.matches("\\w+")) s.com_2.comFormat = a;
    // The command tree is cloned so that select can move the cursor without moving s.cmdTr; the
    // clone is released afterwards.
    Tree t = TrunkFactory.newTree(), c = (Tree)s.cmdTr.clone();
    t.changeValue("iam=" + s.iam + " sid=" + s.sessionId + " wrt=" + s.wrt + " args=" + a);
    t.add("A", s.cmdTr.value("A"));
    // C holds the CONTENT value in brackets followed by its disposition, which is how multipart
    // parts are checked.
    if (c.select("CONTENT")) t.add("C", "[" + c.value() + "]" + c.value("CONTENT-DISPOSITION"));
    c.release();
    s.sendResp(t);
    t.release();
  }

  static String http(String req) throws IOException {
    try (Socket s = new Socket("localhost", port)) {
      s.setSoTimeout(10000);
      // ISO-8859-1 maps each byte to one char and back, so binary packets survive the String round
      // trip.
      s.getOutputStream().write(req.getBytes("ISO-8859-1"));
      return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
    }
  }

  static String get(String path, String... hdrs) throws IOException {
    return http("GET " + path + " HTTP/1.1\r\nHost: x\r\n" + String.join("", hdrs) + "\r\n");
  }

  static String post(String type, String body) throws IOException {
    // body.length() is a valid byte count only because every body sent here is ASCII.
    return http("POST /TREE/FMT HTTP/1.1\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length()
      + "\r\n\r\n" + body);
  }

  /**
   * If there is no blank line, indexOf gives -1 and the reply is returned from index 3.
   */
  static String body(String resp) { return resp.substring(resp.indexOf("\r\n\r\n") + 4); }

  static void has(String resp, String... parts) {
    for (String p : parts) assertTrue(p + " not in: " + resp, resp.contains(p));
  }

  @Test
  public void filesFromDirMapFolders() throws Exception {
    String r = get("/FILES/a.txt");
    has(r, "HTTP/1.1 200", "Content-Type: text/plain", "Content-Length: 10");
    assertEquals("0123456789", body(r));
    has(get("/FILES/p.css"), "Content-Type: text/css", "body{}");
    // The range 2-5 is inclusive: four bytes, status 206 and total size 10.
    r = get("/FILES/a.txt", "Range: bytes=2-5\r\n");
    has(r, "HTTP/1.1 206", "Content-Range: bytes 2-5/10");
    assertEquals("2345", body(r));
    // An open range runs to the last byte, so 7- of ten bytes gives "789".
    assertEquals("789", body(get("/FILES/a.txt", "Range: bytes=7-\r\n")));
    // A folder requested without a trailing slash is redirected to the slash form on the
    // configured HOST.
    has(get("/FILES/sub"), "301 Moved", "Location: http://localhost:" + port + "/FILES/sub/");
    // listing through TREE's FILELIST template: folder and file names shown, escaped, never run as template
    has(get("/FILES/"), "<title>/FILES</title>", "<h1>/FILES</h1>", "<li>a.txt</li>", "<li>sub</li>",
      "<li>x&lt;INSERT EXEC(&apos;STOP&apos;)&gt;&amp;.txt</li>");
    has(get("/FILES/sub/"), "<title>/FILES/sub</title>", "<ul><li>b.txt</li></ul>");
    // A folder holding index.html serves that page instead of a listing.
    has(get("/FILES/idx/"), "Content-Type: text/html", "<p>i</p>");
    assertEquals("Can't find '" + files + "/nope.txt'.", body(get("/FILES/nope.txt")));
    // Climbing out of the folder, plain or percent-encoded, gets the not-found text naming the
    // joined path.
    assertEquals("Can't find '" + files + "/../../../etc/hostname'.", body(get("/FILES/../../../etc/hostname")));
    assertEquals("Can't find '" + files + "/../../../etc/hostname'.", body(get("/FILES/..%2F..%2F..%2Fetc/hostname")));
    // bad requests drop the connection; the listener goes on
    for (String bad : new String[] { "\r\n", "GE\r\n\r\n", "GET /JS/x/y/GET/TREE/FMT HTTP/1.1\r\n\r\n" }) http(bad);
    assertEquals("bee", body(get("/FILES/sub/b.txt")));
  }

  @Test
  public void pathsAreEchoedAsText() throws Exception {
    // The decoded path is echoed as text/plain, so the markup isn't rendered.
    has(get("/FILES/%3Cb%3Ebold%3C%2Fb%3E.txt"), "Content-Type: text/plain", "Can't find '" + files + "/<b>bold</b>.txt'.");
    new File(files, "two\nlines").mkdir();   // a folder whose name holds a line break
    // The line break stays percent-encoded in Location, so it can't split the header.
    has(get("/FILES/two%0Alines"), "301 Moved", "Location: http://localhost:" + port + "/FILES/two%0Alines/\r\n");
  }

  @Test
  public void bodiesAreReadAsTheyCome() throws Exception {
    try (Socket s = new Socket("localhost", port)) {   // a length larger than any buffer: the body read till the end
      s.setSoTimeout(10000);
      // With a length of Integer.MAX_VALUE and output shut down, the server has to take the body
      // as far as it actually arrives.
      s.getOutputStream().write(("POST /TREE/FMT HTTP/1.1\r\nContent-Type: SSMCMD\r\nContent-Length: " + Integer.MAX_VALUE
        + "\r\n\r\n{a: 'q'}").getBytes());
      s.shutdownOutput();
      has(new String(s.getInputStream().readAllBytes()), "\1A q");
    }
    Socket s = new Socket("localhost", port);   // a binary object cut off by a reset: its thread ends
    // Connection threads carry the client port in their name, and this id picks out the one
    // serving this socket.
    String id = "," + s.getLocalPort() + ">";
    s.getOutputStream().write(new byte[] { 'n', 'b', 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 'N', 'o' });
    Thread.sleep(300);
    // Linger 0 makes close send a reset instead of a normal close.
    s.setSoLinger(true, 0);
    s.close();
    boolean alive = true;
    // Waits up to 5 s for the thread named with the id to go away.
    for (int i = 0; i < 50 && alive; i++) {
      Thread.sleep(100);
      alive = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains(id));
    }
    assertTrue(!alive);
  }

  @Test
  public void urlCommandsAndReplyFormats() throws Exception {
    has(get("/TREE/GETOBJ"), "HTTP/1.0 200", "Content-Type: text/html", "\1FILELIST <html>", "\1DEFAULT <li>");
    // For an unknown WRT object, FMT still runs with wrt null, and the path parts after the
    // command become args.
    has(get("/NOWRT/FMT/x/y"), "iam= sid= wrt=null args=x y\1A ");
    // A query string becomes QUEST followed by its pairs.
    has(get("/TREE/FMT?a=b&c=d"), "wrt=TREE args=QUEST a=b c=d");
    // Seqn 7 comes back as 32775, which is 32768 + 7. The .X suffix adds "NODE X" to args, and the
    // Cmd header appends "more".
    has(get("/TREE.X/FMT", "Cmdrc: 3\r\nSeqn: 7\r\nCmd: more\r\n"), "Cmdrc: 3", "Seqn: 32775", "args=NODE X more");
    has(get("/TREE/FMT/JSON"), "Content-Type: text/plain", "[\"iam= sid= wrt=TREE args=JSON\", {\"A\": \"\"}]");
    has(get("/TREE/FMT/XML"), "<TREE>iam= sid= wrt=TREE args=XML\n  <A/>\n</TREE>");
    has(get("/TREE/FMT/JSONstr"), "Content-Type: application/json", "\r\n\r\niam= sid= wrt=TREE args=JSONstr");
    // JSWRAP entry: /JS/cmdrc/sn/verb/oid/cmd, answered through lbResp(sn, cmdrc, json)
    has(get("/JS/0/5/GET/TREE/FMT"), "lbResp(32773, 0, \"[\\\"iam= sid= wrt=TREE args=\\\", {\\\"A\\\": \\\"\\\"}]\");");
    has(get("/PRE/GETOBJ"), "\1FILELIST <html>");
    assertEquals("Can't find WRT object 'NOSUCH'.", body(get("/NOSUCH/FMT")));
    // The root path maps to an object named HOMEPAGE, which isn't defined here.
    assertEquals("Can't find WRT object 'HOMEPAGE'.", body(get("/")));
    assertEquals("Can't find definition for cmd 'NOSUCH' in 'TREE'.", body(get("/TREE/NOSUCH")));
  }

  @Test
  public void postBodiesAndPreflight() throws Exception {
    // The SSMCMD header supplies the whole command, replacing what the path /x would give.
    has(get("/x", "SSMCMD: WRT TREE FMT XML\r\n"), "<TREE>iam= sid= wrt=TREE args=XML");
    has(post("SSMCMD", "{a: 'q'}"), "\1A q");
    has(post("application/json", "{a: 'j'}"), "\1A j");
    has(post("multipart/form-data; boundary=XX",
      "--XX\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfile body\r\n--XX--\r\n"),
      "\1C [file body]form-data; name=\"f\"");
    NB nb = new NB();
    nb.changeValue("WRT TREE FMT");
    nb.add("A", "bin");
    Nobr pk = nb.pack();
    // Only the packed bytes are sent: freeList when it is positive, otherwise the whole array.
    int len = pk.freeList > 0 ? pk.freeList : pk.arr.length;
    // With no content type, the body is taken as a binary packet.
    has(http("POST /TREE/FMT HTTP/1.1\r\nContent-Length: " + len + "\r\n\r\n" + new String(pk.arr, 0, len, "ISO-8859-1")),
      "wrt=TREE args=\1A bin");
    has(http("OPTIONS /TREE/FMT HTTP/1.1\r\nOrigin: http://o\r\nAccess-Control-Request-Headers: x-h\r\n\r\n"),
      "Access-Control-Allow-Headers: x-h", "Access-Control-Allow-Origin: http://o", "options response");
  }

  @Test
  public void sessionsCookieAndBinaryPackets() throws Exception {
    Tree root = (Tree)SSM.rootTr.clone();
    // Registers TOK1 as logged in for ALICE and a subscription S1 under TREE in the shared root
    // tree; the requests below rely on both.
    root.selCreate("LOGGEDIN", null);
    root.selCreate("TOK1", "ALICE");
    root.root();
    root.selCreate("SUBS", null);
    root.selCreate("TREE", null);
    root.selCreate("S1", "x");
    root.release();
    // Only the LTPA cookie counts, and a plain GET gets no session id.
    has(get("/TREE/FMT", "Cookie: a=b; LTPA=TOK1\r\n"), "iam=ALICE sid= ");
    // With the REQ verb, the two parts after the command are session S1 and key K1.
    has(http("REQ /TREE/FMT/S1/K1 HTTP/1.1\r\nCookie: LTPA=TOK1\r\n\r\n"), "iam=ALICE sid=S1 wrt=TREE args=S1 K1");
    // Without the cookie, the S1/K1 pair still finds ALICE's session.
    has(http("REQ /TREE/FMT/S1/K1 HTTP/1.1\r\n\r\n"), "iam=ALICE sid=S1");   // same session
    try (Socket poll = new Socket("localhost", port)) {  // POLL waits for the session's notifications
      poll.setSoTimeout(10000);
      poll.getOutputStream().write("POLL /TREE/FMT/S1/K1 HTTP/1.1\r\n\r\n".getBytes());
      // Waits until the POLL has registered; notifying earlier would reach no one.
      for (int i = 0; i < 50 && !pollSet(); i++) Thread.sleep(100);
      SSMSessCtx sc = new SSMSessCtx();
      sc.wrt = "TREE";
      Tree n = TrunkFactory.newTree();
      n.changeValue("news");
      // Exactly one subscriber was notified, and that notification ends the held POLL reply.
      assertEquals(1, SSM.notifySubs(sc, "TREE", n));
      assertEquals("news", body(new String(poll.getInputStream().readAllBytes())));
    }
    // A wrong key for S1 gives a new session with no user.
    has(http("REQ /TREE/FMT/S1/BAD HTTP/1.1\r\n\r\n"), "iam= sid=S1");       // wrong key: a new one
    Tree cmd = TrunkFactory.newTree();
    cmd.changeValue("WRT TREE FMT");
    cmd.add("A", "nb");
    assertEquals("iam= sid= wrt=TREE args=", SSMCom.cmdReply("localhost:" + port, cmd).value());
    // Nob's address separates host and port with a comma, where SSMCom uses a colon.
    Nob reply = new Nob().cmdReply("localhost," + port, "WRT TREE FMT");
    assertEquals("iam= sid= wrt=TREE args=", reply.valueString());
    reply.closeSocket();
    // an XML object keeps its root value in both packet formats
    TestServer.put("ROOTV", "<ROOTV>hello<A>1</A></ROOTV>");
    cmd.changeValue("WRT ROOTV GETOBJ");
    assertEquals("hello", SSMCom.cmdReply("localhost:" + port, cmd).value());
    reply = new Nob().cmdReply("localhost," + port, "WRT ROOTV GETOBJ");
    assertEquals("hello", reply.valueString());
    reply.closeSocket();
  }

  static boolean pollSet() {
    // Walks the linked session list for S1 with a notify connection set, meaning its POLL is
    // waiting.
    for (SSMSessCtx s = SSM.sctxList; s != null; s = s.sctxListNext)
      if (s.sessionId.compareTo("S1") == 0 && s.comNotify != null) return true;
    return false;
  }

  @Test
  public void forwardCacheAndDita() throws Exception {
    String r = get("/FWD/w.txt");
    has(r, "HTTP/1.1 200 OK");
    assertEquals("from web", body(r));
    has(get("/FWD/none"), "HTTP/1.1 404");
    assertEquals("0123456789", body(get("/FWD/LOCAL/a.txt")));
    assertEquals("Can't find '" + files + "/../x'.", body(get("/FWD/LOCAL/../x")));
    assertEquals("central cdir/c.txt", body(get("/CACHE/c.txt")));   // fetched from the central server, kept
    File kept = new File(TestServer.baseDir, "cdir/c.txt");
    // The cached copy can be written after the reply, so this polls until its size matches.
    for (int i = 0; i < 50 && kept.length() < "central cdir/c.txt".length(); i++) Thread.sleep(100);   // written after the reply is sent
    assertEquals("central cdir/c.txt", Files.readString(kept.toPath()));
    // Overwriting the kept copy shows that the next request is served from the cache, not from the
    // central folder.
    Files.writeString(kept.toPath(), "kept");
    assertEquals("kept", body(get("/CACHE/c.txt")));
    has(body(get("/CACHE/../../../../etc/hostname")), "Can't find");
    has(get("/DITA/t.dita"), "topic", "Hello");
    // A DITA path followed by a command runs it with the file's base name t as WRT.
    has(get("/DITA/t.dita/FMT"), "wrt=t args=");
  }
}
