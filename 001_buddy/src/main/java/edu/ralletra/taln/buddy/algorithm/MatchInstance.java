package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IMatchInstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Specific version of IMatchInstance for graph matching (GraphMatcher).
 * <p>
 * It stores a list of nodes-states already matched, with additional information
 * and utils:
 * <ul>
 * <li>Each node is stored together with the matched automaton's state and the
 * associated graph.</li>
 * <li>The nodes already matched can be looked up using either the state or
 * content (e.g. the attributes or variables) or stored via index id.</li>
 * <li>When matching a new state, the possible transitions can be retrieved from
 * the stored matched nodes contained in the instances list
 * (getInstanceNodeChildren method).</li>
 * </ul>
 */

public class MatchInstance implements IMatchInstance {

  private static Logger logger = Logger.getLogger(MatchInstance.class);

  private AutomatonGraph automaton;

  /**
   * States, assocGraphs and graphNodes are parallel lists, and an instance node id is the index
   * into all three.
   */
  private ArrayList<Integer> states;
  private ArrayList<IGraph> assocGraphs;
  private ArrayList<Integer> graphNodes;
  private HashMap<Integer, Integer> variableToInstanceNodeId;
  private HashMap<Integer, Integer> stateToInstanceNodeId;

  /**
   * Constructor.
   * 
   * @param aut the automaton associated
   */
  public MatchInstance(AutomatonGraph aut) {
    automaton = aut;
    states = new ArrayList<Integer>();
    assocGraphs = new ArrayList<IGraph>();
    graphNodes = new ArrayList<Integer>();

    variableToInstanceNodeId = new HashMap<Integer, Integer>();
    stateToInstanceNodeId = new HashMap<Integer, Integer>();
  }

  /**
   * Copy constructor.
   * 
   * @param instanceData the instanceData to be copied.
   */
  public MatchInstance(MatchInstance instanceData) {
    automaton = instanceData.automaton;
    // Lists and maps are copied, but the automaton and the graphs they refer to are shared.
    states = new ArrayList<Integer>(instanceData.states);
    assocGraphs = new ArrayList<IGraph>(instanceData.assocGraphs);
    graphNodes = new ArrayList<Integer>(instanceData.graphNodes);
    variableToInstanceNodeId = new HashMap<Integer, Integer>(instanceData.variableToInstanceNodeId);
    stateToInstanceNodeId = new HashMap<Integer, Integer>(instanceData.stateToInstanceNodeId);
  }

  @Override
  public int createInstanceNode(int stateId, IGraph graph, int nodeId) {

    states.add(stateId);
    assocGraphs.add(graph);
    graphNodes.add(nodeId);

    // index of the node just added
    int instanceNodeId = states.size() - 1;
    // update index map
    stateToInstanceNodeId.put(stateId, instanceNodeId);
    int contentId = this.automaton.getContentId(stateId);
    // Only the first binding of a variable is kept; later nodes matching the same variable do not
    // override it.
    if (this.automaton.isVariable(stateId)
        && !variableToInstanceNodeId.containsKey(contentId)) {
      variableToInstanceNodeId.put(contentId, instanceNodeId);
    }

    return instanceNodeId;
  }

  private int getInstanceNodeByState(int stateId) {
    Integer instanceNodeId = stateToInstanceNodeId.get(stateId);

    if (instanceNodeId == null)
      return -1;
    return instanceNodeId;
  }

  private int getInstanceNodeByContentId(int contentId) {
    Integer instanceNodeId = variableToInstanceNodeId.get(contentId);

    if (instanceNodeId == null)
      return -1;
    return instanceNodeId;
  }

  @Override
  public int getNodeIdByState(int stateId) {
    int instanceNodeId = getInstanceNodeByState(stateId);

    // The state must have been matched; an unknown state yields index -1 and the list access
    // throws.
    return graphNodes.get(instanceNodeId);
  }

  @Override
  public IGraph getAssocGraphByState(int stateId) {
    int instanceNodeId = getInstanceNodeByState(stateId);

    return assocGraphs.get(instanceNodeId);
  }

  @Override
  public int[] getInstanceNodeChildren(int stateId) {
    int instanceNodeId = getInstanceNodeByState(stateId);

    IGraph graph = assocGraphs.get(instanceNodeId);
    int nodeId = graphNodes.get(instanceNodeId);

    return graph.getOutNodes(nodeId);
  }

  @Override
  public int getValueAssignedToVariable(int contentId) {
    int instanceNodeId = getInstanceNodeByContentId(contentId);

    // An unbound variable gives -1 rather than an exception.
    if (instanceNodeId == -1)
      return -1;
    IGraph graph = assocGraphs.get(instanceNodeId);
    int nodeId = graphNodes.get(instanceNodeId);

    return graph.getContentId(nodeId);
  }

  @Override
  public int getNodeIdAssignedToVariable(int contentId) {
    int instanceNodeId = getInstanceNodeByContentId(contentId);

    if (instanceNodeId == -1)
      return -1;

    return graphNodes.get(instanceNodeId);
  }

  @Override
  public int getLastState() {
    // Throws when no node has been added yet.
    return states.get(states.size() - 1);
  }

  public String printInstanceContents() {
    String str = "";
    for (int idx = 0; idx < graphNodes.size(); idx++) {
      // Printing stops at the first entry with no graph or a -1 node.
      if (assocGraphs.get(idx) == null || graphNodes.get(idx) == -1) {
        break;
      }
      str += assocGraphs.get(idx).getContent(graphNodes.get(idx)) + " ";
    }
    return str;
  }

  public ArrayList<Integer> getStates() {
    // The live list is returned, so callers' changes alter this instance.
    return this.states;
  }

}
