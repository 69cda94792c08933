/*
 * Wraps one expression under "exists": printing adds " ue <id> exists " before the inner text, and
 * DOT links this node to the inner one. extractSide projects the inner expression, returning null
 * when it vanishes and otherwise a new wrapper.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

public class ExistsExpression extends UnaryExpression {

	public ExistsExpression() {
	}

	public ExistsExpression(Expression e) {
		this();
		setExpression(e);
	}

	public StringBuffer toStringBuffer(StringBuffer s, Rule rule) {
		s.append(" ue " + id + " ");
		s.append("exists ");
		expression.toStringBuffer(s, rule);
		return s;
	}

	@Override
	public Expression extractSide(int side, Rule graph) {
		Expression e = expression.extractSide(side, graph);
		if (e == null) {
			return null;
		}
		return new ExistsExpression(e);

	}

	@Override
	public String toDOT() {
		String str = "";
		str += id + "-> {" + expression.id   + "};";
		str += (id + "[label=\" id: " + id + " type: ExistsExpression\"];");
		str += expression.toDOT();

		return str;
	}

}
