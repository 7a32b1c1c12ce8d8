/*
 * Starts the shared TestServer once with the shipped SSMCONFIG, edited by plain text replacement,
 * plus a few extra objects, then runs console-style command lines through TestServer.run and
 * checks the response trees. Several tests replace static SSM state (configTr, configOid, wpfObj,
 * the master session's com_2) and put it back afterwards, because every test in the JVM shares
 * that state. TestServer.start acts only on its first call, so the objects written here exist only
 * when this class starts the server first.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ssm.tree.Tree;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** the server starts from the shipped store and runs console command lines. */
public class ServerStartTest {
  /**
   * Free port that replaces the shipped TCP port in the config; the first test waits for a
   * listener on it.
   */
  static int tcpPort;

  @BeforeClass
  public static void startServer() throws Exception {
    tcpPort = TestServer.freePort();
    // Each replace needs the exact text of the shipped file; if a literal is missing, that replace
    // silently does nothing. The appended commands cover each executable form: CLASS/METHOD
    // children, OBJ, a LIB naming a method that does not exist, and the unknown type XYZ.
    String config = Files.readString(Path.of("ssm/store/SSMCONFIG.xml"))
        .replace("<CONSOLE/>", "")
        .replace("<PORT>1808</PORT>", "<PORT>" + tcpPort + "</PORT>")
        .replace("<PORT>8088</PORT>", "<PORT>" + TestServer.freePort() + "</PORT>")
        .replace("</CONFIG>", "<CMDCM><CLASS>com.ibm.ssm.SSMcmds</CLASS><METHOD>cmdGetObj</METHOD></CMDCM>"
            + "<CMDOBJ>OBJ x cmdGetObj</CMDOBJ><CMDBAD>LIB com.ibm.ssm.SSMcmds noSuch</CMDBAD><CMDODD>XYZ a b</CMDODD></CONFIG>");
    // KID names PAR as its PARENT and defines no commands itself, so HELLO and LISTED can only be
    // found through PAR.
    TestServer.start("SSMCONFIG", config, "TREE", Files.readString(Path.of("ssm/store/TREE.xml")),
        "PAR", "<PAR><CMDHELLO>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMDHELLO>"
            + "<CMDLIST><CMD NAME='LISTED'>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMD></CMDLIST></PAR>",
        "KID", "<KID><PARENT>PAR</PARENT><MARK>kid</MARK></KID>");
  }

  @Test
  public void startsListenersAndRunsCommands() throws Exception {
    // await retries for about five seconds before rethrowing the refused connection.
    TestServer.await(tcpPort);   // STARTUP started the TCP listener
    Tree resp = TestServer.run("WRT TREE GETOBJ");
    assertTrue(resp.list(), resp.select("TEMPLATE") && resp.select("FILELIST"));
    resp = TestServer.run("WRT TREE TEMPLATELIST TEMPLATE {mode: 'EXPAND'}");
    assertTrue(resp.list(), resp.list().length() > 0);
  }

  @Test
  public void commandsAreFoundInTheObjectItsParentsAndTheConfig() {
    assertEquals("kid", TestServer.run("WRT KID HELLO").value("MARK"));    // CMD<name> through PARENT
    assertEquals("kid", TestServer.run("WRT KID LISTED").value("MARK"));   // CMDLIST entry of the parent
    assertEquals("kid", TestServer.run("WRT KID CM").value("MARK"));       // CLASS/METHOD children in CONFIG
    // OBJ looks up its method on the class of wpfObj, so wpfObj must be set before the OBJ command
    // runs; it stays set after this test.
    SSM.wpfObj = new SSMcmds();
    assertEquals("kid", TestServer.run("WRT KID OBJ").value("MARK"));      // OBJ: method of wpfObj's class
    // A LIB entry whose method is missing still gives a response, with the message in parentheses
    // as the root value.
    assertEquals("(Couldn't find method noSuch in class com.ibm.ssm.SSMcmds to handle BAD command.)",
        TestServer.run("BAD").value());
    assertEquals("SSM.executeCmd: Unknown executable type 'XYZ' (XYZ a b)", TestServer.run("ODD").value());
  }

  @Test
  public void shippedCommandsReadTheShippedFiles() throws Exception {
    for (String f : new String[] { "APP.xml", "view.html" })
      Files.copy(Path.of("ssm/store", f), TestServer.baseDir.toPath().resolve("store/" + f));
    assertEquals("<html><body><pre>Sample page</pre></body></html>\n", TestServer.run("WRT APP VIEW APP").value());
    assertTrue(TestServer.run("EDITFILE /FILES/a.html").value().contains("openFileUrl = \"/FILES/a.html\""));
    assertTrue(TestServer.run("GETJSON lp1").value().contains("\"title\": \"Fractions\""));
  }

  @Test
  public void unknownCommandAndMissingObject() {
    assertEquals("Can't find definition for cmd 'NOSUCH' in 'default context(SSMCONFIG)'.",
        TestServer.run("NOSUCH").value());
    assertEquals("Can't find WRT object 'NOOBJ'.", TestServer.run("WRT NOOBJ GETOBJ").value());
  }

  @Test
  public void attributesReachTheCommandTree() {
    // flatToTree turns the brace list into children with upper-cased names, and a quoted value
    // keeps its inner space.
    Tree cmdTr = SSM.flatToTree(new com.ibm.ssm.tree.Bytes("WRT TREE GETOBJ {a: 'b', c: 'd e'}"), null);
    assertEquals("b", cmdTr.value("A"));
    assertEquals("d e", cmdTr.value("C"));
  }

  @Test
  public void withoutStartupEachPluginStartsAndOnlyAtMerges() throws Exception {
    // Constructing a new SSM replaces the static configTr and configOid, so the live config is
    // saved here and restored in finally.
    Tree configTr = SSM.configTr;
    int port = TestServer.freePort();
    // xmlName turns the host name into a legal element name, so the ONLYAT child for this host
    // merges its MARK while NOTHERE's MARK is dropped.
    String host = com.ibm.ssm.tree.XMLUtil.xmlName(java.net.InetAddress.getLocalHost().getHostName());
    TestServer.put("PLUGCFG", "<PLUGCFG><CONFIG><COMMPLUGIN><TCP>LIB com.ibm.ssm.SSMComTCP<PORT>" + port + "</PORT></TCP></COMMPLUGIN>"
        + "<ONLYAT><" + host + "><MARK>here</MARK></" + host + "><NOTHERE><MARK>there</MARK></NOTHERE></ONLYAT>"
        + "</CONFIG></PLUGCFG>");
    try {
      // The config has no STARTUP, so the TCP COMMPLUGIN must start on its own, and the X=y
      // argument must end up as a config value.
      new SSM(new String[] { "BASEDIR=" + TestServer.baseDir, "CONFIGOID=PLUGCFG", "X=y" });
      assertEquals("here", SSM.configTr.value("MARK"));
      assertEquals("y", SSM.configTr.value("X"));
      TestServer.await(port);
    } finally {
      SSM.configTr = configTr;
      SSM.configOid = "SSMCONFIG";
    }
  }

  @Test
  public void missingConfigObjectIsReported() {
    Tree configTr = SSM.configTr;
    // A CONFIGOID with no stored object leaves configTr null, which is why both statics are
    // restored right after.
    new SSM(new String[] { "BASEDIR=" + TestServer.baseDir, "CONFIGOID=NOCONFIG" });
    assertEquals(null, SSM.configTr);
    SSM.configTr = configTr;
    SSM.configOid = "SSMCONFIG";
  }

  @Test
  public void consoleGoesOnAfterALineThatFailsToParse() {
    InputStream in = System.in;
    SSMSessCtx sctx = SSM.masterSSM.masterSctx;
    // The console's com_2 is swapped for an SSMComTr so the console loop's responses land in
    // com.tr, and it is put back in finally.
    SSMCom console = sctx.com_2;
    SSMComTr com = new SSMComTr();
    sctx.com_2 = com;
    // one line per read, as typed
    System.setIn(new SequenceInputStream(new ByteArrayInputStream("WRT KID HELLO {a: [b\n".getBytes()),
        new ByteArrayInputStream("WRT NOOBJ GETOBJ\n".getBytes())));
    try {
      // The first line has an unclosed bracket; the loop must report that and go on to the second
      // line, then return when the input ends.
      SSM.masterSSM.consoleLoop();
    } finally {
      System.setIn(in);
      sctx.com_2 = console;
    }
    // com.tr holds only the last response, so this proves the line after the bad one was run.
    assertEquals("Can't find WRT object 'NOOBJ'.", com.tr.value());
  }
}
