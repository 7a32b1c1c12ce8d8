/*
 * Chooses a trunk implementation, from a numeric type or by sniffing a stream, and loads the
 * stream into it. Sniffing wraps the stream in a buffer, peeks at the first bytes, resets, and
 * hands that same buffered stream to the loader, so no bytes are lost.
 */
package com.ibm.ssm.tree;

import com.ibm.ssm.tree.dom.DomTrunk;
import com.ibm.ssm.tree.nob.Nob;
import com.ibm.ssm.tree.nob.Nobr;
import com.ibm.ssm.tree.odp.OdpTrunk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 Makes trunks by type code: 0 Nobr, 1 and 5 DOM (XML), 3 JSON loaded into a Nobr, 4 ODP (zip package);
 or by the first bytes of a stream.
*/
public class TrunkFactory {
  /** A new empty tree on a new Nobr (an NB). */
  public static Tree newTree() {
    return new Nobr().getTree();
  }

  public static Trunk getNewTrunk(short type) throws UnsupportedTrunkTypeException {
    switch (type) {
      case 0:
      case 3:
        return new Nobr();
      case 1:
      case 5:
        return new DomTrunk();
      case 4:
        return new OdpTrunk();
      default:
        throw new UnsupportedTrunkTypeException("Unsupported trunk type " + type);
    }
  }

  /** A trunk of the given type loaded from is. */
  public static Trunk getNewTrunk(short type, InputStream is)
      throws MalformedTrunkException, UnsupportedTrunkTypeException {
    Trunk tk = getNewTrunk(type);
    // JSON has no trunk loader of its own; the JSON parser fills the Nobr through its tree
    // instead.
    if (type == 3) {
      Tree tr = tk.getTree();
      JSON.load(is, tr);
      tr.release();
    } else {
      tk.load(is);
    }
    return tk;
  }

  /**
   A trunk loaded from is, its type told by the first bytes: "Nobr" or a first byte 4 or 2 (old Nob1) a Nobr,
   '<' XML, '{' or '[' JSON (white space and a byte order mark may come first), "PK" a zip package.
  */
  public static Trunk getNewTrunk(InputStream is) throws MalformedTrunkException, UnsupportedTrunkTypeException {
    BufferedInputStream bis = new BufferedInputStream(is);
    short type;
    int c;
    try {
      // Up to 1 << 20 bytes (1 MiB) may be read before reset; the blank skip below stays within
      // that mark.
      bis.mark(1 << 20);
      int[] h = new int[4];
      // read gives -1 past the end, so a stream shorter than four bytes just fails the header
      // tests.
      for (int i = 0; i < 4; i++) h[i] = bis.read();
      if (h[0] == 'N' && h[1] == 'o' && h[2] == 'b' && h[3] == 'r' || h[0] == Nob.FT4 || h[0] == Nob.FT2) {
        type = 0;
      } else if (h[0] == 'P' && h[1] == 'K') {
        type = 4;
      } else {
        bis.reset();
        // Skips the bytes of a UTF-8 byte order mark and any control or blank bytes to reach the
        // first meaningful one.
        while ((c = bis.read()) == 0xEF || c == 0xBB || c == 0xBF || c >= 0 && c <= ' ') {
        }
        if (c == '<') type = 1;
        else if (c == '{' || c == '[') type = 3;
        else throw new UnsupportedTrunkTypeException("Unknown object format, first byte " + h[0]);
      }
      // Rewind so the chosen loader sees the stream from its first byte.
      bis.reset();
    } catch (IOException ex) {
      throw new MalformedTrunkException("Can't read object: " + ex, ex);
    }
    return getNewTrunk(type, bis);
  }
}
