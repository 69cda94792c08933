/*
 * Holds a TestSetup together with a list of per-grammar results; the list is kept by reference, so
 * later changes to it show through getLevelResults.
 */
package edu.ralletra.taln.buddy.model.execution;

import java.util.List;

public class TestResult {
    private final TestSetup setup;
    private final List<TestGrammarResult> levelResults;

    public TestResult(TestSetup setup, List<TestGrammarResult> levelResults) {
        this.setup = setup;
        this.levelResults = levelResults;
    }

    public TestSetup getSetup() {
        return setup;
    }

    public List<TestGrammarResult> getLevelResults() {
        return levelResults;
    }
}
