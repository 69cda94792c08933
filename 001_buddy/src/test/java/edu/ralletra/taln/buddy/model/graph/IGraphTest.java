/*
 * Contract tests shared by every IGraph implementation: a concrete subclass supplies
 * CreateInstance, and each test starts from the fresh graph it returns, so that graph must begin
 * empty. The tests fix the node defaults (type 0, null content, null in and out arrays) and
 * require setters to round-trip through getters. They also fix the adjacency layout, in which each
 * array holds a count followed by neighbour ids. Only the trim test inspects Graph's internal
 * arrays, and it is skipped for other types.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.IndexedMap;

import org.junit.Assert;
import org.junit.Test;

public abstract class IGraphTest
{
    /*
     * Factory method.
     */
    protected abstract IGraph CreateInstance();
    
    @Test
    public final void testSize()
    {
        IGraph instance = CreateInstance();
        
        // size counts nodes, so a fresh instance must report zero before any createNode call.
        Assert.assertTrue(instance.size() == 0);
        
        instance.createNode();
        Assert.assertTrue(instance.size() == 1);

        instance.createNode();
        Assert.assertTrue(instance.size() == 2);
    }
    
    @Test
    public final void testIsEmpty()
    {
        IGraph instance = CreateInstance();
        
        Assert.assertTrue(instance.isEmpty());

        instance.createNode();
        Assert.assertFalse(instance.isEmpty());
    }
    
    @Test
    public final void testCreateNode()
    {
        IGraph instance = CreateInstance();
        
        int nodeId = instance.createNode();
        Assert.assertTrue(instance.size() == 1);
        Assert.assertTrue(instance.getType(nodeId) == 0);
        Assert.assertNull(instance.getContent(nodeId));
        // assertArrayEquals with a null expected value passes only for null, so a node without
        // edges must return null rather than an empty array.
        Assert.assertArrayEquals(null, instance.getInNodes(nodeId));
        Assert.assertArrayEquals(null, instance.getOutNodes(nodeId));
    }
    
    @Test
    public final void testCreateNodeInt()
    {
        IGraph instance = CreateInstance();
        
        // The byte overload must store the given type, and the test checks it only by equality.
        byte type = IGraph.ATTRIBUTE;
        int nodeId = instance.createNode(type);
        Assert.assertTrue(instance.size() == 1);
        Assert.assertTrue(type == instance.getType(nodeId));
        Assert.assertNull(instance.getContent(nodeId));
        Assert.assertArrayEquals(null, instance.getInNodes(nodeId));
        Assert.assertArrayEquals(null, instance.getOutNodes(nodeId));
    }
    
    @Test
    public final void testCreateNodeString()
    {
        IGraph instance = CreateInstance();
        
        String content = "test";    
        int nodeId = instance.createNode(content);
        Assert.assertTrue(instance.size() == 1);
        Assert.assertTrue(instance.getType(nodeId) == 0);
        // Content is compared with equals, so an implementation may return an equal string rather
        // than the same object.
        Assert.assertTrue(content.equals(instance.getContent(nodeId)));
        Assert.assertArrayEquals(null, instance.getInNodes(nodeId));
        Assert.assertArrayEquals(null, instance.getOutNodes(nodeId));
    }
    
    @Test
    public final void testCreateNodeStringInt()
    {
        IGraph instance = CreateInstance();
        
        byte type = IGraph.ATTRIBUTE;
        String content = "test";
        int nodeId = instance.createNode(type, content);
        Assert.assertTrue(instance.size() == 1);
        Assert.assertTrue(type == instance.getType(nodeId));
        Assert.assertTrue(content.equals(instance.getContent(nodeId)));
        Assert.assertArrayEquals(null, instance.getInNodes(nodeId));
        Assert.assertArrayEquals(null, instance.getOutNodes(nodeId));
    }
    
    @Test
    public final void testSetType()
    {
        IGraph instance = CreateInstance();
        
        int nodeId = instance.createNode();
        // Checking the default of 0 before the change lets the later assertion show that setType
        // replaced it.
        Assert.assertTrue(instance.getType(nodeId) == 0);
        
        byte type = IGraph.ATTRIBUTE;
        instance.setType(nodeId, type);
        Assert.assertTrue(type == instance.getType(nodeId));
    }
    
    @Test
    public final void testGetType()
    {
        IGraph instance = CreateInstance();
        
        int nodeId = instance.createNode();
        Assert.assertTrue(instance.getType(nodeId) == 0);
        
        byte type = IGraph.ATTRIBUTE;
        instance.setType(nodeId, type);
        Assert.assertTrue(type == instance.getType(nodeId));
    }
    
    @Test
    public final void testSetContent()
    {
        IGraph instance = CreateInstance();
        
        int nodeId = instance.createNode();
        Assert.assertNull(instance.getContent(nodeId));
        
        String content = "test";
        instance.setContent(nodeId, content);
        Assert.assertTrue(content.equals(instance.getContent(nodeId)));
    }
    
    @Test
    public final void testGetContent()
    {
        IGraph instance = CreateInstance();
        
        int nodeId = instance.createNode();
        Assert.assertNull(instance.getContent(nodeId));
        
        String content = "test";
        instance.setContent(nodeId, content);
        Assert.assertTrue(content.equals(instance.getContent(nodeId)));
    }
    
    @Test
    public final void testCreateEdge()
    {
        IGraph instance = CreateInstance();
        
        int source = instance.createNode();
        Assert.assertTrue(instance.size() == 1);
        Assert.assertArrayEquals(null, instance.getInNodes(source));
        Assert.assertArrayEquals(null, instance.getOutNodes(source));
        
        int destination = instance.createNode();
        Assert.assertTrue(instance.size() == 2);
        Assert.assertArrayEquals(null, instance.getInNodes(destination));
        Assert.assertArrayEquals(null, instance.getOutNodes(destination));
        
        // Expected adjacency arrays hold the neighbour count first: one edge from source gives {1,
        // destination}, and the destination's incoming array is {1, source}.
        int[] sourceOutNodes = new int[] { 1, destination };
        int[] destinationInNodes = new int[] { 1, source };
        instance.createEdge(source, destination);
        // Adding an edge must leave the node count unchanged and change only the source's out
        // array and the destination's in array, while the other two stay null.
        Assert.assertTrue(instance.size() == 2);
        Assert.assertArrayEquals(null, instance.getInNodes(source));
        Assert.assertArrayEquals(sourceOutNodes, instance.getOutNodes(source));
        Assert.assertArrayEquals(destinationInNodes, instance.getInNodes(destination));
        Assert.assertArrayEquals(null, instance.getOutNodes(destination));
    }

    @Test
    public final void testTrim()
    {
        IGraph instance = CreateInstance();
        // Reads Graph's arrays: skipped for other implementations (ListGraph has no trim).
        org.junit.Assume.assumeTrue(instance instanceof Graph);
        
        // Node 0 gets content "test", and node 1, made by createNode(0), is expected to end with
        // type 0 and content -1.
        int source = instance.createNode("test");
        int destination = instance.createNode(0);
        
        instance.createEdge(source, destination);
        // After trim, assertArrayEquals also compares lengths, so each internal array must hold
        // exactly one slot per node, which is two here.
        instance.trim();
        
        // Ids start at 0 in Graph: node 1's in array {1, 0} is one edge from node 0, and node 0's
        // out array {1, 1} is one edge to node 1.
        int[][] inNodes = new int[][] { null, new int[] { 1, 0 } };
        int[][] outNodes = new int[][] { new int[] { 1, 1 }, null };
        int[] type = new int[] { 0, 0 };
        // Content is stored as the IndexedMap id of the string, and -1 marks a node with no
        // content.
        int[] content = new int[] { IndexedMap.getId("test"), -1 };
        
        // These reads reach Graph's fields.
        Assert.assertArrayEquals(inNodes, ((Graph) instance).in_nodes);
        Assert.assertArrayEquals(outNodes, ((Graph) instance).out_nodes);
        Assert.assertArrayEquals(type, ((Graph) instance).node_type);
        Assert.assertArrayEquals(content, ((Graph) instance).node_content);
    }
}
