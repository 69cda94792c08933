/*
 * Spreads one graph over up to maxParts PartialGraph parts, each owning a block of partialCapacity
 * global ids starting at its offset. New nodes go to the first part with room and a part is
 * created only once every earlier part is full, so parts fill in order. Per-node calls are routed
 * to the part at nodeId / partialCapacity; an edge stores its out-link in the source's part and
 * its in-link in the target's part. Only addSubGraph is synchronized.
 */
package edu.ralletra.taln.buddy.model.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class MultiGraph extends AbstractGraph {

	private int maxParts;
	private PartialGraph[] subGraphs;
	private int partialCapacity;
	private int parts;

	private class MultiGraphIterator implements Iterator<Integer> {

		private MultiGraph graph;

		private int currentGraphIdx;
		private int nextNodeIdx;

		public MultiGraphIterator(MultiGraph multiGraph) {
			this.graph = multiGraph;
			this.currentGraphIdx = 0;
			this.nextNodeIdx = 0;
		}

		@Override
		public boolean hasNext() {
			// Walks ids from the current part's offset; when an id no longer fits, it jumps to the
			// next part's offset, skipping the unused tail of the block.
			while (graph.subGraphs != null && currentGraphIdx < graph.maxParts) {
				PartialGraph currentGraph = graph.subGraphs[currentGraphIdx];
				if (currentGraph != null && currentGraph.fits(nextNodeIdx))
					return true;
				else {
					currentGraphIdx++;
					// Parts are created in order, so an empty slot ends the iteration.
					if (currentGraphIdx < graph.maxParts && graph.subGraphs[currentGraphIdx] != null) {
						currentGraph = graph.subGraphs[currentGraphIdx];
						nextNodeIdx = currentGraph.getOffset();
					}
				}
			}
			return false;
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

	public MultiGraph(int maxParts, int maxCapacity) {
		super();
		this.maxParts = maxParts;
		this.subGraphs = new PartialGraph[this.maxParts];
		// Integer division: maxParts 3 and maxCapacity 100 give blocks of 33, so only ids 0 to 98
		// are usable.
		this.partialCapacity = maxCapacity / this.maxParts;
		this.parts = 0;
	}

	/* Creation of subgraphs */
	public synchronized PartialGraph addSubGraph() {
		PartialGraph subGraph = null;
		// Returns null once maxParts parts exist; otherwise part n starts at n * partialCapacity,
		// e.g. part 2 of blocks of 25 starts at 50.
		if (parts < maxParts) {
			int offset = parts * partialCapacity;
			int maxSize = partialCapacity;
			subGraph = new PartialGraph(offset, maxSize);
			subGraphs[parts] = subGraph;
			parts++;
		}
		return subGraph;
	}

	public PartialGraph getSubGraph(int index) {
		return (index >= 0 && index < maxParts) ? subGraphs[index] : null;
	}

	/* Shared graph structure methods */
	@Override
	public int size() {
		// DELETED nodes stay in their part and count toward the total.
		int totalSize = 0;

		for (PartialGraph subGraph : subGraphs) {
			if (subGraph != null)
				totalSize += subGraph.size();
		}

		return totalSize;
	}

	@Override
	public boolean isEmpty() {
		for (PartialGraph subGraph : subGraphs) {
			if (subGraph != null && !subGraph.isEmpty())
				return false;
		}
		return true;
	}

	/* Node creation methods */
	private PartialGraph getFirstNonFullSubGraph() {
		// An empty slot is reached only after every earlier part is full, and a fresh part is
		// added there; null comes back when all slots hold full parts.
		for (PartialGraph subGraph : subGraphs) {
			if (subGraph == null)
				return addSubGraph();
			else if (subGraph.size() < partialCapacity)
				return subGraph;
		}
		return null;
	}

	@Override
	public int createNode() {
		PartialGraph subGraph = getFirstNonFullSubGraph();
		return subGraph.createNode();
	}

	@Override
	public int createNode(int type) {
		int nodeId = createNode();
		setType(nodeId, type);
		return nodeId;
	}

	@Override
	public int createNode(String content) {
		int nodeId = createNode();
		setContent(nodeId, content);
		return nodeId;
	}

	@Override
	public int createNode(int type, String content) {
		int nodeId = createNode();
		setType(nodeId, type);
		setContent(nodeId, content);
		return nodeId;
	}

	public int createNode(int type, int contentId) {
		int nodeId = createNode();
		setType(nodeId, type);
		setContentId(nodeId, contentId);
		return nodeId;
	}

	/* Node modifier/accessor methods */
	private PartialGraph getNodeSubGraph(int nodeId) {
		// Example: with partialCapacity 25, node 57 maps to slot 2, whose part has offset 50 and
		// keeps it at local index 7.
		int idx = nodeId / partialCapacity;
		return subGraphs[idx];
	}
	
	@Override
	public void setType(int nodeId, int type) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		subGraph.setType(nodeId, type);
	}

	@Override
	public int getType(int nodeId) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		return subGraph.getType(nodeId);
	}

	@Override
	public void setContent(int nodeId, String content) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		subGraph.setContent(nodeId, content);
	}

	@Override
	public String getContent(int nodeId) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		return subGraph.getContent(nodeId);
	}

	private void setContentId(int nodeId, int contentId) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		subGraph.setContentId(nodeId, contentId);
	}

	@Override
	public int getContentId(int nodeId) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		return subGraph.getContentId(nodeId);
	}

	/* Edge creation methods */
	@Override
	public void createEdge(int srcNode, int dstNode) {
		PartialGraph subGraph = getNodeSubGraph(srcNode);
		subGraph.setOutNode(srcNode, dstNode);

		subGraph = getNodeSubGraph(dstNode);
		subGraph.setInNode(srcNode, dstNode);
	}

	@Override
	public int[] getInNodes(int nodeId) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		return subGraph.getInNodes(nodeId);
	}

	@Override
	public int[] getOutNodes(int nodeId) {
		PartialGraph subGraph = getNodeSubGraph(nodeId);
		return subGraph.getOutNodes(nodeId);
	}

	/* Node replacing method */
	public void replaceNode(int nodeId, int newNodeId) {
		// Copies the old node's outgoing and incoming edges to newNodeId.
		int[] n2 = getOutNodes(nodeId);
		if (n2 != null) {
			for (int i = 1; i <= n2[0]; i++) {
				createEdge(newNodeId, n2[i]);
			}
		}

		// Each parent has nodeId in its out-set, so each parent gets one edge to newNodeId.
		n2 = getInNodes(nodeId);
		if (n2 != null) {
			for (int i = 1; i <= n2[0]; i++) {
				int[] n3 = getOutNodes(n2[i]);
				if (n3 != null) {
					for (int j = 1; j <= n3[0]; j++) {
						// n3 is a copy of the out-set, so the edge is created, not rewritten.
						if (n3[j] == nodeId)
							createEdge(n2[i], newNodeId);
					}
				}
			}
		}
		
		// The old node keeps its edges and is only marked DELETED, so size and the iterator still
		// include it.
		setType(nodeId, IGraph.DELETED);
	}

	/* Utility methods */
	@Override
	public void trim() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Integer> iterator() {
		return new MultiGraphIterator(this);
	}

	@Override
	public String toInnerDOT() {
		throw new UnsupportedOperationException();
	}

}
