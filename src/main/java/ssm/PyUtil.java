/*
 * Runs a named Python function with Jython. The interpreter is initialised first and the py folder
 * under the base directory is put on the module path. Then the module is imported and the function
 * is called with the session context, which the function uses to send its own reply.
 */
package ssm;

import com.ibm.ssm.SSM;
import com.ibm.ssm.SSMSessCtx;
import com.ibm.ssm.SSMutil;

import org.python.core.Py;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.imp;

/** Runs PY commands: a Python function, found in a module under <baseDir>/py, run with Jython. */
public class PyUtil {

  /**
   Imports module (from <baseDir>/py) and calls function(sctx); the function answers through sctx.sendResp.
   Returns the function's int result (0 when it returns none), -1 with an error reply when it fails.
  */
  public static int executeCmd(SSMSessCtx sctx, String module, String function) {
    try {
      if (System.getProperty("python.cachedir.skip") == null) System.setProperty("python.cachedir.skip", "true");
      PySystemState.initialize();
      PySystemState sys = Py.getSystemState();
      PyString pyDir = new PyString(SSMutil.baseDir + "/py");
      // Checked first so that repeated commands don't append the same folder again and again.
      if (!sys.path.__contains__(pyDir)) sys.path.append(pyDir);
      // intern() gives the canonical String instance for the module name before it is passed to
      // importName.
      PyObject func = imp.importName(module.intern(), false).__findattr__(function);
      if (func == null) {
        sctx.sendResp("(PY: no function '" + function + "' in module '" + module + "'.)");
        return -1;
      }
      PyObject ret = func.__call__(Py.java2py(sctx));
      return ret instanceof PyInteger ? ((PyInteger)ret).getValue() : 0;
    } catch (Exception ex) {
      SSM.prt("PyUtil.executeCmd " + module + " " + function + " ex: " + ex);
      // Replies only when the function hadn't already answered, so the session doesn't get a
      // second response.
      if (!sctx.sentResponse) sctx.sendResp("(PY " + module + " " + function + " failed: " + ex + ")");
      return -1;
    }
  }
}
