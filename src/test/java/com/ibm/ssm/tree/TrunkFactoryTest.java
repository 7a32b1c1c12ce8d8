/*
 * Points SSMutil.objStoreTr at a temporary directory with three FILE entries (json, xml, odp),
 * then checks that TrunkFactory picks a trunk type from the content: packed binary and JSON load
 * as Nobr, XML as DomTrunk, a zip with SSO.xml as OdpTrunk. It also checks that bad input throws
 * the expected exception class. The remaining tests load, change and save objects through
 * SSMutil.getObj and putObj, and check the files written back.
 */
package com.ibm.ssm.tree;

import static org.junit.Assert.*;

import com.ibm.ssm.SSMutil;
import com.ibm.ssm.tree.dom.DomTrunk;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nob;
import com.ibm.ssm.tree.nob.Nobr;
import com.ibm.ssm.tree.odp.OdpTrunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** trunks by content, JSON trees, objects in the store as XML, JSON and zip packages. */
public class TrunkFactoryTest {
  static Path dir;

  @BeforeClass
  public static void store() throws Exception {
    dir = Files.createTempDirectory("store");
    Tree st = TrunkFactory.newTree();
    // The FILE entries keep this order, so a new object is saved as .json in the same directory.
    for (String ext : new String[] { ".json", ".xml", ".odp" }) st.add("S", "FILE " + dir + " " + ext);
    SSMutil.objStoreTr = st;
  }

  static Trunk load(byte[] b) throws Exception {
    // getNewTrunk decides the trunk type from the bytes alone, with no file name to go by.
    return TrunkFactory.getNewTrunk(new ByteArrayInputStream(b));
  }

  static Trunk load(String s) throws Exception {
    return load(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Arguments are name, data pairs; every entry is written with the platform default charset.
   */
  static byte[] zip(String... nameData) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bos)) {
      for (int i = 0; i < nameData.length; i += 2) {
        z.putNextEntry(new ZipEntry(nameData[i]));
        z.write(nameData[i + 1].getBytes());
      }
    }
    return bos.toByteArray();
  }

  static Map<String, String> unzip(Path f) throws Exception {
    Map<String, String> m = new HashMap<>();
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(f))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null;) m.put(e.getName(), new String(z.readAllBytes()));
    }
    return m;
  }

  /**
   * The exception class must match exactly, so a subclass or a wrapping exception fails the check.
   */
  static void bad(Class<?> ex, String s) {
    try {
      load(s);
      fail(s);
    } catch (Exception e) {
      assertEquals(s, ex, e.getClass());
    }
  }

  @Test
  public void detectsEachTypeAndRejectsBadInput() throws Exception {
    NB t = (NB)TrunkFactory.newTree();
    t.changeValue("v");
    t.add("A", "1");
    Nobr p = t.pack();
    Nob n = t.exportNob();
    int len = n.pack();
    // freeList is the used length of p.arr, and n.pack returns the length of n's bytes, so only
    // the filled bytes are loaded; all three forms must give the same listing as t.
    for (Trunk tk : new Trunk[] { load(Arrays.copyOf(p.arr, p.freeList)), load(Arrays.copyOf(n.arr, len)),
        load(" [\"v\", {\"A\": \"1\"}]") }) {
      assertTrue(tk instanceof Nobr);
      assertEquals(t.list(), tk.getTree().list());
    }
    // A byte order mark and leading whitespace are skipped before the type is detected.
    assertTrue(load("\uFEFF\n <r/>") instanceof DomTrunk);
    assertEquals("1", load("\t{\"A\": \"1\"}").getTree().value("A"));
    assertTrue(load(zip("SSO.xml", "<s/>")) instanceof OdpTrunk);
    bad(UnsupportedTrunkTypeException.class, "hello");
    bad(MalformedTrunkException.class, "<a><b></a>");
    bad(MalformedTrunkException.class, "{\"a\": ");
    bad(MalformedTrunkException.class, "{\"a\" 1}");
    bad(MalformedTrunkException.class, "[1,]");
    // Input that starts with the Nobr marker but is cut short is reported as malformed, not
    // unsupported.
    bad(MalformedTrunkException.class, "Nobr\0\0\0\1P");
    try {
      // Asking for a trunk by a type code that has none throws.
      TrunkFactory.getNewTrunk((short)2);
      fail();
    } catch (UnsupportedTrunkTypeException e) {
    }
  }

  @Test
  public void jsonValueWithChildrenAndArrays() throws Exception {
    Tree t = load("{\"A\": \"1\", \"B\": [\"bv\", {\"c\": \"q\\\"\\n\\u0041\", \"d\": {\"e\": \"\"}}],"
        + " \"arr\": [\"x\", 5, null, true]}").getTree();
    assertEquals("    A: '1'\n    B: 'bv'\n      c: 'q\"\\n',\n         'A'\n      d:\n        e:\n    arr:\n"
        + "      0: 'x'\n      1: '5'\n      2:\n      3: 'true'\n", t.list());
    String j = "{\n\"A\": \"1\", \"B\": [\"bv\", {\"c\": \"q\\\"\\nA\", \"d\": {\"e\": \"\"}}],"
        + " \"arr\": {\"0\": \"x\", \"1\": \"5\", \"2\": \"\", \"3\": \"true\"}\n}";
    // toJSON writes index-named children back as an object, not an array, and loading that output
    // gives the same JSON again.
    assertEquals(j, t.toJSON());
    assertEquals(j, load(j).getTree().toJSON());
  }

  @Test
  public void storeLoadsAndSavesXmlAndJson() throws Exception {
    Files.writeString(dir.resolve("x.xml"), "<X a=\"1\"><K>k</K></X>");
    Files.writeString(dir.resolve("J.json"), "{\"K\": [\"k\", {\"L\": \"l\"}]}");
    // x.xml is fetched as X and J.json as j; the lookup ignores case and returns the trunk already
    // loaded.
    for (String oid : new String[] { "X", "j" }) {
      Tree t = SSMutil.getObj(oid);
      assertSame(t.getTrunk(), SSMutil.getObj(oid.toLowerCase()).getTrunk());   // loaded once
      t.select("K");
      t.changeValue("k2");
      // A name starting with + adds an attribute; the XML written back shows it as b="2" on K.
      t.add("+b", "2");
      SSMutil.putObj(t);
      Trunk tk = t.getTrunk();
      // Each object is written back in its own format, under the oid the trunk reports.
      Path f = dir.resolve(tk.getOid() + (tk instanceof DomTrunk ? ".xml" : ".json"));
      assertEquals(t.root().list(), load(Files.readAllBytes(f)).getTree().list());
    }
    assertEquals("<X a=\"1\">\n  <K b=\"2\">k2</K>\n</X>", load(Files.readAllBytes(dir.resolve("x.xml"))).getTree().toXML());
    Tree n = TrunkFactory.newTree();          // a new object goes to the first FILE line
    n.getTrunk().setOid("NEW");
    n.add("A", "1");
    SSMutil.putObj(n);
    assertEquals(n.list(), load(Files.readAllBytes(dir.resolve("NEW.json"))).getTree().list());
  }

  @Test
  public void zipPackageLoadsAndSaves() throws Exception {
    Files.write(dir.resolve("PKG.odp"), zip("content.xml", "<c/>", "SSO.xml", "<sso v=\"1\"><T>tv</T></sso>",
        "pics/a.png", "\1\2\3"));
    Tree t = SSMutil.getObj("PKG");
    assertTrue(t.getTrunk() instanceof OdpTrunk);
    // The object's tree is the root of SSO.xml, with its attribute listed as +v.
    assertEquals("    +v: '1'\n    T: 'tv'\n", t.list());
    // The other package entries can be selected as children of the root only; at T they are not
    // found.
    assertTrue(t.select("content.xml") && t.select("pics/a.png") && t.isRoot());   // files match at the root
    assertTrue(t.select("T"));
    assertFalse(t.select("content.xml"));
    t.changeValue("changed");
    SSMutil.putObj(t);
    Map<String, String> m = unzip(dir.resolve("PKG.odp"));
    assertEquals("<c/>", m.get("content.xml"));
    assertEquals("\1\2\3", m.get("pics/a.png"));
    // Only SSO.xml is rewritten; the other entries are copied unchanged and no entry is added.
    assertEquals("<sso v=\"1\">\n  <T>changed</T>\n</sso>", m.get("SSO.xml"));
    assertEquals(3, m.size());
    Files.delete(dir.resolve("PKG.odp"));
    try {
      SSMutil.putObj(t);                           // the stored package is gone: the save fails
      fail();
    } catch (UncheckedIOException e) {
    }
    // A failed save must not create the package file again.
    assertFalse(Files.exists(dir.resolve("PKG.odp")));
  }
}
