package edu.ralletra.taln.buddy.model.graph;

/**
 * Constants shared by the graph classes.
 */
public final class GraphConstants {

	private GraphConstants() {
	}

	/**
	 * The node kinds, with the values of the constants of {@link IGraph}.
	 */
	public interface Type extends IGraph {
	}
}
