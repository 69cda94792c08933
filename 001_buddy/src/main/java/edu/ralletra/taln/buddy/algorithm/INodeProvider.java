package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.IGraph;

/** Provides a source graph node array that needs to be processed by an instance matcher
 */
public interface INodeProvider
{
	public abstract IGraph getSourceGraph();
	public abstract boolean hasUnprocessedNodes();
	// returns an array with the nodes to be processes, the provider adjusts its internal
	// counters to reflect the number of nodes returned by the same call
	// this allows doing the matching in parallel
	public abstract int[] getUnprocessedNodeSet(int numNodes);
	
	/**
	 * Returns every node, whatever getUnprocessedNodeSet has already handed out.
	 */
	public abstract int[] getAllNodes();
}
