/*
 * Runs SQL against databases over JDBC and turns result rows into trees or text for session
 * commands. The static cmd methods get a DbAccess from getDbAccess, which caches one instance per
 * upper-cased database name in dbAccessTable, and then pass SQL to executeSql. executeSql runs the
 * statement on the shared conn, writes the result's column names into colName, and hands each row
 * to a RowFunc subclass. That subclass's hndRow gathers state and its show returns what the caller
 * receives. The row functions are inner classes because they read colName and conn from the
 * enclosing instance, so colName always reflects the most recent query on that instance.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

class DbAccess {
  public String server;
  /**
   * Default port for the type 4 URL. connect chooses the driver by the sign of this value. Because
   * the constructor ignores 0, the zero branch of connect is reached only by assigning the field
   * directly.
   */
  public int portNumber = 50000;
  public String dbName;
  public String schemaName;
  public String userid;
  public String password;
  /**
   * Shared by executeSql, BatchInsertStmt and disconnect. connect turns autocommit off, so writes
   * persist only when one of them calls commit.
   */
  public Connection conn;
  /**
   * Rewritten by every executeSql call that yields a result set. colName[i] names result column
   * i+1, which is how the row functions pair names with values.
   */
  public String[] colName;
  /**
   * Keyed by upper-cased database name, and entries are never removed here. Instances are cached
   * before any connection exists; the first executeSql call connects through its failure path.
   */
  public static Hashtable<String,DbAccess> dbAccessTable = new Hashtable<String,DbAccess>();
  
  public static void main(String argv[])
  {
    try {
      // Builds an instance from fixed settings and connects explicitly, unlike getDbAccess, which
      // leaves connecting to executeSql.
      DbAccess dbAccess = new DbAccess("dbhost.example",50000,"sampledb","DBUSER","DBSCHEMA","<PASSWORD>");
  	dbAccess.conn = dbAccess.connect();

  	String sql2 = "SELECT * FROM SYNTHETICR3.EXP_EMAIL "
     +" WHERE date(ts)>='2010-01-04' and date(ts)<='2010-01-04'"
    +" and from_userid like 'Doe.Jane%'";
  	String sql3 = "select ts, from_userid, to_userids"
    +" FROM SYNTHETICR3.EXP_EMAIL "
    +" WHERE timestamp(ts)>='2010-01-04 12:00:00' and date(ts)<='2010-01-04'";
  	String sql = "select ts, from_userid, to_userids, size"
  	      +" from syntheticR3.rawemail "
  	      +" WHERE timestamp(ts)>='2010-01-04 00:00:00' and date(ts)<='2010-01-04'";
  	prt(sql);
    // Row functions are inner classes and are created through the instance so they can read its
    // colName.
    RowFunc rFunc = dbAccess.new EmailFTRowFunc();
    // Caps the result at 20000 rows. With updateAllowed true, the execute() path is used, and a
    // select still reaches the row function because it returns a result set.
    Object resp = dbAccess.executeSql(sql,20000,rFunc,true);
    // EmailFTRowFunc.show returns its tree, so the tree listing is printed. A failure message
    // arrives as a String instead.
    prt(resp instanceof Tree ? ((Tree)resp).list() : String.valueOf(resp));
    
      dbAccess.disconnect();
    } catch (Exception ex) {
      prt("DbAccess.main ex: "+ex);
    }
  } // end main()
    
  /*
   * Runs the query given in the command def or in the command args
   * against the database named in the command.
   */
  public static void cmdDbQuery(SSMSessCtx sctx)
  {
    int maxRows = 1000;
    RowFunc rowFunc = null;
    Bytes tok = new Bytes();
    // A case-sensitive search for UPDATE anywhere in the parameters enables the execute() path,
    // which also accepts statements that return no rows and commits them.
    boolean updateAllowed = sctx.parms.indexOf("UPDATE") >= 0;
    
    DbAccess dbAccess = getDbAccess(sctx);
    if (dbAccess == null) {
      sctx.sendResp("(Can't get/find access to database.)");
      return;
    }
    // The command tree is checked before its definition, and the first one holding ROWFUNC fills
    // tok. Names other than FUSION and EMAIL fall through to the plain RowFunc below.
    if (sctx.cmdTr.valueBytes("ROWFUNC",tok) != null || sctx.cmdDefTr.valueBytes("ROWFUNC",tok) != null) {
      if (tok.compareToIgnoreCase("FUSION") == 0) {
        rowFunc = dbAccess.new FusionRowFunc();
      } else if (tok.compareToIgnoreCase("EMAIL") == 0) {
        rowFunc = dbAccess.new EmailFTRowFunc();
      } 
    }
    if (rowFunc == null) {
      rowFunc = dbAccess.new RowFunc();
    }
    // ROWID names a column whose value labels each row's node in place of a running row number.
    if (sctx.cmdTr.valueBytes("ROWID",tok) != null || sctx.cmdDefTr.valueBytes("ROWID",tok) != null) {
      rowFunc.rowId = tok.toString();
    }
    if (sctx.cmdTr.valueBytes("MAXROWS",tok) != null || sctx.cmdDefTr.valueBytes("MAXROWS",tok) != null) {
      // A non-numeric MAXROWS makes parseInt throw, and this method does not catch it.
      maxRows = Integer.parseInt(tok.toString());
    }
    
    Bytes sql = new Bytes();
    // The definition's QUERY wins, because && looks at the command only when the definition has
    // none. If neither has one, the remaining args become the SQL and are marked consumed, so the
    // test below sees empty args.
    if ((sctx.cmdDefTr.valueBytes("QUERY",sql) == null) && (sctx.cmdTr.valueBytes("QUERY",sql) == null)) {
      sql.set(sctx.args.arr,sctx.args.off,sctx.args.end);
      sctx.args.off = sctx.args.end;
    }
    // The SQL is treated as a template when args remain after the database name, when the command
    // tree has children, or when the SQL contains an <INSERT marker.
    if (sctx.args.trim().length() != 0 || sctx.cmdTr.hasChildren() 
        || sql.indexOf("<INSERT") >= 0) {
      // if there is more in args then was used for the db name
      // then this must be a parameterized query
      Tree tr = TrunkFactory.newTree();
      Bytes nm = new Bytes();
      int argNo = 0;
      // Copying the command's attributes first lets the template refer to them as well as to the
      // parsed args.
      tr.copySub(sctx.cmdTr);
      // Splits each token at '='. When the split leaves tok empty, the token is positional: its
      // text becomes the value under the name arg0, arg1 and so on. For example, args "42 dept=7"
      // give arg0=42 and dept=7.
      while (sctx.args.parseTok(tok) != null) {
        if (tok.parseTok(nm,'=') != null && tok.length() == 0) {
          tok.set(nm.arr,nm.off,nm.end);
          nm.set("arg"+argNo++);
        }
        tr.add(nm,tok);
      }
      RenderTemplate2 rt = new RenderTemplate2(sctx);
      StringBuffer sb = new StringBuffer();
      // The composed text replaces the template, so executeSql only ever sees finished SQL.
      rt.compose(tr, sql, sb);
      tr.release();
      sql.set(sb.toString());
    }
    // The result is the row function's show value, a String for an update count or a failure, or
    // null.
    Object resp = dbAccess.executeSql(sql.toString(),maxRows,rowFunc,updateAllowed);
    if (resp != null) {
      if (resp instanceof Tree) {
        // Over TCP the tree is sent as JSON text. Other transports get the tree itself, with
        // comFormat set so they format it as JSON.
        if (sctx.com_2 instanceof SSMComTCP) {
          sctx.sendResp(((Tree)resp).toJSON());
        } else {
          sctx.com_2.comFormat = "JSON";
          sctx.sendResp((Tree)resp);
        }
        ((Tree)resp).release();
      } else {
        sctx.sendResp(resp.toString());
      }
    } else {
      sctx.sendResp("(No results from query '"+sql+"')");
    }
  } // end cmdDbQuery()
  
  /*
   * Given the session context, return a DbAccess object based on it DB name
   * Returns a db access using a cached/previous DB request, if one is available.
   */
  public static DbAccess getDbAccess(SSMSessCtx sctx) 
  {
    DbAccess dbAccess;
    // Works on a clone moved to its root, so the selects below leave the session's own tree
    // position unchanged. The clone is released on both return paths.
    Tree tr = ((Tree)sctx.wrtTr.clone()).root();
    // The lookup order is the command, then its definition, then the DB attribute at the object's
    // root.
    String dbName = sctx.cmdTr.value("DB");
    if (dbName == null && (dbName = sctx.cmdDefTr.value("DB")) == null) {
      dbName = tr.value("DB");
    }
    if (dbName == null) {   // no DB named in the command, its definition or the object
      tr.release();
      return null;
    }
    // Upper-casing makes the cache key case-insensitive, and the same upper-case name is looked up
    // as a child of the DB node.
    dbName = dbName.toUpperCase();
    if ((dbAccess = dbAccessTable.get(dbName)) == null) {
      // Expects a DB node with a child named after the database that holds HOST, PORT, DB, SCHEMA,
      // USERID and PWD. A missing PORT makes parseInt throw NumberFormatException.
      if (tr.select("DB") && tr.select(dbName)) {
        dbAccess = new DbAccess(tr.value("HOST"),Integer.parseInt(tr.value("PORT")),tr.value("DB"),tr.value("SCHEMA")
            ,tr.value("USERID"),tr.value("PWD"));
        // Cached without a connection. conn stays null until executeSql fails on it and
        // reconnects.
        dbAccessTable.put(dbName, dbAccess);
      } else {
        // Nothing is cached on a miss, so each later call repeats the lookup and returns null
        // again.
        prt("!!Can't find DB '"+dbName+"' definition in '"+tr.getTrunk().getOid()+"'.");
      }
    }
    tr.release();
    return dbAccess;
  } // end getDbAccess()
  
  /*
   * This is used to add a comment row to the database according to user input 
   */
  public static void cmdAddComment(SSMSessCtx sctx)
  {
    StringBuffer colList=new StringBuffer();
    StringBuffer valList=new StringBuffer();
    Bytes colName = new Bytes();
    Bytes val = new Bytes();
    Tree tr;
    
    // Over HTTP, column values come from the request header tree. Other transports take them from
    // the command tree.
    if (sctx.com_2 instanceof SSMComHTTP) {
      tr = ((SSMComHTTP)sctx.com_2).reqHdrTr;
      if (tr.firstChild()) {
        // The first child of the header tree holds the request line. A CORS preflight OPTIONS
        // request is answered with permissive Access-Control headers, and no row is inserted.
        if (tr.valueBytes(val).comparePrefix("OPTIONS ") == 0) {
          Tree respTr = TrunkFactory.newTree();
          respTr.changeValue(" ");
          respTr.addSelect("HEADER",null);
          respTr.add("Access-Control-Allow-Origin","*");
          respTr.add("Access-Control-Allow-Methods","*");
          respTr.add("Access-Control-Allow-Headers","*");        
          respTr.add("Access-Control-Max-Age","60");        
          respTr.add("Access-Control-Allow-Credentials","true");
          // Steps back to the response root so the whole tree, HEADER node included, is sent.
          respTr.parent();
          sctx.sendResp(respTr);
          respTr.release();
          tr.release();
          return;
        } else {
          // Returns to the header root so the attribute lookups below search every request header.
          tr.parent();
        }
      }
    } else {
      tr = sctx.cmdTr;
    }
    
    // The COLUMN children of the command definition list the allowed columns. Only those whose
    // upper-cased name appears in the request add a column and a value.
    Tree colTr = (Tree)sctx.cmdDefTr.clone();
    if (!colTr.select("COLUMN")) {
      sctx.sendResp("(No COLUMN list attribute in add comment command def.)");
      return;
    }
    colTr.prepChildScan();
    while (colTr.next()) {
      if (tr.valueBytes(colTr.nameBytes(colName).toString().toUpperCase(), val) != null) {
        colList.append(colName);
        colList.append(", ");
        valList.append("'");
        // Doubles embedded single quotes so the value stays one SQL string literal, e.g. it's
        // becomes 'it''s'.
        valList.append(val.toString().replace("'", "''"));
        valList.append("', ");
      }
    }
    // date is always added last. Its trailing ", " is what the trims below remove; e.g. one
    // matched column text gives "(text, date) values ('hi', current timestamp)".
    colList.append("date, ");
    valList.append("current timestamp, ");
    if (colList.length() >= 2) colList.setLength(colList.length()-2);
    if (valList.length() >= 2) valList.setLength(valList.length()-2);
    String sql = "insert into syntheticr3.comment ("+colList+") values ("+valList+")";
    DbAccess dbAccess = getDbAccess(sctx);
    if (dbAccess == null) {
      sctx.sendResp("(Can't get/find access to database.)");
      return;
    }
    // A null row function is passed, so this relies on an insert producing no result set. resp is
    // the update-count text or the failure message.
    Object resp = dbAccess.executeSql(sql,100,null,true);
    sctx.sendResp("Added comment, "+resp);
  } // end cmdAddComment()
  
  /**
   * Dropped and recreated on every merge, with one float column per metric.
   */
  public static String mergedScoresTableName = "syntheticr3.mergedScores";
  /*
   * Read in all the user metrics definitions, then read in all the 
   * per-day/per-user values from each metric.
   * Then write out into one mergedScores table
   */
  public static void cmdMergeMetrics(SSMSessCtx sctx)
  {
    // Fixed to true, so rows go through BatchInsertStmt. The else branch below instead builds one
    // literal insert per row.
    boolean batchMode = true;   // insert rows with a batched prepared statement
    DbAccess dbAccess = getDbAccess(sctx);
    if (dbAccess == null) {
      sctx.sendResp("(Can't get/find access to database.)");
      return;
    }
    // read in the metric definitions
    Tree cmdTr = TrunkFactory.newTree();
    cmdTr.changeValue("//localhost:8080/synthetic-app/metrics");
    // Fetches the metrics configuration over HTTP from the local application and parses the
    // returned bytes into a Trunk.
    Bytes metricCfg = LBcmds.httpsCmd(null, null, cmdTr, null);
    SSMutil.ByteIS bis = new SSMutil.ByteIS(metricCfg);
    Trunk tk = null;
    try {
      tk = TrunkFactory.getNewTrunk((short)3,bis);
    } catch (Exception ex) {
      sctx.sendResp("Error parsing metrics data, ex: "+ex);
      return;
    }
    Tree metricsConfigTr = tk.getTree();
    // each metric has a name and a db value: table [dateCol [useridCol [scoreCol]]]
    StringBuffer sb = new StringBuffer();
    Tree tr = (Tree)metricsConfigTr.clone();
    int metricCnt = 0;
    // First get info to create table into mergedScores
    StringBuffer createTableSql = 
      new StringBuffer("create table "+mergedScoresTableName+" (\n");
    createTableSql.append("  date date,\n");
    createTableSql.append("  userid varchar(24),\n");
    // The first pass over the metrics adds one float column per metric name and counts them.
    // metricCnt later sizes the score arrays and the placeholder list.
    tr.prepChildScan();
    while (tr.next()) {
      metricCnt++;
      createTableSql.append("  "+tr.value("name")+" float,\n");
    }
    // Strips the final ",\n" before closing the column list.
    if (createTableSql.length() >= 2) createTableSql.setLength(createTableSql.length()-2);
    createTableSql.append(")\n");
    // If the table does not exist, the drop only yields a failure string, and creation goes ahead.
    Object resp = dbAccess.executeSql("drop table "+mergedScoresTableName, -1, null, true);
    prt("Drop table resp: "+resp);
    resp = dbAccess.executeSql(createTableSql.toString(), -1, null, true);
    prt("Create table resp: "+resp);
    // The reply is sent before the tables are read, so the client is not kept waiting. sb is still
    // empty at this point, and the timing summary is only printed at the end.
    sctx.sendResp("mergedScores table created, could take 2 1/2 minutes to complete populating table.\n"
        +sb+"\n"+resp);
    long masterStartMillis = System.currentTimeMillis();
    MergeRowFunc rowFunc = dbAccess.new MergeRowFunc(metricCnt);
    // Rescans the same children in the same order, so currentCol k fills the column created for
    // the k-th metric.
    tr.root();
    tr.prepChildScan();
    while (tr.next()) {
      String mName = tr.value("name");
      sb.append("  "+rowFunc.currentCol+" "+mName+": ");
      Bytes db = new Bytes();
      tr.valueBytes("db", db);
      Bytes table = new Bytes();
      // The tokens of db are table, date column, userid column and score column, with defaults for
      // the last three. For example, "ms_a day" gives "select day, userid, score from ms_a".
      db.parseTok(table);
      Bytes dateColName = new Bytes();
      db.parseTok(dateColName);
      if (dateColName.length() == 0) dateColName.set("start_date");
      Bytes useridColName = new Bytes();
      db.parseTok(useridColName);
      if (useridColName.length() == 0) useridColName.set("userid");
      Bytes scoreColName = new Bytes();
      db.parseTok(scoreColName);
      if (scoreColName.length() == 0) scoreColName.set("score");
      // now get the data for this user metric
      long startMillis = System.currentTimeMillis();
      prt("  Get data for "+mName+" from "+table+" "+dateColName+" "+useridColName+" "+scoreColName);
      String sql = "select "+dateColName+", "+useridColName+", "+scoreColName+" from "+table;
      // updateAllowed is false, so executeQuery is used, and -1 means no row cap. On success
      // MergeRowFunc.show yields null, so only a failure string is appended here.
      resp = dbAccess.executeSql(sql, -1, rowFunc, false);
      if (resp instanceof String) {
        sb.append(resp);
        sb.append(", ");
      }
      long elapsed = System.currentTimeMillis() - startMillis;
      sb.append((elapsed/1000)+"sec\n");
      rowFunc.currentCol++;
    } // end of looping over all metrics
    // merge all user/date data into scores combined from each metric
    Hashtable<String,Hashtable<String,float[]>> data = rowFunc.data;
    Enumeration<String> dateKeys = data.keys();
    String insertSql = "insert into "+mergedScoresTableName+" values (\n";
    BatchInsertStmt batchIns = null;
    if (batchMode) {
      StringBuffer  batchSql = new StringBuffer(insertSql);
      // There is one placeholder each for date and userid, plus one per metric; e.g. 3 metrics
      // give five "?".
      for (int ii=0; ii < metricCnt+2; ii++) {
        batchSql.append("?, ");
      }
      if (batchSql.length() >= 2) batchSql.setLength(batchSql.length()-2);
      batchSql.append(")");
      batchIns = dbAccess.new BatchInsertStmt(batchSql.toString());
    }
    int updateCnt = 0;
    int dateCnt = 0;
    while (dateKeys.hasMoreElements()) {
      String date = dateKeys.nextElement();
      Hashtable<String,float[]> dateTable = data.get(date);
      Enumeration<String> useridKeys = dateTable.keys();
      int userCnt = 0;
      while (useridKeys.hasMoreElements()) {
        String userid = useridKeys.nextElement();
        float[] scoreArr = dateTable.get(userid);
        if (batchMode) {
          // Queued rather than run at once. BatchInsertStmt executes and commits after every 2000
          // rows.
          batchIns.addInsertStmt(date,userid,scoreArr);
        } else {
          StringBuffer sql = new StringBuffer(insertSql);
          sql.append("\'"+date+"\', \'"+userid+"\', ");
          for (int ii=0; ii < metricCnt; ii++) {
            // Truncates toward zero at four decimals: 0.123456 becomes 1234, which gives 0.1234.
            Float score = (float) (((int)(scoreArr[ii]*10000.0f))/10000.0);
            sql.append(String.valueOf(score));
            sql.append(", ");
          }
          if (sql.length()>=2) sql.setLength(sql.length()-2);
          sql.append(")\n");
          resp = dbAccess.executeSql(sql.toString(), -1, null, true);
        }
        updateCnt++;
        if (updateCnt % 1000 == 0) prt("  updateCnt "+(updateCnt/1000)+" "
        +((System.currentTimeMillis()-masterStartMillis)/1000));
        userCnt++;
      } // end looping over userids in merged data
      prt("  "+(++dateCnt)+" "+date+": wrote "+userCnt+" users");
    } // end looping over dates in merged data
    tr.release();
    metricsConfigTr.release();
    if (batchMode) {
      // Runs the rows left over below the 2000 threshold and commits them.
      batchIns.executeBatch();
      try { batchIns.pstmt.close(); } catch (Exception ex) { prt("pstmt close ex: "+ex); }
    }
    int etSec = (int) ((System.currentTimeMillis() - masterStartMillis)/1000L);
    // Minutes and seconds are not zero-padded: 150 s prints as 2:30, and 125 s as 2:5.
    sb.append("\n  total time "+(etSec/60)+":"+(etSec%60)+" min.\n");
    prt("MERGE METRICS FINISHED");
    prt(sb.toString());
  } // end cmdMergeMetrics()
      
  public DbAccess() {}

  /**
   * A null or zero argument leaves the field's current value, so the port stays 50000 when 0 is
   * passed.
   */
  public DbAccess(String server, int portNumber, String dbName, String schemaName, 
        String userid, String password) 
  {
    if (server != null) this.server     = server;
    if (portNumber != 0)   this.portNumber = portNumber;
    if (dbName != null)    this.dbName     = dbName;
    if (schemaName != null) this.schemaName = schemaName;
    if (userid != null)    this.userid     = userid;
    if (password != null)  this.password   = password;
  }
    
  /**
   * Returns the row function's show value for a result set, update-count text for other
   * statements, or a "(Query ... failed ...)" string. A maxRows of zero or less sets no row cap.
   */
  public Object executeSql(String sql, int maxRows, RowFunc rFunc, boolean updateAllowed)
  {
    Object resp = null;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      // the row limit must be set before the statement is executed
      if (maxRows > 0) stmt.setMaxRows(maxRows);
      long timeStart = System.currentTimeMillis();
      ResultSet rs = null;
      // execute() returns false when there is no result set. The update count is -1 when there is
      // none, in which case resp stays null.
      if (updateAllowed) {
        if (!stmt.execute(sql)) {
          int upCnt;
          if ((upCnt=stmt.getUpdateCount()) >= 0) {
            resp = "  SQL: upCnt "+upCnt+" for:\n"+sql;
          }
          // Needed because connect turned autocommit off; without it the change would be lost when
          // the connection closes.
          conn.commit();
          stmt.close();
          return resp;
        }
        rs=stmt.getResultSet();
      } else {
        // executeQuery throws when the statement returns no result set, so on this path such
        // statements end in the catch below.
        rs=stmt.executeQuery(sql);
      }
      long timeEnd = System.currentTimeMillis();
      long elapsedQuery = timeEnd - timeStart;
      ResultSetMetaData md = rs.getMetaData();
      int colCnt = md.getColumnCount();
      // Reset before any row is handled, so the row functions index this query's columns and never
      // a previous one's.
      colName = new String[colCnt];
      for (int ii = 0; ii < colCnt; ii++) {
        colName[ii] = md.getColumnName(ii+1);
      }
      timeStart = System.currentTimeMillis();
      while (rs.next()) {
        // rFunc must be non-null whenever the statement returns a result set.
        rFunc.hndRow(rs);
      }
      timeEnd = System.currentTimeMillis();
      long elapsedProc = timeEnd - timeStart;
      rs.close();
      stmt.close();

      timeStart = System.currentTimeMillis();
      resp = rFunc.show();
      timeEnd = System.currentTimeMillis();
      long elapsedShow = timeEnd - timeStart;

    } catch (Exception ex) {
      // Reconnects and retries only when conn is null or closed. For example, a DbAccess fresh
      // from getDbAccess has a null conn, createStatement throws, and connect runs before the same
      // call is repeated.
      try { if (stmt != null) stmt.close(); } catch (Exception ex3) { }   // closes its result set too
      try {
        if (conn == null || conn.isClosed()) {
          conn = connect();
          return executeSql(sql, maxRows, rFunc, updateAllowed);
        } else {
          prt(" ?? sql op failed, but connection was not closed??");
        }
      } catch (Exception ex2) {
        prt("DbAccess.cmdDbQuery ex: "+ex2+"\n"+SSMutil.stackTrace(ex2));
      }
      // Callers forward this text to the client as the response.
      resp = "(Query: '"+sql+"', failed: "+ex.toString()+")";
      prt("DbAccess.quer ex: "+ex+"\n"+SSMutil.stackTrace(ex));
    }
    return resp;
  } // end executeSql()

  /**
   * Prints and runs a three-row insert into staff, then rolls back. Because autocommit is off, the
   * rollback discards the rows, and any exception is only printed.
   */
  static void basicInsert(Connection con) {
    try {
      prt("USE THE SQL STATEMENT:\n"
        + "  INSERT\n"
        + "TO INSERT DATA INTO A TABLE USING VALUES.");

      prt("  Invoke the statement:\n"
        + "    INSERT INTO staff(id, name, dept, job, salary)\n"
        + "      VALUES(380, 'Pearce', 38, 'Clerk', 13217.50),\n"
        + "            (390, 'Hachey', 38, 'Mgr', 21270.00),\n"
        + "            (400, 'Wagland', 38, 'Clerk', 14575.00)");

      Statement stmt = con.createStatement();
      stmt.executeUpdate("INSERT INTO staff(id, name, dept, job, salary)"
                        + "   VALUES (380, 'Pearce', 38, 'Clerk', 13217.50),"    
                        + "          (390, 'Hachey', 38, 'Mgr', 21270.00),"    
                        + "          (400, 'Wagland', 38, 'Clerk', 14575.00) ");
      stmt.close();

      prt("  Rollback the transaction...");
      con.rollback();
      prt("  Rollback done.");
    } catch (Exception ex) {
      prt("DbAccess.basicInsert ex: "+ex);
    }
    return;
  } // end basicInsert()
    
  /**
   * Same pattern as basicInsert: an update of matching staff salaries that is rolled back, with
   * failures printed.
   */
  static void basicUpdate(Connection con) {
    try {
      prt("USE THE SQL STATEMENT:\n"
        + "  UPDATE\n"
        + "TO UPDATE DATA OF A TABLE.");

      prt("  Invoke the statement:\n"
        + "    UPDATE staff\n"
        + "      SET salary = salary + 1000\n"
        + "      WHERE id >= 310 AND dept = 84");

      Statement stmt = con.createStatement();
      stmt.executeUpdate("UPDATE staff"
                        + "   SET salary = salary + 1000" 
                        + "   WHERE id >= 310 AND dept = 84");
      stmt.close();

      prt("  Rollback the transaction...");
      con.rollback();
      prt("  Rollback done.");
    } catch (Exception ex) {
      prt("DbAccess.basicUpdate ex: "+ex);
    }
  } // end basicUpdate()
    
  /**
   * Same pattern: a delete of matching staff rows that is rolled back, with failures printed.
   */
  static void basicDelete(Connection con) {
    try {
      prt("----------------------------------------------------------\n"
        + "USE THE SQL STATEMENT:\n"
        + "  DELETE\n"
        + "TO DELETE DATA FROM A TABLE.");

      prt("  Invoke the statement:\n"
        + "    DELETE FROM staff\n"
        + "      WHERE id >= 310 AND salary > 20000");

      Statement stmt = con.createStatement();
      stmt.executeUpdate("DELETE FROM staff" 
                        + "   WHERE id >= 310 AND salary > 20000");
      stmt.close();


      prt("  Rollback the transaction...");
      con.rollback();
      prt("  Rollback done.");
    } catch (Exception ex) {
      prt("basicDelete ex: "+ex);
    }
  } // end basicDelete()

  /**
   * A negative port picks a type 2 URL with the universal driver, zero picks the older type 2
   * driver, and a positive port builds a type 4 host:port URL. The connection comes back with
   * autocommit off, so callers must commit.
   */
  public Connection connect() throws Exception
  {
    String url = null;
    String nodeNumber = "0";
    Properties props = new Properties();
    if (portNumber < 0) {
      url = "jdbc:db2:"+dbName;
      prt("  Connect to '" + dbName + "' database" + 
          " using JDBC Universal type 2 driver.");
      Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
    }
    else if (portNumber == 0) {
      url = "jdbc:db2:"+dbName;
      prt("  Connect to '" + dbName + "' database" + 
          " using JDBC type 2 driver.");
      Class.forName("COM.ibm.db2.jdbc.app.DB2Driver").newInstance();
    }
    else {
      url = "jdbc:db2://"+server+":"+portNumber
          +"/"+dbName;
      prt("  Connect to '" + dbName + "' database" +
          " using JDBC type 4 driver.");
      Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
    }
    // Credentials are sent only when userid is set. Otherwise the driver's default authentication
    // applies.
    if (null != userid) {
      props.setProperty("user", userid);
      props.setProperty("password", password);
    }
    props.setProperty("CONNECTNODE", nodeNumber);
    conn = DriverManager.getConnection(url, props);
    conn.setAutoCommit(false);
    return conn;
  } // end connect()
    
  /**
   * Commits pending work first, because closing a connection with autocommit off would not keep
   * uncommitted changes.
   */
  public void disconnect() throws Exception
  {
    conn.commit();
    conn.close();
  } // end disconnect()
    
  /**
   * Prepares a parameterized insert on the enclosing conn. addInsertStmt binds and queues rows,
   * and executeBatch runs and commits them, so a caller must end with executeBatch and then close
   * pstmt.
   */
  public class BatchInsertStmt
  {
    public PreparedStatement pstmt;
    /**
     * With 2000, the 2000th queued row triggers executeBatch, which resets the count to 0.
     */
    int maxStmtsPerBatch = 2000;
    int batchedStmtCnt = 0;
    
    public BatchInsertStmt(String sql)
    {
      try {
        // If preparing fails, pstmt stays null, and every later add only prints an exception.
        pstmt = conn.prepareStatement(sql);
        conn.setAutoCommit(false);
      } catch (Exception ex) {
        prt("BatchInsertStmt ex: "+ex);
      }
    } // end BatchInsertStmt()
    
    public void addInsertStmt(String date, String userid, float[] scoreArr)
    {
      try {
        pstmt.setString(1, date);
        pstmt.setString(2,userid);
        // Parameters 1 and 2 are date and userid. Scores start at parameter 3 and are widened to
        // double, with -1 passed through for a metric that had no row.
        for (int ii=0; ii < scoreArr.length; ii++) {
          pstmt.setDouble(ii+3, scoreArr[ii]);
        }
        pstmt.addBatch();
        if (++batchedStmtCnt >= maxStmtsPerBatch) {
          executeBatch();
          conn.setAutoCommit(false);
        }
      } catch (Exception ex) {
        prt("addInsertStmt ex: "+ex);
      }
    } // end addInsertStmt()
    
    public void executeBatch()
    {
      try {
        pstmt.executeBatch();
        conn.commit();
        conn.setAutoCommit(false);   // as connect() leaves the shared connection: executeSql commits on it
      } catch (Exception ex) {
        prt("executeBatch ex: "+ex);
      }
      batchedStmtCnt = 0;
    } // end executeBatch()
  } // end class BatchInsertStmt
    
  /**
   * Default row function. Each row becomes a child of respTr, named by the rowId column's value or
   * by a running number from 0, with one attribute per non-empty column. show returns that tree.
   */
  class RowFunc
  {
    Tree respTr = TrunkFactory.newTree();
    int rowNumb = 0;
    String rowId = null;
    public void hndRow(ResultSet rs) 
    {
      try {
        if (rowId != null) {
          String rid = rs.getString(rowId);
          respTr.selCreate(rid, null);
        } else {
          String rid = String.valueOf(rowNumb++);
          respTr.addSelect(rid, null);
        }
        for (int ii = 0; ii < colName.length; ii++) {
          String attrName = colName[ii];
          // The rowId column is skipped here because its value already names the node.
          if (rowId != null && attrName.compareToIgnoreCase(rowId) == 0) continue;
          String val = rs.getString(ii+1);
          // Null and empty values are skipped, so a node carries only the columns that have
          // content.
          if (val == null || val.length() <= 0) continue;
          respTr.add(attrName, val);
        }
        // Returns to the root so the next row is added beside this one.
        respTr.parent();
      } catch (Exception ex) {
        prt("DbAccess.TreeRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    }
    public Object show()
    {
      return respTr;
    }
  } // end class RowFunc

  /**
   * Like RowFunc, except that values are added as their UTF-8 bytes rather than as Strings.
   */
  public class RowFuncUTF8 extends RowFunc
  {
    public void hndRow(ResultSet rs) 
    {
      try {
        if (rowId != null) {
          String rid = rs.getString(rowId);
          respTr.selCreate(rid, null);
        } else {
          String rid = String.valueOf(rowNumb++);
          respTr.addSelect(rid, null);
        }
        Bytes attrName = new Bytes();
        Bytes val = new Bytes();
        for (int ii = 0; ii < colName.length; ii++) {
          attrName.set(colName[ii]);
          if (rowId != null && attrName.compareToIgnoreCase(rowId) == 0) continue;
          String valStr = rs.getString(ii+1);
          if (valStr == null || valStr.length() <= 0) continue;
          byte bb[] = valStr.getBytes("UTF-8");
          // A new Bytes is made for the name on each add, since attrName is reset on every pass of
          // the loop.
          respTr.add(new Bytes(attrName),val.set(bb,0,bb.length));
        }
        respTr.parent();
      } catch (Exception ex) {
        prt("DbAccess.TreeRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    }
  } // end class RowFuncUTF8

  /**
   * Milliseconds at local midnight on 1 January 2000, the base from which FakeFusionRowFunc counts
   * days.
   */
  public static long cal2000Time = new GregorianCalendar(2000,0,1).getTimeInMillis();
  /**
   * Each row becomes one attribute whose value is a bracketed list of columns 3 onward, skipping
   * the first two. For example, row (d, u, 0.5, 0.7) gives "[0.5, 0.7]". The name comes from the
   * rowId column or from rowNumb.
   */
  class FusionRowFunc extends RowFunc
  {
    int colCnt;
  
    public void hndRow(ResultSet rs) 
    {
      try {
        StringBuffer sb = new StringBuffer();
        double[] metrics = new double[15];
        // The column count is read once from the first row's metadata and reused for every later
        // row.
        if (colCnt <= 0) colCnt = rs.getMetaData().getColumnCount();
        sb.insert(0, "[");
        for (int ii=2; ii < colCnt; ii++) {
          String val = rs.getString(ii+1);
          sb.append(val);
          sb.append(", ");
        }
        // With fewer than three columns sb holds only "[", the trim is skipped, and the value is
        // "[]".
        if (sb.length() >= 2) sb.setLength(sb.length()-2);
        sb.append("]");
        String rowName = (rowId != null && rowId.length() != 0
                      ? rs.getString(rowId)
                      : String.valueOf(rowNumb));
        respTr.add(rowName, sb.toString());
      } catch (Exception ex) {
        prt("DbAccess.TreeRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    }
  } // end FusionRowFunc class

  /**
   * Holds the highest version seen for a title and the row number of the node that title was first
   * given.
   */
  public static class WPage {
    int    version;
    int      rowId;
    public String toString()
    {
      return String.valueOf(rowId)+" "+version;
    }
  }
  /**
   * Keeps one node per title (the rowId column), favouring the highest VERSION. Rows with a lower
   * version are dropped. Equal or higher versions are written into the node created for the
   * title's first row, so their attributes are added to or replace that node's. Without rowId,
   * every row gets its own number.
   */
  class WikiPageRowFunc extends RowFunc
  {
    public Hashtable<String,WPage> titleHT = new Hashtable<String,WPage>();
    int pageCnt = 0;
    int newerVersionCnt = 0;
    int duplicateCnt = 0;
    String debugTitle = "Method Education";
    
    public void hndRow(ResultSet rs) 
    {
      String title;
      try {
          pageCnt++;
          WPage wp;
          if (rowId != null) {
            title = rs.getString(rowId);
            int vers = Integer.parseInt(rs.getString("VERSION"));
            // check for first page of same title
            if (title == null) title = "nullTitle";
            if (title.compareTo(debugTitle) == 0) {
              prt("  dbg "+debugTitle+" "+vers);
            }
            if ((wp = titleHT.get(title)) != null) {
              // title already exists, see if this is a newer version
              prt("Prev version "+wp.version+", now "+vers);
              duplicateCnt++;
              // Only a strictly lower version is ignored, so an equal version still counts as
              // newer and is written.
              if (vers < wp.version) {
                return;
              }
              newerVersionCnt++; // prev version not newer so keep new version
              wp.version = vers;
            } else {
              wp = new WPage();
              wp.rowId = rowNumb;
              wp.version = vers;
              String rid = String.valueOf(rowNumb++);
              titleHT.put(title, wp);
            }
          } else {
            wp = new WPage();
            wp.rowId = rowNumb;
            wp.version = 0;
            String rid = String.valueOf(rowNumb++);
          }
        respTr.selCreate(String.valueOf(wp.rowId), null);
        for (int ii = 0; ii < colName.length; ii++) {
          String attrName = colName[ii];
          String val = rs.getString(ii+1);
          if (val == null || val.length() <= 0) continue;
          respTr.add(attrName, val);
        }
        respTr.parent();
      } catch (Exception ex) {
        prt("DbAccess.TreeRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    } // end of hndRow()
  } // end WikiPageRowFunc class

  /**
   * Fills each row with fifteen random metrics and keys it by the date in the rowId column. Slots
   * 0-4 are uniform in [0,1), slots 5-7 come from dist6 and slots 8-10 from distBin5. The value
   * starts with the integer avg, followed by all fifteen numbers.
   */
  class FakeFusionRowFunc extends RowFunc
  {
    double[] dist6 = { 0.0, 0.2, 0.4, 0.6, 0.8, 1.0 };
    double[] distBin5 = { 0.0, 0.0, 0.0, 0.0, 1.0 };
  
    public void hndRow(ResultSet rs) 
    {
      try {
          String date = rs.getString(rowId);
          StringBuffer sb = new StringBuffer();
          double[] metrics = new double[15];
          int avg = 0;
          int ii;
          for (ii=0; ii < 5; ii++) {
            metrics[ii] = Math.random();
          }
          for (; ii < 8; ii++) {
            // Indexes 0 to 5 because Math.random() is below 1, so multiplying by 6 and truncating
            // never reaches 6.
            metrics[ii] = dist6[(int) (Math.random()*6)];
          }
          for (; ii < 11; ii++) {
            metrics[ii] = distBin5[(int) (Math.random()*5)];
          }
          for (; ii < metrics.length; ii++) {
            metrics[ii] = (int) Math.random();
          }
          for (ii=0; ii < metrics.length; ii++) {
            sb.append(metrics[ii]);
            sb.append(", ");
            avg += metrics[ii];
          }
          avg /= metrics.length;
          sb.insert(0, "["+avg+", ");
          if (sb.length() >= 2) sb.setLength(sb.length()-2);
          sb.append("]");
          int yy = 0;
          int mm = 0;
          int dd = 0;
          int jj;
          // Parses yyyy-mm-dd, turning the month to the calendar's zero-based form; e.g.
          // 2010-01-04 gives 2010, 0, 4.
          if ((ii=date.indexOf('-')) > 0) {
            yy = Integer.parseInt(date.substring(0,ii));
            if ((jj=date.indexOf('-',ii+1)) > 0) {
              mm = Integer.parseInt(date.substring(ii+1,jj)) - 1;
              dd = Integer.parseInt(date.substring(jj+1));
            }
          }
          GregorianCalendar cal = new GregorianCalendar(yy,mm,dd);
          // Whole days since cal2000Time, e.g. 3656 for 2010-01-04.
          int day = (int)((cal.getTimeInMillis() - cal2000Time)/1000/24/60/60);
      
          respTr.add(date, sb.toString());
      } catch (Exception ex) {
        prt("DbAccess.TreeRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    }
  } // end FakeFusionRowFunc class

  /**
   * Gathers (date, userid, score) rows from columns 1 to 3 into data, writing slot currentCol.
   * cmdMergeMetrics sets currentCol before each metric's query. Slots start at -1, and a repeated
   * date and userid within one metric keeps the last row's score.
   */
  class MergeRowFunc extends RowFunc
  {
    int colCnt;
    int currentCol;
    Hashtable<String,Hashtable<String,float[]>> data = new Hashtable<String,Hashtable<String,float[]>>();
    
    public MergeRowFunc(int colCnt) 
    {
      super();
      this.colCnt = colCnt;
    }
    
    public void hndRow(ResultSet rs) 
    {
      try {
          String date = rs.getString(1);
          String userid = rs.getString(2);
          String score = rs.getString(3);
          Hashtable<String,float[]> dateTbl = data.get(date);
          if (dateTbl == null) {
            dateTbl = new Hashtable<String,float[]>();
            data.put(date,dateTbl);
          }
          float[] scoreArr = dateTbl.get(userid);
          if (scoreArr == null) {
            scoreArr = new float[colCnt];
            for (int ii=0; ii < colCnt; ii++) scoreArr[ii] = -1;
            dateTbl.put(userid,scoreArr);
          }
          // A null or non-numeric score throws and is only printed. The arrays created above for
          // that date and user remain, with this slot at -1.
          scoreArr[currentCol] = Float.parseFloat(score);
      } catch (Exception ex) {
        prt("  MergeRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    } // end of hndRow()
      
    // merged scores are kept in data, nothing is returned
    public Tree show()
    {
      // Returning null makes executeSql return null for a successful metric read.
      return null;
    }
  } // end MergeRowFunc class

  /**
   * Builds fromTr as sender, then "to", then recipient, then an attribute named by timestamp with
   * the size as its value. It reads the named columns from_userid, ts, size and to_userids.
   */
  class EmailFTRowFunc extends RowFunc
  {
    Tree fromTr = TrunkFactory.newTree();
    int fromCnt = 0;
    int emailCnt = 0;       // count of all emails handled
    Bytes toUserids = new Bytes();
    Bytes tok = new Bytes();
    
    public void hndRow(ResultSet rs) 
    {
      Tree tr = null;
      try {
        emailCnt++;
        String fromUserid = rs.getString("from_userid");
        String ts = rs.getString("ts");
        String size = rs.getString("size");
        toUserids.set(rs.getString("to_userids")); // semicolon separated recipient userids
        // Works on a clone, so fromTr keeps its own position for show. The clone is released after
        // every row, even after a failure.
        tr = ((Tree)fromTr.clone());
        tr.selCreate(fromUserid,null);
        // Splits recipients on ';'. For example, "a;b" adds a and b as two recipient nodes under
        // the same "to" node.
        while (toUserids.parseTok(tok,';') != null) {
          String toUserid = tok.toString();
          tr.selCreate("to",null);
          tr.selCreate(toUserid,null);
          tr.add(ts, size);
          tr.parent();
          tr.parent();
        }
      } catch (Exception ex) {
        prt("  EmailFromToRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
      if (tr != null) tr.release();
    } // end hndRow()
    
    public Tree show()
    {
      return fromTr;
    }
  } // end of EmailFTRowFunc
  
  /**
   * Counts emails per sender and recipient in hashtables instead of a tree. show prints the report
   * and returns null, so executeSql returns null.
   */
  class EmailFromToRowFunc extends RowFunc
  {
    Hashtable<String,FromUser> from = new Hashtable<String,FromUser>();
    int fromCnt = 0;        // count of unique from users in table
    int emailCnt = 0;       // count of all emails handled
    Bytes toUserids = new Bytes();
    Bytes tok = new Bytes();
    
    class FromUser {
      String fromUserid;
      Hashtable<String,ToUser> to = new Hashtable<String,ToUser>();
      /**
       * Counts distinct recipients, whereas toCnt in ToUser counts every email, repeats included.
       */
      int    toUserCnt = 0;        // count of to users for this from user
    }
    class ToUser {
      Vector<String> email = new Vector<String>(); // One element per email
      int toCnt = 0;   // count of emails to this user
    }
    
    public void hndRow(ResultSet rs) 
    {
      try {
        emailCnt++;
        String fromUserid = rs.getString("from_userid");
        String ts = rs.getString("ts");
        String size = rs.getString("size");
        toUserids.set(rs.getString("to_userids")); // semicolon separated recipient userids
        FromUser fUser; 
        if (from.containsKey(fromUserid)) {
          fUser = from.get(fromUserid);
        } else {
          fUser = new FromUser();
          from.put(fromUserid, fUser);
          fUser.fromUserid = fromUserid;
          fromCnt++;
        }
        
        while (toUserids.parseTok(tok,';') != null) {
          String toUserid = tok.toString();
          ToUser tUser;
          if (fUser.to.containsKey(toUserid)) {
            tUser = fUser.to.get(toUserid);
          } else {
            tUser = new ToUser();
            fUser.to.put(toUserid, tUser);
            fUser.toUserCnt++;
          }
          tUser.toCnt++;
          tUser.email.add(ts+" "+size);
        } // end of looping over to userids
      } catch (Exception ex) {
        prt("  EmailFromToRowFunc.hndRow ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      }
    } // end hndRow()
    
    public Object show()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("\nTot emails ");
      sb.append(emailCnt);
      sb.append(", Tot from userids ");
      sb.append(fromCnt);
      sb.append("\n\n");
      Enumeration<String> keys = from.keys();
      while (keys.hasMoreElements()) {
        String fromUserid = keys.nextElement();
        FromUser fUser = from.get(fromUserid);
        sb.append(fromUserid);
        sb.append(": "+fUser.toUserCnt+"\n");
        Enumeration<String> toKeys = fUser.to.keys();
        while (toKeys.hasMoreElements()) {
          String toUserid = toKeys.nextElement();
          ToUser tUser = fUser.to.get(toUserid);
          sb.append("  ");
          sb.append(toUserid);
          sb.append(" "+tUser.toCnt);
          sb.append("\n");
          for (int ii=0; ii < tUser.email.size(); ii++) {
            sb.append("    ");
            sb.append(tUser.email.elementAt(ii));
            sb.append("\n");
          }
        }
        // Each sender's block is printed and sb is cleared, so the buffer never holds more than
        // one sender.
        prt(sb.toString());
        sb.setLength(0);
      }
      return null;
    }
  } // end of EmailFromToRowFunc
  
  /**
   * All diagnostics and reports go to standard output.
   */
  public static void prt(String str)
  {
    System.out.println(str);
  } // end prt()

} // end class DbAccess
