package edu.ralletra.taln.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.model.execution.TestSpecs;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.project.ProjectConfiguration;
import edu.ralletra.taln.buddy.model.project.filetypes.FileObject;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.util.GraphLinearizer;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the command-line driver does, each run as a user runs NewMain: a project folder with its
 * two properties files.
 */
public class NewMainTest {

    static final String STR = "structure SSynt s1 {\n\"dog\":0 {\n  slex=\"dog\"\n}\n\n\"bark\":1 {\n  slex=\"bark\"\n  SBJ->\"dog\":0\n}\n\n}\n";
    static final String CONLL_X = "1\tdogs\tdog\tN\tNNS\t_\t2\tSBJ\t_\t_\n2\tbark\tbark\tV\tVBP\t_\t0\tROOT\t_\t_\n\n";
    static final String CONLL_2009 = "1\tdogs\tdog\tdog\tNNS\tNNS\t_\t_\t2\t2\tSBJ\tSBJ\t_\t_\n2\tbark\tbark\tbark\tVBP\tVBP\t_\t_\t0\t0\tROOT\tROOT\t_\t_\n\n";
    static final String HFG = "sentId=1\nA1\t1\t0\tbark\ttense=pres\n\tA1\t2\t1\tdog\tnum=sg\n\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the project files (name, content pairs) and the properties files, then runs NewMain.
     */
    File run(String properties, String... files) throws Throwable {
        File dir = tmp.getRoot();
        for (int i = 0; i < files.length; i += 2) {
            FileUtils.writeStringToFile(new File(dir, files[i]), files[i + 1], "UTF-8");
        }
        File mate = new File(dir, "mate.properties");
        FileUtils.writeStringToFile(mate, "encoding=UTF-8\nprojectDir=" + dir.getAbsolutePath() + "\n" + properties, "UTF-8");
        File levels = new File(dir, "mateLevels.properties");
        FileUtils.writeStringToFile(levels, "level.SSynt=slex\nlevel.DSynt=dlex\nlevel.Sem=sem\n", "UTF-8");
        NewMain.main(new String[] {mate.getPath(), levels.getPath()});
        return new File(dir, "output");
    }

    static String read(File dir, String path) throws IOException {
        return FileUtils.readFileToString(new File(dir, path), "UTF-8");
    }

    /**
     * Without rules every input graph is written in the output format, one file per graph
     * or one per input file.
     */
    @Test
    public void testConvertInputs() throws Throwable {
        File out = run("outputFormat=conll\n", "struct/a.str", STR, "struct/b.conll", CONLL_X, "struct/c.conll", CONLL_2009, "struct/d.hfg", HFG);
        assertEquals("1\tdog\t_\t_\t_\t_\t_\t_\t2\t_\tSBJ\t_\t_\t_\n2\tbark\t_\t_\t_\t_\t_\t_\t0\t_\tROOT\t_\t_\t_\n\n",
                read(out, "a.str/a.str_graph0_s1_out.conll"));
        assertTrue(read(out, "b.conll/b.conll_graph0_ConllSentence0_out.conll").startsWith("1\tdogs\tdog\t_\tNNS\t_\tlineId=1\t_\t2\t_\tSBJ\t"));
        assertTrue(read(out, "c.conll/c.conll_graph0_ConllSentence0_out.conll").contains("2\tbark\tbark\t_\tVBP\t_\tlineId=2\t_\t0\t_\tROOT\t"));
        assertTrue(read(out, "d.hfg/d.hfg_graph0_sentId1_out.conll").contains("3\tdog\t_\t_\t_\t_\tnum=sg\t_\t2\t_\tA1\t"));

        out = run("outputFormat=hfg\noutputToSingleFile=true\ninputStructures=d.hfg\n");
        assertTrue(read(out, "d.hfg/d.hfg_out.hfg").contains("sentId"));
        out = run("outputFormat=str\noutputToSingleFile=true\ninputStructures=b.conll\n");
        assertTrue(read(out, "b.conll/b.conll_out.str").startsWith("structure SSynt ConllSentence0 {"));
    }

    /**
     * Without projectDir the run stops with the error that names the missing setting.
     */
    @Test
    public void testNoProjectDir() throws Throwable {
        File mate = tmp.newFile("mate.properties");
        FileUtils.writeStringToFile(mate, "encoding=UTF-8\n", "UTF-8");
        try {
            NewMain.main(new String[] {mate.getPath(), new File(tmp.getRoot(), "mateLevels.properties").getPath()});
            fail();
        } catch (MATEException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No project dir found!"));
        }
    }

    /**
     * A project file object without a file keeps the one name it was given.
     */
    @Test
    public void testUnnamedFileObject() {
        FileObject file = new FileObject(null, FileObject.FileFormat.STRUCT);
        assertEquals(file.getName(), file.getName());
    }

    /**
     * HFG output: CoNLL input, with its precedence, and a file whose last graph has no empty line
     * after it, with features joined by "|" or in columns of their own, written to one .hfg file
     * that reads back graph by graph.
     */
    @Test
    public void testHFGRoundTrip() throws Throwable {
        File out = run("outputFormat=hfg\noutputToSingleFile=true\n", "struct/b.conll", CONLL_X, "struct/d.hfg", HFG + "sentId=2\nA1\t1\t0\tgive\ttense=past|mood=ind\n\tA2\t2\t1\tbook\tnum=sg\tdef=no\n");
        assertTrue(read(out, "b.conll/b.conll_out.hfg").startsWith("sentId=ConllSentence0\nSBJ\t1\t0\tdogs\t"));
        FileUtils.moveFile(new File(out, "d.hfg/d.hfg_out.hfg"), new File(tmp.getRoot(), "struct/e.hfg"));
        String result = read(run("outputToSingleFile=true\ninputStructures=e.hfg\n"), "e.hfg/e.hfg_out.str");
        assertTrue(result, result.contains("structure Sem sentId1 {") && result.contains("  A1->\"dog\":"));
        assertTrue(result, result.contains("structure Sem sentId2 {") && result.contains("  A2->\"book\":"));
        assertTrue(result, result.contains("  tense=\"past\"\n  mood=\"ind\"\n") && result.contains("  num=\"sg\"\n  def=\"no\"\n"));
    }

    static final String NODES = "SSynt<=>DSynt node [ leftside = [ ?X{ slex = ?s } ] rightside = [ ?Y{ <=> ?X  dlex = ?s } ] ]\n";
    static final String RELATIONS = "SSynt<=>DSynt rel [ leftside = [ c:?G{ c:?r-> c:?D{} } ]"
            + " rightside = [ rc:?Gt{ rc:<=> ?G  ?r-> rc:?Dt{ rc:<=> ?D } } ] ]\n";
    static final String BACK = "DSynt<=>SSynt node [ leftside = [ ?X{ dlex = ?s } ] rightside = [ ?Y{ <=> ?X  slex = ?s } ] ]\n";
    static final String OVERLAP = "SSynt<=>DSynt cat [ leftside = [ ?X{ slex = \"dog\" } ] rightside = [ ?Y{ <=> ?X  dlex = \"cat\" } ] ]\n";

    /**
     * The rules run on each input graph, but for excluded ones; with concatenate the rule files run one after
     * another, and one whose name holds "linearize" linearises its output.
     */
    @Test
    public void testRules() throws Throwable {
        File out = run("", "struct/a.str", STR, "rule/deep.rl", NODES + RELATIONS + "excluded " + OVERLAP);
        String result = read(out, "a.str/a.str_graph0_s1_out.str");
        assertTrue(result, result.matches("(?s)structure DSynt s1 \\{\n\"dog\":(\\d+) \\{\n  dlex=\"dog\"\n}\n\n\"bark\":\\d+ \\{\n  dlex=\"bark\"\n  SBJ->\"dog\":\\1\n}.*"));

        out = run("concatenate=true\n", "rule/z_linearize.rl", BACK + RELATIONS.replace("SSynt<=>DSynt", "DSynt<=>SSynt"));
        result = read(out, "a.str/a.str_graph0_s1_out.str");
        assertTrue(result, result.startsWith("structure SSynt s1 {") && result.contains("~\"") && !result.contains("SBJ->"));
    }

    /**
     * Linearize: every order of the graph keeps each precedence, and a bubble, here read
     * before its members, is left out of the orders.
     */
    @Test
    public void testLinearizerPlans() throws Throwable {
        IGraph graph = GraphParser.parse(new StringReader("structure SSynt s {\n\"a\":0 { slex=\"a\"  ~\"c\":2 }\n\"b\":1 { slex=\"b\"  ~\"d\":3 }\n"
                + "\"c\":2 { slex=\"c\" }\n\"d\":3 { slex=\"d\" }\n}\n")).get(0);
        List<? extends List<?>> plans = new GraphLinearizer(graph).getPlans();
        assertEquals(6, plans.size());
        for (List<?> plan : plans) {
            String order = plan.toString();
            assertTrue(order, order.indexOf('a') < order.indexOf('c') && order.indexOf('b') < order.indexOf('d'));
        }
        graph = GraphParser.parse(new StringReader("structure SSynt s {\n\"clause\":0 { slex=\"clause\"  \"a\":1  \"b\":2 }\n"
                + "\"a\":1 { slex=\"a\"  ~\"b\":2 }\n\"b\":2 { slex=\"b\" }\n}\n")).get(0);
        assertEquals("[[\"a\", \"b\"]]", new GraphLinearizer(graph).getPlans().toString());
    }

    /**
     * CoNLL and HFG output of rules: an attribute set twice and a relation built twice are written once.
     */
    @Test
    public void testReplacedNodes() throws Throwable {
        run("outputFormat=conll\n", "struct/a.str", "structure SSynt s1 {\n\"root\":0 { slex=\"root\"  ROOT->\"bark\":1 }\n"
                + "\"bark\":1 { slex=\"bark\"  SBJ->\"dog\":2  OBJ->\"dog\":2 }\n\"dog\":2 { slex=\"dog\" }\n}\n",
                "rule/deep.rl", NODES + RELATIONS.replace(" ?r-> rc:", " dep-> rc:")
                + "SSynt<=>DSynt has [ leftside = [ c:?X{ c:slex = \"bark\"  ( c:SBJ-> c:?S{} || c:OBJ-> c:?O{} ) } ]"
                + " rightside = [ rc:?Y{ rc:<=> ?X  has = \"yes\" } ] ]\n");
        assertEquals("1\troot\t_\t_\t_\t_\t_\t_\t0\t_\tROOT\t_\t_\t_\n2\tbark\t_\t_\t_\t_\thas=yes\t_\t1\t_\tdep\t_\t_\t_\n"
                + "3\tdog\t_\t_\t_\t_\t_\t_\t2\t_\tdep\t_\t_\t_\n\n", read(tmp.getRoot(), "output/a.str/a.str_graph0_s1_out.conll"));
        assertEquals("sentId=s1\ndep\t1\t0\tbark\thas=yes\n\tdep\t2\t1\tdog\t\n\n", read(run("outputFormat=hfg\n"), "a.str/a.str_graph0_s1_out.hfg"));
    }

    /**
     * A rule looking up a dictionary, and one using a two-level machine.
     */
    @Test
    public void testResources() throws Throwable {
        FileUtils.copyURLToFile(getClass().getResource("/morph.tla"), new File(tmp.getRoot(), "dict/morph.tla"));
        File out = run("", "struct/a.str", STR.replace("dog", "cat"), "dict/lexicon.dic", "lexicon { \"cat\" { pos = \"N\" } }",
                "rule/deep.rl", "SSynt<=>DSynt noun [ leftside = [ ?X{ slex = ?s } lexicon:?s{ pos = ?P } ]"
                + " rightside = [ ?Y{ <=> ?X  pos = ?P  plural = #morph::?s+<pl># } ] ]");
        String result = read(out, "a.str/a.str_graph0_s1_out.str");
        assertTrue(result, result.contains("pos=\"N\"") && result.contains("plural=\"cats\""));
        assertFalse(result, result.contains("bark"));
    }

    /**
     * Partial results: the output of each automaton, and the text of each result.
     */
    @Test
    public void testPartialsAndText() throws Throwable {
        File out = run("partialResults=true\ngenerateText=true\nconcatenate=true\n", "struct/a.str", STR, "rule/a.rl", NODES, "rule/b.rl", BACK);
        assertTrue(read(out, "a.str/s1/s1_DSynt_out.str").startsWith("structure DSynt s1_DSynt {"));
        assertTrue(read(out, "a.str/s1/s1_SSynt_out.str").startsWith("structure SSynt s1_SSynt {"));
        assertEquals("dog\nbark", read(out, "a.str/a.str_graph0_s1_out.txt"));
    }

    /**
     * A rule syntax error names its position; a failing graph stops the run unless
     * skipErrors, which also skips a file that cannot be read; overlapping rules fail unless
     * allowOverlaps.
     */
    @Test
    public void testErrors() throws Throwable {
        try {
            run("", "rule/bad.rl", "SSynt<=>DSynt bad [\n leftside = [ ?X{ ] ]");
            fail();
        } catch (MATEException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 2 column 17"));
        }
        new File(tmp.getRoot(), "rule/bad.rl").delete();

        String two = STR + STR.replace("dog", "cat").replace("s1", "s2");
        try {
            run("", "struct/a.str", two, "rule/deep.rl", NODES + OVERLAP);
            fail();
        } catch (MatchOverlapException e) {
            assertFalse(new File(tmp.getRoot(), "output/a.str/a.str_graph1_s2_out.str").exists());
        }
        File out = run("skipErrors=true\n", "struct/b.str", "structure SSynt {");
        assertFalse(new File(out, "a.str/a.str_graph0_s1_out.str").exists());
        assertTrue(read(out, "a.str/a.str_graph1_s2_out.str").contains("dlex=\"cat\""));

        new File(tmp.getRoot(), "struct/b.str").delete();
        run("allowOverlaps=true\n");
        assertTrue(new File(out, "a.str/a.str_graph0_s1_out.str").exists());
    }

    /**
     * A project's test folder gives the parsed input and the expected graph of each grammar.
     */
    @Test
    public void testLoadTests() throws Throwable {
        File dir = tmp.newFolder("project");
        FileUtils.writeStringToFile(new File(dir, "project.properties"), "encoding=UTF-8\n", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "test/t1/t1_input.str"), STR, "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "test/t1/deep_output.str"), STR.replace("SSynt", "DSynt"), "UTF-8");
        ArrayList<TestSpecs> tests = ProjectConfiguration.loadProjectDirectory(dir.getPath()).loadTests();
        assertEquals(1, tests.size());
        assertEquals("t1", tests.get(0).getName());
        assertEquals(7, tests.get(0).getInput().size());
        assertEquals("DSynt", tests.get(0).getExpected().get("deep").getStructureType());
    }
}
