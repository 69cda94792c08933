package edu.ralletra.taln.buddy.util;

/**
 * An edge whose creation is put off until the build of a rule instance is complete.
 */
public class DelayedEdge {

	/** Source node of the edge **/
	private final int source;

	/** Destination node of the edge **/
	private final int destination;

	public DelayedEdge(int source, int destination) {
		this.source = source;
		this.destination = destination;
	}

	public int getSource() {
		return source;
	}

	public int getDestination() {
		return destination;
	}
}
