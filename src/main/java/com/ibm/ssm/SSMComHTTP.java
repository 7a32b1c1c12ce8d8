/*
 * Reads one message from a socket connection and turns it into a command Tree, then writes replies
 * back in the same framing. The first four bytes pick the protocol: binary "Nobr", "nb" or "GMP\n"
 * frames go to nobrRecv, and anything else is parsed as an HTTP request or response. For HTTP
 * requests, recvObj reads the request line and headers into reqHdrTr and looks up the first path
 * segment in the static DIRMAP tree. That entry decides whether to forward the request, cache a
 * remote file, serve a local file through hndOldStyle, or build a WRT command with decodeCmd and
 * stringToTree. buf holds socket bytes that are read but not yet consumed, and fillBuf, readLine,
 * nobrRecv and getContent all share it. comFormat, set while receiving, later chooses the encoder
 * in sendObj, and mimeType and sendCookie each apply to one reply only.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.MalformedTrunkException;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.UnsupportedTrunkTypeException;
import com.ibm.ssm.tree.dom.DomTree;
import com.ibm.ssm.tree.nob.NB;
import com.ibm.ssm.tree.nob.Nob;
import com.ibm.ssm.tree.nob.Nobr;
import com.ibm.ssm.tree.nob.Ribo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.GregorianCalendar;

/**
Handles communications over the SSM Communications Protocol,
sometimes called SSM-HTTP because it can use either
a pure socket connection (for server-to-server communications)
or can use a socket connection created by a web browser.<p>
*/

public class SSMComHTTP extends SSMComTCP {

  /**
   * sendObjHTTP and sendObjXML reset this to null after writing, so it applies to a single
   * response; hndOldStyle sets text/plain for its not-found replies.
   */
  public String mimeType; // set this before calling sendHTTP to change resp to other than text/html

  /**
   * Receive buffer whose off..end range holds socket bytes not yet consumed; fillBuf moves that
   * range to index 0 before reading more, and recvObj recreates a 2048-byte array if it is null.
   */
  Bytes buf;

  /**
   * The first child, which has an empty name, holds the raw request or status line; the other
   * children are header names in upper case with their values. It is replaced on every request and
   * is read again while the reply is sent (RANGE, callback, log).
   */
  public Tree reqHdrTr;

  public String respSent;
  
  /**
   * Only sendObjHTTP writes this as a Set-Cookie header, and it then clears it, so each cookie
   * goes out once.
   */
  public String sendCookie;  // set this to NAME=VALUE to send this cookie

  /**
   * recvObjPoll sets this in milliseconds on a POLL, on the session's com_2 connection.
   */
  public long timeOfLastPoll;   // last poll or req from a client

  /**
   * When true and a request has no Content-Length, recvObj assumes 10240 bytes, and getContent
   * keeps growing its array by 10 KiB until the stream ends.
   */
  public boolean readToClose = false;

  /**
   * Built on first use from SSM.configTr selected at DIRMAP, and shared by every connection.
   * Lookups always work on a clone so that selecting a child does not move this cursor.
   */
  public static Tree dirMap;

  /** create SSMCom space */
  public SSMComHTTP() { prt("  SSMComHTTP(parent) constructor called"); buf = new Bytes(new byte[2048],0,0); }


  /** for the parent */
  public SSMComHTTP(Tree configTrArg) {
    super(configTrArg); // calls open
    // With no port in the configuration, the listener defaults to the standard HTTP port.
    if (listenPort == 0) listenPort = 80;
    // A HOMEPAGE setting replaces the static homepageOID, which is used when a request URL has no
    // first path segment.
    String id = comConfigNB.value("HOMEPAGE");
    if (id != null) homepageOID = id;
    // MAXAGE defaults to 86400 seconds, and "0" leaves out Cache-Control. Because httpRespPrefix
    // is static, the choice applies to every connection's file responses.
    String age = configTrArg.value("MAXAGE");
    if (age == null) age = "86400";
    if (age.compareTo("0") != 0) httpRespPrefix = httpRespPrefixBase+"Cache-Control: max-age="+age+"\r\n";
  }

  /** for the children */
  public SSMComHTTP(String hostArg) {
    // The comma is tried before the colon: "srv,9000" and "srv:9000" both give host srv and port
    // 9000, and a bare "srv" uses listenPort. A non-numeric port throws NumberFormatException out
    // of the constructor.
    int ii=0;
    if ((ii=hostArg.indexOf(',')) == -1 && (ii=hostArg.indexOf(':')) == -1) {
      host = hostArg;
      portNum = listenPort;
    } else {
      port = hostArg.substring(ii+1);
      portNum = Integer.parseInt(port);
      host = hostArg.substring(0,ii);
    }
    // A name that cannot be resolved is only logged, and sock, is and os stay unset.
    InetAddress ia = null;
    try {
      ia = InetAddress.getByName(host);
    } catch (Exception ex) {
      prt("SSMComHTTP constructor, ex: InetAddress.getByname '"+host
        +"': "+ex);
    }
    if (ia == null) {
      prt("SSMComHTTP failed to resolve address: '"+hostArg+"'");
    } else {
      try { 
        // A refused or failed connection is only logged, so the object exists without streams.
        sock = new Socket(ia, portNum);
        os = sock.getOutputStream();
        is = sock.getInputStream();
      } catch (ConnectException ex) {
        prt("  Failed to connect to " + ia+","+portNum);
      } catch (IOException ex) {
        prt("  SSMComHTTP open ex "+ex);
        ex.printStackTrace();
      }
    }
  }

  /**
   * The copy is shallow apart from buf: each clone gets its own 130-byte receive array, so clones
   * never read into a shared buffer; readLine and fillBuf cope with any buffer size.
   */
  public Object clone() {
    SSMComHTTP newObj = null;
    try {
      newObj = (SSMComHTTP)super.clone();
      newObj.buf = new Bytes(new byte[130],0,0);
    } catch (Exception ex) {
      prt("SSMComHTTP.clone ex: "+ex);
      ex.printStackTrace();
    }
    return newObj;
  }
  /** release this to the free list. */
  public void release() {
    // The header tree belongs to this connection, so it is freed together with it.
    super.release();
    if (reqHdrTr != null && reqHdrTr.validTree()) reqHdrTr.release();
  }
  
  /**
   * The timeout is ignored; reading blocks the same way as the one-argument form.
   */
  public Tree recvObj(TXinfo rxInfo, int timeOut) {
    return recvObj(rxInfo);
  }

  /**
   * When set, every request body with a length is parsed as SSMCMD text, whatever its
   * Content-Type.
   */
  public static boolean hackOn = false;
  
  /** receive an object - if it is Nobr its just like SSMComTCP, if HTTP,
    then TXinfo rxInfo is not valid */
  public Tree recvObj(TXinfo rxInfo) {
    // firstTok is reused: first for the HTTP verb, then for the path segment used as the DIRMAP
    // key and WRT target.
    Bytes line = new Bytes();
    Bytes firstTok = new Bytes();
    Tree dirDefTr = null;
    Tree rc = null;
    // Resets the fields so a reply cannot carry a sequence number or return code from an earlier
    // message.
    rxInfo.cmdrc = 0;
    rxInfo.sn = 0;
    if (buf == null) buf = new Bytes(new byte[2048],0,0);
    // Leftover bytes from an earlier message are discarded. fillBuf then returns -1 at end of
    // stream or on an IOException, and recvObj returns null.
    buf.end = buf.off = 0;
    int frc = fillBuf();
    boolean isResponse = false;
    
    done:
    if (frc != -1) {
      // With fewer than four bytes in the first read, the peek is skipped and the data is still
      // parsed as an HTTP line, with comFormat unchanged.
      if (buf.off + 4 > buf.end) {
        prt("SSMComHTTP.recvObj: Don't have enough data to peek to determine what protocol is being used.");
      } else {
        int b0 = buf.arr[buf.off];
        int b1 = buf.arr[buf.off+1];
        int b2 = buf.arr[buf.off+2];
        int b3 = buf.arr[buf.off+3];
        // All three binary framings share one 12-byte header layout; nobrRecv reads the first byte
        // to tell "nb" apart, and fills rxInfo itself.
        if (b0 == 'N' && b1 == 'o' && b2 == 'b' && b3 == 'r') {
          rc = nobrRecv(b0, rxInfo);
          return rc;
          
        } else if (b0 == 'n' && b1 == 'b') {
          rc = nobrRecv(b0, rxInfo);
          
          return rc;
        } else if (b0 == 'G' && b1 == 'M' && b2 == 'P' && b3 == '\n') {
          rc = nobrRecv(b0, rxInfo);
          
          return rc;
        } else {
          // A message that starts with "HTTP" is a response to a request this side sent, so its
          // first line is a status line, not a verb and URL.
          if (b0 == 'H' && b1 == 'T' && b2 == 'T' && b3 == 'P') {
            isResponse = true;
          }
          // sendObj answers with sendObjHTTP unless hndHttpComRequest or hndPathLevel later switch
          // comFormat to JSWRAP or REQ.
          comFormat = "HTTP";
        }
      }
      if (readLine(line)) {
        if (reqHdrTr != null) reqHdrTr.release();
        reqHdrTr = new NB();
        // The line is stored before URL decoding, so the header tree and the access log keep what
        // the client actually sent.
        reqHdrTr.add(null,line);
        try {
          // The whole line is decoded before it is split into tokens, so encoded slashes and
          // spaces act as separators too; if decoding fails, the raw line is kept.
          line.set(URLDecoder.decode(line.toString(),"UTF-8"));
        } catch (Exception ex) {
          prt("!!SSMComHTTP.recvObj: URLDecoder.decode ex: "+ex);
        }
        // This takes the verb (or HTTP version) off the line, which then starts with the URL.
        line.parseTok(firstTok);
        // When the URL starts with "!", as in "GET /!ABC/rest", the segment after "!" (ABC) is
        // parsed into firstTok and so takes the place of the verb below.
        if ((line.arr[line.off+1] == '!' || line.arr[line.off+2] == '!') && line.length() > 3) {
          if (line.arr[line.off] == ' ') line.off++;
          if (line.arr[line.off] == '/') line.off++;
          if (line.arr[line.off] == '!') line.off++;
          line.parseTok(firstTok,'/');
        }
        // get the first part
        String cmd=null;
        Bytes httpVerb = null;
        Bytes ext = new Bytes();
        // For a response, the second token is the numeric status, stored as cmdrc; a non-numeric
        // status leaves cmdrc at 0.
        if (isResponse) {
          line.parseTok(firstTok);
          try {
            rxInfo.cmdrc = Integer.parseInt(firstTok.toString());
          } catch (Exception ex) {
          }
          recvObjHdrs();
          
        } else {
          // Keeps the verb's range before firstTok is parsed again for the first path segment.
          httpVerb = new Bytes(firstTok.arr, firstTok.off, firstTok.end);
          int ii;
          // slip off " HTTP/x"
          for (ii=line.end-1; ii >0 && line.arr[ii] != ' '; ii--);
          if (ii+5 < line.arr.length && line.arr[ii+1]=='H' && line.arr[ii+2] == 'T' && line.arr[ii+3] == 'T'
              && line.arr[ii+4] == 'P' && line.arr[ii+5] == '/') {
            line.end = ii;
          }
          
          // get the filename if the URL includes it
          if (line.off < line.end && line.arr[line.off] == ' ') line.off++;
          // Array.clone gives path its own bytes, so the slash-to-space rewrite below does not
          // change it; path keeps the URL form for DIRMAP handling and file names.
          Bytes path = new Bytes(line.arr.clone(),line.off,line.end);
          String tmp = null;
          // Slashes become spaces, so path segments become command tokens. At the first '?', the
          // line is rebuilt with " QUEST " and the query with '&' turned into spaces, so
          // "a/b?x=1&y=2" yields the tokens a b QUEST x=1 y=2.
          for (ii=line.off; ii<line.end; ii++) {
            int cc;
            if ((cc=line.arr[ii]) == '/')line.arr[ii] = ' ';
            if (cc == '?' && tmp == null) {  // we've found the question mark
              int off = line.off;
              tmp = line.substring(ii+1-off).replace('&', ' ');
              tmp = line.substring(0-off,ii-off)+" QUEST "+tmp;
              line = new Bytes(tmp);
              line.off = off;
            }
          }
          // Headers must be read before the OPTIONS reply and before the SSMCMD, COOKIE and
          // CONTENT-LENGTH lookups below.
          recvObjHdrs();
          // A CORS preflight is answered at once, and the returned SKIP tree is handed back
          // instead of a command.
          if (httpVerb.compareTo("OPTIONS") == 0) {
            rc = hndOptionsResp(line);
            break done;
          } else {
            
            // go to the last level.  if its not SSMCMD, just move on
            if (reqHdrTr.select("SSMCMD")) {
              reqHdrTr.valueBytes(line);
              reqHdrTr.parent();
            }

            // get first token - maybe "START"
            line.parseTok(firstTok);

            // An empty first segment means the site root, so homepageOID becomes the target and
            // the DIRMAP lookup is skipped.
            if (firstTok.off < firstTok.end) {
              String dir = firstTok.toString().toUpperCase();
              // If there is no configuration tree yet, an empty CONFIG child is created under a
              // clone of the root. A missing DIRMAP is only logged.
              if (dirMap == null) {
                if (SSM.configTr == null) {
                  SSM.configTr = (Tree)SSM.rootTr.clone();
                  SSM.configTr.addSelect("CONFIG",null);
                }
                dirMap = (Tree)SSM.configTr.clone();
                if (!dirMap.select("DIRMAP")) { prt("!! No 'DIRMAP' attribute found in SSMCONFIG object.\n"); }
              }
              // The clone is released at the end of recvObj; the helpers select deeper levels on
              // it.
              dirDefTr = (Tree)dirMap.clone();
              if (dirDefTr.select(dir)) {
                Bytes dirTag = new Bytes();
                dirDefTr.valueBytes(dirTag);
                // Example: path "/docs/a/b.html" with a folder entry leaves "/a/b.html" for
                // hndOldStyle, while a '-' entry gets "a/b.html"; with no second segment, path
                // becomes empty.
                if (path.charAt(0) == '/') path.off++;
                int sl = path.indexOf('/'); // a folder keeps the '/' before the rest, a '-' entry gets the rest
                path.off = sl < 0 ? path.end : path.off + sl + (dirTag.charAt(0) == '-' ? 1 : 0);
                // Entries that don't start with '-' are always served as files. A '-' entry falls
                // back to hndOldStyle too when hndHttpComRequest returns false (a -cache hit or a
                // FILE level), with dirTag rewritten by that call. hndOldStyle always returns
                // null.
                if (dirTag.charAt(0) != '-' || !hndHttpComRequest(dirDefTr,dirTag,path,rxInfo,line,httpVerb,firstTok)) {
                  rc = hndOldStyle(firstTok, dirTag, path);
                  if (rc != null) prt("  Post hndOldStyle recvObj rc = "+rc);
                  break done;
                }
                // The helpers empty firstTok once they have written the reply themselves, and
                // recvObj then returns null.
                if (firstTok.length() == 0) break done;
              }
            } else {
              firstTok.set(homepageOID);
            }
            // The parsed token is only used for its offset: line is reset to it, so the session id
            // stays in the command text, while recvObjPoll reads the id and key from its own copy.
            if (httpVerb.compareTo("POLL")==0 || httpVerb.compareTo("REQ")==0) {
              Bytes tok = line.parseTok(new Bytes());
              sctx = recvObjPoll(this, line, httpVerb);
              line.off = tok.off;
            }
            // Fresh Nobr-backed tree that will receive the parsed command.
            rc = getNewNobr().getTree();
            // if in proxy mode, set command - we haven't relsolved local OID yet
            if (proxyMode) {
              prt("Handle proxy: "+firstTok+" "+path);
              // In proxy mode the command carries the verb and the undecoded URL path, because the
              // local object has not been resolved yet.
              rc.changeValue("WRT PROXY "+httpVerb+" "+path);
            } else {
                  
              // make the command
              cmd = decodeCmd(rxInfo, line, httpVerb, firstTok.toString());
              // decodeCmd gives text such as "WRT NOTES LIST", and stringToTree turns it, plus any
              // \1 attributes, into rc.
              stringToTree(new Bytes(cmd),rc);  // parses the line that starts the HTTP request
            }
            
            // if we have a cookie coming in, set session context to that
            Bytes cookie = reqHdrTr.valueBytes("COOKIE",new Bytes());
            if (cookie != null) {
              Bytes tok = new Bytes();
              Bytes name = new Bytes();
              // Cookies are split at ';' and each is split at '=' into name and tok; only an LTPA
              // cookie is acted on.
              while ((cookie.parseTok(tok,';')) != null) {
                tok.trim().parseTok(name, '=');
                if (name.compareTo("LTPA") == 0) {
                  String ltpa = tok.toString();
                  prt("    UIF: SSMComHTTP.recvObjHTTP: Verify LTPA for Single Sign On, "+ltpa);
                  // The LTPA value is looked up as a child of LOGGEDIN under the root tree, and
                  // that child's value becomes the session identity in sctx.iam.
                  Tree tr = (Tree)SSM.rootTr.clone();
                  if (tr.select("LOGGEDIN")) {
                    if (tr.select(ltpa)) {
                      if (sctx == null) {
                        prt("!! SSMComHTTP.recvObj: sctx is null when trying to set LTPA");
                        sctx = new SSMSessCtx();
                        sctx.com_2 = this;
                      }
                      sctx.iam = tr.valueBytes(new Bytes());
                    }
                  }
                  // The root clone is released whether or not the lookup matched.
                  tr.release();
                }
              }
            }
          }
        }
        // Without readToClose, a missing Content-Length means no body is read.
        String val = reqHdrTr.value("CONTENT-LENGTH");
        if (val == null && readToClose) val = "10240";
        try {
          int contentLen;
          // A non-numeric length throws into the catch below, which logs it and returns rc as
          // already built.
          if (val != null && (contentLen = Integer.parseInt(val)) > 0) {
            // getContent starts from the body bytes already sitting in buf after the headers.
            Bytes content = getContent(contentLen);
            Bytes contentType = new Bytes();
            Bytes boundary = new Bytes();
            // contentType gets the media type before ';', and boundary keeps the rest, for example
            // " boundary=----x".
            Bytes tok=reqHdrTr.valueBytes("CONTENT-TYPE",new Bytes());
            if (tok != null) {
              tok.parseTok(contentType,';');
              boundary.set(tok.arr,tok.off,tok.end);
            }
            // An SSMCMD body is appended to the command text and parsed again into rc, so the
            // body's \1 attributes join the command.
            if (hackOn || contentType.compareToIgnoreCase("SSMCMD") == 0) {
              stringToTree(new Bytes(cmd+" "+content),rc);
              prt("    tr "+rc.list());
            } else if (contentType.compareToIgnoreCase("application/json") == 0) {
              // A JSON body replaces rc with a new tree built from the command plus the JSON text.
              rc = SSM.flatToTree(new Bytes(cmd+" "+content),null);
            } else if (contentType.compareToIgnoreCase("multipart/form-data") == 0) {
              // content type is "multipart/form-data; boundary=---------------------------41184676334"
              boundary.parseTok(tok,'=');
              // Parts are delimited by "--" plus the boundary value, so boundary=abc is searched
              // for as "--abc".
              boundary.set("--"+boundary.toString());
              prt("  boundary? '"+boundary+"'");
              int ii;
              boolean firstPart = true;
              // The first delimiter only ends the preamble. Each later delimiter ends one part,
              // whose headers become children of a CONTENT child and whose body becomes CONTENT's
              // value, after which the command is parsed again into rc.
              while ((ii=content.indexOf(boundary)) >= 0) {
                int partEnd = content.off+ii;
                if (firstPart) {
                  firstPart = false;
                  content.off += partEnd+boundary.length();
                  if (content.charAt(0) == '\r') content.off++;
                  if (content.charAt(0) == '\n') content.off++;
                  continue;
                }
                rc.addSelect("CONTENT",null);
                // for each part, read lines unti l a blank line, record key-value pairs
                int end;
                // Part header lines are read up to a blank line; tok gets the name before ':', and
                // str keeps the rest, trimmed.
                while ((end=content.indexOf('\n')) >= 0) {
                  // read a line
                  Bytes str = new Bytes(content.arr,content.off,content.off+end);
                  if (str.arr[str.end-1]=='\r') str.end--;
                  str.parseTok(tok,':');
                  content.off += end+1;
                  if (tok.length() == 0) break;
                  rc.add(tok, str.trim());
                }
                end = partEnd;
                // The CRLF in front of a delimiter belongs to the delimiter, not to the part body.
                if (content.arr[end-1] == '\n') end--;
                if (content.arr[end-1] == '\r') end--;
                // With a CMDINBODY header, the CONTENT child is dropped and the root value becomes
                // the command followed by the remaining content.
                if (reqHdrTr.valueBytes("CMDINBODY",ext) != null) {
                  rc.delete();
                  rc.parent();
                  rc.changeValue(cmd+" "+content);
                  stringToTree(new Bytes(cmd), rc);
                } else {
                  rc.changeValue(content.arr,content.off,end-content.off);
                  rc.parent();
                  stringToTree(new Bytes(cmd), rc);
                }
                // Skips past the delimiter and its line ending; the closing "--abc--" is not found
                // again, so the loop ends there.
                content.off = partEnd + boundary.length();
                if (content.charAt(0) == '\r') content.off++;
                if (content.charAt(0) == '\n') content.off++;
              }
            } else if (content.comparePrefix("Nobr\0") == 0) {
              SSMutil.ByteIS bis = new SSMutil.ByteIS(content);
              Trunk tk = TrunkFactory.getNewTrunk(bis);
              rc = tk.getTree();
            } else if (isResponse) {
              rc = TrunkFactory.newTree();
              rc.changeValue(content);
            } else {
              // Any other body is attached as a CONTENT child, and the command is then parsed onto
              // the same tree.
              rc = TrunkFactory.newTree();
              rc.add(contentBytes,content);
              stringToTree(new Bytes(cmd),rc);
            }
          }
        } catch (Exception ex) {
          prt("  recvObj content ex: "+ex
            +"\n"+SSMutil.stackTrace(ex));
        }
      }
      
    } else {
      rc = null;
    }
    // Frees the DIRMAP clone on every path through the method except the early binary returns,
    // which never create it.
    if (dirDefTr != null) dirDefTr.release();
    return rc;
  }
  
  
  
  /** handles an OPTION request for HTML5 handshake.  Must respond, then
    read the next request */
  public Tree hndOptionsResp(Bytes line) {
  	// The requested headers and the origin are echoed back, so the browser's preflight passes for
  	// exactly what it asked; Max-Age lets it cache the answer for 86400 seconds.
  	String requestedHeaders = reqHdrTr.value("ACCESS-CONTROL-REQUEST-HEADERS");
  	String requestedOrigin = reqHdrTr.value("ORIGIN");
    Tree respTr = new NB();
    respTr.changeValue("options response");
    respTr.addSelect("HEADER",null);
    respTr.add("Connection","keep-alive");
    respTr.add("Access-Control-Allow-Methods","*");
    respTr.add("Access-Control-Allow-Headers", requestedHeaders);
  	respTr.add("Access-Control-Allow-Origin", requestedOrigin);
    respTr.add("Access-Control-Max-Age", "86400");
    // sendObj needs the cursor at the root. With comFormat HTTP, the HEADER branch of sendObjHTTP
    // writes these headers with the default "HTTP/1.0 200 OK" line, because no STATUS is set.
    respTr.root();
    sendObj(respTr,0,0);
    respTr.release();
    // The first four bytes of the new trunk are overwritten with "SKIP", so the returned tree can
    // be told apart from a received command.
    Tree skipTr = new NB();
    byte[]arr = ((Nobr)skipTr.getTrunk()).arr;
    arr[0] = 'S';
    arr[1] = 'K';
    arr[2] = 'I';
    arr[3] = 'P';
    
    return skipTr;
  }

  /** read a block of data */
  private Bytes getContent(int contentLen) {
    // br is the count of body bytes already buffered, capped at contentLen. Example: 500 buffered
    // and contentLen 100000 give an initial 10740-byte array, which then doubles to 21480, 42960,
    // 85920, and finally 100000.
    int br = Math.min(buf.length(),contentLen);
    Bytes content = new Bytes(new byte[Math.min(contentLen, br+10*1024)],0,br); // grows as the data comes, not to the length a client names
    System.arraycopy(buf.arr,buf.off, content.arr, 0, br);
    try {
      while (true) {
        // When the array is full: readToClose grows it by 10 KiB with no limit, otherwise it
        // doubles up to contentLen, and a full array of contentLen bytes ends the loop.
        if (content.end >= content.arr.length ) {
          if (readToClose || content.arr.length < contentLen) {
            byte[]newArr = new byte[readToClose ? content.arr.length+10*1024 : (int)Math.min(contentLen, 2L*content.arr.length)];
            System.arraycopy(content.arr,0,newArr,0,content.arr.length);
            content.arr = newArr;
          } else break;
        }
        // End of stream ends the loop, so a body shorter than declared is returned short; when
        // contentLen is no more than what was buffered, no read happens at all.
        br = is.read(content.arr, content.end, content.arr.length-content.end);
        if (br == -1) break;
        content.end += br;
      }
    } catch (Exception ex) {
      prt("SSMComHTTP.getContent ex: "+ex);
    }
    return content;
  }
  /** handle the specifics of a POLL or REQ verb.  This might be also called
    in other places where we don't essentially don't have TCP data from the
    input line yet read.  */
  public static SSMSessCtx recvObjPoll(SSMCom thisCom, Bytes line, Bytes verb) {
    SSMSessCtx sctx = null;

    // Works on a copy of the line's range, so the caller's line keeps its offset.
    Bytes pollLine = new Bytes();
    pollLine.set(line.arr,line.off,line.end);
    Bytes sid = new Bytes();
    pollLine.parseTok(sid);
    Bytes skey = new Bytes();
    pollLine.parseTok(skey);
    SSMSessCtx sc = SSM.sctxList;
    // Linear search of the global session list. An id match with the wrong key is logged and ends
    // the search, so a fresh context with the supplied id and key is used instead.
    for (sc=SSM.sctxList; sc != null; sc = sc.sctxListNext) {
      if (sc.sessionId.compareTo(sid) == 0) {
        if (sc.sessionKey.compareTo(skey) != 0) {
          prt("!! Invalid sessionKey "+skey+" should be "+sc.sessionKey+" (for sessionId "+sc.sessionId+")");
          break;
        } else {
          sctx = sc;
          break;
        }
      }
    }
    if (sctx == null) {
      sctx = new SSMSessCtx();
      sctx.com_2 = thisCom;
      sctx.sessionId = sid;
      sctx.sessionKey = skey;
    }
    // set up for the polling if this is a POLL
    if (verb.arr[verb.off] == 'R') {
      sctx.com_2 = thisCom;
    } else {
      sctx.comNotify = thisCom;
      if (sctx.com_2 instanceof SSMComHTTP) ((SSMComHTTP)sctx.com_2).timeOfLastPoll = System.currentTimeMillis();
    }
    return sctx;
  }


  /** read headers */
  private void recvObjHdrs() {
    Bytes b = new Bytes();
    Bytes tag = new Bytes();
    // Stops at the blank line that ends the header block, or at end of stream.
    while (readLine(b) && b.length() > 0) {
      // "Content-Type: text/plain" is stored as CONTENT-TYPE with value "text/plain"; one colon
      // and one space are stripped, and repeated headers are each added.
      b.parseTok(tag,':');
      tag.toUpperCase();
      if (b.length() > 0 && b.arr[b.off] == ':') b.off++;
      if (b.length() > 0 && b.arr[b.off] == ' ') b.off++;
      reqHdrTr.add(tag,b);
    }
  }

  /** do main part of decoding the command, to shift code elsewhere */
  public String decodeCmd(TXinfo rxInfo, Bytes line, Bytes verb,
                          String dir) {
    String locidPhrase = null;
    String s;
    // CMDRC and SEQN headers override rxInfo; values that are not numbers are ignored.
    if ((s = reqHdrTr.value("CMDRC")) != null) {
      try {
        rxInfo.cmdrc = Integer.parseInt(s);
      } catch (Exception ex) {
      }
    }
    if ((s = reqHdrTr.value("SEQN")) != null) {
      try {
        rxInfo.sn = Integer.parseInt(s);
      } catch (Exception ex) {}
    }
    // A dot in the target splits off a node id: "NOTES.N5" targets NOTES and appends " NODE N5".
    int ii = dir.indexOf('.');  // nail on LOCID
    if (ii > 0) {
      locidPhrase = " NODE "+ dir.substring(ii+1);
      dir = dir.substring(0,ii);
    }
    String cmd;
    line.trim();
    // NOWRT sends the rest of the line as the command, or the verb when it is empty. Otherwise
    // "GET /NOTES/LIST" becomes "WRT NOTES LIST", an empty rest gives "WRT NOTES GET", and a
    // target of WRT leaves the target empty.
    if (dir.compareToIgnoreCase("NOWRT") == 0) { // just issue the command
      cmd = (line.length()>0?line:verb).toString();
    } else {     // make a WRT
      if (dir.compareToIgnoreCase("WRT") == 0) dir = "";
      cmd = "WRT "+dir+" "+(line.length()>0?line:verb);
    }
    if (locidPhrase != null) cmd += locidPhrase;
    Bytes ext = new Bytes();
    // A CMD header is appended as extra command text.
    if (reqHdrTr.valueBytes("CMD",ext) != null) cmd = cmd +" "+ext;
    return cmd;
  }
  /** read a line, breaks at the newline
   */
  public boolean readLine(Bytes b) {
    boolean rc = false;
    byte[] frag = null;
    int start=0;
    try {
      fill:
      while (buf.off < buf.end || fillBuf() >= 0) {
        start = buf.off;
        int c;
        while (buf.end > buf.off) {
          c = buf.getByte();
          // getByte advances buf.off, so after the break buf.off is just past the newline.
          if (c == '\n') break fill;
        }
        // Without a newline in the buffered data, those bytes are saved in frag and the buffer is
        // refilled, so a line can be longer than buf.
        if (frag == null) {
          if (buf.end - start < 0) prt("ERROR");
          frag = new byte[buf.end-start];
          System.arraycopy(buf.arr,start,frag,0,frag.length);
        } else {
          byte[]newFrag = new byte[frag.length+(buf.end-start)];
          System.arraycopy(frag,0,newFrag,0,frag.length);
          System.arraycopy(buf.arr,start,newFrag,frag.length,buf.end -start);
          frag = newFrag;
        }
      }
      // The line is start up to buf.off plus any saved fragments, copied into a new array that b
      // owns.
      if (frag == null) {
        b.arr = new byte[buf.off-start];
        System.arraycopy(buf.arr,start,b.arr,0,b.arr.length);
      } else {
        b.arr = new byte[frag.length+buf.off-start];
        System.arraycopy(frag,0,b.arr,0,frag.length);
        System.arraycopy(buf.arr,start,b.arr,  frag.length,buf.off-start);
      }
      b.off = 0;
      b.end = b.arr.length;
      // Zero bytes only happen when the stream ends before any data, and that counts as no line.
      if (b.length() == 0) {
        rc = false; // null bytes should cause a discard
      } else {
        // The LF and then the CR are stripped, so a blank "\r\n" gives a true return with length
        // 0, which recvObjHdrs uses to stop.
        if (b.end > 0 && b.arr[b.end-1] == '\n') b.end--;
        if (b.end > 0 && b.arr[b.end-1] == '\r') b.end--;
        rc = true;
      }
    } catch (Exception ex) {
      prt("  SSMComHTTP.readLine: ex "+ex);
      ex.printStackTrace();
    }
    return rc;
  }
  public int fillBuf() {
    int rc=0;
    try {
      // Moves the unread bytes to index 0 so the read appends after them and buf.off is 0
      // afterwards.
      if (buf.off < buf.end) {
        System.arraycopy(buf.arr,buf.off,buf.arr,0,buf.length());
        buf.end = buf.length();
        buf.off = 0;
      } else buf.off = buf.end = 0;
      // Returns the count read, 0 when the buffer is already full, and -1 at end of stream or
      // after an IOException, which also clears sock.
      if (buf.end < buf.arr.length) {
        rc = is.read(buf.arr, buf.end, buf.arr.length-buf.end);
        if (rc > 0) {
          buf.end += rc;
        }
      }
    }
    catch (IOException e) {
      sock = null;
      rc = -1;
    }
    return rc;
  }
  public int fillBuf(Bytes bf) {
    int rc=0;
    try {
      // Same compaction and read as fillBuf, but into the given Bytes; nobrRecv uses it to read
      // straight into the object array.
      if (bf.off < bf.end) {
        System.arraycopy(bf.arr,bf.off,bf.arr,0,bf.length());
        bf.end = bf.length();
        bf.off = 0;
      } else bf.off = bf.end = 0;
      if (bf.end < bf.arr.length) {
        rc = is.read(bf.arr, bf.end, bf.arr.length-bf.end);
        if (rc > 0) {
          bf.end += rc;
        }
      }
    }
    catch (IOException e) {
      prt("  SSMComHTTP.recvObj: IOexception '"+e+"' for host "+host+".");
      sock = null;
      rc = -1;
    }
    return rc;
  }
  /** recv a lean Nobr type object whose 12 byte header is in buf.
   
  For the 'nb' form the sequence number is in bytes 2-3; the command rc is
  in bytes 4-7 and the length of the object in bytes 8-11.
  */
  public Tree nobrRecv(int mode, TXinfo rxInfo) {
    Nobr tk = null;
    // The whole 12-byte header must already be in buf; nothing more is read to complete it.
    if (buf.length() < 12) {
      prt("SSMComHTTP.nobrRecv: Can't find 12 bytes for header");
    } else {
      // buf.off is 0 here because recvObj's fillBuf starts the data at index 0. Only the 'nb' form
      // carries a sequence number, in bytes 2-3 big-endian, and the other forms get 222.
      if (mode=='n') rxInfo.sn = ((buf.arr[2]&255)<<8) + (buf.arr[3]&255);
      else rxInfo.sn = 222;
      rxInfo.cmdrc = ((buf.arr[4]&255)<<24) + ((buf.arr[5]&255)<<16)
                    + ((buf.arr[6]&255)<<8) + (buf.arr[7]&255);
      // Big-endian length in bytes 8-11: 00 00 01 00 gives 256.
      int len = ((buf.arr[buf.off+8]&255)<<24) + ((buf.arr[buf.off+9]&255)<<16)
                    + ((buf.arr[buf.off+10]&255)<<8) + (buf.arr[buf.off+11]&255);
      buf.off += 12;
      // Accepts 0 to 6,000,000 bytes; a length with the high bit set comes out negative and is
      // rejected the same way, and the method returns null.
      if (len > 6*1000*1000 || len < 0) {
        prt("SSMComHTTP.recvObj response length too large "+len);
      } else {
        tk = new Nobr();
        tk.freeList = -1;
        tk.arr = new byte[len];
        Bytes b = new Bytes(tk.arr,0,0);
        int i;
        // Object bytes that arrived with the header are copied first, then the rest is read
        // directly into the object array.
        if ((i=Math.min(buf.length(),b.arr.length)) > 0) {
          System.arraycopy(buf.arr,buf.off,b.arr,0,i);
          b.end = i;
          buf.off += i;
        }
        while (b.end < b.arr.length && fillBuf(b) >= 0);
        if (b.end < b.arr.length) {
          prt("SSMComHTTP.nobrRecv: Failed to fill "+b.arr.length
            +" byte object, only got "+b.end);
          return null; // a body cut short is dropped, not run
        }
        i = 4;
        if (tk.arr[i+4] == 0) i += 5;
        tk.nbArr[0] = i; // blast the first slot off of the free list
      }
    }
    Tree tr;
    if (tk == null) {
      tr = null;
    } else {
      // An object that doesn't start with 'N' is imported and answered in Nob1 (GMP) framing,
      // otherwise in Nobr, so sendObjNobr replies in the framing it received.
      if (tk.arr[0] != 'N') {
        comFormat = "Nob1";
        tk.importNob();
      } else comFormat = "Nobr";
      tr = tk.getTree();
    }
    return tr;
  }


  /** parse an NB, from \1 separated tags to interleaved commands and attributes */
  public static void stringToTree(Bytes b, Tree tr) {
    // Input is commands separated by \2. Within a command, the text before the first \1 is flat
    // command text, and each following \1 segment is "NAME value". "WRT X GET\1COLOR red" runs
    // flatToTree on "WRT X GET" and adds COLOR=red to tr.
    int i=b.off;
    int start;
    int j,k;
    int cmdEnd;
    int attrStart;
    String nam;
    String val;
    boolean multiCmdMode = false;
    while (i < b.end) {
      start = i;
      j = i;
      while (i < b.end && b.arr[i] != 2) i++;
      // The flag sticks once a \2 is seen, so every command, the last one included, gets its own
      // child; with no \2, the single command is applied to tr itself.
      if (i < b.end) multiCmdMode = true; // this will determine if we go through this more than once
      if (multiCmdMode) tr.addSelect((Bytes)null,null);
      // now from start to i (eating the \2) should be the command
      cmdEnd = i;
      attrStart = j;
      // each \1 tag is an attribute
      while (j < i) {
        while (j<i && b.arr[j] != 1) j++; // i is an absolute
        // Only the first segment starts at start, so only it is treated as command text.
        if (attrStart == start) {
          cmdEnd = j;
          Bytes flat = new Bytes(b.arr,start,cmdEnd);
          SSM.flatToTree(flat,tr); // update the object
        } else {
          // gotta populate the tag/attr set
          k = attrStart; // find space
          while (k < j && b.arr[k] != ' ') k++;
          // The name is upper-cased; a segment with no space gives a null value.
          nam = new String(b.arr,attrStart,k-attrStart).toUpperCase();
          k++;
          if (k < j) val = new String(b.arr,k,j-k); else val = null;
          prt("    attr '"+nam+"': "+(val==null?"(null)":
            "'"+val.substring(0,Math.min(val.length(),250))+"'"));
          tr.add(nam,val);
        }
        // Steps over the \1 so the next segment starts after it.
        j++;
        attrStart = j;
      }
      // In multi-command mode, returns to the parent and steps over the \2 to the next command.
      if (!multiCmdMode) break;
      tr.parent();
      i++;
      j = i;
    }
  }

  /** This method handles HTTP communication requests based on the abilities
    and protocolDef communications object.  These are used to provide security
    and some interoperability with the web browsers as well as the capability
    to access data by pseudo URL.
<pre>
  returns false if original caller should handle it, true if done.
</pre>
  */
  private boolean hndHttpComRequest(Tree defTr, Bytes dirTag,
     Bytes url, TXinfo rxInfo, Bytes cmd,
     Bytes httpVerb,   // GET, POST, etc
     Bytes firstTok) { // gets reset to zero if done
    Bytes tok  = new Bytes();
    // The first word of the DIRMAP entry picks the mode, and dirTag is left holding the rest of
    // the entry.
    dirTag.parseTok(tok);
    if (dirTag.off < dirTag.end && dirTag.charAt(0) == ' ') dirTag.off++;
    // -forward walks nested DIRMAP levels one URL segment at a time.
    if (tok.compareTo("-forward") == 0) { // it's a URL
      return hndPathLevel(defTr, httpVerb, dirTag, firstTok, url);
    } else if (tok.compareTo("-prefix") == 0) { // it's a URL
      // -prefix makes the rest of the entry the WRT target and the URL path, with slashes kept,
      // the command: "-prefix NOTES" with path "a/b" gives "WRT NOTES a/b".
      firstTok.set(dirTag.toString());
      cmd.set(url.toString());
      return true;
    } else if (tok.compareTo("-cache") == 0) {
      // -cache names a folder under SSM.baseDir. An existing file, or a name that normalizes
      // outside that folder, returns false so hndOldStyle serves or rejects it from there.
      dirTag.parseQTok(tok);
      File ff = new File(SSM.baseDir +'/'+tok.toString() +'/'+url);
      if (ff.exists() || !isUnderDir(SSM.baseDir+"/"+tok, ff.getPath())) { // hndOldStyle serves it from the cache folder
        dirTag.set(SSM.baseDir+"/"+tok);
        return false;
      } else {
        // send the request and get the file up and running
        Tree cmdTr = TrunkFactory.newTree();
        cmdTr.changeValue("READ "+tok+'/'+url);
        // Otherwise the file is read from CENTRALSERVER, or from the server named by the entry's
        // next token, sent to the client and written into the cache folder.
        String server = SSM.rootTr.value("CENTRALSERVER");
        if (server == null) {
          dirTag.parseTok(tok);
          server = tok.toString();
        }
        Tree tr = SSMCom.cmdReply(server, cmdTr);
        tr.select("CONTENT");
        sendObj(tr,0, rxInfo.sn | 0x8000); // or in bit 0x8000 telling cmdrc to skip case test
        tr.valueBytes(tok);
        SSMutil.writeFile(ff.getAbsolutePath(),tok);
        tr.release();
        // Empty firstTok tells recvObj the reply has already been sent.
        firstTok.end = firstTok.off;
        return true;
      }
    }
    
    // Any other '-' mode expects the line "cmdrc sn verb target ...". A non-numeric cmdrc becomes
    // -234, while a non-numeric sn throws NumberFormatException out of this method.
    cmd.parseTok(tok);
    try {
      rxInfo.cmdrc = Integer.parseInt(tok.toString());
    } catch (Exception ex) {
      rxInfo.cmdrc = -234;
    }
    cmd.parseTok(tok);
    rxInfo.sn = Integer.parseInt(tok.toString());
    cmd.parseTok(httpVerb);
    cmd.parseTok(firstTok);
    // Replies to this form are sent as JSON wrapped in a JavaScript call by sendObjJS.
    comFormat = "JSWRAP";
    return true;
  }

  /** handle the URL action */
  private boolean hndPathLevel(Tree defTr, Bytes httpVerb, Bytes dirTag, Bytes firstTok,
                                Bytes url) {
    Bytes tok = new Bytes();
    // One leading slash is stripped before the next segment is parsed.
    if (url.length() > 0 && url.charAt(0) == '/') url.off++;
    
    // if we have another level, add it and recurse
    
    int origUrlOff = url.off;
    url.parseTok(tok,'/');
    int ii;
    // A segment such as "a?x=1" is cut to "a", and url is reset to point at "?x=1", so the query
    // stays with the remaining URL.
    if ((ii = tok.indexOf('?')) >= 0) {
      Bytes frag = new Bytes();
      tok.parseTok(frag,'?');
      url.off = origUrlOff+ii;  // reset the parse - leaving the '?'
      tok = frag;
    }
    String testDir = tok.toString().toUpperCase();
    // A matching child descends one DIRMAP level, consuming the segment; otherwise url is
    // restored, so the unmatched segment stays in it.
    if (defTr.select(testDir)) return hndPathLevel(defTr,httpVerb, dirTag, firstTok,url);
    url.off = origUrlOff;

    // A leading "-forward" word is skipped, then the next word is the keyword and the rest is its
    // argument.
    Bytes def = defTr.valueBytes(new Bytes());
    if (def.charAt(0) == '-') def.parseTok(tok);
    def.parseTok(tok);  // now tok has the keyword, def, the end of the line
    def.trim();
    // FILE hands off to hndOldStyle with the argument as its directory; the offset steps back one
    // byte so the remaining path starts with '/' again.
    if (tok.compareToIgnoreCase("FILE") == 0) {
      dirTag.set(def.toString());  // (the 'tag' was the filename)
      url.off--;  // "rewind" the slash
      prt("  hndPathLevel use oldStyle: "+dirTag+" -> "+url);
      return false;
    }
    boolean addSlash = url.length() > 0 && url.charAt(0) != '?';
    url.set(def+(addSlash?"/":"")+url);  // concat command and url
    Tree cmdTr = TrunkFactory.newTree();
    cmdTr.changeValue(url);
    cmdTr.add("CMD",httpVerb.toString());
    cmdTr.addSelect("HEADER",null);
    reqHdrTr.prepChildScan();
    int contentLen=0;
    // Client headers are copied to the outgoing request, except the unnamed request-line child and
    // HOST; a non-numeric CONTENT-LENGTH throws here.
    while (reqHdrTr.next()) {
      String name = reqHdrTr.name();
      if (name.length() == 0 || name.compareTo("HOST")==0) continue;
      String val = reqHdrTr.value();
      if (name.compareTo("CONTENT-LENGTH")==0) contentLen = Integer.parseInt(val);
      cmdTr.add(name,val);
    }
    reqHdrTr.parent();
    cmdTr.parent();
    if (contentLen > 0) {
      Bytes content = getContent(contentLen);
      cmdTr.add(bodyBytes,content);
    }
    cmdTr.add("NOREDIRECTS",null);
    
    Tree hdrTr = TrunkFactory.newTree();
    prt("\n\n");
    // After the call, hdrTr's value is used as the status line and its children as the response
    // headers.
    Bytes resp = LBcmds.httpsCmd(null, null, cmdTr, hdrTr);
    // now set up response
    cmdTr.changeValue(resp);
    cmdTr.deleteChildrenExcept(null);
    String status = hdrTr.value();
    cmdTr.add("STATUS", status);
    cmdTr.addSelect("HEADER",null);
    cmdTr.copySub(hdrTr);
    cmdTr.parent();
    cmdTr.add(bodyBytes,resp);
    // REQ makes sendObj call sendObjReq, which writes STATUS as the first line and recomputes
    // Content-Length from BODY.
    comFormat = "REQ";
    prt("  hndPathLevel used URL: "+url+", status "+status+", len "+resp.length());
    // now send
    sendObj(cmdTr,0, 0);
    cmdTr.release();
    hdrTr.release();
    defTr.parent();
    // Empty firstTok tells recvObj that the reply was already sent.
    firstTok.end = firstTok.off;  // reset
    return true;
  }
  /**
   * Shared child names used when building request and reply trees.
   */
  public static Bytes bodyBytes = new Bytes("BODY");
  public static Bytes contentBytes = new Bytes("CONTENT");
  public static Bytes postBytes = new Bytes("POST");

  /**
   * Matched to extMime by index (26 entries each). A MIME value starting with '!' is a marker that
   * hndOldStyle routes to procDitaFile instead of sending the file.
   */
  public static String[] extList = {"jpg","jpeg","gif","js","jar","class","html","css","xml","xsl","tiff","png","mpg", "mpeg", "mov","flv", "mp4","wmv","avi","3gp","rss","mp3","mid","json","dita","ditamap"};
  public static String[] extMime = {"image/jpeg","image/jpeg","image/gif","application/x-javascript","application/java-archive","x/class","text/html","text/css","text/xml","text/x-xslt","image/tiff", "image/png","video/mpeg","video/mpeg", "video/quicktime","video/x-flv","video/mp4","video/x-ms-wmv","video/avi","video/3gpp","application/rss+xml","audio/mpeg","audio/mid","application/json","!dita","!dita"};
//  FLV  video/x-flv
//  MP4  video/mp4
//  3GP  video/3gpp
//  all     *.mp3         sound audio
//  all     *.mid         midi sound audio
  /**
    At this level we have an OID and we can check consistency.  We must also
    deal with deep directory access.  And finally this will be most likely
    the spot we handle "browsing" requests.<p>
    <p>
    This is now more the finding of a BIO for this URL.<p>
*/
  public static String homepageOID = "HOMEPAGE";
  /**
   * Serves dirPrefix plus path: a redirect for a directory without a trailing slash, then
   * index.html or a generated listing, a file, a classpath resource, the longest existing prefix,
   * or a copy fetched from the DIRMAP entry's URL and cached. It writes the response itself and
   * always returns null.
   */
  public Tree hndOldStyle(Bytes origDir, Bytes dirPrefix, Bytes path) {
    // Time since the log base when handling began, used for the access log entry.
    long hosTime = System.currentTimeMillis() - fileLogBaseTime;
    int ii;
    String params = null;
    // The query string, '?' included, is kept in params and cut from path; it is only used when
    // the file is fetched from a URL.
    if ((ii = path.indexOf('?')) > 0) {
      params = path.substring(ii);
      path.end = path.off+ii;
    }
    // Ensures the join has a separator: dirPrefix "/srv/www" and path "a.html" give
    // "/srv/www/a.html".
    if (path.length() > 0 && path.charAt(0)!='/') {
      path.set("/"+path);
    }

    String fid = dirPrefix.toString()+path;
    String cmdLine = fid; // although they may not send '?' arguments, we'll save that way so hosting machine can run regardless of situation
    String mType = "text/plain";
    InputStream fis = null;
    int len = -1;
    serve:
    try {
      fid = fid.replace('\\','/');
      // A name that normalizes outside dirPrefix, for example through ".." segments, is answered
      // as not found.
      if (!isUnderDir(dirPrefix.toString().replace('\\','/'), fid)) {
        throw new FileNotFoundException(fid);
      }
      File ff = new File(fid);
      cached:
      if (ff.exists()) {
        if (ff.isDirectory()) {
          if (path.length() <= 0 || path.charAt(path.length()-1) != '/') {
            path.set(path.toString().replace("\r","%0D").replace("\n","%0A")); // the decoded line breaks go back to their URL form
            String host = SSM.configTr.value("HOST");
            String redirectMsg =  "Permanently redirected to the directory: http://"+host+"/"+origDir+path+"/";
            String httpResp =
            "HTTP/1.1 301 Moved Permanently\r\n"
            +"Server: "+serverId+"\r\n"
              +"Location: http://"+host+"/"+origDir+path+"/\r\n"
              +"Content-Length: "+redirectMsg.length()+"\r\n"
              +"Connection: close\r\n"
              +"Content-Type: text/html\r\n\r\n"+redirectMsg;
            os.write(httpResp.getBytes());
            break serve;
          }
          
          // For a directory with a trailing slash, index.html is served if present; otherwise a
          // listing rendered as HTML is sent.
          String basePath = dirPrefix.toString()+path;
          fid = basePath+"index.html";
          ff = new File(fid);
          if (!ff.exists()) {  // is there an index.html? if not, use an SSM builtin listing
            fis = directoryListing(basePath,origDir.toString()+path);
            mType = "text/html";
            sendHttpResp(fis, fis.available(), mType, null);
            break serve;
          }
          // Path gets the index.html name so the extension lookup below picks text/html.
          path.set(path+"index.html"); // the mime type is taken from path
        }
        fis = new FileInputStream(fid);
      } else {
        // A name that is not on disk is tried as a classpath resource.
        fis = getClass().getClassLoader().getResourceAsStream(fid);
        if (fis == null) {
          // Here is where we survive a call for junk files.
          // It's not OK to keep making our own junk files, but some
          // webpages depend on them.  So here is where we satisfy the need,
          // and also cache the file locally if we can
          if ((ii=cmdLine.indexOf("/get/ext=.")) > 0) {
            cmdLine = cmdLine.substring(0,ii)+cmdLine.substring(ii+10-1);
          }
          // scanDirectories returns the longest leading part of the path that exists, or an empty
          // string, and never null.
          fid = scanDirectories(cmdLine);
          if (fid == null) {
            fid = cmdLine;
            throw new FileNotFoundException(cmdLine);
          }
          path.set(fid);
          try {
            fis = new FileInputStream(fid);
          } catch (Exception ex) {
            // If the found name cannot be opened, the DIRMAP entry's URL attribute plus the rest
            // of the path and the query is fetched; a "200" status (the second word of the status
            // line) is cached to disk and served from memory.
            Tree tr = (Tree)dirMap.clone();
            String dir = origDir.toString().toUpperCase();
            String url;
            if (tr.select(dir) && (url=tr.value("URL")) != null) {
              url = url+cmdLine.substring(dirPrefix.length());
              // send a cmd to http method server
              Tree cmdTr = TrunkFactory.newTree();
              if (params != null) url += params;
              cmdTr.changeValue(url);
              tr.release();
              tr = TrunkFactory.newTree();
              Bytes resp = LBcmds.httpsCmd(null, null, cmdTr, tr);
              cmdTr.release();
              Bytes status = tr.valueBytes(new Bytes());
              Bytes tok = new Bytes();
              status.parseTok(tok);
              status.parseTok(tok);
              if (tok.compareTo("200") == 0) {
                FileOutputStream fos = null;
                try {
                  fos = new FileOutputStream(cmdLine);
                  fos.write(resp.arr,resp.off,resp.length());
                  fos.close();
                } catch (Exception exc) {
                  // The first failed write is followed by creating the parent directories and one
                  // retry; a second failure is only logged.
                  File parent = ff.getParentFile();
                  boolean rc2 = parent.mkdirs();
                  prt("    SSMComHTTP.hndOldStyle created directories '"+parent+"', rc="+rc2);
                  try {
                    fos = new FileOutputStream(cmdLine);
                    fos.write(resp.arr,resp.off,resp.length());
                    fos.close();
                  } catch (Exception ex2) {
                    prt("Failed to cache file to "+cmdLine+", ex: "+ex2);
                  }
                }
                fis = new SSMutil.ByteIS(resp);
                tr.release();
                break cached;
              }
            }
            tr.release();
            fid = cmdLine;
            throw new FileNotFoundException(cmdLine);                          
          }
        }
      }
      // The MIME type comes from the extension of path, compared case-insensitively; an unknown or
      // missing extension stays text/plain.
      if ((ii=path.lastIndexOf('.')) > 0) {
        String ext = path.substring(ii+1);
        for (ii =0; ii < extList.length; ii++) {
          if (ext.compareToIgnoreCase(extList[ii]) == 0) {
            mType = extMime[ii];
            break;
          }
        }
      }
      // A DITA file is closed and reopened with its folder as base, and the path beyond the file
      // name is passed as a command: fid "/d/t.dita" with "/d/t.dita/SHOW/X" passes "SHOW/X".
      if (mType.charAt(0) == '!') {
        ii = fid.lastIndexOf('/');
        String base = fid.substring(0,ii);
        fis.close();
        try (NamedBIS nbis = new NamedBIS(fid,base)) {
          procDitaFile(origDir, fid, nbis, cmdLine.length() > fid.length() ? cmdLine.substring(fid.length()+1):null);
        }
      } else {
        prt("  oldStyle - "+dirPrefix+" - "+path+" "+mType+" "+fis.available()+" bytes");
        // available() supplies the Content-Length, so the stream must report its full remaining
        // size.
        sendHttpResp(fis, fis.available(), mType, null);
      }
      
    } catch (FileNotFoundException ex) {
      prt("SSMComHTTP.hndOldStyle "+fid+" not found");
      Tree tr = getNewNobr().getTree();
      // Paths containing DOJO get the message wrapped in double quotes.
      if (fid.toUpperCase().indexOf("DOJO")>= 0) tr.changeValue("\"Can't find '"+fid+"'.\"");
      else tr.changeValue("Can't find '"+fid+"'.");
      mimeType = "text/plain"; // the path the client sent is echoed, never as markup
      sendObj(tr,0,0);
      tr.release();
    } catch (Exception ex) {
      prt("SSMComHTTP.hndOldStyle, ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      prt(reqHdrTr.list());
    }
    // One access-log entry per request: elapsed times, a sequence number, the connection id, the
    // first header child (the request line) and the buffer's contents.
    if (fileLog != null) {
      try {
        reqHdrTr.firstChild();
        long now = System.currentTimeMillis() - fileLogBaseTime;
        fileLog.write((logTime(now)+" "+(fileLogSeqn++)+": "
               +logTime(now-hosTime)+" "+logTime(now-acceptTime)+"\n"
               +comId+" "+reqHdrTr.value()+"\n"+buf+"\n").getBytes());
        reqHdrTr.parent();
        fileLog.flush();
      } catch (Exception ex) {prt("hdnOldStyle.fileLog ex: "+ex);}
    }
    return null;
  }
  /** true if fid, once normalized, lies within the directory dir */
  private static boolean isUnderDir(String dir, String fid) {
    // The "/" added before normalizing and Path.startsWith compare whole name components, so
    // "/srv/www2/x" is not under "/srv/www".
    Path base = Paths.get(dir + "/").toAbsolutePath().normalize();
    Path target = Paths.get(fid).toAbsolutePath().normalize();
    return target.startsWith(base);
  }
  public void sendHttpResp(InputStream is, long len, String mType, RandomAccessFile saveRAF) {
    FileChannel saveCh = saveRAF != null ? saveRAF.getChannel() : null;
    long fileLen = len;
    int httpRC = 200;
    long br = -1;
    long tot = 0;
    // A negative length or the 999999999 marker is reported as "*" for the total size in
    // Content-Range.
    String lenStr = len >= 0 && len != 999999999 ? String.valueOf(len) : "*";
    try {
      Bytes line = new Bytes();
      long rngOff = 0;
      long rngEnd = Integer.MAX_VALUE;
      // Only the first range is used: "bytes=100-199" gives offset 100, end 199 and length 100;
      // "bytes=100-" runs to fileLen-1 with length fileLen-100.
      if (reqHdrTr.valueBytes("RANGE",line) != null) {
        prt("sendHttpResp: range "+line+" ("+fileLen+")");
        Bytes tok = new Bytes();
        Bytes val = new Bytes();
        line.parseTok(tok,'=');
        line.parseTok(tok,',');
        tok.parseTok(val,'-');
        if (val.length() > 0) {
          rngOff = Long.parseLong(val.toString());
          len -= rngOff;
        }
        if (tok.length() > 0) {
          rngEnd = Long.parseLong(tok.toString());
          len = (int) (rngEnd+1-rngOff);
        } else {
          rngEnd = fileLen-1;
        }
        // A file stream is repositioned through its channel, and other streams skip forward to the
        // range start.
        if (is != null && rngOff != 0 && is instanceof FileInputStream) {
          ((FileInputStream)is).getChannel().position(rngOff);
        } else if (is != null && rngOff != 0) {
          is.skipNBytes(rngOff);
        }
        httpRC = 206;
      }
      String httpResp =
        "HTTP/1.1 "+String.valueOf(httpRC)+" Ok\r\n"
      +httpRespPrefix
      +"Content-Type: "+ mType +"\r\n"
      +(httpRC == 206 ? "Content-Range: bytes "+String.valueOf(rngOff)+"-"+String.valueOf(rngEnd)+"/"+lenStr+"\r\n":"")
      +"Content-Length: "+ len +"\r\n"
      +"Accept-Ranges: bytes\r\n"
      +"Access-Control-Allow-Origin: *\r\n\r\n";
      // Headers always go out before the body, and a null stream sends headers only, for example
      // for a HEAD-style reply.
      os.write(httpResp.getBytes());
      if (is == null) return;
      byte[] arr = new byte[32768];
      // Copies in 32 KiB chunks and stops after len bytes, trimming the last chunk, even when the
      // stream holds more.
      while (tot < len && (br=is.read(arr)) >= 0) {
        if (br > len-tot) br = (len - tot);
        if (os != null) {
          try {
            os.write(arr,0,(int)br);
          } catch (Exception ex) {
            prt("  sendHttpResp socket closed, keep writing to fos");
            os = null;
            if (saveRAF == null) break;
          }
        }
        if (saveRAF != null) {
          ByteBuffer bb = ByteBuffer.wrap(arr,0,(int)br);
          saveCh.write(bb);
        }
        tot += br;
      }
    } catch (Exception ex) {
      prt("SSMComHTTP.sendHttpResp, ex: "+ex+". at "+tot+"/"+len+"-"+br+" "+os
         +"\n"+SSMutil.stackTrace(ex));
    } finally {
      // The input stream and save channel are closed and the socket stream flushed on every exit;
      // errors while closing are ignored.
      try {
        if (is != null) is.close();
        if (os != null) os.flush();
        if (saveCh != null) saveCh.close();
      } catch (Exception ex) { }
    }
  }
  public void procDitaFile(Bytes origDir, String fid, InputStream fis, String cmdLine)
                   throws MalformedTrunkException {
    // A private session context for this one command, released at the end.
    SSMSessCtx sctx = new SSMSessCtx();
    Tree tr = null;
    String objId = null;
    try {
      Trunk tk = TrunkFactory.getNewTrunk(fis);
      // The object id is the file name without folder and extension: "/d/topic.dita" gives
      // "topic".
      int ii = fid.lastIndexOf('/');
      int jj = fid.lastIndexOf('.');
      objId = fid.substring(ii+1,jj);
      if (tk != null) {
        tk.setOid(objId);
        tk.setObjStore(fid.substring(0,ii));
        tr = tk.getTree();
        Tree mapTr = (Tree)dirMap.clone();
        // Under a DIRMAP entry, PARENT (default "DITA") is the default parent. A value starting
        // with DITA sends the parsed DOM through ingestDita, and its result replaces tr.
        if (mapTr.select(origDir.toString().toUpperCase())) { // are we under a DITA PARENT and an OID to put the parse result?
          String defaultParent = mapTr.value("PARENT");
          if (defaultParent == null) {
            defaultParent = "DITA";
          }
          tk.setDefaultParent(defaultParent);
          if (defaultParent.length() >= 4 && defaultParent.substring(0, 4).compareTo("DITA") == 0) {
            tk = LBcmds.ingestDita(sctx, (DomTree)tr, new Bytes(objId), defaultParent);
            tr.release();
            tr = tk.getTree();
          }
        }
        mapTr.release();
      }
    } catch (MalformedTrunkException ex) {
      // Parse errors are rethrown with the file name added; an unsupported type is only logged,
      // and no command runs.
      throw new MalformedTrunkException(
        "Parsing file "+fid+", "+ex.getMessage(), ex);
    } catch (UnsupportedTrunkTypeException ex) {
      prt("SSMutil.getObj: Unrecognized SSO type for file "+fid
        +"\n"+SSMutil.stackTrace(ex));
    }
    if (tr != null) {  
      // run the command from the rest of the path against the parsed object
      Tree cmdTr = TrunkFactory.newTree();
      
      // The rest of the path becomes a command, with slashes as spaces: "SHOW/X" runs "SHOW X",
      // and no rest runs "GET".
      if (cmdLine == null || cmdLine.length() == 0) cmdLine = "GET";
      else {
        int jj=-1;
        
        while ((jj = cmdLine.indexOf('/',jj+1)) >= 0) {
          cmdLine = cmdLine.substring(0,jj)+" "+cmdLine.substring(jj+1);
        }
      }
      cmdTr.addSelect(null,cmdLine);
      // The parsed object becomes the current WRT target, and replies go to this connection while
      // SSM.procCmds runs.
      synchronized(sctx) {
        sctx.com_2 = this;
        this.sctx = sctx;
        sctx.sentResponse = false;
        sctx.wrt = objId;
        sctx.wrtTr = tr;
        SSM.procCmds(sctx,cmdTr);
      }
      cmdTr.release();
    }
    sctx.release();
  }

  /** scan a little path to find the longest leading part that exists and
    use it to satisfy the else clause
<pre>
  iterates through the file structure, trying to find which part of the given
  path is an actual file or directory.  the way it does this is as a backflip
  of the resource system, which needs to know first which part of the path
  is a resource and which is the "get" and "ext=" parts.
</pre>
*/
  public String scanDirectories(String fidArg) {
    // Rebuilds the path one segment at a time from index 1, past the leading slash. With
    // /srv/a/b.png existing, "/srv/a/b.png/x" returns "/srv/a/b.png"; if every segment exists, the
    // argument comes back whole.
    String fid = "";
    int ii = 1;
    while (ii < fidArg.length()) {
      int jj;
      if ((jj = fidArg.indexOf('/',ii)) < 0) jj = fidArg.length();
      fid = fid+'/'+fidArg.substring(ii,jj); // reconstruct the fid
      if (new File(fid).exists()) {
        ii = jj+1;
      } else {  // return the part of the path that exists
        fid = fidArg.substring(0,ii-1);
        return fid;
      }
    }
    fid = fidArg;
    return fid;
  }
  private InputStream directoryListing(String dirPrefix, String pseudoDir) {
    // The tree value is "/" plus the URL directory without its trailing slash; SEQ gets one child
    // per entry, named by index, with DATE, LENGTH and the flag attributes.
    File ff = new File(dirPrefix);
    File[] flist = ff.listFiles();
    Tree tr = TrunkFactory.newTree();
    if (pseudoDir.charAt(pseudoDir.length()-1)=='/')
      pseudoDir = pseudoDir.substring(0,pseudoDir.length()-1);
    tr.changeValue("/"+pseudoDir);
    tr.addSelect("SEQ",null);
    for (int ii=0; ii < flist.length; ii++) {
      File fl = flist[ii];
      tr.addSelect(String.valueOf(ii), fl.getName());
      GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
      cal.setTimeInMillis(fl.lastModified());
      tr.add("DATE", SSMutil.getTimestamp(cal));
      tr.add("LENGTH", String.valueOf(fl.length()));
      if (fl.canRead()) tr.add("CANREAD",null);
      if (fl.canWrite()) tr.add("CANWRITE",null);
      if (fl.isDirectory()) tr.add("DIRECTORY",null);
      if (fl.isHidden()) tr.add("HIDDEN",null);
      tr.parent();
    }
    tr.parent();
    StringBuffer sb = new StringBuffer();
    Bytes FLtemplate = new Bytes();
    // Rendering needs a session context. The connection's own one is filled in where fields are
    // missing and kept; otherwise a temporary one is made and released after rendering.
    SSMSessCtx sc = (sctx == null ? new SSMSessCtx() : sctx);
    if (sc.wrt == null) sc.wrt = "TREE";
    if (sc.wrtTr == null) sc.wrtTr = SSMutil.getObj(sc.wrt);
    if (sc.sessionId == null) {
      // A context without a session id gets a random hex id and key from SecureRandom.
      SecureRandom random = new SecureRandom();
      int ii = random.nextInt(Integer.MAX_VALUE);
      sc.sessionId = new Bytes();
      sc.sessionId.set(Ribo.hex(ii));
      ii = random.nextInt(Integer.MAX_VALUE);
      if (sc.sessionKey == null) sc.sessionKey = new Bytes();
      sc.sessionKey.set(Ribo.hex(ii));
    }
    if (sc.rctx == null) sc.rctx = new RenderTemplate2(sc);
    ((RenderTemplate2)sc.rctx).getTemplate("FILELIST",FLtemplate);
    // The listing tree is rendered through the FILELIST template into HTML text.
    sc.rctx.compose(tr,FLtemplate,sb);
    if (sc != sctx) sc.release();
    tr.release();
    byte[] bb = sb.toString().getBytes();
    return new SSMutil.ByteIS(bb,0,bb.length);  // ByteArrayInputStream fails to provide available()
  }
  /**
   * Sent as the Server header; httpRespPrefix is shared by all connections and is extended with
   * Cache-Control by the configuring constructor.
   */
  public static String serverId = "IBM-SSM/.6";
  public static String httpRespPrefixBase = "Server: " + serverId+"\r\n";
  public static String httpRespPrefix = httpRespPrefixBase;
  
  /** dispatch according to format */
  public int sendObj(Tree obj, int cmdrc, int sn) {
    int rc;
    // A null comFormat or HTTP goes to sendObjHTTP; Nobr and Nob1 share sendObjNobr, which checks
    // comFormat again to pick the framing.
    if (comFormat != null && comFormat.compareTo("HTTP") != 0) {
      if (comFormat.compareTo("Nobr") == 0) {
        rc = sendObjNobr(obj,cmdrc,sn);
      } else if  (comFormat.compareTo("Nob1") == 0) {
        rc = sendObjNobr(obj,cmdrc,sn);
      } else if (comFormat.compareTo("XML") == 0) {
        rc = sendObjXML(obj,cmdrc,sn);
      } else if (comFormat.compareTo("REQ") == 0) {
        rc = sendObjReq(obj,cmdrc,sn);
      } else if (comFormat.compareTo("JSON") == 0) {
        rc = sendObjJSON(obj,cmdrc,sn);
      } else if (comFormat.compareTo("JSONstr") == 0) {
        rc = sendObjJSONstr(obj,cmdrc,sn);
      } else if (comFormat.compareTo("JSWRAP") == 0) {
        rc = sendObjJS(obj,cmdrc,sn);
      } else {
        prt("SSMComHTTP.sendObj: Unrecognized communication format '"
           +comFormat+"'.");
        rc = -1;
      }
    } else rc = sendObjHTTP(obj,cmdrc,sn);
    return rc;
  }

    /**
     * Always returns 0; encoding and socket errors are only logged.
     */
    public int sendObjNobr(Tree obj, int cmdrc, int sn) {
    try {
      byte[] hdr = new byte[12];
      byte[] arr = null;
      Nobr tk;
      NB ttr=null;
      int end;
      if (comFormat != null && comFormat.compareTo("Nob1") == 0) {
        // Nob1 replies use the "GMP\n" header; pack returns the used length, and an empty object
        // is sent as a fixed six-byte body starting with Nob.FT4.
        Nob nob1Obj = obj.exportNob(); // a non-Nobr tree is copied into one, root value included
        end = nob1Obj.pack();
        arr = nob1Obj.arr;

        if (end == 0) {
          arr = new byte[6];
          arr[0] = Nob.FT4;
          arr[1] = 0;
          arr[2] = 0;
          arr[3] = 0;
          arr[4] = 0;
          arr[5] = 0;
          end = arr.length;
        }
        hdr[0] = 'G';
        hdr[1] = 'M';
        hdr[2] = 'P';
        hdr[3] = (byte)'\n';
      } else {
        // A tree that is not NB is copied into a new tree with its value and subtree before
        // packing.
        if (!(obj instanceof NB)) { Tree t = TrunkFactory.newTree(); t.changeValue(obj.valueBytes(new Bytes())); t.copySub(obj); obj = t; } // e.g. an XML object
        if ((((NB)obj).getFT() & 8) == 8) { // if one level only, we need to add sub-level
          ttr = new NB();
          ttr.changeValue(obj.value());
          SSMcmds.copyLevel((NB)obj,ttr);
          tk = ttr.pack();
        } else tk = ((NB)obj).pack();
        // A positive freeList marks the end of the used bytes; otherwise the whole array is sent.
        end = tk.freeList > 0 ? tk.freeList : tk.arr.length;
        arr = tk.arr;
        hdr[0] = 'n';
        hdr[1] = 'b';
        // Only the low 16 bits of sn fit in bytes 2-3, big-endian, matching what nobrRecv reads.
        hdr[2] = (byte)((sn >> 8) & 0xff);
        hdr[3] = (byte)(sn & 0xff);
      }
      try {
        // cmdrc goes in bytes 4-7 and the body length in bytes 8-11, the layout nobrRecv parses.
        Nobr.STFBV(hdr, 4, cmdrc);
        Nobr.STFBV(hdr, 8, end);
        os.write(hdr,0,hdr.length);
        os.write(arr,0,end);
      } catch (Exception ex) {
        prt("  (sendObjNobr: send failed, connection probably closed.)");
      }
      if (ttr != null) ttr.release();
    } catch (Exception ex) {
      prt("SSMComHTTP.sendObjNobr ex: "+ex);
      ex.printStackTrace();
    }
    return 0;
  }

  /** send the object as an HTTP response */
  public int sendObjHTTP(Tree obj, int cmdrc, int sn) {
    // This connection is closed after the reply, so it stops being the session's notify channel.
    if (sctx != null && sctx.comNotify == this) sctx.comNotify = null;
    try {
      Bytes bd;
      bd = obj.valueBytes(new Bytes());
      // With no value, children are sent in the \2 and \1 form that stringToTree parses: a child
      // "WRT X GET" with COLOR red becomes "WRT X GET\1COLOR red".
      if (bd.length() == 0) {  // if no value to treat as returning HTML, then convert to tagged
        StringBuffer sb = new StringBuffer();
        Tree tr = (Tree)obj.clone();
        tr.prepChildScan();
        boolean firstCmd = true;
        while (tr.next()) {
          if (firstCmd) {
            firstCmd = false;
          } else {
            sb.append('\2');
          }
          sb.append(tr.value());
          Tree t2 = (Tree)tr.clone();
          t2.prepChildScan();
          while (t2.next()) {
            sb.append('\1');
            sb.append(t2.name());
            sb.append(' ');
            sb.append(t2.value());
          }
          t2.release();
        }
        tr.release();
        bd = new Bytes(sb.toString());
      // otherwise, if there's a value but it's not HTML, make it an informational value and tack on children
      } else {
        // A value that isn't markup gets its non-header children appended as \1 NAME value
        // attributes.
        if (bd.charAt(0) != '<' && obj.hasChildren()) {
          StringBuffer sb = new StringBuffer(bd.toString()); 
          boolean addedSomething = false;
          Tree tr = (Tree)obj.clone(); 
          tr.prepChildScan(); 
          while (tr.next()) { 
            String name = tr.name(); 
            if (name != null && (name.compareTo("httpHeader")==0 || name.compareTo("HEADER")==0)) continue; 
            sb.append('\1'); 
            sb.append(name); 
            sb.append(' '); 
            sb.append(tr.value()); 
            addedSomething = true; 
          } 
          tr.release(); 
          if (addedSomething) bd = new Bytes(sb.toString()); 
        }
      }
      StringBuffer httpResp ;
      // With a HEADER child, headers are written exactly as given, with no Server, CORS or Cmdrc
      // lines. The status line comes from a STATUS sibling, read after two parent() calls, or
      // defaults to "HTTP/1.0 200 OK".
      if (obj.select("HEADER")) {
        httpResp = new StringBuffer();
        obj.prepChildScan();
        while (obj.next()) {
          String name = obj.name();
          // Content-Length is always computed from the body below, so a supplied one is dropped.
          if (name.compareToIgnoreCase("content-length") == 0) continue; // supplied by us
          httpResp.append(name);
          httpResp.append(": ");
          httpResp.append(obj.value());
          httpResp.append("\r\n");
        }
        obj.parent();
        obj.parent();
        String status = obj.value("STATUS");
        httpResp.insert(0,status != null ? status+"\r\n" : "HTTP/1.0 200 OK\r\n");
      } else {
        httpResp = new StringBuffer(
            "HTTP/1.0 200 OK\r\n"
            +httpRespPrefix
            );
        httpResp.append("Content-Type: "+ (mimeType == null ? "text/html" : mimeType) +"\r\n");
        httpResp.append("Cmdrc: "+cmdrc+"\r\nSeqn: "+sn+"\r\n");
        httpResp.append("Access-Control-Allow-Origin: *\r\n");
      }
      
      if (sendCookie != null) {
        httpResp.append("Set-Cookie: ");
        httpResp.append(sendCookie);
        httpResp.append("\r\n");
        sendCookie = null;
      }
      // The length counts bytes of bd; the stream is closed after every reply, so one connection
      // carries one response.
      httpResp.append("Content-Length: "+bd.length()+"\r\n");
      httpResp.append("\r\n");
      mimeType = null;
      os.write(httpResp.toString().getBytes());
      os.write(bd.arr,bd.off, bd.end-bd.off);
      os.flush();
      os.close();
    } catch (Exception ex) {
      // A failed write drops the socket and stream and clears this connection as the notify
      // channel.
      os = null;
      sock = null;
      if (sctx == null) prt("?? Why is sctx null?  (sendResp, com.sctx was null.?");
      else if (sctx.comNotify == this) sctx.comNotify = null;
    }
    return 0;
  }
  /** send the object as XML in an HTTP response */
  public int sendObjXML(Tree obj, int cmdrc, int sn) {
    prt("    sendObjXML "+sn+" com: "+this+"\n    sentObj val: "
        +obj.valueBytes(new Bytes()).substring(0,100));
    if (sctx != null && sctx.comNotify == this) sctx.comNotify = null;
    try {
      Bytes b;
      // Same defaults as sendObjHTTP's header-less branch, but the body is obj.toXML().
      b = new Bytes(obj.toXML());
      String httpResp =
        "HTTP/1.0 200 OK\r\n"
        +httpRespPrefix
        +"Content-Type: "+ (mimeType == null ? "text/html" : mimeType) +"\r\n"
        +"Content-Length: "+b.length()+"\r\n"
        +"Cmdrc: "+cmdrc+"\r\nSeqn: "+sn+"\r\n\r\n";
      mimeType = null;
      os.write(httpResp.getBytes());
      os.write(b.arr,b.off, b.end-b.off);
      os.flush();
      os.close();
    } catch (Exception ex) {
      os = null;
      sock = null;
      if (sctx == null) prt("?? Why is sctx null?  (sendResp, com.sctx was null.?)");
      else if (sctx.comNotify == this) sctx.comNotify = null;
    }
    return 0;
  }
  /** send the object as an HTTP request, or as a response when it has a STATUS */
  public int sendObjReq(Tree obj, int cmdrc, int sn) {
    if (sctx != null && sctx.comNotify == this) sctx.comNotify = null;
    try {
      // A STATUS value makes this a response status line; otherwise it is a request line "CMD url
      // HTTP/1.0", with CMD defaulting to GET.
      String httpReq = obj.value("STATUS");
      if (httpReq != null) httpReq += "\r\n";
      else {
        String httpCmd = obj.value("CMD");
        if (httpCmd == null) httpCmd = "GET";
        String url = obj.value();
        httpReq = httpCmd +" "+url+" HTTP/1.0\r\n";
      }
      if (obj.select("HEADER")) {
        obj.prepChildScan();
        while (obj.next()) {
          String name = obj.name();
          // Transfer-Encoding is dropped because the body is written whole with its own
          // Content-Length.
          if (name.compareToIgnoreCase("TRANSFER-ENCODING") == 0) continue;
          httpReq += name+": "+obj.value()+"\r\n";
        }
        obj.parent();
        obj.parent();
      }
      Bytes body = obj.valueBytes("BODY",new Bytes());
      if (body != null && body.length() > 0) {
        httpReq += "Content-Length: "+body.length()+"\r\n";
      }
      httpReq +="\r\n";
      os.write(httpReq.getBytes());
      // Unlike sendObjHTTP, the stream is flushed but left open.
      if (body != null) os.write(body.arr,body.off, body.end-body.off);
      os.flush();
    } catch (Exception ex) {
      os = null;
      sock = null;
      if (sctx == null) prt("?? Why is sctx null?  (sendResp, com.sctx was null.?");
      else if (sctx.comNotify == this) sctx.comNotify = null;
    }
    return 0;
  }
  /** send the object converted to JSON text */
public int sendObjJSON(Tree obj, int cmdrc, int sn) {
  // The JSON text goes out through the HEADER branch of sendObjHTTP, so the status line is the
  // default 200.
  String val = obj.toJSON();
  Tree respTr = TrunkFactory.newTree();
  respTr.changeValue(val);
  respTr.selCreate("HEADER",null);
  respTr.add("Access-Control-Allow-Origin","*");
  respTr.add("Content-Type","text/plain");
  respTr.root();
  int rc = sendObjHTTP(respTr, cmdrc, sn);
  respTr.release();
  return rc;
}
  /** send the object's value as a JSON string */
public int sendObjJSONstr(Tree obj, int cmdrc, int sn) {
  Tree wrappedTr = TrunkFactory.newTree();
  // obj is pointed at the wrapper before the wrapper handle is released, so sendObjHTTP sends the
  // wrapper's value as the body with the HEADER entries made here.
  wrappedTr.changeValue(obj.valueBytes(new Bytes()));  // make the whole object a 'string'
  obj.pointTo(wrappedTr);
  wrappedTr.selCreate("HEADER",null);
  wrappedTr.selCreate("Access-Control-Allow-Origin","*");
  wrappedTr.parent();
  wrappedTr.selCreate("Content-Type","application/json");
  wrappedTr.release();
  return sendObjHTTP(obj, cmdrc, sn);
}
  /** send the object as JSON wrapped in a call to the request's callback, or to lbResp */
public int sendObjJS(Tree obj, int cmdrc, int sn) {
  prt("    sendObjJS "+sn+" com: "+this+"\n    sentObj: "+obj.list());
  StringBuffer sb = new StringBuffer();
  // A non-empty value is used as the callback name, giving name("..."); otherwise, with sn 3 and
  // cmdrc 0, the text is lbResp(3, 0, "...").
  String callback = reqHdrTr.value();
  if (callback.length() > 0) sb.append(callback+"(\"");
  else {
    sb.append("  lbResp(");
    sb.append(String.valueOf(sn));
    sb.append(", ");
    sb.append(String.valueOf(cmdrc));
    sb.append(", \"");
  }
  // The JSON is escaped for double quotes so it fits inside the quoted argument.
  sb.append(SSMutil.doubleQuoteEscape(obj.toJSON()));
  sb.append("\");\r\n");
  
  Tree wrappedTr;
  wrappedTr = TrunkFactory.newTree();
  wrappedTr.changeValue(sb.toString());
  obj.pointTo(wrappedTr);
  wrappedTr.release();
  return sendObjHTTP(obj, cmdrc, sn);
}
  
    
  private Trunk getNewNobr() {
    Trunk trunk = null;
    try {
      // A failure is printed and null is returned, so callers chaining getTree() would fail on it.
      trunk = TrunkFactory.getNewTrunk((short)0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return trunk;
  }

  /** print a message marked with __UIF__ followed by an empty line */
  public static void UIF(String str) {
    // The marker line is followed by an empty line.
    prt("__UIF__ "+str);
    prt("");
  }

}
