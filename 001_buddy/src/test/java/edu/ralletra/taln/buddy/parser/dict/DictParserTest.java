package edu.ralletra.taln.buddy.parser.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.Utils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Covers the .dic grammar: the dictionary graph it builds (entry, ATTRIBUTE and VALUE nodes, a
 * parent's attributes inherited as the matcher reads them) and its error positions.
 */
public class DictParserTest {

  private static final String LEXICON = "// nouns\n"
      + "lexicon {\n"
      + "  \"noun\" { pos = \"N\"  gp = { I = { dpos = \"N\"  prep = \"of\" } } }\n"
      + "  \"dog\" : \"noun\" { pos = \"NN\"  gp = { I = { prep = \"for\" } } }\n"
      + "  /* two entries share a key */\n"
      + "  walk { pos = V  form = [ \"walks\", \"walked\" ] }\n"
      + "  walk { pos = N }\n"
      + "}\n"
      + "other { }\n";

  /** The values of the attribute path under node, in out-node order. */
  private static String values(DictGraph dict, int node, String... path) {
    for (String attr : path) {
      node = Utils.searchAttrNodeId(node, attr, dict);
      assertNotEquals(attr, -1, node);
    }
    StringBuilder values = new StringBuilder();
    int[] out = dict.getOutNodes(node);
    for (int idx = 1; idx <= out[0]; idx++) {
      assertEquals(IGraph.VALUE, dict.getType(out[idx]));
      values.append(values.length() == 0 ? "" : " ").append(dict.getContent(out[idx]));
    }
    return values.toString();
  }

  @Test
  public void testEntries() throws ParseException {
    Map<String, DictGraph> dicts = DictParser.parse(new StringReader(LEXICON));
    assertEquals(2, dicts.size());
    DictGraph dict = dicts.get("lexicon");
    assertEquals("lexicon", dict.getName());

    int[] walk = dict.getEntry("walk");
    assertEquals(2, walk.length);
    assertEquals("V", values(dict, walk[0], "pos"));
    assertEquals("\"walks\" \"walked\"", values(dict, walk[0], "form"));
    assertEquals("N", values(dict, walk[1], "pos"));

    // Keys keep their quotes, as a graph value bound to a rule variable does.
    int noun = dict.getEntry("\"noun\"")[0];
    assertEquals("\"of\"", values(dict, noun, "gp", "I", "prep"));
    assertEquals("\"N\"", values(dict, noun, "gp", "I", "dpos"));
  }

  @Test
  public void testInheritance() throws ParseException {
    DictGraph dict = DictParser.parse(new StringReader(LEXICON)).get("lexicon");
    int dog = dict.getEntry("\"dog\"")[0];
    // Own values come first; the parent's are added after them, nested attributes merged.
    assertEquals("\"NN\" \"N\"", values(dict, dog, "pos"));
    assertEquals("\"NN\"", Utils.searchAttrValueContent(dog, "pos", dict));
    assertEquals("\"for\" \"of\"", values(dict, dog, "gp", "I", "prep"));
    assertEquals("\"N\"", values(dict, dog, "gp", "I", "dpos"));
  }

  @Test
  public void testParseFileIntoMap() throws Exception {
    File file = File.createTempFile("lexicon", ".dic");
    file.deleteOnExit();
    Files.write(file.toPath(), "semanticon { \"dog\" { sem = \"animal\" } }".getBytes(StandardCharsets.UTF_16));
    HashMap<String, DictGraph> dicts = new HashMap<String, DictGraph>();
    dicts.put("lexicon", new DictGraph());
    DictParser.parse(file.getAbsolutePath(), dicts);
    assertEquals(2, dicts.size());
    DictGraph dict = dicts.get("semanticon");
    assertEquals("\"animal\"", values(dict, dict.getEntry("\"dog\"")[0], "sem"));
  }

  private static void assertError(String text, int line, int column) {
    try {
      DictParser.parse(new StringReader(text));
      fail("no ParseException");
    } catch (ParseException e) {
      // As in JavaCC, currentToken is the last good token and next the one in error.
      assertEquals(line, e.currentToken.next.beginLine);
      assertEquals(column, e.currentToken.next.beginColumn);
      assertTrue(e.getMessage(), e.getMessage().contains("line " + line + ", column " + column));
    }
  }

  @Test
  public void testErrors() {
    assertError("lex {\n  dog { pos \"N\" }\n}", 2, 13);
    // A character no token takes, and an unclosed quote.
    assertError("lex {\n  dog { pos = N; }\n}", 2, 16);
    assertError("lex {\n  dog { pos = \"N }\n}", 2, 15);
  }
}
