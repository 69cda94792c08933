package edu.ralletra.taln.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ralletra.taln.buddy.algorithm.Correlator;
import edu.ralletra.taln.buddy.algorithm.MatchInstance;
import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.algorithm.NewBuilder;
import edu.ralletra.taln.buddy.algorithm.NewCluster;
import edu.ralletra.taln.buddy.algorithm.RecursiveMatcher;
import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.project.BasicProject;
import edu.ralletra.taln.buddy.model.project.IProject;
import edu.ralletra.taln.buddy.model.project.LevelInfo;
import edu.ralletra.taln.buddy.parser.IStructureParserFactory;
import edu.ralletra.taln.buddy.parser.rule.RuleParser;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

/**
 * The engine's branches: rules parsed from text run through {@link BasicProcessor}
 * on a parsed .str graph, as a project runs them.
 */
public class BasicProcessorTest {

    /** bark(V) -subj-> dog(N, pl) -det-> the, dog -mod-> big(A) -mod-> very(A); bark -obj-> cat(N, sg). */
    static final String STR = "structure SSynt s {\n"
            + "\"bark\":0 { slex=\"bark\" pos=\"V\" n=\"3\" subj->\"dog\":1 obj->\"cat\":2 }\n"
            + "\"dog\":1 { slex=\"dog\" pos=\"N\" num=\"pl\" n=\"1\" det->\"the\":3 mod->\"big\":4 }\n"
            + "\"cat\":2 { slex=\"cat\" pos=\"N\" num=\"sg\" n=\"2\" }\n"
            + "\"the\":3 { slex=\"the\" pos=\"D\" }\n"
            + "\"big\":4 { slex=\"big\" pos=\"A\" mod->\"very\":5 }\n"
            + "\"very\":5 { slex=\"very\" pos=\"A\" }\n}\n";

    /** The automata of the rules, named "test", as a project builds them. */
    static LinkedHashMap<String, Automata> automata(String rules, boolean allowOverlaps) throws Exception {
        BaseConfiguration config = new BaseConfiguration();
        config.addProperty("level.SSynt", "slex");
        config.addProperty("level.DSynt", "dlex");
        IProject.Ruleset ruleset = new IProject.Ruleset();
        ruleset.setName("test");
        ruleset.setRules(RuleParser.parse(new StringReader(rules), LevelInfo.loadFromProperties(config)));
        ruleset.setInputType(ruleset.getRules().get(0).getSourceLevel());
        ruleset.setOutputType(ruleset.getRules().get(0).getTargetLevel());
        BasicProject project = new BasicProject();
        project.setRulesets(Collections.singletonList(ruleset));
        project.setAllowOverlaps(allowOverlaps);
        return project.getAutomataMap();
    }

    /**
     * Runs the rules on the graph as a project does; gives one line per output node, its items
     * sorted, the lines sorted.
     */
    static String run(String rules, boolean allowOverlaps, String str) throws Exception {
        IGraph out = new BasicProcessor(automata(rules, allowOverlaps), 50).processGraph(IStructureParserFactory.parseStruct(str).get(0));
        GraphUtils.GraphToStringConfig show = new GraphUtils.GraphToStringConfig();
        show.namingAttr = "dlex";
        show.indent = null;
        show.showIdentifiers = false;
        List<String> lines = new ArrayList<String>();
        for (String line : GraphUtils.graphToString(out, show).toString().split("\n")) {
            String[] items = line.substring(line.indexOf('{') + 1, line.lastIndexOf('}')).trim().split(" ");
            Arrays.sort(items);
            lines.add(String.join(" ", items));
        }
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    static String run(String rules, boolean allowOverlaps) throws Exception {
        return run(rules, allowOverlaps, STR);
    }

    static String run(String rules) throws Exception {
        return run(rules, false);
    }

    /** A rule copying each ?X its left side matches, with dlex = ?L. */
    static String copy(String left) throws Exception {
        return run("SSynt<=>DSynt r [ leftside = [ " + left + " ] rightside = [ ?Y{ <=> ?X dlex = ?L } ] ]");
    }

    @Test
    public void testConditions() throws Exception {
        // compare, numeric on quoted values
        assertEquals("dlex=\"bark\"\ndlex=\"cat\"", copy("?X{ slex = ?L n = ?N } ?N > 1"));
        assertEquals("dlex=\"dog\"", copy("?X{ slex = ?L n = ?N } ?N < 2"));
        // not, inside a block and over a block
        assertEquals("dlex=\"bark\"\ndlex=\"big\"\ndlex=\"cat\"\ndlex=\"the\"\ndlex=\"very\"", copy("?X{ slex = ?L !( det-> ?D{} ) }"));
        assertEquals("dlex=\"bark\"\ndlex=\"big\"\ndlex=\"the\"\ndlex=\"very\"", copy("?X{ slex = ?L } !?X{ pos = \"N\" }"));
        assertEquals("dlex=\"dog\"", copy("?X{ slex = ?L exists ( det-> ?D{} ) }"));
        // or: dog holds only the second branch
        assertEquals("dlex=\"cat\"\ndlex=\"dog\"", copy("?X{ slex = ?L ( num = \"sg\" | det-> ?D{} ) }"));
        // or keeps the first branch that holds, for-any every one
        String names = "dlex=\"bark\"\ndlex=\"big\"\ndlex=\"cat\"\ndlex=\"dog\"\ndlex=\"the\"\ndlex=\"very\"";
        assertEquals(names, copy("?X{ ( slex = ?L | pos = ?L ) }"));
        assertEquals("dlex=\"A\"\ndlex=\"A\"\ndlex=\"D\"\ndlex=\"N\"\ndlex=\"N\"\ndlex=\"V\"\n" + names, copy("?X{ ( slex = ?L || pos = ?L ) }"));
    }

    /** A rule copying the nouns; the second rule's left side is context. */
    static final String NOUNS = "SSynt<=>DSynt a [ leftside = [ ?X{ pos = \"N\" slex = ?L } ] rightside = [ ?Y{ <=> ?X dlex = ?L } ] ]\n"
            + "SSynt<=>DSynt b [ leftside = [ c:?X{} ] rightside = [ ";

    @Test
    public void testContextAndRightSideConditions() throws Exception {
        // rc: nodes are not built: the rule waits for the copy of ?X, and applies only where it exists
        assertEquals("dlex=\"cat\" seen=\"yes\"\ndlex=\"dog\" seen=\"yes\"", run(NOUNS + "rc:?Y{ rc:<=> ?X seen = \"yes\" } ] ]"));
        // and where its rc: attribute holds
        assertEquals("dlex=\"cat\"\ndlex=\"dog\" seen=\"yes\"", run(NOUNS + "rc:?Y{ rc:<=> ?X rc:dlex = \"dog\" seen = \"yes\" } ] ]"));
    }

    /** Two rules claiming bark, the first node of the graph; the second one's left side is given. */
    static String overlap(String left, boolean allowOverlaps) throws Exception {
        return run("SSynt<=>DSynt a [ leftside = [ ?X{ pos = \"V\" } ] rightside = [ ?Y{ <=> ?X dlex = \"a\" } ] ]\n"
                + "SSynt<=>DSynt b [ leftside = [ " + left + " ] rightside = [ ?Y{ <=> ?X dlex = \"b\" } ] ]", allowOverlaps);
    }

    @Test
    public void testOverlaps() throws Exception {
        try {
            overlap("?X{ slex = \"bark\" }", false);
            fail("no MatchOverlapException");
        } catch (MatchOverlapException e) {
            // the matcher hands it on unwrapped, tagged with the grammar that failed
            assertEquals("test", e.getAutomata().getName());
        }
        assertEquals("dlex=\"a\"\ndlex=\"b\"", overlap("?X{ slex = \"bark\" }", true));
        assertEquals("dlex=\"a\"\ndlex=\"b\"", overlap("c:?X{ c:slex = \"bark\" }", false));
    }

    @Test
    public void testCorrespondences() throws Exception {
        // right nodes of two rules corresponding to one left node are one node, with the relation
        // between the copies of its ends
        assertEquals("agent->\"dog\" dlex=\"bark\" p=\"V\"\ndlex=\"big\" p=\"A\"\ndlex=\"cat\" p=\"N\"\ndlex=\"dog\" p=\"N\"\n"
                + "dlex=\"the\" p=\"D\"\ndlex=\"very\" p=\"A\"",
                run("SSynt<=>DSynt a [ leftside = [ ?X{ slex = ?L } ] rightside = [ ?Y{ <=> ?X dlex = ?L } ] ]\n"
                        + "SSynt<=>DSynt b [ leftside = [ c:?X{ c:pos = ?P } ] rightside = [ ?Y{ <=> ?X p = ?P } ] ]\n"
                        + "SSynt<=>DSynt c [ leftside = [ c:?X{ c:subj-> c:?Z{} } ] rightside = [ ?Y{ <=> ?X agent-> ?W{ <=> ?Z } } ] ]"));
    }

    @Test
    public void testDotSyntax() throws Exception {
        assertEquals("dlex=\"cat\"\ndlex=\"dog\"", copy("?X{ slex = ?L } ?X.n < 3"));
        assertEquals("dlex=\"big\"", copy("?X{ slex = ?L mod-> ?Z{ pos = ?P } } ?P == ?X.pos"));
        assertEquals("dlex=\"bark\" p=\"V\" q=\"pl\"",
                run("SSynt<=>DSynt r [ leftside = [ ?X{ slex = ?L subj-> ?Z{} } ] rightside = [ ?Y{ <=> ?X dlex = ?L p = ?X.pos q = ?Z.num } ] ]"));
    }

    @Test(timeout = 20000)
    public void testRecursiveRelations() throws Exception {
        // one step or more along mod, both ways; a right node without correspondence is new per match
        String rule = "SSynt<=>DSynt r [ leftside = [ ?X{ slex = ?L mod+%s ?Z{ slex = ?M } } ] rightside = [ ?Y{ dlex = #?L+?M# } ] ]";
        assertEquals("dlex=\"bigvery\"\ndlex=\"dogbig\"\ndlex=\"dogvery\"", run(String.format(rule, "->")));
        assertEquals("dlex=\"bigdog\"\ndlex=\"verybig\"\ndlex=\"verydog\"", run(String.format(rule, "<-")));
        // around a cycle of mod relations the walk ends, each node reaching both
        String cycle = "structure SSynt s {\n\"a\":0 { slex=\"a\" mod->\"b\":1 }\n\"b\":1 { slex=\"b\" mod->\"a\":0 }\n}\n";
        String both = "dlex=\"aa\"\ndlex=\"ab\"\ndlex=\"ba\"\ndlex=\"bb\"";
        assertEquals(both, run(String.format(rule, "->"), false, cycle));
        assertEquals(both, run(String.format(rule, "<-"), false, cycle));
    }

    /** The matcher, called by a driver that counts its iterations from 1. */
    @Test
    public void testMatcherIterations() throws Exception {
        Automata automata = automata(NOUNS + "rc:?Y{ rc:<=> ?X seen = \"yes\" } ] ]", false).get("test");
        IGraph graph = IStructureParserFactory.parseStruct(STR).get(0);
        NewCluster cluster = new NewCluster();
        RecursiveMatcher matcher = new RecursiveMatcher();
        matcher.match(automata.leftAutomaton, 1, graph, cluster);
        assertTrue(matcher.hasMatches());
        // the second call resumes the instances of the first
        matcher.match(automata.leftAutomaton, 2, graph, cluster);
        assertFalse(matcher.hasMatches());
    }

    /** Match instances built by hand over the states of a rule, and the builder taking them. */
    @Test
    public void testMatchInstances() throws Exception {
        Automata automata = automata("SSynt<=>DSynt b [ leftside = [ c:?X{} ] rightside = [ rc:?Y{ rc:<=> ?X seen = \"yes\" } ] ]", false).get("test");
        AutomatonGraph left = automata.leftAutomaton;
        IGraph graph = IStructureParserFactory.parseStruct(STR).get(0);
        // a state matched again points at the node just added
        MatchInstance partial = new MatchInstance(left);
        partial.createInstanceNode(0, graph, 3);
        assertEquals(1, partial.createInstanceNode(0, graph, 1));
        assertEquals(1, partial.getNodeIdByState(0));
        // every state up to the final one, ?X and the rc: ?Y on dog: ?Y's node corresponds to ?X's
        MatchInstance instance = new MatchInstance(left);
        for (int state = 0; state < left.size(); state++) {
            instance.createInstanceNode(state, graph, 1);
        }
        Correlator.NodeContainer container = new NewBuilder().build(left, automata.rightAutomaton, graph, new NewCluster(),
                new ArrayList<MatchInstance>(Arrays.asList(instance))).getCorrelation(graph, 1);
        assertEquals(Collections.singleton(1), container.getNodes(container.getGraphs().iterator().next()));
        // an instance short of its final state fails its worker, and so the build
        try {
            new NewBuilder().build(left, automata.rightAutomaton, graph, new NewCluster(), new ArrayList<MatchInstance>(Arrays.asList(partial)));
            fail("no MATEException");
        } catch (MATEException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }
}
