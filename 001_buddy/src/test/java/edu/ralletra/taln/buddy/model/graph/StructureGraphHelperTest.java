/*
 * Round-trips a two-node graph with one relation through writeStructureAsObject and
 * readStructureFromFile, printing it before and after so the two can be compared by eye.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.GraphConverter;
import edu.ralletra.taln.buddy.parser.graph.ParseException;

import java.io.IOException;

import org.junit.Test;

public class StructureGraphHelperTest {

	@Test
	public final void testSerialize() throws ParseException, IOException, ClassNotFoundException {

		StructureGraph graph = StructureGraphHelper.createStructureGraph("name", "type");
		int nodeId1 = StructureGraphHelper.createNode(graph, "node1");
		int nodeId2 = StructureGraphHelper.createNode(graph, "node2");
		StructureGraphHelper.addRelation(graph, nodeId1, nodeId2, "rel");
		System.out.println(GraphConverter.str(graph, "", graph.getStructureType(), graph.getName()));
		
		
		// Relative path, so the file is written to the working directory and left there; the test
		// passes whenever no exception is thrown.
		String filename = "writeStructureTest.data";
		StructureGraphHelper.writeStructureAsObject(graph, filename);
		
		StructureGraph deserializedGraph = StructureGraphHelper.readStructureFromFile(filename);
		
		System.out.println(GraphConverter.str(deserializedGraph, "", deserializedGraph.getStructureType(), deserializedGraph.getName()));
		
	}

}
