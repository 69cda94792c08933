/*
 * Turns a processed graph into text, either in the project's output format or as plain lines, and
 * writes that text into a base directory using the project's encoding. graph2String and
 * getOutputFile choose among STRUCT, CoNLL and HFG in the same order and reject any other format
 * with MATEException. Each serializer gets the naming attribute that the project's level info
 * gives for the graph's structure type. writeGraph names its file from the output format and moves
 * an existing file aside first. writePlainText writes straight to a ".txt" file.
 */
package edu.ralletra.taln.buddy.util;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.project.LevelInfo;
import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.model.project.filetypes.FileObject;
import edu.ralletra.taln.buddy.parser.conll.SimpleConllGraphSerializer;
import edu.ralletra.taln.buddy.parser.hfg.SimpleHFGGraphParser;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ProjectUtils {
	private static final Logger logger = Logger.getLogger(ProjectUtils.class);
	
    /**
     * Outputs the graph according to the project's output format and naming attribute
     * @param project
     * @param graph
     * @return
     * @throws GraphUtils.InvalidGraphException 
     * @throws MATEException 
     * @throws IOException 
     */
    public static String graph2String(Project project, IStructureGraph graph) throws GraphUtils.InvalidGraphException, MATEException, IOException {    	
    	LevelInfo levelInfo = project.getLevelInfo();
    	String result;
		// The HFG branch is the only one that also passes the graph's name to the serializer.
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
		return result;
    }

	public static String graph2PlainText(Project project, IStructureGraph graph) throws GraphUtils.InvalidGraphException {
		LevelInfo levelInfo = project.getLevelInfo();
    	String namingAttr = levelInfo.getNamingAttr(graph.getStructureType());
    	// The texts are joined with a newline between items and none after the last, e.g. ["a",
    	// "b"] gives "a\nb". An empty list gives "".
    	List<String> texts = GraphUtils.extractContentByPrecedence(graph, namingAttr);
    	StringBuilder outputStrBuilder = new StringBuilder();
    	for (Iterator<String> it = texts.iterator(); it.hasNext(); ) { 
    		outputStrBuilder.append(it.next());
    		if (it.hasNext()) {
    			outputStrBuilder.append("\n");
    		}
    	}
		return outputStrBuilder.toString();
	}

	public static File getOutputFile(Project project, File baseDir,	String graphFileName, String extension) throws MATEException, IOException {
		// The dot is added here, so the extension is passed without one. For example, "s1" with
		// "conll" gives baseDir/s1.conll.
		File outputFile = new File(baseDir, graphFileName + "." + extension);
		// An existing file is renamed to its full path plus ".bak". The returned File still names
		// the original path, so the caller writes a new file there. The result of renameTo is not
		// checked.
		if (outputFile.exists()) {
			//comment the following line to overwrite existing files
			outputFile.renameTo(new File(outputFile.getAbsolutePath() + ".bak"));
		}
		return outputFile;
	}

	public static File getOutputFile(Project project, File baseDir,	String graphFileName) throws MATEException, IOException {
		String extension;
		// Maps the output format to the matching extension constant. The branch order and the
		// rejection of other formats match graph2String.
		if (project.getOutputFormat() == FileObject.FileFormat.STRUCT) {
    		extension = Project.STRUCT_EXT;
    	} else if (project.getOutputFormat() == FileObject.FileFormat.CONLL) {
    		extension = Project.CONLL_EXT;
    	} else if (project.getOutputFormat() == FileObject.FileFormat.HFG) {
    		extension = Project.HFG_EXT;
    	} else {
    		throw new MATEException("Unsupported format!");
    	}		
		return getOutputFile(project, baseDir, graphFileName, extension);
	}
	
	public static void writeGraph(Project project, File baseDir, String graphFileName, String graphStr) throws MATEException, IOException {
		// getOutputFile runs before writing, so any earlier output with this name has already been
		// moved to ".bak" when writeFile creates the new file.
		File outputFile = getOutputFile(project, baseDir, graphFileName);
		Utils.writeFile(outputFile, graphStr, project.getEncoding());
		logger.info("Input graph processed. Result wrote to " + outputFile.getAbsolutePath());
	}
	
	public static void writePlainText(Project project, File baseDir, String graphFileName, String plainText) throws IOException {
		// No backup is made here. writeFile is called without append, so an existing ".txt" file
		// is replaced.
		File textFile = new File(baseDir, graphFileName + ".txt");
		Utils.writeFile(textFile, plainText, project.getEncoding());
		logger.info("Text extracted. Result wrote to " + textFile.getAbsolutePath());
	}
}
