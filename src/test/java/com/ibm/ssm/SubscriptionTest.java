/*
 * Subscribers are kept in two places: sessions added to an ActiveObj, and SUBS.<oid>.<sid> entries
 * in SSM.rootTr that hold a USER transport line (TCP host,port or HTTP host:port path) with an SK
 * session key under them. notifyAs builds a session that writes to an object and calls notify, and
 * delivery happens on other threads, so the tests poll up to about five seconds. The tests check
 * that a TCP subscriber whose send fails is removed unless it has a QUEUE, that HTTP subscribers
 * stay and each receive the same update, and that a session moving to another object stops getting
 * the first object's updates.
 */
package com.ibm.ssm;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** notify(tree) reaches the active object's subscribers and the root SUBS entries. */
public class SubscriptionTest {

  /** Adds SUBS.oid.sid = "USER TCP localhost,port" (with its session key) to the root tree. */
  static void subscribe(String oid, String sid, int port) {
    // For example, port 4000 gives the entry "USER TCP localhost,4000".
    subscribe(oid, sid, "USER TCP localhost," + port);
  }

  static void subscribe(String oid, String sid, String entry) {
    // Holds the rootTr lock while editing because notifying threads also change SUBS; the clone is
    // a separate cursor on the shared tree and is released afterwards.
    synchronized (SSM.rootTr) {
      Tree tr = (Tree)SSM.rootTr.clone();
      // selCreate selects an existing child or makes one, so several subscribes for one oid share
      // a single node.
      tr.selCreate("SUBS", null);
      tr.selCreate(oid, null);
      tr.addSelect(sid, entry);
      // addSelect leaves the cursor on the sid node, so SK becomes its child, and "key"+sid is the
      // key the session lookup is later checked against.
      tr.add("SK", "key" + sid);
      tr.release();
    }
  }

  static Tree notifyAs(String wrt, String update) {
    SSMSessCtx sctx = new SSMSessCtx();
    // wrt names the object whose subscribers the update goes to.
    sctx.wrt = wrt;
    sctx.iam = new Bytes("writer");
    Tree t = TrunkFactory.newTree();
    t.changeValue(update);
    sctx.notify(t);
    return t;
  }

  static void start() throws Exception {
    // STARTUP is empty, so the server opens no listeners of its own.
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP/></CONFIG></SSMCONFIG>",
        "SUBOBJ", "<SUBOBJ><A>1</A></SUBOBJ>");
  }

  @Test
  public void anHttpSubscriberIsPostedEachUpdateAndStays() throws Exception {
    start();
    File web = Files.createTempDirectory("web").toFile(), news = new File(web, "news");
    int port = TestServer.freePort();
    stubs.WebHost.start(port, web);
    subscribe("SUBHTTP", "SID3", "USER HTTP localhost:" + port + " /news");
    for (String update : new String[] { "UPDATE C 1", "UPDATE C 2" }) {
      notifyAs("SUBHTTP", update);
      // substring(7) drops "UPDATE ", so "UPDATE C 1" must show up as SUMMARY "C 1" in the posted
      // file.
      String summary = "\"SUMMARY\": \"" + update.substring(7) + "\"";
      for (int i = 0; i < 100 && !(news.exists() && Files.readString(news.toPath()).contains(summary)); i++) Thread.sleep(50);
      assertTrue(Files.readString(news.toPath()), Files.readString(news.toPath()).contains(summary));
      Thread.sleep(300);   // its NotifyJob has run
    }
    // After two posts the HTTP entry must still be in SUBS.
    Tree tr = (Tree)SSM.rootTr.clone();
    assertTrue(tr.select("SUBS") && tr.select("SUBHTTP") && tr.select("SID3"));
  }

  @Test
  public void subscribersGetTheUpdateAndAFailedOneLeaves() throws Exception {
    start();
    SSMSessCtx aoSub = new SSMSessCtx();
    SSMComTr aoCom = new SSMComTr();
    aoSub.com_2 = aoCom;
    // aoSub becomes an in-process subscriber of SUBOBJ's active object; its responses land in
    // aoCom.
    SSM.getActiveObj("SUBOBJ", SSMutil.getObj("SUBOBJ").getTrunk()).addSubscriber(aoSub);
    try (ServerSocket ss = new ServerSocket(0)) {
      // The accept times out after ten seconds, so a missing TCP notify fails the test instead of
      // hanging it.
      ss.setSoTimeout(10000);
      subscribe("SUBOBJ", "SID1", ss.getLocalPort());
      notifyAs("SUBOBJ", "UPDATE A 2");
      try (Socket s = ss.accept()) {
        // The accepted socket is wrapped as an SSMComTCP so the test can read and answer in the
        // server's packet format.
        SSMComTCP peer = new SSMComTCP();
        peer.sock = s;
        peer.is = s.getInputStream();
        peer.os = s.getOutputStream();
        TXinfo ti = new TXinfo();
        assertEquals("UPDATE A 2", peer.recvObj(ti, 10000).value());
        Tree ack = TrunkFactory.newTree();
        ack.changeValue("ok");
        // The acknowledgement carries the received sequence number with 0x8000 set, which is how
        // replies are marked.
        peer.sendObj(ack, 0, ti.sn | 0x8000);
      }
      for (int i = 0; i < 100 && !"UPDATE A 2".equals(aoCom.tr.value()); i++) Thread.sleep(50);
      assertEquals("UPDATE A 2", aoCom.tr.value());
      // Delivery must have created a session with id SID1 that the key keySID1 unlocks.
      assertNotNull(SSMSessCtx.findSctxBySessionId(new Bytes("SID1"), new Bytes("keySID1")));
    }

    int dead = TestServer.freePort();   // nobody listens there: the send fails
    subscribe("SUBGONE", "SID2", dead);
    notifyAs("SUBGONE", "UPDATE B");
    Tree tr = (Tree)SSM.rootTr.clone();
    tr.select("SUBS");
    // Each pass re-selects SUBGONE and, when found, steps back to SUBS, waiting until the entry is
    // removed.
    for (int i = 0; i < 100 && tr.select("SUBGONE"); i++) { tr.parent(); Thread.sleep(50); }
    assertFalse(tr.list(), tr.select("SUBGONE"));
    assertTrue(tr.select("SUBOBJ") && tr.select("SID1"));
  }

  @Test
  public void aFailedSubscriberWithAQueueStays() throws Exception {
    start();
    int dead = TestServer.freePort();
    subscribe("SUBQ", "SIDX", dead);
    subscribe("SUBQ", "SIDQ", dead);
    Tree tr = (Tree)SSM.rootTr.clone();
    assertTrue(tr.select("SUBS") && tr.select("SUBQ") && tr.select("SIDQ"));
    // The QUEUE child goes under SIDQ only, so only SIDX lacks a queue.
    tr.add("QUEUE", "Q1");
    // without a session (sctx null) as well
    assertEquals(2, SSM.notifySubs(null, "SUBQ", TrunkFactory.newTree()));
    for (int i = 0; i < 100 && subscribed("SUBQ", "SIDX"); i++) Thread.sleep(50);
    // The extra wait gives a wrong removal of SIDQ time to happen before the checks.
    Thread.sleep(300);
    assertFalse(subscribed("SUBQ", "SIDX"));
    assertTrue(subscribed("SUBQ", "SIDQ"));
  }

  static boolean subscribed(String oid, String sid) {
    // A fresh clone on each call sees the current state of SUBS.
    Tree tr = (Tree)SSM.rootTr.clone();
    boolean b = tr.select("SUBS") && tr.select(oid) && tr.select(sid);
    tr.release();
    return b;
  }

  @Test
  public void aSubscriberMovingToAnotherObjectLeavesItsSubscribers() throws Exception {
    start();
    SSMSessCtx[] sc = new SSMSessCtx[3];
    SSMComTr[] com = new SSMComTr[3];
    SSM.ActiveObj[] ao = new SSM.ActiveObj[2];
    for (int i = 0; i < 3; i++) {
      sc[i] = new SSMSessCtx();
      sc[i].com_2 = com[i] = new SSMComTr();
    }
    for (int i = 0; i < 2; i++) {
      // Bare trunks with only an oid are enough to get active objects; nothing is stored.
      Trunk tk = TrunkFactory.newTree().getTrunk();
      tk.setOid("AO" + i);
      ao[i] = SSM.getActiveObj("AO" + i, tk);
    }
    ao[0].addSubscriber(sc[0]);
    ao[0].addSubscriber(sc[1]);
    ao[1].addSubscriber(sc[2]);
    ao[1].addSubscriber(sc[1]);   // sc[1] moves from AO0 to AO1
    notifyAs("AO1", "UPDATE AO1");
    notifyAs("AO0", "UPDATE AO0");
    // Going from 2 down to 0: com[1] must hold the AO1 update even though AO0 was notified last,
    // which shows the move took it off AO0's list.
    for (int j = 2; j >= 0; j--) {
      String want = j == 0 ? "UPDATE AO0" : "UPDATE AO1";
      for (int i = 0; i < 100 && !want.equals(com[j].tr.value()); i++) Thread.sleep(50);
      assertEquals(want, com[j].tr.value());
    }
  }

  @Test
  public void anHttpSubscriberLeavesTheCallersTreeWhereItIs() throws Exception {
    start();
    File web = Files.createTempDirectory("web").toFile();
    int port = TestServer.freePort();
    stubs.WebHost.start(port, web);
    subscribe("SUBH2", "SIDA", "USER HTTP localhost:" + port + " /a");
    subscribe("SUBH2", "SIDB", "USER HTTP localhost:" + port + " /b");
    Tree t = TrunkFactory.newTree();
    t.changeValue("ROOT");
    // addSelect moves the cursor, so it ends on N, which notify must leave unchanged.
    t.addSelect("P", "UPDATE P");
    t.addSelect("N", "UPDATE N");
    SSMSessCtx sctx = new SSMSessCtx();
    sctx.wrt = "SUBH2";
    sctx.notify(t);
    assertEquals("UPDATE N", t.value());
    File b = new File(web, "b");
    for (int i = 0; i < 100 && !b.exists(); i++) Thread.sleep(50);
    Thread.sleep(200);
    // Both subscribers got the same body, so handling the first did not move the tree for the
    // second.
    assertEquals(Files.readString(new File(web, "a").toPath()), Files.readString(b.toPath()));
  }
}
