/*
 * Records the result of applying one automaton to an input graph: either an output graph or a
 * MATEException, plus the per-iteration data gathered during the run.
 */
package edu.ralletra.taln.buddy.model.instance;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.List;

public class GrammarData {
    
    private final IStructureGraph input;
    private final IStructureGraph output;
    private final Automata automata;
    private final List<IterationData> iterationData;
    private final MATEException exception;

    /**
     * Success case: the exception stays null, so hasException reports false.
     */
    public GrammarData(Automata automata, IStructureGraph input, IStructureGraph output, List<IterationData> iterationData) {
        this.input = input;
        this.output = output;
        this.automata = automata;
        this.iterationData = iterationData;
        exception = null;
    }

    /**
     * Failure case: the output is always null, so callers should test hasException before reading
     * it.
     */
    public GrammarData(Automata automata, IStructureGraph input, MATEException ex, List<IterationData> iterationData) {
        this.input = input;
        this.automata = automata;
        this.output = null;
        this.exception = ex;
        this.iterationData = iterationData;
    }

    public IStructureGraph getInput() {
        return input;
    }

    public IStructureGraph getOutput() {
        return output;
    }

    public Automata getAutomata() {
        return automata;
    }

    public List<IterationData> getIterationData() {
        return iterationData;
    }

    public MATEException getException() {
        return exception;
    }

    /**
     * True only when the failure constructor received a non-null exception; a null exception there
     * gives false with a null output as well.
     */
    public boolean hasException() {
        return (this.exception != null);
    }
}
