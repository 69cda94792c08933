/*
 * Tracks, for one state, a set of covered indices as a BitSet and a set of undirected edges
 * between node ids. clone gives an independent copy whose covered bits and edge sets can change
 * without affecting the source.
 */
package edu.ralletra.taln.buddy.model;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains the covered nodes and the edges already seen for a state
 *
 */
public class State {
	
	/**
	 * Null after the no-argument constructor; cover, isCovered, coverSize, resetCovered and clone
	 * all need it set.
	 */
	public BitSet covered;
	/**
	 * Each undirected pair is stored once, under whichever endpoint already owns a set, else under
	 * node1.
	 */
	private Hashtable<Integer,HashSet<Integer>> edges;
	private Integer id;
	
	public State()
	{
		edges=new Hashtable<Integer,HashSet<Integer>>();
	}
	
	public State(int size)
	{
		this();
		covered=new BitSet(size);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	
	
	@Override
	public Object clone()
	{
		State s=new State();
		s.covered=(BitSet) covered.clone();
		// Requires both covered and id to be non-null. Each neighbour set is copied, so adding
		// edges to the clone leaves the original untouched.
		s.id=new Integer(id.intValue());
		s.edges=new Hashtable<Integer,HashSet<Integer>>();
		
		Iterator<Map.Entry<Integer,HashSet<Integer>>> ites=edges.entrySet().iterator();
		while(ites.hasNext())
		{
			Map.Entry<Integer,HashSet<Integer>> ent=ites.next();
			s.edges.put(ent.getKey(),(HashSet<Integer>) ent.getValue().clone());
		}
		
		return s;
	}
	
	/**
	 * Example: addEdge(1,2) stores 1:[2]. addEdge(3,1) then finds no set for 3 but one for 1,
	 * giving 1:[2,3].
	 */
	public void addEdge(int node1,int node2)
	{
		HashSet<Integer> edges=this.edges.get(node1);
		if(edges!=null)
		{
			edges.add(node2);
			return;
		}	
		edges=this.edges.get(node2);
		if(edges!=null)
		{
			edges.add(node1);
			return;
		}	
		
		edges=new HashSet<Integer>();
		edges.add(node2);
		this.edges.put(node1, edges);
	}
	
	/**
	 * Checks both directions, because addEdge may have stored the pair under either endpoint.
	 */
	public boolean containsEdge(int node1,int node2)
	{
		HashSet<Integer> edges=this.edges.get(node1);
		if(edges!=null && edges.contains(node2))
		{
			return true;
		}
				
		edges=this.edges.get(node2);
		if(edges!=null && edges.contains(node1))
		{
			return true;
		}	
		return false;
	}

	
	public void cover(int index)
	{
		covered.set(index);
	}
	
	public void cover(BitSet index)
	{
		covered.or(index);
	}
	public void cover(State state)
	{
		covered.or(state.covered);
	}
	
	public boolean isCovered(int index)
	{
		return covered.get(index);
	}
	
	public int coverSize()
	{
		// BitSet.size is the capacity in bits, not the count of covered indices. For example, new
		// BitSet(10).size() is 64.
		return covered.size();
	}
	
	public void resetCovered()
	{
		covered.clear();
	}
	
	@Override
	public String toString() {
		
		return "State: "+ id + " covered edges: " + covered;
		
	}
}
