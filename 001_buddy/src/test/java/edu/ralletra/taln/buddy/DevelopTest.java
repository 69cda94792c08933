/*
 * JUnit tests that run the samples under /basic_samples/ through the shared sample runner, with at
 * most six grammar iterations and the full structural comparison. Two samples must fail with a
 * MATEException. The others pass only if no exception escapes and every output graph passes the
 * comparison against its reference graph.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.parser.rule.ParseException;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.IOException;

import org.junit.Test;

public class DevelopTest extends AbstractSampleTest {

	/**
	 * Passed to every sample project as its maximum number of grammar iterations.
	 */
	private static final int ITERATIONS = 6;

	/**
	 * Each sample is a classpath directory named after it under /basic_samples/.
	 */
	private void runTest(String testName, String namingAttr) 
			throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, 
				MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("/basic_samples/", testName, ITERATIONS, true);
	}
	
	/**
	 * Passes only if the run throws MATEException, whether it comes from loading the project or
	 * from processing it. A failed graph comparison would instead end as an assertion error.
	 */
	@Test (expected = MATEException.class)
	public final void testConditionLSVariablesRS() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("conditionLSVariablesRS", "otherName");
	}

	@Test (expected = MATEException.class)
	public final void testCorresp_inexistLSNode() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("corresp_inexistLSNode", "otherName");
	}
	
	@Test
	public final void testCorrespondenceAsAssignment() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("correspondenceAsAssignment", "otherName");
	}
	
	@Test
	public final void testImplicationNotOrRS() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("implicationNotOrRS", "otherName");
	}
	
	@Test
	public final void testInclusionAttrVal() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("inclusionAttrVal", "otherName");
	}
	
	@Test
	public final void testInitialAccents() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("initial_accents", "otherName");
	}

	@Test
	public final void testModifyExistentAttr() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("modifyExistentAttr", "otherName");
	}
	
	@Test
	public final void testTwoRelsSameSon() throws Throwable, IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		runTest("twoRelsSameSon", "otherName");
	}
}
