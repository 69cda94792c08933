/*
 * Runs a second set of grammar samples from the same basic sample folder through the inherited
 * sample runner, six iterations each, the same way StableTest does. Each test names one sample
 * through the private runTest helper. One test expects the run to throw MATEException and passes
 * only then; the rest pass on a normal return.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.parser.rule.ParseException;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.IOException;

import org.junit.Test;

public class PolemicTest extends AbstractSampleTest {
	/**
	 * Equal to StableTest's count, so samples in either class run with the same iteration setting.
	 */
	private static final int ITERATIONS = 6;

	private void runTest(final String testName, final String namingAttr)
			throws Throwable, IOException,
			ParseException, MATEException,
			edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		// Delegates with the fixed folder and the flag true, so every test here runs a sample from
		// /basic_samples/ and supplies only its sample name.
		runTest("/basic_samples/", testName, ITERATIONS, true);
	}

	@Test
	public final void testCorrespondenceAsAssignment() throws Throwable,
			IOException, ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("correspondenceAsAssignment", "otherName");
	}

	/**
	 * Passes only if the run throws MATEException or a subclass of it; a normal return, or any
	 * other exception, fails the test.
	 */
	@Test(expected = MATEException.class)
	public final void testDotSxNotError() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("dotSxNotError", "otherName");
	}

	@Test
	public final void testForAnyRelsCorrOutside() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("foranyRels_corr_outside", "otherName");
	}

	@Test
	public final void testInstantiating() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("instantiating", "otherName");
	}

	@Test
	public final void testSpecialVarParserRules() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("special_varparse", "otherName");
	}
	@Test
	public final void testRccorrespondence() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("rccorrespondence", "otherName");
	}
	
	@Test
	public final void testTransferVarNameAttr() throws Throwable, IOException,
			ParseException,
			MATEException, edu.ralletra.taln.buddy.parser.graph.ParseException,
			MatchOverlapException {
		runTest("transferVarNameAttr", "otherName");
	}
}
