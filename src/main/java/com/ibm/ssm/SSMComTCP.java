/*
 * Provides the TCP transport between nodes. A listener thread binds a port and starts one RecvLoop
 * thread for each accepted connection. Each packet has a 12-byte header: a two-byte tag, a 16-bit
 * sequence number at bytes 2-3 (high bit set on responses), a 32-bit return code at bytes 4-7 and
 * a 32-bit body length at bytes 8-11, all big-endian, followed by the body. RecvLoop queues
 * responses for callers blocked in recvObj on the socket's monitor and runs every other packet as
 * a command. sendObj writes the header and body directly under the instance lock.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nob;
import com.ibm.ssm.tree.nob.Nobr;
import com.ibm.ssm.tree.nob.Ribo;
import com.ibm.ssm.util.RiboKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

/**
* SSMComTCP.recvObj reads directly from the stream when no RecvLoop delivers the responses for this
* TCP connection.
**/
public class SSMComTCP extends SSMCom implements Cloneable
{ public Tree comConfigNB;
  /**
   * Connected socket. recvObj and sendObj set it to null after read or write failures, and its
   * monitor is shared by RecvLoop and any recvObj caller waiting for a response.
   */
  public Socket sock;
  /**
   * Listening socket recorded by ListenLoop; closing it in release makes accept throw, which ends
   * the listen loop once isClosing is set.
   */
  public ServerSocket ssock;
  public InputStream is;
  public OutputStream os;

  /**
   * Filled by the string constructor for outgoing links; for accepted connections host holds the
   * peer as "ip,port".
   */
  public String host, port;
  /**
   * First port the listener tries; ListenLoop adds the offset of the port it actually bound.
   */
  public int listenPort=1808;
  /**
   * Port used by connect for outgoing connections.
   */
  public int portNum;

  public boolean useSSL;
  public boolean proxyMode=false;

  /**
   * When set, recvObj waits for this thread to deliver responses instead of reading the stream
   * itself.
   */
  public RecvLoop recvLoopInst;
  public long acceptTime;
  /**
   * Blocks recursion: a timeout in recvObj calls isServerAlive, which itself calls recvObj.
   */
  public boolean inIsServerAlive=false;
  /**
   * Updated after each complete body is read; toString reports its age in seconds.
   */
  public long lastRcvTime;
  /** When set, connect() loads the client key store itself. */
  public String clientCert=null;

  /**
   * Keystore file, password and provider are static, so the first constructor that sees a KEYSTORE
   * setting configures them for every instance.
   */
  public static String keyStoreFid;
  public static String keyStorePwd;
  public static Provider prov=null;


  /**
   * Listener instance that accepted this connection.
   */
  public SSMComTCP parentCom;



  /**
   * Used by ListenLoop through newInstance for each accepted connection, and by the string
   * constructor.
   */
  public SSMComTCP() { lastRcvTime=System.currentTimeMillis(); }

  /**
   * The SSL and PROXY keys turn their flags on whenever present, whatever their value; PORT must
   * parse as an int or the constructor throws.
   */
  public SSMComTCP(Tree configNB)
  { comConfigNB=configNB;
    pluginName=comConfigNB.name();
    lastRcvTime=System.currentTimeMillis();
    String str;
    if((str=comConfigNB.value("PORT"))!=null)
    { listenPort=Integer.parseInt(str);
    }
    if((str=comConfigNB.value("SSL"))!=null)
    { useSSL=true;
    }
    if((str=comConfigNB.value("PROXY"))!=null)
    { proxyMode=true;
    }
    // Setup the Security fileKeystore default values, in case not already set up.
    Bytes line=new Bytes();
    Bytes tok=new Bytes();
    // Runs only while no keystore is set; the first token of the KEYSTORE value is the password
    // and the second the file name.
    if(keyStoreFid==null && SSM.configTr.valueBytes("KEYSTORE",line)!=null)
    { if(line.parseTok(tok)!=null)
      { keyStorePwd=tok.toString();
        if(line.parseTok(tok)!=null)
        { keyStoreFid=tok.toString();
        }
      }
      prt("SSMComTCP registering RiboKeyStore with Security.addProvider");
      // Registering the provider lets KeyStore.getInstance("riboKey") in connect and getSSLFactory
      // find it, and the system properties make the default SSL factories use the same store.
      prov=new RiboKeyStore.RiboKeyStoreProvider();
      Security.addProvider(prov);
      System.setProperty("javax.net.ssl.keyStore",keyStoreFid);
      System.setProperty("javax.net.ssl.keyStorePassword",keyStorePwd);
    }
  }

  /**
   * Diagnostic that prints the resource URL of a class and its code source location, then returns
   * the URL as a string.
   */
  public static String whereIsClass(Class cls)
  { URL loc=cls.getResource('/'+cls.getName().replace('.', '/')+".class");
    CodeSource cs=cls.getProtectionDomain().getCodeSource();
    String codeLoc=cs==null?"??":cs.getLocation().toString();
    prt("class "+cls.getName()+": "+loc+"\n  "+codeLoc);
    return loc.toString();
  }

  /**
   * With SSL the default server factory binds only by port, so backlog and addr apply to plain
   * sockets alone; any exception reaches the caller, which lets ListenLoop move on to the next
   * port.
   */
  public ServerSocket getSock(int port, int backlog, InetAddress addr) throws Exception
  { ServerSocket sSock=null;
    if(useSSL)
    { try
      { SSLServerSocketFactory sslServerSocketfactory=(SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
        sSock=sslServerSocketfactory.createServerSocket(port);
      }
      catch(Exception exp1)
      { prt("Priv exp --- "+new PrivilegedActionException(exp1).getMessage());
        prt("Exception occurred .... "+exp1);
        exp1.printStackTrace();
        throw exp1;
      }
    }
    else
    { sSock=new ServerSocket(port,backlog,addr);
    }
    return sSock;
  }


  /**
   * Handles two command forms: STOP releases the first TCP communication listening on the given
   * port; otherwise it builds the plugin class named in the command definition by reflection and
   * starts its listener.
   */
  public static void cmdStart(SSMSessCtx sctx)
  { String resp=null;
    // If 'STOP' specified, stop the listener on the specified port
    if(sctx.parms.indexOf("STOP")>-1 || sctx.cmd.comparePrefix("STOP")==0)
    { Bytes line=(Bytes) sctx.cmdLine.clone();
      Bytes tok=new Bytes();
      line.parseTok(tok); // gobble STOP
      if(sctx.args.parseTok(tok)!=null)
      { String port=tok.toString();
        SSMCom sc=SSM.comList;
        SSMCom next;
        // Walks comList through comListNext and returns after releasing the first match.
        do // stop the first matching port from comList
        { next=sc.comListNext;
          if(sc instanceof SSMComTCP && (port==null || port.compareTo(""+((SSMComTCP) sc).listenPort)==0))
          { if(resp==null) resp="Stopping: ";
            resp+=sc+"\n";
            // isClosing is set before release so the IOException that accept then throws ends
            // ListenLoop instead of being retried.
            sc.isClosing=true;
            sc.release();
            sctx.sendResp(resp==null?"Didn't stop anything.":resp);
            return;
          }
          sc=next;
        } while(next!=null);
        resp="Couldn't find a communication session for port "+port+".";
      }
      else resp="Please specify the port number you want to stop listening on.";
      sctx.sendResp(resp==null?"Didn't stop anything.":resp);
      return;
    }

    Bytes cmdDef=sctx.cmdDefTr.valueBytes(new Bytes());
    // Get the class name
    Bytes className=cmdDef.parseTok(new Bytes());
    cmdDef.parseTok(className); // get the next token into place
    SSMComTCP plug=null;
    try
    { Class cl=Class.forName(className.toString());
      Class argsCl[]={SSM.classTree};
      Constructor constr=cl.getConstructor(argsCl);
      Tree cNB=(Tree) sctx.cmdDefTr.clone();
      Object argsO[]={cNB};
      plug=(SSMComTCP) constr.newInstance(argsO);
    }
    catch(Exception ex)
    { prt("SSM.SSM: Exception while creating instance of '"+className+"', "+ex.getMessage()
        +"\n"+SSMutil.stackTrace(ex));
    }
    if(plug!=null)
    { plug.listenLoop();
      resp="  Started "+sctx.cmdDefTr.name()+" service ("+className+")";
    }
    else resp="Failed to create "+sctx.cmdDefTr.name()+" service ("+className+")";
    sctx.sendResp(resp==null?"Didn't stop anything.":resp);
    
  }

  /**
   * Accepts "host,port" or "host:port"; for example "node7:2000" gives host "node7" and portNum
   * 2000, while "node7" alone uses listenPort, 1808 by default. A parse failure is only logged.
   */
  public SSMComTCP(String hostArg)
  { this();
    try
    { int i;
      if((i=hostArg.indexOf(','))==-1 && (i=hostArg.indexOf(':'))==-1)
      { host=hostArg;
        portNum=listenPort;
      }
      else
      { port=hostArg.substring(i+1);
        portNum=Integer.parseInt(port);
        host=hostArg.substring(0,i);
      }
      comId=pluginName+" "+host+","+portNum;
    }
    catch(Exception ex)
    { prt("  SSMComTCP constructor ex "+ex);
      ex.printStackTrace();
    }
  }




  /**
   * Resolves host and opens a plain or SSL socket, then takes its streams; returns false after
   * logging any failure. When clientCert is set, the TLS context is built from the static
   * keystore, so keyStoreFid and keyStorePwd must already be filled in.
   */
  public boolean connect()
  { InetAddress ia=null;
    boolean rc=false;
    try
    { ia=InetAddress.getByName(host);
      try
      { if(useSSL)
        { SSLSocketFactory sslsocketfactory;
          if(clientCert==null)
          { sslsocketfactory=(SSLSocketFactory)SSLSocketFactory.getDefault();
          }
          else
          { KeyManagerFactory keyManagerFactory=KeyManagerFactory.getInstance("SunX509");
            KeyStore keyStore=KeyStore.getInstance("riboKey");
            InputStream ksIS=new FileInputStream(keyStoreFid);
            keyStore.load(ksIS,keyStorePwd.toCharArray());
            ksIS.close();
            keyManagerFactory.init(keyStore, keyStorePwd.toCharArray());
            KeyManager[] kms=keyManagerFactory.getKeyManagers();
            // Only logs the X509 key managers; the array passes to the context unchanged.
            for(int ii=0;ii<kms.length;ii++)
            { if(kms[ii] instanceof X509KeyManager)
              { prt("  SSMComTCP.connect,km "+kms[ii]);
              }
            }

            SSLContext context=SSLContext.getInstance("TLS");
            context.init(kms, null, null);
            sslsocketfactory=context.getSocketFactory();
          }
          // The SSL socket is opened by host name, the plain one by the address resolved above.
          sock=sslsocketfactory.createSocket(host,portNum);
        }
        else sock=new Socket(ia,portNum);
        os=sock.getOutputStream();
        is=sock.getInputStream();
        rc=true;
      }
      catch(Exception ex)
      { prt("  SSMComTCP connect "+Thread.currentThread().getName()+' '+ia.getHostAddress()+","+portNum+" ex "+ex);
      }
    }
    catch(Exception ex)
    { prt("SSMComTCP(): InetAddress.getByname '"+host+"': "+ex);
    }
    return rc;
  }




  /**
   *  This gets called when the current communications is going to be eliminated.
   *  The descendent classes that need to free resources should do so, and then call this.release method.
   **/
  public void release()
  { if(is!=null) try{is.close();}catch(Exception ex){prt("SSMComTCP is.close ex: "+ex);}
    // Each close has its own try, so a failure on one stream does not stop the later closes or
    // super.release.
    if(os!=null) try{os.close();}catch(Exception ex){prt("SSMComTCP os.close ex: "+ex);}
    if(sock!=null) try{sock.close();}catch(Exception ex){prt("SSMComTCP sock.close ex: "+ex);}
    if(ssock!=null) try{ssock.close();}catch(Exception ex){prt("SSMComTCP ssock.close ex: "+ex);}
    super.release();
  }



  public Object clone()
  { Object obj=null;
    try{obj=super.clone();}
    catch(Exception ex){prt("SSMComTCP.clone super.clone failure "+ex);}
    // The copy gets a null session, so the original and the copy never share a session context.
    if(obj!=null) ((SSMComTCP) obj).sctx=null; // Make sure new session: the clone makes its own when it needs one
    return obj;
  }

  /**
   * Base for acceptTime, which is stored as milliseconds since this class was loaded.
   */
  public static long fileLogBaseTime=System.currentTimeMillis();
  public static int fileLogSeqn=0;
  public static FileOutputStream fileLog;

  /**
   * IP prefixes allowed to connect; null admits every peer.
   */
  public static String[] allowIP;

  /**
   * Formats milliseconds as seconds with three decimals, right-aligned to 11 characters for values
   * of up to 10 digits: 12345 becomes five spaces followed by "12.345", and 5 becomes ".005" after
   * seven spaces.
   */
  public static String logTime(long val)
  { String str=String.valueOf(val);
    if(str.length()<3) str="000".substring(str.length())+str;
    str="          ".substring(str.length())
       +str.substring(0,str.length()-3)
       +"."+str.substring(str.length()-3);
    return str;
  }

  /**
   * No timeout: with a RecvLoop it waits until notified, and a direct read keeps the socket's
   * current SO_TIMEOUT.
   */
  public Tree recvObj(TXinfo txInfo)
  { return recvObj(txInfo, 0);
  }

  /**
  *   Wait for up to <code>timeOut</code> ms for an object.
  *   Without a RecvLoop (or when called by the RecvLoop itself), the object is read directly from the stream;
  *   otherwise the response with the matching sequence number is taken from the RecvLoop's list.
  **/
  public Tree recvObj(TXinfo txInfo, int timeOut)
  { Tree tr=null;
    // Reads directly when no RecvLoop exists, when the caller is the RecvLoop itself (which passes
    // sn -1), or when the socket is gone.
    if(recvLoopInst==null || txInfo.sn==-1 || sock==null)
    { byte[] thdr=new byte[12];
      Nobr tk=null;
      // A timeout of 0 leaves the socket's existing read timeout unchanged.
      if(timeOut>0)
      { try{sock.setSoTimeout(timeOut);}
        catch(Exception ex){prt("SSMComTCP.recvObj.setSoTimeout ex: "+ex);}
      }
      /* Read the expected bytes, until the proper number have been read. */
      int len=thdr.length,off=0;
      try
      { int ii;
        // Keeps reading until all 12 header bytes arrive; a read timeout sends an Are You Alive
        // probe, and if no acknowledgement comes back the loop ends with fewer than 12 bytes and
        // null is returned.
        outerLoop: while(len>0)
        { ii=0;
          try{ii=is.read(thdr,off,len);}
          catch(SocketTimeoutException ex)
          { prt("  recvObj(hdr) timeout, sending Are You Alive msg to svr");
            // Inside a probe isServerAlive returns null immediately, so a timeout during the
            // probe's own read also ends the header loop.
            if(isServerAlive()==null) break outerLoop;
            if(timeOut>0)
            { try{sock.setSoTimeout(timeOut);}
              catch(Exception ex2){prt("SSMComTCP.recvObj.setSoTimeout2 ex: "+ex2);}
            }
            continue;
          }
          // A -1 from read means end of stream: the socket is closed and, since off stays below
          // 12, no object is built.
          if(ii>=0)
          { len-=ii;
            off+=ii;
          }
          else
          { if(sock!=null)
            { sock.close();
              sock=null;
            }
            else prt("SSMComTCP.recvObj: Sock was already null, trying to close");
            break;
          }
        }
        if(off==12)
        { if(txInfo!=null)
          { txInfo.sn=((thdr[2]&255)<<8)+(thdr[3]&255);
            txInfo.cmdrc=((thdr[4]&255)<<24)
                                       +((thdr[5]&255)<<16)
                                       +((thdr[6]&255)<<8)
                                       +(thdr[7]&255);
          }
          // The length is assembled big-endian; a value over 10,000,000 or negative from the top
          // bit is only logged and dumped, the body is not read, and null results.
          len=((thdr[8]&255)<<24)+((thdr[9]&255)<<16)
             +((thdr[10]&255)<<8)+(thdr[11]&255);
          if(len>10000000 || len<0)
          { prt("SSMComTCP.recvObj response length is bad; "+len);
            Ribo.hexdump(thdr);
          }
          else
          { tk=new Nobr();
            tk.arr=new byte[len];
            off=0;
            while(len>0)
            { ii=is.read(tk.arr,off,len);
              if(ii>=0)
              { len-=ii;
                off+=ii;
              }
              else throw new IOException("Premature end of "+tk.arr.length+" byte obj, need "+len+" more.");
            }
            // sendObj takes the whole array length as the packed length when freeList is not
            // positive, so -1 marks the full array as data.
            tk.freeList=-1;
            lastRcvTime=System.currentTimeMillis();
          }
        }
      }
      catch (NegativeArraySizeException ex)
      { prt("SSMComTCP.recvObj: Negative Array Size "+len+".");
      }
      
      catch (UnknownHostException ex)
      { prt("SSMComTCP.recvObj: Unknown host '"+host+"'.");
      }
      catch(SocketException ex)
      { // If unable to read, drop the socket
        // On a socket error the socket is dropped, a thread waiting on the session's send queue is
        // woken, and the session is released so later calls start fresh.
        sock=null;
        if(sctx==null) prt("SSMComTCP.recvObj (sctx null) ex: "+ex+"\n"+SSMutil.stackTrace(ex));
        else if(sctx.sendQ!=null)
        { synchronized(sctx.sendQ) // if someone waiting for response, tell him it's never gonna come..
          { sctx.sendQ.notify();
            sctx.sendQ=null;
          }
        }
        if(sctx==null) prt("  SSMComTCP.recvObj called, but sctx null when trying to release.");
        else
        {  sctx.release();
           sctx=null;
        }
        tk=null;
      }
      catch(NullPointerException npEx)
      { prt("  SSMComTCP.recvObj Null ptr: "+npEx+"\n"+SSMutil.stackTrace(npEx));
      }
      catch(RuntimeException e)
      { e.printStackTrace();
        prt("  SSMComTCP.recvObj RunTimeException: "+e.getMessage());
      }
      catch(Exception e)
      { e.printStackTrace();
        prt("  SSMComTCP.recvObj Exception: "+e.getMessage());
        tk=null; // a body cut short is dropped, not run
      }

      if(tk!=null)
      { try{tk.nbArr[0]=(tk.arr[8]==0?9:4);}
        catch(Exception e){}
        tr=tk.getTree();
      }
    }
    else // responses are delivered by the RecvLoop thread; wait for the matching one
    {
      try
      { long until=System.currentTimeMillis()+timeOut;
        Socket s=sock; // the RecvLoop wakes its waiters on this monitor when it ends, and sock may be null by then
        while(true)
        { synchronized(s)
          { SSMSessCtx.TXjob rxObj=recvLoopInst.rxObjList;
            if(rxObj!=null)
            { prt("    TCPrecvObj looking for "+txInfo.sn
                +", seeing "+((rxObj.txSN&0x8000)>0?"resp ":"")+(rxObj.txSN&0x7fff));
              // Responses carry the high bit, so XOR with 0x8000 recovers the request number: a
              // queued txSN of 0x8005 matches sn 5.
              if(txInfo.sn==(rxObj.txSN^0x8000))
              { recvLoopInst.rxObjList=rxObj.next;
              }
              else
              { SSMSessCtx.TXjob prevRxJob=rxObj;
                // Scans the rest of the list while keeping the previous node so a match can be
                // unlinked; rxObj ends as null when nothing matches.
                while(true)
                { if((rxObj=rxObj.next)==null) break;
                  if(txInfo.sn==(rxObj.txSN^0x8000))
                  { prevRxJob.next=rxObj.next;
                    break;
                  }
                  prevRxJob=rxObj;
                }
              }
              if(rxObj!=null)
              { txInfo.cmdrc=rxObj.cmdrc;
                tr=rxObj.tr;
                prt("    TCPrecvObj got obj "+txInfo.sn+" ("+Thread.currentThread().getName()+")");
                break;
              }
            }
            // This waits on the same sock monitor that RecvLoop uses with notifyAll. A timeout of
            // 0 waits until notified. The loop leaves on a match, once timeOut has passed, or when
            // the connection is closed (the RecvLoop has ended); null is returned then.
            long left=until-System.currentTimeMillis();
            if(timeOut>0 && left<=0 || s.isClosed())
            { prt("  !! TCP recvObj loop wait timed out.");
              break;
            }
            prt("    TCPrecvObj wait for recvLoop "+txInfo.sn+" ("+Thread.currentThread().getName()+")");
            // wait releases the socket monitor, which lets RecvLoop push a new response and call
            // notifyAll while this thread sleeps.
            s.wait(timeOut>0?left:0);
          }
        }
      }
      catch(Exception ex){prt("  SSMComTCP.recvObj wait ex: "+ex);}
    }
    return tr;
  }

  // Special point-to-point message exchanged between SSM nodes.
  public String isServerAlive()
  { if(inIsServerAlive) return null;
    String resp=null;
    try
    { Tree tr;
      inIsServerAlive=true;
      tr=TrunkFactory.newTree();
      tr.changeValue("HELLO AYA "+(sctx!=null?sctx.sessionId:"(noSctx)")+" "+comId);
      // The probe number is masked to 15 bits so the high bit stays free to mark the answer as a
      // response.
      sendObj(tr,16729,++SSMComTCP.ayaSeqn & 0x7fff);
      tr.release();
      TXinfo txInfo=new TXinfo();
      // Wait ten seconds for the acknowledgement 'ack'
      if((tr=recvObj(txInfo, 10000))!=null)
      { resp=tr.list();
        prt("  isServerAlive resp: "+SSMutil.getTimestamp()+" "+sock.getSoTimeout()+" "+resp);
        tr.release();
      }
    }
    catch(Exception ex){prt("SSMComTCP.isServerAlive ex: "+ex);}
    finally{inIsServerAlive=false;}
    return resp;
  }
  public static int ayaSeqn=747;

  /**
  *   Writes the object directly to the output stream, not through the send queue.
  *   A comFormat whose fourth character is '1' selects the Nob1 format, otherwise a Nobr packet is sent.
  **/
  public int sendObj(Tree obj,int cmdrc, int sn)
  { int rc=0;
    byte[] thdr=new byte[12];
    int len; // length of the packed data that follows the header
    byte[] data;
    if(comFormat!=null && comFormat.length()>3 && comFormat.charAt(3)=='1')
    { thdr[0]=0x47;thdr[1]=0x4d;thdr[2]=0x50;thdr[3]=0x0a;
      Nob nob1Obj=obj.exportNob();
      // An empty export is replaced by a Nob with one empty entry so pack still produces a body.
      if(nob1Obj.arr==null)
      { nob1Obj=new Nob();
        nob1Obj.add("");
      }
      len=nob1Obj.pack();
      data=nob1Obj.arr;
    }
    else
    { thdr[0]=0x6e;thdr[1]=0x62;
      // Only the low 16 bits of sn are sent, high byte first, matching how recvObj decodes bytes
      // 2-3.
      thdr[2]=(byte)((sn>>8)&0xff);thdr[3]=(byte)(sn&0xff);
      Nobr packedTk=null;
      if(obj instanceof NB)
      { packedTk=((NB) obj).pack();
      }
      else // not an NB tree, copy it into one first
      { Tree tr=TrunkFactory.newTree();
        tr.changeValue(obj.valueBytes(new Bytes()));
        tr.copySub(obj);
        packedTk=((NB) tr).pack();
      }
      // The packed data ends at freeList when it is positive; otherwise the whole array is sent.
      len=packedTk.freeList>0?packedTk.freeList:packedTk.arr.length;
      data=packedTk.arr;
    }
    try
    { Nobr.STFBV(thdr,4,cmdrc);
      Nobr.STFBV(thdr,8,len);
      // Locking the instance keeps header and body together when several threads, such as RecvLoop
      // sending an acknowledgement and a command sending its reply, write to the same stream.
      synchronized(SSMComTCP.this)
      { os.write(thdr);
        os.write(data,0,len);
      }
    }
    catch(Exception ex)
    { prt("  SSMComTCP.sendObj ex, "+ex+"\n"
       +"  closed sock  sending: "+obj.list()+"\n"+SSMutil.stackTrace(ex));
      os=null;
      sock=null;
      if(sctx==null) prt("  SSMComTCP.sendObj ex, sctx is null. ?");
      else
      { prt("  ||sess closed, send DISCONNECTION cmd to "+sctx.wrt);
        // If sending the DISCONNECTION command fails again on this connection, isClosing is
        // already set, so the failure is logged instead of recursing.
        if(isClosing)
        { prt("!!SSMComTCP.sendObj: Connection disconnection loop, sending:\n"
            +obj.list());
        }
        else
        { isClosing=true;
          Tree t=(new Nobr()).getTree();
          t.changeValue("WRT "+sctx.wrt+" DISCONNECTION");
          SSM.procCmd(sctx,t);
          t.release();
        }
      }
      // Wakes any thread waiting on the session's send queue so it does not block for a reply that
      // cannot arrive.
      if(sctx!=null && sctx.sendQ!=null) // if someone waiting for response, tell him it's never gonna come..
      { synchronized(sctx.sendQ)
        { sctx.sendQ.notify();
          sctx.sendQ=null;
        }
      }
      rc=-1;
    }
    return rc;
  }

  /**
   * Returns immediately; binding and accepting happen on the new thread.
   */
  public void listenLoop()
  { Thread th=new ListenLoop(this);
    th.start();
  }

  /**
   * Starts a receiver only once and only when a socket exists, returning the running instance in
   * every case.
   */
  public Thread recvLoop(int sn)
  { if(recvLoopInst==null)
    { if(sock==null) prt("!! SSMComTCP.recvLoop: Attempt to start recvLoop with sock==null");
      else
      { recvLoopInst=new RecvLoop(this,sn);
        if(recvLoopInst!=null) recvLoopInst.start();
      }
    }
    else prt("SSMComTCP.recvLoop: RecvLoop is already running on "+this);
    return recvLoopInst;
  }

  /**
   * Thread that binds the listening port and turns each accepted socket into a new communication
   * with its own RecvLoop.
   */
  public static class ListenLoop extends Thread
  { SSMComTCP listenCom;
    public ListenLoop(SSMComTCP listenComArg)
    { super();
      listenCom=listenComArg;
      listenCom.comId="(listener "+listenCom.pluginName+" "+listenCom.listenPort+")"; 
    }

    /**
     * Without WAITFORPORT it tries ports listenPort to listenPort+9 once each; with it, a failure
     * sleeps 60 s and i is reset so the loop retries only the first port.
     */
    public void run()
    { boolean waitForPort=listenCom.comConfigNB.value("WAITFORPORT")!=null;
      try
      { int i=0;
        ServerSocket ssock=null;
        for(i=0;i<10;i++)
        { try
          { byte[] anyAddr={0,0,0,0};
            InetAddress anyAddress=InetAddress.getByAddress(anyAddr);
            ssock=listenCom.getSock(listenCom.listenPort+i,20,anyAddress);
            listenCom.ssock=ssock;
            break;
          }
          catch(Exception ex){}
          if(waitForPort)
          { try{Thread.sleep(60000L);}catch(Exception ignore){}
            i=-1; // start again with the first port
          }
        }
        if(ssock==null)
        { prt("SSMComTCP FAILED TO BIND TO APPROPRIATE SOCKET(" +listenCom.listenPort+"+)");
          return;
        }
        // Records the port actually bound, for example 1810 when 1808 and 1809 were taken.
        listenCom.listenPort+=i;
        {String nm="-listenLoop-init-"+(waitForPort?"waitForPort-":"");
        setName(listenCom.pluginName+nm+listenCom.listenPort);}
        prt("  (SSMCom"+listenCom.pluginName+" listenLoop starts for port "+listenCom.listenPort+")");
        setName(listenCom.pluginName+"-listenLoop-"+listenCom.listenPort); // Expose the listening port
        int connNum=0;
        i=0;
        outer:
        while(true)
        { try
          { Socket sock=ssock.accept();
            // Creates a new instance of the listener's own class so subclass behaviour carries
            // over, then copies the settings a connection needs; comConfigNB is not copied.
            SSMComTCP newCom=listenCom.getClass().newInstance();
            newCom.parentCom=listenCom;
            newCom.proxyMode=listenCom.proxyMode;
            newCom.acceptTime=System.currentTimeMillis()-fileLogBaseTime;
            newCom.sock=sock;
            newCom.pluginName=listenCom.pluginName;
            newCom.useSSL=listenCom.useSSL;
            if(sock==null) prt("!!SSMcomTCP.RecvLoop socket doesn't exist!!");
            else
            { InetSocketAddress sa=(InetSocketAddress) sock.getRemoteSocketAddress();
              String reqIp=sa.getAddress().getHostAddress();
              newCom.host=reqIp+","+sa.getPort();
              if(allowIP!=null)
              { IPfind:
                { for(int ii=0;ii<allowIP.length;ii++)
                  { if(reqIp.startsWith(allowIP[ii])) break IPfind;
                  }
                  prt(newCom.pluginName+": not allowing request from: "+reqIp);
                  sock.close();
                  continue outer;
                }
              }
            }
            sock=null;
            // connNum numbers the connections for thread names.
            newCom.recvLoopInst=new RecvLoop(newCom,connNum++);
            newCom.recvLoopInst.start(); // a thread
            i=0;
          }
          catch (IOException ex)
          { if (listenCom.isClosing) break outer;
            prt("ioexception " + ex);
            if (++i > 4)
            {
              try { Thread.sleep(1000 * i); }
              catch (Exception exp1) { }
            }
          }
        }
      }
      catch (Exception ex)
      { prt("Exception "+ex); }
    }
  }


  /**
   * Per-connection thread that reads every packet, queues responses for waiting callers and runs
   * every other packet as a command on the connection's session.
   */
  public static class RecvLoop extends Thread
  { public SSMSessCtx.TXjob rxObjList;
    SSMComTCP com;
    public int cn;
    public TXinfo rxInfo;


    public RecvLoop(SSMComTCP comArg, int cnArg)
    { com=comArg;
      cn=cnArg;
      rxInfo=new TXinfo();
    }

    public ProcCmds pcObj;

    public void run()
    { SSMSessCtx.TXjob rxObj;
      // The socket is kept locally because com.sock can be set to null before the final notifyAll.
      Socket s=com.sock;
      try
      { com.comId=com.pluginName+" "+com.host+">"+com.sock.getLocalPort();
        setName(com.pluginName+"-recvLoop-"+com.comId+"-"+cn);
        com.is=com.sock.getInputStream();
        com.os=com.sock.getOutputStream();
        while(true)
        { rxObj=new SSMSessCtx.TXjob(null,-1,true);
          // An sn of -1 makes recvObj read straight from the stream even though recvLoopInst is
          // set.
          rxInfo.sn=-1;
          rxObj.tr=com.recvObj(rxInfo);
          if(rxObj.tr==null) break;
          rxObj.cmdrc=rxInfo.cmdrc;
          rxObj.txSN=rxInfo.sn;
          byte[] arr=((Nobr) rxObj.tr.getTrunk()).arr;
          // The leading body bytes select the format; comFormat is recorded so sendObj answers in
          // the same format, and packets matching the third check are skipped.
          if(arr[0]==78 && arr[1]==111)
          { if(com.comFormat==null) com.comFormat="Nobr";
          }
          else if(arr[0]==Nob.FT4 || arr[0]==Nob.FT2)
          { ((Nobr) rxObj.tr.getTrunk()).importNob(); 
            com.comFormat="Nob1";
          }
          else if(arr[0]==83 && arr[1]==75 && arr[2]==73 && arr[3]==80) continue;
          // A set high bit marks a response: it is queued and waiters are woken, and it is never
          // run as a command.
          if((rxInfo.sn&0x8000)==32768)
          { 
            prt("  TCP RecvLoop got response from txSN "+(rxInfo.sn&0x7fff)
            +((rxInfo.sn&0x8000)==32768?"R":"")+" "+getName());
            Bytes v=rxObj.tr.valueBytes(new Bytes());
            // Only the first 200 characters of the value are logged.
            if(v.length()>200) v.end=v.off+200;
            prt("  --"+v); 
            // if there is a session, update LBApp lastUsed
            if(com.sctx!=null)
            { LBapp.updateLastUsed(com.sctx.wrt,com.sctx.sessionId);
            }
            else prt("  !!SSMComTCP.recvLoop.run got response, but can't updatd lastUsed, no SCTX");
            // This is a return response..  If there is someone waiting, let him have it..
            synchronized(com.sock)
            { rxObj.next=rxObjList;
              rxObjList=rxObj;
              com.sock.notifyAll();
            }
            continue;
          }
          // got a new request object...
          SSMSessCtx sc=com.sctx;
          // The session is created on the first request and kept for the life of the connection;
          // only the plugin named TCP gets comNotify.
          if(sc==null)
          { sc=com.sctx=new SSMSessCtx();
            sc.com_2=com;
            if(com.pluginName.compareTo("TCP")==0) sc.comNotify=com;
          }
          // A probe is answered by reusing its tree as the acknowledgement, sent back with the
          // high bit set on the sequence number so the prober's recvObj recognises it as a
          // response.
          if(rxObj.cmdrc==16729) // HELLO AYA
          { // If Are You Alive hello, send a response but DON'T ACTIVATE ANY COMMAND
            LBapp.updateLastUsed(sc.wrt,sc.sessionId);
            prt("    AYA ping: "+rxObj.tr.list());
            rxObj.tr.changeValue("I'm here"); // This is an 'ack' to the 'are you alive'
            com.sendObj(rxObj.tr,0, rxObj.txSN|0x8000);
            rxObj.tr.release();
          }
          else // A regular client request
          { synchronized(sc)
            { sc.cmdrc=rxObj.cmdrc;
              sc.rxSN=rxObj.txSN;
              int origrxSN=sc.rxSN;
              sc.sentResponse=false;
              if(pcObj==null) SSM.procCmds(sc,rxObj.tr);
              else pcObj.procCmds(sc,rxObj.tr);
              rxObj.tr.release();
              rxObj.tr=null;
              if(origrxSN!=sc.rxSN)
              { prt("  ++rxSN got changed!");
              }
            }
          }
        }
      }
      catch(Exception ex)
      { prt("  TCP-recvLoop ex " + ex+"\n"+SSMutil.stackTrace(ex)); }
      // When a communications loop ends, release its resources
      if (com.sctx!=null)
      { if(com.sctx!=null && com.sctx.sessionId.length()==0)
        { com.sctx.release();
        }
      }
      // Once reading stops, a session whose sessionId is empty has been released, and the streams
      // and sockets are now closed before waiting callers are woken.
      com.release();
      synchronized(s) // a caller waiting in recvObj for a response stops waiting
      { s.notifyAll();
      }
    }
  }






  /**
   * Routes all logging through SSM.prt.
   */
  public static void prt(String str){ SSM.prt(str); }

  /**
   * Adds the seconds since the last complete packet was received.
   */
  public String toString()
  { long age=(System.currentTimeMillis()-lastRcvTime)/1000L;
    return super.toString()+", lastRcv "+age;
  }

  // Wraps each sent object in a WRT TCPSUBS NEWS command for the configured host.
  public static class SSMComTCPSubs extends SSMComTCP
  { public static String webServerHost;

    public SSMComTCPSubs(String host) { super(host); }

    /**
     * On first use, reads HOST from the configuration and turns "h,p" into "h:p" (for example
     * "web,8080" becomes "web:8080"); then places the object's subtree under a new root whose
     * value names that host and the session's ACTORNAME, so a session must exist.
     */
    public int sendObj(Tree obj,int cmdrc, int txSN)
    { if(webServerHost==null)
      { webServerHost=SSM.configTr.value("HOST");
        int ii=webServerHost.indexOf(',');
        if(ii>=0) webServerHost=webServerHost.substring(0,ii)+':'+webServerHost.substring(ii+1);
      }
      Tree tr=TrunkFactory.newTree();
      String actorName=sctx.tr.value("ACTORNAME");
      tr.addSelect(null,"WRT TCPSUBS NEWS "+webServerHost+" "+actorName);
      tr.copySub(obj);
      tr.parent();
      int rc=super.sendObj(tr,cmdrc,txSN);
      tr.release();
      return rc;
    }
    
  }


  /**
   * Loads the key file through the riboKey keystore type, so the provider must already be
   * registered, and wraps each X509 key manager so the alias given by clientCert is used; returns
   * the server socket factory of the resulting TLS context.
   */
  public static SSLServerSocketFactory getSSLFactory(File pKeyFile, String keyStorePwd, String clientCert, String clientCertPwd) throws Exception
  { KeyManagerFactory keyManagerFactory=KeyManagerFactory.getInstance("SunX509");
    KeyStore keyStore=KeyStore.getInstance("riboKey");
    InputStream keyInput=new FileInputStream(pKeyFile);
    keyStore.load(keyInput,keyStorePwd.toCharArray());
    keyInput.close();
    keyManagerFactory.init(keyStore, keyStorePwd.toCharArray());
    KeyManager[] kms=keyManagerFactory.getKeyManagers();
    for(int i=0;i<kms.length;i++)
    { if(kms[i] instanceof X509KeyManager)
      { kms[i]=new RiboKeyStore.AliasForcingKeyManager((X509KeyManager) kms[i], clientCert, clientCertPwd);
      }
    }
    SSLContext context=SSLContext.getInstance("TLS");
    context.init(kms, null, null);
    return context.getServerSocketFactory();
  }





}
