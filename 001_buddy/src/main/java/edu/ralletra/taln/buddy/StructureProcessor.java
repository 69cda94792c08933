/*
 * Runs the project's automata over structure graphs through BasicProcessor and wraps each result
 * as a named structure, typed by the output level of the last automaton. processGraph clears the
 * shared partial list and records the current graph name. The afterExecuteGrammar hook uses that
 * name to label each intermediate result when storePartials is on. The same list is reused for
 * every graph, so callers must read getPartialOutputs after each processGraph call and before the
 * next.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.graph.StructureWrapper;
import edu.ralletra.taln.buddy.model.project.IProject;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StructureProcessor extends BasicProcessor {

    private static final Logger logger = Logger.getLogger(StructureProcessor.class);

    private final IProject project;

    private boolean storePartials = false;
    /**
     * The same list instance is returned to callers and cleared at the start of every processGraph
     * call.
     */
    private final ArrayList<IStructureGraph> partialOutputs = new ArrayList<>();

    private String currentGraphName;

    public StructureProcessor(IProject project) throws MATEException {
        super(project.getAutomataMap(), project.getMaxIterations());
        this.project = project;
    }

    public boolean isStorePartials() {
        return storePartials;
    }

    public void setStorePartials(boolean storePartials) {
        this.storePartials = storePartials;
    }

    public ArrayList<IStructureGraph> getPartialOutputs() {
        return partialOutputs;
    }

    /**
     * Takes the output type of the last automaton in the map's insertion order. An empty map
     * leaves last null, and the call then fails with a NullPointerException.
     */
    private MTTLevel getOutputType() throws MATEException {
        LinkedHashMap<String, Automata> automatas = project.getAutomataMap();
        Automata last = null;
        for (Automata a : automatas.values()) {
            last = a;
        }
        return last.getOutputType();
    }

    /**
     * Keys the results by input file name in a HashMap, so the order of input files is not kept.
     */
    public Map<String, List<IStructureGraph>> executeProject() throws MATEException {

        Map<String, List<IStructureGraph>> inputGraphs = this.project.getInputGraphs();
        Map<String, List<IStructureGraph>> resultMap = new HashMap<>();

        //For each input file.
        for (String graphFileName : inputGraphs.keySet()) {
            logger.info("Processing file " + graphFileName + "...");

            List<IStructureGraph> graphList = inputGraphs.get(graphFileName);

            List<IStructureGraph> resultList = processStructures(graphList);
            resultMap.put(graphFileName, resultList);
        }
        return resultMap;
    }

    /**
     * Each processGraph call resets the partial outputs, so after this loop only the last graph's
     * partials remain.
     */
    public List<IStructureGraph> processStructures(List<IStructureGraph> graphList) throws MATEException {
        List<IStructureGraph> resultList = new ArrayList<>();
        //For each graph.
        for (IStructureGraph graph : graphList) {
            logger.info("Processing graph " + graph.getName() + "...");

            IStructureGraph outputStructure = processGraph(graph);
            resultList.add(outputStructure);
        }
        return resultList;
    }

    public IStructureGraph processGraph(IStructureGraph inputGraph) throws MATEException {
        partialOutputs.clear();
        currentGraphName = inputGraph.getName();
        // The output type is looked up before processing, so a project without automata fails
        // before any grammar runs.
        MTTLevel outputType = getOutputType();

        IGraph outputGraph = super.processGraph(inputGraph);
        // For example, input graph "s1" becomes "s1_output".
        String outputName = currentGraphName + "_output";
        IStructureGraph outputStructure = new StructureWrapper(outputGraph, outputName, outputType.getName());

        return outputStructure;
    }

    @Override
    void afterExecuteGrammar(IGraph inputGraph, IGraph outputGraph, Automata automata, MATEException me) throws MATEException {
        // The base handling runs first; a partial is recorded only if it returns without throwing.
        super.afterExecuteGrammar(inputGraph, outputGraph, automata, me);

        if (storePartials) {
            String type = automata.getOutputType().getName();
            // Each partial is named after the current graph and the automaton's output level, with
            // an underscore between them.
            String outputName = currentGraphName + "_" + type;

            partialOutputs.add(new StructureWrapper(outputGraph, outputName, type));
        }
    }
}
