/*
 * Supplies a concrete processor whose six lifecycle hooks, around graph processing, grammar
 * execution and each iteration, all do nothing.
 */
package edu.ralletra.taln.buddy;

public class Processor extends AbstractProcessor {
	@Override
	void afterProcessingGraph() {
		
	}
	
	@Override
	void beforeProcessingGraph() {
		
	}
	
	@Override
	void afterExecuteGrammar() {
		
	}
	
	@Override
	void beforeExecuteGrammar() {	
		
	}
	
	@Override
	void afterIteration() {
		
	}
	
	@Override
	void beforeIteration() {
		
	}
}
