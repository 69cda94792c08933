/*
 * Runs graph-rewriting grammars over a project's input graphs and collects the output graphs for
 * each input file. executeProject walks each file's execution instances. processGraph follows each
 * instance's chain, so one grammar's output becomes the next one's input. executeGrammar repeats
 * match-then-build rounds until matching stops or the iteration limit is reached. Subclasses
 * supply six hooks, called around each graph, each grammar run and each iteration, in that nesting
 * order.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.Builder;
import edu.ralletra.taln.buddy.algorithm.Correlator;
import edu.ralletra.taln.buddy.algorithm.IMatcher;
import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.algorithm.NewCluster;
import edu.ralletra.taln.buddy.algorithm.RecursiveMatcher;
import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.model.graph.ListGraph;
import edu.ralletra.taln.buddy.model.graph.StructureWrapper;
import edu.ralletra.taln.buddy.model.instance.ExecutionInfo;
import edu.ralletra.taln.buddy.model.instance.RuleInstance;
import edu.ralletra.taln.buddy.model.instance.StateInstance;
import edu.ralletra.taln.buddy.model.project.BasicProject;
import edu.ralletra.taln.buddy.model.project.ExecutionInstance;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public abstract class AbstractProcessor {

	private static Logger logger = Logger.getLogger(AbstractProcessor.class);
	
	/**
	 * Results are keyed by the same file names as the execution instances, with one output graph
	 * per instance in list order. File order follows the HashMap key set, so it is not fixed.
	 */
	public Map<String, List<IStructureGraph>> executeProject(BasicProject project)
			throws MATEException, MatchOverlapException, InterruptedException, ExecutionException {
		IStructureGraph resultGraph;
		logger.info("Setting up the execution...");
		Map<String, List<ExecutionInstance>> fileInstances = project.generateExecutionInstances();
		Map<String, List<IStructureGraph>> resultMap = new HashMap<>();
		
		for (String graphFileName : fileInstances.keySet()) {
			logger.info("Processing file "+graphFileName+"...");
			List<IStructureGraph> resultList = new ArrayList<>();
			List<ExecutionInstance> list = fileInstances.get(graphFileName);
			for (ExecutionInstance instance : list) {
				String name = instance.getInputGraph().getName();
				logger.info("Before processing graph "+name+"...");
				beforeProcessingGraph();
				logger.info("Processing graph "+name+"...");
				resultGraph = processGraph(instance);
				logger.info("After processing graph "+name+"...");
				afterProcessingGraph();
				resultList.add(resultGraph);
			}
			resultMap.put(graphFileName, resultList);
		}
		return resultMap;
	}

	/**
	 * Each instance in the getNext chain gets the previous grammar's output as its input before it
	 * runs, so the returned graph is the last grammar's output. A null initial instance skips the
	 * loop and ends in the MATEException below.
	 */
	public final IStructureGraph processGraph(ExecutionInstance initialInstance) throws MatchOverlapException, InterruptedException, ExecutionException, MATEException {
		IStructureGraph result = null;
		ExecutionInstance eInstance = initialInstance;
		while (eInstance != null) {
			beforeExecuteGrammar();
			result = executeGrammar(eInstance, new RecursiveMatcher());
			afterExecuteGrammar();
			eInstance = eInstance.getNext();
			if (eInstance != null) {
				eInstance.setInputGraph(result);
			}
		}
		if (result==null) {
			throw new MATEException("Something's wrong! Process output is null!");
		}
		return result;
	}	

	/**
	 * The same cluster and builder carry the partial result from round to round, while the
	 * automata and source graph are read from the instance again each round. The do-while always
	 * runs one round, even when the limit is 0 or less. It continues only while the matcher found
	 * matches, so a limit of 6 allows rounds 0 to 5.
	 */
	public final IStructureGraph executeGrammar(ExecutionInstance eInstance, IMatcher matcher)
			throws MatchOverlapException, InterruptedException, ExecutionException, MATEException {
		if (eInstance.getResources()!=null) {
			matcher.setResources(eInstance.getResources());
		}
		
		NewCluster cluster = new NewCluster();
		Builder builder = new Builder();
		int iteration = 0;
		if (logger.isDebugEnabled()) logger.debug("Running for "+eInstance.getMaxIterations()+" iterations at most."); 
		do {
			beforeIteration();
			Automata automata = eInstance.getAutomata();
			IStructureGraph sourceGraph = eInstance.getInputGraph();
			if (logger.isDebugEnabled()) {
				logger.debug("------------------------------");
				logger.debug("Start iteration "+iteration+"...");	
			}
			ArrayList<InstanceGraph> instances = matcher.match(automata.leftAutomaton, iteration, sourceGraph,
					cluster);
			if (logger.isTraceEnabled()) {
				for (InstanceGraph instance : instances) {
					logger.trace(instance.toDOT());
				}
			}
			// Building is skipped only when nothing matched and a partial result already exists.
			// While partialResult is still null, build runs anyway, so an output graph is always
			// produced.
			if (!matcher.hasMatches() && cluster.partialResult!=null) {
				if (logger.isDebugEnabled()) logger.debug("No matches! Finish iterating!");
			} else {
				cluster = builder.build(automata, sourceGraph, cluster, instances, eInstance.getResources());
				if (eInstance.isCollectInfo()) {
					eInstance.addInfo(generateInfo(sourceGraph, cluster.partialResult, 
							instances, cluster.correlation, automata));
				}
				// This runs after generateInfo has read varsMap, so the next round starts with no
				// leftover bindings.
				cluster.correlation.varsMap.clear();
			}
			if (logger.isDebugEnabled()) logger.debug("End iteration...");
			afterIteration();
			iteration++;
		} while (matcher.hasMatches() && iteration<eInstance.getMaxIterations());
		
		ListGraph result = new ListGraph(cluster.partialResult);
		eInstance.setOutputGraph(new StructureWrapper(result, 
				eInstance.getName(), eInstance.getOutputType().getName()));
		return eInstance.getOutputGraph();
	}

	/**
	 * Takes a snapshot of one round. The partial result is cloned so that later rounds cannot
	 * change it, and cloner.other2new translates partial-result node ids into clone ids.
	 */
	public static ExecutionInfo generateInfo(IStructureGraph inputGraph, IGraph partialResult,
			List<InstanceGraph> instanceList, Correlator correlation, Automata automata) {
		ExecutionInfo execInfo = new ExecutionInfo();
		execInfo.inputGraph = inputGraph;
		ListGraph.ListGraphCloner cloner = new ListGraph.ListGraphCloner();
		ListGraph partial = cloner.doClone(partialResult);
		execInfo.outputGraph = new StructureWrapper(partial, automata.getName(), automata.getOutputType().getName());
		// Generate applied rules
		for (InstanceGraph instance : instanceList) {
			// Each final state is a key into varsMap that gives the rule instance that fired. Rule
			// instances are grouped in appliedRules under their Rule.
			for (int instanceNodeId: instance.getFinalStates()) {
				RuleInstance ruleInstance = correlation.varsMap.get(instanceNodeId);
				Integer ruleId = ruleInstance.ruleId;
				Rule rule = automata.ruleId2Rule.get(ruleId);
				ArrayList<RuleInstance> varValues = execInfo.appliedRules.get(rule);
				if (varValues==null) {
					varValues = new ArrayList<>();
					execInfo.appliedRules.put(rule, varValues);
				}
				for (StateInstance stateInstance : ruleInstance.varMap.values()) {
					try {
						// Bindings into the partial result are moved in place onto the clone: the
						// node is followed to its latest node through the correlator, mapped to
						// its clone id, and given the output wrapper as its graph.
						if (stateInstance.graph==partialResult) {
							int lastNodeId = correlation.getLastNode(stateInstance.node);
							stateInstance.node = cloner.other2new.get(lastNodeId);
							stateInstance.graph = execInfo.outputGraph;
						}
					} catch (Exception e) {
						System.out.println(stateInstance.toString());
					}
				}
				varValues.add(ruleInstance);
			}
		}
		// Generate correlation list
		execInfo.correspondences = new HashMap<>();
		// When the input graph has no correlation, correspondences stays an empty map.
		HashMap<Integer, Correlator.NodeContainer> correlated = correlation.getCorrelation(inputGraph);
		if (correlated==null) {
			return execInfo;
		}
		for (Integer sourceNode : correlated.keySet()) {
			Correlator.NodeContainer container = correlated.get(sourceNode);
			HashSet<Integer> set = execInfo.correspondences.get(sourceNode);
			if (set==null) {
				set = new HashSet<Integer>();
				execInfo.correspondences.put(sourceNode, set);
			}
			// Each input node collects the clone ids of its corresponding partial-result nodes,
			// and the HashSet merges duplicates.
			for (Integer partialNode : container.getNodes(partialResult)) {
				set.add(cloner.other2new.get(partialNode));						
			}
		}
		return execInfo;
	}

	/**
	 * The hooks are package-private, so only subclasses in this package can implement them.
	 */
	abstract void beforeIteration();
	abstract void afterIteration();
	abstract void beforeExecuteGrammar();
	abstract void afterExecuteGrammar();
	abstract void beforeProcessingGraph();
	abstract void afterProcessingGraph();
	
	
}
