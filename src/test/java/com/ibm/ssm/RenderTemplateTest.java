/*
 * Stores two objects, BASE and DOC; DOC's PARENT is BASE, so template and INHERIT lookups fall
 * back to BASE. The tests drive TEMPLATELIST in each mode: list, EXPAND, EVAL and COMPOSE. Most
 * calls go through the local run, which makes its own session and RenderTemplate2 with viewBase
 * DOC and an optional filter, runs the parsed command line, and returns the reply tree. The
 * XML-object tests use TestServer.run with no render context.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** the TEMPLATELIST command (RenderTemplate2.cmdTemplateList) and the template engine it drives. */
public class RenderTemplateTest {
  /**
   * Replaced on every call of the local run, so it holds the context of the last call for streamTr
   * and findFilter checks.
   */
  static RenderTemplate2 rt;

  /**
   * BASE holds the inherited fields and the templates P, NOTE and PLAIN.
   */
  static final String BASE = """
      {"TITLE": "Base title", "AUTHOR": "Ann", "ORG": "Acme", "LOGO": "logo.png",
       "TEMPLATE": {"P": "<INSERT ''><p <INSERT-ID>><INSERT-ESCAPE .></p>", "NOTE": "base note",
        "PLAIN": "<INSERT ''>(<INSERT .>)"}}""";

  /**
   * BIG uses almost every INSERT form and renders T, whose TYPE is BIG. SEQ.D holds F notes with
   * DATE, VER and HIST values that the filter tests read.
   */
  static final String DOC = """
      ["Doc text", {"PARENT": "BASE", "TYPE": "DOC",
       "TEMPLATE": {"NOTE": "doc note", "F": "<INSERT ''><INSERT .><INSERT-VAR FILTERATTRS>;",
        "BIG": "<INSERT ''><INSERT-ID -x>|<INSERT .#0>:<INSERT-IF .TYPE=='BIG' 'big' 'small'>:\
      <INSERT WRT.SEQ.A.#2-.SUBSTR(0,3)>|<INSERT 'kids' HASCONTENT(childNodes) 'none'>/\
      <INSERT 'set' NONNULL(.NAME) 'empty'>|<INSERT TEMPLATE('NOTE')>|<INSERT CHILD(ID,k)>|\
      <INSERT INHERIT(.TITLE)>/<INSERT INHERITNODE(AUTHOR)>/<INSERT INHERITV(.ORG)>/<INSERT INHERITATTR('LOGO')>|\
      <INSERT SSO('BASE.TITLE')>/<INSERT FRAGMENT('.V..ID')>/<INSERT FRAGMENT('DOC.NOPE')>/\
      <INSERT FRAGMENT('BASE.AUTHOR')>|<INSERT EXEC(.XRUN).SEQ.0pl>|<INSERT DITAATTRS()>|\
      <INSERT-SET K WRT.SEQ.B.VER><INSERT SESS.DATA.K>|<INSERT-VAR X>|<INSERT-TRAP-ESCAPE WRT.SEQ.A>|\
      <INSERT ''><INSERT-LIST 'x' .NAME 'none'><INSERT ''><INSERT-LIST '(<INSERT .>)' .SEQ 'none' 'L:<INSERT>;'>|\
      <INSERT ''><INSERT-STREAM S F1 '<b><INSERT .></b>'><INSERT-BODY>|<INSERT-NODE .SEQ.U>"},
       "T": ["Tee", {"TYPE": "BIG", "LANG": "en", "ID": "t1", "NAME": "", "XRUN": "TEMPLATELIST BASE",
         "SEQ": {"U": ["you", {"TYPE": "P"}], "V": ["vee", {"TYPE": "P", "ID": "k"}]}}],
       "C": ["Third", {"TYPE": "LI"}],
       "SEQ": {"A": ["One & two", {"TYPE": "P"}], "B": ["Second", {"TYPE": "P", "VER": "v2"}],
        "D": {"TYPE": "NOTE", "SEQ": {
         "E": ["old", {"TYPE": "F", "DATE": "2020/01/01 00:00:00", "VER": "v1"}],
         "F": ["new", {"TYPE": "F", "DATE": "2024/06/01 00:00:00", "VER": "v2"}],
         "G": ["changed", {"TYPE": "F", "DATE": "2024/06/01 00:00:00",
           "HIST": {"2021/01/01 00:00:00": "REP first", "2023/01/01 00:00:00": "SETTYPE P"}}],
         "H": ["plain", {"TYPE": "F"}]}}}}]""";

  @BeforeClass
  public static void startServer() throws Exception {
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP/>"
        + "<CMDTEMPLATELIST>LIB com.ibm.ssm.RenderTemplate2 cmdTemplateList</CMDTEMPLATELIST></CONFIG></SSMCONFIG>");
    // Both objects are written straight into the store folder after the server has started.
    putNob("BASE", BASE);
    putNob("DOC", DOC);
  }

  /** Stores a JSON object as a Nobr object: the engine moves its own Nobr trees onto the document it renders. */
  static void putNob(String oid, String json) throws Exception {
    Tree t = TrunkFactory.getNewTrunk(new ByteArrayInputStream(json.getBytes())).getTree();
    try (OutputStream os = new FileOutputStream(new File(TestServer.baseDir, "store/" + oid + ".nob"))) {
      t.getTrunk().save(t, os);
    }
  }

  /** Runs line as TestServer.run does, in a session that has a render context (rt), as EVAL and COMPOSE need. */
  static Tree run(String line, String filter) {
    // The session's reply goes to an SSMComTr set as com_2. The session is released before the
    // collected tree is returned.
    SSMSessCtx sctx = new SSMSessCtx();
    rt = new RenderTemplate2(sctx);
    rt.viewBase = "DOC";
    if (filter != null) {
      rt.filter = filter;
      // The filter's first word picks the filter instance, so "DATE ..." looks up DATE, while
      // rt.filter keeps the whole string.
      rt.filterInst = rt.findFilter(filter.split(" ")[0]);
    }
    SSMComTr com = new SSMComTr();
    sctx.com_2 = com;
    SSM.procCmd(sctx, SSM.flatToTree(new Bytes(line), null));
    sctx.release();
    return com.tr;
  }

  static String compose(String relTr, String template, String filter) {
    // relTr names the node the template is relative to, such as WRT.SEQ.B; the template and relTr
    // go into a COMPOSE command.
    return run("WRT DOC TEMPLATELIST " + template + " {mode: 'COMPOSE', reltr: '" + relTr + "'}", filter).value();
  }

  @Test
  public void modes() {
    // no MODE: the templates of DOC, then of its PARENT BASE; the template base goes to the session's DATA
    assertEquals("0pl: 'DOC' TYPE: 'PLATEOBJ' SEQ: 1pl: 'DOC' TYPE: 'PLATEOBJ' SEQ: 4pl: 'BIG' TYPE: 'PLATE' "
        + "3pl: 'F' TYPE: 'PLATE' 2pl: 'NOTE' TYPE: 'PLATE' COMMENT: 5pl: 'BASE' TYPE: 'PLATEOBJ' SEQ: "
        + "7pl: 'NOTE' TYPE: 'PLATE' 6pl: 'P' TYPE: 'PLATE' 8pl: 'PLAIN' TYPE: 'PLATE' COMMENT:",
        TestServer.run("WRT DOC TEMPLATELIST DOC").list().trim().replaceAll("\\s+", " "));
    // COMPOSE leaves the template base TEMPLATE in the session's DATA as PLATEBASE.
    assertEquals("[TEMPLATE]", compose("WRT", "[<INSERT SESS.DATA.PLATEBASE>]", null));
    assertEquals("base note", TestServer.run("WRT DOC TEMPLATELIST BASE.TEMPLATE.NOTE {mode: 'EXPAND'}").value());
    assertEquals("There is no 'NOPE' template in DOC.TEMPLATE",
        TestServer.run("WRT DOC TEMPLATELIST DOC.TEMPLATE.NOPE {mode: 'EXPAND'}").value());
    // EVAL answers the value and gives the absolute path of the node in RELTR.
    Tree resp = run("WRT DOC TEMPLATELIST .SEQ.B.VER {mode: 'EVAL', reltr: 'WRT'}", null);
    assertEquals("v2", resp.value());
    assertEquals("OBJ.DOC.SEQ.B.VER", resp.value("RELTR"));
    assertEquals("(can't find 'relative to' location: 'WRT.NOPE')",
        run("WRT DOC TEMPLATELIST .TYPE {mode: 'EVAL', reltr: 'WRT.NOPE'}", null).value());
    assertEquals("<b>Second</b>", compose("WRT.SEQ.B", "<b><INSERT .></b>", null));
  }

  @Test
  public void missingObjects() throws Exception {
    // a missing object in the list is listed, and the next one follows at the top level
    assertEquals("0pl: 'NOPE' TYPE: 'PLATEOBJ' SEQ: 1pl: 'NOPE' COMMENT: '(Can\\'t find \\'NOPE\\')' 2pl: 'BASE' TYPE: 'PLATEOBJ' "
        + "SEQ: 3pl: 'BASE' TYPE: 'PLATEOBJ' SEQ: 5pl: 'NOTE' TYPE: 'PLATE' 4pl: 'P' TYPE: 'PLATE' 6pl: 'PLAIN' TYPE: 'PLATE' COMMENT:",
        TestServer.run("WRT DOC TEMPLATELIST NOPE BASE").list().trim().replaceAll("\\s+", " "));
    // a PARENT that is missing ends the template and INHERIT search
    TestServer.put("XORPH", "<XORPH>text<PARENT>NOPE</PARENT><TITLE>T1</TITLE><TEMPLATE><HI><![CDATA[Hi <INSERT .TITLE>]]></HI></TEMPLATE></XORPH>");
    // XORPH's own template HI still works, and both inherit lookups give empty text.
    assertEquals("Hi T1||",
        TestServer.run("WRT XORPH TEMPLATELIST <INSERT TEMPLATE('HI')>|<INSERT INHERIT(.NOPE)>|<INSERT INHERITATTR(.TITLE)> {mode: 'COMPOSE', reltr: 'WRT'}").value());
  }

  @Test
  public void evalAndComposeOnXmlObjectsWithoutARenderContext() throws Exception {
    TestServer.put("XBASE", "<XBASE><TEMPLATE><HI><![CDATA[Hi <INSERT .TITLE>]]></HI></TEMPLATE></XBASE>");
    TestServer.put("XDOC", "<XDOC>text<PARENT>XBASE</PARENT><TITLE>T1</TITLE></XDOC>");
    assertEquals("T1", TestServer.run("WRT XDOC TEMPLATELIST .TITLE {mode: 'EVAL', reltr: 'WRT'}").value());
    // On an object without a render context, a missing field gives "(eval failed)".
    assertEquals("(eval failed)", TestServer.run("WRT XDOC TEMPLATELIST .NOPE {mode: 'EVAL', reltr: 'WRT'}").value());
    // TEMPLATE('HI') is found through XDOC's PARENT XBASE.
    assertEquals("T1: Hi T1",
        TestServer.run("WRT XDOC TEMPLATELIST <INSERT .TITLE>: <INSERT TEMPLATE('HI')> {mode: 'COMPOSE', reltr: 'WRT'}").value());
  }

  @Test
  public void composesInsertTagsAndEvalFunctions() {
    // INSERT-WRAP renders T with its BIG template; each "|" in the expected string ends one INSERT
    // form of BIG, in order.
    assertEquals("[id=\"DOC.T-x\" LBtype=\"BIG\"|T:big:& t|kids/empty|doc note|vee|Base title/Ann/Acme/logo.png"
        + "|Base title/k//Ann|BASE|lang=\"en\" id=\"t1\" name=\"\" |v2|(unknown INSERT-VAR name 'X')|One &amp; two"
        + "|noneL:(you)(vee);|<span id=\"DOC.T-\" LBip>Tee &nbsp;</span>\n<p id=\"DOC.T.SEQ.U\" LBtype=\"P\">you</p>"
        + "<p id=\"DOC.T.SEQ.V\" LBtype=\"P\">vee</p>|<p id=\"DOC.T\" LBtype=\"BIG\">Tee</p>]",
        compose("WRT.T", "[<INSERT-WRAP>]", null));
    // INSERT-STREAM S F1 stored its rendered output in rt.streamTr under S.F1 and not in the
    // reply.
    Tree s = rt.streamTr;
    s.select("S");
    assertEquals("<b>Tee</b>", s.value("F1"));
  }

  @Test
  public void templatesInheritedThroughParent() {
    // P only in BASE; NOTE in both, DOC's wins
    assertEquals("[<p id=\"DOC.SEQ.A\" LBtype=\"P\">One &amp; two</p><p id=\"DOC.SEQ.B\" LBtype=\"P\">Second</p>"
        + "doc note]", compose("WRT", "[<INSERT-BODY>]", null));
    // LI nowhere and no DEFAULT: "Can't find template for 'LI', using ultimate default"
    assertEquals("[<span id=\"DOC.C\" LBtype=\"LI\" style=\"border: 1px solid #800;\"><span lbs=\"NS\" "
        + "style=\"color:#800\">LI </span>Third</span>]", compose("WRT.C", "[<INSERT-WRAP>]", null));
  }

  @Test
  public void filters() {
    // excludeBaseValue leaves out D's own value, so only the F notes render, each followed by ";".
    String body = "[<INSERT-BODY excludeBaseValue>]";
    // newer than the date: dropped, or shown as its HIST entry of that time (REP value, SETTYPE template)
    assertEquals("[old;(first)plain;]", compose("WRT.SEQ.D", body, "DATE 2022/01/01"));
    assertEquals("[old;<p id=\"DOC.G\" LBtype=\"P\">changed</p>plain;]", compose("WRT.SEQ.D", body, "DATE 2023/06/01"));
    // RECENT marks notes newer than the date with "color: red;".
    assertEquals("[old;newcolor: red;;changedcolor: red;;plain;]", compose("WRT.SEQ.D", body, "RECENT 2022/01/01"));
    // The filter names V2, yet the note with VER v2 is kept while v1 is dropped, so the comparison
    // ignores case; notes without VER stay.
    assertEquals("[new;changed;plain;]", compose("WRT.SEQ.D", body, "VERSION VER V2"));
    // EXCLUDE with no value keeps every note.
    assertEquals("[old;new;changed;plain;]", compose("WRT.SEQ.D", body, "EXCLUDE"));
    // An unknown filter name gives null.
    assertNull(rt.findFilter("NOPE"));
  }
}
