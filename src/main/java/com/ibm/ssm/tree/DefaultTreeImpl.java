/*
 * Implements the generic tree operations once, on top of the cursor primitives a subclass
 * supplies. Each method clones the cursor, walks or edits through the clone and then releases it.
 * This cursor therefore stays on its node unless the method is meant to move it, as inherit and
 * addSortSelect do. Copy, merge and XML export recurse by passing a child cursor back into the
 * same method, and inherit walks from object to object through SSMutil.getObj.
 */
package com.ibm.ssm.tree;

import com.ibm.ssm.SSMutil;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nob;

/**
 Common base of Trees: holds the trunk and gives the methods that can be written once over the navigation
 calls (select, prepChildScan, next, parent, add...). Subclasses override what they do better themselves.
*/
public abstract class DefaultTreeImpl implements Tree {
  /**
   * Storage this cursor works on; findNodeLoose compares path names with its oid.
   */
  public Trunk trunk;

  public abstract Object clone();

  public Trunk getTrunk() {
    return trunk;
  }

  /** Value of the named child, or null when there is none. */
  public String value(String name) {
    Tree t = (Tree)clone();
    String v = t.select(name) ? t.value() : null;
    t.release();
    return v;
  }

  /** Value of the named child into b; null (b unchanged) when there is none. */
  public Bytes valueBytes(String name, Bytes b) {
    Tree t = (Tree)clone();
    if (t.select(name)) t.valueBytes(b);
    else b = null;
    t.release();
    return b;
  }

  public boolean selCreate(String name, String value) {
    // Nulls stay null here instead of becoming empty views, so the Bytes overload decides what a
    // null name or value means.
    return selCreate(name == null ? null : new Bytes(name), value == null ? null : new Bytes(value));
  }

  public void changeName(String name) {
    changeName(new Bytes(name));
  }

  public void changeName(Bytes name) {
    if (name == null) name = new Bytes();
    // A null name becomes an empty view, which renames the node to the empty name.
    changeName(name.arr, name.off, name.length());
  }

  /** Rename the node; the String and Bytes forms come here. */
  public abstract void changeName(byte[] arr, int off, int len);

  /** Copy the children of src, with their subtrees, to the end of this node's children. */
  public void copySub(Tree src) {
    Tree s = (Tree)src.clone();
    Tree t = (Tree)clone();
    Bytes n = new Bytes(), v = new Bytes();
    s.prepChildScan();
    while (s.next()) {
      // addSelect leaves t on the new child, which then takes the source child's subtree through
      // the recursive call.
      t.addSelect(s.nameBytes(n), s.valueBytes(v));
      if (s.hasChildren()) t.copySub(s);
      // Back to this node before the next child; without it, the next copy would nest under the
      // child just added.
      t.pointTo(this);
    }
    s.release();
    t.release();
  }

  /**
   Merge the children of src into this node, recursively: a child of the same name gets the source value
   (unless the source only holds children, with an empty value), a new name is added.
  */
  public void merge(Tree src) {
    Tree s = (Tree)src.clone();
    Tree t = (Tree)clone();
    s.prepChildScan();
    while (s.next()) {
      String n = s.name(), v = s.value();
      // A missing source value counts as empty.
      if (v == null) v = "";
      // Reset every round, because select or addSelect below moved t onto a child.
      t.pointTo(this);
      if (!t.select(n)) t.addSelect(n, v);
      else if (v.length() > 0 || !s.hasChildren()) t.changeValue(v);
      // t is now on the matching or new child and s on the source child, so the recursion merges
      // one level down.
      if (s.hasChildren()) t.merge(s);
    }
    s.release();
    t.release();
  }

  /**
   A new Tree on the node at the '.' separated path below this one, or null. Loose: a name may be written in
   any case, empty names are skipped, and a first name that is the object's oid stands for this node.
  */
  public Tree findNodeLoose(String path) {
    Tree t = (Tree)clone();
    Bytes p = new Bytes(path), tok = new Bytes();
    // first stays true only while leading tokens are empty, so the oid shortcut applies to the
    // first non-empty name. With oid OBJ1 and no child named obj1, "obj1.A.B" skips obj1 and then
    // selects A and B.
    for (boolean first = true; p.parseTok(tok, '.') != null; first = first && tok.length() == 0) {
      String n = tok.toString();
      if (n.isEmpty()) continue;
      // The exact name is tried first, then its upper-case form; a child with the oid's name wins
      // over the oid shortcut below.
      if (t.select(n) || t.select(n.toUpperCase())) continue;
      if (first && trunk != null && n.equalsIgnoreCase(trunk.getOid())) continue;
      t.release();
      // Any step that cannot be found gives null rather than a partly walked node.
      return null;
    }
    return t;
  }

  /**
   Select the node at the '.' separated path name, looking in this object and then up its PARENT chain
   (PARENT at the root, else the trunk's default parent). False, unmoved, when no object has it.
  */
  public boolean inherit(String name) {
    Bytes path = new Bytes(name);
    Tree t = (Tree)clone();
    // depth counts the objects visited; the walk stops at 100, which ends a PARENT chain that
    // loops back on itself.
    for (int depth = 0; t != null; depth++) {
      // With create false selectMulti only looks; on success this cursor moves to the found node,
      // which may be in another object's trunk.
      if (t.selectMulti(path, false)) {
        pointTo(t);
        t.release();
        return true;
      }
      // PARENT is read at the object's root, not at the node the search began from.
      t.root();
      String p = t.value("PARENT");
      Trunk tk = t.getTrunk();
      // The default parent is used only when it differs from the object's own oid, so an object is
      // not searched a second time as its own parent.
      if (p == null && tk.getDefaultParent() != null && !tk.getDefaultParent().equals(tk.getOid())) {
        p = tk.getDefaultParent();
      }
      t.release();
      // When SSMutil.getObj returns null the loop ends and the result is false.
      t = p == null || depth >= 100 ? null : SSMutil.getObj(p);
    }
    return false;
  }

  /** Delete every child whose name is not name (all of them when name is null). */
  public void deleteChildrenExcept(String name) {
    Tree t = (Tree)clone();
    t.prepChildScan();
    boolean more = t.next();
    while (more) {
      // Names are matched without case. A kept child is stepped over with nextSibling, and for a
      // deleted child the boolean from delete takes the place of that step.
      if (name != null && t.name().equalsIgnoreCase(name)) more = t.nextSibling();
      else more = t.delete();
    }
    t.release();
  }

  /** Add a child before the first child with a greater value (ignoring case), and select it. */
  public void addSortSelect(String name, String value) {
    if (value == null) value = "";
    Tree t = (Tree)clone();
    boolean found = false;
    if (t.firstChild()) {
      do {
        String v = t.value();
        // A missing value never counts as greater. The scan stops at the first greater one: with
        // values a and c, a new b stops at c.
        found = v != null && v.compareToIgnoreCase(value) > 0;
      } while (!found && t.nextSibling());
    }
    // No greater value, or no children at all: append at the end.
    if (!found) {
      addSelect(name, value);
    } else if (t.previousSibling()) {
      t.insertAfter(name, value);
      pointTo(t);
    } else if (t instanceof NB) {
      ((NB)t).insertBefore(name, value);
      pointTo(t);
    } else {
      addSelect(name, value);
    }
    t.release();
  }

  public String toJSON() {
    return JSON.toJSON(this);
  }

  /**
   The node's subtree as XML: the node is an element named by its name ("TREE" when it has none), children
   named "+x" are attributes x of their parent, the value is the element's text. Names that are no XML
   names are written as DomTree stores them (XMLUtil.xmlName).
  */
  public String toXML() {
    StringBuilder sb = new StringBuilder();
    String n = name();
    // A leading '+' marks an attribute name and is dropped for the element name.
    if (n.startsWith("+")) n = n.substring(1);
    element(sb, this, n.length() == 0 ? "TREE" : XMLUtil.xmlName(n), 0);
    return sb.toString();
  }

  static void element(StringBuilder sb, Tree t, String tag, int depth) {
    sb.append('<').append(tag);
    Tree c = (Tree)t.clone();
    boolean kids = false;
    c.prepChildScan();
    while (c.next()) {
      String n = c.name();
      // First pass: '+' children become attributes of the start tag, which must all be written
      // before '>'; any other child means the element has a body.
      if (!n.startsWith("+")) kids = true;
      else sb.append(' ').append(XMLUtil.xmlName(n.substring(1))).append("=\"").append(XMLUtil.xmlEncode(c.value()))
          .append('"');
    }
    c.release();
    String v = t.value();
    // No element children and an empty value give a self-closing tag such as <A/>.
    if (!kids && v.length() == 0) {
      sb.append("/>");
      return;
    }
    // The text follows '>' directly, before any child elements.
    sb.append('>').append(XMLUtil.xmlEncode(v));
    if (kids) {
      c = (Tree)t.clone();
      c.prepChildScan();
      while (c.next()) {
        String n = c.name();
        if (n.startsWith("+")) continue;
        // Second pass: element children each start a new line, indented two spaces per level.
        indent(sb, depth + 1);
        element(sb, c, XMLUtil.xmlName(n), depth + 1);
      }
      c.release();
      // The closing tag gets a line of its own only when child elements were written.
      indent(sb, depth);
    }
    sb.append("</").append(tag).append('>');
  }

  static void indent(StringBuilder sb, int depth) {
    sb.append('\n');
    for (int i = 0; i < depth; i++) sb.append("  ");
  }

  /** The subtree as an old-style Nob, through a copy on a new Nobr tree. */
  public Nob exportNob() {
    // Copies the value and subtree onto a fresh Nobr tree, whose own exportNob builds the Nob; the
    // temporary tree is then released.
    Tree t = TrunkFactory.newTree();
    t.changeValue(value());
    t.copySub(this);
    Nob nob = t.exportNob();
    t.release();
    return nob;
  }
}
