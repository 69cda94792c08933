package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.RuleConverter;
import edu.ralletra.taln.buddy.model.graph.IGraph;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 
 * An expression on a specific graph content within a graph
 *
 */
public class ContentExpression extends MultiExpression {
	/**
	 * The caller picks the collection: a HashSet by default, or an ArrayList in DictExpression to
	 * keep order.
	 */
	protected AbstractCollection<Integer> m_nodes;
	protected HashMap<Integer, String> contentInfo;
	private Integer recursiveNode;

	public ContentExpression() {
		this(new HashSet<Integer>());
	}

	/**
	 * Only this path creates contentInfo. Instances built with the three-argument constructor,
	 * including those returned by extractSide, hold null there.
	 */
	public ContentExpression(AbstractCollection<Integer> nodes) {
		this(nodes, new ArrayList<Expression>());
		contentInfo = new HashMap<Integer, String>();
	}

	public ContentExpression(AbstractCollection<Integer> nodes, ArrayList<Expression> expressions) {
		super(expressions);
		this.m_nodes = nodes;
	}

	public void addNode(int i) {
		m_nodes.add(i);
	}

	public void addNode(int i, String info) {
		addNode(i);
		addNodeInfo(i, info);
	}

	/**
	 * Adds information about a given node id
	 * 
	 * @param nodeId
	 * @param info
	 */
	public void addNodeInfo(int nodeId, String info) {
		contentInfo.put(nodeId, info);
	}

	/**
	 * Returns the stored information for a given node id.
	 * 
	 * @param nodeId
	 */
	public String getNodeInfo(int nodeId) {
		return contentInfo.get(nodeId);
	}

	/**
	 * Counts the nodes that have stored info, not all nodes.
	 */
	public int size() {
		return contentInfo.size();
	}

	public Collection<Integer> getNodes() {
		return this.m_nodes;
	}

	/**
	 * Copies only the other expression's nodes. Its children and node info are left behind.
	 */
	public void merge(ContentExpression e) {
		this.m_nodes.addAll(e.m_nodes);
	}

	@Override
	public boolean contains(int o, Rule rule) {
		// Own nodes are checked first, then the child expressions.
		for (int i : m_nodes) {
			if (rule.getContentId(i) == o) {
				return true;
			}
		}
		return super.contains(o, rule);
	}

	@Override
	public Expression extractSide(int side, Rule ruleGraph) {
		ArrayList<Expression> expressions = new ArrayList<Expression>();
		for (Expression e : m_expressions) {

			Expression re = e.extractSide(side, ruleGraph);
			if (re != null) {
				expressions.add(re);
			}
		}

		// An empty expression has nothing to split.
		if (m_nodes.isEmpty() && expressions.isEmpty()) {
			return null;
		}
		HashSet<Integer> nodes = new HashSet<Integer>();
		for (Integer nodeId : m_nodes) {
			// bits 0x30 of the node type hold the side, bits 0xf the kind of node
			if ((ruleGraph.getType(nodeId) & Rule.SIDE_MASK) == side) {
				// For example, type 0x26 is side 0x20 with kind 6. Such nodes must have at least
				// two in- and out-neighbours, since index 1 is read.
				if ((ruleGraph.getType(nodeId) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
					nodes.add(nodeId);
					// Added the contents of the recursion and fix to this rule
					// to the node
					nodes.add(ruleGraph.getOutNodes(nodeId)[1]);
					nodes.add(ruleGraph.getInNodes(nodeId)[1]);
				} else {
					nodes.add(nodeId);
				}
			}
		}
		// The side filter can drop every node even when the original was non-empty.
		if (nodes.isEmpty() && expressions.isEmpty()) {
			return null;
		}
		// The result has no contentInfo.
		return new ContentExpression(nodes, expressions);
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
		str += id + "[label=\"";
		str += "id: " + id;
		str += "\\ntype: " + this.getClass().getSimpleName();
		str += "\\ncontent: " + contentInfo;
		str += "\\nnodes: " + m_nodes;
		str += "\"];";
		iterator = m_expressions.iterator();
		while (iterator.hasNext()) {
			Expression expr = iterator.next();
			str += " " + expr.toDOT();
		}

		return str;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " id: " + id + " content: " + contentInfo + " expressions: " + m_expressions + " nodes: " + m_nodes;
	}

	@Override
	public StringBuffer toStringBuffer(StringBuffer s, Rule rule) {
		// Child expressions are appended with no separator, followed by the node text from
		// RuleConverter.
		s.append(" ce" + id);
		s.append("(");
		for (int i = 0; i < m_expressions.size(); i++) {
			m_expressions.get(i).toStringBuffer(s, rule);
		}
		s.append(RuleConverter.str(rule, this));

		s.append(")");
		return s;
	}

	public boolean hasSideNodes(Rule rule, int side) {
		for (int nodeId : m_nodes) {
			// Compares the side bits 0x30 of the type with side, as extractSide does. For example,
			// type 0x16 matches side 0x10.
			if ((rule.getType(nodeId) & Rule.SIDE_MASK) == side) {
				return true;
			}
		}
		return false;
	}

}
