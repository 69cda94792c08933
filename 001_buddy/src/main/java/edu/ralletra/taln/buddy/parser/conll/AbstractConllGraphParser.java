/*
 * Reads CoNLL-X (10 columns) and CoNLL 2009 (14 or more columns) text into structure graphs, one
 * per sentence separated by blank lines, and hands each finished graph to the subclass through
 * onGraphCompleted. The format is chosen once from the column count of the first line. A field
 * parser then splits every token line into named columns and writes them as node attributes.
 * createNode links each token to its heads, its coreference target and the previous token. A row
 * with id 0 declares bubble nodes in its columns from index 14, and at the end of each sentence
 * hierarchizeBubbles nests the bubbles and adds member relations.
 */
package edu.ralletra.taln.buddy.parser.conll;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.graph.StructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraphHelper;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Abstract CoNLL graph parser.
 * 
 */
public abstract class AbstractConllGraphParser {
    /**
     * Stripped from the start of every line, since a file saved with a byte order mark carries it
     * before the first field.
     */
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * The CoNLL placeholder for an empty column; a feats, head, pred or bubble value equal to it
     * is skipped.
     */
    private static final String EMPTY_FIELD = "_";
    private static final String ROOT_LABEL = "ROOT";
    private static final String ROOT_ID = "0";
    private static final String FIELD_SEPARATOR = "\t";
    private static final String FEAT_VALUE_SEPARATOR = "=";
    private static final String FEAT_SEPARATOR_REGEX = "\\|";
    final private static String HEAD_SEPARATOR = ",";

    /**
     * Column index of the first bubble column, used both for the bubble row and for each token's
     * bubble values.
     */
    private static final int BUBBLE_START_IDX = 14;
    /**
     * A line whose id column equals this declares bubbles instead of a token.
     */
    private static final String BUBBLE_ROW_ID = "0";
    /**
     * A token's bubble value equal to this only records membership. Any other value except "_"
     * also becomes the label of a relation from the bubble to the token.
     */
    private static final String BUBBLE_CONTAINED_DEFAULT = "true";

    /**
     * A bubble under construction: its graph node id and the ids it contains, first tokens and,
     * after nesting, smaller bubbles.
     */
    private static class BubbleNode {
        Integer id;
        HashSet<Integer> subNodes = new HashSet<Integer>();
    }

    // TODO create some subclasses of this abstract one handling each conll/tbs
    // format
    interface ConllFieldParser {
        /**
         * Called once per token line and resets the per-line state, so the getters below always
         * refer to the last parsed line.
         */
        void parse(String[] fields) throws MATEException;

        String getBubble(int id);

        String getDeprel();

        String getHead();

        String getLemma();

        String getLineId();

        String getCorefId();

        /**
         * Also extracts the coreference id from the feats column, so getCorefId is only meaningful
         * after this has run for the line.
         */
        void createAttrs(IGraph graph, final MTTLevel type, final int nodeId);
    }

    static class ConllXFieldParser implements ConllFieldParser {
        /**
         * Maps each column name to its raw value for the current line; every parse call refills
         * it.
         */
        protected HashMap<String, String> conllColsMap = new HashMap<String, String>();
        protected String[] fields;
        protected String corefId;

        @Override
        public void parse(String[] fields) throws MATEException {
            if (fields.length != 10) {
                throw new MATEException("The line has " + fields.length + " fields! It must have 10.");
            }
            // Cleared per line so that a coreference from one token does not carry over to the
            // next; createAttrs sets it again.
            corefId = null;
            this.fields = fields;
            conllColsMap.clear();
            conllColsMap.put("id", fields[0]);
            conllColsMap.put("form", fields[1]);
            conllColsMap.put("lemma", fields[2]);
            conllColsMap.put("cpostag", fields[3]);
            conllColsMap.put("pos", fields[4]);
            conllColsMap.put("feats", fields[5]);
            conllColsMap.put("head", fields[6]);
            conllColsMap.put("deprel", fields[7]);
            conllColsMap.put("phead", fields[8]);
            conllColsMap.put("pdeprel", fields[9]);

        }

        @Override
        public void createAttrs(IGraph graph, final MTTLevel type, final int nodeId) {
            HashMap<String, String> attributes = new HashMap<String, String>();

            // The feats column holds pairs joined by "|". For example, "gen=m|num=sg|corefId=4"
            // gives gen and num attributes plus coreference id 4, which becomes a coreference link
            // rather than an attribute.
            String feats = conllColsMap.get("feats");
            if (!feats.equals(EMPTY_FIELD)) {
                String[] attrValuePairs = feats.split(FEAT_SEPARATOR_REGEX);
                for (String pair : attrValuePairs) {
                    if (pair.isEmpty()) {
                        continue;
                    }

                    // Split attribute-value.
                    String[] attrValue = pair.split(FEAT_VALUE_SEPARATOR, 2);

                    // The split stops at the first "=", so "a=b=c" yields the value "b=c". A bare
                    // name such as "def" takes its own name as its value.
                    String value;
                    if (attrValue.length == 1) {
                        // No value.
                        value = attrValue[0];
                    } else {
                        value = attrValue[1];
                    }

                    // Parse correferences.
                    if (attrValue[0].equals("corefId")) {
                        corefId = attrValue[1];
                    }// Normal attribute-value pair.
                    else {
                        attributes.put(attrValue[0], value);
                    }
                }
            }

            // These fixed columns are put after the feats, so a feature with the same name, such
            // as pos, is overwritten by the column value.
            attributes.put("id", conllColsMap.get("id"));
            attributes.put("lineId", conllColsMap.get("id"));

            // The form is stored under the level's main attribute name rather than under a fixed
            // key.
            attributes.put(type.getMainAttr(), conllColsMap.get("form"));
            attributes.put("lemma", conllColsMap.get("lemma"));
            attributes.put("pos", conllColsMap.get("pos"));
            attributes.put("head", conllColsMap.get("head"));
            attributes.put("deprel", conllColsMap.get("deprel"));

            // Add the defined attributes to the node.
            for (String attrName : attributes.keySet()) {
                // Every value is stored wrapped in double quotes, after passing through
                // Utils.stripQuotes.
                StructureGraphHelper.addAttribute(graph, nodeId, attrName, "\"" + Utils.stripQuotes(attributes.get(attrName)) + "\"");
            }
        }

        @Override
        public String getLineId() {
            return conllColsMap.get("id");
        }

        @Override
        public String getLemma() {
            return conllColsMap.get("lemma");
        }

        @Override
        public String getHead() {
            return conllColsMap.get("head");
        }

        @Override
        public String getDeprel() {
            return conllColsMap.get("deprel");
        }

        /**
         * id is the position in the bubble list, so bubble 0 is read from column 14, bubble 1 from
         * column 15 and so on, matching the order in which createBubbles made them.
         */
        @Override
        public String getBubble(int id) {
            return fields[BUBBLE_START_IDX + id];
        }

        @Override
        public String getCorefId() {
            return corefId;
        }

    }

    /**
     * Reads the CoNLL 2009 layout, where gold and predicted columns alternate and fillpred and
     * pred follow. Columns from index 14 onward are left for bubbles.
     */
    static class Conll2009FieldParser extends ConllXFieldParser implements ConllFieldParser {
        /**
         * When true, the predicted columns are also stored as attributes; the no-argument
         * constructor leaves it false.
         */
        private boolean addPredicted;

        public Conll2009FieldParser() {
            this(false);
        }

        public Conll2009FieldParser(boolean addPredicted) {
            this.addPredicted = addPredicted;
        }

        @Override
        public void parse(String[] fields) throws MATEException {
            if (fields.length < 14) {
                throw new MATEException("The line has " + fields.length + " fields! It must have >14.");
            }
            corefId = null;
            this.fields = fields;
            conllColsMap.clear();
            conllColsMap.put("id", fields[0]);
            conllColsMap.put("form", fields[1]);
            conllColsMap.put("lemma", fields[2]);
            conllColsMap.put("plemma", fields[3]);
            conllColsMap.put("pos", fields[4]);
            conllColsMap.put("ppos", fields[5]);
            conllColsMap.put("feats", fields[6]);
            conllColsMap.put("pfeats", fields[7]);
            conllColsMap.put("head", fields[8]);
            conllColsMap.put("phead", fields[9]);
            conllColsMap.put("deprel", fields[10]);
            conllColsMap.put("pdeprel", fields[11]);
            conllColsMap.put("fillpred", fields[12]);
            conllColsMap.put("pred", fields[13]);
        }

        @Override
        public void createAttrs(IGraph graph, MTTLevel type, int nodeId) {
            // The base class writes feats, id, form, lemma, pos, head and deprel from this line's
            // map, whose keys are filled here at their 2009 positions.
            super.createAttrs(graph, type, nodeId);

            HashMap<String, String> attributes = new HashMap<String, String>();
            if (addPredicted) {
                attributes.put("plemma", conllColsMap.get("plemma"));
                attributes.put("ppos", conllColsMap.get("ppos"));
                attributes.put("pfeats", conllColsMap.get("pfeats"));
                attributes.put("phead", conllColsMap.get("phead"));
                attributes.put("pdeprel", conllColsMap.get("pdeprel"));
            }
            attributes.put("fillpred", conllColsMap.get("fillpred"));
            attributes.put("pred", conllColsMap.get("pred"));

            // Split the predicate.
            String pred = conllColsMap.get("pred");
            if (!pred.equals(EMPTY_FIELD)) {
                // The predicate is split on dots: "give.01" gives predName give and predValue 01,
                // and "a.b.c" also adds predValue2 c. A value made only of dots splits into
                // nothing and adds no parts.
                String[] components = pred.split("\\.");
                if (components.length > 0) {
                    attributes.put("predName", components[0]);

                    if (components.length > 1) {
                        attributes.put("predValue", components[1]);

                        if (components.length > 2) {
                            for (int i = 2; i < components.length; i++) {
                                attributes.put("predValue" + i, components[i]);
                            }
                        }
                    }
                }
            }

            // Add the defined attributes to the node.
            for (String attrName : attributes.keySet()) {
                StructureGraphHelper.addAttribute(graph, nodeId, attrName, "\"" + Utils.stripQuotes(attributes.get(attrName)) + "\"");
            }
        }
    }

    // Creates one node per bubble column of the bubble row.
    private static List<BubbleNode> createBubbles(String[] fields, StructureGraph graph) {
        // Nodes are created in column order, so index i of the returned list belongs to column 14
        // + i, the index that getBubble reads.
        List<BubbleNode> bubbleIds = new ArrayList<BubbleNode>();
        for (int idx = BUBBLE_START_IDX; idx < fields.length; idx++) {
            // Create a node representing the bubble.
            int nodeId = StructureGraphHelper.createNode(graph);
            BubbleNode bubbleNode = new BubbleNode();
            bubbleNode.id = nodeId;
            bubbleIds.add(bubbleNode);

            // Attributes of artificial nodes.
            if (!fields[idx].equals(EMPTY_FIELD)) {
                // A column such as "type=coord|x=y" gives the bubble node the attributes type and
                // x; "_" leaves the node bare.
                for (String pair : fields[idx].split(FEAT_SEPARATOR_REGEX)) {
                    String[] attrValue = pair.split(FEAT_VALUE_SEPARATOR);
                    StructureGraphHelper.addAttribute(graph, nodeId, attrValue[0], "\"" + attrValue[1] + "\"");
                }
            }
        }
        return bubbleIds;
    }

    /**
     * Builds or reuses the graph node for the current line and returns its id, which the caller
     * keeps as the previous node for the next line. Nodes are looked up in nodeMap by line id. A
     * head or coreference target named before its own line therefore gets a node early, and that
     * same node is filled in when its line arrives. Attributes must be created before getCorefId
     * is read, since the coreference is taken from the feats during createAttrs.
     */
    private static Integer createNode(ConllFieldParser fieldParser, Integer previousNode, HashMap<String, Integer> nodeMap, StructureGraph graph, MTTLevel type,
            List<BubbleNode> bubbleIds) {
        // Current node (create if necessary).
        String lineId = fieldParser.getLineId();
        Integer nodeId = nodeMap.get(lineId);
        if (nodeId == null) {
            nodeId = StructureGraphHelper.createNode(graph);
            nodeMap.put(lineId, nodeId);
        }

        // Create the attributes.
        fieldParser.createAttrs(graph, type, nodeId);

        // Set the node label.
        StructureGraphHelper.setNodeLabel(graph, nodeId, "\"" + fieldParser.getLemma() + "\"");

        // Create the correference.
        String corefId = fieldParser.getCorefId();
        if (corefId != null) {
            Integer corefNodeId = nodeMap.get(corefId);
            // An id that never appears as a line keeps a bare node with no attributes or label.
            if (corefNodeId == null) {
                // Create custom correference node.
                corefNodeId = StructureGraphHelper.createNode(graph);
                nodeMap.put(corefId, corefNodeId);
            }

            StructureGraphHelper.addCorreference(graph, nodeId, corefNodeId);
        }

        // Create the dependency relations.
        String heads = fieldParser.getHead();
        if (!heads.equals(EMPTY_FIELD)) {
            // Possibly multiple heads.
            String[] headArray = heads.split(HEAD_SEPARATOR);
            // Heads and relations are paired by position: head "2,5" with deprel "subj,obj" links
            // head 2 to this node with subj and head 5 to it with obj.
            String[] relArray = fieldParser.getDeprel().split(HEAD_SEPARATOR);
            for (int idx = 0; idx < headArray.length; idx++) {
                // Head 0 stands for the root and adds no relation, even when a root node has been
                // created under that id.
                if (!headArray[idx].equals(ROOT_ID)) {
                    // Parent node (create if necessary).
                    Integer headNodeId = nodeMap.get(headArray[idx]);
                    if (headNodeId == null) {
                        headNodeId = StructureGraphHelper.createNode(graph);
                        nodeMap.put(headArray[idx], headNodeId);
                    }

                    // Create relation.
                    StructureGraphHelper.addRelation(graph, headNodeId, nodeId, relArray[idx]);
                }
            }
        }

        // Create the precedence links.
        if (previousNode != null) {
            // Precedence runs from the previous token line of the same sentence, or from the root
            // node for the first token when one was created. The bubble row does not move it.
            StructureGraphHelper.addPrecedence(graph, previousNode, nodeId);
        }

        // Create the bubble relations.
        for (int idx = 0; idx < bubbleIds.size(); idx++) {
            // Tokens read before the bubble row of their sentence see an empty list and join no
            // bubble.
            String bubbleValue = fieldParser.getBubble(idx);
            if (!bubbleValue.equals(EMPTY_FIELD)) {
                // For example, a value "arg" adds a relation labelled arg between the bubble node
                // and this token, while "true" only records membership.
                if (!bubbleValue.equals(BUBBLE_CONTAINED_DEFAULT)) {
                    // Mark bubble type.
                    StructureGraphHelper.addRelation(graph, bubbleIds.get(idx).id, nodeId, bubbleValue);
                }

                // Store node's bubble membership.
                bubbleIds.get(idx).subNodes.add(nodeId);
            }
        }
        return nodeId;
    }

    /** Parses a CoNLL file.
     * 
     * @param structureFile
     * @param encoding File encoding
     * @param baseName Base graph name.
     * @param type Graph format type.
     * @throws MATEException 
     */
    public void parse(File structureFile, String encoding, String baseName, MTTLevel type) throws MATEException {
        // The reader is handed over inside the try, so the stream is closed even when parsing
        // throws.
        try (FileInputStream in = new FileInputStream(structureFile)) {
            parse(new InputStreamReader(in, encoding), baseName, type);
        } catch (IOException e) {
            // An unknown encoding, a missing file or a failed close.
            e.printStackTrace();
            throw new MATEException("IOError on parsing Conll file!\nMessage: " + e.getMessage(), e);
        }
    }

    public void parse(Reader reader, String baseName, MTTLevel type) throws MATEException {
        parse(reader, baseName, type, false);
    }

    /** Parses a CoNLL reader.
     * 
     * @param reader
     * @param baseName
     * @param type
     * @throws MATEException 
     */
    public void parse(Reader reader, String baseName, MTTLevel type, boolean withRootNode) throws MATEException {
        // The caller's reader is wrapped but not closed here.
        BufferedReader bReader = new BufferedReader(reader);
        try {
            String line = bReader.readLine();
            // An empty input produces no graph and no call to onGraphCompleted.
            if (line == null) {
                return;
            }

            // Identify CoNLL format.
            ConllFieldParser fieldParser;
            // Only the first line decides the layout; later lines with a different column count
            // fail in the field parser, which reports their line number. A blank first line has
            // one field and is rejected.
            if (line.split(FIELD_SEPARATOR).length == 10) {
                // CoNLLX.
                fieldParser = new ConllXFieldParser();
            } else if (line.split(FIELD_SEPARATOR).length > 13) {
                // CoNLL 2009
                fieldParser = new Conll2009FieldParser();
            } else {
                throw new MATEException("Invalid Conll file! Supported conllX (10 columns) or conll2009 (>13 columns) formats!\nLine: " + line);
            }

            // Populate structure graphs.
            int lineCounter = 0;
            // Counts the graphs started so far and is appended to the base name, so a base name
            // "S" gives S0, S1 and so on.
            int graphCounter = 0;
            // Current graph.
            StructureGraph graph = null;
            // Previous node (for precedence).
            Integer previousNode = null;
            // Map of line IDs to node IDs.
            HashMap<String, Integer> nodeMap = new HashMap<String, Integer>();
            // List of bubble IDs.
            List<BubbleNode> bubbleIds = new ArrayList<BubbleNode>();
            while (line != null) {
                if (line.startsWith(UTF8_BOM)) {
                    line = line.substring(1);
                }

                // Counted before the blank-line check, so the number reported in errors is the
                // physical line number, starting at 1.
                lineCounter++;
                if (line.isEmpty()) {
                    // Several blank lines in a row close only one graph, since graph is already
                    // null after the first.
                    if (graph != null) {
                        // Group nodes in bubbles.
                        hierarchizeBubbles(graph, bubbleIds);

                        // End previous graph.
                        onGraphCompleted(graph);

                        // Reset variables.
                        graph = null;
                        previousNode = null;
                        // Line ids restart in each sentence, so the map and the bubble list are
                        // emptied; otherwise the next sentence would reuse the last one's nodes.
                        nodeMap.clear();
                        bubbleIds.clear();
                    }
                } else {
                    // Initialize graph.
                    if (graph == null) {
                        graph = StructureGraphHelper.createStructureGraph(baseName + graphCounter, type);
                        
                        // The root node is registered under id 0 so that coreferences to 0 find
                        // it, and it becomes the previous node of the first token.
                        if (withRootNode) {
                            int rootNodeId = StructureGraphHelper.createNode(graph);
                            StructureGraphHelper.setNodeLabel(graph, rootNodeId, ROOT_LABEL);
                            StructureGraphHelper.addAttribute(graph, rootNodeId, "id", "\"" + ROOT_ID + "\"");
                            StructureGraphHelper.addAttribute(graph, rootNodeId, "slex", "\"" + ROOT_LABEL + "\"");
                            nodeMap.put(ROOT_ID, rootNodeId);
                            previousNode = rootNodeId;
                        }
                        
                        graphCounter++;
                    }

                    String[] fields = line.split(FIELD_SEPARATOR);

                    // Parse fields.
                    try {
                        fieldParser.parse(fields);
                    } catch (MATEException e) {
                        throw new MATEException(e.getMessage() + "\nError at line " + lineCounter + ".", e);
                    }

                    // Create bubble node.
                    if (fieldParser.getLineId().equals(BUBBLE_ROW_ID)) {
                        bubbleIds = createBubbles(fields, graph);
                    } else {
                        // Create normal node.
                        previousNode = createNode(fieldParser, previousNode, nodeMap, graph, type, bubbleIds);
                    }
                }

                // Read next line.
                line = bReader.readLine();
            }

            // Finalize the last graph.
            if (graph != null) {
                // Group nodes in bubbles.
                hierarchizeBubbles(graph, bubbleIds);

                // End previous graph.
                onGraphCompleted(graph);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new MATEException("IOError on parsing Conll file!\nMessage: " + e.getMessage(), e);
        }
    }

    // Group nodes to create hierarchy of bubbles.
    private void hierarchizeBubbles(final StructureGraph graph, List<BubbleNode> bubbleIds) {
        // Sort by the containing nodes.
        Collections.sort(bubbleIds, new Comparator<BubbleNode>() {
            @Override
            public int compare(BubbleNode o1, BubbleNode o2) {
                // Sorts by member count, smallest first; Collections.sort is stable, so bubbles of
                // equal size keep their column order. A later bubble with exactly the same members
                // as an earlier one takes that earlier one in as its only member.
                return o1.subNodes.size() - o2.subNodes.size();
            }
        });

        // Create bubble hierarchy and record members.
        for (int idx = 0; idx < bubbleIds.size(); idx++) {
            BubbleNode bubbleNode = bubbleIds.get(idx);
            for (int jdx = 0; jdx < idx; jdx++) {
                // Traverse the smaller bubbles, from the smallest to the largest, so a bubble
                // nested in a nested one is taken in by the latter first.
                BubbleNode previous = bubbleIds.get(jdx);
                // For example, bubbles C {1}, A {1,2} and B {1,2,3} sort as C, A, B, and A becomes
                // {2, C}. B first takes in C to give {2,3,C}, then contains A's {2,C} and becomes
                // {3, A}.
                if (bubbleNode.subNodes.containsAll(previous.subNodes)) {
                    bubbleNode.subNodes.removeAll(previous.subNodes);
                    bubbleNode.subNodes.add(previous.id);
                }
            }

            // Create member relation.
            for (Integer nodeId : bubbleNode.subNodes) {
                // Each bubble gets a member relation to each token or bubble left in its set after
                // nesting.
                StructureGraphHelper.addMember(graph, bubbleNode.id, nodeId);
            }
        }
    }

    /**
     * Receives each finished sentence graph after its bubbles have been nested; a MATEException
     * thrown here stops parsing and reaches the caller.
     */
    protected abstract void onGraphCompleted(StructureGraph graph) throws MATEException;
}
