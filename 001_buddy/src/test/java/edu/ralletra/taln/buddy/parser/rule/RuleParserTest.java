/*
 * Parses rule text against two declared levels and checks the result at three depths: the node,
 * type and edge layout of the rule graph through shape, the expression tree over its node ids
 * through nodes and part, and the message and position of each parse error. The last tests compile
 * parsed rules with Automata.generateAutomatas, apply them to a three-node graph through
 * BasicProcessor and compare a sorted text form of the result. Node ids in the expected strings
 * follow the order in which the parser meets elements, so a change in creation order breaks most
 * assertions here.
 */
package edu.ralletra.taln.buddy.parser.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ralletra.taln.buddy.BasicProcessor;
import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.expression.AndExpression;
import edu.ralletra.taln.buddy.model.expression.CompareExpression;
import edu.ralletra.taln.buddy.model.expression.ContentExpression;
import edu.ralletra.taln.buddy.model.expression.DictExpression;
import edu.ralletra.taln.buddy.model.expression.ExistsExpression;
import edu.ralletra.taln.buddy.model.expression.Expression;
import edu.ralletra.taln.buddy.model.expression.ForAnyExpression;
import edu.ralletra.taln.buddy.model.expression.MultiExpression;
import edu.ralletra.taln.buddy.model.expression.NotExpression;
import edu.ralletra.taln.buddy.model.expression.OrExpression;
import edu.ralletra.taln.buddy.model.expression.SharpExpression;
import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IGraphHelper;
import edu.ralletra.taln.buddy.model.graph.StructureGraph;
import edu.ralletra.taln.buddy.model.graph.StructureGraphHelper;
import edu.ralletra.taln.buddy.model.project.IProject;
import edu.ralletra.taln.buddy.model.project.LevelInfo;
import edu.ralletra.taln.buddy.util.GraphUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Each construct of the rule language parses to the rule graph and expressions the automaton
 * factory reads; errors carry a position; parsed rules run through {@link BasicProcessor}.
 */
public class RuleParserTest {

	private static List<Rule> parse(String text) throws ParseException {
		// Only these two levels exist for every parse here, so any other level name fails, as in
		// testUnknownLevel; the second argument is the level's main attribute, read back as slex
		// in testHeader.
		LevelInfo levels = new LevelInfo();
		levels.addLevel("SSynt", "slex");
		levels.addLevel("DSynt", "dlex");
		return RuleParser.parse(new StringReader(text), levels);
	}

	/** One rule from its left and right section bodies. */
	private static Rule rule(String left, String right) throws ParseException {
		return parse("SSynt<=>DSynt r [ leftside = [ " + left + " ] rightside = [ " + right + " ] ]").get(0);
	}

	/** "id:type(hex):content" per node, with ">target" per out-edge, in id order. */
	private static String shape(Rule r) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < r.size(); i++) {
			b.append(i).append(':').append(Integer.toHexString(r.getType(i))).append(':').append(r.getContent(i));
			int[] out = r.getOutNodes(i);
			// out[0] holds the number of targets, which follow from out[1]; the null test covers
			// nodes with no array.
			for (int j = 1; out != null && j <= out[0]; j++) {
				b.append('>').append(out[j]);
			}
			b.append(' ');
		}
		return b.toString().trim();
	}

	private static String nodes(Expression e) {
		// The TreeSet sorts and drops repeats, so the order getNodes returns does not matter; an
		// expression that is not a ContentExpression fails here with a ClassCastException.
		return new TreeSet<Integer>(((ContentExpression) e).getNodes()).toString();
	}

	private static Expression part(Expression e, int i) {
		return ((MultiExpression) e).getExpression(i);
	}

	private static void assertError(String text, String message, int line, int column) {
		try {
			parse(text);
			fail("no ParseException");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			// The trailing period keeps a column such as 2 from matching inside 26.
			assertTrue(e.getMessage(), e.getMessage().contains("line " + line + ", column " + column + "."));
			assertNotNull(e.currentToken);
		}
	}

	// ---- header and sections

	@Test
	public void testHeader() throws ParseException {
		List<Rule> rules = parse("// not a rule comment\n"
				+ "/** Base rule. */\nSSynt<=>DSynt base [ leftside = [ ?X{} ]\n  rightside = [] ]\n"
				+ "/* plain */ excluded DSynt<=>SSynt \"second one\" : base\n"
				+ "[ leftside = [\n\t?X{ a = 1 } ] mixed = [ ] ]");
		assertEquals(2, rules.size());
		Rule base = rules.get(0);
		Rule second = rules.get(1);
		assertEquals("base", base.getName());
		assertEquals("Base rule.", base.getComments());
		assertEquals("SSynt", base.getSourceLevel().getName());
		assertEquals("DSynt", base.getTargetLevel().getName());
		assertFalse(base.isExcluded());
		// An empty rightside gives no expression but keeps its text "", while the second rule,
		// which has no rightside at all, gives null text.
		assertNull(base.getRight());
		assertEquals(" ?X{} ", base.getLeftAsString());
		assertEquals("", base.getRightAsString());

		assertEquals("second one", second.getName());
		assertNull(second.getComments());
		assertTrue(second.isExcluded());
		assertSame(base, second.getParent());
		assertEquals("slex", second.getTargetLevel().getMainAttr());
		assertEquals("\n\t?X{ a = 1 } ", second.getLeftAsString());
		assertEquals(" ", second.getMixedAsString());
		assertNull(second.getRightAsString());
	}

	@Test
	public void testEmptyLeftSideIsKept() throws ParseException {
		Rule r = parse("SSynt<=>DSynt r [ rightside = [ ?Y{} ] ]").get(0);
		// With no leftside the left expression is null, yet the right one still holds node 0.
		assertNull(r.getLeft());
		assertEquals("[0]", nodes(r.getRight()));
	}

	// ---- node blocks, relations, attributes, variables

	@Test
	public void testNodeBlock() throws ParseException {
		Rule r = rule("?X{ quasi-subj-> ?Y{ num = \"pl\" }, ?r<- ?Z{} a = ?V.pos b = 3 c = N d = #?V+s# ?X2{} }", "");
		// Values are created before their attributes (2 before 3), an incoming ?r<- runs from ?Z
		// through 6 to ?X, the nested ?X2 with no relation is linked through node 16 of type 4,
		// and values such as ?V.pos and #?V+s# are kept verbatim.
		assertEquals("0:0:?X>16>4>8>10>12>14 1:0:?Y>3 2:3:\"pl\" 3:2:num>2 4:1:quasi-subj>1 5:0:?Z>6 6:1:?r>0"
				+ " 7:3:?V.pos 8:2:a>7 9:3:3 10:2:b>9 11:3:N 12:2:c>11 13:3:#?V+s# 14:2:d>13 15:0:?X2 16:4:null>15",
				shape(r));
		// one ContentExpression holds the whole connected block
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16]", nodes(r.getLeft()));
		// one scope code per left-side block, on its relations and attributes
		assertEquals(r.getScopeCode(4), r.getScopeCode(6));
		// Relations and attributes of ?X share one code, the num attribute of the nested ?Y block
		// has another, and the node itself has none.
		assertEquals(r.getScopeCode(4), r.getScopeCode(14));
		assertTrue(r.getScopeCode(3) != r.getScopeCode(4));
		assertFalse(r.hasScopeCode(0));
	}

	@Test
	public void testVariablesOneNodePerSide() throws ParseException {
		Rule r = rule("?X{ a = ?A } ?X{ b-> ?Y{} } & ?Y{}", "?X{ <=> ?X } ?X{ c = ?A }");
		// A variable is one node per side: both left ?X blocks are node 0 and both right ones node
		// 5, the right ?A gets its own value node 7, and right-side types carry 0x20, with <=>
		// (26) pointing back to left node 0.
		assertEquals("0:0:?X>2>4 1:3:?A 2:2:a>1 3:0:?Y 4:1:b>3 5:20:?X>6>8 6:26:null>0 7:23:?A 8:22:c>7", shape(r));
		Expression left = r.getLeft();
		assertTrue(left instanceof AndExpression);
		assertEquals(3, ((AndExpression) left).expressionCount());
		// Each block, and the one after &, is its own part; the standalone ?Y reuses node 3.
		assertEquals("[0, 1, 2]", nodes(part(left, 0)));
		assertEquals("[0, 3, 4]", nodes(part(left, 1)));
		assertEquals("[3]", nodes(part(left, 2)));
		// the correspondence's left node is in the right expression
		assertEquals("[0, 5, 6]", nodes(part(r.getRight(), 0)));
	}

	@Test
	public void testElementsAndSides() throws ParseException {
		Rule r = rule("c:?X{ c:subj+-> ?Y{} }", "rc:?A{ rc:<=> ?X  <-> ?B{} ~ rc:?C{ <=> ?Y } }");
		// c: adds 0x10 on the left (10, 11) and rc: makes a right-side element 30; <=> is 26, or
		// 36 under rc:, <-> is 27 and ~ is 28.
		assertEquals("0:10:?X>2 1:0:?Y 2:11:subj>1 3:30:?A>4>6>9 4:36:null>0 5:20:?B 6:27:null>5 7:30:?C>8"
				+ " 8:26:null>1 9:28:null>7", shape(r));
		// The + in subj+-> marks relation node 2 as recursive.
		assertTrue(r.isRecursiveNode(2));
		// The right expression reaches left nodes 0 and 1 through its correspondences, but not the
		// left relation 2.
		assertEquals("[0, 1, 3, 4, 5, 6, 7, 8, 9]", nodes(r.getRight()));
	}

	// ---- expressions

	@Test
	public void testTopLevelExpressions() throws ParseException {
		Rule r = rule("?X{} ( ?X{ a = 1 } | ?X{ a = 2 } ) ( ?X{ b = 1 } || ?X{ b = 2 } ) !?X{ c = 1 }"
				+ " exists ( ?X{ d = 1 } ) ?X.e > 2, 3 < #?X.f+1# #res::?X.g# ?X.h == N lex:?L{ gp{ I{ prep = ?P } } }", "");
		AndExpression and = (AndExpression) r.getLeft();
		// The comma splits the two comparisons, giving ten parts in order: block, |, ||, !,
		// exists, >, <, #...#, == and the dictionary lookup.
		assertEquals(10, and.expressionCount());
		OrExpression or = (OrExpression) and.getExpression(1);
		assertEquals("[0, 1, 2]", nodes(or.getExpression(0)));
		assertEquals("[0, 3, 4]", nodes(or.getExpression(1)));
		// A || group becomes a ForAnyExpression, which takes ids 5 to 8.
		assertTrue(and.getExpression(2) instanceof ForAnyExpression);
		assertEquals("[0, 9, 10]", nodes(((NotExpression) and.getExpression(3)).getExpression()));
		assertEquals("[0, 11, 12]", nodes(((ExistsExpression) and.getExpression(4)).getExpression()));
		CompareExpression gt = (CompareExpression) and.getExpression(5);
		assertEquals(">", gt.getSymbol());
		assertEquals("?X.e", IndexedMap.get(gt.getValueLeftId()));
		assertEquals("2", IndexedMap.get(gt.getValueRightId()));
		CompareExpression lt = (CompareExpression) and.getExpression(6);
		assertEquals("<", lt.getSymbol());
		// 3 < #?X.f+1# keeps 3 on the left; operands are stored as ids resolved through
		// IndexedMap.
		assertEquals("#?X.f+1#", IndexedMap.get(lt.getValueRightId()));
		assertEquals("#res::?X.g#", ((SharpExpression) and.getExpression(7)).getStatement());
		assertEquals("N", IndexedMap.get(((CompareExpression) and.getExpression(8)).getValueRightId()));
		DictExpression dict = (DictExpression) and.getExpression(9);
		assertEquals("lex", IndexedMap.get(dict.getName()));
		List<String> path = new ArrayList<String>();
		for (int n : dict.getNodeList()) {
			assertEquals(IGraph.MASK, r.getType(n));
			path.add(r.getContent(n));
		}
		// The dictionary path is stored as MASK nodes, one per variable and attribute along
		// lex:?L{ gp{ I{ prep = ?P } } }.
		assertEquals("[?L, gp, I, prep, ?P]", path.toString());
	}

	@Test
	public void testGroupsInsideABlock() throws ParseException {
		Rule r = rule("?X{ a = 1 ( b = 1 | c-> ?Y{} ) ! ( d = 1 ) exists ( e = 1 || f = 1 ) ( g = 1 ) }", "");
		ContentExpression block = (ContentExpression) r.getLeft();
		assertEquals("[0, 1, 2]", nodes(block));
		// The block keeps ?X, a and its value; its four groups become sub-expressions, each
		// restarting from node 0.
		assertEquals(4, block.expressionCount());
		// every branch holds the enclosing node, to be expanded from it
		OrExpression or = (OrExpression) block.getExpression(0);
		assertEquals("[0, 3, 4]", nodes(or.getExpression(0)));
		assertEquals("[0, 5, 6]", nodes(or.getExpression(1)));
		assertEquals("[0, 7, 8]", nodes(((NotExpression) block.getExpression(1)).getExpression()));
		// The || inside exists becomes a ForAnyExpression too, on ids 9 to 12.
		assertTrue(((ExistsExpression) block.getExpression(2)).getExpression() instanceof ForAnyExpression);
		assertEquals("[0, 13, 14]", nodes(block.getExpression(3)));
		// a group shares its block's scope code
		assertEquals(r.getScopeCode(2), r.getScopeCode(8));
	}

	@Test
	public void testPrintedAndSideNodes() throws ParseException {
		Rule r = rule("?X{ c:a = 1 } exists ( ?X{ d = 1 } )", "");
		AndExpression and = (AndExpression) r.getLeft();
		ContentExpression block = (ContentExpression) and.getExpression(0);
		// the context attribute and its value
		assertTrue(block.hasSideNodes(r, Rule.CONTEXT));
		// Only the c: attribute a and its value are context nodes; nothing here is right-side.
		assertFalse(block.hasSideNodes(r, Rule.RIGHTSIDE));
		ExistsExpression exists = (ExistsExpression) and.getExpression(1);
		String inner = exists.getExpression().toStringBuffer(new StringBuffer(), r).toString();
		// An exists expression prints as " ue ", its id, " exists ", then its inner expression's
		// text.
		assertEquals(" ue " + exists.id + " exists " + inner, exists.toStringBuffer(new StringBuffer(), r).toString());
	}

	// ---- errors

	@Test
	public void testMissingBrace() {
		// The block is never closed, so the error falls on the ] at column 26.
		assertError("SSynt<=>DSynt r\n[ leftside = [ ?X{ a = 1 ]\n]", "Encountered", 2, 26);
	}

	@Test
	public void testUnknownLevel() {
		// Column 9 is where Morph starts, after the eight characters of "SSynt<=>".
		assertError("SSynt<=>Morph r [ ]", "Unknown level 'Morph'", 1, 9);
	}

	@Test
	public void testUndeclaredLeftVariable() {
		// Right-side variables must be bound on the left: ?X.a passes because ?X is declared, and
		// each error points at the undeclared variable.
		assertError("SSynt<=>DSynt r [ leftside = [ ?X{ a = ?A } ]\n rightside = [ ?Y{ <=> ?X b = ?B } ] ]",
				"Variable ?B is not declared", 2, 31);
		assertError("SSynt<=>DSynt r [ leftside = [ ?X{} ]\n rightside = [ ?Y{ <=> ?Z } ] ]",
				"Variable ?Z is not declared", 2, 24);
		assertError("SSynt<=>DSynt r [ leftside = [ ?X{} ] rightside = [ ?Y{ <=> ?X b = ?X.a c = ?D } ] ]",
				"Variable ?D is not declared", 1, 77);
	}

	@Test
	public void testUnknownCharacter() {
		// $ matches no token, so it is reported as a lexical error at column 40.
		assertError("SSynt<=>DSynt r [ leftside = [ ?X{ a = $ } ] ]", "Lexical error", 1, 40);
	}

	@Test
	public void testWrongSidePrefix() {
		// The c: prefix is refused on the right side; rc: is the right-side form, as used in COPY.
		assertError("SSynt<=>DSynt r [ leftside = [ ?X{} ] rightside = [ c:?Y{} ] ]", "'c:' is not allowed", 1, 53);
	}

	// ---- rules run on a graph

	/** The "copy" grammar of the README: every node, attribute and relation carried over. */
	private static final String COPY = "/** Copies every node. */\n"
			+ "SSynt<=>SSynt copy_node\n"
			+ "[\n"
			+ "  leftside = [ ?X{} ]\n"
			+ "  rightside = [ ?X{ <=> ?X } ]\n"
			+ "]\n"
			+ "\n"
			+ "/** Copies every attribute onto the copy of its node. */\n"
			+ "SSynt<=>SSynt copy_attribute\n"
			+ "[\n"
			+ "  leftside = [ c:?X{ c:?a = ?v } ]\n"
			+ "  rightside = [ rc:?X{ rc:<=> ?X  ?a = ?v } ]\n"
			+ "]\n"
			+ "\n"
			+ "/** Copies every relation between the copies of its ends. */\n"
			+ "SSynt<=>SSynt copy_relation\n"
			+ "[\n"
			+ "  leftside = [ c:?G{ c:?r-> c:?D{} } ]\n"
			+ "  rightside = [ rc:?G{ rc:<=> ?G  ?r-> rc:?D{ rc:<=> ?D } } ]\n"
			+ "]\n";

	/**
	 * Three nodes, bark subj-> dog det-> the, each named by slex, which run uses as the naming
	 * attribute.
	 */
	private static StructureGraph graph() {
		StructureGraph g = StructureGraphHelper.createStructureGraph("s", "SSynt");
		int bark = StructureGraphHelper.createNode(g, "n0");
		int dog = StructureGraphHelper.createNode(g, "n1");
		int the = StructureGraphHelper.createNode(g, "n2");
		StructureGraphHelper.addAttribute(g, bark, "slex", "\"bark\"");
		StructureGraphHelper.addAttribute(g, bark, "num", "\"sg\"");
		StructureGraphHelper.addAttribute(g, dog, "slex", "\"dog\"");
		StructureGraphHelper.addAttribute(g, dog, "num", "\"pl\"");
		StructureGraphHelper.addAttribute(g, the, "slex", "\"the\"");
		StructureGraphHelper.addRelation(g, bark, dog, "subj");
		StructureGraphHelper.addRelation(g, dog, the, "det");
		return g;
	}

	private static String run(String rules, Map<String, Object> resources) throws Exception {
		IProject.Ruleset ruleset = new IProject.Ruleset();
		ruleset.setName("test");
		ruleset.setRules(parse(rules));
		// The ruleset's levels come from its first rule only.
		ruleset.setInputType(ruleset.getRules().get(0).getSourceLevel());
		ruleset.setOutputType(ruleset.getRules().get(0).getTargetLevel());
		// Resources may be null when no rule reads a dictionary, as testCopyGrammar shows;
		// otherwise each dictionary is keyed by the name rules write before ':'.
		IGraph out = new BasicProcessor(Automata.generateAutomatas(Collections.singletonList(ruleset), resources, false), 50)
				.processGraph(graph());
		GraphUtils.GraphToStringConfig config = new GraphUtils.GraphToStringConfig();
		config.namingAttr = "slex";
		config.indent = null;
		config.showIdentifiers = false;
		// one line per node, items sorted, lines sorted: the output order is not the point
		List<String> lines = new ArrayList<String>();
		for (String line : GraphUtils.graphToString(out, config).toString().split("\n")) {
			// Items between the braces are sorted within each line and the lines sorted too, so
			// neither node nor attribute order affects the result; this relies on one node per
			// line with items split by single spaces.
			String[] items = line.substring(line.indexOf('{') + 1, line.lastIndexOf('}')).trim().split(" ");
			Arrays.sort(items);
			lines.add(line.substring(0, line.indexOf('{')) + String.join(" ", items));
		}
		Collections.sort(lines);
		return String.join("\n", lines);
	}

	@Test
	public void testCopyGrammar() throws Exception {
		assertEquals("\"bark\" num=\"sg\" slex=\"bark\" subj->\"dog\"\n"
				+ "\"dog\" det->\"the\" num=\"pl\" slex=\"dog\"\n"
				+ "\"the\" slex=\"the\"", run(COPY, null));
	}

	@Test
	public void testConditionsRun() throws Exception {
		DictGraph lex = new DictGraph();
		lex.setName("lex");
		// The entry key keeps its quotes, matching the quoted slex value bound to ?L.
		IGraphHelper.addAttribute(lex, lex.createEntryNode(IGraph.NODE, "\"dog\""), "pos", "\"N\"");
		Map<String, Object> resources = new HashMap<String, Object>();
		resources.put("lex", lex);
		// Only dog passes: bark's num is "sg" and the has no num, while dog has a det out-edge and
		// an incoming subj, so either branch matches; pos comes from the lexicon, #?L+s# gives
		// "dogs", and with no copy rules no other node is output.
		assertEquals("\"dogs\" pos=\"N\" slex=\"dogs\"", run("SSynt<=>SSynt r [\n"
				+ "  leftside = [ ?X{ slex = ?L num = ?N ( det-> ?D{} | subj<- ?H{} ) } ?N == \"pl\" lex:?L{ pos = ?P } ]\n"
				+ "  rightside = [ ?Y{ <=> ?X slex = #?L+s# pos = ?P } ] ]", resources));
	}
}
