package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.expression.Expression;
import edu.ralletra.taln.buddy.model.graph.ListGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A graph rule transform a <code>Expression</code> to another
 */
public class Rule extends ListGraph implements IRuleInfo
{
	/**
	 * Content prefix that marks a variable node.
	 */
	public static final String QUESTIONMARK="?";
	public static final int LEFT=0;
	public static final int RIGHT=1;


	/**
	 * Side flags sit above the low four bits that hold the element kind. LEFTSIDE is 0, so
	 * left-side nodes carry no side bit.
	 */
	public static final byte CONTEXT = 0x0000010;
	public static final byte RIGHTSIDE = 0x0000020;
	public static final byte LEFTSIDE = 0x0000000;

	/**
	 * Selects the side bits, e.g. (type & SIDE_MASK) == RIGHTSIDE.
	 */
	public static final byte SIDE_MASK = 0x00000030;


	private final int m_id; // Increasing id number of the rule added
	private String name;       // Original name of the rule
	private Rule parent;
	private MTTLevel sourceLevel;
	private MTTLevel targetLevel;

	private Expression left;
	private Expression right;


	private String leftAsString;
	private String mixedAsString;
	private String rightAsString;
	private String comments;

	private boolean excluded;
	private HashSet<Integer> recursiveNodes=new HashSet<Integer>();
	private HashMap<Integer,Integer> scopes=new HashMap<Integer,Integer>();


	private static int s_id = 0; // increasing id number for rules

	{

		//used to set identifier
		m_id=s_id++;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name=name;
	}

	@Override
	public Rule getParent()
	{
		return parent;
	}

	public void setParent(Rule parent)
	{
		this.parent=parent;
	}

	@Override
	public MTTLevel getSourceLevel() {
		return sourceLevel;
	}

	public void setSourceLevel(MTTLevel sourceLevel) {
		this.sourceLevel = sourceLevel;
	}

	@Override
	public MTTLevel getTargetLevel() {
		return targetLevel;
	}

	public void setTargetLevel(MTTLevel targetLevel) {
		this.targetLevel = targetLevel;
	}

	@Override
	public String getComments() {
		return comments;
	}

	public void setComments(String comment) {
		this.comments = comment;
	}

	public Expression getLeft()
	{
		return left;
	}

	@Override
	public String getLeftAsString()
	{
		return leftAsString;
	}
	public void setLeftAsString(String left) {
		this.leftAsString = left;
	}

	@Override
	public String getMixedAsString()
	{
		return mixedAsString;
	}

	public void setMixedAsString(String mixed) {
		this.mixedAsString = mixed;
	}	

	@Override
	public String getRightAsString()
	{
		return rightAsString;
	}

	public void setRightAsString(String right) {
		this.rightAsString = right;
	}


	public void setLeft(Expression left)
	{
		this.left = left;
	}

	public Expression getRight()
	{
		return right;
	}

	public void setRight(Expression right)
	{
		this.right = right;
	}

	public void setExcluded(boolean exclude)
	{
		excluded=exclude;
	}

	public boolean isExcluded()
	{
		return excluded;
	}

	public int getId()
	{
		return m_id;
	}

	/**
	 * check if the node id is a variable
	 */
	public boolean isVariable(int nodeId)
	{
		String content=this.getContent(nodeId);
		// Nodes without content are never variables.
		return content==null?false:content.startsWith(QUESTIONMARK);		
	}

	/**
	 * Marks a node as recursive
	 */
	public void addRecursiveNode(int outNodeId)
	{
		recursiveNodes.add(outNodeId);
	}

	public boolean isRecursiveNode(int outNodeId)
	{
		return recursiveNodes.contains(outNodeId);
	}

	/**
	 * Scope is a code for mark the  path in the graph for mix expression using only a code in the nodes
	 */
	public void setScopeCode(int innerLeftId, int scopeCode)
	{
		scopes.put(innerLeftId, scopeCode);
	}
	/**
	 * check of the innerleftid contains a scope code
	 */
	public boolean hasScopeCode(int nodeid)
	{
		return scopes.containsKey(nodeid);
	}
	/**
	 * get the scope code of an innerleft id
	 */
	public int getScopeCode(int scopeId)
	{
		return scopes.get(scopeId);
	}
	/**
	 * Returns the id and the name of the Rule
	 */
	@Override
	public String toString()
	{
		String str="";
		str+=m_id + " - " + name;
		return str;
	}
	/**
	 * Creates a digraph in DOT representation
	 */
	@Override
	public String toInnerDOT()
	{
		String str="";
		int i;

		//displays the left side
		str+="\ndigraph {";
		if(left != null){
			str+=left.toDOT();
		}
		str+="}";
		
		//displays the right side of the rule
		if(right != null)
		{
			str+="\ndigraph {";
			str+=right.toDOT();
			str+="}";
		}

		//displays the mixed side of the rule
		str+="\ndigraph {";
		for(i=0;i<size();i++)
		{
			str+=""+ i;
			int o[]=getOutNodes(i);
			if(o!=null&&o[0]>0)
			{
				str+=" -> {"+o[1];
				for(int j=2;j<=o[0];j++)
				{
					str+="; "+o[j];
				}
				str+="}";
			}
			str+=";";
			
			str+=""+i;
			str+="[";
			str+="label=\"";
			str+="Id: " + i + " ";
			// Shows the type in decimal and binary, e.g. 18 -> "10010", so the kind and side bits
			// can be read apart.
			str+="Type: " + (getType(i)) + " - " + Integer.toBinaryString(getType(i)) + " ";
			str+=getContent(i);
			str+="\"";
			str+="];";
		}
		str+="}";

		return str;
	}

    /**
     * Adds the node value to the printed string
     */
    @Override
    public String nodeToString(int nodeId)
    {
        String str="";
        str+="Node id: " + nodeId;
        str+=" Type: " + getType(nodeId);
        // Matches the whole type value, so a type with side bits added matches none of the kind
        // names.
        if ( (getType(nodeId)==NODE) ) str+=" NODE ";
        if ( (getType(nodeId)==RELATION) ) str+=" RELATION ";
        if ( (getType(nodeId)==EDGE) ) str+=" EDGE ";
        if ( (getType(nodeId)==ATTRIBUTE) ) str+=" ATTRIBUTE ";
        if ( (getType(nodeId)==VALUE) ) str+=" VALUE ";
        if ( (getType(nodeId)==PACKAGE) ) str+=" PACKAGE ";
        if ( (getType(nodeId)==HYPER_EDGE) ) str+=" HYPER_EDGE ";
        if ( (getType(nodeId)==CORRESPONDENCE) ) str+=" CORRESPONDENCE ";
        if ( (getType(nodeId)==MASK) ) str+=" MASK ";
        if ( (getType(nodeId)==DELETED_NODE) ) str+=" DELETED ";
        if ( (getType(nodeId)==CONTEXT) ) str+=" CONTEXT ";
        if ( (getType(nodeId)==RIGHTSIDE) ) str+=" RIGHTSIDE ";
        str+=" Content: " + getContent(nodeId);
        str+=" Points to: " + out_nodes.get(nodeId);
        return str;
    }
}
