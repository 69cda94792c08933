package edu.ralletra.taln.buddy.model.production;

public abstract class Expression {
	/**
	 * Ids come from one shared counter, so each one is a unique DOT node name.
	 */
	private static int counter;
	protected final int id;
	
	{
		id = counter++;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * @return A string representation of the object in the DOT graph language
	 */
	public abstract String toDOT();
}
