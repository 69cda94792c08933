/*
 * Conjunction node in an expression tree: it prints its children joined by " & ", emits itself and
 * its subtree as DOT, and projects each child onto one side of a rule.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

import java.util.ArrayList;
import java.util.Iterator;

public class AndExpression extends MultiExpression {

	public AndExpression() {
		this(new ArrayList<Expression>());
	}

	public AndExpression(ArrayList<Expression> expressions) {
		super(expressions);
	}

	/**
	 * With two children and id 5 this appends " me 5 (", the first child, " & ", the second child
	 * and ") ".
	 */
	public StringBuffer toStringBuffer(StringBuffer s, Rule rule) {

		s.append(" me " + this.id + " (");
		for (int i = 0; i < m_expressions.size(); i++) {
			m_expressions.get(i).toStringBuffer(s, rule);
			if (i < m_expressions.size() - 1)
				s.append(" & ");
		}
		s.append(") ");
		return s;

	}

	@Override
	public String toDOT() {
		String str = "";
		str += id + "-> {";
		Iterator<Expression> iterator = m_expressions.iterator();
		while (iterator.hasNext()) {
			Expression expr = iterator.next();
			str += expr.id ;
			if (iterator.hasNext()) {
				str += "; ";
			}
		}
		str += "};";

		str += id + "[label=\" id: " + id + " type: AndExpression\"];";
		iterator = m_expressions.iterator();
		while (iterator.hasNext()) {
			Expression expr = iterator.next();
			str += " " + expr.toDOT();
		}

		return str;
	}

	@Override
	public Expression extractSide(int side, Rule graph) {
		ArrayList<Expression> expressions = new ArrayList<Expression>();
		for (Expression e : m_expressions) {

			Expression re = e.extractSide(side, graph);
			if (re != null) {
				expressions.add(re);
			}

		}
		// With no surviving child the conjunction vanishes on that side; otherwise a new node with
		// a fresh id is returned and this one is left unchanged.
		if (expressions.isEmpty()) {
			return null;
		}
		return new AndExpression(expressions);
	}
}
