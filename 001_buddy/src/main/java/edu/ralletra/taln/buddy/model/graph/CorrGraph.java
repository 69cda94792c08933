/*
 * Stores correspondence links between nodes that may live in different graphs. Links are keyed
 * first by source graph, then by source node id, and each key holds an Out list of (destination
 * id, destination graph) pairs. createEdge and add(CorrGraph) build the nested maps lazily.
 * removeEdge blanks an entry without shrinking the list. Graphs serve as HashMap keys, so their
 * hashCode and equals decide which entries match.
 */
package edu.ralletra.taln.buddy.model.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Set of correspondence edges. It's not an IGraph, it's not a Graph, it's a fastNid :-P
 */
public final class CorrGraph {
  
  /**
   * Growable list of (destination id, destination graph) pairs held in two parallel arrays that
   * always share one capacity. Only indexes below size are meaningful.
   */
  public final static class Out {
    private static final int DEFAULT_SIZE = 2;
    private int size;
    
    private int[] out = new int[DEFAULT_SIZE];
    private IGraph[] graph = new IGraph[DEFAULT_SIZE];
    
    public Out() {}
    
    /**
     * size is raised first, so the new pair lands at the old size index.
     */
    public final void add(int out, IGraph graph) {
      ensureCapacity(++size);
      this.out[size-1] = out;
      this.graph[size-1] = graph;
    }
    
    /**
     * Appends the other list's pairs, in order, after this list's own.
     */
    public final void add(Out out) {
      int newSize = size + out.size;
      ensureCapacity(newSize);
      for(int i=0; i<out.size; i++) {
        this.out[size + i] = out.out[i];
        this.graph[size + i] = out.graph[i];
      }
      size = newSize;
    }
    
    public final int getOut(int id) {
      return out[id];
    }
    
    public final IGraph getGraph(int id) {
      return graph[id];
    }
    
    public final int size() {
      return size;
    }
    
    /**
     * Only the first matching pair is changed, and only its id becomes -1. size and the graph slot
     * stay, so readers see a -1 destination. Graphs are compared by reference here.
     */
    public final void remove(int out, IGraph graph) {
      for(int i=0; i<size; i++) {
        if(this.out[i] == out && this.graph[i] == graph) {
          this.out[i] = -1;
          return;
        }
      }
    }
    
    private final void ensureCapacity(int minCapacity) {
      if(minCapacity > out.length) {
        int oldOut[] = out;
        IGraph[] oldGraph = graph;
        // Grows to one and a half times plus one (2 to 4 to 7), or straight to minCapacity when a
        // bulk add needs more.
        int newCapacity = (out.length * 3)/2 + 1;
        if(newCapacity < minCapacity) newCapacity = minCapacity;
        out = new int[newCapacity];
        System.arraycopy(oldOut, 0, out, 0, oldOut.length);
        graph = new IGraph[newCapacity];
        System.arraycopy(oldGraph, 0, graph, 0, oldGraph.length);
      }
    }
    
    @Override
    public String toString() {
      String str = "";
      for(int idx=0; idx<size; idx++) {
        str += "    " + graph[idx].getClass().getSimpleName();
        str += " -> ";
        str += out[idx];
        str += "\n";
      }
      return str;
    }
  }
  
  /**
   * Outer key is the source graph; inner key is the source node id.
   */
  private HashMap<IGraph, HashMap<Integer, Out>> fastNid = new HashMap<IGraph, HashMap<Integer, Out>>(); 
  
  public CorrGraph() {}
  
  public final void createEdge(int source, IGraph sgraph, int destination, IGraph dgraph) {
    HashMap<Integer, Out> source_nodes = fastNid.get(sgraph);
    if(source_nodes == null) {
      source_nodes = new HashMap<Integer, Out>();
      fastNid.put(sgraph, source_nodes);
    }
    Out source_nodeOut = source_nodes.get(source);
    if(source_nodeOut == null) {
      source_nodeOut = new Out();
      source_nodes.put(source, source_nodeOut);
    }
    source_nodeOut.add(destination, dgraph);
  }
  
  /**
   * Throws NullPointerException when no edge was ever created from source in sgraph.
   */
  public final void removeEdge(Integer source, IGraph sgraph, Integer destination, IGraph dgraph) {
    HashMap<Integer, Out> source_nodes = fastNid.get(sgraph);
    Out source_nodeOut = source_nodes.get(source);
    source_nodeOut.remove(destination, dgraph);
  }
  
  /**
   * Merges another set into this one. A source node new to this set takes the other set's Out
   * object itself, not a copy, so later adds through either set change both. An existing source
   * node gets the pairs appended.
   */
  public void add(CorrGraph corr) {
    for (Map.Entry<IGraph, HashMap<Integer, Out>> e : corr.getFastNid().entrySet()) {
      HashMap<Integer, Out> source_nodes = fastNid.get(e.getKey());
      if(source_nodes == null) {
        source_nodes = new HashMap<Integer, Out>();
        fastNid.put(e.getKey(), source_nodes);
      }
      for(Map.Entry<Integer, Out> e2 : e.getValue().entrySet()) {
        Integer i = e2.getKey();
        Out source_nodeOut = source_nodes.get(i);
        if(source_nodeOut == null) {
          source_nodeOut = e2.getValue();
          source_nodes.put(i, source_nodeOut);
        } else {
          source_nodeOut.add(e2.getValue());
        }
      }
    }
  }
  
  public void setFastNid(HashMap<IGraph, HashMap<Integer, Out>> fastnid) {
    this.fastNid = fastnid;
  }
  

  /**
   * Returns the live map, so changes made through it act on this set.
   */
  public HashMap<IGraph, HashMap<Integer, Out>> getFastNid() {
    return fastNid;
  }
  
  @Override
  public String toString() {
    String str = "";
    for(Map.Entry<IGraph, HashMap<Integer, Out>> entry : fastNid.entrySet()) {
      str += entry.getKey().getClass().getSimpleName();
      str += " {\n";
      for(Map.Entry<Integer, Out> subEntry : entry.getValue().entrySet()) {
        str += "  " + subEntry.getKey();
        str += " [\n";
        str += subEntry.getValue();
        str += " ]\n";
      }
      str += "}\n";
    }
    return str;
  }
}
