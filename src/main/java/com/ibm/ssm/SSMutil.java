/*
 * Static helpers around a shared object store. getObj finds an oid in objCache or loads it through
 * loadObj, which tries each store line under objStoreTr in order. putObj saves a trunk back to its
 * store line and refreshes the cache. The cache read in getObjCareful and the cache write in
 * putObj both lock SSMutil.class. The other helpers stand alone: getTimestamp gives a sortable
 * time, parseDate reads a date into the same form, and others read and write files, render stack
 * traces, leave a subscription in SSM.rootTr, escape JSON strings and stream a byte slice.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.MalformedTrunkException;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/** Static helpers: object store, timestamps, file IO, stack traces, subscriptions. */
public class SSMutil {
  public static String baseDir;
  /** Node whose children are the store lines "FILE dir ext" / "CLASSLOADER dir ext", searched in order. */
  public static Tree objStoreTr;
  /** Objects shown as SSM.HANDLE / SSM.HANDLEMEMO (read through NBJ "ARR"). */
  public static Object[] handle, handleMemo;

  /** Loaded objects by upper-cased oid. */
  static final HashMap<String, Trunk> objCache = new HashMap<>();

  /** A new Tree on object oid, or null when it can't be found or loaded. */
  public static Tree getObj(String oid) {
    try {
      // Only a malformed object is reported here. loadObj logs the other load failures and returns
      // null.
      return getObjCareful(oid);
    } catch (MalformedTrunkException ex) {
      SSM.prt("SSMutil.getObj: can't load '" + oid + "': " + ex.getMessage());
      return null;
    }
  }

  /** As getObj, but a broken object file throws. */
  public static synchronized Tree getObjCareful(String oid) throws MalformedTrunkException {
    if (oid == null || oid.length() == 0) return null;
    // Keyed by the upper-cased oid, so "doc" and "DOC" share one cached trunk, and each call
    // returns a new tree on it.
    Trunk tk = objCache.get(oid.toUpperCase());
    if (tk == null) {
      if ((tk = loadObj(oid)) == null) return null;
      objCache.put(oid.toUpperCase(), tk);
    }
    return tk.getTree();
  }

  /** Load oid from the first store line that holds it. */
  static Trunk loadObj(String oid) throws MalformedTrunkException {
    if (objStoreTr == null) return null;
    Tree tr = (Tree)objStoreTr.clone();
    try {
      tr.prepChildScan();
      Bytes line = new Bytes();
      while (tr.next()) {
        // Skips lines storeLine can't read, FILE lines whose file is absent and CLASSLOADER lines
        // whose resource is absent. A found file that can't be opened or parsed ends the search
        // with null.
        String[] st = storeLine(tr.valueBytes(line));
        if (st == null) continue;
        InputStream is = null;
        String foundOid = oid;
        if (st[0].equalsIgnoreCase("FILE")) {
          File f = new File(st[1], oid + st[2]);
          if (!f.isFile()) {
            /* oids are not case sensitive */
            f = null;
            // The directory is listed to find a name equal to oid+ext, ignoring case.
            String[] names = new File(st[1]).list();
            for (int i = 0; names != null && i < names.length && f == null; i++) {
              if (names[i].equalsIgnoreCase(oid + st[2])) f = new File(st[1], names[i]);
            }
            if (f == null) continue;
            // The oid takes the file's own case: oid "doc" with ext ".nob", found as "Doc.nob",
            // gives "Doc".
            foundOid = f.getName().substring(0, oid.length());
          }
          try {
            is = new FileInputStream(f);
          } catch (Exception ex) {
            SSM.prt("SSMutil.getObj: can't read " + f + ": " + ex);
            return null;
          }
        } else if (st[0].equalsIgnoreCase("CLASSLOADER")) {
          String res = st[1] + "/" + oid + st[2];
          while (res.startsWith("/")) res = res.substring(1);
          if ((is = SSMutil.class.getClassLoader().getResourceAsStream(res)) == null) continue;
        } else continue;
        try {
          Trunk tk = TrunkFactory.getNewTrunk(is);
          if (tk == null) {
            SSM.prt("SSMutil.getObj: no trunk for '" + oid + "' in " + line);
            return null;
          }
          tk.setOid(foundOid);
          // The store line is remembered so that putObj writes back to the same store.
          tk.setObjStore(line.toString());
          return tk;
        } catch (MalformedTrunkException ex) {
          // Rethrown so the callers of getObjCareful can tell a broken object from a missing one.
          throw ex;
        } catch (Exception ex) {
          SSM.prt("SSMutil.getObj: can't load '" + oid + "' from " + line + ": " + ex);
          return null;
        } finally {
          try { is.close(); } catch (Exception ex) { }
        }
      }
      // Reached only when no store line held the object.
      SSM.prt("SSMutil.getObj: can't find '" + oid + "'.");
      return null;
    } finally {
      tr.release();
    }
  }

  /** Split a store line into {type, dir, ext}; null when it has no dir. */
  static String[] storeLine(Bytes line) {
    if (line == null) return null;
    line = new Bytes(line);
    Bytes type = line.parseTok(new Bytes());
    Bytes dir = line.parseQTok(new Bytes());
    // A line needs a type and a non-empty dir. The ext is optional and defaults to "": "FILE objs
    // .nob" gives {FILE, objs, .nob}.
    if (type == null || dir == null || dir.length() == 0) return null;
    Bytes ext = line.parseTok(new Bytes());
    return new String[] { type.toString(), dir.toString(), ext == null ? "" : ext.toString() };
  }

  /** Save the object of tr where it was loaded from (a new object goes to the first FILE store line). */
  public static void putObj(Tree tr) {
    Trunk tk = tr.getTrunk();
    String oid = tk.getOid();
    // The trunk's saved store line decides where it is written. A trunk without one takes the
    // first FILE line, which is also stored on the trunk for the next save.
    String[] st = storeLine(tk.getObjStore() == null ? null : new Bytes(tk.getObjStore()));
    if (st == null && objStoreTr != null) {
      Tree ost = (Tree)objStoreTr.clone();
      ost.prepChildScan();
      while (ost.next()) {
        String[] s = storeLine(ost.valueBytes(new Bytes()));
        if (s != null && s[0].equalsIgnoreCase("FILE")) {
          st = s;
          tk.setObjStore(ost.value());
          break;
        }
      }
      ost.release();
    }
    // Nothing is written without a store line or an oid.
    if (st == null || oid == null) {
      SSM.prt("SSMutil.putObj: no object store for '" + oid + "'.");
      return;
    }
    /* Saved to memory first: a trunk may read its old file while saving (OdpTrunk). */
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Tree rt = ((Tree)tr.clone()).root();
    try {
      tk.save(rt, bos);
    } finally {
      rt.release();
    }
    // Written as oid+ext in the store's directory, replacing any older file.
    try (FileOutputStream fos = new FileOutputStream(new File(st[1], oid + st[2]))) {
      bos.writeTo(fos);
    } catch (Exception ex) {
      SSM.prt("SSMutil.putObj: can't write '" + oid + "': " + ex);
      return;
    }
    // The cache is updated only after the write succeeds, under the lock getObjCareful holds, so
    // later lookups get this trunk.
    synchronized (SSMutil.class) {
      objCache.put(oid.toUpperCase(), tk);
    }
  }

  static final String TS_FORMAT = "%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS";

  /** The current time as "yyyy/MM/dd HH:mm:ss" (sortable; the DATE filters compare the first 17 chars). */
  public static String getTimestamp() {
    return getTimestamp(new GregorianCalendar());
  }

  public static String getTimestamp(GregorianCalendar cal) {
    // Locale.ROOT keeps ASCII digits. Because the fields are zero-padded, string order matches
    // time order.
    return String.format(Locale.ROOT, TS_FORMAT, cal);
  }

  /** The current time in RFC 1123 form, as in HTTP headers. */
  public static String getTimestampHttp() {
    // A new SimpleDateFormat per call, since that class is not thread safe.
    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(new java.util.Date());
  }

  /**
   A date "y/m/d[/H:m[:s]]" as a getTimestamp form; fewer date fields are the trailing ones (d, m/d),
   and a field with a sign is an offset from now ("+0/-1": a day ago). Null when it can't be read.
  */
  public static Bytes parseDate(String str) {
    GregorianCalendar cal = new GregorianCalendar();
    String[] fld = str.split("/");
    int nd = fld.length;
    String time = null;
    // A last field containing ':' is the time of day and is kept out of the date fields.
    if (nd > 0 && fld[nd - 1].indexOf(':') >= 0) time = fld[--nd];
    if (nd > 3) return null;
    int[] cf = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH };
    try {
      for (int i = 0; i < nd; i++) {
        String f = fld[i].trim();
        // Fewer fields fill the trailing calendar fields: one field is the day, two are month and
        // day, three are year, month and day.
        int c = cf[3 - nd + i];
        int n = Integer.parseInt(f.startsWith("+") ? f.substring(1) : f);
        // A signed field is an offset: "+0/-1" adds 0 months and -1 days to now, giving this time
        // yesterday. An unsigned field is set: input months start at 1, and 2000 is added to a
        // year below 100.
        if (f.startsWith("+") || f.startsWith("-")) cal.add(c, n);
        else cal.set(c, c == Calendar.MONTH ? n - 1 : (c == Calendar.YEAR && n < 100 ? n + 2000 : n));
      }
      // A time alone, such as "10:30", leaves nd at 0 and gives today at 10:30:00.
      if (time != null) {
        String[] t = time.split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0].trim()));
        cal.set(Calendar.MINUTE, t.length > 1 ? Integer.parseInt(t[1].trim()) : 0);
        cal.set(Calendar.SECOND, t.length > 2 ? Integer.parseInt(t[2].trim()) : 0);
      } else if (nd > 0 && str.indexOf('+') < 0 && str.indexOf('-') < 0) {
        /* an absolute day starts at midnight */
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
      }
    } catch (Exception ex) {
      // Any non-numeric field makes the result null.
      return null;
    }
    byte[] b = getTimestamp(cal).getBytes();
    return new Bytes(b, 0, b.length);
  }

  /** The current stack as text. */
  public static String stackTrace() {
    return stackTrace(new Throwable("stack"));
  }

  public static String stackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** Session sid leaves the subscribers of object ssoId: its ActiveObj list and the root SUBS entry. */
  public static void leave(String ssoId, Bytes sid) {
    SSMSessCtx sc = SSMSessCtx.findSctxBySessionId(sid, null);
    SSM.ActiveObj ao = SSM.getActiveObj(ssoId, null);
    // The in-memory subscription is dropped only when the session is subscribed to this very
    // object.
    if (sc != null && ao != null && sc.ao == ao) {
      ao.removeSubscriber(sc);
      sc.ao = null;
    }
    // Locked on SSM.rootTr, as updateLastUsed is. The sid entry under SUBS.ssoId is removed, and
    // the ssoId node goes too once no subscribers are left.
    synchronized (SSM.rootTr) {
      Tree tr = (Tree)SSM.rootTr.clone();
      if (tr.select("SUBS") && tr.select(ssoId)) {
        Tree st = (Tree)tr.clone();
        if (st.select(sid)) st.delete();
        st.release();
        if (!tr.hasChildren()) tr.delete();
      }
      tr.release();
    }
  }

  /** Escape s for the inside of a double-quoted JSON/JavaScript string. */
  public static String doubleQuoteEscape(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        default:
          if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int)c));
          else sb.append(c);
      }
    }
    return sb.toString();
  }

  public static void writeFile(String fid, Bytes data) {
    try (FileOutputStream fos = new FileOutputStream(fid)) {
      fos.write(data.arr, data.off, data.length());
    } catch (Exception ex) {
      // Errors are only logged; the caller is not told.
      SSM.prt("SSMutil.writeFile '" + fid + "': " + ex);
    }
  }

  /** The content of file fid, or null when it can't be read. */
  public static Bytes readFile(String fid) {
    try {
      byte[] b = Files.readAllBytes(new File(fid).toPath());
      return new Bytes(b, 0, b.length);
    } catch (Exception ex) {
      // Any read failure, a missing file included, gives null.
      return null;
    }
  }

  /** An InputStream over a Bytes or byte[] slice, with exact available() and mark/reset. */
  public static class ByteIS extends ByteArrayInputStream {
    public ByteIS(Bytes b) {
      this(b.arr, b.off, b.end);
    }

    /** The bytes arr[off..end). */
    public ByteIS(byte[] arr, int off, int end) {
      // The stream stops at end, not at the array's length, and available() is end minus the
      // position. The mark starts at off, so reset without a mark returns to off.
      super(arr, off, end - off);
    }
  }
}
