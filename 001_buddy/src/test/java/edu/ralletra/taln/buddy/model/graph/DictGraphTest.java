package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.util.MATEException;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit 4 tests for DictGraph; each annotated method runs as its own test.
 */
public class DictGraphTest {

    /**
     * A child entry naming a parent through a correspondence node gets the parent's attributes it
     * lacks, and keeps its own.
     */
    @Test
    public void testDictGraph() throws MATEException {
        DictGraph dict = new DictGraph();
        int parent = dict.createEntryNode(IGraph.NODE, "animal");
        IGraphHelper.addAttribute(dict, parent, "pos", "N");
        IGraphHelper.addAttribute(dict, parent, "legs", "4");
        int child = dict.createEntryNode(IGraph.NODE, "bird");
        IGraphHelper.addAttribute(dict, child, "legs", "2");
        dict.createEdge(child, dict.createNode(IGraph.CORRESPONDENCE, "animal"));
        dict.buildHierarchy();

        Assert.assertEquals("N", IGraphHelper.getAttribute(dict, child, "pos"));
        Assert.assertEquals("2", IGraphHelper.getAttribute(dict, child, "legs"));
    }

    /**
     * Entries sharing a key are all kept, in creation order.
     */
    @Test
    public void testCreateEntryNode() {
        DictGraph dict = new DictGraph();
        int first = dict.createEntryNode(IGraph.NODE, "bank");
        int second = dict.createEntryNode(IGraph.NODE, "bank");
        Assert.assertArrayEquals(new int[] {first, second}, dict.getEntry("bank"));
    }

}
