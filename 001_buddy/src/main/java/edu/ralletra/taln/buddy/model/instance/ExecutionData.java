/*
 * Bundles one run's input graph, output graph and a list of per-grammar results (GrammarData); the
 * three are fixed at construction and returned by reference.
 */
package edu.ralletra.taln.buddy.model.instance;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;

import java.util.ArrayList;
import java.util.List;

public class ExecutionData {
    private final IStructureGraph input;
    private final IStructureGraph output;
    private final List<GrammarData> grammarData;

    public ExecutionData(IStructureGraph input, IStructureGraph output) {
        // Starts with an empty, growable ArrayList so that grammar results can be appended to the
        // list that getGrammarData returns.
        this(input,output,new ArrayList<GrammarData>());
    }

    public ExecutionData(IStructureGraph input, IStructureGraph output, List<GrammarData> grammarData) {
        this.input = input;
        this.output = output;
        // The caller's list is stored as given, so changes made through either reference are seen
        // by both.
        this.grammarData = grammarData;
    }

    public IStructureGraph getInput() {
        return input;
    }

    public IStructureGraph getOutput() {
        return output;
    }

    public List<GrammarData> getGrammarData() {
        return grammarData;
    }
}
