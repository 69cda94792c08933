/*
 * Extends Graph with a lexicon index from content id to the entry nodes created with that content,
 * and with inheritance resolution. buildHierarchy walks every registered entry. For each one,
 * correspondence-typed out-nodes name parent entries; those parents are resolved first, and their
 * attribute structure is then linked into the child. The solved set lives in the object, so
 * entries resolved by an earlier call are skipped later.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.ILexicon;
import edu.ralletra.taln.buddy.model.IndexedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DictGraph extends Graph implements ILexicon {

	/**
	 * Maps an IndexedMap content id to the ids of the entry nodes carrying it, in creation order.
	 */
	private HashMap<Integer, int[]> stringToEntry = new HashMap<Integer, int[]>();
	private HashSet<Integer> solved = new HashSet<Integer>();
	private String name;

	public DictGraph() {
		this(Graph.DEFAULT_CAPACITY);
	}

	public DictGraph(int init_size) {
		super(init_size);
	}

	@Override
	public String getName() {
    return name;
  }

	@Override
	public void setName(String name) {
    this.name = name;
  }
	
	/**
	 * Copies into a new array one cell longer on every add, so the stored array is always exactly
	 * full.
	 */
	private void addEntry(Integer entry_id, int nodeContent) {
		int[] entries = stringToEntry.get(nodeContent);
		if(entries == null) {
			entries = new int[1];
		} else {
			int[] old = entries;
			entries = new int[entries.length + 1];
			System.arraycopy(old, 0, entries, 0, old.length);
		}
		entries[entries.length - 1] = entry_id;
		stringToEntry.put(nodeContent, entries);
	}

	public int createEntryNode(byte type, String content) {
		int node_id = this.createNode(type, content);
		addEntry(node_id, IndexedMap.getId(content));
		return node_id;
	}

	public int[] getEntry(String content) {
		int symbol = IndexedMap.getId(content);
		return getEntry(symbol);
	}
	
	/**
	 * Null when no entry has that content id.
	 */
	public int[] getEntry(int symbol) {
	  return stringToEntry.get(symbol);
	}
	
	public Collection<int[]> getEntries() {
	  return stringToEntry.values();
	}

	private void resolveInheritance() {
		for(Map.Entry<Integer, int[]> entry : stringToEntry.entrySet()) {
			for(int entry_id : entry.getValue()) {
				resolveParents(entry_id, solved);
			}
		}
	}

	private void resolveParents(int entry_id, HashSet<Integer> solved) {

		if(solved.contains(entry_id)) {
      return;
    }
		
		// Depth-first: each parent is completed before its attributes are copied down, so
		// grandparent attributes have already reached the parent.
		for(int parent : getParents(entry_id)) {
			resolveParents(parent, solved);
			linkParentAttrs(parent, entry_id);
		}
		
		solved.add(entry_id);
	}

	private ArrayList<Integer> getParents(int entry_id) {

		ArrayList<Integer> parents = new ArrayList<Integer>();
		if(out_nodes[entry_id] != null) {
			for(int idx = 1; idx <= out_nodes[entry_id][0]; idx++) {
				int out = out_nodes[entry_id][idx];
				// 6: correspondence node
				if(getType(out) == IGraph.CORRESPONDENCE) {
					int symbol = getContentId(out);
					int[] nodeList = getEntry(symbol);
					if(nodeList == null){
						// An unknown parent is reported on standard output and skipped; the entry
						// is still resolved against its other parents.
						System.out.println("Unregistered entry");
						System.out.println("    Id " + out);
						System.out.println("    Content: " + getContent(out));
					} else {
						// When several entries share the parent's content, the first one created
						// is taken as the parent.
						int parent =  nodeList[0];
						parents.add(parent);
					}
				}
			}
		}
		return parents;
	}
	
  /**
   * Merges the parent's non-correspondence out-nodes into the child's. A child out-node with the
   * same content id that is neither correspondence nor VALUE counts as the same attribute and is
   * merged recursively. Any parent node without such a match is shared by an edge from the child.
   * Example: parent colour to red, child colour to blue, both values of type VALUE: the colours
   * match, and the recursion gives the child's colour red as an extra out-node.
   */
  private void linkParentAttrs(int parent, int child) {
    if(out_nodes[parent] != null) {
    	for(int idx = 1; idx <= out_nodes[parent][0]; idx++) {
    		int parentAttr = out_nodes[parent][idx];
    		// 6: correspondence node, 3: value node
    		if(getType(parentAttr) != IGraph.CORRESPONDENCE) {
          boolean found = false;
    			if(out_nodes[child] != null) {
    				for(int subIdx = 1; subIdx <= out_nodes[child][0]; subIdx++) {
    					int childAttr = out_nodes[child][subIdx];
    					if (getType(childAttr) != IGraph.CORRESPONDENCE &&
    							node_content[parentAttr] == node_content[childAttr] &&
    							getType(childAttr) != IGraph.VALUE) {
    						linkParentAttrs(parentAttr, childAttr);
    						found = true;
    					}
    				}
    			}
    			if(!found) {
    			  createEdge(child, parentAttr);
    			}
    		}
    	}
    }
  }
	
  @Override
	public void buildHierarchy() {
    resolveInheritance();
  }

}
