/*
 * Runs a pipeline of rule automata over a graph, each automaton's output graph becoming the next
 * one's input. For one automaton, a matcher and a builder alternate over a shared cluster, match
 * then build, until a round finds no matches or the iteration limit is reached. The cluster's
 * partial result is then optionally linearised into one ordering. Package-private hooks around the
 * whole graph, each automaton and each iteration let subclasses observe or log progress. Errors
 * are tagged with the automaton that raised them before they leave.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.Builder;
import edu.ralletra.taln.buddy.algorithm.Correlator;
import edu.ralletra.taln.buddy.algorithm.IMatcher;
import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.algorithm.NewCluster;
import edu.ralletra.taln.buddy.algorithm.RecursiveMatcher;
import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.util.GraphLinearizer;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Applies the automata in map order, feeding each one's output graph to the next.
 */
public class BasicProcessor {

    private static final Logger logger = Logger.getLogger(BasicProcessor.class);

    /**
     * A LinkedHashMap keeps insertion order, so the automata run in the order they were put in the
     * map.
     */
    private final LinkedHashMap<String, Automata> automataMap;
    private final int maxIterations;

    public BasicProcessor(LinkedHashMap<String, Automata> automataMap, int maxIterations) {
        this.automataMap = automataMap;
        this.maxIterations = maxIterations;
    }

    public Iterable<Automata> getAutomatas() {
        return automataMap.values();
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * No-op hooks, so subclasses override only what they need.
     */
    void beforeProcessingGraph(IGraph inputGraph) {
    }

    void afterProcessingGraph(IGraph inputGraph, IGraph outputGraph) {
    }

    void beforeExecuteGrammar() {
        if (logger.isDebugEnabled()) {
            logger.debug("Running for " + getMaxIterations() + " iterations at most.");
        }
    }

    /**
     * Called once per automaton, with its output graph, or with the error that stopped it, which
     * is thrown on from here.
     */
    void afterExecuteGrammar(IGraph inputGraph, IGraph outputGraph, Automata automata, MATEException me) throws MATEException {
        //Dummy method, should be overwritten by subclasses if needed.
        if (me != null) {
            // By default an error is passed straight on. Output is then null.
            throw me;
        }
    }

    void beforeIteration(int iteration) {
        if (logger.isDebugEnabled()) {
            logger.debug("------------------------------");
            logger.debug("Start iteration " + iteration + "...");
        }
    }

    void afterIteration(IGraph inputGraph, IGraph partialResult, List<InstanceGraph> instanceList, Correlator correlation, Automata automata) {
        if (logger.isDebugEnabled()) {
            logger.debug("End iteration...");
        }
    }

    public IGraph processGraph(IGraph inputGraph) throws MATEException {
        beforeProcessingGraph(inputGraph);
        // With an empty map the input graph itself comes back unchanged.
        IGraph graph = inputGraph;
        for (Automata automata : getAutomatas()) {

            graph = executeGrammar(automata, graph);
        }
        afterProcessingGraph(inputGraph, graph);

        return graph;
    }

    public IGraph executeGrammar(Automata automata, IGraph inputGraph) throws MATEException {
        beforeExecuteGrammar();

        IMatcher matcher;
        // Each automaton gets a fresh matcher, cluster and builder, so no match state leaks
        // between grammars. Overlap tolerance is set per automaton.
        matcher = new RecursiveMatcher(automata.allowOverlaps());
        if (automata.getResources() != null) {
            matcher.setResources(automata.getResources());
        }

        NewCluster cluster = new NewCluster();
        Builder builder = new Builder();

        IGraph result;
        try {
            int iteration = 0;
            // The do-while always runs one iteration. The condition stops after maxIterations - 1
            // runs. With 50, iterations 0 to 48 run, which is 49. A limit of 1 or less still gives
            // one run.
            do {
                doIteration(matcher, builder, cluster, automata, inputGraph, iteration);
                iteration++;
            } while (matcher.hasMatches() && iteration < getMaxIterations() - 1);

            result = cluster.partialResult;

            if (automata.doLinearization()) {
                GraphLinearizer linearizer = new GraphLinearizer(result);

                if (logger.isDebugEnabled()) {
                    logger.debug("Planned " + linearizer.getPlans().size() + " linearizations!");
                }

                // Only one linearisation is requested, and its first graph replaces the unordered
                // result.
                List<IGraph> linRes = linearizer.generate(1);
                result = linRes.get(0);
            }
        } catch (MATEException me) {
            // The hook gets null output and the error. The default hook rethrows it, so the next
            // line matters only when an override returns normally.
            afterExecuteGrammar(inputGraph, null, automata, me);
            throw me;
        }

        // Reached only on success, so the hook is called once per automaton, either here or in the
        // catch.
        afterExecuteGrammar(inputGraph, result, automata, null);
        return result;
    }

    private void doIteration(final IMatcher matcher, final Builder builder, NewCluster cluster, Automata automata, IGraph inputGraph, int iteration) throws MATEException {
        beforeIteration(iteration);

        try {
            // Variable bindings from the previous iteration must not carry over into this match.
            // The correlation is created by the first build.
            if (cluster.correlation != null) {
                // Clears the bindings map in place, keeping the correlation itself across
                // iterations.
                cluster.correlation.varsMap.clear();
            }

            ArrayList<InstanceGraph> instances = matcher.match(automata.leftAutomaton, iteration, inputGraph, cluster);

            if (logger.isTraceEnabled()) {
                for (InstanceGraph instance : instances) {
                    logger.trace(instance.toDOT());
                }
            }

            // Build while there are matches, and at least once so a partial result exists.
            if (matcher.hasMatches() || cluster.partialResult == null) {
                // Rebinds only this method's local reference. The caller keeps its own cluster
                // object.
                cluster = builder.build(automata, inputGraph, cluster, instances);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("No matches! Finish iterating!");
                }
            }
            afterIteration(inputGraph, cluster.partialResult, instances, cluster.correlation, automata);
        } catch (MatchOverlapException ex) {
            // The matcher rethrows it unwrapped.
            ex.setAutomata(automata);
            // The automaton is attached so the error can report which grammar's rules overlapped.
            throw ex;
        } catch (InterruptedException ex) {
            throw new MATEException("Execution interrupted!", ex);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // An overlap raised inside a worker arrives wrapped. It is tagged before rewrapping so
            // the automaton can still be read from the cause.
            if (cause instanceof MatchOverlapException) {
                ((MatchOverlapException) cause).setAutomata(automata);
            }
            throw new MATEException("Something happened while applying grammar " + automata.getName() + "!", ex);
        }
    }
}
