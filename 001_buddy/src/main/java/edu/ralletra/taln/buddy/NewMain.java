/*
 * Loads a project from two properties files and writes its input graphs to the output format the
 * project sets. If the project has no rulesets, the graphs are written unchanged; otherwise each
 * graph first runs through a StructureProcessor. Graphs are grouped by input file, and each input
 * file gets an output subdirectory named after it. writeGraph and writeText add each result to a
 * buffer kept per input file; that buffer is written and cleared after every graph, or written
 * once per file when isOutputToSingleFile is set. The processConll helpers run the same pipeline
 * over a CoNLL string and return the serialized text instead of writing files.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.algorithm.MatchOverlapException;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.project.LevelInfo;
import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.model.project.ProjectConfiguration;
import edu.ralletra.taln.buddy.model.project.filetypes.FileObject;
import edu.ralletra.taln.buddy.parser.IStructureParserFactory;
import edu.ralletra.taln.buddy.parser.conll.SimpleConllGraphSerializer;
import edu.ralletra.taln.buddy.parser.hfg.SimpleHFGGraphParser;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class NewMain {

    /**
     * Logging threshold for the root logger; when it is INFO or finer, main also reduces the
     * console layout to the bare message.
     */
    private static final Level level = Level.INFO;
    private static final Logger logger = Logger.getLogger(NewMain.class);

    /**
     * @param args
     * the command line arguments
     * @throws MatchOverlapException
     * @throws Throwable
     */
    public static void main(String[] args) throws MatchOverlapException, Throwable {
        LogManager.getRootLogger().setLevel(level);
        // With the level fixed at INFO this branch always runs, so the root logger must have an
        // appender named "stdout" configured.
        if (level.isGreaterOrEqual(Level.INFO)) {
            Appender appender = LogManager.getRootLogger().getAppender("stdout");
            appender.setLayout(new PatternLayout("%m%n"));
        }
        logger.info("Loading files...");

        // The first argument is the project properties path; without it, mate.properties is
        // resolved against the working directory.
        String properties_path;
        if (args.length > 0) {
            properties_path = args[0];
        } else {
            properties_path = "mate.properties";
        }
        // The second argument is the levels properties path, with mateLevels.properties as the
        // default; giving a levels path requires giving the properties path first.
        String levels_path;
        if (args.length > 1) {
            levels_path = args[1];
        } else {
            levels_path = "mateLevels.properties";
        }

        ProjectConfiguration config = ProjectConfiguration.loadProjectInfo(new File(properties_path), new File(levels_path));

        Project project = Project.loadProjectFromProperties(config);
        launchProject(project);
    }

    /**
     * Chooses between two paths: conversion only when there are no rulesets, or processing every
     * graph. Both paths share the same per-file directory and buffering scheme.
     */
    static void launchProject(Project project) throws MATEException, GraphUtils.InvalidGraphException, FileNotFoundException, UnsupportedEncodingException, MatchOverlapException, Throwable {

        // A null or empty ruleset collection both mean nothing can be applied, so the graphs are
        // only reserialized.
        if (project.getRulesets() == null || project.getRulesets().isEmpty()) {
            logger.info("No rulesets found!");
            logger.info("Converting input graphs to" + project.getOutputFormat().name());

            Map<String, List<IStructureGraph>> graphFileMap = project.getInputGraphs();

            for (String graphFileName : graphFileMap.keySet()) {

                // Output for input file "doc" goes under fullOutputDir/doc, kept separate for each
                // input file.
                File baseDir = new File(project.getFullOutputDir(), graphFileName);

                logger.info("Processing file " + graphFileName + "...");

                StringBuffer graphBuffer = new StringBuffer();

                // The graph's position in this list becomes the index that writeGraph puts into
                // each per-graph output file name.
                List<IStructureGraph> graphList = new ArrayList<>(graphFileMap.get(graphFileName));
                for (int graphIdx = 0; graphIdx < graphList.size(); graphIdx++) {
                    IStructureGraph graph = graphList.get(graphIdx);
                    writeGraph(project, baseDir, graphFileName, graphIdx, graph, graphBuffer);
                }

                if (project.isOutputToSingleFile()) {
                    writeGraphBuffer(project, baseDir, graphFileName + "_out", graphBuffer);
                }
            }
        } else {
            logger.info("Setting up the execution...");
            StructureProcessor processor = new StructureProcessor(project);
            // Intermediate structures are kept only when the project asks for partial results, so
            // getPartialOutputs is read only in that case.
            processor.setStorePartials(project.isPartialResults());

            LevelInfo levelInfo = project.getLevelInfo();
            Map<String, List<IStructureGraph>> graphFileMap = project.getInputGraphs();
            for (String graphFileName : graphFileMap.keySet()) {

                File baseDir = new File(project.getFullOutputDir(), graphFileName);
                logger.info("Processing file " + graphFileName + "...");
                StringBuffer graphBuffer = new StringBuffer();
                StringBuffer textBuffer = new StringBuffer();

                List<IStructureGraph> graphList = new ArrayList<>(graphFileMap.get(graphFileName));
                for (int graphIdx = 0; graphIdx < graphList.size(); graphIdx++) {
                    IStructureGraph graph = graphList.get(graphIdx);
                    // Partial results for a graph go in a subdirectory named after the input
                    // graph, inside the file's directory.
                    File partialDir = new File(baseDir, graph.getName());

                    logger.info("Processing graph " + graph.getName() + "...");

                    // Any failure while processing or writing one graph either stops the whole run
                    // or, when skipErrors is set, is logged and the loop moves on to the next
                    // graph.
                    try {
                        IStructureGraph finalGraph = processor.processGraph(graph);

                        if (project.isPartialResults()) {
                            String encoding = project.getEncoding();
                            ArrayList<IStructureGraph> partials = processor.getPartialOutputs();
                            for (IStructureGraph outputGraph : partials) {
                                // Partial files always use the STRUCT extension and serializer,
                                // whatever output format is configured.
                                File partialFile = new File(partialDir, outputGraph.getName() + "_out." + Project.STRUCT_EXT);
                                String namingAttr = levelInfo.getNamingAttr(outputGraph.getStructureType());
                                String graphStr = GraphUtils.structureGraphToString(outputGraph, namingAttr);
                                Utils.writeFile(partialFile, graphStr, encoding);
                            }
                        }
                        // The processor names its result "<name>_output"; restoring the input name
                        // keeps output file names based on the input graph.
                        finalGraph.setName(graph.getName());
                        writeGraph(project, baseDir, graphFileName, graphIdx, finalGraph, graphBuffer);
                        if (project.isGenerateText()) {
                            writeText(project, baseDir, graphFileName, graphIdx, finalGraph, textBuffer);
                        }
                    } catch (Exception e) {
                        if (!project.isSkipErrors()) {
                            throw e;
                        }
                    	logger.info("Error found!");
                        logger.info(ExceptionUtils.getStackTrace(e));
                    }
                }
                if (project.isOutputToSingleFile()) {
                    writeGraphBuffer(project, baseDir, graphFileName + "_out", graphBuffer);
                    if (project.isGenerateText()) {
                        writeTextBuffer(project, baseDir, graphFileName + "_out", textBuffer);
                    }
                }
            }
        }
    }

    /**
     * Returns only the last buffer. With partials off there is a single buffer, holding every
     * graph's final output one after another. If the input parses to no graphs, the list is empty
     * and get(-1) throws IndexOutOfBoundsException.
     */
    private static String processConll(Project project, String conll) throws GraphUtils.InvalidGraphException, MatchOverlapException, InterruptedException, ExecutionException, MATEException {
        ArrayList<StringBuffer> partials = processConll(project, conll, false);
        return partials.get(partials.size() - 1).toString();
    }

    private static ArrayList<StringBuffer> processConllPartials(Project project, String conll) throws GraphUtils.InvalidGraphException, MatchOverlapException, InterruptedException, ExecutionException, MATEException, IOException {
        return processConll(project, conll, true);
    }

    /**
     * In partial mode there is one buffer per processing stage rather than per graph. For example,
     * if each of two graphs yields three partials, the result is three buffers, and buffer 0 holds
     * the first partial of graph 1 followed by that of graph 2.
     */
    private static ArrayList<StringBuffer> processConll(Project project, String conll, boolean wannaPartials) throws GraphUtils.InvalidGraphException, MATEException {
        StructureProcessor processor = new StructureProcessor(project);
        processor.setStorePartials(wannaPartials);

        LevelInfo levelInfo = project.getLevelInfo();
        List<IStructureGraph> structures = IStructureParserFactory.parse(new StringReader(conll), FileObject.FileFormat.CONLL);

        ArrayList<StringBuffer> outputPartials = new ArrayList<>();
        for (IStructureGraph graph : structures) {
            IStructureGraph outputGraph = processor.processGraph(graph);
            if (wannaPartials) {
                ArrayList<IStructureGraph> partials = processor.getPartialOutputs();
                for (int idx = 0; idx < partials.size(); idx++) {
                    IStructureGraph partialGraph = partials.get(idx);
                    String namingAttr = levelInfo.getNamingAttr(partialGraph.getStructureType());
                    String result = SimpleConllGraphSerializer.graphToConll2009(partialGraph, namingAttr).toString();
                    // The buffer list is grown only as needed, so a graph with more partials than
                    // any earlier graph adds new buffers.
                    while (outputPartials.size() <= idx) {
                        outputPartials.add(new StringBuffer());
                    }
                    outputPartials.get(idx).append(result);
                }
            } else {
                String namingAttr = levelInfo.getNamingAttr(outputGraph.getStructureType());
                String result = SimpleConllGraphSerializer.graphToConll2009(outputGraph, namingAttr).toString();
                if (outputPartials.isEmpty()) {
                    outputPartials.add(new StringBuffer());
                }
                outputPartials.get(0).append(result);
            }
        }
        return outputPartials;
    }

    /**
     * Serializes the graph in the project's output format, using the naming attribute for the
     * graph's structure type. An unsupported format throws before the buffer is touched. In
     * per-graph mode the buffer holds only this graph: it is written and then emptied.
     */
    private static void writeGraph(Project project, File baseDir, String graphFileName, Integer idx, IStructureGraph graph, StringBuffer graphBuffer) throws GraphUtils.InvalidGraphException, MATEException, IOException {
        LevelInfo levelInfo = project.getLevelInfo();

        String result;
        if (project.getOutputFormat() == FileObject.FileFormat.STRUCT) {
            result = GraphUtils.structureGraphToString(graph, levelInfo.getNamingAttr(graph.getStructureType()));
        } else if (project.getOutputFormat() == FileObject.FileFormat.CONLL) {
            String namingAttr = levelInfo.getNamingAttr(graph.getStructureType());
            result = SimpleConllGraphSerializer.graphToConll2009(graph, namingAttr).toString();
        } else if (project.getOutputFormat() == FileObject.FileFormat.HFG) {
            result = SimpleHFGGraphParser.graphToHFG(graph, graph.getName(), levelInfo.getNamingAttr(graph.getStructureType())).toString();
        } else {
            throw new MATEException("Unsupported format!");
        }

        graphBuffer.append(result);

        if (!project.isOutputToSingleFile()) {
            // For example, file "doc", index 2 and graph "s3" give "doc_graph2_s3_out".
            String subGraphFilename = graphFileName + "_graph" + idx + "_" + graph.getName() + "_out";
            writeGraphBuffer(project, baseDir, subGraphFilename, graphBuffer);
            graphBuffer.setLength(0);
        }
    }

    /**
     * Joins the lines extracted from the graph with newlines, adding no newline after the last
     * one. An empty extraction adds nothing except the separator used in single-file mode.
     */
    private static void writeText(Project project, File baseDir, String graphFileName, Integer idx, IStructureGraph graph, StringBuffer textBuffer) throws GraphUtils.InvalidGraphException, MATEException, IOException {
        LevelInfo levelInfo = project.getLevelInfo();
        List<String> texts = GraphUtils.extractContentByPrecedence(graph, levelInfo.getNamingAttr(graph.getStructureType()));

        for (Iterator<String> it = texts.iterator(); it.hasNext();) {
            String text = it.next();
            textBuffer.append(text);
            if (it.hasNext()) {
                textBuffer.append("\n");
            }
        }

        if (!project.isOutputToSingleFile()) {
            String subGraphFilename = graphFileName + "_graph" + idx + "_" + graph.getName() + "_out";
            writeTextBuffer(project, baseDir, subGraphFilename, textBuffer);
            textBuffer.setLength(0);
        } else {
            // In single-file mode this newline ends the graph's last line, so the next graph's
            // text starts on a new line.
            textBuffer.append("\n");
        }
    }

    /**
     * Chooses the file extension from the output format, using the same three formats as
     * writeGraph. Any other format throws MATEException before a file is created.
     */
    private static void writeGraphBuffer(Project project, File baseDir, String graphFileName, StringBuffer graphBuffer) throws MATEException, IOException {
        String extension;
        if (project.getOutputFormat() == FileObject.FileFormat.STRUCT) {
            extension = Project.STRUCT_EXT;
        } else if (project.getOutputFormat() == FileObject.FileFormat.CONLL) {
            extension = Project.CONLL_EXT;
        } else if (project.getOutputFormat() == FileObject.FileFormat.HFG) {
            extension = Project.HFG_EXT;
        } else {
            throw new MATEException("Unsupported format!");
        }

        File outputFile = new File(baseDir, graphFileName + "." + extension);

        // An existing output file is moved aside to the same path with ".bak" appended before the
        // new content is written.
        if (outputFile.exists()) {
            outputFile.renameTo(new File(outputFile.getAbsolutePath() + ".bak"));
        }

        Utils.writeFile(outputFile, graphBuffer.toString(), project.getEncoding());
        logger.info("Input graph processed. Result wrote to " + outputFile.getAbsolutePath());
    }

    /**
     * Writes the text to "<name>.txt" in the given directory; unlike writeGraphBuffer, it makes no
     * backup of an existing file.
     */
    private static void writeTextBuffer(Project project, File baseDir, String graphFileName, StringBuffer textBuffer) throws MATEException, IOException {

        File textFile = new File(baseDir, graphFileName + ".txt");

        Utils.writeFile(textFile, textBuffer.toString(), project.getEncoding());
        logger.info("Text extracted. Result wrote to " + textFile.getAbsolutePath());
    }
}
