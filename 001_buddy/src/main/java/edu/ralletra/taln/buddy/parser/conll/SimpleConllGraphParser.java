/*
 * Gathers each graph the inherited parser reports as completed into one list that callers read
 * afterwards.
 */
package edu.ralletra.taln.buddy.parser.conll;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraph;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.List;

public class SimpleConllGraphParser extends AbstractConllGraphParser {
	
	private List<IStructureGraph> list = new ArrayList<IStructureGraph>();

	public List<IStructureGraph> getResults() {
		// Returns the live internal list rather than a copy, so results accumulate across parses
		// and changes made by callers affect it.
		return list;
	}

	@Override
	protected void onGraphCompleted(StructureGraph graph) throws MATEException {
		list.add(graph);
	}
}
