package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** J10: the remote-service commands of Nitro, sent to a local web host (stubs.WebHost). */
public class NitroCommandsTest {
  static int port, dead;
  static File web, lp;
  static String W;

  static void write(File dir, String name, Object data) throws IOException {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data instanceof byte[] ? (byte[])data : data.toString().getBytes("UTF-8"));
  }

  static String esc(String s) { return s.replace("<", "&lt;").replace(">", "&gt;"); }

  /** An .ods package whose content.xml holds the rows (cells separated by ','). */
  static byte[] ods(String... rows) throws IOException {
    StringBuilder sb = new StringBuilder("<office:document-content><office:body><office:spreadsheet><table:table>");
    for (String r : rows) {
      sb.append("<table:table-row>");
      for (String c : r.split(",")) sb.append("<table:table-cell><text:p>" + c + "</text:p></table:table-cell>");
      sb.append("</table:table-row>");
    }
    sb.append("</table:table></office:spreadsheet></office:body></office:document-content>");
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bo)) {
      z.putNextEntry(new ZipEntry("content.xml"));
      z.write(sb.toString().getBytes());
    }
    return bo.toByteArray();
  }

  static String entry(String label, String title, String content) {
    return "<entry><td:label>" + label + "</td:label><title>" + title + "</title><author><name>Ann</name>"
      + "<snx:userid>42</snx:userid></author><content type=\"text/html\"" + content + "</content></entry>";
  }

  @BeforeClass
  public static void startServer() throws Exception {
    port = TestServer.freePort();
    dead = TestServer.freePort();
    int webPort = TestServer.freePort();
    W = "http://localhost:" + webPort;
    web = Files.createTempDirectory("web").toFile();
    lp = Files.createTempDirectory("lp").toFile();
    HttpServer hs = stubs.WebHost.start(webPort, web);
    // tells what the request carried: verb, path, Cookie and Authorization headers
    hs.createContext("/hdr", ex -> {
      byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI() + " cookie=" + ex.getRequestHeaders().getFirst("Cookie")
        + " auth=" + ex.getRequestHeaders().getFirst("Authorization")).getBytes();
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    write(web, "login", "in");
    write(web, "login.headers", "Set-Cookie: LtpaToken2=lt1; Path=/");
    write(web, "token", "tok");
    write(web, "token.headers", "Set-Cookie: NitroAccessKey=nk1; Path=/");
    write(web, "wiki/Page 1", entry("Page 1", "T & 1", ">Hello &amp; bye"));
    write(web, "wiki/p2", entry("p2", "T2", " src=\"" + W + "/media/p2.html\">"));
    write(web, "media/p2.html", "<p>two</p>");
    String feed = "<feed><title>f</title>" + entry("a", "A", ">") + entry("b", "B", ">") + "</feed>";
    write(web, "wiki/list1.xml", feed);
    write(web, "wiki/list2.xml", "<feed>" + entry("c", "C", ">") + "</feed>");
    write(web, "wiki/list3.xml", "<feed></feed>");
    write(web, "p.txt", "plain \"text\"");
    write(web, "c.xml", "<r><row>1</row></r>");
    write(web, "c.txt", "\ufeffname\tscore\tlevel\nann\t7\t2\n".getBytes("UTF-16LE"));
    write(web, "s.ods", ods("id,name,score", "r1,Ann,7", "r2,Bob,9"));
    write(web, "bad.ods", "not a zip");
    write(web, "bad.xml", "<entry><content><t></content></entry>");
    write(web, "edit.html", "<script>var insertUrlHere;</script>");
    write(lp, "lp1.dita", "<lessonPlan id=\"lp1\"><title>Fractions</title><lcSummary>Sum</lcSummary>"
      + "<sl><sli>one</sli><sli>two</sli></sl><p>Para</p></lessonPlan>");
    write(lp, "bad.dita", "<lessonPlan><title></lessonPlan>");
    write(lp.getParentFile(), "secret.dita", "<secret>x</secret>");
    String wikiUrl = "<URL>" + esc("/<INSERT .WIKI>/<INSERT .PAGE>") + "</URL>";
    String cfg = "<SSMCONFIG><CONFIG><STARTUP><S1>STARTHTTP</S1></STARTUP>"
      + "<DIRMAP><LESSONPLAN>" + lp + "<PATH>" + lp + "</PATH></LESSONPLAN></DIRMAP>"
      + "<CMDSTARTHTTP>LIB com.ibm.ssm.SSMComHTTP cmdStart<PORT>" + port + "</PORT></CMDSTARTHTTP>"
      + "<CMDNITRO>LIB com.ibm.ssm.Nitro cmdNitro<URL>" + W + "/nitro/" + esc("<INSERT USapplication_uid>/")
      + "<BODY>" + esc("<entry><content><score_tbl><INSERT -BODY></score_tbl></content></entry>") + "</BODY></URL></CMDNITRO>"
      + "<CMDNITROHDR>LIB com.ibm.ssm.Nitro cmdNitro<URL>" + W + "/hdr/</URL></CMDNITROHDR>"
      + "<CMDGREENHOUSE>LIB com.ibm.ssm.Nitro cmdGreenhouse<URL>" + W + "/hdr</URL></CMDGREENHOUSE>"
      + "<CMDWIKI>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<DEATOM>PAGE</DEATOM></CMDWIKI>"
      + "<CMDWIKIC>LIB com.ibm.ssm.Nitro cmdConnWiki CONTENT" + wikiUrl + "<DEATOM>PAGE</DEATOM></CMDWIKIC>"
      + "<CMDWIKIPUT>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<CMD>PUT</CMD><ATOM>"
      + esc("<entry><title><INSERT .TITLE></title><content><INSERT .CONTENT></content></entry>") + "</ATOM></CMDWIKIPUT>"
      + "<CMDWIKILIST>LIB com.ibm.ssm.Nitro cmdConnWiki" + wikiUrl + "<DEATOM>LIST</DEATOM></CMDWIKILIST>"
      + "<CMDWIKIMULTI>LIB com.ibm.ssm.Nitro cmdConnWikiMulti<URL>" + esc("/<INSERT .WIKI>/list<INSERT .pageNumb>.xml")
      + "</URL><DEATOM>LIST</DEATOM></CMDWIKIMULTI>"
      + "<CMDPROXY>LIB com.ibm.ssm.Nitro cmdProxy</CMDPROXY>"
      + "<CMDGETSPREAD>LIB com.ibm.ssm.Nitro cmdGetSpread</CMDGETSPREAD>"
      + "<CMDGETJSON>LIB com.ibm.ssm.Nitro cmdGetJSON</CMDGETJSON>"
      + "<CMDGETOBJ>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMDGETOBJ>"
      + "<CMDVIEW>LIB com.ibm.ssm.Nitro cmdView<TEMPLATEFID>view.html</TEMPLATEFID></CMDVIEW>"
      + "<CMDEDITFILE>LIB com.ibm.ssm.Nitro cmdEditFile<FILEPATH>" + web + "/edit.html</FILEPATH></CMDEDITFILE>"
      + "</CONFIG></SSMCONFIG>";
    TestServer.start("SSMCONFIG", cfg,
      "NITRO", "<NITRO><LOGINURL>" + W + "/login</LOGINURL><NITROTOKENURL>" + W + "/token</NITROTOKENURL></NITRO>",
      "NITRO2", "<NITRO2><LOGINURL>" + W + "/token</LOGINURL><NITROTOKENURL>" + W + "/token</NITROTOKENURL></NITRO2>",
      "WIKI", "<WIKI><URL>" + W + "</URL><USERID>u</USERID><PWD>p</PWD></WIKI>",
      "DEAD", "<DEAD><URL>http://localhost:" + dead + "</URL></DEAD>",
      "PAGE1", "<PAGE1><BODY>a &amp; b</BODY></PAGE1>");
    write(new File(TestServer.baseDir, "store"), "view.html", "<html><INSERT-BODY></html>");
    for (int i = 0; i < 50; i++) try { new Socket("localhost", port).close(); break; } catch (IOException e) { Thread.sleep(100); }
  }

  static String run(String line) { return TestServer.run(line).value(); }

  static String http(String path) throws IOException {
    try (Socket s = new Socket("localhost", port)) {
      s.setSoTimeout(10000);
      s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
      String r = new String(s.getInputStream().readAllBytes(), "UTF-8");
      return r.substring(r.indexOf("\r\n\r\n") + 4);
    }
  }

  static void has(String resp, String... parts) {
    for (String p : parts) assertTrue(p + " not in: " + resp, resp.contains(p));
  }

  @Test
  public void nitroSignsInAndTurnsAtomToJson() throws Exception {
    has(run("WRT NITRO NITROHDR a b"), "GET /hdr/a/b cookie=NitroAccessKey=nk1");
    String r = run("WRT NITRO NITRO x.xml {application_uid: 'a-b', score: '7'}");
    System.out.println("XX " + r);
    String sent = Files.readString(new File(web, "nitro/a_b/x.xml").toPath());
    has(sent, "<F_score><![CDATA[7]]></F_score>");
  }

  @Test
  public void greenhouse() throws Exception {
    System.out.println("XX " + run("GREENHOUSE"));
    System.out.println("XX " + run("GREENHOUSE a b callback=cb"));
  }

  @Test
  public void connWiki() throws Exception {
    System.out.println("XX1 " + run("WRT WIKI WIKI wiki 'Page 1'"));
    System.out.println("XX2 " + run("WRT WIKI WIKIC wiki 'Page 1'"));
    System.out.println("XX3 " + run("WRT WIKI WIKIC wiki p2"));
    System.out.println("XX4 " + run("WRT WIKI WIKILIST wiki list1.xml"));
    System.out.println("XX5 " + run("WRT WIKI WIKI hdr x callback=cb"));
    System.out.println("XX6 " + run("WRT WIKI WIKIPUT wiki p3 {CONTENT: '<b>x & y</b>'}"));
    System.out.println("XX6 " + Files.readString(new File(web, "wiki/p3").toPath()));
    System.out.println("XX7 " + run("WRT WIKI WIKIMULTI wiki"));
  }

  @Test
  public void others() throws Exception {
    System.out.println("XX1 " + http("/NOWRT/PROXY?" + W + "/p.txt"));
    System.out.println("XX2 " + http("/NOWRT/PROXY?" + W + "/p.txt?callback=cb"));
    System.out.println("XX3 " + http("/NOWRT/GETSPREAD/cols=A-C/rows=2-3/key=id/url=" + W + "/s.ods"));
    System.out.println("XX4 " + http("/NOWRT/GETSPREAD/cols=A-C/url=" + W + "/s.ods?callback=cb"));
    System.out.println("XX5 " + run("GETJSON lp1"));
    System.out.println("XX6 " + run("GETJSON ../secret"));
    System.out.println("XX7 " + run("VIEW " + W + "/p.txt"));
    System.out.println("XX8 " + run("WRT PAGE1 VIEW PAGE1"));
    System.out.println("XX9 " + run("EDITFILE /files/a.html"));
  }
}
