/*
 * Starts a stub web host that serves files from a temp folder and adds a /hdr context that echoes
 * requests, fills it with pages, feeds, spreadsheets and lesson plans, then starts the command
 * server with a config whose CMD entries bind each command to a Nitro method. Tests drive commands
 * either with TestServer.run or with raw HTTP over a socket to the server's own listener, and
 * compare reply strings exactly. All tests share the static ports, folders and base URL set once
 * in startServer, which must finish, including the wait for the listener, before any test runs.
 * Wiki PUTs write into the web folder, so those files stay for the rest of the class.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ssm.tree.Tree;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** the remote-service commands of Nitro, sent to a local web host (stubs.WebHost). */
public class NitroCommandsTest {
  /**
   * port is the command server's HTTP listener. dead is taken as a free port but no server here is
   * started on it, so the unreachable-host cases expect connections to it to be refused.
   */
  static int port, dead;
  /**
   * web is the stub host's document root. lp is the lesson-plan folder that DIRMAP points at; its
   * parent temp folder also gets a file that lies outside lp.
   */
  static File web, lp;
  /**
   * Base URL of the stub host with no trailing slash, so paths are appended as "/x".
   */
  static String W;

  /**
   * Creates missing parent folders, so a name such as "wiki/Page 1" lands in a subfolder. A byte[]
   * is written unchanged, which is needed for the UTF-16LE text and the zip bytes; any other
   * object is written as UTF-8 text of its toString.
   */
  static void write(File dir, String name, Object data) throws IOException {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data instanceof byte[] ? (byte[])data : data.toString().getBytes("UTF-8"));
  }

  /**
   * Escapes only angle brackets, so an <INSERT ...> template can sit in the XML config as element
   * text instead of being parsed as elements; ampersands stay as they are.
   */
  static String esc(String s) { return s.replace("<", "&lt;").replace(">", "&gt;"); }

  /** An .ods package whose content.xml holds the rows (cells separated by ','). */
  static byte[] ods(String... rows) throws IOException {
    // The element path office:body, office:spreadsheet, table:table is the one GETSPREAD searches
    // for; the bad.ods case reports that same path when it fails. Cell text is inserted unescaped.
    StringBuilder sb = new StringBuilder("<office:document-content><office:body><office:spreadsheet><table:table>");
    for (String r : rows) {
      sb.append("<table:table-row>");
      // A row such as "r1,Ann,7" becomes three cells. String.split drops trailing empty strings,
      // so a row ending in "," would give fewer cells.
      for (String c : r.split(",")) sb.append("<table:table-cell><text:p>" + c + "</text:p></table:table-cell>");
      sb.append("</table:table-row>");
    }
    sb.append("</table:table></office:spreadsheet></office:body></office:document-content>");
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bo)) {
      z.putNextEntry(new ZipEntry("content.xml"));
      z.write(sb.toString().getBytes());
    }
    // Closing the ZipOutputStream in try-with-resources writes the archive's central directory
    // first, so the returned bytes form a complete zip that holds only content.xml.
    return bo.toByteArray();
  }

  /**
   * Builds one Atom-style entry with a fixed author name and userid. The content argument must
   * finish the content start tag: ">" closes it with an empty body, ">text" adds text, and "
   * src=\"...\">" adds an attribute instead.
   */
  static String entry(String label, String title, String content) {
    return "<entry><td:label>" + label + "</td:label><title>" + title + "</title><author><name>Ann</name>"
      + "<snx:userid>42</snx:userid></author><content type=\"text/html\"" + content + "</content></entry>";
  }

  @BeforeClass
  public static void startServer() throws Exception {
    // Three separate free ports: the command server's listener, the never-started dead port, and
    // the stub host.
    port = TestServer.freePort();
    dead = TestServer.freePort();
    int webPort = TestServer.freePort();
    W = "http://localhost:" + webPort;
    web = Files.createTempDirectory("web").toFile();
    lp = Files.createTempDirectory("lp").toFile();
    // The Nitro sign-in assertion expects the cookie from login.headers to reach the client, so
    // the stub host applies a ".headers" file's lines to the reply for the file of that name.
    HttpServer hs = stubs.WebHost.start(webPort, web);
    // tells what the request carried: verb, path, Cookie and Authorization headers; hands the cookie back as NitroAccessKey
    hs.createContext("/hdr", ex -> {
      String c = ex.getRequestHeaders().getFirst("Cookie");
      byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI() + " cookie=" + c + " auth="
        + ex.getRequestHeaders().getFirst("Authorization")).getBytes();
      // Handing the received cookie back as NitroAccessKey makes the whole chain visible in one
      // reply: login cookie, then token URL, then NitroAccessKey sent on the data request.
      ex.getResponseHeaders().add("Set-Cookie", "NitroAccessKey=" + c + "; Path=/");
      // Sending the exact body length lets the client read the reply to its end without chunked
      // framing.
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    write(web, "login", "in");
    write(web, "login.headers", "Set-Cookie: LtpaToken2=lt1; Path=/");
    // The file name contains a space and is requested as the quoted argument 'Page 1'. Title and
    // content hold &amp; so the tests can check that de-Atom decodes the entity to "&".
    write(web, "wiki/Page 1", entry("Page 1", "T &amp; 1", ">Hello &amp; bye"));
    // p2's content element is empty and carries a src URL; CONTENT mode fetches that URL and
    // answers "<p>two</p>".
    write(web, "wiki/p2", entry("p2", "T2", " src=\"" + W + "/media/p2.html\">"));
    write(web, "media/p2.html", "<p>two</p>");
    // list1 to list3 are the pages WIKIMULTI walks via pageNumb. The third feed is empty and ends
    // the walk; list1 also has a feed title that does not appear in the result.
    write(web, "wiki/list1.xml", "<feed><title>f</title>" + entry("a", "A", ">") + entry("b", "B", ">") + "</feed>");
    write(web, "wiki/list2.xml", "<feed>" + entry("c", "C", ">") + "</feed>");
    write(web, "wiki/list3.xml", "<feed></feed>");
    write(web, "p.txt", "plain \"text\"");
    write(web, "c.xml", "<r><row>1</row></r>");
    // UTF-16LE with a byte-order mark and tab separators. The proxy's 'cog' processing keys each
    // row by its first column ("ann") and names the other fields after the header row.
    write(web, "c.txt", "\ufeffname\tscore\tlevel\nann\t7\t2\n".getBytes("UTF-16LE"));
    write(web, "s.ods", ods("id,name,score", "r1,Ann,7", "r2,Bob,9"));
    // Not a zip, so GETSPREAD cannot find content.xml in it.
    write(web, "bad.ods", "not a zip");
    // The <t> element is never closed, which makes the parsers in the malformedContent test fail.
    write(web, "bad.xml", "<entry><content><t></content></entry>");
    write(web, "attr.xml", "<entry><content type=\"text\"/></entry>");
    // EDITFILE replaces the insertUrlHere marker in this file; p.txt lacks it and drives the
    // EDITBAD error.
    write(web, "edit.html", "<script>var insertUrlHere;</script>");
    // GETJSON lp1 maps the id attribute, title, lcSummary, the sl items and the p element to JSON
    // fields.
    write(lp, "lp1.dita", "<lessonPlan id=\"lp1\"><title>Fractions</title><lcSummary>Sum</lcSummary>"
      + "<sl><sli>one</sli><sli>two</sli></sl><p>Para</p></lessonPlan>");
    write(lp, "bad.dita", "<lessonPlan><title></lessonPlan>");
    // Written beside lp rather than inside it; it can only be named through "../" from lp.
    write(lp.getParentFile(), "secret.dita", "<secret>x</secret>");
    // .WIKI and .PAGE come from the command's arguments. The host comes from the WRT object's URL,
    // so WRT WIKI targets the stub host and WRT DEAD targets the dead port.
    String wikiUrl = "<URL>" + esc("/<INSERT .WIKI>/<INSERT .PAGE>") + "</URL>";
    // Each CMD<NAME> element reads "LIB class method [arg]" and may hold settings for that
    // command. STARTUP runs STARTHTTP, which opens the listener on port. NITRO's URL puts
    // application_uid into the path and its BODY wraps the sent fields in score_tbl. WIKIC adds
    // CONTENT, WIKIPUT has an ATOM template, and WIKIRAW has PUT with no template. EDITBAD points
    // at a file that lacks the marker.
    String cfg = "<SSMCONFIG><CONFIG><STARTUP><S1>STARTHTTP</S1></STARTUP>"
      + "<DIRMAP><JS>-js</JS><LESSONPLAN>" + lp + "<PATH>" + lp + "</PATH></LESSONPLAN></DIRMAP>"
      + "<CMDSTARTHTTP>LIB com.ibm.ssm.SSMComHTTP cmdStart<PORT>" + port + "</PORT></CMDSTARTHTTP>"
      + "<CMDNITRO>LIB com.ibm.ssm.Nitro cmdNitro<URL>" + W + "/nitro/" + esc("<INSERT USapplication_uid>/")
      + "<BODY>" + esc("<entry><content><score_tbl><INSERT -BODY></score_tbl></content></entry>") + "</BODY></URL></CMDNITRO>"
      + "<CMDNITROGET>LIB com.ibm.ssm.Nitro cmdNitro<URL>" + W + "/</URL></CMDNITROGET>"
      + "<CMDGREENHOUSE>LIB com.ibm.ssm.Nitro cmdGreenhouse<URL>" + W + "/hdr</URL></CMDGREENHOUSE>"
      + "<CMDWIKI>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<DEATOM>PAGE</DEATOM></CMDWIKI>"
      + "<CMDWIKIC>LIB com.ibm.ssm.Nitro cmdConnWiki CONTENT" + wikiUrl + "<DEATOM>PAGE</DEATOM></CMDWIKIC>"
      + "<CMDWIKIPUT>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<CMD>PUT</CMD><ATOM>"
      + esc("<entry><title><INSERT .TITLE></title><content><INSERT .CONTENT></content></entry>") + "</ATOM></CMDWIKIPUT>"
      + "<CMDWIKIRAW>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<CMD>PUT</CMD></CMDWIKIRAW>"
      + "<CMDWIKILIST>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<DEATOM>LIST</DEATOM></CMDWIKILIST>"
      + "<CMDWIKIMULTI>LIB com.ibm.ssm.Nitro cmdConnWikiMulti<URL>" + esc("/<INSERT .WIKI>/list<INSERT .pageNumb>.xml")
      + "</URL><DEATOM>LIST</DEATOM></CMDWIKIMULTI>"
      + "<CMDPROXY>LIB com.ibm.ssm.Nitro cmdProxy</CMDPROXY>"
      + "<CMDGETSPREAD>LIB com.ibm.ssm.Nitro cmdGetSpread</CMDGETSPREAD>"
      + "<CMDGETJSON>LIB com.ibm.ssm.Nitro cmdGetJSON</CMDGETJSON>"
      + "<CMDGETOBJ>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMDGETOBJ>"
      + "<CMDVIEW>LIB com.ibm.ssm.Nitro cmdView<TEMPLATEFID>view.html</TEMPLATEFID></CMDVIEW>"
      + "<CMDEDITFILE>LIB com.ibm.ssm.Nitro cmdEditFile<FILEPATH>" + web + "/edit.html</FILEPATH></CMDEDITFILE>"
      + "<CMDEDITBAD>LIB com.ibm.ssm.Nitro cmdEditFile<FILEPATH>" + web + "/p.txt</FILEPATH></CMDEDITBAD>"
      + "</CONFIG></SSMCONFIG>";
    // Stored objects used as WRT targets: NITRO's login and token URLs, NITRO2's login on the dead
    // port, WIKI's URL and credentials, DEAD's URL, and PAGE1 with an escaped BODY.
    TestServer.start("SSMCONFIG", cfg,
      "NITRO", "<NITRO><LOGINURL>" + W + "/login</LOGINURL><NITROTOKENURL>" + W + "/hdr/token</NITROTOKENURL></NITRO>",
      "NITRO2", "<NITRO2><LOGINURL>http://localhost:" + dead + "/login</LOGINURL></NITRO2>",
      "WIKI", "<WIKI><URL>" + W + "</URL><USERID>u</USERID><PWD>p</PWD></WIKI>",
      "DEAD", "<DEAD><URL>http://localhost:" + dead + "</URL></DEAD>",
      "PAGE1", "<PAGE1><BODY>a &amp; b</BODY></PAGE1>");
    // VIEW's TEMPLATEFID names this file in the store folder; the fetched text lands at
    // INSERT-BODY.
    write(new File(TestServer.baseDir, "store"), "view.html", "<html><INSERT-BODY></html>");
    // Waits for the listener that STARTUP opens, up to 50 tries 100 ms apart, about 5 s. If it
    // never accepts, setup still ends and the HTTP tests fail on connect.
    for (int i = 0; i < 50; i++) try { new Socket("localhost", port).close(); break; } catch (IOException e) { Thread.sleep(100); }
  }

  static String run(String line) { return TestServer.run(line).value(); }

  /** Sends one request to the server's HTTP listener and returns the reply body; a body "{p..." goes as
      application/json (command attributes), others as text/plain (the CONTENT part). */
  static String http(String verb, String path, String body) throws IOException {
    // Opens a new socket per request. readAllBytes returns only when the server closes the
    // connection; the 10 s timeout stops a hang by throwing.
    try (Socket s = new Socket("localhost", port)) {
      s.setSoTimeout(10000);
      // Content-Length counts chars, which matches the bytes only for ASCII bodies like these.
      // "{process: 'cog'}" goes as application/json, but the wiki body begins {" rather than {p
      // and goes as text/plain.
      s.getOutputStream().write((verb + " " + path + " HTTP/1.1\r\nHost: x\r\n" + (body == null ? "" : "Content-Type: "
        + (body.startsWith("{p") ? "application/json" : "text/plain") + "\r\nContent-Length: " + body.length() + "\r\n")
        + "\r\n" + (body == null ? "" : body)).getBytes());
      String r = new String(s.getInputStream().readAllBytes(), "UTF-8");
      // Removes the status line and headers up to the first blank line. With no blank line,
      // indexOf gives -1 and the body would start at index 3.
      return r.substring(r.indexOf("\r\n\r\n") + 4);
    }
  }

  static String get(String path) throws IOException { return http("GET", path, null); }

  static String read(String name) throws IOException { return Files.readString(new File(web, name).toPath()); }

  static void has(String resp, String... parts) {
    // The failure message names the missing part and shows the whole response.
    for (String p : parts) assertTrue(p + " not in: " + resp, resp.contains(p));
  }

  @Test
  public void nitroSignsInThenSendsAtomAndAnswersJson() throws Exception {
    // sign-in: LtpaToken2 from LOGINURL sent to NITROTOKENURL, whose NitroAccessKey is the request's cookie
    assertEquals("GET /hdr/a/b cookie=NitroAccessKey=LtpaToken2=lt1 auth=null", run("WRT NITRO NITROGET hdr a b"));
    // BODY template gets the command's fields as F_ CDATA elements; the Atom reply comes back as JSON
    assertEquals("{\n\"SEQ\": {\"0\": {\"score\": \"7\"}}, \"tableName\": \"score_tbl\"\n}",
      run("WRT NITRO NITRO x.xml {application_uid: 'a-b', score: '7'}"));
    // The stub host keeps the sent body under the request path, so the file shows exactly what was
    // sent.
    assertEquals("<entry><content><score_tbl>  <F_score><![CDATA[7]]></F_score>\n</score_tbl></content></entry>",
      read("nitro/a_b/x.xml"));
  }

  @Test
  public void greenhouseSendsBasicAuthAndWrapsCallback() throws Exception {
    // The config gives GREENHOUSE only a URL, so the expected Authorization is built from the
    // credential string cmdGreenhouse is expected to send, encoded with LBcmds.encode64.
    String auth = " cookie=null auth=Basic " + LBcmds.encode64("author@mail.example:PASSWORD_PLACEHOLDER");
    // With no arguments the request path is /@me/@all/@all under the configured URL.
    assertEquals("GET /hdr/@me/@all/@all" + auth, run("GREENHOUSE"));
    assertEquals("cb(\"GET /hdr/a/b" + auth + "\");", run("GREENHOUSE a b callback=cb"));
  }

  @Test
  public void connWikiGetsPutsAndDeAtoms() throws Exception {
    // PAGE de-Atom turns one entry into flat JSON with the entities decoded; label comes last.
    assertEquals("{\n\"title\": \"T & 1\", \"author\": \"Ann\", \"userid\": \"42\", \"content\": \"Hello & bye\","
      + " \"contentType\": \"text/html\", \"label\": \"Page 1\"\n}", run("WRT WIKI WIKI wiki 'Page 1'"));
    assertEquals("Hello & bye", run("WRT WIKI WIKIC wiki 'Page 1'"));
    assertEquals("<p>two</p>", run("WRT WIKI WIKIC wiki p2"));  // content fetched from its src
    // A list entry keyed by its label; with empty content there is no content field.
    String a = "\"a\": {\"title\": \"A\", \"author\": \"Ann\", \"userid\": \"42\", \"contentType\": \"text/html\"}";
    // Derives entry b from a by renaming the key and the title: "\"a\"" becomes "\"b\"" and
    // "\"A\"" becomes "\"B\"".
    String ab = a + ", " + a.replace("a\"", "b\"").replace("\"A\"", "\"B\"");
    assertEquals("{\n" + ab + "\n}", run("WRT WIKI WIKILIST wiki list1.xml"));
    // pages 1, 2 and the empty page 3 joined into one object
    assertEquals("{\n" + ab + ",\n" + a.replace("a\"", "c\"").replace("\"A\"", "\"C\"") + "\n}", run("WRT WIKI WIKIMULTI wiki"));
    // WRT USERID/PWD as Basic auth; callback wraps the raw reply
    assertEquals("cb(\"GET /hdr/x cookie=null auth=Basic dTpw\");", run("WRT WIKI WIKI hdr x callback=cb"));
    // The ATOM template escapes the CONTENT value, so "<b>x & y</b>" becomes &lt;b&gt;x &amp;
    // y&lt;/b&gt;. The reply and the stored wiki/p3 both match it.
    String put = "<entry><title>p3</title><content>&lt;b&gt;x &amp; y&lt;/b&gt;</content></entry>";
    assertEquals(put, run("WRT WIKI WIKIPUT wiki p3 {CONTENT: '<b>x & y</b>'}"));
    assertEquals(put, read("wiki/p3"));
    // a JSON request body gives the page and content
    assertEquals("<entry><title>p4</title><content>&lt;i&gt;hi&lt;/i&gt;</content></entry>",
      http("POST", "/WIKI/WIKIPUT/wiki", "{\"PAGE\": \"p4\", \"CONTENT\": \"<i>hi</i>\"}"));
    // WIKIRAW has PUT but no ATOM template; with no body it answers a nop message.
    assertEquals("(No content was sent in the 'put' command, nop.)", get("/WIKI/WIKIRAW/wiki/p5"));
  }

  @Test
  public void proxyPlainCallbackAndCognos() throws Exception {
    // The target URL is everything after '?' in the request path.
    assertEquals("plain \"text\"", get("/NOWRT/PROXY?" + W + "/p.txt"));
    // callback=cb wraps the reply as a JS string call, escaping its quotes.
    assertEquals("cb(\"plain \\\"text\\\"\");", get("/NOWRT/PROXY?" + W + "/p.txt?callback=cb"));
    // 'cog' processing turns the XML reply into JSON of its leaf elements.
    assertEquals("{\n\"row\": \"1\"\n}", http("POST", "/NOWRT/PROXY?" + W + "/c.xml", "{process: 'cog'}"));
    assertEquals("{\n\"seq\": {\"ann\": {\"score\": \"7\", \"level\": \"2\"}}\n}",
      http("POST", "/NOWRT/PROXY?" + W + "/c.txt", "{process: 'cog'}"));
    // lbResp reads the request's headers after PROXY has read its URL from them
    has(get("/JS/0/5/GET/NOWRT/PROXY?" + W + "/p.txt"), "lbResp(32773, 0, \"\\\"plain \\\\\\\"text");
  }

  @Test
  public void getSpreadGetJsonViewEditFile() throws Exception {
    String r1 = "{\"id\": \"r1\", \"name\": \"Ann\", \"score\": \"7\"}";
    // cols=A-C, and rows=2-3 selects spreadsheet rows 2 and 3; row 1 names the fields. key=id keys
    // each row by its id value, giving r1 and r2.
    assertEquals("{\n\"seq\": {\"r1\": " + r1 + ", \"r2\": {\"id\": \"r2\", \"name\": \"Bob\", \"score\": \"9\"}}\n}",
      get("/NOWRT/GETSPREAD/cols=A-C/rows=2-3/key=id/url=" + W + "/s.ods"));
    // Without rows= and key=, only the first data row comes back, keyed "1".
    assertEquals("cb({\n\"seq\": {\"1\": " + r1 + "}\n});", get("/NOWRT/GETSPREAD/cols=A-C/url=" + W + "/s.ods?callback=cb"));
    assertEquals("{\n\"id\": \"lp1\", \"title\": \"Fractions\", \"summary\": \"Sum\", \"seq\": {\"0\": \"one\", \"1\": \"two\"},"
      + " \"body\": {\"p\": \"Para\"}\n}", run("GETJSON lp1"));
    // secret.dita exists at the joined path lp/../secret.dita, yet the command answers a
    // FileNotFoundException load failure that names that path.
    has(run("GETJSON ../secret"), "Failed to load obj '" + lp + "/../secret.dita', ex: java.io.FileNotFoundException");
    // The fetched text is HTML-escaped, so its quotes become &quot;, and is placed into view.html.
    assertEquals("<html>plain &quot;text&quot;</html>", run("VIEW " + W + "/p.txt"));
    // The stored BODY keeps its entity as &amp; in the view.
    assertEquals("<html>a &amp; b</html>", run("WRT PAGE1 VIEW PAGE1"));
    // The argument becomes openFileUrl, codePath is added, and the marker line is left behind as a
    // JS comment.
    assertEquals("<script>var \n    openFileUrl = \"/f/a.html\";\n    iiB = {codePath: '/ckeditor/'};\n    // insertUrlHere;</script>",
      run("EDITFILE /f/a.html"));
    has(run("EDITFILE \"/f/a b</script>.html\""), "openFileUrl = \"\\\"/f/a b\\u003c/script>.html\\\"\";");
  }

  @Test
  public void getSpreadWithoutColsOrPastTheLastRow() throws Exception {
    String r12 = "{\n\"seq\": {\"r1\": {\"id\": \"r1\", \"name\": \"Ann\", \"score\": \"7\"}, "
      + "\"r2\": {\"id\": \"r2\", \"name\": \"Bob\", \"score\": \"9\"}}\n}";
    // Without cols= every column comes back, which here gives the same three fields.
    assertEquals(r12, get("/NOWRT/GETSPREAD/rows=2-3/key=id/url=" + W + "/s.ods"));
    // A row range past the sheet's last row, 9 against 3, ends at the last row.
    assertEquals(r12, get("/NOWRT/GETSPREAD/cols=A-C/rows=2-9/key=id/url=" + W + "/s.ods"));
  }

  @Test
  public void getJsonWithoutLessonPlanFolderReadsNoFile() throws Exception {
    // The finally block renames LESSONPLAN back, so later tests that read the config see it again;
    // release frees the clone.
    Tree t = (Tree)SSM.configTr.clone();
    t.select("DIRMAP");
    t.select("LESSONPLAN");
    t.changeName("LP");
    try {
      // Without a LESSONPLAN entry, even the full path of an existing file fails to load.
      has(run("GETJSON " + lp + "/lp1.dita"), "Failed to load obj '" + lp + "/lp1.dita', ex: java.io.FileNotFoundException");
    } finally {
      t.changeName("LESSONPLAN");
      t.release();
    }
  }

  /**
   * The timeout turns a hang on an attribute-only content element into a failure.
   */
  @Test(timeout = 30000)
  public void nitroAtomContentWithOnlyAttributes() throws Exception {
    // The content element has no children, so its attribute becomes the row, and its own name
    // "content" becomes tableName.
    assertEquals("{\n\"SEQ\": {\"0\": {\"type\": \"text\"}}, \"tableName\": \"content\"\n}", run("WRT NITRO NITROGET attr.xml"));
  }

  @Test
  public void failedStatus() throws Exception {
    String notFound = "(HTTP/1.1 404 Not Found failed)";
    assertEquals(notFound, run("WRT NITRO NITROGET none.xml"));  // 404 twice (signing in again)
    assertEquals(notFound, run("WRT WIKI WIKIMULTI nowiki"));    // one request, not 299
    // GETSPREAD reports errors as a JSON string that holds the URL and the HTTP status.
    assertEquals("\"(Error getting '" + W + "/none.ods', rc=404 Not Found)\"",
      get("/NOWRT/GETSPREAD/cols=A-C/url=" + W + "/none.ods"));
  }

  @Test
  public void unreachableHost() throws Exception {
    // Proxying to the dead port is reported as a 502 carrying the exception's class name.
    String d = "http://localhost:" + dead, refused = "(HTTP/1.1 502 ConnectException failed)";
    // NITRO2's login URL is on the dead port, so sign-in fails before any data request.
    assertEquals("(Login to Nitro failed.)", run("WRT NITRO2 NITROGET a"));
    assertEquals(refused, get("/NOWRT/PROXY?" + d + "/x"));
    assertEquals(refused, run("WRT DEAD WIKI wiki p"));
    assertEquals("\"(Error getting '" + d + "/s.ods', rc=502 java.net.ConnectException: Connection refused)\"",
      get("/NOWRT/GETSPREAD/cols=A-C/url=" + d + "/s.ods"));
  }

  @Test
  public void malformedContent() throws Exception {
    String ex = "ex: com.ibm.ssm.tree.MalformedTrunkException: XML parse error";
    has(run("WRT NITRO NITROGET bad.xml"), "(Nitro.cmdProxy " + ex);
    // The de-Atom failure also echoes the raw body it could not parse.
    has(run("WRT WIKI WIKI . bad.xml"), "cmdConnWiki.deAtom " + ex, "<entry><content><t></content></entry>");
    has(http("POST", "/NOWRT/PROXY?" + W + "/bad.xml", "{process: 'cog'}"), "cmdProxy, COGnos processing, " + ex);
    // bad.ods is not a zip, so the spreadsheet path cannot be found.
    assertEquals("\"(Can't find office:body -> office:spreadsheet -> table:table in content.xml in .ods spreadsheet: "
      + W + "/bad.ods)\"", get("/NOWRT/GETSPREAD/cols=A-C/url=" + W + "/bad.ods"));
    has(run("GETJSON bad"), "Failed to load obj '" + lp + "/bad.dita', " + ex);
    // EDITBAD's file lacks the marker, and the error names that file.
    assertEquals("(Can't find 'insertUrlHere' string in html file, '" + web + "/p.txt'.)", run("EDITBAD x"));
  }
}
