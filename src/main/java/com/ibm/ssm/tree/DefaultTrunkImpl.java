/*
 * Keeps the three identity fields every trunk shares as public fields with plain getters and
 * setters. Nothing is checked or derived. DefaultTreeImpl reads the oid and default parent when
 * resolving paths and inheritance.
 */
package com.ibm.ssm.tree;

/**
 Common base of trunks: the object id, the object store line it came from ("FILE dir ext") and its default
 parent. Subclasses give getTree, getTrunkType, load and save.
*/
public abstract class DefaultTrunkImpl implements Trunk {
  public String oid;
  public String objStore;
  public String defaultParent;

  public void setOid(String oid) {
    this.oid = oid;
  }

  public String getOid() {
    return oid;
  }

  public String getObjStore() {
    return objStore;
  }

  public void setObjStore(String objStore) {
    this.objStore = objStore;
  }

  public String getDefaultParent() {
    return defaultParent;
  }

  public void setDefaultParent(String parent) {
    defaultParent = parent;
  }
}
