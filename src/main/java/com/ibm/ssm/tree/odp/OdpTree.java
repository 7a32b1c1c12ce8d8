package com.ibm.ssm.tree.odp;

import com.ibm.ssm.tree.dom.DomTree;

import java.util.Vector;

/**  
  OdpTree represents the main SSO schema and associated tags for
  an ODP file, or any zipped package.  The underlying trunk implementation
  does most of the real work.
 
  @see com.ibm.ssm.tree.dom.DomTree
  */
public class OdpTree extends DomTree {

public OdpTree() {
}

/**
  Create an OdpTree with a specified trunk
 
  @param trunkArg Trunk to assign to this tree
*/
public OdpTree(OdpTrunk trunkArg) {
  super(trunkArg);
  // Shares the SSO tree's element so DomTree navigation runs over the SSO document; the cast fails
  // unless trunkArg.ssoTr is a DomTree.
  ele = ((DomTree)trunkArg.ssoTr).ele;
}

/**
  Clone this Tree, pointing it to us
 
  @return Pointer clone
*/
public Object clone() {
  OdpTree ot = new OdpTree();
  // The clone shares this trunk rather than copying it.
  ot.trunk = trunk;
  ot.pointTo(this);
  return (ot);
}

/**
  At the root, a name in the package's file list matches, since those
  files don't belong to the SSO document.  Otherwise the operation passes
  to our parent class to do a normal select.
 
  @param name Name to select
 
  @return true on success
*/
public boolean select(String name) {

  boolean rc;

  // Check root first
  if(isRoot()) {
    // Only at the root do package file names match, and a match returns true without calling the
    // DOM select.
    Vector fl = ((OdpTrunk)getTrunk()).fileList;
    if(fl.contains(name)) {
      rc = true;
      return(rc);
    }
  }

  // Pass to parent
  rc = super.select(name);
  return(rc);
}

public static void trap() {
  prt("  odpTree UIF.");
}

public String toString() {
  return("odp SSO tree " + getTrunk().getOid() + " " + ancestry()+
    ": '" + value() + "'");
}

public static void prt(String str) {
  System.out.println(str);
}

}
