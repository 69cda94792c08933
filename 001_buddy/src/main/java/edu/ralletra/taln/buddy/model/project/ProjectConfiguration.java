/*
 * Builds a project's settings from a main properties file and an optional levels file, merged into
 * one CombinedConfiguration, and uses them to find and load the project's input files. The static
 * loaders read the files and register them under the names "main" and "levels", and
 * loadProjectDirectory adds the project directory path as a further unnamed entry. The public load
 * methods for structures, rulesets and resources go through loadFiles, which either reads an
 * explicit file list from a property or scans a subdirectory of the project directory, turning
 * each file into a ProjectFile in the project encoding. The packagedProject flag, false until set,
 * switches loadFiles to list-only loading and lifts the check that the project directory exists on
 * disk.
 */
package edu.ralletra.taln.buddy.model.project;

import edu.ralletra.taln.buddy.model.execution.TestSpecs;
import edu.ralletra.taln.buddy.model.project.filetypes.DictObject;
import edu.ralletra.taln.buddy.model.project.filetypes.GraphObject;
import edu.ralletra.taln.buddy.model.project.filetypes.ProjectFile;
import edu.ralletra.taln.buddy.model.project.filetypes.RulesetObject;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;

/**
 * Instances hold only the combined configuration, a lazily built LevelInfo and the packaged flag;
 * file lookups read config at call time, so configurations added later are seen by later loads.
 */
public class ProjectConfiguration {

    private static Logger logger = Logger.getLogger(ProjectConfiguration.class);

    private static final String UTF_8 = "UTF-8";
    private static final String UTF_16 = "UTF-16";

    public static final String ENCODING_PROP = "encoding";
    public static final String DEFAULT_ENC = UTF_16;

    static public String SKIP_ERRORS_PROP = "skipErrors";
    static public String DEFAULT_SKIP = "true";

    public static final String IGNORE_ABSENT_PROP = "ignore_absent_files";
    public static final String DEFAULT_IGNORE_ABSENT = "true";

    public static final String WITH_IMPORTS_PROP = "with_imports";
    public static final String DEFAULT_WITH_IMPORTS = "true";
    public static final String IMPORT_FILENAME = "imports.list";

    private static final String LEVEL_CONF_NAME = "mateLevels.properties";
    public static final String MAIN_CONF_NAME = "project.properties";

    public static final String STRUCT_DIR = "struct";
    public static final String RESOURCES_DIR = "dict";
    public static final String RULE_DIR = "rule";

    public static final String TEST_DIR = "test";

    private static final String separator = "/";

    /**
     * A plain, mutable BaseConfiguration shared by all callers; the static block below fills in
     * its default values.
     */
    public static final AbstractConfiguration DEFAULT_CONF =
        new BaseConfiguration();

    static {
        DEFAULT_CONF.setProperty(ENCODING_PROP, DEFAULT_ENC);
        DEFAULT_CONF.setProperty(SKIP_ERRORS_PROP, DEFAULT_SKIP);
        DEFAULT_CONF.setProperty(IGNORE_ABSENT_PROP, DEFAULT_IGNORE_ABSENT);
        DEFAULT_CONF.setProperty(WITH_IMPORTS_PROP, DEFAULT_WITH_IMPORTS);
        DEFAULT_CONF.setProperty("level.Level", "name");
        DEFAULT_CONF.setProperty("level.OtherLevel", "otherName");
        DEFAULT_CONF.setProperty("map.Level", "OtherLevel");
    }

    /**
     * Expects path to name an existing directory holding project.properties and
     * mateLevels.properties; the path string itself, not an absolute form, is stored as
     * projectDir, so a relative path stays relative to the working directory.
     */
    public static ProjectConfiguration loadProjectDirectory(String path)
            throws MATEException {
        File projectDir = new File(path);
        if (!projectDir.isDirectory()) {
            throw new MATEException("Supplied project directory path "
                    + projectDir.getAbsolutePath() + " is not a directory!");
        }

        File levelConfFile = new File(projectDir, LEVEL_CONF_NAME);
        File mainConfFile = new File(projectDir, MAIN_CONF_NAME);
        
        ProjectConfiguration projectConf =
            ProjectConfiguration.loadProjectInfo(mainConfFile, levelConfFile);
        AbstractConfiguration projectDirConf = new BaseConfiguration();
        projectDirConf.setProperty("projectDir", path);
        // Added after main and levels; with CombinedConfiguration's default override combining,
        // earlier configurations win, so a projectDir key inside project.properties would take
        // precedence over this one.
        projectConf.config.addConfiguration(projectDirConf);
        
        return projectConf;
        
    }

    /**
     * levelConfFile may be null, in which case only the main file is loaded; a load failure of
     * either file is printed and rethrown as MATEException with the cause attached.
     */
    public static ProjectConfiguration loadProjectInfo(File mainConfFile,
        File levelConfFile) throws MATEException {
        PropertiesConfiguration mainConf, levelConf = null;
        try {
            mainConf = new PropertiesConfiguration(mainConfFile);
        } catch (ConfigurationException e) {
            e.printStackTrace();
            throw new MATEException("An error ocurred while loading main "
                    + "properties file!\n" + e.getMessage(), e);
        }
        if (levelConfFile != null) {
            try {
                levelConf = new PropertiesConfiguration(levelConfFile);
            } catch (ConfigurationException e) {
                e.printStackTrace();
                throw new MATEException("An error ocurred while loading level"
                        + " properties file!\n" + e.getMessage(), e);
            }
        }
        
        return loadProjectInfo(mainConf, levelConf);
    }

    /**
     * URL counterpart of the File loader, with the same null rule for the levels source and the
     * same error handling.
     */
    public static ProjectConfiguration loadProjectInfo(URL mainConfUrl,
            URL levelConfUrl) throws MATEException {
            PropertiesConfiguration mainConf, levelConf = null;
        
            try {
                mainConf = new PropertiesConfiguration(mainConfUrl);
            } catch (ConfigurationException e) {
                e.printStackTrace();
                throw new MATEException("An error ocurred while loading main "
                        + "properties file!\n" + e.getMessage(), e);
            }
            if (levelConfUrl != null) {
                try {
                    levelConf = new PropertiesConfiguration(levelConfUrl);
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    throw new MATEException("An error ocurred while loading level"
                            + " properties file!\n" + e.getMessage(), e);
                }
            }
        
            return loadProjectInfo(mainConf, levelConf);
        }
    /**
     * Common end of both loaders. An empty main configuration is kept with only a warning, while
     * an empty levels configuration is dropped, so getLevelsConfiguration later returns null.
     */
    public static ProjectConfiguration loadProjectInfo(
            AbstractFileConfiguration mainConf, AbstractConfiguration levelConf)
        throws MATEException {

        if (mainConf.isEmpty()) {
            logger.warn("Project's main configuration is empty! "
                + "(probably properties file was not found");
        }
        if (levelConf != null && levelConf.isEmpty()) {
            logger.warn("Project's levels configuration is empty! "
                + "(probably properties file was not found");
            levelConf = null;
        }
        
        CombinedConfiguration combinedConf = new CombinedConfiguration();
        // These names are what getMainConfiguration and getLevelsConfiguration look up.
        combinedConf.addConfiguration(mainConf, "main");
        if (levelConf != null) {
            combinedConf.addConfiguration(levelConf, "levels");
        } 
    
        return new ProjectConfiguration(combinedConf);
    }

    /**
     * Lists the files directly in directory that pass filter (the null directory filter means
     * subdirectories are not searched), then, when withImports is true and imports.list exists
     * there, appends one File per line of that list, read in charset. Imported entries skip the
     * filter and are built with new File(line), so a relative line resolves against the process
     * working directory rather than against directory.
     */
    private static ArrayList<ProjectFile> loadAsProjectFiles(
        File directory, IOFileFilter filter, Charset charset,
        boolean withImports) throws MATEException {
        
        ArrayList<File> list =
            new ArrayList<File>(FileUtils.listFiles(directory, filter, null));
        
        try {
            File importFile = new File(directory, IMPORT_FILENAME);
            if (withImports && importFile.exists()) {
                List<String> importList =
                    FileUtils.readLines(importFile, charset);
                for (String importedFilename : importList) {
                    list.add(new File(importedFilename));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new MATEException("IOException ocurred while trying to "
                + "import structures.\n" + e.getMessage(), e);
        }

        return loadAsProjectFiles(list, charset);
        
    }

    /**
     * Sorts list in place, so the caller's list is reordered, then wraps each file as a
     * ProjectFile in that order.
     */
    public static ArrayList<ProjectFile> loadAsProjectFiles(ArrayList<File> list,
    		Charset charset) throws MATEException {

		// Ordering is by bare file name, case-sensitive, ignoring parent paths: /x/b.str sorts
		// after /y/a.str, and files with equal names keep their relative order because
		// Collections.sort is stable.
		Collections.sort(list, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				return NameFileComparator.NAME_COMPARATOR.compare(f1, f2);
			}
			
		});

		ArrayList<ProjectFile> pFileList = new ArrayList<ProjectFile>();

		for (int idx = 0; idx < list.size(); idx++) {
		    ProjectFile pFile = new ProjectFile(list.get(idx), charset);
		    pFileList.add(pFile);
		}
		
		return pFileList;

	}

    /**
     * Every property lookup reads from this, and addConfiguration extends it in place.
     */
    private CombinedConfiguration config;
    /**
     * Built on first use by getLevelInfo unless setLevelInfo supplied one.
     */
    private LevelInfo levelInfo;
    /**
     * When true, files come only from list properties and the project directory need not exist on
     * disk.
     */
    private boolean packagedProject;

    public ProjectConfiguration(CombinedConfiguration config) {
        this.config = config;
    }

    public String getStringProperty(String property) {
        return config.getString(property);
    }

    /**
     * Treats a missing and an empty value alike: a key set to nothing returns defaultValue.
     */
    public String getStringProperty(String property, String defaultValue) {
        String value = config.getString(property);
        return ((value == null) || value.isEmpty()) ? defaultValue : value;
    }
    
    /**
     * A missing key gives parseBoolean(null), which is false; only a case-insensitive "true"
     * yields true.
     */
    public boolean getBooleanProperty(String property) {
        String value = config.getString(property);
        return Boolean.parseBoolean(value);
    }

    /**
     * Only a missing key falls back to defaultValue, which is parsed as well; an empty value
     * parses as false instead of using the default, unlike getStringProperty(String, String).
     */
    public boolean getBooleanProperty(String property, String defaultValue) {
        String value = config.getString(property, null);
        return Boolean.parseBoolean((value == null) ? defaultValue : value);
    }

    /**
     * Same fallback rule as the String-default variant, but the default is returned as is.
     */
    public boolean getBooleanProperty(String property, boolean defaultValue) {
        String value = config.getString(property, null);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value);
    }
    
    private boolean isPackagedProject() {
        return packagedProject;
    }

    public void setPackagedProject(boolean packagedProject) {
        this.packagedProject = packagedProject;
    }

    public String getProjectDirectory() throws MATEException {
        return getProjectDirectory(null);
    }

    /**
     * Reads projectDir and throws when it is missing or empty; for non-packaged projects it must
     * also be an existing directory. The stored string is returned unchanged, with no trailing
     * separator added.
     */
    public String getProjectDirectory(String defaultDirectory)
        throws MATEException {

        String projectDirPath = getStringProperty("projectDir");
        
        if (projectDirPath == null || projectDirPath.isEmpty()) {
            throw new MATEException("No project dir found!\n");
        }
        
        File projectDir = new File(projectDirPath);

        if (!isPackagedProject() && !projectDir.isDirectory()) {
            throw new MATEException("Supplied project directory path "
                    + projectDir.getAbsolutePath() + " is not a directory!");
        }
        
        return projectDirPath;
    }
    
    /**
     * No fallback to DEFAULT_ENC happens here: a missing encoding key throws, and an unknown
     * charset name makes Charset.forName throw its own unchecked exception.
     */
    public Charset getEncoding() throws MATEException {
        String encoding = getStringProperty(ENCODING_PROP);
        if (encoding == null) {
            throw new MATEException("No encoding found!\n");
        }
        return Charset.forName(encoding);
    }

    /**
     * Shorthand for the four-argument loadFiles with no alternate directory.
     */
    private ArrayList<ProjectFile> loadFiles(
            String subDirectoryName, String listProperty,
            IOFileFilter filter)
        throws MATEException {

        return loadFiles(subDirectoryName, listProperty, filter, null);

    }

    /**
     * Absolute entries are used as given; relative ones are appended to the project subdirectory
     * or, when alternateDir is set, to alternateDir exactly as written, so alternateDir must carry
     * its own trailing separator. Entries the filter rejects are dropped, existence is not
     * checked, and order follows fileList.
     */
    private ArrayList<ProjectFile> loadListFiles(
            String subDirectoryName, String[] fileList,
            IOFileFilter filter,
            Charset charset, String alternateDir)
        throws MATEException {

        String subDirectory;
        if (alternateDir == null ) {
            // For project dir /p and subdirectory rule this gives /p/rule/, so the entry a.rl
            // becomes /p/rule/a.rl.
            subDirectory = getProjectDirectory() + separator
                    + subDirectoryName + "/";
        } else {
            subDirectory = alternateDir;
        }
        
        ArrayList<ProjectFile> pFileList = new ArrayList<ProjectFile>();
        
        for (int idx = 0; idx < fileList.length; idx++) {
            File file = new File(fileList[idx]);
            
            if (!file.isAbsolute()) {
                file = new File(subDirectory + fileList[idx]);
            }

            if (filter.accept(file)) {
                pFileList.add(new ProjectFile(file,
                        charset));
            }
            
        }
        
        return pFileList;
        
    }
    
    /**
     * Chooses where files come from. Packaged projects read the list property as a string array.
     * Otherwise a missing or empty list property means scanning the subdirectory, and a non-empty
     * one is read as an array as in the packaged case. The absent-directory, import and encoding
     * settings are read again on each call.
     */
    private ArrayList<ProjectFile> loadFiles( String subDirectoryName,
            String listProperty, IOFileFilter filter, String alternateDir)
            throws MATEException {
        
        boolean ignoreIfAbsent =
            getBooleanProperty(IGNORE_ABSENT_PROP, DEFAULT_IGNORE_ABSENT);
        boolean withImports =
            getBooleanProperty(WITH_IMPORTS_PROP, DEFAULT_WITH_IMPORTS);

        Charset charset = getEncoding();

        ArrayList<ProjectFile> pFileList = new ArrayList<ProjectFile>();

        if (isPackagedProject()) {
            // getStringArray returns every value of a multi-valued key, for example the items of a
            // comma-separated list under the default delimiter.
            String[] fileList = config.getStringArray(listProperty);
            pFileList = loadListFiles(subDirectoryName, fileList,
                    filter, charset,
                    alternateDir);
        } else {
            String fileListString = getStringProperty(listProperty, "");
            if (fileListString.isEmpty()) {
                // No explicit file list: scan the project's subdirectory
                File projectDirectory = new File(getProjectDirectory());
                String subDirectory = getProjectDirectory() + separator
                        + subDirectoryName + "/";

                try {
                    File subDirFile = new File(subDirectory);
                    // directoryContains is false when the subdirectory does not exist inside the
                    // project directory, which is how an absent directory is detected.
                    if (FileUtils.directoryContains(
                            projectDirectory, subDirFile)) {
                        pFileList = loadAsProjectFiles(subDirFile,
                                filter, charset, withImports);
                    } else {
                        MATEException exc = new MATEException("There is no "
                                + subDirectoryName + " directory under "
                                + projectDirectory.getAbsolutePath());

                        // When absent directories are ignored, which is the default, the result is
                        // an empty list instead of an error.
                        if (!ignoreIfAbsent) {
                            throw exc;
                        } else {
                            logger.warn("Ignoring absent directory "
                                    + subDirectoryName + ".");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new MATEException("IOException ocurred while checking "
                            + "directory " + subDirectoryName + ".\n"
                            + e.getMessage(), e);
                }
            } else {
                String[] fileList = config.getStringArray(listProperty);
                pFileList = loadListFiles(subDirectoryName, fileList,
                    filter, charset, alternateDir);
            }
        }

        return pFileList;
    }

    /**
     * inputDir, when set, replaces the struct directory only for relative names taken from an
     * inputStructures list; directory scanning still uses the struct subdirectory.
     */
    public ArrayList<ProjectFile> loadStructures() throws MATEException {
        return loadFiles(STRUCT_DIR,
                "inputStructures", GraphObject.getFilter(),
                config.getString("inputDir", null));
    }

    public ArrayList<ProjectFile> loadRulesets() throws MATEException {
        // Rulesets come from the ruleSets list or the rule subdirectory, filtered by the ruleset
        // filter.
        return loadFiles(RULE_DIR, "ruleSets", RulesetObject.getFilter());
    }

    public ArrayList<ProjectFile> loadResources() throws MATEException {
        // Matches names ending in the dictionary extension or .tla; SuffixFileFilter is
        // case-sensitive by default.
        SuffixFileFilter filter =
            new SuffixFileFilter(new String[] {DictObject.DICT_EXT, ".tla"});
        return loadFiles(RESOURCES_DIR, "resources", filter);
    }

    /**
     * Each immediate subdirectory of test becomes one TestSpecs; plain files directly under test
     * are skipped, and a missing test directory yields an empty list. listFiles promises no order,
     * so the order of tests is not fixed.
     */
    public ArrayList<TestSpecs> loadTests() throws MATEException {
        String projectDir = getProjectDirectory();
        ArrayList<TestSpecs> testList = new ArrayList<TestSpecs>();
        File baseTestDir = new File(projectDir, TEST_DIR);
        if (baseTestDir.exists() && baseTestDir.isDirectory()) {
            for (File testDir : baseTestDir.listFiles()) {
                if (testDir.isDirectory()) {
                    // The whole directory name, dots included, names the test.
                    String testName = testDir.getName();
    
                    // An empty key is passed as the list property so that, with no value under it,
                    // loadFiles scans test/<name> for structure files.
                    ArrayList<ProjectFile> testFiles =
                        loadFiles(TEST_DIR + "/" + testName, "",
                        GraphObject.getFilter());
    
                    TestSpecs testSpecs = TestSpecs.loadTestSpecs(
                        testName, testFiles);
                    
                    testList.add(testSpecs);
                }
            }
        }
        
        return testList;
        
    }

    /**
     * Builds the path only; neither this nor the three getters below check that the directory
     * exists.
     */
    public File getStructureDirectory() throws MATEException {
        String subDirectory = getProjectDirectory() + separator
                + STRUCT_DIR + "/";
        return new File(subDirectory);
    }

    public File getRulesetDirectory() throws MATEException {
        String subDirectory = getProjectDirectory() + separator
                + RULE_DIR + "/";
        return new File(subDirectory);
    }

    public File getResourceDirectory() throws MATEException {
        String subDirectory = getProjectDirectory() + separator
                + RESOURCES_DIR + "/";
        return new File(subDirectory);
    }

    public File getTestDirectory() throws MATEException {
        String subDirectory = getProjectDirectory() + separator
                + TEST_DIR + "/";
        return new File(subDirectory);
    }

    /**
     * Builds LevelInfo from the whole combined configuration on the first call and caches it;
     * later configuration changes are not reflected unless setLevelInfo replaces it.
     */
    public LevelInfo getLevelInfo() {
        if (levelInfo == null) {
            setLevelInfo(LevelInfo.loadFromProperties(config));
        }
        return levelInfo;
    }

    public void setLevelInfo(LevelInfo levelInfo) {
        this.levelInfo = levelInfo;
    }
    
    public AbstractFileConfiguration getMainConfiguration() {
        return (AbstractFileConfiguration) config.getConfiguration("main");
    }

    /**
     * Returns null when no levels configuration was added, for instance when mateLevels.properties
     * was empty.
     */
    public AbstractFileConfiguration getLevelsConfiguration() {
        return (AbstractFileConfiguration) config.getConfiguration("levels");
    }

    /**
     * Extends the shared combined configuration; CombinedConfiguration throws if name is already
     * in use.
     */
    public void addConfiguration(
            AbstractConfiguration otherConfig, String name) {
        config.addConfiguration(otherConfig, name);
    }

    public Configuration getConfiguration(String name) {
        return config.getConfiguration(name);
    }
    
}
