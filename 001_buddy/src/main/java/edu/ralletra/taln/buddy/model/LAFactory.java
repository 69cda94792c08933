/*
 * Compiles production-rule conditions into an AutomatonGraph that many rules share.
 * extractCondition merges a rule's condition with the right-context parts of its action.
 * insertConditions then passes that expression to createNextState, which recurses over it, adding
 * nodes and edges and threading a chain of AState objects so that each sub-expression attaches
 * after the last state of the one before. Variables found on the way are mapped from their
 * IndexedMap id to the node that binds them, and later right-context correspondences read that
 * map. Each inserted rule ends in a FINAL node that carries the rule id.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.production.ContentExpression;
import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.Operation;
import edu.ralletra.taln.buddy.model.production.Production;
import edu.ralletra.taln.buddy.model.production.content_expr.CorrespondenceExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.DictExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EntryExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EqualsExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.HyperEdgeExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.ReferenceExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.SideExpression;
import edu.ralletra.taln.buddy.model.production.operation.AndOperation;
import edu.ralletra.taln.buddy.model.production.operation.BinaryOperation;
import edu.ralletra.taln.buddy.model.production.operation.EqualsOperation;
import edu.ralletra.taln.buddy.model.production.operation.ExistsOperation;
import edu.ralletra.taln.buddy.model.production.operation.MultiOperation;
import edu.ralletra.taln.buddy.model.production.operation.NotOperation;
import edu.ralletra.taln.buddy.model.production.operation.OrOperation;
import edu.ralletra.taln.buddy.model.production.operation.UnaryOperation;
import edu.ralletra.taln.buddy.util.OperationSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory class for the creation of linguistic automata
 * 
 */
public class LAFactory {

  /* Static elements */
  private static Logger logger = Logger.getLogger(LAFactory.class);

  /**
   * Bits OR-ed into a node's type byte by the right-context branches of createNextState, so that
   * nodes built from right-context expressions have types distinct from left-side ones.
   */
  public static final byte RIGHT_CONTEXT_TYPE = 24;

  private static final String NEXUS = "N";
  /**
   * Keys that start with this prefix are variables, and their binding nodes are recorded in the
   * variable map.
   */
  private static final String VARIABLE_PREFIX = "?";

  /**
   * Returns a copy of only the right-context parts of an action expression, or null when it has
   * none. Content expressions count only if they are SideExpressions flagged as right context. An
   * And is searched recursively.
   */
  private static Expression extractRightCondition(Expression expression) {
    Expression condition;
    if (expression instanceof ContentExpression) {
      if (expression instanceof SideExpression) {
        if (((SideExpression) expression).isRightContext()) {
          if (expression instanceof EntryExpression) {
            EntryExpression entry = (EntryExpression) expression;
            // The entry copy keeps its key but only those attributes that themselves yield a
            // right-context copy, so a right-context entry drops its left-side attributes.
            EntryExpression entryCopy = new EntryExpression(entry.getKey());
            List<Expression> attrs = entry.getAttributes();
            for (Expression attr : attrs) {
              Expression rightAttr = extractRightCondition(attr);
              if (rightAttr != null) {
                entryCopy.addAttribute(rightAttr);
              }
            }
            entryCopy.setRightContext(true);
            condition = entryCopy;
          } else if (expression instanceof CorrespondenceExpression) {
            CorrespondenceExpression corrCopy = new CorrespondenceExpression(
                ((CorrespondenceExpression) expression).getCorrespondence());
            corrCopy.setRightContext(true);
            condition = corrCopy;
          } else if (expression instanceof ReferenceExpression) {
            ReferenceExpression refExpr = (ReferenceExpression) expression;
            String key = refExpr.getKey();
            EntryExpression entry = refExpr.getEntry();
            // The copy reuses the same EntryExpression instance, so the referenced entry is not
            // filtered for right context.
            ReferenceExpression refCopy = new ReferenceExpression(key, entry);
            refCopy.setRightContext(true);
            condition = refCopy;
          } else if (expression instanceof HyperEdgeExpression) {
            HyperEdgeExpression hyperCopy = new HyperEdgeExpression(
                ((HyperEdgeExpression) expression).getHyperEdge());
            hyperCopy.setRightContext(true);
            condition = hyperCopy;
          } else if (expression instanceof EqualsExpression) {
            String leftValue = ((EqualsExpression) expression).getLeftValue();
            String rightValue = ((EqualsExpression) expression).getRightValue();
            EqualsExpression equalsCopy = new EqualsExpression(leftValue,
                rightValue);
            equalsCopy.setRightContext(true);
            condition = equalsCopy;
          } else {
            condition = null;
          }
        } else {
          condition = null;
        }
      } else {
        condition = null;
      }
    } else if (expression instanceof Operation) {
      if (expression instanceof AndOperation) {
        AndOperation andCopy = new AndOperation();
        for (Expression subExpr : ((AndOperation) expression).getExpressions()) {
          Expression rightExpr = extractRightCondition(subExpr);
          if (rightExpr != null) {
            andCopy.addExpression(rightExpr);
          }
        }
        // An And with no right-context member yields null rather than an empty And, so
        // extractCondition leaves the rule condition untouched.
        if (!andCopy.getExpressions().isEmpty()) {
          condition = andCopy;
        } else {
          condition = null;
        }
      } else {
        // Or, Not, Exists and Equals operations are never searched, so right-context parts nested
        // under them are not extracted.
        condition = null;
      }
    } else {
      condition = null;
    }
    return condition;
  }

  /**
   * Example: a condition C and an action And(E), where E is a right-context entry with one
   * right-context and one plain EqualsExpression, give And(C, And(E')), where E' holds only the
   * right-context equality. With no right-context part, C is returned as is.
   */
  static Expression extractCondition(Production rule) {
    Expression condition;
    Expression rightCondition = extractRightCondition(rule.getAction());
    if (rightCondition == null) {
      condition = rule.getCondition();
    } else {
      AndOperation merged = new AndOperation();
      merged.addExpression(rule.getCondition());
      merged.addExpression(rightCondition);
      condition = merged;
    }
    return condition;
  }

  private static boolean isVariable(String key) {
    return key.startsWith(VARIABLE_PREFIX);
  }

  /**
   * keyId must be an id issued by IndexedMap; for an unknown id get returns null, and startsWith
   * then throws NullPointerException.
   */
  private static boolean isVariable(int keyId) {
    return isVariable(IndexedMap.get(keyId));
  }

  /**
   * Creates the node and sets its operation but adds no edge, so every caller links it with
   * createEdge itself. The returned state keeps previousState as its predecessor.
   */
  private static AState createNodeState(AutomatonGraph automaton, byte type,
      int contentId, byte operation, AState previousState) {
    int nodeId = automaton.createNode(type, contentId);
    automaton.setOperation(nodeId, operation);
    AState state = new AState(nodeId, previousState);
    return state;
  }

  /**
   * Same as above, and also stores inc on the new node. Callers pass the enclosing node, the
   * preceding node, the node itself, a variable's binding node, or the values -1 and 0 for
   * comparisons.
   */
  private static AState createNodeState(AutomatonGraph automaton, byte type,
      int contentId, byte operation, int inc, AState previousState) {
    AState state = createNodeState(automaton, type, contentId, operation,
        previousState);
    automaton.setInc(state.nodeId, inc);
    return state;
  }

  /**
   * Builds the nodes for one expression after previousState and returns the last state created,
   * which is where the next expression attaches. It returns null when nothing is built. A null
   * previousState means the expression starts a new path from a root.
   */
  @SuppressWarnings("unused")
  private static AState createNextState(AutomatonGraph automaton,
      Expression expression, AState previousState,
      HashMap<Integer, Integer> variable2NodeId, Map<String, DictGraph> dictList) {
    AState state;
    if (expression instanceof ContentExpression) {
      if (expression instanceof EntryExpression) {
        if (previousState == null) {
          EntryExpression entry = (EntryExpression) expression;
          // A right-context entry cannot start a path, so it yields null. The And case then keeps
          // it for building after the root.
          if (!entry.isRightContext()) {
            byte type = IGraph.NODE;
            int contentId = entry.getKeyId();
            byte operation = AutomatonGraph.BIND_ROOT;
            int rootNodeId = 0;
            boolean rootFound = false;
            // Root reuse: if a root with the same content id and NODE type exists, this rule's
            // path starts there instead of adding a new root, so rules that share a first entry
            // share its root node.
            Iterator<Integer> iterator = automaton.getRoots().iterator();
            for (; !rootFound && iterator.hasNext();) {
              rootNodeId = iterator.next();
              if (automaton.getContentId(rootNodeId) == contentId
                  && automaton.getType(rootNodeId) == type) {
                rootFound = true;
              }
            }
            if (!rootFound) {
              rootNodeId = automaton.createRoot(type, contentId);
              automaton.setOperation(rootNodeId, operation);
            }
            state = new AState(rootNodeId, previousState);
            if (isVariable(entry.getKey())) {
              variable2NodeId.put(contentId, rootNodeId);
            }
            List<Expression> attrs = entry.getAttributes();
            // Attributes are reordered in place before building, so the order of nodes on the path
            // follows the sorter and not the source order.
            OperationSorter.bubbleAttributes(attrs);
            int entryNodeId = state.nodeId;
            for (Expression attrExpr : attrs) {
              // Each attribute is chained after the previous attribute's tail, but enclosingNodeId
              // is reset to the entry node first. References, hyper-edges and equalities therefore
              // take the entry itself as their inc.
              state.enclosingNodeId = entryNodeId;
              state = createNextState(automaton, attrExpr, state,
                  variable2NodeId, dictList);
            }
          } else {
            state = null;
          }
        } else {
          EntryExpression entry = (EntryExpression) expression;
          byte type = IGraph.NODE;
          int contentId = entry.getKeyId();
          byte operation;
          List<Expression> attrs = entry.getAttributes();
          if (entry.isRightContext()) {
            type |= RIGHT_CONTEXT_TYPE;
            operation = AutomatonGraph.BIND_IN_RS;
            // For a right-context entry, the first correspondence attribute is built before the
            // entry node, so the entry hangs after the correspondence node. It is then removed so
            // the attribute loop below does not build it twice.
            Iterator iterator = attrs.iterator();
            for (Expression expr; iterator.hasNext();) {
              expr = (Expression) iterator.next();
              if (expr instanceof CorrespondenceExpression) {
                previousState = createNextState(automaton, expr, previousState,
                    variable2NodeId, dictList);
                attrs.remove(expr);
                // Leaving the loop right after the removal also stops the iterator from being
                // advanced over a list that has just been modified.
                break;
              }
            }
          } else {
            operation = AutomatonGraph.BIND_OUT;
          }
          // A non-root entry's inc is the node it follows, for example the relation node created
          // by a ReferenceExpression.
          state = createNodeState(automaton, type, contentId, operation,
              previousState.nodeId, previousState);
          automaton.createEdge(previousState.nodeId, state.nodeId);
          if (isVariable(entry.getKey())) {
            variable2NodeId.put(contentId, state.nodeId);
          }
          int entryNodeId = state.nodeId;
          for (Expression attrExpr : attrs) {
            state.enclosingNodeId = entryNodeId;
            state = createNextState(automaton, attrExpr, state,
                variable2NodeId, dictList);
          }
        }
      } else if (expression instanceof DictExpression) {
        DictExpression dictExpr = (DictExpression) expression;
        DictGraph dict = dictList.get(dictExpr.getName());
        List<Integer> subkeys = dictExpr.getSubKeyIds();
        // The dictionary expression must have at least one sub-key, or remove(0) throws. The first
        // sub-key becomes the dictionary root node and is taken out of the list the expression
        // returned.
        int contentId = subkeys.remove(0);
        byte type = IGraph.NODE;
        byte operation = AutomatonGraph.BIND_ROOT_DICT;
        state = createNodeState(automaton, type, contentId, operation,
            previousState);
        // The dictionary root node uses itself as inc, and both it and the sub-key nodes carry the
        // DictGraph looked up by name.
        automaton.setInc(state.nodeId, state.nodeId);
        automaton.setGraph(state.nodeId, dict);
        automaton.createEdge(previousState.nodeId, state.nodeId);
        // Only the first binding of a variable used as the dictionary root is kept. Later sub-key
        // variables below overwrite any earlier binding.
        if (isVariable(contentId) && !variable2NodeId.containsKey(contentId)) {
          variable2NodeId.put(contentId, state.nodeId);
        }
        // Each remaining sub-key becomes one more node chained after the previous one, with that
        // previous node as its inc. For example, sub-keys [a, b, c] give a root a, then b with inc
        // a, then c with inc b.
        type = 15;
        operation = AutomatonGraph.BIND_OUT;
        for (Integer subkey : subkeys) {
          previousState = state;
          contentId = subkey;
          state = createNodeState(automaton, type, contentId, operation,
              previousState.nodeId, previousState);
          automaton.setGraph(state.nodeId, dict);
          automaton.createEdge(previousState.nodeId, state.nodeId);
          if (isVariable(contentId)) {
            variable2NodeId.put(contentId, state.nodeId);
          }
        }
        int dictNodeId = state.nodeId;
        List<Expression> attrs = dictExpr.getAttributes();
        for (Expression attrExpr : attrs) {
          state.enclosingNodeId = dictNodeId;
          state = createNextState(automaton, attrExpr, state, variable2NodeId,
              dictList);
        }
      } else if (expression instanceof CorrespondenceExpression) {
        CorrespondenceExpression corrExpr = (CorrespondenceExpression) expression;
        int contentId = corrExpr.getCorrespondenceId();
        byte type = IGraph.CORRESPONDENCE;
        // Only right-context correspondences produce nodes. A left-side one returns null and
        // breaks the chain for whatever follows it in an And.
        if (corrExpr.isRightContext()) {
          type |= RIGHT_CONTEXT_TYPE;
          byte operation = AutomatonGraph.BIND_IN_RS;
          // The correspondence's variable must already be bound by an earlier expression in this
          // condition; otherwise inc is null and intValue throws NullPointerException.
          Integer inc = variable2NodeId.get(contentId);
          contentId = IndexedMap.put(null);
          state = createNodeState(automaton, type, contentId, operation,
              inc.intValue(), previousState);
          automaton.createEdge(previousState.nodeId, state.nodeId);
        } else {
          state = null;
        }
      } else if (expression instanceof ReferenceExpression) {
        ReferenceExpression refExpr = (ReferenceExpression) expression;
        byte type = IGraph.RELATION;
        int contentId = refExpr.getKeyId();
        // A relation's inc is the enclosing entry or dictionary node, not the previous attribute's
        // tail, so a relation can follow other attributes and still refer to its owner.
        int inc = previousState.enclosingNodeId;
        byte operation;
        if (refExpr.isRightContext()) {
          type |= RIGHT_CONTEXT_TYPE;
          operation = AutomatonGraph.BIND_IN_RS;
        } else {
          operation = AutomatonGraph.BIND_OUT;
        }
        state = createNodeState(automaton, type, contentId, operation, inc,
            previousState);
        automaton.createEdge(previousState.nodeId, state.nodeId);
        // The target entry is built with the relation state as its predecessor, so its inc is the
        // relation node. The state returned is the end of the target entry's attributes.
        state = createNextState(automaton, refExpr.getEntry(), state,
            variable2NodeId, dictList);
      } else if (expression instanceof HyperEdgeExpression) {
        HyperEdgeExpression hypExpr = (HyperEdgeExpression) expression;
        int contentId = hypExpr.getHyperEdgeId();
        byte type = IGraph.HYPER_EDGE;
        // A hyper-edge node is anchored on the enclosing node like a relation, but no target
        // follows it, so it is the returned state.
        int inc = previousState.enclosingNodeId;
        byte operation;
        if (hypExpr.isRightContext()) {
          type |= RIGHT_CONTEXT_TYPE;
          operation = AutomatonGraph.BIND_IN_RS;
        } else {
          operation = AutomatonGraph.BIND_OUT;
        }
        state = createNodeState(automaton, type, contentId, operation, inc,
            previousState);
        automaton.createEdge(previousState.nodeId, state.nodeId);
      } else if (expression instanceof EqualsExpression) {
        EqualsExpression equalsExpr = (EqualsExpression) expression;
        int leftContentId = equalsExpr.getLeftValueId();
        byte leftType = IGraph.ATTRIBUTE;
        int rightContentId = equalsExpr.getRightValueId();
        byte rightType = IGraph.VALUE;
        byte operation;
        if (equalsExpr.isRightContext()) {
          leftType |= RIGHT_CONTEXT_TYPE;
          rightType |= RIGHT_CONTEXT_TYPE;
          operation = AutomatonGraph.BIND_OUT_RS;
        } else {
          operation = AutomatonGraph.BIND_OUT;
        }
        // An equality gives two nodes: an ATTRIBUTE node with the enclosing node as inc, then a
        // VALUE node with the attribute node as inc. For example, cat = ?c under entry node 5
        // gives attribute node 6 (inc 5), then value node 7 (inc 6), and binds ?c to 7.
        AState leftState = createNodeState(automaton, leftType, leftContentId,
            operation, previousState.enclosingNodeId, previousState);
        automaton.createEdge(previousState.nodeId, leftState.nodeId);
        AState rightState = createNodeState(automaton, rightType,
            rightContentId, operation, leftState.nodeId, leftState);
        automaton.createEdge(leftState.nodeId, rightState.nodeId);
        if (isVariable(rightContentId)) {
          variable2NodeId.put(rightContentId, rightState.nodeId);
        }
        state = rightState;
      } else {
        state = null;
      }
    } else if (expression instanceof UnaryOperation) {
      if (expression instanceof NotOperation) {
        NotOperation notOper = (NotOperation) expression;
        int contentId = IndexedMap.put(NEXUS);
        byte type = IGraph.NODE;
        byte operation = AutomatonGraph.NOT_EXIST_START;
        AState startState = createNodeState(automaton, type, contentId,
            operation, previousState);
        automaton.createEdge(previousState.nodeId, startState.nodeId);
        Expression subExpr = notOper.getExpression();
        // Not(Exists(X)) is built like Not(X), so no EXIST markers are nested inside the NOT
        // markers.
        if (subExpr instanceof ExistsOperation) {
          subExpr = ((ExistsOperation) subExpr).getExpression();
        }
        // The negated sub-expression must produce a state. A null result, such as a left-side
        // correspondence, makes subExprState.nodeId throw.
        AState subExprState = createNextState(automaton, subExpr, startState,
            variable2NodeId, dictList);
        operation = AutomatonGraph.NOT_EXIST_END;
        AState endState = createNodeState(automaton, type, contentId,
            operation, subExprState);
        automaton.createEdge(subExprState.nodeId, endState.nodeId);
        state = endState;
      } else if (expression instanceof ExistsOperation) {
        ExistsOperation existOper = (ExistsOperation) expression;
        // The start and end markers both carry the nexus content id and are not bound to any
        // variable. They only bracket the nodes of the sub-expression.
        int contentId = IndexedMap.put(NEXUS);
        byte type = IGraph.NODE;
        byte operation = AutomatonGraph.EXIST_START;
        AState startState = createNodeState(automaton, type, contentId,
            operation, previousState);
        automaton.createEdge(previousState.nodeId, startState.nodeId);
        Expression subExpr = existOper.getExpression();
        AState subExprState = createNextState(automaton, subExpr, startState,
            variable2NodeId, dictList);
        operation = AutomatonGraph.EXIST_END;
        AState endState = createNodeState(automaton, type, contentId,
            operation, subExprState);
        automaton.createEdge(subExprState.nodeId, endState.nodeId);
        state = endState;
      } else {
        state = null;
      }
    } else if (expression instanceof BinaryOperation) {
      if (expression instanceof EqualsOperation) {
        EqualsOperation equalsOp = (EqualsOperation) expression;
        int leftContentId = equalsOp.getLeftValueId();
        byte leftType = IGraph.NODE;
        byte leftOperation = AutomatonGraph.DO_EQUALS;
        AState fetchState = createNodeState(automaton, leftType, leftContentId,
            leftOperation, previousState);
        // The DO_EQUALS node's inc is itself, the same pattern as the dictionary root.
        automaton.setInc(fetchState.nodeId, fetchState.nodeId);
        automaton.createEdge(previousState.nodeId, fetchState.nodeId);
        int rightContentId = equalsOp.getRightValueId();
        byte rightType = IGraph.NODE;
        byte rightOperation = AutomatonGraph.END_COMPARE;
        int inc;
        // The END_COMPARE node gets inc -1 when its right operand is a variable and 0 when it is a
        // constant. Either way the variable is not added to the variable map.
        if (isVariable(rightContentId)) {
          inc = -1;
        } else {
          inc = 0;
        }
        AState doState = createNodeState(automaton, rightType, rightContentId,
            rightOperation, inc, fetchState);
        automaton.createEdge(fetchState.nodeId, doState.nodeId);
        state = doState;
      } else {
        state = null;
      }
    } else if (expression instanceof MultiOperation) {
      // Sort the expressions
      OperationSorter.basicHeuristic((MultiOperation) expression);
      List<Expression> subExpressions;
      // At the top level of an And, the first sub-expression that builds a state becomes the
      // start. Those that built nothing before it, and all that follow it, are built on top in
      // sorted order. At the top level of an Or, each branch builds its own start.
      if (previousState == null && expression instanceof AndOperation) {
        subExpressions = new ArrayList<>();
        // Bubble up a possible root entry from the sub-expressions
        List<Expression> expressions = ((MultiOperation) expression)
            .getExpressions();
        for (Expression expr : expressions) {
          if (previousState == null) {
            previousState = createNextState(automaton, expr, previousState,
                variable2NodeId, dictList);
            // No state created: keep the expression for later
            if (previousState == null) {
              subExpressions.add(expr);
            }
          } else {
            subExpressions.add(expr);
          }
        }
      } else {
        // Nested Ands and all Ors use the sorted list as is, starting from the given
        // previousState.
        subExpressions = ((MultiOperation) expression).getExpressions();
      }
      if (expression instanceof AndOperation) {
        // Sub-expressions are chained one after another, so each one attaches after the state the
        // previous one returned.
        state = previousState;
        for (Expression expr : subExpressions) {
          state = createNextState(automaton, expr, state, variable2NodeId,
              dictList);
        }
      } else if (expression instanceof OrOperation) {
        int contentId = IndexedMap.put(NEXUS);
        byte type = IGraph.NODE;
        byte operation = AutomatonGraph.OR_START;
        AState startState = null;
        // At the top level there is no OR_START node, so startState stays null and every branch
        // below is built as a new root path.
        if (previousState != null) {
          startState = createNodeState(automaton, type, contentId,
              operation, previousState);
          automaton.createEdge(previousState.nodeId, startState.nodeId);
        }
        operation = AutomatonGraph.OR_END;
        // The end node's predecessor is previousState, which may be null at the top level. No edge
        // leads into it from previousState, only from the branch ends.
        AState endState = createNodeState(automaton, type, contentId, operation,
            previousState);
        // Each branch starts from startState, or from a root at the top level, and ends in
        // endState, so every branch must yield a state. With no branches, nothing leads into
        // endState.
        AState subExprState = null;
        for (Expression expr : subExpressions) {
          subExprState = createNextState(automaton, expr, startState,
              variable2NodeId, dictList);
          automaton.createEdge(subExprState.nodeId, endState.nodeId);
        }
        state = endState;
      } else {
        state = null;
      }
    } else {
      state = null;
    }
    return state;
  }

  /**
   * Adds one rule's condition to the automaton and returns each variable id mapped to the type
   * byte of its binding node. The condition must produce a non-null state, such as a top-level
   * entry, or state.nodeId throws.
   */
  public static Map<Integer, Byte> insertConditions(int ruleId,
      AutomatonGraph automaton, Expression condition,
      Map<String, DictGraph> dictList) {
    HashMap<Integer, Integer> variable2NodeId = new HashMap<>();
    AState state = createNextState(automaton, condition, null, variable2NodeId,
        dictList);
    // The final node's content id is the rule id and not an IndexedMap id. It is also registered
    // as a final state, so a completed path identifies the rule that matched.
    int finalNodeId = automaton.createNode();
    automaton.setOperation(finalNodeId, AutomatonGraph.FINAL);
    automaton.setContentId(finalNodeId, ruleId);
    automaton.createEdge(state.nodeId, finalNodeId);
    automaton.addFinalState(finalNodeId);
    Map<Integer, Byte> variable2Type = new HashMap<>();
    // Types are read after the whole condition is built, so a variable bound more than once
    // reports the type of its last binding node. For example, ?c bound by a VALUE node maps to
    // IGraph.VALUE, possibly with right-context bits added.
    for (Map.Entry<Integer, Integer> entry : variable2NodeId.entrySet()) {
      variable2Type.put(entry.getKey(),
          (byte) automaton.getType(entry.getValue()));
    }
    return variable2Type;
  }

}
