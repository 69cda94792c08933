/*
 * Content expression over an ordered list of node ids, with a name kept as its IndexedMap id. Only
 * the first listed node counts as needed, so the list must be non-empty before getNeededVars, else
 * get(0) throws.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.IndexedMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DictExpression extends ContentExpression {
	int name;

	public DictExpression(String name) {
		super(new ArrayList<Integer>());
		this.name = IndexedMap.put(name);
	}

	public int getName() {
		return this.name;
	}

	public void setName(int name) {
		this.name = name;
	}

	public ArrayList<Integer> getNodeList() {
		return (ArrayList<Integer>) m_nodes;
	}

	public Set<Integer> getNeededVars() {
		HashSet<Integer> s = new HashSet<Integer>();
		s.add((((ArrayList<Integer>) m_nodes).get(0)));
		return s;
	}
}
