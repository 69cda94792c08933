/*
 * Runs both command-line starts end to end on CoNLL files in a temporary folder and checks the
 * files they write. It also checks that each start prints its usage when a required option is
 * missing. printed captures standard output by swapping System.out around one call, and
 * ThrowingRunnable lets the lambda given to it throw checked exceptions. The last test loads the
 * bundled project directly.
 */
package edu.ralletra.taln.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ralletra.taln.buddy.model.project.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starts that run the project bundled in the program: Main and PackagedMain.
 */
public class PackagedMainTest {

    /**
     * Two sentences of ten tab-separated columns, each closed by a blank line; lineId in the
     * outputs below counts tokens within a sentence, so it restarts at 1 for Cats.
     */
    static final String CONLL = "1\tThe\tthe\tDT\tDT\t_\t2\tNMOD\t_\t_\n2\tdog\tdog\tNN\tNN\tnum=sg\t3\tSBJ\t_\t_\n"
            + "3\tbarks\tbark\tVBZ\tVBZ\t_\t0\tROOT\t_\t_\n\n1\tCats\tcat\tNNS\tNNS\tnum=pl\t2\tSBJ\t_\t_\n2\tsleep\tsleep\tVBP\tVBP\t_\t0\tROOT\t_\t_\n\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a start and returns what it printed. */
    static String printed(ThrowingRunnable start) throws Exception {
        // Kept so the finally block restores the real stream even when the start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is already in the buffer when it is read.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            start.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Main writes the CoNLL 2009 result of the input file under -o; without -i it prints
     * its usage.
     */
    @Test
    public void testMain() throws Exception {
        File input = tmp.newFile("a.conll");
        FileUtils.writeStringToFile(input, CONLL, "UTF-8");
        File out = new File(tmp.getRoot(), "out");
        Main.main(new String[] {"-i", input.getPath(), "-o", out.getPath()});
        String result = FileUtils.readFileToString(new File(out, "a.conll/a.conll_out.conll"), "UTF-8");
        // The ten input columns become fourteen: the predicted columns stay "_" and lineId is
        // appended to the features, after any existing ones with "|", as num=pl|lineId=1 shows.
        assertTrue(result, result.startsWith("1\tThe\tthe\t_\tDT\t_\tlineId=1\t_\t2\t_\tNMOD\t_\t_\t_\n"));
        assertTrue(result, result.contains("\n\n1\tCats\tcat\t_\tNNS\t_\tnum=pl|lineId=1\t_\t2\t_\tSBJ\t_\t_\t_\n"));

        assertTrue(printed(() -> Main.main(new String[] {"-o", out.getPath()})).startsWith("usage: MATE"));
    }

    /**
     * PackagedMain writes one ten-column result per input file under -o; without -o it
     * prints its usage.
     */
    @Test
    public void testPackagedMain() throws Exception {
        File a = tmp.newFile("a.conll");
        FileUtils.writeStringToFile(a, CONLL, "UTF-8");
        File b = tmp.newFile("b.conll");
        // This input already has fourteen columns, with Y and bark.01 last.
        FileUtils.writeStringToFile(b, "1\tdogs\tdog\tdog\tNNS\tNNS\tnum=pl\tnum=pl\t2\t2\tSBJ\tSBJ\t_\t_\n"
                + "2\tbark\tbark\tbark\tVBP\tVBP\t_\t_\t0\t0\tROOT\tROOT\tY\tbark.01\n\n", "UTF-8");
        File out = new File(tmp.getRoot(), "out");
        PackagedMain.main(new String[] {"-o", out.getPath(), a.getPath(), b.getPath()});
        assertEquals("1\tThe\tthe\tDT\t_\tlineId=1\t2\tNMOD\t_\t_\n2\tdog\tdog\tNN\t_\tnum=sg|lineId=2\t3\tSBJ\t_\t_\n"
                + "3\tbarks\tbark\tVBZ\t_\tlineId=3\t0\tROOT\t_\t_\n\n1\tCats\tcat\tNNS\t_\tnum=pl|lineId=1\t2\tSBJ\t_\t_\n"
                + "2\tsleep\tsleep\tVBP\t_\tlineId=2\t0\tROOT\t_\t_\n\n",
                FileUtils.readFileToString(new File(out, "a.conll/a.conll_out.conll"), "UTF-8"));
        // Those two values end up in the last two of the ten output columns.
        assertTrue(FileUtils.readFileToString(new File(out, "b.conll/b.conll_out.conll"), "UTF-8")
                .contains("2\tbark\tbark\tVBP\t_\tlineId=2\t0\tROOT\tY\tbark.01\n"));

        assertTrue(printed(() -> PackagedMain.main(new String[] {a.getPath()})).contains("-o, --outputPath"));
    }

    /**
     * The bundled project loads by its folder, with its rules and settings.
     */
    @Test
    public void testLoadPackagedProject() throws Exception {
        Project project = Project.loadPackagedProject("/packaged");
        assertEquals(1, project.getRulesets().size());
        assertEquals(3, project.getRulesets().get(0).getRules().size());
        assertEquals("UTF-8", project.getEncoding());
        assertEquals("CONLL", project.getOutputFormat().name());
        assertTrue(project.isOutputToSingleFile());
        assertTrue(project.getInputGraphs().isEmpty());
    }
}
