/*
 * A session's state plus its delivery machinery. Contexts are pushed onto SSM.sctxList at
 * construction and unlinked in release; both steps, and findSctxBySessionId, lock
 * SSMSessCtx.class. sendResp sends replies on com_2 with the reply bit set on rxSN. sendQueueCmd
 * queues jobs and starts one sender thread per burst, which calls transmit for each job in order.
 * transmit can wait for a TCP reply through waitReply, which reads the list a RecvLoop fills.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.util.ArrayDeque;

/**
 One session: the command being run (cmdTr, cmdLine, cmd, args, parms, cmdDefTr), the object
 it is run against (wrt, wrtTr), the user (iam, iamTr), the channels it answers and is notified
 on, and its subscription links. A new context is linked in SSM.sctxList until release().
*/
public class SSMSessCtx {
  /** Channel the response goes to. */
  public SSMCom com_2;
  /** Channel notifications go to, when not com_2. */
  public SSMCom comNotify;
  public Bytes sessionId = new Bytes();
  public Bytes sessionKey = new Bytes();
  public boolean sentResponse;
  /** Response text collected by commands; sent (or printed) when the command ends. */
  public StringBuffer respSB;
  public Tree cmdTr;
  public Bytes cmdLine = new Bytes();
  public Bytes args = new Bytes();
  public Tree wrtTr;
  public String wrt;
  public Bytes iam = new Bytes();
  public Tree iamTr;
  public Bytes cmd = new Bytes();
  public Tree cmdDefTr;
  /** Rest of the command definition after class and method. */
  public String parms;
  public int rxSN;
  public int txSN;
  public int cmdrc;
  public SSMSessCtx subsListNext;
  public SSMSessCtx subsListPrev;
  public SSMSessCtx sctxListNext;
  /** Active object this session subscribes to. */
  public SSM.ActiveObj ao;
  /** Session attributes (e.g. ACTORNAME). */
  public Tree tr = TrunkFactory.newTree();
  /** Jobs waiting to be sent by this session's sender thread; the head is being sent. */
  public ArrayDeque<TXjob> sendQ;
  public SSMRenderCtx rctx;

  public SSMSessCtx() {
    synchronized (SSMSessCtx.class) {
      // Pushed at the head, so the newest session is found first.
      sctxListNext = SSM.sctxList;
      SSM.sctxList = this;
    }
  }

  /** Leaves SSM.sctxList and its subscription, and releases the session's trees. */
  public void release() {
    synchronized (SSMSessCtx.class) {
      if (SSM.sctxList == this) SSM.sctxList = sctxListNext;
      else for (SSMSessCtx s = SSM.sctxList; s != null; s = s.sctxListNext) {
        if (s.sctxListNext == this) { s.sctxListNext = sctxListNext; break; }
      }
      sctxListNext = null;
    }
    // The subscription is dropped before the trees are released. Each rel call nulls its field, so
    // a second release skips those trees.
    if (ao != null) { ao.removeSubscriber(this); ao = null; }
    wrtTr = rel(wrtTr);
    iamTr = rel(iamTr);
    cmdDefTr = rel(cmdDefTr);
    tr = rel(tr);
    if (rctx != null) { rctx.release(); rctx = null; }
  }

  private static Tree rel(Tree t) {
    if (t != null) t.release();
    return null;
  }

  public void sendResp(String s) {
    Tree t = TrunkFactory.newTree();
    t.changeValue(s);
    sendResp(t);
    t.release();
  }

  public void sendResp(Bytes b) {
    Tree t = TrunkFactory.newTree();
    t.changeValue(b);
    sendResp(t);
    t.release();
  }

  /** Sends t as the reply to the request being run (sequence number rxSN, reply bit set). */
  public void sendResp(Tree t) {
    // The reply bit 0x8000 is set on the request's number, so rxSN 7 goes out as 0x8007.
    if (com_2 != null) com_2.sendObj(t, cmdrc, rxSN | 0x8000);
    else SSM.prt(t.list());
    sentResponse = true;
  }

  /** Notifies the subscribers of the WRT object of t. */
  public int notify(Tree t) {
    return SSM.notifySubs(this, wrt, t);
  }

  /** Queues job for this session's sender thread, which sends the jobs in turn on comNotify
   *  (else com_2) and tells each job's txCallback how it went; waitMs is the ms to wait for a reply (0: 30 s). */
  public void sendQueueCmd(TXjob job, int waitMs) {
    job.waitMs = waitMs > 0 ? waitMs : 30000;
    final ArrayDeque<TXjob> q;
    synchronized (SSMSessCtx.class) {
      // The queue is created under the class lock, so two first callers can't each make one.
      if (sendQ == null) sendQ = new ArrayDeque<TXjob>();
      q = sendQ;
    }
    synchronized (q) {
      q.add(job);
      // The job being sent stays at the head until it is sent, so a size above one means a sender
      // is running and will reach this job. Only the caller that makes the queue non-empty starts
      // a thread.
      if (q.size() > 1) return; // the running sender takes it in turn
    }
    Thread th = new Thread(() -> {
      for (TXjob j = job; j != null; ) {
        transmit(j);
        // Adding and taking share this lock. When the queue empties the thread ends, and the next
        // add sees size 1 and starts a new thread.
        synchronized (q) { q.poll(); j = q.peek(); }
      }
    }, "sendQ " + sessionId);
    // A daemon thread, so pending sends don't keep the JVM running.
    th.setDaemon(true);
    th.start();
  }

  /** Sends one job; rc < 0 when it could not be sent or no reply came in time. */
  void transmit(TXjob job) {
    SSMCom com = comNotify != null ? comNotify : com_2;
    // SSMComHTTP is a kind of SSMComTCP but is handled like any other channel: no connect and no
    // wait for a reply.
    SSMComTCP tc = com instanceof SSMComTCP && !(com instanceof SSMComHTTP) ? (SSMComTCP)com : null;
    TXinfo ti = new TXinfo();
    Tree resp = null;
    // rc stays -1 when connect fails. A failed send keeps sendObj's negative rc, and a missing
    // reply gives -2.
    int rc = -1;
    String msg;
    try {
      if (com == null) { rc = 0; msg = "no channel to send on"; } // not a failed delivery (an HTTP-style subscriber)
      else if (tc != null && tc.os == null && !tc.connect()) msg = "can't connect to " + tc.host + "," + tc.portNum;
      else if ((rc = com.sendObj(job.tr, job.cmdrc, job.txSN)) < 0) msg = "send failed on " + com.comId;
      else if (tc == null || !job.getReply) msg = "sent on " + com.comId;
      else {
        ti.sn = job.txSN;
        // When a RecvLoop runs on the channel, the reply is taken from its list; otherwise it is
        // read directly.
        resp = tc.recvLoopInst == null ? tc.recvObj(ti, job.waitMs) : waitReply(tc, ti, job.waitMs);
        rc = resp == null ? -2 : 0;
        msg = (resp == null ? "no reply on " : "reply on ") + com.comId;
      }
      // job.tr and resp are released right after the callback returns, so the callback must copy
      // whatever it keeps. An exception skips the callback but not the releases.
      job.txCallback(rc, msg, resp);
    } catch (Exception ex) {
      SSM.prt("  SSMSessCtx.transmit ex " + ex + "\n" + SSMutil.stackTrace(ex));
    }
    if (job.tr != null) job.tr.release();
    if (resp != null) resp.release();
  }

  /** Takes the reply to ti.sn from the list tc's RecvLoop fills, waiting up to ms; null if none came. */
  static Tree waitReply(SSMComTCP tc, TXinfo ti, int ms) {
    // The socket object is the monitor shared with the RecvLoop. With no socket nothing is awaited
    // and null comes back.
    Object lock = tc.sock;
    long end = System.currentTimeMillis() + ms;
    if (lock != null) synchronized (lock) {
      try {
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
          SSMComTCP.RecvLoop rl = tc.recvLoopInst;
          for (TXjob j = rl.rxObjList, prev = null; j != null; prev = j, j = j.next) {
            // Replies carry the request number with 0x8000 set. For ti.sn 5, a job with txSN
            // 0x8005 matches, since 0x8005 ^ 0x8000 = 5; a request numbered 5 gives 0x8005 and is
            // skipped.
            if ((j.txSN ^ 0x8000) != ti.sn) continue;
            // The match is unlinked so it is returned only once, and its cmdrc is passed back
            // through ti.
            if (prev == null) rl.rxObjList = j.next;
            else prev.next = j.next;
            ti.cmdrc = j.cmdrc;
            return j.tr;
          }
          // Waits at most the time left, waking early when the monitor is notified, then scans the
          // list again.
          lock.wait(left);
        }
      } catch (InterruptedException ex) { }
    }
    return null;
  }

  /** The session with this id (and key, unless key is null), or null. */
  public static SSMSessCtx findSctxBySessionId(Bytes id, Bytes key) {
    synchronized (SSMSessCtx.class) {
      for (SSMSessCtx s = SSM.sctxList; s != null; s = s.sctxListNext) {
        // A null key matches any session key; otherwise the key must also equal sessionKey.
        if (s.sessionId != null && s.sessionId.compareTo(id) == 0
            && (key == null || key.compareTo(s.sessionKey) == 0)) return s;
      }
    }
    return null;
  }

  /** A tree to send (txSN without 0x8000) or a received one (txSN | 0x8000 marks a reply), linked by next. */
  public static class TXjob {
    public Tree tr;
    public int txSN;
    public int cmdrc;
    public TXjob next;
    public boolean getReply;
    /**
     * Set by sendQueueCmd when the job is queued.
     */
    int waitMs;

    public TXjob(Tree trArg, int txSNarg, boolean getReplyArg) {
      tr = trArg;
      txSN = txSNarg;
      getReply = getReplyArg;
    }

    /** Told how sending went: rc < 0 is a failure; respTr is the reply when one was awaited. */
    public void txCallback(int rc, String msg, Tree respTr) {
      // The default only logs failures.
      if (rc < 0) SSM.prt("  TXjob " + txSN + ": " + msg);
    }
  }
}
