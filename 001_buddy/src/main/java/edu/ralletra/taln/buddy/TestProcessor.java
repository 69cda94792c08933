/*
 * A BasicProcessor built straight from a list of automata rather than a project. It keys the
 * automata by name in list order and forwards each grammar result to a three-argument hook that
 * subclasses can override.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.LinkedHashMap;
import java.util.List;

public class TestProcessor extends BasicProcessor {

    /**
     * Iteration limit used when the caller gives none.
     */
    private static int DEFAULT_MAX_ITERATIONS = 50;

    public TestProcessor(List<Automata> automataList) {
        this(automataList, DEFAULT_MAX_ITERATIONS);
    }

    public TestProcessor(List<Automata> automataList, int maxIterations) {
        super(toMap(automataList), maxIterations);
    }

    /**
     * If two automata share a name, the later one replaces the earlier value but keeps the first
     * one's position in the order.
     */
    private static LinkedHashMap<String, Automata> toMap(List<Automata> automataList) {
        LinkedHashMap<String, Automata> automataMap = new LinkedHashMap<>();
        for (Automata automata : automataList) {
            automataMap.put(automata.getName(), automata);
        }
        return automataMap;
    }

    @Override
    void afterExecuteGrammar(IGraph inputGraph, IGraph outputGraph, Automata automata, MATEException me) throws MATEException {
        super.afterExecuteGrammar(inputGraph, outputGraph, automata, me);
        // Forwards only after the base handling has finished without throwing; the exception
        // argument is not passed to the simpler hook.
        afterExecuteGrammar(inputGraph, outputGraph, automata);
    }

    void afterExecuteGrammar(IGraph inputGraph, IGraph outputGraph, Automata automata) throws MATEException {
        //Dummy method, should be overwritten by subclasses if needed.
    }
}
