/*
 * Command bodies and shared helpers. cmdGetObj answers with the whole WRT object. copyLevel copies
 * one level of children and handles typed nodes. execOSCmd runs an operating system program and
 * collects its output.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.NBJ;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Built-in commands and the helpers they share. */
public class SSMcmds {

  /** GETOBJ command: answers with the WRT object itself. */
  public static void cmdGetObj(SSMSessCtx sctx) {
    if (sctx.wrtTr == null) {
      sctx.sendResp("(GETOBJ: no WRT object.)");
      return;
    }
    // Moved to the root so the entire object is sent, not just the node wrtTr points at.
    Tree tr = ((Tree)sctx.wrtTr.clone()).root();
    sctx.sendResp(tr);
    tr.release();
  }

  /**
   Copies the children of src, one level, to dst. A typed node (live Java object) gives the children its
   NBJ walk shows.
  */
  public static void copyLevel(NB src, NB dst) {
    src.value();  // sets up the NBJ value of a typed node
    if (src.vpl instanceof NBJ) {
      NBJ.copySub((NBJ)src.vpl, dst);
      return;
    }
    Tree tr = (Tree)src.clone();
    Bytes name = new Bytes();
    Bytes val = new Bytes();
    tr.prepChildScan();
    while (tr.next()) dst.add(tr.nameBytes(name), tr.valueBytes(val));
    tr.release();
  }

  /**
   Runs the program of the argument list args with env (NAME=value entries; null: this process's) in dir
   (null: the current one). Its output and error output are appended to out; returns its exit code, -1
   when it can't be run.
  */
  public static int execOSCmd(List<String> args, StringBuffer out, String[] env, File dir) {
    try {
      ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true).directory(dir);
      if (env != null) {
        Map<String,String> pe = pb.environment();
        // A given env replaces the whole environment. Entries without '=' or with an empty name
        // are skipped.
        pe.clear();
        for (String e : env) {
          int ii = e.indexOf('=');
          if (ii > 0) pe.put(e.substring(0, ii), e.substring(ii + 1));
        }
      }
      Process p = pb.start();
      // Standard input is closed, so a program that reads it sees end of file instead of waiting.
      p.getOutputStream().close();
      InputStream is = p.getInputStream();
      // All output is read before waitFor, so a program writing more than the pipe holds can't
      // stall. redirectErrorStream merges in the error output.
      out.append(new String(is.readAllBytes()));
      is.close();
      return p.waitFor();
    } catch (Exception ex) {
      out.append("Can't run '" + args.get(0) + "': " + ex);
      return -1;
    }
  }
}
