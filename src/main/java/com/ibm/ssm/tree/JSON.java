/*
 * Converts trees to and from JSON text. Writing recurses through value, obj and str over child
 * cursors. Reading first parses the whole text into plain Java objects (String, Obj, List),
 * advancing p, and checks that nothing but white space follows. Only then are the objects applied
 * to a cloned cursor through put, members and child, so a syntax error leaves the tree unchanged.
 */
package com.ibm.ssm.tree;

import com.ibm.ssm.SSMutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 JSON text to and from trees. A leaf is "name": "value", a node with children "name": {...}, a node with
 both "name": ["value", {...}]. Other arrays load as children named 0, 1, 2...; numbers and true/false
 load as their text, null as an empty value.
*/
final class JSON {
  /** A JSON object: names and values alternating, in order, duplicates kept. */
  static final class Obj extends ArrayList<Object> {
  }

  private final String s;
  /**
   * Read position in s, advanced by every parse step and quoted in error messages.
   */
  private int p;

  private JSON(String s) {
    this.s = s;
  }

  // ---- writing

  /** The node as a JSON value: {\n children \n}, ["value", {children}], "value", or {} when empty. */
  static String toJSON(Tree tr) {
    StringBuilder sb = new StringBuilder();
    Tree t = (Tree)tr.clone();
    String v = t.value();
    // An empty childless node writes as {} instead of "", so the output stays an object.
    if (!t.hasChildren() && (v == null || v.length() == 0)) sb.append("{}");
    else value(sb, t);
    t.release();
    // the outer object stands on lines of its own, "{\n...\n}", which Nitro.cmdConnWikiMulti joins pages on
    if (sb.length() > 2 && sb.charAt(0) == '{') sb.insert(sb.length() - 1, '\n').insert(1, '\n');
    return sb.toString();
  }

  static void value(StringBuilder sb, Tree t) {
    String v = t.value();
    if (v == null) v = "";
    // A node with value "x" and child A = "1" writes ["x", {"A": "1"}].
    if (!t.hasChildren()) {
      str(sb, v);
    } else if (v.length() == 0) {
      obj(sb, t);
    } else {
      sb.append('[');
      str(sb, v);
      sb.append(", ");
      obj(sb, t);
      sb.append(']');
    }
  }

  static void obj(StringBuilder sb, Tree t) {
    Tree c = (Tree)t.clone();
    sb.append('{');
    boolean first = true;
    c.prepChildScan();
    while (c.next()) {
      if (!first) sb.append(", ");
      first = false;
      // Names get the same escaping as values.
      str(sb, c.name());
      sb.append(": ");
      value(sb, c);
    }
    sb.append('}');
    c.release();
  }

  static void str(StringBuilder sb, String v) {
    sb.append('"').append(SSMutil.doubleQuoteEscape(v)).append('"');
  }

  // ---- reading

  /** Parse UTF-8 JSON text from is into the node tr selects (the top value applies to tr itself). */
  static void load(InputStream is, Tree tr) throws MalformedTrunkException {
    String text;
    try {
      // The whole stream is read into memory and decoded as UTF-8, whatever the platform charset.
      text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new MalformedTrunkException("JSON read error: " + ex, ex);
    }
    JSON j = new JSON(text);
    Object v = j.parse();
    j.ws();
    // Anything but white space after the top value is an error, raised before the tree is touched.
    if (j.p < j.s.length()) throw j.err("text after the JSON value");
    Tree t = (Tree)tr.clone();
    put(t, v);
    t.release();
  }

  /** Apply v to the node t selects. */
  static void put(Tree t, Object v) {
    if (v instanceof String) {
      t.changeValue((String)v);
    } else if (v instanceof Obj) {
      members(t, (Obj)v);
    } else {
      // Neither a String nor an Obj: a plain array from parse.
      List<?> a = (List<?>)v;
      if (isValueForm(a)) {
        t.changeValue((String)a.get(0));
        members(t, (Obj)a.get(1));
      } else {
        // ["a","b"] adds child 0 = "a" and child 1 = "b".
        for (int i = 0; i < a.size(); i++) child(t, String.valueOf(i), a.get(i));
      }
    }
  }

  static boolean isValueForm(List<?> a) {
    // Obj is itself a List and must be ruled out. A two-element array of a string then an object
    // reads back as value plus children, the form value() writes.
    return !(a instanceof Obj) && a.size() == 2 && a.get(0) instanceof String && a.get(1) instanceof Obj;
  }

  static void members(Tree t, Obj o) {
    // Names sit at even indexes with their values right after; a duplicate name adds another
    // child.
    for (int i = 0; i < o.size(); i += 2) child(t, (String)o.get(i), o.get(i + 1));
  }

  static void child(Tree t, String name, Object v) {
    if (v instanceof String) {
      t.add(name, (String)v);
      return;
    }
    if (isValueForm((List<?>)v)) {
      // addSelect puts t on the new child, so the members land below it.
      t.addSelect(name, (String)((List<?>)v).get(0));
      members(t, (Obj)((List<?>)v).get(1));
    } else {
      // An object or plain array: add the child with no value, then fill it from below.
      t.addSelect(name, null);
      put(t, v);
    }
    // Back to the parent, so the next sibling is added at the same level.
    t.parent();
  }

  MalformedTrunkException err(String msg) {
    return new MalformedTrunkException("JSON " + msg + " at offset " + p);
  }

  void ws() {
    while (p < s.length() && (Character.isWhitespace(s.charAt(p)) || s.charAt(p) == '\uFEFF')) p++;
  }

  void expect(char c) throws MalformedTrunkException {
    ws();
    if (p >= s.length() || s.charAt(p) != c) throw err("expected '" + c + "'");
    p++;
  }

  /** After a member or element: true at close, false at ','. */
  boolean end(char close) throws MalformedTrunkException {
    ws();
    // At end of text d is 0, which matches neither close nor ',' and raises an error.
    char d = p < s.length() ? s.charAt(p++) : 0;
    if (d == close) return true;
    if (d != ',') throw err("expected ',' or '" + close + "'");
    return false;
  }

  /** One value: a String (scalar), an Obj, or a List (array). */
  Object parse() throws MalformedTrunkException {
    ws();
    if (p >= s.length()) throw err("value missing");
    char c = s.charAt(p);
    if (c == '"') return string();
    if (c == '{') {
      p++;
      Obj o = new Obj();
      ws();
      if (p < s.length() && s.charAt(p) == '}') {
        p++;
        return o;
      }
      while (true) {
        ws();
        if (p >= s.length() || s.charAt(p) != '"') throw err("expected a name");
        o.add(string());
        expect(':');
        o.add(parse());
        if (end('}')) return o;
      }
    }
    if (c == '[') {
      p++;
      List<Object> a = new ArrayList<Object>();
      ws();
      if (p < s.length() && s.charAt(p) == ']') {
        p++;
        return a;
      }
      while (true) {
        a.add(parse());
        if (end(']')) return a;
      }
    }
    int st = p;
    while (p < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(p)) >= 0) p++;
    String lit = s.substring(st, p);
    // null loads as an empty value, so it comes back as "" when written.
    if (lit.equals("null")) return "";
    if (lit.equals("true") || lit.equals("false")) return lit;
    try {
      // Parsing only validates the number, which is kept as written: 1e3 stays "1e3".
      Double.parseDouble(lit);
    } catch (NumberFormatException ex) {
      // The error offset points at the start of the bad literal.
      p = st;
      throw err("unexpected '" + c + "'");
    }
    return lit;
  }

  String string() throws MalformedTrunkException {
    StringBuilder sb = new StringBuilder();
    p++;
    while (true) {
      if (p >= s.length()) throw err("unterminated string");
      char c = s.charAt(p++);
      if (c == '"') return sb.toString();
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      if (p >= s.length()) throw err("unterminated string");
      c = s.charAt(p++);
      switch (c) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          try {
            sb.append((char)Integer.parseInt(s.substring(p, p + 4), 16));
          } catch (RuntimeException ex) {
            throw err("bad \\u escape");
          }
          p += 4;
          break;
        // Any other escaped character, such as a quote, backslash or slash, stands for itself.
        default: sb.append(c);
      }
    }
  }
}
