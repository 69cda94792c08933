/*
 * Presents several GraphP partitions as one graph with global integer node ids. The constructor
 * splits the int range into s equal blocks, and register gives each part the next free block.
 * Every lookup finds the owning part by dividing the id by the block width, and that part then
 * subtracts its own start. Nodes are created on the parts, while edges can be added here,
 * including edges between parts, and the merge methods move one node's edges onto another.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class GraphD extends AbstractGraph {

	/**
	 * register fills the first null slot; a null slot owns an id block that holds no nodes.
	 */
	public GraphP[] parts;
	/**
	 * Width of each part's id block: with s = 4 it is 536870911, so part 2 covers ids 1073741822
	 * to 1610612732.
	 */
	int index;

	/**
	 * Yields the global ids of stored nodes, part by part in slot order, and skips null parts and
	 * the unused gaps between blocks. hasNext moves the cursor itself, so next relies on it. Type
	 * is not checked, so nodes marked DELETED are still yielded.
	 */
	private class MultiGraphIterator implements Iterator<Integer> {
		private GraphP[] graphList;
		private int currentGraphIdx;
		private int nextNodeIdx;

		public MultiGraphIterator(GraphP[] parts) {
			this.graphList = parts;
			currentGraphIdx = 0;
			nextNodeIdx = 0;
		}

		@Override
		public boolean hasNext() {
			while (graphList != null && currentGraphIdx < graphList.length) {
				GraphP currentGraph = graphList[currentGraphIdx];
				if (currentGraph == null || nextNodeIdx - currentGraph.index >= currentGraph.size()) {
					currentGraphIdx++;
					continue;
				}
				if (nextNodeIdx < currentGraph.index) {
					nextNodeIdx = currentGraph.index;
					continue;
				}
				return true;
			}
			return false;
		}

		@Override
		public Integer next() {
			if (hasNext()) {
				Integer current = nextNodeIdx;
				nextNodeIdx++;
				return current;
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	

	public GraphD(int s) {
		super();
		parts = new GraphP[s];
		// With s = 0 this division throws ArithmeticException.
		index = (Integer.MAX_VALUE / s);
	}

	/**
	 * Gives p its block start and width; if no slot is free, p is left unregistered. Because the
	 * method is synchronized, two concurrent register calls cannot take the same slot.
	 */
	public synchronized void register(GraphP p) {
		for (int i = 0; i < parts.length; i++)
			if (parts[i] == null) {
				parts[i] = p;
				p.setIndex(index * i);
				p.setMax(index);
				break;
			}
	}

	@Override
	public Iterator<Integer> iterator() {
		return new MultiGraphIterator(parts);
	}

	public void print() {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null)
				System.out.println("part " + i + " size "
						+ parts[i].size()+" index  "+parts[i].index);
		}
	}

	@Override
	public final int size() {
		int size = 0;
		for (GraphP g : parts) {
			if (g != null) {
				size += g.size();
			}
		}
		return size;
	}

	@Override
	public final boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * The four createNode variants create nothing and return -1; nodes are made through a
	 * registered part's createNode.
	 */
	@Override
	public final int createNode() {
		return -1;
	}

	@Override
	public final synchronized int createNode(int type) {
		return -1;
	}

	@Override
	public final synchronized int createNode(String content) {
		return -1;
	}

	@Override
	public final synchronized int createNode(int type, String content) {
		return -1;
	}

	/**
	 * Edge arrays hold the count in element 0 and neighbours in 1..count. The out entry goes to
	 * the part owning s and the in entry to the part owning t, so an edge may span two parts.
	 */
	@Override
	public final synchronized void createEdge(int s, int t) {
		int ps = s / index;
		parts[ps].m_out[s - parts[ps].index] = ensureCapacity(parts[ps].m_out[s
				- parts[ps].index]);
		int[] tarray = parts[ps].m_out[s - parts[ps].index];

		tarray[0]++;
		tarray[tarray[0]] = t;

		int pt = t / index;
		parts[pt].m_in[t - parts[pt].index] = ensureCapacity(parts[pt].m_in[t
				- parts[pt].index]);
		tarray = parts[pt].m_in[t - parts[pt].index];

		tarray[0]++;
		tarray[tarray[0]] = s;
	}
	
	/**
	 * Returns an array with room for one more entry: null becomes int[5], and a full one grows to
	 * count * 3 / 2 + 2, so int[5] with count 4 becomes int[8]. The caller must store the result
	 * back.
	 */
	private int[] ensureCapacity(int[] array) {
		if(array == null) {
			return new int[5];
		}

		if(array[0]+2 > array.length) {
			int[] oldArray = array;
			int newCapacity = ((array[0]*3)/2)+2;
		    if (newCapacity < array[0]+2)
		        newCapacity = array[0]+2;
		    array = new int[newCapacity];
		    System.arraycopy(oldArray, 0, array, 0, oldArray[0]+1);
		}

		return array;
	}

	@Override
	public final String getContent(int u) {
		return parts[u / index].getContent(u);
	}

	@Override
	public final int getContentId(int u) {
		return parts[u / index].getContentId(u);
	}

	@Override
	public final int[] getOutNodes(int u) {
		return parts[u / index].getOutNodes(u);
	}

	@Override
	public final int getType(int u) {
		return parts[u / index].getType(u);
	}
	
	@Override
	public final void setContent(int u,String content){
		parts[u/index].setContent(u, content);
	}
	public final void setContentId(int u,int content){
		parts[u/index].setContentId(u, content);
	}
	@Override
	public final void setType(int u,int type){
		 parts[u/index].setType(u,type);
	}
	public final void buildIn(){
		for(GraphP g : parts){
			if(g!=null)
			g.buildIn();
		}
	}

	@Override
	public final int[] getInNodes(int u) {
		return parts[u/index].getInNodes(u);
	}

	/**
	 * True only if every registered part has in arrays, and also true when no part is registered.
	 */
	public boolean hasInEdges() {
		boolean hasIn=true;
		for(GraphP p:parts){
			if(p!=null){
				hasIn&=p.hasInEdges();
			}
		}
		return hasIn;
	}

	public int getOut(int s, int e) {
		return 0;
	}

	public int getOutCount(int n) {
		return 0;
	}

	public int getInCount(int n) {
		return 0;
	}

	public int getIn(int n, int i) {
		return 0;
	}

	@Override
	public void trim() {
		
	}

	/**
	 * Redirects the edges of the first node to the second one and marks the first node as deleted.
	 */
	public void mergeNodes(int nodeOneId, int nodeTwoId) {
		// Node two gains node one's out edges. Sources pointing at node one are redirected by
		// rewriting their out arrays in place, and added to node two's in array.
		int[] node1Out = this.getOutNodes(nodeOneId);
		// createEdge also adds node two to each target's in array, and node one's own lists are
		// left as they are.
		if(node1Out !=null)
			for(int i=1;i<=node1Out[0];i++)
				this.createEdge(nodeTwoId, node1Out[i]);
		int[] node1In = this.getInNodes(nodeOneId);
		int p = nodeTwoId / index, slot = nodeTwoId - parts[p].index;
		if(node1In !=null)
			for(int i=1;i<=node1In[0];i++) {
				int[] in = this.getOutNodes(node1In[i]);
				if(in !=null)
					for(int j=1;j<=in[0];j++) 
						if(in[j]==nodeOneId) in[j]=nodeTwoId;
				// The source's out array was already rewritten in place, so createEdge here would
				// add a second out entry; only the in side is appended.
				parts[p].m_in[slot] = ensureCapacity(parts[p].m_in[slot]);
				parts[p].m_in[slot][++parts[p].m_in[slot][0]] = node1In[i];
			}
		this.setType(nodeOneId, GraphConstants.Type.DELETED);
	}

	/**
	 * Out-neighbours missing from backwardNodes are deleted. The rest move to node two, except
	 * PACKAGE nodes for which Utils.isPackaged holds, which are deleted too. The inner else pairs
	 * with the package test and the outer else with contains.
	 */
	public void mergeNodes(int nodeOneId, int nodeTwoId,
			ArrayList<Integer> backwardNodes) throws MATEException {
		int[] node1Out = this.getOutNodes(nodeOneId);
		if(node1Out !=null)
			for(int i=1;i<=node1Out[0];i++)
				if(backwardNodes.contains(node1Out[i]))
					if(this.getType(node1Out[i])==GraphConstants.Type.PACKAGE && Utils.isPackaged(this, 
							nodeTwoId, this.getOutNodes(node1Out[i])[1]))
						this.deleteNode(node1Out[i]);
					else
						this.createEdge(nodeTwoId, node1Out[i]);
				else
					this.deleteNode(node1Out[i]);
		// An in-neighbour that duplicates an existing package or relation into node two is
		// deleted. Otherwise it is redirected to node two and added to node two's in array.
		int[] node1In = this.getInNodes(nodeOneId);
		int p = nodeTwoId / index, slot = nodeTwoId - parts[p].index;
		if(node1In !=null)
			for(int i=1;i<=node1In[0];i++)	
				if(this.getType(node1In[i])==GraphConstants.Type.PACKAGE && Utils.isPackaged(this, this.getInNodes(node1In[i])[1], 
						nodeTwoId))
					this.deleteNode(node1In[i]);
				else if((this.getType(node1In[i])==GraphConstants.Type.RELATION && Utils.isSameRelation(this, node1In[i], nodeTwoId)))
					this.deleteNode(node1In[i]);
				else{
					int[] in = this.getOutNodes(node1In[i]);
					if(in !=null)
						for(int j=1;j<=in[0];j++) 
							if(in[j]==nodeOneId) in[j]=nodeTwoId;
					parts[p].m_in[slot] = ensureCapacity(parts[p].m_in[slot]);
					parts[p].m_in[slot][++parts[p].m_in[slot][0]] = node1In[i];
				}
		this.deleteNode(nodeOneId);
	}

	/**
	 * Marks a node DELETED without removing edges. An ATTRIBUTE first deletes its first out
	 * neighbour, so it needs an out edge. Unlisted type values, compared without masking, stay
	 * unchanged.
	 */
	private void deleteNode(int nodeId) throws MATEException {
		switch(this.getType(nodeId)){
		case GraphConstants.Type.NODE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.RELATION: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.ATTRIBUTE: this.deleteNode(this.getOutNodes(nodeId)[1]);
											this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.VALUE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.PACKAGE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.HYPER_EDGE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.CORRESPONDENCE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.CORREFERENCE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		case GraphConstants.Type.PRECEDENCE: this.setType(nodeId, GraphConstants.Type.DELETED);
			break;
		default:
			break;
		}
	}

}
