/*
 * Stores a directed graph as parallel lists indexed by node id: a set of parent ids, a set of
 * child ids, a type byte and a content id into the shared IndexedMap. Ids are handed out densely
 * from 0 and nodes are never removed, so every list keeps length size. createEdge fills both
 * neighbour sets, and the getters return them as count-prefixed arrays or null. The getTopPackage
 * methods climb parent links, and ListGraphCloner copies any IGraph while dropping DELETED nodes.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.IndexedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A single-threaded graph structure implementation based on lists.
 * 
 */
public class ListGraph extends AbstractGraph {

	/** Amount of nodes in the graph structure **/
	protected int size;
	
	/** List of sets of integers pointing to the ids of the parent nodes of the i-th node in the graph structure **/
	protected List<Set<Integer>> in_nodes;
	
	/** List of sets of integers pointing to the ids of the children nodes of the i-th node in the graph structure **/
	protected List<Set<Integer>> out_nodes;
	
	/** List of node types in the graph structure **/
	protected List<Byte> node_type;
	
	/** List of content ids (indexes from the {@link IndexedMap}) of the nodes in the graph structure **/
	protected List<Integer> node_content;
	
	/** Type given to newly created nodes **/
	public static byte DEFAULT_TYPE = 0;
	
	/** Initial capacity used by the default constructor **/
	protected static int DEFAULT_CAPACITY = 8;
	
	protected static double GROWTH_FACTOR = 1.5;
	
	/**
	 * <code>ListGraph</code> constructor with the default capacity
	 */
	public ListGraph() {
		this(DEFAULT_CAPACITY);
	}
	
	/**
	 * <code>ListGraph</code> constructor with the given initial capacity
	 * 
	 * @param initialCapacity Initial capacity of the internal lists
	 */
	public ListGraph (int initialCapacity) {
		super();
		size = 0; 
		in_nodes = new ArrayList<Set<Integer>>(initialCapacity);
		out_nodes = new ArrayList<Set<Integer>>(initialCapacity);
		node_type = new ArrayList<Byte>(initialCapacity);
		node_content = new ArrayList<Integer>(initialCapacity);
	}
	
	/**
	 * Goes through ListGraphCloner, so DELETED nodes of otherGraph are left out and the rest get
	 * new ids packed from 0 in their old order.
	 */
	public ListGraph(IGraph otherGraph) {
		this();
		ListGraphCloner cloner = new ListGraphCloner();
		cloner.doClone(this, otherGraph);
	}
	
	@Override
	 public int size() {
		return size;
	}
	
	@Override
	 public boolean isEmpty() {
		return (size==0);
	}

	@Override
	 public int createNode() {
		// The new id equals the current size, so it is also the index each list receives; -1 marks
		// a node with no content yet.
		int node_id = size;
		HashSet<Integer> tmp = new HashSet<Integer>();
		in_nodes.add(node_id, tmp);
		tmp = new HashSet<Integer>();
		out_nodes.add(node_id, tmp);
		node_type.add(DEFAULT_TYPE);
		node_content.add(-1);		
		size++;
		return node_id;
	}

	@Override
	 public int createNode(int type) {
		int node_id = createNode();
		setType(node_id, type);
		return node_id;
	}

	@Override
	 public int createNode(String content) {
		int node_id = createNode();
		setContent(node_id, content);
		return node_id;
	}

	@Override
	 public int createNode(int type, String content) {
		int node_id = createNode();
		setType(node_id, type);
		setContent(node_id, content);
		return node_id;
	}
	
	public int createNode(int type, int content) {
		int node_id = createNode();
		setType(node_id, type);
		setContentId(node_id, content);
		return node_id;
	}
	
	@Override
	 public void setType(int id, int type) {
		// The int is narrowed to a byte, so only types from -128 to 127 keep their value.
		node_type.set(id, (byte)type);
	}
	
	@Override
	 public int getType(int id) {			
		return node_type.get(id);
	}

	@Override
	 public void setContent(int id, String content) {
		setContentId(id, IndexedMap.put(content));
	}
	
	public void setContentId(int node_id, int content_id) {
		node_content.set(node_id, content_id);
	}
	
	@Override
	 public String getContent(int id) {
		int content_id = getContentId(id);
		return IndexedMap.get(content_id);
	}
	
	@Override
	 public int getContentId(int id) {		
		return node_content.get(id);
	}
	
	@Override
	 public void createEdge(int src, int dest) {
		// Both sides are recorded so the parent and child sets agree; being HashSets, a repeated
		// edge changes nothing.
		setOutNode(src, dest);
		setInNode(src, dest);
	}
	
	public void setInNode(int src, int dest) {
		in_nodes.get(dest).add(src);
	}
	
	public void setOutNode(int src, int dest) {
		out_nodes.get(src).add(dest);
	}
			
	/** Returns the set as an array whose first element is the number of values that follow **/
	private static int[] convertIntegers(Set<Integer> integers)
	{
	    // Example: the set {4, 7} becomes [2, 4, 7] or [2, 7, 4], as HashSet iteration order is
	    // not fixed.
	    int[] ret = new int[integers.size()+1];
	    ret[0] = integers.size();
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 1; i < ret.length; i++)
	    {
	        ret[i] = iterator.next();
	    }
	    return ret;
	}
	
	@Override
	 public int[] getInNodes(int id) {
		// An empty set yields null rather than a zero-length array, so callers must check for null
		// before reading the count at index 0.
		if (in_nodes.get(id).size() == 0) return null;		
		return convertIntegers(in_nodes.get(id));
	}

	@Override
	 public int[] getOutNodes(int id) {
		if (out_nodes.get(id).size() == 0) return null;		
		return convertIntegers(out_nodes.get(id));
	}
	
	
	@Override
	public void trim() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Graphs match when sizes agree and, per node, every out- and in-neighbour the other graph
	 * reports is in this node's set, an empty set pairs only with a null result, types are equal
	 * and content ids agree whenever both contents are non-null.
	 */
	@Override
	 public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof IGraph))return false;
		IGraph other = (IGraph) obj;
		if (this.size() != other.size()) return false;
	    boolean equals = true;
	    for (int i=0; equals && i<size(); i++) {
	    	Set<Integer> o1 = out_nodes.get(i);
	    	int[] o2 = other.getOutNodes(i);
	    	if (o2==null) {
	    		equals = o1.isEmpty();
	    	}
	    	else if (o1.isEmpty()){
	    		equals = false;
	    	}
	    	else {
	    		// o2[0] holds the count, so the ids sit at indices 1 through o2[0].
	    		for (int j=1; j <=o2[0]; j++) {
	    			if (!o1.contains(o2[j])) {
	    				equals = false;
	    				break;
	    			}
	    		}
	    	}
	    	if (!equals) break;

	    	o1 = in_nodes.get(i);
	    	o2 = other.getInNodes(i);
	    	if (o2==null) {
	    		equals = o1.isEmpty();
	    	}
	    	else if (o1.isEmpty()){
	    		equals = false;
	    	}
	    	else {
	    		for (int j=1; j <=o2[0]; j++) {
	    			if (!o1.contains(o2[j])) {
	    				equals = false;
	    				break;
	    			}
	    		}
	    	}
	    	if (!equals) break;

	    	equals = (getContent(i)==null || other.getContent(i)==null || getContentId(i) == other.getContentId(i));
	    	if (!equals) break;
	    	equals = (this.getType(i) == other.getType(i));
	    	if (!equals) break;
	    }
	    return equals;
	}
	
	/**
	 * Empty neighbour sets print as null, because the getters return null and Arrays.toString
	 * renders a null array as "null".
	 */
	@Override
	public String toString() {
		String str = "\nSize: "+size;
		str += "\nIn nodes: [";
		if (size>0) {
			str += Arrays.toString(getInNodes(0));
			for (int i=1;i<size;i++) {
				str += ", ";
				str += Arrays.toString(getInNodes(i));
			}
		}
		str += "]";
		str +="\nOut nodes: [";
		if (size>0) {
			str += Arrays.toString(getOutNodes(0));
			for (int i=1;i<size;i++) {
				str += ", ";
				str += Arrays.toString(getOutNodes(i));
			}
		}
		str += "]";
		str += "\nNode content: "+Arrays.toString(node_content.toArray());
		str += "\nNode type: "+Arrays.toString(node_type.toArray());
		return str;
	}
	
	/**
	 * candidates must not be empty, as the climb starts from its first element.
	 */
	public int getTopPackage(List<Integer> candidates) {
		return getTopPackage(candidates.get(0),candidates);
	}
	
	/**
	 * Like getTopPackage(int), but only steps into a parent listed in candidates; from that parent
	 * on the climb continues through getTopPackage(int), which does not check candidates.
	 */
	public int getTopPackage(int id, List<Integer> candidates) {
		switch (getType(id)) {
			case IGraph.RELATION:
			case IGraph.ATTRIBUTE:
			case IGraph.VALUE:
			case IGraph.PACKAGE:		
				Set<Integer> innodes = in_nodes.get(id);
				Integer next = innodes.iterator().next();
				if (candidates.contains(next)) {
					id=getTopPackage(next);	
				}
				break;
			case IGraph.NODE:		
				Set<Integer> nodes = in_nodes.get(id);
				for (int prev: nodes) {
					if (getType(prev) == IGraph.PACKAGE && candidates.contains(prev)) {
						id=getTopPackage(prev);	
					}
				}
				break;
			default:
				break;
		}
		return id;
	}
	
	/**
	 * RELATION, ATTRIBUTE, VALUE and PACKAGE nodes recurse into the first parent their set yields,
	 * and must have one, since next() throws NoSuchElementException on an empty set. A NODE
	 * recurses into each PACKAGE parent and the last one wins; any other type ends the climb.
	 */
	public int getTopPackage(int id) {
		switch (getType(id)) {
			case IGraph.RELATION:
			case IGraph.ATTRIBUTE:
			case IGraph.VALUE:
			case IGraph.PACKAGE:		
				Set<Integer> innodes = in_nodes.get(id);
				id=getTopPackage(innodes.iterator().next());		
				break;
			case IGraph.NODE:		
				Set<Integer> nodes = in_nodes.get(id);
				for (int cur: nodes) {
					if (getType(cur) == IGraph.PACKAGE) {
						id=getTopPackage(cur);	
					}
				}
				break;
			default:
				break;
		}
		return id;
	}
	
	/**
	 * Starts from the first parent of the lowest-id PACKAGE node, so one must exist. While the
	 * current top has a PACKAGE parent, it moves to that parent's first parent, two levels per
	 * step.
	 */
	public int getTopPackage() {
		int id=0;
		int top_id=-1;
		while (top_id==-1) {
			if(getType(id) == IGraph.PACKAGE) {
				Set<Integer> nodes = in_nodes.get(id);
				top_id=nodes.iterator().next();
			}
			id++;
		}
		if (top_id!=-1) {
			boolean finished=false;
			Set<Integer> nodes = in_nodes.get(top_id);
			while (!nodes.isEmpty() && !finished) {
				finished=true;
				// Reassigning nodes here leaves this loop on the set it began with; the next while
				// pass uses the new set.
				for (int cur: nodes) {
					if (getType(cur) == IGraph.PACKAGE) {
						nodes = in_nodes.get(cur);
						top_id=nodes.iterator().next();
						nodes = in_nodes.get(top_id);
						finished=false;
					}
				}
			}
		}
		return top_id;
	}
	
	@Override
	public Iterator<Integer> iterator() {
		return new SimpleIterator(size);
	}

	/**
	 * Yields ids 0 to size-1 as fixed at creation, so nodes added later are not visited.
	 */
	private class SimpleIterator implements Iterator<Integer> {

		private int nextNodeIdx;
		private int size;

		public SimpleIterator(int size) {
			this.size = size;
			this.nextNodeIdx = 0;
		}

		@Override
		public boolean hasNext() {
			return nextNodeIdx < this.size;
		}

		@Override
		public Integer next() {
			if (!hasNext())
				throw new NoSuchElementException();

			Integer current = nextNodeIdx;
			nextNodeIdx++;
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public static class ListGraphCloner {
		
		/**
		 * new2other maps copy ids to source ids and other2new the reverse; both are rebuilt on
		 * every doClone call so callers can translate ids afterwards.
		 */
		public HashMap<Integer, Integer> new2other;
		public HashMap<Integer, Integer> other2new;
		
		public ListGraph doClone(IGraph otherGraph) {
			return doClone(new ListGraph(), otherGraph);
		}
		
		public ListGraph doClone(ListGraph listGraph, IGraph otherGraph) {
			
			// Create new nodes
			new2other = new HashMap<Integer, Integer>();
			other2new = new HashMap<Integer, Integer>();
			
			// Pass one copies type and content id of each non-DELETED node. Example: source nodes
			// 0, 1 (DELETED), 2 become 0 and 1, with other2new = {0 to 0, 2 to 1}.
			for (int id = 0; id < otherGraph.size(); id++) {
				if (otherGraph.getType(id) != IGraph.DELETED) {
					int newId = listGraph.createNode(otherGraph.getType(id), otherGraph.getContentId(id));
					new2other.put(newId, id);
					other2new.put(id, newId);
				}
			}
			
			// Create new edges
			for (int id = 0; id < listGraph.size(); id++) {
				// The lookup is unboxed, so every id of listGraph must come from pass one, which
				// holds when listGraph starts empty as from both callers above.
				int otherId = new2other.get(id);
				int[] edges = otherGraph.getOutNodes(otherId);
				
				if (edges != null) {
					for (int off = 1; off <=edges[0];off++) {
						Integer to = other2new.get(edges[off]);
						// Targets that were DELETED have no entry in other2new, so in the example
						// an edge 0 to 1 is dropped.
						if (to != null) listGraph.createEdge(id, to);
					}
				}
			}
			
			return listGraph;
			
		}
		
	}
	
}
