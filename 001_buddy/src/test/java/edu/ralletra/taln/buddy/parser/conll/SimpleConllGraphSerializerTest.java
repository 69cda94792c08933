/*
 * Tests the CoNLL serializer by parsing structure-text resources with GraphParser and printing
 * their CoNLL-X or CoNLL 2009 serialization, plus one inline case that asserts exact CoNLL-X
 * output. The file-based helpers turn a classpath resource into a file path, read it with a given
 * charset (UTF-16 unless one is passed), close the reader even when parsing fails, and serialize
 * with the main attribute of an MTTLevel built from "Level" and "name". The file-based tests
 * assert nothing about the output, so they pass whenever parsing and serialization finish without
 * throwing.
 */
package edu.ralletra.taln.buddy.parser.conll;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;
import edu.ralletra.taln.buddy.util.GraphUtils.InvalidGraphException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class SimpleConllGraphSerializerTest {
	private static Logger logger = Logger.getLogger(SimpleConllGraphSerializerTest.class);
		
	/**
	 * Default charset for the resource files; the partial and full tests pass "utf-8" instead.
	 */
	private static String DEFAULT_ENC = "UTF-16";
	private static String base_path = "/parser_resources/conll/";
	private static String base_x_path = base_path + "X/";
	private static String base_2009_path = base_path + "2009/";
	
	private void runTestX(String inputConllPath)
			throws FileNotFoundException, UnsupportedEncodingException, ParseException,
			InvalidGraphException {
		runTestX(inputConllPath, DEFAULT_ENC);
	}
	
	private void runTestX(String inputConllPath, String encoding)
			throws FileNotFoundException, UnsupportedEncodingException, ParseException,
			InvalidGraphException {
		// getPath yields a filesystem path for FileInputStream, so the resource must sit unpacked
		// on disk rather than inside a jar.
		URL conllUrl = getClass().getResource(inputConllPath);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(conllUrl.getPath()), encoding));
		ArrayList<IStructureGraph> graphList;
		// The finally block closes the reader whether parse returns or throws, and closeQuietly
		// swallows any error from closing.
		try {
			graphList = GraphParser.parse(reader);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		
		MTTLevel level = new MTTLevel("Level", "name");
		
		// The output is only printed for inspection; nothing compares it with an expected result.
		System.out.println(SimpleConllGraphSerializer.graphsToConllX(graphList, level.getMainAttr()));
	}
	
	private void runTest2009(String inputConllPath)
			throws FileNotFoundException, UnsupportedEncodingException, ParseException,
			InvalidGraphException {
		runTest2009(inputConllPath, DEFAULT_ENC);
	}
	
	private void runTest2009(String inputConllPath, String encoding)
			throws FileNotFoundException, UnsupportedEncodingException, ParseException,
			InvalidGraphException {
		URL conllUrl = getClass().getResource(inputConllPath);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(conllUrl.getPath()), encoding));
		ArrayList<IStructureGraph> graphList;
		try {
			graphList = GraphParser.parse(reader);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		
		MTTLevel level = new MTTLevel("Level", "name");
		
		// Same flow as the CoNLL-X helper, differing only in the serializer method called.
		System.out.println(SimpleConllGraphSerializer.graphsToConll2009(graphList, level.getMainAttr()));
	}
	
	@Test
	public final void testXEmpty() throws FileNotFoundException, UnsupportedEncodingException,
			ParseException, InvalidGraphException {
		// empty.str lives directly under the base path and is shared by the CoNLL-X and 2009 empty
		// tests.
		runTestX(base_path + "empty.str");
	}
	
	@Test
	public final void testXOneLine() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTestX(base_x_path + "one_line.str");
	}
	
	@Test
	public final void testXOnePhrase() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTestX(base_x_path + "one_phrase.str");
	}
	
	@Test
	public final void testXMultiplePhrases() {
		
	}
	
	@Test
	public final void testXPartial() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTestX(base_x_path + "partial.str", "utf-8");
	}
	
	@Test
	public final void testXFull() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTestX(base_x_path + "full.str", "utf-8");
	}
	
	/**
	 * A feats attribute is written unquoted, with no other feature or before the others.
	 */
	@Test
	public final void testFeatsAttribute() throws Exception {
		// Input is one structure holding a single node whose name is dog and whose feats attribute
		// is num=sg.
		String str = "structure Level s {\n\"dog\":0 { name=\"dog\"  feats=\"num=sg\" }\n}\n";
		IStructureGraph graph = GraphParser.parse(new StringReader(str)).get(0);
		// Expected row: ID 1, FORM dog taken from the "name" attribute, LEMMA, CPOSTAG and POSTAG
		// as _, FEATS num=sg, HEAD 0, DEPREL ROOT, PHEAD and PDEPREL as _, then the blank line
		// that ends a sentence.
		Assert.assertEquals("1\tdog\t_\t_\t_\tnum=sg\t0\tROOT\t_\t_\n\n", SimpleConllGraphSerializer.graphToConllX(graph, "name").toString());
		// Adds case="nom" after feats; the expected FEATS column is num=sg|case=nom, so the feats
		// value comes first and unquoted, joined to the other feature with a pipe.
		graph = GraphParser.parse(new StringReader(str.replace(" }", "  case=\"nom\" }"))).get(0);
		Assert.assertEquals("1\tdog\t_\t_\t_\tnum=sg|case=nom\t0\tROOT\t_\t_\n\n", SimpleConllGraphSerializer.graphToConllX(graph, "name").toString());
	}

	@Test
	public final void test2009Empty() throws FileNotFoundException, UnsupportedEncodingException,
			ParseException, InvalidGraphException {
		runTest2009(base_path + "empty.str");
	}
	
	@Test
	public final void test2009OneLine() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTest2009(base_2009_path + "one_line.str");
	}
	
	@Test
	public final void test2009OnePhrase() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTest2009(base_2009_path + "one_phrase.str");
	}
	
	@Test
	public final void test2009Partial() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		// The 2009 partial and full resources are read as UTF-8, like their CoNLL-X counterparts.
		runTest2009(base_2009_path + "partial.str", "utf-8");
	}
	
	@Test
	public final void test2009Full() throws FileNotFoundException, UnsupportedEncodingException,
			InvalidGraphException, ParseException {
		runTest2009(base_2009_path + "full.str", "utf-8");
	}
}
