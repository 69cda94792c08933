/*
 * Renders a conjunction of expressions as text by joining each operand's string with the "&"
 * operator.
 */
package edu.ralletra.taln.buddy.model.production.operation;

import edu.ralletra.taln.buddy.model.production.Expression;

import java.util.Iterator;

public class AndOperation extends MultiOperation {
	private static String OPERATOR="&";
	public String toString(){

		String str = "";
		for (Iterator<Expression> iterator = iterator(); iterator.hasNext();) {
			Expression expr = iterator.next();
			str += expr;
			// The separator goes only between operands, so one operand prints alone and none gives
			// "".
			if (iterator.hasNext()){
				str += "\n "+OPERATOR+" ";
			}
		}
		return str;
	}
}
