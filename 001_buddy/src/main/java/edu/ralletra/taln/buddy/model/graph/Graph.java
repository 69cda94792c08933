/*
 * Stores a directed graph in parallel arrays indexed by node id, holding a type, an IndexedMap
 * content id, and in- and out-adjacency lists for each node. Ids are handed out densely from 0,
 * and all arrays grow together through resizeGraph when the next id would not fit. Each adjacency
 * list keeps its count in cell 0 and its neighbours from index 1, a layout that AbstractGraph's
 * printers and DictGraph read directly. trim shrinks everything to the used size.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.IndexedMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Graph extends AbstractGraph implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Outer arrays grow by half each time: 8, 12, 18 and so on.
   */
  protected static int DEFAULT_CAPACITY = 8;
  protected static double GROWTH_FACTOR = 1.5;
  /**
   * Number of nodes created; ids 0 to size-1 are valid, and slots beyond are spare capacity.
   */
  private int size = 0;
  protected int[][] in_nodes;
  protected int[][] out_nodes;
  protected int[] node_type;
  protected int[] node_content;  // Content is the id assigned by IndexedMap
  /**
   * When set, replaces IndexedMap as the table for turning content ids back into strings.
   */
  private List<String> index;

  public Graph() {
    this(DEFAULT_CAPACITY);
  }

  public Graph(int init_size) {

    in_nodes = new int[init_size][];
    out_nodes = new int[init_size][];
    node_type = new int[init_size];
    node_content = new int[init_size];
  }

  @Override
  public int size() {

    return size;
  }

  @Override
  public boolean isEmpty() {

    if (this.size() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Content is set to -1 and both lists to null. The type slot is not written here;
   * createNode(int) and createNode(int, String) set it afterwards.
   */
  @Override
  public int createNode() {

    int nodeId = size;
    if (size >= out_nodes.length) {
      resizeGraph();
    }
    node_content[nodeId] = -1;
    in_nodes[nodeId] = null;
    out_nodes[nodeId] = null;
    size++;
    return nodeId;
  }

  protected void resizeGraph() {

    in_nodes = resizeMatrix(in_nodes);
    out_nodes = resizeMatrix(out_nodes);
    node_type = resizeArray(node_type);
    node_content = resizeArray(node_content);
  }

  private int[][] resizeMatrix(int[][] matrix) {

    // always grow by at least one slot, also for capacities 0 and 1
    int newCapacity = Math.max(matrix.length + 1, (int) (matrix.length * GROWTH_FACTOR));
    return resizeMatrix(matrix, matrix.length, newCapacity);
  }

  private int[][] trimMatrix(int[][] matrix, int length) {

    return resizeMatrix(matrix, length, length);
  }

  private int[][] resizeMatrix(int[][] matrix, int length, int newCapacity) {

    int[][] newMatrix = new int[newCapacity][];
    System.arraycopy(matrix, 0, newMatrix, 0, length);
    return newMatrix;
  }

  private int[] resizeArray(int[] array) {

    // Integer arrays round up, so an adjacency array of 3 cells grows to 5.
    int newCapacity = Math.max(array.length + 1, (int) (Math.ceil(array.length * GROWTH_FACTOR)));
    return resizeArray(array, array.length, newCapacity);
  }

  private byte[] resizeArray(byte[] array) {

    int newCapacity = (byte) (Math.ceil(array.length * GROWTH_FACTOR));
    return resizeArray(array, array.length, newCapacity);
  }

  private int[] trimArray(int[] array, int length) {

    return resizeArray(array, length, length);
  }

  private byte[] trimArray(byte[] array, int length) {

    return resizeArray(array, length, length);
  }

  private int[] resizeArray(int[] array, int length, int newCapacity) {

    int[] newArray = new int[newCapacity];
    System.arraycopy(array, 0, newArray, 0, length);
    return newArray;
  }

  private byte[] resizeArray(byte[] array, int length, int newCapacity) {

    byte[] newArray = new byte[newCapacity];
    System.arraycopy(array, 0, newArray, 0, length);
    return newArray;
  }

  @Override
  public int createNode(int type) {

    int nodeId = this.createNode();
    this.setType(nodeId, type);
    return nodeId;
  }

  @Override
  public int createNode(String content) {

    int nodeId = this.createNode();
    this.setContent(nodeId, content);
    return nodeId;
  }

  @Override
  public int createNode(int type, String content) {

    int nodeId = this.createNode();
    this.setType(nodeId, type);
    this.setContent(nodeId, content);
    return nodeId;
  }

  @Override
  public void setType(int nodeId, int type) {

    node_type[nodeId] = type;
  }

  @Override
  public int getType(int nodeId) {
    return node_type[nodeId];
  }

  /**
   * Set nodeId content as an ID
   */
  public void setContentId(int nodeId, int contentId) {
    // The id is stored without checking it against IndexedMap or index; getContent resolves it
    // later.
    node_content[nodeId] = contentId;
  }

  /**
   * Set nodeId content as an string, unique IDs will be assigned
   */
  @Override
  public void setContent(int nodeId, String content) {
    // The node keeps only the id returned by IndexedMap.put, not the string.
    setContentId(nodeId, IndexedMap.put(content));
  }

  @Override
  public String getContent(int nodeId) {
    int contentId = getContentId(nodeId);
    if (index == null) {
      return IndexedMap.get(contentId);
    } else {
      // A node made by plain createNode has content -1, which the list lookup rejects, so it reads
      // as null.
      try {
        return index.get(contentId);
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
  }

  @Override
  public int getContentId(int nodeId) {
    return node_content[nodeId];
  }

  /**
   * Duplicates are not filtered: calling twice lists the neighbour twice on each side.
   */
  @Override
  public void createEdge(int source, int destination) {

    this.out_nodes[source] = addNode(out_nodes[source], destination);
    this.in_nodes[destination] = addNode(in_nodes[destination], source);
  }

  /**
   * Example: {1, 5} gets 7. The count 2 reaches length 2, so the array grows to 3 cells, giving
   * {2, 5, 7}.
   */
  private int[] addNode(int[] array, int nodeId) {
    if(array == null) {
      array = new int[] { 1, nodeId};
    } else {
      int arraySize = array[0];
      arraySize++;  
      if (arraySize >= array.length) {
        array = resizeArray(array);
      }
      array[arraySize] = nodeId;
      array[0] = arraySize;
    }
    return array;
  }

  private int[] stripSizeCellAndTrim(int[] array) {
    if (array == null) {
      return null;
    }
    int size = array[0];
    if (size == 0) {
      return new int[0];
    }
    return Arrays.copyOfRange(array, 1, size + 1);
  }
  
  @Override
  public int[] getInNodes(int nodeId) {
    // Returns the internal array, with the count in cell 0 and possibly spare cells at the end. It
    // is null when the node has no in-edges. Changing the returned array changes the graph.
    return in_nodes[nodeId];
  }

  @Override
  public int[] getOutNodes(int nodeId) {
    return out_nodes[nodeId];
  }

  private void resizeMatrixContent(int[][] matrix) {
    for (int i = 0; i < size; i++) {
      if(matrix[i] != null) {
        matrix[i] = trimArray(matrix[i], matrix[i][0] + 1);
      }
    }  
  }

  @Override
  public void trim() {
    // Runs only when capacity exceeds size; each adjacency list is then cut to count + 1 cells.
    // When capacity already equals size, the lists keep their spare cells.
    if (size < out_nodes.length) {
      in_nodes = trimMatrix(in_nodes, size);
      resizeMatrixContent(in_nodes);
      out_nodes = trimMatrix(out_nodes, size);
      resizeMatrixContent(out_nodes);
      node_type = trimArray(node_type, size);
      node_content = trimArray(node_content, size);
    }
  }

  // -----------hashCode, equals and toString-------------

  @Override
  public int hashCode() {

    // Spare capacity and spare list cells count too, since the arrays are hashed at full length.
    int hash = 1;
    hash = hash * 11 + size;
    hash = hash * 13 + Arrays.deepHashCode(in_nodes);
    hash = hash * 17 + Arrays.deepHashCode(out_nodes);
    hash = hash * 19 + Arrays.hashCode(node_type);
    hash = hash * 23 + Arrays.hashCode(node_content);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Graph)) {
      return false;
    }
    Graph g = (Graph) obj;

    // Array lengths are part of the comparison, so two graphs with the same nodes and edges but
    // different capacities or spare list cells are not equal.
    return this.size == g.size
        && matrixEquals(this.in_nodes, g.in_nodes)
        && matrixEquals(this.out_nodes, g.out_nodes)
        && Arrays.equals(this.node_type, g.node_type)
        && Arrays.equals(this.node_content, g.node_content);
  }

  private static boolean matrixEquals(int[][] a, int[][] b) {

    if (a.length != b.length) {
      return false;
    }
    for (int idx = 0; idx < a.length; idx++) {
      if (!Arrays.equals(a[idx], b[idx])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {

    String str = "\nSize: " + size;
    str += "\nIn nodes: " + Arrays.deepToString(in_nodes);
    str += "\nOut nodes: " + Arrays.deepToString(out_nodes);
    str += "\nNode content: " + Arrays.toString(node_content);
    str += "\nNode type: " + Arrays.toString(node_type);
    return str;
  }

  /**
   * Yields ids 0 to size-1, with size taken when the iterator is made; nodes created later are not
   * visited.
   */
  private class SimpleIterator implements Iterator<Integer> {
    private int nextNodeIdx;
    private int size;

    public SimpleIterator(int size) {
      this.size = size;
      nextNodeIdx = 0;
    }

    @Override
    public boolean hasNext() {
      return nextNodeIdx < size;
    }

    @Override
    public Integer next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Integer current = nextNodeIdx;
      nextNodeIdx++;
      return current;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public Iterator<Integer> iterator() {
    return new SimpleIterator(size);
  }

  /**
   * Adds a node index table. This table is used to map a node content (integer) with a String.
   * When set, getContent() looks contents up in it instead of IndexedMap.
   * 
   * @param index
   *          A String list with all the node contents
   */
  public void addIndex(List<String> index) {
    this.index = index;
  }

  /**
   * Returns the nodes index table
   * @see Graph#addIndex(List)
   * @return index table
   */
  public List<String> getIndex() {
    return index;
  }
}
