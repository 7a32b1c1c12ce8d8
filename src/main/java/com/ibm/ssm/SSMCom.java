/*
 * Channels form a singly linked list headed by SSM.comList. The constructor appends and release
 * unlinks, both under a lock on SSMCom.class, so a channel is listed from construction until
 * release. The base sendObj prints, which makes a plain SSMCom the console. cmdReply sends one TCP
 * request and waits for its reply.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Tree;

/**
 Base of every communication channel, linked in SSM.comList while it lives.
 Used as it is, it is the console: what is sent to it is printed.
*/
public class SSMCom {
  public String pluginName;
  public String comId;
  /** Wire format the peer uses: Nobr, Nob1, HTTP, JSON, ... (null until known). */
  public String comFormat;
  public boolean isClosing;
  public SSMSessCtx sctx;
  public SSMCom comListNext;

  /** A new channel joins the end of SSM.comList. */
  public SSMCom() {
    synchronized (SSMCom.class) {
      // Appended at the tail by walking the list, so the list keeps creation order.
      if (SSM.comList == null) SSM.comList = this;
      else {
        SSMCom c = SSM.comList;
        while (c.comListNext != null) c = c.comListNext;
        c.comListNext = this;
      }
    }
  }

  /** Leaves SSM.comList; subclasses free their resources and then call this. */
  public void release() {
    synchronized (SSMCom.class) {
      if (SSM.comList == this) SSM.comList = comListNext;
      else for (SSMCom c = SSM.comList; c != null; c = c.comListNext) {
        if (c.comListNext == this) { c.comListNext = comListNext; break; }
      }
      // Cleared so a released channel keeps no link into the list; a second release finds nothing
      // to unlink.
      comListNext = null;
    }
  }

  /** Marks the channel closing and releases it (a TCP channel closes its sockets). */
  public void close() {
    isClosing = true;
    release();
  }

  /** The console's send: prints the value, or the listing when the tree has children. */
  public int sendObj(Tree obj, int cmdrc, int sn) {
    SSM.prt(obj.hasChildren() ? obj.list() : obj.value());
    return 0;
  }

  /** Sends cmdTr to server ("host,port" or "host:port") and returns its reply, null when none came. */
  public static Tree cmdReply(String server, Tree cmdTr) {
    SSMComTCP com = new SSMComTCP(server);
    Tree tr = null;
    // The reply is awaited only when connect and send both succeed, and recvObj waits up to 60000
    // ms (60 s).
    if (com.connect() && com.sendObj(cmdTr, 0, 0) == 0) tr = com.recvObj(new TXinfo(), 60000);
    com.release();
    return tr;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + comId;
  }
}
