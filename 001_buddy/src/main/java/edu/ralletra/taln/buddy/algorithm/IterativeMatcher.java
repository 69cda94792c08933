/*
 * Implements INodeProvider with fixed answers: hasUnprocessedNodes always returns false, and
 * getSourceGraph, getUnprocessedNodeSet and getAllNodes always return null, so callers receive no
 * graph or node arrays.
 */
package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.IGraph;

import org.apache.log4j.Logger;

public final class IterativeMatcher implements INodeProvider
{
	/** Default logger
     */
    private static Logger logger = Logger.getLogger(IterativeMatcher.class);

	@Override
	public IGraph getSourceGraph()
	{
		return null;
	}

	@Override
	public boolean hasUnprocessedNodes()
	{
		return false;
	}

	@Override
	public int[] getUnprocessedNodeSet(int numNodes)
	{
		return null;
	}

	@Override
	public int[] getAllNodes()
	{
		return null;
	}
}
