package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ssm.tree.Tree;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1, J2: the server starts from the shipped store and runs console command lines. */
public class ServerStartTest {
  static int tcpPort;

  @BeforeClass
  public static void startServer() throws Exception {
    tcpPort = TestServer.freePort();
    String config = Files.readString(Path.of("ssm/store/SSMCONFIG.xml"))
        .replace("<CONSOLE/>", "")
        .replace("<PORT>1808</PORT>", "<PORT>" + tcpPort + "</PORT>")
        .replace("<PORT>8088</PORT>", "<PORT>" + TestServer.freePort() + "</PORT>");
    TestServer.start("SSMCONFIG", config, "TREE", Files.readString(Path.of("ssm/store/TREE.xml")));
  }

  @Test
  public void startsListenersAndRunsCommands() throws Exception {
    new Socket("localhost", tcpPort).close();   // STARTUP started the TCP listener
    Tree resp = TestServer.run("WRT TREE GETOBJ");
    assertTrue(resp.list(), resp.select("TEMPLATE") && resp.select("FILELIST"));
    resp = TestServer.run("WRT TREE TEMPLATELIST TEMPLATE {mode: 'EXPAND'}");
    assertTrue(resp.list(), resp.list().length() > 0);
  }

  @Test
  public void unknownCommandAndMissingObject() {
    assertEquals("Can't find definition for cmd 'NOSUCH' in 'default context(SSMCONFIG)'.",
        TestServer.run("NOSUCH").value());
    assertEquals("Can't find WRT object 'NOOBJ'.", TestServer.run("WRT NOOBJ GETOBJ").value());
  }

  @Test
  public void attributesReachTheCommandTree() {
    Tree cmdTr = SSM.flatToTree(new com.ibm.ssm.tree.Bytes("WRT TREE GETOBJ {a: 'b', c: 'd e'}"), null);
    assertEquals("b", cmdTr.value("A"));
    assertEquals("d e", cmdTr.value("C"));
  }

  @Test
  public void missingConfigObjectIsReported() {
    Tree configTr = SSM.configTr;
    new SSM(new String[] { "BASEDIR=" + TestServer.baseDir, "CONFIGOID=NOCONFIG" });
    assertEquals(null, SSM.configTr);
    SSM.configTr = configTr;
    SSM.configOid = "SSMCONFIG";
  }
}
