package edu.ralletra.taln.buddy.model.graph;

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
}
