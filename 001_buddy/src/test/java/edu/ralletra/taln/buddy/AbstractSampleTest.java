/*
 * Base class for sample-driven tests. It loads a project from a test resource directory, runs it
 * through Processor, and checks every output graph against the sample's reference graph. The check
 * combines a size comparison, a graph equality test and, optionally, a structural test. That test
 * turns the reference graph into context-only rules and counts how often they match the output.
 * Intermediate failures are only logged, and one final assertion decides the outcome.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.algorithm.NewCluster;
import edu.ralletra.taln.buddy.algorithm.RecursiveMatcher;
import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.AutomatonFactory;
import edu.ralletra.taln.buddy.model.expression.ContentExpression;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.model.graph.ListGraph;
import edu.ralletra.taln.buddy.model.project.IProject;
import edu.ralletra.taln.buddy.model.project.LevelInfo;
import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.model.project.ProjectConfiguration;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ErrorCollector;

public abstract class AbstractSampleTest {
	
	protected final Logger logger = Logger.getLogger(this.getClass());
	
	@Rule
	public ErrorCollector collector = new ErrorCollector();
	
	/**
	 * Shared by all tests. Each runTest call replaces it with the loaded project's level info,
	 * which is then read when output graphs are printed.
	 */
	private static LevelInfo levelInfo = new LevelInfo();
	
	/**
	 * The root logger ends up at DEBUG before every test, because the INFO value is overwritten.
	 */
	@Before
	public final void setLoggerLevel() {
		Level level = Level.INFO;
		level = Level.DEBUG;
		Logger.getRootLogger().setLevel(level);
	}

	/**
	 * Parses the file as UTF-16 and returns only the first graph, trimmed. A file with no graph
	 * yields null.
	 */
	private static IStructureGraph loadGraph(String filename) throws ParseException, FileNotFoundException, UnsupportedEncodingException {
		ArrayList<IStructureGraph> list = GraphParser.parse(filename, "UTF-16");
		for (IStructureGraph structureGraph : list) {
			structureGraph.trim();
			return structureGraph;
		}
		return null;
	}
	
	/**
	 * Copies the reference subgraph reachable from nodeId into the rule's left side, depth first,
	 * as context nodes. Plain NODE entries get no content, and other entries keep theirs. The new
	 * id goes into walkedNodes before descending, so cycles end and a node reached from two
	 * parents becomes one rule node with two edges.
	 */
	private static int addNodeToExpression(int nodeId, edu.ralletra.taln.buddy.model.Rule rule, ContentExpression contentExpr, 
			ListGraph referenceGraph, HashMap<Integer, Integer> walkedNodes) {
		int ruleNodeId = rule.createNode(referenceGraph.getType(nodeId) | edu.ralletra.taln.buddy.model.Rule.CONTEXT);
		if (referenceGraph.getType(nodeId)==IGraph.NODE) {
			rule.setContent(ruleNodeId, null);
			contentExpr.addNode(ruleNodeId, null);
		} else {
			rule.setContentId(ruleNodeId, referenceGraph.getContentId(nodeId));
			contentExpr.addNode(ruleNodeId, referenceGraph.getContent(nodeId));
		}
		walkedNodes.put(nodeId, ruleNodeId);
		int[] outNodes = referenceGraph.getOutNodes(nodeId);
		if (outNodes==null) {
			return ruleNodeId;
		}
		// outNodes holds the count at index 0 and the ids after it. For example, {2, 5, 7} visits
		// nodes 5 and 7.
		for (int idx=1; idx<=outNodes[0]; idx++) {
			int outNodeId = outNodes[idx];
			if (!walkedNodes.containsKey(outNodeId)) {
				addNodeToExpression(outNodeId, rule, contentExpr, referenceGraph, walkedNodes);	
			}
			rule.createEdge(ruleNodeId, walkedNodes.get(outNodeId));
		}
		return ruleNodeId;
	}
	
	private static edu.ralletra.taln.buddy.model.Rule createCheckRule(int initialNodeId, ListGraph referenceGraph, HashMap<Integer, Integer> walkedNodes) {
		edu.ralletra.taln.buddy.model.Rule rule = new edu.ralletra.taln.buddy.model.Rule();
		ContentExpression contentExpr = new ContentExpression();
		rule.setLeft(contentExpr);
		addNodeToExpression(initialNodeId, rule, contentExpr, referenceGraph, walkedNodes);
		return rule;
	}
	
	/**
	 * Builds one check rule per region of the graph not yet covered. Each region starts from a
	 * root found by climbing from an unvisited NODE entry.
	 */
	private static List<edu.ralletra.taln.buddy.model.Rule> createCheckRules(ListGraph referenceGraph) {
		List<edu.ralletra.taln.buddy.model.Rule> rules = new ArrayList<>();
		HashSet<Integer> walkedNodes = new HashSet<>();
		for (int initialNodeId = 0; initialNodeId<referenceGraph.size(); initialNodeId++) {
			if (walkedNodes.contains(initialNodeId)) continue;
			if (referenceGraph.getType(initialNodeId)!=IGraph.NODE) continue;
			HashSet<Integer> searchRoot = new HashSet<>();
			int rootId = initialNodeId;
			int[] inNodes = referenceGraph.getInNodes(rootId);
			// Climbs through the first in-neighbour until a node has no in-nodes or a node
			// repeats. For example, with edges 1→2 and 2→1 and start 1, the walk records 1 and 2,
			// returns to 1 and stops, so 1 is the root.
			while (inNodes!=null && !searchRoot.contains(rootId)) {
				searchRoot.add(rootId);
				rootId = inNodes[1];
				inNodes = referenceGraph.getInNodes(rootId);
			}
			HashMap<Integer, Integer> ruleWalk = new HashMap<>();
			rules.add(createCheckRule(rootId, referenceGraph, ruleWalk));
			// Marks every node reached from this root, so the same region never becomes a second
			// rule.
			walkedNodes.addAll(ruleWalk.keySet());
		}
		return rules;
	}
	
	/**
	 * Passes only when the sizes match and either equals holds or there are at least as many
	 * matches as check rules. For example, 3 rules with 4 matches pass even if equals fails.
	 * Without fullCompare, diffRules stays false and equality is required.
	 */
	private void compare(IGraph result, ListGraph referenceGraph, Map<String, Object> resources, boolean fullCompare) throws Throwable, MATEException, MatchOverlapException {
		logger.debug("Result graph:\n"+result.toInnerDOT()+"\n");
		logger.debug("Reference graph:\n"+referenceGraph.toInnerDOT()+"\n");
		boolean equals = false;
		boolean diffRules = false;
		boolean sameSize = false;
		try {
			sameSize = referenceGraph.size()==result.size();
			Assert.assertEquals("ERROR: Size differs!", referenceGraph.size(), result.size());
			logger.info("Same size!");
		} catch (AssertionError e) {
			logger.info(e.getMessage());
		}
		try {
			equals = referenceGraph.equals(result);
			Assert.assertTrue("ERROR: IGraph equals failed!",equals);
			logger.info("Graphs are equals!");
		} catch (AssertionError e) {
			logger.info(e.getMessage());
			logger.trace("Result graph:\n"+result+"\n");
			logger.trace("Reference graph:\n"+referenceGraph+"\n");
		}
		int count = 0;
		if (fullCompare) { 
			List<edu.ralletra.taln.buddy.model.Rule> rules = createCheckRules(referenceGraph);
			AutomatonFactory builderLeft = new AutomatonFactory();
			for (edu.ralletra.taln.buddy.model.Rule rule : rules) {
				builderLeft.insert(rule, edu.ralletra.taln.buddy.model.Rule.LEFT);
			}
			Automata automata = new Automata(builderLeft.getAutomaton(), null);
			NewCluster cluster = new NewCluster();
			RecursiveMatcher matcher = new RecursiveMatcher();
			// Matches all check rules in one round against the output graph, and each final state
			// counts as one match.
			ArrayList<InstanceGraph> instances = matcher.match(automata.leftAutomaton, 0, result, cluster);
			for (InstanceGraph instanceGraph : instances) {
				count += instanceGraph.getFinalStates().size();
			}
			try {
				logger.info("Compare count: "+count);
				logger.info("Compare rules: "+rules.size());
				diffRules = count>=rules.size();
				// A failure here is caught and only logged; the outcome rests on diffRules in the
				// last assertion.
				Assert.assertTrue(count>0);
				if (count>1) {
					logger.info("Compare success! (>1)");
				} else {
					logger.info("Compare success! (=1)");
				}
			} catch (AssertionError e) {
				logger.info("Compare fail!");
			}
		} else {
			logger.info("Skipping third compare...");
			count = 1;
		}
		Assert.assertTrue(sameSize && (equals || diffRules));
	}
	
	private void runTest(Project project, String referenceGraphPath, boolean fullCompare) throws Throwable {
		// Every output graph of every file is compared with this single reference graph.
		ListGraph referenceGraph = new ListGraph(loadGraph(referenceGraphPath));
		try {
			Processor processor = new Processor();
			Map<String, List<IStructureGraph>> result = processor.executeProject(project);
			GraphUtils.GraphToStringConfig config = new GraphUtils.GraphToStringConfig();
			for (List<IStructureGraph> graph : result.values()) {
				for (IStructureGraph structureGraph : graph) {
					config.namingAttr = levelInfo.getNamingAttr(structureGraph.getStructureType());
					logger.info("\n"+GraphUtils.graphToString(structureGraph, config));
					compare(structureGraph, referenceGraph, project.getResources(), fullCompare);	
				}
			}
		} catch (MatchOverlapException e) {
			// Before rethrowing, the overlapping rule id is looked up in the first ruleset only,
			// to log its name.
			if (logger.isDebugEnabled()) {
				String ruleName = "rule id : "+e.getOverlapingRuleId()+" not found!";
				IProject.Ruleset ruleset = project.getRulesets().get(0);
				for (edu.ralletra.taln.buddy.model.Rule rule : ruleset.getRules()) {
					if (rule.getId() == e.getOverlapingRuleId()) {
						ruleName = rule.getName();
						break;
					}
				}
				logger.debug("Overlapping rule: "+ruleName);
				logger.debug("Overlapping node id: "+e.getNodeId());
			}
			throw e;
		}
	}
	
	/**
	 * Resolves the sample directory on the classpath as sampleDir plus testName. It reads
	 * inputGraph.str from that directory with UTF16 encoding and skipErrors off, and takes the
	 * reference graph from struct/outputGraph.str. The level settings are added to the
	 * configuration loaded from the directory, and iterations becomes the project's maximum.
	 */
	protected void runTest(String sampleDir, String testName, int iterations, boolean fullCompare) 
			throws IOException, edu.ralletra.taln.buddy.parser.rule.ParseException, MATEException, ParseException, 
				MatchOverlapException, Throwable {
		logger.info("====================================");
		logger.info("Start "+testName+" test");
		 URL url = this.getClass().getResource(sampleDir+testName);
		 String testDir = new File(url.getFile()).getAbsolutePath();
			
		PropertiesConfiguration config = new PropertiesConfiguration();
		config.setProperty("projectDir", testDir);
		config.setProperty("inputStructures", "inputGraph.str");
		config.setProperty("encoding", "UTF16");
		config.setProperty("skipErrors", "false");
		
		BaseConfiguration levelConf = new BaseConfiguration();
		levelConf.setProperty("level.Sem", "sem");
		levelConf.setProperty("level.DSynt", "dlex");
		levelConf.setProperty("level.Level", "name");
		levelConf.setProperty("level.OtherLevel", "otherName");
		levelConf.setProperty("map.Sem", "DSynt");
		levelConf.setProperty("map.Level", "OtherLevel");
		
		ProjectConfiguration projectConf = ProjectConfiguration.loadProjectDirectory(testDir);
		projectConf.addConfiguration(config, "testMain");
		projectConf.addConfiguration(levelConf, "testLevels");
		Project project = Project.loadProjectFromProperties(projectConf);
		levelInfo = project.getLevelInfo();
		project.setMaxIterations(iterations);
		
		logger.info("Test directory: "+testDir);
		runTest(project, testDir+"/struct/outputGraph.str", fullCompare);
		logger.info("End "+testName+" test");
	}
}
