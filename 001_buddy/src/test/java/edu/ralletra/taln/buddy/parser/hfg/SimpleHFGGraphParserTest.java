/*
 * Exercises SimpleHFGGraphParser in both directions: reading HFG text into structure graphs and
 * writing a graph back out as HFG under a given name. Inputs come from classpath resources or
 * inline strings, and some are first read with GraphParser's own graph format. Most tests only
 * print DOT or HFG output and pass as long as nothing throws; one round-trips text and asserts on
 * the result.
 */
package edu.ralletra.taln.buddy.parser.hfg;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for SimpleHFGGraphParser
 * 
 */
public class SimpleHFGGraphParserTest {
	

	private static Logger logger = Logger.getLogger(SimpleHFGGraphParserTest.class);

	@Test
	public final void testParseDeep() throws GraphUtils.InvalidGraphException, FileNotFoundException, UnsupportedEncodingException, ParseException, MATEException {
		String inputHFGPath = "/parser_resources/hfg/htestDeep.hfg";
		// getResource returns null for a missing resource, which makes the getPath call below
		// throw; the path also names a readable file only when resources sit on the filesystem.
		URL hfgUrl = getClass().getResource(inputHFGPath);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(hfgUrl.getPath()), "UTF-8"));
		List<IStructureGraph> graphList = SimpleHFGGraphParser.parse(in, "Sem");
		// Only the first graph is printed, and nothing is asserted.
		System.out.println(graphList.get(0).toDOT("sem"));
		System.out.println(SimpleHFGGraphParser.graphToHFG(graphList.get(0), graphList.get(0).getName(), "sem"));
	}
	
	/**
	 * A node with spos and no other feature gets "_" in the feats column, which reads back as no
	 * feature; tokens heading each other are written, not walked around forever.
	 */
	@Test(timeout = 10000)
	public final void testEmptyFeatsAndCycle() throws Exception {
		// A ROOT node with one A1 edge to node 1, which carries only sem and spos; get(0) takes
		// the first structure.
		IStructureGraph graph = GraphParser.parse(new StringReader("structure Sem s1 {\n\"ROOT\":0 { A1->\"bark\":1 }\n\"bark\":1 { sem=\"bark\"  spos=\"V\" }\n}\n")).get(0);
		String hfg = SimpleHFGGraphParser.graphToHFG(graph, "sentId1", "sem").toString();
		// The written text followed by a copy with bark changed to bite must read back as exactly
		// two graphs.
		Assert.assertEquals(2, SimpleHFGGraphParser.parse(new StringReader(hfg + hfg.replace("bark", "bite")), "Sem").size());

		// The two rows point nodes 1 and 2 at each other; the ten-second timeout fails the test if
		// reading or writing this cycle never ends.
		graph = SimpleHFGGraphParser.parse(new StringReader("sentId=1\nA1\t1\t2\tdog\nA1\t2\t1\tcat\n"), "Sem").get(0);
		hfg = SimpleHFGGraphParser.graphToHFG(graph, graph.getName(), "sem").toString();
		// The whole HFG text is the failure message, so a missing cat row shows what was actually
		// written.
		Assert.assertTrue(hfg, hfg.contains("A1\t2\t1\tcat"));
	}

	@Test
	public final void testGraphToHFGSmall() throws GraphUtils.InvalidGraphException, FileNotFoundException, UnsupportedEncodingException, ParseException {
		String inputGraphPath = "/parser_resources/hfg/small_graph.str";
		URL graphUrl = getClass().getResource(inputGraphPath);
		
		// The file is read as UTF-16, and only the first parsed structure is used.
		ArrayList<IStructureGraph> graphList = GraphParser.parse(graphUrl.getPath(), "UTF-16");
		
		IStructureGraph graph = graphList.get(0);
		// The guard skips building the DOT text when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(graph.toInnerDOT());
		}
		System.out.println(SimpleHFGGraphParser.graphToHFG(graph, graphList.get(0).getName(), "sem"));
	}
	
	@Test
	public final void testGraphToHFGMediuml() throws GraphUtils.InvalidGraphException, FileNotFoundException, UnsupportedEncodingException, ParseException {
		String inputGraphPath = "/parser_resources/hfg/medium_graph.str";
		URL graphUrl = getClass().getResource(inputGraphPath);
		
		ArrayList<IStructureGraph> graphList = GraphParser.parse(graphUrl.getPath(), "UTF-16");
		
		IStructureGraph graph = graphList.get(0);
		if (logger.isDebugEnabled()) {
			logger.debug(graph.toInnerDOT());
		}
		System.out.println(SimpleHFGGraphParser.graphToHFG(graph, graphList.get(0).getName(), "sem"));
	}
}
