/*
 * Three tests cover three things: parsing a sample graph file and printing it, how rules print
 * node ids, and how automata are built from condition and action expressions. The first test only
 * prints its result, while the other two compare printed strings with expected text.
 */
package edu.ralletra.taln.buddy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ralletra.taln.buddy.model.expression.ContentExpression;
import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.production.content_expr.CorrespondenceExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EntryExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EqualsExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.ReferenceExpression;
import edu.ralletra.taln.buddy.model.production.operation.OrOperation;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

import org.junit.Test;

public class GraphConverterTest
{

	/**
	 * Test method for 'edu.ralletra.taln.buddy.model.GraphConverter.str(IGraph)'
	 * @throws ParseException
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	@Test
	public final void test() throws FileNotFoundException, UnsupportedEncodingException, ParseException
	{
		// getResource returns null when the sample is not on the test classpath, and the next line
		// would then fail with a NullPointerException.
		URL url = this.getClass().getResource("/samples/tal.str");
		// Only the first graph parsed from the UTF-16 file is used, so an empty result fails at
		// get(0).
		IGraph s = GraphParser.parse(url.getPath(), "UTF-16").get(0);
		// Nothing is asserted here, so the test passes whenever parsing and conversion do not
		// throw.
		System.out.println(GraphConverter.str(s));
	}

	/** Constants carry their id after a relation or a bubble member, variables do not. */
	@Test
	public final void testRuleConverterIds()
	{
		Rule r = new Rule();
		// Nodes get ids in creation order, bark 0 through dog 4, which the expected string relies
		// on.
		int bark = r.createNode(IGraph.NODE, "bark");
		int subj = r.createNode(IGraph.RELATION, "subj");
		int y = r.createNode(IGraph.NODE, "?Y");
		int member = r.createNode(IGraph.PACKAGE, (String) null);
		int dog = r.createNode(IGraph.NODE, "dog");
		r.createEdge(bark, subj);
		r.createEdge(subj, y);
		// The unnamed package node makes dog a bubble member of ?Y, printed inside braces.
		r.createEdge(y, member);
		r.createEdge(member, dog);
		ContentExpression ce = new ContentExpression();
		// Every node is added to the content expression so the whole chain is printed.
		for (int i = 0; i < r.size(); i++) {
			ce.addNode(i);
		}
		// Only the constants bark and dog carry ids, while the relation, the variable and the
		// package print none.
		assertEquals("bark:0{subj->?Y}?Y{dog:4}", RuleConverter.str(r, ce).toString());
	}

	/** Automata built from conditions and actions, and their printing. */
	@Test
	public final void testAutomata()
	{
		// node 0 has no graph
		AutomatonGraph a = new AutomatonGraph();
		a.createRoot(IGraph.NODE, IndexedMap.put("?X"));
		assertTrue(a.toString().endsWith("Graphs: [null,]"));

		// either entry starts a match
		OrOperation or = new OrOperation();
		or.addExpression(new EntryExpression("?X"));
		or.addExpression(new EntryExpression("?Y"));
		a = new AutomatonGraph();
		// Each alternative of the OR gives its own root, so two entries give two roots.
		LAFactory.insertConditions(1, a, or, new HashMap<String, DictGraph>());
		assertEquals(2, a.getRoots().size());

		// ?X{ subj-> ?Y{ rc:<=> ?Z  num = "pl" } }: the attribute after the correspondence
		EntryExpression y = new EntryExpression("?Y");
		CorrespondenceExpression corr = new CorrespondenceExpression("?Z");
		corr.setRightContext(true);
		y.addAttribute(corr);
		y.addAttribute(new EqualsExpression("num", "\"pl\""));
		EntryExpression x = new EntryExpression("?X");
		x.addAttribute(new ReferenceExpression("subj", y));
		a = new AutomatonGraph();
		RAFactory.insertActions(1, a, x, new HashMap<Integer, Byte>());
		// The num attribute is expected in state s3, after the state built for ?Y.
		assertTrue(GraphConverter.state(a).toString().contains("s2 ?Y op 2 type 16\n  s3 -> 2  num\n"));
	}
}
