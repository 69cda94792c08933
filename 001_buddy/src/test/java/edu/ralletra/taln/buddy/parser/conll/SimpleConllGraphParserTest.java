/*
 * Runs SimpleConllGraphParser over CoNLL input in two column layouts, X and 2009, and prints each
 * resulting structure graph. The file-based tests all go through runTest, which opens a classpath
 * resource with a chosen encoding, calls parse and then reads getResults, so parse must run before
 * the results are read. Only the nested-bubble test checks its output, by matching the printed
 * text of the first graph against regular expressions.
 */
package edu.ralletra.taln.buddy.parser.conll;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class SimpleConllGraphParserTest {

	private static Logger logger = Logger.getLogger(SimpleConllGraphParserTest.class);
	/**
	 * Used only by tests that give no encoding: the empty file and both one_line files.
	 */
	private static String DEFAULT_ENC = "UTF-16"; 
	/**
	 * The leading slash makes getResourceAsStream resolve these paths from the classpath root
	 * rather than from this class's package.
	 */
	private static String base_path = "/parser_resources/conll/";
	/**
	 * Each format has its own folder, and both folders hold the same set of file names.
	 */
	private static String base_x_path = base_path+"X/";
	private static String base_2009_path = base_path+"2009/";
	
	private void runTest(String inputConllPath) throws FileNotFoundException, UnsupportedEncodingException, MATEException {
		runTest(inputConllPath, DEFAULT_ENC);
	}
	
	/**
	 * An unknown encoding name makes the InputStreamReader constructor throw
	 * UnsupportedEncodingException, which is why that exception is declared.
	 */
	private void runTest(String inputConllPath, String enc) throws FileNotFoundException, UnsupportedEncodingException, MATEException {
		// Read as a resource stream, so the path may hold any character and the resource may sit
		// in a jar.
		InputStream fis = this.getClass().getResourceAsStream(inputConllPath);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis, enc));
		MTTLevel lvl = new MTTLevel("Level", "name");
		
		SimpleConllGraphParser parser = new SimpleConllGraphParser();
		// The tests only print the graphs and assert nothing, so they fail only when parsing
		// throws.
		try {
			parser.parse(br, "test", lvl);
		} finally {
			// This runs even when parse throws, and closeQuietly swallows any error from closing,
			// so a close failure cannot hide the parse exception.
			IOUtils.closeQuietly(br);
		}
		List<IStructureGraph> results = parser.getResults();
		for (IStructureGraph g:results){
			System.out.println(GraphUtils.structureGraphToString(g, lvl.getMainAttr()));
			System.out.println("====================================");
		}
	}

	
	@Test
	public final void testEmpty() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		// Empty input returns before format detection, so no graphs and no exception are expected.
		runTest(base_path+"empty.conll");
	}

	@Test
	public final void testXOneLine() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_x_path+"one_line.conll");
	}
	
	@Test
	public final void testXOnePhrase() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		// Unlike the one_line files, these resources are decoded as UTF-8.
		runTest(base_x_path+"one_phrase.conll", "utf-8");
	}

	@Test
	public final void testXPartial() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_x_path+"partial.conll", "utf-8");
	}

	@Test
	public final void testXFull() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_x_path+"full.conll", "utf-8");
	}

	@Test
	public final void test2009OneLine() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_2009_path+"one_line.conll");
	}
	
	@Test
	public final void test2009OnePhrase() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_2009_path+"one_phrase.conll", "utf-8");
	}

	@Test
	public final void test2009Partial() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_2009_path+"partial.conll", "utf-8");
	}

	@Test
	public final void test2009Full() throws FileNotFoundException, UnsupportedEncodingException, MATEException{
		runTest(base_2009_path+"full.conll", "utf-8");
	}

	/**
	 * Bubbles a={1} in b={1,2} in c={1,2,3}: each bubble holds the next smaller one and its own
	 * token.
	 */
	@Test
	public final void test2009NestedBubbles() throws Exception {
		// The suffix places thirteen underscore fields after the id and form columns, which puts
		// the three bubble columns at fields 16 to 18.
		String cols = "\t_\t_\t_\t_\t_\t_\t_\t_\t_\t_\t_\t_\t";
		SimpleConllGraphParser parser = new SimpleConllGraphParser();
		// Row 0 has id 0 and declares bubbles a, b and c through name=... values in the last three
		// columns. In the later rows, true marks a token as a member: token 1 is in a, b and c,
		// token 2 in b and c, and token 3 only in c.
		parser.parse(new StringReader("0\t_" + cols + "name=a\tname=b\tname=c\n1\t1" + cols + "true\ttrue\ttrue\n"
				+ "2\t2" + cols + "_\ttrue\ttrue\n3\t3" + cols + "_\t_\ttrue\n"), "test", new MTTLevel("Level", "name"));
		String text = GraphUtils.structureGraphToString(parser.getResults().get(0), "name");
		// The (?s) flag lets .* cross newlines. The block printed for c must hold its name line
		// and exactly two member lines, token 3 and bubble b, in either order; \d+ matches the
		// printed node ids.
		Assert.assertTrue(text, text.matches("(?s).*\"c\":\\d+ \\{\n  name=\"c\"\n  \"(3|b)\":\\d+\n  \"(3|b)\":\\d+\n}.*"));
		// The same pattern requires b's block to hold exactly token 2 and bubble a.
		Assert.assertTrue(text, text.matches("(?s).*\"b\":\\d+ \\{\n  name=\"b\"\n  \"(2|a)\":\\d+\n  \"(2|a)\":\\d+\n}.*"));
	}

	@Test
	public final void testXMultiplePhrases(){
		
	}

}
