package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.GraphP;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.model.instance.RuleInstance;
import edu.ralletra.taln.buddy.model.instance.StateInstance;
import edu.ralletra.taln.buddy.util.DelayedEdge;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Class to control the graph rebuilding. It takes the instances given by the
 * instanceProvider and, for each final node of the left hand of the rule, goes
 * all the way back through the right automaton, building the output graph and
 * the resulting correlation.
 */

public class BuilderWorker implements Callable<Correlator> {

  /**
   * Must be set before call(); call() returns null while it is still null. Edges go into this
   * graph directly when both ends fit in it, otherwise into delayedEdges.
   */
  public GraphP partialResult;

  public Correlator correlation;
  /**
   * Edges whose ends do not yet fit in partialResult, kept in the order they were met.
   */
  public List<DelayedEdge> delayedEdges;
  private List<Integer> correferenceNodes;

  private static Logger logger = Logger.getLogger(BuilderWorker.class);

  private IInstanceProvider instanceProvider;
  private InstanceGraph instance;

  private AutomatonGraph leftAutomaton;
  private AutomatonGraph rightAutomaton;

  private IGraph sourceGraph;
  private IGraph totalGraph;

  /**
   * Maps a rule id to that rule's final state in the right automaton; call() assumes every rule id
   * in the left automaton has an entry here.
   */
  private Map<Integer, Integer> rule2Final;

  /**
   * Variable content id to the output node built for it. It ensures that a variable appearing in
   * several right-hand states yields a single node per final state.
   */
  private final HashMap<Integer, Integer> m_vars = new HashMap<Integer, Integer>();

  /**
   * Non-variable automaton state to its output node, so a state reached twice within one final
   * state reuses its node.
   */
  private final HashMap<Integer, Integer> m_state2node = new HashMap<Integer, Integer>();
  /**
   * Half-built correspondences keyed by the correspondence state; either half may be set first.
   */
  private final HashMap<Integer, Corr> m_corr = new HashMap<Integer, Corr>();

  private Map<String, Object> resourcesMap;

  /**
   * Call the main BuilderWorker constructor with a new empty Correlator
   * 
   * @param instanceProvider The IInstanceProvider associated with the GraphMatcher
   * @param automata The automata of the configuration file
   * @param sourceGraph The source graph
   * @param totalGraph The source + default graphs
   */

  public BuilderWorker(final IInstanceProvider instanceProvider, final Automata automata,
      final IGraph sourceGraph, final IGraph totalGraph) {
    this(instanceProvider, automata, sourceGraph, new Correlator(), totalGraph);
  }

  /**
   * Constructor for the BuilderWorker
   * 
   * @param instanceProvider The IInstanceProvider associated with the GraphMatcher
   * @param automata The Automata
   * @param sourceGraph The source graph
   * @param correlation The Correlator with the alignments
   * @param totalGraph The source + default graphs
   */

  public BuilderWorker(final IInstanceProvider instanceProvider, final Automata automata,
      final IGraph sourceGraph, final Correlator correlation, final IGraph totalGraph) {
    this.instanceProvider = instanceProvider;
    this.leftAutomaton = automata.leftAutomaton;
    this.rightAutomaton = automata.rightAutomaton;

    this.sourceGraph = sourceGraph;
    this.totalGraph = totalGraph;

    this.rule2Final = automata.ruleId2Final;

    this.correlation = correlation;

    this.delayedEdges = new ArrayList<DelayedEdge>();
    this.correferenceNodes = new ArrayList<Integer>();

    this.resourcesMap = automata.getResources();
  }

  /**
   * A source and a target node waiting to be aligned; -1 means that side has not been found yet.
   */
  class Corr {
    int sourceNodeId;
    int targetNodeId;

    Corr() {
      this.sourceNodeId = -1;
      this.targetNodeId = -1;
    }

    @Override
    public String toString() {
      return "s " + this.sourceNodeId + " t " + this.targetNodeId;
    }
  }

  /**
   * Takes instances from the instanceProvider until none is left and, for each
   * final state of an instance, performs the bindings of the right automaton,
   * stores the variable values and the alignments in the correlation.
   * 
   * @return the correlation, or null if there is no partial result
   * @throws Exception if the building fails
   */

  @Override
  public Correlator call() throws Exception {

    // Nothing to build into, so the provider is not drained.
    if (this.partialResult == null)
      return null;

    instance = instanceProvider.getInstance();
    // The instance field is read by getOrCreateNode and addOrCreateCorrSource, so it must be
    // assigned before any bind handler runs. The loop ends only when the provider returns null.
    while (instance != null) {
      for (int instanceNodeId : instance.getFinalStates()) {

        // gets the rule id
        String ruleId = leftAutomaton.getContent(instance.getState(instanceNodeId));

        // gets the final state of the rule in the right automaton
        int finalRightState = rule2Final.get(Integer.parseInt(ruleId));

        // Walk backwards from the rule's final state towards its start, one incoming edge at a
        // time.
        int stateId = finalRightState;

        // climb each incoming graph edge in the right side of the rule
        int[] in = rightAutomaton.getInNodes(stateId);
        // A null result means the state has no predecessor and the walk for this final state is
        // over.
        while (in != null) {

          // The predecessor state is read from index 1 of the returned array.
          stateId = in[1];

          // do not process non-variable states of type 0x30
          if (!rightAutomaton.isVariable(stateId)
              && ((rightAutomaton.getType(stateId) & Rule.SIDE_MASK) == (Rule.RIGHTSIDE | Rule.CONTEXT))) {

            in = rightAutomaton.getInNodes(stateId);
            // Skipped states still move the walk back one step, so the loop cannot stall on them.
            continue;
          }

          byte stateOperation = rightAutomaton.getOperation(stateId);

          // Operation 1 binds on the input edge and 2 on the output edge; any other value is
          // passed over without building anything.
          if (stateOperation == AutomatonGraph.BIND_IN)
            handleBindIn(stateId, instanceNodeId);
          else if (stateOperation == AutomatonGraph.BIND_OUT)
            handleBindOut(stateId, instanceNodeId);

          in = rightAutomaton.getInNodes(stateId);
        }

        // merge
        RuleInstance ruleInstance = instance.extractVariableValues(instanceNodeId,
            this.leftAutomaton);

        // The rule content must be numeric, as it was already parsed above to look up the final
        // state.
        ruleInstance.ruleId = Integer.parseInt(ruleId);

        // Each variable bound on the right side is added to the rule instance with its built node
        // id.
        for (Map.Entry<Integer, Integer> entry : m_vars.entrySet()) {
          StateInstance stateInstance = new StateInstance(-1, entry.getValue(), this.totalGraph);
          ruleInstance.putStateInstance(IndexedMap.get(entry.getKey()), stateInstance);
        }

        correlation.varsMap.put(instanceNodeId, ruleInstance);

        // clean for next instance
        m_vars.clear();
        // These maps hold nodes for one final state only; clearing them here stops a later final
        // state from reusing nodes or half-built correspondences.
        m_state2node.clear();
        m_corr.clear();
        correferenceNodes.clear();
      }

      instance = instanceProvider.getInstance();
    }

    return correlation;
  }

  private void reverseConnect(Integer correferenceNodeId) {
    int[] outs = partialResult.getInNodes(correferenceNodeId);
    int targetNodeId = outs[1];
    outs = partialResult.getOutNodes(correferenceNodeId);
    int sourceNodeId = outs[1];

    int newnodeId = this.partialResult.createNode(IGraph.CORREFERENCE);
    partialResult.setContent(newnodeId, null);
    partialResult.createEdge(sourceNodeId, newnodeId);
    partialResult.createEdge(newnodeId, targetNodeId);
  }

  /**
   * Handles the binding operation on the input edge in the automaton. If the
   * state is a correspondence, it is assigned to the Correlator as a
   * correspondence. This is done in two steps:
   * 
   * (1) addOrCreateCorrSource finds the instanceNode corresponding to the
   * content of the state.
   * 
   * (2) addOrCreateCorrTarget searches if the content of the state has an
   * instance node corresponding.
   * 
   * As soon as both nodes are found, they are connected by calling createCorr().
   * 
   * 
   * @param state The state
   * @param instanceNodeId The instance
   * @throws MATEException If a node could not be got or created
   */

  private void handleBindIn(int state, int instanceNodeId) throws MATEException {

    // The low four bits carry the node type; bits 0x30 are flags read separately. Type 6 is a
    // correspondence.
    int stateType = rightAutomaton.getType(state) & IGraph.MASK;
    // The enclosing state is the other end of the bound edge. Here the new edge runs from the
    // state's node to the enclosing state's node.
    int enclosingState = rightAutomaton.getInc(state);
    int enclosingType = rightAutomaton.getType(enclosingState) & IGraph.MASK;

    // state is a correspondence
    if (stateType == IGraph.CORRESPONDENCE)
      addOrCreateCorrSource(state, enclosingState, instanceNodeId);
    // enclosingType is a correspondence
    else if (enclosingType == IGraph.CORRESPONDENCE)
      addOrCreateCorrTarget(enclosingState, state, instanceNodeId);
    // normal BIND
    else {
      // get the nodeId
      int nodeId = getOrCreateNode(state, instanceNodeId);

      // A negative id can come from a lookup that found no node, which cannot be used as an edge
      // end.
      if (nodeId < 0)
        throw new MATEException("Could not get or create node!");

      // Avoid TMP connected to TMP
      if (enclosingType == IGraph.NODE
          && (stateType == IGraph.NODE || stateType == IGraph.ATTRIBUTE || stateType == IGraph.VALUE))
        return;

      // For an attribute, an existing attribute of the same name on the node is marked type -1
      // together with its value node (its out node at index 1), so the new one replaces it.
      if (enclosingType == IGraph.ATTRIBUTE) {
        int oldAttr = Utils.searchAttrNodeId(nodeId, rightAutomaton.getContentId(enclosingState),
            totalGraph);

        if (oldAttr != -1) {
          totalGraph.setType(totalGraph.getOutNodes(oldAttr)[1], IGraph.DELETED);
          totalGraph.setType(oldAttr, IGraph.DELETED);
        }
      }

      int childNodeId = getOrCreateNode(enclosingState, instanceNodeId);

      // When the relation, package or precedence already exists in totalGraph, the new child node
      // is marked type -1 instead of being linked a second time.
      boolean createEdge = !hasRelationOrPackage(enclosingState, enclosingType, nodeId, childNodeId,
          instanceNodeId);
      if (createEdge) {

        // An edge can only be created once both ends fit in partialResult; otherwise it is kept
        // for later.
        if (partialResult.fits(nodeId) && partialResult.fits(childNodeId))
          partialResult.createEdge(nodeId, childNodeId);
        else delayedEdges.add(new DelayedEdge(nodeId, childNodeId));
      } else totalGraph.setType(childNodeId, IGraph.DELETED);
    }

  }

  /**
   * Type 1 checks an existing relation, 4 a package and 8 a precedence. Any other type, or a
   * relation node without out nodes, counts as not related. The compared node is the relation
   * node's out node at index 1.
   */
  public boolean hasRelationOrPackage(int state, int relationType, int nodeId, int relationNodeId,
      int instanceNodeId) {

    boolean alreadyRelated = false;
    if (relationType == IGraph.RELATION) {

      if (totalGraph.getOutNodes(relationNodeId) != null)
        alreadyRelated = Utils.checkRelated(nodeId, rightAutomaton.getContentId(state),
            totalGraph.getOutNodes(relationNodeId)[1], totalGraph);
    } else if (relationType == IGraph.PACKAGE) {

      if (totalGraph.getOutNodes(relationNodeId) != null) {
        int packNodeId = Utils.searchPackage(totalGraph, nodeId,
            totalGraph.getOutNodes(relationNodeId)[1], true);
        alreadyRelated = packNodeId > -1;
      }
    } else if (relationType == IGraph.PRECEDENCE) {
      if (totalGraph.getOutNodes(relationNodeId) != null)
        alreadyRelated = Utils.checkPreceded(nodeId, totalGraph.getOutNodes(relationNodeId)[1],
            totalGraph);
    }

    return alreadyRelated;
  }

  /**
   * Handles the binding operation on the output edge in the automaton. If the
   * state is a correspondence, it is assigned to the Correlator as a
   * correspondence. This is done in two steps:
   * 
   * (1) addOrCreateCorrTarget finds the instanceNodeId corresponding to the
   * content of the state.
   * 
   * (2) addOrCreateCorrSource searches if the content of the enclosing state has
   * an instance node corresponding.
   * 
   * As soon as both nodes are found, they are connected by calling createCorr().
   * 
   * @param state The state
   * @param instanceNodeId The instance
   * @throws MATEException If a node could not be got or created
   */

  private void handleBindOut(int state, int instanceNodeId) throws MATEException {

    // Mirror of handleBindIn: here the enclosing state is the parent, and the edge runs from its
    // node to the state's node.
    int stateType = rightAutomaton.getType(state) & IGraph.MASK;
    int enclosingState = rightAutomaton.getInc(state);
    int enclosingType = rightAutomaton.getType(enclosingState) & IGraph.MASK;

    // state is a correspondence
    if (stateType == IGraph.CORRESPONDENCE)
      addOrCreateCorrTarget(state, enclosingState, instanceNodeId);
    // enclosingType is a correspondence
    else if (enclosingType == IGraph.CORRESPONDENCE)
      addOrCreateCorrSource(enclosingState, state, instanceNodeId);
    // normal BIND
    else {
      // get the nodeId
      int nodeId = getOrCreateNode(state, instanceNodeId);

      if (nodeId < 0)
        throw new MATEException("Could not get or create node!");

      // Avoid TMP connected to TMP
      if (stateType == IGraph.NODE
          && (enclosingType == IGraph.NODE || enclosingType == IGraph.ATTRIBUTE || enclosingType == IGraph.VALUE))
        return;

      // node being added is a childNode (attribute)
      int parentNodeId = getOrCreateNode(enclosingState, instanceNodeId);

      // The same attribute replacement as in handleBindIn, but keyed on this state's content,
      // because the attribute is the child here.
      if (stateType == IGraph.ATTRIBUTE) {
        int oldAttr = Utils.searchAttrNodeId(parentNodeId, rightAutomaton.getContentId(state),
            totalGraph);

        if (oldAttr != -1) {
          totalGraph.setType(totalGraph.getOutNodes(oldAttr)[1], IGraph.DELETED);
          totalGraph.setType(oldAttr, IGraph.DELETED);
        }
      }

      // An existing relation causes this node to be marked type -1 instead of linked.
      boolean createEdge = !hasRelationOrPackage(state, stateType, parentNodeId, nodeId, instanceNodeId);

      if (createEdge) {
        if (partialResult.fits(nodeId) && partialResult.fits(parentNodeId))
          partialResult.createEdge(parentNodeId, nodeId);
        else delayedEdges.add(new DelayedEdge(parentNodeId, nodeId));
      } else totalGraph.setType(nodeId, IGraph.DELETED);
    }

  }

  /**
   * Finds if the content of the correspondenceState is linked to a nodeId in
   * the instance. Stores that nodeId as the correspondence's sourceNodeId.
   * Calls the method createCorr to bind both nodes with a correspondence edge, if
   * the correspondence's targetNodeId was previously found
   * 
   * @param correspondenceState The correspondence node in the automaton
   * @param sourceState The source state which content will be searched in the
   *        instance
   * @param instanceNodeId The instance
   */
  private void addOrCreateCorrSource(int correspondenceState, int sourceState, int instanceNodeId) {

    // Created on first sight so the target half can be found later under the same key.
    Corr corr = m_corr.get(correspondenceState);
    if (corr == null) {
      corr = new Corr();
      m_corr.put(correspondenceState, corr);
    }

    // get the node corresponding to the state
    corr.sourceNodeId = this.instance.searchNoDictNodeForVariableId(instanceNodeId,
        rightAutomaton.getContentId(sourceState), leftAutomaton);

    // if target and source found, perform correspondence
    if (corr.targetNodeId != -1 && corr.sourceNodeId != -1) {
      // Reached only after the target half has already been set. If both halves are set again, the
      // repeat is harmless because the Correlator keeps target ids in a set.
      createCorr(corr);
    }

  }

  /**
   * Gets or creates the node of the targetState in the output graph. Stores
   * that nodeId as the the correspondence's targetNodeId.
   * Calls the method createCorr to bind both nodes with a correspondence edge, if
   * the correspondence's sourceNodeId was previously found
   * 
   * @param correspondenceState The correspondence node in the automaton
   * @param targetState The target state whose node is got or created
   * @param instanceNodeId The instance
   * @throws MATEException If the node could not be got or created
   */
  private void addOrCreateCorrTarget(int correspondenceState, int targetState, int instanceNodeId)
      throws MATEException {
    // add or create node
    Corr corr = m_corr.get(correspondenceState);
    // Shared with addOrCreateCorrSource, so the order of the two calls does not matter.
    if (corr == null) {
      corr = new Corr();
      m_corr.put(correspondenceState, corr);
    }

    // get or create the node for the target state
    corr.targetNodeId = getOrCreateNode(targetState, instanceNodeId);

    // if source found, perform correspondence
    if (corr.sourceNodeId != -1) {
      // A source search that found nothing leaves -1, so no alignment is made.
      createCorr(corr);
    }

  }

  /**
   * Performs the definitive link between the source values found for the source
   * and target sequences nodes
   * 
   * 
   * @param corr The corr to be performed (as new alignment) the correlation
   *        container
   */
  private void createCorr(Corr corr) {

    // The source side always comes from sourceGraph and the target side from totalGraph.
    this.correlation.addCorrelation(this.sourceGraph, corr.sourceNodeId, this.totalGraph,
        corr.targetNodeId);

  }

  /**
   * Creates a node in the output graph, with a given name and the corresponding
   * type. If the node has already been built it reuses the same node rather than
   * creating a new one (this is managed by the m_vars and m_state2node Maps).
   * 
   * @param stateId Index of the node in the automaton
   * @param instanceNodeId The instanceNodeId found for the state
   * @throws MATEException If the node could not be created
   * @return int the nodeId
   */
  private int getOrCreateNode(int stateId, int instanceNodeId) throws MATEException {

    int nodeId;

    int stateContentId = this.rightAutomaton.getContentId(stateId);

    // brings the content of the state
    String stateContent = this.rightAutomaton.getContent(stateId);

    // evaluate string
    if (stateContent != null && stateContent.startsWith("#")) {
      // Contents starting with "#" are evaluated against the instance. The result always gets a
      // fresh node and is never cached, so two evaluations give two nodes.
      stateContent = Utils.evaluate(stateContent, instanceNodeId, stateId, this.resourcesMap,
          this.instance, this.leftAutomaton);

      // A failed evaluation still yields a node, with this placeholder text as its content.
      if (stateContent == null)
        stateContent = "notFound!";

      nodeId = this.partialResult.createNode(this.rightAutomaton.getType(stateId) & IGraph.MASK);
      this.partialResult.setContent(nodeId, stateContent);

    } else if (this.rightAutomaton.isVariable(stateId)) {
      // if content contains a dot it's a attribute value
      if (this.rightAutomaton.getContent(stateId).contains(".")) {
        // Dot syntax is "variable.attribute", for example "a.b" split into "a" and "b"; any other
        // number of parts throws.
        String[] components = this.rightAutomaton.getContent(stateId).split("[.]");

        // consistency check
        if (components.length != 2) {
          logger.debug("Too many components for dot-syntax!");
          throw new MATEException("Internal error! (Too many components for dot-syntax!)");
        }

        // The node is created before the lookup, so it exists even when the variable is not found,
        // in which case it is left without content.
        nodeId = this.partialResult.createNode(this.rightAutomaton.getType(stateId) & IGraph.MASK);

        int varInstanceNodeId = this.instance.searchInstanceForVariableId(instanceNodeId,
            IndexedMap.getId(components[0]), leftAutomaton);

        // variable not found. Nothing to do.
        if (varInstanceNodeId < 0) {
          logger.debug("Dot-syntax variable not found!");
        }
        // variable found
        else {
          // id corresponding to the begining of the sequence in the graph
          int targetNodeId = this.instance.getNode(varInstanceNodeId);
          IGraph targetGraph = this.instance.getGraph(varInstanceNodeId);

          // search for the attribute with the same content in the
          // input graph
          int contentId = Utils.searchAttrValueContentId(targetNodeId, components[1], targetGraph);

          if (contentId < 0) {
            // The attribute was not found on the bound node, so the literal "-" in quotes is used.
            this.partialResult.setContent(nodeId, "\"-\"");
          } else {
            this.partialResult.setContentId(nodeId, contentId);
          }

          m_state2node.put(stateId, nodeId);

        }
      }
      /*
       * if content of the node is already in the evaluation map, no need to
       * create nor search for this node
       */
      else if (m_vars.get(stateContentId) == null) {
        // create standard node
        if ((rightAutomaton.getType(stateId) & Rule.SIDE_MASK) == Rule.LEFTSIDE) {

          // Variable lookups need an instance node; -1 means none was given.
          if (instanceNodeId == -1)
            throw new MATEException("Internal error! (state without instance!)");

          int varContentId = this.instance.searchTargetContentForVariableId(instanceNodeId,
              stateContentId, this.leftAutomaton);

          if (varContentId == -1)
            throw new MATEException("Internal error! (value not found for variable '"
                + rightAutomaton.getContent(stateId) + "' !)");

          nodeId = partialResult.createNode();
          partialResult.setContentId(nodeId, varContentId);
          partialResult.setType(nodeId, rightAutomaton.getType(stateId) & IGraph.MASK);

          // and store the relation modelId <-> nodeId
          m_vars.put(stateContentId, nodeId);
        }
        // create node whose value may be missing
        else if ((rightAutomaton.getType(stateId) & Rule.SIDE_MASK) == Rule.RIGHTSIDE) {
          int VarContentId;
          nodeId = partialResult.createNode(rightAutomaton.getType(stateId) & IGraph.MASK);

          if (instanceNodeId == -1)
            throw new MATEException("Internal error! (state without instance!)");

          VarContentId = instance.searchTargetContentForVariableId(instanceNodeId, stateContentId,
              leftAutomaton);

          if (VarContentId == -1) {
            partialResult.setContent(nodeId, null);
          } else {
            partialResult.setContentId(nodeId, VarContentId);
          }

          m_vars.put(stateContentId, nodeId);
        } else {
          // Other flag values reuse the matched input node id itself; no node is created and
          // nothing is cached. A failed search returns a negative id, which the callers reject.
          nodeId = instance.searchNoDictNodeForVariableId(instanceNodeId, stateContentId,
              leftAutomaton);
        }

      } else
        nodeId = m_vars.get(stateContentId);
      /*
       * Si es un elemento del automata se construye el nodo en el grafo
       */
    } else if (m_state2node.get(stateId) == null) {
      // One output node per non-variable state within a final state.
      nodeId = partialResult.createNode(rightAutomaton.getType(stateId) & IGraph.MASK);
      partialResult.setContentId(nodeId, stateContentId);
      m_state2node.put(stateId, nodeId);

      // add correference nodes to disconnect later
      if ((rightAutomaton.getType(stateId) & IGraph.MASK) == IGraph.CORREFERENCE)
        correferenceNodes.add(nodeId);
    } else
      nodeId = m_state2node.get(stateId);

    return nodeId;
  }

}
