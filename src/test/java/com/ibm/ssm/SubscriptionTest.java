package com.ibm.ssm;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** J15: notify(tree) reaches the active object's subscribers and the root SUBS entries. */
public class SubscriptionTest {

  /** Adds SUBS.oid.sid = "USER TCP localhost,port" (with its session key) to the root tree. */
  static void subscribe(String oid, String sid, int port) {
    synchronized (SSM.rootTr) {
      Tree tr = (Tree)SSM.rootTr.clone();
      tr.selCreate("SUBS", null);
      tr.selCreate(oid, null);
      tr.addSelect(sid, "USER TCP localhost," + port);
      tr.add("SK", "key" + sid);
      tr.release();
    }
  }

  static Tree notifyAs(String wrt, String update) {
    SSMSessCtx sctx = new SSMSessCtx();
    sctx.wrt = wrt;
    sctx.iam = new Bytes("writer");
    Tree t = TrunkFactory.newTree();
    t.changeValue(update);
    sctx.notify(t);
    return t;
  }

  @Test
  public void subscribersGetTheUpdateAndAFailedOneLeaves() throws Exception {
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP/></CONFIG></SSMCONFIG>",
        "SUBOBJ", "<SUBOBJ><A>1</A></SUBOBJ>");
    SSMSessCtx aoSub = new SSMSessCtx();
    SSMComTr aoCom = new SSMComTr();
    aoSub.com_2 = aoCom;
    SSM.getActiveObj("SUBOBJ", SSMutil.getObj("SUBOBJ").getTrunk()).addSubscriber(aoSub);
    try (ServerSocket ss = new ServerSocket(0)) {
      ss.setSoTimeout(10000);
      subscribe("SUBOBJ", "SID1", ss.getLocalPort());
      notifyAs("SUBOBJ", "UPDATE A 2");
      try (Socket s = ss.accept()) {
        SSMComTCP peer = new SSMComTCP();
        peer.sock = s;
        peer.is = s.getInputStream();
        peer.os = s.getOutputStream();
        TXinfo ti = new TXinfo();
        assertEquals("UPDATE A 2", peer.recvObj(ti, 10000).value());
        Tree ack = TrunkFactory.newTree();
        ack.changeValue("ok");
        peer.sendObj(ack, 0, ti.sn | 0x8000);
      }
      for (int i = 0; i < 100 && !"UPDATE A 2".equals(aoCom.tr.value()); i++) Thread.sleep(50);
      assertEquals("UPDATE A 2", aoCom.tr.value());
      assertNotNull(SSMSessCtx.findSctxBySessionId(new Bytes("SID1"), new Bytes("keySID1")));
    }

    int dead = TestServer.freePort();   // nobody listens there: the send fails
    subscribe("SUBGONE", "SID2", dead);
    notifyAs("SUBGONE", "UPDATE B");
    Tree tr = (Tree)SSM.rootTr.clone();
    tr.select("SUBS");
    for (int i = 0; i < 100 && tr.select("SUBGONE"); i++) { tr.parent(); Thread.sleep(50); }
    assertFalse(tr.list(), tr.select("SUBGONE"));
    assertTrue(tr.select("SUBOBJ") && tr.select("SID1"));
  }
}
