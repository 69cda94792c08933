/*
 * Builds and reads a graph layout where relations, attributes, memberships, CORREFERENCE and
 * PRECEDENCE links are stored as typed intermediate nodes, in the form source → intermediate →
 * target. The builders create the intermediate node with its label and then add the two edges. The
 * readers walk a node's out or in array (count in element 0, neighbours from index 1). They pick
 * neighbours by their type masked with GraphConstants.Type.MASK and take the intermediate node's
 * first neighbour as the other end.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.util.MATEException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of convenience methods for working with graphs.
 * 
 */
public class IGraphHelper {
	
	public static int createNode(IGraph graph) {
		return graph.createNode(GraphConstants.Type.NODE);
	}
	
	public static int createNode(IGraph graph, String label) {
		return graph.createNode(GraphConstants.Type.NODE, label);
	}

	public static void setNodeLabel(IGraph graph, int nodeId, String label) {
		graph.setContent(nodeId, label);
	}

	/**
	 * The label sits on the middle RELATION node, not on an edge; the relation readers read it
	 * back from there.
	 */
	public static void addRelation(IGraph graph, int sourceNodeId, int destNodeId, String relationLabel) {	
		int relationNodeId = graph.createNode(GraphConstants.Type.RELATION,relationLabel);
		graph.createEdge(sourceNodeId,relationNodeId);
		graph.createEdge(relationNodeId,destNodeId);
	}
	
	/**
	 * Builds nodeId → ATTRIBUTE(attrName) → VALUE(attrValue); the readers take the value as the
	 * attribute's first out neighbour.
	 */
	public static void addAttribute(IGraph graph, int nodeId, String attrName, String attrValue){
		int attrNodeId = graph.createNode(GraphConstants.Type.ATTRIBUTE,attrName);
		int valueNodeId = graph.createNode(GraphConstants.Type.VALUE,attrValue);
		graph.createEdge(nodeId,attrNodeId);
		graph.createEdge(attrNodeId,valueNodeId);
	}

	/**
	 * The PACKAGE node carries no content.
	 */
	public static void addMember(IGraph graph, int nodeId, int memberNodeId) {	
		int packageNodeId = graph.createNode(GraphConstants.Type.PACKAGE);
		graph.createEdge(nodeId,packageNodeId);
		graph.createEdge(packageNodeId,memberNodeId);
	}

	public static void addCorreference(IGraph graph, int nodeId1, int nodeId2) {	
		int correferenceNodeId = graph.createNode(GraphConstants.Type.CORREFERENCE);
		graph.createEdge(nodeId1,correferenceNodeId);
		graph.createEdge(correferenceNodeId,nodeId2);
	}
	
	public static void addPrecedence(IGraph graph, int nodeId1, int nodeId2) {	
		int precedenceNodeId = graph.createNode(GraphConstants.Type.PRECEDENCE);
		graph.createEdge(nodeId1,precedenceNodeId);
		graph.createEdge(precedenceNodeId,nodeId2);
	}

	/**
	 * Keeps only ids whose masked type is NODE, which leaves out the intermediate nodes.
	 */
	public static List<Integer> getNodeList(IGraph graph) {
		Iterator<Integer> it = graph.iterator();
		ArrayList<Integer> nodeList = new ArrayList<Integer>();
		int nodeId;
		while(it.hasNext()) {
			nodeId = it.next();
			if ( (graph.getType(nodeId) & GraphConstants.Type.MASK) == GraphConstants.Type.NODE ) {
				nodeList.add(nodeId);
			}
		}
		return nodeList;
	}
	
	/**
	 * Returns the value of the first ATTRIBUTE out neighbour whose content equals attrName. Throws
	 * if none matches, also when the node has no out array, and throws if the match has no value
	 * node.
	 */
	public static String getAttribute(IGraph graph, int nodeId, String attrName) throws MATEException {
		int[] outNodes = graph.getOutNodes(nodeId);
		if(outNodes!=null) {
			int outNodeId;
			for(int idx=1;idx<=outNodes[0];idx++) {
				outNodeId = outNodes[idx];
				if ( (graph.getType(outNodeId) & GraphConstants.Type.MASK) == GraphConstants.Type.ATTRIBUTE ) {
					if ( attrName.equals(graph.getContent(outNodeId)) ) {
						// Get attribute value
						int[] subNodes = graph.getOutNodes(outNodeId);
						if ( subNodes==null )
							throw new MATEException("Malformed graph! (Found attribute without value!)");
						else
							return graph.getContent(subNodes[1]);
					}
				}
			}
		}
		throw new MATEException("No '"+attrName+"' attribute found!"); 

	}
	
	/**
	 * If two attributes share a name, the one later in the out array overwrites the earlier one.
	 * One attribute without a value aborts the whole call.
	 */
	public static HashMap<String,String> getAttributes(IGraph graph, int nodeId) throws MATEException {
		HashMap<String,String> attributeMap = new HashMap<String, String>();
		int[] outNodes = graph.getOutNodes(nodeId);
		if ( outNodes!=null ) {
			int outNodeId;
			for(int idx=1;idx<=outNodes[0];idx++) {
				outNodeId = outNodes[idx];
				if ( (graph.getType(outNodeId) & GraphConstants.Type.MASK) == GraphConstants.Type.ATTRIBUTE ) {
					// Get attribute value
					int[] subNodes = graph.getOutNodes(outNodeId);
					if ( subNodes==null )
						throw new MATEException("Malformed graph! (Found attribute without value!)");
					else
						attributeMap.put(graph.getContent(outNodeId), graph.getContent(subNodes[1]));
				}
			}
		}
		return attributeMap;
	}

	/**
	 * Keyed by target id, so two relations to the same target keep only the later label: out array
	 * {2, r1, r2}, both pointing to node 7, gives the single entry 7 → content of r2.
	 */
	public static Set<Map.Entry<Integer,String>> getOutboundRelations(IGraph graph, int nodeId) throws MATEException {
		HashMap<Integer,String> outRelations = new HashMap<Integer,String>();
		int[] outNodes = graph.getOutNodes(nodeId);
		if ( outNodes!=null ) {
			int outNodeId;
			for(int idx=1;idx<=outNodes[0];idx++) {
				outNodeId = outNodes[idx];
				if ( (graph.getType(outNodeId) & GraphConstants.Type.MASK) == GraphConstants.Type.RELATION ) {
					// Get the relation target
					int[] subNodes = graph.getOutNodes(outNodeId);
					if ( subNodes==null )
						throw new MATEException("Malformed graph! (Found relation without parent!)");
					else
						outRelations.put(subNodes[1],graph.getContent(outNodeId));
				}
			}
		}
		return outRelations.entrySet();
	}
	
	/**
	 * Mirrors the outbound case over in arrays: the first in neighbour of each RELATION
	 * in-neighbour is the source and the map key.
	 */
	public static Set<Map.Entry<Integer,String>> getInboundRelations(IGraph graph, int nodeId) throws MATEException {
		HashMap<Integer,String> inRelations = new HashMap<Integer,String>();
		int[] inNodes = graph.getInNodes(nodeId);
		if ( inNodes!=null ) {
			int inNodeId;
			for(int idx=1;idx<=inNodes[0];idx++) {
				inNodeId = inNodes[idx];
				if ( (graph.getType(inNodeId) & GraphConstants.Type.MASK) == GraphConstants.Type.RELATION ) {
					// Get the relation source
					int[] subNodes = graph.getInNodes(inNodeId);
					if ( subNodes==null )
						throw new MATEException("Malformed graph! (Found relation without parent!)");
					else
						inRelations.put(subNodes[1],graph.getContent(inNodeId));
				}
			}
		}	
		return inRelations.entrySet();
	}

	/**
	 * A root is a NODE-typed id whose in array is null or has count 0. A relation pointing at a
	 * node therefore makes it a non-root, because the RELATION node is its in neighbour.
	 */
	public static List<Integer> getRoots(IGraph graph) {
		ArrayList<Integer> rootList = new ArrayList<Integer>();
		Iterator<Integer> it = graph.iterator();
		int nodeId;
		while(it.hasNext()) {			
			nodeId = it.next();
			if ( (graph.getType(nodeId) & GraphConstants.Type.MASK) == GraphConstants.Type.NODE ) {
				if( graph.getInNodes(nodeId)==null || graph.getInNodes(nodeId)[0]==0 )
					rootList.add(nodeId);
			}
		}
		return rootList;
	}
	
	/**
	 * Throws unless exactly one root exists, and reports how many were found.
	 */
	public static Integer getRoot(IGraph graph) throws MATEException {
		List<Integer> roots = getRoots(graph);
		if ( roots.size()==1 ) {
			return roots.get(0);
		} else {
			throw new MATEException("Graph has an invalid number of roots! ("+roots.size()+")");
		}
	}
}
