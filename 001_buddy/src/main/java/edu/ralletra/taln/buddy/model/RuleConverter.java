/*
 * Renders the nodes listed by an expression as compact text. Each listed node that has an out
 * array and a masked type of zero or less is printed as optional side flags, its content, and its
 * index unless the content is a variable. Its listed children follow in braces, formatted by kind:
 * relation "name->target", attribute "name=value", package target, correspondence "<=>value".
 * Targets printed this way are marked in a BitSet, and listed nodes left unmarked are appended
 * afterwards as bare content.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.expression.ContentExpression;
import edu.ralletra.taln.buddy.model.graph.IGraph;

import java.util.BitSet;

public class RuleConverter extends GraphConverter {

	public static StringBuffer str(Rule rule, ContentExpression exp) {
		StringBuffer sb = new StringBuffer();
		BitSet nodes = new BitSet(rule.size());
		BitSet todo = new BitSet(rule.size());
		for (Integer ii : exp.getNodes()) {
			todo.set(ii);
		}

		for (Integer ii : exp.getNodes()) {
			int i = ii;
			int[] out = rule.getOutNodes(i);
			// out[0] holds the neighbour count and out[1..out[0]] the neighbour ids, as the loop
			// below reads them.
			if (out != null && (rule.getType(i) & IGraph.MASK) <= 0) {
				// For example, a type with both RIGHTSIDE and CONTEXT set is prefixed "rc:".
				if ((rule.getType(i) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
					sb.append('r');
				}
				if ((rule.getType(i) & Rule.CONTEXT) == Rule.CONTEXT) {
					sb.append('c');
				}
				if ((rule.getType(i) & (Rule.RIGHTSIDE | Rule.CONTEXT)) > 0) {
					sb.append(':');
				}
				sb.append(rule.getContent(i));
				// Variable contents (starting with QUESTIONMARK) are printed without their node
				// index, so a variable shows as its name while other content gets ":" and its
				// index appended.
				if (!rule.getContent(i).startsWith(Rule.QUESTIONMARK)) {
					sb.append(':');
					sb.append(i);
				}

				sb.append('{');

				nodes.set(i);
				for (int j = 1; j <= out[0]; j++) {
					// Only children that the expression also lists are printed.
					if (todo.get(out[j])) {
						if ((rule.getType(out[j]) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
							sb.append('r');
						}
						if ((rule.getType(out[j]) & Rule.CONTEXT) == Rule.CONTEXT) {
							sb.append('c');
						}
						if ((rule.getType(out[j]) & (Rule.RIGHTSIDE | Rule.CONTEXT)) > 0) {
							sb.append(':');
						}
						if ((rule.getType(out[j]) & IGraph.MASK) == IGraph.RELATION) {
							sb.append(rule.getContent(out[j]));
							sb.append("->");
							// The relation's first out-node is its target, which is marked as
							// printed so the final pass skips it.
							nodes.set(rule.getOutNodes(out[j])[1]);
							if ((rule.getType(rule.getOutNodes(out[j])[1]) & Rule.RIGHTSIDE) == Rule.RIGHTSIDE) {
								sb.append('r');
							}
							if ((rule.getType(rule.getOutNodes(out[j])[1]) & Rule.CONTEXT) == Rule.CONTEXT) {
								sb.append('c');
							}
							if ((rule.getType(rule.getOutNodes(out[j])[1]) & (Rule.RIGHTSIDE | Rule.CONTEXT)) > 0) {
								sb.append(':');
							}

							sb.append(rule.getContent(rule.getOutNodes(out[j])[1]));
							if (!rule.getContent(rule.getOutNodes(out[j])[1]).startsWith(Rule.QUESTIONMARK)) {
								sb.append(':');
								sb.append(rule.getOutNodes(out[j])[1]);
							}
						} else if ((rule.getType(out[j]) & IGraph.MASK) == IGraph.ATTRIBUTE) {
							sb.append(rule.getContent(out[j]));
							sb.append('=');
							nodes.set(rule.getOutNodes(out[j])[1]);
							sb.append(rule.getContent(rule.getOutNodes(out[j])[1]));
						} else if ((rule.getType(out[j]) & IGraph.MASK) == IGraph.PACKAGE) {
							nodes.set(rule.getOutNodes(out[j])[1]);
							sb.append(rule.getContent(rule.getOutNodes(out[j])[1]));
							if (!rule.getContent(rule.getOutNodes(out[j])[1]).startsWith(Rule.QUESTIONMARK)) {
								sb.append(':');
								sb.append(rule.getOutNodes(out[j])[1]);
							}
						} else if ((rule.getType(out[j]) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
							sb.append("<=>");
							nodes.set(rule.getOutNodes(out[j])[1]);
							sb.append(rule.getContent(rule.getOutNodes(out[j])[1]));
						} else {
							sb.append("missing");
						}

						// A space separates children, except after the last out-node.
						if (out[0] != j) {
							sb.append(' ');
						}
					}
				}
				sb.append('}');
			}
		}

		// append the remaining requested nodes that were not printed above
		for (int i = 0; i < rule.size(); i++) {
			// The leftovers are appended back to back with no separator, in index order.
			if (!nodes.get(i) && todo.get(i) && (rule.getType(i) & 7) <= 0) {
				sb.append(rule.getContent(i));
			}
		}

		return sb;
	}
}
