/*
 * Two tests that each load a sample structure graph from the test classpath, parse it as UTF-16
 * with GraphParser, and keep only the first graph in the returned list. One renders that graph to
 * text with GraphUtils.graphToString, and the other collects content reached through the relation
 * "b" with GraphUtils.extractContentByRelation. Both print their result to standard output.
 */
package edu.ralletra.taln.buddy.utils;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;
import edu.ralletra.taln.buddy.util.GraphUtils;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Test set for the <code>GraphUtils.graphToString</code> and
 * <code>GraphUtils.extractContentByRelation</code> methods.
 */
public class GraphUtilsTest {
  private static Logger      logger = Logger.getLogger(GraphUtilsTest.class);

  @Test
  public final void gaphToStringTest()
      throws FileNotFoundException, UnsupportedEncodingException, ParseException, GraphUtils.InvalidGraphException {
    String inputGraphPath = "/samples/actant/struct/inputGraph.str";

    // Class.getResource returns null when the path is not on the test classpath, so the getPath
    // call below would then throw NullPointerException.
    URL graphUrl = getClass().getResource(inputGraphPath);

    // The charset passed here must match how the sample file is stored.
    ArrayList<IStructureGraph> graphList = GraphParser.parse(graphUrl.getPath(), "UTF-16");
    IStructureGraph graph = graphList.get(0);

    // The guard keeps toInnerDOT from running unless debug logging is on.
    if (logger.isDebugEnabled()) {
      logger.debug(graph.toInnerDOT());
    }

    GraphUtils.GraphToStringConfig config = new GraphUtils.GraphToStringConfig();
    // Indent is left null rather than keeping the config's default.
    config.indent = null;
    StringBuffer result = GraphUtils.graphToString(graph, config);
    
    System.out.println(result);
  }

  @Test
  public final void extractContentByRelationTest()
      throws FileNotFoundException, UnsupportedEncodingException, ParseException, GraphUtils.InvalidGraphException {
    String inputGraphPath = "/samples/multipleTransfer/struct/inputGraph.str";

    URL graphUrl = getClass().getResource(inputGraphPath);

    ArrayList<IStructureGraph> graphList = GraphParser.parse(graphUrl.getPath(), "UTF-16");
    IStructureGraph graph = graphList.get(0);

    if (logger.isDebugEnabled()) {
      logger.debug(graph.toInnerDOT());
    }
    
    List<String> result = GraphUtils.extractContentByRelation(graph, "b");
    
    System.out.println(result);
  }
}
