package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.instance.RuleInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
Correlates nodeId from sourceGraph to nodeId in targetGraph.
One-to-many correspondences can be added. Each new correspondence of a to b is created in the "a" 
node's container. Thus, multiple correspondences are collapsed to a set of "b" nodes.
*/

public class Correlator {

  // Map to correlate sources to targets
  private HashMap<IGraph, HashMap<Integer, NodeContainer>> index;
  /**
   * Rule instances keyed by the instance final node they were built from.
   */
  public HashMap<Integer, RuleInstance> varsMap;
  /**
   * Maps a node id to the id it was merged into. The entries must not form a cycle, or getLastNode
   * never returns.
   */
  Map<Integer, Integer> fusedNodes;

  /**
   * Constructor.
   */
  public Correlator() {
    this.index = new HashMap<IGraph, HashMap<Integer, NodeContainer>>();
    this.varsMap = new HashMap<Integer, RuleInstance>();
    this.fusedNodes = new HashMap<Integer, Integer>();
  }

  /**
   * Add node correlation
   * 
   * @param sourceGraph source graph
   * @param sourceNodeId source node id
   * @param targetGraph target graph
   * @param targetNodeId target node id
   * @return if the correlation was added
   */
  public boolean addCorrelation(IGraph sourceGraph, int sourceNodeId, IGraph targetGraph,
      int targetNodeId) {
    // Source graphs are hash keys, so the index depends on IGraph's equals and hashCode.
    HashMap<Integer, NodeContainer> sourceMap = this.index.get(sourceGraph);
    if (sourceMap == null) {
      sourceMap = new HashMap<Integer, NodeContainer>();
      this.index.put(sourceGraph, sourceMap);
    }

    NodeContainer nodeMap = sourceMap.get(sourceNodeId);
    if (nodeMap == null) {
      nodeMap = new NodeContainer();
      sourceMap.put(sourceNodeId, nodeMap);
    }

    // Returns false when this target was already correlated to the source node.
    return nodeMap.add(targetGraph, targetNodeId);
  }

  /**
   * Get correlation nodes of a source graph
   * 
   * @param sourceGraph source graph
   * @return the containers by source node id, or null if none
   */
  public HashMap<Integer, NodeContainer> getCorrelation(IGraph sourceGraph) {
    HashMap<Integer, NodeContainer> sourceMap = this.index.get(sourceGraph);
    if (sourceMap == null)
      return null;

    return sourceMap;
  }

  /**
   * Get container correlated to a node from a source graph
   * 
   * @param sourceGraph source graph
   * @param sourceNodeId node id
   * @return the container, or null if none
   */
  public NodeContainer getCorrelation(IGraph sourceGraph, int sourceNodeId) {
    HashMap<Integer, NodeContainer> sourceMap = this.index.get(sourceGraph);
    if (sourceMap == null)
      return null;

    NodeContainer nodeMap = sourceMap.get(sourceNodeId);
    if (nodeMap == null)
      return null;

    return nodeMap;
  }

  /**
   * Check if exist correlations with a given graph
   * 
   * @param graph the graph
   * @return boolean if exist or not
   */
  public boolean hasCorrelations(IGraph graph) {
    return this.index.containsKey(graph);
  }

  public Collection<Integer> getCorrelatedNodes(IGraph graph) {
    // Throws if the graph has no correlations; call hasCorrelations first.
    return this.index.get(graph).keySet();
  }

  /**
   * When this side lacks a source graph, the other correlator's map is put in by reference, so
   * both correlators share it afterwards.
   */
  public void add(Correlator other) {
    for (IGraph sourceGraph : other.index.keySet()) {
      HashMap<Integer, NodeContainer> otherSourceMap = other.index.get(sourceGraph);
      HashMap<Integer, NodeContainer> sourceMap = this.index.get(sourceGraph);
      if (sourceMap == null) {
        // sourceMap does not exist, just copy it
        this.index.put(sourceGraph, otherSourceMap);
      } else {
        mergeSourceMaps(sourceMap, otherSourceMap);
      }

    }

  }

  private void mergeSourceMaps(HashMap<Integer, NodeContainer> sourceMap,
      HashMap<Integer, NodeContainer> otherSourceMap) {

    for (Integer sourceNodeId : otherSourceMap.keySet()) {
      NodeContainer otherContainer = otherSourceMap.get(sourceNodeId);
      NodeContainer container = sourceMap.get(sourceNodeId);
      if (container == null) {
        // Here the container is shared by reference as well, not copied.
        sourceMap.put(sourceNodeId, otherContainer);
      } else {
        mergeContainers(container, otherContainer);
      }

    }

  }

  private void mergeContainers(NodeContainer container, NodeContainer otherContainer) {

    for (IGraph graph : otherContainer.nodeMap.keySet()) {
      Set<Integer> otherNodeSet = otherContainer.getNodes(graph);
      Set<Integer> nodeSet = container.getNodes(graph);
      if (nodeSet == null) {
        // The set is copied, so later additions on either side do not show up in the other.
        container.nodeMap.put(graph, new HashSet<Integer>(otherNodeSet));
      } else {
        nodeSet.addAll(otherNodeSet);
      }
    }
  }

  /**
   * Node container to hold target graphs and their correlation nodes
   * 
   */
  public static class NodeContainer {
    private HashMap<IGraph, HashSet<Integer>> nodeMap;

    public NodeContainer() {
      this.nodeMap = new HashMap<IGraph, HashSet<Integer>>();
    }

    /**
     * Add a node to the container
     * 
     * @param graph the target graph
     * @param nodeId the target node id
     * @return if was successfully added
     */
    public boolean add(IGraph graph, int nodeId) {
      HashSet<Integer> targetList = this.nodeMap.get(graph);
      if (targetList == null) {
        targetList = new HashSet<Integer>();
        this.nodeMap.put(graph, targetList);
      }
      // Duplicate targets are ignored and report false.
      return targetList.add(nodeId);
    }

    /**
     * Removes a node from the container
     * 
     * @param graph the target graph
     * @param nodeId the target node id
     * @return if was successfully removed
     */
    public boolean remove(IGraph graph, Integer nodeId) {
      HashSet<Integer> nodeSet = this.nodeMap.get(graph);
      if (nodeSet == null)
        return false;

      return nodeSet.remove(nodeId);
    }

    /**
     * Get graphs of the container
     * 
     * @return The graphs collection
     */
    public Set<IGraph> getGraphs() {
      // A live key view; changes to the container show through it.
      return this.nodeMap.keySet();
    }

    /**
     * Get nodes linked to a graph
     * 
     * @param graph the target graph
     * @return The nodes set
     */
    public Set<Integer> getNodes(IGraph graph) {
      // Null when the graph has no nodes in this container. The returned set is live, and
      // mergeContainers adds to it directly.
      return this.nodeMap.get(graph);
    }

    @Override
    public String toString() {
      String str = "";
      int counter = 0;
      for (Map.Entry<IGraph, HashSet<Integer>> entry : nodeMap.entrySet()) {
        str += "    containerGraph" + counter + ": " + entry.getValue();
        counter++;
      }
      return str;

    }

  }

  @Override
  public String toString() {
    String str = "";
    int counter = 0;
    for (Map.Entry<IGraph, HashMap<Integer, NodeContainer>> entry : index.entrySet()) {

      str += "CorrelatorGraph" + counter + " {\n";
      for (Map.Entry<Integer, NodeContainer> subEntry : entry.getValue().entrySet()) {
        str += "  " + subEntry.getKey() + " {\n";
        str += subEntry.getValue();
        str += "  }\n";

      }
      str += "}\n";
      counter++;
    }
    return str;
  }

  public int getLastNode(Integer nodeId) {
    // Follows the fusion chain to its end. For example, with 3→5 and 5→9, getLastNode(3) gives 9;
    // an id not in the map is returned unchanged.
    Integer last = this.fusedNodes.get(nodeId);
    while (last != null) {
      nodeId = last;
      last = this.fusedNodes.get(nodeId);
    }
    return nodeId;
  }
}
