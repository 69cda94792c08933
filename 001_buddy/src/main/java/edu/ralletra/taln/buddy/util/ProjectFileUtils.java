/*
 * Loads structure graphs from files or readers, choosing the parser format from the file path, and
 * loads dictionary and two-level machine files into maps keyed by name. It also groups rules by
 * their source and target levels. The single-graph loaders call the list loaders and keep only the
 * first graph, so an empty parse result makes get(0) throw IndexOutOfBoundsException. Every method
 * is static, and no state is shared between calls.
 */
package edu.ralletra.taln.buddy.util;

import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.TwoLevelMachine;
import edu.ralletra.taln.buddy.model.graph.DictGraph;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.model.project.filetypes.FileObject;
import edu.ralletra.taln.buddy.model.project.filetypes.ProjectFile;
import edu.ralletra.taln.buddy.parser.IStructureParserFactory;
import edu.ralletra.taln.buddy.parser.dict.DictParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectFileUtils {
	
	public static List<IStructureGraph> loadGraphs(File graphFile, Charset charset) throws 
			FileNotFoundException, UnsupportedEncodingException, ParseException, MATEException {

		// The STRUCT test runs first, so a path accepted by both tests is parsed as STRUCT. Any
		// path accepted by neither is rejected with MATEException before anything is read.
		if (Project.isStructFile(graphFile.getAbsolutePath())) {
			return IStructureParserFactory.parse(graphFile, charset.name(), FileObject.FileFormat.STRUCT);
		} else if (Project.isConllFile(graphFile.getAbsolutePath())) {
			return IStructureParserFactory.parse(graphFile, charset.name(), FileObject.FileFormat.CONLL);
		} else {
			throw new MATEException("Unsupported file type!");
		}		
	}

	public static IStructureGraph loadGraph(ProjectFile pFile) throws FileNotFoundException, UnsupportedEncodingException, ParseException, MATEException {
		// Only the first graph of a file holding several is returned. The rest are parsed and then
		// dropped.
		return loadGraphs(pFile.getAssociatedFile(), pFile.getCharset()).get(0);
	}
	
	public static IStructureGraph loadGraph(File graphFile, Charset charset) throws FileNotFoundException, UnsupportedEncodingException, ParseException, MATEException {
		return loadGraphs(graphFile, charset).get(0);		
	}

	public static List<IStructureGraph> loadGraphs(Reader reader, FileObject.FileFormat fileFormat) throws MATEException {

		return IStructureParserFactory.parse(reader, fileFormat);
	}
	
	public static IGraph loadGraph(Reader reader, FileObject.FileFormat fileFormat) throws MATEException {
		return loadGraphs(reader, fileFormat).get(0);
	}

	/**
	 * Each element must be a File, or the cast throws ClassCastException. All files are parsed
	 * into one shared map, so DictParser decides what happens when a later file holds keys already
	 * added by an earlier one.
	 */
	public static HashMap<String, DictGraph> loadDicts(Object[] selectedDicts) throws FileNotFoundException, edu.ralletra.taln.buddy.parser.dict.ParseException, UnsupportedEncodingException {
		HashMap<String, DictGraph> dictList = new HashMap<>();
		for (Object dictPath : selectedDicts) {
			DictParser.parse(((File) dictPath).getAbsolutePath(), dictList);
		}
		return dictList;
	}
	public static HashMap<String, TwoLevelMachine> loadTlas(File[] tlas) throws IOException {
		HashMap<String, TwoLevelMachine> tlaList = new HashMap<>();
		for (File tlaFile : tlas) {
			String tlaName = tlaFile.getName();
			// The key is the name up to the first dot, e.g. "nouns.de.tla" gives "nouns". A name
			// with no dot makes indexOf return -1, and substring then throws. Two files with the
			// same prefix leave only the later machine in the map.
			tlaName = tlaName.substring(0, tlaName.indexOf("."));
			tlaList.put(tlaName,
					TwoLevelMachine.importTLA(tlaFile.getAbsolutePath(), false));
		}
		return tlaList;
	}

	/**
	 * Builds the lookup source level, then target level, then rules. Each list keeps the input
	 * order, and level pairs with no rules get no entry.
	 */
	public static Map<MTTLevel, Map<MTTLevel, List<Rule>>> indexRules(ArrayList<Rule> rules) {
		HashMap<MTTLevel, Map<MTTLevel, List<Rule>>> index = new HashMap<MTTLevel, Map<MTTLevel, List<Rule>>>();
		
		for (Rule rule : rules) {
			MTTLevel source = rule.getSourceLevel();
			Map<MTTLevel, List<Rule>> sourceMap = index.get(source);
			if (sourceMap == null) {
				sourceMap = new HashMap<MTTLevel, List<Rule>>();
				index.put(source, sourceMap);
			}
			MTTLevel target = rule.getTargetLevel();
			// The cast holds because every list stored in sourceMap is created as an ArrayList
			// just below.
			ArrayList<Rule> ruleList = (ArrayList<Rule>) sourceMap.get(target);
			if (ruleList == null) {
				ruleList = new ArrayList<Rule>();
				sourceMap.put(target, ruleList);
			}
			ruleList.add(rule);			
		}
		return index;
	}
	
	public static HashMap<MTTLevel, ArrayList<Rule>> filterBySourceLevel(ArrayList<Rule> rules, MTTLevel filterLevel) {
		HashMap<MTTLevel, ArrayList<Rule>> filteredRules = new HashMap<MTTLevel, ArrayList<Rule>>();
		
		for (Rule rule : rules) {
			MTTLevel sourceLevel = rule.getSourceLevel();
			// Levels are compared by reference with ==, not equals. Rules from other source levels
			// are skipped, and matching rules are grouped only by their target level.
			if (sourceLevel == filterLevel) {
				MTTLevel target = rule.getTargetLevel();
				ArrayList<Rule> ruleList = filteredRules.get(target);
				if (ruleList == null) {
					ruleList = new ArrayList<Rule>();
					filteredRules.put(target, ruleList);
				}
				ruleList.add(rule);
			}
		}
		return filteredRules;
	}
}
