package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the shared IGraphTest cases against ListGraph through CreateInstance.
 */
public class ListGraphTest extends IGraphTest {

    private static Logger logger = Logger.getLogger(ListGraphTest.class);

    @BeforeClass
    public static final void setLoggerLevel() {
        // Each assignment overrides the previous one, so the level ends at TRACE, which enables
        // the graph dumps below.
        Level level = Level.INFO;
        level = Level.DEBUG;
        level = Level.TRACE;
        logger.setLevel(level);
    }
    
	@Override
	protected IGraph CreateInstance() {
		return new ListGraph();
	}
	
    @Test
    public final void testConstructorUsingIGraph() throws FileNotFoundException,
            UnsupportedEncodingException, ParseException {
        // Read IGraph
        String inputGraphPath = "/samples/actant/struct/inputGraph.str";
        URL graphUrl = getClass().getResource(inputGraphPath);
        // The sample is read as UTF-16, and only the first parsed graph is used. If the resource
        // is missing, getResource returns null and getPath throws NullPointerException.
        ArrayList<IStructureGraph> graphList = GraphParser.parse(graphUrl.getPath(), "UTF-16");
        IStructureGraph graph = graphList.get(0);
        if (logger.isDebugEnabled()) {
        	logger.debug(graph.toInnerDOT());
        }

        // Create new graph from this one
        ListGraph newGraph = new ListGraph(graph);
        
        // Check same size
        boolean sameSize = false;
        // Assertion failures are caught and logged so both checks always run; the test fails only
        // at the final assert.
        try {
        	sameSize = graph.size() == newGraph.size();
        	Assert.assertEquals("ERROR: Size differs!", graph.size(), newGraph.size());
        	logger.info("Same size!");
        } catch (AssertionError e) {
            logger.info(e.getMessage());
        }
        
        // Check same graph
        boolean equals = false;
        try {
        	equals = newGraph.equals(graph);
        	Assert.assertTrue("ERROR: IGraph equals failed!", newGraph.equals(graph));
        	logger.info("Graphs are equals!");
        } catch (AssertionError e) {
            logger.info(e.getMessage());
            logger.trace("Result graph:\n" + newGraph + "\n");
            logger.trace("Reference graph:\n" + graph + "\n");
        }

        Assert.assertTrue(sameSize && equals);
    }
    
    @Test
    public final void testDoClone() throws FileNotFoundException,
            UnsupportedEncodingException, ParseException {
    	
    	// Create graph
    	IGraph instance = CreateInstance();
    	// Nodes 2 and 4 get type -1, so the cloner skips them and each map ends with four entries.
    	byte type = 0;
    	String content = "test";
    	int nodeId = instance.createNode(type, content);
    	type = 0;
    	content = "test2";
    	nodeId = instance.createNode(type, content);
    	type = -1;
    	content = "test3";
    	nodeId = instance.createNode(type, content);
    	type = 0;
    	content = "test4";
    	nodeId = instance.createNode(type, content);
    	type = -1;
    	content = "test3";
    	nodeId = instance.createNode(type, content);
    	type = 0;
    	content = "test4";
    	nodeId = instance.createNode(type, content);

        // Make a copy
        ListGraph.ListGraphCloner cloner = new ListGraph.ListGraphCloner();
    	cloner.doClone(instance);
    	
    	// Sizes must be the same
    	Assert.assertEquals("Maps not equal!", cloner.new2other.size(), cloner.other2new.size());
    	
    	// Both maps must be inverse of each other
    	for (Integer newNodeId : cloner.new2other.keySet()) {
    		Integer oldNodeId = cloner.new2other.get(newNodeId);
    		Assert.assertEquals("Maps does not match!", newNodeId, cloner.other2new.get(oldNodeId));    		
    	}
    }

    /**
     * getTopPackage starts from the owner of the first bubble and climbs through the bubbles
     * holding it: it stops at a node whose parents are no bubbles, and follows each bubble reached.
     */
    @Test(timeout = 5000)
    public final void testGetTopPackage() {
        // "dog" holds "big" and is the subject of "saw": "dog" is the top.
        ListGraph graph = new ListGraph();
        int dog = graph.createNode("dog");
        IGraphHelper.addMember(graph, dog, graph.createNode("big"));
        IGraphHelper.addRelation(graph, graph.createNode("saw"), dog, "SBJ");
        Assert.assertEquals(dog, graph.getTopPackage());

        // "inner" holds "member", "middle" holds "inner" and "outer" holds "middle".
        graph = new ListGraph();
        int inner = graph.createNode("inner");
        IGraphHelper.addMember(graph, inner, graph.createNode("member"));
        int middle = graph.createNode("middle");
        IGraphHelper.addMember(graph, middle, inner);
        int outer = graph.createNode("outer");
        IGraphHelper.addMember(graph, outer, middle);
        Assert.assertEquals(outer, graph.getTopPackage());
    }

    /**
     * A MultiGraph yields the ids of its parts in order and ends where no further part was created.
     */
    @Test
    public final void testMultiGraphIterator() {
        MultiGraph graph = new MultiGraph(4, 40);
        Assert.assertFalse(graph.iterator().hasNext());
        int first = graph.createNode("dog");
        int second = graph.createNode("bark");
        ArrayList<Integer> ids = new ArrayList<Integer>();
        graph.iterator().forEachRemaining(ids::add);
        Assert.assertEquals(Arrays.asList(first, second), ids);
    }

    /**
     * replaceNode hands the in-edges of the old node to the new one, so a copy keeps them.
     */
    @Test
    public final void testMultiGraphReplaceNode() {
        MultiGraph graph = new MultiGraph(2, 20);
        int saw = graph.createNode("saw");
        int dog = graph.createNode("dog");
        int cat = graph.createNode("cat");
        IGraphHelper.addRelation(graph, saw, dog, "SBJ");
        int relation = graph.getOutNodes(saw)[1];
        graph.replaceNode(dog, cat);
        Assert.assertArrayEquals(new int[] {1, relation}, graph.getInNodes(cat));

        // The copy leaves "dog" out: saw -> SBJ -> cat.
        ListGraph copy = new ListGraph(graph);
        Assert.assertEquals(3, copy.size());
        Assert.assertEquals("cat", copy.getContent(copy.getOutNodes(copy.getOutNodes(0)[1])[1]));
    }
}
