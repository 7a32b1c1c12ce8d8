/*
 * Tests the database commands end to end. Class setup seeds two databases with the same schema and
 * rows, then starts a server whose config defines the HTTP listener and the DbAccess commands.
 * Tests send commands through TestServer.run or as raw HTTP on the listener's port, and check
 * stored results by querying the database directly. The static port is shared by setup and the
 * http helper, so setup must run before any test.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** DB commands on the DB2 stand-in, through the console path and the HTTP listener; DbAccess.main. */
public class DbAccessTest {
  static int port;
  /**
   * Statements are separated by semicolons and all go through one execute call. The rawemail rows
   * hold semicolon-separated recipient lists for the EMAIL row function to split.
   */
  static final String DDL = "create schema syntheticr3; create schema s;"
    + "create table syntheticr3.rawemail(ts timestamp, from_userid varchar(20), to_userids varchar(99), size int);"
    + "insert into syntheticr3.rawemail values ('2010-01-04 10:00:00', 'Doe.Jane', 'al;bo', 120),"
    + " ('2010-01-05 09:00:00', 'Doe.Jane', 'cy', 5);"
    + "create table s.t(id int, name varchar(9), a int, b int);"
    + "insert into s.t values (1, 'ann', 5, 6), (2, 'bob', 7, 8), (3, 'cy', 9, 10);"
    + "create table syntheticr3.comment(userid varchar(9), text varchar(99), date timestamp);"
    + "create table syntheticr3.m1(start_date date, userid varchar(24), score float);"
    + "insert into syntheticr3.m1 values ('2010-01-04', 'ann', 0.5), ('2010-01-05', 'bob', 0.25);"
    + "create table syntheticr3.m2(d date, u varchar(24), s float); insert into syntheticr3.m2 values ('2010-01-04', 'ann', 2)";

  /** Runs sql on the stand-in database db; rows of a query as "col,col;" text. */
  static String query(String db, String sql) throws Exception {
    StringBuilder sb = new StringBuilder();
    try (Connection c = new com.ibm.db2.jcc.DB2Driver().connect("jdbc:db2:" + db, new Properties());
         Statement st = c.createStatement()) {
      // execute returns false for updates and DDL, so those give an empty string.
      if (!st.execute(sql)) return "";
      ResultSet rs = st.getResultSet();
      // Columns are joined with commas, and the loop update appends ';' after every row, so
      // selecting id, name from the first two rows of s.t reads "1,ann;2,bob;".
      for (int n = rs.getMetaData().getColumnCount(); rs.next(); sb.append(';'))
        for (int i = 1; i <= n; i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
    }
    return sb.toString();
  }

  @BeforeClass
  public static void startServer() throws Exception {
    System.setProperty("db2stub.dir", Files.createTempDirectory("db2").toString());
    query("TESTDB", DDL);
    query("SAMPLEDB", DDL);
    port = TestServer.freePort();
    String cfg = "<SSMCONFIG><CONFIG><STARTUP><S1>STARTHTTP</S1></STARTUP>"
      + "<CMDSTARTHTTP>LIB com.ibm.ssm.SSMComHTTP cmdStart<PORT>" + port + "</PORT></CMDSTARTHTTP>"
      + "<CMDDBQUERY>LIB com.ibm.ssm.DbAccess cmdDbQuery</CMDDBQUERY>"
      + "<CMDADDCOMMENT>LIB com.ibm.ssm.DbAccess cmdAddComment<COLUMN><USERID/><TEXT/></COLUMN></CMDADDCOMMENT>"
      + "<CMDMERGEMETRICS>LIB com.ibm.ssm.DbAccess cmdMergeMetrics</CMDMERGEMETRICS></CONFIG></SSMCONFIG>";
    // DBOBJ points its DB at TESTDB. CMDROWS inserts arg0 into its QUERY and caps rows with
    // MAXROWS 2. CMDADDC2 has no COLUMN list. NODB names a database with no definition.
    TestServer.start("SSMCONFIG", cfg, "DBOBJ", "<DBOBJ><DB>TESTDB<TESTDB><HOST>localhost</HOST><PORT>50000</PORT>"
      + "<DB>testdb</DB></TESTDB></DB><CMDADDC2>LIB com.ibm.ssm.DbAccess cmdAddComment</CMDADDC2>"
      + "<CMDROWS>LIB com.ibm.ssm.DbAccess cmdDbQuery<MAXROWS>2</MAXROWS>"
      + "<QUERY>select id, name from s.t where a &gt; &lt;INSERT .arg0&gt; order by id</QUERY></CMDROWS></DBOBJ>",
      "NODB", "<NODB><DB>NOSUCH</DB></NODB>");
    // Polls up to 50 times, 100 ms apart, until the listener accepts a connection, since it may
    // not be up yet when start returns.
    for (int i = 0; i < 50; i++) try { new Socket("localhost", port).close(); break; } catch (Exception e) { Thread.sleep(100); }
  }

  /**
   * Reads until the server closes the socket, so the result is the whole status line, headers and
   * body. The 10 s timeout stops a hung read.
   */
  static String http(String req) throws Exception {
    try (Socket s = new Socket("localhost", port)) {
      s.setSoTimeout(10000);
      s.getOutputStream().write(req.getBytes());
      return new String(s.getInputStream().readAllBytes());
    }
  }

  @Test
  public void queryRowsAsJsonOverHttp() throws Exception {
    // QUERY of the object's ROWS command gets arg0 through <INSERT .arg0>; MAXROWS 2 cuts the third row
    String r = http("GET /DBOBJ/ROWS/4 HTTP/1.1\r\n\r\n");
    // Argument 4 keeps every row with a > 4, which is all three, and MAXROWS 2 leaves only ann and
    // bob.
    assertTrue(r, r.endsWith("\r\n\r\n{\n\"0\": {\"ID\": \"1\", \"NAME\": \"ann\"}, \"1\": {\"ID\": \"2\", \"NAME\": \"bob\"}\n}"));
  }

  @Test
  public void rowIdAndRowFuncs() {
    String sel = "WRT DBOBJ DBQUERY select name, id, a, b from s.t where id < 3 order by id ";
    // rowid NAME keys each row by its NAME value, which then no longer appears among the row's
    // fields.
    assertEquals("{\n\"ann\": {\"ID\": \"1\", \"A\": \"5\", \"B\": \"6\"}, \"bob\": {\"ID\": \"2\", \"A\": \"7\", \"B\": \"8\"}\n}",
      TestServer.run(sel + "{rowid: 'NAME'}").toJSON());
    assertEquals("{\n\"ann\": \"[5, 6]\", \"bob\": \"[7, 8]\"\n}", TestServer.run(sel + "{rowid: 'NAME', rowfunc: 'FUSION'}").toJSON());
    // EMAIL nests sender, then each recipient split from to_userids, then timestamp, with size as
    // the value. So 'al;bo' yields two entries from the same row.
    assertEquals("{\n\"Doe.Jane\": {\"to\": {\"al\": {\"2010-01-04 10:00:00\": \"120\"}, \"bo\": {\"2010-01-04 10:00:00\": \"120\"},"
      + " \"cy\": {\"2010-01-05 09:00:00\": \"5\"}}}\n}", TestServer.run("WRT DBOBJ DBQUERY select ts, from_userid, to_userids,"
      + " size from syntheticr3.rawemail {rowfunc: 'EMAIL'}").toJSON());
  }

  @Test
  public void addCommentFromAttributesAndHeaders() throws Exception {
    // other is not in the COLUMN list; upCnt 1 shows that one row was still inserted.
    assertTrue(TestServer.run("WRT DBOBJ ADDCOMMENT {userid: 'u1', text: 't1', other: 'x'}").value()
      .startsWith("Added comment,   SQL: upCnt 1 for:"));
    // Over HTTP, the Userid and Text headers fill the columns, and the apostrophe in "it's" must
    // survive the insert.
    String r = http("GET /DBOBJ/ADDCOMMENT HTTP/1.1\r\nUserid: u2\r\nText: it's\r\n\r\n");
    assertTrue(r, r.contains("\r\n\r\nAdded comment,   SQL: upCnt 1"));
    assertEquals("u1,t1,TRUE;u2,it's,TRUE;", query("TESTDB", "select userid, text, date is not null from syntheticr3.comment order by userid"));
    // a request line starting OPTIONS (verb given as /!GET/) gets the command's own CORS reply
    r = http("OPTIONS /!GET/DBOBJ/ADDCOMMENT HTTP/1.1\r\n\r\n");
    assertTrue(r, r.contains("Access-Control-Max-Age: 60\r\nAccess-Control-Allow-Credentials: true\r\n"));
  }

  @Test
  public void mergeMetricsBuildsMergedTable() throws Exception {
    File web = Files.createTempDirectory("web").toFile();
    new File(web, "synthetic-app").mkdir();
    Files.writeString(new File(web, "synthetic-app/metrics").toPath(),
      "[{\"name\": \"m1\", \"db\": \"syntheticr3.m1\"}, {\"name\": \"m2\", \"db\": \"syntheticr3.m2 d u s\"}]");
    com.sun.net.httpserver.HttpServer host = stubs.WebHost.start(8080, web);  // DbAccess calls localhost:8080
    try {
      assertTrue(TestServer.run("WRT DBOBJ MERGEMETRICS").value().startsWith("mergedScores table created"));
    } finally {
      host.stop(0);
    }
    // Rows are merged on date and user; bob has no m2 row and gets -1.0 in that column.
    assertEquals("2010-01-04,ann,0.5,2.0;2010-01-05,bob,0.25,-1.0;",
      query("TESTDB", "select * from syntheticr3.mergedScores order by date"));
  }

  @Test
  public void mainQueriesTheStandIn() throws Exception {
    // System.out is swapped for a buffer around main and restored in finally, so later tests print
    // normally.
    PrintStream out = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bos, true));
    try {
      DbAccess.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String s = bos.toString();
    assertTrue(s, s.contains("Connect to 'sampledb' database") && s.contains("from syntheticR3.rawemail") && !s.contains("ex:"));
    assertTrue(s, s.contains("Doe.Jane"));   // the result, not only the SQL
  }

  @Test
  public void missingDbAndColumns() {
    // Each case has no reachable database: NODB names an undefined one, the db attribute switches
    // to OTHER, and SSMCONFIG defines no DB.
    assertEquals("(Can't get/find access to database.)", TestServer.run("WRT NODB DBQUERY select 1 from s.t").value());
    assertEquals("(Can't get/find access to database.)", TestServer.run("WRT DBOBJ DBQUERY select 1 {db: 'OTHER'}").value());
    assertEquals("(Can't get/find access to database.)", TestServer.run("WRT SSMCONFIG DBQUERY select 1").value());   // no DB at all
    assertEquals("(No COLUMN list attribute in add comment command def.)", TestServer.run("WRT DBOBJ ADDC2").value());
  }
}
