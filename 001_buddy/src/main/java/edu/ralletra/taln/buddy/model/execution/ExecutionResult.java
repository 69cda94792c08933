/*
 * Immutable pair of an ExecutionSetup and the structure graph produced from it; both references
 * are stored as given, and neither is checked for null.
 */
package edu.ralletra.taln.buddy.model.execution;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;

public class ExecutionResult {
    private final ExecutionSetup setup;
    private final IStructureGraph output;

    public ExecutionResult(ExecutionSetup setup, IStructureGraph output) {
        this.setup = setup;
        this.output = output;
    }

    public ExecutionSetup getSetup() {
        return setup;
    }

    public IStructureGraph getOutput() {
        return output;
    }
}
