/*
 * Specialises ExecutionSetup for a test: the input graph comes from the TestSpecs, and the name
 * and the expected graphs per grammar name are read from the specs on each call.
 */
package edu.ralletra.taln.buddy.model.execution;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;

import java.util.Map;

public class TestSetup extends ExecutionSetup {
    private final TestSpecs specs;

    public TestSetup(ISlimProject project, TestSpecs specs) {
        super(project, specs.getInput());
        this.specs = specs;
    }

    @Override
    public String getName() {
        return specs.getName();
    }

    public Map<String, IStructureGraph> getExpected() {
        return specs.getExpected();
    }

    @Override
    public String toString() {
        return getName();
    }
}
