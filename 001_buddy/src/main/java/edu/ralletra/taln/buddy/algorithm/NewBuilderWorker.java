package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.GraphP;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.DelayedEdge;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * 
Generates a Correlator out of a MatchInstance that will be embedded into a Cluster. This Callable runs in a separate thread;
the NewBuilder class start and manages its work.
 */
public class NewBuilderWorker implements Callable<Correlator> {

    /**
     * The output of the correlation process.
     */
    public GraphP partialResult;

    /**
     *
     * The correlations detected between the automatas.
     *
     */
    public Correlator correlation;

    /**
     *
     * The list of edges that do not fit in the partial result and wait to be added to the result graph.
     *
     */
    public List<DelayedEdge> delayedEdges;

    private static Logger logger = Logger.getLogger(BuilderWorker.class);

    private NewBuilder instanceProvider;
    private AutomatonGraph leftAutomaton;
    private AutomatonGraph rightAutomaton;

    private IGraph sourceGraph;

    private Hashtable<Integer, Integer> rule2Final;

    /**
     * Per-instance caches, cleared after each instance: variable content id to node, non-variable
     * state id to node, and correspondence state to its pending Corr.
     */
    private final Hashtable<Integer, Integer> m_vars = new Hashtable<Integer, Integer>();
    private final Hashtable<Integer, Integer> m_state2node = new Hashtable<Integer, Integer>();
    private final Hashtable<Integer, Corr> m_corr = new Hashtable<Integer, Corr>();

    /**
     *
     * Generate a new Worker to correlate source and target graphs.
     *
     * @param newBuilder
     * @param leftAutomaton
     * @param rightAutomaton 
     * @param sourceGraph 
     * @param rule2Final
     */
    public NewBuilderWorker(NewBuilder newBuilder, AutomatonGraph leftAutomaton, AutomatonGraph rightAutomaton,
            IGraph sourceGraph,
            Hashtable<Integer, Integer> rule2Final) {

        this.instanceProvider = newBuilder;
        this.leftAutomaton = leftAutomaton;
        this.rightAutomaton = rightAutomaton;
        this.sourceGraph = sourceGraph;
        this.rule2Final = rule2Final;
        this.correlation = new Correlator();
        this.delayedEdges = new ArrayList<DelayedEdge>();
    }

    /**
     * Pairs a source-graph node with a target node for one correspondence state; -1 means that
     * side has not been seen yet.
     */
    class Corr {

        int sourceNodeId;
        int targetNodeId;

        Corr() {
            sourceNodeId = -1;
            targetNodeId = -1;
        }

        @Override
        public String toString() {
            return "s " + sourceNodeId + " t " + targetNodeId;
        }
    }

    /**
     *
     * Start the correlation process.
     *
     * @return the Correlator that contains all the correlations between source and target graphs.
     */
    @Override
    public Correlator call() {

        // Without a partial result graph the worker takes no instances and returns null.
        if (partialResult == null) {
            return null;
        }

        MatchInstance instance = instanceProvider.getInstance();
        while (instance != null) {

            // find the hierarchical representation for the rule instance
            int rule = leftAutomaton.getContentId(instance.getLastState()); // rule ID
            // Unboxing requires every rule reached through the left automaton to have a final
            // state in the right automaton.
            int finalRightState = rule2Final.get(rule); // root state (rightmost hierarchy)

            int state = finalRightState;

            // Walks back from the rule's final state, always following in[1], the first in-node;
            // the walk ends at a state with no in-nodes.
            int[] in = rightAutomaton.getInNodes(state);
            while (in != null) {
                // in -- root -> rule

                state = in[1];
                byte stateOperation = rightAutomaton.getOperation(state);

                // Operation 1 is bind-in and 2 is bind-out; states with any other operation only
                // advance the walk.
                if (stateOperation == AutomatonGraph.BIND_IN) {
                    // bind in
                    handleBindIn(state, instance);
                }
                else if (stateOperation == AutomatonGraph.BIND_OUT) {
                    // bind out
                    handleBindOut(state, instance);
                }

                in = rightAutomaton.getInNodes(state);
            }

            // clear all storage structures to store a new instance's results
            m_vars.clear();
            // Clearing after each instance keeps one instance's variables and nodes from being
            // reused by the next.
            m_state2node.clear();
            m_corr.clear();

            // process next instance
            instance = instanceProvider.getInstance();
        }

        return correlation;
    }

    /**
     *
     * Handles a bind-in state: registers a correspondence when the state or its enclosing state is a
     * correspondence state (type 6), otherwise adds an edge from the state's node to the enclosing state's node.
     *
     *
     * @param state
     * @param instance 
     */
    private void handleBindIn(int state, MatchInstance instance) {

        // get state's type and its enclosing state's type

        int stateType = rightAutomaton.getType(state) & IGraph.MASK;
        int enclosingState = rightAutomaton.getInc(state);
        int enclosingType = rightAutomaton.getType(enclosingState) & IGraph.MASK;

        // Only the low four bits of the type are compared; 6 marks a correspondence state. When
        // the state itself is one, the enclosing state's content id names the variable whose
        // source node is used.
        if (stateType == IGraph.CORRESPONDENCE) {
            addOrCreateCorrSource(state, rightAutomaton.getContentId(enclosingState), instance);
        }
        else if (enclosingType == IGraph.CORRESPONDENCE) {
            addOrCreateCorrTarget(enclosingState, state, instance);
        }
        else {
            int nodeId = getOrCreateNode(state, instance);
            int parentNodeId = getOrCreateNode(enclosingState, instance);
            // The edge is created here only if both ends fit in this worker's part; otherwise
            // NewBuilder creates it on the combined graph after the worker ends.
            if (partialResult.fits(nodeId) && partialResult.fits(parentNodeId)) {
                // add operate edge from node to parentNode
                partialResult.createEdge(nodeId, parentNodeId);
            }
            else {
                delayedEdges.add(new DelayedEdge(nodeId, parentNodeId));
            }
        }
    }

    /**
     *
     * Handles a bind-out state: registers a correspondence when the state or its enclosing state is a
     * correspondence state (type 6), otherwise adds an edge from the enclosing state's node to the state's node.
     *
     *
     * @param state
     * @param instance 
     */
    private void handleBindOut(int state, MatchInstance instance) {

        // the place where to map the stored nodes
        int stateType = rightAutomaton.getType(state) & IGraph.MASK;
        int enclosingState = rightAutomaton.getInc(state);
        int enclosingType = rightAutomaton.getType(enclosingState) & IGraph.MASK;

        if (stateType == IGraph.CORRESPONDENCE) {
            addOrCreateCorrTarget(state, enclosingState, instance);
        }
        else if (enclosingType == IGraph.CORRESPONDENCE) {
            addOrCreateCorrSource(enclosingState,
                    rightAutomaton.getContentId(state), instance);
        }
        else {
            // As in bind-in, but the edge runs from the enclosing state's node to this state's
            // node.
            int nodeId = getOrCreateNode(state, instance);
            int parentNodeId = getOrCreateNode(enclosingState, instance);
            if (partialResult.fits(nodeId) && partialResult.fits(parentNodeId)) {
                // add operate edge from parentNodeId to nodeId
                partialResult.createEdge(parentNodeId, nodeId);
            }
            else {
                delayedEdges.add(new DelayedEdge(parentNodeId, nodeId));
            }
        }
    }

    private void addOrCreateCorrSource(int correspondenceState,
            int variableId, MatchInstance instance) {

        // Whichever side arrives second triggers createCorr; setting a side again once both are
        // known adds the correlation again.
        Corr corr = m_corr.get(correspondenceState);
        // get the Corr -- if not exists, create one
        if (corr == null) {
            corr = new Corr();
            m_corr.put(correspondenceState, corr);
        }

        // set source
        corr.sourceNodeId = instance.getNodeIdAssignedToVariable(variableId);

        // if target is setted and the source found, associate both nodes
        if (corr.targetNodeId != -1 && corr.sourceNodeId != -1) {
            createCorr(corr);
        }
    }

    /**
     * Target nodes are resolved with the instance, as the other nodes of the rule are.
     */
    private void addOrCreateCorrTarget(int correspondenceState, int targetState, MatchInstance instance) {

        Corr corr = m_corr.get(correspondenceState);
        // get the Corr -- if not exists, create one
        if (corr == null) {
            corr = new Corr();
            m_corr.put(correspondenceState, corr);
        }

        // set target
        corr.targetNodeId = getOrCreateNode(targetState, instance);

        // if source is setted, associate both nodes
        if (corr.sourceNodeId != -1) {
            createCorr(corr);
        }
    }

    private final void createCorr(Corr corr) {

        // create correlation between both nodes

        correlation.addCorrelation(sourceGraph, corr.sourceNodeId, partialResult, corr.targetNodeId);
    }

    /**
     * Variable states are cached by content id, so several states naming the same variable share
     * one node; other states are cached by their own state id.
     */
    private final int getOrCreateNode(int stateId, MatchInstance instance) {

        int stateContentId = rightAutomaton.getContentId(stateId);

        if (rightAutomaton.isVariable(stateId)) {

            if (m_vars.get(stateContentId) == null) {

                // state is not an equality redundant state (sharing a variable with its children)
                if ((rightAutomaton.getType(stateId) & Rule.SIDE_MASK) == Rule.LEFTSIDE) {
                    int varContentId;

                    if (instance != null) {
                        varContentId = instance.getValueAssignedToVariable(stateContentId);

                        if (varContentId != -1) {
                            // when a variable is found for the first time, create a node for it. 
                            // TODO if a variable is related just with target nodes (target operation), chequear que no este
                            // en el sourceGraph, sino crear un nuevo nodo (usar el mismo que en el automata, no tiene ningun problema en el target, 
                            // dado que no estan encimados.
                            int nodeId = partialResult.createNode();
                            // set content to node
                            partialResult.setContentId(nodeId, varContentId);
                            partialResult.setType(nodeId, rightAutomaton.getType(stateId));

                            m_vars.put(stateContentId, nodeId);

                            return nodeId;
                        }

                        System.out.println("builder -- problem " + rightAutomaton.getType(stateId) + " "
                                + rightAutomaton.getContent(stateId));
                    }
                    return -1;
                }
                else if ((rightAutomaton.getType(stateId) & Rule.CONTEXT) == Rule.CONTEXT) {
                    return instance.getNodeIdAssignedToVariable(stateContentId);
                }
                else {

                    // state is equality-shared, but does not mark the source node
                    // create a new node and register it (node redundancy)
                    int nodeId = partialResult.createNode(rightAutomaton.getType(stateId));

                    m_vars.put(stateContentId, nodeId);

                    return nodeId;
                }
            }
            else {
                // variable already seen
                return m_vars.get(stateContentId);
            }
        }
        else {

            // Non-variable nodes take the state's own content id.
            if (m_state2node.get(stateId) == null) {
                // when a state is seen for the first time, create a node for it
                int nodeId = partialResult.createNode(rightAutomaton.getType(stateId));
                // set content to node
                partialResult.setContentId(nodeId, stateContentId);

                m_state2node.put(stateId, nodeId);

                return nodeId;
            }
            else {

                // state already seen
                return m_state2node.get(stateId);
            }
        }
    }
}
