/*
 * Builds an automaton graph from a parsed rule expression: insertActions walks the expression tree
 * through createNextState, which adds one or more nodes per content expression and links them with
 * edges. It then joins the last state to a new FINAL node that holds the rule id. Each call
 * returns an AState: its nodeId is where the next sibling attaches, and its enclosingNodeId is the
 * id that inner expressions store as their inc (local) value. variable2Node is shared by one
 * rule's recursion and maps variable key ids (keys starting with "?") to the node that bound them.
 * variable2Type is only read, and a root with the same content and type is reused across rules in
 * the same graph.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.production.ContentExpression;
import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.content_expr.CorrespondenceExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EntryExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EqualsExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.HyperEdgeExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.ReferenceExpression;
import edu.ralletra.taln.buddy.model.production.operation.AndOperation;
import edu.ralletra.taln.buddy.model.production.operation.MultiOperation;
import edu.ralletra.taln.buddy.util.OperationSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RAFactory {

	private static Logger logger = Logger.getLogger(RAFactory.class);
	/**
	 * 24 includes the RIGHTSIDE bit 16 plus bit 8, so OR-ing either constant into a type sets bit
	 * 16, and the two cases differ only in bit 8.
	 */
	public static final byte RIGHT_CONTEXT_TYPE = 24;
	public static final byte RIGHTSIDE = 16;

	private static boolean isVariable(String str) {
		return (str.startsWith("?"));
	}

	/**
	 * Resolves the interned key id to its text through IndexedMap before the "?" test.
	 */
	private static boolean isVariable(int keyId) {
		return isVariable(IndexedMap.get(keyId));
	}

	private static AState createNodeState(AutomatonGraph a, byte type, int content, byte op, AState inState) {
		int outId = a.createNode(type, content);
		a.setOperation(outId, op);
		AState out = new AState(outId, inState);
		return out;
	}

	/**
	 * Same as the overload above, but also stores localId as the node's inc value, which is how a
	 * child points back at its enclosing node.
	 */
	private static AState createNodeState(AutomatonGraph a, byte type, int content, byte op, int localId,
			AState inState) {
		AState out = createNodeState(a, type, content, op, inState);
		a.setInc(out.nodeId, localId);
		return out;
	}

	/**
	 * Returns the state the next sibling should chain from, or null when the expression builds
	 * nothing: right-context correspondences and equals, non-AND operations and unknown expression
	 * types. in is null only for the first expression of a rule.
	 */
	private static AState createNextState(AutomatonGraph a, Expression e, AState in,
			HashMap<Integer, Integer> variable2Node, Map<Integer, Byte> variable2Type) {
		AState ret = null;
		AState out = null;

		if (e instanceof ContentExpression) {
			if (e instanceof EntryExpression) {
				// FIRST EXPRESSION
				if (in == null) {
					EntryExpression entry = (EntryExpression) e;
					// For example, a right-side entry gets NODE | 16 and a right-context entry
					// gets NODE | 24.
					byte type = IGraph.NODE;
					if (entry.isRightContext()) {
						type |= RIGHT_CONTEXT_TYPE;
					} else {
						type |= RIGHTSIDE;
					}
					int content = entry.getKeyId();
					byte op = AutomatonGraph.BIND_ROOT;
					int outId = 0;
					boolean exists = false;

					// reuse an existing root with the same content and type
					Iterator<Integer> roots = a.getRoots().iterator();
					// The loop stops on the first match and leaves outId on it; without a match,
					// outId is overwritten by createRoot below.
					while (!exists && roots.hasNext()) {
						outId = roots.next();
						if (a.getContentId(outId) == content && a.getType(outId) == type) {
							exists = true;
						}
					}

					if (!exists) {
						outId = a.createRoot(type, content);
						a.setOperation(outId, op);
						// Only a newly created root registers its variable, so a reused root
						// leaves variable2Node unchanged.
						if (isVariable(entry.getKey())) {
							variable2Node.put(content, outId);
						}
					}
					out = new AState(outId, in);

					Iterator<Expression> mainIt = entry.getAttributes().iterator();
					AState tmp = out;
					int baseId = out.nodeId;
					while (mainIt.hasNext()) {
						Expression expr = mainIt.next();
						// keep the last non-null state as the input of the next attribute
						if (out != null) {
							tmp = out;
							// Resetting enclosingNodeId before each call makes every attribute see
							// the root as its enclosing node, even after the chain has moved to a
							// deeper state.
							tmp.enclosingNodeId = baseId;
						}
						out = createNextState(a, expr, tmp, variable2Node, variable2Type);
					}
					// If the last attribute built nothing, fall back to the last non-null state so
					// the caller still gets a state to chain from.
					if (out == null) {
						out = tmp;
					}
				} else {
					EntryExpression entry = (EntryExpression) e;
					int content = entry.getKeyId();
					AState base;
					int outId;
					// An already bound variable reuses its node only when the incoming state has
					// no enclosing node, which is the case for top-level operands of an AND.
					// Otherwise a fresh node is built and the variable is rebound to it.
					if (!(isVariable(content) && variable2Node.containsKey(content)
							&& in.enclosingNodeId == null)) {

						byte op = AutomatonGraph.BIND_OUT;

						byte type = IGraph.NODE;
						if (entry.isRightContext()) {
							type |= RIGHT_CONTEXT_TYPE;
						} else {
							type |= RIGHTSIDE;
						}

						// The new node's inc is the incoming node, and an edge runs from that node
						// to it.
						base = createNodeState(a, type, content, op, in.nodeId, in);
						outId = base.nodeId;
						a.createEdge(in.nodeId, base.nodeId);
						if (isVariable(content)) {
							variable2Node.put(content, base.nodeId);
						}
					} else {
						base = in;
						// With no attributes, the returned state keeps this cleared enclosing id.
						// With attributes, the loop below sets it again.
						base.enclosingNodeId = null;
						outId = variable2Node.get(content);
					}

					Iterator<Expression> exprIt = entry.getAttributes().iterator();
					out = base;

					while (exprIt.hasNext()) {
						// Each attribute gets the entry node, or the reused variable node, as its
						// enclosing id, even after out has advanced.
						out.enclosingNodeId = outId;
						Expression tmpExp = exprIt.next();
						// as in the root branch, an attribute that builds no state keeps the chain at out
						AState next = createNextState(a, tmpExp, out, variable2Node, variable2Type);
						if (next != null) {
							out = next;
						}
					}
				}
				ret = out;
			} else if (e instanceof CorrespondenceExpression) {
				CorrespondenceExpression corr = (CorrespondenceExpression) e;
				if (!corr.isRightContext()) {
					int corrId = corr.getCorrespondenceId();
					// A variable correspondence id is bound to the incoming node, not to the nodes
					// created below.
					if (isVariable(corrId)) {
						variable2Node.put(corrId, in.nodeId);
					}
					byte rule_type = 22;

					byte op = AutomatonGraph.BIND_OUT;

					int content = IndexedMap.put(null);
					// Builds the chain in -> intermediate node (inc = in's enclosing node) -> NODE
					// holding the correspondence id (inc = intermediate node), and returns the
					// last one.
					AState indexState = createNodeState(a, rule_type, content, op,
							in.enclosingNodeId, in);
					a.createEdge(in.nodeId, indexState.nodeId);

					rule_type = IGraph.NODE;
					content = corr.getCorrespondenceId();
					op = AutomatonGraph.BIND_OUT;
					out = createNodeState(a, rule_type, content, op, indexState.nodeId, indexState);
					a.createEdge(indexState.nodeId, out.nodeId);
					ret = out;
				} else {
					ret = null;
				}
			} else if (e instanceof ReferenceExpression) {
				ReferenceExpression ref = (ReferenceExpression) e;
				byte rule_type;
				int content = ref.getKeyId();

				int local = in.enclosingNodeId;

				byte op = AutomatonGraph.BIND_OUT;

				rule_type = IGraph.RELATION;
				if (ref.isRightContext()) {
					rule_type |= RIGHT_CONTEXT_TYPE;
				} else {
					rule_type |= RIGHTSIDE;
				}

				// A variable relation name loses the side bits and keeps the plain RELATION type.
				if (isVariable(content)) {
					rule_type = IGraph.RELATION;
				}

				AState uri = createNodeState(a, rule_type, content, op, local, in);

				a.createEdge(in.nodeId, uri.nodeId);

				// The referenced entry hangs off the relation node, and its state becomes the
				// result, so following siblings chain after it.
				out = createNextState(a, ref.getEntry(), uri, variable2Node, variable2Type);
				ret = out;
			} else if (e instanceof HyperEdgeExpression) {
				HyperEdgeExpression hyper = (HyperEdgeExpression) e;

				byte rule_type;

				int content = hyper.getHyperEdgeId();

				int local = in.enclosingNodeId;

				byte op = AutomatonGraph.BIND_OUT;
				rule_type = IGraph.HYPER_EDGE;

				if (hyper.isRightContext()) {
					rule_type |= RIGHT_CONTEXT_TYPE;
				} else {
					rule_type |= RIGHTSIDE;
				}

				// A hyper edge is a single node whose inc is the enclosing node, reached by an
				// edge from the incoming node.
				out = createNodeState(a, rule_type, content, op, local, in);
				a.createEdge(in.nodeId, out.nodeId);

				ret = out;
			} else if (e instanceof EqualsExpression) {
				EqualsExpression eq = (EqualsExpression) e;

				if (!eq.isRightContext()) {
					byte rule_type = 18;
					int content = eq.getLeftValueId();
					byte op = AutomatonGraph.BIND_OUT;
					int local = in.enclosingNodeId;
					int left = in.nodeId;

					int rightContent = eq.getRightValueId();
					byte rightType = 19;
					// A variable right value takes its recorded type, with 15 replaced by NODE. If
					// the variable is already bound, the right node copies that node's content id
					// and gets the RIGHTSIDE bit. Both new nodes then use BIND_IN and take the
					// incoming node as local.
					if (isVariable(rightContent)) {
						if (variable2Type.containsKey(rightContent)) {
							rightType = variable2Type.get(rightContent);
							if (rightType == 15) {
								rightType = IGraph.NODE;
							}
						}
						if (variable2Node.containsKey(rightContent)) {
							Integer varNodeId = variable2Node.get(rightContent);
							rightContent = a.getContentId(varNodeId);
							rightType |= RIGHTSIDE;
							left = in.nodeId;
							local = left;
							op = AutomatonGraph.BIND_IN;
						}
					}

					// Builds the chain in -> left-value node -> right-value node, where the right
					// node's inc is the left node, and returns the right node.
					AState lOut = createNodeState(a, rule_type, content, op, local,
							in);
					a.createEdge(left, lOut.nodeId);

					AState rOut = createNodeState(a, rightType, rightContent, op,
							lOut.nodeId, lOut);
					a.createEdge(lOut.nodeId, rOut.nodeId);
					ret = rOut;
				} else {
					ret = null;
				}
			}
		}else if( e instanceof MultiOperation){

			// Reorders the operand list in place before any operand is built.
			OperationSorter.basicHeuristic((MultiOperation) e);

			boolean firstLevel = false;

			List<Expression> nextLevel;
			if (in == null) {
				firstLevel = true;
				nextLevel = new ArrayList<>();

				List<Expression> expressions = ((MultiOperation) e).getExpressions();

				// the first expression producing a state becomes the start state
				for (Expression expr : expressions) {
					if (in == null) {
						in = createNextState(a, expr, in, variable2Node, variable2Type);
						if(in == null){
							// An operand that builds nothing at rule start is kept, and is built
							// again later in the AND chain from the start state.
							nextLevel.add(expr);
						}
					} else {
						nextLevel.add(expr);
					}
				}

			} else {
				nextLevel = ((MultiOperation) e).getExpressions();
			}

			if (e instanceof AndOperation) {
				out = in;

				for (Expression expr : nextLevel) {
					// At the first level, clearing enclosingNodeId before each operand makes it a
					// top-level expression, so a repeated variable entry reuses its bound node.
					if (firstLevel) {
						out.enclosingNodeId = null;
					}
					out = createNextState(a, expr, out, variable2Node, variable2Type);
				}
				ret = out;
			} else{
				// only AND operations are handled
				ret = null;
			}
		}else{
			ret = null;
		}
		return ret;
	}

	/**
	 * Each rule gets a fresh variable map, so bindings never carry over between rules, though
	 * roots are still shared. The end node is created after the expression is built, then linked
	 * from its last state and registered as final.
	 */
	static void insertActions(int ruleId, AutomatonGraph a, Expression expression,
			Map<Integer, Byte> variable2Type) {
		AState out = createNextState(a, expression, null, new HashMap<>(), variable2Type);
		int endId = a.createNode();
		a.setOperation(endId, AutomatonGraph.FINAL);
		a.setContentId(endId, ruleId);
		a.createEdge(out.nodeId, endId);
		a.addFinalState(endId);
	}
}
