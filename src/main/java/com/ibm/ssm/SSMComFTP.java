/*
 * Runs a small FTP control server that checks logins, tracks the client's session state from its
 * commands, and receives uploaded files over an active-mode data connection. recvObj reads the
 * control stream one line at a time and passes each complete line to procFtpCmd, which updates the
 * per-session fields and builds the reply that recvObj writes before it reads the next line. A
 * STOR starts run on its own thread. That thread connects to the address given by the last PORT,
 * copies the data into baseDir, and writes the final reply on the same control stream. If the
 * logged-in user matches toMultimedUserid, the saved file is then passed to sendBySFTP. NOcmdStart
 * either starts a listener or stops the one whose config tree shares the command's trunk.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*****************************************************************************/
/*  SSM Class COMFTP                                                         */
/*  * A FTP <-> SSM internal SSMcmd translator.                              */
/*  * Listens on the configured PORT, default 21.                            */
/*****************************************************************************/


public class SSMComFTP extends SSMComTCP implements Runnable {
  
  /**
   * Holds the most recently started instance; each start replaces it.
   */
  public static SSMComFTP ftpCom;
  
  public Tree configTr;            // ssm code config tree for ftp
  
  public Socket svrSock;
  public InputStream sockIS;
  public OutputStream sockOS;
  public Thread listenThread;
  
  public boolean verbose = false;
  
  public static String baseDir = "/ssm/ftp";
  public static String toMultimedUserid = "toBilling";
  
  /**
   * Set one at a time by USER, PASS, CWD, TYPE, PORT and STOR, and read later by run on the data
   * thread, so PORT must come before STOR for the connection to reach the right host.
   */
  String ftpUserid;              // saved from FTP cmds for later use
  String ftpPassword;
  String ftpDir;
  String ftpFilename;
  String ftpType;
  int ftpHostIp;
  String ftpHost;
  int ftpHostPort;
  
  Thread ftpDataThread;

  /**
   * Sets no fields, so there is no config tree, session context or listen port.
   */
  public SSMComFTP() {
    prt("SSMComFTP constructor");
  }

  public SSMComFTP(Tree configTrArg) {
    super(configTrArg);
    prt("SSMComFTP constructor config");
    this.configTr = (Tree) (configTrArg.clone());  // config tree for this com
    String port = comConfigNB.value("PORT");
    // A missing PORT gives 21; a value that is not a number throws NumberFormatException from the
    // constructor.
    listenPort = port != null ? Integer.parseInt(port) : 21;
    sctx = new SSMSessCtx();                // alloc session ctx
    sctx.com_2 = new SSMComTr();
    // These are static, so the last instance built sets the account used by every instance's
    // sendBySFTP.
    multimedUserid = comConfigNB.value("SFTPUSER");      // the billing host's account, for sendBySFTP
    multimedPassword = comConfigNB.value("SFTPPASSWORD");
  }
  
  /**
   * Creates an SSMComFTP listening on the ftp port, or stops the running
   * one for this cmdDefTr if the command is STOP.
   */
  public static void NOcmdStart(SSMSessCtx ctx) {
    // check if 1st cmd is a STOP, if yes, stop the ftp com set in cmdDefTr 
    if (ctx.cmd.comparePrefix("STOP") == 0) {
      // find ftp com for cmdDefTr trunk and tell it to stop
      for (SSMCom sc=SSM.comList; sc != null; sc=sc.comListNext) {
        if (sc instanceof SSMComFTP) {
          // The match is by identity of the trunk node, not by equal content, so only the com
          // built from this same definition is stopped.
          if (((SSMComFTP) sc).configTr.getTrunk() == ctx.cmdDefTr.getTrunk()) {
            // The flag is set before release so the com does not restart itself when the listener
            // closes.
            sc.isClosing = true;   // tell com it is closing so it doesn't restart itself
            sc.release();    // stop listening
            ctx.sendResp("Stopped ftp.");
            return;
          }
        }
      }
      // If no matching com is found, nothing is sent back to the caller.
      return;
    }
    ftpCom = new SSMComFTP(ctx.cmdDefTr); // create FTP server
    ftpCom.listenLoop();

    // set response in context
    ctx.sendResp("Starting listen on ftp host");

  } // NOcmdStart

  
  public void release() {
    super.release();
    prt("SSMcomFTP.release called");
  } //release
 
 

  // ************************************************************************
  // * theTCPHandler 
  // ************************************************************************
  
  public Tree recvObj(TXinfo txInfo)  {
    // Serves one control connection. It returns null both on a clean EOF and on an IOException,
    // and a read timeout keeps the session open. msg first holds the 220 greeting and afterwards
    // holds each reply from procFtpCmd.
    prt("SSMComFTP.recvObj");
    Bytes msg = new Bytes("220 (ftp)\r\n");
    Bytes buf = new Bytes(new byte[256], 0, 0); // buffer of ftp cmd bytes
    Bytes ln = new Bytes(buf.arr,0,0);        // line found from buffer
    // Clearing these on each new connection means every client must log in again.
    ftpUserid = null;
    ftpPassword = null;
    while (true) {
      try {
        while (true) {
          os.write(msg.arr, msg.off, msg.end - msg.off);
          int n;
          while (buf.indexOf('\n') < 0) { // read until a whole command is in the buffer
            // When the buffer is full and still holds no newline, it doubles (256, then 512, and
            // so on). ln shares the same array, so both fields are updated together.
            if (buf.end == buf.arr.length) buf.arr = ln.arr = Arrays.copyOf(buf.arr, 2 * buf.arr.length); // room for a longer line
            if ((n = is.read(buf.arr, buf.end, buf.arr.length - buf.end)) < 0) return null; // normal EOF completion
            buf.end += n; // increment endof data in buffer
          }
          if ((n = buf.indexOf('\n')) >= 0) {
            ln.off = 0;
            ln.end = n;
            // Strips the CR of a CRLF ending, so a command line "USER bob\r\n" yields the line
            // "USER bob".
            if (buf.charAt(ln.length() - 1) == '\r') ln.end--;
            prt("FTP got: '" + ln + "'");
            procFtpCmd(ln, msg);
            // set buffer to delete processed commands
            System.arraycopy(buf.arr, n + 1, buf.arr, 0, buf.end - n - 1); // move to start
            buf.off = 0;
            buf.end -= n + 1; // len of data left after the processed cmd
            // Adds the line end that the next write needs. Commands that set no reply of their own
            // (LIST, RETR, QUIT) still answer with the default "220".
            msg.set(msg + "\n");
          }
        }
      } catch (SocketTimeoutException ex) {
        prt("  recvObj(hdr) timeout, sending Are You Alive msg to svr");
        // Restarts the outer loop, which goes back to writing and reading without ending the
        // session.
        continue;                       // do again, no error in session
      } catch (IOException ex) {
        prt("SSMComFTP.recvObj read IOExcpetion: " + ex + "\n"
            + SSMutil.stackTrace(ex));
      } // catch
      return null; // an error occured
    } // while forever
  } // recvObj
  
  
  // process a single, complete FTP cmd
  void procFtpCmd(Bytes cmd, Bytes resp) {
    // response codes:
    // - 211, 212, 213 - command status or help
    // - 214 - normal help listing
    // - 215 - system do desc REQUIRED
    // - 220 - svc ready for new user
    // - 221 - conn will close
    // - 225 - conn open, no xfer
    // - 226 - close open conn normal
    // - 227 - enter passive mode (h1,h2,h3,h4,p1,p2)
    // - 230 - user logged in
    // - 250 - cmd competed
    // - 257 - path created
    // - 331 - user ok, need password
    // - 332 - need account for login
    
    resp.set("220");
    // Takes the first blank-separated word and upper-cases it, so "user" and "USER" match alike.
    // The same tok object is then reused to receive each command's argument.
    Bytes tok = cmd.parseTok(new Bytes()).toUpperCase();
    
    // Until a PASS succeeds, ftpPassword stays null, so every command other than USER, PASS and
    // QUIT gets 530.
    if (ftpPassword == null && tok.compareTo("USER") != 0 && tok.compareTo("PASS") != 0 && tok.compareTo("QUIT") != 0) {
      resp.set("530 Not logged in.");

    } else if (tok.compareTo("USER") == 0) {
      ftpUserid = cmd.parseTok(tok).toString();
      // A new USER ends any earlier login until a matching PASS follows.
      ftpPassword = null;
      resp.set("331 User name ok, need password");
      
    } else if (tok.compareTo("PASS") == 0) {
      ftpPassword = cmd.parseTok(tok).toString();
      // the account's password is the value of USERS.<user> in the FTP command's definition
      Tree acct = (Tree) parentCom.comConfigNB.clone();
      // Checks the password against a copy of the parent com's config, descending into USERS and
      // then the user's node. Any failure resets ftpPassword to null, which keeps the login gate
      // shut.
      if (ftpUserid == null || !acct.select("USERS") || !acct.select(ftpUserid) || !ftpPassword.equals(acct.value())) ftpPassword = null;
      // Releases only the clone, leaving the parent's tree position untouched.
      acct.release();
      resp.set(ftpPassword != null ? "230 User logged in" : "530 Login incorrect.");
      
    } else if (tok.compareTo("SYST") == 0) {
      resp.set("215 UNIX");
      
    } else if (tok.compareTo("CWD") == 0) {
      ftpDir = cmd.parseTok(tok).toString();
      resp.set("200 directory changed to " + ftpDir);
      
    } else if (tok.compareTo("PWD") == 0) {
      resp.set("257 " + ftpDir);
      
    } else if (tok.compareTo("PORT") == 0) {
      // Puts the whole comma-separated argument in tok, which is then split on commas into tk.
      cmd.parseTok(tok);                 // get the h1,h2,h3,h4,p1,p2 argument
      Bytes tk = new Bytes();         // temp Bytes parsed values to
      int h1 = Integer.parseInt(tok.parseTok(tk, ',').toString());
      int h2 = Integer.parseInt(tok.parseTok(tk, ',').toString());
      int h3 = Integer.parseInt(tok.parseTok(tk, ',').toString());
      int h4 = Integer.parseInt(tok.parseTok(tk, ',').toString());
      int p1 = Integer.parseInt(tok.parseTok(tk, ',').toString());
      int p2 = Integer.parseInt(tok.parseTok(tk, ',').toString());
      // Packs the four address bytes into one int, and that int is used only in the data thread's
      // name.
      ftpHostIp = (h1 << 24)|(h2 << 16)|(h3 << 8)|(h4 << 0);
      ftpHost = "" + h1 + "." + h2 + "." + h3 + "." + h4;
      // The port is p1*256+p2; for example, p1=19 and p2=137 give 5001.
      ftpHostPort = (p1 << 8)|(p2 << 0);
      prt("  ftp host:port: " + ftpHost + ":" + ftpHostPort);
      resp.set("200 Port command sucessful.");
      
    } else if (tok.compareTo("TYPE") == 0) {
      ftpType = cmd.parseTok(tok).toString();
      resp.set("200 Switched to " + ftpType + " mode.");
      
    } else if (tok.compareTo("LIST") == 0) {
      prt("  ftp LIST dir " + ftpDir);
      
    } else if (tok.compareTo("RETR") == 0) {
      ftpFilename = cmd.parseTok(tok).toString();
      prt("  ftp RETR get " + ftpFilename);
      
    } else if (tok.compareTo("STOR") == 0) {
      // Takes the rest of the line after the verb, so a name like "trip sheet 1.csv" stays whole.
      ftpFilename = cmd.trim().toString(); // the rest of the line: a name may hold blanks
      prt("  ftp STORe file " + ftpFilename);
         
      resp.set("150 File status ok, about to open data connection.");
      // run reads ftpHost, ftpHostPort and ftpFilename from this object, so another PORT or STOR
      // arriving mid-transfer changes what a later transfer uses.
      ftpDataThread = new Thread(this, "ftp-data-" + ftpHostIp);
      ftpDataThread.start();
    
    } else if (tok.compareTo("DELE") == 0) {
      // Only logs the name and replies 250; no file is touched.
      String fn = cmd.parseTok(tok).toString();
      prt("  ftp DELEte file " + fn);
      // nop, (don't really delete the ftp-client file)
      resp.set("250 file deleted");
    
    } else if (tok.compareTo("QUIT") == 0) {
      prt("  (ftp QUIT)");
        
    } else {
      prt("  unimplemented FTP cmd received: '" + tok + " " + cmd);
      resp.set("502 not implemented");
    }
    
  } // procFtpCmd
    
  // process an ftp data tr for a ftp op
  public void run() {
    // Runs on the data thread started by STOR. It connects out to the client, saves the stream
    // under baseDir, and then sends the 250 or 451 reply on the control stream.
    Bytes msg = null;
    OutputStream dataOS=null;
    InputStream dataIS=null;
    String fn = null;
    
    try {
      InetAddress ia = InetAddress.getByName(ftpHost);
      try {
        sock = new Socket(ia, ftpHostPort);
        dataOS = sock.getOutputStream();
        dataIS = sock.getInputStream();
        
        // local filename is just the last fn component, after / or \
        int sepIdx = Math.max(ftpFilename.lastIndexOf('/'), ftpFilename.lastIndexOf('\\'));
        // Keeps only the last component after either separator. For example, "a/b\\c.csv" gives
        // "c.csv", and "x.csv" (with sepIdx -1) stays "x.csv".
        fn=ftpFilename.substring(sepIdx+1);
        
        FileOutputStream fos = new FileOutputStream(baseDir+"/"+fn);
        
        Bytes buf = new Bytes(new byte[8192], 0, 0); // buffer for file data
        int totBytes = 0;
        
        try {
          // Reads until the client closes the data connection (read returns -1); that close marks
          // the end of the file.
          while ( (buf.end = dataIS.read(buf.arr, 0, buf.arr.length) ) >= 0) {
            totBytes += buf.end;
            fos.write(buf.arr, 0, buf.end);  
          }
        } finally {
          // The file is closed even when a read or write fails partway through.
          fos.close();
        }
        
        prt("  ftp got file "+baseDir+"/"+fn+", "+totBytes+" bytes");
        msg = new Bytes("250 transfer completed.\r\n");
        
      } catch (Exception ex) {
        prt("  SSMComFTP connect " + Thread.currentThread().getName() + ' '
          + ia.getHostAddress() + "," + portNum + " ex:\n" + ex
          + '\n' + SSMutil.stackTrace(ex));
      msg = new Bytes("451 transfer failed.\r\n");
      // Clearing fn stops the failed or partial file from being forwarded.
      fn=null;
      } // try
    } catch (Exception ex) {
      prt("SSMComFTP.run: InetAddress.getByname '" + host + "': " + ex);
      msg = new Bytes("451 transfer failed.\r\n");
      fn=null;
    } // try

    prt("SSMComFTP.run readThread ended for " + this);
    // other end closed, close down the data connection and write msg to os
    try {
      if (dataOS != null) dataOS.close();
      if (dataIS != null) dataIS.close();
      // This writes to the control stream that recvObj also writes to, from a different thread.
      os.write(msg.arr, msg.off, msg.end - msg.off);
      // Forwards the file only after a successful transfer and only when the login name equals
      // toMultimedUserid, ignoring case.
      if (fn != null && ftpUserid.compareToIgnoreCase(toMultimedUserid) == 0) {
        sendBySFTP(baseDir+"/"+fn);
      }   
    } catch (IOException ex) {
      prt("SSMComFTP.run: " + ex);
    }
  } // run
  
  public static String multimedUserid;    // SFTPUSER and SFTPPASSWORD of the FTP command's definition
  public static String multimedPassword;
  public static String multimedSFTPHost = "sftp.billing.example";
  public static String scriptFn = "/tmp/mmSFTP.script";
  public static String sftpProg = "sftp";
  
  /**
   * Writes a three-line sftp batch script to scriptFn and runs sftpProg with it, returning the
   * process exit code. For example, "/ssm/ftp/t1.csv" is uploaded as "t1.csv" into the remote
   * "Trip Sheets" directory.
   */
  int sendBySFTP(String fn) {
    // put file name is just the fname part, no path on remote
    int sepIdx = fn.lastIndexOf('/');
    String justFn = fn.substring(sepIdx < 0 ? 0 : sepIdx + 1);
    StringBuffer sb=new StringBuffer();
    sb.append("cd \"Trip Sheets\"\n");
    sb.append("put \""+fn+"\" \""+justFn+"\"\n"); 
    sb.append("quit\n");
    // write script to file
    SSMutil.writeFile(scriptFn, new Bytes(sb.toString()));
    // run sftp cmd using script
    prt("Sending "+fn+" by SFTP to "+multimedSFTPHost);
    // Builds the argument list as sftpProg [-l user] [-pw password] host -b script. Each optional
    // pair is added only when its config value is present.
    List<String> cmd = new ArrayList<String>(Arrays.asList(sftpProg));
    if (multimedUserid != null) cmd.addAll(Arrays.asList("-l", multimedUserid));
    if (multimedPassword != null) cmd.addAll(Arrays.asList("-pw", multimedPassword));
    cmd.addAll(Arrays.asList(multimedSFTPHost, "-b", scriptFn));
    // Clears sb so it can collect the command's output.
    sb.setLength(0);
    int rc = SSMcmds.execOSCmd(cmd, sb, null, null);
    prt(sb + "\nrc = " + rc + '\n');
    return rc;
  } // sendBySFTP

  public String toString() {
    // ftpHost is null until a PORT command arrives, so the text reads "SSMComFTP null" before
    // then.
    return "SSMComFTP " + ftpHost;
  }
  
  public static void prt(String str) {
    System.out.println(str);
  }
  
} // SSMComFTP
