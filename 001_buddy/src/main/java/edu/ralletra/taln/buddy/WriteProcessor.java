package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.graph.StructureWrapper;
import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.util.GraphUtils;
import edu.ralletra.taln.buddy.util.MATEException;
import edu.ralletra.taln.buddy.util.ProjectUtils;
import edu.ralletra.taln.buddy.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Class handle the processing of a complete graph. For each graph, the generated
 * output structures are written in the output directory. Additionally if the properly
 * configuration variable is enabled the partial results of each automaton are stored in separate
 * directories.
 * 
 * This class is the responsible to translate input structures into String representations
 * using the proper structure representation class.
 */
public class WriteProcessor extends BasicProcessor {
    private static final Logger logger = Logger.getLogger(WriteProcessor.class);

    /** Holds the output configuration */
	private final Project project;
	
	/** Current input graph name */
	private String currentGraphName;
	
	/** Name of the current processed file */
	private String currentFilename;


	/**
	 * Constructor with the MATE project to be executed.
	 * 
	 * @param project  Input MATE project
	 */
	public WriteProcessor(final Project project) throws MATEException {
		// The automata map and iteration limit go to the base class; the project stays here for
		// output paths, encoding and error policy.
		super(project.getAutomataMap(), project.getMaxIterations());
		this.project = project;
	}

	/**
	 * Obtain the type of the last automata to be executed. For a complete processing, this type
	 * should be the final type, e.g. structure tree for the extended syntactic structure level.
	 * 
	 * @return  Type of the last automata to be executed
	 * @throws MATEException
	 */
	private MTTLevel getOutputType() throws MATEException {
		LinkedHashMap<String, Automata> automatas = project.getAutomataMap();
		
		// The map is a LinkedHashMap, so the last entry iterated is the last automaton inserted.
		// Its output type names the final structure.
		Automata last = null;
		for (Map.Entry<String, Automata> entry : automatas.entrySet()) {
			last = entry.getValue();
		}
		
		// An empty automata map fails here, before any graph is processed.
		if (last == null)
			throw new MATEException("No automatas found in project!");
		
		return last.getOutputType();
	}
	
	/**
	 * Main method to execute the project. For each input graph constains inside the input file/s
	 * execete all the automatas and write the generated output integrated structures.
	 * 
	 * @throws MATEException 
	 */
	public void executeProject() throws MATEException {
		Map<String, List<IStructureGraph>> inputGraphs = project.getInputGraphs();
		
		for (String graphFilename : inputGraphs.keySet()) {
			logger.info("Processing file " + graphFilename + "...");
			
			// processStructures and afterExecuteGrammar build their output paths from this field,
			// so it must be set before either runs.
			currentFilename = graphFilename;
			FileWriterWithEncoding graphWriter = null;
			FileWriterWithEncoding textWriter = null;
			
			try {
				File baseDir = new File(project.getFullOutputDir(), currentFilename);
				
				// mkdir creates one level only, so the project's full output directory must
				// already exist. A failed mkdir is not reported here.
				if (!baseDir.exists())
					baseDir.mkdir();

				// Writers are opened only in single-file mode. Otherwise they stay null and
				// processStructures writes one file per structure.
				if (project.isOutputToSingleFile()) {
					File outputFile = ProjectUtils.getOutputFile(project, baseDir, currentFilename + "_out");
					graphWriter = new FileWriterWithEncoding(outputFile, project.getEncoding());
					
					// The text writer exists only when single-file output and text generation are
					// both enabled, the same combination in which processStructures appends to it.
					if (project.isGenerateText()) {
						File textOutputFile = ProjectUtils.getOutputFile(project, baseDir, currentFilename + "_out", "txt");
						textWriter = new FileWriterWithEncoding(textOutputFile, project.getEncoding());
					}
				}

				List<IStructureGraph> structureList = inputGraphs.get(currentFilename);
				processStructures(structureList, graphWriter, textWriter);
			} catch (IOException ex) {
				// With skipErrors, a failure is logged and the loop moves on to the next input
				// file. Otherwise the first failure aborts the whole project.
				if (project.isSkipErrors()) {
					logger.info("Error found!");
					logger.info(ExceptionUtils.getStackTrace(ex));
				} else
					throw new MATEException("Something happened while writing output!", ex);
			} catch (MATEException ex) {
				if (project.isSkipErrors()) {
					logger.info("Error found!");
					logger.info(ExceptionUtils.getStackTrace(ex));
				} else
					throw ex;
			} finally {
				try {
					if (graphWriter != null)
						graphWriter.close();
					
					if (textWriter != null)
						textWriter.close();
				} catch (IOException ex) {
					if (project.isSkipErrors()) {
						logger.info("Error found!");
						logger.info(ExceptionUtils.getStackTrace(ex));
					} else
						throw new MATEException("Something happened while writing output!", ex);
				}
			}
		}
	}

	/**
	 * Execute the automatas over the input list of graph structures and writes the output to
	 * the defined output directory.
	 * 
	 * @param structureList  Input list of graph structures
	 * @param outputWriter   Output writer
	 * @throws MATEException 
	 */
	public void processStructures(final List<IStructureGraph> structureList, final Writer outputWriter) throws MATEException {
		// A null text writer is only usable when text generation is off or output goes to separate
		// files.
		processStructures(structureList, outputWriter, null);
	}
	
	/**
	 * Same as above, additionally writing the plain text output when text generation is enabled.
	 */
	public void processStructures(final List<IStructureGraph> structureList, final Writer outputWriter, final Writer textWriter) throws MATEException {
		File baseDir = new File(project.getFullOutputDir(), currentFilename);
		
		for (int idx=0;idx<structureList.size();idx++) {
			IStructureGraph inputStructure = structureList.get(idx);
			logger.info("Processing graph " + inputStructure.getName() + "...");
			// Errors from running the automata are not caught by the per-structure handler below.
			// They abort the remaining structures of this file.
			IStructureGraph outputStructure = processGraph(inputStructure);
			// This replaces the "_output" suffix set by processGraph, so output files are named
			// after the input structure.
			outputStructure.setName(inputStructure.getName());
			
			try {
				String graphStr = ProjectUtils.graph2String(project, outputStructure);
				graphStr = postProcess(graphStr);
				
				if (project.isOutputToSingleFile()) {
					outputWriter.append(graphStr);
				} else {
					// For file "a", index 2 and structure "s1", this gives "a_graph2_s1_out".
					String subGraphFilename = currentFilename + "_graph" + idx + "_" 
							+ outputStructure.getName() + "_out";
					ProjectUtils.writeGraph(project, baseDir, subGraphFilename, graphStr);
				}

				if (project.isGenerateText()) {
					String plainText = ProjectUtils.graph2PlainText(project, outputStructure);
					plainText = postProcessText(plainText);

					if (project.isOutputToSingleFile()) {
						textWriter.append(plainText);
						// The newline keeps each structure's text on separate lines in the shared
						// file.
						textWriter.append("\n");
					} else {
						String subGraphFilename = currentFilename + "_graph" + idx + "_" 
								+ outputStructure.getName() + "_out";
						ProjectUtils.writePlainText(project, baseDir, subGraphFilename, plainText);
					}
				}
			} catch (IOException ex) {
				if (project.isSkipErrors()) {
					logger.info("Error found!");
					logger.info(ExceptionUtils.getStackTrace(ex));
				} else
					throw new MATEException("Something happened while writing output!", ex);				
			} catch (MATEException ex) {
				if (project.isSkipErrors()) {
					logger.info("Error found!");
					logger.info(ExceptionUtils.getStackTrace(ex));
				} else
					throw ex;
			}
		}
	}
		
	/**
	 * Post-process the generated text. Returns the text unchanged.
	 */
	private String postProcessText(final String plainText) {
		return plainText;
	}

	/**
	 * Post-process the generated structure. Empty method that should be
	 * overridden by subclasses.
	 */
	protected String postProcess(final String structure) {
		return structure;
	}
	
	/**
	 * Execute all the automatas over the input graph and returns the generated structure.
	 * 
	 * @param inputStructure  Input graph structure
	 * @return
	 * @throws MATEException
	 */
	public IStructureGraph processGraph(final IStructureGraph inputStructure) throws MATEException {
		// This must be set before the base class runs the automata, because afterExecuteGrammar
		// names partial results after it.
		this.currentGraphName = inputStructure.getName();
		// This is resolved first, so a project without automata fails before any work is done.
		MTTLevel outputType = getOutputType();

		IGraph outputGraph = super.processGraph(inputStructure);
		String outputName = currentGraphName + "_output";
		IStructureGraph outputStructure = new StructureWrapper(outputGraph, outputName, outputType.getName());
		
		return outputStructure;
	}

	/**
	 * Improved version of the afterExecuteGrammar super-method. If the configuration variable is
	 * enable, stores in a separate directory the partial result obtained after the execution of the
	 * current automata over the input structure.
	 */
	@Override
	void afterExecuteGrammar(final IGraph inputGraph, final IGraph outputGraph, Automata automata, MATEException me) throws MATEException {
		super.afterExecuteGrammar(inputGraph, outputGraph, automata, me);
		
		if (project.isPartialResults()) {
			String type = automata.getOutputType().getName();
			String outputName = currentGraphName + "_" + type;
			IStructureGraph outputStruct = new StructureWrapper(outputGraph, outputName, type);

			File baseDir = new File(project.getFullOutputDir(), currentFilename);
			// Partial results go under the output directory, then the file, then the graph. This
			// method does not create that folder.
			File partialDir = new File(baseDir, currentGraphName);
			// For graph "g" and output type "deep", this gives "g_deep_out.str".
			File partialFile = new File(partialDir, outputName + "_out." + Project.STRUCT_EXT);
			String namingAttr = project.getLevelInfo().getNamingAttr(outputStruct.getStructureType());
			String graphStr = GraphUtils.structureGraphToString(outputStruct, namingAttr);

			try {
				Utils.writeFile(partialFile, graphStr, project.getEncoding());
			} catch (IOException ex) {
				if (project.isSkipErrors()) {
					logger.info("Error found!");
					logger.info(ExceptionUtils.getStackTrace(ex));
				} else
					throw new MATEException("Something happened while writing partial output!", ex);
			}
		}
	}
}
