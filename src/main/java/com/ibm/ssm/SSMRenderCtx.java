/*
 * Holds the per-session state a template renderer works with: template and content bases, the node
 * expressions are read from, the filter and the caches. A subclass supplies eval, compose,
 * template caching, filter lookup and release. generateId is the only shared method; it names an
 * element by its oid and the path of relTr.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

/** Template rendering context of a session (SSMSessCtx.rctx); RenderTemplate2 implements it. */
public abstract class SSMRenderCtx {
  public SSMSessCtx sctx;
  public String templateBase;
  public String contentBase;
  /** Blank separated oids searched for templates ("WRT" = the session's object). */
  public String viewBase;
  /** Filter spec, e.g. "DATE <date> <action>". */
  public String filter;
  public String baseSSO;
  /** The node expressions are evaluated against; compose points it at the data it renders. */
  public Tree relTr = TrunkFactory.newTree();
  /** Trace of the composition, when not null. */
  public Tree composeMap;
  /** Templates by name, built by createTemplateCache. */
  public Tree cacheTr;
  /** Objects other than WRT used while rendering. */
  public Tree foreign;
  public Tree streamTr;
  public Tree streamInsertTr;
  public StringBuffer streamSB;
  /** Applied to each body child while rendering, when not null. */
  public Filter filterInst;
  /** Filter time, in SSMutil.getTimestamp form. */
  public Bytes date;

  /** Node filter: returns the tree to render, or null to drop the node. */
  public interface Filter {
    Tree filter(Tree tr);
  }

  public abstract boolean eval(Bytes exp, Bytes result);
  public abstract void compose(Tree tr, Bytes template, StringBuffer sb);
  public abstract void createTemplateCache(String templateBase);
  public abstract void release();
  public abstract Filter findFilter(String name);

  /** Element id of the relTr node in object oid: the oid and the node's path, e.g. "DOC.SEQ.3". */
  public String generateId(String oid) {
    StringBuilder sb = new StringBuilder();
    if (relTr != null) {
      Tree tr = (Tree)relTr.clone();
      // Walks up from relTr to the root, inserting ".name" in front at each level. At
      // root→DOC→SEQ→3 with oid "X" it builds ".3", ".SEQ.3" and ".DOC.SEQ.3", then "X.DOC.SEQ.3".
      // At the root, or when relTr is null, the result is the oid alone.
      while (!tr.isRoot()) {
        sb.insert(0, tr.name()).insert(0, '.');
        if (!tr.parent()) break;
      }
      tr.release();
    }
    return sb.insert(0, oid).toString();
  }
}
