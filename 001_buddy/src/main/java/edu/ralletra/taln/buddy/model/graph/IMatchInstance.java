/*
 * Declares a tree of instance nodes, each created under a parent and tied to a graph and node id,
 * with lookups by node and variable.
 */
package edu.ralletra.taln.buddy.model.graph;

public interface IMatchInstance
{
    int createInstanceNode(int instanceNodeParent, IGraph assocGraph, int nodeId);
    int getLastState();
    int getNodeIdByState(int instanceNode);
    IGraph getAssocGraphByState(int instanceNode);
    int[] getInstanceNodeChildren(int instanceNode);
    int getValueAssignedToVariable(int nodeId);
    int getNodeIdAssignedToVariable(int nodeId);
}
