/*
 * Captures one iteration of an automaton run. The constructor clones the partial result into a
 * ListGraph and wraps it as the output graph. It groups the matched rule instances by rule and
 * moves any variable bound to the partial result onto the clone. It also maps each input node to
 * its matching output nodes. toString and the getters then read these structures.
 */
package edu.ralletra.taln.buddy.model.instance;

import edu.ralletra.taln.buddy.algorithm.Correlator;
import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.model.graph.ListGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.graph.StructureWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class IterationData {

    /**
     * Rule to its matched instances, in the order the final states are visited; a rule appears
     * only if it matched at least once.
     */
    public HashMap<Rule,ArrayList<RuleInstance>> appliedRules = new HashMap<Rule,ArrayList<RuleInstance>>();
    public IStructureGraph inputGraph;
    public IStructureGraph outputGraph;
    /**
     * Input node id to the ids of its corresponding nodes in the cloned output graph, not in the
     * partial result.
     */
    public HashMap<Integer,HashSet<Integer>> correspondences;
    private MTTLevel outputType;

    public IterationData(IStructureGraph inputGraph,IGraph partialResult,List<InstanceGraph> finalInstances,Correlator correlation,Automata automata) {
        this.inputGraph = inputGraph;
        ListGraph.ListGraphCloner cloner = new ListGraph.ListGraphCloner();
        // Ids change during cloning; cloner.other2new translates partial-result node ids into
        // clone ids and is used for both variables and correspondences below.
        ListGraph finalGraph = cloner.doClone(partialResult);

        this.outputGraph = new StructureWrapper(finalGraph,automata.getName(),automata.getOutputType().getName());
        this.outputType = automata.getOutputType();
        for (InstanceGraph ig : finalInstances) {
            // Each final state of an instance graph keys a RuleInstance in the correlator, whose
            // ruleId gives the Rule.
            for (int ruleInst : ig.getFinalStates()) {
                RuleInstance ri = correlation.varsMap.get(ruleInst);
                Integer ruleId = ri.ruleId;
                Rule rule = automata.ruleId2Rule.get(ruleId);
                ArrayList<RuleInstance> varValues = appliedRules.get(rule);
                if (varValues == null) {
                    varValues = new ArrayList<RuleInstance>();
                    appliedRules.put(rule, varValues);
                }
                // remap variables bound to the partial result onto the cloned output graph
                for (StateInstance v : ri.varMap.values()) {
                    try{
                        // Reference comparison: only variables bound to the partial result are
                        // moved, while those on the input graph keep their node. The StateInstance
                        // objects are changed in place, so the instances in correlation.varsMap
                        // change too.
                        if (v.graph == partialResult) {
                            int lastNodeId = correlation.getLastNode(v.node);
                            v.node = cloner.other2new.get(lastNodeId);
                            v.graph = this.outputGraph;
                        }
                    } catch(Exception e){
                        System.out.println (v.toString());
                    }
                }
                // The instance is recorded even when one of its variables could not be remapped.
                varValues.add(ri);
            }
        }

        HashMap<Integer,Correlator.NodeContainer> cor = correlation.getCorrelation(inputGraph);
        correspondences = new HashMap<Integer,HashSet<Integer>>();
        // A null correlation leaves correspondences empty rather than null.
        if (cor != null) {
            for (Integer n : cor.keySet()) {
                Correlator.NodeContainer ns = cor.get(n);
                HashSet<Integer> nc = correspondences.get(n);
                if (nc == null) {
                    nc = new HashSet<Integer>();
                    correspondences.put(n, nc);
                }
                for (Integer m : ns.getNodes(partialResult)) {
                    // Each corresponding partial-result node is translated through other2new; the
                    // set drops duplicate targets.
                    nc.add(cloner.other2new.get(m));
                }
            }
        }

  
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<Rule, ArrayList<RuleInstance>>> ruleIter = this.appliedRules.entrySet().iterator();
        Rule r;
        Map.Entry<Rule, ArrayList<RuleInstance>> re;
        while (ruleIter.hasNext()) {
            re = ruleIter.next();
            r = re.getKey();
            sb.append(r.getName());
            sb.append("= {");
            Iterator<RuleInstance> valIter = re.getValue().iterator();
            RuleInstance ri;
            // Aligns each following instance under the first one: for a rule named "R1", "R1= {"
            // is 5 characters, so the shift is 5 spaces.
            String shift = StringUtils.repeat(" ", r.getName().length() + 3);
            while (valIter.hasNext()) {
                ri = valIter.next();
                sb.append('[');
                ArrayList<String> keys = new ArrayList<String>(ri.getVariables());
                // Variables are sorted by name so the printed order does not depend on the
                // RuleInstance's internal ordering.
                Collections.sort(keys);
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext()) {
                    String var = iter.next();
                    sb.append(var);
                    sb.append("=");
                    StateInstance vval = ri.getStateInstance(var);
                    MTTLevel varLevel;
                    // Values on the input graph are printed with the rule's source level; any
                    // other graph, including the cloned output, uses the target level.
                    if (vval.graph == this.inputGraph) varLevel = r.getSourceLevel();
                    else varLevel = r.getTargetLevel();
                    sb.append(vval.toString(varLevel));
                    if (iter.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append("]\n");
                if (valIter.hasNext()) {
                    sb.append(shift);
                }
            }
            sb.append("}\n");
        }
        return sb.toString();
    }
    
    /**
     * Returns the map's live key set, not a copy.
     */
    public Set<Rule> getRules(){
        return this.appliedRules.keySet();
    }

    public ArrayList<RuleInstance> getRuleInstances(Rule rule){
        // Null for a rule that never matched in this iteration.
        return appliedRules.get(rule);
    }
    
    public Map<Integer, ? extends Set<Integer>> getCorrespondences(){
        return correspondences;
    }
    
    public String getOutputType(){
        // Name of the automaton's output type, captured when this object was built.
        return outputType.getName();
    }

}
