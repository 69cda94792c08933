/*
 * Runs a fixed list of grammar samples from the basic sample folder through the inherited sample
 * runner, one JUnit test per sample, each with six iterations. Every sample test calls the private
 * runTest, which fills in the folder, the iteration count and the flag, so a test only names its
 * sample. Most tests pass when the run ends without throwing. Others declare an expected exception
 * type and pass only when the run throws it. One test instead parses a comments sample file
 * directly with the graph parser and passes if parsing throws nothing.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.rule.ParseException;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.junit.Test;

public class StableTest extends AbstractSampleTest {
	/**
	 * Iteration count handed to every inherited runTest call in this class; it has the same value
	 * as PolemicTest's count, so samples in both classes run with the same setting.
	 */
	private static final int ITERATIONS = 6;

	/**
	 * Fills in the sample folder, this class's iteration count and the flag value true before
	 * delegating to the inherited four-argument runTest, so each test only has to supply its
	 * sample name. The broad throws clause, which includes Throwable, lets any failure from the
	 * run reach JUnit unchanged. There it either fails the test or matches the test's expected
	 * type.
	 */
	private void runTest(final String testName, final String namingAttr)
			throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// For example, the call made by testAndAttrsRules ends up here as
		// runTest("/basic_samples/", "andAttrs", 6, true).
		runTest("/basic_samples/", testName, ITERATIONS, true);
	}

	/**
	 * Like most tests in this class, this passes only when the run returns normally; any exception
	 * escaping runTest fails it.
	 */
	@Test
	public final void testAndAttrRel() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("andAttrRel", "otherName");
	}
	
	/**
	 * The method name and the sample name differ here; only the string argument decides which
	 * sample runs, so renaming the method does not change what is tested.
	 */
	@Test
	public final void testAndAttrsRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("andAttrs", "otherName");
	}
	@Test
	public final void testAndRCConditions() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("andrcConditions", "otherName");
	}
	@Test
	public final void testAndRels() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("andRels", "otherName");
	}
	@Test
	public final void testandRelsdiff() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("andRelsdiff", "otherName");
	}
	@Test
	public final void testAttrCombinedIn() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("attrCombinedIn", "otherName");
	}
	@Test
	public final void testAttrCombinedOpAgainOut() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("attrCombinedOpAgainOut", "otherName");
	}

	@Test
	public final void testAttrDotCombinedOut() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("attrDotCombinedOut", "otherName");
	}
	
	@Test
	public final void testBugTransferAllSameTime() throws Throwable,
			IOException, ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("bugTransferAllSameTime", "otherName");
	}

	@Test 
	public final void testCompareRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("compare", "otherName");
	}
	@Test
	public final void testConditionRSVariablesLS() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("conditionRSVariablesLS", "otherName");
	}
	/**
	 * JUnit's expected attribute makes this pass only if runTest throws MatchOverlapException or a
	 * subclass; returning normally or throwing another type fails it. It is the only test in this
	 * class that expects this type.
	 */
	@Test(expected = MatchOverlapException.class)
	public final void testContextOverlapRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("contextOverlap", "otherName");
	}

	/**
	 * The single-correspondence counterpart, correspondenceAsAssignment, is run by PolemicTest
	 * rather than here.
	 */
	@Test
	public final void testDoubleCorrespondenceAsAssignment() throws Throwable,
			IOException, ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("doubleCorrespondenceAsAssignment", "otherName");
	}
	@Test
	public final void testEmptyLeftsideRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("emptyLeftside", "otherName");
	}

	@Test
	public final void testEmptyRightsideRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("emptyRightside", "otherName");
	}
	@Test
	public final void testFillBubbleRules() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("fillBubble", "otherName");
	}
	@Test
	public final void testForAnyAttRels() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("for_any_attrels", "otherName");
	}
	@Test
	public final void testForAnyAttrs() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("for_any_attrs", "otherName");
	}
	@Test
	public final void testForanyInsideMultipleInstances() throws Throwable,
			IOException, ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("foranyInsideMultipleInstances", "otherName");
	}
	@Test
	public final void testForAnyMoreThan2()  throws Throwable, IOException,
		ParseException, MATEException,
		edu.ralletra.taln.buddy.parser.graph.ParseException, MatchOverlapException {
			runTest("for_any_more_than_2", "otherName");
	}
	/**
	 * The forany relation samples come in corr/nocorr and inside/outside variants. This class runs
	 * three of them, while foranyRels_corr_outside is run by PolemicTest.
	 */
	@Test
	public final void testForAnyRelsCorrInside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("foranyRels_corr_inside", "otherName");
	}

	@Test
	public final void testForAnyRelsNoCorrInside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("foranyRels_nocorr_inside", "otherName");
	}

	@Test
	public final void testForAnyRelsNoCorrOutside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("foranyRels_nocorr_outside", "otherName");
	}

	@Test
	public final void testGenericRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("generic", "otherName");
	}
	@Test
	public final void testImplicationNotOr() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("implicationNotOr", "otherName");
	}
	/**
	 * Expects MATEException: the test fails if the run completes or throws anything that is not a
	 * MATEException.
	 */
	@Test(expected = MATEException.class)
	public final void testInexistentVarRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("inexistentVar", "otherName");
	}
	@Test
	public final void testMateConFusion() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("mateConFusion", "otherName");
	}
	@Test
	public final void testmoreThantwonodesRScorr() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("moreThantwonodesRScorr", "otherName");
	}
	
	@Test
	public final void testNegativeConditionRelRS() throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("negativeConditionRelRS", "otherName");
	}

	@Test
	public final void testNegationContextRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("negationContext", "otherName");
	}
	/**
	 * This test and the next two, like transferNodesNoBrackets further down, all expect
	 * MATEException for their no-brackets samples.
	 */
	@Test(expected = MATEException.class)
	public final void testNoBracketsOrMATEException() throws Throwable,
			IOException, ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("noBracketsOr", "otherName");
	}
	@Test(expected = MATEException.class)
	public final void testNoBracketsRelMATEException() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("noBracketsRel", "otherName");
	}
	@Test(expected = MATEException.class)
	public final void testnoCurlyBracketsNode() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("noCurlyBracketsNode", "otherName");
	}
	
	@Test
	public final void testOrAttrRels() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("orattrRels", "otherName");
	}
	@Test
	public final void testOrAttrs() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("or_attrs", "otherName");
	}
	@Test
	public final void testOrInsideMultipleInstances() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("orInsideMultipleInstances", "otherName");
	}
	/**
	 * All four orRels variants, corr and nocorr each inside and outside, are run in this class,
	 * unlike the forany set, which is split with PolemicTest.
	 */
	@Test
	public final void testOrRelsCorrOutside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("orRels_corr_outside", "otherName");
	}
	@Test
	public final void testOrRelsNoCorrInside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("orRels_nocorr_inside", "otherName");
	}
	@Test
	public final void testOrRelsNoCorrOutside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("orRels_nocorr_outside", "otherName");
	}

	@Test
	public final void testOrRelsCorrInside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("orRels_corr_inside", "otherName");
	}
	@Test
	public final void testQuotations() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("quotations", "otherName");
	}

	/**
	 * Expects MATEException; since expected also accepts subclasses, a subclass of MATEException
	 * thrown by the run would pass this test too.
	 */
	@Test(expected = MATEException.class)
	public final void testRC_everywhereMATEException() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("rc_everywhere", "otherName");
	}
	@Test
	public final void testRightConditions() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("rightConditions", "otherName");
	}
	@Test
	public final void testRightConditionsNegativeI() throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("rightConditionsNegativeI", "otherName");
	}
	@Test
	public final void testRightConditionsNegativeII() throws Throwable,
			IOException, ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("rightConditionsNegativeII", "otherName");
	}
	@Test
	public final void testRightConditionsOr() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("rightConditionsOr", "otherName");
	}
	/**
	 * Both stringtoNumInside samples expect MATEException, while stringtoNumOutsideDot below
	 * expects the run to finish normally; keep that split in mind when editing these samples.
	 */
	@Test(expected = MATEException.class)
	public final void testStringtoNumInsideI() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("stringtoNumInsideI", "otherName");
	}
	@Test(expected = MATEException.class)
	public final void testStringtoNumInsideII() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("stringtoNumInsideII", "otherName");
	}
	@Test
	public final void testStringtoNumOutsideDot() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("stringtoNumOutsideDot", "otherName");
	}


	@Test
	public final void testTransferAllRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("transferAll", "otherName");
	}

	@Test
	public final void testTransferAllNodesRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("transferAllNodes", "otherName");
	}

	@Test
	public final void testtransferNoCorrespondence() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("transferNoCorrespondence", "otherName");
	}

	@Test(expected = MATEException.class)
	public final void testTransferNodesNoBracketsMATEException()
			throws Throwable, IOException, ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("transferNodesNoBrackets", "otherName");
	}
	@Test
	public final void testTransferVariables() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("transferVariables", "otherName");
	}
	/**
	 * twonodesRScorr, twonodesRSnocorr and moreThantwonodesRScorr all expect the run to complete
	 * without throwing.
	 */
	@Test
	public final void testTwonodesRScorr() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("twonodesRScorr", "otherName");
	}
	@Test
	public final void testtwonodesRSnocorr() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("twonodesRSnocorr", "otherName");
	}
	@Test
	public final void testTwoRootsRS() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("twoRootsRS", "otherName");
	}
	@Test
	public final void testTwoRootsRSrc() throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("twoRootsRSrc", "otherName");
	}
	/**
	 * Expects an AssertionError, the type thrown both by failed JUnit assertions and by Java
	 * assert statements when assertions are enabled. Because runTest declares Throwable, such an
	 * Error reaches JUnit and satisfies this expectation, while a normal return fails the test.
	 */
	@Test(expected = AssertionError.class)
	public final void testVarOutsideNoAnchor() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("varOutsideNoAnchor", "otherName");
	}
	
	/**
	 * The only test that bypasses runTest. It reads a file from the samples folder rather than
	 * basic_samples, and it declares three specific exceptions instead of Throwable.
	 */
	@Test
	public final void testComments() throws FileNotFoundException,
			UnsupportedEncodingException,
			edu.ralletra.taln.buddy.parser.graph.ParseException {
		// The leading slash makes Class.getResource look the file up from the classpath root. If
		// the file is missing it returns null, and the next line throws NullPointerException,
		// failing the test.
		final URL url = getClass().getResource("/samples/comments_test.str");
		// This conversion takes the URL's path part as a file-system path, so it assumes the
		// resource is a plain file on disk, as when test resources are loaded from a directory.
		final String testGraph = new File(url.getFile()).getAbsolutePath();
		// The parse result is discarded; the test passes as long as parsing with the encoding name
		// "UTF16" throws nothing.
		GraphParser.parse(testGraph, "UTF16");
	}

}
