/*
 * Makes XML-safe text and turns any tree name into a valid XML name for the exporters.
 */
package com.ibm.ssm.tree;

/** XML text helpers. */
public class XMLUtil {
  /** Escape & < > " ' for XML text and attribute values. */
  public static String xmlEncode(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  static boolean isStart(char c) {
    // Uses Character.isLetter, so non-ASCII letters count as name starts.
    return Character.isLetter(c) || c == '_' || c == ':';
  }

  static boolean isNameChar(char c) {
    return isStart(c) || Character.isDigit(c) || c == '-' || c == '.';
  }

  /**
   The XML name for tree name n, as DomTree stores it: n itself when it is an XML name not starting with '_',
   else '_' + n with each '_' and each character not allowed in a name written as _xHHHH_.
  */
  public static String xmlName(String n) {
    // A leading '_' forces encoding, so an encoded name, which always starts with '_', never
    // equals a name kept as it is.
    boolean ok = n.length() > 0 && isStart(n.charAt(0)) && n.charAt(0) != '_';
    for (int i = 0; ok && i < n.length(); i++) ok = isNameChar(n.charAt(i));
    if (ok) return n;
    StringBuilder sb = new StringBuilder("_");
    for (int i = 0; i < n.length(); i++) {
      char c = n.charAt(i);
      if (c != '_' && isNameChar(c)) sb.append(c);
      else sb.append(String.format("_x%04X_", (int)c));
    }
    return sb.toString();
  }
}
