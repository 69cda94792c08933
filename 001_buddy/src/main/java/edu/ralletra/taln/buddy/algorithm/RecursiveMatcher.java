package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 
 * Performs the matching that serves as the basis for the calculation of GEA. This is the core of BUDDY.
 */

public final class RecursiveMatcher implements INodeProvider, IMatcher {

    private static Logger logger = Logger.getLogger(RecursiveMatcher.class);

    /**
     * Public and mutable; a change affects every matcher and must happen before match, since the
     * worker list is sized and filled by this count.
     */
    public static int NUM_THREADS = 3;

    /**
     *
     * The number of nodes processed in this matching process.
     *
     */
    public int processedNodes;

    /**
     *
     * The input graph.
     *
     */
    public IGraph sourceGraph;

    private ArrayList<Callable<InstanceGraph>> workerList;

    private ArrayList<InstanceGraph> initialInstanceGraphList;

    /**
     * Null when registerMappings is false; one map is shared by all workers of this matcher, hence
     * the concurrent map.
     */
    private ConcurrentMap<Integer, Integer> mappedSet;
    private boolean hasMatches;

    private Map<String, Object> resources;

    private boolean allowOverlaps = false;

    public RecursiveMatcher() {
        this(false, true);
    }

    public RecursiveMatcher(boolean allowOverlaps) {
        this(allowOverlaps, true);
    }

    public RecursiveMatcher(boolean allowOverlaps, boolean registerMappings) {

        workerList = new ArrayList<Callable<InstanceGraph>>(NUM_THREADS);
        initialInstanceGraphList = new ArrayList<InstanceGraph>();

        this.allowOverlaps = allowOverlaps;

        if (registerMappings) {
            // create the struct to store the matched nodes and rules
            // this structure is readed by every thread
            mappedSet = new ConcurrentHashMap<Integer, Integer>();
        }
    }

    /**
     * Get if Recursive Matcher has any matching rule.
     * 
     * @return true if exist any matching of any rule
     */
    @Override
    public boolean hasMatches() {

        return hasMatches;
    }

    /**
     * Get the base SourceGraph used to perform the matching.
     * 
     * @return the <code>SourceGraph</code> object
     */
    @Override
    public final synchronized IGraph getSourceGraph() {

        return sourceGraph;
    }

    @Override
    public void setResources(Map<String, Object> resources) {

        this.resources = resources;
    }

    /**
     *
     * Matches the KB rules against a source graph.
     *
     *
     * @param automaton the KB rules as automaton
     * @param iteration the number of the current iteration
     * @param cluster the cluster where the matchings are stored
     * @param source the source graph
     * @return the matching results, never null
     * @throws MatchOverlapException if there is an overlap in the matching process
     * @throws InterruptedException if is interrupted the thread
     * @throws ExecutionException
     */

    @Override
    public final ArrayList<InstanceGraph> match(AutomatonGraph automaton, int iteration,
            IGraph source, NewCluster cluster)
            throws MatchOverlapException, InterruptedException, ExecutionException {

        processedNodes = 0;

        this.sourceGraph = source;

        hasMatches = false;

        // A fresh alreadyMatched map is created only at iteration 1; other iterations keep the
        // cluster's existing map.
        if (iteration == 1) {

            cluster.alreadyMatched = new ConcurrentHashMap<>();
        }

        if (logger.isDebugEnabled()) {

            logger.debug("matching level: " + iteration);
        }

        // number of parallel processes
        ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);

        ArrayList<Future<InstanceGraph>> list = new ArrayList<Future<InstanceGraph>>();

        for (int idx = 0; idx < NUM_THREADS; idx++) {

            Callable<InstanceGraph> worker;

            // if no workers exist, create a new one. each worker stores an isolated automaton_instance processing part
            // else, we can reuse generated workers and isolated automaton_instance processing parts as a memory pool
            if (workerList.size() <= idx) {

                worker = new RecursiveMatcherWorker(this, automaton, source, cluster, mappedSet, resources, allowOverlaps);
            }
            else {

                // The stored chunk is cleaned and a clone handed to a new worker, so the stored
                // chunk stays available for later calls.
                worker = workerList.remove(idx);
                InstanceGraph initialInstanceGraph = initialInstanceGraphList.get(idx);

                initialInstanceGraph.cleanup();

                worker = new RecursiveMatcherWorker(this, automaton, sourceGraph, initialInstanceGraph.clone(),
                        cluster, mappedSet, resources, allowOverlaps);
            }

            // Keeps worker indices aligned with the stored chunk indices.
            workerList.add(idx, worker); // this worker and its part of automaton_instance can be reused

            Future<InstanceGraph> submit = executor.submit(worker);
            list.add(submit);
        }

        ArrayList<InstanceGraph> instances = new ArrayList<InstanceGraph>();

        try {
            for (Future<InstanceGraph> future : list) {

                InstanceGraph instance = future.get(); // automata instances are aggregated in this instance

                instances.add(instance);

                // Becomes true once any worker's instance graph has a final state, and stays true.
                hasMatches = hasMatches || instance.getFinalStates().size() > 0;

                // first call, whatever its iteration: the workers were just created
                if (initialInstanceGraphList.size() < workerList.size()) {

                    // store automaton_instance chunks for reuse
                    initialInstanceGraphList.add(instance);
                }
            }
        }
        catch (InterruptedException e) {
            // processing interrupted
            throw e;
        }
        catch (ExecutionException e) {

            // maximize debug traces
            e.printStackTrace();

            // A MatchOverlapException from a worker is unwrapped and rethrown so callers can catch
            // it by type; other causes stay wrapped.
            Throwable cause = e.getCause();

            if (cause instanceof MatchOverlapException) {

                logger.debug("RuleId: " + ((MatchOverlapException) cause).getOverlapingRuleId());
                throw (MatchOverlapException) cause;
            }
            else {
                throw e;
            }
        }
        finally {
            // Runs on every path, including failures; tasks already submitted still run to
            // completion.
            executor.shutdown();
        }

        return instances;
    }

    /**
     * Obtains up to [maxNodes] elements to process concurrently.
     * 
     * Each time this method is called, a block of nodes is taken from the current pending to process set and 
     * assigned to one Matcher.
     *
     * @param maxNodes the number of nodes to retrieve
     * @return an array of integer with a block of elements to process in the parallel matching step.
     */
    public final synchronized int[] getNodesToMatch(int maxNodes) {

        int[] list = new int[maxNodes];

        return getNodesToMatch(list);
    }

    /**
     * Obtains up to [nodeList.length] elements to process concurrently.
     * 
     * Each time this method is called, a block of nodes is taken from the current pending to process set and 
     * assigned to one Matcher.
     *
     * @param nodeList the array to fill with the retrieved node ids
     * @return an array of integer with a block of elements to process in the parallel matching step.
     */
    public final synchronized int[] getNodesToMatch(int[] nodeList) {

        int maxNodes = nodeList.length;
        int totalNodes = sourceGraph.size();

        // retrieve [maxNodes] elements sequentially starting from processedNodes pointer 
        int idx;
        // Node ids are handed out as consecutive integers from 0 to size-1. Example: 10 nodes,
        // processedNodes 8, array of 4 gives [8, 9, -1, old value].
        for (idx = 0; idx < maxNodes && processedNodes < totalNodes; idx++) {
            nodeList[idx] = processedNodes;
            processedNodes++;
        }

        // set to -1 first free cell
        if (idx < nodeList.length) {
            nodeList[idx] = -1;
        }

        return nodeList;
    }

    /**
     * @return true if there exists any node to match, false otherwise
     */
    @Override
    public synchronized boolean hasUnprocessedNodes() {

        return processedNodes < sourceGraph.size();
    }

    /**
     * Returns up to [maxNodes] nodes from the set of unprocessed nodes
     * @return 
     */
    @Override
    public final synchronized int[] getUnprocessedNodeSet(int maxNodes) {

        int[] nodeList = new int[maxNodes];

        return getNodesToMatch(nodeList);
    }

    /**
     * Returns all the unprocessed nodes contained in the set of unprocessed nodes ignoring limit fixed
     * @return 
     */
    @Override
    public final synchronized int[] getAllNodes() {

        // Sized to the graph, so every remaining node fits, with at most one -1 after them.
        return getUnprocessedNodeSet(sourceGraph.size());
    }
}
