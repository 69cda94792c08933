package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.GraphD;
import edu.ralletra.taln.buddy.model.graph.GraphP;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.util.DelayedEdge;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * A Builder constructs an integrated {@value Structure} from {@value InstanceGraph} 
 * in the apply phase of an automaton, depending with which left hand side they have been
 * correlated in the matching phase. Builders are candidates for parallelization: each builder 
 * can work in the same integrated graph for each automaton. 
 */
public final class Builder implements IInstanceProvider {
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(Builder.class);
	
	/** The Constant DEFAULT_CAPACITY. */
	private static final int DEFAULT_CAPACITY = 32;
	
	/** The number of threads that are executed in paralel */
	public static final int NUM_THREADS = 1;
	
	/** instance list to be processed. */
	public ArrayList<InstanceGraph> instanceList;
	
	/** The result graph. */
	private GraphD resultGraph;
	
	/** The current next instance. */
	private int nextInstance;

	/** The automata that is being executed. */
	private Automata automata;

	/** The source graph for the current processing. */
	private IGraph sourceGraph;
		
	/**
	 * Applies the automata to the source graph, building the result graph.
	 *
	 * @param inAutomata the automata that will be applied to the source and result graph. 
	 * @param inSourceGraph the source graph. 
	 * @param cluster the cluster holding the partial result and the correlation
	 * @param instances A collection of previously calculated instance graphs
	 * @return the updated cluster
	 * @throws MATEException 
	 */
	public final NewCluster build(Automata inAutomata, IGraph inSourceGraph, 
			NewCluster cluster, ArrayList<InstanceGraph> instances) throws MATEException {
		// The state is reset on every call. getInstance hands out entries of this list to the
		// workers one at a time.
		nextInstance = 0;
		instanceList = instances;
		automata = inAutomata;
		sourceGraph = inSourceGraph;
		
		if (cluster.partialResult != null) {
			// Automaton graphs are rebound only when the partial result is a different object,
			// compared by reference, from the one used last time.
			if (resultGraph != (GraphD) cluster.partialResult) {
				resultGraph = (GraphD) cluster.partialResult;
				setAutomatonTargetGraph(automata.rightAutomaton, resultGraph);
				setAutomatonTargetGraphToRightSideElements(automata.leftAutomaton, resultGraph);
			}
		} else {//partialResult is null!
			// The result graph is created with one part per worker thread.
			resultGraph = new GraphD(Builder.NUM_THREADS);
			setAutomatonTargetGraph(automata.rightAutomaton, resultGraph);
			setAutomatonTargetGraphToRightSideElements(automata.leftAutomaton, resultGraph);
		}
		
		if (cluster.correlation == null) {
			cluster.correlation = new Correlator();
		}
		
		// Each worker writes into its own GraphP part of the shared GraphD.
		ExecutorService executor = Executors.newFixedThreadPool(Builder.NUM_THREADS);
		ArrayList<BuilderWorker> workerList = new ArrayList<BuilderWorker>();
		ArrayList<Future<Correlator>> list = new ArrayList<Future<Correlator>>();
		
		for (int idx = 0; idx < Builder.NUM_THREADS; idx ++) {
			BuilderWorker worker = new BuilderWorker(this, automata, sourceGraph, cluster.correlation, resultGraph);
			
			if (cluster.partialResult == null) {
				worker.partialResult = new GraphP(Builder.DEFAULT_CAPACITY);
				resultGraph.register(worker.partialResult);
			} else {
				// Reusing a partial result requires its GraphD to have at least NUM_THREADS parts.
				worker.partialResult = ((GraphD)cluster.partialResult).parts[idx];
			}
			
			workerList.add(idx, worker);
			Future<Correlator> submit = executor.submit(worker);
			list.add(submit);
		}
		
		Correlator correspondences = cluster.correlation;
		
		try {
			int idx = 0;
			
			if (correspondences == null) {
				correspondences = list.get(0).get();
				idx = 1;
			}
			
			for (;idx<workerList.size();idx++) {
				Future<Correlator> future = list.get(idx);
				// get() blocks until that worker finishes. Correlations are merged in worker index
				// order.
				correspondences.add(future.get());

				BuilderWorker worker = workerList.get(idx);
				// Delayed edges are applied on this thread only after their worker has finished.
				// Where the pair is already connected, the source node gets type -1 instead of a
				// duplicate edge.
				for (DelayedEdge edge : worker.delayedEdges) {
					if (areAlreadyConnected(edge.getDestination(), edge.getSource())) {
						resultGraph.setType(edge.getSource(), IGraph.DELETED);
					} else {						
						resultGraph.createEdge(edge.getSource(), edge.getDestination());
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new MATEException(e.getMessage(), e);
		} catch (ExecutionException e) {
			e.printStackTrace();
			// This unwraps the worker's exception so the MATEException carries the original cause.
			throw new MATEException(e.getCause().getMessage(), e.getCause());
		} finally {
			executor.shutdown();
		}
			
		// The cluster is updated in place: the unified correlation and the result graph replace
		// the previous values.
		cluster.correlation = Unifier.unify(sourceGraph, resultGraph, correspondences);	
		cluster.partialResult = resultGraph;
		
		if (Builder.logger.isTraceEnabled()) {
			logger.trace("\n"+correspondences);
		}
				
		return cluster;
	}
	
	/**
	 * Checks if a node is already connected with the destination node
	 * @param nodeId
	 * @param relationNodeId
	 * @return
	 */
	public boolean areAlreadyConnected(int nodeId, int relationNodeId) {
		boolean alreadyRelated = false;
		int relationType = resultGraph.getType(relationNodeId);
		// For a type 1 node, the check compares element [1] of its out nodes with that of the
		// relation node found for nodeId.
		if(relationType == IGraph.RELATION) {
			if(resultGraph.getOutNodes(relationNodeId) != null) {
				int relNodeId = Utils.searchRelationNodeId(nodeId, resultGraph.getContentId(nodeId), resultGraph);
				// No relation node found for nodeId means the pair is not connected.
				if(relNodeId == -1) return false;
				//destinatio of relationNodeId existing relation (nodeId, dstNode)
				if(resultGraph.getOutNodes(relationNodeId)[1] ==resultGraph.getOutNodes(relNodeId)[1]) {
					alreadyRelated = true;
				}
			}
		} else if (relationType == IGraph.PACKAGE) {
			if (resultGraph.getOutNodes(relationNodeId) != null) {
				// For a type 4 node, the pair counts as connected when a package is found, meaning
				// the search returned an index above -1.
				int packNodeId = Utils.searchPackage(resultGraph, nodeId, resultGraph.getOutNodes(relationNodeId)[1], true);
				alreadyRelated = packNodeId > -1;
			}
		}
		return alreadyRelated;
	}

	/**
	 * Sets the automaton target graph.
	 *
	 * @param rightAutomaton the right side of the automata
	 * @param graph the output graph
	 */
	private void setAutomatonTargetGraph(AutomatonGraph rightAutomaton,
			GraphD graph) {
		for (int idx=0;idx<rightAutomaton.size();idx++) {
			rightAutomaton.setGraph(idx, graph);
		}
	}

	/**
	 * Sets the automaton target graph contained on right side nodes.
	 *
	 * @param automaton the left side of the automata
	 * @param graph the output graph
	 */
	private void setAutomatonTargetGraphToRightSideElements(AutomatonGraph automaton,
			GraphD graph) {
		for (int idx=0;idx<automaton.size();idx++) {
			// Only nodes whose type has bit 0x20 set are pointed at the result graph.
			if ((automaton.getType(idx) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
				automaton.setGraph(idx, graph);
			}
		}
	}
	
	/**
	 * This is synchronized so concurrent workers never receive the same instance. A null return
	 * tells a worker the list is exhausted.
	 */
	@Override
	public final synchronized InstanceGraph getInstance() {		
		if (instanceList.size() > nextInstance) {
			return instanceList.get(nextInstance++);
		}
		
		return null;
	}
}
