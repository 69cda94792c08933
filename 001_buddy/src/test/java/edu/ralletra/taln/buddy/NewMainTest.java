package edu.ralletra.taln.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ralletra.taln.buddy.model.execution.TestSpecs;
import edu.ralletra.taln.buddy.model.project.ProjectConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the command-line driver, each run as a user runs NewMain: a project folder with its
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
     * Job 1: without rules every input graph is written in the output format, one file per graph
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
     * Job 6: a project's test folder gives the parsed input and the expected graph of each grammar.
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
