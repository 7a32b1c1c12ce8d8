/*
 * Starts a server from a configuration tree and dispatches text commands against stored objects.
 * The constructor maps static fields into a shared root tree, stores name=value arguments under
 * ARG, loads the configuration through SSMutil's object store, and merges ONLYAT and argument
 * overrides. It then runs the STARTUP commands or each COMMPLUGIN class's listenLoop, and may end
 * in a stdin console loop. A command passes through procCmds, procCmd (WRT and IAM prefixes),
 * hndCmd (definition lookup) and executeCmd (reflective call). notifySubs pushes updates to
 * subscribed sessions, and prt routes every log line to the console, a file, Log4j or a TCP log
 * host.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.IndLen;
import com.ibm.ssm.tree.MalformedTrunkException;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.UnsupportedTrunkTypeException;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nobr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Vector;

import ssm.PyUtil;

/** 
 Associates system objects to plugins to create an application server.
 Server starts from a configuration object.
*/
public class SSM { 
    /**
     * Shared root tree built in the static initializer. The constructor adds typed nodes under it
     * that name the static fields below, notifySubs reads its SUBS node, and ActiveObj list edits
     * and log setup synchronize on it.
     */
    public static Tree rootTr;
    /**
     * Configuration object loaded by the constructor and left positioned on its CONFIG node when
     * one exists. It is also the monitor that the console-delay methods wait and notify on.
     */
    public static Tree configTr;
    /**
     * Clone of the root positioned on its SSM node. The ARG, HANDLE, HANDLEMEMO and
     * InitialObjStore nodes are created beneath it.
     */
    public static Tree ssmTr;
    
    /* First instance is always the master. */
    public static SSM masterSSM = null;
    
    /**
     * Singly linked through ActiveObj.next, newest first. getActiveObj prepends and
     * ActiveObj.release unlinks, both while holding the rootTr lock.
     */
    public static ActiveObj aoList; // active objects while servicing requests.
  
    /**
     * Head of the session list, named in the root tree under SCTX with sctxListNext as its link
     * field.
     */
    public static SSMSessCtx sctxList;
    /**
     * Head of the communication list, named in the root tree under COM with comListNext as its
     * link field.
     */
    public static SSMCom comList;
    
    public static Tree cacheRO;
    public static Tree cacheWE;
    
    /**
     * Log destination read by remotePrt. "FILE path" writes to a file, a value starting with LOG4J
     * uses Log4j, and anything else is taken as a TCP log host; null sends prt output to
     * consoleOS. main clears it, and reinitializeFromConfig replaces it with the config's
     * LOGSERVER value.
     */
    public static String logServer = "FILE /ssm.log";
    
    /**
     * Class objects used as parameter types when plugin constructors and command methods are
     * looked up by reflection; they are set in the static initializer.
     */
    public static Class<SSM> classSSM;
    public static Class<SSMSessCtx> classSSMSessCtx;
    public static Class<Tree> classTree;
    
    /**
     * Oid of the configuration object; a CONFIGOID program argument replaces this default before
     * the object is loaded.
     */
    public static String   configOid = "SSMCONFIG";
    
    /** An object whose class supplies the methods for OBJ commands.
     * When null, the class named in the command definition is used. */
    public static Object wpfObj;
     
    /**
     * When set, consoleLoop waits on configTr before reading input; enterConsoleWait and
     * exitConsoleWait toggle it.
     */
    public static boolean delayConsole = false;
     
    static PrintStream origSystemOut = System.out; // since reinit redirects System.out to ConsoleOut
    
    /**
     * Stream that prt writes to while logServer is null; the constructor creates it as a ConsoleOS
     * on first use.
     */
    public static OutputStream consoleOS; 
    /**
     * Log4j logger and its debug(Object) method, both found by reflection when logServer starts
     * with LOG4J. remotePrt uses them only when no log file stream is open.
     */
    public static Object logger;
    public static Method logDebugMethod;
    
    /**
     * Root for the default object-store entries, mirrored into SSMutil.baseDir; a BASEDIR argument
     * or config value replaces it.
     */
    public static String baseDir = "/ssm";
    public static String shortID;
    
    /**
     * Session context for commands from STARTUP and the console; the constructor gives it a
     * console com_2 for identification.
     */
    SSMSessCtx masterSctx = new SSMSessCtx();
    
    /**
     * Name and value stored in a subscriber's tree so a notification records who caused it; the
     * anonymous value is used when the sender's iam is empty.
     */
    public static final Bytes bytesActorName = new Bytes("ACTORNAME");
    public static final Bytes bytesAnonymous = new Bytes("(anonymous)");
    
    /** Initialize static fields  */
    static {
      // Runs before any constructor, so rootTr exists when the constructor clones it. A failure
      // here is only logged and leaves the remaining fields null.
      SSMutil.baseDir = baseDir;
      shortID = "ssm";
      try {
        Trunk rootTk = TrunkFactory.getNewTrunk((short) 0);
        rootTr = rootTk.getTree();
        rootTk.setOid("root--");
        ((Nobr)rootTk).debug(true);

        // The casts are unchecked because Class.forName returns Class<?>.
        classSSM = (Class<SSM>) Class.forName("com.ibm.ssm.SSM");
        classSSMSessCtx = (Class<SSMSessCtx>) Class.forName("com.ibm.ssm.SSMSessCtx");
        classTree = (Class<Tree>) Class.forName("com.ibm.ssm.tree.Tree"); 
      } catch (Exception ex) {
        prt("static.init: Can't get class for 'SSM'???");
      }
    }
    
    
    /**
     * Builds an instance without loading configuration or starting plugins, leaving all static
     * state as it is.
     */
    public SSM() {}
    
    /**
     * Performs the whole startup, and the order of its steps matters. Argument storage needs the
     * root mapping. The object store needs the BASEDIR and CONFIGLOC arguments.
     * reinitializeFromConfig needs the merged config. If the config object can't be loaded, it
     * returns early with masterSSM still unset.
     */
    public SSM(String[] args) {
      /* Start with a new virtual console. */
      if (consoleOS == null) consoleOS = new ConsoleOS(); 
      
      // trx is a cursor: after each addSelect it is moved back with pointTo, so the next node is
      // added as a sibling rather than as a child. setTyped marks each new node as typed, with a
      // value giving a kind (TR, LL, STR or ARR) and a static field path.
      Tree trx = (Tree)rootTr.clone();
      ssmTr = (Tree)rootTr.clone();
      ssmTr.addSelect("SSM",null);
           
      trx.addSelect("CONFIG", "TR com.ibm.ssm.SSM.configTr");
      trx.setTyped(true);
      trx.pointTo(rootTr);
      trx.addSelect("SCTX", "LL com.ibm.ssm.SSM.sctxList sctxListNext");
      trx.setTyped(true);
      trx.pointTo(rootTr);
      trx.addSelect("COM", "LL com.ibm.ssm.SSM.comList comListNext");
      trx.setTyped(true);
      trx.pointTo(rootTr);
      trx.addSelect("AOLIST", "LL com.ibm.ssm.SSM.aoList next");
      trx.setTyped(true);
      trx.pointTo(rootTr);
      trx.addSelect("LOGSERVER", "STR com.ibm.ssm.SSM.logServer");
      trx.setTyped(true);
      
      trx.pointTo(rootTr);
      trx.addSelect("CONFIGOID", "STR com.ibm.ssm.SSM.configOid");
      trx.setTyped(true);
      
      // HANDLE and HANDLEMEMO go under the SSM node rather than directly under the root.
      trx.pointTo(ssmTr);
      trx.addSelect("HANDLE", "ARR com.ibm.ssm.SSMutil.handle");
      trx.setTyped(true);
      trx.pointTo(ssmTr);
      trx.addSelect("HANDLEMEMO", "ARR com.ibm.ssm.SSMutil.handleMemo");
      trx.setTyped(true);
      
      trx.release();

      // trx now sits on a new ARG node under SSM, which receives the program arguments.
      trx = (Tree)ssmTr.clone();
      trx.addSelect("ARG",null);
      
      /* Process args after root mapping established. */
      Tree tra = TrunkFactory.newTree();
      Bytes name = new Bytes();
      Bytes val = new Bytes();
      // Each argument is split at '=': the text before it becomes an upper-cased node name and the
      // rest becomes the value. For example, configoid=MYCFG becomes ARG/CONFIGOID with the value
      // MYCFG. tra is repointed at ARG for every argument, so each name lands directly under ARG.
      for (int i=0;(args != null) && (i<args.length);i++) {
        val.set(args[i]);
        val.parseTok(name,'=');
        tra.pointTo(trx);
        tra.selectMulti(name.toUpperCase(), true);
        tra.changeValue(val);
        tra.release();
      }
      trx.release();
      
      // Gives masterSctx a com_2 identified as the console listener, which the command paths test
      // before replying and use in log lines.
      masterSctx.com_2 = new SSMCom();
      masterSctx.com_2.pluginName = "Console";
      masterSctx.com_2.comId = "(listener console)";
      
      // Default object-store search list: an InitialObjStore node under SSM holding an optional
      // CONFIGLOC entry plus file and classloader locations under baseDir. A config OBJSTORE node
      // later replaces the whole list.
      SSMutil.objStoreTr = (Tree)ssmTr.clone();
      SSMutil.objStoreTr.addSelect("InitialObjStore","");
      
      // ARG is read before the config is loaded, so CONFIGOID, CONFIGLOC and BASEDIR decide which
      // object is loaded and from where. Each select moves the cursor down one level, and parent()
      // returns it to ARG before the next lookup.
      Tree argTr = (Tree)ssmTr.clone();
      if (argTr.select("ARG")){
        if (argTr.select("CONFIGOID")) {
          configOid = argTr.value();
          argTr.parent();
        }
        if (argTr.select("CONFIGLOC")) {
          SSMutil.objStoreTr.add("arg",argTr.value());
          argTr.parent();
        }
        if (argTr.select("BASEDIR")) {
          baseDir = argTr.value();
          SSMutil.baseDir = baseDir;
          argTr.parent();
        }
      }
      // These entries are built after the ARG scan so that they use a baseDir changed by a BASEDIR
      // argument.
      SSMutil.objStoreTr.add("fnsn","FILE "+baseDir+"/store .nob");
      SSMutil.objStoreTr.add("fnsx","FILE "+baseDir+"/store .xml");
      SSMutil.objStoreTr.add("cnsn","CLASSLOADER "+baseDir+"/store .nob");
      SSMutil.objStoreTr.add("cnsx","CLASSLOADER "+baseDir+"/store .xml");
      
      // getObj searches objStoreTr; null means no listed location held the object, and startup
      // stops here.
      configTr = SSMutil.getObj(configOid);
      if (configTr == null) {
        System.out.println("Failed to load config object '"+configOid+"', in:\n" + SSMutil.objStoreTr.list());
        return;
      }
      
      try {
        String userDir = System.getProperty("user.dir");
        System.out.println("  user.dir = " + userDir);
        new File(userDir).getCanonicalPath();
      } catch (IOException ex) {
        prt("Err ex " + ex);
      }
      
      // On success configTr stays on CONFIG, so later lookups such as RESUME and LOGSERVER read
      // children of that node. On failure the method only warns and carries on at the object's
      // root.
      if (!configTr.select("CONFIG")) {
        System.out.println("SSM configuration object error, object '" + configOid
            + "' should have configuration information in a 'CONFIG' node.");
      }
     
      {
        // Every ONLYAT child whose name equals this machine's host name, ignoring case, is merged
        // into the config as a host-specific override. If the host name can't be resolved, all of
        // them are skipped.
        Tree oaTr = (Tree)configTr.clone();
        if (oaTr.select("ONLYAT")) {
          try {
            String host = InetAddress.getLocalHost().getHostName();
            oaTr.prepChildScan();
            while(oaTr.next()) {
              String oa = oaTr.name();
              if (oa.compareToIgnoreCase(host) == 0) {
                configTr.merge(oaTr);
              }
            }
          } catch (Exception ex) {
            prt("Unable to determine local host name for 'ONLYAT' (" + ex + ")");
          }
        }
        oaTr.release();
      } 
    
      // The arguments are merged after the ONLYAT entries, so name=value arguments are present in
      // configTr for every lookup that follows.
      configTr.merge(argTr);
      argTr.release();
      
      // A RESUME value that is present but empty selects the default state oid.
      String resume = configTr.value("RESUME");
      if (resume != null) {
          if (resume.length() == 0) resume = "SSMstate"; // Default state oid
          
          Tree resumeTr = SSMutil.getObj(resume);
          if (resumeTr == null){
            prt("FAILED to find resume object, '"+resume+"', using normal config.");
          } else {
              prt("Resuming operation from state info in '"+resume+"'.");
              prt("UIF copy resume info");
              resumeTr.release();
          }
      }
      // Applies REDIRECTOUT, LOGSERVER, BASEDIR and SHORTID from the fully merged config.
      reinitializeFromConfig();
      
      ConsoleOS.consoleFOS = null;
    
      prt("SSM starts -- " + SSMutil.getTimestamp() + "  " + configOid + " " + baseDir);
    
      /* Set up the object store seach specifications. */
      Tree ost = (Tree)configTr.clone();
      // If an OBJSTORE node exists, the cloned cursor takes over: the default list is released and
      // ost becomes objStoreTr. For that reason ost is released only on the no-OBJSTORE path.
      if (!ost.select("OBJSTORE")) {
        prt("(No 'OBJSTORE' definition node in SSM configuration object, '"+configOid
            + "', using default.)");
        ost.release();
      } else {
        SSMutil.objStoreTr.release();
        SSMutil.objStoreTr = ost;
      } 
      
      // With STARTUP present, its value or its children run as commands on masterSctx. Otherwise
      // the second token of each COMMPLUGIN child's value is a class name: 'TCP MyPlugin 8080'
      // yields MyPlugin.
      Tree tr = (Tree)configTr.clone();
      if (tr.select("STARTUP")) {
        procCmds(masterSctx,tr);
      } else {
        System.out.println("SSM.constructor: No STARTUP in "+configOid+", starting each entry in COMMPLUGIN list.");
        // When COMMPLUGIN is absent, plugins is false and the loop body never runs.
        boolean plugins = tr.select("COMMPLUGIN");
        tr.prepChildScan();
        while (plugins && tr.next()) {
          Bytes v = new Bytes();
          Bytes tk = new Bytes();
          tr.valueBytes(v);
          if (v.parseTok(tk) == null) continue;
          if (v.parseTok(tk) == null) continue;
          String className = tk.toString();
          {
            try {
              // The plugin class needs a public constructor taking a Tree, and it gets its own
              // clone positioned on its COMMPLUGIN entry. Its no-argument listenLoop is then
              // invoked on this thread, so a listenLoop that never returns holds up the remaining
              // plugins and the rest of startup.
              Class cl = Class.forName(className);
              Class[] argsCl = { classTree };
              Constructor constr = cl.getConstructor(argsCl);
              Tree cTr = (Tree)tr.clone();
              Object[] argsO = { cTr };
              SSMCom com;
              try {
                com = (SSMCom)constr.newInstance(argsO);
              } catch (Exception ex) {
                prt("SSM.SSM: Excpetion while creating instance of '"+className+"', "+ex.getMessage()+"\n"+SSMutil.stackTrace(ex));
                continue;
              }
              Class[] argTypes = new Class[0];
              Method m = (Method)findMethod(className,"listenLoop",argTypes);
              if (m == null) {
                prt("  Can't find listenLoop(SSM) method for '"+className+"' for communication plugin.");
              } else { 
                try {
                  Object[] margs = new Object[0];
                  m.invoke(com,margs);
                } catch (Exception ex) {
                  prt("  Problem starting comm plugin " + ex );
                  ex.printStackTrace();
                }
              }
            } catch (Exception ex) {
              prt("  SSM ex " + ex);
              ex.printStackTrace();
            }
          }
        }
      }
      tr.release();
      
      
      // Only the first instance to get this far becomes masterSSM; the early return above leaves
      // it null.
      if (masterSSM == null) masterSSM = this;
      
      // A CONSOLE config value keeps this thread in consoleLoop until stdin ends.
      if (configTr.value("CONSOLE") != null) consoleLoop();
    }
    
    
    /**
     * Called once from the constructor after configTr holds the merged config and argument
     * overrides.
     */
    private void reinitializeFromConfig() {
      /* Redirect System.out? */
      if (!(System.out instanceof ConsoleOut)) {
        String redirectOut = configTr.value("REDIRECTOUT");
        if ((redirectOut != null) && (redirectOut.compareToIgnoreCase("OFF") != 0))
          System.setOut(new ConsoleOut());
      }
            
      // Overwritten even when LOGSERVER is absent; null then sends every prt call to consoleOS.
      logServer = configTr.value("LOGSERVER");

      String tmp = configTr.value("BASEDIR");
      if (tmp != null) {
        baseDir = tmp;
        SSMutil.baseDir = baseDir;
      }
      tmp = configTr.value("SHORTID");
      if (tmp != null) shortID = tmp;
      
      // Forces remotePrt to reopen its destination on the next log line, since logServer may have
      // changed.
      reinitLog = true;
      Tree tr = (Tree)configTr.clone();
      // With QCONFIG set, logs where the config came from. The trunk's object-store line is split
      // into a loader type and a path, and its remainder is printed after the oid.
      if (tr.select("QCONFIG")) {
        Bytes line = new Bytes(configTr.getTrunk().getObjStore());
        Bytes loaderType = new Bytes();
        Bytes configPath = new Bytes();
        line.parseTok(loaderType);
        line.parseTok(configPath);
        prt("CONFIG LOADED FROM: "+loaderType+" "+configPath+"/"+configOid+line.trim());
      }
      tr.release();
    }
    
    

    
    /**
     * Clears the default log file, so startup messages go to the console until the config's
     * LOGSERVER is applied.
     */
    public static void main(String[] args){
      logServer = null;
      new SSM(args);
    }
    
    /** Main command loop for stdin */
    public void consoleLoop() {
      // A single 1024-byte buffer is reused, so a longer line, or one split by the stream, arrives
      // in several reads and runs as separate commands.
      Bytes inbuf = new Bytes(new byte[1024],0,0);
      Thread.currentThread().setName("Console Loop");
    
      // Waits at most 30 seconds while delayConsole is set, or until enterConsoleWait or
      // exitConsoleWait notifies configTr.
      synchronized(configTr) {
        if (delayConsole) {
          try {
            configTr.wait(30000);
          } catch (Exception ex) {
            prt("  consoleLoop delayConsole wait ex " + ex);
          }
        }
      }
      
      masterSctx.sessionId = new Bytes("(console)");
        
      prt("Console command prompt:");
      Tree cmdTr = null;
      try {
        for(;;) {
        
          inbuf.off = 0;
          inbuf.end = System.in.read(inbuf.arr,0,inbuf.arr.length);
          if (inbuf.end == -1) {
            prt("consoleLoop: System.in.read returned -1, no input, quitting.");
            return;
          }
        
          try {
          
            // A trailing LF and then a CR are stripped, so both line-ending styles work. A line
            // left empty prints a hint instead of running.
            if (inbuf.end > 0 && inbuf.arr[inbuf.end - 1] == '\n') --inbuf.end;
            if (inbuf.end > 0 && inbuf.arr[inbuf.end - 1] == '\r') --inbuf.end;
            /* check for empty, no nl, etc. */
            if (inbuf.end==0) {
              prt("(Enter a server command or 'help')");
              continue;
            }

            // flatToTree turns the line into a command tree, with braced name: value pairs
            // becoming child nodes.
            cmdTr = flatToTree(inbuf,null);
          
            // sentResponse is cleared so that a command which neither sent nor buffered a reply
            // can be detected. Buffered respSB text is printed and then cleared.
            masterSctx.sentResponse = false;
            procCmd(masterSctx,cmdTr);
            if (masterSctx.respSB != null) {
              prt(masterSctx.respSB.toString());
              masterSctx.respSB = null;
            } else if (!masterSctx.sentResponse) {
              prt("(The command gave no response.)");
            }
          
          } catch (Exception ex) {
            prt("Exception processing command: "+ex);
            ex.printStackTrace();
          }
          // Released after every command, including one that threw, because the catch above lets
          // the loop continue.
          if (cmdTr != null) cmdTr.release();
          cmdTr = null;
        }
      } catch (Exception ex) {
        prt("keybd input ex: " + ex);
        ex.printStackTrace();
      }
    }  // end of console loop
    
    /** Proces single command or children */
    public static int procCmds(SSMSessCtx sctx, Tree cmdTr) {
      // A node with an empty value is a group, and each child runs as a command in turn; otherwise
      // the node itself is the command. Afterwards, if nothing has been sent, the buffered respSB
      // text is sent, or a default apology if none was buffered.
      try {
        if (cmdTr.value().length() == 0) {
          cmdTr.prepChildScan();
          while (cmdTr.next()) procCmd(sctx,cmdTr);
            
        } else {
          procCmd(sctx,cmdTr);
        }
      } catch (Exception ex) {
        prt("  SSM.procCmds: ex " + ex + "\n" + SSMutil.stackTrace(ex));
      }  
      if (!sctx.sentResponse) {
        if (sctx.respSB != null) {
          sctx.sendResp(sctx.respSB.toString());
          sctx.respSB = null;
        } else {
          sctx.sendResp("Sorry, no response to that command.");
        }
      }    
      return 0;
    }

    /** Process an individual commamd, at a tree level, not a group of commands. */
    public static int procCmd(SSMSessCtx sctx, Tree cmdTr) {
      // Leading WRT and IAM prefixes are consumed before the command word. For example, 'WRT DOC1
      // IAM bob list x' sets wrt to the oid of the object found for DOC1, sets iam to BOB, and
      // runs LIST with args 'x'.
      int rc = 0;
      sctx.cmdTr = cmdTr;
      cmdTr.valueBytes(sctx.cmdLine);

      // args starts as a view over the whole line. Each parseTok consumes from its front, so once
      // the command word is taken, args holds only what follows it.
      sctx.args = new Bytes(sctx.cmdLine.arr,sctx.cmdLine.off,sctx.cmdLine.end);
      
      Bytes tokb = new Bytes();
      String wrtMixed = null;
      while (true) {
        // An empty line, or one holding only prefixes, ends here with rc 0 and no command run.
        if (sctx.args.parseTok(tokb) == null) break;
        String tok = tokb.toString();
        if (tok.compareToIgnoreCase("WRT") == 0) {
          if (sctx.args.parseTok(tokb) == null) {
            sctx.sendResp("No object name after 'WRT'.");
            rc = -5;
            prt("\n"+SSMutil.getTimestamp()+"  cmd: NO obj id after WRT token.");
          } else {
            // The previous WRT tree is released before being replaced, so a session holds at most
            // one.
            if (sctx.wrtTr != null) sctx.wrtTr.release();
            try {
              sctx.wrt = tokb.toString();

              // getObjCareful may throw MalformedTrunkException for an object that exists but
              // can't be parsed; the catch below reports that case with rc -3.
              if ((sctx.wrtTr = SSMutil.getObjCareful(sctx.wrt)) != null) {
                /* Use the oid of the object actually found. */
                sctx.wrt = sctx.wrtTr.getTrunk().getOid();
                continue; 
              }
              /* If this is an HTTP request then check for new document. */

              if (!sctx.sentResponse) {
                if (sctx.com_2 instanceof SSMComHTTP && ((SSMComHTTP)sctx.com_2).reqHdrTr != null) {
                  if (createNewPage(sctx)) break;
                  prt("HTTP HDR:\n"+((SSMComHTTP)sctx.com_2).reqHdrTr.list());
                }

                // Any prefix failure reaches the break at the end of the loop, so the command word
                // is never run.
                sctx.sendResp("Can't find WRT object '"+sctx.wrt+"'.");
                rc = -2;
                prt("\n"+SSMutil.getTimestamp()+"  cmd: wrt "+sctx.wrt
                    +" cmd "+sctx.args+", Failed, couldn't find WRT object.");
              }
            } catch (MalformedTrunkException mtEx) {
              prt("\n"+SSMutil.getTimestamp()+"  cmd:"+(sctx.iam == null ? "" : " iam "+sctx.iam)
                  +" wrt "+sctx.wrt+" cmd "+sctx.args+", Failed, can't parse WRT object: "+mtEx.getMessage());
              if (!sctx.sentResponse) {
                sctx.sendResp("Object "+sctx.wrt+" is malformed, "+mtEx.getMessage());
                rc = -3;
              }
            }
          }
        } else if (tok.compareToIgnoreCase("IAM") == 0) {
          // The IAM oid is upper-cased before lookup, unlike the WRT oid. A failed lookup ends
          // processing with rc -4.
          sctx.args.parseTok(sctx.iam);
          sctx.iam.toUpperCase();
          if (sctx.iamTr != null) sctx.iamTr.release();
          if ((sctx.iamTr = SSMutil.getObj(sctx.iam.toString())) != null) continue;
          prt("\n"+SSMutil.getTimestamp()+"  cmd: iam "+sctx.iam
              +(sctx.wrt==null?"":" wrt "+sctx.wrt)+" cmd "+sctx.args+", Failed, couldn't find WRT object.");
          if (!sctx.sentResponse) {
            sctx.sendResp("Can't find user profile(IAM) object '"+sctx.iam+"'.");
            rc = -4;
          }
        } else {
          // cmd shares its byte array with args and cmdLine, so upper-casing it in place also
          // changes those bytes in cmdLine.
          sctx.cmd = tokb;
          /* convert command to upper case */
          for (int x=sctx.cmd.off; x < sctx.cmd.end; x++) 
            sctx.cmd.arr[x] = (byte)Character.toUpperCase((char)sctx.cmd.arr[x]);

          // Drops one separating space so that args starts at the first argument.
          if (sctx.args.end - sctx.args.off > 0 && sctx.args.arr[sctx.args.off]==' ') ++sctx.args.off;
          prt("\n"+SSMutil.getTimestamp()+"  cmd:"+(sctx.iam == null ? "" : " iam "+sctx.iam)
              +(sctx.wrt == null ? "" : " wrt "+sctx.wrt)+" cmd "+sctx.cmd+" '" + sctx.args+"'");
          rc = hndCmd(sctx);
          System.out.flush();
        }
        // The loop repeats only through the continue statements after a successful WRT or IAM.
        break;
      }
      
      // Cleared so the session keeps no reference to a tree that the caller may release.
      sctx.cmdTr = null;
      return rc;
    }
    
    private static boolean createNewPage(SSMSessCtx sctx) {
      Bytes locid=null;
      Bytes host=null;
      Bytes ref = ((SSMComHTTP)sctx.com_2).reqHdrTr.valueBytes("REFERER", new Bytes());
      if (ref != null) {
        int ii = ref.indexOf(':');
        if (ii >= 0 && ii < 8) ref.off+=ii+1;
        if (ref.charAt(0) == '/') {
          ref.off+=1;
          if (ref.charAt(0) == '/') {
            ref.off+=1;
            ii = ref.indexOf('/');
            host = new Bytes();
            host.arr = ref.arr;
            host.off = ref.off;
            host.end = host.off+ii;
            if (ii >= 0) ref.off+=ii;
          }
        }
      }

      Bytes tok = new Bytes();
      // Consumes tokens from sctx.args; the method returns false, so procCmd goes on to report the
      // missing object.
      sctx.args.parseTok(tok);
      if (tok.compareTo("GET") == 0 && sctx.args.parseTok(tok) != null && tok.compareTo("NODE") == 0
          && sctx.args.parseTok(tok) != null) {
        locid = tok;
      }

      return false; //continue
    }
    
    /**
     * Looks for the definition first on the WRT object and its ancestors through inheritCmd, then
     * as a CMD<name> node in configTr, so a GET command looks for CMDGET. cmdDefTr is released
     * both before and after, so a definition lives only for one execution.
     */
    public static int hndCmd(SSMSessCtx sctx) {
      if (sctx.cmdDefTr != null) { sctx.cmdDefTr.release(); sctx.cmdDefTr = null;}
      int rc = 0;
      /* Check if command is overridden at this level */
      if (sctx.wrtTr == null || (sctx.cmdDefTr = inheritCmd(sctx.wrtTr,sctx.cmd)) == null) {
        // With no config loaded, the command is acknowledged as a no-op and returns rc 0.
        if (configTr == null) {
          sctx.sendResp("(SSM.hndCmd: SSM.configTr is null, NOP)");
          return 0;
        }

        /* Check in the config object. */
        sctx.cmdDefTr = (Tree)configTr.clone();

        // A missing definition is buffered in respSB rather than sent, so that procCmds or
        // consoleLoop delivers it.
        if (!sctx.cmdDefTr.select("CMD"+sctx.cmd)) {
          String resp = "Can't find definition for cmd '"+sctx.cmd+"' in '"
                        +(sctx.wrt == null ? "default context("+configOid+")" : sctx.wrt)+"'.";
          prt("SSM.hndCmd: "+resp);
          if (sctx.respSB == null) sctx.respSB = new StringBuffer();
          sctx.respSB.append(resp);
          rc = -1;
        } else { 
          rc = executeCmd(sctx);
        }
      } else {
        rc = executeCmd(sctx);
      }
      
      if (sctx.cmdDefTr != null) { sctx.cmdDefTr.release(); sctx.cmdDefTr = null;}
      return rc;
    } 

  
    /**
     * Walks the object and its ancestors for at most 100 levels, so a PARENT cycle can't loop
     * forever. At each level it tries a CMD<name> node, then each CMD child of CMDLIST whose +NAME
     * equals name. The returned tree sits on the definition node and must be released by the
     * caller.
     */
    public static Tree inheritCmd(Tree ssoTr, Bytes name) {
      String parentOID = "(none)";
      Tree tr = (Tree)ssoTr.clone();
      int maxDepth = 100;
      while (--maxDepth >= 0) { // just to make sure of no loops with already loaded objects
        if (tr.select("CMD"+name)) return tr;
        if (tr.select("CMDLIST") ) {
          tr.prepChildScan();
          while (tr.next()) {
            if (tr.name().compareTo("CMD") != 0) continue;
            if (name.compareTo(tr.value("+NAME")) != 0) continue;
            return tr;
          }
          // Returns to the object's root so that PARENT is looked up at the top level.
          tr.root();
        }
        String prevParentOID = parentOID;
        // The next level is the PARENT value. Failing that, it is the trunk's default parent,
        // unless there is none or the object is its own default parent, in which case the result
        // is null.
        if (tr.select("PARENT")) {
          parentOID = tr.value();
        } else {
          String defaultParent = null;
          if ((defaultParent = tr.getTrunk().getDefaultParent()) == null
            || tr.getTrunk().getOid().compareTo(defaultParent) == 0) {
            tr.release();
            tr = null;
            return tr;
          } else { 
            parentOID = defaultParent;
          }
        }
        tr.release();
        // A parent object that can't be loaded is logged, and the result is null.
        if ((tr = SSMutil.getObj(parentOID)) == null) {
          prt("SSM.inheritCmd can't find '"+parentOID+"' object, PARENT of '"
              +prevParentOID+"', while resolving '"+name+"' command.");
          break;
        }
      }
      return tr;
    }
    

    /**
     * A definition's value has the form 'TYPE class method params'. An empty value is assembled
     * from the CLASS, METHOD and PARMS children as a LIB entry. For example, 'LIB Cmds list -a'
     * calls the public static list(SSMSessCtx) in Cmds with sctx.parms set to '-a'.
     */
    public static int executeCmd(SSMSessCtx sctx) {
      String cmdDef = sctx.cmdDefTr.value();
      int rc = 0;
      if (cmdDef.length() == 0) {
        String parms = sctx.cmdDefTr.value("PARMS");
        cmdDef =  "LIB "+sctx.cmdDefTr.value("CLASS")+" "+sctx.cmdDefTr.value("METHOD")+(parms==null ? "" : " " + parms);
      }

      IndLen   il = new IndLen(0,cmdDef.length());
      // Upper-casing the type makes the LIB, DLL and OBJ checks below case-insensitive.
      String execType = IndLen.getToken(cmdDef,il,' ').toUpperCase();
      String libName  = IndLen.getToken(cmdDef,il,' ');
      String methodName  = IndLen.getToken(cmdDef,il,' ');

      // Skips one separating space so that parms starts at the first parameter.
      if (il.y > 0 && cmdDef.charAt(il.x) == ' ') {++il.x; --il.y;}
      sctx.parms = il.remainder(cmdDef);
      if (execType.compareTo("LIB") == 0 || execType.compareTo("DLL") == 0){

        // LIB and DLL are handled the same way. The method must be public, take a single
        // SSMSessCtx, and be static, because it is invoked with no receiver.
        Class[] argTypes = { classSSMSessCtx };
        Method m = (Method)findMethod(libName, methodName, argTypes);
        if (m == null) {
          prt("SSM.executeCmd: Can't find: "+execType+" "+libName+" "+methodName+"(SSM).");
          // No response is sent when the session has no channel, is closing, or has already
          // replied; rc is -2 in every case.
          if (sctx.com_2 == null || sctx.com_2.isClosing
             || sctx.sentResponse) {
          } else
          sctx.sendResp("(Couldn't find method "+methodName+" in class "+libName+" to handle "+sctx.cmd+" command.)");
          rc = -2;
        } else {
          try {
            Object[] args = { sctx };
            m.invoke(null,args);
          } catch (Exception ex) {
            // The invoked method's own exception arrives wrapped in InvocationTargetException, and
            // getCause unwraps it for the report.
            Throwable t = ex.getCause();
            if (!sctx.sentResponse) {
              sctx.sendResp("  Problem starting plugin " + libName + " " + methodName + ":\n" + t + "\n"+SSMutil.stackTrace(t));
            }
            prt("Exception invoking "+libName + " " + methodName + "\n" + t + "\n"+SSMutil.stackTrace(t));
            rc = -3;
          }
        }

      } else if (execType.compareToIgnoreCase("PY") == 0) {
        prt("SSM.executeCmd PY "+libName+" "+methodName);
        // PY hands the module and function names to PyUtil, which returns the command's rc.
        rc = PyUtil.executeCmd(sctx, libName, methodName);
      } else if (execType.compareTo("OBJ") == 0) {
        Class cl = null;
        String clName = "??";
        try {
          Method m	= null;
          Class[] argTypes = { classSSMSessCtx };
          // Without wpfObj, the method is found by class name as for LIB. With wpfObj, the method
          // is looked up on wpfObj's class, and a NoSuchMethodException falls through to the outer
          // catch, which lists that class's public methods.
          if (wpfObj == null) {
            if (!sctx.sentResponse){
              sctx.sendResp("WPF SSMfunctionCall didn't set wpfObj yet.");
            }
            m = (Method)findMethod(libName, methodName, argTypes);
            clName = libName;
          } else {
            cl =  wpfObj.getClass();
            clName = cl.getName();
            m = cl.getMethod(methodName,argTypes);
          }
          
          if (m == null) {
            prt("SSM.executeCmd2: Can't find: "+execType+" "+methodName+"(SSM).");
            rc = -4;
          } else {
            try {
              Object[] args = { sctx };
              m.invoke(null,args);
            } catch (Exception ex) {
              String resp = "  Problem2 starting plugin " + libName + " " + methodName + " " + ex
                  +"\n" + SSMutil.stackTrace(ex);
              prt(resp);
              if (!sctx.sentResponse) {
                sctx.sendResp(resp);     
              }
              rc = -5;
            }
          }
        } catch (Exception ex) {
          String resp = "Can't find " + clName + "." + methodName + " class.";
          if (cl != null) {
            Method[] meth = cl.getMethods();
            for (int i=0;i<meth.length;i++) {
              resp = resp + "\n  " + meth[i].getName() + " " + meth[i].toString();
            }
          }
          if (!sctx.sentResponse) {
            sctx.sendResp(resp);
          }
          prt(resp);
          rc = 6;
        }
      } else {
        // Any other type is reported with rc -7.
        String resp = "SSM.executeCmd: Unknown executable type '"+execType+"' ("+cmdDef+")";
        prt(resp);
        if (!sctx.sentResponse) {
          sctx.sendResp(resp);     
        }
        rc = -7;
      }
        
      return rc;
    }
    


    /** Locates an object constructor or method.
      * methodName is null for constructor. */
    public static AccessibleObject findMethod(String className, String methodName, Class[] argTypes) {
      Class cl = null;
      AccessibleObject m;

      try {
        // Only public members are found, including inherited methods. A missing class or member is
        // logged and yields null, so callers only need to check for null.
        cl = Class.forName(className);
        try {
          if (methodName != null) {
            m = cl.getMethod(methodName,argTypes);
          } else {
            m = cl.getConstructor(argTypes);
          }
        } catch (NoSuchMethodException ex) {
          prt("SSM.findMethod: Can't find "+(methodName != null ? "method '"+methodName+"'" : "constructor")
              +" in class "+className+".");
          m = null;
        }
      } catch (ClassNotFoundException ex) {
        prt("SSM.findMethod: Can't find class '" + className + "' (looking for "
            +(methodName != null ? methodName : "constructor")+")");
        m = null;
      }
      return m;
    }

    
    /** Notify subscribers to wrtOid of cmdTr. */
    public static int notifySubs(SSMSessCtx sctx, String wrtOid, Tree cmdTr) {
      // First sends a clone of cmdTr to every session on the target's ActiveObj subscriber list.
      // It then walks the root SUBS node for the oid and each of its PARENT ancestors, rebuilding
      // sessions that no longer exist. alreadySentTo keeps a session subscribed at two levels from
      // getting the update twice. The result is the count of notifications sent or queued.
      StringBuffer sb = new StringBuffer();
      cmdTr.list(1,0,2,sb);
      // Only the first 200 characters of the listed command are logged.
      prt("  Notify all subscribers to " + wrtOid + " of: "+sb.substring(0,Math.min(200, sb.length())));
      /** Keep a list of who has been notified so we don't duplicate if both
       * a lowlevel and a parent has subscribed.  This list is just reset
       * on each call, it is not maintained across calls. */
      Vector alreadySentTo = new Vector();
      int subsCnt = 0;
      // Passing a null trunk makes this a lookup only, so no ActiveObj is created for an oid that
      // has none.
      ActiveObj ao = getActiveObj(wrtOid,null);
      if (ao != null) {
        SSMSessCtx sc = ao.subsList;
        while (sc != null) {
          prt("    NOTIFY ao " + sc.iam + " com " + (sc.com_2==null?"null":sc.com_2.comId)
              +", cmN "+(sc.comNotify==null?"null":(sc.com_2==sc.comNotify?"==":sc.comNotify.comId))
              +", comFormat " + (sc.com_2==null?"null":sc.com_2.comFormat)
              +" " + sc.rxSN + "/" + sc.txSN);
          // Each subscriber gets its own clone and its next transmit serial number; txSN is
          // post-incremented.
          sc.sendQueueCmd(new SSMSessCtx.TXjob((Tree)cmdTr.clone(),sc.txSN++,true),0);
          alreadySentTo.add(sc);
          sc = sc.subsListNext;
          ++subsCnt;
        }
      }
    
      /* Now proceed through roots subs list */
      Tree tr = (Tree)rootTr.clone();
      if (tr.select("SUBS")) {

        StringBuffer tmpSB = new StringBuffer();
        tr.list(1,1,10,tmpSB);
        prt("    pre notifySubs qr subs:\n"+tmpSB);
        String ssoId = wrtOid;
        do {
          // Under SUBS, each oid node has children named by subscribing session ids. A child's
          // value has a style (TCP or HTTP) as its second token and an address as its third, and
          // an SK child holds the session key.
          if (tr.select(ssoId)) {
            tr.prepChildScan();
            while (tr.next()) {
              Bytes sid = tr.nameBytes(new Bytes());
              // A session id with no live session is rebuilt, taking its key from SK and its wrt
              // from the oid node above it.
              SSMSessCtx sc = SSMSessCtx.findSctxBySessionId(sid,null);
              if (sc == null) {
                prt("    No SUBS sctx found, recreating: sid " + sid);
                sc = new SSMSessCtx();
                sc.sessionId = sid;
                sc.sessionKey = new Bytes(tr.value("SK"));
                Tree pTr = (Tree)tr.clone();
                pTr.parent();
                sc.wrt = pTr.name();

                pTr.release();
                Bytes line = tr.valueBytes(new Bytes());
                Bytes tok = line.parseTok(new Bytes());
                Bytes style = new Bytes();
                line.parseTok(style);
                line.parseTok(tok);
                // TCP opens a new SSMComTCP to the address and uses it both as the session's
                // channel and for its notifications.
                if (style.compareTo("TCP") == 0) {
                  if (tok != null && tok.length() >= 0) {
                    sc.com_2 = sc.comNotify = new SSMComTCP(tok.toString());
                    sc.com_2.sctx = sc;
                  } else {
                    prt("  SSM.notifySubs subs entry null: '"+tr.value()+"' " + tr.list());
                  }
                } else if (style.compareTo("HTTP") == 0) {
                  Tree reqTr = TrunkFactory.newTree();
                  reqTr.changeValue(line.trim());
                  reqTr.addSelect("HEADER", null);
                  reqTr.add("Host", tok.toString());
                  reqTr.parent();
                  Tree uTr = (Tree)cmdTr.clone(); // the caller's tree stays where it is
                  uTr.parent();
                  Tree bTr = TrunkFactory.newTree();
                  bTr.addSelect("entry",null);
                  uTr.valueBytes(line);
                  Bytes type = new Bytes();
                  line.parseTok(type);
                  bTr.add("type",type.toString());
                  bTr.add("SUMMARY", line.trim().toString());
                  bTr.copySub(uTr);
                  uTr.release();
                  bTr.parent();
                  bTr.addSelect("participants",null);
                  bTr.add("n1","__PUBLIC__");
                  bTr.parent();
                  
                  String body = bTr.toJSON();
                  bTr.release();
                  reqTr.add("BODY", body);
                  prt("---notifySubs " + tok + "\n"+reqTr.list());
                  Bytes resp = LBcmds.httpsCmd("http", tok, reqTr, null);
                  prt("SSM.notifySubs HTTP "+tok+": "+resp);
                } else {
                  prt("SSM.notifySubs: Unrecognized notfication style: '"+style+"'.");
                }
              }
              // A session already notified at a lower level or through the ActiveObj list is
              // skipped and not counted.
              if ( alreadySentTo.contains(sc) ) {
                prt( "    skipping duplicate subscription for " + sc.sessionId);
                continue;
              }
              alreadySentTo.add(sc);
              /* Add the identity, iam, responsible for the notification. */
              if (sctx != null) {
                // Records the acting identity under ACTORNAME in the subscriber's tree, using the
                // anonymous value when iam is empty; parent() moves the cursor back afterwards.
                sc.tr.selCreate(bytesActorName, sctx.iam.length()==0 ? bytesAnonymous : sctx.iam);
                sc.tr.parent();
              }
              prt("    NOTIFY subs Q com " + (sc.com_2==null?"null":sc.com_2.comId)
                  +", cmN "+(sc.comNotify==null?"null":
                             ((sc.com_2==sc.comNotify?"==":sc.comNotify.comId) + " " + sc.rxSN + "/" + sc.txSN)));
              // The job carries ssoId and sid so that a failed delivery can find and drop this
              // SUBS entry.
              NotifyJob sj = new NotifyJob((Tree)cmdTr.clone(),sc.txSN++,true);
              sj.ssoId = ssoId;
              sj.sid = sid;
              sc.sendQueueCmd(sj,0);
              if (sc.com_2 == null && sc.comNotify == null) sc.release(); // HTTP style, POSTed above: recreated (and POSTed) on the next notify
              ++subsCnt;
            }
            // Moves back to SUBS so that the next ancestor's oid is selected as a sibling.
            tr.parent();
          }
 
          // Moves on to the parent object's subscribers. The walk ends at an object with no PARENT
          // or one that can't be loaded.
          Tree sTr = SSMutil.getObj(ssoId);
          if (sTr != null) {
            ssoId = sTr.value("PARENT");
            sTr.release();
          } else {
            ssoId = null;
          }
        } while (ssoId != null);
      }
      tr.release();
    
      return subsCnt;
    }
    
    /**
     * Transmit job for a notification that came from a SUBS entry; its callback decides whether
     * that entry survives a failed delivery.
     */
    public static class NotifyJob extends SSMSessCtx.TXjob {
      String ssoId;
      Bytes sid;
      public NotifyJob(Tree trArg, int txSNarg, boolean getReplyArg) {
        super(trArg,txSNarg,getReplyArg);
      }
  
      /** On failure, drops the subscription unless a queue is set. */
      @Override
      public void txCallback(int rc,String msg,Tree respTr) {
        prt("  NotifyJob callback " + rc + " sn " + txSN + ": " + msg
            + "\n" + (respTr==null?"(null respTr)":respTr.list()));
        // A negative rc with a known entry removes the subscription through SSMutil.leave, unless
        // that entry has a non-empty QUEUE value.
        if (rc < 0 && sid != null && ssoId != null) {
          Tree tr = (Tree)rootTr.clone();
          if (tr.select("SUBS")) {
    
            StringBuffer tmpSB = new StringBuffer();
            tr.list(1,1,10,tmpSB);
            prt("    callback SUBS: "+tmpSB);
          }
          if (tr.select(ssoId) && tr.select(sid)) { 
            Bytes tok = new Bytes();
            tr.valueBytes("QUEUE",tok);
            if (tok.length() > 0) {
              prt("  UIF, append this failed notification to send queue");

            } else {
              SSMutil.leave(ssoId,sid);
              prt("    leave: removed subs "+ssoId+" "+sid);
            }
          }
          tr.release();
        } 
      }  
    } // end of NotifyJob class

    /** A representation of an active object at this server, with the
      * sessions subscribed to its updates.
      */
    public static class ActiveObj {
      /**
       * Link to the next entry in SSM.aoList.
       */
      public ActiveObj next;
      /**
       * Object whose oid identifies this entry in getActiveObj lookups.
       */
      public Trunk trunk;
      public SSMSessCtx subsList; // Should be notified of updates.

      public ActiveObj(Trunk trunkArg) {
        trunk = trunkArg;
        prt("  new ActiveObj for " + trunk.getOid());
      }
    
      /**
       * Unlinks this entry from aoList under the rootTr lock, scanning from the head to find its
       * predecessor; if the entry is absent, it logs and returns. The subscriber walk that follows
       * only logs, and it stops after 99 entries in case the list loops.
       */
      public void release() {
        ActiveObj ao;
        synchronized (rootTr) {
          if ((ao = SSM.aoList) != this) {
            for (;; ao = ao.next) {
              if (ao == null) {
                prt("SSM.ActiveObj.release: Failed to find this("+trunk+") ActiveObj on SSM.activeObj list when releasing.");
                return;
              }
              if (ao.next == this) {
                ao.next = this.next;
                break;
              }
            }
          } else {
            SSM.aoList = this.next;
          }
        }
        prt("  releasing "+this+"  release Trunk?");
        int cnt;
        SSMSessCtx sc = subsList;
        cnt = 0;
        while (sc != null && ++cnt < 100) {
          prt("    subscriber "+sc);
          sc = sc.subsListNext;
        }
      }
      
      
      /**
       * A session belongs to at most one ActiveObj. It is first removed from its previous one,
       * with a note added to respSB when buffering, and then pushed onto the head of this doubly
       * linked list.
       */
      public void addSubscriber(SSMSessCtx sctx) {
        synchronized (this) {
          if (sctx.ao != null){
            if (sctx.respSB != null) {
              sctx.respSB.append("(Removed session from previous subscription to"+sctx.ao+"\n");
            }
            sctx.ao.removeSubscriber(sctx);
          }
          sctx.subsListPrev = null;
          if (sctx != subsList) {
            sctx.subsListNext = subsList;
            if (subsList != null) subsList.subsListPrev = sctx; 
            subsList = sctx;
          }
          sctx.ao = this;
        }
      }      
      /** Remove sctx from this ActiveObj's subscriber list. */
      public void removeSubscriber(SSMSessCtx sctx) {
        synchronized (this) {
          if (sctx.subsListPrev == null) {
            subsList = sctx.subsListNext;
            if (subsList != null) subsList.subsListPrev = null;
          } else {
            sctx.subsListPrev.subsListNext = sctx.subsListNext;
            if (sctx.subsListNext != null) sctx.subsListNext.subsListPrev = sctx.subsListPrev;
            sctx.subsListPrev = null;
          }
        }      
        sctx.subsListNext = null;
        prt("  removed subscriber "+sctx+" from AO "+this+" subs list");
      }
      
      @Override
      public String toString() {
        return  "AO " + (trunk == null ? "(no obj)" : trunk.getOid());
      } 
    } // end of ActiveObj class
      
    /** Get an Active Object for oid or create one if trunk is not null. */
    public static synchronized ActiveObj getActiveObj(String oid, Trunk trunk) {
      // A linear search by oid, ignoring case. Synchronizing on the class keeps two callers from
      // both creating an entry for one oid, and the prepend also takes the rootTr lock used by
      // ActiveObj.release.
      ActiveObj ao = aoList;
      while (ao != null) {
        if (ao.trunk != null && ao.trunk.getOid().compareToIgnoreCase(oid) == 0) break;
        ao = ao.next;
      }
      if (ao == null && trunk != null) {
        ao = new ActiveObj(trunk);
        prt("  Added new AO for " + oid + " to master list.");
        synchronized (rootTr) {
          ao.next = aoList;
          aoList = ao;
        }
      }
      return ao;
    }
    
    /** Read one command line as a flat tree. */
    public static Tree flatToTree(Bytes line,Tree tr){
      // Tokens are joined into the command value. For example, 'SET a {b: 1}' gives the value 'SET
      // a' with one child, b=1, added by parseChildren.
      if (tr==null) tr = new NB();
      Bytes tok = new Bytes();
      Bytes cmd = null;
      boolean leadingWS = false;
      for (;;) {
        leadingWS = line.length() > 0 && line.charAt(0) == ' ';
        if (parseLexTok(line,tok) == null) break;
        // parseQTok excludes the quotes, so the token is widened by one byte on each side to keep
        // them in the command text.
        if (Bytes.isQuoted(tok)) {// keep the quotes
          --tok.off;
          ++tok.end;
        }
        // A '{' hands the rest of the line to parseChildren, which adds children under tr and
        // stops at the closing brace. A stray '}' is ignored, and a lone newline ends the command.
        if (tok.length() == 1) {
          int c = tok.arr[tok.off];
          if (c == '{') {
            tok = parseChildren(line,tr);
            continue;
          } else if (c == '}') {
            continue;
          } else if (c == '\n') {
            break;
          }
        }
        // The first token shares the line's buffer, and later ones are appended as new strings. A
        // space is added only where whitespace preceded the token, so 'a:b' stays 'a:b' while 'a
        // b' becomes 'a b'.
        if (cmd == null) cmd = new Bytes(tok.arr,tok.off,tok.end);
        else cmd = new Bytes(cmd.toString() + (leadingWS ? " " : "") + tok);
      }
      tr.changeValue(cmd);
      return tr;
    }

    /**
     * Reads comma-separated children until '}', ']' or a newline, adding each under tr through one
     * reusable cursor that is repointed at tr before every addition. The accepted forms are name:
     * value, 'name value', name: null for an empty value, name: {...} and name: [base, {...}]. It
     * returns the last token read, normally the closing delimiter.
     */
    public static Bytes parseChildren(Bytes line,Tree tr) {
      Bytes tok = new Bytes();
      Bytes name = new Bytes();
      Bytes value = new Bytes();
      Tree lastNew = null;
      int cc = 0;
      while (parseLexTok(line,tok) != null) {
        if (tok.compareTo(",") == 0 ) continue;
        if (tok.length() == 1) {
          if ((cc=tok.arr[tok.off]) == '{' ) {
            // A '{' nests under the most recently added child, or under a new unnamed child if
            // none has been added yet.
            if (lastNew == null) { lastNew = (Tree)tr.clone(); lastNew.addSelect((Bytes)null,null);}
            parseChildren(line,lastNew);
            continue;
          } else if (cc == '}' || cc==']' || cc == '\n') break;
        }
        name.set(tok.arr,tok.off,tok.end);
        name.trim();
        // parseLexTok splits only on punctuation, so a token containing a space holds both name
        // and value. parseQTok takes off the name, and leading spaces are trimmed from an unquoted
        // value, so 'color red' gives color=red.
        if (name.indexOf(' ') > 0) {
          value.set(name.arr,name.off,name.end);
          value.parseQTok(name);
          if (!Bytes.isQuoted(value)) { 
            while (value.length() > 0 && value.arr[value.off] == ' ') ++value.off;
          }
        } else {
          parseLexTok(line,tok);
          if (tok.compareTo(":") == 0) parseLexTok(line,tok);
          // A '{', '}' or ',' straight after the name means an empty value. line.off steps back
          // one byte so that the main loop reads that delimiter again.
          if (tok.length() == 1 && ((cc = tok.arr[tok.off]) == '{' || cc == '}' || cc == ',')) {
            value.end = value.off;
            --line.off;
          } else if (tok.length() == 1 && cc == '[') {
            parseLexTok(line,value);
            if (lastNew == null) {
              lastNew = (Tree)tr.clone();
            } else {
              lastNew.pointTo(tr);
            }
            lastNew.addSelect(name,value);
            parseLexTok(line,value);
            if (value.compareTo(",") == 0) parseLexTok(line,value);
            if (value.compareTo("{") == 0) {
              parseChildren(line,lastNew);
            } else if (value.compareTo("]") == 0) {
              continue;
            } else {
              prt("  SSM.parseChildren: Expected a baseValue/attributes attributes, got '"+value+"'");
            }
            if (parseLexTok(line,value).compareTo("]") != 0 ) {
              prt("  SSM.parseChildren: Expected a baseValue/attributes attributes, got '"+value+"'");
            }
            continue;
          } else {
            if (Bytes.isQuoted(tok)) {
              value.set(tok.arr,tok.off,tok.end);
            } else if (tok.compareTo("null") == 0) {
              value.set(tok.arr,tok.off,tok.off);
            } else {
              value.set(tok.arr,tok.off,tok.end);
            }
          }
        }
        prt("    -"+name+"-"+value+"-");
        if (lastNew == null) {
          lastNew = (Tree)tr.clone();
        } else {
          lastNew.pointTo(tr);
        }
        lastNew.addSelect(name,value);
      }
      if (lastNew != null) lastNew.release();
      return tok;
    }

    /**
     * Returns the next token and advances line past it. A token is one of { } : , [ ] on its own,
     * a quoted string, or an unquoted run up to the next punctuation or quote with trailing blanks
     * trimmed; tok shares line's buffer. For example, '  ab c:1' yields 'ab c', then ':', then
     * '1'.
     */
    public static Bytes parseLexTok(Bytes line,Bytes tok) {
      tok.arr = line.arr;
      int c = 0;
      /* Skip linear whitespace. */
      while (line.end > line.off && (((c = line.arr[line.off]) == ' ' || c == '\t'))) ++line.off;
      tok.off = line.off;
      if (line.end <= line.off) {
        line.off = tok.end = tok.off;
      } else if ((c = line.arr[line.off]) == '{' || c == '}' || c == ':' || c == ',' || c=='[' || c==']') {
        line.off = tok.end = (line.off+1);
      } else if (c == '"' || c == '\'') { // quoted string
        line.parseQTok(tok);
      } else {
        /* Unquoted token, up to the next delimiter or quote. */
        tok.end = line.off;
        while (tok.end < line.end) {
          c = tok.arr[tok.end];
          if (c == '{' || c == '}' || c == ':' || c == ',' || c == '\'' || c == '"' || c == '[' || c == ']') {
            break;
          }
          ++tok.end;
        }
        while (tok.end > tok.off && (((c = tok.arr[tok.end - 1]) == ' ' || c == '\t'))) --tok.end;
        line.off = tok.end;
      }

      // An empty token is reported as null, so callers test the return value rather than tok.
      return tok.end == tok.off ? null : tok;
    }    

    /** Get string value of a tree as a single flat command string,
     * with the name and value of child nodes in braces. */
    public static String treeToFlat(Tree tr) {
      // Writes the node's value followed by its children as {name: 'value', ...}. For example, the
      // value SET a with a child b=1 becomes "SET a{b: '1'}".
      StringBuffer sb = new StringBuffer();
      sb.append(tr.value());
      if (tr.hasChildren()) flatChildNodes(tr,sb);
      return sb.toString();
    } 
      /**
       * A child's own children are written inside its quoted value. The trailing ', ' is trimmed
       * after the last child, which relies on callers invoking this only when children exist.
       */
      public static void flatChildNodes(Tree tr,StringBuffer sb) {
      sb.append("{");
      tr.prepChildScan();
      while (tr.next()) {
        sb.append(tr.name());
        sb.append(": '");
        sb.append(tr.value());
        if (tr.hasChildren()) flatChildNodes(tr,sb);
        sb.append("', ");
      }
      sb.setLength(sb.length() - 2);
      sb.append("}");
    }
      
    /** Call a static method, taking an SSMSessCtx, in this or another class. */
    public static int call(String libName, String methodName, Object[] args){
      Class[] argTypes = { classSSMSessCtx };      
      Method mm = (Method)findMethod(libName, methodName, argTypes);
      
      int rc = 0;
      if (mm == null) {
        prt("SSM.executeCmd: Can't find: method "+libName+" "+methodName+"(SSM).");
        prt("SSM.call: Couldn't find method " + methodName + " in class " + libName + ")");
        rc = -2;
      } else {
        try {
          mm.invoke(null, args);
        } catch (Exception ex) {
          Throwable tt = ex.getCause();
          prt("SSM.call: exception invoking "+libName + " " + methodName + "\n"
              + tt + "\n"+SSMutil.stackTrace(tt));
          rc = -3;
        }
      }
      return rc;

    }
    
    /**
     * Blocks with no timeout while delayConsole is set, until one of the two methods below
     * notifies configTr, and returns at once otherwise. configTr must already be loaded.
     */
    public static void waitForConsole() {
        synchronized(configTr) {
          if (delayConsole) {
            try {
              configTr.wait();
            } catch (Exception ex) {
              prt("  consoleLoop delayConsole wait ex " + ex);
            }
          }
        }
    }
    
    /** Makes the console wait before taking input, until exitConsoleWait() is called. */
    public static void enterConsoleWait() {
        // The early checks avoid taking the lock when the flag wouldn't change; notify wakes only
        // one thread waiting on configTr.
        if (delayConsole) return;
        synchronized(configTr) {
          delayConsole = true;
          configTr.notify();
        }
    }
    
    /** Lifts status enterConsoleWait() imposed. */
    public static void exitConsoleWait() {
        if (!delayConsole) return;
        synchronized(configTr) {
          delayConsole = false;
          configTr.notify();
        }
    }
    
    
    
    
    
    /**
     * TCP session used by remotePrt when logServer names a log host.
     */
    public static SSMComTCP logSess;
    /**
     * Two-byte scratch buffer for the length prefixes of TCP log records.
     */
    public static byte[] len = new byte[2];
    /**
     * When true, the next remotePrt call reopens its destination from logServer. It is set at
     * start, on config reload and after any write failure.
     */
    public static boolean reinitLog = true;
    public static OutputStream remoteConsoleFOS;
    
    
    /**
     * Every log line passes through here. With no logServer, the string plus an LF byte goes to
     * consoleOS in one write, and any error is dropped, including a null consoleOS before the
     * first constructor runs.
     */
    public static void prt(String str){
      if (logServer == null) {
        byte[] arr = str.getBytes();
        byte[] arrLF = new byte[arr.length + 1];
        System.arraycopy(arr, 0, arrLF, 0, arr.length);
        arrLF[arr.length] = 10;
        try {
            consoleOS.write(arrLF, 0, arrLF.length);
        } catch (Exception ex) { }
      } else {
        remotePrt(str);
      }
    }

    /**
     * The number that replaced '?' in a FILE log name, written into every file log line; it is -1
     * when no numbering was used.
     */
    static int logSN = -1;

    public static void remotePrt(String str) {
        
      // Setup runs under the rootTr lock once per reinitLog, while the write itself happens
      // outside the lock.
      synchronized (rootTr) {
        if (reinitLog) {
          if (logServer == null) return;
          // A '?' in the file name picks the first number whose file can be created. For 'FILE
          // /logs/ssm?.log' with ssm0.log present, ssm1.log is created and logServer becomes 'FILE
          // /logs/ssm1.log', so a later reinit reuses that file.
          if (logServer.length() >= 5 && logServer.substring(0, 5).compareToIgnoreCase("FILE ") == 0) {
            String logFid = logServer.substring(5);
            int n = logFid.indexOf('?');
            if (n >= 0) {
              String prefix = logFid.substring(0, n);
              String suffix = logFid.substring(n + 1);
              int i = 0;
              try {
                for (; ; ++i) {
                  if ((new File(prefix + i + suffix)).createNewFile()) {
                    break;
                 }
                }
              } catch (Exception ex) {  }
              logFid = prefix + i + suffix;
              logServer = "FILE " + logFid;
              logSN = i;
            }
            
            try {
              remoteConsoleFOS = new FileOutputStream(logFid);
            } catch (Exception ex) {
              try{ remoteConsoleFOS = new FileOutputStream("/SSMconsole.log");} catch (Exception ex2) {
                logServer = null; // neither opens: this line and the next go to the console, as when a log host can't be reached
                prt(str);
                return;
              }
            }
            // Any open TCP log session is closed once a log file is open.
            if (logSess != null) logSess.close();
          } else if (logServer.length() >= 5 && logServer.substring(0, 5).compareToIgnoreCase("LOG4J") == 0) {
            Class[] argClasses = { String.class };      
            Method mm = (Method)findMethod("org.apache.log4j.Logger", "getLogger", argClasses);
            Object[] args = { SSM.class.getName() };
            try {
              logger = mm.invoke(null, args);
              argClasses[0] = Object.class;
              logDebugMethod = (Method)findMethod("org.apache.log4j.Logger", "debug", argClasses);
            } catch (Exception ex) {
              logDebugMethod = null;
            }
          } else {
            // logServer is nulled while connecting, so prt calls made during connect print to the
            // console instead of coming back here. If no output stream results, it stays null and
            // later lines stay on the console; on success, a WRT XRS LOG tree is sent before
            // logServer is restored.
            remoteConsoleFOS = null;
            if (logSess == null || logSess.os == null) {
              if (logSess != null) logSess.close();
              String origLogServer = logServer;
              logServer = null;
              logSess = new SSMComTCP(origLogServer);
              if (logSess != null) {
                logSess.connect();
                if (logSess.os == null) {
                  return;
                }
              }
              logSess.comFormat = "Nob1";
              try {
                Tree tr = TrunkFactory.getNewTrunk((short) 0).getTree();
                tr.changeValue("WRT XRS LOG");
                logSess.sendObj(tr,0,0);
              } catch (UnsupportedTrunkTypeException e) {
                e.printStackTrace();
              }
              logServer = origLogServer;
            }
          }
          reinitLog = false;
        }
      }
      try {
        if (remoteConsoleFOS != null) {
          // A leading newline is written bare so that separator lines carry no prefix. The stamp
          // is the clock's last six millisecond digits plus 100000: 1234567890123 gives 890123 +
          // 100000 = 990123, followed by logSN.
          if (str.length() > 0 && str.charAt(0) == '\n') {
            str = str.substring(1);
            remoteConsoleFOS.write('\n');
          }
          long ts = (System.currentTimeMillis() % 1000000L) + 100000L;
          remoteConsoleFOS.write((ts + "," + logSN + " " + str + "\n").getBytes());
          remoteConsoleFOS.flush();
        } else if (logDebugMethod != null) {
          Object[] args = { str };
          logDebugMethod.invoke(logger, args);
        } else {
          // Each line is sent as length-prefixed chunks of at most 240 bytes, each with one length
          // byte, then a final record of length 1 holding '\n'. A 500-byte line goes out as chunks
          // of 240, 240 and 20.
          byte[] b = str.getBytes();
          int ln;
          for (int ind = 0; ind < b.length; ind += ln) {
            ln = Math.min(240, b.length - ind);
            len[0] = (byte) ln;
            logSess.os.write(len,0,1);
            logSess.os.write(b, ind, ln);
          }
          len[0] = 1;
          len[1] = '\n';
          logSess.os.write(len, 0, 2);
        }
      } catch (Exception ex) {
        // Any write failure, including having no open destination, forces setup again on the next
        // call.
        reinitLog = true;
      }
    }
}
