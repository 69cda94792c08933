package edu.ralletra.taln.buddy.model.execution;

/**
 * The result of one grammar in a test run.
 */
public class TestGrammarResult {
}
