package edu.ralletra.taln.buddy.parser.graph;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraphHelper;
import edu.ralletra.taln.buddy.parser.IStructureParserFactory;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.Utils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Reading back what GraphUtils writes, and the position given for malformed input.
 */
public class GraphParserTest {

	/** The blocks of a graph named by their sem values, sorted, so that node ids do not matter. */
	private static List<String> blocks(IGraph graph) throws Exception {
		GraphUtils.GraphToStringConfig config = new GraphUtils.GraphToStringConfig();
		config.namingAttr = "sem";
		config.showIdentifiers = false;
		List<String> blocks = Arrays.asList(GraphUtils.graphToString(graph, config).toString().split("\n\n"));
		blocks.sort(null);
		return blocks;
	}

	@Test
	public final void testWrittenGraphReadsBack() throws Exception {
		StructureGraph graph = StructureGraphHelper.createStructureGraph("S1", "Sem");
		graph.setComment("/* two\n lines */// example\n");
		int bark = StructureGraphHelper.createNode(graph);
		StructureGraphHelper.addAttribute(graph, bark, "sem", "\"bark\"");
		StructureGraphHelper.addAttribute(graph, bark, "tense", "past");
		int dog = StructureGraphHelper.createNode(graph);
		StructureGraphHelper.addAttribute(graph, dog, "sem", "\"dog\"");
		StructureGraphHelper.addRelation(graph, bark, dog, "A1");
		StructureGraphHelper.addPrecedence(graph, dog, bark);
		StructureGraphHelper.addCorreference(graph, dog, bark);
		int clause = StructureGraphHelper.createNode(graph);
		StructureGraphHelper.addAttribute(graph, clause, "sem", "clause");
		StructureGraphHelper.addMember(graph, clause, bark);
		StructureGraphHelper.addMember(graph, clause, dog);
		int correspondence = graph.createNode(IGraph.CORRESPONDENCE);
		graph.createEdge(clause, correspondence);
		graph.createEdge(correspondence, dog);

		String text = GraphUtils.structureGraphToString(graph, "sem");
		// Two structures in one input, the first behind a byte-order mark.
		List<IStructureGraph> read = IStructureParserFactory.parseStruct("\uFEFF" + text + text);

		Assert.assertEquals(2, read.size());
		for (IStructureGraph copy : read) {
			Assert.assertEquals(graph.size(), copy.size());
			Assert.assertEquals("S1", copy.getName());
			Assert.assertEquals("Sem", copy.getStructureType());
			Assert.assertEquals(graph.getComment(), copy.getComment());
			Assert.assertEquals(blocks(graph), blocks(copy));
		}
		Assert.assertTrue(GraphParser.parse(new StringReader("// only a comment\n")).isEmpty());
	}

	/**
	 * In a graph read from text, a member two bubbles down and a node two precedences on are found
	 * by the recursive searches.
	 */
	@Test
	public final void testRecursiveSearches() throws Exception {
		IGraph graph = GraphParser.parse(new StringReader("structure Sem s {\n\"a\":0 { \"b\":1  ~\"b\":1 }\n"
				+ "\"b\":1 { \"c\":2  ~\"c\":2 }\n\"c\":2 {}\n}\n")).get(0);
		// Nodes are numbered as they are met: a 0, b 1, c 4.
		Assert.assertEquals(IGraph.NODE, graph.getType(4));
		Assert.assertNotEquals(-1, Utils.searchPackage(graph, 0, 4, true));
		Assert.assertNotEquals(-1, Utils.searchPrecedence(graph, 0, 4, true));
	}

	@Test
	public final void testMalformedInputGivesPosition() {
		String[][] cases = {
				// input, line and column of the offending token
				{ "structure Sem s {\n  a:0 {\n    b= }\n}", "3", "8" },
				{ "structure Sem s {\n  a:0 { b>c:1 }\n}", "2", "10" },
				{ "structure Sem s {\n  a:0 { b=\"open }\n}", "2", "11" },
				{ "structure Sem s {\n  a:0 { b=1 }\n", "2", "14" },
		};
		for (String[] c : cases) {
			try {
				GraphParser.parse(new StringReader(c[0]));
				Assert.fail("No error for: " + c[0]);
			} catch (ParseException e) {
				Token bad = e.currentToken.next;
				Assert.assertEquals(c[0], c[1] + ":" + c[2], bad.beginLine + ":" + bad.beginColumn);
			}
		}
	}
}
