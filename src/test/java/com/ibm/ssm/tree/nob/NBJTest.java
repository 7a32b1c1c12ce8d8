/*
 * Starts a TestServer with a config object and an object T, makes T active, and lists a clone of
 * SSM.rootTr with typed nodes switched on. The server's live Java state then shows as tree nodes:
 * the config tree, session contexts, listeners, active objects, string fields, arrays and a
 * Vector. The same nodes are reached by dotted paths whose names are asked in upper case. The
 * second test builds typed nodes from scratch whose values name a static field as "ARR", "OBJ" or
 * "VECT" plus class and field.
 */
package com.ibm.ssm.tree.nob;

import static org.junit.Assert.*;

import com.ibm.ssm.SSM;
import com.ibm.ssm.SSMutil;
import com.ibm.ssm.TestServer;
import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** the server's internals as typed nodes of SSM.rootTr. */
public class NBJTest {
  /**
   * Public and static so the value "VECT com.ibm.ssm.tree.nob.NBJTest.vec" can reach it; the
   * StringBuilder is expected to list by its text, 'v1'.
   */
  public static Vector<Object> vec = new Vector<>(List.of("v0", new StringBuilder("v1")));

  @Test
  public void typedNodesShowAndSelectLiveObjects() throws Exception {
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><X>1<Y>2</Y></X></CONFIG></SSMCONFIG>", "T", "<T><K>kv</K></T>");
    // Fills the array that the ARR part of the expected list shows as 'java.lang.Object[2]' with
    // entries h0 and h1.
    SSMutil.handle = new Object[] { "h0", new StringBuilder("h1") };
    // Makes T active, so AOLIST is expected to list 'AO T' with its DOM trunk.
    SSM.getActiveObj("T", SSMutil.getObj("T").getTrunk());
    Tree r = (Tree)SSM.rootTr.clone();
    r.addSelect("VEC", "VECT com.ibm.ssm.tree.nob.NBJTest.vec");
    // Marks the node just added, so its value is read as a typed reference rather than as plain
    // text.
    r.setTyped(true);
    String l = r.root().list();
    for (String s : new String[] { "    CONFIG:\n      X: '1'\n        Y: '2'\n", // TR
        "    SCTX:\n      0: 'com.ibm.ssm.SSMSessCtx@", "\n        com_2: 'SSMCom (listener console)'\n        comNotify:\n", // LL, OBJ: fields one level
        "    COM:\n      0: 'SSMCom (listener console)'\n        pluginName: 'Console'\n",
        "    AOLIST:\n      0: 'AO T'\n        next:\n        trunk: 'DOM T'\n        subsList:\n",
        "    logServer:\n    configOid: 'SSMCONFIG'\n",                 // STR
        "      handle: 'java.lang.Object[2]'\n        0: 'h0'\n        1: 'h1'\n      handleMemo: '.null.'\n", // ARR
        "    vec: '[2]'\n      0: 'v0'\n      1: 'v1'\n" }) {                            // VECT
      // The check uses contains rather than equals because the SCTX entry ends in an object
      // identity after '@', which changes from run to run.
      assertTrue(s + " in\n" + l, l.contains(s));
    }
    // Pairs of path and expected value; upper-case names such as COM_2 and PLUGINNAME match fields
    // listed as com_2 and pluginName.
    String[] paths = { "CONFIG.X.Y", "2", "SCTX.0.COM_2.PLUGINNAME", "Console", "COM.0.COMID", "(listener console)",
        "AOLIST.0.TRUNK.K", "kv", "SSM.HANDLE.1", "h1", "VEC.1", "v1", "CONFIGOID", "SSMCONFIG" };
    for (int i = 0; i < paths.length; i += 2) {
      r.root();
      assertTrue(paths[i], r.selectMulti(new Bytes(paths[i]), false));
      assertEquals(paths[i], paths[i + 1], r.value());
    }
    r.root();
    // COM lists only entry 0. The failed path is expected to return the position to the root, not
    // leave it on COM.
    assertFalse(r.selectMulti(new Bytes("COM.1"), false));
    assertTrue(r.isRoot());
  }

  public static int[] ints = { 1, 22, 3 };
  public static Object[] objs = { new java.awt.Point(1, 2) };
  public static Tree tree;

  @Test
  public void typedArraysAndTrees() {
    tree = TrunkFactory.newTree();
    tree.addSelect("A", "a");
    tree.add("B", "b");
    tree.root();
    Tree t = TrunkFactory.newTree();
    for (String v : new String[] { "ARR com.ibm.ssm.tree.nob.NBJTest.ints", "ARR com.ibm.ssm.tree.nob.NBJTest.objs",
        "OBJ com.ibm.ssm.tree.nob.NBJTest.tree" }) {
      // The node name is the text after the last dot: ints, objs and tree.
      t.root().addSelect(v.substring(v.lastIndexOf('.') + 1), v);
      t.setTyped(true);
    }
    String l = t.root().list();
    // The int array lists as one space-separated value; the Object array shows its Point's fields;
    // the Tree under OBJ shows its own nodes one level deeper.
    for (String s : new String[] { "    ints: '1 22 3'\n",       // every number apart
        "    objs: 'java.lang.Object[1]'\n      0: 'java.awt.Point[x=1,y=2]'\n        x: '1'\n        y: '2'\n", // its fields
        "      A: 'a'\n        B: 'b'\n" }) {                  // a tree under OBJ: its children's children
      assertTrue(s + " in\n" + l, l.contains(s));
    }
    assertTrue(t.root().selectMulti(new Bytes("OBJS.0.Y"), false));
    assertEquals("2", t.value());
  }
}
