/*
 * Checks that AFactory.insertRules turns each sample rule file into a left and a right automaton
 * whose inner DOT text matches stored expected files character for character. Every test follows
 * the same path: ProductionParser reads the rules, DictParser optionally fills one shared map from
 * one or more dictionary files, and a new Automata wraps two empty AutomatonGraph instances. The
 * rules go into that Automata, and then the left and right graphs are compared in that order.
 * Production.reset runs before every test because it is a static call whose effect would otherwise
 * carry from one test to the next. On a mismatch, both texts are logged before the failure is
 * rethrown.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.production.Production;
import edu.ralletra.taln.buddy.parser.dict.DictParser;
import edu.ralletra.taln.buddy.parser.dict.ParseException;
import edu.ralletra.taln.buddy.parser.production.ProductionParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AFactoryTest {
	/**
	 * Used only to print the expected and actual DOT text when a comparison fails, so the
	 * difference can be inspected.
	 */
	private static Logger logger = Logger.getLogger(AFactoryTest.class);

	/**
	 * Maps the whole file read-only and decodes it in one step; the stream is closed in finally
	 * even if mapping or decoding throws, and a mapping stays usable after its channel is closed.
	 */
	private static String readFile(String path) throws IOException {
		FileInputStream stream = new FileInputStream(new File(path));
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			
		    // Decoding uses the platform default charset, so expected files with non-ASCII labels
		    // only match when that default matches their encoding.
		    return Charset.defaultCharset().decode(bb).toString();
		}
		finally {
			stream.close();
		}
	}

	/**
	 * Runs before each test so that whatever class-level state Production.reset restores is the
	 * same for every test, whatever order they run in.
	 */
	@Before
	public final void reset() {
		Production.reset();
	}

	@Test
	public final void testInsertActantRules() throws IOException, ParseException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/actant/rules.rl");
		// URL.getPath is used as a file path without decoding, so resources must sit as plain
		// files on disk and their path must not need escaping, for example a space would stay as
		// %20.
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		// DictParser.parse adds to this map rather than returning one, so several dictionary files
		// can be merged into it before insertion.
		HashMap<String, DictGraph> dictList = new HashMap<String, DictGraph>();
		URL  dictUrl = getClass().getResource("/samples/actant/lexicon.dic");
		DictParser.parse(dictUrl.getPath(), dictList);
		
		// Both graphs start empty so that the DOT output reflects only the rules inserted below.
		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		// The three-argument overload is used here because these rules rely on dictionary entries;
		// the rules-only samples call the two-argument form.
		AFactory.insertRules(rules, dictList, automata);

		URL leftExpectedUrl = getClass().getResource("/samples/actant/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		// The left automaton is checked first; if it fails, the right one is never compared in
		// this run.
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}
		
		URL rightExpectedUrl = getClass().getResource("/samples/actant/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertCompareRules() throws IOException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/compare/rules.rl");
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());
		// Without a dictionary map, insertRules here takes just the rules and the target automata.
		AFactory.insertRules(rules, automata);
		
		URL leftExpectedUrl = getClass().getResource("/samples/compare/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}

		URL rightExpectedUrl = getClass().getResource("/samples/compare/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertDictRules() throws IOException, ParseException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/dict/rules.rl");
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		HashMap<String, DictGraph> dictList = new HashMap<String, DictGraph>();
		URL  dictUrl = getClass().getResource("/samples/dict/lexicon.dic");
		DictParser.parse(dictUrl.getPath(), dictList);
		
		dictUrl = getClass().getResource("/samples/dict/semanticon.dic");
		// The second parse reuses the dictUrl variable and the same map, so insertRules sees the
		// entries of both files together.
		DictParser.parse(dictUrl.getPath(), dictList);
		
		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		AFactory.insertRules(rules, dictList, automata);

		URL leftExpectedUrl = getClass().getResource("/samples/dict/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}
		
		URL rightExpectedUrl = getClass().getResource("/samples/dict/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertExistsRules() throws IOException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/exists/rules.rl");
		ArrayList<Production> rules= ProductionParser.parse(rulesUrl.getPath());

		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		// The left and right graphs are both filled by this one call and are then checked one
		// after the other.
		AFactory.insertRules(rules, automata);
		
		URL leftExpectedUrl = getClass().getResource("/samples/exists/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}
		
		URL rightExpectedUrl = getClass().getResource("/samples/exists/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertOrRules() throws IOException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/or/rules.rl");
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		AFactory.insertRules(rules, automata);
		
		URL leftExpectedUrl = getClass().getResource("/samples/or/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}
		
		URL rightExpectedUrl = getClass().getResource("/samples/or/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertRightSideRules() throws IOException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/rightside/rules.rl");
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		AFactory.insertRules(rules, automata);
		
		URL leftExpectedUrl = getClass().getResource("/samples/rightside/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}
		
		
		URL rightExpectedUrl = getClass().getResource("/samples/rightside/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertSierpinskiRules() throws IOException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/sierpinski/rules.rl");
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		AFactory.insertRules(rules, automata);
		
		URL leftExpectedUrl = getClass().getResource("/samples/sierpinski/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}
		
		URL rightExpectedUrl = getClass().getResource("/samples/sierpinski/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}

	@Test
	public final void testInsertSmallGrammarRules() throws IOException, ParseException, edu.ralletra.taln.buddy.parser.production.ParseException {
		URL  rulesUrl = getClass().getResource("/samples/smallgrammar/rules.rl");
		ArrayList<Production> rules = ProductionParser.parse(rulesUrl.getPath());

		HashMap<String, DictGraph> dictList = new HashMap<String, DictGraph>();
		URL  dictUrl = getClass().getResource("/samples/smallgrammar/lexicon.dic");
		DictParser.parse(dictUrl.getPath(), dictList);

		// The semanticon is parsed after the lexicon into the same map, so entries from both files
		// are present when the rules are inserted.
		dictUrl = getClass().getResource("/samples/smallgrammar/semanticon.dic");
		DictParser.parse(dictUrl.getPath(), dictList);

		Automata automata = new Automata(new AutomatonGraph(), new AutomatonGraph());

		// Dictionary-aware insertion, as in the actant and dict tests.
		AFactory.insertRules(rules, dictList, automata);

		URL leftExpectedUrl = getClass().getResource("/samples/smallgrammar/leftAutomaton.dot");
		String expected = readFile(leftExpectedUrl.getPath());
		try {
			Assert.assertEquals(expected, automata.leftAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.leftAutomaton.toInnerDOT());
			throw e;
		}

		URL rightExpectedUrl = getClass().getResource("/samples/smallgrammar/rightAutomaton.dot");
		expected = readFile(rightExpectedUrl.getPath());
		try {
			// Any difference at all, including whitespace or line endings in the expected file,
			// fails this assertion, because it compares the full DOT strings.
			Assert.assertEquals(expected, automata.rightAutomaton.toInnerDOT());
		}
		catch(AssertionError e) {
			logger.info(expected);
			logger.info(automata.rightAutomaton.toInnerDOT());
			throw e;
		}
	}
}
