package edu.ralletra.taln.buddy.model.graph;

import java.util.Iterator;

/**
 * A wrapper for the graph structure to store the structure name, type and comments
 * 
 */
public final class StructureWrapper extends AbstractGraph implements IStructureGraph {
	
	/** Graph data structure**/
	private final IGraph graph;
	
	/** Name of the graph data structure **/
	private String name;
	
	/** Type of the graph data structure **/
	private String type;
	
	/** Extra comments given for the graph data structure **/
	private String comment;
	

	/**
	 * <code>StructureWrapper</code> constructor initializing the graph data structure with the given implementation
	 * 
	 * @param graph Graph data structure
	 * @param name The name of the structure
	 * @param type The type of the structure
	 */
	public StructureWrapper(IGraph graph, String name, String type) {
		// The graph is kept by reference, not copied, so changes made through the wrapper and
		// through the original reference share state.
		this.graph = graph;
		// setName is final, so calling it from the constructor runs no overriding code.
		setName(name);
		// This structure type is a free-form string, unrelated to the byte node types. The comment
		// starts as null.
		setStructureType(type);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public final void setName(String name) {
		this.name=name;
		
	}

	@Override
	public String getStructureType() {
		return type;
	}

	@Override
	public void setStructureType(String type) {
		this.type=type;	
	}
	
	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment=comment;
		
	}

	@Override
	public int size() {
		return graph.size();
	}

	@Override
	public boolean isEmpty(){
		return graph.isEmpty();
	}

	@Override
	public int createNode() {
		return graph.createNode();
	}

	@Override
	public int createNode(int type){
		return graph.createNode(type);
	}

	@Override
	public int createNode(String content) {
		return graph.createNode(content);
	}

	@Override
	public int createNode(int type, String content) {
		return  graph.createNode(type,content);
	}

	@Override
	public void setType(int id, int type) {
		graph.setType(id,type);	
	}

	@Override
	public int getType(int id) {
		return  graph.getType(id);
	}

	@Override
	public void setContent(int id, String content) {
		graph.setContent(id, content);
	}
	
	@Override
	public String getContent(int id) {
		return  graph.getContent(id);
	}

	@Override
	public int getContentId(int id) {
		return graph.getContentId(id);
	}

	@Override
	public void createEdge(int src, int dest) {
		graph.createEdge(src, dest);	
	}

	@Override
	public int[] getInNodes(int nodeId) {
		return graph.getInNodes(nodeId);
	}

	@Override
	public int[] getOutNodes(int nodeId) {
		return graph.getOutNodes(nodeId);
	}

	@Override
	public void trim() {
		graph.trim();	
	}


	@Override
	public Iterator<Integer> iterator() {
		// Iteration order and the snapshot of the size follow the wrapped graph.
		return graph.iterator();
	}

	/**
	 * Returns the same instance. Methods outside IGraph, such as createNode(int, int), are reached
	 * only through it.
	 */
	public IGraph getWrappedGraph() {
		return graph;
	}

}
