/*
 * Loads XML text into a Tree through TrunkFactory.getNewTrunk, then moves and edits it with the
 * generic Tree calls. It checks the result three ways: list(), toXML(), and a reload of the
 * written XML or saved stream. The second test checks that attributes come before elements as
 * "+"-named children, and how walks, selects and deletes stop at the edges.
 */
package com.ibm.ssm.tree.dom;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** XML documents as DomTrees: load, change through the Tree calls, write back. */
public class DomTreeTest {
  static Tree load(String xml) throws Exception {
    return TrunkFactory.getNewTrunk(new ByteArrayInputStream(xml.getBytes())).getTree();
  }

  @Test
  public void xmlLoadsChangesAndWritesBack() throws Exception {
    // Text around child elements is trimmed ("  rt " lists as 'rt'), the XML declaration is
    // dropped, and the namespace prefix stays in the name.
    Tree t = load("<?xml version=\"1.0\"?>\n<R a=\"1\">  rt <low>l</low><office:body x=\"y\"> ob <d/></office:body></R>");
    assertEquals("R", t.name());
    // Children list four spaces in and each deeper level two more; the empty d element lists as
    // "d:" with no value.
    assertEquals("'rt'\n    +a: '1'\n    low: 'l'\n    office:body: 'ob'\n      +x: 'y'\n      d:\n", t.list());
    assertTrue(t.select("LOW"));                   // case rule as NB's
    t.changeValue("L2");
    t.add("+k", "v");
    t.parent();
    t.addSelect("n&m", "a<b");                     // no XML name: stored encoded, read back as given
    assertEquals("n&m", t.name());
    t.root();
    t.select("office:body");
    t.changeName("body");
    assertTrue(t.select("D"));
    t.changeValue("dv");
    Tree n = TrunkFactory.newTree();               // merge, as the config takes arguments
    n.add("LOW", "L3");
    n.addSelect("NEW", "");
    n.add("+z", "1");
    n.root();
    // Merge overwrites the existing low value (L2 becomes L3) and appends NEW with its +z
    // attribute at the end. The +k added to low earlier survives.
    t.root().merge(n);
    // Written XML has no declaration and indents two spaces per level. The NEW element, which has
    // only an attribute, self-closes, and the value a<b is escaped.
    String xml = "<R a=\"1\">rt\n  <low k=\"v\">L3</low>\n  <body x=\"y\">ob\n    <d>dv</d>\n  </body>\n"
        + "  <_n_x0026_m>a&lt;b</_n_x0026_m>\n  <NEW z=\"1\"/>\n</R>";
    assertEquals(xml, t.toXML());
    assertEquals(t.list(), load(xml).list());
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    t.getTrunk().save(t, bos);
    assertEquals(t.list(), load(bos.toString()).list());
    // The NB tree gets the root value first, then copySub, so both trees hold the same nodes.
    Tree c = TrunkFactory.newTree();               // an NB tree writes the same XML
    c.addSelect("R", t.value());
    c.copySub(t);
    assertEquals(xml, c.toXML());
  }

  @Test
  public void attributesComeFirstAndWalksStop() throws Exception {
    Tree t = load("<r k=\"1\"><a>1</a><b><c/></b></r>");
    assertTrue(t.firstChild() && t.name().equals("+k"));
    assertFalse(t.previousSibling());
    assertTrue(t.nextSibling() && t.previousSibling() && t.name().equals("+k"));
    assertFalse(t.select("a"));                    // an attribute has no children
    assertTrue(t.parent() && t.isRoot());
    // After prepChildScan, parent still returns to the root itself.
    assertTrue(t.prepChildScan() && t.parent() && t.isRoot());
    t.select("B");
    assertFalse(t.nextSibling());
    // A failed select keeps the position on b.
    assertFalse(t.select("x"));
    assertEquals("b", t.name());
    // C exists, E and F are created; the call returns false because it created nodes and leaves
    // the position on F.
    assertFalse(t.selectMulti(new Bytes("C.E.F"), true));
    assertEquals("F", t.name());
    t.root();
    t.select("+K");
    t.changeValue("2");
    // Deleting the attribute returns true and moves to the next sibling, a.
    assertTrue(t.delete() && t.name().equals("a"));  // on to the next sibling
    // b is the last child, so delete returns false; the list below shows its subtree is gone.
    assertTrue(t.parent() && t.select("B") && !t.delete());
    assertEquals("    a: '1'\n", t.root().list());
    assertFalse(t.delete());                       // the root stays
  }
}
