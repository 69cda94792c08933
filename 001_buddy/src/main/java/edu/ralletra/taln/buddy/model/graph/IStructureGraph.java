/*
 * Adds a structure type string and a comment to a named graph.
 */
package edu.ralletra.taln.buddy.model.graph;

public interface IStructureGraph extends INamedGraph
{
    String getStructureType();
    void setStructureType(String value);
    String getComment();
    void setComment(String value);
}
