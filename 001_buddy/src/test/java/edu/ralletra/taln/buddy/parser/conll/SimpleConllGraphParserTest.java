package edu.ralletra.taln.buddy.parser.conll;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

public class SimpleConllGraphParserTest {

	private static Logger logger = Logger.getLogger(SimpleConllGraphParserTest.class);
	/**
	 * Used only by tests that give no encoding: the empty file and both one_line files.
	 */
	private static String DEFAULT_ENC = "UTF-16"; 
	private static String base_path = "/parser_resources/conll/";
	private static String base_x_path = base_path+"X/";
	private static String base_2009_path = base_path+"2009/";
	
	private void runTest(String inputConllPath) throws FileNotFoundException, UnsupportedEncodingException, MATEException {
		runTest(inputConllPath, DEFAULT_ENC);
	}
	
	private void runTest(String inputConllPath, String enc) throws FileNotFoundException, UnsupportedEncodingException, MATEException {
		// getPath only works when the resource is a plain file on disk. Inside a jar,
		// FileInputStream cannot open it.
		URL conllUrl = this.getClass().getResource(inputConllPath);
		FileInputStream fis = new FileInputStream(conllUrl.getPath());
		BufferedReader br = new BufferedReader(new InputStreamReader(fis, enc));
		MTTLevel lvl = new MTTLevel("Level", "name");
		
		SimpleConllGraphParser parser = new SimpleConllGraphParser();
		// The tests only print the graphs and assert nothing, so they fail only when parsing
		// throws.
		parser.parse(br, "test", lvl);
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

	@Test
	public final void testXMultiplePhrases(){
		
	}

}
