package com.ibm.ssm.tree.nob;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/** NB trees on a Nobr, packing, Nob1 export/import; the old-format driver Nob.main. */
public class NBTest {
  /** Names of the children, by prepChildScan/next. */
  static String kids(Tree t) {
    Tree c = (Tree)t.clone();
    StringBuilder sb = new StringBuilder();
    for (c.prepChildScan(); c.next();) sb.append(c.name()).append(',');
    c.release();
    return sb.toString();
  }

  /** A tree with a root value, a leaf with a 248-byte value that got children, a 260-byte name, a 300-byte value. */
  static NB longTree() {
    NB t = (NB)TrunkFactory.newTree();
    t.changeValue("r".repeat(300));
    t.addSelect("PARA", "v".repeat(248));
    t.add("N1", "x");
    t.addSelect("N2", "n2");
    t.add("K", "k");
    t.add("E", "");
    t.root();
    t.add("L".repeat(260), "w".repeat(246));
    return t;
  }

  static byte[] nob1(Tree t) {
    Nob n = t.exportNob();
    int len = n.pack();
    return Arrays.copyOf(n.arr, len);
  }

  @Test
  public void buildSelectAndWalk() {
    NB t = (NB)TrunkFactory.newTree();
    t.add("A", "1");
    t.addSelect("b", "2");
    t.add("C1", "x");
    t.add("C2", "y");
    t.insertBefore("P", "p");
    t.insertAfter("Q", "q");
    t.root();
    t.insert("F", "f", NB.insChild | NB.insFirst);
    assertEquals("F,A,P,Q,b,", kids(t));
    assertTrue(t.select("B"));                       // stored lower case, asked upper
    assertFalse(t.select("c1"));                     // stored upper case, asked lower: a miss
    assertEquals("b", t.name());                     // ... keeps the position
    assertTrue(t.select("C1") && t.parent() && t.parent() && t.isRoot());
    assertFalse(t.parent());
    NB m = (NB)t.clone();
    assertTrue(m.selectMulti(new Bytes("B.C2"), false));
    assertEquals("y", m.value());
    assertFalse(m.selectMulti(new Bytes("X.Y"), false));
    assertEquals("C2", m.name());
    m.root();
    assertFalse(m.selectMulti(new Bytes("B.N.O"), true));   // false when created
    assertTrue(m.name().equals("O") && m.parent() && m.parent());
    assertEquals("C1,C2,N,", kids(m));
    // ring walks stop at the first and last child
    assertTrue(m.root() == m && m.firstChild());
    assertFalse(m.previousSibling());
    assertEquals("F", m.name());
    m.root();
    assertTrue(m.lastChild());
    assertFalse(m.nextSibling() || m.next());
    assertTrue(m.name().equals("b") && m.previousSibling() && m.name().equals("Q"));
    assertFalse(m.prepChildScan() || m.next());     // a leaf: no children, position kept
    assertEquals("q", m.value());
  }

  @Test
  public void changeMovesNodesAndOtherNBsFollow() {
    NB t = (NB)TrunkFactory.newTree();
    t.add("A", "1");
    t.addSelect("B", "b");
    t.add("x", "1");
    NB onB = (NB)t.clone(), onX = (NB)t.clone(), scan = (NB)t.clone(), top = (NB)t.clone();
    onX.select("X");
    scan.prepChildScan();
    top.root();
    top.prepChildScan();
    Nobr tk = (Nobr)t.getTrunk();
    int before = tk.nbArr[t.nbIndex];
    t.changeValue("a longer value for B");
    assertNotEquals(before, tk.nbArr[t.nbIndex]);
    t.root();
    t.changeValue("root value");                   // the root moves under top's child scan
    assertEquals("a longer value for B", onB.value());
    assertTrue(scan.next() && scan.name().equals("x") && onX.parent() && onX.value().startsWith("a longer"));
    assertTrue(top.next() && top.name().equals("A") && top.parent() && top.isRoot());
    onB.changeName("Bee");
    assertEquals("A,Bee,", kids(top.root()));
    assertEquals("x,", kids(onX));
    // copy and copySub
    NB c = (NB)TrunkFactory.newTree();
    c.copySub(top);
    assertEquals(top.list(), "'root value'\n" + c.list());
    c.copy(onB);
    assertEquals("A,Bee,Bee,", kids(c));
  }

  @Test
  public void deleteFreesChildrenAndSpaceIsReused() {
    NB t = (NB)TrunkFactory.newTree();
    Nobr tk = (Nobr)t.getTrunk();
    t.add("keep", "1");
    t.add("last", "2");
    int size = 0;
    for (int i = 0; i < 100; i++) {
      NB c = (NB)t.clone();
      c.addSelect("T", "v".repeat(i % 7));
      c.add("g1", "1");
      c.addSelect("g2", "2");
      c.add("gg", "3");
      c.root();
      c.select("T");
      assertFalse(c.delete());                     // the last child: no next one
      assertTrue(c.parent() && c.isRoot());
      c.release();
      if (i == 10) size = tk.arr.length;
    }
    assertEquals("keep,last,", kids(t));
    assertEquals(size, tk.arr.length);             // freed space is used again
    t.select("KEEP");
    assertTrue(t.delete());                        // on to the next sibling
    assertEquals("last", t.name());
    t.root();
    for (int i = 0; i < 500; i++) t.add("k" + i, "v" + i);
    assertTrue(tk.arr.length > size);              // the array grows
    assertEquals("v0v499", t.value("K0") + t.value("K499"));
  }

  @Test
  public void listEscapesAndWrapsLongValues() {
    NB t = (NB)TrunkFactory.newTree();
    t.changeValue("top");
    t.add("e", "it's\ta\r\nb\0\u0001");
    t.add("n", "");
    t.add("ab", "x".repeat(75) + "y");
    t.add("q", "'".repeat(80));                    // a quote takes two of the 79 columns
    String q = "\\'";
    assertEquals("'top'\n    e: 'it\\'s\\ta\\r\\n',\n       'b\\0\\x01'\n    n:\n"
        + "    ab: '" + "x".repeat(68) + "',\n       '" + "xxxxxxxy'\n    q: '" + q.repeat(34) + "',\n       '"
        + q.repeat(34) + "',\n       '" + q.repeat(12) + "'\n", t.list());
  }

  @Test
  public void longNamesAndValues() throws Exception {
    NB t = longTree();
    assertEquals(0x55, t.getFT());                 // long value, child ring
    assertTrue(t.select("L".repeat(260)));
    assertEquals(0x53, t.getFT());                 // long name and value
    assertEquals("w".repeat(246), t.value());
    t.root();
    t.add("S".repeat(240), "s".repeat(240));
    assertTrue(t.select("S".repeat(240)));
    assertEquals(0x50, t.getFT());                 // 240 still fits one byte
    t.root();
    String list = t.list();
    // packed, as TCP sends it and the store saves it
    Nobr p = t.pack();
    Nobr r = new Nobr();
    r.arr = Arrays.copyOf(p.arr, p.freeList);
    r.freeList = -1;
    r.nbArr[0] = r.arr[8] == 0 ? 9 : 4;
    Tree rt = r.getTree();
    assertEquals(list, rt.list());
    rt.add("more", "m".repeat(500));               // a received array still takes changes
    assertTrue(rt.selectMulti(new Bytes("PARA.N2.K"), false));
    rt.changeValue("k2");
    assertEquals("m".repeat(500) + "k2", rt.root().value("MORE") + rt.findNodeLoose("PARA.N2.K").value());
    assertEquals(list, TrunkFactory.getNewTrunk(new ByteArrayInputStream(p.arr, 0, p.freeList)).getTree().list());
    t.select("PARA");                              // a subtree packs with its node as root
    p = t.pack();
    assertEquals("PARA", p.getTree().name());
    assertEquals(t.list(), p.getTree().list());
  }

  @Test
  public void nob1ExportAndImport() throws Exception {
    NB t = longTree();
    byte[] a = nob1(t);
    assertEquals(4, a[0]);
    Tree back = TrunkFactory.getNewTrunk(new ByteArrayInputStream(a)).getTree();
    assertEquals(t.list(), back.list());
    assertArrayEquals(a, nob1(back));
    NB u = (NB)TrunkFactory.newTree();
    u.changeValue("\u00e9".repeat(200));         // 200 characters, 400 bytes
    u.add("A", "1");
    assertEquals(u.list(), TrunkFactory.getNewTrunk(new ByteArrayInputStream(nob1(u))).getTree().list());
    // an object built with Nob itself
    Nob o = new Nob();
    o.add("A", "1");
    Nob p = o.addsel("P", "v".repeat(250));
    p.add("N".repeat(255), "x");
    p.free();
    int len = o.pack();
    byte[] b = Arrays.copyOf(o.arr, len);
    Nobr r = new Nobr();
    r.load(new ByteArrayInputStream(b));
    assertEquals("v".repeat(250) + "x", r.getTree().value("P") + r.getTree().findNodeLoose("P." + "N".repeat(255)).value());
    assertArrayEquals(b, nob1(r.getTree()));
    p = o.addsel("Q", "q");
    p.add("C", "c");
    p.chval("new".getBytes());                     // a node with children
    p.free();
    len = o.pack();
    r = new Nobr();
    r.load(new ByteArrayInputStream(o.arr, 0, len));
    assertEquals("newc", r.getTree().value("Q") + r.getTree().findNodeLoose("Q.C").value());
  }

  @Test
  public void nobCmdReplyAnswerIsItsOwnObject() throws Exception {
    NB a = (NB)TrunkFactory.newTree();
    a.add("A", "1");
    byte[] body = nob1(a);
    try (ServerSocket ss = new ServerSocket(0)) {
      new Thread(() -> {
        try (Socket s = ss.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          byte[] h = new byte[12];
          in.readFully(h);
          in.readNBytes(Nob.FBV(h, 8));
          Nob.STFBV(h, 8, body.length);
          s.getOutputStream().write(h);
          s.getOutputStream().write(body);
          in.read();
        } catch (IOException e) {
        }
      }).start();
      Nob o = new Nob();
      o.add("K", "k");
      Nob r = o.cmdReply("localhost," + ss.getLocalPort(), "CMD");
      r.add("B", "x".repeat(300));                 // grows the answer's array
      assertEquals("1" + "x".repeat(300) + "k", r.valueString("A") + r.valueString("B") + o.valueString("K"));
      o.closeSocket();
    }
  }

  @Test
  public void nobMainCopiesAndWritesOldFormat() throws Exception {
    NB t = (NB)TrunkFactory.newTree();
    t.add("A", "1");
    t.addSelect("PARA", "p");
    t.add("N1", "one");
    t.addSelect("N2", "two");
    t.add("K1", "k1");
    t.addSelect("K2", "k2");
    t.add("G", "g");
    t.root();
    Path dir = Files.createTempDirectory("nob");
    Files.write(dir.resolve("XFOO"), nob1(t));
    Nob.MPOBJDIR = dir + "/";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      Nob.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertEquals("    ''\n      K1: 'k1'\n      K2: 'k2'\n        G: 'g'\n", out.toString());
    assertEquals(t.list(), TrunkFactory.getNewTrunk(Files.newInputStream(dir.resolve("XTEST2"))).getTree().list());
    Nob x = new Nob("XTEST2");
    x.select("PARA");                              // put writes the whole object
    x.oid = "XTEST3";
    x.put();
    assertEquals(t.list(), TrunkFactory.getNewTrunk(Files.newInputStream(dir.resolve("XTEST3"))).getTree().list());
  }
}
