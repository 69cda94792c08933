/*
 * Compiles a list of productions into an existing pair of automata, one rule at a time. For each
 * rule, LAFactory inserts the condition expression into the left automaton and returns the type of
 * each variable it bound. That map is then handed to RAFactory, so the actions inserted into the
 * right automaton can use the same variables. Both graphs are changed in place.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.Production;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AFactory {

  private static Logger logger = Logger.getLogger(AFactory.class);
  
  public static void insertRules(List<Production> rules, Automata automata){
    // With no dictionaries given, an empty map is passed, so condition insertion finds no
    // dictionary graphs.
    insertRules(rules, new HashMap<String, DictGraph>(), automata);
  }
  
  public static void insertRules(List<Production> rules, Map<String, DictGraph> dictList, Automata automata){
   // Conditions go to the left automaton, actions to the right one
   for(Production rule : rules){
     if(logger.isDebugEnabled()) {
       logger.debug(rule.getName());
     }
     Expression conditions = LAFactory.extractCondition(rule);
     Map<Integer, Byte> variable2Type = LAFactory.insertConditions(
         rule.getId(), automata.leftAutomaton, conditions, dictList);
     if(logger.isTraceEnabled()) {
       // The message is built only when trace is on; it lists each variable key, looked up through
       // IndexedMap, with its type byte.
       String message = "{";
       for (java.util.Map.Entry<Integer, Byte> entry : variable2Type.entrySet()) {
         message = message + IndexedMap.get(entry.getKey().intValue()) + "=" + entry.getValue() + " ";
       }
       message = message + "}";
       logger.trace(message);
     }
     RAFactory.insertActions(
         rule.getId(), automata.rightAutomaton, rule.getAction(), variable2Type);
   } 
  }

}
