/*
 * Runs CLtest.main with a class name while System.out is captured. It checks that the report names
 * each jar that failed and the entry path derived from the class.
 */
package com.ibm.ssm.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** the jar class loader says which jar and which entry it could not use. */
public class CLtestTest {
  @Test
  public void reportsTheJarsAndEntriesThatFailed() {
    PrintStream out = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bos, true));
    try {
      CLtest.main(new String[] { "a.b.C" });
    } finally {
      // Restored in finally, so a throwing main doesn't leave later output captured.
      System.setOut(out);
    }
    String s = bos.toString();
    assertTrue(s, s.contains("adding jar '/apps/wpf/extensions/ssm.jar' failed"));
    assertTrue(s, s.contains("adding jar '/apps/wpf/API/71/java/classes/axis.jar' failed"));   // no blank in the name
    // The dotted name a.b.C is looked up as the entry a/b/C.class.
    assertTrue(s, s.contains("load: a.b.C") && s.contains("failed to find entry 'a/b/C.class'"));
  }
}
