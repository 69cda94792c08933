package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.graph.GraphD;
import edu.ralletra.taln.buddy.model.graph.GraphP;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.DelayedEdge;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 *
 * Generates the output of the rule-pair correlation stage. The matches generated in the matching stage 
 * and the automata for every rule are required. NewBuilder.build() returns a Correlator which contains the
 * correlated nodes grouped by the knowledge rules of the KB.
 *
 */
public final class NewBuilder {

    private static Logger logger = Logger.getLogger(NewBuilder.class);

    private static final int DEFAULT_CAPACITY = 32;

    /**
     *
     * The number of workers that will participate in the correlation process.
     *
     */
    public static final int NUM_THREADS = 8;

    /**
     *
     * The list of MatchInstance waiting for processing.
     *
     */
    public ArrayList<MatchInstance> instanceList;

    /**
     *
     * The directed graph resulting from computations performed on the matches produced during the matching stage.
     *
     *
     */
    public GraphD resultGraph;

    /**
     * Cursor for getInstance only; getNodesToMatch and hasNotProcessedInstances use
     * processedInstances, so the two ways of taking instances advance independently.
     */
    private int nextInstance;
    private int processedInstances;

    /**
     *
     * Compute the correlations between the given automata hierarchically, generating a Correlator as result.
     *
     * @param leftAutomaton
     * @param rightAutomaton 
     * @param sourceGraph 
     * @param cluster
     * @param instances 
     * @return 
     * @throws MATEException if a worker fails or the wait is interrupted
     *
     */
    public final Correlator build(AutomatonGraph leftAutomaton, AutomatonGraph rightAutomaton, IGraph sourceGraph,
            NewCluster cluster, ArrayList<MatchInstance> instances) throws MATEException {

        // Resets only the getInstance cursor; processedInstances keeps its value across calls.
        nextInstance = 0;
        this.instanceList = instances;

        // store for every rule the root-equivalent terminal node (final state). 
        Hashtable<Integer, Integer> rule2Final = new Hashtable<Integer, Integer>();

        // Keyed by the rule's content id; if two final states carry the same content id, the later
        // one replaces the earlier.
        for (Integer finalState : rightAutomaton.getFinalStates()) {

            int ruleId = rightAutomaton.getContentId(finalState);
            rule2Final.put(ruleId, finalState);
        }

        // if partial result detected, append to it
        if (cluster.partialResult != null) {
            // An existing partial result must be a GraphD with at least NUM_THREADS parts, one per
            // worker index.
            resultGraph = (GraphD) cluster.partialResult;
        }
        else {
            // generate a new partial result graph for the cluster
            resultGraph = new GraphD(NUM_THREADS);
        }

        // number of parallel workers to start
        ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);

        ArrayList<NewBuilderWorker> workerList = new ArrayList<NewBuilderWorker>();

        ArrayList<Future<Correlator>> list = new ArrayList<Future<Correlator>>();
        // All workers share rule2Final and take instances from this builder through the
        // synchronized getInstance, so each instance goes to exactly one worker.
        for (int idx = 0; idx < NUM_THREADS; idx++) {

            NewBuilderWorker worker = new NewBuilderWorker(this, leftAutomaton, rightAutomaton, sourceGraph, rule2Final);

            // Registering makes each worker's GraphP a part of resultGraph, so edges between nodes
            // of different parts can later be created on resultGraph.
            if (cluster.partialResult == null) {

                // if no partial results exist, generate a new partial result GraphP for each worker
                worker.partialResult = new GraphP(DEFAULT_CAPACITY);
                // register the new result graph to the result graph
                resultGraph.register(worker.partialResult);
            }
            else {
                // else, assign to every worker a part of the existing graph
                worker.partialResult = ((GraphD) cluster.partialResult).parts[idx];
            }

            workerList.add(idx, worker);

            Future<Correlator> submit = executor.submit(worker);
            list.add(submit);
        }

        Correlator correspondences = null;
        try {
            // Futures are read in submission order; get blocks until that worker has finished, so
            // its delayedEdges list is complete and no longer written when read here.
            Future<Correlator> future = list.get(0);

            correspondences = future.get();

            // compute delayed edges of the first worker
            for (DelayedEdge edge : workerList.get(0).delayedEdges) {
                // Delayed edges are created on this thread, one worker at a time, because they
                // reach nodes outside the worker's own part.
                resultGraph.createEdge(edge.getSource(), edge.getDestination());
            }

            // build a unique correspondence collector to process the tasks outputs
            for (int idx = 1; idx < workerList.size(); idx++) {
                future = list.get(idx);

                // Every worker's result is merged into the first worker's Correlator, which is the
                // one returned.
                correspondences.add(future.get());

                // compute delayed edges
                NewBuilderWorker worker = workerList.get(idx);
                for (DelayedEdge edge : worker.delayedEdges) {
                    resultGraph.createEdge(edge.getSource(), edge.getDestination());
                }
            }

            // all the tasks have finished
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            throw new MATEException(e.getMessage(), e);
        }
        catch (ExecutionException e) {
            e.printStackTrace();
            throw new MATEException(e.getCause().getMessage(), e.getCause());
        }
        finally {
            executor.shutdown();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("\n" + correspondences);
        }

        return correspondences;
    }

    /**
     * Returns a single MatchInstance instance from the list of instances.
     *
     * @return the next instance in the instance list.
     */
    public final synchronized MatchInstance getInstance() {

        // return the next instance in the list and increase the pointer to the next instance
        if (instanceList.size() > nextInstance) {
            // Post-increment hands out each index once; synchronized because all workers call this
            // concurrently.
            return instanceList.get(nextInstance++);
        }
        return null;
    }

    /**
     * Obtains up to [maxInstances] elements to process concurrently.
     * 
     * This method is a synchronized fast alternative to getInstance() method, 
     * each time this method is called, a block of matching instances is taken from the current pending to process set and 
     * assigned to one of the computation threads.
     *
     * @param maxInstances the number of instances to retrieve
     * @return an array with a block of elements to process in the parallel step.
     */
    public final synchronized MatchInstance[] getNodesToMatch(int maxInstances) {

        MatchInstance[] list = new MatchInstance[maxInstances];

        return getNodesToMatch(list);
    }

    /**
     * Obtains up to [instanceList.length] elements to process concurrently.
     * 
     * This method is a synchronized fast alternative to getInstance() method, 
     * each time this method is called, a block of matching instances is taken from the current pending to process set and 
     * assigned to one of the computation threads.
     *
     * @param instanceList the array to fill with the retrieved instances
     * @return an array with a block of elements to process in the parallel step.
     */
    public final synchronized MatchInstance[] getNodesToMatch(MatchInstance[] instanceList) {

        int maxInstances = instanceList.length;
        int totalInstances = this.instanceList.size();

        // retrieve [maxInstances] elements sequentially starting from processedInstances pointer 
        int idx;
        // Example: 10 instances, processedInstances 8, array of 4: cells 0 and 1 get instances 8
        // and 9, cell 2 becomes null, cell 3 keeps its old value.
        for (idx = 0; idx < maxInstances && processedInstances < totalInstances; idx++) {
            instanceList[idx] = this.instanceList.get(processedInstances);
            processedInstances++;
        }

        // set to null first free cell
        if (idx < instanceList.length) {
            instanceList[idx] = null;
        }

        return instanceList;
    }

    /**
     * @return true if there exists any instance to match, false otherwise
     */
    public synchronized boolean hasNotProcessedInstances() {

        return processedInstances < instanceList.size();
    }

    /**
     * Returns all the unprocessed instances
     * @return 
     */
    public final synchronized MatchInstance[] getAllInstances() {

        // Sized to the whole list, so every remaining instance fits, with at most one null after
        // them.
        return getNodesToMatch(instanceList.size());
    }
}
