package edu.ralletra.taln.buddy.model.graph;

import org.junit.Assert;
import org.junit.Test;

public class GraphTest extends IGraphTest
{
	/**
	 * Runs the inherited IGraphTest cases against Graph.
	 */
	@Override
	protected IGraph CreateInstance()
	{
		return new Graph();
	}

	/**
	 * A node without out-nodes is printed in DOT as a plain labelled node.
	 */
	@Test
	public final void testToDOTNodeWithoutEdges()
	{
		IGraph graph = CreateInstance();
		int nodeId = graph.createNode("dog");
		Assert.assertEquals("digraph {\n" + nodeId + " [label=\"" + nodeId + "\\n\"];\n}\n", graph.toDOT());
	}

	/**
	 * A GraphD whose parts all have in-edges reports that it has them.
	 */
	@Test
	public final void testGraphDHasInEdges()
	{
		GraphD graph = new GraphD(2);
		graph.register(new GraphP(4));
		graph.register(new GraphP(4));
		int source = graph.parts[0].createNode();
		// The edge crosses the parts and is recorded in each part's in-lists.
		graph.createEdge(source, graph.parts[1].createNode());
		Assert.assertTrue(graph.hasInEdges());
	}
}
