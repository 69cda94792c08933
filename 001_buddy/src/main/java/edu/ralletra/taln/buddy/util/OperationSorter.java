/*
 * Reorders an expression list in place using adjacent swaps. Entry expressions go to the front,
 * then equality or correspondence expressions, then the rest, and items of the same kind keep
 * their order. Passes repeat until one of them swaps nothing.
 */
package edu.ralletra.taln.buddy.util;

import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.content_expr.CorrespondenceExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EntryExpression;
import edu.ralletra.taln.buddy.model.production.content_expr.EqualsExpression;
import edu.ralletra.taln.buddy.model.production.operation.AndOperation;
import edu.ralletra.taln.buddy.model.production.operation.MultiOperation;

import java.util.List;

public class OperationSorter {

	/**
	 * Only conjunctions get reordered and any other operation is left as it is; the list must
	 * support remove and add.
	 */
	public static void basicHeuristic(MultiOperation operation) {
		if (operation instanceof AndOperation) {
			bubbleAttributes(operation.getExpressions());
		}
	}

	/**
	 * Example: [Other, Equals, Entry] becomes [Equals, Entry, Other] after the first pass and
	 * [Entry, Equals, Other] after the second, and the third pass swaps nothing and stops. Empty
	 * or one-element lists stop at once.
	 */
	public static void bubbleAttributes(List<Expression> exprList) {
		while (true) {
			Expression permuted = null;
			for (int i = 1; i < exprList.size(); ++i) {
				if (exprList.get(i) instanceof EntryExpression && !(exprList.get(i - 1) instanceof EntryExpression)) {
					permuted = exprList.remove(i);
					exprList.add(i - 1, permuted);
				} else if (exprList.get(i) instanceof EqualsExpression
						&& !(exprList.get(i - 1) instanceof EqualsExpression)
						&& !(exprList.get(i - 1) instanceof EntryExpression)) {
					permuted = exprList.remove(i);
					exprList.add(i - 1, permuted);
				}
			}

			// permuted stays null only when a whole pass made no swap, so the order is settled.
			if (permuted == null) {
				break;
			}
		}
	}

	/**
	 * Works the same way as bubbleAttributes, but correspondence expressions take the second rank.
	 */
	public static void bubbleCorrespondence(List<Expression> exprList) {
		while (true) {
			Expression permuted = null;
			for (int i = 1; i < exprList.size(); ++i) {
				if (exprList.get(i) instanceof EntryExpression && !(exprList.get(i - 1) instanceof EntryExpression)) {
					permuted = exprList.remove(i);
					exprList.add(i - 1, permuted);
				} else if (exprList.get(i) instanceof CorrespondenceExpression
						&& !(exprList.get(i - 1) instanceof CorrespondenceExpression)
						&& !(exprList.get(i - 1) instanceof EntryExpression)) {
					permuted = exprList.remove(i);
					exprList.add(i - 1, permuted);
				}
			}

			if (permuted == null) {
				break;
			}
		}
	}
}
