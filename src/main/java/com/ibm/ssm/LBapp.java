/*
 * Helpers on the object trees. updateLastUsed stamps a session's LASTUSED under LBSESS in the
 * shared SSM.rootTr while holding its lock. inheritNode resolves a node by walking an object's
 * PARENT chain and calling findNode on each object. findNode tries a dotted path and then a
 * depth-first name search.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;

/** Application helpers: session last-used time, node lookup by locid. */
public class LBapp {

  /** Sets LBSESS.wrt.sessionId.LASTUSED in SSM.rootTr to the current time. */
  public static void updateLastUsed(String wrt, Bytes sessionId) {
    if (wrt == null || sessionId == null || sessionId.length() == 0) return;
    // Locked on SSM.rootTr, as other writers of the root tree are. Each level of the path is
    // created when it is missing.
    synchronized (SSM.rootTr) {
      Tree tr = (Tree)SSM.rootTr.clone();
      tr.selCreate("LBSESS", null);
      tr.selCreate(wrt, null);
      tr.selCreate(sessionId, null);
      // Replaces LASTUSED when present, else adds it, so each session keeps a single entry.
      if (tr.select("LASTUSED")) tr.changeValue(SSMutil.getTimestamp());
      else tr.add("LASTUSED", SSMutil.getTimestamp());
      tr.release();
    }
  }

  /**
   Finds node locid in the object of tr, or else in its PARENT objects (PARENT value of the root, or the
   trunk's default parent). On success result gets the node's value and tr, moved onto the node when it is
   the same kind of tree, is returned (else a new tree on the node); null when not found.
  */
  public static Tree inheritNode(Tree tr, String locid, Bytes result) {
    Bytes id = new Bytes(locid);
    Tree obj = (Tree)tr.clone();
    // The limit of 100 steps ends a PARENT cycle, such as A naming B and B naming A. The walk also
    // ends at a parent equal to the object's own oid, or at an object getObj can't load.
    for (int depth = 0; obj != null && depth < 100; depth++) {
      Tree found = findNode(obj, id);
      if (found != null) {
        obj.release();
        found.valueBytes(result);
        // In the same-class case the caller's own tr is moved onto the node and returned, so the
        // caller's position changes.
        if (found.getClass() != tr.getClass()) return found;
        tr.pointTo(found);
        found.release();
        return tr;
      }
      // PARENT is read as a child of the object root, so obj is moved there first.
      obj.root();
      String parent = obj.value("PARENT");
      if (parent == null) parent = obj.getTrunk().getDefaultParent();
      String oid = obj.getTrunk().getOid();
      obj.release();
      obj = parent == null || parent.equals(oid) ? null : SSMutil.getObj(parent);
    }
    if (obj != null) obj.release();
    return null;
  }

  /**
   A new tree on node locid of the object of tr: locid as a dotted path from the root, else the first node
   of that name anywhere in the object (depth first). Null when there is none.
  */
  public static Tree findNode(Tree tr, Bytes locid) {
    Tree t = ((Tree)tr.clone()).root();
    if (t.selectMulti(locid, false) || search(t, locid)) return t;
    t.release();
    return null;
  }

  /** Moves t onto the first descendant named locid; false (t unmoved) when there is none. */
  private static boolean search(Tree t, Bytes locid) {
    Bytes name = new Bytes();
    Tree c = (Tree)t.clone();
    boolean found = false;
    c.prepChildScan();
    // Searches depth first in document order: a child's name is compared, then its subtree is
    // searched, before the next sibling. With children A(B(X)) and X, the X under B is found
    // first.
    while (!found && c.next()) {
      found = c.nameBytes(name).compareTo(locid) == 0 || c.hasChildren() && search(c, locid);
    }
    if (found) t.pointTo(c);
    c.release();
    return found;
  }
}
