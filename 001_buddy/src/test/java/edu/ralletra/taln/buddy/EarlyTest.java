/*
 * Runs 45 named rule samples through the runner inherited from AbstractSampleTest as a JUnit 4
 * suite. Each test method calls the private two-argument helper, which hands the sample name, the
 * directory "/samples/", the ITERATIONS constant and the flag true to the inherited four-argument
 * runTest. Most tests pass when that call returns, but the two annotated with expected
 * MatchOverlapException pass only when the run throws that exception. The class holds no fields
 * other than the constant, so within this class each test depends only on its sample name and
 * JUnit may run them in any order.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.parser.rule.ParseException;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.IOException;

import org.junit.Test;

/**
 * Each test runs one named sample from the shared "/samples/" directory through the inherited
 * runner, with the same iteration count for every sample.
 */
public class EarlyTest extends AbstractSampleTest {

	/**
	 * Every sample, including the iteration-focused ones, runs with this value, so changing it
	 * changes the input of all tests at once.
	 */
	private static final int ITERATIONS = 6;

	/**
	 * Helper shared by all tests; only testName and the fixed directory, ITERATIONS and flag reach
	 * the inherited four-argument runTest.
	 */
	private void runTest(String testName, String namingAttr) throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {

		// The directory is given with leading and trailing slashes, and testName is passed
		// separately from it.
		runTest("/samples/", testName, ITERATIONS, true);

	}

	/**
	 * Tests without an expected exception pass when runTest returns normally and fail on any
	 * exception it throws.
	 */
	@Test
	public final void testActantRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// The sample name must match a sample under "/samples/", spelled exactly as written here,
		// including case and underscores.
		runTest("actant", "otherName");
	}

	/**
	 * The graph parser's ParseException is written fully qualified because the imported rule
	 * parser's ParseException already owns the short name. Since Throwable is declared as well,
	 * the narrower entries in this throws clause only document which failures the run can raise.
	 */
	@Test
	public final void testBubbleRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// Every test names a different sample, so adding coverage for a new sample means adding a
		// method like this one that passes that sample's exact name.
		runTest("bubble", "otherName");
	}

	@Test
	public final void testChainRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {

		runTest("chain", "otherName");
	}

	@Test
	public final void testCombinedRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// "combined" and "combinedTransfer" are separate samples checked by separate tests, so a
		// failure in one does not stop the other from running.
		runTest("combined", "otherName");
	}

	@Test
	public final void testCombinedTransferRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("combinedTransfer", "otherName");
	}

	@Test
	public final void testCompareRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("compare", "dlex");
	}

	@Test
	public final void testContextRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// "context" must run without any exception, while "contextOverlap" in the test below must
		// throw MatchOverlapException, so together the two tests cover both outcomes for context
		// samples.
		runTest("context", "otherName");
	}

	/**
	 * This test passes only if running the sample throws MatchOverlapException; a normal return or
	 * any other exception fails it.
	 */
	@Test(expected = MatchOverlapException.class)
	public final void testContextOverlapRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
		// The "contextOverlap" sample is expected to produce overlapping matches.
		runTest("contextOverlap", "otherName");

	}

	@Test
	public final void testCorreferenceRules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		// The sample is named "correference", and the string must keep that spelling for the
		// sample to be found.
		runTest("correference", "otherName");
	}

	@Test
	public final void testDictRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("dict", "dlex");
	}

	@Test
	public final void testDotSyntaxRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("dotSyntax", "otherName");
	}

	@Test
	public final void testDoubleNotRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// "doubleNot" and "doubleNotOr" below are run as independent samples, each with the shared
		// ITERATIONS value.
		runTest("doubleNot", "otherName");
	}

	@Test
	public final void testDoubleNotOrRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("doubleNotOr", "otherName");
	}

	@Test
	public final void testDoubleRelationRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// Like every other sample here, this one runs with the fixed flag true that the helper
		// always passes.
		runTest("doubleRelation", "otherName");
	}

	@Test
	public final void testEmptyRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// The "empty" sample must still complete without throwing.
		runTest("empty", "otherName");
	}

	@Test
	public final void testEnigmaRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("enigma", "otherName");
	}

	@Test
	public final void testExistsRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("exists", "otherName");
	}

	@Test
	public final void testForAnyRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("forAny", "otherName");
	}

	@Test
	public final void testImportsRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("imports", "dlex");
	}

	/**
	 * Like testContextOverlapRules, this test passes only when MatchOverlapException is thrown.
	 */
	@Test(expected = MatchOverlapException.class)
	public final void testMixedContext() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// This is the only "mixed_" sample expected to throw; "mixed_dict",
		// "mixed_LS_RS_conditions" and "mixed_simple" below must all complete normally.
		runTest("mixed_context", "otherName");
	}

	@Test
	public final void testMixedDict() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// Unlike "mixed_context" above, this sample must finish without MatchOverlapException or
		// any other exception.
		runTest("mixed_dict", "otherName");
	}

	@Test
	public final void testMixed_LS_RS_conditions() throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// The sample name combines underscores with upper-case letters, unlike most other names in
		// this class.
		runTest("mixed_LS_RS_conditions", "otherName");
	}

	@Test
	public final void testMixedSimpleRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("mixed_simple", "otherName");
	}

	@Test
	public final void testMultipleTransferRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("multipleTransfer", "otherName");
	}

	@Test
	public final void testNonMergeRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("nonMerge", "otherName");
	}

	@Test
	public final void testNotCorrespondenceRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// This name is written with an underscore, while "notComplex" and "notExist" below use
		// camel case.
		runTest("not_correspondence", "otherName");
	}

	@Test
	public final void testNotRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("not", "otherName");
	}

	@Test
	public final void testNotComplexRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("notComplex", "otherName");
	}

	@Test
	public final void testNotExistRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("notExist", "otherName");
	}

	@Test
	public final void testOrRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// "or", "or2" and "or3" are three separate samples. Each runs in its own test with the
		// same ITERATIONS value, so only their content differs.
		runTest("or", "otherName");
	}

	@Test
	public final void testOr2Rules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("or2", "otherName");
	}

	@Test
	public final void testOr3Rules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("or3", "otherName");
	}


	@Test
	public final void testPrecedenceRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("precedence", "otherName");
	}

	@Test
	public final void testRelationBugRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("relationBug", "otherName");
	}

	@Test
	public final void testRightContextPlusRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// Because ITERATIONS is shared, this sample and "rightContextPlusIterations" below run the
		// same number of iterations and differ only in their sample content.
		runTest("rightContextPlus", "otherName");
	}

	@Test
	public final void testRightContextPlusIterationsRules() throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// This sample runs with the same ITERATIONS as the others, so its outcome depends on that
		// shared constant.
		runTest("rightContextPlusIterations", "otherName");
	}

	@Test
	public final void testRightSideRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// The method name capitalizes "Side", but the lower-case string "rightside" is what
		// selects the input. Renaming the method therefore has no effect on which sample runs.
		runTest("rightside", "otherName");
	}

	@Test
	public final void testRightSideConditionsRules() throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// "rightsideConditions" keeps the same lower-case "side" as the sample above.
		runTest("rightsideConditions", "otherName");
	}

	@Test
	public final void testScope() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// The method name here drops the "Rules" suffix that most other tests use, which has no
		// effect on the sample it runs.
		runTest("scope", "otherName");
	}

	@Test
	public final void testSierpinskiRules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		// Any exception thrown while running this sample propagates out of the method and fails
		// the test.
		runTest("sierpinski", "otherName");
	}

	@Test
	public final void testSimonRules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		runTest("simon", "slex");
	}

	@Test
	public final void testSmallGrammarRules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		// The sample string "smallgrammar" is all lower case, while the method name splits it into
		// "SmallGrammar".
		runTest("smallgrammar", "dlex");
	}

	@Test
	public final void testTLARules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		// The method name spells "TLA" in upper case, while the sample is the lower-case string
		// "tla".
		runTest("tla", "otherName");
	}

	@Test
	public final void testTwoVarsRules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		// "two_vars" is written with an underscore, matching the directory entry under "/samples/"
		// rather than the camel-case method name.
		runTest("two_vars", "sem");
	}

	@Test
	public final void testVariousRules() throws Throwable, IOException,
	ParseException, MATEException,
	edu.ralletra.taln.buddy.parser.graph.ParseException,
	MatchOverlapException {
		// This last test follows the same pattern as the rest: the named sample must run with the
		// shared settings without throwing.
		runTest("various", "otherName");
	}
}
