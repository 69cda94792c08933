/*
 * Command-line entry for a bundled setup: JCommander reads the input file paths and a required
 * output directory, and run fills them into property files loaded from the classpath. The project
 * is then executed by a WriteProcessor whose postProcess changes every serialized graph before it
 * is written. If argument parsing fails, main prints the message and the usage text instead of
 * running.
 */
package edu.ralletra.taln.buddy;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.model.project.ProjectConfiguration;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class PackagedMain {

    private static final Level level = Level.INFO;
    /**
     * Log messages from this class are written under the NewMain logger category.
     */
    private static final Logger logger = Logger.getLogger(NewMain.class);

    /**
     * Positional arguments; at least one input path must be given.
     */
    @Parameter(description = "CONLL_FILE[S]", required = true)
    List<String> inputFiles;
    @Parameter(names = {"-o", "--outputPath"}, description = "Output file directory (is created if not exists)", required = true)
    String outputPath;

    public static void main(String[] args) throws Exception {
        LogManager.getRootLogger().setLevel(level);
        if (level.isGreaterOrEqual(Level.INFO)) {
            Appender appender = LogManager.getRootLogger().getAppender("stdout");
            appender.setLayout(new PatternLayout("%m%n"));
        }
        PackagedMain main = new PackagedMain();
        JCommander commander = new JCommander(main);
        try {
            commander.parse(args);

            logger.debug(main.inputFiles);
            logger.debug(main.outputPath);

            logger.info("Loading files...");

            run(main.inputFiles, main.outputPath);

        } catch (ParameterException pe) {
            System.out.println();
            System.out.println(pe.getMessage());
            System.out.println();
            commander.usage();
        }

    }

    public static void run(List<String> inputFiles, String outputPath) throws Exception {
        // Both configurations are read from classpath resources under /packaged, not from the file
        // system.
        URL propURL = Main.class.getResource("/packaged/mate.properties");
        URL levelsURL = Main.class.getResource("/packaged/mateLevels.properties");

        PropertiesConfiguration propsConfig = new PropertiesConfiguration(propURL);
        PropertiesConfiguration levelsConfig = new PropertiesConfiguration(levelsURL);

        // The command-line inputs override whatever inputStructures and outputDir the bundled
        // properties contain, before the project configuration is built from them.
        propsConfig.setProperty("inputStructures", inputFiles);
        File outputDir = new File(outputPath);
        // mkdir creates only the last directory level, so its parent must already exist; a
        // directory that already exists is left as it is.
        outputDir.mkdir();
        propsConfig.setProperty("outputDir", outputDir.getAbsolutePath());

        ProjectConfiguration config = ProjectConfiguration.loadProjectInfo(propsConfig, levelsConfig);
        config.setPackagedProject(true);

        Project project = Project.loadProjectFromProperties(config);
        WriteProcessor processor = new WriteProcessor(project) {
            @Override
            protected String postProcess(String graphStr) {
                graphStr = super.postProcess(graphStr);
                // Every occurrence of the literal text DoubleQuote in the serialized graph becomes
                // a double-quote character.
                graphStr = graphStr.replace("DoubleQuote", "\"");

                StringBuilder outputBuilder = new StringBuilder();
                // Each non-empty line is split on tabs, and only columns 0, 1, 2, 4, 5, 6, 8, 10,
                // 12 and 13 are kept, so every such line needs at least 14 fields. Empty lines
                // stay as blank lines.
                for (String line : graphStr.split("\n")) {
                    if (!line.isEmpty()) {
                        String[] pieces = line.split("\t");
                        outputBuilder.append(pieces[0]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[1]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[2]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[4]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[5]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[6]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[8]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[10]);
                        outputBuilder.append("\t");

                        outputBuilder.append(pieces[12]);
                        outputBuilder.append("\t");
                        outputBuilder.append(pieces[13]);
                    }
                    outputBuilder.append("\n");
                }
                // split drops trailing empty strings, so this extra newline restores a blank line
                // after the graph.
                outputBuilder.append("\n");

                return outputBuilder.toString();
            }

        };

        processor.executeProject();
    }
}
