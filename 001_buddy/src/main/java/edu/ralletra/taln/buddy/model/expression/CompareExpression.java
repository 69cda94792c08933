/*
 * Compares two values, each stored as the integer id that IndexedMap.put returns, and records up
 * to two rule node ids it is tied to. contains and getNeededVars answer from those nodes, and the
 * DOT label turns the value ids back into text.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.Rule;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * A boolean expression on values nodes
 *
 */
public class CompareExpression extends Expression {
	public static final String EQUAL = "==";
	public static final String GREATER_THAN = ">";
	public static final String LESSER_THAN = "<";

	int valueLeftId;
	/**
	 * -1 marks a side with no node; getNeededVars leaves such a side out, but getNodeLeft and
	 * getNodeRight return -1 boxed.
	 */
	int nodeLeft = -1;
	int valueRightId;
	int nodeRight = -1;

	/**
	 * Filled only by setNodeLeft and setNodeRight; as a set it holds one entry when both sides
	 * name the same node.
	 */
	private HashSet<Integer> m_nodes = new HashSet<Integer>();
	private String symbol;

	public CompareExpression(String type) {
		setSymbol(type);
	}

	public CompareExpression(String type, String left, String right) {
		this(type);
		setValueLeft(left);
		setValueRight(right);
	}

	/**
	 * With id 4 and value ids 12 and 13 this appends " cp 4 12=13".
	 */
	public StringBuffer toStringBuffer(StringBuffer s, Rule rule) {
		s.append(" cp " + id + " ");
		s.append(valueLeftId);
		s.append('=');
		s.append(valueRightId);

		return s;
	}

	@Override
	public boolean contains(int o, Rule rule) {
		// True when the content id in the rule of any tied node equals o.
		for (int i : m_nodes) {
			if (rule.getContentId(i) == o) {
				return true;
			}
		}
		return false;
	}

	public Set<Integer> getNodes() {
		return m_nodes;
	}

	public String getSymbol() {
		return this.symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public final void setNodeLeft(int i) {
		m_nodes.add(i);
		nodeLeft = i;
	}

	public final void setNodeRight(int i) {
		m_nodes.add(i);
		nodeRight = i;
	}

	public final Integer getNodeLeft() {
		return nodeLeft;
	}

	public final Integer getNodeRight() {
		return nodeRight;
	}

	public final int getValueLeftId() {
		return valueLeftId;
	}

	public final int getValueRightId() {
		return valueRightId;
	}

	public final int setValueLeft(String value) {
		valueLeftId = IndexedMap.put(value);
		return valueLeftId;
	}

	public final int setValueRight(String value) {
		valueRightId = IndexedMap.put(value);
		return valueRightId;
	}

	/**
	 * Returned unchanged for any side, so projecting a rule keeps every comparison.
	 */
	@Override
	public Expression extractSide(int side, Rule graph) {
		return this;
	}

	public boolean containsExpression(Expression key) {
		return false;
	}

	@Override
	public Set<Integer> getNeededVars() {
		HashSet<Integer> s=new HashSet<Integer>();
		if(nodeLeft != -1){
			s.add(nodeLeft);
		}
		if(nodeRight != -1){
			s.add(nodeRight);
		}
		return s;
	}
	
	public String toDOT() {
		String str = "";
		str += id + "[label=\" id: " + id + " type: CompareExpression";
		str += "\\n valueLeft: " + IndexedMap.get(valueLeftId);
		str += "\\n valueRight: " + IndexedMap.get(valueRightId);
		str += "\"];";
		return str;
	}
}
