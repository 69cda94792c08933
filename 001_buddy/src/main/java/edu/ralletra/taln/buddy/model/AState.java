/*
 * Holds one step of a path through node ids, linked to the step before it, and carries forward
 * that step's enclosing node id.
 */
package edu.ralletra.taln.buddy.model;

public class AState {
	public int nodeId;
	public AState previous;
	public Integer enclosingNodeId;
	
	public AState() {}

	public AState(int nodeId, AState previousState) {
		super();
		this.nodeId = nodeId;
		this.previous = previousState;
		if (previousState == null)
			this.enclosingNodeId = null;
		else
			this.enclosingNodeId = previousState.enclosingNodeId;
	}
}
