/*
 * Captures instead of transmitting: sendObj copies the sent tree's value and subtree into a new
 * tree, releases the previous capture and always returns 0.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

/**
 In-memory channel: keeps a copy of the last tree sent to it in tr (empty until then)
 for the code that ran a command through it.
*/
public class SSMComTr extends SSMCom {
  public Tree tr = TrunkFactory.newTree();

  public SSMComTr() {
    pluginName = "Tree";
    comId = "(tree)";
  }

  @Override
  public int sendObj(Tree obj, int cmdrc, int sn) {
    Tree t = TrunkFactory.newTree();
    t.changeValue(obj.valueBytes(new Bytes()));
    t.copySub(obj);
    // Only the latest send is kept.
    if (tr != null) tr.release();
    tr = t;
    return 0;
  }
}
