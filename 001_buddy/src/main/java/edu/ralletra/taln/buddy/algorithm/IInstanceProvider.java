/*
 * Supplies InstanceGraph objects through one getInstance method; how each graph is built is left
 * to implementations.
 */
package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.InstanceGraph;

/** Provides new instance graphs
 */
public interface IInstanceProvider
{
	public abstract InstanceGraph getInstance();
}
