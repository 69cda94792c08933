/*
 * Converts between a tab-separated token format and structure graphs, in both directions. parse
 * reads blocks made of a name line and then one line per token with relation, id, parent, lemma
 * and feature columns. From each block it builds a graph under a root node with id "0", using a
 * map from token id to node so that parents named before their own line are shared. graphToHFG
 * writes a graph back: it repeatedly climbs non-"b" relations to a top node, then walks
 * depth-first from it, numbering nodes and writing one indented line per relation. Both directions
 * share walkedNodes and a running line number, and each graph ends with an empty line; parse
 * strips the leading tabs, so the output can be read again.
 */
package edu.ralletra.taln.buddy.parser.hfg;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraphHelper;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SimpleHFGGraphParser {
    /**
     * Stands for an absent value in both directions: parse skips a parent or feats field holding
     * it, and addToken writes it for a value that is missing or empty after quote stripping.
     */
    private static final String EMPTY_FIELD = "_";
    private static final String ROOT_LABEL = "ROOT";
    private static final String ROOT_ID = "0";
    public static final String TOKEN_SEPARATOR = "\n";
    private static final String FIELD_SEPARATOR = "\t";
    private static final String FEAT_VALUE_SEPARATOR = "=";
    private static final String FEAT_SEPARATOR = "|";
    private static final String FEAT_SEPARATOR_REGEX = "\\|";
    /**
     * Relations with this content are not followed when climbing to a root, are not walked and are
     * not written as lines.
     */
    private static final String SEQUENCE_RELATION_NAME = "b";
    private static final String NAME_SEPARATOR = "=";
    
    /**
     * Column order shared by reader and writer: parse takes its indexes from it (relation 0, id 1,
     * parent 2, lemma 3, feats 4 and after), and addToken writes map keys in this order.
     */
    private static ArrayList<String> HFGColsIdx = new ArrayList<String>();
    static{
        HFGColsIdx.add("relation");
        HFGColsIdx.add("id");
        HFGColsIdx.add("parent");
        HFGColsIdx.add("lemma");
        HFGColsIdx.add("feats");
    }

    /**
     * Renames graph attribute names to column keys when writing. Only keys present in the column
     * list are ever written, so a value filed under "cpos" never appears in the output with the
     * default columns.
     */
    static private HashMap<String, String> attr2HFGFields = new HashMap<String, String>();
    static{
        attr2HFGFields.put("sem","lemma");
        attr2HFGFields.put("spos","cpos");
    }

    /**
     * Decodes the file with the named charset and closes the stream in the finally block, even
     * when parsing throws.
     */
    public static List<IStructureGraph> parse(final File structureFile, String encoding, String type) throws MATEException, UnsupportedEncodingException, FileNotFoundException {
        FileInputStream in = new FileInputStream(structureFile);
        try {
            // InputStreamReader throws UnsupportedEncodingException here for an unknown charset
            // name.
            return parse(new InputStreamReader(in, encoding),type);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Reads blocks separated by empty lines and returns one graph per block, in input order. The
     * reader passed in is not closed here.
     */
    public static List<IStructureGraph> parse(Reader reader, String type) throws MATEException {
        final ArrayList<IStructureGraph> list = new ArrayList<IStructureGraph>();
        final BufferedReader bReader = new BufferedReader(reader);

        try {
            StructureGraph graph = null;
            HashMap<String, Integer> nodeMap = new HashMap<String, Integer>();
            int rootNodeId;

            // Empty input gives an empty list without creating any graph.
            String line = bReader.readLine();
            if (line == null) {
                return list;
            }
            String[] fields;

            // get column indexes
            List<String> cols = HFGColsIdx;

            final int relIdx = cols.indexOf("relation");
            final int idIdx = cols.indexOf("id");
            final int parentIdx = cols.indexOf("parent");
            final int lemmaIdx = cols.indexOf("lemma");
            final int featsIdx = cols.indexOf("feats");

            final int labelIdx = cols.indexOf("lemma");
            int nodeId;
            String[] attrValue;

            int idx;
            Integer parentNodeId;

            Integer auxNode2;
            Integer previousNode = null;

            // A graph is stored when an empty line follows it, and the last one at the end of the
            // input. Runs of empty lines are ignored.
            while (line != null) {
                // An empty line closes the current graph, and the id map is cleared so that ids in
                // the next block start fresh.
                if (line.isEmpty()){
                    if(graph != null){
                        list.add(graph);
                        graph = null; //to allow reading multiple graphs
                        previousNode = null;
                        nodeMap.clear();
                    }
                }
                // sentence id -> sentId=<number>
                else {
                    if (graph == null) {
                        // init graph and root node
                        String[] name = line.split(NAME_SEPARATOR);
                        // The line read here is the first token line. The continue below skips the
                        // readLine at the end of the loop, so an empty or null line here is still
                        // handled by the next pass.
                        line = bReader.readLine();// skip this line
                        graph = StructureGraphHelper
                                .createStructureGraph(StringUtils.join(name),
                                        type);

                        // Create root node
                        rootNodeId = StructureGraphHelper
                                .createNode(graph);
                        StructureGraphHelper.setNodeLabel(graph, rootNodeId, ROOT_LABEL);
                        // Giving the root the id "0" lets token lines whose parent is "0" attach
                        // to it through nodeMap.
                        StructureGraphHelper.addAttribute(graph, rootNodeId, "id", "\"" + ROOT_ID + "\"");
                        StructureGraphHelper.addAttribute(graph, rootNodeId, "sem", "\"" + ROOT_LABEL + "\"");

                        nodeMap.put(ROOT_ID, rootNodeId);
                        previousNode = rootNodeId;
                        // A name line with no token line after it gives the root alone.
                        if (line == null || line.isEmpty()) {
                            continue;
                        }
                    }

                    // Removes the indentation tabs written by graphToHFG. split drops trailing
                    // empty strings, so "nsubj\t1\t0\t" gives three fields.
                    fields = line.replaceFirst("^\t+", "").split(FIELD_SEPARATOR);

                    // Create relation target node
                    auxNode2 = nodeMap.get(fields[idIdx].trim());
                    if (auxNode2 == null) {
                        auxNode2 = StructureGraphHelper.createNode(graph);
                        nodeMap.put(fields[idIdx].trim(), auxNode2);
                    }
                    nodeId = auxNode2.intValue();

                    // A line with only relation, id and parent adds the relation but no
                    // attributes, which matches the back-reference lines written by
                    // processRootNode.
                    if (fields.length > lemmaIdx) {
                        StructureGraphHelper.addAttribute(graph, nodeId, "id", "\"" + fields[idIdx].trim() + "\"");
                        StructureGraphHelper.addAttribute(graph, nodeId, "sem", "\"" + fields[lemmaIdx].trim() + "\"");

                        // Every field from the feats column on holds "name=value" pieces joined
                        // by "|", or is "_" for none; a piece without "=" fails on attrValue[1].
                        for (idx = featsIdx; idx < fields.length; idx++) {
                            if (fields[idx].trim().equals(EMPTY_FIELD)) {
                                continue;
                            }
                            for (String feat : fields[idx].trim().split(FEAT_SEPARATOR_REGEX)) {
                                attrValue = feat.split(FEAT_VALUE_SEPARATOR);
                                StructureGraphHelper.addAttribute(graph, nodeId, attrValue[0].trim(), "\"" + attrValue[1].trim() + "\"");
                            }
                        }
                        StructureGraphHelper.setNodeLabel(graph, nodeId, "\"" + fields[labelIdx].trim() + "\"");
                    }

                    // create relation source node -> if necessary
                    String parent = fields[parentIdx].trim();
                    if (!parent.equals(EMPTY_FIELD)) {
                        parentNodeId = nodeMap.get(parent);
                        if (parentNodeId == null) {
                            parentNodeId = StructureGraphHelper.createNode(graph);
                            nodeMap.put(parent, parentNodeId);
                        }
                        // The relation runs from parent to this node and takes its name from the
                        // relation column.
                        StructureGraphHelper.addRelation(graph, parentNodeId, nodeId, fields[relIdx].trim());
                    }

                    previousNode = auxNode2;
                }
                line = bReader.readLine();
            }
            if (graph != null) {
                list.add(graph);
            }
            return list;
        } catch (final IOException e) {
            e.printStackTrace();
            throw new MATEException(
                    "IOError on parsing Conll file!", e);
        }
    }

    /**
     * Writes a single graph with the default columns and returns a new buffer.
     */
    public static StringBuffer graphToHFG(IGraph graph, String name, String formAttr) throws GraphUtils.InvalidGraphException {
        return graphToHFG(graph, name, formAttr, HFGColsIdx);
    }

    private static StringBuffer graphToHFG(IGraph graph, String name, String formAttr, 
                                           List<String> colIdx) throws GraphUtils.InvalidGraphException {
        StringBuffer buffer = new StringBuffer();
        graphToHFG(graph, name, formAttr, colIdx, buffer);
        return buffer;
    }

    private static void graphToHFG(IGraph graph, String name, String formAttr,
                                   List<String> colIdx, StringBuffer strBuff) throws GraphUtils.InvalidGraphException {
        Integer rootNodeId;
        int lineId;
        HashSet<Integer> walkedNodes;

        // Strips a leading "sentId" from the name, so "sentId12" is written back as "sentId=12",
        // the form parse reads.
        strBuff.append( "sentId="+StringUtils.removeStart(name,"sentId") +"\n");

        lineId = 0;
        // walkedNodes is shared with the root search and the walks; the outer loop runs until
        // every node index has been marked.
        walkedNodes = new HashSet<Integer>();
        // Nodes the builder marked deleted are left out, as the .str writer does.
        for (int nodeId = 0; nodeId < graph.size(); nodeId++) {
            if (graph.getType(nodeId) == IGraph.DELETED) {
                walkedNodes.add(nodeId);
            }
        }

        // Check every root node of relation
        while (walkedNodes.size() != graph.size()) {
            // Search next root node
            rootNodeId = searchRelationRoot(graph, walkedNodes);
            if(rootNodeId == null)
                break;

            // Transform graph nodes to relative format
            lineId = processRootNode(
                    graph,
                    formAttr,
                    colIdx,
                    strBuff,
                    rootNodeId,
                    walkedNodes,
                    lineId
            );
        }
        // An empty line ends the graph, as parse expects.
        strBuff.append(TOKEN_SEPARATOR);
    }


    /**
     * Finds the start of the next walk by climbing from the lowest-numbered unwalked name node.
     * For example, if node B is the target of relation r from A, then B's in-nodes include r, r's
     * in-node is A, and the climb moves to A; A has no in-nodes, so A is returned. It returns null
     * only for an empty graph.
     */
    private static Integer searchRelationRoot(IGraph graph, HashSet<Integer> walkedNodes)
            throws GraphUtils.InvalidGraphException {
        int nodeId;
        int parentNodeId;
        boolean found;

        int[] parentNodes;
        int relatedNodes[];
        int idx;
        int previousNodeId;

        if (graph.size() ==0) {
            return null;
        }

        found = false;
        nodeId = 0;
        previousNodeId = -1;
        HashSet<Integer> visitedNodes = new HashSet<Integer>();
        // Check every node
        while(!found && (nodeId != previousNodeId)) {

            if (walkedNodes.contains(nodeId) || graph.getType(nodeId) != IGraph.NODE)
            {   // avoid non-name nodes or already walked nodes
                nodeId++;
                continue;
            }
            // A node reached again closes a cycle of relations, and starts the walk.
            if (!visitedNodes.add(nodeId)) {
                break;
            }
            previousNodeId = nodeId;
            // Get parent nodes
            parentNodes = graph.getInNodes(previousNodeId);
            if (parentNodes == null) {
                found = true;
                continue;
            }

            // check if any of parents are a relation (node kind in the low bits)
            for (idx = 1; idx <= parentNodes[0]; idx++) {
                parentNodeId = parentNodes[idx];

                if (((graph.getType(parentNodeId) & IGraph.MASK)
                        == IGraph.RELATION)
                        && (   (!SEQUENCE_RELATION_NAME.equals(graph.getContent(parentNodeId)))
                        )
                        ) {
                    // if target found, iterate that node
                    relatedNodes = graph.getInNodes(parentNodeId);
                    if (relatedNodes == null)
                        throw new GraphUtils.InvalidGraphException(
                                "Target node not found!");

                    if (relatedNodes[0] != 1)
                        throw new GraphUtils.InvalidGraphException(
                                "Invalid relation cardinality! -> "
                                        + relatedNodes[0]);

                    nodeId = relatedNodes[1];
                }
            }
        }
        return nodeId;
    }
    /**
     * A node waiting to be walked, with its depth; the depth sets how many tabs indent its lines.
     */
    static class NodeInfo {
        int nodeId;
        int level;
        
        public NodeInfo(int id, int l){
            nodeId = id;
            level = l;
        }
    }

    /**
     * Walks depth-first from the root node. Each node's out-nodes give its attributes and outgoing
     * relations, and the node gets the next line number. One line is written for each incoming
     * relation whose source is already numbered, and child targets are then pushed to be walked
     * next. Returns the next free line number.
     */
    private static int processRootNode(IGraph graph, String formAttr,
                                       List<String> colIdx, StringBuffer outputBuffer,
                                       Integer rootNodeId, HashSet<Integer> walkedNodes,
                                       int lineId) throws GraphUtils.InvalidGraphException {

        List<Integer> inRelations;
        int nodeId;
        int subNodeId;
        int[] subNodes;
        int relatedNodes[];
        int[] attrNodes;
        int idx;

        Integer related;
        Integer relationNode;
        NodeInfo node;

        String attrName, attrValue;

        // Stack to determine in case related nodes to walk
        ArrayList<NodeInfo> pendingNodes = new ArrayList<NodeInfo>();
        // Relation nodes going out of the current node
        ArrayList<Integer> pendingRelated = new ArrayList<Integer>();
        HashMap<String, String> attrMap = new HashMap<String, String>();
        String featString;

        HashMap<Integer, Integer> node2LineId = new HashMap<Integer, Integer>();

        walkedNodes.add(rootNodeId);

        // process the first node
        pendingNodes.add(new NodeInfo(rootNodeId, -1));

        // process remaining nodes
        while (!pendingNodes.isEmpty()) {
            // Taking from the front, while children are inserted at the front, makes pendingNodes
            // a stack, so the walk is depth-first.
            node = pendingNodes.remove(0);
            nodeId = node.nodeId;
            attrMap.clear();

            subNodes = graph.getOutNodes(nodeId);
            if (subNodes != null) {
                for (idx = 1; idx <= subNodes[0]; idx++) {
                    // Get subnodes content
                    subNodeId = subNodes[idx];
                    walkedNodes.add(subNodeId);
                    // node kind is held in the low bits of the type
                    switch (graph.getType(subNodeId) & IGraph.MASK) {

                        // A name node linked straight to another name node, with no relation or
                        // attribute between them, is rejected.
                        case IGraph.NODE:
                            throw new GraphUtils.InvalidGraphException();

                        // Get relation info
                        case IGraph.RELATION:
                            relatedNodes = graph.getOutNodes(subNodeId);
                            if (relatedNodes == null) {
                                throw new GraphUtils.InvalidGraphException(
                                        "Target node not found!");
                            }

                            if (relatedNodes[0] != 1)
                                throw new GraphUtils.InvalidGraphException(
                                        "Invalid relation cardinality! -> "
                                                + relatedNodes[0]);
                            walkedNodes.add(subNodeId);
                            // avoid walk sequence relations
                            if(!SEQUENCE_RELATION_NAME.equals(graph.getContent(subNodeId))){
                                pendingRelated.add(subNodeId);
                            }
                            break;

                        // Get attribute info,and value node is mandatory
                        case IGraph.ATTRIBUTE:
                            attrName = graph.getContent(subNodeId);
                            attrNodes = graph.getOutNodes(subNodeId);
                            if (attrNodes == null) {
                                throw new GraphUtils.InvalidGraphException(
                                        "Value node not found!");
                            }
                            if (attrNodes[0] != 1)
                                throw new GraphUtils.InvalidGraphException(
                                        "Invalid attribute-value cardinality! -> "
                                                + attrNodes[0]);

                            walkedNodes.add(attrNodes[1]);
                            attrValue = graph.getContent(attrNodes[1]);

                            // formAttr is checked first, so it wins over the mapping table; both
                            // it and "sem" fill the lemma column. The "id" attribute is dropped
                            // because line numbers replace it.
                            if (formAttr.equals(attrName)) {
                                attrMap.put("lemma", attrValue);
                            } else if (attr2HFGFields.containsKey(attrName)) {
                                attrMap.put(attr2HFGFields.get(attrName), attrValue);
                            } else if (attrName.equals("id")) {
                                //noop
                            } else {
                                // extend attribute list
                                featString = attrMap.get("feats"); 
                                if(featString == null){
                                    featString = "";
                                }else{
                                    featString = featString + FEAT_SEPARATOR;
                                }
                                // Other attributes build up in out-node order: gender "m" then num
                                // "sg" give "gender=m|num=sg".
                                featString = featString + attrName + FEAT_VALUE_SEPARATOR + Utils.stripQuotes(attrValue);

                                attrMap.put("feats", featString);
                            }
                            break;
                        case IGraph.PACKAGE:
                        case IGraph.CORRESPONDENCE:
                        case IGraph.CORREFERENCE:
                        case IGraph.PRECEDENCE:
                        // The deleted kind is compared after masking, since the case labels are
                        // matched against the masked type.
                        case IGraph.DELETED & IGraph.MASK:
                            break;

                        default:
                            throw new GraphUtils.InvalidGraphException(
                                    "Unknown node type!");
                    }
                }
            }

            // The number is assigned before any line is written, so a node with no written line
            // still uses up a number.
            node2LineId.put(nodeId, lineId);
            // get in relations, if any from that node, and in relation is not seq relation
            inRelations = getInRelations(graph, nodeId);
            if (!inRelations.isEmpty()) {
                while (!inRelations.isEmpty()) {
                    relationNode = inRelations.remove(0);
                    // The in-node of a relation is its source. Only a source that is already
                    // numbered yields a line here; for the first child of the root, that is the
                    // root's number 0.
                    related = node2LineId.get(graph.getInNodes(relationNode)[1]);
                    if (related != null) {
                        // The node's attributes travel only on the first line written. attrMap is
                        // cleared afterwards, so any later incoming relations give lines with just
                        // id, parent and relation.
                        attrMap.put("id", "" + lineId);
                        attrMap.put("parent", "" + related);
                        attrMap.put("relation", graph.getContent(relationNode));

                        // Add indentation
                        outputBuffer.append(StringUtils.repeat(FIELD_SEPARATOR, node.level));
                        // Add token information
                        addToken(colIdx, outputBuffer, attrMap);
                        // Clear attribute list
                        attrMap.clear();
                    }
                }
                
            }

            // order relations by name
            Collections.sort(pendingRelated, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return graph.getContent(o1).compareTo(graph.getContent(o2));
                }
            });
            // reverse list to process relations in descending name order
            Collections.reverse(pendingRelated);
            // Walk nodes related
            while (!pendingRelated.isEmpty()) {
                // Get relation node
                relationNode = pendingRelated.remove(0);
                relatedNodes = graph.getOutNodes(relationNode);
                related = node2LineId.get(relatedNodes[1]);
                // An unnumbered target is walked later, one level deeper.
                if (related == null) {
                    // Walk this destination node
                    pendingNodes.add(0, new NodeInfo(relatedNodes[1], node.level + 1));
                }
                else {
                    // Store relation information
                    attrMap.put("id", "" + related);
                    attrMap.put("parent", "" + lineId);
                    attrMap.put("relation", graph.getContent(relationNode));
                    
                    // Add indentation
                    outputBuffer.append(StringUtils.repeat(FIELD_SEPARATOR, node.level+1));
                    // Add token information
                    addToken(colIdx, outputBuffer, attrMap);
                    // Clear attribute list
                    attrMap.clear();
                }
            }
            lineId++;
            // Marking the node itself lets the outer loop in graphToHFG see it as done.
            walkedNodes.add(nodeId);
        }
        return lineId;
    }

    /**
     * Collects the incoming non-"b" relations of a node. It compares the whole type with RELATION
     * rather than the masked kind used elsewhere, so a relation whose type has bits outside
     * IGraph.MASK is not counted.
     */
    private static ArrayList<Integer> getInRelations(IGraph graph, Integer nodeId) throws GraphUtils.InvalidGraphException {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int idx;
        int subNodeId;
        int[] subNodes = graph.getInNodes(nodeId);

        if (subNodes == null) {
            return list;
        }

        for (idx = 1; idx <= subNodes[0]; idx++) {
            subNodeId = subNodes[idx];
            if (graph.getType(subNodeId) == IGraph.RELATION && 
                !SEQUENCE_RELATION_NAME.equals(graph.getContent(subNodeId))) {
                list.add(subNodeId);
            }
        }
        return list;
    }

    private static void addToken(List<String> colIdx, StringBuffer outputBuffer,
                                 HashMap<String, String> attrMap) {
        String fieldValue;
        String field;
        HashMap<String, String> clonedMap;
        Iterator<String> iter;

        // The clone lets keys be removed while fields are written, without emptying the caller's
        // map.
        clonedMap = (HashMap<String, String>) attrMap.clone();

        // extract field values
        iter = colIdx.iterator();
        // Writing stops once every key has been used. For example, {relation, id, parent} gives
        // "nsubj\t1\t0\t\n", whose trailing tab parse drops. A key missing from the columns, such
        // as "cpos", keeps the clone non-empty, so all columns are written with "_" for the gaps.
        while( iter.hasNext() && !clonedMap.isEmpty()){
            field = iter.next();
            fieldValue = clonedMap.get(field);
            clonedMap.remove(field);

            // Check if is not null
            if(fieldValue == null) { 
                fieldValue = EMPTY_FIELD;
            }
            else {
                fieldValue = Utils.stripQuotes(fieldValue);
                if (fieldValue.isEmpty()){
                    fieldValue = EMPTY_FIELD;
                }
            }

            outputBuffer.append(fieldValue);
            if (iter.hasNext())
                outputBuffer.append(FIELD_SEPARATOR);
        }

        outputBuffer.append(TOKEN_SEPARATOR);
    }

}
