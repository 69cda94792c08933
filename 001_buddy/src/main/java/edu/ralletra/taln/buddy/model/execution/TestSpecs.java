/*
 * Describes one test case: a name, an input structure graph and the expected output graphs keyed
 * by grammar name. loadTestSpecs builds it from a list of project files, and TestSetup reads it.
 */
package edu.ralletra.taln.buddy.model.execution;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.project.filetypes.ProjectFile;
import edu.ralletra.taln.buddy.parser.graph.ParseException;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.ProjectFileUtils;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestSpecs {
    private final String name;
    private final IStructureGraph input;
    private final Map<String, IStructureGraph> expected;

    /**
     * Sorts files by suffix: a name ending in "_input.str" becomes the input, and a later such
     * file replaces an earlier one. Every other file becomes an expected graph. An empty list
     * leaves input null and so fails below.
     */
    public static TestSpecs loadTestSpecs(String name, ArrayList<ProjectFile> testFiles) throws MATEException {
        IStructureGraph input = null;
        Map<String, IStructureGraph> expected = new HashMap<>();
        try {
            for (ProjectFile pFile : testFiles) {
                if (pFile.getName().endsWith("_input.str")) {
                    input = ProjectFileUtils.loadGraph(pFile);
                } else {
                    String filename = pFile.getName();
                    // For example, "lex_output.str" maps to grammar "lex". A name lacking the
                    // suffix is reported. Repeated grammar names keep the last file.
                    if (!filename.endsWith("_output.str")) {
                        throw new MATEException("Test " + name + ": " + filename + " is neither input nor output!");
                    }
                    // indexOf takes the first occurrence of the suffix, so the grammar name is
                    // everything before it.
                    String grammarName = filename.substring(0, filename.indexOf("_output.str"));
                    expected.put(grammarName, ProjectFileUtils.loadGraph(pFile));
                }
            }
        } catch (FileNotFoundException | UnsupportedEncodingException | ParseException e) {
            e.printStackTrace();
            throw new MATEException("Something happened while loading " + name + " test!");
        }
        // The expected map may be empty, but a test must have an input.
        if (input == null) {
            throw new MATEException("Test " + name + " does not have input structure!");
        }
        return new TestSpecs(name, input, expected);
    }

    public TestSpecs(String name, IStructureGraph input, Map<String, IStructureGraph> expected) {
        this.name = name;
        this.input = input;
        this.expected = expected;
    }

    public String getName() {
        return name;
    }

    public IStructureGraph getInput() {
        return input;
    }

    public Map<String, IStructureGraph> getExpected() {
        return expected;
    }

}
