/*
 * Works out the order in which the sub-expressions under one start expression of a rule are
 * placed, skipping expressions already in the done set. basicOrderHeuristic is the entry point.
 * buildTransitionMatrix records parent-to-child links among the numbered expressions, and
 * setTopoNodes and setTopoEdges build a dependency Graph over the expressions not yet done.
 * getRecursiveInNodes then tells which expressions must come before a given one. The heuristic
 * picks a first content expression, then appends one expression per pass whose predecessors are
 * already placed and whose variable bits overlap, and include the needed variables of, what is
 * covered so far.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.graph.Graph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

public class ExpressionOrderBuilder
{
    private static Logger logger = Logger.getLogger(ExpressionOrderBuilder.class);

    /**
     * Returns every node reachable backwards from nodeId; nodeId itself is included only if it
     * lies on a cycle.
     */
    private static HashSet<Integer> getRecursiveInNodes(Graph topo, Integer nodeId)
    {
        return getRecursiveInNodes(topo, nodeId, new HashSet<Integer>());
    }

    /**
     * The all set is both the result and the visited set, so a node is expanded once and cycles in
     * the graph still terminate.
     */
    private static HashSet<Integer> getRecursiveInNodes(Graph topo, Integer nodeId, HashSet<Integer> all)
    {
        int[] in = topo.getInNodes(nodeId);
        if (in == null || in.length == 0)
        {
            return all;
        }
        // in[0] holds the number of in-nodes that follow
        for (int i=1;i<=in[0];i++)
        {
            if (!all.contains(in[i]))
            {
                all.add(in[i]);
                ExpressionOrderBuilder.getRecursiveInNodes(topo, in[i], all);
            }
        }
        return all;
    }    
    
    /**
     * Reverses the expression-to-number map; if two expressions share a number, whichever is
     * visited last wins.
     */
    private static Hashtable<Integer, Expression> inverseNumberOfExpressions(Map<Expression,Integer> number)
    {
        Hashtable<Integer, Expression> n2e = new Hashtable<Integer, Expression>();
        for (Map.Entry<Expression,Integer> e : number.entrySet())
        {
            n2e.put(e.getValue(), e.getKey());
        }
        return n2e;
    }
    
    /**
     * Sets bit j of matrix[i] when expression number j is a direct child of expression number i,
     * walking down from e. Every reachable child must have a number, or the unboxing of number.get
     * throws NullPointerException.
     */
    private static void buildTransitionMatrix(BitSet[] matrix, Expression e,
            Hashtable<Expression,BitSet> expressions, Hashtable<Expression,Integer> number)
    {
        int i = number.get(e);
        // OrExpression and unary expressions such as NotExpression are not descended into, so they
        // appear as leaves of the matrix. ForAnyExpression is descended into like any other
        // MultiExpression.
        if (e instanceof MultiExpression && !(e instanceof OrExpression))
        {
            for (Expression x : ((MultiExpression)e).m_expressions)
            {
                matrix[i].set(number.get(x));
                buildTransitionMatrix(matrix, x, expressions, number);
            }
        }
        else if (e instanceof ContentExpression)
        {
            for (Expression x : ((ContentExpression)e).m_expressions)
            {
                matrix[i].set(number.get(x));
                buildTransitionMatrix(matrix, x, expressions, number);
            }
        }
    }
    
    /**
     * Returns the chosen order as a list. Phase one searches depth first for a content expression
     * that depends only on startExpr. Phase two falls back to any child that is not done. Phase
     * three repeatedly scans startExpr's children and appends one eligible expression per pass.
     */
    public static ArrayList<Expression> basicOrderHeuristic(Rule rule, Hashtable<Expression,Integer> expr2Id, 
            Hashtable<Expression,BitSet> expressions, Expression startExpr, HashSet<Expression> done)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Done set -- " + done);
        }           
        // One row per numbered expression; ids must lie in 0..size-1, because they index the rows
        // directly.
        BitSet[] matrix = new BitSet[expr2Id.size()];
        for (int i=0;i<expr2Id.size();i++)
        {
            matrix[i] = new BitSet(expr2Id.size());
        }
        buildTransitionMatrix(matrix, startExpr, expressions, expr2Id);
            
        Graph topo = new Graph();
        Hashtable<Integer,Integer> expr2topo = new Hashtable<Integer,Integer>();
        // Nodes must exist before edges, since setTopoEdges looks up node ids through expr2topo.
        setTopoNodes(expr2Id, done, topo, expr2topo);
        setTopoEdges(expr2Id, topo, expr2topo);
        if (logger.isTraceEnabled())
        {
            logger.trace(topo);
        }
        
        Hashtable<Integer,Expression> id2Expr = inverseNumberOfExpressions(expr2Id);
        int startExprId = expr2Id.get(startExpr);
        
        //look for an expression that covers some other variable (not used as root)
        Integer exprId;
        Expression expr;
        // Seeds the search with the direct children of startExpr. A start expression without
        // children is pushed itself, so it can be chosen on its own.
        BitSet exprBitSet = matrix[startExprId];
        Stack<Integer> exprIdStack = new Stack<Integer>();
        for (int i= exprBitSet.nextSetBit(0); i>=0; i=exprBitSet.nextSetBit(i+1)) 
        {
            exprIdStack.add(i);
        }
        if (exprBitSet.cardinality() == 0)
        {
            exprIdStack.add(startExprId);
        }
        BitSet covered = null;
        ArrayList<Expression> list = new ArrayList<Expression>();
        while (!exprIdStack.isEmpty())
        {
            exprId = exprIdStack.pop();
            expr = id2Expr.get(exprId);
            if (done.contains(expr))
            {
                continue;
            }
            // Dictionary expressions are neither chosen here nor expanded, so their children are
            // not searched in this phase.
            if (expr instanceof DictExpression)
            {
                //do nothing
            }
            else if (expr instanceof ContentExpression && ((ContentExpression)expr).getNodes().size() > 0)
            {
                // A content expression qualifies only if all of its transitive predecessors are
                // startExpr's own graph node.
                Integer nodeId = expr2topo.get(exprId);
                Set<Integer> inNodes = getRecursiveInNodes(topo, nodeId);
                boolean good = true;
                for (Integer inNodeId : inNodes)
                {
                    if (topo.getContentId(inNodeId) != startExprId)
                    {
                        good = false;
                        break;
                    }
                }
                if (good)
                {
                    list.add(expr);
                    // covered becomes a copy of the chosen expression's bits, so the later or()
                    // calls never change the shared map entry.
                    covered = (BitSet)expressions.get(expr).clone();
                    break;
                }
                // A content expression that fails the test is not expanded either; the search
                // moves on to the next stacked id.
                continue;
            }
            // Any other expression is replaced on the stack by its children, which continues the
            // depth-first walk.
            exprBitSet = matrix[exprId];
            for (int i= exprBitSet.nextSetBit(0); i>=0; i=exprBitSet.nextSetBit(i+1)) 
            {
                exprIdStack.add(i);
            }
        }
        // Fallback: with ids pushed in ascending order, the pop takes the highest-numbered child
        // of startExpr that is not done.
        if (list.size() == 0)
        {
            exprIdStack = new Stack<Integer>();
            exprBitSet = matrix[startExprId];
            for (int i= exprBitSet.nextSetBit(0); i>=0; i=exprBitSet.nextSetBit(i+1)) 
            {
                exprIdStack.add(i);
            }
            if (exprBitSet.cardinality() == 0)
            {
                exprIdStack.add(startExprId);
            }
            while (!exprIdStack.isEmpty())
            {
                Integer n = exprIdStack.pop();
                Expression e = id2Expr.get(n);
                if (done.contains(e))
                {
                    continue;
                }
                list.add(e);
                covered = (BitSet)expressions.get(e).clone();
                break;
            }
        }
        // Each pass adds at most one expression and then restarts the scan. The loop ends after a
        // pass in which nothing qualifies.
        boolean found = true;
        while (found)
        {
            found = false;
            exprIdStack.clear();
            exprBitSet = matrix[startExprId];
            for (int i= exprBitSet.nextSetBit(0); i>=0; i=exprBitSet.nextSetBit(i+1)) 
            {
                exprIdStack.add(i);
            }
            // stop limits how many postponements the whole pass may make. Once it goes below zero,
            // blocked expressions are dropped for the rest of that pass instead of being
            // reinserted.
            int stop = exprIdStack.size();
            while (!exprIdStack.isEmpty())
            {
                Integer n = exprIdStack.pop();
                Expression e = id2Expr.get(n);
                if (done.contains(e))
                {
                    continue;
                }
                Integer nodeId = expr2topo.get(n);
                Set<Integer> allin = getRecursiveInNodes(topo, nodeId);
                boolean good = true;
                for (Integer i : allin)
                {
                    // A predecessor is acceptable only if its expression is already in the list,
                    // is done, or is startExpr itself.
                    if (!list.contains(id2Expr.get(topo.getContentId(i))) && !done.contains(id2Expr.get(topo.getContentId(i))) &&
                            startExpr != id2Expr.get(topo.getContentId(i)))
                    {
                        good = false;
                        break;
                    }
                }
                if (!good)
                {
                    // postpone the expression until its predecessors are in the list
                    if (stop >= 0)
                    {
                        // Reinserting at index 0 puts the id at the bottom of the stack, so every
                        // other stacked id is tried first.
                        exprIdStack.insertElementAt(n, 0);
                    }    
                    stop--;
                    continue;
                }
                // Only these expression kinds are placed. Others, such as dictionary or node-less
                // content expressions, are expanded into their children below.
                if (e instanceof OrExpression || e instanceof AndExpression || 
                        e instanceof ExistsExpression || e instanceof NotExpression ||
                        e instanceof CompareExpression || 
                        (e instanceof ContentExpression && ((ContentExpression)e).getNodes().size() > 0))
                {
	                // An expression is placed only if it shares at least one bit with what is
	                // already covered; this keeps the chosen list connected through shared
	                // variables.
	                if (list.contains(e) || !covered.intersects(expressions.get(e)))
	                {
	                    continue;
	                }
	                // Each needed variable must already be a set bit of covered. A null set skips
	                // this test entirely.
	                Set<Integer> neededVars = e.getNeededVars();
	                if (neededVars != null)
	                {
	                    boolean stop2 = false;
	                    for (Integer i : neededVars)
	                    {
	                        if (!covered.get(i))
	                        {
	                            stop2 = true;
	                            break;
	                        }
	                    }
	                    if (stop2)
	                    {
	                        continue;
	                    }
	                }
	                // Adding the expression widens covered, which can make expressions that were
	                // rejected earlier acceptable on the next pass.
	                list.add(e);
	                covered.or(expressions.get(e));
	                found = true;
	                break;
                }
                exprBitSet = matrix[n];
                for (int i= exprBitSet.nextSetBit(0); i>=0; i=exprBitSet.nextSetBit(i+1)) 
                {
                    exprIdStack.add(new Integer(i));
                }
            }
        }
        
        if (logger.isTraceEnabled())
        {
            logger.trace("Built List -- " + list);
        }
        return list;
    }

    /**
     * Compares every ordered pair of distinct expressions, so the cost grows with the square of
     * the count. There are two edge rules: container to contained, and node provider to node
     * consumer.
     */
    private static void setTopoEdges(Hashtable<Expression,Integer> number, Graph topo, Hashtable<Integer,Integer> expr2topo)
    {
        for (Map.Entry<Expression,Integer> expr1 : number.entrySet())
        {
            for (Map.Entry<Expression,Integer> expr2 : number.entrySet())
            {
                if (expr1.getKey() == expr2.getKey())
                {
                    continue;
                }
                // A dictionary expression gets an edge to each expression that containsExpression
                // reports as a direct child.
                if (expr1.getKey().containsExpression(expr2.getKey()) && expr1.getKey() instanceof DictExpression)
                {
                    topo.createEdge(expr2topo.get(expr1.getValue()), expr2topo.get(expr2.getValue()));
                }
                Set<Integer> expr1NeededVars =  expr1.getKey().getNeededVars();
                Set<Integer> expr2NeededVars =  expr2.getKey().getNeededVars();
                // The provider rule applies only when both expressions report needed variables and
                // the second is a ContentExpression.
                if (expr1NeededVars == null || expr2NeededVars == null || !(expr2.getKey() instanceof ContentExpression))
                {
                    continue;
                }
                // Example: if expr2 has nodes {3,5} and needs {5}, and expr1 needs {3}, node 3 is
                // supplied by expr2, so an edge from expr2 to expr1 is created. One such node is
                // enough, hence the break.
                for (Integer nodeId : ((ContentExpression)expr2.getKey()).getNodes())
                {
                    if (expr1NeededVars.contains(nodeId) && !expr2NeededVars.contains(nodeId))
                    {
                        topo.createEdge(expr2topo.get(expr2.getValue()), expr2topo.get(expr1.getValue()));
                        break;
                    }
                }
            }
        }            
    }

    /**
     * Creates one graph node per expression that is not done. The node's content id is the
     * expression's number, and expr2topo maps that number to the node id.
     */
    private static void setTopoNodes(Hashtable<Expression,Integer> number, HashSet<Expression> done, Graph topo, Hashtable<Integer,Integer> expr2topo)
    {
        for (Map.Entry<Expression,Integer> entry : number.entrySet())
        {
            if (done.contains(entry.getKey()))
            {
                continue;
            }
            int nodeId = topo.createNode();
            topo.setContentId(nodeId, entry.getValue().intValue());
            expr2topo.put(entry.getValue(), nodeId);
        }
    }    

}
