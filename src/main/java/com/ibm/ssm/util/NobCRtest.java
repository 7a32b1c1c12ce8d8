/*
 * Builds a Nob holding one fixed command, sends it to a host with Nob.cmdReply, and lists the Nob
 * returned.
 */
package com.ibm.ssm.util;

import com.ibm.ssm.tree.nob.Nob;

/**
  Simple client for testing the Nob.cmdReply method
*/
public class NobCRtest {

  public static void main(String[] args) {

    String command = "WRT LBDOC-SANDBOX GETSODC";

    String host = "cell.example,1808";
    // This assignment replaces the preceding address, so only localhost is contacted.
    host = "localhost,1808";

    Nob nb = new Nob();

    System.out.println("Send command: " + command);
    nb = nb.addsel("",command);
    nb = nb.cmdReply(host, nb);
    nb.list();

  }
}
