/*
 * Builds one Automata per ruleset. Two separate AutomatonFactory builders add each non-excluded
 * rule to a left and a right AutomatonGraph, and the rule id is mapped both to its final state and
 * to the Rule itself. generateAutomatas walks the rulesets in list order and keys the results by
 * ruleset name. Each instance then carries the two graphs, the two id maps, its ruleset, the
 * shared resources and the overlap and linearize flags.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.project.IProject;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Automata {
  private String name;
  
  private MTTLevel inputType;
  private MTTLevel outputType;
  
  private IProject.Ruleset ruleset; 
  private Map<String, Object> resources;
  
  public AutomatonGraph leftAutomaton;
  public AutomatonGraph rightAutomaton;
  public Map<Integer, Integer> ruleId2Final;
  public Map<Integer, Rule> ruleId2Rule;
  
  public static LinkedHashMap<String, Automata> generateAutomatas(IProject project) throws MATEException{
    return generateAutomatas(project.getRulesets(), project.getResources(), project.allowOverlaps());
  }
  
  public static LinkedHashMap<String, Automata> generateAutomatas(List<IProject.Ruleset> rulesetList, Map<String, Object> resources, boolean allowOverlaps) throws MATEException {
    Iterator<IProject.Ruleset> rulesetIt = rulesetList.iterator();
    LinkedHashMap<String, Automata> automataList = new LinkedHashMap<String, Automata>();
    while(rulesetIt.hasNext()){
      IProject.Ruleset ruleset = rulesetIt.next();
      // The LinkedHashMap keeps ruleset order; a later ruleset with the same name replaces the
      // earlier value but keeps the earlier position.
      automataList.put(ruleset.getName(), Automata.createAutomata(ruleset, resources, allowOverlaps));
    }
    return automataList;
  }
  
  private static Automata createAutomata(IProject.Ruleset ruleset, Map<String, Object> resources, boolean allowOverlaps) throws MATEException{
    AutomatonFactory builderLeft = new AutomatonFactory();
    AutomatonFactory builderRight = new AutomatonFactory();
    // Internal data structures for the Automata
    HashMap<Integer, Integer> rule2Final = new HashMap<Integer, Integer>();
    HashMap<Integer, Rule> ruleId2Rule = new HashMap<Integer, Rule>();
    for(Rule rule:ruleset.getRules()){
      // Excluded rules are kept in the ruleset but not compiled.
      if(rule.isExcluded()){
        continue;
      }
      // 0 builds the left side, 1 the right side
      int finalState = builderLeft.insert(rule, Rule.LEFT);
      // A negative result from the left insert leaves the rule out: its right side is never built
      // and neither map gets its id, though getRules still returns it.
      if(finalState>=0){
        finalState = builderRight.insert(rule, Rule.RIGHT);
        // finalState now holds the right builder's result, so ruleId2Final maps each rule id to
        // its final state in the right automaton.
        rule2Final.put(rule.getId(), finalState);
        ruleId2Rule.put(rule.getId(), rule);
      }
    }
    // The two maps are stored as the same objects, not copied.
    Automata automata = new Automata(rule2Final, ruleId2Rule);
    automata.setName(ruleset.getName());
    automata.setInputType(ruleset.getInputType());
    automata.setOutputType(ruleset.getOutputType());
    automata.leftAutomaton = builderLeft.getAutomaton();
    automata.rightAutomaton = builderRight.getAutomaton(); 
    automata.allowOverlaps = allowOverlaps;
    automata.ruleset = ruleset;
    automata.resources = resources;
    // The flag comes from a case-sensitive substring test on the name, so a ruleset named
    // "linearize_1" turns it on.
    if(ruleset.getName().contains("linearize")){
      automata.setLinearization(true);
    }
    return automata;   
  }
  
  private boolean allowOverlaps=false;
  private boolean linearize = false;
  
  /**
   * Both graphs stay null until assigned. Name, types, ruleset and resources also stay null, and
   * both flags stay false, unless createAutomata sets them.
   */
  public Automata(HashMap<Integer, Integer> rule2Final, HashMap<Integer, Rule> ruleId2Rule) {
    this.ruleId2Final = rule2Final;
    this.ruleId2Rule = ruleId2Rule;
  }
  
  public Automata(HashMap<Integer, Integer> rule2Final, HashMap<Integer, Rule> ruleId2Rule, AutomatonGraph leftAutomaton, AutomatonGraph rightAutomaton){
    this(rule2Final, ruleId2Rule);
    this.leftAutomaton = leftAutomaton;
    this.rightAutomaton = rightAutomaton;
  }
  
  public Automata(AutomatonGraph leftAutomaton, AutomatonGraph rightAutomaton){
    this(new HashMap<Integer, Integer>(), new HashMap<Integer, Rule>(), leftAutomaton, rightAutomaton);
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MTTLevel getInputType() {
    return inputType;
  }

  public void setInputType(MTTLevel mttLevel) {
    this.inputType = mttLevel;
  }

  public MTTLevel getOutputType() {
    return outputType;
  }

  public void setOutputType(MTTLevel mttLevel) {
    this.outputType = mttLevel;
  }
  
  private void setLinearization(boolean linearization){
    this.linearize=true;
  }
  
  public boolean doLinearization(){
    return this.linearize;
  }

  /**
   * Returns every rule of the ruleset, including excluded rules and rules the left insert
   * rejected. The ruleset is only set by createAutomata.
   */
  public List<Rule> getRules() {
    return ruleset.getRules();
  }

  public Map<String, Object> getResources() {
    return resources;
  }
  
  public boolean allowOverlaps(){
    return allowOverlaps;
  }

  
}
