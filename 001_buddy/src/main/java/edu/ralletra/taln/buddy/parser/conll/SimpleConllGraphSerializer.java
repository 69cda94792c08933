/*
 * Converts an IGraph into CoNLL-X or CoNLL 2009 tab-separated text, one line per token node, with
 * a blank line after the sentence. graphToConll first collects bubble nodes and marks deleted
 * nodes as consumed. It then keeps picking the first token of an unvisited precedence chain and
 * lets extractAttributes walk outward from it, which assigns line ids in visit order and records
 * bubble data. Only after all nodes are consumed does generateConllTokens format the lines,
 * because heads, coreferences and bubble columns refer to line ids that exist only once the walk
 * is done. The walked set, bubble set and phrase info are per-call instance state.
 */
package edu.ralletra.taln.buddy.parser.conll;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.util.GraphUtils.InvalidGraphException;
import edu.ralletra.taln.buddy.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SimpleConllGraphSerializer {

    public enum ConllFormat {
        CONLLX,
        CONLL2009,
    }

    private static final String EMPTY_FIELD = "_";
    private static final String ROOT_LABEL = "ROOT";
    private static final String ROOT_ID = "0";

    /**
     * Ends every token line; a second one after the last token leaves a blank line, which
     * separates consecutive sentences when several graphs are concatenated.
     */
    public static final String TOKEN_SEPARATOR = "\n";
    private static final String FIELD_SEPARATOR = "\t";
    private static final String FEAT_VALUE_SEPARATOR = "=";
    private static final String FEAT_SEPARATOR = "|";
    /**
     * Joins several heads, and their several deprels, inside one cell, e.g. heads "3,8" with
     * deprels "subj,obj".
     */
    private static final String HEAD_SEPARATOR = ",";

    /**
     * Column names in output order; they also serve as attrMap keys, and any attribute whose name
     * is not in the chosen list is folded into the feats column instead.
     */
    private static ArrayList<String> conllXColsIdx = new ArrayList<>();
    private static ArrayList<String> conll2009ColsIdx;
    static {
        conllXColsIdx.add("id");
        conllXColsIdx.add("form");
        conllXColsIdx.add("lemma");
        conllXColsIdx.add("cpostag");
        conllXColsIdx.add("pos");
        conllXColsIdx.add("feats");
        conllXColsIdx.add("head");
        conllXColsIdx.add("deprel");
        conllXColsIdx.add("phead");
        conllXColsIdx.add("pdeprel");

        // The 2009 layout has its own "pred" column, so a built predicate lands there, while under
        // CoNLL-X it ends up in feats.
        conll2009ColsIdx = new ArrayList<>();
        conll2009ColsIdx.add("id");
        conll2009ColsIdx.add("form");
        conll2009ColsIdx.add("lemma");
        conll2009ColsIdx.add("plemma");
        conll2009ColsIdx.add("pos");
        conll2009ColsIdx.add("ppos");
        conll2009ColsIdx.add("feats");
        conll2009ColsIdx.add("pfeats");
        conll2009ColsIdx.add("head");
        conll2009ColsIdx.add("phead");
        conll2009ColsIdx.add("deprel");
        conll2009ColsIdx.add("pdeprel");
        conll2009ColsIdx.add("fillpred");
        conll2009ColsIdx.add("pred");
    }

    /**
     * Renames graph attribute names before they are stored in a line; it is static and shared by
     * all instances.
     */
    private static HashMap<String, String> attr2ConllFields = new HashMap<>();

    /**
     * Each graph's text already ends with a blank line, so plain concatenation yields one sentence
     * block per graph, in list order.
     */
    public static StringBuffer graphsToConllX(List<? extends IGraph> graphList, String formAttr) throws InvalidGraphException {
        StringBuffer buffer = new StringBuffer();
        for(IGraph g : graphList) {
            buffer.append(graphToConllX(g, formAttr));
        }
        return buffer;
    }

    public static StringBuffer graphsToConll2009(List<? extends IGraph> graphList, String formAttr) throws InvalidGraphException {
        StringBuffer buffer = new StringBuffer();
        for(IGraph g : graphList) {
            buffer.append(graphToConll2009(g, formAttr));
        }
        return buffer;
    }

    public static StringBuffer graphToConllX(IGraph graph, String formAttr) throws InvalidGraphException {
        // A new serializer per graph keeps walked nodes, bubbles and line ids from leaking between
        // sentences.
        SimpleConllGraphSerializer serializer = new SimpleConllGraphSerializer(ConllFormat.CONLLX);
        return serializer.graphToConll(graph, formAttr);
    }

    public static StringBuffer graphToConll2009(IGraph graph, String formAttr) throws InvalidGraphException {
        SimpleConllGraphSerializer serializer = new SimpleConllGraphSerializer(ConllFormat.CONLL2009);
        return serializer.graphToConll(graph, formAttr);
    }

    /**
     * Points at one of the shared static column lists rather than a private copy.
     */
    private ArrayList<String> colIdx;
    /**
     * Every node id consumed so far: tokens, edge nodes, attribute values, bubbles and deleted
     * nodes; the conversion stops once it is as large as the graph.
     */
    private HashSet<Integer> walkedNodes;
    private HashSet<Integer> bubbleNodes;
    private ConllPhraseInfo info;

    /**
     * Any value other than CONLLX, including null, gets the CoNLL 2009 columns.
     */
    public SimpleConllGraphSerializer(ConllFormat conllFormat) {
        if(conllFormat == ConllFormat.CONLLX) {
            this.colIdx = conllXColsIdx;
        } else if (conllFormat == ConllFormat.CONLL2009) {
            this.colIdx = conll2009ColsIdx;
        } else {
            this.colIdx = conll2009ColsIdx;
        }
    }

    /**
     * Resets all per-call state at the start, so an instance can be reused for another graph once
     * the previous call has returned.
     */
    public StringBuffer graphToConll(IGraph graph, String formAttr) throws InvalidGraphException {
        this.info = new ConllPhraseInfo();
        this.walkedNodes = new HashSet<>();
        // Bubbles must be known before any walk, since root search and relation following both
        // skip them.
        this.bubbleNodes = extractBubbles(graph, walkedNodes);
        // Nodes the builder marked deleted are left out, as the .str writer does.
        for (int nodeId = 0; nodeId < graph.size(); nodeId++) {
            if (graph.getType(nodeId) == IGraph.DELETED) {
                this.walkedNodes.add(nodeId);
            }
        }

        // Each pass consumes at least the chosen root and everything reachable from it, so several
        // disconnected precedence chains give several passes sharing one line numbering.
        while(walkedNodes.size() < graph.size())  {
            Integer rootNodeId = searchRootCandidate(graph);
            extractAttributes(rootNodeId, graph, formAttr);
        }

        return this.info.generateConllTokens(this.colIdx);
    }

    /**
     * Out-node arrays store the count in element 0 and the node ids in elements 1 to count; the
     * type is masked so flag bits do not affect the check.
     */
    private static boolean isBubble(int nodeId, IGraph graph) {
        // A bubble is a node of type 0 with at least one outgoing edge node of type 4
        if((graph.getType(nodeId) & IGraph.MASK) == IGraph.NODE) {
            int[] childNodes = graph.getOutNodes(nodeId);
            if(childNodes != null) {
                for(int idx=1; idx <= childNodes[0]; idx++) {
                    int edgeNodeId = childNodes[idx];
                    if ((graph.getType(edgeNodeId) & IGraph.MASK) == IGraph.PACKAGE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static HashSet<Integer> extractBubbles(IGraph graph, HashSet<Integer> walkedNodes) {
        HashSet<Integer> bubbleNodes = new HashSet<Integer>();
        for (int nodeIdx = 0; nodeIdx < graph.size(); nodeIdx++) {
            if(isBubble(nodeIdx, graph)) {
                bubbleNodes.add(nodeIdx);
            }
        }
        return bubbleNodes;
    }

    /**
     * Scans upward from id 0 to the first unwalked, non-bubble node whose type equals NODE
     * exactly, then follows incoming precedence edges backwards until none is found. For example,
     * with precedence edges 2 to 5 and 5 to 9, starting at 9 moves to 5, then 2, and returns 2; an
     * empty graph returns null.
     */
    private Integer searchRootCandidate(IGraph graph) throws InvalidGraphException {
        if(graph.size() == 0) {
            return null;
        }
        int nodeId = 0;
        int previousNodeId = -1;
        // The loop ends only when a step leaves nodeId unchanged, i.e. a node with no predecessor
        // was reached.
        while (nodeId != previousNodeId) {
            if (graph.getType(nodeId) == IGraph.NODE
                    &&
                !walkedNodes.contains(nodeId)
                    &&
                !bubbleNodes.contains(nodeId)) {
                Integer parentNodeId = getParentNodeByPrecedence(nodeId, graph);
                previousNodeId = nodeId;
                nodeId = (parentNodeId == null) ? nodeId : parentNodeId;
            } else {
                nodeId++;
            }

        }
        return nodeId;
    }

    /**
     * Finds the first incoming edge node of type PRECEDENCE and returns its single source; a
     * missing or multiple source raises InvalidGraphException, and no precedence edge returns
     * null.
     */
    private static Integer getParentNodeByPrecedence(int nodeId, IGraph graph) throws InvalidGraphException {
        int[] parentNodes = graph.getInNodes(nodeId);
        if(parentNodes != null) {
            for (int idx=1; idx <= parentNodes[0]; idx++) {
                int edgeNodeId = parentNodes[idx];
                // Type 8 edges mark precedence
                if ((graph.getType(edgeNodeId) & IGraph.MASK) == IGraph.PRECEDENCE) {
                    int[] previousNodes = graph.getInNodes(edgeNodeId);
                    if(previousNodes == null) {
                        throw new InvalidGraphException("Source node not found!");
                    }
                    if(previousNodes[0] != 1) {
                        throw new InvalidGraphException("Invalid relation cardinality! -> " + previousNodes[0]);
                    }
                    return previousNodes[1];
                }
            }
        }
        return null;
    }

    /**
     * Uses exact type equality, so relation edge nodes carrying extra flag bits are not counted as
     * heads.
     */
    private static ArrayList<Integer> getInRelations(IGraph graph, Integer nodeId) throws InvalidGraphException {
        ArrayList<Integer> list = new ArrayList<>();
        int[] subNodes = graph.getInNodes(nodeId);
        if(subNodes != null) {
            for (int idx=1; idx <= subNodes[0]; idx++) {
                int subNodeId = subNodes[idx];
                if (graph.getType(subNodeId) == IGraph.RELATION) {
                    list.add(subNodeId);
                }
            }
        }
        return list;
    }

    /**
     * Walks from the root with a list used as a queue: precedence successors are pushed to the
     * front so a sentence's tokens get consecutive line ids, while relation targets and heads go
     * to the back. Then it rebuilds the info for every bubble and merges nested bubbles' children.
     */
    private ConllPhraseInfo extractAttributes(Integer rootNodeId, IGraph graph, String formAttr) throws InvalidGraphException {
        ArrayList<Integer> pendingNodes = new ArrayList<>();
        pendingNodes.add(rootNodeId);

        while(!pendingNodes.isEmpty()) {
            Integer nodeId = pendingNodes.remove(0);

            if(!this.walkedNodes.contains(nodeId)) {
                this.walkedNodes.add(nodeId);
                // The line id is taken before the attributes are read, so line ids follow the
                // order nodes leave the queue.
                ConllLineInfo lineInfo = this.info.createnextLine();
                generateConllLineInfo(lineInfo, nodeId, graph, formAttr, pendingNodes);
                this.info.add(nodeId, lineInfo);
            }
        }

        // All bubbles are reprocessed on each call and replace earlier entries, so the info kept
        // is the one built after the last pass, when every token has a line id.
        ArrayList<Integer> pendingBubbles = new ArrayList<Integer> (this.bubbleNodes);
        for(int bubbleIdx = 0; bubbleIdx < pendingBubbles.size(); bubbleIdx++){
            int nodeId = pendingBubbles.get(bubbleIdx);
            // Bubbles and their edge nodes count as walked here, which lets the outer loop finish
            // even though no token walk enters them.
            this.walkedNodes.add(nodeId);
            ConllBubbleInfo bubbleInfo = new ConllBubbleInfo();
            int[] subNodes = graph.getOutNodes(nodeId);
            if(subNodes == null) {
                throw new InvalidGraphException();
            }
            for (int idx=1; idx <= subNodes[0]; idx++) {
                int subNodeId = subNodes[idx];
                this.walkedNodes.add(subNodeId);
                switch (graph.getType(subNodeId) & IGraph.MASK) {
                    case IGraph.NODE:
                        throw new InvalidGraphException();

                    case IGraph.PACKAGE:
                        int[] packagedNodes = graph.getOutNodes(subNodeId);
                        if(packagedNodes == null) {
                            throw new InvalidGraphException("Target node not found!");
                        }
                        if(packagedNodes[0] != 1) {
                            throw new InvalidGraphException("Invalid relation cardinality! -> " + packagedNodes[0]);
                        }
                        if(this.bubbleNodes.contains(packagedNodes[1])) {
                            bubbleInfo.subBubbles.add(packagedNodes[1]);
                        } else {
                            // Children are stored as line-id strings so they can be matched
                            // against ConllLineInfo.id; a token without a line id yet is stored as
                            // "null".
                            bubbleInfo.children.add("" + this.info.node2LineId.get(packagedNodes[1]));
                        }
                        break;
                    case IGraph.CORRESPONDENCE:
                    case IGraph.CORREFERENCE:
                    // DELETED is masked so it matches the masked type in the switch.
                    case IGraph.DELETED & IGraph.MASK:
                        // Ignore this relation.
                        break;
                    case IGraph.ATTRIBUTE:
                        String attrName = graph.getContent(subNodeId);
                        int[] attrNodes = graph.getOutNodes(subNodeId);
                        if(attrNodes == null) {
                            throw new InvalidGraphException("Value node not found!");
                        }
                        if(attrNodes[0] != 1) {
                            throw new InvalidGraphException("Invalid attribute-value cardinality! -> " + attrNodes[0]);
                        }
                        this.walkedNodes.add(attrNodes[1]);
                        String attrValue = graph.getContent(attrNodes[1]);

                        bubbleInfo.attrMap.put(attrName, attrValue);
                        break;
                    case IGraph.RELATION:
                        String relName = graph.getContent(subNodeId);
                        int[] relNodes = graph.getOutNodes(subNodeId);
                        if(relNodes == null) {
                            throw new InvalidGraphException("Target node not found!");
                        }
                        if(relNodes[0] != 1) {
                            throw new InvalidGraphException("Invalid relation cardinality! -> " + relNodes[0]);
                        }
                        // Keyed by the target's line id, so the output can print the relation name
                        // in this bubble's column on that token's line.
                        bubbleInfo.outRelations.put("" + this.info.node2LineId.get(relNodes[1]), relName);
                        break;
                    default:
                        throw new InvalidGraphException("Unknown node type!");
                }
            }
            this.info.bubbles.put(nodeId, bubbleInfo);
        }

        // Runs after all bubbles are stored, because nested bubbles must be looked up in
        // info.bubbles.
        for (ConllBubbleInfo bubbleInfo : this.info.bubbles.values()) {
            spreadSubBubbles(this.info, bubbleInfo);
        }

        return this.info;
    }


    /**
     * Fills one token line from the node's outgoing edges: attributes become columns or features,
     * relation and precedence targets are queued, and a coreference target is remembered.
     * Afterwards it builds the pred value and derives head and deprel from incoming relations
     * rather than from attributes.
     */
    private ConllLineInfo generateConllLineInfo(ConllLineInfo lineInfo, int nodeId, IGraph graph, String formAttr, ArrayList<Integer> pendingNodes) throws InvalidGraphException {
        String predName = null;
        Map<Integer, String> predValues = new HashMap<>();
        int[] subNodes = graph.getOutNodes(nodeId);
        if(subNodes == null) {
            throw new InvalidGraphException();
        }
        for (int idx=1; idx <= subNodes[0]; idx++) {
            int subNodeId = subNodes[idx];
            // Edge nodes are consumed here, so they never become root candidates.
            this.walkedNodes.add(subNodeId);
            switch (graph.getType(subNodeId) & IGraph.MASK) {
                case IGraph.NODE:
                    throw new InvalidGraphException();
                case IGraph.ATTRIBUTE:
                    String attrName = graph.getContent(subNodeId);
                    int[] attrNodes = graph.getOutNodes(subNodeId);
                    if(attrNodes == null) {
                        throw new InvalidGraphException("Value node not found!");
                    }
                    if(attrNodes[0] != 1) {
                        throw new InvalidGraphException("Invalid attribute-value cardinality! -> " + attrNodes[0]);
                    }
                    this.walkedNodes.add(attrNodes[1]);
                    String attrValue = graph.getContent(attrNodes[1]);

                    // Stored head and deprel attributes are ignored; both are recomputed below
                    // from incoming relations.
                    if (attrName.equals("head") || attrName.equals("deprel")) {
                        continue;
                    }
                    if (attrName.equals("predName")) {
                        if (predName == null) {
                            predName = Utils.stripQuotes(attrValue);
                        } else {
                            throw new InvalidGraphException("Duplicated predName attribute found!");
                        }
                        continue;
                    }
                    // A bare "predValue" takes index 0 and "predValueN" takes N-1, so "predValue2"
                    // gets index 1, and "predValue" together with "predValue1" collide and raise a
                    // duplicate error.
                    if (attrName.startsWith("predValue") ) {
                        int suffixIdx = "predValue".length();
                        int index;
                        if (suffixIdx == attrName.length()){
                            index = 0;
                        } else {
                            index = Integer.parseInt(attrName.substring(suffixIdx)) - 1;
                        }
                        if (predValues.get(index) == null) {
                            predValues.put(index, Utils.stripQuotes(attrValue));
                        } else {
                            throw new InvalidGraphException("Duplicated predValue attribute (" + attrName + ") found!");
                        }
                        continue;
                    }
                    // A renamed attribute is stored under its new name before the form check below
                    // runs on that new name.
                    if (attr2ConllFields.containsKey(attrName)) {
                        attrName = attr2ConllFields.get(attrName);
                        lineInfo.attrMap.put(attrName, attrValue);
                    }
                    // The caller's chosen attribute fills the form column; all other names are
                    // kept as they are.
                    if (attrName.equals(formAttr)) {
                        lineInfo.attrMap.put("form", attrValue);
                    } else {
                        lineInfo.attrMap.put(attrName, attrValue);
                    }
                    break;
                case IGraph.RELATION:
                    int[] relNodes = graph.getOutNodes(subNodeId);
                    if(relNodes == null) {
                        throw new InvalidGraphException("Target node not found!");
                    }
                    if(relNodes[0] != 1) {
                        throw new InvalidGraphException("Invalid relation cardinality! -> " + relNodes[0]);
                    }
                    // Relation targets go to the back of the queue, behind any precedence
                    // successors.
                    if(!this.walkedNodes.contains(relNodes[1])
                            && !this.bubbleNodes.contains(relNodes[1])
                            && !walkedNodes.contains(relNodes[1])
                            ) {
                        pendingNodes.add(relNodes[1]);
                    }
                    break;
                case IGraph.PACKAGE:
                    throw new InvalidGraphException("Bubbles must not reach this code!");
                case IGraph.CORRESPONDENCE:
                case IGraph.DELETED & IGraph.MASK:
                    break;
                case IGraph.PRECEDENCE:
                    int[] preNodes = graph.getOutNodes(subNodeId);
                    if (preNodes == null) {
                        throw new InvalidGraphException("Target node not found!");
                    }
                    if (preNodes[0] != 1) {
                        throw new InvalidGraphException("Invalid relation cardinality! -> " + preNodes[0]);
                    }
                    // Pushed to the front so the next token in the sentence is the next line
                    // written.
                    if(!this.walkedNodes.contains(preNodes[1])) {
                        pendingNodes.add(0, preNodes[1]);
                    }
                    break;
                case IGraph.CORREFERENCE:
                    int[] corefNodes = graph.getOutNodes(subNodeId);
                    if (corefNodes == null) {
                        throw new InvalidGraphException("Target node not found!");
                    }
                    if (corefNodes[0] != 1) {
                        throw new InvalidGraphException("Invalid correference cardinality! -> " + corefNodes[0]);
                    }
                    // Holds the graph node id; it becomes a line id only when the lines are
                    // written, once all ids are known.
                    lineInfo.corefId = corefNodes[1];
                    break;
                default:
                    throw new InvalidGraphException("Unknown node type!");
            }
        }
        // Values are joined in index order after the name, e.g. predName "go" with predValue1 "01"
        // and predValue2 "x" gives "go.01.x"; a name of "-", no values or a single value "-" sets
        // no pred.
        if (predName != null && !predName.equals("-")){
            ArrayList<Integer> indexes = new ArrayList<>(predValues.keySet());
            Collections.sort(indexes);
            String predValue = "";
            for (int index : indexes) {
                predValue += "." + predValues.get(index);
            }

            if (!predValue.isEmpty() && !predValue.equals(".-") ) {
                predValue = predName + predValue;
                lineInfo.attrMap.put("pred", predValue);
            }
        }

        ArrayList<Integer> parentRels = getInRelations(graph, nodeId);

        // A token with no incoming relation is a root; the empty head is turned into "0" when
        // written.
        if(parentRels.isEmpty()) {
            lineInfo.head = "";
            lineInfo.deprel = ROOT_LABEL;
        } else {
            ArrayList<String> heads = new ArrayList();
            ArrayList<String> relations = new ArrayList<String>();
            for (Integer parentRelId : parentRels) {
                int[] parentNodes = graph.getInNodes(parentRelId);
                if (parentNodes == null) {
                    throw new InvalidGraphException("Target node not found!");
                }
                if (parentNodes[0] != 1) {
                    throw new InvalidGraphException("Invalid relation cardinality! -> " + parentNodes[0]);
                }

                String relName = graph.getContent(parentRelId);
                // Heads coming from bubbles are dropped, and a token whose only heads are bubbles
                // is treated as a root.
                int parentNodeId = graph.getInNodes(parentRelId)[1];
                if (!bubbleNodes.contains(parentNodeId)) {
                    // These are graph node ids; generateConllTokens maps each one to its line id.
                    heads.add("" + parentNodes[1]);
                    relations.add( Utils.stripQuotes(relName));
                    if (!walkedNodes.contains(parentNodeId)) {
                        // Heads are queued too, so a walk started from any token reaches its
                        // governors.
                        pendingNodes.add(parentNodeId);
                    }
                }
            }
            if(heads.isEmpty()) {
                lineInfo.head = "";
                lineInfo.deprel = ROOT_LABEL;
            } else {
                lineInfo.head = StringUtils.join(heads, HEAD_SEPARATOR);
                lineInfo.deprel = StringUtils.join(relations, HEAD_SEPARATOR);
            }
        }
        return lineInfo;
    }

    /**
     * Recurses depth-first so that a bubble inside a bubble inside this one also adds its tokens
     * to this bubble's children.
     */
    private static void spreadSubBubbles(ConllPhraseInfo info, ConllBubbleInfo bubbleInfo) {
        for (Integer bubbleId : bubbleInfo.subBubbles) {
            ConllBubbleInfo subBubbleInfo = info.bubbles.get(bubbleId);
            spreadSubBubbles(info, subBubbleInfo);
            bubbleInfo.children.addAll(subBubbleInfo.children);
        }
    }

    /**
     * One output line before formatting; head holds comma-joined graph node ids until
     * generateConllTokens replaces them with line ids.
     */
    static class ConllLineInfo {
        String id;
        String head;
        String deprel;
        HashMap<String, String> attrMap;
        private Integer corefId;

        ConllLineInfo(String id) {
            this.id = id;
            this.head = EMPTY_FIELD;
            this.deprel = EMPTY_FIELD;
            this.corefId = null;
            this.attrMap = new HashMap<>();
        }

        /**
         * Puts id, head and deprel into the map, then moves every attribute that is not a column
         * into feats. For example, feats "a=1" plus an extra attribute b="x" gives "a=1|b=x";
         * feature order follows HashMap iteration.
         */
        public void compileAttrs(List<String> colIdx) {
            this.attrMap.put("id", id);
            this.attrMap.put("head", head);
            this.attrMap.put("deprel", deprel);

            ArrayList<String> featList = new ArrayList<>();
            HashSet<String> colSet = new HashSet(colIdx);
            // Extra attributes are removed as they are collected, leaving only column names in the
            // map.
            for(Iterator<Map.Entry<String, String>> it = this.attrMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> attrPair = it.next();
                String attrName = attrPair.getKey();
                if(colSet.contains(attrName)) {
                    continue;
                }
                String attrValue = Utils.stripQuotes(attrPair.getValue());
                featList.add(attrName + FEAT_VALUE_SEPARATOR + attrValue);
                it.remove();
            }
            // Extra attributes, if any, are appended to an existing feats value, unquoted, after
            // a "|".
            String featString = this.attrMap.get("feats");
            // With no feats attribute the extras alone form the value; an empty result is later
            // printed as "_".
            if(featString == null) {
                featString = "";
            } else if (!featList.isEmpty()) {
                featString = Utils.stripQuotes(featString) + FEAT_SEPARATOR;
            }
            featString = featString + StringUtils.join(featList, FEAT_SEPARATOR);
            this.attrMap.put("feats", featString);
        }

        public String getHead() { return head; }

        public Integer getCorefId() {return corefId;}
    }

    /**
     * Per-bubble data: its own attributes, the line ids of tokens it packages, relations from it
     * keyed by target line id, and nested bubbles to merge into children.
     */
    static class ConllBubbleInfo {
        HashSet<Integer> subBubbles = new HashSet<>();
        HashMap<String,String> attrMap = new HashMap<>();
        HashMap<String, String> outRelations = new HashMap<>();
        HashSet<String> children = new HashSet<>();
    }

    /**
     * Collects the lines of one graph in creation order, maps graph node ids to 1-based line ids,
     * and holds the bubble infos; lastLineId counts the lines issued so far.
     */
    static class ConllPhraseInfo {
        HashMap<Integer, Integer> node2LineId;
        ArrayList<ConllLineInfo> mapList = new ArrayList<>();
        HashMap<Integer, ConllBubbleInfo> bubbles;

        int lastLineId;

        public ConllPhraseInfo() {
            this.node2LineId = new HashMap<>();
            this.bubbles = new HashMap<>();
            this.lastLineId = 0;
        }

        public ConllLineInfo createnextLine() {
            // Pre-increment makes the first line id "1", leaving 0 for the root and the bubble
            // header line.
            return new ConllLineInfo("" + (++this.lastLineId));
        }

        private void add(int nodeId, ConllLineInfo lineInfo) {
            this.node2LineId.put(nodeId, Integer.parseInt(lineInfo.id));
            this.mapList.add(lineInfo);
        }

        /**
         * Writes a header line if there are bubbles, then one line per token: the columns in
         * colIdx order, then one extra column for each bubble, then a closing blank line.
         */
        private StringBuffer generateConllTokens(List<String> colIdx) throws InvalidGraphException {
            StringBuffer conllBuffer = new StringBuffer();

            if(!bubbles.isEmpty()) {
                generateBubbleLine(conllBuffer, colIdx);
            }
            for(int idx=0; idx < mapList.size(); idx++) {
                ConllLineInfo lineInfo = mapList.get(idx);

                // Handling COREFERENCE
                Integer corefNodeId = lineInfo.getCorefId();
                // A coreference is written as the target's line id; a target without a line id
                // gives "null". The corefId attribute is not a column, so compileAttrs moves it
                // into feats.
                if (corefNodeId != null) {
                    Integer corefLineId = this.node2LineId.get(corefNodeId);
                    lineInfo.attrMap.put("corefId", ""+corefLineId);
                }
                // Runs before the head is rewritten, so the map briefly holds the raw node ids
                // that are replaced below.
                lineInfo.compileAttrs(colIdx);
                String heads = lineInfo.getHead();
                if (heads.isEmpty()) {
                    lineInfo.attrMap.put("head", ROOT_ID);
                } else{
                    String[] headArray = heads.split(HEAD_SEPARATOR);

                    for(int jdx=0; jdx < headArray.length; jdx++){
                        // A head node that got no line id is rejected, so every printed head
                        // points at a real line.
                        Integer headId = this.node2LineId.get(Integer.parseInt(headArray[jdx]));
                        if (headId == null) {
                            throw new InvalidGraphException();
                        }
                        headArray[jdx] = headId.toString();
                    }
                    lineInfo.attrMap.put("head", StringUtils.join(headArray, HEAD_SEPARATOR));
                }

                for(Iterator<String> iter = colIdx.iterator(); iter.hasNext();) {
                    String field = iter.next();
                    String fieldValue = lineInfo.attrMap.get(field);
                    if(fieldValue == null) {
                        fieldValue = EMPTY_FIELD;
                    } else {
                        // Quotes are stripped, and a value that is missing or empty after
                        // stripping is printed as "_".
                        fieldValue = Utils.stripQuotes(fieldValue);
                        if(fieldValue.isEmpty()) {
                            fieldValue = EMPTY_FIELD;
                        }
                    }
                    conllBuffer.append(fieldValue);
                    if(iter.hasNext()) {
                        conllBuffer.append(FIELD_SEPARATOR);
                    }
                }

                // bubbles is not modified while the text is written, so these columns come in the
                // same order as the feature groups in the header line.
                for(Iterator<ConllBubbleInfo> bubbleIt = bubbles.values().iterator(); bubbleIt.hasNext();) {
                    ConllBubbleInfo bubbleInfo = bubbleIt.next();
                    conllBuffer.append(FIELD_SEPARATOR);
                    if (bubbleInfo.outRelations.containsKey(lineInfo.id)) {
                        conllBuffer.append(bubbleInfo.outRelations.get(lineInfo.id));
                    } else {
                        if (bubbleInfo.children.contains(lineInfo.id)) {
                            // A token that is a bubble's relation target shows the relation name;
                            // otherwise it shows "true" if the bubble packages it, else "_".
                            conllBuffer.append("true");
                        } else {
                            conllBuffer.append(EMPTY_FIELD);
                        }
                    }
                }
                conllBuffer.append(TOKEN_SEPARATOR);
            }
            conllBuffer.append(TOKEN_SEPARATOR);
            return conllBuffer;
        }

        private void generateBubbleLine(StringBuffer sb, List<String> colIdx) {
            // Create pseudo-node ID=0
            sb.append(ROOT_ID);
            sb.append(FIELD_SEPARATOR);

            // Add other fields empty.
            sb.append(StringUtils.repeat(EMPTY_FIELD + FIELD_SEPARATOR, colIdx.size()-1));

            for(Iterator<ConllBubbleInfo> bubbleIt = bubbles.values().iterator(); bubbleIt.hasNext();) {
                ConllBubbleInfo bubbleInfo = bubbleIt.next();
                ArrayList<String> featList = new ArrayList<>();
                for(Iterator<Map.Entry<String, String>> it = bubbleInfo.attrMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> attrPair = it.next();
                    String attrName = attrPair.getKey();
                    String attrValue = attrPair.getValue();
                    featList.add(attrName + FEAT_VALUE_SEPARATOR + Utils.stripQuotes(attrValue));
                }
                sb.append(StringUtils.join(featList, FEAT_SEPARATOR));
                if(bubbleIt.hasNext()) {
                    sb.append(FIELD_SEPARATOR);
                }
            }
            sb.append(TOKEN_SEPARATOR);
        }
    }
}
