/*
 * Binds variable names to state instances, one per name, with a repeated name replacing the
 * earlier state. The variable and entry getters return the map's own views rather than copies, and
 * ruleId is not assigned here.
 */
package edu.ralletra.taln.buddy.model.instance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RuleInstance {

	public HashMap<String, StateInstance> varMap;
	public Integer ruleId;
	
	public RuleInstance() {
		this.varMap = new HashMap<String, StateInstance>();
	}
	
	public void putStateInstance(String variable, StateInstance stateInstance) {
		varMap.put(variable, stateInstance);
	}
	
	public Set<String> getVariables() {
		return varMap.keySet();
	}
	
	public StateInstance getStateInstance(String variable) {
		// Returns null for a variable that was never put.
		return varMap.get(variable);
	}
	
	public Set<Map.Entry<String, StateInstance>> getEntries() {
		return varMap.entrySet();
	}
}
