/*
 * Bundles a project with the input structure graph to run on it. The name used by getName and
 * toString is read from the input graph on each call, and TestSetup overrides it.
 */
package edu.ralletra.taln.buddy.model.execution;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;

public class ExecutionSetup {
    private final ISlimProject project;
    private final IStructureGraph input;

    public ExecutionSetup(ISlimProject project, IStructureGraph input) {
        this.project = project;
        this.input = input;
    }

    public String getName() {
        return input.getName();
    }

    public ISlimProject getProject() {
        return project;
    }

    public IStructureGraph getInput() {
        return input;
    }

    @Override
    public String toString() {
        return getName();
    }
}
