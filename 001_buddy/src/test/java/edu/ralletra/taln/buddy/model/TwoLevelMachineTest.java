package edu.ralletra.taln.buddy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.ralletra.taln.buddy.util.Utils;

import java.io.File;

import org.junit.Test;

/**
 * Reads morph.tla (c:c a:a t:t, then s:&lt;pl&gt; or &lt;&gt;:&lt;sg&gt;) and runs it through the
 * two-level lookup.
 */
public class TwoLevelMachineTest {

  @Test
  public void testImportTLA() throws Exception {
    String path = new File(getClass().getResource("/morph.tla").toURI()).getAbsolutePath();
    TwoLevelMachine tla = TwoLevelMachine.importTLA(path, false);
    assertEquals("cat", Utils.applyTwoLevel(tla, "cat"));
    assertEquals("cats", Utils.applyTwoLevel(tla, "cat<pl>"));
    assertEquals("cat", Utils.applyTwoLevel(tla, "cat<sg>"));
    assertNull(Utils.applyTwoLevel(tla, "ca"));
  }
}
