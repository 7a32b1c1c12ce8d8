/*
 * Starts a server whose INSERT, INSDEL and INSUPD commands call Nitro.cmdInsert with no argument,
 * DELETE or UPDATE, and saves a JSON-built tree as store/EDIT.nob. Each call sends its operation
 * as the CONTENT JSON of a WRT EDIT command. stored() reads the .nob file again rather than asking
 * the server, so the assertions see what cmdInsert saved to disk. The steps in
 * editsAreSavedToTheStore build on one another, so their order matters.
 */
package com.ibm.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Nitro.cmdInsert edits a stored object (a Nobr .nob file) and saves it with SSMutil.putObj. */
public class NitroInsertTest {
  static File nob;

  @BeforeClass
  public static void startServer() throws Exception {
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><STARTUP/><CMDINSERT>LIB com.ibm.ssm.Nitro cmdInsert</CMDINSERT>"
      + "<CMDINSDEL>LIB com.ibm.ssm.Nitro cmdInsert DELETE</CMDINSDEL>"
      + "<CMDINSUPD>LIB com.ibm.ssm.Nitro cmdInsert UPDATE</CMDINSUPD></CONFIG></SSMCONFIG>");
    // Builds the tree from JSON and saves it in Trunk's own format under the object id EDIT.
    Trunk tk = TrunkFactory.getNewTrunk((short)3, new ByteArrayInputStream(
      "{\"s1\": [\"one\", {\"title\": \"T1\"}], \"s2\": {\"title\": \"T2\"}}".getBytes()));
    nob = new File(TestServer.baseDir, "store/EDIT.nob");
    try (FileOutputStream fos = new FileOutputStream(nob)) { tk.save(tk.getTree(), fos); }
  }

  /** Runs cmd on EDIT with CONTENT json (single quotes in json stand for double ones). */
  static String ins(String cmd, String json) {
    // Single quotes become double ones, so "{'path': 's1'}" is sent as {"path": "s1"}. The result
    // sits inside a single-quoted content value, so it must hold no single quotes of its own.
    return TestServer.run("WRT EDIT " + cmd + " {content: '" + json.replace('\'', '"') + "'}").value();
  }

  /** EDIT as saved in its store file (not the cache), timestamps as TS. */
  static String stored() throws Exception {
    try (FileInputStream fis = new FileInputStream(nob)) {
      // Replaces each timestamp with TS, because a COMMENT's transcript key is the time of its
      // insert.
      return TrunkFactory.getNewTrunk(fis).getTree().toJSON().replaceAll("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d", "TS");
    }
  }

  @Test
  public void editsAreSavedToTheStore() throws Exception {
    // A STANDARD insert adds a "(stdId)" sibling after s1 with an empty value; the reply names the
    // new node and returns the parent node.
    assertEquals("{\n  select: \"standard (stdId)\",\n  parentResp: true,\n  node: {\n\"s1\": [\"one\", {\"title\": \"T1\"}],"
      + " \"(stdId)\": \"\", \"s2\": {\"title\": \"T2\"}\n}\n}", ins("INSERT", "{'path': 's1', 'type': 'STANDARD'}"));
    // sibling CHILD puts the new "(stdId)" inside s2 instead of beside it.
    ins("INSERT", "{'path': 's2', 'type': 'STANDARD', 'sibling': 'CHILD'}");
    ins("INSERT", "{'path': 's1', 'type': 'INDICATOR', 'rcdId': 'X'}");
    // A second indicator with rcdId X gets the next suffix: Xa first, then Xb.
    assertTrue(ins("INSERT", "{'path': 's1', 'type': 'INDICATOR', 'rcdId': 'X'}").contains("select: \"indicator Xb\""));
    ins("INSERT", "{'path': 's2', 'type': 'COMMENT', 'username': 'ann'}");
    // The added attribute is named newAttr; the subNodePath value does not show up in the saved
    // tree.
    ins("INSERT", "{'path': 's1', 'type': 'ATTRIBUTE', 'subNodePath': 'anomia'}");
    assertEquals("{\n\"s1\": [\"one\", {\"title\": \"T1\", \"indicators\": {\"seq\": {\"Xa\": \"\", \"Xb\": \"\"}}, \"newAttr\": \"\"}],"
      + " \"(stdId)\": \"\", \"s2\": {\"title\": \"T2\", \"(stdId)\": \"\", \"transcript\": {\"TS\": {\"author\": \"ann\"}}}\n}", stored());
    ins("INSDEL", "{'path': 's1', 'type': 'INDICATOR', 'subNodePath': 'seq.Xa'}");
    ins("INSDEL", "{'path': 's1', 'type': 'INDICATOR', 'subNodePath': 'seq.Xb'}");  // last one: indicators goes too
    ins("INSDEL", "{'path': 's1', 'type': 'ATTRIBUTE', 'subNodePath': 'title'}");
    // field "(value)" sets the title's value; field "#" then renames the title node to head.
    ins("INSUPD", "{'path': 's2', 'subNodePath': 'title', 'field': '(value)', 'value': 'NEW'}");
    ins("INSUPD", "{'path': 's2', 'subNodePath': 'title', 'field': '#', 'value': 'head'}");
    // Deleting a top-level STANDARD returns the parent node with no select line.
    assertTrue(ins("INSDEL", "{'path': '(stdId)', 'type': 'STANDARD'}").startsWith("{\n  parentResp: true,\n  node: {\n\"s1\""));
    assertEquals("{\n\"s1\": [\"one\", {\"newAttr\": \"\"}], \"s2\": {\"head\": \"NEW\", \"(stdId)\": \"\", \"transcript\": {\"TS\":"
      + " {\"author\": \"ann\"}}}\n}", stored());
  }

  @Test
  public void badPathsAndContent() {
    // An unknown path gives a message and noData null instead of a node.
    assertEquals("{ msg: \"Can't find 'nope' in 'EDIT'.\",\n  noData: null\n}", ins("INSERT", "{'path': 'nope', 'type': 'STANDARD'}"));
    assertTrue(ins("INSUPD", "{'path': 's2', 'subNodePath': 'nope', 'field': '#'}").startsWith("{ msg: \"Can't find update node 'nope' in 'EDIT s2'.\""));
    assertTrue(ins("INSDEL", "{'path': 's2', 'type': 'ATTRIBUTE', 'subNodePath': 'nope'}").startsWith("{ msg: \"Can't find attr 'nope' in 'EDIT s2'.\""));
    // Truncated content JSON answers the parse exception instead of a message object.
    assertTrue(ins("INSERT", "{'path': ").startsWith("Nitro.cmdInsert cmd content JSON parse ex: com.ibm.ssm.tree.MalformedTrunkException"));
  }
}
