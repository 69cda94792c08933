package edu.ralletra.taln.buddy.model.graph;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit 4 tests for DictGraph; each annotated method runs as its own test.
 */
public class DictGraphTest {

    @Test
    public void testDictGraph() {
        Assert.fail("Not yet implemented");
    }

    @Test
    public void testCreateEntryNode() {
        Assert.fail("Not yet implemented");
    }

}
