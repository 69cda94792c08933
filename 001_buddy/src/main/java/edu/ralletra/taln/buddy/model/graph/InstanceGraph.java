/*
 * Keeps the instances produced while an automaton is matched against graphs, as parallel arrays
 * indexed by instance id. Each instance records an automaton state, a target node, the graph
 * holding that node and the instance it was created from, so every instance heads a backward chain
 * ending at a root whose previous is -1. createNode takes a freed id from a stack before growing
 * the arrays, and counts a new reference on the previous instance. removeInstance and
 * removeNewestInstances push ids back on that stack. The search methods walk a chain backward to
 * find the nearest entry for a state or variable, and separate final and continue collections mark
 * instances for callers.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.instance.RuleInstance;
import edu.ralletra.taln.buddy.model.instance.StateInstance;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class InstanceGraph {
    private static Logger logger = Logger.getLogger(InstanceGraph.class);
    
    // Number of instances
    private int size;
    
    // Per-instance data, indexed by instance id
    private int[] state;
    private int[] target;
    private IGraph[] graph;
    /**
     * Id of the instance this one was created from, or -1 for a root; chain walks stop at -1.
     */
    private int[] previous;
    
    /**
     * Number of instances created with this one as their previous, less the removeInstance calls
     * that spent a reference instead of freeing.
     */
    private int[] refCount;
    
    /**
     * Index of the top entry of freedInstances; -1 means the stack is empty.
     */
    int freedCount = -1;
    /**
     * Stack of freed ids, reused last-in first-out by createNode; it grows separately from the
     * per-instance arrays.
     */
    private int[] freedInstances;
    
    public ArrayList<Integer> m_final = new ArrayList<>();
    private HashSet<Integer> m_continue = new HashSet<Integer>();
    
    /**
     * Most recently created id; removeInstance and removeNewestInstances move it back along the
     * previous chain.
     */
    private int lastInstanceNodeId = -1;
    
    public InstanceGraph() {
        // Starts with room for ten instances; the arrays grow on demand.
        this(10);
    }
    
    /**
     * A capacity of zero still works, because both growth methods raise the new capacity to at
     * least the requested minimum.
     */
    public InstanceGraph(int initialCapacity) {
        state = new int[initialCapacity];
        target = new int[initialCapacity];
        graph = new IGraph[initialCapacity];
        previous = new int[initialCapacity];
        refCount = new int[initialCapacity];
        freedInstances = new int[initialCapacity];
    }
    
    /**
     * Roots take -1 as previous, so no reference count is raised; a null stateId fails on
     * unboxing.
     */
    public int createRootNode(Integer stateId, int targetNodeId, IGraph graph) throws MATEException {
        return createNode(stateId, targetNodeId, -1, graph);
    }
    
    /**
     * A freed id is reused when one is stacked, otherwise the id is size and size grows by one.
     * Example: with freedInstances holding 4 then 7 and freedCount 1, the result is 7 and
     * freedCount becomes 0; with an empty stack and size 12, the result is 12 and size becomes 13.
     */
    public final int createNode(int stateId, int targetNodeId, int previousInstId, IGraph targetGraph) throws MATEException {
        int instanceNodeId;
        
        if(freedCount >= 0) {
            instanceNodeId = freedInstances[freedCount];
            --freedCount;
        } else {
            instanceNodeId = size;
            ensureCapacity(++size);
        }
        
        // Only a reused id can equal previousInstId; the check runs after the id has been taken,
        // before any slot is written.
        if(previousInstId == instanceNodeId) {
            throw new MATEException(
                    "Previous instance and new instance id cannot be the same!");
        }
        
        state[instanceNodeId] = stateId;
        target[instanceNodeId] = targetNodeId;
        graph[instanceNodeId] = targetGraph;
        previous[instanceNodeId] = previousInstId;
        
        if(previousInstId >= 0) {
            // The previous instance gains one reference, so removeInstance will not free it while
            // this instance holds it.
            ++refCount[previousInstId];
        }
        
        lastInstanceNodeId = instanceNodeId;
        
        return instanceNodeId;
    }
    
    
    /**
     * Grows the five per-instance arrays together so one id indexes all of them. The new capacity
     * is one and a half times the old plus one, or the minimum if that is larger; for example 10
     * becomes 16.
     */
    private void ensureCapacity(int minCapacity) {
        if(minCapacity > state.length) {
            int[] oldState = state;
            int[] oldPrevious = previous;
            int[] oldTarget = target;
            int[] oldCount = refCount;
            IGraph[] oldGraph = graph;
            
            
            int newCapacity = (state.length * 3) / 2 + 1;
            if(newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            
            state = new int[newCapacity];
            System.arraycopy(oldState, 0, state, 0, oldState.length);
            
            target = new int[newCapacity];
            System.arraycopy(oldTarget, 0, target, 0, oldTarget.length);
            graph = new IGraph[newCapacity];
            System.arraycopy(oldGraph, 0, graph, 0, oldGraph.length);
            previous = new int[newCapacity];
            System.arraycopy(oldPrevious, 0, previous, 0, oldPrevious.length);
            
            refCount = new int[newCapacity];
            System.arraycopy(oldCount, 0, refCount, 0, oldCount.length);
        }
    }
    
    /**
     * Same growth rule as ensureCapacity, applied only to the freed-id stack.
     */
    private void ensureCapacity4Free(int minCapacity) {
        if(minCapacity > freedInstances.length) {
            int[] oldFree = freedInstances;
            
            int newCapacity = (freedInstances.length * 3) / 2 + 1;
            if(newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            
            freedInstances = new int[newCapacity];
            System.arraycopy(oldFree, 0, freedInstances, 0, oldFree.length);
        }
    }
    
    //
    //
    // Querying the instance graph
    //
    //
    
    /**
     * @return Number of instances in the graph.
     */
    public final int size() {
        // Removal never lowers size, so freed ids still count here.
        return size;
    }
    
    /**
     * @return {@code true} if this graph contains no instances, {@code false}
     *         otherwise.
     */
    public final boolean isEmpty() {
        return (size == 0);
    }
    
    /**
     * @param instanceNodeId
     * @return The automaton state.
     */
    public final int getState(int instanceNodeId) {
        // A freed id reads -1 here until it is reused.
        return state[instanceNodeId];
    }
    
    /**
     * @param instanceNodeId
     * @return The target node.
     */
    public final int getNode(int instanceNodeId) {
        return target[instanceNodeId];
    }
    
    public IGraph getGraph(int instanceNodeId) {
        return graph[instanceNodeId];
    }
    
    /**
     * Returns -1 for a root; target and previous keep their old values after an id is freed.
     */
    public final int getPreviousInstance(int nodeId) {
        return previous[nodeId];
    }
    
    public int getLastInstanceNode() {
        return lastInstanceNodeId;
    }
    
    public final void addFinal(int instanceId) {
        // A list, so adding an id twice keeps both entries.
        m_final.add(instanceId);
    }
    
    public final ArrayList<Integer> getFinalStates() {
        return m_final;
    }
    
    public void cleanup() {
        // Only the final list is cleared; the continue set and the instances stay.
        m_final.clear();
    }
    
    public final void addContinue(int instanceNodeId) {
        // A set, so adding an id again has no effect.
        m_continue.add(instanceNodeId);
    }
    
    public final HashSet<Integer> getContinue() {
        return m_continue;
    }
    
    /**
     * With a positive count, one reference is spent and the instance stays; only at zero is it
     * freed. Example: an instance with count 2 needs three calls, returning 1, 0 and 0, the last
     * of which frees it. A negative count throws. The returned value is the count after the call.
     */
    public final int removeInstance(int instanceNodeId) throws MATEException {
        if(refCount[instanceNodeId] > 0) {
            --refCount[instanceNodeId];
        } else if(refCount[instanceNodeId] == 0) {
            // If the freed instance was the newest, last moves to its previous; for a root it
            // moves to the id just below, so freeing root 5 leaves last at 4.
            if(lastInstanceNodeId == instanceNodeId) {
                int last = getPreviousInstance(instanceNodeId);
                
                // We freed the last
                if(last == -1) {
                    lastInstanceNodeId = instanceNodeId - 1;
                } else {
                    lastInstanceNodeId = last;
                }
            }
    
            if (previous[instanceNodeId] >= 0) {
                // Freeing releases the reference this instance held on its previous, so that
                // previous can be freed later.
                --refCount[previous[instanceNodeId]];
            }
            refCount[instanceNodeId] = 0;
            freeInstanceNode(instanceNodeId);
        } else {
            throw new MATEException("Removing invalid instance!");
        }
        
        return refCount[instanceNodeId];
    }
    
    /**
     * Frees every instance from the newest back along the previous chain, stopping at
     * instanceNodeId, which is kept and becomes the newest. instanceNodeId must lie on that chain;
     * otherwise the walk reaches -1 and indexes the arrays with it. Example: with chain 3, 6, 9
     * and last 9, a call with 3 frees 9 and then 6.
     */
    public final void removeNewestInstances(int instanceNodeId) {
        if(lastInstanceNodeId != instanceNodeId) {
            int nodeId = lastInstanceNodeId;
            while(nodeId != instanceNodeId) {
                // Counts are zeroed whatever their value, so instances along the chain are freed
                // even if others still reference them.
                refCount[nodeId] = 0;
                freeInstanceNode(nodeId);
                nodeId = getPreviousInstance(nodeId);
            }
            lastInstanceNodeId = nodeId;
        }
    }
    
    private final void freeInstanceNode(int nodeId) {
        // After the pre-increment the id is stored at freedCount + 1, so the stack needs length
        // freedCount + 2.
        ensureCapacity4Free(freedCount + 2);
        freedInstances[++freedCount] = nodeId;
        
        state[nodeId] = -1;
        graph[nodeId] = null;
        refCount[nodeId] = 0;
    }
    
    /**
     * Walks back through the previous instances looking for the given state.
     *
     * @param stateId
     *            Identifier of state to search instance.
     * @param instanceId
     *            Identifier of the instance to start from.
     * @return The id of the instance of the state, or -1 if none is found.
     */
    public int searchInstanceForState(int stateId, int instanceId) {
        // The starting instance is checked first, so the nearest match on the chain wins.
        while(instanceId != -1) {
            if(stateId == state[instanceId]) {
                return instanceId;
            }
            
            instanceId = getPreviousInstance(instanceId);
        }
        
        return -1;
    }
    
    /**
     * Returns null both when no instance on the chain has the state and when that instance's graph
     * slot is null.
     */
    public IGraph searchGraphForState(int stateId, int instanceId) {
        instanceId = searchInstanceForState(stateId, instanceId);
        if(instanceId == -1) {
            return null;
        }
        return getGraph(instanceId);
    }
    
    /**
     * Like searchTargetForVariableId, except that instances whose graph is a DictGraph are passed
     * over; the result is a target node id, or -1.
     */
    public final int searchNoDictNodeForVariableId(int instanceId,
                                                   int variableId,
                                                   AutomatonGraph automaton) {
        while(instanceId != -1) {
            if((variableId == automaton.getContentId(state[instanceId])) && !(graph[instanceId] instanceof DictGraph)) {
                return target[instanceId];
            }
            
            instanceId = getPreviousInstance(instanceId);
        }
        
        return -1;
    }
    
    public final int searchNodeForState(int stateId, int instanceId) {
        instanceId = searchInstanceForState(stateId, instanceId);
        if(instanceId == -1) {
            return -1;
        }
        return target[instanceId];
    }
    
    
    
    /**
     * Matches on the content id of each instance's state, so different states bound to the same
     * variable content all match.
     */
    public final int searchInstanceForVariableId(int instanceId,
                                           int variableId,
                                           AutomatonGraph automaton) {
        while(instanceId != -1) {
            if(variableId == automaton.getContentId(state[instanceId])) {
                return instanceId;
            }
            
            instanceId = getPreviousInstance(instanceId);
        }
        
        return -1;
    }
    
    public final IGraph searchGraphForVariableId(int instanceId,
                                         int variableId,
                                         AutomatonGraph automaton) {
        instanceId = searchInstanceForVariableId(instanceId, variableId, automaton);
        if(instanceId == -1) {
            return null;
        }
        return getGraph(instanceId);
    }
    
    public final int searchTargetForVariableId(int instanceId,
                                               int variableId,
                                               AutomatonGraph automaton) {
        instanceId = searchInstanceForVariableId(instanceId, variableId, automaton);
        if(instanceId == -1) {
            return -1;
        }
        return target[instanceId];
    }
    
    /**
     * stateNode is an automaton state; its content id is the variable searched for.
     */
    public final int searchTargetForStateVariable(int instanceId,
                                                  int stateNode,
                                                  AutomatonGraph automaton) {
        int variableId = automaton.getContentId(stateNode);
        return searchTargetForVariableId(instanceId, variableId, automaton);
    }
    
    /**
     * Returns the IndexedMap id of the content of the target node bound to the variable. Any
     * exception thrown while reading the content or mapping it yields -1, the same value as an
     * unbound variable.
     */
    public final int searchTargetContentForVariableId(int instanceId,
                                                      int variableId,
                                                      AutomatonGraph automaton) {
        instanceId = searchInstanceForVariableId(instanceId, variableId, automaton);
        if(instanceId == -1) {
            return -1;
        }
        IGraph graph = getGraph(instanceId);
        try {
            return IndexedMap.getId(graph.getContent(target[instanceId]));
        } catch(Exception e) {
            return -1;
        }
    }
    
    public final int searchTargetContentForStateVariable(int instanceId,
                                                         int stateId,
                                                         AutomatonGraph automaton) {
        int variableId = automaton.getContentId(stateId);
        return searchTargetContentForVariableId(instanceId, variableId, automaton);
    }
    
    /**
     * True when some instance on the chain, from instanceId back to the root, binds a variable
     * state to graphNode and that variable's content id differs from the one of stateId. A binding
     * of the same variable to the node does not count.
     */
    public boolean nodeIsAlreadyInstanced(
            int graphNode,
            int stateId,
            int instanceId,
            AutomatonGraph automaton) {
        while(instanceId != -1) {
            if(
                    (automaton.isVariable(state[instanceId]))
                    && (target[instanceId] == graphNode)
                    && (automaton.getContentId(state[instanceId]) != automaton.getContentId(stateId))
            ) {
                return true;
            }
            
            instanceId = getPreviousInstance(instanceId);
        }
        return false;
    }
    
    /**
     * Decides whether graphNode is already bound, in the same scope, to a different variable. The
     * bound variable is read from a reference state: the incoming state for the four bind-in
     * operations, the second outgoing state for the four bind-out operations. Any other operation
     * returns false at once.
     */
    public boolean isAlreadyInstancedAtTheSameScope(int graphNode, int stateNode, int instanceNodeId, AutomatonGraph automaton) {
        int refState = -1;
        if(automaton.getOperation(stateNode) == AutomatonGraph.BIND_IN
            	|| automaton.getOperation(stateNode) == AutomatonGraph.BIND_IN_RS
            	|| automaton.getOperation(stateNode) == AutomatonGraph.REC_BIND_IN
            	|| automaton.getOperation(stateNode) == AutomatonGraph.REC_BIND_IN_RS) {
            refState = automaton.getInc(stateNode);
        } else if(automaton.getOperation(stateNode) == AutomatonGraph.BIND_OUT
            	|| automaton.getOperation(stateNode) == AutomatonGraph.BIND_OUT_RS
            	|| automaton.getOperation(stateNode) == AutomatonGraph.REC_BIND_OUT
            	|| automaton.getOperation(stateNode) == AutomatonGraph.REC_BIND_OUT_RS
            	) {
            refState = automaton.getOutNodes(stateNode)[1];
        } else {
            return false;
        }
	    int varContentId = automaton.getContentId(refState);
	    
	    int scope = automaton.getScopeCode(stateNode);
	    // The walk starts at the previous instance, so instanceNodeId itself is never compared.
	    int previous = getPreviousInstance(instanceNodeId);
	    while (previous != -1) {
	    	// Only instances whose state carries a scope code equal to that of stateNode are
	    	// examined.
	    	if(automaton.hasScopeCode(state[previous]) && (scope == automaton.getScopeCode(state[previous]))) {
	    		
	    		int previousState = getState(previous);
	    		int previousRefState = -1;
			    if(automaton.getOperation(previousState) == AutomatonGraph.BIND_IN
			    		|| automaton.getOperation(previousState) == AutomatonGraph.BIND_IN_RS
			    		|| automaton.getOperation(previousState) == AutomatonGraph.REC_BIND_IN
			    		|| automaton.getOperation(previousState) == AutomatonGraph.REC_BIND_IN_RS) {
				    previousRefState = automaton.getInc(previousState);
			    } else if(automaton.getOperation(previousState) == AutomatonGraph.BIND_OUT
					    || automaton.getOperation(previousState) == AutomatonGraph.BIND_OUT_RS
					    || automaton.getOperation(previousState) == AutomatonGraph.REC_BIND_OUT
					    || automaton.getOperation(previousState) == AutomatonGraph.REC_BIND_OUT_RS
			    		) {
				    previousRefState = automaton.getOutNodes(previousState)[1];
			    } else {
			    	// A same-scope instance whose operation is not a bind is skipped; previous
			    	// must advance before continue, or the loop would not progress.
			    	previous = getPreviousInstance(previous);
			    	continue;
			    }
			    
		        if(varContentId != automaton.getContentId(previousRefState)) {
		        	// The node is looked up from instanceNodeId, so the nearest instance with that
		        	// state gives it, which may be newer than previous.
		        	if(graphNode == searchNodeForState(state[previous], instanceNodeId)) {
		        		return true;	
		        	}
		        }
	    	}
	    	previous = getPreviousInstance(previous);
	    }
	    return false;
    }
    
    
    @Override
    public InstanceGraph clone() {
        InstanceGraph copy = new InstanceGraph();
        copy.size = size;
        
        copy.state = new int[size];
        System.arraycopy(state, 0, copy.state, 0, size);
        
        copy.target = new int[size];
        System.arraycopy(target, 0, copy.target, 0, size);
        
        copy.graph = new IGraph[size];
        System.arraycopy(graph, 0, copy.graph, 0, size);
        
        copy.previous = new int[size];
        System.arraycopy(previous, 0, copy.previous, 0, size);
        
        copy.refCount = new int[size];
        System.arraycopy(refCount, 0, copy.refCount, 0, size);
        
        copy.freedCount = freedCount;
        copy.freedInstances = new int[freedInstances.length];
        System.arraycopy(freedInstances, 0, copy.freedInstances, 0,
                freedInstances.length);
        copy.lastInstanceNodeId = lastInstanceNodeId;
        
        copy.m_final = new ArrayList<>(m_final);
        copy.m_continue = new HashSet<Integer>(m_continue);

        return copy;
    }
    
    @Override
    public String toString() {
        String str = "{";
        str += "\nSize: " + size;
        // Arrays.toString prints whole arrays, including unused capacity past size.
        str += "\nState: " + Arrays.toString(state);
        str += "\nTarget: " + Arrays.toString(target);
        str += "\nIn: " + Arrays.toString(previous);
        str += "\nCount: " + Arrays.toString(refCount);
        str += "\nFree: " + Arrays.toString(freedInstances);
        str += "\nFinal: " + m_final;
        str += "\nContinue: " + m_continue;
        str += "\n}";
        return str;
    }
    
    /**
     * Final instances are shown as their state ids, sorted, so two graphs whose final instances
     * have the same states print the same whatever their ids or order.
     */
    public String toReducedString() {
        ArrayList<Integer> finalStates = new ArrayList<>();
        for(int idx : m_final) {
            finalStates.add(state[idx]);
        }
        
        String str = "{";
        Collections.sort(finalStates);
        str += "\nFinalStates: " + finalStates;
        str += "\n}";
        return str;
    }
    
    public String getInstanceInfo(int instanceNodeId) {
        String info = "";
        info += "Previous: " + getPreviousInstance(instanceNodeId) + "\n";
        info += "State: " + getState(instanceNodeId) + "\n";
        info += "Target: " + getNode(instanceNodeId) + "\n";
        return info;
    }
    
    /**
     * Describes the automaton state held by the instance, using the given automaton.
     */
    public String getStateInfo(int instanceNodeId, AutomatonGraph automaton) {
        String info = "";
        int stateId = getState(instanceNodeId);
        info += "State: " + stateId + "\n";
        info += "Operation: " + automaton.getOperation(stateId) + "\n";
        info += "Type: " + automaton.getType(stateId) + "\n";
        info += "Content: " + automaton.getContent(stateId) + "\n";
        return info;
    }
    
    /**
     * The "State:" label here prints the target node id, read from the graph passed in.
     */
    public String getTargetInfo(int instanceNodeId, IGraph graph) {
        String info = "";
        int targetId = getNode(instanceNodeId);
        info += "State: " + targetId + "\n";
        info += "Type: " + graph.getType(targetId) + "\n";
        info += "Content: " + graph.getContent(targetId) + "\n";
        return info;
    }

    public String getInstanceFullInfo(int instanceNodeId, AutomatonGraph automaton, IGraph graph) {
        return getInstanceInfo(instanceNodeId)
                + getStateInfo(instanceNodeId, automaton)
                + getTargetInfo(instanceNodeId, graph);
    }
    
    /**
     * Collects variable bindings by walking from instanceNodeId back to the root, offering each
     * one to the RuleInstance from newest to oldest. Only instances whose state is a variable are
     * used, keyed by that state's content; those whose target node has type DELETED in their graph
     * are left out.
     */
    public RuleInstance extractVariableValues(int instanceNodeId, AutomatonGraph automaton) {
        RuleInstance map = new RuleInstance();
        
        while(instanceNodeId != -1) {
            int stateId = state[instanceNodeId];
            
            if(automaton.isVariable(stateId)) {
                StateInstance substitution = new StateInstance(this, instanceNodeId);
                if(substitution.graph.getType(substitution.node) != IGraph.DELETED) {
                    map.putStateInstance(automaton.getContent(stateId),
                            substitution);
                }
            }
            
            instanceNodeId = getPreviousInstance(instanceNodeId);
        }
        
        return map;
    }
    
    /**
     * The graph passed to nodeToString is the one stored for this instance, not a parameter.
     */
    public String instanceNodeToString(int instanceNodeId, AutomatonGraph automaton) {
        int stateId = state[instanceNodeId];
        int graphNodeId = target[instanceNodeId];
        IGraph graph = getGraph(instanceNodeId);
        
        String str = "";
        str += "isntNodeId: " + instanceNodeId + "\n";
        str += "\n";
        str += automaton.nodeToString(stateId);
        str += graph.nodeToString(graphNodeId);
        
        return str;
    }

    /**
     * Builds Graphviz DOT text in two passes over ids below size, skipping freed slots. The first
     * pass writes one labelled node per instance, boxed when final, a diamond when only continue,
     * and collects for each instance the instances created from it. The second pass writes an edge
     * from each instance to those children, so edges point from older to newer instances.
     */
    public String toDOT() {
        String str = "digraph {";
        
        HashMap<Integer, ArrayList<Integer>> inc = new HashMap<Integer, ArrayList<Integer>>();
        
        for(int nodeId = 0; nodeId < size(); ++nodeId) {
            if (state[nodeId] == -1) {
            	continue;
            }
        	
           	str += "" + nodeId;
            str += "[";
            str += "label=\"Id: " + nodeId;
    		str += "\\nState: " + state[nodeId];
    		str += "\\nTarget: " + target[nodeId];
    		str += "\\nCount: " + refCount[nodeId];
    		str += "\"";
            // contains is a linear scan of the final list for each node; a final instance takes
            // the box even if it is also in the continue set.
            if (m_final.contains(nodeId)) {
            	str += ",shape=box";
            } else if (m_continue.contains(nodeId)) {
        		str += ",shape=diamond";
            }
    		str += "];";            

    		if (previous[nodeId] != -1) {
    			// A reused id may have a previous instance with a higher id, whose list is made here.
    			inc.computeIfAbsent(previous[nodeId], k -> new ArrayList<>()).add(nodeId);
    		}
    		// An instance with no children still gets an empty list, which the second pass writes
    		// as a bare id.
    		inc.putIfAbsent(nodeId, new ArrayList<>());
        }

        for(int nodeId = 0; nodeId < size(); ++nodeId) {
            if (state[nodeId] == -1) {
            	continue;
            }
            str += "" + nodeId;
            ArrayList<Integer> outNodes = inc.get(nodeId);
            // The null check covers ids first met in the second pass, and the empty check leaves
            // childless instances without an edge list.
            if(outNodes != null && !outNodes.isEmpty()) {
            	str += " -> { " + outNodes.get(0);
            	for(int index = 1; index < outNodes.size(); ++index) {
            		str += "; " + outNodes.get(index);
            	}
                str += "}";
            }
            str += ";";
        }
        str += "}";
        return str;
    }

    /**
     * Membership is checked in the same set that addContinue fills.
     */
    public boolean isContinue(int instanceNode) {
        return m_continue.contains(instanceNode);
    }
}
