/*
 * Renders templates by finding each <INSERT ...> tag in a text, evaluating the tag against trees
 * and splicing the result, which is composed again, into the output. compose scans the text and
 * hands each tag to hndInsertTag, which picks a variant such as ID, BODY, IF, WRAP, LIST, SET,
 * ESCAPE, VAR or STREAM and calls eval for expressions. eval walks dotted paths from base names
 * (OBJ, THIS, WRT, SESS), runs functions through hndFunc and moves the shared relTr cursor as it
 * goes, so callers clone and restore relTr around nested evaluations. Templates are chosen by a
 * node's TYPE from a cache built from the viewBase objects and their PARENT chains. The static
 * cmdTemplateList serves list, expand, eval and compose commands, and the inner filters decide per
 * child node whether and how it renders.
 */
package com.ibm.ssm;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.XMLUtil;
import com.ibm.ssm.tree.dom.DomTree;
import com.ibm.ssm.tree.dom.DomTrunk;
import com.ibm.ssm.tree.nob.NB;

import java.io.IOException;
import java.util.Vector;

public class RenderTemplate2 extends SSMRenderCtx {
    public int wrapDepth;
    /**
     * Counters bumped by eval, compose and hndInsertTag; they are static, so they add up across
     * every renderer instance.
     */
    public static int tallyEval, tallyComp, tallyHIT;
    /**
     * Written by SimpleFilter.doAction and reset to null at the start of each filter call;
     * insertBaseValue puts it into a style attribute and INSERT-VAR FILTERATTRS outputs it.
     */
    public String specialAttrs=null;  // set by filters
    /**
     * Name prefix of the children that hold a node's ordered content; BODY, HASCONTENT, CHILD and
     * the ODF path only descend into children whose name starts with it.
     */
    public static final Bytes seqBytes = new Bytes("SEQ");
    /**
     * Child name that DateFilter selects to find a node's history entries.
     */
    public static final Bytes histBytes = new Bytes("HIST");
    
    /**
     * Links the session and renderer both ways, so static commands can reach this renderer through
     * sctx.rctx; the default templateBase has 8 characters, which is what makes hndInsertBody use
     * its HTML path.
     */
    public RenderTemplate2(SSMSessCtx sctxArg) {
      sctx=sctxArg;
      sctx.rctx=this;
      templateBase="TEMPLATE";
      contentBase="inherit(.CONTENT)";
    }
    
    /**
     * Template type used when a node has no TYPE, when TEMPLATE() fails to evaluate and when the
     * list child type cannot be found.
     */
    public static String defaultType="PLAIN";
    
    /**  Evaluates an expression relative to relTr.
      *
      *  @param  exp    Expression to be processed.
      *  @param  result Contains resulting node value or attribute
      *
      *  @return true if exp was processed and result contains a value,
      *          false on error, result is then emptied
      */
    @Override
    public boolean eval(Bytes exp, Bytes result) {
      // eval consumes exp: exp.off is advanced past every token handled, so a caller that retries
      // the same expression must save and restore exp.off, as inheritExp and INHERITV do; relTr is
      // left on the node the path reached.
      String debugArgs = "  eval '"+exp+"' relTr "+relTr;
      tallyEval++;
      
      // With composeMap set, an EVAL trace node holding the expression is built here and gets the
      // outcome and result added at the end.
      Tree cmt = null;
      if(composeMap!=null) {
        cmt = (Tree)composeMap.clone();
        cmt.selCreate("EVAL", null);
        cmt.addSelect(null, exp);
      }
      // initialToken stays true until a base name or leading literal is used; it decides whether
      // an identifier is read as a base name or as an attribute tag.
      boolean initialToken=true;
      int origExpOff=exp.off;
      Bytes tok = new Bytes();
      tok.arr=exp.arr;
      boolean rc=true;
      boolean resultSet=false;
      // One token per pass; the loop also ends early on a space, a closing paren, an operator or
      // an empty token.
      while(exp.length()!=0) {
        parseExpTok(exp, tok);
        // An empty token ends evaluation with resultSet true, so the final step does not overwrite
        // result with relTr's value.
        if(tok.off==tok.end) {
          resultSet=true;
          break;
        }
        // A quoted first token is taken literally and relTr is not consulted.
        if(initialToken && Bytes.isQuoted(tok)) {
          result.set(tok.arr, tok.off, tok.end);
          initialToken=false;
          resultSet=true;
          rc=true;
          continue;
        }
        int tlen = tok.length();
        int c=tok.arr[tok.off];
        // The sub-expression runs on a clone of relTr so its path moves do not leak; the inner
        // eval stops at the ')' it consumes, and its value is then treated as if it were the
        // current token.
        if(c=='(') {
          // Parenthesized sub-expression, evaluated on a copy of relTr
          Bytes inner = new Bytes();
          Tree oldRelTr=relTr;
          relTr=(Tree)relTr.clone();
          eval(exp, inner);
          relTr.release();
          relTr=oldRelTr;
          tok=inner;
          tlen=tok.length();
          // An empty inner value ends the whole expression.
          if (tlen==0) {
            break;
          }
          c = tok.arr[tok.off];
        }
        if(tlen==1) {
          if(c=='.') { // dot separates parts but is not a base or tagName
            initialToken=false;
            continue;
          }
          // A space ends the expression with success; the text after it stays unconsumed in exp.
          if(c==' ') {
            rc=true;
            break;
          }
          // Ends a nested or function argument expression; the ')' is already consumed, so the
          // outer loop resumes after it.
          if(c==')') {
            break;
          }
          // The left operand is the current result, or relTr's value if none is set; the right
          // side is evaluated recursively from the rest, e.g. left "ab" and right "cd" under '+'
          // give "abcd"; with '-' the right side is consumed but result keeps the left value.
          if (c=='+' || c=='-') {
            if(!resultSet) relTr.valueBytes(result);
            resultSet=true;
            Bytes rightArg = new Bytes();
            if (eval(exp, rightArg) && c=='+') {
              result.set(result.toString()+rightArg);
            }
            break;
          }
          
        } else if (tlen==2 && (c=='=' || c=='!' || c=='<' || c=='>')) {
          // Only "==", "!=", "<=" and ">=" reach here as two-byte tokens; the right side is
          // evaluated from the same relTr, so its path starts where the left side ended.
          if(rc) {
            if(!resultSet) {
              relTr.valueBytes(result);
              resultSet=false;
            }
          }else{
            result.end=0;
            result.off=0;
          }
          Bytes result2 = new Bytes();
          rc = eval(exp, result2); 
          if(tok.compareTo("==")!=0 && tok.compareTo("!=")!=0) {
            prt("Unimplemented binary operation for SSMRenderCtx.eval "
              +"("+result+tok+result2+")"
            );
            continue;
          }
          // For "==" rc is true when both sides are equal, and for "!=" when they differ, e.g.
          // "x==x" true and "x!=x" false; result keeps the left value.
          boolean eq = result.compareTo(result2)==0;
          if( (tok.arr[tok.off]=='=') == eq) 
            rc=true;
          else rc=false;
          continue;
        }
        // An identifier directly followed by '(' is a function; hndFunc consumes its arguments and
        // returns the state packed as bits, 4 for rc, 2 for resultSet and 1 for initialToken.
        if(exp.off<exp.end && exp.arr[exp.off]=='(') {
          // It's a function, followed by a parenthesized argument list
          exp.off++;
          String funcName=tok.toString().toUpperCase();
          int ret = hndFunc(funcName, exp, result, rc, resultSet, initialToken, origExpOff);
          rc=(ret&4)==4;  resultSet=(ret&2)==2;  initialToken=(ret&1)==1;
        }else if(initialToken) {
          // It's a base object name
          String baseName=tok.toString().toUpperCase();
          // OBJ points relTr at a fresh trunk marked -OBJ-, so the next attribute token is taken
          // as an object id and loaded by the branch further down.
          if(baseName.compareTo("OBJ")==0) {
            relTr.release();
            Trunk tk = getNewNobr();
            tk.setOid("-OBJ-");
            relTr.pointTo(tk);
            relTr.release();
          }else if(baseName.compareTo("THIS")==0) {
            Tree t = relTr.getTrunk().getTree();
            relTr.pointTo(t);
            t.release();
            
          }else if(baseName.compareTo("WRT")==0) {
            relTr.pointTo(sctx.wrtTr);
          }else if(baseName.compareTo("SESS")==0) {
            rc=hndEvalSess(exp, relTr);
            initialToken=false;
          }else { 
            // An unknown base name leaves rc true and puts the error text in result, so the caller
            // sees the message as the value.
            prt("SSMCompose.eval: Unrecognized base name, '"+baseName+"', in "
              +" expression:\n  '" + baseName + exp + "'");
            UIF("eval base name '"+baseName+"'");
            result.set("{unrecognized baseName '"+baseName+"'}");
            resultSet=true;
          }
        }else{
          // It's a numeric tag (#n) or an attribute name
          if(tok.arr[tok.off]=='#') { // numeric tag
            // "#n" picks the n-th whitespace token of relTr's value; e.g. value "alpha beta gamma"
            // gives "beta" for "#2" and, with the trailing '-', "beta gamma" for "#2-"; "#" or
            // "#0" gives the node name, or the trunk oid when at the root.
            tok.off++;
            boolean remainder=false;
            if(tok.arr[tok.end-1]=='-') {
              tok.end--;
              remainder=true;
            }
            String numb = tok.toString();
            if(numb.length()==0) numb="0";
            int n=0;
            try{ n=Integer.parseInt(numb); }catch(NumberFormatException e) { }
            if(n!=0) {
              relTr.valueBytes(tok);
              for(int i=0; i<n; i++) {
                if(tok.parseTok(result)==null) {
                  rc=false; break;
                }
              }
              if(remainder) result.end=tok.end; //append rest of value
            }else{ // n==0, the node name
              relTr.nameBytes(result);
              if(relTr.isRoot()) {
                result.set(relTr.getTrunk().getOid()==null?"(unnamed)":relTr.getTrunk().getOid()); // The trunk's object ID
              }
            }
            resultSet=true;
          }else{ // It's an attr tag
            // On a real tree the tag selects a child of relTr; a failed select sets rc false, and
            // a false rc at the end empties result.
            Bytes tagUpper = tok.toUpperCase();
            if(relTr!=null && relTr.validTree()) {
              rc=relTr.selectMulti(tagUpper, false); // false=>noCopy
              continue;
            }
            // Without a valid tree relTr sits on a marker trunk: -OBJ- loads the object named by
            // the tag, and -SESS- looks the tag up under LBSESS, wrt and sessionId.
            if(relTr.getTrunk().getOid().compareTo("-OBJ-")==0) {
              Tree t=SSMutil.getObj(tagUpper.toString());
              if(t==null || !t.validTree()) {
                prt("SSMrenderCtx.eval: Can't load OBJ."+tagUpper);
                rc=false;
              }else{
                relTr.pointTo(t);
              }
            }else if(relTr.getTrunk().getOid().compareTo("-SESS-")==0) {
              relTr.pointTo(SSM.rootTr);
              if (! (relTr.select("LBSESS")
                  && relTr.select(sctx.wrt)
                  && relTr.select(sctx.sessionId))) {
                prt("SSMRenderCtx.hndEvalSess: Can't find LBSESS."
                  +sctx.wrt+"."+(sctx.sessionId.length()==0?"(no sessionid)"
                    :sctx.sessionId.toString()));
              }else if(!relTr.select(tagUpper)){
                  prt("SSMRenderCtx.hndEvalSess: No SESS attr: '"+tagUpper
                    +exp+"'.");
                  rc=false;
              }
            }else{
              prt("!!SSMRenderCtx.eval: Unrecognized base name '"
                + relTr.getTrunk().getOid()+"'");
              rc=false;
            }
          }
        }
      }
      // On success without an explicit result, the value of the node relTr reached becomes the
      // result; on failure result is emptied.
      if(rc) {
        if(!resultSet) {
          if (relTr!=null)
            relTr.valueBytes(result);
        }
      }else{
        result.end=0;
        result.off=0;
      }
      // Finishes the trace node with rc, relTr's ancestry and the result under ER.
      if(composeMap!=null) {
        cmt.add(rc?"true":"false", relTr.ancestry());
        cmt.add(new Bytes("ER"), result);
        cmt.release();
      }
      return rc;
    }
      
    /**
     * exp arrives just past the function's '(' and each branch consumes its arguments, most of
     * them through eval, which stops at the closing ')'; the rc, resultSet and initialToken flags
     * come back unchanged unless a branch sets them, packed e.g. as 6 for rc true, resultSet true
     * and initialToken false.
     */
    public int hndFunc(String funcName, Bytes exp, Bytes result, boolean rc, boolean resultSet,
      boolean initialToken, int origExpOff) {
      Bytes tok = new Bytes();
      // TEMPLATE(expr) evaluates to a type name, or defaultType on failure, and returns that
      // template's text; it always succeeds.
      if(funcName.compareTo("TEMPLATE")==0) {
        rc=eval(exp, result);
        String templateName;
        if(rc) {
          templateName=result.toString();
        }else{
          templateName=RenderTemplate2.defaultType;
        }
        getTemplate(templateName, result);
        resultSet=true;
        rc=true;
      }else if(funcName.compareTo("CHILD")==0) {
        // CHILD(name, val) scans the children inside SEQ-prefixed children of relTr; the first
        // child with no name given, or having attribute name (with value val when given), becomes
        // relTr and its value the result.
        Bytes name=new Bytes();
        Bytes val=new Bytes();
        parseExpTok(exp, name); name.toUpperCase();
        parseExpTok(exp, tok);
        if(tok.comparePrefix(",")==0) {
          parseExpTok(exp, val);
        }
        prt("  CHILD '"+name+"', '"+val+"', '"+exp+"'");
        Tree tr=(Tree)relTr.clone();
        tr.prepChildScan();
        while(tr.next()) {
          if(tr.nameBytes(tok).comparePrefix("SEQ")!=0) continue;
          // in SEQ...
          tr.prepChildScan();
          while(tr.next()) {
            if(name.length()==0) {
              relTr.pointTo(tr);
              resultSet=true;
              rc=true;
              relTr.valueBytes(result);
              break;
            }
            if(tr.select(name)) {
              if(val.length()==0) {
                relTr.pointTo(tr);
                resultSet=true;
                rc=true;
                relTr.valueBytes(result);
                break;
              }
              tr.valueBytes(tok);
              tr.parent();
              if(val.length()!=0 && val.compareTo(tok)!=0)
                continue; // not the child we want
              relTr.pointTo(tr);
              resultSet=true;
              rc=true;
              relTr.valueBytes(result);
              break; // found child
            }
          }
        }
        tr.release();
      }else if(funcName.compareTo("INHERITV")==0) {
        // INHERITV tries the expression from relTr, then from the LBSESS entry for wrt and
        // sessionId, then through inheritExp on each viewBase object, restoring exp.off before
        // every retry; relTr ends on the tree where the value was found.
        if(sctx==null) {
          prt("SSMRenderCtx.eval: Inherit sctx is null, can't find WRT NB.");
          rc=false;
        }else if(sctx.wrtTr==null) {
          prt("SSMRenderCtx.eval: Inherit sctx.wrtNB is null, can't inherit.");
          rc=false;
        }else{
          int expOff=exp.off;
          rc=eval(exp, result);
          if(!rc) {
            exp.off=expOff;
            relTr.release();
            relTr=(Tree)SSM.rootTr.clone();
            if(relTr.select("LBSESS") && relTr.select(sctx.wrt) && relTr.select(sctx.sessionId)) {
              rc=eval(exp, result); // try "LBSESS."+wrt+"."+sessionId
            }
          }
          if(!rc) { // try each viewBase object
            Bytes vb = new Bytes(viewBase);
            Bytes vboid = new Bytes();
            while(vb.parseTok(vboid)!=null) {
              exp.off=expOff;
              Tree t=SSMutil.getObj(vboid.toString());
              if(t==null){
                prt("Can't find viewBase object '"+vboid+"'.");
                continue;
              }
              relTr.release();
              relTr=t;
              t=null;
              if(rc=inheritExp(exp, result)) break;
            }
          }
          resultSet=rc;
        }
      }else if(funcName.compareTo("INHERIT")==0) {
        // INHERIT searches relTr, the write target and then the PARENT chain through inheritExp.
        rc=inheritExp(exp, result);
        resultSet=rc;
      }else if(funcName.compareTo("INHERITNODE")==0) {
        // INHERITNODE takes one name token; clearing initialToken makes following identifiers
        // attribute tags.
        parseExpTok(exp, tok);
        rc= LBapp.inheritNode(relTr, tok.toString(), result)!=null;
        resultSet=rc;
        initialToken=false;
      }else if(funcName.compareTo("INHERITATTR")==0) {
        // INHERITATTR evaluates to an attribute name, then replaces relTr with the viewBase object
        // and asks it to inherit that attribute.
        prt("OBS:  func inheritAttr("+exp+" ("+relTr.ancestry()+"), remove vbNB");
        rc=eval(exp, result);
        Tree tt=SSMutil.getObj(sctx.rctx.viewBase);
        if(tt==null) rc=false;
        else {
          relTr=tt;
          rc=relTr.inherit(result.toString());
        }
      }else if(funcName.compareTo("HASCONTENT")==0) {
        // HASCONTENT(childNodes) tests for any children; otherwise, when relTr has an empty value
        // or the argument is excludeBaseValue, it is true only if some SEQ-prefixed child has
        // children, and with a non-empty value rc keeps the caller's state.
        parseExpTok(exp, tok);
        if(tok.compareTo("childNodes")==0) {
            rc=relTr.hasChildren();
        }else if(relTr.value().length()==0 || tok.compareTo("excludeBaseValue")==0) {
          rc=false;
          Tree ctr = (Tree)relTr.clone();
          ctr.prepChildScan();
          Bytes name = new Bytes();
          while(ctr.next()) {
            if((name=ctr.nameBytes(name))==null) continue;
            if(name.comparePrefix(seqBytes.arr, seqBytes.off, seqBytes.end)!=0) continue;
            // it's SEQ...
            if(ctr.hasChildren()) {
              rc=true; break;
            }
          }ctr.release();
        }
      }else if(funcName.compareTo("NONNULL")==0) {
        // NONNULL evaluates like a path but fails when the node reached has an empty value.
        rc=eval(exp, result);
        if(rc && relTr.value().length()==0) {
          rc=false;
        }
      }else if(funcName.compareTo("SSO")==0) {
        // SSO(expr) takes the first dot-separated part of the value as an object id, makes that
        // object relTr, and evaluates the rest from the dot before it, e.g. "DOC1.TITLE" loads
        // DOC1 and then evaluates ".TITLE".
        rc=eval(exp, result);
        if(rc) {
          tok=result.parseTok(new Bytes(), '.');
          Tree tt=SSMutil.getObj(tok.toString());
          if(tt==null) rc=false;
          else {
            relTr.release();
            relTr=tt;
            if(result.length()>0) {
              tok.set(result.arr, result.off-1, result.end);
              rc=eval(tok, result);
            }
          }
        }
      }else if(funcName.compareTo("FRAGMENT")==0) {
        // FRAGMENT(expr) uses the first part as an object id, or relTr's root when it is empty,
        // the second part as a node found by LBapp.findNode, and evaluates any further text as a
        // path from that node; without a second part relTr is not moved.
        rc=eval(exp, result);
        if(rc) {
          tok=result.parseTok(new Bytes(), '.');
          Tree tt=null;
          if(tok.length()==0) {
            tt=((Tree)relTr.clone()).root();
          }else tt=SSMutil.getObj(tok.toString());
          if(tt==null) rc=false;
          else{
            Tree found=null;
            if(result.parseTok(tok, '.')!=null && (found=LBapp.findNode(tt, tok))==null) rc=false;
            else if(found!=null) {
              if(relTr.validTree()) relTr.release();
              relTr=found;
              if(result.parseTok(tok, '.')!=null) {
                tok.set(result.arr, result.off-1, result.end);
                rc=eval(tok, result);
              }
            }
            tt.release();
          }
        }
        prt("  FRAGMENT "+rc+" relTr: "+relTr);
      }else if(funcName.compareTo("SUBSTR")==0) {
        // SUBSTR(start[,end]) cuts the current result in place, e.g. result "abcdef" with (1,3)
        // gives "bc"; end defaults to, and is clipped to, the result length, and the closing ')'
        // is consumed in both forms.
        parseExpTok(exp, tok);
        int start = Integer.parseInt(tok.toString());
        parseExpTok(exp, tok);
        int end;
        if(tok.compareTo(",")==0) {
          parseExpTok(exp, tok);
          end=Integer.parseInt(tok.toString());
          parseExpTok(exp, tok);
        }else{
          end=result.length();
        }
        if(tok.compareTo(")")!=0) "".charAt(-1);
        end=Math.min(result.length(), end);
        result.set(result.arr, result.off+start, result.off+end);
      }else if(funcName.compareTo("EXEC")==0) {
        // EXEC runs the evaluated text as a command and moves relTr to the response.
        rc=execFunc(exp, result);    
      }else if(funcName.compareTo("DITAATTRS")==0) {
        // DITAATTRS joins relTr's children as lowercase name="value" pairs, leaving out X- and
        // SEQ-prefixed names and the bookkeeping names listed, e.g. child ID "a7" gives id="a7"
        // followed by a space.
        StringBuffer sb=new StringBuffer();
        Bytes name=new Bytes();
        Tree tr=(Tree)relTr.clone();
        tr.prepChildScan();
        while(tr.next()) {
          tr.nameBytes(name);
          if( name.comparePrefix("X")!=0
            && name.comparePrefix("SEQ")!=0
            && name.compareTo("DATE")!=0
            && name.compareTo("TYPE")!=0
            && name.compareTo("CLASS")!=0
            && name.compareTo("DOMAINS")!=0
            && name.compareTo("HIST")!=0
           ){
            sb.append(name.toString().toLowerCase()).append("=\"").append(tr.value()).append("\" ");
          }
        }
        tr.release();
        result.set(sb.toString());
        resultSet=true;
      }else if(funcName.length()==0) {
        exp=new Bytes();
        UIF("Lone paren func in eval.");
      }else{
        UIF("Unrecognized eval expression function '"+funcName+"' in '"
          +(new String(exp.arr, origExpOff, exp.end-origExpOff))+"'.");
        rc=false;
      }
      return (rc?4:0)+(resultSet?2:0)+(initialToken?1:0);
    }
    /**
     * Evaluates exp to command text, runs it through SSM.procCmd in a throwaway session that
     * shares wrt and a clone of wrtTr, and points relTr at the response so later path tokens read
     * it; the result is only whether the command text evaluated.
     */
    private boolean execFunc(Bytes exp, Bytes result) {
      Bytes cmd = new Bytes();
      boolean rc=eval(exp, cmd);
      Tree cmdTr = TrunkFactory.newTree();
      cmdTr.changeValue(cmd);
      SSMSessCtx sc = new SSMSessCtx();
      sc.com_2=new SSMComTr();
      sc.com_2.sctx=sc;
      sc.wrt=sctx.wrt;
      sc.wrtTr=(Tree)sctx.wrtTr.clone();
      SSM.procCmd(sc, cmdTr);
      cmdTr.release();
      prt("execFunc resp: "+((SSMComTr)sc.com_2).tr.list());
      relTr.pointTo(((SSMComTr)sc.com_2).tr);
      ((SSMComTr)sc.com_2).tr.release();
      sc.com_2.release();
      sc.release();
      return rc;
      
    }
    /**
     * Search order is relTr, then the write target, then each object named by the PARENT chain;
     * exp.off is restored before each retry because eval consumes the expression.
     */
    public boolean inheritExp(Bytes exp, Bytes result) {
      boolean rc=false;
      int expOff=exp.off;
      if(!(rc=eval(exp, result))) {
        Tree docTr = sctx.wrtTr!=null?
          (Tree)sctx.wrtTr.clone()
          : null;
        // The write-target retry is skipped when relTr is at a root, but the PARENT walk still
        // starts from the write target.
        if(!relTr.isRoot()) {
          exp.off=expOff;
          relTr.pointTo(docTr);
          rc=eval(exp, result); // try inherit -> wrtTr
        }
        Bytes parentName = new Bytes();
        // Each pass reads PARENT from the current document, or a DomTrunk's default parent when
        // that tag is absent, and evaluates from a clone of that object; it stops when no parent
        // is named.
        while(!rc ) {
          // look in PARENT location of document
          if(!docTr.select("PARENT")) {
            if(!(docTr instanceof DomTree)) break;
            // If PARENT tag is absent, fall back to default parent
            String par = ((DomTrunk)docTr.getTrunk()).getDefaultParent();
            if(par==null) break;
            parentName.set(par);
          }else{
            docTr.valueBytes(parentName);
          }
          docTr.release();
          docTr = SSMutil.getObj(parentName.toString());
          // A named parent that cannot be loaded ends the search with false.
          if(docTr==null) return rc;
          exp.off=expOff;
          relTr.release();
          relTr=(Tree)docTr.clone();
          rc=eval(exp, result);
        }
        docTr.release();
      }
      return(rc);
    }
      
    /**
     * The body and data trees get separate clones of the argument so that moving one does not move
     * the other.
     */
    @Override
    public void compose(Tree bTrArg, Bytes sts, StringBuffer sb) {
      // bTr and dTr are passed as separate copies of bTrArg
      Tree bTr = (Tree)bTrArg.clone();
      Tree dTr = (Tree)bTrArg.clone();
      compose(bTr, dTr, sts, sb);
    }
    /**
     * Synchronized because relTr, composeMap and the template cache are instance state shared by
     * the recursive calls.
     */
    public synchronized void compose(Tree bTr, Tree dTr, Bytes sts, StringBuffer sb) {
      String debugArgs = "  comp '"+sts+"' bodyTr: "+bTr+" dataTr: "+dTr;
      tallyComp++;
      if(composeMap!=null) {
        composeMap.addSelect("COMPOSE", bTr.ancestry());
      }
      byte[] arr=sts.arr;
      int off=sts.off;
      int end=sts.end;
      int startOff=off;
      int c=0;
      // Copies plain text through, and for each "<INSERT" seeks the closing '>', skipping quoted
      // sections so a '>' inside quotes does not end the tag.
      while(off<end) {
        // Look for <INSERT
        if(arr[off++]!='<'
          || off+6>=end || arr[off++]!='I'
          || arr[off++]!='N'|| arr[off++]!='S'
          || arr[off++]!='E'|| arr[off++]!='R'
          || arr[off++]!='T') continue;
        // Found the beginning of <INSERT string
        // Append bytes up to <INSERT
        //  and seek to closing '>', skipping quoted areas
        sb.append(new String(arr, startOff, off-startOff-7)); // the preceding plain text chunk
        if(composeMap!=null) {
          int len=off-startOff-7;
          if(len>0) {
            composeMap.add("TXT", new String(arr, startOff, len));
          }
        }
        startOff=off;
        while(off<end) {
          c=arr[off++];
          if(c!='>' && c!='"' && c!='\'') continue;
          if(c=='>') break;
          off = scanQuote(arr, off, end, c); // found a quote char, skip quoted stuff
        }
        // A tag without its '>' is logged and still processed.
        if(c!='>')prt("  End of buffer before '>' found.");
        // Tag text runs from after "<INSERT" to just before '>', so it starts with a space or '-'
        // for valid forms.
        Bytes tag = new Bytes(arr, startOff, off-1);
        startOff=off;
        Bytes frag = new Bytes();
          // With no data tree the tag produces no output.
          if(dTr!=null) {
            if(composeMap!=null) {
              composeMap.addSelect("INS", tag+"; "+dTr.ancestry());
            }
            hndInsertTag(bTr, dTr, tag, frag);
            if(composeMap!=null) {
              composeMap.add(new Bytes("RESULT"), frag);
            }
            if(frag.length()>0) {
              // The fragment is composed again, so templates inserted by a tag may hold further
              // INSERT tags.
              compose(bTr, dTr, frag, sb); // Compose result of evaluating tag,  W A R N I N G  recursive!!
            }
          }
        if(composeMap!=null) {
          composeMap.parent();
        }
      }
      // Appends the text after the last tag.
      if(off!=startOff) {
        sb.append(new String(arr, startOff, off-startOff));
        if(composeMap!=null) {
          composeMap.add("TXT", new String(arr, startOff, off-startOff));
        }
      }
      // Closes the COMPOSE trace node opened at the start of this call.
      if(composeMap!=null) {
        composeMap.parent();
      }
    }
  /**  Process the arguments of an <INSERT...> tag
    */
    public void hndInsertTag(Tree bTr, Tree dTr, Bytes tag, Bytes frag) {
    // A leading space selects the expression form, e.g. " .TITLE", a leading '-' selects a named
    // variant such as "-ID", and anything else is logged as invalid.
    String debugArgs = "hIT '"+tag+"'"+"  bTr: "+bTr+" dTr: "+dTr;
      // Body and data must be separate cursors, so a shared one is split by cloning the data side.
      if(bTr==dTr) {
        prt("RT2.hndInsertTag: bTr and dTr should not be the same object.");
        dTr=(Tree)bTr.clone();
      }
      tallyHIT++;

    // relOid names the object being rendered, falling back to wrt when relTr's trunk has no oid;
    // ID generation and the foreign list use it.
    String relOid=relTr.getTrunk().getOid();
    if(relOid==null) relOid=sctx.wrt;
      
      // Record the object we are rendering if it's other than wrt
      if(relOid.compareToIgnoreCase(sctx.wrt)!=0) {
        // foreign collects, one node each, the oids of objects other than wrt rendered by this
        // renderer, leaving out "root--".
        if(foreign==null) {
          foreign=TrunkFactory.newTree();
        }
        if(relOid.compareTo("root--")!=0) {
          Tree tr = (Tree)foreign.clone();
          tr.selCreate(relOid, null);
          tr.release();
        }
      }
      if(tag.length()<=0) {
        prt("hndInsertTag: No arguments in <INSERT> tag!!");
      }else if(tag.arr[tag.off]==' ') {
        // <INSERT expr1 expr2 expr3>  expr1 if expr2 is found, else expr3
        Bytes exp1 = tag.parseQTok(new Bytes());
        boolean exp1QS = Bytes.isQuoted(exp1);
        Bytes exp2 = tag.parseQTok(new Bytes());
        boolean exp2QS = Bytes.isQuoted(exp2);
        if(exp2!=null) {
          boolean foundit;
          if(exp2QS) {
            foundit=true;
          }else{
            Bytes val2 = new Bytes();
            foundit=eval(exp2, val2);
          }
          if(!foundit) {
            exp1 = tag.parseQTok(new Bytes());
            exp1QS = Bytes.isQuoted(exp1);
          }
        }
        // The chosen expression is evaluated relative to the data tree.
        if(exp1!=null && dTr!=null) {
          relTr.pointTo(dTr);
          if(exp1QS) {
            frag.set(exp1.arr, exp1.off, exp1.end);
          }else{
            eval(exp1, frag);
          }
        }
        
      }else if(tag.arr[tag.off]=='-') {
        // The variant name is the first whitespace token after the dash, matched without regard to
        // case.
        tag.off++;
        
        Bytes tok = tag.parseTok(new Bytes());
        // E.g. "<INSERT-ID -t>" gives an id attribute of the generated id plus "-t", and an LBtype
        // attribute when relTr has a TYPE.
        if(tok.compareToIgnoreCase("ID")==0) {
          // For example: <INSERT-ID  suffix>
          String suffix = tag.length()>0 ? tag.trim().toString()
              : "";
          String lbType = relTr.value("TYPE");
          frag.set(
            "id=\""+generateId(relOid)+suffix
            +"\""+(lbType==null?"":" LBtype=\""+lbType+"\""));
        
        }else if(tok.compareToIgnoreCase("BODY")==0) {
          // Render body (content) of document
          hndInsertBody(tag, bTr, dTr, frag);
          
        }else if(tok.compareToIgnoreCase("IF")==0) {
          // <INSERT-IF cond then else>
          Bytes exp = tag.parseQTok(new Bytes());
          Bytes val = new Bytes();
          // The condition runs on a clone so relTr does not move; a false condition skips the
          // then-token, e.g. "<INSERT-IF .DRAFT 'yes' 'no'>" outputs 'no' when DRAFT is missing.
          Tree oldRelTr=relTr;
          relTr = (Tree)relTr.clone();
          boolean expTrue = eval(exp, val);
          relTr.release();
          relTr=oldRelTr;
          if(!expTrue)exp=tag.parseQTok(new Bytes());
          exp=tag.parseQTok(new Bytes());
          if(exp!=null) {
            if(Bytes.isQuoted(exp)) {
              frag.set(exp.arr, exp.off, exp.end);
            }else{
              eval(exp, frag);
            }
            
          }
          
        }else if(tok.compareToIgnoreCase("NODE")==0) {
          // The first token is a path from the data tree and moves the body tree there on success;
          // an optional second token is evaluated only for its effect on relTr; the body is then
          // wrapped with its TYPE template.
          Bytes exp = tag.parseTok(new Bytes());
          Bytes val = new Bytes();
          relTr.pointTo(dTr);
          if(eval(exp, val)) {
            bTr.pointTo(relTr);
            
          }else prt("RenderTemplate2.hndInsertTag.NODE eval of bodyTr exp failed.");
          if(tag.parseTok(exp)!=null) {
            eval(exp, val);
          }
          prt("  bTr "+bTr+" dTr: "+dTr);
          StringBuffer sb = new StringBuffer();
          wrapNode(bTr, dTr, sb);
          frag.set(sb.toString());

        }else if(tok.compareToIgnoreCase("WRAP")==0) {
          // Wrap the template selected by TYPE around the node or its children
          Bytes exp = new Bytes();
          tag.parseTok(exp);
          // Without an argument the body tree itself is wrapped; with one, the expression runs on
          // a clone of relTr and each child of the node it reaches is wrapped, with the restored
          // relTr as data.
          int expOff=exp.off;
          StringBuffer sb = new StringBuffer();
          if(exp.length()==0) {
            // No arg, wrap the body tree itself
            wrapNode(bTr, dTr, sb);
          }else{

            Bytes template=new Bytes();
            Tree oldRelTr=relTr;
            relTr=(Tree)relTr.clone();
            boolean evalRC=eval(exp, template);
            Tree workNB=relTr;
            relTr=oldRelTr;
            if(!evalRC) {
              exp.off=expOff;
              frag.set("(INSERT-WRAP evaluation of '"+exp+"' failed.)");
            }else{
              // Wrap each child of the evaluated node
              workNB.prepChildScan();
              while(workNB.next()) {
                wrapNode(workNB, relTr, sb);
              }
            }
            workNB.release();
          }
          frag.set(sb.toString());
          
        }else if(tok.compareToIgnoreCase("NODE")==0) {
          Bytes exp = new Bytes();
          tag.parseTok(exp);
          int expOff=exp.off;
          StringBuffer sb = new StringBuffer();
          if(exp.length()==0) {
            wrapNode(bTr, dTr, sb);
          }else{
            Bytes template=new Bytes();
            Tree oldRelTr=relTr;
            relTr=(Tree)relTr.clone();
            boolean evalRC=eval(exp, template);
            Tree workNB=relTr;
            relTr=oldRelTr;
            if(!evalRC) {
              exp.off=expOff;
              frag.set("(INSERT-WRAP evaluation of '"+exp+"' failed.)");
            }else{
              workNB.prepChildScan();
              while(workNB.next()) {
                wrapNode(workNB, relTr, sb);
              }
            }
            workNB.release();
          }
          frag.set(sb.toString());

        }else if(tok.compareToIgnoreCase("LIST")==0) {
          // E.g. "<INSERT-LIST 'tpl' .ITEMS 'none' '<ul><INSERT></ul>'>"; see hndInsertList for
          // the token order.
          hndInsertList(tag, frag);
        }else if(tok.compareToIgnoreCase("SET")==0) {
          // Store a value in the session's DATA node
          Bytes name = tag.parseQTok(new Bytes());
          // The rest of the tag is evaluated and stored as DATA.name under the session's LBSESS
          // node, creating the path with sessionKey as the session node's value; nothing is
          // output.
          Bytes exp2 = new Bytes(tag.arr, tag.off, tag.end);
          Bytes val2 = null;
          if(exp2!=null) {
            val2 = new Bytes();
            eval(exp2, val2);
          }
          Tree tt = (Tree)SSM.rootTr.clone();
          tt.selCreate("LBSESS", null);
          tt.selCreate(sctx.wrt, null);
          tt.selCreate(sctx.sessionId, sctx.sessionKey);
          tt.selCreate("DATA", null);
          tt.selCreate(name, val2);
          tt.release();
          
        }else if(tok.compareToIgnoreCase("ESCAPE")==0) {
          // The evaluated value is XML-encoded; a failed evaluation outputs nothing.
          Bytes exp1 = tag.parseQTok(new Bytes());
          Bytes val1 = new Bytes();
          boolean foundit=eval(exp1, val1);
          if(foundit) {
            frag.set(XMLUtil.xmlEncode(val1.toString()));
          }
        }else if(tok.compareToIgnoreCase("VAR")==0) {
          // Only FILTERATTRS is known; it outputs the style text left by the last filter call.
          tag.trim();
          if(tag.compareToIgnoreCase("FILTERATTRS")==0) {
            frag.set(specialAttrs);
          }else{
            String msg = "(unknown INSERT-VAR name '"+tag+"')";
            prt(msg);
            frag.set(msg);
          }
        }else if(tok.compareToIgnoreCase("STREAM")==0) {
          hndInsertStream(tag, frag);
            
        }else if( tok.comparePrefix("TRAP")==0) {
          // Debug trace around the rest of the tag
          if(tok.length()>4) {
            // For a token such as "TRAP-ID" the tag is restarted just after "TRAP", so "-ID" is
            // handled as usual between the two trace lines.
            tag.off=tok.off+4;
          }
          prt("----hndInsertTag--TRAP----"+tag+"----\n");
          hndInsertTag(bTr, dTr, tag, frag);
          prt("----hndInsertTag--TRAPend----"+frag+"----\n");
          
        }else
        {
          // An unknown variant is logged and outputs nothing.
          prt("SSMCompose.hndInsertTag: Unrecognized INSERT variant '"+tok+"'");
          UIF("unknown tag");
        }
      }else{
        prt("hndInsertTag: Invalid '<INSERT' tag args: '"+tag+"'");
      }
    }
    /**
     * Without a fragment id the current length of streamSB is recorded under the stream name,
     * marking an insertion point; with one, the expression is composed relative to relTr and
     * stored under the stream and fragment id.
     */
    public void hndInsertStream(Bytes tag, Bytes frag) {
      Bytes streamName = tag.parseQTok(new Bytes());
      Bytes.isQuoted(streamName);
      Bytes fragId = tag.parseQTok(new Bytes());
      Bytes.isQuoted(fragId);
      if(fragId==null){
        if(streamInsertTr==null) streamInsertTr=TrunkFactory.newTree();
        streamInsertTr.add(streamName.toString(), ""+streamSB.length());
          
      }else{
        if(streamTr==null) streamTr=TrunkFactory.newTree();
        streamTr.selCreate(streamName, null);
        // A fragment id is rendered once unless it is "*", which is rendered on every call.
        if(fragId.compareTo("*")==0 || !streamTr.select(fragId)){
          Bytes exp = tag.parseQTok(new Bytes());
          boolean expQS = Bytes.isQuoted(exp);
          if(!expQS) {
            Bytes result=new Bytes();
            eval(exp, result);
            exp=result;
          }
          StringBuffer sb = new StringBuffer();
          // relTr is passed as both trees, so hndInsertTag's same-object check clones the data
          // side.
          compose(relTr, relTr, exp, sb);
          streamTr.add(fragId.toString(), sb.toString());
        }
      }
      // selCreate left the cursor on the stream node; it is moved back to the root for the next
      // call.
      if(streamTr!=null) streamTr.root();
    }
    /**
     * Tokens are template, list expression, empty text and wrapper; the template is a quoted
     * literal or evaluated on a clone of relTr, and an empty template means each child uses the
     * template of its own TYPE.
     */
    private void hndInsertList(Bytes tag, Bytes frag) {
      Bytes exp = new Bytes();
      tag.parseQTok(exp);
      boolean expQS = Bytes.isQuoted(exp);
      
      // Get template, eval'd relative to node of list
      Bytes template=new Bytes();
      Tree oldRelTr=relTr;
        relTr=(Tree)relTr.clone();
        String childType=null;
        int expOffOrig=exp.off;
        if(expQS) {
          template.set(exp.arr, exp.off, exp.end);
        }else{
          if(!eval(exp, template) || template.length()==0) {
            exp.off=expOffOrig;
            prt("SSMRenderCtx.compose: INSERT-LIST template not found ("+exp+")");
          }
        }
        relTr.release();
      relTr=oldRelTr;
      // The list expression moves relTr to the list node, whose children are rendered, and relTr
      // is not restored afterwards.
      tag.parseQTok(exp);
      expQS = Bytes.isQuoted(exp);
      
      Bytes emptyFmt = tag.parseQTok(new Bytes());
      Bytes val = null;
      boolean foundIt;
      if(expQS) {
        val = exp;
        foundIt=true;
      }else{
        val = new Bytes();
        foundIt = eval(exp, val);
      }
      boolean firstPass=true;
      StringBuffer sb = new StringBuffer();
      // val is emptied so the wrapper parse on the first child starts clean.
      val.end=0; val.off=0;
      String valStr=null;
      int prefLen=0;
      if(foundIt) {
        Tree workNB=(Tree)relTr.clone();
        workNB.prepChildScan();
        while(workNB.next()) { // for each child of list
          // The wrapper is read on the first child only and split at "<INSERT>": the text before
          // goes ahead of the items and the text after follows them; e.g. "<ul><INSERT></ul>"
          // gives 4 as the split and "</ul>" after the items, and text without "<INSERT>" goes
          // wholly in front.
          if(firstPass) {
            // check for prefix "text<INSERT>text"
            tag.parseQTok(exp);
            if(!(exp.length()==0 || Bytes.isQuoted(exp))) {
              eval(exp, val);
            }else{
              val=exp;
            }
            if(val.length()==0) prefLen=0;
            else {
              valStr=val.toString();
              prefLen=bytesIndexOf(val, "<INSERT>");
              if(prefLen<0) prefLen = val.length();
              sb.append(valStr.substring(0, prefLen));
            }
            firstPass=false;
          }
          
          // Each child is both body and data for its template.
          if(template.length()!=0) {
            compose(workNB, workNB, template, sb);
          }else{
            // Order is the child's TYPE, then CHILDTYPE of the list node's parent, cached once
            // found, then defaultType.
            String templName=workNB.value("TYPE");
            if(templName==null) {
              if(childType!=null) templName=childType;
              else{
                Tree tr = (Tree)relTr.clone();
                tr.parent();
                templName=childType=tr.value("CHILDTYPE");
                if(templName==null) templName=RenderTemplate2.defaultType;
                tr.release();
              }
            }
            getTemplate(templName, template);
            compose(workNB, workNB, template, sb);
            // Emptying template keeps the next child on this branch, so each child looks up its
            // own type.
            template.end=template.off;
          }
        }
        workNB.release();
      }
      // No children, or a failed list expression, output the empty text, evaluated unless quoted,
      // and the wrapper is not used.
      if(firstPass) {
        if(emptyFmt!=null) {
          if(!(Bytes.isQuoted(emptyFmt))) {
            Bytes b = new Bytes(emptyFmt.arr, emptyFmt.off, emptyFmt.end);
            eval(b, emptyFmt);
          }
          sb.append(emptyFmt.toString());
        }
      }else{
        // Skips the 8 bytes of "<INSERT>" to reach the text after it.
        prefLen+=8;  //"<INSERT>".length()
        if(prefLen<val.length()) {
          // any text after INSERT
          sb.append(valStr.substring(prefLen));
        }
      }
      frag.set(sb.toString());
    }
    void hndInsertBody(Bytes tag, Tree bTr, Tree dTr, Bytes frag) {
      StringBuffer sb= new StringBuffer();
      boolean excludeBaseValue=false;
      
      // Check for override of the body location
      if(tag.length()>0) {
        // excludeBaseValue drops the node's own value; any other token is a path from the data
        // tree that moves the body tree to where the body is taken from.
        Bytes exp = tag.parseQTok(new Bytes());
        Bytes.isQuoted(exp);
        if(exp!=null) {
          if(exp.compareToIgnoreCase("excludeBaseValue")==0) {
            excludeBaseValue=true;
          }else{
            relTr.pointTo(dTr);
            Bytes val = new Bytes();
            if(eval(exp, val)){
              bTr.pointTo(relTr);
            }
            prt("  bTr "+bTr+" dTr: "+dTr);
            
          }
        }
      }

      String baseVal = "";
      String relOid=relTr.getTrunk().getOid();
      if(relOid==null) relOid=sctx.wrt;
      
      // Any 8-character templateBase, such as the default "TEMPLATE", selects the HTML path; other
      // lengths render through hndInsertBodyODF.
      boolean htmlMode = templateBase.length()==8;
      if(htmlMode) {
      if(!bTr.isRoot() && !excludeBaseValue) {
        // Render the base value of dTr as a special <span id=xx- </span>
        baseVal = dTr.value();
        // The data tree's value is rendered first, unless the body tree is at a root or the value
        // is excluded.
        if(baseVal.length()>0){
          insertBaseValue(sb, baseVal, relOid);
        }
      }

      // Loop through SEQ children of base body tree
      Tree seqTr = (Tree)bTr.clone();
      // Only children of SEQ-prefixed children are rendered, each through the template of its
      // TYPE.
      Bytes name = new Bytes();  // Name of a child of bTr
      seqTr.prepChildScan();
      while(seqTr.next()) {
        seqTr.nameBytes(name);
        if(name.comparePrefix(seqBytes.arr, seqBytes.off, seqBytes.end)!=0) continue;

        // Iterate through everything in SEQ
        Tree tr = (Tree)seqTr.clone(); // Tree used for going through children of a SEQ
        tr.prepChildScan();
        while(tr.next()) {
          if(filterInst==null) {
            wrapNode(tr, tr, sb); // wrap a template around the child and append
          }else{
            // A filter may drop a child by returning null or give a replacement tree, which is
            // released here after use.
            Tree filtTr=filterInst.filter(tr);
            if(filtTr==null) continue;
            wrapNode(filtTr, filtTr, sb);
            if(filtTr!=tr) filtTr.release();
          }
        }
        tr.release();
      }
      seqTr.release();
      
      // With nothing rendered, the base value span is still output, even when the value is empty.
      if(sb.length()==0 && !excludeBaseValue) {
        insertBaseValue(sb, baseVal, relOid);
      }
      frag.set(sb.toString());
      
      }else{
        hndInsertBodyODF(dTr, bTr, baseVal, relOid, excludeBaseValue, frag);
      }
    }
    /**
     * One rendered child of an ODF body: its node name as id, its TYPE, whether its template has a
     * BLOCK child, and the rendered text.
     */
    public static class ChildNodeRender { 
      StringBuffer sb; String id; String type; boolean isBlock;
      public ChildNodeRender(String idArg) {
        id=idArg; sb=new StringBuffer(); isBlock=false;
      }
      @Override
      public String toString() { 
        return "id "+id+" "+type+" "+(isBlock?"[]":"--")
          +" '"+sb+"'";
      }
    }
    /**
     * Unlike the HTML path, the base value comes from the body tree and each child is rendered
     * into its own entry, so block and inline results can be laid out after all children are
     * known.
     */
    private void hndInsertBodyODF(Tree dTr, Tree bTr, String baseVal, String relOid, boolean excludeBaseValue, Bytes frag) {
        Vector childVect = new Vector();
        ChildNodeRender cnr = null;
        
          if(!bTr.isRoot() && !excludeBaseValue) {
            baseVal = bTr.value();
            if(baseVal.length()>0){
              childVect.add(cnr=new ChildNodeRender(relTr.name()));
              insertODFBaseValue(cnr.sb, baseVal, relOid);
            }
          }
          // Loop through SEQ children of base body tree
          Tree seqTr = (Tree)bTr.clone();
          Bytes name = new Bytes();  // Name of a child of bTr
          // anyBlocks turns on the list layout; allBlocks is only reported in the trace line.
          boolean anyBlocks = false; boolean allBlocks = true;
          seqTr.prepChildScan();
          while(seqTr.next()) {
            seqTr.nameBytes(name);
            if(name.comparePrefix(seqBytes.arr, seqBytes.off, seqBytes.end)!=0) continue;
      
            // Iterate through everything in SEQ
            Tree tr = (Tree)seqTr.clone(); // Tree used for going through children of a SEQ
            tr.prepChildScan();
            while(tr.next()) {
              childVect.add(cnr=new ChildNodeRender(tr.name()));
              if(filterInst==null) {
                cnr.type = tr.value("TYPE");
                if(cnr.type==null) cnr.type=defaultType;
          prt("  /odf "+(childVect.size()-1)+" "+cnr.id+" "+cnr.type+" "+tr.value());
          if(cnr.id.compareTo("7")==0) prt("STOP");
                if(cacheTr==null) createTemplateCache(templateBase);
                Bytes template=new Bytes();
                // The template comes straight from the cache: TYPE uppercased, else the DEFAULT
                // entry.
                if(!cacheTr.select(cnr.type.toUpperCase())) {
                  cacheTr.select("DEFAULT");
                }
                cacheTr.valueBytes(template);
                // Selecting BLOCK moves the cursor into it, so a block needs two parent calls to
                // return to the cache root.
                if(cnr.isBlock = cacheTr.select("BLOCK")) {
                  cacheTr.parent();
                  anyBlocks=true;
                }else{
                  allBlocks=false;
                }
                cacheTr.parent();
                compose(tr, tr, template, cnr.sb);
              }else{
                // Children rendered through a filter keep a null type and count as non-blocks.
                Tree filtTr=filterInst.filter(tr);
                if(filtTr==null) continue;
                wrapNode(filtTr, filtTr, cnr.sb);
                if(filtTr!=tr) filtTr.release();
              }
          prt("  \\odf "+(childVect.size()-1)+" "+tr.name()+" "+cnr.type+" "+(cnr.isBlock?"[]":"--"));
            }
            tr.release();
          }
          seqTr.release();
          if(childVect.size()==0 && !excludeBaseValue) {
            childVect.add(cnr=new ChildNodeRender(relTr.name()));
            insertODFBaseValue(cnr.sb, baseVal, relOid);
          }
          prt("    -- "+childVect.size()+" "
            +(anyBlocks?(allBlocks?"all":"some"):"no")
            +" block");
          StringBuffer masterSB=null;
          // A single entry is output as is, without list markup.
          if(childVect.size()==1) {
            masterSB=((ChildNodeRender)childVect.get(0)).sb;
          }else{
            masterSB=new StringBuffer();
            if(anyBlocks) {
            // The list is named after the id of the last entry created.
            masterSB.append("<text:list text:name=\""+cnr.id+"\" text:style-name=\"Lflat\">\n");
            }
            for(int ii=0; ii<childVect.size(); ii++) {
              cnr=(ChildNodeRender)childVect.get(ii);
              if(cnr.sb.length()>0) {
                if(anyBlocks) {
                  masterSB.append("  <text:list-item text:name=\""+cnr.id+"\""
                    +(cnr.type==null?"":" LBtype=\""+cnr.type+"\"")+">\n");
                  // Inline entries are wrapped in a paragraph so each list item holds block
                  // content.
                  if(!cnr.isBlock) masterSB.append("      <text:p>\n");
                  masterSB.append(cnr.sb);
                  if(!cnr.isBlock) masterSB.append("      </text:p>\n");
                  masterSB.append("  </text:list-item>\n");
                }else{
                  masterSB.append(cnr.sb);
                }
              }
            }
            if(anyBlocks) masterSB.append("</text:list>\n");
          }
          frag.set(masterSB.toString());
    }
    
    /** Append the base value as a span with styles
     */
    private void insertBaseValue(StringBuffer sb, String baseVal,String relOid) {
        // The span id is the generated id with a trailing '-', and the style is specialAttrs
        // followed by relTr's ATTRS.
        sb.append("<span id=\"").append(generateId(relOid)).append("-\"");
          String attrs = relTr.value("ATTRS");
          if(attrs!=null || specialAttrs!=null) {
            sb.append(" style=\"");
             if(specialAttrs!=null) {
               sb.append(specialAttrs);
             }
             if(attrs!=null)
               sb.append(attrs);
             sb.append("\"");
          }
          sb.append(" LBip>").append(baseVal).append(" &nbsp;</span>\n");
    
    }
    private void insertODFBaseValue(StringBuffer sb, String baseVal, String relOid) {
        // Same as insertBaseValue in ODF markup, without the LBip marker or the trailing
        // non-breaking space.
        sb.append("<text:span id=\"").append(generateId(relOid)).append("-\"");
          String attrs = relTr.value("ATTRS");
          if(attrs!=null || specialAttrs!=null) {
            sb.append(" style=\"");
             if(specialAttrs!=null) {
               sb.append(specialAttrs);
             }
             if(attrs!=null)
               sb.append(attrs);
             sb.append("\"");
          }
          sb.append(">").append(baseVal).append("</text:span>");
    
    }

    /**
     * Returns the offset from frag.off of the first match, or -1, e.g. 4 for "<INSERT>" in
     * "<ul><INSERT></ul>"; the target is converted with the platform default charset.
     */
    public int bytesIndexOf(Bytes frag, String targStr) {
      byte[] targ=targStr.getBytes();
      int targLen=targ.length;
      int lastStart=frag.end-targLen;
      int ind=frag.off;
      outa_while:
      while(ind<=lastStart) {
        for(int i=0; i<targLen; i++) {
          if(frag.arr[i+ind]!=targ[i]) {
            ind++;
            continue outa_while;
          }
        }
        // we found the string
        return ind-frag.off;
      }
      return -1;
    }
        
    /**
     * Skips an optional '.' and an optional "CMD." (checked in exact case) before the name, e.g.
     * "SESS.CMD.URLPREFIX" gives name URLPREFIX; it always returns true, and a missing session
     * attribute fails later in eval's -SESS- branch.
     */
    public boolean hndEvalSess(Bytes exp, Tree relTr) {
      boolean retc=true;
      
      Bytes tok2=new Bytes();
      parseExpTok(exp, tok2);
      if(tok2.compareTo(".")==0) {
        parseExpTok(exp, tok2);
        if(tok2.compareTo("CMD")==0) {
          parseExpTok(exp, tok2);
          if(tok2.compareTo(".")==0) {
            parseExpTok(exp, tok2);
          }
        }
      }
      String name = tok2.toString().toUpperCase();
      try{
        Tree tr;
        // relTr is moved to a fresh trunk of the same type first, so the changeValue calls below
        // write there and not into the tree relTr was on.
        tr=TrunkFactory.getNewTrunk(relTr.getTrunk().getTrunkType()).getTree();
        relTr.pointTo(tr);
        tr.release();
      }catch(Exception e) { }
      if(name.compareTo("WRT")==0) {
        relTr.changeValue(sctx.wrt);
      }else if(name.compareTo("WRTTR")==0) {
        relTr.pointTo(sctx.wrtTr);
      }else if(name.compareTo("SESSIONID")==0) {
        relTr.changeValue(sctx.sessionId);
      }else if(name.compareTo("SESSIONKEY")==0) {
        relTr.changeValue(sctx.sessionKey);
      }else if(name.compareTo("USERID")==0) {
        relTr.changeValue(sctx.iam);
      }else if(name.compareTo("CMD.URLPREFIX")==0 || name.compareTo("URLPREFIX")==0) {
        // HTTP sessions build the prefix from the request's HOST header; others read URLPREFIX
        // from the command tree.
        String prefix;
        if(sctx.com_2 instanceof SSMComHTTP) {
          prefix="http://"+((SSMComHTTP)sctx.com_2).reqHdrTr.value("HOST");
        }else prefix=sctx.cmdTr.value("URLPREFIX");
        relTr.changeValue(prefix);
      }else if(name.compareTo("BROWSER")==0) {
        // Short name of the session's client browser from "USER-AGENT"

        String ua="";
        // The first match wins: MSIE gives "IE", Gecko gives "Moz", anything else its first word,
        // e.g. "Opera/9.80 (X)" gives "Opera"; a missing header gives "Unknown" and non-HTTP
        // sessions "Moz".
        if(sctx.com_2 instanceof SSMComHTTP) {
          ua=((SSMComHTTP)sctx.com_2).reqHdrTr.value("USER-AGENT");
          if(ua!=null) {
            if(ua.indexOf("MSIE")>=0) ua="IE";
            else if(ua.indexOf("Gecko")>=0) ua="Moz";
            else{
              // first word, up to a space or '/'
              int ii = ua.indexOf(' ');
              if(ii<0) ii=ua.length();
              int jj = ua.indexOf('/');
              if(jj<0) jj=ua.length();
              if(jj<ii) ii=jj;
              ua=ua.substring(0, ii);
            }
          }else ua="Unknown";
        }else ua="Moz";
        relTr.changeValue(ua);
      }else if(name.compareTo("CMDDEFTR")==0) {
        relTr.pointTo(sctx.cmdDefTr);
      }else if(name.compareTo("CMDTR")==0) {
        relTr.pointTo(sctx.cmdTr);
      }else{ 
        // Other names are looked up as children of the session tree.
        Tree xtr = (Tree)sctx.tr.clone();
        if(xtr.select(name)) {
          retc=true;
          relTr.pointTo(xtr);
        }else{
          // Not found: relTr goes to a -SESS- marker trunk and exp is rewound to the name, so eval
          // reads the name again as an attribute tag and looks it up in the LBSESS data.
          relTr.release();
          Trunk tk = getNewNobr();
          tk.setOid("-SESS-");
          relTr.pointTo(tk);
          relTr.release();
          exp.off=tok2.off;
        }
        xtr.release();
      }
      return retc;
    }
    /**
     * Creates a trunk of type 0; on failure the stack trace is printed and null is returned.
     */
    private Trunk getNewNobr() {
      Trunk trunk=null;
      try{
        trunk=TrunkFactory.getNewTrunk((short)0);
      }catch(Exception ex) {
        ex.printStackTrace();
      }
      return trunk;
    }
    
    /**
     * The body tree's TYPE picks the template, which is composed with the body and data trees.
     */
    public void wrapNode(Tree bodyTr, Tree dataTr, StringBuffer sb) {
      // TYPE of bodyTr selects the template, null leads to defaultType.
      String type = bodyTr.value("TYPE");
      if(type==null) {
        type=defaultType;
      }
      wrapNodeType(bodyTr, dataTr, type,  sb);
    }
    public void wrapNodeType(Tree bodyTr, Tree dataTr, String type,  StringBuffer sb) {
        Bytes template=new Bytes();
        getTemplate(type, template);

        // We've got the template, now combine it
        compose(bodyTr, dataTr, template, sb);
        
    }
    
    // Cache accessed by getTemplate
    @Override
    public void createTemplateCache(String templateBase) {
      // Every child of the templateBase node of each viewBase object, and then of each object on
      // its PARENT chain, is copied into the cache unless a template of that name is already
      // there, so earlier viewBase entries and nearer objects win over parents.
      if(cacheTr!=null) cacheTr.release();
      cacheTr=TrunkFactory.newTree();
      Tree nb = new NB();
      Bytes b=new Bytes();
      if (templateBase==null) {
        templateBase="TEMPLATE";
      }
      // viewBase defaults to "WRT" on the instance itself, which later INHERITV calls also see.
      if(viewBase==null) viewBase="WRT";
      Bytes blist = new Bytes(viewBase);
      while(blist.parseTok(b)!=null) {
        String oid = b.toString().toUpperCase();
        while(true) {
          Tree vnb = null;
          // WRT means the session's write target; other names are loaded as objects.
          if(oid.compareToIgnoreCase("WRT")==0)
            vnb=(Tree)sctx.wrtTr.clone();
          else{
            vnb = SSMutil.getObj(oid);
          }
          if(vnb==null) break;
          if(vnb.select(templateBase)) {
            vnb.prepChildScan();
            while(vnb.next()) {
              nb.pointTo(cacheTr);
              String name = vnb.name();
              if(!nb.select(name)) {
                // Templates with children, such as a BLOCK marker, are copied with their subtree.
                if(vnb.hasChildren()) {
                  Tree t=(Tree)cacheTr.clone();
                  t.addSelect(name, vnb.value());
                  t.copySub(vnb);
                  t.release();
                }else{
                  cacheTr.add(name, vnb.value());
                }
              }
            }
          }
          // The next object is named by PARENT on the root, or by a DomTrunk's default parent when
          // that is absent; the walk ends when neither names one.
          oid = vnb.root().value("PARENT");
          vnb.release();
          if(oid==null) {
            if(vnb instanceof DomTree) {
              // If PARENT tag is absent, fall back to default parent
              oid = ((DomTrunk)vnb.getTrunk()).getDefaultParent();
              if(oid!=null) continue;
            }
            break;
          }
        }
      }
    }
    public void getTemplate(String type, Bytes template) {
      if(cacheTr==null) {
        createTemplateCache(templateBase);
      }
      // Lookup uses the uppercased type, then DEFAULT, then a built-in template that shows the
      // type name, the escaped value and the body without base value.
      if(cacheTr.valueBytes(type.toUpperCase(), template)==null
          && cacheTr.valueBytes("DEFAULT", template)==null) {
        prt("  Can't find template for '"+type+"', using ultimate default!");
        template.arr =
        ("<span <INSERT-ID> style=\"border: 1px solid #800;\">"
          +"<span lbs=\"NS\" style=\"color:#800\">"+type
          +" </span>"
          +"<INSERT-ESCAPE .>"
          +"<INSERT-BODY excludeBaseValue>"
          +"</span>"
        ).getBytes();
        template.off=0; template.end=template.arr.length;
      }
    }
    
    /** Set tok to the next expression token in line and advance line past it
     */
    public static void parseExpTok(Bytes line, Bytes tok) {
      // The token shares line's byte array and line is advanced past it; e.g. "A.B==C" yields "A",
      // ".", "B", "==", "C".
      tok.arr=line.arr;
      tok.off=line.off;
      int c;
      
      // An empty line gives an empty token, which eval treats as the end.
      if(line.end==line.off) {
        tok.end=tok.off;
      }else if((c=line.arr[line.off])=='.') {
        tok.end=line.off+1;
      }else if(c==' ') {
        tok.end=line.off+1;
      }
      else if(c==',') {
        tok.end=line.off+1;
      }else if(c=='(') {
        tok.end=line.off+1;
      }else if(c==')') {
        tok.end=line.off+1;
      }else
      
      // Check for quoted string
      if(c=='\"' || c=='\'') {
        // Quoted text is handed to parseQTok, which advances line itself.
        line.parseQTok(tok);
        return;
      }else if(c=='+' || c=='-') { // +- math operators
        tok.end=line.off+1;
      }else if(c=='=' || c=='!' || c=='<' || c=='>') {
        // A following '=' forms a two-byte operator: for "==C" line.off steps to 1 and tok.end
        // becomes 2 while tok.off stays 0.
        int d = 0;
        if(line.end>line.off+1) {
          d=line.arr[line.off+1];
          if(d=='=') line.off++;
        }
        
        tok.end=line.off+1; // set tok.end to include '=' to catch "==" or "!="
      }
      // Scan for end of tag
      else {
        // An identifier runs up to the next separator or operator; '-' and '#' are not separators,
        // so "LB-X" and "#2-" stay single tokens.
        tok.end=line.off;
        while(tok.end<line.end) {
          c=tok.arr[tok.end];
          if( c == '.' || c ==' ' || c==',' // token separators
           || c == '(' // end of base token, start of function parenthesized arg expression
           || c == ')' // end of function parenthesized arg
           || c =='=' || c=='!' || c=='>' || c=='<' // binary operators
           ) break;
          tok.end++;
        }
      }
      line.off=tok.end;
    }
    
    /**
     * Returns the offset just past the closing quote qc; a backslash makes the next byte be
     * skipped, and an unterminated quote returns end.
     */
    public static int scanQuote(byte[] arr, int off, int end, int qc) {
      for(; off<end; off++) {
        int c=arr[off];
        if(c==qc) {
          off++;
          break;
        }
        if(c=='\\' && off+1<end) off++;
      }
      return off;
    }
    
  public static  void cmdTemplateList(SSMSessCtx sctx) {
    // No MODE lists templates; EXPAND, EVAL and COMPOSE are the other modes, and any other value
    // sends an empty response.
    String mode = sctx.cmdTr.value("MODE");
    Tree respTr = TrunkFactory.newTree();
    String locid = sctx.cmdTr.value("RENDERREPLACE");
    // With RENDERREPLACE the response is framed as "REPLACE locid" with a locid node typed
    // PLATELIST unless TYPE is given, and is also sent through sctx.notify after the normal reply.
    if(locid!=null && sctx.rctx!=null) {
      respTr.addSelect(null, "REPLACE "+locid);
      respTr.addSelect(locid, null);
      String type = sctx.cmdTr.value("TYPE");
      respTr.add("TYPE", type==null?"PLATELIST":type);
    }
    Tree wrtTr = sctx.wrtTr;
    // Only the modes that render need a renderer, so one is created on demand here.
    if(mode!=null) {
      if(sctx.rctx==null) sctx.rctx = new RenderTemplate2(sctx);
      // The engine moves its Nobr cursors onto WRT, so a WRT object held in another tree form is rendered from a copy
      if(wrtTr!=null && !(wrtTr instanceof NB)) sctx.wrtTr = nobrCopy(wrtTr);
    }
    if(mode==null) {
      buildTemplateList(sctx, respTr);
    } else if (mode.compareToIgnoreCase("EXPAND")==0) {
      expandTemplate(sctx, respTr);
    }else if (mode.compareToIgnoreCase("EVAL")==0) {
      evalTemplate(sctx, respTr);
    }else if (mode.compareToIgnoreCase("COMPOSE")==0) {
      composeTemplate(sctx, respTr);
    }
    // Puts the session's own write target back and releases the copy made above.
    if(sctx.wrtTr!=wrtTr) {
      sctx.wrtTr.release();
      sctx.wrtTr=wrtTr;
    }
    sctx.sendResp(respTr);
    if(locid!=null) {
      respTr.root();
      sctx.notify(respTr);
    }
    respTr.release();
  }
  /** A Nobr copy of tr's object: root value, children, oid and default parent. */
  private static Tree nobrCopy(Tree tr) {
    Tree t = TrunkFactory.newTree();
    t.getTrunk().setOid(tr.getTrunk().getOid());
    t.getTrunk().setDefaultParent(tr.getTrunk().getDefaultParent());
    // The clone is moved to the root so the whole object is copied whatever node tr was on; tr
    // itself is not moved.
    Tree r = ((Tree)tr.clone()).root();
    t.changeValue(r.value());
    t.copySub(r);
    r.release();
    return t;
  }
  private static void buildTemplateList(SSMSessCtx sctx, Tree respTr) {
    // The chosen template base is stored as PLATEBASE in the session's DATA node.
    String templateBase = sctx.cmdTr.value("TEMPLATEBASE");
    if(templateBase==null) templateBase="TEMPLATE";
    Tree tr = (Tree)SSM.rootTr.clone();
    tr.selectMulti(new Bytes("LBSESS."+sctx.wrt+"."+sctx.sessionId+".DATA"), true);
    tr.selCreate("PLATEBASE", templateBase);
    tr.release();
    
    Bytes tok = new Bytes();
    int seqn =0;
    Vector done = new Vector();
    Bytes blist = (Bytes)sctx.args.clone();
    // Commas are turned into spaces so they separate object ids like whitespace does.
    for(int kk=0; kk<blist.length(); kk++) {
      if(blist.arr[blist.off+kk]==',') blist.arr[blist.off+kk]=' ';
    }
    // Every entry is named "<n>pl" from one running seqn, so names stay unique across the whole
    // response.
    respTr.addSelect("SEQ", null);
    while(blist.parseTok(tok)!=null) {
      // Process this object and its parents
      String baseOid = tok.toString().toUpperCase();
      // done holds "oid baseOid" strings; an object reached before is listed with a note naming
      // the base it was listed under.
      if(alreadyProcessed(done, baseOid, respTr, seqn)) {
        seqn++;
        continue;
      }
      // Each base gets a PLATEOBJ entry whose SEQ lists the object itself and then each parent in
      // chain order, each with its own SEQ of PLATE entries for template names.
      respTr.addSelect(seqn++ +"pl", baseOid);
      respTr.add("TYPE", "PLATEOBJ");
      respTr.addSelect("SEQ", null);
      String oid = baseOid;
      while(true) {
        Tree vnb = null;
        if(oid.compareToIgnoreCase("WRT")==0)
          vnb=(Tree)sctx.wrtTr.clone();
        else{
          vnb = SSMutil.getObj(oid);
        }
        // A missing object ends this base's chain with a comment entry; the three parent calls
        // return to the top SEQ.
        if(vnb == null) {
          respTr.addSelect(seqn++ +"pl", oid);
          respTr.add("COMMENT", "(Can't find '"+oid+"')");
          respTr.parent(); // SEQn
          respTr.parent(); // seqn
          respTr.parent(); // SEQ
          break;
        }
        if(alreadyProcessed(done, oid, respTr, seqn)) {
          seqn++;
          respTr.parent(); // seqn
          respTr.parent(); // SEQ
          break;
        }
        done.add(oid+" "+baseOid);
        respTr.addSelect(seqn++ +"pl", oid);
        respTr.add("TYPE", "PLATEOBJ");
        respTr.addSelect("SEQ", null);
        String comment="";
        // COMMENT holds the template base node's own value, empty when the object has none.
        if(vnb.select(templateBase)) {
          comment=vnb.value();
          vnb.prepChildScan();
          while(vnb.next()) {
            String name = vnb.name();
            respTr.addSortSelect(seqn++ +"pl", name);
            respTr.add("TYPE", "PLATE");
            respTr.parent(); // name
          }
        }
        // Every addSelect is matched by a parent call, so the cursor is back on this base's SEQ
        // before the next object.
        respTr.parent(); // SEQ
        respTr.add("COMMENT", comment);
        respTr.parent(); // seqn
        // Continues with PARENT, or a DomTrunk's default parent, and stops when neither is named.
        oid = vnb.root().value("PARENT");
        vnb.release();
        if(oid!=null) continue;
        if(vnb instanceof DomTree) {
          // If PARENT tag is absent, fall back to default parent
          oid = ((DomTrunk)vnb.getTrunk()).getDefaultParent();
          if(oid!=null) continue;
        }
        respTr.parent(); // seqn
        respTr.parent(); // SEQ
        break;
      }
    }
  }

  private static void expandTemplate(SSMSessCtx sctx, Tree respTr) {
    // The first argument must be "SSOid.templateBase.templateName", e.g. "DOC1.TEMPLATE.PLAIN";
    // each missing part or failed lookup gives an error value with a TYPE child set to
    // defaultType.
    Bytes line = new Bytes();
    sctx.args.parseTok(line);
    Bytes tok = new Bytes();
    String errMsg=null;
    String templateBase=null;
    Tree ttr=null;
    if(line.parseTok(tok, '.')==null) {
        errMsg="No SSO id arg found, expected: SSOid.templateBase.templateName";
        respTr.changeValue(errMsg);
        respTr.selCreate("TYPE", RenderTemplate2.defaultType);
        respTr.parent();
    }else
    if((ttr=SSMutil.getObj(tok.toString()))==null) {
      errMsg="Can't find object '"+tok+"'.";
        respTr.changeValue(errMsg);
        respTr.selCreate("TYPE", RenderTemplate2.defaultType);
        respTr.parent();
    }else
    if(line.parseTok(tok, '.')==null) {
        errMsg="No templateBase name found in arg, expected: SSOid.templateBase.templateName";
        respTr.changeValue(errMsg);
        respTr.selCreate("TYPE", RenderTemplate2.defaultType);
        respTr.parent();
    }else
    if((templateBase=tok.toString())!=null && !ttr.select(tok.toUpperCase())) {
      errMsg="No templateBase element '"+tok+"' found in "+ttr.getTrunk().getOid();
        respTr.changeValue(errMsg);
        respTr.selCreate("TYPE", RenderTemplate2.defaultType);
        respTr.parent();
    }else
    if(line.parseTok(tok, '.')==null) {
        errMsg="No template name found in args, expected: SSOid.templateBase.templateName";
        respTr.changeValue(errMsg);
        respTr.selCreate("TYPE", RenderTemplate2.defaultType);
        respTr.parent();
    }else
    if(ttr.select(tok.toUpperCase())) {
      // On success the response value is the template's source text.
      ttr.valueBytes(tok);
      respTr.changeValue(tok);
    }else{
      errMsg="There is no '"+tok+"' template in "+ttr.getTrunk().getOid()+"."+templateBase;
        respTr.changeValue(errMsg);
        respTr.selCreate("TYPE", RenderTemplate2.defaultType);
        respTr.parent();
    }
    if(ttr!=null) ttr.release();
  }
  private static void composeTemplate(SSMSessCtx sctx, Tree respTr) {
    Bytes result = new Bytes();
    Bytes relLoc = sctx.cmdTr.valueBytes("RELTR", new Bytes());
    // RELTR is evaluated from an empty tree, so it needs a base name such as OBJ or WRT to place
    // relTr.
    sctx.rctx.relTr=TrunkFactory.newTree();
    boolean rc=sctx.rctx.eval(new Bytes(relLoc), result);
    if(!rc) {
      result.set("(can't find 'relative to' location: '"+relLoc+"')");
    }else{
      StringBuffer sb = new StringBuffer();
      // The arguments are composed with relTr as both body and data; the two-argument compose
      // gives them separate clones.
      sctx.rctx.compose(sctx.rctx.relTr, sctx.args, sb);
      result.set(sb.toString());
    }
    respTr.changeValue(result);
  }
  private static void evalTemplate(SSMSessCtx sctx, Tree respTr) {
    // RELTR locates a tree, which also becomes the write target at its root, so WRT in the
    // argument expression refers to that object.
    Bytes result = new Bytes();
    Bytes relLoc = sctx.cmdTr.valueBytes("RELTR", new Bytes());
    sctx.rctx.relTr=TrunkFactory.newTree();
    boolean rc=sctx.rctx.eval(new Bytes(relLoc), result);
    if(!rc) {
      respTr.changeValue("(can't find 'relative to' location: '"+relLoc+"')");
    }else{
      sctx.wrtTr.pointTo(sctx.rctx.relTr);
      sctx.wrtTr.root();
      rc=sctx.rctx.eval(sctx.args, result);
      if(!rc) {
        respTr.changeValue("(eval failed)");
      }else{
        respTr.changeValue(result);
        if(sctx.rctx.relTr!=null) {
          // Reports where relTr ended as "OBJ." followed by the oid and the rest of its ancestry.
          Bytes line = new Bytes(sctx.rctx.relTr.ancestry());
          Bytes oid = line.parseTok(new Bytes(), '.');
          respTr.add("relTr", "OBJ."+oid+line);
        }
      }
    }
  }
  /**
   * Matches done entries that start with oid followed by a space, so "DOC1" does not match "DOC10
   * X"; on a match it adds a PLATEOBJ comment entry and returns the cursor to its level, and
   * callers bump seqn.
   */
  private static boolean alreadyProcessed(Vector done, String oid, Tree respTr, int seqn) {
    String old=null;
    for(int kk=0; kk<done.size(); kk++) {
      old=(String)done.elementAt(kk);
      if(old.length()>oid.length() && old.charAt(oid.length())==' '
        && old.substring(0, oid.length()).compareTo(oid)==0) {
        respTr.addSelect(seqn+"pl", oid);
        respTr.add("COMMENT",
          "(Already processed in '"+old.substring(oid.length()+1)+"' above)");
        respTr.add("TYPE", "PLATEOBJ");
        respTr.parent(); // seqn
        return true;
      }
    }
    return false;
  }
    
    @Override
    public String toString() {
      return "RenderTemplate rctx: "+templateBase+", cb="+contentBase+", filt='"+filter+"', vb="+viewBase
        +"\n"+relTr;
    }
    

    /**
     * Console harness: boots SSM with a config object, renders against one document and reads
     * lines of up to 128 bytes; "!e" and "!c" switch between evaluating and composing.
     */
    public static void NOmain(String[] args) {
      String [] ssmargs = { 
        "CONFIGOID=SSMNOCOM",
      };
      new SSM(ssmargs);
      SSMSessCtx sctx = new SSMSessCtx();
      RenderTemplate2 rctx = new RenderTemplate2(sctx);
      rctx.baseSSO="LBDOC-SANDBOX";
      sctx.wrt = "LBDOC-SANDBOX";
      sctx.wrtTr=SSMutil.getObj(sctx.wrt);
      rctx.relTr = (Tree)sctx.wrtTr.clone();
      Tree baseNB = (Tree)rctx.relTr.clone();
      
      
      Bytes line = new Bytes();
      Bytes result = new Bytes();
      int mode='e';
      byte[] inbuf=new byte[128];
      byte[] oldbuf=new byte[128];
      int oldbufLen=0;
      boolean rc;
      
      prt("Click this window and type commands here...");
      prt("  Type !e for Evaluate expressions mode, type !c for Composition mode.\n");
      try{
      while(true) {
        int br = System.in.read(inbuf, 0, inbuf.length);
        // Strips a trailing line feed and then a carriage return.
        if(inbuf[br-1]==10) br--;
        if(inbuf[br-1]==13) br--;
        // An empty line swaps in the previous line's buffer, which only eval mode saves.
        if(br==0) {
          // Empty line replays the previous one
          byte[] transfer = inbuf;
          inbuf=oldbuf;
          br=oldbufLen;
          oldbuf=transfer;
          prt("Replaying '"  +new String(inbuf, 0, br)+"'");
        }
        line.arr = inbuf; line.off=0; line.end=br;
        if(inbuf[0]=='!') {
          mode = inbuf[1];
          continue;
        }
        if(mode=='e') {
          try{
            rc=rctx.eval(line, result);
          }catch(Exception ex) {
            prt("  Exception "+ex);
            rc=false;
          }
          prt("  returned "+rc+", at "+rctx.relTr.name()+": '"+rctx.relTr.value()+"'");
          prt("  result '"+result+"'");
          prt("  ancestry " +rctx.relTr.ancestry());
          // The buffers are swapped so this line can be replayed and the next read fills the other
          // buffer.
          byte[] transfer; int transferLen;
          transfer=oldbuf;
          transferLen=oldbufLen;
          oldbuf=inbuf;
          oldbufLen=br;
          inbuf=transfer;
          br=transferLen;
          
        }else{
          StringBuffer sb = new StringBuffer();
          rctx.compose(baseNB, baseNB, line, sb);
          
          prt("  end compose: '"+sb+"'");
        }
      }
      
      }catch(IOException ex) {
        prt("keybd input ex: "+ex);
      }
      
    }
    /**
     * Logs msg with a __UIF__ prefix followed by an empty line.
     */
    public static void UIF(String msg) {
      prt("__UIF__ "+msg);
      prt("");
    }
    
    public
    static void prt(String s){SSM.prt(s);}

    @Override
    public void release() {
    }

    @Override
    public SSMRenderCtx.Filter findFilter(String name) {
        // Maps the name to a new filter, ignoring case, or null when unknown; filter constructors
        // parse this renderer's filter string, so it must be set first.
        SSMRenderCtx.Filter filt=null;
        if("DATE".compareToIgnoreCase(name)==0)
          filt=new RenderTemplate2.DateFilter();
        else if("EXCLUDE".compareToIgnoreCase(name)==0)
          filt=new RenderTemplate2.ExcludeFilter();
        else if("RECENT".compareToIgnoreCase(name)==0)
          filt=new RenderTemplate2.RecentFilter();
        else if("VERSION".compareToIgnoreCase(name)==0)
          filt=new RenderTemplate2.VersionFilter();
        return filt;
    }
    /**
     * Inner, not static, so doAction can set the renderer's specialAttrs; the base filter returns
     * every node unchanged.
     */
    class SimpleFilter implements SSMRenderCtx.Filter {
      Bytes nodeDate=new Bytes(); String action; int actionCode;
      @Override
      public Tree filter(Tree trArg) { return trArg; }

      Tree doAction(Tree tr, boolean match) {
        // actionCode is the first letter of the action: 'S' drops non-matching nodes, 'O' drops
        // matching ones, the colour and bold codes style matches through specialAttrs, and any
        // other code drops the node, e.g. "RED" gives 'R'.
        switch(actionCode){
          case 'S': if(!match) tr=null; break;
          case 'O': if(match ) tr=null; break;
          case 'B': if(match)specialAttrs="font-weight: bold;"; break;
          case 'H':
          case 'R': if(match)specialAttrs="color: red;"; break;
          case 'G': if(match)specialAttrs="color: green;"; break;
          case 'U': if(match)specialAttrs="color: blue;"; break;
          case 'Y': if(match)specialAttrs="color: yellow;"; break;
          default:  tr=null;
        }
        return tr;
      }
      @Override
      public String toString() {
        return "SimpleFilter action: "+action+(nodeDate==null?"":", nodeDate "+nodeDate);
      }
    }
    
    class DateFilter extends RenderTemplate2.SimpleFilter {
      /**
       * Filter text is "<name> <date> [action]" with SHOW as the default action; prepDate sets the
       * renderer's date, and a date shorter than 17 characters is replaced by the current
       * timestamp.
       */
      public DateFilter() {
        Bytes line = new Bytes(RenderTemplate2.this.filter);
        Bytes tok = new Bytes();
        line.parseTok(tok); // filter
        line.parseTok(tok); // date
        prepDate(tok);
        
        if(line.parseTok(tok)==null) tok.set("SHOW");
        action=tok.toUpperCase().toString();
        actionCode=action.charAt(0);
        if(action.compareTo("BLUE")==0) actionCode='U'; // conflicts with "BOLD"
        if(RenderTemplate2.this.date==null || RenderTemplate2.this.date.length()<17) {
          // No valid date set, use the current time
          RenderTemplate2.this.date=new Bytes(SSMutil.getTimestamp());
        }
        prt("  DateFilter "+RenderTemplate2.this.date+" "+actionCode);
      }
      /**
       * The first differing character of the first 17 of DATE and the filter date decides; nodes
       * without DATE, with an equal date or older pass unchanged without any action.
       */
      @Override
      public Tree filter(Tree trArg) {  // handles nodes newer than the filter date
        RenderTemplate2.this.specialAttrs=null;
        boolean match=true;
        if(trArg.valueBytes("DATE", nodeDate)!=null) {
          for(int ii=0; ii<17; ii++) {
            int nn, dd;
            if((nn=nodeDate.charAt(ii))==(dd=RenderTemplate2.this.date.arr[ii])) continue;
            // diff time found
            if(nn>dd) {  // this node is *newer* than the filter date
              // A newer node with HIST is replaced by its state at the filter date: the scan stops
              // at the first entry newer than the filter date and steps back to the entry before
              // it.
              if(trArg.select(RenderTemplate2.histBytes)) {
                // Search HIST for the first entry newer than the filter date
                //   and step back to the one before it
                Tree tr=(Tree)trArg.clone();
                trArg.parent();
                Bytes nid = trArg.nameBytes(new Bytes());
                prt("  recent node "+nid+", with HIST "+RenderTemplate2.this.date);
                tr.prepChildScan();
                l2:
                while(tr.next()) {
                  tr.nameBytes(nodeDate);
                  for(ii=0; ii<17; ii++) {
                    int nn2, dd2;
                    if((nn2=nodeDate.charAt(ii))==(dd2=RenderTemplate2.this.date.arr[ii])) continue;
                    // diff time found in this date, compare with ours
                    if(nn2<=dd2) continue l2;
                    tr.previousSibling();
                    break l2;
                  }
                }
                prt("  ++ "+tr.name()+": "+tr.list());
                
                // Process the command in the HIST entry
                Tree ftr = TrunkFactory.newTree();
                // The entry's command builds the replacement: REP gives a node with the recorded
                // value, DELETE or SETTYPE gives a copy of the node with TYPE from the entry or
                // defaultType, and other commands leave it empty.
                Bytes line = tr.valueBytes(new Bytes());
                Bytes cmd = line.parseTok(new Bytes());
                line.trim();
                if(cmd!=null) {
                  if(cmd.comparePrefix("REP")==0) {
                    ftr.addSelect(nid, line);
                  }else if(cmd.comparePrefix("DELETE")==0 || cmd.comparePrefix("SETTYPE")==0) {
                    prt("  dateFilter cmd "+cmd+" for "+nid);
                    ftr.addSelect(nid, trArg.valueBytes(new Bytes()));
                    ftr.copySub(trArg);
                    if(line.length()==0) line.set(defaultType);
                    ftr.selCreate("TYPE", line.toString());
                    ftr.parent();
                  }else if(cmd.comparePrefix("MOVE")==0){
                    prt("  dateFilter cmd "+cmd+" for "+nid);
                  }else if(cmd.comparePrefix("DROP")==0){
                    prt("  dateFilter cmd "+cmd+" for "+nid);
                  } else{
                    prt("  dateFilter cmd "+cmd+" for "+nid);
                  }
                }
                tr.release();
                // The replacement is a new tree, so hndInsertBody releases it after rendering.
                trArg=ftr;
              }else{
                // Created after the filter date, with no HIST
                prt("    omitting new node "+trArg.name()+" "+nodeDate);
                // A newer node without history counts as non-matching, so the default SHOW action
                // drops it.
                match=false;
              }
              trArg=doAction(trArg, match);
            }
            break;
          }
        }
        return trArg;
      }
      @Override
      public String toString() {
        return "DateFilter action: "+action+(nodeDate==null?"":", nodeDate "+nodeDate);
      }
    }
    /**
     * Passes every node unchanged and parses no settings.
     */
    class ExcludeFilter extends RenderTemplate2.SimpleFilter {
      ExcludeFilter() {
      }
      @Override
      public Tree filter(Tree tr) { return tr; }
      @Override
      public String toString() {
        return "ExcludeFilter action: "+action+(nodeDate==null?"":", nodeDate "+nodeDate);
      }
    }

    class RecentFilter extends RenderTemplate2.SimpleFilter {
      /**
       * Same filter text as DateFilter, but the default action is RED.
       */
      public RecentFilter() {
        Bytes line = new Bytes(RenderTemplate2.this.filter);
        Bytes tok = new Bytes();
        line.parseTok(tok); // filter
        line.parseTok(tok); // date
        prepDate(tok);
        
        if(line.parseTok(tok)==null) tok.set("RED");
        action=tok.toUpperCase().toString();
        actionCode=action.charAt(0);
        if(RenderTemplate2.this.date==null || RenderTemplate2.this.date.length()<17) {
          // No valid date set, use the current time
          RenderTemplate2.this.date=new Bytes(SSMutil.getTimestamp());
        }
        if(action.compareTo("BLUE")==0) actionCode='U'; // conflicts with "BOLD"
      }
      @Override
      public Tree filter(Tree tr) {  // marks nodes newer than the filter date
        RenderTemplate2.this.specialAttrs=null;
        if(tr.valueBytes("DATE", nodeDate)!=null) {
          for(int ii=0; ii<17; ii++) {
            int nn, dd;
            if((nn=nodeDate.charAt(ii))==(dd=RenderTemplate2.this.date.arr[ii])) continue;
            // diff time found
            if(nn>dd) {  // this node is *newer* than the filter date
              // Newer nodes go through the action as matches; with a colour action they keep
              // rendering with specialAttrs set.
              tr=doAction(tr, true);
            }
            break;
          }
        }
        prt("    | "+nodeDate+" "+tr.name()+" "+RenderTemplate2.this.specialAttrs);
        return tr;
      }
      @Override
      public String toString() {
        return "RecentFilter action: "+action+(nodeDate==null?"":", nodeDate "+nodeDate);
      }
    }

    // VERSION <attrName> <matchVal> <action>
    class VersionFilter extends RenderTemplate2.SimpleFilter {
      /**
       * Options come from the filter text in the form shown above.
       */
      Bytes attrName,  matchVal,  val=new Bytes(); boolean forceMatch=false;
      
      public VersionFilter() {
        Bytes line = new Bytes(RenderTemplate2.this.filter);
        Bytes tok = new Bytes();
        line.parseTok(tok); // filter
        line.parseTok(attrName=new Bytes());
        attrName.toUpperCase();
        line.parseTok(matchVal=new Bytes());
        matchVal.toUpperCase();
        // An empty or "*" matchVal makes every node that has attrName match.
        if(matchVal.length()==0 || matchVal.compareTo("*")==0) forceMatch=true;
        if(line.parseTok(tok)==null) tok.set("SHOW");
        action=tok.toUpperCase().toString();
        actionCode=action.charAt(0);
        if(action.compareTo("BLUE")==0) actionCode='U'; // conflicts with "BOLD"

      }
      @Override
      public Tree filter(Tree tr) {  // matches nodes whose attrName value contains matchVal
        RenderTemplate2.this.specialAttrs=null;
        // Nodes without attrName pass unchanged; otherwise a case-insensitive substring test
        // decides, e.g. matchVal "2" matches "V2.1".
        if(tr.select(attrName)) {
          boolean match=true;
          if(!forceMatch) {
            tr.valueBytes(val);
            match = val.indexOfIgnoreCase(matchVal)>=0;
          }
          // Back on the node itself before the action may return it.
          tr.parent();
          tr=doAction(tr, match);
        }
        return tr;
      }
      @Override
      public String toString() {
        return "VersionFilter action: '"+action+"'"
          +(attrName==null?"":", attrName '"+attrName+"'")
          +'\n'+(matchVal==null?"":"  matchVal '"+matchVal+"'")
          +(val==null?"":", val '"+val+"'")
          +", "+(forceMatch?"":"NO")+"forceMatch";
      }
    }
    
    private void prepDate(Bytes tok) {
      for(int ii=0; ii<tok.length(); ii++) {
        // normalize separators to '/'
        if(tok.charAt(ii)=='\\') tok.arr[tok.off+ii]='/';
        // Backslashes and dots are rewritten to '/' in place, in the token's own array.
        if(tok.charAt(ii)=='.') tok.arr[tok.off+ii]='/';
      }
      // An empty date uses a fixed default string; SSMutil.parseDate's result becomes the date the
      // filters compare against.
      if(tok.length()==0) tok.set("+0/-1");
      date=SSMutil.parseDate(tok.toString());
    }

}
