/*
 * Shared harness: the first start call creates a temporary BASEDIR with a store directory, writes
 * the given objects there and constructs SSM on it; later calls do nothing. run handles a command
 * line in a fresh session whose output goes to an SSMComTr, the way the console does, and the
 * await and freePort helpers deal with listeners that start on their own threads.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Test helper: a server started from a temporary store, and commands run as the console runs them. */
public class TestServer {
  public static File baseDir;

  /** Starts the server (once per test JVM) on a new BASEDIR whose store holds the given objects (oid, xml, ...). */
  public static synchronized void start(String... oidXml) throws IOException {
    // Every later call returns here, ignoring its objects, so the first test class to run decides
    // the store contents.
    if (baseDir != null) return;
    baseDir = Files.createTempDirectory("ssmtest").toFile();
    File store = new File(baseDir, "store");
    store.mkdirs();
    // Arguments come in oid, xml pairs; an unpaired last argument is ignored.
    for (int i = 0; i + 1 < oidXml.length; i += 2) put(oidXml[i], oidXml[i + 1]);
    new SSM(new String[] { "BASEDIR=" + baseDir });
  }

  /** Writes an object into the store. */
  public static void put(String oid, String xml) throws IOException {
    // The store file name is the oid plus .xml, and put can add objects after start.
    Files.writeString(new File(baseDir, "store/" + oid + ".xml").toPath(), xml);
  }

  /** Runs a command line like the console does and returns the response tree. */
  public static Tree run(String line) {
    SSMSessCtx sctx = new SSMSessCtx();
    SSMComTr com = new SSMComTr();
    sctx.com_2 = com;
    // The line is parsed the way the console parses it, including a trailing {name: 'value'}
    // attribute list.
    Tree cmdTr = SSM.flatToTree(new Bytes(line), null);
    SSM.procCmd(sctx, cmdTr);
    // Text a command left in respSB rather than sending becomes the response's root value.
    if (sctx.respSB != null) com.tr.changeValue(sctx.respSB.toString());
    cmdTr.release();
    sctx.release();
    // The command tree and session are released, but com.tr stays valid for the caller.
    return com.tr;
  }

  /** Waits until a listener, started on its own thread, takes connections on port p. */
  public static void await(int p) throws Exception {
    // Gives up after about five seconds of refused connections and rethrows the last one.
    for (int i = 0; ; i++) {
      try { new Socket("localhost", p).close(); return; }
      catch (ConnectException ex) { if (i > 50) throw ex; Thread.sleep(100); }
    }
  }

  /** A TCP port nobody listens on now. */
  public static int freePort() throws IOException {
    // The port is free once the probe socket closes, but nothing reserves it until the caller
    // binds it.
    try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
  }
}
