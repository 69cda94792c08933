package edu.ralletra.taln.buddy.model.project;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class gathers all the elements required to run Buddy.
 */
public interface IProject {

	/**
	 * Input structures to be processed.
	 * 
	 * @return list of structure graphs. The name references the file name from
	 *         where the structure was parsed.
	 */
	Map<String, List<IStructureGraph>> getInputGraphs() throws MATEException;

	/**
	 * Project Resources such as Dictionaries.
	 * 
	 * @return list of resources.
	 */
	Map<String, Object> getResources() throws MATEException;

	/**
	 * homogeneous set of rules of a certain type.
	 * 
	 * @return list of rulesets in this project.
	 */
	List<Ruleset> getRulesets() throws MATEException;

	/**
	 * Gets the project's Automata list 
	 * 
	 * @return list of automatas in this project.
	 */
	LinkedHashMap<String, Automata> getAutomataMap() throws MATEException;

	/**
	 * Maximum allowed number of iterations for a Simple Ruleset. By default
	 * {@link BasicProject#DEFAULT_MAX_ITERATIONS }. If there are complex
	 * rulesets, the total number of iterations could sometimes be higher than
	 * the maximum.
	 * 
	 * @return maximum number of allowed iterations for a Simple Ruleset.
	 */
	int getMaxIterations();

	/**
	 * Collect information while executing and parsing.
	 * 
	 * @return if information is being collected.
	 */
	boolean isCollectInfo();

	/**
	 * Allow overlapping structures on a single TwoLevelAutomata. Between 2
	 * input structures in the same project it can overlap or not.
	 * 
	 * @return whether overlaps are allowed.
	 */
	boolean allowOverlaps();

	/**
	 * Ruleset is a homogeneous set of rules of a certain type.
	 * MTT Functionality. Consists of {@link Rule}s.
	 */
	public static class Ruleset {
		/**
		 * Plain holder with no validation; every field stays null until its setter is called.
		 */
		private String name;
		private MTTLevel inputType;
		private MTTLevel outputType;

		private List<Rule> rules;

		/**
		 * the ruleset rules
		 * 
		 * @return the list of rules contained in the ruleset.
		 */
		public List<Rule> getRules() {
			// Returns the live list, not a copy; adding to it changes this ruleset.
			// Project.getRulesets relies on this to fill its merged ruleset.
			return rules;
		}

		/**
		 * Keeps the given list reference; later changes the caller makes to the list are seen
		 * here.
		 */
		public void setRules(List<Rule> rules) {
			this.rules = rules;
		}

		/**
		 * The ruleset name
		 * 
		 * @return the name of the ruleset.
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * The ruleset input type.<br>
		 * 
		 * @return the type of level of input of the ruleset.
		 */
		public MTTLevel getInputType() {
			return inputType;
		}

		public void setInputType(MTTLevel mttLevel) {
			this.inputType = mttLevel;
		}

		/**
		 * The ruleset output type.<br>
		 * For example, a ruleset which performs a syntax -> semantic transform
		 * will have syntax as input type and semantic as output.
		 * 
		 * @return the output type.
		 */
		public MTTLevel getOutputType() {
			return outputType;
		}

		public void setOutputType(MTTLevel outputType) {
			this.outputType = outputType;
		}

		/**
		 * Returns th rules contained in this ruleset as a inner representation
		 * in the DOT language format.<br>
		 * By using this method you can see a representation of all the rules of
		 * this ruleset in a graphical manner using a visualization tool like
		 * graphviz.
		 * 
		 * @return a representation of the rules in this ruleset in DOT format.
		 */
		public String toInnerDOT() {

			// Each rule's fragment goes on its own line, in list order, with no enclosing graph
			// header, so the result is only the inner part of a DOT graph. An empty rule list
			// gives an empty string; a null list throws.
			StringBuffer dotStr = new StringBuffer();

			for (Rule rule : rules) {
				dotStr.append(rule.toInnerDOT());
				dotStr.append("\n");
			}
			return dotStr.toString();
		}
	}

}
