/*
 * Compiles each Rule's left or right expression tree into nodes and edges of one shared
 * AutomatonGraph, ending every inserted rule in a final node labelled with the rule id. insert
 * first computes, for each sub-expression, a BitSet of the rule nodes it covers, then picks a root
 * rule node, creates the automaton root and walks the expression tree. The walk appends automaton
 * nodes after a moving State that holds the current automaton node, the covered rule nodes and the
 * rule edges already emitted. insertExpressionNodes turns rule-graph edges into bind nodes whose
 * inc link points at the automaton node bound to their neighbour, looked up in bindNodeState. Or,
 * ForAny and (not-)exists expressions open start/end node pairs and snapshot State and
 * bindNodeState around their bodies. The per-rule maps are recreated in insert, so the private
 * methods only work after that reset.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.expression.AndExpression;
import edu.ralletra.taln.buddy.model.expression.CompareExpression;
import edu.ralletra.taln.buddy.model.expression.ContentExpression;
import edu.ralletra.taln.buddy.model.expression.DictExpression;
import edu.ralletra.taln.buddy.model.expression.ExistsExpression;
import edu.ralletra.taln.buddy.model.expression.Expression;
import edu.ralletra.taln.buddy.model.expression.ForAnyExpression;
import edu.ralletra.taln.buddy.model.expression.MultiExpression;
import edu.ralletra.taln.buddy.model.expression.NotExpression;
import edu.ralletra.taln.buddy.model.expression.OrExpression;
import edu.ralletra.taln.buddy.model.expression.SharpExpression;
import edu.ralletra.taln.buddy.model.expression.UnaryExpression;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance accumulates many rules into the same automaton; alreadyInserted is never cleared,
 * so an Expression object inserted for one rule is skipped if it shows up again in a later insert
 * call.
 */
public class AutomatonFactory {

	private static Logger logger = Logger.getLogger(AutomatonFactory.class);

	/**
	 * Graph shared by every insert call on this factory and exposed by getAutomaton.
	 */
	AutomatonGraph automaton;
	/**
	 * Filled at the end of insertExpression for every expression it visits, including ones it
	 * emits no node for, such as comparisons on the right side.
	 */
	HashSet<Expression> alreadyInserted = new HashSet<Expression>();

	/**
	 * Rule node contents starting with this prefix are treated as variables by addNode.
	 */
	private final static String VAR_PREFIX = "?";
	private final static String ZERO = "0";
	/**
	 * Maps a rule node index to the automaton node that binds it; read to fill the inc link of
	 * each new neighbour node. On the left side the first binding of a rule node is kept, on the
	 * right side later bindings overwrite it.
	 */
	private Hashtable<Integer, Integer> bindNodeState;
	/**
	 * Content name to (instance key to automaton node), written by addNode; both per-rule maps are
	 * recreated on each non-empty insert.
	 */
	private HashMap<String, HashMap<String, Integer>> nameToInstances;


	public AutomatonFactory() {
		automaton = new AutomatonGraph();
	}


	/**
	 * Returns the id of the final node created for this rule, or -1 when the left side is empty
	 * (null expression or a rule with zero nodes); an empty right side still yields a lone final
	 * node with no incoming edge.
	 */
	public int insert(Rule rule, int side) throws MATEException {
		// 0 ... left
		// 1 ... right
		if (AutomatonFactory.logger.isDebugEnabled()) {
			AutomatonFactory.logger.debug("Inserting rule");
			if (AutomatonFactory.logger.isTraceEnabled()) {
				AutomatonFactory.logger.trace(rule.toInnerDOT());
			}
		}

		Expression expr;
		// For the left side the right side's conditions (its right-side and context parts) are
		// folded into the left expression with an And, so the left automaton checks them too. An
		// existing And receives the condition in place; any other expression is wrapped in a new
		// And together with it.
		if (side == Rule.LEFT) {
			expr = rule.getLeft();
			
			// Append the condition extracted from the right side to the left expression
	        Expression right = rule.getRight(); 
	        if (right != null) {
	            Expression rightCondition = right.extractSide(Rule.RIGHTSIDE | Rule.CONTEXT, rule);
	            if (rightCondition != null) {
	            	if (expr instanceof AndExpression) {
	            		((AndExpression) expr).addExpression(rightCondition);
	            	} else {
	            		AndExpression wrapper = new AndExpression();
	                	wrapper.addExpression(expr);
	                	wrapper.addExpression(rightCondition);
	                	
	                	expr = wrapper;
	            	}
	            }
	        }

		} else {
			expr = rule.getRight();
		}

		if (expr == null || rule.size() == 0) { 
			if (side == Rule.RIGHT) {
				int fs = this.automaton.createNode();
				this.automaton.setOperation(fs, AutomatonGraph.FINAL);
				this.automaton.setContent(fs, rule.getId() + "");
				this.automaton.addFinalState(fs);
				return fs;
			} else {
				return -1;
			}
		} else {

			int size = rule.size();
			// Coverage has to exist before insertion, because the left-side worklist and the Or,
			// ForAny and Exists merges read it.
			Hashtable<Expression, BitSet> expr2CoveredNodes = new Hashtable<Expression, BitSet>();
			this.computeNodeCoverage(expr, size, expr2CoveredNodes);

			Hashtable<Expression, Integer> expr2Id = this.generateExpressionIds(expr2CoveredNodes);

			// Must be reset before insertSubExpressions, since createRootState writes the root
			// binding into it.
			this.bindNodeState = new Hashtable<Integer, Integer>();
			this.nameToInstances = new HashMap<String, HashMap<String, Integer>>();
			
			HashSet<Expression> done = new HashSet<Expression>();
			// A null start state makes insertSubExpressions select and create the root first.
			State s = this.insertSubExpressions(rule, expr2CoveredNodes, expr2Id, expr, null, side, done);

			// The final node hangs off whatever automaton node the walk ended on and carries the
			// rule id as text.
			int fs = this.automaton.createNode();
			this.automaton.setOperation(fs, AutomatonGraph.FINAL);
			this.automaton.createEdge(s.getId(), fs);
			this.automaton.setContent(fs, rule.getId() + "");
			this.automaton.addFinalState(fs);
			return fs;

		}

	}

	/**
	 * Post-order walk that stores, for each visited expression, the rule node indices it ties
	 * down: And and Content take the union of their children, Or and ForAny the intersection,
	 * unary expressions their child's set, Compare its own nodes. An Or whose branches cover {1,2}
	 * and {1,3} gets {1}, an And over the same children gets {1,2,3}. Non-multi expressions other
	 * than Sharp, Unary and Compare return null and get no entry.
	 */
	private BitSet computeNodeCoverage(Expression expr, int size, Hashtable<Expression, BitSet> expr2CoveredNodes) {
		BitSet b = null;
		if (expr instanceof SharpExpression) {
			b = new BitSet(size);
			// BitSet.size() is the allocated capacity, a multiple of 64, so for a rule of 5 nodes
			// bits 0 to 63 are set; a Sharp expression counts as touching every node.
			b.set(0, b.size());
			expr2CoveredNodes.put(expr, b);
		} else if (expr instanceof UnaryExpression) {
			Expression e = ((UnaryExpression) expr).getExpression();
			b = this.computeNodeCoverage(e, size, expr2CoveredNodes);
			expr2CoveredNodes.put(expr, b);

		} else if (expr instanceof MultiExpression) {
			b = new BitSet(size);


			if (expr instanceof OrExpression) {
				int i;
				// Starting from all bits set turns the loop into an intersection; an Or without
				// children keeps every bit.
				b.set(0, b.size());
				
				for(i = 0; i < ((MultiExpression) expr).expressionCount(); i++) {
					Expression e = ((MultiExpression) expr).getExpression(i);
					b.and(this.computeNodeCoverage(e, size, expr2CoveredNodes));
				}
			} else if (expr instanceof ForAnyExpression) {
				int i;
				b.set(0, b.size());

				for(i = 0; i < ((MultiExpression) expr).expressionCount(); i++) {
					Expression e = ((MultiExpression) expr).getExpression(i);
					b.and(this.computeNodeCoverage(e, size, expr2CoveredNodes));
				}
				
			} else if (expr instanceof AndExpression) {
				int i;

				for(i = 0; i < ((MultiExpression) expr).expressionCount(); i++) {
					Expression e = ((MultiExpression) expr).getExpression(i);
					b.or(this.computeNodeCoverage(e, size, expr2CoveredNodes));
				}
			} else if (expr instanceof ContentExpression) {

				int i;
				// The Content expression's own rule nodes come first, then its children's sets are
				// or-ed in.
				if (((ContentExpression) expr).getNodes().size() > 0) {
					for(int node : ((ContentExpression) expr).getNodes()) {
						b.set(node);
					}
				}
				
				for(i = 0; i < ((MultiExpression) expr).expressionCount(); i++) {
					Expression e = ((MultiExpression) expr).getExpression(i);
					b.or(this.computeNodeCoverage(e, size, expr2CoveredNodes));
				}
			}
			expr2CoveredNodes.put(expr, b);
		} else if (expr instanceof CompareExpression) {
			b = new BitSet(size);
			
			for(int node : ((CompareExpression) expr).getNodes()) {
				b.set(node);
			}
			expr2CoveredNodes.put(expr, b);
		}
		return b;
	}

	/**
	 * Numbers each covered expression from 0 in the Hashtable's iteration order, which does not
	 * follow the expression tree, so an id says nothing about position.
	 */
	private Hashtable<Expression, Integer> generateExpressionIds(Hashtable<Expression, BitSet> expr2CoveredNodes) {
		Hashtable<Expression, Integer> expr2Id = new Hashtable<Expression, Integer>(expr2CoveredNodes.size());
		int id = 0;
		for (Map.Entry<Expression, BitSet> e : expr2CoveredNodes.entrySet()) {
			Expression expr = e.getKey();
			expr2Id.put(expr, new Integer(id));
			id++;
		}
		return expr2Id;
	}



	/**
	 * Inserts the parts of expr after previousState and returns the state at the last inserted
	 * node. An And contributes its children, a Content expression itself followed by its children,
	 * anything else only itself.
	 */
	private State insertSubExpressions(Rule rule, Hashtable<Expression, BitSet> expr2CoveredNodes, Hashtable<Expression, Integer> expr2Id, Expression expr, State previousState, int side, HashSet<Expression> done) throws MATEException {

		if (AutomatonFactory.logger.isTraceEnabled()) {
			AutomatonFactory.logger.trace("Enter insertSubExpressions");
		}

		List<Expression> exprList = new ArrayList<Expression>();

		if (previousState == null) {

			previousState = this.searchAndInsertRootExpression(rule, expr, side);
			if (previousState == null)
				throw new MATEException("No valid root expression found!\nRule: " + rule);
		} 
		
		if (expr instanceof AndExpression) {
			exprList.addAll(((MultiExpression) expr).getExpressionList());
			} else if (expr instanceof ContentExpression) {
			exprList.add(expr);
			exprList.addAll(((MultiExpression) expr).getExpressionList());
		} else {
			exprList.add(expr);
		}
		// Moves ContentExpressions to the front; all Content expressions compare equal and so do
		// all others, and Collections.sort is stable, so each group keeps its order.
		Collections.sort(exprList, new Comparator<Expression>() {

			@Override
			public int compare(Expression o1, Expression o2) {
				if (o1 instanceof ContentExpression) {
					if (o2 instanceof ContentExpression) {
						return 0;
					} else {
						return -1;
					}
				} else {
					if (o2 instanceof ContentExpression) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		});
		if (AutomatonFactory.logger.isTraceEnabled()) {
			AutomatonFactory.logger.trace(exprList);
		}

		// rightSideInsertion moves previousState forward in place; its return value is not used
		// here.
		if (side == Rule.RIGHT) {
			this.rightSideInsertion(exprList, rule, expr2CoveredNodes, expr2Id, previousState, side, done);
		} else {
			// Left-side worklist: an expression is inserted once it shares a rule node with what
			// is already covered, or right away for dictionaries, comparisons, negations and
			// non-content multi expressions. After each insertion the waiting expressions rejoin
			// the end of the queue, since coverage may now reach them. With {1} covered and queue
			// [C{3,4}, D{1,3}], C waits, D is inserted, and if that covers 3 then C qualifies on
			// retry. The loop stops when exprList is empty, even if waitList still holds
			// expressions.
			ArrayList<Expression> waitList = new ArrayList<Expression>();
			while(exprList.size() > 0) {
				Expression subExpr = exprList.remove(0);
				if (expr2CoveredNodes.get(subExpr).intersects(previousState.covered) 
					|| subExpr instanceof DictExpression 
					|| subExpr instanceof CompareExpression
					|| subExpr instanceof NotExpression
					|| subExpr instanceof MultiExpression && !(subExpr instanceof ContentExpression)) {
	
					if (!(side == Rule.RIGHT && (subExpr instanceof OrExpression || subExpr instanceof ForAnyExpression))) {
						previousState = this.insertExpression(rule, expr2CoveredNodes, expr2Id, previousState, side, done, subExpr);
						exprList.addAll(waitList);
						waitList.clear();
					}
				} else {
					waitList.add(subExpr);
				}
			}
		}
		return previousState;
	}

	/**
	 * Walks the right-side list depth first: each Content expression gets a BIND_OUT node for
	 * every right-side candidate not yet covered, is expanded from each candidate through
	 * insertExpressionNodes, and then has its children inserted. Non-content multi expressions are
	 * flattened by recursing on their children; other expression kinds are skipped.
	 */
	private State rightSideInsertion(List<Expression> exprList, Rule rule, Hashtable<Expression, BitSet> expr2CoveredNodes, Hashtable<Expression, Integer> expr2Id, State previousState, int side, HashSet<Expression> done) throws MATEException {
		while(exprList.size() > 0) {

			Expression subExpr = exprList.remove(0);
			if (subExpr instanceof ContentExpression) {
				ContentExpression contentExpr = (ContentExpression) subExpr;
				// done.add returns false for an expression already laid out, so each Content
				// expression is emitted once per insert.
				if (done.add(contentExpr)) {
					List<Integer> n = this.searchCandidate(rule, subExpr, side);
					for(Integer i : n) {
						
						// Candidates already covered, such as the root, get no new node but are
						// still expanded below.
						if (!previousState.isCovered(i)) {

							int newNode = this.automaton.createNode();
							this.automaton.setContentId(newNode, rule.getContentId(i));
							this.automaton.setType(newNode, rule.getType(i));
							this.automaton.setOperation(newNode, AutomatonGraph.BIND_OUT);

							// On this path side is RIGHT, so the binding is always replaced by
							// this newest node.
							if (!this.bindNodeState.containsKey(i) || side == Rule.RIGHT) {
								this.bindNodeState.put(i, newNode);
							}
							this.addNode(rule.getContent(i), "" + rule.getType(i), newNode);
							
							// inc links the new node to the node it follows in the chain.
							this.automaton.setInc(newNode, previousState.getId());
							this.automaton.createEdge(previousState.getId(), newNode);
							previousState.cover(i);
							previousState.setId(newNode);

						}
						
						this.insertExpressionNodes(previousState, i, contentExpr, rule, side);
						
					}
					if (contentExpr.expressionCount() > 0) {
						previousState = this.insertSubExpressions(rule, expr2CoveredNodes, expr2Id, contentExpr, previousState, side, done);
					}

				}
			} else if (subExpr instanceof MultiExpression) {

				List<Expression> subExprList = new ArrayList<Expression>();

				subExprList.addAll(((MultiExpression) subExpr).getExpressionList());
				this.rightSideInsertion(subExprList, rule, expr2CoveredNodes, expr2Id, previousState, side, done);

			}
		}
		return previousState;
	}

	/**
	 * Searches and inserts root expression to the automaton.
	 * 
	 * @param rule Rule containing the sub expressions.
	 * @param expr Expression tree for which a root expression will be selected.
	 * @param side 0 for the left side, 1 for the right side.
	 */
	private State searchAndInsertRootExpression(Rule rule, Expression expr, int side) throws MATEException {
		if (AutomatonFactory.logger.isTraceEnabled()) {
			AutomatonFactory.logger.trace("Enter insertRootExpression");
		}
		State state;

		List<Integer> n = this.searchCandidate(rule, expr, side);

		if (n.isEmpty())
			state = null;
		else {

			// getTopPackage chooses the root among the candidates; the automaton root takes that
			// rule node's type and content id.
			int rootNode = rule.getTopPackage(n);
			int nsr = this.automaton.createRoot(rule.getType(rootNode), rule.getContentId(rootNode));

			state = this.createRootState(rule, side, nsr, rootNode);
		}

		return state;
	}


	
	/**
	 * Collects candidate rule nodes from every ContentExpression in the tree, depth first;
	 * non-multi expressions contribute nothing, and the same node can appear more than once.
	 */
	private List<Integer> searchCandidate(Rule rule, Expression expr, int side) throws MATEException {
		ArrayList<Integer> n = new ArrayList<Integer>();

			if (expr instanceof MultiExpression) {

				if (expr instanceof ContentExpression) {
					n.addAll(this.searchCandidate(rule, ((ContentExpression) expr).getNodes(), side));
				}
				List<Expression> subExprs = ((MultiExpression) expr).getExpressionList();

				for(Iterator<Expression> it = subExprs.iterator(); it.hasNext(); ) {
					n.addAll(this.searchCandidate(rule, it.next(), side));
				}
			}
			
		return n;
	}


	/**
	 * Searches candidates for the root expression to the automaton.
	 * 
	 * @param rule Rule containing the sub expressions.
	 * @param exprNodes Nodes of the expression for which a root will be selected.
	 * @param side 0 for the left side, 1 for the right side.
	 */
	private List<Integer> searchCandidate(Rule rule, Collection<Integer> exprNodes, int side) throws MATEException {
		ArrayList<Integer> candidates = new ArrayList<Integer>();


		for(Integer exprNode : exprNodes) {

			// NODE-typed entries qualify directly: the left side drops nodes whose side bits are
			// exactly RIGHTSIDE, the right side keeps only those.
			if ((rule.getType(exprNode) & IGraph.MASK) == IGraph.NODE) {
				if (side == Rule.LEFT && (rule.getType(exprNode) & Rule.SIDE_MASK) == Rule.RIGHTSIDE) {
					continue;
				}
				if (side == Rule.RIGHT && (rule.getType(exprNode) & Rule.SIDE_MASK) != Rule.RIGHTSIDE) {
					continue;
				}

				candidates.add(exprNode);
			} else {

				// Other types count only on the right side and only when not marked right-side
				// context; they contribute their right-side in-nodes instead. Arrays from
				// getInNodes and getOutNodes hold the count at index 0 and the entries from index
				// 1 on.
				if (side == Rule.RIGHT && (rule.getType(exprNode) & Rule.SIDE_MASK) != (Rule.RIGHTSIDE | Rule.CONTEXT)) { 

					int t = rule.getType(exprNode) & IGraph.MASK;
					// A VALUE is replaced by its first in-node before the type check below.
					if (t == IGraph.VALUE) {
						int[] parentNodes = rule.getInNodes(exprNode);
						if (parentNodes == null) throw new MATEException("Value without parent!\nRule: " + rule);
						else {
							exprNode = parentNodes[1];
						}
					}
					if ((rule.getType(exprNode) & IGraph.MASK) == IGraph.RELATION ||
							(rule.getType(exprNode) & IGraph.MASK) == IGraph.PACKAGE ||
							(rule.getType(exprNode) & IGraph.MASK) == IGraph.PRECEDENCE ||
							(rule.getType(exprNode) & IGraph.MASK) == IGraph.CORREFERENCE ||
							(rule.getType(exprNode) & IGraph.MASK) == IGraph.CORRESPONDENCE ||
							(rule.getType(exprNode) & IGraph.MASK) == IGraph.ATTRIBUTE) {

						int[] inNodes = rule.getInNodes(exprNode);
						if (inNodes != null) {
							for (int j = 1; j <= inNodes[0]; j++) {
								if ((rule.getType(inNodes[j]) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
									candidates.add(inNodes[j]);
								}
							}	
						}
					}
				}

			}

		}

		return candidates;
	}

	/**
	 * Dispatches on expression kind and returns the state after the emitted nodes. Comparisons,
	 * Sharp, Exists and Not emit nothing on the right side.
	 */
	private State insertExpression(Rule rule, Hashtable<Expression, BitSet> expr2CoveredNodes, Hashtable<Expression, Integer> expr2Id, State previousState, int side, HashSet<Expression> done, Expression expr) throws MATEException {
		if (AutomatonFactory.logger.isTraceEnabled()) {
			AutomatonFactory.logger.trace("Enter insertExpression");
		}

		if (this.alreadyInserted.contains(expr)) {
			return previousState;
		} else {
			if (expr instanceof MultiExpression) {
				if (expr instanceof AndExpression) {
					previousState = this.insertSubExpressions(rule, expr2CoveredNodes, expr2Id, expr, previousState, side, done);
				} else if (expr instanceof OrExpression) {
					if (AutomatonFactory.logger.isTraceEnabled()) {
						AutomatonFactory.logger.trace("Enter insertOrExpression");
					}
					int i;

					OrExpression orExpr = (OrExpression) expr;

					// An Or becomes an OR_START/OR_END pair with one path per branch between them.
					int orStartNode = this.automaton.createNode();
					this.automaton.setOperation(orStartNode, AutomatonGraph.OR_START);
					this.automaton.createEdge(previousState.getId(), orStartNode);

					int orEndNode = this.automaton.createNode();
					this.automaton.setOperation(orEndNode, AutomatonGraph.OR_END);

					// Each branch starts from its own clone of the state at OR_START and from the
					// same binding snapshot, so covered nodes, emitted edges and bindings of one
					// branch do not leak into the next.
					State orState = (State) previousState.clone();
					orState.setId(orStartNode);

					Hashtable<Integer, Integer> bindNodesBackup = (Hashtable<Integer, Integer>) this.bindNodeState.clone();

					State exprState = previousState;

					for(i = 0; i < orExpr.expressionCount(); i++) {
						Expression subExpr = orExpr.getExpression(i);
						this.bindNodeState = (Hashtable<Integer, Integer>) bindNodesBackup.clone();
						exprState = this.insertExpression(rule, expr2CoveredNodes, expr2Id, (State) orState.clone(), side, done, subExpr);
						this.automaton.createEdge(exprState.getId(), orEndNode);
					}

					// Bindings made inside the branches are dropped. The resulting state sits at
					// OR_END and covers what was covered before plus the Or's own coverage, the
					// intersection of its branches: for branches covering {1,2} and {1,3} only
					// node 1 is added. exprState is the last branch's state, or previousState when
					// there are no branches.
					this.bindNodeState = bindNodesBackup;
					exprState.setId(orEndNode);
					exprState.resetCovered();
					orState.cover(expr2CoveredNodes.get(orExpr));
					exprState.cover(orState);
					previousState = exprState;

				} else if (expr instanceof ForAnyExpression) {
					if (AutomatonFactory.logger.isTraceEnabled()) {
						AutomatonFactory.logger.trace("Enter insertForAnyExpression");
					}
					int i;

					ForAnyExpression forAnyExpr = (ForAnyExpression) expr;

					// ForAny is laid out like Or, with FOR_ANY_START and FOR_ANY_END nodes and the
					// same snapshot and merge rules.
					int forAnyStartNode = this.automaton.createNode();
					this.automaton.setOperation(forAnyStartNode, AutomatonGraph.FOR_ANY_START);
					this.automaton.createEdge(previousState.getId(), forAnyStartNode);

					int forAnyEndNode = this.automaton.createNode();
					this.automaton.setOperation(forAnyEndNode, AutomatonGraph.FOR_ANY_END);

					State forAnyState = (State) previousState.clone();
					forAnyState.setId(forAnyStartNode);

					Hashtable<Integer, Integer> bindNodesBackup = (Hashtable<Integer, Integer>) this.bindNodeState.clone();

					State exprState = previousState;

					for(i = 0; i < forAnyExpr.expressionCount(); i++) {
						Expression subExpr = forAnyExpr.getExpression(i);
						this.bindNodeState = (Hashtable<Integer, Integer>) bindNodesBackup.clone();
						exprState = this.insertExpression(rule, expr2CoveredNodes, expr2Id, (State) forAnyState.clone(), side, done, subExpr);
						this.automaton.createEdge(exprState.getId(), forAnyEndNode);
					}

					this.bindNodeState = bindNodesBackup;
					exprState.setId(forAnyEndNode);
					exprState.resetCovered();
					forAnyState.cover(expr2CoveredNodes.get(forAnyExpr));
					exprState.cover(forAnyState);
					previousState = exprState;

				} else if (expr instanceof ContentExpression) {
					if (expr instanceof DictExpression) {
						if (AutomatonFactory.logger.isTraceEnabled()) {
							AutomatonFactory.logger.trace("Enter insertDictExpression");
						}
						DictExpression dictExpr = (DictExpression)expr;

						// Nested dictionaries are inserted first, from the current state, and
						// removed from exprList so the loop at the end does not insert them again;
						// idx only advances when nothing was removed.
						List<Expression> exprList = null;
						if (dictExpr.expressionCount() != 0) {
							exprList  = dictExpr.getExpressionList();

							
							int idx = 0;
							while (exprList.size() > idx) {
								Expression subDictExpr = exprList.get(idx);
								if (subDictExpr instanceof DictExpression) {
									this.insertExpression(rule, expr2CoveredNodes, expr2Id, previousState, side, done, subDictExpr);
									exprList.remove(idx);
								} else {
									idx++;
								}
							}
						}

						// The dictionary gets a BIND_ROOT_DICT node whose content id is the
						// dictionary name and whose inc points at itself. It is followed by one
						// BIND_OUT node per dictionary node, each linked by inc to the node before
						// it.
						int newNodeId = this.automaton.createNode();
						int contentId = dictExpr.getName();
						this.automaton.setContentId(newNodeId, contentId);
						this.automaton.setOperation(newNodeId, AutomatonGraph.BIND_ROOT_DICT);
						this.automaton.setInc(newNodeId, newNodeId);
						this.automaton.setType(newNodeId, 15);

						this.automaton.createEdge(previousState.getId(), newNodeId);

						previousState.setId(newNodeId);
						for(Integer dictNodeId : dictExpr.getNodeList()) {

							newNodeId = this.automaton.createNode();
							contentId = rule.getContentId(dictNodeId);
							this.automaton.setContentId(newNodeId, contentId);
							this.automaton.setOperation(newNodeId, AutomatonGraph.BIND_OUT);
							this.automaton.setInc(newNodeId, previousState.getId());
							this.automaton.setType(newNodeId, 15);

							this.automaton.createEdge(previousState.getId(), newNodeId);
							previousState.cover(dictNodeId);
							
							// The left side keeps the first binding of a rule node, the right side
							// overwrites it.
							if (!this.bindNodeState.containsKey(dictNodeId) || side == Rule.RIGHT) {
								this.bindNodeState.put(dictNodeId, newNodeId);
							}
							this.addNode(rule.getContent(dictNodeId), "" + rule.getType(dictNodeId), newNodeId);
							
							previousState.setId(newNodeId);

						}

						// Remaining non-dictionary children are inserted in order, each starting
						// where the previous one ended.
						if (exprList != null && !exprList.isEmpty()) {
							while(exprList.size() > 0) {

								Expression subExpr = exprList.remove(0);
								previousState = this.insertExpression(rule, expr2CoveredNodes, expr2Id, previousState, side, done, subExpr);
							}
						}
					} else {
						
						if (AutomatonFactory.logger.isTraceEnabled()) {
							AutomatonFactory.logger.trace("Enter insertContentExpression");
						}
						ContentExpression contentExpr = (ContentExpression) expr;

						State stateBackup = previousState;
						// Only nodes already covered are expanded; uncovered nodes are skipped
						// here and become covered only if an edge walk from a covered node reaches
						// them.
						if (done.add(contentExpr)) {
							for(Integer nodeId : contentExpr.getNodes()) {
								if (!previousState.isCovered(nodeId)) 
									continue;
								
								this.insertExpressionNodes(previousState, nodeId, contentExpr, rule, side);
							}
							
							// Children continue from the same State object that the expansion
							// above moved forward.
							if (contentExpr.expressionCount() > 0) {
								stateBackup = this.insertSubExpressions(rule, expr2CoveredNodes, expr2Id, contentExpr, stateBackup, side, done);
							}
						}
						previousState = stateBackup;
					}
				}
			} else if (expr instanceof UnaryExpression) {
				
				// Exists on the left side: the body sits between EXIST_START and EXIST_END, or
				// between NOT_EXIST_START and NOT_EXIST_END for a NotExpression, which is
				// unwrapped if its child is an Exists; the structure is the one
				// insertExistsExpression builds.
				if (expr instanceof ExistsExpression && side == Rule.LEFT) {
					if (AutomatonFactory.logger.isTraceEnabled()) {
						AutomatonFactory.logger.trace("Enter insertExistsExpression");
					}
					
					Expression con;
					ExistsExpression existExpr = (ExistsExpression) expr;
					boolean isExistsExpr = true;
					Hashtable<Integer, Integer> bindNodesBackup = (Hashtable<Integer, Integer>) this.bindNodeState.clone();
					if (expr instanceof NotExpression) {
						isExistsExpr = false;
						con = ((NotExpression) expr).getExpression();
						if (con instanceof ExistsExpression) {
							con = ((ExistsExpression) con).getExpression();
						}
					} else {
						con = existExpr.getExpression();
					}

					int start = this.automaton.createNode();
					if (isExistsExpr) {
						this.automaton.setOperation(start, AutomatonGraph.EXIST_START);
					} else {
						this.automaton.setOperation(start, AutomatonGraph.NOT_EXIST_START);
					}
					this.automaton.createEdge(previousState.getId(), start);
					
					// or keeps the state at the start node; the body is inserted from a separate
					// clone so it does not change or.
					State or = (State) previousState.clone();
					or.setId(start);
					previousState = (State) or.clone();
					
					previousState = this.insertSubExpressions(rule, expr2CoveredNodes, expr2Id, con, previousState, side, done);
	
					int end = this.automaton.createNode();
					if (isExistsExpr) {
						this.automaton.setOperation(end, AutomatonGraph.EXIST_END);
						// A positive exists adds its coverage to the state after the block. A
						// negated one adds nothing and restores the bindings, so rule nodes bound
						// inside a negation resolve to their earlier bindings after it.
						or.cover(expr2CoveredNodes.get(expr));
					} else {
						this.automaton.setOperation(end, AutomatonGraph.NOT_EXIST_END);
						this.bindNodeState = bindNodesBackup;
					}
					this.automaton.createEdge(previousState.getId(), end);
					// The start node's inc points at the matching end node.
					this.automaton.setInc(start, end);

					// After the block the state sits at the end node, its coverage reset to that
					// of the start state plus any exists coverage.
					previousState.setId(end);
					previousState.resetCovered();
					previousState.cover(or);

				} else if (expr instanceof NotExpression && side == Rule.LEFT) {
					previousState = this.insertExistsExpression(rule, expr2CoveredNodes, expr2Id, expr, previousState, side, done);
				}
			} else if (expr instanceof CompareExpression && side == Rule.LEFT) {
				if (AutomatonFactory.logger.isTraceEnabled()) {
					AutomatonFactory.logger.trace("Enter insertCompareExpression");
				}
				
				// A comparison becomes a start node carrying the left value id and the operator,
				// followed by an END_COMPARE node carrying the right value id; coverage is left
				// unchanged. Any symbol other than equal, greater than or lesser than throws.
				CompareExpression compareExpr = (CompareExpression) expr;
				
				int startNodeId = this.automaton.createNode();
				this.automaton.setContentId(startNodeId, compareExpr.getValueLeftId());
				if (CompareExpression.EQUAL.equals(compareExpr.getSymbol())) {
					this.automaton.setOperation(startNodeId, AutomatonGraph.DO_EQUALS);
				} else if (CompareExpression.GREATER_THAN.equals(compareExpr.getSymbol())) {
					this.automaton.setOperation(startNodeId, AutomatonGraph.DO_GREATER_THAN);
				} else if (CompareExpression.LESSER_THAN.equals(compareExpr.getSymbol())) {
					this.automaton.setOperation(startNodeId, AutomatonGraph.DO_LESSER_THAN);
				} else {
					throw new MATEException("Unknown comparison operator found!");
				}
				if (compareExpr.getNodeLeft() == -1) {
					this.automaton.setInc(startNodeId, startNodeId);
				} else {
					this.automaton.setInc(startNodeId, startNodeId);
				}

				this.automaton.createEdge(previousState.getId(), startNodeId);

				int endNodeId = this.automaton.createNode();
				this.automaton.setContentId(endNodeId, compareExpr.getValueRightId());
				this.automaton.setOperation(endNodeId, AutomatonGraph.END_COMPARE);
				if (compareExpr.getNodeRight() == -1) {
					this.automaton.setInc(endNodeId, 0);
				} else {
					this.automaton.setInc(endNodeId, -1);
				}

				this.automaton.createEdge(startNodeId, endNodeId);
				previousState.setId(endNodeId);

			} else if (expr instanceof SharpExpression && side == Rule.LEFT) {
				// A Sharp expression becomes a single EVAL node holding the statement text, with
				// inc pointing at itself.
				int stateId = this.automaton.createNode();
				this.automaton.setContent(stateId, ((SharpExpression) expr).getStatement());
				this.automaton.setOperation(stateId, AutomatonGraph.EVAL);
				this.automaton.setInc(stateId, stateId);
				this.automaton.createEdge(previousState.getId(), stateId);
				previousState.setId(stateId);
			}
		}
		this.alreadyInserted.add(expr);
		return previousState;
	}


	/**
	 * Builds a start/end block around the body of an Exists or Not expression; a Not whose child
	 * is an Exists is unwrapped to that child's body. The returned state sits at the end node,
	 * with coverage reset to the state before the block plus, for a positive exists, the
	 * expression's coverage.
	 */
	private State insertExistsExpression(Rule rule, Hashtable<Expression, BitSet> expr2CoveredNodes, Hashtable<Expression, Integer> expr2Id, Expression expression, State state, int side, HashSet<Expression> done) throws MATEException {
		if (AutomatonFactory.logger.isTraceEnabled()) {
			AutomatonFactory.logger.trace("Enter insertExistsExpression");
		}
		Expression con;
		boolean isExistsExpr = true;
		// Snapshot taken before the body so a negated block can drop the bindings made inside it.
		Hashtable<Integer, Integer> bindNodesBackup = (Hashtable<Integer, Integer>) this.bindNodeState.clone();
		if (expression instanceof NotExpression) {
			isExistsExpr = false;
			con = ((NotExpression) expression).getExpression();
			if (con instanceof ExistsExpression) {
				con = ((ExistsExpression) con).getExpression();
			}
		} else {
			con = ((ExistsExpression) expression).getExpression();
		}

		int start = this.automaton.createNode();
		if (isExistsExpr) {
			this.automaton.setOperation(start, AutomatonGraph.EXIST_START);
		} else {
			this.automaton.setOperation(start, AutomatonGraph.NOT_EXIST_START);
		}
		this.automaton.createEdge(state.getId(), start);
		
		State or = (State) state.clone();
		or.setId(start);
		state = (State) or.clone();
		
		state = this.insertSubExpressions(rule, expr2CoveredNodes, expr2Id, con, state, side, done);

		int end = this.automaton.createNode();
		if (isExistsExpr) {
			this.automaton.setOperation(end, AutomatonGraph.EXIST_END);
			or.cover(expr2CoveredNodes.get(expression));
		} else {
			this.automaton.setOperation(end, AutomatonGraph.NOT_EXIST_END);
			this.bindNodeState = bindNodesBackup;
		}
		this.automaton.createEdge(state.getId(), end);
		this.automaton.setInc(start, end);

		state.setId(end);
		state.resetCovered();
		state.cover(or);

		return state;
	}


	/**
	 * Starts a rule's walk: the State is sized to the rule's node count, sits at the automaton
	 * root, covers the chosen rule node and binds it to the root, so later inc lookups from that
	 * rule node succeed.
	 */
	private State createRootState(Rule rule, int side, Integer rootNode, Integer exprNode) {
		State state = new State(rule.size());
		state.setId(rootNode.intValue());
		state.cover(exprNode);
		this.bindNodeState.put(exprNode, rootNode);
		this.addNode(rule.getContent(exprNode), "" + rule.getType(exprNode), rootNode);
		return state;
	}

	/**
	 * Depth-first expansion of the rule graph from nodeId, limited to nodes of expr: each
	 * neighbour edge not yet emitted becomes a bind node appended after the state, with inc set to
	 * the automaton node bound to nodeId. Non-NODE neighbours are expanded at once; NODE
	 * neighbours are collected and expanded only when the walk is back at a NODE. For A→r→B with
	 * nodes A and B: from A, r is emitted and expanded, B is emitted and handed back to A, then A
	 * expands B.
	 */
	private ArrayList<Integer> insertExpressionNodes(State state, int nodeId, ContentExpression expr, Rule rule, int side) throws MATEException {
		if (AutomatonFactory.logger.isTraceEnabled()) {
			AutomatonFactory.logger.trace("Enter insertPartFrom");
			AutomatonFactory.logger.trace("Node Info: " + rule.nodeToString(nodeId));
		}
		// VALUE nodes are leaves of this walk.
		if ((rule.getType(nodeId) & IGraph.MASK) == IGraph.VALUE) return new ArrayList<Integer>();

		ArrayList<Integer> delayedNodes = new ArrayList<Integer>();

		int[] outNodes = rule.getOutNodes(nodeId);
		if (outNodes != null) {
			for (int j = 1; j <= outNodes[0]; j++) {
				int outNodeId = outNodes[j];

				// A neighbour is taken if it belongs to the expression, the node or this specific
				// edge is new to the state, and outNodeMustBeAdded allows it; checking the edge
				// lets an already covered node be reached again over a second edge.
				if (expr.getNodes().contains(outNodeId) && (!state.isCovered(outNodeId) || !state.containsEdge(nodeId, outNodeId)) && this.outNodeMustBeAdded(rule, side, nodeId, outNodeId)) {
					int newNode;

					// On the left side, right-side context targets become BIND_OUT_RS nodes; for
					// package, precedence and relation targets the correspondence links are bound
					// first by checkCorrespondence.
					if (side == Rule.LEFT && (rule.getType(outNodeId) & Rule.SIDE_MASK) == (Rule.RIGHTSIDE | Rule.CONTEXT)) {
						if ((rule.getType(outNodeId) & IGraph.MASK) == IGraph.PACKAGE || (rule.getType(outNodeId) & IGraph.MASK) == IGraph.PRECEDENCE || (rule.getType(outNodeId) & IGraph.MASK) == IGraph.RELATION) {
							state = this.checkCorrespondence(state, outNodeId, expr, rule, side);
						} 

						newNode = this.automaton.createNode();

						this.automaton.setContentId(newNode, rule.getContentId(outNodeId));
						this.automaton.setType(newNode, rule.getType(outNodeId));

						if (rule.isRecursiveNode(outNodeId)) this.automaton.setOperation(newNode, AutomatonGraph.REC_BIND_OUT_RS);
						else this.automaton.setOperation(newNode, AutomatonGraph.BIND_OUT_RS);
					} else {
						newNode = this.automaton.createNode();
						this.automaton.setContentId(newNode, rule.getContentId(outNodeId));
						// On the right side the target of an attribute is typed VALUE instead of
						// taking its rule type.
						if (side == Rule.RIGHT && (rule.getType(nodeId) & IGraph.MASK) == IGraph.ATTRIBUTE) {
							this.automaton.setType(newNode, IGraph.VALUE);	
						} else {					
							this.automaton.setType(newNode, rule.getType(outNodeId));
						}

						if (rule.isRecursiveNode(outNodeId)) this.automaton.setOperation(newNode, AutomatonGraph.REC_BIND_OUT);
						else this.automaton.setOperation(newNode, AutomatonGraph.BIND_OUT);
					}

					if (rule.hasScopeCode(outNodeId)) {
						this.automaton.setScopeCode(newNode, rule.getScopeCode(outNodeId));
					}

					// Recorded before the recursion below, which looks up outNodeId's binding as
					// the inc of its own neighbours; on the left side an earlier binding is kept.
					if (!this.bindNodeState.containsKey(outNodeId) || side == Rule.RIGHT) {
						this.bindNodeState.put(outNodeId, newNode);
					}
					this.addNode(rule.getContent(outNodeId), "" + rule.getType(outNodeId), newNode);
					
					// Every node the walk starts from must already be bound, otherwise building
					// fails here.
					Integer nsr_old = this.bindNodeState.get(nodeId);
					if (nsr_old == null) throw new MATEException("Automaton building: No inc state found!");
					this.automaton.setInc(newNode, nsr_old);

					state.addEdge(nodeId, outNodeId);
					this.automaton.createEdge(state.getId(), newNode);

					state.cover(outNodeId);
					state.setId(newNode);

					if ((rule.getType(outNodeId) & IGraph.MASK) == IGraph.NODE) {
						delayedNodes.add(outNodeId);
					} else {
						delayedNodes.addAll(this.insertExpressionNodes(state, outNodeId, expr, rule, side));
					}
				}

			} 
		}


		// In-neighbours are handled the same way with BIND_IN operations; the rule edge runs from
		// inNodeId into nodeId.
		int[] inNodes = rule.getInNodes(nodeId);
		if (inNodes != null) {
			for (int j = 1; j <= inNodes[0]; j++) {
				int inNodeId = inNodes[j];

				if (expr.getNodes().contains(inNodeId) && (!state.isCovered(inNodeId) || !state.containsEdge(nodeId, inNodeId)) && this.inNodeMustBeAdded(rule, side, nodeId, inNodeId)) {

					int s = this.automaton.createNode();
					this.automaton.setContentId(s, rule.getContentId(inNodeId));
					this.automaton.setType(s, rule.getType(inNodeId));



					if (rule.hasScopeCode(inNodeId)) {
						this.automaton.setScopeCode(s, rule.getScopeCode(inNodeId));
					}
					if (side == Rule.LEFT && (rule.getType(inNodeId) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
						if (rule.isRecursiveNode(inNodeId)) {
							this.automaton.setOperation(s, AutomatonGraph.REC_BIND_IN_RS);
						} else { 
							this.automaton.setOperation(s, AutomatonGraph.BIND_IN_RS);
						}
					} else {  
						if (rule.isRecursiveNode(inNodeId)) { 
							this.automaton.setOperation(s, AutomatonGraph.REC_BIND_IN);
						} else {
							this.automaton.setOperation(s, AutomatonGraph.BIND_IN);
						}
					}
					Integer nsr_old = this.bindNodeState.get(nodeId);
					if (nsr_old == null) throw new MATEException("Automaton building: No inc state found!");
					this.automaton.setInc(s, nsr_old);
					// For an attribute source on the right side it is the node already bound to
					// nodeId that is retyped VALUE.
					if (side == Rule.RIGHT && (rule.getType(inNodeId) & IGraph.MASK) == IGraph.ATTRIBUTE) {
						this.automaton.setType(nsr_old, IGraph.VALUE);	
					}

					if (!this.bindNodeState.containsKey(inNodeId) || side == Rule.RIGHT) {
						this.bindNodeState.put(inNodeId, s);
					}
					this.addNode(rule.getContent(inNodeId), "" + rule.getType(inNodeId), s);

					this.automaton.createEdge(state.getId(), s);

					state.addEdge(nodeId, inNodeId);
					state.cover(inNodeId);
					state.setId(s);

					if ((rule.getType(inNodeId) & IGraph.MASK) == IGraph.NODE) {
						delayedNodes.add(inNodeId);
					} else {
						delayedNodes.addAll(this.insertExpressionNodes(state, inNodeId, expr, rule, side));
					}
				} 
			}
		}

		// Back at a NODE, the pending nodes are expanded now and nothing is passed further up.
		if ((rule.getType(nodeId) & IGraph.MASK) == IGraph.NODE) {
			for(Integer delayedNodeId : delayedNodes) {
				this.insertExpressionNodes(state, delayedNodeId, expr, rule, side);
			}
			delayedNodes.clear();
		}


		return delayedNodes;
	}

	/**
	 * Takes the first out-node N of the given package, precedence or relation node. For each
	 * out-node X of N whose type has both bits of mask 6 set, binds X with inc pointing at the
	 * binding of X's first out-node, then binds N again with inc pointing at X's new node. The
	 * state moves past both nodes and records the edges from X's first out-node to X and from X to
	 * N.
	 */
	private State checkCorrespondence(State state, int packageNodeId, ContentExpression expr, Rule rule, int side) {
		// Requires the package node to have at least one out-node; index 1 is the first entry
		// after the count.
		int nodeId = rule.getOutNodes(packageNodeId)[1];
		int[] outNodes = rule.getOutNodes(nodeId);
		if (outNodes != null) {
			for (int j = 1; j <= outNodes[0]; j++) {
				int outNodeId = outNodes[j];
				if ((rule.getType(outNodeId) & 6) == 6) {
					int correspondentNodeId = rule.getOutNodes(outNodeId)[1];

					int corrBindInNode = this.automaton.createNode();
					this.automaton.setContentId(corrBindInNode, rule.getContentId(outNodeId));
					this.automaton.setType(corrBindInNode, rule.getType(outNodeId));

					if (rule.hasScopeCode(outNodeId)) {
						this.automaton.setScopeCode(corrBindInNode, rule.getScopeCode(outNodeId));
					}
					this.automaton.setOperation(corrBindInNode, AutomatonGraph.BIND_IN_RS);
					if (!this.bindNodeState.containsKey(outNodeId) || side == Rule.RIGHT) {
						this.bindNodeState.put(outNodeId, corrBindInNode);
					}
					this.addNode(rule.getContent(outNodeId), "" + rule.getType(outNodeId), corrBindInNode);

					Integer nsr_old = this.bindNodeState.get(correspondentNodeId);
					this.automaton.setInc(corrBindInNode, nsr_old);

					state.addEdge(correspondentNodeId, outNodeId);
					this.automaton.createEdge(state.getId(), corrBindInNode);

					state.cover(outNodeId);
					state.setId(corrBindInNode);

					int newNode = this.automaton.createNode();
					this.automaton.setContentId(newNode, rule.getContentId(nodeId));
					this.automaton.setType(newNode, rule.getType(nodeId));

					if (rule.hasScopeCode(nodeId)) {
						this.automaton.setScopeCode(newNode, rule.getScopeCode(nodeId));
					}
					this.automaton.setOperation(newNode, AutomatonGraph.BIND_IN_RS);
					if (!this.bindNodeState.containsKey(nodeId) || side == Rule.RIGHT) {
						this.bindNodeState.put(nodeId, newNode);
					}
					this.addNode(rule.getContent(nodeId), "" + rule.getType(nodeId), newNode);

					this.automaton.setInc(newNode, corrBindInNode); 

					state.addEdge(outNodeId, nodeId);
					this.automaton.createEdge(state.getId(), newNode);

					state.cover(nodeId);
					state.setId(newNode);
				}
			}
		}


		return state;
	}

	/**
	 * Decides whether the edge nodeId→outNodeId is emitted. Left side: yes unless the target is
	 * right-side only. Right side: always from a correspondence; from a relation, package,
	 * precedence or correference only if the source is not right-side context and the target has
	 * the RIGHTSIDE bit. A right-side context target is taken only if it is a correspondence when
	 * the source is also right-side context, and only if it is not one when the source is not.
	 * Other targets are taken only when the source has the RIGHTSIDE bit. Any other side value
	 * gives false.
	 */
	private boolean outNodeMustBeAdded(Rule rule, int side, int nodeId, int outNodeId) {
		if (side == Rule.RIGHT) {
			if ((rule.getType(nodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
				return true;
			} else if ((rule.getType(nodeId) & IGraph.MASK) == IGraph.RELATION || (rule.getType(nodeId) & IGraph.MASK) == IGraph.PACKAGE || (rule.getType(nodeId) & IGraph.MASK) == IGraph.PRECEDENCE || (rule.getType(nodeId) & IGraph.MASK) == IGraph.CORREFERENCE) {
				if ((rule.getType(nodeId) & Rule.SIDE_MASK) != (Rule.RIGHTSIDE | Rule.CONTEXT) 
						&& (rule.getType(outNodeId) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
					return true;
				}
				return false;
			} else {
				if ((rule.getType(outNodeId) & Rule.SIDE_MASK) == (Rule.RIGHTSIDE | Rule.CONTEXT)) {
					if ((rule.getType(nodeId) & Rule.SIDE_MASK) == (Rule.RIGHTSIDE | Rule.CONTEXT)) {
						if ((rule.getType(outNodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
							return true;
						} 
						return false;
					} else {
						if ((rule.getType(outNodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
							return false;
						} 
						return true;
					}
				} else {
					if ((rule.getType(nodeId) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE 
							&& (rule.getType(outNodeId) & Rule.SIDE_MASK) != (Rule.RIGHTSIDE | Rule.CONTEXT)) {
						return true;
					} else return false;
				}
			}
		} else if (side == Rule.LEFT){
			if ((rule.getType(outNodeId) & Rule.SIDE_MASK) != Rule.RIGHTSIDE) {
				return true;
			}
			return false;

		} 
		return false;
	}
	/**
	 * On the right side this applies the same decision to the edge inNodeId→nodeId, with inNodeId
	 * as source and nodeId as target. On the left side it is nodeId, the node already reached,
	 * that must not be right-side only.
	 */
	private boolean inNodeMustBeAdded(Rule rule, int side, int nodeId, int inNodeId) {
		if (side == Rule.RIGHT) {
			if ((rule.getType(inNodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
				return true;
			} else if ((rule.getType(inNodeId) & IGraph.MASK) == IGraph.RELATION || (rule.getType(inNodeId) & IGraph.MASK) == IGraph.PACKAGE || (rule.getType(inNodeId) & IGraph.MASK) == IGraph.PRECEDENCE || (rule.getType(inNodeId) & IGraph.MASK) == IGraph.CORREFERENCE) {
				if ((rule.getType(inNodeId) & Rule.SIDE_MASK) != (Rule.RIGHTSIDE | Rule.CONTEXT) 
						&& (rule.getType(nodeId) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
					return true;
				}
				return false;
			} else {
				if ((rule.getType(nodeId) & Rule.SIDE_MASK) == (Rule.RIGHTSIDE | Rule.CONTEXT)) {
					if ((rule.getType(inNodeId) & Rule.SIDE_MASK) == (Rule.RIGHTSIDE | Rule.CONTEXT)) {
						if ((rule.getType(nodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
							return true;
						} 
						return false;
					} else {
						if ((rule.getType(nodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
							return false;
						} 
						return true;
					}
				} else {
					if ((rule.getType(inNodeId) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE 
							&& (rule.getType(nodeId) & Rule.SIDE_MASK) != (Rule.RIGHTSIDE | Rule.CONTEXT)) {
						return true;
					} else return false;
				}
			}
		} else if (side == Rule.LEFT){
			if ((rule.getType(nodeId) & Rule.SIDE_MASK) != Rule.RIGHTSIDE) {
				return true;
			}
			return false;
		} 
		return false;
	}



	public AutomatonGraph getAutomaton() {
		return this.automaton;
	}

	
	/**
	 * Records automaton node nodeId under the rule node's content and then under the type string
	 * passed as instanceId. Content starting with the variable prefix is keyed under "0" instead,
	 * so all occurrences of one variable share a single entry and the last registered node wins;
	 * other content is replaced likewise when content and type repeat. A null name is stored under
	 * the null key.
	 */
	private void addNode(String name, String instanceId, int nodeId) {
		HashMap<String, Integer> instanceToNode = this.nameToInstances.get(name);
		
		if (name != null && name.startsWith(VAR_PREFIX)) {
			instanceId = ZERO;
		}
		
		if (instanceToNode == null) {
			instanceToNode = new HashMap<String, Integer>();
			this.nameToInstances.put(name, instanceToNode);
			
		}
		instanceToNode.put(instanceId, nodeId);
	}
}
