/*
 * An HTTP client over HttpURLConnection, whose request is described by a command tree, and a
 * converter from a parsed DITA DOM into the node layout the templates render. httpsCmd builds the
 * URL, verb, headers and body from cmdTr, copies the status and response headers into respHdrTr,
 * and returns the body or a short failure text. It turns every exception into a 502 text instead
 * of throwing. ingestDita makes a new trunk, fills it through recursive ditaNode calls and
 * installs it as the session's WRT object.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.dom.DomTree;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

/** HTTP(S) client and document ingest helpers used by the commands. */
public class LBcmds {

  /**
   Sends one HTTP(S) request. cmdTr value = URL ("//host/..." gets proto, "/..." gets proto and host, the host
   coming from the HOST header when host is null); children CMD (verb, GET by default, POST when a body is
   sent), HEADER (headers), BODY or CONTENT (body), NOREDIRECTS. respHdrTr (may be null) gets the status line
   as value and each response header as a child. Returns the body, or a short "(status failed)" text when the
   status is 400 or more or the request fails.
  */
  public static Bytes httpsCmd(String proto, Bytes host, Tree cmdTr, Tree respHdrTr) {
    String url = cmdTr.value().trim();
    if (proto == null) proto = "http";
    if (url.startsWith("//")) url = proto + ":" + url;
    else if (url.startsWith("/")) {
      url = proto + "://" + (host != null ? host.toString() : headerValue(cmdTr, "HOST")) + url;
    }
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection)new URL(url).openConnection();
      Bytes body = cmdTr.valueBytes("BODY", new Bytes());
      if (body == null) body = cmdTr.valueBytes("CONTENT", new Bytes());
      String verb = cmdTr.value("CMD");
      // A request with a body defaults to POST, else to GET; an explicit CMD value always wins.
      if (verb == null || verb.length() == 0) verb = body != null ? "POST" : "GET";
      conn.setRequestMethod(verb.toUpperCase());
      // Following redirects is turned off by any NOREDIRECTS child that has a value.
      conn.setInstanceFollowRedirects(cmdTr.value("NOREDIRECTS") == null);
      Tree tr = (Tree)cmdTr.clone();
      if (tr.select("HEADER")) {
        tr.prepChildScan();
        while (tr.next()) {
          String name = tr.name();
          // HOST and CONTENT-LENGTH are skipped because the connection sets them itself, from the
          // URL and from the fixed-length body. Nameless children are skipped too.
          if (name.length() == 0 || name.equalsIgnoreCase("HOST") || name.equalsIgnoreCase("CONTENT-LENGTH")) continue;
          conn.addRequestProperty(name, tr.value());
        }
      }
      tr.release();
      if (body != null) {
        conn.setDoOutput(true);
        // Fixed-length streaming sends the body unbuffered, with Content-Length set to its byte
        // count.
        conn.setFixedLengthStreamingMode(body.length());
        OutputStream os = conn.getOutputStream();
        os.write(body.arr, body.off, body.length());
        os.close();
      }
      int code = conn.getResponseCode();
      // Header field 0 is the status line. When the connection gives none, one is built from the
      // code and message, e.g. "HTTP/1.1 404 Not Found".
      String status = conn.getHeaderField(0);
      if (status == null || !status.startsWith("HTTP")) status = "HTTP/1.1 " + code + " " + conn.getResponseMessage();
      if (respHdrTr != null) {
        respHdrTr.changeValue(status);
        // Headers are read from index 1 up to the first null value; entries with a null key are
        // left out.
        for (int ii = 1; conn.getHeaderField(ii) != null; ii++) {
          if (conn.getHeaderFieldKey(ii) != null) respHdrTr.add(conn.getHeaderFieldKey(ii), conn.getHeaderField(ii));
        }
      }
      // The error body is not read: a 404 returns "(HTTP/1.1 404 Not Found failed)".
      if (code >= 400) return new Bytes("(" + status + " failed)");
      InputStream is = conn.getInputStream();
      byte[] bb = is == null ? new byte[0] : is.readAllBytes();
      if (is != null) is.close();
      return new Bytes(bb, 0, bb.length);
    } catch (Exception ex) {
      // Any failure (bad URL, connect, IO) is logged and reported as a 502 naming the exception
      // class, so callers see only text.
      SSM.prt("LBcmds.httpsCmd " + url + " failed, ex: " + ex);
      if (respHdrTr != null) respHdrTr.changeValue("HTTP/1.1 502 " + ex);
      return new Bytes("(HTTP/1.1 502 " + ex.getClass().getSimpleName() + " failed)");
    } finally {
      // Runs on every path, after the body has been read.
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Returns the value of HEADER.name in cmdTr, or null when there is no HEADER child. httpsCmd
   * uses it for the host of a "/..." URL when no host is given.
   */
  private static String headerValue(Tree cmdTr, String name) {
    Tree tr = (Tree)cmdTr.clone();
    String val = tr.select("HEADER") ? tr.value(name) : null;
    tr.release();
    return val;
  }

  /** Base64 of the text, e.g. "userid:password" for Basic authentication. */
  public static String encode64(String str) {
    return Base64.getEncoder().encodeToString(str.getBytes());
  }

  /**
   Copies a parsed DITA document into a new Nobr trunk in the layout the templates render: each element a node
   whose value is its own text, with TYPE = element name, its attributes as children named in upper case, and
   its child elements numbered 0, 1, ... under a SEQ child. The trunk gets oid and defaultParent, and becomes
   the session's WRT object.
  */
  public static Trunk ingestDita(SSMSessCtx sctx, DomTree domTree, Bytes oid, String defaultParent) {
    Trunk tk;
    try {
      // On failure null is returned and sctx is left unchanged.
      tk = TrunkFactory.getNewTrunk((short)0);
    } catch (Exception ex) {
      SSM.prt("LBcmds.ingestDita ex: " + ex);
      return null;
    }
    tk.setOid(oid.toString());
    tk.setDefaultParent(defaultParent);
    Tree out = tk.getTree();
    Tree in = ((Tree)domTree.clone()).root();
    // The root element's text becomes the value of the trunk root, and ditaNode adds its TYPE,
    // attributes and SEQ under the same root.
    out.changeValue(in.value());
    ditaNode(in, out);
    in.release();
    out.release();
    sctx.wrt = oid.toString();
    // The previous WRT tree is released before the new one replaces it. The new wrtTr is a second
    // tree on the trunk, separate from out, which is released above.
    if (sctx.wrtTr != null) sctx.wrtTr.release();
    sctx.wrtTr = tk.getTree();
    return tk;
  }

  /** Adds TYPE, attributes and the SEQ of child elements of in to the node out. */
  private static void ditaNode(Tree in, Tree out) {
    out.add("TYPE", in.name());
    Tree ch = (Tree)in.clone();
    Tree seq = null;
    int seqn = 0;
    ch.prepChildScan();
    while (ch.next()) {
      String name = ch.name();
      // A child name starting with '+' is an attribute: "+id" becomes the child ID, with the
      // attribute's value.
      if (name.startsWith("+")) {
        out.add(name.substring(1).toUpperCase(), ch.value());
        continue;
      }
      // SEQ is created only when the first child element appears, so leaf elements get none.
      if (seq == null) {
        seq = (Tree)out.clone();
        seq.addSelect("SEQ", null);
      }
      // Example: an element p with attribute +id and two child elements gives TYPE=p, ID, and a
      // SEQ holding nodes 0 and 1. The recursive call fills each numbered node, and parent()
      // returns seq to SEQ before the next number.
      seq.addSelect(String.valueOf(seqn++), ch.value());
      ditaNode(ch, seq);
      seq.parent();
    }
    ch.release();
    if (seq != null) seq.release();
  }
}
