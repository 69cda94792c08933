package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.GraphD;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * 
Reduces the redundancy of the generated graph. In most cases this implies merging varios nodes (core hub nodes) which represent the same instances of a same entity. 
This may produce duplicate edges, to keep the graph simple, these duplicated eges are also merged together.
 */
public class Unifier {

    /**
     * Returns the nodes from targetGraph that can be merged with the node identified with baseNodeId if not conflict.
     * For every node, detects if exist any edge with same content and same backward relations. In this case,
     * both nodes will be merged into one. The others nodes are not modified.
     * @param targetGraph
     */
    private static ArrayList<Integer> canBeMerged(GraphD targetGraph, int nodeId, int baseNodeId) {

        // Out-node arrays hold the count at index 0 and the ids from index 1.
        int[] outNodes = targetGraph.getOutNodes(nodeId);
        int[] baseNodes = targetGraph.getOutNodes(baseNodeId);

        // Starts with every child of nodeId and removes those matched by an equivalent child of
        // the base node. Null means a conflict, and the merge is rejected.
        ArrayList<Integer> nodesToMerge = toArrayList(outNodes);

        // same source node always
        if (baseNodes != null && outNodes != null) {

            // find subnodes with same relation and joint it
            for (int subIdx = 1; subIdx <= outNodes[0]; subIdx++) {
                int subNode = outNodes[subIdx];

                for (int idx = 1; idx <= baseNodes[0]; idx++) {
                    int subBaseNode = baseNodes[idx];

                    // Types must be equal in all bits; only the low four bits select the rule, and
                    // unlisted types leave the child in the list.
                    if (targetGraph.getType(subBaseNode) == targetGraph.getType(subNode)) {

                        // - type of edge matches for both nested nodes
                        switch (targetGraph.getType(subBaseNode) & IGraph.MASK) {
                            // The (Integer) casts make remove drop the element by value, not the
                            // one at that index. Only the first out-node of each child is
                            // compared, so each such child needs at least one.
                            case IGraph.RELATION:
                                // if same content and same target
                                if (targetGraph.getContentId(subBaseNode) == targetGraph.getContentId(subNode)) {
                                    if (targetGraph.getOutNodes(subBaseNode)[1] == targetGraph.getOutNodes(subNode)[1]) {

                                        // they can be merged
                                        nodesToMerge.remove((Integer) subNode);
                                    }
                                }
                                break;

                            // With the same content, differing target contents reject; the target
                            // ids themselves may differ.
                            case IGraph.ATTRIBUTE:
                                // if same content and same target
                                if (targetGraph.getContentId(subBaseNode) == targetGraph.getContentId(subNode)) {
                                    int valueNodeId = targetGraph.getOutNodes(subBaseNode)[1];
                                    int valueOtherId = targetGraph.getOutNodes(subNode)[1];

                                    // if the content of the nested nodes are different, reject
                                    if (targetGraph.getContentId(valueNodeId) != targetGraph.getContentId(valueOtherId)) {
                                        return null;
                                    }

                                    // they can be merged
                                    nodesToMerge.remove((Integer) subNode);
                                }
                                break;

                            // Any differing target rejects, whatever the contents.
                            case IGraph.CORREFERENCE: {
                                // if same target
                                if (targetGraph.getOutNodes(subBaseNode)[1] != targetGraph.getOutNodes(subNode)[1]) {
                                    return null; // reject
                                }

                                // they can be merged
                                nodesToMerge.remove((Integer) subNode);

                                break;
                            }
                            // Only same content with different targets rejects; a child with
                            // different content stays in the list.
                            case IGraph.PRECEDENCE:
                                // if same content and same target
                                if (targetGraph.getContentId(subBaseNode) == targetGraph.getContentId(subNode)) {
                                    if (targetGraph.getOutNodes(subBaseNode)[1] != targetGraph.getOutNodes(subNode)[1]) {
                                        return null; // reject
                                    }

                                    // they can be merged
                                    nodesToMerge.remove((Integer) subNode);
                                }
                                break;
                        }
                    }
                }
            }
        }

        return nodesToMerge;
    }

    /**
     * Example: {2, 15, 16} gives [15, 16]; null gives an empty list.
     */
    private static ArrayList<Integer> toArrayList(int[] array) {

        ArrayList<Integer> list = new ArrayList<Integer>();

        if (array != null) {
            for (int idx = 1; idx <= array[0]; idx++) {
                list.add(array[idx]);
            }
        }

        return list;
    }

    /**
     *
     * Unify the nodes in targetGraph according to the Correlator correlator that identify how the nodes in sourceGraph are associated with the nodes in targetGraph.
     *
     * @param sourceGraph
     * @param targetGraph
     * @param correlator
     * @return the given correlator
     * @throws MATEException
     */
    public static Correlator unify(IGraph sourceGraph, GraphD targetGraph, Correlator correlator)
            throws MATEException {

        // if correlations exist, find exact hub nodes that can be merged
        if (correlator.hasCorrelations(sourceGraph)) {

            // get snode ids that has correlation with targetGraph.

            for (Integer sourceNodeId : correlator.getCorrelatedNodes(sourceGraph)) {

                Correlator.NodeContainer container = correlator.getCorrelation(sourceGraph, sourceNodeId);

                // for every target node related with sourceNode in the graph (>1 instances)
                for (IGraph relatedGraph : container.getGraphs()) {

                    Set<Integer> targetNodes = container.getNodes(relatedGraph);
                    Iterator<Integer> it = targetNodes.iterator();
                    while (it.hasNext()) {
                        Integer refNodeId = it.next();// per graph

                        // if the node has been removed from the graph in previous evaluations, ignore it
                        if (targetGraph.getType(refNodeId) == IGraph.DELETED) {
                            // remove it from the set too
                            it.remove();
                            continue;
                        }

                        // gets all the nodes that can be merged with refNode
                        for (Integer nodeId : targetNodes) {
                            if (nodeId != refNodeId) {
                                // if the node has been removed from the graph in previous evaluations, ignore it
                                if (targetGraph.getType(nodeId) == IGraph.DELETED) {
                                    continue;
                                }

                                // the nodes belongs to the same target graph always
                                ArrayList<Integer> nodesToMerge = canBeMerged(targetGraph, nodeId, refNodeId);
                                // A null result leaves the pair unmerged; after a merge,
                                // fusedNodes records which reference node absorbed nodeId.
                                if (nodesToMerge != null) {
                                    // merge nodes 
                                    targetGraph.mergeNodes(nodeId, refNodeId, nodesToMerge);

                                    // TODO push into sourceGraph<->targetGraph correlation mapping the correlations between the merged nodes into the reference node.
                                    correlator.fusedNodes.put(nodeId, refNodeId);
                                }
                            }
                        }
                    }
                }
            }
        }

        return correlator;
    }
}
