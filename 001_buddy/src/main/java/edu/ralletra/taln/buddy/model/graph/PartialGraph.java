/*
 * Holds one MultiGraph block as a ListGraph with local ids from 0, exposing global ids equal to
 * local id plus offset. Methods subtract the offset only from the id of the node they touch;
 * neighbour ids are stored and returned unchanged, so edge sets hold global ids.
 */
package edu.ralletra.taln.buddy.model.graph;

public class PartialGraph extends ListGraph {

	private int offset;
	private int maxSize;
	
	public PartialGraph(int offset, int maxSize) {
		super();
		this.offset = offset;
		this.maxSize = maxSize;
	}
	
	private int applyOffset(int nodeId) {
		return nodeId + offset;
	}
	
	private int removeOffset(int nodeId) {
		return nodeId - offset;
	}

	@Override
	public int createNode() {
		// Inherited helpers like createNode(int type) call this and then setType, so they pass a
		// global id and the offset is removed once.
		return applyOffset(super.createNode());
	}

	@Override
	public void setType(int id, int type) {
		super.setType(removeOffset(id), type);
	}

	@Override
	public int getType(int id) {
		return super.getType(removeOffset(id));
	}

	@Override
	public void setContent(int id, String content) {
		super.setContent(removeOffset(id), content);
	}

	@Override
	public void setContentId(int node_id, int content_id) {
		super.setContentId(removeOffset(node_id), content_id);
	}

	@Override
	public String getContent(int id) {
		return super.getContent(removeOffset(id));
	}

	@Override
	public int getContentId(int id) {
		return super.getContentId(removeOffset(id));
	}

	@Override
	public void setInNode(int src, int dest) {
		super.setInNode(src, removeOffset(dest));
	}

	@Override
	public void setOutNode(int src, int dest) {
		super.setOutNode(removeOffset(src), dest);
	}

	@Override
	public int[] getInNodes(int id) {
		return super.getInNodes(removeOffset(id));
	}

	@Override
	public int[] getOutNodes(int id) {
		return super.getOutNodes(removeOffset(id));
	}
	
	public boolean fits(int id) {
		// True for ids in [offset, offset + size), e.g. offset 50 and size 3 accept 50 to 52.
		return (offset <= id && removeOffset(id) < this.size());
	}

	public int getOffset() {
		return offset;
	}
	
}
