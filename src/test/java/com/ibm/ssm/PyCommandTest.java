/*
 * Registers four PY commands that each name a module and a function, writes pycmd.py into
 * BASEDIR/py, and checks the replies. hello answers through sctx.sendResp with the command name
 * and its arguments; boom raises; nofn and nomod name a missing function and a missing module.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** PY commands run a function of a module in BASEDIR/py with the session context. */
public class PyCommandTest {

  @BeforeClass
  public static void startServer() throws Exception {
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP/><CMDPYHELLO>PY pycmd hello</CMDPYHELLO>"
      + "<CMDPYBOOM>PY pycmd boom</CMDPYBOOM><CMDPYNOFN>PY pycmd nofn</CMDPYNOFN>"
      + "<CMDPYNOMOD>PY nomod hello</CMDPYNOMOD></CONFIG></SSMCONFIG>");
    File py = new File(TestServer.baseDir, "py");
    py.mkdir();
    // The module is written after the server starts, and the first PYHELLO call still finds it.
    Files.writeString(new File(py, "pycmd.py").toPath(), "def hello(sctx):\n  sctx.sendResp('py ' + str(sctx.cmd) + ': '"
      + " + str(sctx.args))\n\ndef boom(sctx):\n  raise ValueError('boom')\n");
  }

  @Test
  public void functionAnswersThroughSession() {
    // sctx.cmd is the command name PYHELLO and sctx.args prints as "a b".
    assertEquals("py PYHELLO: a b", TestServer.run("PYHELLO a b").value());
  }

  @Test
  public void missingModuleOrFunctionAndFailures() {
    assertEquals("(PY: no function 'nofn' in module 'pycmd'.)", TestServer.run("PYNOFN").value());
    // A missing module is reported as a failure of the whole PY call, with the detail after the
    // prefix.
    assertTrue(TestServer.run("PYNOMOD").value().startsWith("(PY nomod hello failed: "));
    String r = TestServer.run("PYBOOM").value();
    assertTrue(r, r.startsWith("(PY pycmd boom failed: ") && r.contains("ValueError: boom"));
    assertEquals("py PYHELLO: ", TestServer.run("PYHELLO").value());   // still runs after the failures
  }
}
