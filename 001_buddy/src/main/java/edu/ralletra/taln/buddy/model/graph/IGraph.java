/*
 * Defines a graph of int node ids, each with a type code and optional string content, linked by
 * directed edges, iterable as Integer values and printable as Graphviz DOT text.
 */
package edu.ralletra.taln.buddy.model.graph;

import java.util.Iterator;

public interface IGraph extends Iterable<Integer>
{
	/**
	 * EDGE is the same code as RELATION, and DELETED_NODE the same as DELETED (-1); MASK is 15,
	 * the four low bits, enough for every listed kind from 0 to 8.
	 */
	public static byte	NODE=0,

						RELATION=1,
						EDGE=RELATION,
						ATTRIBUTE=2,
						VALUE=3,
						PACKAGE=4,
						HYPER_EDGE=5,
						CORRESPONDENCE=6,
						CORREFERENCE=7,
						PRECEDENCE=8,

						MASK=15,
						DELETED=-1,
						DELETED_NODE=DELETED;
	
	public int size();

	public boolean isEmpty();

	public int createNode();

	public int createNode(int type);

	public int createNode(String content);

	public int createNode(int type,String content);
	
	public void setType(int i,int type);

	public int getType(int i);

	public void setContent(int nid,String content);

	public String getContent(int i);

	public int getContentId(int i);

	public void createEdge(int s,int t);

	public int[] getInNodes(int i);

	public int[] getOutNodes(int s);

	public void trim();

	public Iterator<Integer> iterator();

	public String toInnerDOT();

	public String toInnerDOT(String name);

	public String toDOT();

	public String toDOT(String name);

	public String nodeToString(int nid);
}
