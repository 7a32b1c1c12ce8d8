/*
 * Static command handlers that turn session requests into outbound HTTPS calls through
 * LBcmds.httpsCmd and reshape the replies, mostly from XML or Atom feeds into Tree JSON. Each cmd
 * method reads its inputs from the shared SSMSessCtx (args, parms, cmdTr, cmdDefTr, wrtTr). It
 * then either sends a reply with sctx.sendResp or leaves text in sctx.respSB. Several handlers
 * peel a trailing "callback=" name off the arguments and wrap the reply as a JSONP call. Login
 * keys and tokens are cached in static fields shared by every session, and each Tree cursor made
 * by clone or newTree is released by the code that made it.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.XMLUtil;
import com.ibm.ssm.tree.nob.Ribo;
import com.ibm.ssm.tree.odp.OdpTrunk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

public class Nitro
{
 /**
  * Raw value of the LtpaToken2 cookie from the last successful first login step; login sends it
  * back to the token URL.
  */
 public static Bytes ltpaToken2;
 /**
  * Access key cached across all sessions; null means cmdNitro must log in again before its next
  * request.
  */
 public static Bytes nitroAccessKey;

 /**
  * Edits the tree held in sctx.wrtTr from a request whose CONTENT is parsed into a Tree. PATH
  * picks the node, TYPE picks the kind of edit (update, standard, attribute, indicator or
  * comment), and parms containing DELETE or UPDATE pick the action. The reply is brace-wrapped
  * text with an optional msg, the name of a node to select, a parentResp flag and the JSON of the
  * affected node.
  */
 public static void cmdInsert(SSMSessCtx sctx)
 {
  boolean isDelete = sctx.parms.indexOf("DELETE")>=0;
  boolean isUpdate = sctx.parms.indexOf("UPDATE")>=0;
  Tree reqTr = null;
  Tree tr = null;
  Bytes tok = new Bytes();
  sctx.cmdTr.valueBytes("CONTENT", tok);
  SSMutil.ByteIS bis = new SSMutil.ByteIS(tok);
  String msg = null;
  String select = null;
  String content = null;
  try{
   // A parse failure ends the command here with the exception text as the reply, so reqTr is
   // non-null below.
   Trunk tk = TrunkFactory.getNewTrunk((short)3, bis);
   reqTr = tk.getTree();
  } catch(Exception ex){
   String resp = "Nitro.cmdInsert cmd content JSON parse ex: "+ex;
   sctx.sendResp(resp);
   return;
  }

  Bytes path = new Bytes();
  reqTr.valueBytes("PATH", path);
  Bytes type = new Bytes();
  reqTr.valueBytes("TYPE", type);
  Bytes rcdId = new Bytes();
  reqTr.valueBytes("RCDID", rcdId);
  Bytes subNodePath = new Bytes();
  reqTr.valueBytes("SUBNODEPATH", subNodePath);
  // tok is reused: it now holds SIBLING, and further down it holds FIELD and the parsed pieces of
  // SUBNODEPATH.
  reqTr.valueBytes("SIBLING", tok);
  boolean makeChild = tok.compareToIgnoreCase("CHILD")==0;
  boolean parentResp = false;

  // findNodeLoose runs on the written tree; when it fails only msg is set and the reply carries
  // noData.
  if((tr = sctx.wrtTr.findNodeLoose(path.toString()))==null)
   msg = "Can't find '"+path+"' in '"+sctx.wrt+"'.";
  else{
   // baseTr is a second cursor at the found node and its JSON becomes the reply's node; only the
   // standards branch moves it to the parent.
   Tree baseTr = (Tree)tr.clone();
   if(isUpdate){
    reqTr.valueBytes("FIELD", tok);
    Tree subTr;
    if((subTr = tr.findNodeLoose(subNodePath.toString()))==null)
     msg = "Can't find update node '"+subNodePath+"' in '"+sctx.wrt+' '
                                                                +path+"'.";
    else{
     // FIELD "(value)" replaces the node's value and "#" renames it, both from the request's value
     // field; any other FIELD leaves the node untouched.
     if(tok.compareToIgnoreCase("(value)")==0)
      subTr.changeValue(reqTr.valueBytes("value", tok));
     else if(tok.compareTo("#")==0)
      subTr.changeName(reqTr.valueBytes("value", tok));
     subTr.release();
    }
   } else if(type.compareToIgnoreCase("STANDARD")==0){
    prt((isDelete ? "Delete" : "Insert")+" standard");
    // For standards the reply carries the parent node, and parentResp is set to mark that.
    baseTr.parent();
    if(isDelete){
     tr.delete();
     tr.parent();
    } else{
     // SIBLING equal to CHILD (any case) adds the new "(stdId)" node under the found node;
     // otherwise it goes right after it.
     if(makeChild)
      tr.add("(stdId)", null);
     else
      tr.insertAfter("(stdId)", null);
     select = "standard (stdId)";
    }
    parentResp = true;
   } else{
    boolean isIndicator;
    if(!(isIndicator = type.compareToIgnoreCase("INDICATOR")==0) &&
     type.compareToIgnoreCase("COMMENT")!=0){
     if(type.compareToIgnoreCase("ATTRIBUTE")==0){
      prt("Insert/delete attribute "+subNodePath+" "+path);
      // The name anomia is emptied, so findNodeLoose runs with an empty path relative to tr.
      if(subNodePath.compareTo("anomia")==0)
       subNodePath.end = subNodePath.off;
      Tree subTr;
      if((subTr = tr.findNodeLoose(subNodePath.toString()))==null)
       msg = "Can't find attr '"+subNodePath+"' in '"+sctx.wrt+' ' +
        path+"'.";
      else{
       if(isDelete){
        subTr.delete();
        subTr.parent();
       } else{
        // The new attribute is added under the found node, not under subTr; subTr only has to
        // exist.
        tr.add("newAttr", null);
        select = "attribute newAttr";
       }
       subTr.release();
      }
     }
    } else{
     // Indicators live under indicators/seq and comments under transcript. selCreate makes the
     // container when it is absent, so deleting the last entry can remove the container again
     // below.
     tr.selCreate(isIndicator ? "indicators" : "transcript", null);
     if(isIndicator)
      tr.selCreate("seq", null);
     if(isDelete){
      // SUBNODEPATH is split at the first '.': the leading part goes into tok and select looks for
      // the remainder, so for "indicators.S1a" the node selected is S1a.
      subNodePath.parseTok(tok, '.');
      prt("Delete "+path+" "+subNodePath);
      if(tr.select(subNodePath)){
       tr.delete();
       tr.parent();
      }
      // Emptied containers are removed; for indicators the cursor first climbs from seq to
      // indicators, so the whole indicators node goes.
      if(!tr.hasChildren()){
       if(isIndicator)
        tr.parent();
       tr.delete();
       tr.parent();
      }
     } else{
      if(isIndicator){
       // Picks the first free letter suffix for the record id: with S1a and S1b present, the loop
       // selects and leaves each one and stops at S1c. select moves the cursor in, so each hit
       // needs parent before the next try.
       char ch = 'a';
       String stdId = reqTr.value("rcdId");
       while(tr.select(stdId+ch)){
        tr.parent();
        ch++;
       }
       tr.addSelect(stdId+ch, null);
       select = "indicator "+stdId+ch;
      } else{
       // Comments are keyed by the current timestamp and carry the requesting USERNAME as author.
       String ts = SSMutil.getTimestamp();
       tr.addSelect(ts, null);
       tr.add("author", reqTr.value("USERNAME"));
       select = "transcript "+ts;
      }
     }
    }
   }
   // tr is passed to SSMutil.putObj after every branch, including updates and failed sub-lookups.
   SSMutil.putObj(tr);
   content = baseTr.toJSON();
   baseTr.release();
  }
  // For an inserted comment the reply has a select line naming the transcript key, then "node:"
  // and baseTr's JSON; when the path was not found only msg and "noData: null" appear.
  String resp =
   "{"+(msg!=null ? " msg: \""+msg+"\"," : "")+'\n'+
   (select!=null ? "  select: \""+select+"\",\n" : "")+
   (parentResp ? "  parentResp: true,\n" : "")+
   (content!=null ? "  node: "+content : "  noData: null")+"\n"+
   "}";
  sctx.sendResp(resp);
  if(tr!=null)
   tr.release();
 }

 /**
  * Marker searched for in sctx.args; its length of 9 is why callers use ii+9.
  */
 public static Bytes callbackEqBytes = new Bytes("callback=");
 public static Bytes questBytes = new Bytes("QUEST");
 public static Bytes bodyBytes = new Bytes("BODY");
 /**
  * Forwards a command to a remote REST endpoint described by cmdDefTr's URL node, logging in first
  * when no access key is cached. The space-separated args are appended to the URL as '/'-separated
  * path parts, and templateInsert then fills the URL from cmdTr. A BODY template in the definition
  * is filled with the request's fields as F_ elements. A 2xx XML reply is converted to JSON with
  * deAtom, and a failed reply clears the key so the whole request is retried once with a fresh
  * login.
  */
 public static void cmdNitro(SSMSessCtx sctx)
 {
  Bytes resp = null;
  Bytes tok = new Bytes();
  String callbackPrefix = null;
  // Everything after "callback=" becomes the JSONP function name; args is cut to end before the
  // character in front of the marker, and cut again at QUEST when present.
  int ii = sctx.args.indexOf(callbackEqBytes);
  if(ii>=0){
   callbackPrefix = sctx.args.substring(ii+9);
   sctx.args.end = sctx.args.off+ii-1;
   if((ii = sctx.args.indexOf(questBytes))!=-1)
    sctx.args.end = sctx.args.off+ii;
  }

  boolean firstTime = true;
  while(true){
   if(nitroAccessKey==null)
    nitroAccessKey = login(sctx);

   if(nitroAccessKey==null)
    resp = new Bytes("(Login to Nitro failed.)");
   else{
    // tr is a cursor on the command definition; the URL node's value is the base URL, and copySub
    // copies its children (such as HEADER) into the outgoing request.
    Tree tr = (Tree)sctx.cmdDefTr.clone();
    tr.select("URL");
    Tree cmdTr = TrunkFactory.newTree();
    String args = sctx.args.toString().replace(' ', '/');
    String appUid = sctx.cmdTr.value("application_uid");
    // A copy of application_uid with '-' turned into '_' is stored as USapplication_uid, so
    // templates can insert either form.
    if(appUid!=null)
     sctx.cmdTr.add("USapplication_uid", appUid.replace('-', '_'));
    String url = tr.valueBytes(tok).toString()+args;
    url = templateInsert(url, sctx.cmdTr, null);
    cmdTr.changeValue(url);
    cmdTr.copySub(tr);

    // selCreate both moves into HEADER and creates it when missing, so two parent calls are needed
    // to get back to the request root.
    cmdTr.selCreate("HEADER", null);
    cmdTr.selCreate("COOKIE", "NitroAccessKey="+nitroAccessKey);
    cmdTr.parent();
    cmdTr.parent();

    // When the definition has a BODY template, tr is swapped to a cursor over cmdTr's fields and
    // the definition cursor is released.
    if(tr.select("BODY")){
     String templ = tr.value();
     tr.parent();
     StringBuffer sb = new StringBuffer();
     tr.release(); tr = (Tree)sctx.cmdTr.clone();
     tr.prepChildScan();
     while(tr.next()){
      String nm = tr.name();
      // Control fields of the request are left out of the body. Every other field becomes an
      // F_name element, and a field with children becomes an F_name element wrapping one CDATA
      // element per child.
      if(nm.compareTo("application_uid")!=0 &&
       nm.compareTo("USapplication_uid")!=0 &&
       nm.compareTo("tableName")!=0 &&
       nm.compareTo("dataSrc")!=0 &&
       nm.compareTo("render")!=0 &&
       nm.compareTo("flowState")!=0 &&
       nm.compareTo("id")!=0 &&
       nm.compareTo("uid")!=0){
       if(tr.hasChildren()){
        Tree subTr = (Tree)tr.clone();
        subTr.prepChildScan();
        sb.append("  <F_"+nm+">\n");
        while(subTr.next()){
         sb.append("  ");
         xmlCDATA(sb, subTr.name(), subTr.value()+"");
        }
        subTr.release();
        sb.append("  </F_"+nm+">\n");
       } else
        xmlCDATA(sb, "F_"+nm, tr.value()+"");
      }
     }
     // date and author are added to cmdTr only for the template fill and removed right after, so
     // later code and the retry see the request as it came in.
     String date = SSMutil.getTimestampHttp();
     sctx.cmdTr.selCreate("date", date); sctx.cmdTr.parent();
     sctx.cmdTr.selCreate("author", "author@mail.example"); sctx.cmdTr.parent();
     templ = templateInsert(templ, sctx.cmdTr, sb.toString());
     cmdTr.selCreate("BODY", templ); cmdTr.parent();
     if(sctx.cmdTr.select("date")){
      sctx.cmdTr.delete(); sctx.cmdTr.parent();
     }
     if(sctx.cmdTr.select("author")){
      sctx.cmdTr.delete(); sctx.cmdTr.parent();
     }
     cmdTr.selCreate("HEADER", null);
     cmdTr.add("Content-Type", "application/atom+xml; charset=UTF-8");
     cmdTr.parent();
    }
    tr.release();

    Tree respHdrTr = TrunkFactory.newTree();
    resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
    cmdTr.release();
    // The response header tree's value is the status line, and two parseTok calls leave the status
    // code in tok: "HTTP/1.1 200 OK" gives tok "200". Only the first digit decides success.
    Bytes line = respHdrTr.valueBytes(new Bytes());
    line.parseTok(tok);
    line.parseTok(tok);
    if(tok.charAt(0)!='2')
     prt("  Failed, "+tok+" "+line+'\n'+respHdrTr.list());
    respHdrTr.release();

    if(tok.charAt(0)=='2'){
     // Only replies starting with '<' are parsed and reshaped; any other 2xx reply is passed
     // through as is.
     if(resp.charAt(0)=='<'){
      SSMutil.ByteIS bis = new SSMutil.ByteIS(resp);
      try{
       Trunk tk = TrunkFactory.getNewTrunk(bis);
       Tree xtr = tk.getTree();
       Tree ntr = deAtom(xtr);
       resp.set(ntr.toJSON());
       xtr.release();
       ntr.release();
      } catch(Exception ex){
       resp.set("(Nitro.cmdProxy ex: "+ex+")");
       prt(resp.toString());
      }
     }
     break;
    }
   }
   // Reached only after a failed login or a non-2xx status. The assignment always clears the
   // cached key, so the first pass loops once more and logs in again, and a second failure ends
   // the loop with the last resp.
   if((nitroAccessKey = null)==null && firstTime){
    firstTime = false;
    continue;
   } else
    break;
  }

  StringBuffer sb = new StringBuffer();
  // JSONP form: for name f and reply R the text is f("R"); with R escaped by
  // SSMutil.doubleQuoteEscape.
  if(callbackPrefix!=null){
   sb.append(callbackPrefix+"(\"");
   sb.append(SSMutil.doubleQuoteEscape(resp.toString()));
   sb.append("\");");
  } else
   sb.append(resp);

  Tree respTr = TrunkFactory.newTree();
  respTr.changeValue(sb.toString());
  respTr.addSelect("HEADER", null);
  respTr.add("Content-Type", "application/json");
  // The wildcard origin header lets a page from any origin read the reply.
  respTr.add("Access-Control-Allow-Origin","*");
  respTr.parent();
  sctx.sendResp(respTr);
  respTr.release();
 }

 /**
  * Appends one indented element whose value is wrapped in a CDATA section, so markup characters in
  * val are not parsed as elements by the receiver.
  */
 public static void xmlCDATA(StringBuffer sb, String nm, String val)
 {
  sb.append("  <"+nm+"><![CDATA["+val+"]]></"+nm+">\n");
 }

 /**
  * Replaces each "<INSERT name>" tag in templ with the value of node name in cmdTr, or "" when no
  * such node exists; "<INSERT -BODY>" is replaced with body. Scanning resumes after the inserted
  * text, so values that themselves contain "<INSERT" are never expanded.
  */
 public static String templateInsert(String templ, Tree cmdTr, String body)
 {
  StringBuffer sb = new StringBuffer(templ);
  Bytes tok = new Bytes();
  Bytes line = new Bytes();
  for(int ind=0, jj; (ind = sb.indexOf("<INSERT", ind))>=0;
   ind = jj){
   // The name starts 7 characters after the tag start, just past "<INSERT"; a tag with no closing
   // '>' is logged and skipped without change.
   if((jj = sb.indexOf(">", ind+7))==-1){
    prt("  Nitro.templateInsert failed to find ending '>' "+
      "or '<INSERT' tag at index "+ind+", near: "+
      sb.substring(Math.max(0, ind-50), ind)+"<HERE>"+
      sb.substring(ind, Math.min(ind+50, sb.length())));
    jj = ind+7;
   } else{
    // For "x<INSERT name>y" the tag starts at 1 and '>' is at 13. The substring is " name",
    // parseTok gives "name", and characters 1 through 13 are replaced by the node's value.
    line.set(sb.substring(ind+7, jj));
    line.parseTok(tok);
    String val;
    if(tok.compareTo("-BODY")==0)
     val = body;
    else{
     // The clone is a fresh cursor on cmdTr, so select does not move the caller's cursor.
     Tree tr = (Tree)cmdTr.clone();
     if(tr.select(tok))
      val = tr.value();
     else
      val = "";
    }
    sb.replace(ind, jj+1, val);

    jj = ind+val.length();
   }
  }
  return sb.toString();
 }

 public static Bytes entryBytes = new Bytes("ENTRY");
 public static Bytes contentBytes = new Bytes("CONTENT");
 /**
  * Turns an Atom document into a tree whose SEQ node holds one numbered child per entry ("0", "1",
  * ...), each filled by deAtomEntry, plus a tableName field. atr may be a single entry or a feed
  * whose direct children include entries; its other children are ignored.
  */
 public static Tree deAtom(Tree atr)
 {
  Bytes tableName = new Bytes();
  Tree ntr = TrunkFactory.newTree();
  ntr.addSelect("SEQ", null);
  Bytes tok = new Bytes();
  int entrySeqn = 0;
  if(atr.nameBytes(tok).compareToIgnoreCase(entryBytes)==0)
   deAtomEntry(atr, tableName, ntr, entrySeqn++);
  else{
   atr.prepChildScan();
   while(atr.next()){
    if(atr.nameBytes(tok).compareToIgnoreCase(entryBytes)==0)
     deAtomEntry(atr, tableName, ntr, entrySeqn++);
   }
  }
  // Back at the root, so tableName lands beside SEQ rather than inside it; every entry overwrites
  // the same Bytes, so the name from the last entry wins.
  ntr.parent();
  if(tableName!=null)
   ntr.add("tableName", tableName.toString());
  return ntr;
 }

 /**
  * Adds child entrySeqn to ntr and fills it from the first element of the entry's content node,
  * writing that element's name into tableName. Each child of the element becomes a field with a
  * leading '+' and an "F_" prefix dropped, so F_title comes back as title. Nested elements are
  * copied whole and empty leaves are skipped.
  */
 public static void deAtomEntry(Tree atr, Bytes tableName, Tree ntr,
  int entrySeqn)
 {
  Bytes tok = new Bytes();
  Bytes name = new Bytes();
  ntr.addSelect(String.valueOf(entrySeqn), null);
  Tree tr = (Tree)atr.clone();
  if(!tr.select(contentBytes))
   prt("  Failed to find 'content' node in "+tr.ancestry());
  else{
   // Skips '+'-named children of content; if all of them are '+'-named, the cursor climbs back to
   // content itself and its own name becomes tableName.
   tr.firstChild();
   while(tr.nameBytes(name).charAt(0)=='+')
    if(!tr.nextSibling())
     tr.parent();

   tr.nameBytes(tableName);
   tr.prepChildScan();
   while(tr.next()){
    if(tr.nameBytes(name).charAt(0)=='+')
     name.off++;
    // Undoes the F_ prefix that cmdNitro writes into request bodies.
    if(name.charAt(0)=='F' && name.charAt(1)=='_')
     name.off += 2;
    if(tr.hasChildren()){
     ntr.addSelect(name, tr.valueBytes(tok));
     ntr.copySub(tr);
     ntr.parent();
    } else if(tr.valueBytes(tok).length()>0)
     ntr.add(name, tok);
   }
  }
  tr.release();
  // Leaves ntr at the SEQ level, so the next entry is added as its sibling.
  ntr.parent();
 }

 // Returns the Nitro access key (also stores the LtpaToken2), or null if
 // authentication fails.
 public static Bytes login(SSMSessCtx sctx)
 {
  // Makes two requests. The LOGINURL node of wrtTr yields the LtpaToken2 cookie, which is then
  // sent to the NITROTOKENURL node to obtain the NitroAccessKey cookie. A missing cookie at either
  // step gives null.
  prt("  Nitro Login request, want LTPA2 cookie...");
  Bytes naKey = null;
  Tree cmdTr = (Tree)sctx.wrtTr.clone();
  if(!cmdTr.select("LOGINURL")){
   prt("  (Can't find LOGINURL node in "+sctx.wrt+")");
   return null;
  }
  Tree respHdrTr = TrunkFactory.newTree();
  Bytes resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
  cmdTr.release();
  // Only the SET-COOKIE value that the header tree returns is searched; line stays null when no
  // such header came back.
  Bytes line = respHdrTr.valueBytes("SET-COOKIE", new Bytes());
  int ii;
  if(line!=null &&
   (ii = line.indexOf(new Bytes("LtpaToken2=")))>=0){
   // Skips the 11 characters of "LtpaToken2=" and cuts at the first ';', so "LtpaToken2=abc;
   // Path=/" leaves abc.
   line.off += ii+11;
   if((ii = line.indexOf(';'))>=0)
    line.end = line.off+ii;
   // line is handed over to ltpaToken2, and a new Bytes is used for the next read so the stored
   // token is not overwritten.
   ltpaToken2 = line; line = null;
   Tree tr = (Tree)sctx.wrtTr.clone();
   tr.select("NITROTOKENURL");
   cmdTr = TrunkFactory.newTree();
   cmdTr.changeValue(tr.valueBytes(line = new Bytes()));
   cmdTr.copySub(tr);
   tr.release();
   cmdTr.selCreate("HEADER", null);
   cmdTr.selCreate("COOKIE", "LtpaToken2="+ltpaToken2);
   cmdTr.parent();
   cmdTr.parent();

   respHdrTr.release();
   respHdrTr = TrunkFactory.newTree();
   resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
   cmdTr.release();
   respHdrTr.valueBytes("SET-COOKIE", line);
   ii = line.indexOf(new Bytes("NitroAccessKey="));
   if(ii>=0){
    // The same cut as above, skipping the 15 characters of "NitroAccessKey=".
    line.off += ii+15;
    if((ii = line.indexOf(';'))>=0)
     line.end = line.off+ii;
    naKey = line; line = null;
   }
  }
  respHdrTr.release();
  return naKey;
 }

 public static void cmdGreenhouse(SSMSessCtx sctx)
 {
  String callbackPrefix = null;
  int ii = sctx.args.indexOf(callbackEqBytes);
  if(ii>=0){
   callbackPrefix = sctx.args.substring(ii+9);
   sctx.args.end = sctx.args.off+ii-1;
   if((ii = sctx.args.indexOf(questBytes))!=-1)
    sctx.args.end = sctx.args.off+ii-1;
  }

  Bytes line = new Bytes();
  Tree cmdTr = TrunkFactory.newTree();
  sctx.cmdDefTr.valueBytes("URL", line);
  String args = sctx.args.length()==0 ? "@me/@all/@all" :
                sctx.args.trim().toString().replace(' ', '/');
  cmdTr.changeValue(line+"/"+args);
  cmdTr.selCreate("HEADER", null);
  String userid = "author@mail.example";
  String pwd = "PASSWORD_PLACEHOLDER";
  // Basic credentials are the base64 of "userid:pwd", or of the userid alone when pwd is null.
  String auth = LBcmds.encode64(
   pwd==null ? userid : userid+":"+pwd);
  cmdTr.add("Authorization", "Basic "+auth);
  cmdTr.parent();

  Tree respHdrTr = TrunkFactory.newTree();
  Bytes resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
  cmdTr.release();
  // Response headers are not examined; the body is returned whatever the status.
  respHdrTr.release();

  StringBuffer sb = sctx.respSB = new StringBuffer();
  if(callbackPrefix!=null){
   sb.append(callbackPrefix+"(\"");
   sb.append(SSMutil.doubleQuoteEscape(resp.toString()));
   sb.append("\");");
  } else
   sb.append(resp);
 }

 /**
  * Token cached across sessions for the IBMDocs path of cmdConnWiki, refreshed by
  * getIbmDocsSecureToken after a failed request.
  */
 static String ibmDocsSecureToken = null;
 /**
  * Builds and sends a wiki request. The URL is wrtTr's URL (from a subsection when one matches)
  * plus cmdDefTr's URL, rendered by RenderTemplate2 with fields gathered into cmdTr from the JSON
  * body, the args (WIKI or DOC, PAGE, ATTACHMENT) and credential fallbacks. Text fields are
  * XML-encoded for an Atom body, and PUT or POST commands carry a body. Atom replies can be
  * reshaped to JSON when the definition has DEATOM. Output is appended to sctx.respSB, which is
  * reused when present so cmdConnWikiMulti can collect several pages in one buffer.
  */
 public static void cmdConnWiki(SSMSessCtx sctx)
 {
  Bytes tok = new Bytes();
  Bytes line = new Bytes();
  String originalContent = null;
  // An OPTIONS request line is answered at once with the allowed methods and origin headers, and
  // nothing is forwarded.
  if(sctx.com_2 instanceof SSMComHTTP &&
   ((SSMComHTTP)sctx.com_2).reqHdrTr!=null &&
   ((SSMComHTTP)sctx.com_2).reqHdrTr.valueBytes("", tok)!=null &&
   tok.comparePrefix("OPTIONS ")==0){
   Tree tr = TrunkFactory.newTree();
   tr.changeValue(" ");
   tr.addSelect("HEADER", null);
   tr.add("Access-Control-Allow-Origin","*");
   tr.add("Access-Control-Max-Age","3601");
   tr.add("Access-Control-Allow-Methods","PUT, POST, DELETE, GET");
   tr.parent();
   sctx.sendResp(tr);
   tr.release();
   return;
  }

  if(sctx.respSB==null)
   sctx.respSB = new StringBuffer();
  StringBuffer sb = sctx.respSB;

  String callbackPrefix = null;
  int ii = sctx.args.indexOf(callbackEqBytes);
  if(ii>=0){
   callbackPrefix = sctx.args.substring(ii+9);
   sctx.args.end = sctx.args.off+ii-1;
  }
  // Unlike the callback cut, the QUEST cut here runs whether or not a callback was found.
  if((ii = sctx.args.indexOf(questBytes))!=-1)
   sctx.args.end = sctx.args.off+ii-1;

  Tree cmdTr = TrunkFactory.newTree();
  cmdTr.copySub(sctx.cmdDefTr);

  boolean isIbmDocs = sctx.parms.compareToIgnoreCase("IBMDocs")==0;
  boolean isGetContent = sctx.parms.indexOf("CONTENT")>=0;
  boolean isPut = sctx.cmdDefTr.valueBytes("CMD", tok)!=null &&
   (tok.compareToIgnoreCase("PUT")==0 ||
   tok.compareToIgnoreCase("POST")==0);
  boolean htmlWrap =
   sctx.parms.compareToIgnoreCase("HTMLWRAP")==0;

  String wrtSubsection = sctx.cmdDefTr.value("ID");
  // With an ID in the definition and a matching subsection in wrtTr, that subsection's URL is read
  // and the cursor moved back; otherwise the top-level URL is read.
  if(wrtSubsection==null || !sctx.wrtTr.select(wrtSubsection))
   sctx.wrtTr.valueBytes("URL", line);
  else{
   sctx.wrtTr.valueBytes("URL", line);
   sctx.wrtTr.parent();
  }

  sctx.cmdDefTr.valueBytes("URL", tok);
  line.set(line.toString()+tok);
  // A non-empty CONTENT whose first non-blank character is not '<' is taken as a structured
  // request: it is parsed, and its fields are merged into cmdTr after the raw CONTENT node is
  // dropped. XML content is kept as the page body instead.
  if(sctx.cmdTr.valueBytes("CONTENT", tok)!=null && tok.length()>0 &&
   new Bytes(tok.arr, tok.off, tok.end).trim().charAt(0)!='<'){
   SSMutil.ByteIS bis = new SSMutil.ByteIS(tok);
   try{
    Trunk tk = TrunkFactory.getNewTrunk(bis);
    Tree tr = tk.getTree();
    if(sctx.cmdTr.select("CONTENT")){
     sctx.cmdTr.delete(); sctx.cmdTr.parent();
    }
    sctx.cmdTr.merge(tr);
    tr.release();
   } catch(Exception ex){
    sb.append("cmdConnWiki error parsing request body as JSON, ex: "+
     ex+'\n'+tok);
    return;
   }
  } else if(sctx.cmdTr.select("BODY")){
   sctx.cmdTr.changeName("CONTENT");
   sctx.cmdTr.parent();
  }

  // When neither WIKI nor DOC was sent, the next token that parseQTok takes from args is used.
  // Either way WIKI and DOC are both set to the same %20-encoded value, so templates may use
  // either name.
  if(sctx.cmdTr.valueBytes("WIKI", tok)==null &&
   sctx.cmdTr.valueBytes("DOC", tok)==null)
   sctx.args.parseQTok(tok);
  String wikiStr = urlEncodeNoPlus(tok.toString());
  sctx.cmdTr.selCreate("WIKI", wikiStr); sctx.cmdTr.parent();
  sctx.cmdTr.selCreate("DOC", wikiStr); sctx.cmdTr.parent();

  // PAGE is stored encoded for the URL and raw as RAWPAGE, and it also becomes TITLE when no title
  // was given.
  if(sctx.cmdTr.valueBytes("PAGE", tok)==null)
   sctx.args.parseQTok(tok);
  if(tok.length()>0){
   String pageStr = urlEncodeNoPlus(tok.toString());
   sctx.cmdTr.selCreate("PAGE", pageStr); sctx.cmdTr.parent();
   sctx.cmdTr.selCreate("RAWPAGE", tok.toString());
   sctx.cmdTr.parent();
   if(sctx.cmdTr.value("TITLE")==null)
    sctx.cmdTr.add("TITLE", tok.toString());
  }
  if(sctx.cmdTr.valueBytes("ATTACHMENT", tok)==null)
   sctx.args.parseQTok(tok);
  if(tok.length()>0){
   // URLEncoder.encode turns spaces into '+', unlike the urlEncodeNoPlus used for WIKI and PAGE.
   sctx.cmdTr.selCreate("ATTACHMENT", URLEncoder.encode(tok.toString()));
   sctx.cmdTr.parent();
  }

  // originalContent keeps the unencoded value so it can be put back after the outgoing request is
  // built.
  if(sctx.cmdTr.select("CONTENT")){
   Bytes cont = new Bytes();
   sctx.cmdTr.valueBytes(cont);
   originalContent = cont.toString();
   String contStr;
   try{
    contStr = new String(cont.arr, cont.off, cont.length(), "UTF-8");
   } catch(Exception ex){
    prt("!! cmdConnWiki ex: "+ex+"\n  String: '"+cont+"'");
    contStr = cont.toString();
   }

   // With HTMLWRAP, plain text that does not start with '<' is wrapped in a div before encoding;
   // "hi" becomes "<div>\nhi\n</div>\n".
   if(htmlWrap){
                 contStr = contStr.trim();
    if(contStr.length()>0 && contStr.charAt(0)!='<'){
     contStr = "<div>\n"+contStr+"\n</div>\n";
     sctx.cmdTr.changeValue(stringToUTF8Bytes(contStr));
    }
   }

   // The content is XML-encoded and written back as UTF-8 bytes, replacing the value set just
   // above, so it can sit inside an Atom element.
   String encHtml = XMLUtil.xmlEncode(contStr);
   try{
    // set with end 0 followed by end = length makes cont cover the whole new byte array.
    cont.set(encHtml.getBytes("UTF-8"), 0, 0);
    cont.end = cont.arr.length;
   } catch(Exception ex){
    prt("!! cmdConnWiki encHtml ex: "+ex+"\n  String: '"+encHtml+"'");
    cont.set(encHtml);
   }
   sctx.cmdTr.changeValue(cont); sctx.cmdTr.parent();
  }

  if(sctx.cmdTr.select("TITLE")){
   Bytes title = new Bytes();
   sctx.cmdTr.valueBytes(title);
   String titleStr;
   try{
    titleStr = new String(title.arr, title.off, title.length(), "UTF-8");
   } catch(Exception ex){
    prt("!! cmdConnWiki title ex: "+ex+"\n  String: '"+title+"'");
    titleStr = title.toString();
   }
   // Only '&' is escaped in titles. The search restarts one past the replaced position, so "A&B"
   // becomes "A&amp;B" and the inserted '&' is not matched again.
   for(int kk=0, jj; (jj = titleStr.indexOf('&', kk))>=0;
    kk = jj+1)
    titleStr = titleStr.substring(0, jj)+"&amp;"+titleStr.substring(jj+1);
   try{
    title.set(titleStr.getBytes("UTF-8"), 0, 0);
    title.end = title.arr.length;
   } catch(Exception ex){
    prt("!! cmdConnWiki title ex2: "+ex+"\n  String: '"+titleStr+"'");
    title.set(titleStr);
   }
   sctx.cmdTr.changeValue(title); sctx.cmdTr.parent();
  }
  if(sctx.cmdTr.select("SUMMARY")){
   Bytes sum = new Bytes();
   sctx.cmdTr.valueBytes(sum);
   String sumStr;
   try{
    sumStr = new String(sum.arr, sum.off, sum.length(), "UTF-8");
   } catch(Exception ex){
    prt("!! cmdConnWiki summary ex: "+ex+"\n  String: '"+sum+"'");
    sumStr = sum.toString();
   }
   sumStr = XMLUtil.xmlEncode(sumStr);
   try{
    sum.set(sumStr.getBytes("UTF-8"), 0, 0);
    sum.end = sum.arr.length;
   } catch(Exception ex){
    prt("!! cmdConnWiki summary ex2: "+ex+"\n  String: '"+sumStr+"'");
    sum.set(sumStr);
   }
   sctx.cmdTr.changeValue(sum); sctx.cmdTr.parent();
  }

  // The URL template in line is rendered with cmdTr's fields into urlSb.
  RenderTemplate2 rt = new RenderTemplate2(sctx);
  StringBuffer urlSb = new StringBuffer();
  rt.compose(sctx.cmdTr, line, urlSb);
  cmdTr.changeValue(urlSb.toString());

  cmdTr.selCreate("HEADER", null);
  // USERID is looked for in the request, then the definition, then wrtTr's subsection, then
  // wrtTr's top level, then the next token of args, with a fixed default last; PWD follows the
  // same order.
  if(sctx.cmdTr.valueBytes("USERID", tok)==null &&
   sctx.cmdDefTr.valueBytes("USERID", tok)==null){
   if(sctx.wrtTr.select(wrtSubsection)){
    sctx.wrtTr.valueBytes("USERID", tok);
    sctx.wrtTr.parent();
   }
   if(tok.length()==0 && sctx.wrtTr.valueBytes("USERID", tok)==null &&
    sctx.args.parseQTok(tok)==null)
    tok.set("shark");
  }
  // Emptying tok here lets the length check in the PWD lookup see zero when no password is found
  // in the request or definition.
  String userid = tok.toString(); tok.off = tok.end;
  if(sctx.cmdTr.valueBytes("PWD", tok)==null &&
   sctx.cmdDefTr.valueBytes("PWD", tok)==null){
   if(sctx.wrtTr.select(wrtSubsection)){
    sctx.wrtTr.valueBytes("PWD", tok);
    sctx.wrtTr.parent();
   }
   if(tok.length()==0 && sctx.wrtTr.valueBytes("PWD", tok)==null &&
    sctx.args.parseQTok(tok)==null)
    tok.set("PASSWORD_PLACEHOLDER");
  }
  String pwd = tok.toString();
  String auth = LBcmds.encode64(
   pwd==null ? userid : userid+":"+pwd);
  cmdTr.add("Authorization", "Basic "+auth);
  cmdTr.add("User-Agent",
   "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");

  cmdTr.parent();

  Tree respHdrTr = TrunkFactory.newTree();
  // PUT and POST send a body: the definition's ATOM template rendered with cmdTr when present,
  // else the raw CONTENT value. When neither exists the command replies and stops.
  if(isPut){
   if(sctx.cmdDefTr.valueBytes("ATOM", tok)!=null){
    StringBuffer atomSb = new StringBuffer();
    rt.compose(sctx.cmdTr, tok, atomSb);
    line.set(atomSb.toString());
   } else if(sctx.cmdTr.valueBytes("CONTENT", line)==null){
    sctx.sendResp("(No content was sent in the 'put' command, nop.)");
    return;
   }
   cmdTr.add(contentBytes, line);
  }

  // selCreate is given the unencoded CONTENT, so cmdTr holds it again now that the encoded form is
  // in the request.
  if(originalContent!=null){
   sctx.cmdTr.selCreate("CONTENT", originalContent); sctx.cmdTr.parent();
  }
  Bytes resp;
  if(isIbmDocs){
   // Allows one retry. After a first non-2xx status a new token is fetched and the request is
   // resent with X-Csrf-Token and a token cookie; a second failure leaves the last reply in resp.
   int retriesLeft = 1;
   while(true){
    if(ibmDocsSecureToken!=null){
     cmdTr.selCreate("HEADER", null);
     cmdTr.add("X-Csrf-Token", ibmDocsSecureToken);
     cmdTr.add("Cookie", "token="+ibmDocsSecureToken);
     cmdTr.parent();
    }
    resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
    respHdrTr.valueBytes(line);
    line.parseTok(tok); line.parseTok(tok);
    if(tok.charAt(0)=='2')
     break;
    if(retriesLeft--<=0)
     break;
    ibmDocsSecureToken = getIbmDocsSecureToken(sctx, auth);
   }
   
  } else{
   // A DEBUG field is passed on to the outgoing request, and the value "save" also writes the
   // request's URL value to a file under /tmp.
   String debugMode = sctx.cmdTr.value("DEBUG");
   if(debugMode!=null){
    cmdTr.selCreate("DEBUG", debugMode); cmdTr.parent();
    if(debugMode.compareTo("save")==0)
     SSMutil.writeFile("/tmp/connWiki.save", cmdTr.valueBytes(line));
   }
   resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
  }
  cmdTr.release();   respHdrTr.release();

  if(callbackPrefix!=null){
   sb.append(callbackPrefix+"(\"");
   sb.append(SSMutil.doubleQuoteEscape(resp.toString()));
   sb.append("\");");
  } else if(sctx.cmdDefTr.valueBytes("DEATOM", tok)!=null && resp!=null &&
   resp.length()>0){
   try{
    Tree tr = null;
    Tree atomTr = null;
    int jj;
    Trunk tk;
    // A reply is parsed only when a '<' appears among its first 31 characters; otherwise it is
    // appended as is.
    if((jj = resp.indexOf('<'))>=0 && jj<=30 &&
     (tk = TrunkFactory.getNewTrunk(new SSMutil.ByteIS(resp)))!=null){
     atomTr = tk.getTree();
     // DEATOM "PAGE" reshapes one entry. With CONTENT in parms the page text is returned directly,
     // taken inline from the entry or fetched from its contentSrc URL with the same credentials,
     // falling back to the entry's JSON.
     if(tok.compareToIgnoreCase("PAGE")==0){
      tr = deAtomWikiPage(atomTr);
      if(isGetContent){
       String respStr;
       if((respStr = tr.value("CONTENT"))!=null){
        sb.append(respStr);
        prt("    returning inline content");
       } else if((respStr = tr.value("CONTENTSRC"))!=null){
        cmdTr = TrunkFactory.newTree();
        cmdTr.changeValue(respStr);
        cmdTr.selCreate("HEADER", null);
        cmdTr.add("Authorization", "Basic "+auth);
        cmdTr.add("User-Agent", "SSM wiki convert");
        cmdTr.parent();
        respHdrTr = TrunkFactory.newTree();
        resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
        cmdTr.release(); respHdrTr.release();
        sb.append(resp);
       } else
        sb.append(tr.toJSON());
      } else
       sb.append(tr.toJSON());
     } else{
      // DEATOM "LIST" reshapes each entry of a feed; any other value uses the generic deAtom.
      if(tok.compareToIgnoreCase("LIST")==0)
       tr = deAtomWikiList(atomTr);
      else
       tr = deAtom(atomTr);
      sb.append(tr.toJSON());
     }
    } else
     sb.append(resp);
    if(atomTr!=null)
     atomTr.release();
    if(tr!=null)
     tr.release();
   } catch(Exception ex){
    // On a parse failure the message, the stack trace and the raw reply are all appended, so the
    // caller still gets the data.
    String msg = "cmdConnWiki.deAtom ex: "+ex+'\n'+
     SSMutil.stackTrace(ex)+'\n';
    prt(msg);
    sb.append(msg);
    sb.append(resp);
   }

  } else
   sb.append(resp);
 }

 /**
  * Returns the UTF-8 bytes of str in a Bytes spanning the whole array, or an empty Bytes for null;
  * on an encoding error the string is stored with Bytes.set.
  */
 public static Bytes stringToUTF8Bytes(String str)
 {
  Bytes byt = new Bytes();
  if(str==null)
   return byt;
  try{
   byt.set(str.getBytes("UTF-8"), 0, 0);
   byt.end = byt.arr.length;
  } catch(Exception ex){
   prt("!! cmdConnWiki cont ex: "+ex+"\n  String: '"+str+"'");
   byt.set(str);
  }
  return byt;
 }

 /**
  * Reads successive pages of one wiki by calling cmdConnWiki with pageNumb 1, 2, ... into a shared
  * respSB, joining each page's JSON object onto the previous one. It stops at a short failure
  * reply, when a page adds almost nothing, or after page 299.
  */
 public static void cmdConnWikiMulti(SSMSessCtx sctx)
 {
  Bytes wikiId = new Bytes();
  // The wiki id is the first arg token; a WIKI field already in the request takes priority.
  sctx.args.parseTok(wikiId);
  int pageNumb = 1;
  if(!sctx.cmdTr.select("WIKI"))
   sctx.cmdTr.addSelect(new Bytes("WIKI"), wikiId);
  sctx.cmdTr.parent();
  int sbLen = 0;
  StringBuffer sb = sctx.respSB = new StringBuffer();
  while(pageNumb<300){  // limit the number of pages to retrieve
   sctx.cmdTr.selCreate("pageNumb", String.valueOf(pageNumb++));
   sctx.cmdTr.parent();
   int prevSbLen = sb.length();
   cmdConnWiki(sctx);
   // cmdConnWiki may mark a response as sent; clearing the flag lets the next page run and lets
   // the caller send the combined buffer.
   sctx.sentResponse = false;
   int len = sb.length();
   // A page adding under 60 characters that mentions failed, 404 or 403 ends the loop, and its
   // text stays in the buffer.
   if(len-prevSbLen<60 && (sb.indexOf("failed", prevSbLen)>=0 ||
    sb.indexOf(" 404 ", prevSbLen)>=0 ||
    sb.indexOf(" 403 ", prevSbLen)>=0))
    break;
   // Joins adjacent objects: "...a\n}{\nb..." becomes "...a,\nb..." by turning the '\n' before '}'
   // into ',' and deleting "}{", so two objects become one holding both sets of keys.
   if(sbLen>2 && sb.substring(sbLen-2, sbLen).compareTo("\n}")==0 &&
    len>=sbLen+2 && sb.substring(sbLen, sbLen+2).compareTo("{\n")==0){
    sb.setCharAt(sbLen-2, ',');
    sb.delete(sbLen-1, sbLen+1);
    len -= 2;
   }

   prt("    got response for page "+(pageNumb-1)+", tot "+len);
   // A page that adds fewer than 10 characters after the join counts as empty: its text is cut off
   // and reading stops.
   if(len<sbLen+10){
    sb.setLength(sbLen);
    break;
   }
   sbLen = len;
  }
  prt("    done reading pages");
 }

 /**
  * Reshapes a single wiki entry; deAtomWikiEntry sets the tree's name from TD:LABEL, and that name
  * is repeated as the label field.
  */
 public static Tree deAtomWikiPage(Tree inTr)
 {
  Tree tr = TrunkFactory.newTree();
  deAtomWikiEntry(inTr, tr);
  tr.add("label", tr.name());
  return tr;
 }

 /**
  * Reshapes each ENTRY child of a feed into a child named by its position ("0", "1", ...); other
  * children, such as the feed title, are skipped.
  */
 public static Tree deAtomWikiList(Tree inTr)
 {
  Tree tr = TrunkFactory.newTree();

  int seqn = 0;
  inTr.prepChildScan();
  while(inTr.next()){
   if(inTr.name().compareToIgnoreCase("ENTRY")!=0)
    continue;
   tr.addSelect(String.valueOf(seqn++), null);
   deAtomWikiEntry(inTr, tr);
   tr.parent();
  }
  return tr;
 }

 /**
  * Maps known Atom and TD: elements of one entry onto plain field names in tr, compared without
  * case; unknown elements are dropped. The final parent returns inTr from the last scanned child
  * to the entry, so a caller looping over entries can continue with next.
  */
 public static void deAtomWikiEntry(Tree inTr, Tree tr)
 {
  Bytes name = new Bytes();
  Bytes tok = new Bytes();
  inTr.prepChildScan();
  while(inTr.next()){
   inTr.nameBytes(name);
   if(name.compareToIgnoreCase("TD:LABEL")==0)
    tr.changeName(inTr.valueBytes(tok));
   else if(name.compareToIgnoreCase("TITLE")==0)
    tr.add("title", inTr.value());
   else if(name.compareToIgnoreCase("AUTHOR")==0){
    tr.add("author", inTr.value("NAME"));
    tr.add("userid", inTr.value("SNX:USERID"));
   } else if(name.compareToIgnoreCase("PUBLISHED")==0)
    tr.add("created", inTr.value());
   else if(name.compareToIgnoreCase("UPDATED")==0)
    tr.add("updated", inTr.value());
   else if(name.compareToIgnoreCase("TD:MODIFIED")==0)
    tr.add("modified", inTr.value());
   else if(name.compareToIgnoreCase("TD:VISIBILITY")==0)
    tr.add("visibility", inTr.value());
   else if(name.compareToIgnoreCase("TD:LASTACCESSED")==0){
    String str;
    if((str = inTr.value())!=null && str.length()>0)
     tr.add("lastAccessed", str);
   } else if(name.compareToIgnoreCase("TD:VERSONLABEL")==0)
    tr.add("version", inTr.value());
   else if(name.compareToIgnoreCase("TD:TOTALMEDIASIZE")==0)
    tr.add("size", inTr.value());
   else if(name.compareToIgnoreCase("TD:UUID")==0){
    // A UUID whose entry also has td:librarySize is a wiki's id; otherwise it is a page id.
    Tree xtr = (Tree)inTr.clone();
    xtr.parent();
    boolean isWiki = xtr.select("td:librarySize");
    xtr.release();
    tr.add(isWiki ? "libraryId" : "pageId",
     inTr.value());
   } else if(name.compareToIgnoreCase("TD:PARENTUUID")==0)
    tr.add("parentId", inTr.value());
   else if(name.compareToIgnoreCase("TD:LIBRARYSIZE")==0)
    tr.add("wikiSize", inTr.value());
   else if(name.compareToIgnoreCase("TD:LIBRARYQUOTA")==0)
    tr.add("wikiQuota", inTr.value());
   else if(name.compareToIgnoreCase("TD:LIBRARY")==0){
    String str;
    if((str = inTr.value("TD:LIBRARYUUID"))!=null)
     tr.add("libraryId", str);
   } else if(name.compareToIgnoreCase("SUMMARY")==0){
    String str;
    if((str = inTr.value())!=null && str.length()>0)
     tr.add("summary", inTr.value());
   } else if(name.compareToIgnoreCase("CONTENT")==0){
    String str;
    if((str = inTr.value())!=null && str.length()>0)
     tr.add("content", inTr.value());
    // Content attributes are stored as '+'-prefixed child nodes, read here as +SRC and +TYPE.
    if((str = inTr.value("+SRC"))!=null)
     tr.add("contentSrc", str);
    if((str = inTr.value("+TYPE"))!=null)
     tr.add("contentType", str);
   }
  }
  inTr.parent();
 }

 /**
  * Sends a Basic-authenticated GET to the definition's AUTHURL, rendered from cmdTr. It returns
  * the value of a cookie named token found in any Set-Cookie header, or null when none is found.
  */
 public static String getIbmDocsSecureToken(SSMSessCtx sctx, String basicAuth)
 {
  Bytes tok = new Bytes();
  Bytes name = new Bytes();
  Tree cmdTr = TrunkFactory.newTree();
  Bytes authURL = sctx.cmdDefTr.valueBytes("AUTHURL", new Bytes());

  RenderTemplate2 rt = new RenderTemplate2(sctx);
  StringBuffer sb = new StringBuffer();
  rt.compose(sctx.cmdTr, authURL, sb);
  cmdTr.changeValue(sb.toString());

  cmdTr.selCreate("HEADER", null);
  cmdTr.add("Authorization", "Basic "+basicAuth);
  cmdTr.add("User-Agent",
   "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
  cmdTr.parent();

  Tree respHdrTr = TrunkFactory.newTree();
  LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);

  // Look for a "token=..." entry in any Set-Cookie response header
  Tree tr = (Tree)respHdrTr.clone();
  tr.prepChildScan();
  while(true){
   if(!tr.next()){
    tok = null;
    break;
   }
   if(tr.nameBytes(tok).compareToIgnoreCase("Set-Cookie")==0){
    tr.valueBytes(tok);
    int ii = 0, jj=0;
    // Walks the ';'-separated pairs of one header. For "a=1; token=abc; Path=/" the first pair is
    // skipped and leading spaces are dropped; at "token=abc" the value is cut at ';' and the 6
    // characters of "token=" are skipped, returning abc.
    while(tok.length()>0){
     ii = tok.indexOf('=');
     jj = tok.indexOf(';');
     if(jj<0)
      jj=tok.length();
     // A pair is checked only when '=' comes before the ';' or the end; pairs without '=' are
     // skipped.
     if(ii>0 && ii<jj){
      name.set(tok.arr, tok.off, tok.off+ii);
      if(name.compareToIgnoreCase("token")==0){
       tok.end = tok.off+jj;
       tok.off += 6;
       respHdrTr.release();
       tr.release();
       cmdTr.release();
       return tok.toString();
      }
     }
     tok.off += jj+1;
     while(tok.length()>0 && tok.charAt(0)==' ')
      tok.off++;
    }
   }
  }
  respHdrTr.release();
  tr.release();
  cmdTr.release();
  // tok is null here, since the loop ends only through exhaustion.
  return tok==null ? null : tok.toString();
 }

 /**
  * Label for columns beyond the header row in the tab-separated reply of cmdProxy.
  */
 public static Bytes nullBytes = new Bytes("");

 /**
  * Fetches the URL carried in the request line after the first '?' and returns its body. The body
  * goes back raw, as JSONP, or, with process=cog in the request, as a JSON tree of records built
  * from an XML or tab-separated reply.
  */
 public static void cmdProxy(SSMSessCtx sctx)
 {
  String callbackPrefix = null;
  Bytes targUrl = new Bytes();
  Bytes proc = new Bytes();
  sctx.cmdTr.valueBytes("process", proc);
  if(sctx.com_2 instanceof SSMComHTTP){
   Tree tr = (Tree)((SSMComHTTP)sctx.com_2).reqHdrTr.clone();
   if(tr.firstChild()){
    tr.valueBytes(targUrl);
    int ii;
    if((ii = targUrl.lastIndexOf(' '))>0)
     targUrl.end = targUrl.off+ii;
    if((ii = targUrl.indexOf(new Bytes("?callback=")))>0){
     callbackPrefix = targUrl.substring(ii+10);
     targUrl.end = targUrl.off+ii;
    }
    if((ii = targUrl.indexOf('?'))>0)
     targUrl.off += ii+1;
    // The URL also ends at a byte 1, raw or percent-encoded as %01, when one appears after the
    // first position.
    if((ii = targUrl.indexOf(new Bytes("%01")))>0 ||
     (ii = targUrl.indexOf('\001'))>0)
     targUrl.end = targUrl.off+ii;
   }
   tr.release();
  }
  Tree cmdTr = TrunkFactory.newTree();
  cmdTr.changeValue(targUrl);

  cmdTr.selCreate("HEADER", null);
  if(!cmdTr.select("USER-AGENT"))
   cmdTr.add("User-Agent", "yoink");
  cmdTr.root();
  Tree respHdrTr = TrunkFactory.newTree();
  Bytes resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
  cmdTr.release(); respHdrTr.release();

  StringBuffer sb = sctx.respSB = new StringBuffer();
  if(proc.compareTo("cog")==0){
   try{
    // Cognos output is either XML or two-byte tab-separated text
    Tree tr;
    if(resp.charAt(0)=='<'){
     Trunk tk = TrunkFactory.getNewTrunk((short)5,
      new SSMutil.ByteIS(resp));
     tr = tk.getTree();
    } else{
     // keep every other byte to get single-byte text
     {
      // Compacts the reply in place, keeping bytes at even offsets from off, then drops the first
      // kept byte: b0 b1 b2 b3 b4 b5 become b2 b4.
      int ii, jj = ii = resp.off;
      while(ii<resp.end)
       { resp.arr[jj] = resp.arr[ii]; ii += 2; jj++; }
      resp.end = jj;
      resp.off++;
     }
     tr = TrunkFactory.newTree();
     tr.addSelect("seq", null);
     {
      Bytes line = new Bytes();
      Bytes tok = new Bytes();
      Vector<Bytes> colLabel = new Vector<Bytes>();

      // The first line gives the column labels. Each later line becomes a record named by its
      // first field, with the rest of its fields labeled by position: header "id\tname\tqty" and
      // row "7\tbox\t3" give record 7 with name=box and qty=3.
      resp.parseTok(line, '\n');
      while(line.parseTok(tok, '\t')!=null)
       colLabel.add((Bytes)tok.clone());
      while(resp.parseTok(line, '\n')!=null){
       int col = 1;
       line.parseTok(tok, '\t'); tr.addSelect(tok, null);
       // line already starts after the first field, so column numbering starts at 1 to line up
       // with the labels.
       for(int jj=0, ii=0;;){
        tok.off = line.off+jj;
        if((ii = line.indexOf('\t', jj))>=0)
         tok.end = line.off+ii;
        else
         tok.end = line.end;
        jj = ii+1;
        tr.add(col>=colLabel.size() ? nullBytes : colLabel.elementAt(col),
         tok);
        if(ii<0)
         break;
        col++;
       }
       tr.parent();
      }
     }
     tr.parent();
    }
    // Unlike the other branches, this one sends its reply directly; an exception leaves only a
    // message in respSB.
    sctx.sendResp(tr.toJSON());
    tr.release();
   } catch(Exception ex){
    sb.append("cmdProxy, COGnos processing, ex: "+ex);
    ex.printStackTrace();
   }
  } else if(callbackPrefix!=null){
   sb.append(callbackPrefix+"(\"");
   sb.append(SSMutil.doubleQuoteEscape(resp.toString()));
   sb.append("\");");
  } else
   sb.append(resp);
 }

 /**
  * Downloads an .ods spreadsheet named after "url=" in the request line and returns a range of its
  * rows as JSON records under seq. The args, up to a url keyword, choose columns (cols=B-D), rows
  * (rows=2-10), the field name row, the field id row, a row name column and a key field. Rows
  * counted from 1 and columns counted from A are turned into zero-based indexes.
  */
 public static void cmdGetSpread(SSMSessCtx sctx)
 {
  Bytes url = new Bytes();
  Bytes tok = new Bytes();
  Bytes line = new Bytes();
  Bytes colStart = new Bytes();
  Bytes colEnd = new Bytes();
  Bytes rowStart = new Bytes();
  Bytes rowEnd = new Bytes();
  Bytes fieldNameRow = new Bytes();
  Bytes rowNameCol = new Bytes();
  Bytes fieldIdRow = new Bytes();
  String key = null;
  int rowStartInd = 0;
  int rowEndInd = 10;
  int fieldIdRowInd = 0;
  int fieldNameRowInd = 0;
  int rowNameColInd = -1;

  String callbackPrefix = null;
  if(sctx.com_2 instanceof SSMComHTTP){
   Tree tr = (Tree)((SSMComHTTP)sctx.com_2).reqHdrTr.clone();
   tr.firstChild();
   tr.valueBytes(url);
   tr.release();
   url.parseTok(tok);
   int ii;
   if((ii = url.lastIndexOf(' '))>0)
    url.end = url.off+ii;
   if((ii = url.indexOf(new Bytes("?callback=")))>0){
    callbackPrefix = url.substring(ii+10);
    url.end = url.off+ii;
   }
   if((ii = url.indexOf(new Bytes("url=")))>0)
    url.off += ii+4;
  }

  while(sctx.args.parseTok(line)!=null){
   line.parseTok(tok, '=');
   if(tok.compareToIgnoreCase("url")==0)
    break;
   else if(tok.compareToIgnoreCase("cols")==0){
    // "cols=B-D" gives colStart B and colEnd D; a single letter sets both.
    colEnd.set(line.arr, line.off, line.end);
    if(colEnd.indexOf('-')<0)
     colStart.set(colEnd.arr, colEnd.off, colEnd.end);
    else
     colEnd.parseTok(colStart, '-');
   } else if(tok.compareToIgnoreCase("rows")==0){
    rowEnd.set(line.arr, line.off, line.end);
    // "rows=2-10" gives rowStart 2 and rowEnd 10. Without '-' the whole value goes to rowStart and
    // rowEnd stays empty, which later yields a single row.
    rowEnd.parseTok(rowStart, '-');
   } else if(tok.compareToIgnoreCase("fieldNameRow")==0)
    fieldNameRow.set(line.arr, line.off, line.end);
   else if(tok.compareToIgnoreCase("rowNameCol")==0)
    rowNameCol.set(line.arr, line.off, line.end);
   else if(tok.compareToIgnoreCase("fieldIdRow")==0)
    fieldIdRow.set(line.arr, line.off, line.end);
   else if(tok.compareToIgnoreCase("key")==0)
    key = line.toString();
   else
    prt("  cmdGetSpread: Unrecognized spreadsheet keyword: '"+
     tok+"' ( = '"+line+"')");
  }

  // Without fieldNameRow the names come from row 1 and data start at row 2; with it, data start at
  // row 1 unless rows says otherwise.
  if(fieldNameRow.length()==0){
   fieldNameRow.set("1");
   if(rowStart.length()==0)
    rowStart.set("2");
  } else if(rowStart.length()==0)
   rowStart.set("1");

  // With no cols argument letterToInt("") gives -1, so colStartInd becomes 0 and colEndInd -1.
  int colStartInd = Math.max(0, letterToInt(colStart.toString()));
  int colEndInd = letterToInt(colEnd.toString());
  if(rowNameCol.length()>0)
   rowNameColInd = letterToInt(rowNameCol.toString());

  // Parse failures are only logged, and each index keeps its initial value.
  try{ rowStartInd = Integer.parseInt(rowStart.toString())-1; }
  catch(Exception ex){
   prt("  Nitro.cmdGetSpread: Invald rowStart("+
    rowStart+"), ex: "+ex);
  }

  try{ rowEndInd = rowEnd.length()==0 ? 0 :
   Integer.parseInt(rowEnd.toString())-1;
  } catch(Exception ex){
   prt("  Nitro.cmdGetSpread: Invald rowEnd("+
    rowEnd+"), ex: "+ex);
  }

  try{ fieldNameRowInd = fieldNameRow.length()==0 ? 0 :
   Integer.parseInt(fieldNameRow.toString())-1;
  } catch(Exception ex){
   prt("  Nitro.cmdGetSpread: Invald fieldNameRow("+
    fieldNameRow+"), ex: "+ex);
  }

  try{ fieldIdRowInd = fieldIdRow.length()==0 ? 0 :
   Integer.parseInt(fieldIdRow.toString())-1;
  } catch(Exception ex){
   prt("  Nitro.cmdGetSpread: Invald fieldIdRow("+
    fieldIdRow+"), ex: "+ex);
  }

  Tree cmdTr = TrunkFactory.newTree();
  cmdTr.changeValue(url);
  Tree respHdrTr = TrunkFactory.newTree();
  Bytes resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
  cmdTr.release();
  respHdrTr.valueBytes(line); respHdrTr.release();
  // The status code is taken from the status line as in cmdNitro; only a 2xx reply is loaded.
  line.parseTok(tok); line.parseTok(tok);

  Tree respTr = TrunkFactory.newTree();
  if(tok.charAt(0)!='2')
   respTr.changeValue(
    "(Error getting '"+url+"', rc="+tok+" "+line+")");
  else{
   OdpTrunk tk = new OdpTrunk();
   SSMutil.ByteIS bis = new SSMutil.ByteIS(resp);
   // Loads the content.xml member of the downloaded document; a load error is only logged.
   try{ tk.load(bis, "content.xml"); }
   catch(Exception ex){
    prt("Nitro.cmdGetSpread ex: "+ex);
   }
   Tree tr = tk.getTree();
   if(!tr.select("office:body") || !tr.select("office:spreadsheet") ||
    !tr.select("table:table"))
    respTr.changeValue(
     "(Can't find office:body -> office:spreadsheet -> "+
     "table:table in content.xml in .ods spreadsheet: "+url+")");
   else{
    prt("ss:"+tr.list());
    int row = 0, maxCols = 0;
    Vector rows = new Vector();
    Vector rowNames = rowNameColInd>=0 ? new Vector() : null;
    tr.prepChildScan();
    // Each table-row becomes a Vector of the text:p values of its table-cell children, which may
    // be null; maxCols tracks the widest row.
    while(tr.next()){
     if(tr.name().compareTo("table:table-row")!=0)
      continue;
     Vector cols = new Vector();
     rows.add(cols);
     int col = 0;
     tr.prepChildScan();
     while(tr.next()){
      if(tr.name().compareTo("table:table-cell")!=0)
       continue;
      String val = tr.value("text:p");
      cols.add(val);
      if(col==rowNameColInd && rowNames!=null)
       rowNames.add(val);
      col++;
     }
     tr.parent(); // table-row

     if(col>maxCols)
      maxCols = col;
     row++;
    }
    tr.release();

    String[] fieldIds = null;
    String[] fieldNames = null;
    String type = null;
    int keyInd = -1;

    if(fieldIdRowInd>=0 && fieldIdRowInd<rows.size()){
     Vector vv = (Vector)rows.get(fieldIdRowInd);
     // A colEndInd of zero or less is replaced by maxCols-colStartInd, so the range runs to the
     // end of the widest row.
     if(colEndInd<=0)
      colEndInd = maxCols-colStartInd;
     fieldIds = new String[colEndInd+1-colStartInd];
     for(int ii=0; ii<vv.size(); ii++){
      String val = (String)vv.get(ii);
      int jj;
      // Cells of the field id row written as TYPE=x or KEY=y are settings, not ids: TYPE becomes
      // the reply's type, and KEY is used when no key arg was given.
      if(val!=null && (jj = val.indexOf('='))>=0){
       String kw = val.substring(0, jj);
       val = val.substring(jj+1);
       if(kw.compareToIgnoreCase("TYPE")==0)
        type = val;
       else if(kw.compareToIgnoreCase("KEY")==0 && key==null)
        key = val;
      } else if(ii>=colStartInd && ii<=colEndInd)
       fieldIds[ii-colStartInd] = val;
     }
    }

    if(fieldNameRowInd>=0 && fieldNameRowInd<rows.size()){
     Vector vv = (Vector)rows.get(fieldNameRowInd);
     if(colEndInd<=0)
      colEndInd = maxCols-colStartInd;
     fieldNames = new String[colEndInd+1-colStartInd];
     for(int ii=colStartInd; ii<=colEndInd && ii<vv.size(); ii++)
      fieldNames[ii-colStartInd] = (String)vv.get(ii);
    }

    // keyInd is the position within the column range whose field id matches key, compared without
    // case.
    if(key!=null && fieldIds!=null){
     for(int jj=0; jj<fieldIds.length; jj++){
      if(fieldIds[jj]!=null && fieldIds[jj].compareToIgnoreCase(key)==0){
       keyInd = jj; break;
      }
     }
    }

    respTr.addSelect("seq", null);
    if(rowEndInd<rowStartInd)
     rowEndInd = rowStartInd;
    for(int ii=rowStartInd; ii<=rowEndInd && ii<rows.size(); ii++){
     Vector vv = (Vector)rows.get(ii);
     // A record is named by its key column value, else by the row name column, else by its
     // zero-based row index.
     String rcdId = keyInd>=0 ? (String)vv.get(keyInd) :
      rowNameColInd>=0 ?  (String)rowNames.elementAt(ii) :
      String.valueOf(ii);
     respTr.addSelect(rcdId, null);
     for(int jj=colStartInd; jj<=colEndInd && jj<vv.size(); jj++){
      String fieldId = fieldIds==null ? null : fieldIds[jj-colStartInd];
      // Columns without a field id are named by their 1-based position in the range, so with
      // cols=B-D column C becomes "2".
      if(fieldId==null)
       fieldId = String.valueOf(jj-colStartInd+1);
      String val;
      if((val = (String)vv.get(jj))!=null)
       respTr.add(fieldId, val);
     }
     respTr.parent();
    }
    respTr.parent();
    if(type!=null)
     respTr.add("type", type);
   }
  }
  if(callbackPrefix!=null)
   sctx.sendResp(callbackPrefix+"("+respTr.toJSON()+");");
  else{
   // Sets the reply format to JSON before the tree is sent.
   sctx.com_2.comFormat = "JSON";
   sctx.sendResp(respTr);
  }
  respTr.release();
 }

 /**
  * Converts a spreadsheet column name to a zero-based index, ignoring case: A gives 0, Z gives 25,
  * AA gives (0+1)*26+0 = 26 and AB gives 27; an empty name gives -1. The &0xdf clears the
  * lowercase bit before 'A' (65) is subtracted.
  */
 public static int letterToInt(String str)
 {
  if(str.length()==1)
   return (str.charAt(0)&0xdf)-65;
  if(str.length()==0)
   return -1;
  return (letterToInt(str.substring(0, str.length()-1))+1)*26 +
   letterToInt(str.substring(str.length()-1));
 }

 /**
  * Loads the .dita file named by the first arg from the DIRMAP/LESSONPLAN directory in the
  * configuration. It replies with the file's content reshaped into JSON by copyDitaLevel, or with
  * a failure message.
  */
 public static void cmdGetJSON(SSMSessCtx sctx)
 {
  Bytes fid = new Bytes();
  sctx.args.parseTok(fid);
  Tree tr = (Tree)SSM.configTr.clone();
  String baseDir = null;
  if(tr.select("DIRMAP") && tr.select("LESSONPLAN")){
   baseDir = tr.value("PATH")+"/";
   fid.set(baseDir+fid+".dita");
  }
  tr.release();
  try{
   // The request fails with FileNotFoundException when no directory is configured or when the
   // resolved path leaves it, as a name such as ../x would.
   if(baseDir==null || !isInsideDir(baseDir, fid.toString()))
    throw new FileNotFoundException(fid.toString());
   FileInputStream fis = new FileInputStream(fid.toString());
   Trunk tk = TrunkFactory.getNewTrunk(fis);
   Tree dTr = tk.getTree();
   tr = TrunkFactory.newTree();
   Nitro.copyDitaLevel(dTr, tr, 0);
   dTr.release();
   sctx.sendResp(tr.toJSON());
   tr.release();
  } catch(Exception ex){
   sctx.sendResp("Failed to load obj '"+fid+"', ex: "+ex);
  }
 }

 /**
  * Compares canonical forms, so ".." parts and symbolic links are resolved before the prefix test,
  * which works on whole path elements.
  */
 private static boolean isInsideDir(String dir, String path)
  throws IOException
 {
  File base = new File(dir).getCanonicalFile();
  File file = new File(path).getCanonicalFile();
  return file.toPath().startsWith(base.toPath());
 }

 /**
  * Copies one level of a parsed .dita tree into outTr, recursing for nodes with children and
  * renaming as it goes. lc and elc prefixes before a capital are removed and the capital lowered
  * (lcTitle to title, elcStep to step). List containers become seq, list items and standards are
  * numbered 0, 1, ... per level, and titles below the top are dropped. p elements are gathered and
  * appended as one body node after the level's other children.
  */
 public static void copyDitaLevel(Tree dTrArg, Tree outTr, int depth)
 {
  Bytes name = new Bytes();
  Bytes val = new Bytes();
  int seqCnt = 0;
  Tree dTr = (Tree)dTrArg.clone();
  Tree bodyTr = TrunkFactory.newTree();
  dTr.prepChildScan();
  while(dTr.next()){
   dTr.nameBytes(name);
   dTr.valueBytes(val);
   if(name.comparePrefix("lc")==0 || name.comparePrefix("elc")==0){
    int off = name.charAt(0)=='e' ? 3 : 2;
    int cc = name.charAt(off);
    if(cc>='A' && cc<='Z'){
     // The lowercase letter is written into the name's byte array in place.
     name.off += off;
     name.arr[name.off] = (byte)(cc-'A'+'a');
    }
   }
   if(name.compareTo("sl")==0 || name.compareTo("ol")==0 ||
    name.compareTo("standardsGroup")==0)
    name.set("seq");
   else if(name.compareTo("sli")==0 || name.compareTo("li")==0 ||
    name.compareTo("standard")==0)
    name.set(String.valueOf(seqCnt++));
   else if(name.compareTo("title")==0 && depth!=0)
    continue;
   else if(name.compareTo("p")==0){
    bodyTr.addSelect(name, val);
    bodyTr.copySub(dTr);
    bodyTr.parent();
    continue;
   } else if(name.charAt(0)=='+')
    name.off++;
   outTr.addSelect(name, val);
   if(dTr.hasChildren())
    copyDitaLevel(dTr, outTr, depth+1);
   outTr.parent();
  }
  // bodyTr holds the p elements of this level, so they end up together after all other children.
  if(bodyTr.hasChildren()){
   outTr.addSelect("body", null);
   outTr.copySub(bodyTr);
   outTr.parent();
  }
  bodyTr.release();
  dTr.release();
 }

 public static Bytes insertBodyBytes = new Bytes("<INSERT-BODY>");

 /**
  * Fetches a resource and places it, XML-encoded, at the <INSERT-BODY> mark of the template file
  * named by TEMPLATEFID under the store directory. A value with a ':' in its first 9 characters,
  * or starting with '/', is fetched over HTTPS. Anything else is read through SSMcmds.cmdGetObj
  * into a temporary SSMComTr.
  */
 public static void cmdView(SSMSessCtx sctx)
 {
  String callbackPrefix = null;
  int origArgsOff = sctx.args.off;
  // The last "callback=" and the last "QUEST" are used, so earlier occurrences stay part of the
  // URL.
  int ii = sctx.args.toString().lastIndexOf("callback=");
  if(ii>=0){
   callbackPrefix = sctx.args.substring(ii+9);
   sctx.args.end = sctx.args.off+ii-1;
   if((ii = sctx.args.toString().lastIndexOf("QUEST"))!=-1)
    sctx.args.end = sctx.args.off+ii-1;
  }

  Bytes url =
   new Bytes(sctx.args.toString().replace(' ', '/'));
  if(url.length()==0){
   sctx.sendResp("No URL supplied for VIEW command.");
   return;
  }
  Bytes resp;
  if((ii = url.indexOf(':'))>=0 && ii<=8 || url.charAt(0)=='/'){
   Tree cmdTr = TrunkFactory.newTree();
   cmdTr.changeValue(url);
   Tree respHdrTr = TrunkFactory.newTree();
   resp = LBcmds.httpsCmd(null, null, cmdTr, respHdrTr);
   cmdTr.release(); respHdrTr.release();
  } else{
   SSMCom origCom = sctx.com_2;
   SSMComTr trCom = new SSMComTr();
   // The session's communication object is swapped for one that keeps the reply in a tree, then
   // restored and sentResponse cleared, so cmdGetObj's output can be read from trCom.tr's BODY.
   sctx.com_2 = trCom;
   String reqStr = sctx.args.toString();
   SSMcmds.cmdGetObj(sctx);
   sctx.sentResponse = false;
   sctx.com_2 = origCom;
   resp = trCom.tr.valueBytes("BODY", new Bytes());
   if(resp==null){
    prt("  no resp for getObj "+reqStr);
    resp = new Bytes("--noresp-from "+reqStr+" --");
   }
  }

  Bytes templFid =
   sctx.cmdDefTr.valueBytes("TEMPLATEFID", new Bytes());
  Bytes templ = SSMutil.readFile(SSM.baseDir+"/store/"+templFid);
  // A template without the mark leaves resp as fetched.
  if((ii = templ.indexOf(insertBodyBytes))>=0){
   String encResp = XMLUtil.xmlEncode(resp.toString());
   resp.set(templ.substring(0, ii)+encResp+
    templ.substring(ii+insertBodyBytes.length()));
  }

  StringBuffer sb = sctx.respSB = new StringBuffer();
  if(callbackPrefix!=null){
   sb.append(callbackPrefix+"(\"");
   sb.append(SSMutil.doubleQuoteEscape(resp.toString()));
   sb.append("\");");
  } else
   sb.append(resp);
 }

 public static Bytes insertUrlHereBytes = new Bytes("insertUrlHere");
 /**
  * Serves the HTML file at FILEPATH with script lines inserted just before the insertUrlHere
  * marker; the lines set openFileUrl to the args and iiB to a code path. The inserted text ends
  * with "// ", so the marker and the rest of its line become a script comment.
  */
 public static void cmdEditFile(SSMSessCtx sctx)
 {
  Bytes resp = new Bytes();
  String urlVar =
"\n" +
"    openFileUrl = \""+
 SSMutil.doubleQuoteEscape(sctx.args.toString()).replace("<", "\\u003c")+"\";\n" +
"    iiB = {codePath: '/ckeditor/'};\n" +
"    // ";
  String filePath = sctx.cmdDefTr.value("FILEPATH");
  Bytes file = SSMutil.readFile(filePath);
  int ii = file.indexOf(Nitro.insertUrlHereBytes);
  if(ii<0)
   resp.set("(Can't find '"+insertUrlHereBytes+
    "' string in html file, '"+filePath+"'.)");
  else
   resp.set(file.substring(0, ii)+urlVar+file.substring(ii));
  sctx.sendResp(resp);
 }

 public static String urlEncodeNoPlus(String in)
 {
  return urlEncodeNoPlus(new StringBuffer(in)).toString();
 }

/**
 * Encodes text for use in a URL: letters, digits and the characters
 * . - * _ are kept, spaces become %20 (not +) and every other character
 * becomes %xx.
 */
 public static StringBuffer urlEncodeNoPlus(StringBuffer in)
 {
  if(in==null)
   return new StringBuffer();
  StringBuffer sb = new StringBuffer();
  int end = in.length();
  for(int i = 0; i<end; i++){
   int c = in.charAt(i);
   if(c>='a' && c<='z' || c>='A' && c<='Z' || c>='0' && c<='9' ||
      c=='.' || c=='-' || c=='*' || c=='_')
    sb.append((char)c);
   else if(c==' ')
    sb.append("%20");
   else{
    sb.append('%');
    // Hex digits from Ribo.hexb follow the '%'.
    sb.append(Ribo.hexb(c));
   }
  }
  return sb;
 }

 /**
  * Writes diagnostics to standard output.
  */
 public static void prt(String str)
 {
  System.out.println(str);
 }

}
