package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.IndexedMap;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This is a basic fast and memory efficient implementation of a graph
 * 
 * Nodes have the following data (could be retrieved using the getters at @see IGraph):
 * *Type
 * *Content
 * 
 * Edges consist on just links between nodes.
 */
public class TroveGraph extends AbstractGraph{

    /* Structural data */
    /** Number of nodes */
    public int size;
    /** In Nodes Store the list of incoming nodes. For each list, position zero indicates the number of nodes */
    public List<TIntArrayList> in_nodes;
    /** Out Nodes Store the list of outgoing nodes. For each list, position zero indicates the number of nodes */
    public List<TIntArrayList> out_nodes;
    /** Node type Store the type of each node */
    public TByteArrayList node_type;
    /** Content node stores the id of each node's content in the shared indexed map */
    public TIntArrayList node_content;
    
    /** 
     * The type given to newly created nodes.
     */
    public static byte DEFAULT_TYPE = 0;

    /** 
     * The initial capacity of the structure.
     */
    protected static int DEFAULT_CAPACITY = 8;
    /**
     * The growth factor of the structure.
     */
    protected static double GROWTH_FACTOR = 1.5;
    /**
     * Shared by every TroveGraph, so a content id is valid in any graph and nodes keep only the
     * id.
     */
    protected static IndexedMap data = new IndexedMap();

    public TroveGraph() {
        this(DEFAULT_CAPACITY);
    }


    /**
     *
     * @param capacity The initial capacity of the structure.
     */
    public TroveGraph(int capacity) {
        // Capacity only presizes the lists; the graph still starts with size 0 and no nodes.
        in_nodes = new ArrayList<>(capacity);
        out_nodes = new ArrayList<>(capacity);
        node_type = new TByteArrayList(capacity);
        node_content = new TIntArrayList(capacity);
    }

    //<editor-fold defaultstate="collapsed" desc="Node Methods">
    /* BASIC NODE METHODS */
    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int createNode() {
        // Node ids are dense and assigned in creation order: the n-th node created gets id n-1.
        int nodeId = size;
        TIntArrayList tmp;
        tmp = new TIntArrayList();
        // Slot zero of each neighbour list holds the neighbour count, so real neighbours start at
        // index 1.
        tmp.add(0);
        this.in_nodes.add(nodeId, tmp);
        tmp = new TIntArrayList();
        tmp.add(0);
        this.out_nodes.add(nodeId, tmp);

        this.node_type.add(DEFAULT_TYPE);
        // Every node starts with content id 0 until setContent or setContentId replaces it.
        this.node_content.add(0);
        this.size++;
        return nodeId;
    }

    @Override
    public int createNode(int type) {
        int nodeId = createNode();
        setType(nodeId, type);
        return nodeId;
    }

    @Override
    public int createNode(String content) {
        int nodeId = createNode();
        setContent(nodeId, content);
        return nodeId;
    }

    @Override
    public int createNode(int type, String content) {
        int nodeId = createNode();
        setType(nodeId, type);
        setContent(nodeId, content);
        return nodeId;
    }
    
    public int createNode(int type, int content) {
        int nodeId = createNode();
        setType(nodeId, type);
        setContentId(nodeId, content);
        return nodeId;
    }

    
    //Node.Type
    @Override
    public void setType(int nodeId, int type) {
        // Type is narrowed to a byte, so values outside -128..127 wrap; for example 200 is stored
        // and read back as -56.
        this.node_type.set(nodeId, (byte) type);
    }

    @Override
    public int getType(int nodeId) {
        return this.node_type.get(nodeId);
    }

    //Node.Content
    @Override
    public void setContent(int nodeId, String content) {
        // The string goes into the static map shared by all graphs; the node stores only the id
        // that put returns.
        setContentId(nodeId, data.put(content));
    }
    
    public void setContentId(int nodeId, int contentId) {
        this.node_content.set(nodeId, contentId);
    }

    @Override
    public String getContent(int nodeId) {
        int contentId = getContentId(nodeId);
        return data.get(contentId);
    }
    
    @Override
    public int getContentId(int nodeId) {
        return this.node_content.get(nodeId);
    }
    //</editor-fold>

    
    
    
    //<editor-fold defaultstate="collapsed" desc="Edges Methods">
    /* EDGES METHODS */
    @Override
    public void createEdge(int source, int destination) {
        // Duplicates are not checked; adding the same edge twice lists the destination twice and
        // counts 2. A self-loop lands in both lists of the same node.
        this.out_nodes.get(source).add(destination);
        // The count must rise with every append so that slot zero always equals list length minus
        // one.
        this.out_nodes.get(source).set(0, this.out_nodes.get(source).get(0) + 1);
        this.in_nodes.get(destination).add(source);
        this.in_nodes.get(destination).set(0, this.in_nodes.get(destination).get(0) + 1);
    }

    
    public static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            // A null element makes intValue throw NullPointerException.
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }

    /**
     * Get in nodes of a given node
     * 
     * @param nodeId
     * @return The array, the first element indicates the number of nodes; null if there are none
     */
    @Override
    public int[] getInNodes(int nodeId) {
        // Returns null rather than an array for a node with no in-edges, so callers must check for
        // null. In-edges from 3 and 5 give [2, 3, 5].
        if (this.in_nodes.get(nodeId).get(0) == 0) {
            return null;
        }
        return in_nodes.get(nodeId).toArray();
    }

    @Override
    /**
     * Get out nodes of a given node
     * 
     * @param nodeId
     * @return The array, the first element indicates the number of nodes; null if there are none
     */
    public int[] getOutNodes(int nodeId) {
        // Same layout as getInNodes: null when there are no out-edges, otherwise the count
        // followed by the targets.
        if (this.out_nodes.get(nodeId).get(0) == 0) {
            return null;
        }
        return out_nodes.get(nodeId).toArray();
    }

    @Override
    public Iterator<Integer> iterator() {
        return null;
    }
    //</editor-fold>


    /**
     * Shrinks the internal lists to their used size to save memory space.
     */
    @Override
    public void trim() {
        for (TIntArrayList inNodeArray : this.in_nodes) {
            inNodeArray.trimToSize();
        }
        for (TIntArrayList outNodeArray : this.out_nodes) {
            outNodeArray.trimToSize();
        }
        this.node_type.trimToSize();
        this.node_content.trimToSize();
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for nodes without neighbours, because the getters return
        // null there.
        String str = "\nSize: " + size;
        str += "\nIn nodes: [";
        if (size > 0) {
            str += Arrays.toString(getInNodes(0));
            for (int i = 1; i < size; i++) {
                str += ", ";
                str += Arrays.toString(getInNodes(i));

            }
        }
        str += "]";
        str += "\nOut nodes: [";
        if (size > 0) {
            str += Arrays.toString(getOutNodes(0));
            for (int i = 1; i < size; i++) {
                str += ", ";
                str += Arrays.toString(getOutNodes(i));
            }
        }
        str += "]";
        str += "\nNode content: " + Arrays.toString(this.node_content.toArray());
        str += "\nNode type: " + Arrays.toString(this.node_type.toArray());
        return str;
    }

    @Override
    public String toInnerDOT() {
        String str = "digraph {";
        for (int i = 0; i < size; i++) {
            str += i + "";
            int[] outNodes = getOutNodes(i);
            // Targets sit at indices 1 to outNodes[0] inclusive; for [2, 4, 7] this writes "-> {
            // 4; 7}".
            if (outNodes != null && outNodes[0] > 0) {
                str += " -> { " + outNodes[1];
                for (int e = 2; e <= outNodes[0]; e++) {
                    str += "; " + outNodes[e];
                }
                str += "}";
            }
            str += ";";
            // A second statement for the same id attaches the label, made of content then type.
            str += i + "";
            str += "[";
            str += "label=\"" + this.getContent(i)
                    + " " + this.getType(i) + "\"";
            str += "];";
        }
        str += "}";
        return str;
    }
   
}
