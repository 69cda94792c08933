package edu.ralletra.taln.buddy.model.graph;

/**
 * A graph with the name, structure type and comment of a structure.
 */
public class StructureGraph extends Graph implements IStructureGraph {

	private static final long serialVersionUID = 1L;

	/** Name of the structure **/
	private String name;

	/** Type of the structure, such as its level **/
	private String type;

	/** Extra comments given for the structure **/
	private String comment;

	public StructureGraph(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getStructureType() {
		return type;
	}

	@Override
	public void setStructureType(String type) {
		this.type = type;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}
}
