/*
 * Builds a three-token sentence with CoNLLHash and drives State through SHIFT, LEFT-ARC, RIGHT-ARC
 * and REDUCE sequences, asserting the head and label maps, stack, buffer and board afterwards,
 * plus the LaTeX rendering of a finished parse.
 */
package edu.ralletra.taln.gui4malt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StateTest {

	/**
	 * The trailing empty line is skipped, so ids are 1 to 3, with tokens 1 and 3 headed by 2 and
	 * token 2 by 0.
	 */
	private final CoNLLHash hash = new CoNLLHash(Arrays.asList(
			"1\tJohn\tjohn\tN\tNNP\t_\t2\tSBJ\t_\t_",
			"2\tsaw\tsee\tV\tVBD\t_\t0\tROOT\t_\t_",
			"3\tMary\tmary\tN\tNNP\t_\t2\tOBJ\t_\t_",
			""));

	@Test
	public void testParseSentence() {
		// The hash is attached here, and the LaTeX asserted below contains its word forms.
		State state = new State(hash.getIds());
		state.setConllHash(hash);
		state.doShift();
		state.doLeftArc(hash, "SBJ");
		state.doRightArc(hash, "ROOT");
		state.doRightArc(hash, "OBJ");

		assertEquals("2", state.getHead().get(1));
		assertEquals("0", state.getHead().get(2));
		assertEquals("OBJ", state.getDepRels().get(3));
		assertEquals(Arrays.asList(0, 1, 2, 3), state.getStack());
		assertTrue(state.getBuffer().isEmpty());

		String latex = state.toLatex();
		assertTrue(latex.startsWith("RIGHT-ARC"));
		assertTrue(latex.contains("root \\& John \\& saw \\& Mary \\\\"));
		assertTrue(latex.contains("\\depedge{3}{2}{SBJ}"));
		// Edge columns are id plus one, with root in column 1: ROOT runs from root (1) to saw (3),
		// SBJ from saw (3) to John (2).
		assertTrue(latex.contains("\\depedge{1}{3}{ROOT}"));
		assertTrue(latex.contains("\\depedge{3}{4}{OBJ}"));
		assertTrue(latex.endsWith("\\end{dependency}\n\\end{center}\n"));
	}

	/**
	 * LEFT-ARC takes the highest stack element without a head, never ROOT, and the top when all
	 * have heads; SHIFT puts the board back on the stack in order.
	 */
	@Test
	public void testTransitionRules() {
		State state = new State(hash.getIds());
		state.doShift();
		state.doShift();
		state.getHead().put(2, "0");
		state.doLeftArc(hash, "SBJ");
		assertEquals("2", state.getHead().get(1));
		assertEquals(Arrays.asList(0, 1), state.getStack());

		state.doReduce();
		state.doReduce();
		assertEquals(Arrays.asList(0, 1, 2), state.getBoard());
		state.doShift();
		assertEquals(Arrays.asList(0, 1, 2, 3), state.getStack());

		State all = new State(hash.getIds(), false);
		all.doShift();
		all.getHead().put(1, "2");
		all.doLeftArc(hash, "X");
		assertEquals(Arrays.asList(1), all.getBoard());
	}
}
