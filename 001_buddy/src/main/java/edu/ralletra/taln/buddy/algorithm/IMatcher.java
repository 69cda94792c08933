package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/** Given an automaton, an starting node and a list of instance match templates previously processed, generate new instances
 */
public interface IMatcher
{
	public abstract boolean hasMatches();
	public abstract void setResources(Map<String, Object> dictionary);
	/**
	 * Can fail with MatchOverlapException or with interruption or execution errors, so callers
	 * must handle all three.
	 */
	public abstract ArrayList<InstanceGraph> match(AutomatonGraph automaton, int stateId, IGraph sourceGraph, NewCluster partial) throws MatchOverlapException, InterruptedException, ExecutionException;
}
