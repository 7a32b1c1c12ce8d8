package com.ibm.ssm.util;

import com.ibm.ssm.SSM;
import com.ibm.ssm.SSMComTCP;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nobr;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
  Command line client that sends HTML content to an SSM server for ingestion.
*/
public class IngestSample {

  public static void main(String[] args) {
    String html;
    html = "<HEAD><BODY><FONT>Stuff to <font color=red>ingest</font> goes here</FONT></BODY></HEAD>";
    String serverAddr = "cell.example,1808";


    Tree objnb = new Nobr().getTree();
    Tree cmdnb = (Tree)objnb.clone();
    cmdnb.addSelect(null, "WRT LBMAILYEH INGESTNOB1");

    // A server address given as host:port replaces the default;
    // an argument starting with '.' keeps the default.
    if(args.length>0 && args[0].charAt(0) != '.') 
      serverAddr = args[0].replaceFirst(":", ",");

    // Get the file to ingest, if given
    if(args.length > 1) {
      try (BufferedReader in =                       
         new BufferedReader( new FileReader( args[1] ) )) { 
        StringBuffer sbuf = new StringBuffer(80);         
        String s;
        // readLine drops line terminators, so the file's lines are joined with no separator.
        while( (s = in.readLine()) != null ) {
          sbuf.append(s);
        }
        html = sbuf.toString();
      } catch (FileNotFoundException e) {
	// A file that can't be read is reported and nothing is sent.
	e.printStackTrace();
	return;
      } catch (IOException e) {
	e.printStackTrace();
	return;
      } 

    }

    cmdnb.add("CONTENT", html);
    prt(cmdnb.list());
    SSMComTCP conn = new SSMComTCP(serverAddr);
    conn.connect();
    conn.sendObj(cmdnb,0,0);
    NB resp = (NB)conn.recvObj(null);
    prt(resp.list());
  }

  public static void prt(String str) {
    SSM.prt(str);
  }
}
