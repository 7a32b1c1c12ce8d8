package com.ibm.ssm.util;

import com.ibm.ssm.SSM;
import com.ibm.ssm.SSMComTCP;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nobr;

/**
  ChessGame is a trivial SSM client, connecting to an SSM server,
  sending an ingest command and printing the reply.
*/
public class ChessGame {

  /**
    Send the command and print the reply
  */
  public static void main(String[] args) {
    String html = "Dummy";

    Tree objTr = new Nobr().getTree();
    Tree cmdTr = (Tree)objTr.clone();
    cmdTr.addSelect(null, "WRT LBMAILYEH INGEST");
    cmdTr.add("CONTENT",html);
    prt(cmdTr.list());

    String serverAddr = "cell.example,1080";

    // This replaces the line above, so only localhost is contacted. Addresses take the form
    // host,port.
    serverAddr = "localhost,1808";

    SSMComTCP conn = new SSMComTCP(serverAddr);
    conn.connect();
    conn.sendObj(cmdTr,0,0);

    // The reply is assumed to be an NB.
    NB resp = (NB)conn.recvObj(null);
    prt(resp.list());

  }

  public static void prt(String str) {
    SSM.prt(str);
  }
}
