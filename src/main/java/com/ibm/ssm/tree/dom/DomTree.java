/*
 * Gives tree-cursor access to an XML DOM: a DomTree holds one current node (ele) and a pre flag,
 * and every method reads or moves that cursor. Child order is worked out on the fly by firstCh and
 * sib: an element's attributes come first, then its element children, and text, comments and other
 * node types are skipped. Names pass through dec on the way out and XMLUtil.xmlName on the way in.
 * The scanning protocol is prepChildScan followed by repeated next; pre holds the state between
 * those calls, and selects, adds, steps, root and delete clear it.
 */
package com.ibm.ssm.tree.dom;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.DefaultTreeImpl;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.XMLUtil;
import com.ibm.ssm.tree.nob.NB;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 A Tree over an org.w3c.dom document. The root is the document element; a node's name is its tag as
 written, its value its own text trimmed; its children are its attributes (named "+attr") and then
 its child elements. A name that is not an XML name, or starts with '_', is stored as XMLUtil.xmlName
 writes it ('_' + the name, with each '_' and each character not allowed in a name as _xHHHH_).
*/
public class DomTree extends DefaultTreeImpl {
  /** The current node: an Element, or an Attr for a "+attr" child. */
  public Node ele;
  /** Set by prepChildScan: the cursor is before the first child of ele. */
  boolean pre;

  /**
   * Leaves trunk and ele null, so validTree is false until pointTo or the clone fields are set.
   */
  public DomTree() {
  }

  /**
   * For any trunk other than a DomTrunk, ele stays null and the tree is not valid.
   */
  public DomTree(Trunk trunkArg) {
    trunk = trunkArg;
    if (trunkArg instanceof DomTrunk) ele = ((DomTrunk)trunkArg).doc.getDocumentElement();
  }

  /**
   * The copy holds the same DOM node reference, so edits made through either cursor are seen by
   * the other.
   */
  public Object clone() {
    DomTree t = new DomTree();
    t.trunk = trunk;
    t.ele = ele;
    t.pre = pre;
    return t;
  }

  public void pointTo(Tree tr) {
    DomTree t = (DomTree)tr;
    trunk = t.getTrunk();
    ele = t.ele;
    pre = t.pre;
  }

  public void pointTo(Trunk tk) {
    // The cast only works for trunks whose getTree returns a DomTree; for a DomTrunk this puts the
    // cursor on the document element.
    DomTree t = (DomTree)tk.getTree();
    trunk = tk;
    ele = t.ele;
    pre = false;
  }

  public void release() {
    // Only the cursor is dropped; trunk is kept.
    ele = null;
    pre = false;
  }

  public boolean validTree() {
    return trunk != null && ele != null;
  }

  // ---- names

  /** The tree name stored as XML name x (the reverse of XMLUtil.xmlName). */
  static String dec(String x) {
    // A name without a leading '_' was stored unchanged. Example: "_a_x002E_b" decodes to "a.b".
    if (!x.startsWith("_")) return x;
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < x.length(); i++) {
      char c = x.charAt(i);
      // The test on i + 6 makes sure the closing '_' exists; a non-hex escape falls through to the
      // catch, and the '_' is then kept as a plain character.
      if (c == '_' && i + 6 < x.length() && x.charAt(i + 1) == 'x' && x.charAt(i + 6) == '_') {
        try {
          sb.append((char)Integer.parseInt(x.substring(i + 2, i + 6), 16));
          i += 6;
          continue;
        } catch (NumberFormatException ex) { }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  static String nm(Node n) {
    // The "+" prefix keeps an attribute apart from a child element with the same tag.
    return n instanceof Attr ? "+" + dec(n.getNodeName()) : dec(n.getNodeName());
  }

  static String val(Node n) {
    // Attribute values are returned untrimmed.
    if (n instanceof Attr) return n.getNodeValue();
    StringBuilder sb = new StringBuilder();
    // Only direct text and CDATA children count, not descendants. Example: <a> x <b>y</b> z</a>
    // gives " x  z", which trims to "x  z".
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      short t = c.getNodeType();
      if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) sb.append(c.getNodeValue());
    }
    return sb.toString().trim();
  }

  /** Stored name s matches requested r: each char equal, or its upper case equal. */
  static boolean match(String s, String r) {
    // The rule is one-way. A stored "name" matches a requested "NAME" or "Name", but a stored
    // "NAME" does not match "name".
    if (s.length() != r.length()) return false;
    for (int i = 0; i < s.length(); i++) {
      char a = s.charAt(i), b = r.charAt(i);
      if (a != b && Character.toUpperCase(a) != b) return false;
    }
    return true;
  }

  // ---- structure

  static boolean isEl(Node n) {
    return n != null && n.getNodeType() == Node.ELEMENT_NODE;
  }

  static Node elFrom(Node n, boolean fwd) {
    while (n != null && !isEl(n)) n = fwd ? n.getNextSibling() : n.getPreviousSibling();
    return n;
  }

  static Node up(Node n) {
    // DOM attributes have no parent node, so their parent is taken from the owner element.
    return n instanceof Attr ? ((Attr)n).getOwnerElement() : n.getParentNode();
  }

  static Node firstCh(Node n) {
    // Attributes, text and null have no children.
    if (!isEl(n)) return null;
    NamedNodeMap m = n.getAttributes();
    return m.getLength() > 0 ? m.item(0) : elFrom(n.getFirstChild(), true);
  }

  /** Next (fwd) or previous sibling of n in the tree order: attributes, then elements. */
  static Node sib(Node n, boolean fwd) {
    if (n instanceof Attr) {
      Element o = ((Attr)n).getOwnerElement();
      NamedNodeMap m = o.getAttributes();
      int i = 0;
      while (m.item(i) != n) i++;
      i += fwd ? 1 : -1;
      if (i >= 0 && i < m.getLength()) return m.item(i);
      // Going forward past the last attribute continues at the first element child. Going backward
      // from the first attribute there is nothing.
      return fwd ? elFrom(o.getFirstChild(), true) : null;
    }
    Node s = elFrom(fwd ? n.getNextSibling() : n.getPreviousSibling(), fwd);
    // Going backward from the first element child falls back to the parent's last attribute.
    // Example: in <a x="1"><b/></a> the sibling before b is +x.
    if (s != null || fwd || !isEl(n.getParentNode())) return s;
    NamedNodeMap m = n.getParentNode().getAttributes();
    return m.getLength() > 0 ? m.item(m.getLength() - 1) : null;
  }

  Document doc() {
    // When the cursor is released, the document comes from the trunk, which must then be a
    // DomTrunk.
    return ele != null ? ele.getOwnerDocument() : ((DomTrunk)trunk).doc;
  }

  /** Make child name/value under par before node before (null: at the end); null if par can't hold it. */
  static Node make(String name, String value, Node par, Node before) {
    if (!isEl(par)) return null;
    if (name == null) name = "";
    if (value == null) value = "";
    if (name.startsWith("+")) {
      String an = XMLUtil.xmlName(name.substring(1));
      ((Element)par).setAttribute(an, value);
      return ((Element)par).getAttributeNode(an);
    }
    Document d = par.getOwnerDocument();
    Element e = d.createElement(XMLUtil.xmlName(name));
    // An empty value adds no text node.
    if (value.length() > 0) e.appendChild(d.createTextNode(value));
    // A null before appends at the end.
    return par.insertBefore(e, before);
  }

  // ---- selection

  public boolean select(String name) {
    pre = false;
    if (name == null) return false;
    // Searches only the current node's children and takes the first match in tree order,
    // attributes first. On a miss the cursor does not move.
    for (Node c = firstCh(ele); c != null; c = sib(c, true)) {
      if (match(nm(c), name)) {
        ele = c;
        return true;
      }
    }
    return false;
  }

  public boolean select(Bytes name) {
    return name != null && select(name.toString());
  }

  /** Follow a '.' separated path, creating missing nodes when create; false when any was missing. */
  public boolean selectMulti(Bytes path, boolean create) {
    boolean rc = true;
    Bytes tok = new Bytes();
    // Works on a clone, so this cursor moves only when the whole path was followed or created.
    Tree t = (Tree)clone();
    int origPathOff = path.off;
    while (true) {
      tok = path.parseTok(tok, '.');
      if (tok == null) {
        pointTo(t);
        break;
      }
      // Example: for "a.b" with a present, b missing and create true, the cursor ends on the new b
      // and the result is false.
      if (t.select(tok)) continue;
      rc = false;
      if (!create) break;
      t.addSelect(tok, null);
    }
    t.release();
    // Puts back the offset that parseTok advanced, so the caller can reuse path.
    path.off = origPathOff;
    return rc;
  }

  public int add(String name, String value) {
    pre = false;
    // The cursor stays put; the result is 1 when a node was made and 0 when ele can't hold
    // children, for example when it is an attribute.
    return make(name, value, ele, null) == null ? 0 : 1;
  }

  public int add(Bytes name, Bytes value) {
    return add(name == null ? null : name.toString(), value == null ? null : value.toString());
  }

  public void addSelect(String name, String value) {
    pre = false;
    Node n = make(name, value, ele, null);
    // When nothing could be made, the cursor stays where it was.
    if (n != null) ele = n;
  }

  public void addSelect(Bytes name, Bytes value) {
    addSelect(name == null ? null : name.toString(), value == null ? null : value.toString());
  }

  /** Add a sibling right after the current node and select it. */
  public void insertAfter(String name, String value) {
    pre = false;
    Node n;
    if (ele instanceof Attr) {
      Node o = up(ele);
      // On an attribute, the new node goes after all attributes, before the first element child. A
      // "+name" becomes an attribute of the owner element.
      n = make(name, value, o, elFrom(o.getFirstChild(), true));
    } else {
      // A "+name" here becomes an attribute of the parent, not a sibling element.
      n = make(name, value, ele.getParentNode(), ele.getNextSibling());
    }
    if (n != null) ele = n;
  }

  public boolean selCreate(Bytes name, Bytes value) {
    // Returns true when the node already existed and its value was overwritten, and false when it
    // was created.
    if (select(name)) {
      changeValue(value);
      return true;
    }
    addSelect(name, value);
    return false;
  }

  public boolean setTyped(boolean typed) {
    // Always returns false and changes nothing.
    return false;
  }

  // ---- movement

  /** At the root there is no parent (false). Right after prepChildScan, back on the node itself. */
  public boolean parent() {
    // prepChildScan never moves ele, so this only cancels the scan state.
    if (pre) {
      pre = false;
      return true;
    }
    Node p = up(ele);
    // The document element's parent is the Document node, not an element, so the root has no
    // parent.
    if (!isEl(p)) return false;
    ele = p;
    return true;
  }

  /** After prepChildScan, steps onto each child in turn; false at the end, left on the last child. */
  public boolean next() {
    return pre ? firstChild() : nextSibling();
  }

  public boolean prepChildScan() {
    pre = true;
    // ele is unchanged; the result tells whether a next() will find a child.
    return firstCh(ele) != null;
  }

  public boolean hasChildren() {
    return firstCh(ele) != null;
  }

  /** Step onto n; false (staying put) when there is none. */
  boolean step(Node n) {
    pre = false;
    if (n == null) return false;
    ele = n;
    return true;
  }

  public boolean firstChild() {
    return step(firstCh(ele));
  }

  public boolean nextSibling() {
    return step(sib(ele, true));
  }

  public boolean previousSibling() {
    return step(sib(ele, false));
  }

  public boolean isRoot() {
    // False while pre is set, because the cursor then stands before the children rather than on
    // the node.
    return !pre && ele != null && ele == ele.getOwnerDocument().getDocumentElement();
  }

  public Tree root() {
    pre = false;
    ele = doc().getDocumentElement();
    return this;
  }

  // ---- names and values

  public String name() {
    return nm(ele);
  }

  public Bytes nameBytes(Bytes b) {
    b.set(nm(ele));
    return b;
  }

  public String value() {
    return val(ele);
  }

  public Bytes valueBytes(Bytes b) {
    b.set(val(ele));
    return b;
  }

  /** Replace the node's own text (an attribute's value). */
  public void changeValue(String value) {
    if (value == null) value = "";
    if (ele instanceof Attr) {
      ele.setNodeValue(value);
      return;
    }
    // Every direct text and CDATA child is removed, whatever its position; child elements and
    // attributes stay.
    for (Node c = ele.getFirstChild(), n; c != null; c = n) {
      n = c.getNextSibling();
      short t = c.getNodeType();
      if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) ele.removeChild(c);
    }
    // The new text is placed first among the children.
    if (value.length() > 0) ele.insertBefore(ele.getOwnerDocument().createTextNode(value), ele.getFirstChild());
  }

  public void changeValue(Bytes value) {
    changeValue(value == null ? null : value.toString());
  }

  public void changeValue(byte[] arr, int off, int len) {
    if (len < 0) return;
    // A negative len is ignored. The bytes are decoded with the platform default charset.
    changeValue(arr == null ? null : new String(arr, off, len));
  }

  /** Rename the node; a "+name" stays an attribute and a plain name an element. */
  public void changeName(byte[] arr, int off, int len) {
    String name = new String(arr, off, len);
    // Renaming an element to "+x" keeps it an element, named by xmlName of "+x", and renaming an
    // attribute to a plain name keeps it an attribute.
    if (ele instanceof Attr && name.startsWith("+")) name = name.substring(1);
    // renameNode may return a different node, so ele is reassigned.
    ele = doc().renameNode(ele, null, XMLUtil.xmlName(name));
  }

  /** Delete the node; the cursor moves to the next sibling, or (false) to before the parent's children. */
  public boolean delete() {
    pre = false;
    if (ele == null || isRoot()) return false;
    // The next sibling is found before removal, because a detached node has no siblings.
    Node nx = sib(ele, true);
    Node par = up(ele);
    if (ele instanceof Attr) ((Element)par).removeAttributeNode((Attr)ele);
    else par.removeChild(ele);
    if (nx != null) {
      ele = nx;
      return true;
    }
    ele = par;
    // With pre set, next() then steps onto the parent's first remaining child and parent() lands
    // back on par.
    pre = true;
    return false;
  }

  // ---- listing

  public String list() {
    StringBuffer sb = new StringBuffer();
    // Lists everything from indent 1 in mode 0, to depth 999.
    list(1, 0, 999, sb);
    return sb.toString();
  }

  /** List the selected node's value and its subtree, in NB's line format. */
  public void list(int indent, int mode, int maxDepth, StringBuffer sb) {
    if (!validTree()) {
      sb.append("(Tree not valid)\n");
      return;
    }
    // Mode bit 1 adds toString as a header line.
    if ((mode & 1) == 1) sb.append(this).append('\n');
    String v = val(ele);
    if (v.length() > 0) sb.append("'" + v + "'\n");
    listCh(ele, indent + 1, mode, maxDepth, sb);
  }

  static void listCh(Node n, int indent, int mode, int maxDepth, StringBuffer sb) {
    for (Node c = firstCh(n); c != null; c = sib(c, true)) {
      NB.listFormatLine(indent, mode, new Bytes(nm(c)), new Bytes(val(c)), sb);
      // A child is listed at any indent, but its own children only while indent <= maxDepth.
      // Example: with maxDepth 2, nodes at indent 3 are listed, but nothing at indent 4.
      if (indent <= maxDepth) listCh(c, indent + 1, mode, maxDepth, sb);
    }
  }

  /** oid.root.child... down to the selected node. */
  public String ancestry() {
    StringBuilder sb = new StringBuilder();
    // Builds the path leaf first, stopping at the Document node. Example result: "oid.root.a.+x".
    for (Node n = ele; isEl(n) || n instanceof Attr; n = up(n)) sb.insert(0, "." + nm(n));
    String oid = getTrunk() == null ? null : getTrunk().getOid();
    return (oid != null ? oid : "(unnamed)") + sb;
  }

  public String toString() {
    return ele == null ? "DomTree (released)" : "DomTree " + ancestry() + ": '" + value() + "'";
  }
}
