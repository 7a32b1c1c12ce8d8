package com.ibm.db2.jcc;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;

/**
 Stand-in for the DB2 JDBC driver (a DB2 server can't be had here). Takes "jdbc:db2:NAME" and
 "jdbc:db2://host:port/NAME" URLs and opens the H2 database NAME (upper case) in DB2 mode, a file database in
 the folder named by system property db2stub.dir (default: java.io.tmpdir/db2stub). Host, port, user and
 password are not checked. Adds the DB2 scalar functions DATE(ts) and TIMESTAMP(ts) that H2 lacks.
*/
public class DB2Driver implements Driver {
  static {
    try {
      DriverManager.registerDriver(new DB2Driver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    String name = url.substring(9);
    if (name.startsWith("//")) name = name.substring(name.indexOf('/', 2) + 1);
    int ii = name.indexOf(':');
    // Everything after the first ':' in the database part, such as DB2 ":property=value;"
    // settings, is dropped here, whereas the DB2 driver applies them.
    if (ii >= 0) name = name.substring(0, ii);
    String dir = System.getProperty("db2stub.dir", new File(System.getProperty("java.io.tmpdir"), "db2stub").getPath());
    String h2url = "jdbc:h2:" + new File(dir, name.toUpperCase()).getAbsolutePath() + ";MODE=DB2";
    Connection conn = new org.h2.Driver().connect(h2url, new Properties());
    try (Statement st = conn.createStatement()) {
      st.execute("CREATE ALIAS IF NOT EXISTS \"DATE\" FOR \"com.ibm.db2.jcc.DB2Driver.date\"");
      st.execute("CREATE ALIAS IF NOT EXISTS \"TIMESTAMP\" FOR \"com.ibm.db2.jcc.DB2Driver.timestamp\"");
    }
    return conn;
  }

  /** DB2 DATE(ts): the date part. */
  public static Date date(Timestamp ts) {
    // Only a Timestamp argument is taken here, unlike DB2's DATE, which also accepts dates,
    // strings and numbers.
    return ts == null ? null : Date.valueOf(ts.toLocalDateTime().toLocalDate());
  }

  /** DB2 TIMESTAMP(ts): the value as a timestamp. */
  public static Timestamp timestamp(Timestamp ts) {
    return ts;
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:db2:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 4;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
