package edu.ralletra.taln.buddy.model.project;

import edu.ralletra.taln.buddy.model.Rule;
import edu.ralletra.taln.buddy.model.TwoLevelMachine;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.project.filetypes.FileObject;
import edu.ralletra.taln.buddy.model.project.filetypes.GraphObject;
import edu.ralletra.taln.buddy.model.project.filetypes.ProjectFile;
import edu.ralletra.taln.buddy.parser.IStructureParserFactory;
import edu.ralletra.taln.buddy.parser.dict.DictParser;
import edu.ralletra.taln.buddy.parser.rule.ParseException;
import edu.ralletra.taln.buddy.parser.rule.RuleParser;
import edu.ralletra.taln.buddy.parser.rule.Token;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * This class gathers all the elements required to run Buddy.
 */
public class Project extends BasicProject {

	private static Logger logger = Logger.getLogger(Project.class);

	public static final String STRUCT_DIR = "struct";
	public static final String RESOURCES_DIR = "dict";
	public static final String RULE_DIR = "rule";
	public static final String STRUCT_EXT = "str";
	public static final String RULESET_EXT = "rl";
	public static final String DICT_EXT = "dic";
	public static final String TLA_EXT = "tla";
	public static final String CONLL_EXT = "conll";
	public static final String HFG_EXT = "hfg";
	
	/** The basename of S-Structure files for CONLL format. */
	public static final String CONLL_BASENAME = "S";
	/** The S-Structure type for CONLL format. */
	public static final String CONLL_TYPE = "SSynt";

	private static final FileObject.FileFormat DEFAULT_FORMAT = FileObject.FileFormat.STRUCT;
	
	/**
	 * Used only to join path parts in getFullOutputDir; java.io.File accepts "/" on every
	 * platform.
	 */
	private static final String separator = "/";

	private String encoding;
	private File projectDir;
	private boolean partialResults;
	private boolean concatenate;
	private boolean generateText;
	private String generateTextRelation;
	private String generateTextSeparator;
	private File outputDir;
	private FileObject.FileFormat outputFormat;
	private boolean skipErrors;
	private boolean allowOverlaps = false;
	private boolean outputToSingleFile;

	private LevelInfo levelInfo;

	/**
	 * Returns the rulesets. Unless rule execution is concatenated, all rules
	 * are merged into a single ruleset.
	 */
	@Override
	public List<Ruleset> getRulesets() {
		// Builds a new merged ruleset on every call, so changes to the returned ruleset are not
		// kept. Rules keep their ruleset order, and the first non-null input and output types win.
		// Comparison is by reference; a mismatch is only logged. With no rulesets, the inherited
		// list is returned unchanged.
		if (!this.isConcatenate() && !super.getRulesets().isEmpty()) {
			Ruleset ungroupedRules = new Ruleset();
			ungroupedRules.setName("ungroupedRules");
			ungroupedRules.setRules(new ArrayList<Rule>());
			
			for (Ruleset ruleset : super.getRulesets()) {
				ungroupedRules.getRules().addAll(ruleset.getRules());
				
				// For output types A, A, B, the merged ruleset gets A and one warning is logged
				// for B.
				if (ungroupedRules.getOutputType() == null) {
					ungroupedRules.setOutputType(ruleset.getOutputType());
				} else {
					if (ungroupedRules.getOutputType() != ruleset.getOutputType()) {
						logger.warn("Ruleset output types doesn't match! Using " + ungroupedRules.getOutputType());
					}
				}
				
				if (ungroupedRules.getInputType() == null) {
					ungroupedRules.setInputType(ruleset.getInputType());
				} else {
					if (ungroupedRules.getInputType() != ruleset.getInputType()) {
						logger.warn("Ruleset output types doesn't match! Using " + ungroupedRules.getInputType());
					}
				}
			}
			
			ArrayList<Ruleset> list = new ArrayList<>();
			list.add(ungroupedRules);
			return list;
		} else {
			return super.getRulesets();
		}
	}

	public LevelInfo getLevelInfo() {
		return levelInfo;
	}

	public void setLevelInfo(LevelInfo levelInfo) {
		this.levelInfo = levelInfo;
	}

	/**
	 * Gets the default encoding.
	 * 
	 * @return the encoding used to parse input files.
	 */
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * Sets the default encoding.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Get partial results.
	 * 
	 * @return whether partial results are enabled.
	 * 
	 */
	public boolean isPartialResults() {
		return partialResults;
	}

	/**
	 * Set partial results
	 */
	public void setPartialResults(boolean partialResults) {
		this.partialResults = partialResults;
	}

	/**
	 * Get grouped rules.
	 * 
	 * @return if the rule execution will be concatenated.
	 * 
	 */
	public boolean isConcatenate() {
		return concatenate;
	}

	public void setConcatenate(boolean concatenate) {
		this.concatenate = concatenate;
	}

	/**
	 * Get generate text.
	 * 
	 * @return if the text from an input structure will be generated.
	 * 
	 */
	public boolean isGenerateText() {
		return generateText;
	}

	public void setGenerateText(boolean generateText) {
		this.generateText = generateText;
	}

	/**
	 * Get generate text relation.
	 * 
	 * @return the relation type used to calculate the input structure words.
	 * 
	 */
	public String getGenerateTextRelation() {
		return generateTextRelation;
	}

	public void setGenerateTextRelation(String generateTextRelation) {
		this.generateTextRelation = generateTextRelation;
	}

	/**
	 * Get generate text separator.
	 * 
	 * @return the separator used to separate concatenated words.
	 * 
	 */
	public String getGenerateTextSeparator() {
		return generateTextSeparator;
	}

	public void setGenerateTextSeparator(String generateTextSeparator) {
		this.generateTextSeparator = generateTextSeparator;
	}

	/**
	 * Get base Project directory location.<br>
	 * The default project structure for Buddy Projects is composed by the base
	 * dir, and at least one subfolder named "rule", "struct" and "dict". <br>
	 * The projectDir location within input paths is only required when using
	 * relative paths.
	 * 
	 * @return the base project directory location.
	 */
	public File getProjectDir() {
		return projectDir;
	}

	/**
	 * Set base Project directory location.
	 * 
	 * @param projectDir
	 *            base Project directory location.
	 * @see Project#getProjectDir()
	 */
	public void setProjectDir(File projectDir) {
		this.projectDir = projectDir;
	}

	/**
	 * Set base Project directory location.
	 * 
	 * @param projectDir
	 *            base Project directory location.
	 * @see Project#getProjectDir()
	 */
	private void setProjectDir(String projectDir) {
		this.setProjectDir(projectDir == null ? null : new File(projectDir));
	}

	/**
	 * Returns the output directory location.<br>
	 * If it is not absolute, it is relative to the project directory.
	 * 
	 * @return the output dir
	 */
	public File getOutputDir() {
		return outputDir;
	}

	/**
	 * Sets the output directory location.
	 * 
	 * @see Project#getOutputDir()
	 */
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	private void setOutputDir(String outputDir) {
		this.setOutputDir(new File(outputDir));
	}

	/**
	 * Returns the full Output directory path.<br>
	 * It will return the project/output dirs as specified in the settings and
	 * properties.
	 * 
	 * @return the full path of output files location.
	 */
	public File getFullOutputDir() {
		String path = "";
		// With projectDir "/p" and outputDir "out" this gives "/p/out". An absolute outputDir
		// ignores projectDir. outputDir must be set first; loadProjectFromProperties always sets
		// it, defaulting to "output".
		if (!outputDir.isAbsolute() && projectDir != null) {
			path += projectDir + separator;
		}
		path += outputDir + separator;
		return new File(path);
	}

	/**
	 * Returns the project files output format.
	 * 
	 * @return the output format.
	 */
	public FileObject.FileFormat getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Sets the project files output format.
	 * 
	 * @param outputFormat
	 *            the output format.
	 */
	public void setOutputFormat(FileObject.FileFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Indicates if the project ignores errors during execution.<br>
	 * If true, the system will skip errors and try to continue parsing files
	 * and executing even if errors on exceptions are found.
	 * 
	 * @return whether the system ignores errors at the execution or not.
	 */
	public boolean isSkipErrors() {
		return skipErrors;
	}

	/**
	 * Indicate if the project will allow overlaps at runtime.<br>
	 * If true, the system will allow overlapping units at runtime.
	 * 
	 * @return whether the system allow overlaps at project's AMs.
	 */
	@Override
	public boolean allowOverlaps() {
		return allowOverlaps;
	}
	
	/**
	 * Set overlaps.
	 */
	@Override
	public void setAllowOverlaps(boolean allow) {
		this.allowOverlaps = allow;
	}

	/**
	 * Sets whether the system should ignore errors at runtime.<br>
	 * If true, the system will skip errors and try to continue parsing files
	 * and executing even if errors on exceptions are found. 
	 * 
	 * @see Project#isSkipErrors()
	 */
	public void setSkipErrors(boolean skipErrors) {
		this.skipErrors = skipErrors;
	}

	/**
	 * Utility function to check if a file parameter is an STR File.
	 * 
	 * @param filePath
	 *            the path of the file.
	 * @return true if the file is a str file.
	 */
	public static boolean isStructFile(String filePath) {
		// Case-sensitive suffix match: "a.STR" is not a struct file.
		return filePath.endsWith("." + STRUCT_EXT);
	}

	/**
	 * Utility function to check if a file parameter is a Conll File.
	 * 
	 * @param filePath
	 *            the path of the file.
	 * @return true if the file is a conll file.
	 */
	public static boolean isConllFile(String filePath) {
		return filePath.endsWith("." + CONLL_EXT);
	}

	/**
	 * Utility function to check if a file parameter is a Dictionary File.
	 * 
	 * @param filePath
	 *            the path of the file.
	 * @return true if the file is a DICT file.
	 */
	public static boolean isDictFile(String filePath) {
		return filePath.endsWith("." + DICT_EXT);
	}

	/**
	 * Utility function to check if a file parameter is a TLA File.
	 * 
	 * @param filePath
	 *            the path of the file.
	 * @return true if the file is a TLA file.
	 */
	public static boolean isTLAFile(String filePath) {
		return filePath.endsWith("." + TLA_EXT);
	}

	/**
	 * Given the File extension, returns the associated file format
	 * 
	 * @param extension
	 *            the extension of the file (eg: "a.str")
	 * @return the file format associated with the extension, or PLAIN for
	 *         unknown extensions.
	 */
	public static FileObject.FileFormat getFileFormat(String extension) {

		// Accepts either a bare extension or a whole file name; only the text after the last dot
		// counts. "a.b.conll" gives CONLL, and "conll" is used as is. Dictionary and unknown
		// extensions both give PLAIN.
		if (extension.lastIndexOf(".") > -1) {
			extension = extension.substring(extension.lastIndexOf(".") + 1);
		}

		if (STRUCT_EXT.equals(extension)) {
			return FileObject.FileFormat.STRUCT;
		}
		if (CONLL_EXT.equals(extension)) {
			return FileObject.FileFormat.CONLL;
		}
		if (RULESET_EXT.equals(extension)) {
			return FileObject.FileFormat.RULESET;
		}
		if (DICT_EXT.equals(extension)) {
			return FileObject.FileFormat.PLAIN;
		}
		return FileObject.FileFormat.PLAIN;
	}

	public boolean isOutputToSingleFile() {
		return outputToSingleFile;
	}

	public void setOutputToSingleFile(boolean outputToSingleFile) {
		this.outputToSingleFile = outputToSingleFile;
	}

	public static Project loadPackagedProject(String baseDir) throws MATEException {
		// Both properties files are read as classpath resources, so a baseDir without a leading
		// "/" resolves relative to this class's package. A missing resource yields a null URL.
		URL propURL = Project.class.getResource(baseDir + "/mate.properties");
		URL levelsURL = Project.class.getResource(baseDir + "/mateLevels.properties");
		ProjectConfiguration config = ProjectConfiguration.loadProjectInfo(propURL, levelsURL);
		config.setPackagedProject(true);
		return Project.loadProjectFromProperties(config);
	}

	/**
	 * Parse the project from the given properties configuration.
	 * 
	 * @param config
	 *            The project configuration (loaded from properties files)
	 * @return The loaded project
	 */
	public static Project loadProjectFromProperties(ProjectConfiguration config) throws MATEException {
		Project project = new Project();
		
		// Encoding is mandatory. It is checked before any file is read, so a missing value fails
		// fast.
		String encoding = config.getStringProperty("encoding");
		if (encoding == null) {
			throw new MATEException("No encoding found!\n");
		} else {
			project.setEncoding(encoding);
		}

		final String projectDirProp = StringUtils.chomp(config.getStringProperty("projectDir"), "/\\");
		project.setProjectDir(projectDirProp);
		// Level info must be set before rulesets are parsed, because parseRulesets takes it from
		// the project.
		project.setLevelInfo(config.getLevelInfo());
		
		// Set before any parsing, since every parse step reads skipErrors from the project.
		project.setSkipErrors(config.getBooleanProperty(ProjectConfiguration.SKIP_ERRORS_PROP, false));

		project.setConcatenate(config.getBooleanProperty("concatenate", false));

		project.setPartialResults(config.getBooleanProperty("partialResults", false));
		
		project.setAllowOverlaps(config.getBooleanProperty("allowOverlaps", false));
		
		project.setGenerateText(config.getBooleanProperty("generateText", false));
		project.setGenerateTextRelation(config.getStringProperty("generateText.relation", "b"));
		project.setGenerateTextSeparator(config.getStringProperty("generateText.separator", " "));		

		String inputDir = config.getStringProperty("inputDir");
		// If inputDir property is not set, the input directory defaults to the
		// struct folder of the project directory, if one is set.
		if (inputDir == null || inputDir.isEmpty()) {
			if (project.getProjectDir() != null) {
				inputDir = project.getProjectDir() + "/" + Project.STRUCT_DIR;
			} else {
				inputDir = null;
			}
		}

		// Load the structures, rulesets, and resources, specified by the
		// appropriate properties.
		// structures
		ArrayList<ProjectFile> structures = config.loadStructures();
		project.setInputGraphs(parseStructures(structures, project.isSkipErrors()));

		// rulesets
		ArrayList<ProjectFile> rulesets = config.loadRulesets();
		project.setRulesets(parseRulesets(rulesets, project.getLevelInfo(), project.isSkipErrors()));

		// resources
		ArrayList<ProjectFile> resources = config.loadResources();
		project.setResources(parseResources(resources, project.isSkipErrors()));

		// Get the output directory location and format
		project.setOutputDir(config.getStringProperty("outputDir", "output"));

		
		// Only the exact lowercase values "str", "conll" and "hfg" are accepted, and an empty
		// value selects STRUCT. Any other value throws, but only after all files have already been
		// parsed.
		String propertyValue = config.getStringProperty("outputFormat", "");
		if (propertyValue.isEmpty()) {
			project.setOutputFormat(DEFAULT_FORMAT);
		} else if (propertyValue.equals("str")) {
			project.setOutputFormat(FileObject.FileFormat.STRUCT);
		} else if (propertyValue.equals("conll")) {
			project.setOutputFormat(FileObject.FileFormat.CONLL);
		} else if (propertyValue.equals("hfg")) {
			project.setOutputFormat(FileObject.FileFormat.HFG);
		} else {
			throw new MATEException("Unsupported format! Output format value: " + propertyValue);
		}
		project.setOutputToSingleFile(config.getBooleanProperty("outputToSingleFile"));
		project.setCollectInfo(config.getBooleanProperty("showInspectorInfo"));
		return project;
	}

	/**
	 * Parse all of the structures contained in the parameter
	 * <code>structureFiles</code> and add associate them to the project.
	 * 
	 * @param structureFiles
	 *            The structure files specified in the properties file.
	 * @param skipErrors
	 *            If true, errors during parsing will be ignored
	 * @return List of parsed structures
	 */
	private static Map<String, List<IStructureGraph>> parseStructures(ArrayList<ProjectFile> structureFiles, boolean skipErrors)
			throws MATEException {
		// Keyed by project file name; a second file with the same name replaces the first. With
		// skipErrors, a failing file is left out of the map and the loop continues.
		Map<String, List<IStructureGraph>> structures = new HashMap<String, List<IStructureGraph>>();
		for (ProjectFile pFile : structureFiles) {
			File structureFile = pFile.getAssociatedFile();
			try {
				FileObject.FileFormat format = GraphObject.extractFormat(structureFile);
				Reader reader = pFile.getReader();
				try {
					structures.put(pFile.getName(), IStructureParserFactory.parse(reader, format));
				} finally {
					IOUtils.closeQuietly(reader);
				}
			} catch (FileNotFoundException e) {
				if (skipErrors) {
					logger.info("Error found!");
					logger.info("File " + structureFile.getAbsolutePath() + " not found!");
					logger.info(ExceptionUtils.getStackTrace(e));
				} else {
					throw new MATEException("File " + structureFile.getAbsolutePath() + " not found!", e);
				}
			} catch (MATEException e) {
				if (skipErrors) {
					logger.info("Error found!");
					logger.info(ExceptionUtils.getStackTrace(e));
				} else {
					throw e;
				}
			}
		}
		return structures;
	}

	/**
	 * Parse all of the rulesets contained in the parameter
	 * <code>rulesetFiles</code> and associate them to the project.
	 * 
	 * @param rulesetFiles
	 *            The ruleset files specified in the properties file.
	 * @param skipErrors
	 *            If true, errors during parsing will be ignored
	 * @return List of parsed rulesets.
	 */
	private static List<Ruleset> parseRulesets(ArrayList<ProjectFile> rulesetFiles, LevelInfo levelInfo, boolean skipErrors)
			throws MATEException {
		List<Ruleset> rulesets = new ArrayList<IProject.Ruleset>();
		for (ProjectFile pFile : rulesetFiles) {
			File rulesetFile = pFile.getAssociatedFile();
			try {
				String filename = rulesetFile.getName();
				logger.info("Parsing " + filename + "...");
				Reader reader = pFile.getReader();
				Ruleset ruleset = new Ruleset();
				// The ruleset name is the file name up to its first dot, so "deep.synt.rl" gives
				// "deep". The name must contain a dot.
				ruleset.setName(filename.substring(0, filename.indexOf(".")));
				try {
					ruleset.setRules(RuleParser.parse(reader, levelInfo));
				} finally {
					IOUtils.closeQuietly(reader);
				}
				// The file must hold at least one rule. Input and output types come from the first
				// rule only.
				ruleset.setInputType(ruleset.getRules().get(0).getSourceLevel());
				ruleset.setOutputType(ruleset.getRules().get(0).getTargetLevel());
				rulesets.add(ruleset);
				logger.debug(ruleset.toInnerDOT());
			} catch (FileNotFoundException e) {
				if (skipErrors) {
					logger.info("Error found!");
					logger.info("File " + rulesetFile.getAbsolutePath() + " not found!");
					logger.info(ExceptionUtils.getStackTrace(e));
				} else {
					throw new MATEException("File " + rulesetFile.getAbsolutePath() + " not found!", e);
				}
			} catch (ParseException e) {
				String message = "Could not parse the structure!";
				// JavaCC sets currentToken to the last token consumed successfully, so the
				// reported position is near the error rather than exactly at it.
				Token token = e.currentToken;
				if (token != null) {
					message += "\nParse error near line ";
					message += token.beginLine;
					message += " column ";
					message += token.beginColumn;
					message += " ( " + token.image + " )!";
				}
				if (skipErrors) {
					logger.info("Error found!");
					logger.info(message);
					logger.info(ExceptionUtils.getStackTrace(e));
				} else {
					throw new MATEException(message, e);
				}
			}
		}
		return rulesets;
	}

	/**
	 * Parse all of the resources contained in the parameter
	 * <code>resourceFiles</code> and associate them to the project.
	 * 
	 * @param resourceFiles
	 *            The resource files specified in the properties file.
	 * @param skipErrors
	 *            If true, errors during parsing will be ignored
	 * @return List of parsed resources
	 */
	private static Map<String, Object> parseResources(ArrayList<ProjectFile> resourceFiles, boolean skipErrors)
			throws MATEException {
		Map<String, Object> resources = new HashMap<String, Object>();
		for (ProjectFile pFile : resourceFiles) {
			File resourceFile = pFile.getAssociatedFile();
			try {
				logger.info("Parsing " + resourceFile.getName() + "...");
				// All dictionary entries go into one shared map, so a key repeated in a later file
				// overwrites the earlier one. Files that are neither .dic nor .tla are skipped
				// without a message.
				if (Project.isDictFile(resourceFile.getName())) {
					Reader reader = pFile.getReader();
					try {
						resources.putAll(DictParser.parse(reader));
					} finally {
						IOUtils.closeQuietly(reader);
					}
				} else if (Project.isTLAFile(resourceFile.getName())) {
					String tlaName = resourceFile.getName();
					// A TLA resource is keyed by its file name up to the first dot: "morph.tla"
					// gives "morph".
					tlaName = tlaName.substring(0, tlaName.indexOf("."));
					// Inner catch so an I/O failure while importing a TLA gets its own message.
					// With skipErrors, that resource is simply left out.
					try {
						resources.put(tlaName, TwoLevelMachine.importTLA(resourceFile.getAbsolutePath(), false));
					} catch (IOException ioe) {
						if (skipErrors) {
							logger.info("Error found!");
							logger.info("Error loading TLA " + resourceFile.getAbsolutePath() + "!");
							logger.info(ExceptionUtils.getStackTrace(ioe));
						} else {
							throw new MATEException("Error loading TLA " + resourceFile.getAbsolutePath() + "!", ioe);
						}
					}
				}
			} catch (FileNotFoundException e) {
				if (skipErrors) {
					logger.info("Error found!");
					logger.info("File " + resourceFile.getAbsolutePath() + " not found!");
					logger.info(ExceptionUtils.getStackTrace(e));
				} else {
					throw new MATEException("File " + resourceFile.getAbsolutePath() + " not found!", e);
				}
			} catch (edu.ralletra.taln.buddy.parser.dict.ParseException e) {
				String message = "Could not parse the structure!";
				edu.ralletra.taln.buddy.parser.dict.Token token = e.currentToken;
				if (token != null) {
					message += "\nParse error near line ";
					message += token.beginLine;
					message += " column ";
					message += token.beginColumn;
					message += " ( " + token.image + " )!";
				}
				if (skipErrors) {
					logger.info("Error found!");
					logger.info(message);
					logger.info(ExceptionUtils.getStackTrace(e));
				} else {
					throw new MATEException(message, e);
				}
			}
		}
		return resources;
	}
}
