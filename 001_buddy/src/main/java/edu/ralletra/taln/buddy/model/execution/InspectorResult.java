/*
 * Pairs an ExecutionSetup with the ExecutionData gathered while running it.
 */
package edu.ralletra.taln.buddy.model.execution;

import edu.ralletra.taln.buddy.model.instance.ExecutionData;

public class InspectorResult {
    private final ExecutionSetup setup;
    private final ExecutionData executionData;

    public InspectorResult(ExecutionSetup setup, ExecutionData executionData) {
        this.setup = setup;
        this.executionData = executionData;
    }

    /**
     * Delegates to the setup, so a TestSetup yields the test's name rather than the input graph's
     * name.
     */
    public String getName() {
        return setup.getName();
    }

    public ExecutionSetup getSetup() {
        return setup;
    }

    public ExecutionData getExecutionData() {
        return executionData;
    }

    @Override
    public String toString() {
        return getName();
    }
}
