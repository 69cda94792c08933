package edu.ralletra.taln.buddy.util;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * GraphUtils Methods for converting graphs into string representations and
 * extracting their content
 */
public class GraphUtils {

  private static Logger logger = Logger.getLogger(GraphUtils.class);
  
  private static final String RELATION_SYMBOL = "->";
  private static final String CORREFERENCE_SYMBOL = "<->";
  private static final String CORRESPONDENCE_SYMBOL = "<=>";
  private static final String PRECEDENCE_SYMBOL = "~";
  private static final Object ATTR_SYMBOL = "=";
  private static final String DELETED_COMMENT = "// Deleted node: ";
  private static final String STRUCTURE_PREFIX = "structure";

  /**
   *         GraphToString configuration
   */
  public static class GraphToStringConfig {
    public boolean showIdentifiers = true;
    public boolean showDeleted = false;
    public String indent = "  ";
    public String namingAttr = null;
  }

  /**
   * Converts a graph into a string representation
   * 
   * @param graph
   * @param namingAttr The name of the attr used as Node name on the string (can be null)
   * @throws InvalidGraphException
   */
  public static String structureGraphToString(IStructureGraph graph, String namingAttr) throws InvalidGraphException {
    GraphToStringConfig config = new GraphToStringConfig();
    config.indent = "  ";
    config.namingAttr = namingAttr;
    config.showIdentifiers = true;

    StringBuffer buffer = new StringBuffer();
    // The comment is written as is, with no newline added, before the "structure <type> <name> {"
    // header.
    if (graph.getComment() != null)
      buffer.append(graph.getComment());
    buffer.append(STRUCTURE_PREFIX + " " +graph.getStructureType() + " " + graph.getName() + " {" + "\n");
    graphToString(graph, buffer, config);
    buffer.append("\n" + "}" +"\n");
    return buffer.toString();
  }

  
  
  /**
   * Converts a graph into a string representation with default configuration
   * 
   * @param graph
   * @throws InvalidGraphException
   */
  public static StringBuffer graphToString(IGraph graph) throws InvalidGraphException {
    StringBuffer buffer = new StringBuffer();
    graphToString(graph, buffer);
    return buffer;
  }

  /**
   * Converts a graph into a string representation
   * 
   * @param graph
   * @param config Configuration
   * @throws InvalidGraphException
   */
  public static StringBuffer graphToString(IGraph graph, GraphToStringConfig config) throws InvalidGraphException {
    StringBuffer buffer = new StringBuffer();
    graphToString(graph, buffer, config);
    return buffer;
  }

  /**
   * Converts a graph into a buffer with default configuration
   * 
   * @param graph
   * @param buffer
   * @throws InvalidGraphException
   */
  public static void graphToString(IGraph graph, StringBuffer buffer) throws InvalidGraphException {
    graphToString(graph,buffer, new GraphToStringConfig());
  }

  /**
   * Converts a graph into a buffer
   * 
   * @param graph
   * @param buffer
   * @param config Configuraion
   * @throws InvalidGraphException
   */
  public static void graphToString(IGraph graph, StringBuffer buffer, GraphToStringConfig config) throws InvalidGraphException {

    String optionalNewline;
    // A null indent switches to single-line output: newlines are dropped and one space is used as
    // indent. The passed config is changed, so later calls with it keep the single space.
    if (config.indent == null)
    {
      optionalNewline = "";
      config.indent = " ";
    }
    else
      optionalNewline = "\n";

    Iterator<Integer> it = graph.iterator();
    while (it.hasNext()) {
      Integer nodeId = it.next();
      // Compared without the 0xf mask used elsewhere, so only nodes whose full type is 0 are
      // printed as blocks.
      if (graph.getType(nodeId) == IGraph.NODE) {

        // Add content
        buffer.append(generateNodeName(nodeId, graph, config.namingAttr, config.showIdentifiers));

        // Add outnodes
        buffer.append(" {");
        int outNodes[] = graph.getOutNodes(nodeId);
        // A node without out-nodes prints as "name {}" with no line break inside.
        if (outNodes != null) {
          buffer.append(optionalNewline);
          for (int idx = 1; idx <= outNodes[0]; idx++) {
            int outNodeId = outNodes[idx];
            // Edge type in the low four bits: 1 relation "rel->target", 2 attribute "attr=value",
            // 4 bubble member, 6 correspondence "<=>", 7 coreference "<->", 8 precedence "~".
            // Other types are not printed.
            switch (graph.getType(outNodeId) & IGraph.MASK) {
            case IGraph.RELATION:
                buffer.append(config.indent);
                String relationName = graph.getContent(outNodeId);
                buffer.append(relationName);
                buffer.append(RELATION_SYMBOL);
                buffer.append(generateTargetNode(outNodeId, graph, config.namingAttr, config.showIdentifiers));
                buffer.append(optionalNewline);
              break;

            case IGraph.ATTRIBUTE:
                buffer.append(config.indent);
                String attrName = graph.getContent(outNodeId);
                buffer.append(attrName);
                buffer.append(ATTR_SYMBOL);
                // An attribute's value is the first out-node of the attribute node.
                buffer.append(graph.getContent(graph.getOutNodes(outNodeId)[1]));
                buffer.append(optionalNewline);
              break;
            case IGraph.PACKAGE:
                buffer.append(config.indent);
                buffer.append(generateTargetNode(outNodeId, graph, config.namingAttr, config.showIdentifiers));
                buffer.append(optionalNewline);
              break;
            case IGraph.CORRESPONDENCE:
                buffer.append(config.indent);
                buffer.append(CORRESPONDENCE_SYMBOL);
                buffer.append(generateTargetNode(outNodeId, graph, config.namingAttr, config.showIdentifiers));
                buffer.append(optionalNewline);
                break;
            case IGraph.CORREFERENCE:
                buffer.append(config.indent);
                buffer.append(CORREFERENCE_SYMBOL);
                buffer.append(generateTargetNode(outNodeId, graph, config.namingAttr, config.showIdentifiers));
                buffer.append(optionalNewline);
              break;
            case IGraph.PRECEDENCE:
              buffer.append(config.indent);
              buffer.append(PRECEDENCE_SYMBOL);
              buffer.append(generateTargetNode(outNodeId, graph, config.namingAttr, config.showIdentifiers));
              buffer.append(optionalNewline);
              break;
            default:
              break;
            }
          }
        }
        // In multi-line mode the extra newline leaves a blank line between node blocks.
        buffer.append("}");
        buffer.append("\n");
        buffer.append(optionalNewline);
      } else if ((config.showDeleted) && (graph.getType(nodeId) == IGraph.DELETED)) {
            buffer.append(DELETED_COMMENT);
            // Add content and id
            buffer.append(generateNodeName(nodeId, graph, config.namingAttr, config.showIdentifiers));
            buffer.append("\n");
            
      }
    }
  }
  
  /**
   * Gets the target node of a relation
   * @param outNodeId
   * @param graph
   * @throws InvalidGraphException
   */
  private static String generateTargetNode(int outNodeId, IGraph graph, String namingAttr, boolean showIdentifiers) throws InvalidGraphException {
    // The edge node must have exactly one out-node, its target; none or several raise
    // InvalidGraphException.
    int[] targetOutNodes = graph.getOutNodes(outNodeId);
    if ((targetOutNodes != null) && (targetOutNodes[0] == 1)) {
      int targetNodeId = targetOutNodes[1];
      return generateNodeName(targetNodeId, graph, namingAttr, showIdentifiers);
    } else {
      throw new InvalidGraphException("Target node not found!");
    }
  }

  
  
  /**
   * Generates the node name for a node identifier
   * @param nodeId
   * @param graph
   * @param namingAttr the attr name used the generate the node name (can be null)
   */
  private static String generateNodeName(Integer nodeId, IGraph graph, String namingAttr, boolean showIdentifiers) {
    // Falls back to the id when there is no content or no namingAttr value. With showIdentifiers,
    // content "dog" at id 5 gives "dog:5", and no content gives "5:5".
    StringBuffer buffer = new StringBuffer();
    String content;

    if (namingAttr != null)
    {
      content = Utils.searchAttrValueContent(nodeId, namingAttr, graph);
    }
    else
      content = graph.getContent(nodeId);
    if (content == null)
      content = nodeId + "";
    buffer.append(content);
    if (showIdentifiers)
    {
      buffer.append(":" + nodeId);
    }
    return buffer.toString();
  }

  
  /**
   * Extracts the content of the leaf nodes, defined as those without outgoing precedence edges
   * @param graph
   * @throws InvalidGraphException 
   */
  public static List<String> extractContentByPrecedence(IGraph graph) throws InvalidGraphException {
    return extractContentByPrecedence(graph, null);
  }
  

  /**
   * Extracts the content of the leaf nodes, defined as those without outgoing precedence edges
   * @param graph
   * @throws InvalidGraphException 
   */
  public static List<String> extractContentByPrecedence(IGraph graph, String namingAttr) throws InvalidGraphException {
    return extractContentByPrecedence(graph, namingAttr, true);
  }

  
  /**
   * Extracts the content of the leaf nodes, defined as those without outgoing precedence edges
   * @param graph
   * @throws InvalidGraphException 
   */
  public static List<String> extractContentByPrecedence(IGraph graph, String namingAttr, boolean stripQuotes) throws InvalidGraphException {
    // Rebuilds each precedence chain backwards. index maps a node to the name and id of the node
    // before it, and every node without an outgoing precedence edge ends a chain. For a~b~c the
    // leaf is c and the result is "a b c".
    List<Integer> leafNodes = new ArrayList<Integer>();
    class Info {
      String content;
      int next;
      public Info(String content, int next) {
        super();
        this.content = content;
        this.next = next;
      }
    };
    HashMap<Integer,Info> index = new HashMap<Integer,Info>();
    for (int nodeId = 0; nodeId < graph.size(); nodeId++)
    {
      if ((graph.getType(nodeId) & IGraph.MASK) == IGraph.NODE)
      {
        Integer next = getSuccessorId(graph, nodeId);
        if (next == -1)
        {
          leafNodes.add(nodeId);
        }
        else
        {
          // Keyed by successor, so when two nodes precede the same node the later put wins and
          // only the higher id is followed.
          index.put(next, new Info(generateNodeName(nodeId, graph, namingAttr, false), nodeId));
        }
      }
    }
    String separator = " ";
    ArrayList<String> results = new ArrayList<String>();
    for (Integer nodeId : leafNodes)
    {
      String result = generateNodeName(nodeId, graph, namingAttr, false);
      // Quotes are stripped from each word on its own, before joining with the separator.
      if (stripQuotes)
        result = Utils.stripQuotes(result);
      while (index.containsKey(nodeId))
      {
        result = separator + result;
        if (stripQuotes)
          result = Utils.stripQuotes(index.get(nodeId).content) + result;
        else
          result = index.get(nodeId).content + result;
        nodeId = index.get(nodeId).next;
      }
      results.add(result);
    }
    
    return results;
    
  }
  
  
  /**
   * Extracts the content of the leaf nodes, defined as those without outgoing  edges who type is relationName
   * @param graph
   * @param relationName
   * @throws InvalidGraphException 
   */
  public static List<String> extractContentByRelation(IGraph graph, String relationName) throws InvalidGraphException {
    return extractContentByRelation(graph, relationName, null);
  }
  
  /**
   * Extracts the content of the leaf nodes, defined as those without outgoing  edges who type is relationName (using namingAttr to express the name of each node)
   * @param graph
   * @param relationName
   * @param namingAttr
   * @throws InvalidGraphException 
   */
  public static List<String> extractContentByRelation(IGraph graph, String relationName, String namingAttr) throws InvalidGraphException {
    return extractContentByRelation(graph, relationName, namingAttr, true);
  }
  
  /**
   * Extracts the content of the leaf nodes, defined as those without outgoing  edges who type is relationName (using namingAttr to express the name of each node). Optionally strips quotes.
   * @param graph
   * @param relationName
   * @param namingAttr
   * @param stripQuotes
   * @throws InvalidGraphException
   */

  public static List<String> extractContentByRelation(IGraph graph, String relationName, String namingAttr, boolean stripQuotes) throws InvalidGraphException {
    // Same as extractContentByPrecedence, but chains follow relations named relationName from a
    // node to its target. A relation from a to b gives "a b".
    List<Integer> leafNodes = new ArrayList<Integer>();
    class Info {
      String content;
      int next;
      public Info(String content, int next) {
        super();
        this.content = content;
        this.next = next;
      }
    };
    HashMap<Integer,Info> index = new HashMap<Integer,Info>();
    for (int nodeId = 0; nodeId < graph.size(); nodeId++)
    {
      if ((graph.getType(nodeId) & IGraph.MASK) == IGraph.NODE)
      {
        Integer next = getNodeIdByRelation(graph, nodeId, relationName);
        if (next == -1)
        {
          leafNodes.add(nodeId);
        }
        else
        {
          index.put(next, new Info(generateNodeName(nodeId, graph, namingAttr, false), nodeId));
        }
      }
    }
    String separator = " ";
    ArrayList<String> results = new ArrayList<String>();
    for (Integer nodeId : leafNodes)
    {
      String result = generateNodeName(nodeId, graph, namingAttr, false);
      if (stripQuotes)
        result = Utils.stripQuotes(result);
      while (index.containsKey(nodeId))
      {
        result = separator + result;
        if (stripQuotes)
          result = Utils.stripQuotes(index.get(nodeId).content) + result;
        else
          result = index.get(nodeId).content + result;
        nodeId = index.get(nodeId).next;
      }
      results.add(result);
    }
    
    return results;
    
  }

  
  /**
   * Gets the id of the related node
   * @param graph
   * @param nodeId
   * @param relationName
   * @throws InvalidGraphException
   */

  private static Integer getNodeIdByRelation(IGraph graph, Integer nodeId, String relationName) throws InvalidGraphException {
    // Target of the first type 1 out-edge whose content equals relationName, or -1 if none. A
    // matching edge without exactly one target raises InvalidGraphException.
    int subNodeId = -1;
    int outNodes[] = graph.getOutNodes(nodeId);
    if (outNodes != null) {
      for (int idx = 1; idx <= outNodes[0]; idx++) {
        if ((graph.getType(outNodes[idx]) & IGraph.MASK) == IGraph.RELATION) {
          if (graph.getContent(outNodes[idx]).equals(relationName))
          {
            int[] relationOutNodes = graph.getOutNodes(outNodes[idx]);
            if ((relationOutNodes != null) && (relationOutNodes[0] == 1))
            {
              subNodeId = relationOutNodes[1];
              break;
            }
            else
              throw new InvalidGraphException("Target node not found!");
          }
        }
      }
    }
    return subNodeId;
  }
  

  /**
   * Target of the first type 8 precedence edge only, or -1 when the node has none; later
   * precedence edges are ignored.
   */
  private static Integer getSuccessorId(IGraph graph, Integer nodeId) throws InvalidGraphException {
    int subNodeId = -1;
    int outNodes[] = graph.getOutNodes(nodeId);
    if (outNodes != null) {
      for (int idx = 1; idx <= outNodes[0]; idx++) {
        if ((graph.getType(outNodes[idx]) & IGraph.MASK) == IGraph.PRECEDENCE) {
          int[] precedenceOutNodes = graph.getOutNodes(outNodes[idx]);
          if ((precedenceOutNodes != null) && (precedenceOutNodes[0] == 1))
          {
            subNodeId = precedenceOutNodes[1];
            break;
          }
          else
            throw new InvalidGraphException("Target node not found!");
        }
      }
    }
    return subNodeId;
  }



  /**
   *         Internal Exception
   */
  public static class InvalidGraphException extends MATEException {
    public InvalidGraphException() {
      super();
    }

    public InvalidGraphException(String message, Throwable cause) {
      super(message, cause);
    }

    public InvalidGraphException(String message) {
      super(message);
    }

    public InvalidGraphException(Throwable cause) {
      super(cause);
    }
  }



}
