package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.IExpression;
import edu.ralletra.taln.buddy.model.Rule;

import java.util.Set;

/**
 * 
 * A boolean expression within a graph
 *
 */
public abstract class Expression implements IExpression {

	static int cc = 0;
	/**
	 * Each instance takes the next value of a class-wide counter. Ids are therefore distinct in
	 * creation order and serve as DOT node names.
	 */
	public int id = cc++;

	public Expression(String strExp) {
		this();
		parsedString = strExp;
	}

	public Expression() {
	}

	public abstract StringBuffer toStringBuffer(StringBuffer s, Rule rule);

	/**
	 * Returns whether this expression has some node with the given content.
	 * 
	 * @param o
	 * @param rule
	 */
	public abstract boolean contains(int o, Rule rule);

	public abstract Expression extractSide(int side, Rule graph);

	public abstract boolean containsExpression(Expression key);

	public abstract Set<Integer> getNeededVars();

	private String parsedString;

	@Override
	public String toString() {
		// Prefers the source text given to the constructor. Otherwise it falls back to the class
		// name and id.
		if (parsedString != null) {
			return parsedString;
		}
		return this.getClass().getSimpleName() + " id: " + id;
	}

	public abstract String toDOT();
}
