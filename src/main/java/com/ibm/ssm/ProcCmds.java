/*
 * Lets a receive loop hand each command tree to a replaceable processor.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Tree;

/** Command processor a receive loop can use in place of SSM.procCmds. */
public interface ProcCmds {
  int procCmds(SSMSessCtx sctx, Tree cmdTr);
}
