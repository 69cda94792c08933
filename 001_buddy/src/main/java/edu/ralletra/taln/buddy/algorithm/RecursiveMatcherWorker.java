/*
 * Matches an automaton against a source graph by recursive descent, recording each partial path as
 * a chain of instance nodes in an InstanceGraph and removing chains whose continuation fails.
 * call() either pulls batches of up to MAX_NODES node ids from the node provider and tries every
 * automaton root on each, or, when built with existing instance data, resumes from the
 * continuation points left where no correlation was available. operate dispatches on each state's
 * operation code, using match and compareContents to test candidate graph nodes and processContent
 * to obtain operands for comparisons. On a FINAL state, checkFullMatch records the matched nodes
 * in the shared mappedSet and the path in the cluster's per-rule path sets; both are concurrent
 * maps, and each path set is updated under its own lock.
 */
package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Recursive matcher implementation. Matches a graph against an
 * {@link AutomatonGraph} and, if a match is found and a correlation structure
 * is linked, stores the results into the correlation. Results are stored in an
 * {@link InstanceGraph} that can be merged with the correlations.
 */
public class RecursiveMatcherWorker implements Callable<InstanceGraph> {

    /**
     * Logger for the class.
     */
    private static Logger logger = Logger.getLogger(RecursiveMatcherWorker.class);
    /**
     * Number of nodes to request from the node provider.
     */
    private static final int MAX_NODES = 50;
    
    /**
     * The instance data built by the matcher.
     */
    private InstanceGraph instanceData;
    /**
     * Reference to the thread-safe node provider
     */
    private INodeProvider nodeProvider;
    /**
     * Reference to the input automaton.
     */
    private AutomatonGraph automaton;
    /**
     * Reference to the correlation structure.
     */
    private Correlator correlation;
    /**
     * When false, checkFullMatch throws MatchOverlapException as soon as a node is already mapped
     * to a different rule; when true, the collision is only logged at debug level and the match is
     * still registered. The initializer value is always replaced by the constructor argument.
     */
    private boolean allowOverlaps = false;
    /**
     * Maps matched graph node ids to the rule that matched them.
     */
    private ConcurrentMap<Integer, Integer> mappedSet;
    /**
     * Paths already matched by each rule of this cluster.
     */
    private ConcurrentMap<Integer, Set<String>> alreadyMatched;
    /**
     * Reference to the input source {@link IGraph}.
     */
    private IGraph sourceGraph;
    /**
     * Resources object for rule operation.
     */
    private Map<String, Object> resources;
    
    /**
     * Creates a new uninstantiated matcher.
     *
     * @param nodeProvider the node provider to use
     * @param automaton the associated automaton
     * @param sourceGraph the graph to instantiate
     * @param cluster the cluster to which this rule will aport the matches
     * @param mappedSet the list of input nodes that have been matched
     * @param dictionaries the list of known dictionaries
     * @param allowOverlaps if {@code true} the automaton will proceed with
     * execution when overlaps are encountered
     */
    public RecursiveMatcherWorker(INodeProvider nodeProvider, AutomatonGraph automaton, IGraph sourceGraph, NewCluster cluster, ConcurrentMap<Integer, Integer> mappedSet, Map<String, Object> dictionaries, boolean allowOverlaps) {
        // Passes null instance data, so call() takes the fresh-run branch that consumes the node
        // provider instead of resuming.
        this(nodeProvider, automaton, sourceGraph, null, cluster, mappedSet, dictionaries, allowOverlaps);
    }

    /**
     * Creates a new instantiched matcher.
     *
     * @param nodeProvider the node provider to use
     * @param automaton the associated automaton
     * @param sourceGraph the graph forming a virtual root for the automaton
     * @param instanceData the instance data reached up to the root node
     * @param cluster the cluster to which this rule will aport the matches
     * @param mappedSet the list of input nodes that have been matched
     * @param dictionaries the list of known dictionaries
     * @param allowOverlaps if {@code true} the automaton will proceed with
     * execution when overlaps are encountered
     */
    public RecursiveMatcherWorker(INodeProvider nodeProvider, AutomatonGraph automaton, IGraph sourceGraph, InstanceGraph instanceData, NewCluster cluster, ConcurrentMap<Integer, Integer> mappedSet, Map<String, Object> dictionaries, boolean allowOverlaps) {
        // Every field is assigned here and none is reassigned afterwards except instanceData,
        // which call() creates when it was passed as null.
        this.nodeProvider = nodeProvider;
        this.automaton = automaton;
        this.sourceGraph = sourceGraph;
        this.instanceData = instanceData;
        // The cluster is dereferenced here, so it must not be null. A null correlation makes the
        // BIND_OUT_RS and BIND_IN_RS states park their chain as a continuation instead of
        // following correlations, which is what resume() later picks up.
        this.correlation = cluster.correlation;
        this.alreadyMatched = cluster.alreadyMatched;
        this.mappedSet = mappedSet;
        this.resources = dictionaries;
        this.allowOverlaps = allowOverlaps;
    }

    /**
     * Get the results of this matcher operation.
     *
     * @return the instance data
     */
    public InstanceGraph getInstanceData() {
        // Returns null until call() runs when the worker was built without instance data;
        // afterwards it is the same object that call() returned.
        return instanceData;
    }

    /**
     * Entry point for the thread.
     *
     * @return instance data obtained from the operation
     * @throws Exception
     */
    @Override
    public InstanceGraph call() throws Exception {

        // Null instance data selects a fresh run over provider nodes; non-null data selects
        // resumption of the parked continuations in that data.
        if (instanceData == null) {
            instanceData = new InstanceGraph();

            // Repeats until the provider reports no unprocessed nodes. A batch may be shorter than
            // MAX_NODES and padded with -1, which runAutomaton treats as the end of the batch.
            while (nodeProvider.hasUnprocessedNodes()) {
                runAutomaton(nodeProvider.getUnprocessedNodeSet(MAX_NODES));
            }
        } else {
            // Resumption does not touch the node provider, so the provider passed in for a resumed
            // worker is never read.
            resume();
        }

        return instanceData;
    }

    /**
     * Begins operation of the automaton over the given nodes.
     *
     * @param nodes the indexes of the nodes to try to match
     * @throws MatchOverlapException
     * @throws MATEException
     */
    public void runAutomaton(int[] nodes) throws MatchOverlapException, MATEException {

        // Building instance data for all possible roots
        Collection<Integer> initialStates = automaton.getRoots();

        // A -1 entry ends the batch; for example [4, 7, -1, -1] processes nodes 4 and 7 only. Each
        // node is tried against every root, so 2 roots and 2 nodes give 4 operate calls, each with
        // -1 as the parent instance id, meaning the chain has no parent yet.
        for (int graphNode : nodes) {
            if (graphNode == -1) {
                break;
            }
            for (Integer initialState : initialStates) {
                operate(initialState, graphNode, -1);
            }
        }
    }

    /**
     * Resume execution of an automaton from where it stopped waiting for
     * correlation.
     *
     * @throws MatchOverlapException
     * @throws MATEException
     */
    private void resume() throws MatchOverlapException, MATEException {
        // The continuation set holds the instance nodes marked by addContinue in the RS bind
        // states when no correlation was linked.
        HashSet<Integer> instanceNodes = instanceData.getContinue();
        if (!instanceNodes.isEmpty()) {
            for (Integer instanceNodeId : instanceNodes) {
                // The state recorded on the parked instance node is the RS bind state itself; its
                // graph node is recovered by searching that state along the chain ending at the
                // parked node.
                int resumedState = instanceData.getState(instanceNodeId);
                int graphNode = instanceData.searchNodeForState(resumedState, instanceNodeId);
                int[] subStates = automaton.getOutNodes(resumedState);
                if (subStates == null) {
                    logger.warn("SubStates are null on resuming!! How can it be???");
                }
                // Out-node arrays keep their count in element 0, so element 1 is the first
                // successor; the parked instance node becomes the parent of whatever the successor
                // binds.
                int subState = subStates[1];
                operate(subState, graphNode, instanceNodeId);
            }
        }
    }

    /**
     * The main operator for the matcher. Governs the recursive operation of the
     * automaton.
     *
     * @param state the current node of the automaton
     * @param graphNode the node of the graph candidate to be matched
     * @param previousInstanceNodeId the index of the instance node previous to
     * the operation
     * @return {@code true} if the match from {@code state} has succeeded and
     * {@code false} otherwise
     * @throws MatchOverlapException
     * @throws MATEException
     */
    private boolean operate(Integer state, int graphNode, int previousInstanceNodeId) throws MatchOverlapException, MATEException {
        // success stays false on every path that neither reaches a FINAL state nor sets it
        // explicitly, such as a missing neighbour list, END_COMPARE or an unknown operation.
        boolean success = false;
        boolean tempSuccess = false;
        switch (automaton.getOperation(state)) {
            // Binds the root state to the given graph node in the source graph; the matching is
            // done by match, which accepts any node of the right type for a variable root.
            case AutomatonGraph.BIND_ROOT:
                IGraph graph = sourceGraph;
                if (match(state, graphNode, sourceGraph, previousInstanceNodeId)) {
                    int[] subStates = automaton.getOutNodes(state);
                    if (subStates == null) {
                        logger.warn("SubStates are null!! How can it be???");
                    }

                    // Each successor of the root gets its own root instance node, so alternative
                    // continuations build separate chains; a chain whose continuation fails is
                    // removed while the successful ones are kept.
                    for (int idx = 1; idx <= subStates[0]; idx++) {
                        int instanceNodeId = instanceData.createRootNode(state, graphNode, graph);
                        tempSuccess = operate(subStates[idx], graphNode, instanceNodeId);
                        if (tempSuccess) {
                            success = true;
                        } else {
                            instanceData.removeInstance(instanceNodeId);
                        }
                    }
                }
                break;
            // The node to step from is not the graphNode argument but the one bound to the state
            // named by getInc(state), found by searching back along the chain from the parent
            // instance node; the graph is found the same way, so a step can continue in a
            // correlated or dictionary graph.
            case AutomatonGraph.BIND_IN:
                int[] subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                int subState = subStates[1];

                graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                // A null neighbour list means the node has no incoming edges, and the state fails
                // without trying anything.
                int[] subNodes = graph.getInNodes(graphNode);
                if (subNodes == null) {
                    break;
                }
                // Every matching in-neighbour is explored, not just the first; each gets a child
                // instance node and the state succeeds if at least one child chain reaches a valid
                // final state.
                for (int idx = 1; idx <= subNodes[0]; idx++) {
                    if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                        int instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                        tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                        if (tempSuccess) {
                            success = true;
                        } else {
                            instanceData.removeInstance(instanceNodeId);
                        }
                    }
                }
                break;
            // Mirror of BIND_IN over outgoing neighbours: the source node and graph come from the
            // state referenced by getInc(state), and every matching out-neighbour spawns its own
            // child chain.
            case AutomatonGraph.BIND_OUT:
                graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];

                graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                subNodes = graph.getOutNodes(graphNode);
                if (subNodes == null) {
                    break;
                }
                for (int idx = 1; idx <= subNodes[0]; idx++) {
                    if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                        int instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                        tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                        if (tempSuccess) {
                            success = true;
                        } else {
                            instanceData.removeInstance(instanceNodeId);
                        }
                    }
                }
                break;
            case AutomatonGraph.OR_START:
                // Branches share the same graph node and parent instance node, so they are
                // alternatives over the same position; because later branches are skipped after a
                // success, the order of the out-states decides which alternative is recorded.
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                int idx = 1;

                // Stops at the first successful branch
                while (!success && idx<=subStates[0]) {
                    success = operate(subStates[idx], graphNode, previousInstanceNodeId);
                    idx++;
                }
                break;
            // Joins the branches of an alternative by continuing with its single successor under
            // the unchanged parent instance.
            case AutomatonGraph.OR_END:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];

                success = operate(subState, graphNode, previousInstanceNodeId);
                break;
            case AutomatonGraph.FINAL:
                // The final instance node has graph node -1 and no graph; checkFullMatch relies on
                // it being the newest instance node with node -1 and throws otherwise, then walks
                // back from it.
                int instanceNodeId = instanceData.createNode(state, -1, previousInstanceNodeId, null);
                if (checkFullMatch()) {
                    instanceData.addFinal(instanceNodeId);
                    success = true;
                } else {
                    instanceData.removeInstance(instanceNodeId);
                    success = false;
                }
                break;
            // The start and end of an existence block only pass control to their successor; the
            // body states between them bind nodes like any other states.
            case AutomatonGraph.EXIST_START:
                
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                
                subState = subStates[1];

                success = operate(subState, graphNode, previousInstanceNodeId);
                break;
            case AutomatonGraph.EXIST_END:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                success = operate(subState, graphNode, previousInstanceNodeId);
                break;
            // Runs the negated body and inverts its outcome. If the body reaches NOT_EXIST_END,
            // the negation fails and the nodes the body created are removed; if the body fails,
            // matching jumps to the successor of the matching NOT_EXIST_END and continues from
            // there.
            case AutomatonGraph.NOT_EXIST_START:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];

                // The newest instance node before the body runs, used to tell whether the body
                // created any nodes that must be removed.
                int previous = instanceData.getLastInstanceNode();

                success = operate(subState, graphNode, previousInstanceNodeId);
                if (success) {
                    int last = instanceData.getLastInstanceNode();
                    // A pending continuation keeps the success, otherwise the branch is undone
                    if (!instanceData.isContinue(last)) {
                        success = false;
                        // Only removes nodes when the body actually added some; with previous
                        // equal to last nothing was created and there is nothing to undo.
                        if (previous != last) {
                            instanceData.removeNewestInstances(previousInstanceNodeId);
                        }
                    }
                } else {
                    // getInc of the start state gives the corresponding end state; its successor
                    // is the first state after the negated block.
                    int notExistEndState = automaton.getInc(state);
                    subStates = automaton.getOutNodes(notExistEndState);
                    if (subStates == null) {
                        logger.warn("SubStates are null!! How can it be???");
                    }
                    subState = subStates[1];

                    success = operate(subState, graphNode, previousInstanceNodeId);
                }
                break;
            case AutomatonGraph.NOT_EXIST_END:
                // Reaching the end state means the negated body matched entirely, which
                // NOT_EXIST_START turns into a failure.
                success = true;
                break;
            case AutomatonGraph.BIND_OUT_RS:
                // Without a correlation the chain is parked: the parent instance node is marked as
                // a continuation and reported as successful so callers keep it, and resume() later
                // restarts from this state's successor.
                if (correlation == null) {
                    instanceData.addContinue(previousInstanceNodeId);
                    success = true;
                } else {
                    // Both bits of the mask 6 must be set in the state's type to follow
                    // correlations; otherwise the state behaves exactly like BIND_OUT in the
                    // source graph.
                    if ((automaton.getType(state) & 6) == 6) {
                        graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                        subStates = automaton.getOutNodes(state);
                        if (subStates == null) {
                            logger.warn("SubStates are null!! How can it be???");
                        }
                        subState = subStates[1];

                        // Looks up the instance that bound the variable named by the successor
                        // state's content id, searching back from the parent instance node; its
                        // graph node is the node whose correlations are followed.
                        int varInstanceNode = instanceData.searchInstanceForVariableId(previousInstanceNodeId, automaton.getContentId(subState), automaton);
                        int varNode = instanceData.getNode(varInstanceNode);

                        // A negative node means the variable is not bound along this chain, and
                        // the state fails.
                        if (varNode >= 0) {
                            IGraph varGraph = instanceData.getGraph(varInstanceNode);
                            // A null container means the bound node has no correlated nodes, which
                            // also fails the state.
                            Correlator.NodeContainer container = correlation.getCorrelation(varGraph, varNode);
                            if (container != null) {
                                int[] subSubStates = automaton.getOutNodes(subState);
                                if (subSubStates == null) {
                                    logger.warn("SubStates are null!! How can it be???");
                                }
                                int subSubState = subSubStates[1];
                                Set<IGraph> graphs = container.getGraphs();
                                // Only correlated nodes that are not deleted and that equal the
                                // graph node bound to the state referenced by getInc(state) are
                                // accepted, so the correlation must confirm an already bound node
                                // rather than introduce a new one.
                                for (IGraph correlatedGraph : graphs) {
                                    for (Integer correlatedNodeId : container.getNodes(correlatedGraph)) {
                                        if (correlatedGraph.getType(correlatedNodeId) == IGraph.DELETED) {
                                            continue;
                                        }
                                        if (correlatedNodeId != graphNode) {
                                            continue;
                                        }
                                        // The new instance node is bound to the successor state
                                        // and the matching then continues two states ahead,
                                        // skipping the successor that the correlation step has
                                        // already consumed.
                                        instanceNodeId = instanceData.createNode(subState, varNode, previousInstanceNodeId, correlatedGraph);
                                        tempSuccess = operate(subSubState, correlatedNodeId, instanceNodeId);
                                        if (tempSuccess) {
                                            success = true;
                                        } else {
                                            instanceData.removeInstance(instanceNodeId);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-correlating form, identical to BIND_OUT: every matching
                        // out-neighbour of the node bound for getInc(state) spawns a child chain.
                        graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                        subStates = automaton.getOutNodes(state);
                        if (subStates == null) {
                            logger.warn("SubStates are null!! How can it be???");
                        }
                        subState = subStates[1];

                        graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                        subNodes = graph.getOutNodes(graphNode);
                        if (subNodes == null) {
                            break;
                        }
                        for (idx = 1; idx <= subNodes[0]; idx++) {
                            if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                                instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                                tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                                if (tempSuccess) {
                                    success = true;
                                } else {
                                    instanceData.removeInstance(instanceNodeId);
                                }
                            }
                        }
                    }
                }
                break;
            case AutomatonGraph.BIND_IN_RS:
                // Same parking rule as BIND_OUT_RS: with no correlation the parent instance node
                // becomes a continuation and the state reports success.
                if (correlation == null) {
                    instanceData.addContinue(previousInstanceNodeId);
                    success = true;
                } else {
                    if ((automaton.getType(state) & 6) == 6) {
                        // Finds the graph node bound to the variable of the state referenced by
                        // getInc(state); a negative result means it is unbound and the state
                        // fails.
                        int varNode = instanceData.searchTargetForStateVariable(previousInstanceNodeId, automaton.getInc(state), automaton);
                        if (varNode >= 0) {
                            subStates = automaton.getOutNodes(state);
                            if (subStates == null) {
                                logger.warn("SubStates are null!! How can it be???");
                            }
                            subState = subStates[1];

                            // Steps between two attribute states are not correlated
                            if (((automaton.getType(state) & Rule.SIDE_MASK) == Rule.RIGHTSIDE) && ((automaton.getType(subState) & Rule.SIDE_MASK) == Rule.RIGHTSIDE)) {
                                break;
                            }

                            // The correlation is looked up in the graph that the referenced state
                            // was bound in, which may differ from the source graph.
                            IGraph varGraph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                            Correlator.NodeContainer container = correlation.getCorrelation(varGraph, varNode);
                            if (container != null) {
                                int[] subSubStates = automaton.getOutNodes(subState);
                                if (subSubStates == null) {
                                    logger.warn("SubStates are null!! How can it be???");
                                }
                                int subSubState = subSubStates[1];
                                Set<IGraph> graphs = container.getGraphs();
                                for (IGraph correlatedGraph : graphs) {
                                    // Unlike the outgoing variant, every non-deleted correlated
                                    // node is accepted, so a single bound node can yield one child
                                    // chain per correlated node across all correlated graphs.
                                    for (Integer correlatedNodeId : container.getNodes(correlatedGraph)) {
                                        if (correlatedGraph.getType(correlatedNodeId) == IGraph.DELETED) {
                                            continue;
                                        }
                                        instanceNodeId = instanceData.createNode(subState, correlatedNodeId, previousInstanceNodeId, correlatedGraph);
                                        tempSuccess = operate(subSubState, correlatedNodeId, instanceNodeId);
                                        if (tempSuccess) {
                                            success = true;
                                        } else {
                                            instanceData.removeInstance(instanceNodeId);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-correlating form, identical to BIND_IN: every matching in-neighbour
                        // of the node bound for getInc(state) spawns a child chain.
                        subStates = automaton.getOutNodes(state);
                        if (subStates == null) {
                            logger.warn("SubStates are null!! How can it be???");
                        }
                        subState = subStates[1];

                        graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                        graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                        subNodes = graph.getInNodes(graphNode);
                        if (subNodes == null) {
                            break;
                        }
                        for (idx = 1; idx <= subNodes[0]; idx++) {
                            if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                                instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                                tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                                if (tempSuccess) {
                                    success = true;
                                } else {
                                    instanceData.removeInstance(instanceNodeId);
                                }
                            }
                        }
                    }
                }
                break;
                
            case AutomatonGraph.BIND_ROOT_DICT:
                // Missing resources, an unknown dictionary name and a resource that is not a
                // DictGraph each abort matching with a MATEException instead of failing quietly.
                if (resources == null) {
                    throw new MATEException("No resources found!\n");
                }
                Object resource = resources.get(automaton.getContent(state));
                if (resource == null) {
                    throw new MATEException("Referenced dictionary '" + automaton.getContent(state) + "' not found!\n");
                }
                DictGraph dictGraph;
                if (!(resource instanceof DictGraph)) {
                    throw new MATEException("Resource named '" + automaton.getContent(state) + "' is not a dictionary! (Maybe there was a name collision?)\n");
                } else {
                    dictGraph = (DictGraph) resource;
                    
                    subStates = automaton.getOutNodes(state);
                    if (subStates == null) {
                        logger.warn("SubStates are null!! How can it be???");
                    }
                    // From here on state is the entry state after the dictionary root, so the
                    // variable checks, instance nodes and successor below all refer to that entry
                    // state.
                    state = subStates[1];
                    int contentId = automaton.getContentId(state);
                    Collection<int[]> entries;
                    

                    /*Next rule block will iterate over these elements */
                    if (automaton.isVariable(state)) {
                        // The binding is searched from the newest instance node rather than from
                        // the parent instance node passed in.
                        int lastInstanceNodeId = instanceData.getLastInstanceNode();
                        int boundNodeId = instanceData.searchTargetForStateVariable(lastInstanceNodeId, state, automaton);
                        // An unbound variable iterates over all dictionary entries; a bound one
                        // restricts the iteration to the single entry for its bound content.
                        if (boundNodeId < 0) {
                            entries = dictGraph.getEntries();
                        } else {
                            contentId = instanceData.searchTargetContentForStateVariable(lastInstanceNodeId, state, automaton);
                            int[] entry = dictGraph.getEntry(contentId);
                            entries = new ArrayList<>();
                            entries.add(entry);
                        }
                    } else {
                        // A literal entry state selects the entry for its own content id; getEntry
                        // may return null, which the loop below skips, so an unknown literal
                        // yields no match.
                        int[] entry = dictGraph.getEntry(contentId);
                        entries = new ArrayList<>();
                        entries.add(entry);
                    }
                                        
                    for(int dictEntries[] : entries) {
                        if (dictEntries!=null) {
                            subStates = automaton.getOutNodes(state);// there should be only one element...
                            if (subStates == null) {
                                logger.warn("SubStates are null!! How can it be???");
                            }
                            subState = subStates[1];
                            // Each entry array is read from index 0 to its end, with no count
                            // prefix, and every element is a node id in the dictionary graph; each
                            // gets its own instance node bound in dictGraph and its own attempt at
                            // the successor.
                            for (idx = 0; idx < dictEntries.length; idx++) {
                                instanceNodeId = instanceData.createNode(state, dictEntries[idx], previousInstanceNodeId, dictGraph);
                                tempSuccess = operate(subState, dictEntries[idx], instanceNodeId);
                                if (tempSuccess) {
                                    success = true;
                                } else {
                                    instanceData.removeInstance(instanceNodeId);
                                } 
                            }
                        }
                    }
                }
                break;
           
           
            case AutomatonGraph.DO_EQUALS:
                // Left operand comes from this state, right operand from its successor, and
                // matching continues after the right operand; no instance node is created and
                // graphNode passes through unchanged.
                String leftContent = processContent(state, previousInstanceNodeId);

                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];

                String rightContent = processContent(subState, previousInstanceNodeId);

                boolean equals = false;
                // Two null operands are equal and one null operand is not. Otherwise identical
                // strings are equal, or else both are parsed as floats after stripping quotes: "3"
                // and "3.0" both give 3.0 and compare equal, while "abc" raises
                // NumberFormatException and leaves them unequal.
                if (leftContent == null || rightContent == null) {
                    equals = leftContent == rightContent;
                } else {
                    if (leftContent.equals(rightContent)) {
                        equals = true;
                    } else {
                        try {
                            Float leftFloat = Float.parseFloat(Utils.stripQuotes(leftContent));
                            Float rightFloat = Float.parseFloat(Utils.stripQuotes(rightContent));
                            equals = leftFloat.equals(rightFloat);
                        } catch (NumberFormatException e) {
                            success = false;
                        }
                    }
                }
                if (equals) {
                    subStates = automaton.getOutNodes(subState);
                    if (subStates == null) {
                        logger.warn("SubStates are null!! How can it be???");
                    }
                    subState = subStates[1];
                    success = operate(subState, graphNode, previousInstanceNodeId);
                }
                break;
            case AutomatonGraph.DO_GREATER_THAN:
                // Operands are found the same way as for equality, and a null on either side fails
                // the comparison.
                leftContent = processContent(state, previousInstanceNodeId);

                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                rightContent = processContent(subState, previousInstanceNodeId);

                if (leftContent == null || rightContent == null) {
                    break;
                }

                // The comparison is numeric, not lexical: "10" against "9" compares 10.0 with 9.0
                // and continues, although the strings alone would order the other way; a value
                // that does not parse as a float fails the state.
                try {
                    Float leftFloat = Float.parseFloat(Utils.stripQuotes(leftContent));
                    Float rightFloat = Float.parseFloat(Utils.stripQuotes(rightContent));
                    if (leftFloat > rightFloat) {
                        subStates = automaton.getOutNodes(subState);
                        if (subStates == null) {
                            logger.warn("SubStates are null!! How can it be???");
                        }
                        subState = subStates[1];

                        success = operate(subState, graphNode, previousInstanceNodeId);
                    }
                } catch (NumberFormatException e) {
                    success = false;
                }
                break;
            case AutomatonGraph.DO_LESSER_THAN:
                // Same as DO_GREATER_THAN with the order reversed: both operands must parse as
                // floats and the left must be strictly smaller, so equal values fail.
                leftContent = processContent(state, previousInstanceNodeId);

                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                rightContent = processContent(subState, previousInstanceNodeId);

                if (leftContent == null || rightContent == null) {
                    break;
                }

                try {
                    Float leftFloat = Float.parseFloat(Utils.stripQuotes(leftContent));
                    Float rightFloat = Float.parseFloat(Utils.stripQuotes(rightContent));
                    if (leftFloat < rightFloat) {
                        subStates = automaton.getOutNodes(subState);
                        if (subStates == null) {
                            logger.warn("SubStates are null!! How can it be???");
                        }
                        subState = subStates[1];

                        success = operate(subState, graphNode, previousInstanceNodeId);
                    }
                } catch (NumberFormatException e) {
                    success = false;
                }
                break;
            case AutomatonGraph.END_COMPARE:
                // Logs a warning and returns false if dispatched here.
                logger.warn("Cannot be reached...");
                break;
            // Breadth-first walk along outgoing edges starting from the node bound for
            // getInc(state). Each matching out-neighbour is tried with the same parent instance
            // node, so every hop is an independent alternative rather than a longer chain; for
            // example with A, r1, B, r2, C linked in a row and r1 and r2 matching, r1 is tried
            // first, then B is queued and r2 is tried from it.
            case AutomatonGraph.REC_BIND_OUT:
                graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];

                graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                ArrayList<Integer> candidates = new ArrayList<>();
                candidates.add(graphNode);
                // Nodes ever queued; none is queued twice, so a cycle of relations ends the walk.
                HashSet<Integer> queued = new HashSet<>(candidates);
                while (!candidates.isEmpty()) {
                    subNodes = graph.getOutNodes(candidates.remove(0));
                    if (subNodes == null) {
                        continue;
                    }
                    for (idx = 1; idx <= subNodes[0]; idx++) {
                        if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                            // The walk continues from the first out-neighbour of the matched node,
                            // element 1 of its out-node array, which for a relation node is the
                            // node it points to.
                            if (queued.add(graph.getOutNodes(subNodes[idx])[1])) {
                                candidates.add(graph.getOutNodes(subNodes[idx])[1]);
                            }
                            instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                            tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                            if (tempSuccess) {
                                success = true;
                            } else {
                                instanceData.removeInstance(instanceNodeId);
                            }
                        }
                    }
                }
                break;
            // Same walk as REC_BIND_OUT over incoming edges, continuing from the first
            // in-neighbour of each matched node.
            case AutomatonGraph.REC_BIND_IN:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);

                graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                candidates = new ArrayList<>();
                candidates.add(graphNode);
                queued = new HashSet<>(candidates);
                while (!candidates.isEmpty()) {
                    subNodes = graph.getInNodes(candidates.remove(0));
                    if (subNodes == null) {
                        continue;
                    }
                    for (idx = 1; idx <= subNodes[0]; idx++) {
                        if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                            if (queued.add(graph.getInNodes(subNodes[idx])[1])) {
                                candidates.add(graph.getInNodes(subNodes[idx])[1]);
                            }
                            instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                            tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                            if (tempSuccess) {
                                success = true;
                            } else {
                                instanceData.removeInstance(instanceNodeId);
                            }
                        }
                    }
                }
                break;
            case AutomatonGraph.EVAL:
                // Only a null result fails the state; any other string continues with the
                // successor, and the value itself is not inspected here.
                String result = Utils.evaluate(automaton.getContent(state), previousInstanceNodeId, state, resources, instanceData, automaton);
                
                if (result == null) {
                    success = false;
                    break;
                }
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                
                success = operate(subState, graphNode, previousInstanceNodeId);
                break;
            // Same walk as REC_BIND_OUT; the correlation is not consulted in this state.
            case AutomatonGraph.REC_BIND_OUT_RS:
                graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];

                graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                candidates = new ArrayList<>();
                candidates.add(graphNode);
                queued = new HashSet<>(candidates);
                while (!candidates.isEmpty()) {
                    subNodes = graph.getOutNodes(candidates.remove(0));
                    if (subNodes == null) {
                        continue;
                    }
                    for (idx = 1; idx <= subNodes[0]; idx++) {
                        if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                            if (queued.add(graph.getOutNodes(subNodes[idx])[1])) {
                                candidates.add(graph.getOutNodes(subNodes[idx])[1]);
                            }
                            instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                            tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                            if (tempSuccess) {
                                success = true;
                            } else {
                                instanceData.removeInstance(instanceNodeId);
                            }
                        }
                    }
                }
                break;
            // Same walk as REC_BIND_IN; the correlation is not consulted in this state.
            case AutomatonGraph.REC_BIND_IN_RS:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                graph = instanceData.searchGraphForState(automaton.getInc(state), previousInstanceNodeId);

                graphNode = instanceData.searchNodeForState(automaton.getInc(state), previousInstanceNodeId);
                candidates = new ArrayList<>();
                candidates.add(graphNode);
                queued = new HashSet<>(candidates);
                while (!candidates.isEmpty()) {
                    subNodes = graph.getInNodes(candidates.remove(0));
                    if (subNodes == null) {
                        continue;
                    }
                    for (idx = 1; idx <= subNodes[0]; idx++) {
                        if (match(state, subNodes[idx], graph, previousInstanceNodeId)) {
                            if (queued.add(graph.getInNodes(subNodes[idx])[1])) {
                                candidates.add(graph.getInNodes(subNodes[idx])[1]);
                            }
                            instanceNodeId = instanceData.createNode(state, subNodes[idx], previousInstanceNodeId, graph);
                            tempSuccess = operate(subState, subNodes[idx], instanceNodeId);
                            if (tempSuccess) {
                                success = true;
                            } else {
                                instanceData.removeInstance(instanceNodeId);
                            }
                        }
                    }
                }
                break;
            case AutomatonGraph.FOR_ANY_START:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }

                // Unlike OR_START every branch is tried, because |= still evaluates its right side
                // after a success, so each branch can record its own matches and the state
                // succeeds if any branch did.
                for (int jdx = 1; jdx <= subStates[0]; jdx++) {
                    success |= operate(subStates[jdx], graphNode, previousInstanceNodeId);
                }
                break;
            case AutomatonGraph.FOR_ANY_END:
                subStates = automaton.getOutNodes(state);
                if (subStates == null) {
                    logger.warn("SubStates are null!! How can it be???");
                }
                subState = subStates[1];
                
                success = operate(subState, graphNode, previousInstanceNodeId);
                break;
            default:
                // Unknown operation codes are logged with the state's type and fail the state.
                logger.warn("Type = " + automaton.getType(state) + "\nMatching base default!");
                break;
        }
        return success;
    }

    /**
     * Processes a node label with the supplied resources in mind.
     *
     * @param state the node in the automaton, to be differentiate literals from
     * variables
     * @param instanceNodeId the instance data, for resolving variables
     * @return the content of the nodel; may resolve a variable across the
     * instance data, or the content of a dictionary entry
     */
    private String processContent(Integer state, int instanceNodeId) {
        // Returns null when a variable cannot be resolved, which the comparison states treat as a
        // missing operand.
        String result = null;
        
        String content = automaton.getContent(state);
        // Contents starting with '#' are expressions to evaluate
        if (content!=null && content.startsWith("#")) {
            result = Utils.evaluate(content, instanceNodeId, state, resources, instanceData, automaton);
            return result;
        }
        
        // Standard single-node comparison
        if (automaton.isVariable(state)) {
            // Dot syntax splits on every period: "x.y" gives the variable "x" and the attribute
            // name "y", while "a.b.c" gives three parts and resolves to null.
            if (automaton.getContent(state).contains(".")) {
                String[] components = automaton.getContent(state).split("[.]");

                if (components.length == 2) {
                    //Looking FOR node id of variable target
                    int sourceNodeId = instanceData.searchTargetForVariableId(instanceNodeId, IndexedMap.getId(components[0]), automaton);

                    if (sourceNodeId < 0) {
                        logger.debug("Dot-syntax variable not found!");
                    } else {
                        IGraph varGraph = instanceData.searchGraphForVariableId(instanceNodeId, IndexedMap.getId(components[0]), automaton);
                        int contentId = Utils.searchAttrValueContentId(sourceNodeId, components[1], varGraph);
                        result = IndexedMap.get(contentId);
                    }
                } else {//Length !=2, error cases
                    logger.debug("Too many components for dot-syntax!");
                }
            } else {
                //Looking FOR node#content of variable target
                int contentId = instanceData.searchTargetContentForStateVariable(instanceNodeId, state, automaton);
                result = IndexedMap.get(contentId);
            }
        } else {
            // A literal state yields its own content unchanged, quotes included; DO_EQUALS and the
            // ordering states strip them only when parsing numbers.
            result = automaton.getContent(state);
        }
        return result;
    }

    /**
     * Check if a match is to be considered a match; that is, it shares the same
     * node type. In case of instantiated nodes, or those that are literal,
     * identity is also considered.
     *
     * @param state the state we are considering
     * @param graphNode the graph node that we want to match
     * @param graph the graph containing the node
     * @param instanceNodeId the previous instance node to this match
     * @return {@code true} if it is indeed a match and {@code false} otherwise
     */
    private boolean match(Integer state, int graphNode, IGraph graph, int instanceNodeId) {
        boolean result;

        // Dictionary nodes are not filtered by node type; a variable either matches any entry, if
        // unbound, or must have the same content id as its binding, and a literal must equal the
        // entry's content.
        if (graph instanceof DictGraph) {
            if (automaton.isVariable(state)) {
                int boundNodeId = instanceData.searchTargetForStateVariable(instanceNodeId, state, automaton);
                if (boundNodeId < 0) {//Match all
                    // With a scope code the candidate must not already be instanced in the same
                    // scope, so one variable cannot take the same entry twice there.
                    if (automaton.hasScopeCode(state)) {//But with different content
                        result = !instanceData.isAlreadyInstancedAtTheSameScope(graphNode, state, instanceNodeId, automaton);
                    } else {
                        result = true;
                    }
                }
                else {
                    int varContentId = instanceData.searchTargetContentForStateVariable(instanceNodeId, state, automaton);
                    int entryContentId = graph.getContentId(graphNode);
                    result = (varContentId == entryContentId);
                }
            } else {//Check node content
                result = compareContents(state, graph, graphNode, instanceNodeId);
                if (result && automaton.hasScopeCode(state)) {
                    result = !instanceData.isAlreadyInstancedAtTheSameScope(graphNode, state, instanceNodeId, automaton);
                }
            }
        } else if ((automaton.getType(state) & IGraph.MASK) != (graph.getType(graphNode) & IGraph.MASK)) {
            result = false;
        } else {//Successfully passed first filter
            //Checking if variable - variable matches variable
            
            
            if (automaton.isVariable(state)) {
                // A variable at the root is never bound yet, so any node of the right type is
                // accepted.
                if (automaton.getOperation(state) == AutomatonGraph.BIND_ROOT) {
                    result = true;
                } else {
                    // Searches back from the parent instance node for an earlier binding of the
                    // same variable id; a negative result means this is its first occurrence.
                    int boundInstanceId = instanceData.searchInstanceForVariableId(instanceNodeId, automaton.getContentId(state), automaton);
                    if (boundInstanceId < 0) {//Match all
                        if (automaton.hasScopeCode(state)) {//But with different content
                            result = !instanceData.isAlreadyInstancedAtTheSameScope(graphNode, state, instanceNodeId, automaton);
                        } else {
                            result = true;
                        }
                    } else {
                        //Ensure same type
                        int boundNodeId = instanceData.getNode(boundInstanceId);
                        IGraph boundGraph = instanceData.getGraph(boundInstanceId);
                        // Meeting the exact node and graph already bound accepts at once, without
                        // the scope check.
                        if(boundGraph == graph && boundNodeId == graphNode) {
                            return true;//Root case!
                        }
                        // A repeated variable on a different node is only accepted when both nodes
                        // share a masked type that is relation, attribute or value and carry the
                        // same content id; for any other type only the exact bound node above
                        // matches.
                        if ((boundGraph.getType(boundNodeId) & IGraph.MASK) != (graph.getType(graphNode) & IGraph.MASK)
                                || ((boundGraph.getType(boundNodeId) & IGraph.MASK) != IGraph.RELATION
                                && (boundGraph.getType(boundNodeId) & IGraph.MASK) != IGraph.ATTRIBUTE
                                && (boundGraph.getType(boundNodeId) & IGraph.MASK) != IGraph.VALUE)
                                ) {
                            result = false;
                        } else {//If entity variable -> use only content
                            /**
                             * @FIXME Entity variables CANNOT correlate
                             * contentless entities (as it does NOT make sense,
                             * but it should be checked nonetheless)!
                             */
                            result = boundGraph.getContentId(boundNodeId) == graph.getContentId(graphNode);
                            if (result && automaton.hasScopeCode(state)) {
                                result = !instanceData.isAlreadyInstancedAtTheSameScope(graphNode, state, instanceNodeId, automaton);
                            }
                        }
                    }
                }
            } else {//Check node content
                result = compareContents(state, graph, graphNode, instanceNodeId);
                if (result && automaton.hasScopeCode(state)) {
                    result = !instanceData.isAlreadyInstancedAtTheSameScope(graphNode, state, instanceNodeId, automaton);
                }
            }
        }

        return result;
    }

    /**
     * Compare the content of a node with the label of a graph node.
     *
     * @param state the state we are considering
     * @param graph the graph containing the node
     * @param graphNode the index of the node to match
     * @param instanceNodeId the previous instance node to this match
     * @return {@code true} if the two contents are identical and {@code false}
     * otherwise
     */
    private boolean compareContents(int state, IGraph graph, int graphNode, int instanceNodeId) {
        String stateContent = automaton.getContent(state);

        if (stateContent == null) {//No content, we assume root, on truth that it only will reach here if graph also has null
            // A state with no content matches by content id instead: the graph node's content is
            // looked up in IndexedMap and compared with the state's stored id.
            return automaton.getContentId(state) == IndexedMap.getId(graph.getContent(graphNode));
        } else {//It has some content, need to compare
            // Expression content is evaluated first and its result compared; a null result fails
            // the match.
            if (stateContent.startsWith("#")) {//Check if resource is required
                stateContent = Utils.evaluate(stateContent, instanceNodeId, state, resources, instanceData, automaton);
            }
            if (stateContent == null) {
                return false;   
            }
            // Comparison is exact string equality, without the numeric leniency used by DO_EQUALS.
            return stateContent.equals(graph.getContent(graphNode));
        }
    }

    /**
     * Registers the match of the nodes when a graph is a full match. Throws a
     * {@link MatchOverlapException} if the automaton does not allow nodes to be
     * matched multiple times.
     *
     * @return {@code true} if the match is valid and was not already found by
     * the same rule, {@code false} otherwise
     * @throws MatchOverlapException
     * @throws MATEException
     */
    private boolean checkFullMatch() throws MatchOverlapException, MATEException {
        if(logger.isTraceEnabled()) {
            logger.trace("Registering nodes...");
        }
        boolean validMatch = false;
        
        // Without a mappedSet validMatch stays false, so the FINAL state removes its node and no
        // match is ever accepted.
        if (mappedSet != null) {
            int instNodeId = instanceData.getLastInstanceNode();
            int finalInstNodeId = instNodeId;
            int finalStateId = instanceData.getState(finalInstNodeId);
            // The final state's content holds the rule id as a decimal string; any other content
            // makes parseInt throw NumberFormatException.
            int matchedRuleId = Integer.parseInt(automaton.getContent(finalStateId));
            // The newest instance node must be the final node just created, with graph node -1;
            // anything else aborts with a MATEException.
            if (instanceData.getNode(instNodeId) != -1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Invalid call!!");
                }
                throw new MATEException("Error!\nChecking reached with a partial match!");
            }
            instNodeId = instanceData.getPreviousInstance(instNodeId);
            // The path lists the graph node ids from the node before the final one back to the
            // root, each prefixed with "-", so visiting 5, 3 and 9 gives "-5-3-9"; dictionary and
            // context nodes are included although they are not registered.
            String path = "";
            boolean discard = false;
            // Walks the instance backwards from the final node
            while (!discard && instNodeId >= 0) {
                path+="-"+instanceData.getNode(instNodeId);
                int stateId = instanceData.getState(instNodeId);
                if (!(instanceData.getGraph(instNodeId) instanceof DictGraph)) {//Nodes from dictionaries are not registered
                    int targetNodeId = instanceData.getNode(instNodeId);
                    // One deleted node anywhere on the chain discards the whole match and ends the
                    // walk early.
                    if (instanceData.getGraph(instNodeId).getType(targetNodeId) == IGraph.DELETED) {//Undefined nodes are never mapable
                        discard = true;
                    } else if ((automaton.getType(stateId) & Rule.CONTEXT) != Rule.CONTEXT) {//States flagged with 0x10 are not registered
                        // putIfAbsent makes the first rule to claim a node its owner across
                        // workers; a later claim by the same rule is not a collision because the
                        // ids are compared by value.
                        Integer mappedRule = mappedSet.putIfAbsent(targetNodeId, matchedRuleId);
                        if (mappedRule != null && mappedRule != matchedRuleId) {//There was a collision
                            if (logger.isDebugEnabled()) {
                                logger.debug("Already mapped node!");
                                logger.debug("Instance node id: " + finalInstNodeId);
                                logger.debug("Final state id: " + finalStateId);
                                logger.debug("Mapping rule id: " + mappedRule);
                                logger.debug("Overlaping rule id: " + matchedRuleId);
                                logger.debug(automaton.toInnerDOT());
                            }

                            // The exception leaves operate and call(), so the rest of this
                            // worker's batches are not processed.
                            if (!allowOverlaps) {
                                throw new MatchOverlapException(mappedRule, matchedRuleId, targetNodeId);
                            }
                        }
                    }
                }
                // Steps to the parent instance; the walk ends once the parent id is negative,
                // which is the case above a root instance node.
                instNodeId = instanceData.getPreviousInstance(instNodeId);
                
            }
            if(discard) {
                validMatch = false;
            } else {
                //Ensure not intervened on current cluster
                if(alreadyMatched == null) {
                    validMatch = true;
                } else {
                    // The per-rule set is created lazily and putIfAbsent ensures one set per rule
                    // even when workers race; the spare set is dropped if another worker installed
                    // its set first.
                    Set<String> emptyPathContainer = Collections.synchronizedSet(new HashSet<String>());
                    Set<String> pathContainer = alreadyMatched.putIfAbsent(matchedRuleId, emptyPathContainer);
                    if(pathContainer == null) {
                        pathContainer = emptyPathContainer;
                    }
                    // The same rule matching the same node path again yields no valid match. Check and
                    // add hold the set's lock together, so two workers cannot both pass the check.
                    synchronized (pathContainer) {
                        if(!pathContainer.contains(path)) {//Only matched under different conditions will persist
                            validMatch = true;
                            pathContainer.add(path);
                        }
                    }
                }
            }
        }

         
        return validMatch;
    }
}
