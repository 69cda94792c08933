/*
 * Checks that IGraphHelper, run on Graph, links two nodes by putting a typed node between them
 * rather than a direct edge. Each test builds a fresh graph through CreateInstance, adds nodes
 * with the helper, then reads back size, types, contents and the in- and out-neighbour arrays.
 * Those arrays are read as the count in element 0 followed by the ids, so one neighbour comes back
 * as {1, id}, and a side with no neighbours gives null. Size counts the in-between nodes as well,
 * so one link between two nodes takes it from 2 to 3.
 */
package edu.ralletra.taln.buddy.model.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Covers IGraphHelper on Graph. Neighbour arrays are expected to hold the count in element 0,
 * followed by the ids, with no spare slots.
 */
public class IGraphHelperTest
{
	/**
	 * Every test gets its graph from here, so returning another IGraph would run the same
	 * expectations against that class.
	 */
	protected IGraph CreateInstance()
	{
		return new Graph();
	}

	@Test
	public final void testSize()
	{
		final IGraph instance = CreateInstance();

		// A new graph starts with no nodes, and each helper call below is expected to add exactly
		// the nodes it creates.
		assertEquals(0, instance.size());

		IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());

		IGraphHelper.createNode(instance);
		assertEquals(2, instance.size());
	}


	@Test
	public final void testIsEmpty()
	{
		final IGraph instance = CreateInstance();

		assertTrue(instance.isEmpty());

		IGraphHelper.createNode(instance);
		assertFalse(instance.isEmpty());
	}


	@Test
	public final void testCreateNode()
	{
		final IGraph instance = CreateInstance();

		final int nodeId = IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());

		// A plain node is expected to have type NODE, which sets it apart from the RELATION,
		// ATTRIBUTE, PACKAGE and CORREFERENCE nodes the later tests check.
		assertEquals(IGraph.NODE, instance.getType(nodeId));
		// A node made without content reads back null. With no edges, both of its lists are null
		// rather than empty.
		assertNull(instance.getContent(nodeId));
		assertArrayEquals(null, instance.getInNodes(nodeId));
		assertArrayEquals(null, instance.getOutNodes(nodeId));
	}


	@Test
	public final void testCreateNodeWithContent()
	{
		final IGraph instance = CreateInstance();

		final String content = "test";

		final int nodeId = IGraphHelper.createNode(instance, content);
		assertEquals(1, instance.size());

		assertEquals(IGraph.NODE, instance.getType(nodeId));
		assertEquals(content, instance.getContent(nodeId));
		assertArrayEquals(null, instance.getInNodes(nodeId));
		assertArrayEquals(null, instance.getOutNodes(nodeId));
	}


	@Test
	public final void testSetNodeContent()
	{
		final IGraph instance = CreateInstance();

		final int nodeId = IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());

		assertEquals(IGraph.NODE, instance.getType(nodeId));
		assertNull(instance.getContent(nodeId));
		assertArrayEquals(null, instance.getInNodes(nodeId));
		assertArrayEquals(null, instance.getOutNodes(nodeId));

		final String content = "test";

		// Setting the label is expected to change only the content: size, type and the null
		// neighbour lists stay as they were, so no extra node is added for the label.
		IGraphHelper.setNodeLabel(instance, nodeId, content);
		assertEquals(1, instance.size());
		assertEquals(IGraph.NODE, instance.getType(nodeId));
		assertEquals(content, instance.getContent(nodeId));
		assertArrayEquals(null, instance.getInNodes(nodeId));
		assertArrayEquals(null, instance.getOutNodes(nodeId));
	}


	@Test
	public final void testAddRelation()
	{
		final IGraph instance = CreateInstance();

		final int sourceNodeId = IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());
		assertArrayEquals(null, instance.getInNodes(sourceNodeId));
		assertArrayEquals(null, instance.getOutNodes(sourceNodeId));

		final int destNodeId = IGraphHelper.createNode(instance);
		assertEquals(2, instance.size());
		assertArrayEquals(null, instance.getInNodes(destNodeId));
		assertArrayEquals(null, instance.getOutNodes(destNodeId));

		final String content = "test";

		IGraphHelper.addRelation(instance, sourceNodeId, destNodeId, content);
		// The size going from 2 to 3 shows that the relation is stored as its own node between
		// source and destination, not as a direct edge.
		assertEquals(3, instance.size());
		// The source only gains an out-edge, so its in-list stays null.
		assertArrayEquals(null, instance.getInNodes(sourceNodeId));

		final int[] sourceOutNodes = instance.getOutNodes(sourceNodeId);
		// Length 2 is the count slot plus one entry, so the relation node sits at index 1.
		assertEquals(2, sourceOutNodes.length);

		// The id is read from index 1 because index 0 holds the count.
		final int relationNodeId = sourceOutNodes[1];

		assertEquals(IGraph.RELATION, instance.getType(relationNodeId));
		assertEquals(content, instance.getContent(relationNodeId));

		// The expected list is count 1, then the source id.
		final int[] relationInNodes = {1, sourceNodeId};
		// assertArrayEquals also compares lengths, so any slot beyond the count would make this
		// fail.
		assertArrayEquals(relationInNodes, instance.getInNodes(relationNodeId));

		final int[] relationOutNodes = {1, destNodeId};
		assertArrayEquals(relationOutNodes, instance.getOutNodes(relationNodeId));

		// The destination's in-list holds the relation node, not the source, so getting from
		// destination back to source takes two hops.
		final int[] destinationInNodes = {1, relationNodeId};
		assertArrayEquals(destinationInNodes, instance.getInNodes(destNodeId));
		assertArrayEquals(null, instance.getOutNodes(destNodeId));
	}


	@Test
	public final void testAddAttribute()
	{
		final IGraph instance = CreateInstance();

		final int nodeId = IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());
		assertArrayEquals(null, instance.getInNodes(nodeId));
		assertArrayEquals(null, instance.getOutNodes(nodeId));

		final String attrName = "name";
		final String attrValue = "value";

		IGraphHelper.addAttribute(instance, nodeId, attrName, attrValue);
		// Two nodes are added, one for the name and one for the value.
		assertEquals(3, instance.size());
		assertArrayEquals(null, instance.getInNodes(nodeId));

		final int[] nodeOutNodes = instance.getOutNodes(nodeId);
		assertEquals(2, nodeOutNodes.length);

		// This is the first link in the chain node, attribute, value, where the attribute node
		// holds the name as its content.
		final int attrNodeId = nodeOutNodes[1];

		assertEquals(IGraph.ATTRIBUTE, instance.getType(attrNodeId));
		assertEquals(attrName, instance.getContent(attrNodeId));

		final int[] attrInNodes = {1, nodeId};
		assertArrayEquals(attrInNodes, instance.getInNodes(attrNodeId));

		final int[] attrOutNodes = instance.getOutNodes(attrNodeId);
		assertEquals(2, attrOutNodes.length);

		// The value node is reached through the single out-entry of the attribute node.
		final int valueNodeId = attrOutNodes[1];
		assertEquals(IGraph.VALUE, instance.getType(valueNodeId));
		assertEquals(attrValue, instance.getContent(valueNodeId));

		final int[] valueInNodes = {1, attrNodeId};
		assertArrayEquals(valueInNodes, instance.getInNodes(valueNodeId));
		// The value node ends the chain, so its out-list is null.
		assertArrayEquals(null, instance.getOutNodes(valueNodeId));
	}


	@Test
	public final void testAddMember()
	{
		final IGraph instance = CreateInstance();

		final int nodeId = IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());
		assertArrayEquals(null, instance.getInNodes(nodeId));
		assertArrayEquals(null, instance.getOutNodes(nodeId));

		final int memberNodeId = IGraphHelper.createNode(instance);
		assertEquals(2, instance.size());
		assertArrayEquals(null, instance.getInNodes(memberNodeId));
		assertArrayEquals(null, instance.getOutNodes(memberNodeId));

		IGraphHelper.addMember(instance, nodeId, memberNodeId);
		// Only the package node is added; the member link runs through it.
		assertEquals(3, instance.size());
		assertArrayEquals(null, instance.getInNodes(nodeId));

		final int[] nodeOutNodes = instance.getOutNodes(nodeId);
		assertEquals(2, nodeOutNodes.length);

		final int packageNodeId = nodeOutNodes[1];

		// The link node is expected to have type PACKAGE, so the owner reaches its member through
		// it.
		assertEquals(IGraph.PACKAGE, instance.getType(packageNodeId));
		// Package nodes carry no content.
		assertNull(instance.getContent(packageNodeId));

		final int[] packageInNodes = {1, nodeId};
		assertArrayEquals(packageInNodes, instance.getInNodes(packageNodeId));

		final int[] packageOutNodes = {1, memberNodeId};
		assertArrayEquals(packageOutNodes, instance.getOutNodes(packageNodeId));

		// The member's in-list names the package node, so the path from owner to member is owner,
		// package, member.
		final int[] memberInNodes = {1, packageNodeId};
		assertArrayEquals(memberInNodes, instance.getInNodes(memberNodeId));
		assertArrayEquals(null, instance.getOutNodes(memberNodeId));
	}


	@Test
	public final void testAddCorreference()
	{
		final IGraph instance = CreateInstance();

		final int nodeId1 = IGraphHelper.createNode(instance);
		assertEquals(1, instance.size());
		assertArrayEquals(null, instance.getInNodes(nodeId1));
		assertArrayEquals(null, instance.getOutNodes(nodeId1));

		final int nodeId2 = IGraphHelper.createNode(instance);
		assertEquals(2, instance.size());
		assertArrayEquals(null, instance.getInNodes(nodeId2));
		assertArrayEquals(null, instance.getOutNodes(nodeId2));

		// Argument order matters: nodeId1 becomes the source and nodeId2 the target, as the out-
		// and in-lists checked below show.
		IGraphHelper.addCorreference(instance, nodeId1, nodeId2);
		assertEquals(3, instance.size());

		// The coreference runs from node1 to node2, like a relation without a label.
		assertArrayEquals(null, instance.getInNodes(nodeId1));

		final int[] node1OutNodes = instance.getOutNodes(nodeId1);
		assertEquals(2, node1OutNodes.length);

		final int correfNodeId = node1OutNodes[1];

		assertEquals(IGraph.CORREFERENCE, instance.getType(correfNodeId));
		assertNull(instance.getContent(correfNodeId));

		// Only the lengths are checked here, so the test fixes that the coreference node has one
		// neighbour on each side without naming them.
		assertEquals(2, instance.getInNodes(correfNodeId).length);
		assertEquals(2, instance.getOutNodes(correfNodeId).length);

		final int[] node2InNodes = {1, correfNodeId};
		assertArrayEquals(node2InNodes, instance.getInNodes(nodeId2));
		// nodeId2 gains only an in-edge, so the coreference is stored in one direction, and node1
		// is not reachable from node2.
		assertArrayEquals(null, instance.getOutNodes(nodeId2));
	}
}
