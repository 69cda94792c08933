/*
 * Builds every ordering of a graph's plain nodes that respects its precedence edges, and turns
 * each ordering into a new chain-shaped graph. The constructor wraps each node in a Node,
 * following in-edges so predecessors and enclosing bubbles (package sources) are built on demand
 * and shared through nodeMap, bubbleSet and candidates. It then pushes precedence constraints
 * across bubble boundaries and drops bubbles from the node set while handing their predecessors to
 * members. Finally it enumerates the orderings recursively into plans, which generate later reads.
 */
package edu.ralletra.taln.buddy.util;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.ListGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Linearizes a graph
 */
public class GraphLinearizer {
	
	/** Internal class **/
	class Node
	{
		int id;
		/**
		 * Innermost bubble holding this node, or null at top level; isBubbleOf and processNodes
		 * walk this chain outward.
		 */
		Node parentBubble;
		HashSet<Node> predecessors;
		/**
		 * Members of this node when it is a bubble; an empty set marks a plain node.
		 */
		HashSet<Node> children;
		private String label;
		
		/**
		 * Id arrays hold their count at index 0 and ids from index 1. Each edge is itself a typed
		 * node whose first in-node is its source and whose first out-node is its target.
		 */
		public Node(IGraph graph, int nodeId) throws MATEException
		{
		   this.parentBubble = null;
			predecessors = new HashSet<Node>();
			children = new HashSet<Node>();
			
			id = nodeId;
			// Registered before any edges are scanned, so recursive construction of predecessors
			// and bubbles finds this node instead of building a second one.
			nodeMap.put(this.id, this);
			int inNodes[] = graph.getInNodes(nodeId);
			if (inNodes != null)
				for (int idx = 1; idx <= inNodes[0]; idx++)
				{
					int inNodeId = inNodes[idx];
					// Precedence edge
					if ((graph.getType(inNodeId) & IGraph.MASK) == IGraph.PRECEDENCE)
					{
						// The source of the precedence edge is built recursively if initNodes has
						// not reached its id yet.
						int predecessorId = graph.getInNodes(inNodeId)[1];
						Node predecessor = nodeMap.get(predecessorId);
						if (predecessor == null)
							predecessor = new Node(graph, predecessorId);
						this.addPredecessor(predecessor);
					}
					// Bubble child edge
					else if ((graph.getType(inNodeId) & IGraph.MASK) == IGraph.PACKAGE)
					{
						int bubbleId = graph.getInNodes(inNodeId)[1];
						Node bubble = nodeMap.get(bubbleId);
						if (bubble ==  null)
						{
							bubble = new Node(graph, bubbleId);
							// A freshly built bubble has no children yet, so it may have added
							// itself to candidates; bubbles must never open a plan.
							candidates.remove(bubble);
						}
						if (bubble.parentBubble == null)
							bubbleSet.add(bubble);
						bubble.children.add(this);
						this.parentBubble = bubble;
					}
				}
			int outNodes[] = graph.getOutNodes(nodeId);
			if (outNodes != null)
				for (int idx = 1; idx <= outNodes[0]; idx++)
				{
					int outNodeId = outNodes[idx];
					if ((graph.getType(outNodeId) & IGraph.MASK) == IGraph.ATTRIBUTE)
					{
						// Only the slex attribute sets the label; without one, toString returns
						// null.
						if (graph.getContent(outNodeId).equals("slex"))
						{
							this.label = graph.getContent(graph.getOutNodes(outNodeId)[1]);
						}
					}
				}
			// A node with no predecessors and no members can open a plan.
			if (this.predecessors.isEmpty() && this.children.isEmpty())
				candidates.add(this);
		}
		
		/**
		 * Adds a new predecessor to the current node
		 * @param predecessor
		 * @throws MATEException 
		 */
		public final void addPredecessor(Node predecessor) throws MATEException
		{
			// Rejects the edge if this node already precedes the predecessor. For example, when a
			// already precedes b, adding b as a predecessor of a throws.
			if (predecessor.isAncestor(this))
				throw new MATEException("Cycle detected!");
			else
				predecessors.add(predecessor);
		}
		
		/**
		 * Determines if the given node is an ancestor 
		 * @param node
		 */
		private boolean isAncestor(Node node) {
			// Depth-first search through predecessor sets with no visited set, so an ancestor
			// shared by several paths is searched once per path.
			boolean isAncestor = false;
			if (predecessors.contains(node))
				isAncestor = true;
			else
			{
				Iterator<Node> iterator = predecessors.iterator();
				Node predecessor;
				while (!isAncestor && iterator.hasNext())
					if ((predecessor = iterator.next()).isAncestor(node))
						isAncestor = true;
			}
			return isAncestor;
		}
		
		
		/**
		 * True when this node appears anywhere on node's chain of enclosing bubbles.
		 */
		private boolean isBubbleOf(Node node)
		{
			boolean isBubbleOf;
			if (node.parentBubble == null)
				isBubbleOf = false;
			else if (node.parentBubble == this)
				isBubbleOf = true;
			else isBubbleOf = isBubbleOf(node.parentBubble);
			return isBubbleOf;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	/** End inner class **/
	
	private ArrayList<ArrayList<Node>> plans;
	private final IGraph inputGraph;
	
	// All nodes (id,node)
	Map<Integer,Node> nodeMap = new HashMap<Integer,Node>();

	// All bubbles
	HashSet<Node> bubbleSet = new HashSet<Node>();
	
	// Initial candidates
	HashSet<Node> candidates = new HashSet<Node>();
	
	public GraphLinearizer(IGraph graph) throws MATEException
	{
		this.inputGraph = graph;
		this.initNodes();
		// Must run before processBubbles, which removes bubbles from nodeMap and copies their
		// predecessor sets to members.
		for (Node bubble : bubbleSet) 
			propagatePredecessors(bubble);
		processBubbles();
		this.setPlans(processNodes(new ArrayList<Node>(candidates), nodeMap.values()));	
	}

	

	/**
	 * Inits information about all nodes and bubbles in the graph
	 * @throws MATEException
	 */
	private void initNodes() throws MATEException {
		// Nodes already built recursively by an earlier constructor are skipped.
		for (int nodeId = 0; nodeId < inputGraph.size(); nodeId++)
		{
			if ((inputGraph.getType(nodeId) & IGraph.MASK) == IGraph.NODE) // Only plain nodes
			{
				if (!nodeMap.containsKey(nodeId))
				{
					Node node = new Node(inputGraph,nodeId);
					nodeMap.put(nodeId, node);
				}
			}
		}
	}

	private Collection<? extends Node> propagatePredecessors(Node node) throws MATEException {
		if (!node.children.isEmpty())
		{
			// Compute predecessors removing bubble predecessors
			for (Node child : node.children)
			{
				// The recursion bottoms out at plain nodes, so a bubble gathers predecessors from
				// every nested member and keeps only those outside itself.
				Collection<? extends Node> subPredecessors = propagatePredecessors(child);
				for (Node predecessor : subPredecessors)
					if (!node.isBubbleOf(predecessor))
						node.addPredecessor(predecessor);
			}
		}
		else
		{
			// For the predecessors, each of them add top level precessroes belonging to a bubble
			for (Node predecessor : new ArrayList<Node>(node.predecessors))
			{
				// Climbs to the outermost bubble that does not contain node. For example, if
				// predecessor y sits in bubble B and node is outside B, then B and all of B's
				// nested members become predecessors of node. The loop runs over a copy because
				// this step grows node.predecessors.
				Node topBubble = predecessor;
				while (topBubble.parentBubble != null && !topBubble.parentBubble.isBubbleOf(node))
					topBubble = topBubble.parentBubble;
				
				this.addPredecessorBubble(node, topBubble);
			}
		}
		// Returns the live set, not a copy.
		return node.predecessors;
	}



   /**
    * Adds the predecessor and, recursively, every nested member, bypassing addPredecessor's cycle
    * check.
    */
   private void addPredecessorBubble(Node node, Node predecessor) {
      node.predecessors.add(predecessor);
      for (Node child: predecessor.children)
         addPredecessorBubble(node,child);
      
   }



	private void processBubbles() throws MATEException
	{
		ArrayList<Node> bubbles = new ArrayList<Node>(bubbleSet);
		// Works as a queue, so an outer bubble passes its predecessors to a nested bubble before
		// that bubble is dequeued and passes them on to its own members.
		while (!bubbles.isEmpty())
		{
			Node bubble = bubbles.remove(0);
			// Removed from nodeMap and the candidates so bubbles never appear in a plan. Members
			// inherit the bubble's predecessors and stop being start candidates, and nested bubbles
			// are queued.
			nodeMap.remove(bubble.id);
			this.candidates.remove(bubble);
			for (Node child: bubble.children)
			{
				if (!bubble.predecessors.isEmpty())
				{
					child.predecessors.addAll(bubble.predecessors);
					this.candidates.remove(child);
				}
				if (!child.children.isEmpty())
					bubbles.add(child);
			}
			
		}
	}
	
	/**
	 * A sorted list of nodes based on candidate nodes
	 */
	private ArrayList<Node> processNodesSimple() { 
		// Emits nodes in queue order. After each one, it deletes that node from every predecessor
		// set and queues any node left with none.
		ArrayList<Node> sorted = new ArrayList<Node>();
		ArrayList<Node> antecessors = new ArrayList<Node>(candidates);
		while (!antecessors.isEmpty())
		{
			Node antecessor = antecessors.remove(0);
			sorted.add(antecessor);
			for (Node node: nodeMap.values())
			{
				node.predecessors.remove(antecessor);
				if (node.predecessors.isEmpty())
					antecessors.add(node);
			}
		}
		return sorted;
	}

	/**
	 * A sorted list of nodes based on candidate nodes recursively
	 * @param candidateNodes candidates nodes
	 * @param nodes nodes to process (without the candidates)
	 * @throws MATEException 
	 */
	private ArrayList<ArrayList<Node> >processNodes(ArrayList<Node> candidateNodes, Collection<Node> nodes) throws MATEException { 
		// Returns every ordering in which each node follows all of its predecessors. For example,
		// unrelated nodes a and b give [a,b] and [b,a], and n unrelated nodes give n! plans.
		ArrayList<ArrayList<Node> > sortedLists = new ArrayList<ArrayList<Node> >();
		// Each candidate's branch starts from the predecessors as they are here, not as the
		// branches of earlier candidates left them.
		Map<Node, HashSet<Node>> predecessors = new HashMap<Node, HashSet<Node>>();
		for (Node node: nodes)
			predecessors.put(node, new HashSet<Node>(node.predecessors));
		
		for (Node candidate: candidateNodes)
		{
			for (Node node: nodes)
				node.predecessors = new HashSet<Node>(predecessors.get(node));
			ArrayList<Node> newCandidates = new ArrayList<Node>();
			// To remove the recursive structure which is a candidate
			HashSet<Node> subNodes = new HashSet<Node>(nodes);
			subNodes.remove(candidate);
			for (Node node: subNodes)
			{
				node.predecessors.remove(candidate);
				// Placing a node also clears every bubble around it. The members added by
				// addPredecessorBubble still enforce the order.
				Node parentBubble = candidate.parentBubble;
				while (parentBubble != null)
				{
					node.predecessors.remove(parentBubble);
					parentBubble = parentBubble.parentBubble;
				}
				// Any remaining node left without predecessors may come next, including earlier
				// candidates; this is where alternative orderings branch.
				if (node.predecessors.isEmpty())
					newCandidates.add(0, node);
			}
			if (newCandidates.isEmpty())
			{
				// With no next node, an empty remainder means the candidate ends a plan; otherwise
				// the remaining nodes still wait on each other.
				if (subNodes.isEmpty())
				{
					ArrayList<Node> sorted = new ArrayList<Node>();
					sorted.add(candidate);
					sortedLists.add(sorted);
				}
				else
					throw new MATEException("There are not reached nodes! Cycles?");
			}
			else
			{
				ArrayList<ArrayList<Node> > subSortedLists = processNodes(newCandidates, subNodes);
				for (ArrayList<Node> subSort : subSortedLists)
				{
					// Prefixes the candidate to every ordering of the remaining nodes.
					subSort.add(0, candidate);
					sortedLists.add(subSort);
				}
			}
		}
		return sortedLists;
	}

	/**
	 * Returns a list IGraph connected element, each graph refersto a different sorted version of the inputGraph
	 */
	public List<IGraph> generate()
	{
		// A negative limit means no limit.
		return generate(-1);
	}
	
	public List<IGraph> generate(int limit)
	{
		List<IGraph> graphList = new ArrayList<IGraph>();
		int counter = 0;
		// Stops at the limit or at the number of plans, whichever comes first; a limit of zero
		// yields an empty list.
		while ((limit < 0 || counter < limit) && counter < getPlans().size())
		{
			ArrayList<Node> plan = getPlans().get(counter);
			ListGraph sortedGraph = new ListGraph();
			Integer previousNodeId = null;
			for (Node node : plan)
			{
				int nodeId = cloneNode(node, inputGraph, sortedGraph);
				if (previousNodeId != null)
				{
					// Precedence edge
					int precNodeId = sortedGraph.createNode(IGraph.PRECEDENCE);
					sortedGraph.createEdge(previousNodeId, precNodeId);
					sortedGraph.createEdge(precNodeId, nodeId);
				}
				previousNodeId = nodeId;
			}
			graphList.add(sortedGraph);
			counter++;
		}
		return graphList;
	}

	/**
	 * Copies only attribute edges. Each becomes a new attribute node with the same content plus a
	 * value node holding the content of the attribute's first target; other edge types are not
	 * copied.
	 */
	private int cloneNode(Node node, IGraph baseGraph, IGraph sortedGraph) {
		int nodeId = sortedGraph.createNode(IGraph.NODE);
		
		// Copy attributes
		int[] outNodes = baseGraph.getOutNodes(node.id);
		if (outNodes != null)
			for (int idx = 1; idx <= outNodes[0]; idx++)
			{
				if ((baseGraph.getType(outNodes[idx]) & IGraph.MASK) == IGraph.ATTRIBUTE)
				{
					int attrNodeId = outNodes[idx];
					int newAttrId = sortedGraph.createNode(IGraph.ATTRIBUTE, baseGraph.getContent(attrNodeId));
					int valueNodeId = baseGraph.getOutNodes(attrNodeId)[1];
					int newValueId = sortedGraph.createNode(IGraph.VALUE, baseGraph.getContent(valueNodeId));
					sortedGraph.createEdge(nodeId, newAttrId);
					sortedGraph.createEdge(newAttrId, newValueId);
				}
			}
		return nodeId;
	}



	public ArrayList<ArrayList<Node>> getPlans() {
		return plans;
	}



	public final void setPlans(ArrayList<ArrayList<Node>> plans) {
		this.plans = plans;
	}

}
