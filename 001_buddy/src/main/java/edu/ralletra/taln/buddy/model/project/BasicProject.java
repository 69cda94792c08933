package edu.ralletra.taln.buddy.model.project;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.execution.ISlimProject;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class gathers all the elements required to run Buddy.
 */
public class BasicProject implements IProject, ISlimProject {

	private static Logger logger = Logger.getLogger(BasicProject.class);
	public static final int DEFAULT_MAX_ITERATIONS = 50;

	private Map<String, List<IStructureGraph>> inputGraphs;
	private Map<String, Object> resources;
	private List<Ruleset> rulesets;

	/**
	 * Starts at DEFAULT_MAX_ITERATIONS (50) until setMaxIterations is called; the setter has no
	 * range check, so zero or negative values pass through unchanged.
	 */
	private int maxIterations = DEFAULT_MAX_ITERATIONS;

	private boolean collectInfo = false;

	private boolean allowOverlaps = false;
	private LinkedHashMap<String, Automata> automataList = null;

	/**
	 * Stores the caller's map as given; later changes the caller makes to it show up here.
	 */
	public void setInputGraphs(Map<String, List<IStructureGraph>> hashMap) {
		this.inputGraphs = hashMap;
	}

	@Override
	public Map<String, List<IStructureGraph>> getInputGraphs() {
		return this.inputGraphs;
	}

	public void setRulesets(List<Ruleset> rulesets) {
		this.rulesets = rulesets;
		this.automataList = null;

	}

	@Override
	public List<Ruleset> getRulesets() {
		return this.rulesets;
	}

	public void setResources(Map<String, Object> resources) {
		this.resources = resources;
	}

	@Override
	public Map<String, Object> getResources() {
		return this.resources;
	}

	@Override
	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int iterations) {
		this.maxIterations = iterations;
	}

	@Override
	public boolean isCollectInfo() {
		return collectInfo;
	}

	@Override
	public boolean allowOverlaps() {
		return allowOverlaps;
	}

	public void setAllowOverlaps(boolean allow) {
		this.allowOverlaps = allow;
	}
	
	/**
	 * Sets info collection. If true the interpreter will collect information during the reading process. <br>
	 * This data can be later displayed using the "mate inspector" tool.
	 * @param collectInfo       info collection
	 */
	public void setCollectInfo(boolean collectInfo) {
		this.collectInfo = collectInfo;
	}

	/**
	 * Returns the project's automata, generating them on the first call.
	 */
	@Override
	public LinkedHashMap<String, Automata> getAutomataMap() throws MATEException {
		// Automata are built from the current rulesets at the first call and then cached; a later
		// setRulesets call drops the cached map, so the next call builds them again.
		if (this.automataList == null) {
			automataList = Automata.generateAutomatas(this);
		}
		return this.automataList;
	}
	
	@Override
	public List<Automata> getAutomataList() {
		// Reads the cached map directly, so getAutomataMap must have run first. Returns a new list
		// in the map's insertion order.
		return new ArrayList<Automata>(this.automataList.values());
	}


}
