package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.ListGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListGraph whose nodes also carry an operation code, an inc value, a subgraph and an optional
 * scope code. The per-node lists are indexed by node position and grow together in createNode.
 */
public class AutomatonGraph extends ListGraph {

  /**
   * Special character used to say that the content is a variable.
   */
  public static final String QUESTIONMARK = "?";

  /** Used to manually build root nodes */
  public static final byte BIND_ROOT = 0; // 0000
  /** Used to match structures */
  public static final byte BIND_IN = 1; // 0001
  /** Used to navigate structures */
  public static final byte BIND_OUT = 2; // 0010
  /** Does an or expression starts */
  public static final byte OR_START = 3;
  /** Does an or expression ends */
  public static final byte OR_END = 4;
  /** Flags to indicate where is final */
  public static final byte FINAL = 5;
  /** Flags that an exist expression starts. */
  public static final byte EXIST_START = 6;
  /** Flags that an exist expression ends. */
  public static final byte EXIST_END = 7;
  /** Flags that an not-exist expression starts. */
  public static final byte NOT_EXIST_START = 8;
  /** Flags that an not-exist expression ends. */
  public static final byte NOT_EXIST_END = 9;
  /** Node resources search */
  public static final byte BIND_OUT_RS = 10; // 1010
  /** Node resources search */
  public static final byte BIND_IN_RS = 11; // 1011
  /** Binds root to dict exists */
  public static final byte BIND_ROOT_DICT = 12;
  /** Used to do string match or a simple compare of two termianl variables */
  public static final byte DO_EQUALS = 13;
  /** Used to compare two variables */
  public static final byte DO_GREATER_THAN = 14;
  /** Used to compare two variables */
  public static final byte DO_LESSER_THAN = 15;
  /** Flag end compare */
  public static final byte END_COMPARE = 16;
  /** Used recursively to traverse the structure */
  public static final byte REC_BIND_OUT = 17; 
  /** Used recursively to traverse the structure */
  public static final byte REC_BIND_IN = 18; 
  /** Just execute some code */
  public static final byte EVAL = 19;
  /** Used recursively to traverse the structure */
  public static final byte REC_BIND_OUT_RS = 20;
  /** Used recursively to traverse the structure */
  public static final byte REC_BIND_IN_RS = 21;
  /** Used to say that we want to explore all the children nodes with a specific value */
  public static final byte FOR_ANY_START = 22;
  /** Used to say that we want to explore all the children nodes with a specific value */
  public static final byte FOR_ANY_END = 23;
  
  
  /**
   * Stores the instructions for each node.
   * 
   * @see #createNode(int, int, byte)
   * @see #createNode()
   * @see #setOperation(int, byte)
   */
  private List<Byte> m_operation;

  /**
   * Holds one entry per node, in step with m_operation.
   */
  private List<Integer> m_inc;

  /**
   * Keyed by node position. A position with no stored graph yields null.
   */
  private Map<Integer, IGraph> m_graph;

  private ArrayList<Integer> m_roots = new ArrayList<Integer>();
  
  private ArrayList<Integer> m_final = new ArrayList<Integer>();

  private HashMap<Integer, Integer> scopes;

  public AutomatonGraph() {
    this(DEFAULT_CAPACITY);
  }

  public AutomatonGraph(int capacity) {
    super(capacity);
    m_operation = new ArrayList<Byte>();
    m_graph = new HashMap<Integer, IGraph>();
    m_inc = new ArrayList<Integer>();
    scopes = new HashMap<Integer, Integer>();
  }

  /**
   * Every node must be created through here so that m_operation and m_inc get an entry at the new
   * position. Otherwise getOperation, setOperation, getInc and setInc on that position fail.
   */
  @Override
  public final int createNode() {
    int pos = super.createNode();
    // The default operation 0 equals BIND_ROOT.
    m_operation.add(BIND_ROOT);
    m_inc.add(0);
    // A new node shares node 0's graph. For node 0 itself nothing is stored yet, so it starts with
    // null.
    m_graph.put(pos, m_graph.get(0));
    return pos;
  }

  /**
   * Creates a node with the given type, content and operation.
   * 
   * @return the pos of the new node
   */
  public final int createNode(int type, int content, byte operation) {
    // The setters run after createNode because they overwrite list entries that createNode adds.
    int pos = createNode();
    setType(pos, type);
    setContentId(pos, content);
    setOperation(pos, operation);
    return pos;
  }

  public final ArrayList<Integer> getRoots() {
    return m_roots;
  }

  /**
   * Keeps the given list itself, so later createRoot calls add to the caller's list.
   */
  public void setRoots(ArrayList<Integer> roots) {
    m_roots = roots;
  }

  /**
   * Return the instructions which have to be performed by this node.
   * 
   * @param pos
   *          of the node
   * @return int the instructions for this node
   */
  public final byte getOperation(int pos) {
    return m_operation.get(pos);
  }

  /**
   * Sets the operation that is related to this node (Atom)
   * 
   * @param pos
   *          of the node
   * @param value
   *          the new operation
   */
  public final void setOperation(int pos, byte value) {
    m_operation.set(pos, value);
  }

  public int getInc(int pos) {
    return m_inc.get(pos);
  }

  public final void setInc(int pos, int value) {
    m_inc.set(pos, value);
  }

  /**
   * Sets a graph to a node. This is the way to tell how to test the subGraphs but it could be
   * understood as also how to save the results in the case that the operation stores them for later
   * on.
   * 
   * @param pos
   *          of the node
   * @param graph
   *          a subGraph
   */
  public final void setGraph(int pos, IGraph graph) {
    m_graph.put(pos, graph);
  }

  public final ArrayList<Integer> getFinalStates() {
    return m_final;
  }
  
  public final void addFinalState(int selectedNode){
    // Duplicates are not checked.
    m_final.add(selectedNode);
  }

  /**
   * Creates a root Node.
   * 
   * @return the pos of the new root node
   */
  public final int createRoot(int type, int content) {
    // A root is an ordinary node with operation BIND_ROOT that is also recorded in m_roots.
    int root = createNode(type, content, BIND_ROOT);
    m_roots.add(root);
    return root;
  }

  public boolean isVariable(int pos) {
    String content = getContent(pos);
    return isVariable(content);
  }
  
  public boolean isVariable(String content){
    // Content is a variable when it starts with "?". For example, "?x" is a variable while "x" and
    // null are not.
    return content != null && content.startsWith(QUESTIONMARK);
  }

  @Override
  public String toString() {
    String str = super.toString();
    str += "\nRoot nodes: " + m_roots;
    str += "\nFinal nodes: " + m_final;
    str += "\nInc array: " + m_inc;
    str += "\nOperation: " + m_operation;

      str +="\nGraphs: [";
      // Only class names are listed, in the map's unspecified order.
      for(IGraph graph : m_graph.values()){
            str += (graph == null ? null : graph.getClass().getSimpleName())+",";
      }
     str +="]";
    
    return str;
  }

  private String operationToString(int operation) {
    if (operation == (BIND_ROOT))
      return (" BIND_ROOT ");
    if (operation == (BIND_IN))
      return (" BIND_IN ");
    if (operation == (BIND_OUT))
      return (" BIND_OUT ");
    if (operation == (OR_START))
      return (" OR_START ");
    if (operation == (OR_END))
      return (" OR_END ");
    if (operation == (FINAL))
      return (" FINAL ");
    if (operation == (EXIST_START))
      return (" EXIST_START ");
    if (operation == (EXIST_END))
      return (" EXIST_END ");
    if (operation == (NOT_EXIST_START))
      return (" NOT_EXIST_START ");
    if (operation == (NOT_EXIST_END))
      return (" NOT_EXIST_END ");
    if (operation == (BIND_OUT_RS))
      return (" BIND_OUT_RS ");
    if (operation == (BIND_IN_RS))
      return (" BIND_IN_RS ");
    if (operation == (BIND_ROOT_DICT))
      return (" BIND_ROOT_DICT ");
    if (operation == (DO_EQUALS))
      return (" DO_EQUALS ");
    if (operation == (DO_GREATER_THAN))
      return (" DO_GREATER_THAN ");
    if (operation == (DO_LESSER_THAN))
      return (" DO_LESSER_THAN ");
    if (operation == (END_COMPARE))
      return (" END_COMPARE ");
    if (operation == (REC_BIND_IN))
      return (" REC_BIND_IN ");
    if (operation == (REC_BIND_OUT))
      return (" REC_BIND_OUT ");
    if (operation == (EVAL))
      return (" EVAL ");
    
    // Codes without a name here are printed as their number.
    return ""+operation;
  }
  
  
  @Override
  public String toInnerDOT() {
    String dot = "digraph {";
    for (int i = 0; i < size(); i++) {
      dot += "" + i;
      int[] children = getOutNodes(i);
      // children[0] holds the number of children
      if ((children != null) && (children[0] > 0)) {
        dot += " -> {" + children[1];
        // Children sit at indexes 1 to children[0]. For example, {2, 5, 7} on node 3 gives "3 ->
        // {5; 7}".
        for (int j = 2; j <= children[0]; j++) {
          dot += "; " + children[j];
        }
        dot += "}";
      }
      dot += ";";

      boolean isRoot = m_roots.contains(i);
      boolean isFinal = m_final.contains(i);

      dot += "" + i;// node name
      dot += "[";
      dot += "label=\"Id: " + i;
      // Final nodes are labelled with their content id rather than their content text.
      if(isFinal){
        dot += "\\n"+getContentId(i);
      }else{
        if (getContent(i) != null) {
          // Quotes are escaped so the DOT label string is not cut short.
          dot += "\\n" + getContent(i).replace("\"", "\\\"");
        } else {
          dot += "\\nnull";
        }
      }
      // The type is shown in binary.
      dot += "\\n Type: " + Integer.toBinaryString(getType(i)) + "\\n Oper: " + operationToString(getOperation(i)) + "\\n Inc: " + getInc(i) + "\"";
      if (isRoot)
        dot += ",shape=box";
      dot += "];";

    }
    dot += "}";

    return dot;
  }

  public int getNextState(int state) {
    // Returns the first out-node, at index 1 because index 0 is the count. Any further successors
    // are ignored.
    return getOutNodes(state)[1];
  }

  public void setScopeCode(int pos, int scopeCode) {
    scopes.put(pos, scopeCode);
  }

  public boolean hasScopeCode(int pos) {
    return scopes.containsKey(pos);
  }
  
  public int getScopeCode(int pos) {
    // Unboxing fails when pos has no scope code, so check hasScopeCode first.
    return scopes.get(pos);
  }
}
