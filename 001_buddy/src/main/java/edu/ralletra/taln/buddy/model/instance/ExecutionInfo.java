/*
 * Records which rules were applied, each with its list of rule instances, alongside an input
 * graph, an output graph and an integer-to-set correspondence map. toString renders every rule as
 * its name followed by one bracketed line per instance, listing variables in sorted order with
 * each state formatted at the rule's source or target level, depending on which graph the state
 * belongs to.
 */
package edu.ralletra.taln.buddy.model.instance;

import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ExecutionInfo {
	
	public IStructureGraph inputGraph;
	public IStructureGraph outputGraph;
	public HashMap<Integer, HashSet<Integer>> correspondences;
	
	/**
	 * Only this map starts non-null; the graphs and correspondences stay null until assigned.
	 */
	public HashMap<Rule, ArrayList<RuleInstance>> appliedRules = new HashMap<>();
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<Rule, ArrayList<RuleInstance>>> i = appliedRules.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Rule, ArrayList<RuleInstance>> entry = i.next();
			Rule rule = entry.getKey();
			sb.append(rule.getName());
			sb.append("= {");
			// The indent equals the width of "name= {", so later instance lines line up under the
			// first "[". For example, rule "R1" gives "R1= {", which is 5 characters, so the
			// indent is 5 spaces.
			String shift = StringUtils.repeat(" ", rule.getName().length() + 3);
			for (Iterator<RuleInstance> j = entry.getValue().iterator(); j.hasNext();) {
				RuleInstance instance = j.next();
				sb.append('[');
				ArrayList<String> keys = new ArrayList<String>(instance.getVariables());
				// Sorting a copy gives a stable variable order, since HashMap key order is
				// unspecified, and it leaves the instance's own key set untouched.
				Collections.sort(keys);
				for (Iterator<String> k = keys.iterator(); k.hasNext();) {
					String var = k.next();
					sb.append(var).append("=");
					StateInstance stateInstance = instance.getStateInstance(var);
					// The graph test compares references, so any state not holding this exact
					// input graph object is formatted with the target level.
					MTTLevel level;
					// Choose the correct graph for looking up the main attribute
					if (stateInstance.graph == inputGraph)
						level = rule.getSourceLevel();
					else
						level = rule.getTargetLevel();
					sb.append(stateInstance.toString(level));
					if (k.hasNext()) {
						sb.append(", ");
					}
				}
				sb.append("]\n");
				// No indent is added after the last instance, so the closing "}" starts its own
				// line.
				if (j.hasNext()) {
					sb.append(shift);
				}
			}
			sb.append("}\n");
		}
		return sb.toString();
	}

	public Set<Rule> getRules() {
		return appliedRules.keySet();
	}
	
	public ArrayList<RuleInstance> getRuleInstances(Rule rule) {
		// Returns null for a rule with no recorded instances.
		return appliedRules.get(rule);
	}
	
	public Map<Integer,? extends Set<Integer>> getCorrespondences() {
		return correspondences;
	}
}
