package edu.ralletra.taln.buddy.model.graph;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractGraph implements IGraph, Serializable {

  /**
   * Stub returning 0, so the DOT printers of a subclass that does not override it produce an empty
   * digraph.
   */
  @Override
  public int size() {

    return 0;
  }

  @Override
  public boolean isEmpty() {

    return false;
  }

  @Override
  public int createNode() {

    return 0;
  }

  @Override
  public int createNode(int type) {

    return 0;
  }

  @Override
  public int createNode(String content) {

    return 0;
  }

  @Override
  public int createNode(int type, String content) {

    return 0;
  }

  @Override
  public void setType(int nodeId, int type) {

  }

  @Override
  public int getType(int nodeId) {

    return 0;
  }

  @Override
  public void setContent(int nodeId, String content) {

  }

  @Override
  public String getContent(int nodeId) {

    return null;
  }

  @Override
  public int getContentId(int nodeId) {

    return 0;
  }

  @Override
  public void createEdge(int source, int destination) {

  }

  @Override
  public int[] getInNodes(int nodeId) {

    return null;
  }

  @Override
  public int[] getOutNodes(int nodeId) {

    return null;
  }

  @Override
  public void trim() {

  }

  @Override
  public Iterator<Integer> iterator() {

    return null;
  }

  // ---------Print------------------------
  @Override
  public String toDOT() {

    return toDOT(null);
  }

  @Override
  public String toDOT(String namingAttr) {

    String str = "digraph {\n";
    Set<Integer> walkedNodes = new HashSet<>();
    // Ids are visited in ascending order, but a node may already have been written as a parent or
    // out-node of a lower id; the shared set then makes its call return an empty string.
    for (int nodeId = 0; nodeId < size(); nodeId++) {
      str += processNode(nodeId, namingAttr, walkedNodes);
    }

    str += "}\n";
    return str;
  }

  private String processNode(int nodeId, String namingAttr, Set<Integer> walkedNodes) {

    // The node is marked before its parent is processed. When the parent's cluster reaches this
    // node through its out-nodes, it gets an empty string, so this node's own text comes after the
    // parent's.
    if (walkedNodes.contains(nodeId)) {
      return "";
    }
    walkedNodes.add(nodeId);
    String str = "";
    int parentNodeId = getParent(nodeId);

    if (parentNodeId != -1) {
      str += processNode(parentNodeId, namingAttr, walkedNodes);
    }

    // Only the bits under MASK choose the shape. Packages become clusters and plain nodes get a
    // label. The three edge kinds are drawn from their first in-node (index 1) to their first
    // out-node. Any other type writes nothing.
    if ((getType(nodeId) & IGraph.MASK) == IGraph.PACKAGE) {
      str += "subgraph cluster" + nodeId + " {\n";
      str += extractNodeContents(nodeId, namingAttr, walkedNodes);
      str += "}\n";
    } else if ((getType(nodeId) & IGraph.MASK) == IGraph.NODE) {
      str += nodeId + " ";
      str += extractNodeContents(nodeId, namingAttr, walkedNodes);
    } else if ((getType(nodeId) & IGraph.MASK) == IGraph.RELATION) {
      str += getInNodes(nodeId)[1] + "->" + getOutNodes(nodeId)[1];
      // Relation nodes need content here; its double quotes are backslash-escaped so the DOT label
      // string stays closed.
      str += " [label=\"" + getContent(nodeId).replace("\"", "\\\"") + "\"]" + ";\n";
    } else if ((getType(nodeId) & IGraph.MASK) == IGraph.CORREFERENCE) {
      str += getInNodes(nodeId)[1] + "->" + getOutNodes(nodeId)[1];
      str += " [dir=\"both\"]" + ";\n";
    } else if ((getType(nodeId) & IGraph.MASK) == IGraph.PRECEDENCE) {
      str += getInNodes(nodeId)[1] + "->" + getOutNodes(nodeId)[1];
      str += " [color=\"red\"]" + ";\n";
    }

    return str;
  }

  /**
   * Builds a node's bracketed label and appends the DOT for its non-attribute out-nodes after it.
   * Example: with namingAttr "name" and an attribute node "name" whose first out-node holds dog,
   * the label reads dog, a line break, then name = dog.
   */
  private String extractNodeContents(int nodeId, String namingAttr, Set<Integer> walkedNodes) {

    String str = "";
    String nodeName = "" + nodeId;
    String attrs = "";
    String post_label = "";
    int[] outNodes = getOutNodes(nodeId);

    // Out-nodes of type 2 go into this node's label as "name = value", the value taken from the
    // attribute's first out-node; all others are printed after the label. A node without out-nodes
    // has only its label.
    for (int idx = 1; outNodes != null && idx <= outNodes[0]; idx++) {
      if ((getType(outNodes[idx]) & IGraph.MASK) == IGraph.ATTRIBUTE) {
        String attrName = getContent(outNodes[idx]);
        if (attrName != null) {
          // A matching attribute replaces the numeric id as the display name. With several matches
          // the last one wins, and a null namingAttr never matches.
          if (attrName.equals(namingAttr)) {
            String value = getContent(getOutNodes(outNodes[idx])[1]);
            nodeName = value.replace("\"", "\\\"");
          }
          String value = getContent(getOutNodes(outNodes[idx])[1]);
          attrs += attrName.replace("\"", "\\\"") + " = " + value.replace("\"", "\\\"") + "\\n";
        }
      } else {
        post_label += processNode(outNodes[idx], namingAttr, walkedNodes);
      }
    }

    // The \\n sequences are DOT escapes for line breaks inside the label, not Java newlines.
    str += "[label=\"" + nodeName + "\\n" + attrs + "\"]" + ";\n";
    str += post_label;
    return str;
  }

  /**
   * Returns the first in-node whose masked type is PACKAGE, or -1 when there is none or the node
   * has no in-list.
   */
  private int getParent(int nodeId) {

    int[] inNodes = getInNodes(nodeId);
    if (inNodes != null) {
      for (int idx = 1; idx <= inNodes[0]; idx++) {
        if ((getType(inNodes[idx]) & IGraph.MASK) == IGraph.PACKAGE) {
          return inNodes[idx];
        }
      }
    }
    return -1;
  }

  @Override
  public String toInnerDOT() {

    return toInnerDOT(null);
  }

  /**
   * Writes one statement per node: its out-node ids in braces when it has any, then a label with
   * Id, display text and type. For node 3 with out-nodes 4 and 5 the text starts 3 -> { 4;
   * 5};3[label="Id: 3.
   */
  @Override
  public String toInnerDOT(String namingAttr) {

    String str = "digraph {";
    for (int nodeId = 0; nodeId < size(); nodeId++) {
      str += nodeId;
      String name = null;
      int[] outNodes = getOutNodes(nodeId);
      // The display name comes from the value of any out-node whose content equals namingAttr,
      // with the last match winning. Unlike extractNodeContents, this checks every out-node, not
      // only attributes.
      if (outNodes != null && outNodes[0] > 0) {
        str += " -> { " + outNodes[1];
        if (getContent(outNodes[1]) != null && getContent(outNodes[1]).equals(namingAttr)) {
          name = getContent(getOutNodes(outNodes[1])[1]);
        }
        for (int index = 2; index <= outNodes[0]; index++) {
          str += "; " + outNodes[index];
          if (getContent(outNodes[index]) != null && getContent(outNodes[index]).equals(namingAttr)) {
            name = getContent(getOutNodes(outNodes[index])[1]);
          }
        }
        str += "}";
      }
      str += ";";
      str += nodeId;
      str += "[";
      str += "label=\"Id: " + nodeId;
      if (name != null) {
        str += "\\n" + name.replace("\"", "\\\"");
      } else if (getContent(nodeId) != null) {
        str += "\\n" + getContent(nodeId).replace("\"", "\\\"");
      } else {
        // Reached only when the content is null, so the label shows the text null.
        str += "\\n" + getContent(nodeId);
      }
      str += "\\n Type: " + typeToString(getType(nodeId)) + "\"";
      str += "];\n";
    }
    str += "}";
    return str;
  }

  /**
   * Compares the whole type without masking; a type equal to none of the constants prints as its
   * plain number.
   */
  private String typeToString(int i) {

    if (i == IGraph.NODE) {
      return " NODE ";
    }
    if (i == IGraph.RELATION) {
      return " RELATION | EDGE ";
    }
    if (i == IGraph.ATTRIBUTE) {
      return " ATTRIBUTE ";
    }
    if (i == IGraph.VALUE) {
      return " VALUE ";
    }
    if (i == IGraph.PACKAGE) {
      return " PACKAGE ";
    }
    if (i == IGraph.HYPER_EDGE) {
      return " HYPER_EDGE ";
    }
    if (i == IGraph.CORRESPONDENCE) {
      return " CORRESPONDENCE ";
    }
    if (i == IGraph.MASK) {
      return " MASK ";
    }
    if (i == IGraph.DELETED) {
      return " DELETED ";
    }
    return i + "";
  }

  @Override
  public String nodeToString(int nodeId) {

    String str = "";
    str += "nodeId: " + nodeId + "\n";
    str += "nodeContent: " + getContent(nodeId) + "\n";
    str += "nodeType: " + typeToString(getType(nodeId)) + "\n";
    str += "\n";
    return str;
  }

}
