/*
 * Extends IGraph with a string name that can be read and set.
 */
package edu.ralletra.taln.buddy.model.graph;

public interface INamedGraph extends IGraph
{
    String getName();
    void setName(String value);
}
