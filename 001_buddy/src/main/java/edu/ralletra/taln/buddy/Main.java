/*
 * Command-line entry point that sets console logging to bare messages, reads the required input
 * (-i) and output (-o) paths, and loads two classpath properties files. It overrides the input and
 * output entries in the first file, builds a ProjectConfiguration and then a Project from it, and
 * hands the project to NewMain.launchProject. Argument errors print usage, and configuration or
 * any other failures print a reason and exit with status 1.
 */
package edu.ralletra.taln.buddy;

import edu.ralletra.taln.buddy.model.project.Project;
import edu.ralletra.taln.buddy.model.project.ProjectConfiguration;

import java.io.File;
import java.net.URL;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;

public class Main {
	
	public static void main(String[] args) {
		Level level = Level.INFO;
		
		LogManager.getRootLogger().setLevel(level);
		if (level.isGreaterOrEqual(Level.INFO)) {
			// Looks up the appender named "stdout" from the log4j setup; the "%m%n" pattern prints
			// only the message and a newline.
			Appender appender = LogManager.getRootLogger().getAppender(
					"stdout");
			appender.setLayout(new PatternLayout("%m%n"));
		}
		
		// define the command line options
		Options options = new Options();
		// OptionBuilder keeps static state: these calls gather settings that the next create("i")
		// applies to the option, and create then resets them.
		OptionBuilder.withDescription("Input file path (conll format)");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("i"));
		
		OptionBuilder.withDescription("Output file path");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("o"));
		
		// Optional; when absent, lang keeps its default of "en".
		options.addOption("l", "lang", true, "Language used (supported options: en)");

		CommandLineParser parser = new BasicParser();
		CommandLine cmdLine = null;
		String inputFilePath = null;
		String outputPath = null;
		String lang = "en";
		try {
			// parse the command line arguments
			cmdLine = parser.parse(options, args);
			inputFilePath = cmdLine.getOptionValue("i");
			outputPath = cmdLine.getOptionValue("o");
			if (cmdLine.hasOption("l")) {
				lang = cmdLine.getOptionValue("l");
			}
			
			// Both resources are read from the classpath root with a leading slash.
			URL propURL = Main.class.getResource("/mate.properties");
			PropertiesConfiguration propsConfig = new PropertiesConfiguration(propURL);

			URL levelsURL = Main.class.getResource("/mateLevels.properties");
			PropertiesConfiguration levelsConfig = new PropertiesConfiguration(levelsURL);
			
			// Overrides whatever inputStructures value mate.properties holds, before the
			// configuration is built.
			propsConfig.setProperty("inputStructures", inputFilePath);
			
			File outputDir = new File(outputPath);
			// mkdir creates only the last path level and leaves an existing directory as it is.
			outputDir.mkdir();
			propsConfig.setProperty("outputDir", outputDir.getAbsolutePath());
			
			ProjectConfiguration config = ProjectConfiguration.loadProjectInfo(propsConfig, levelsConfig);
			
			Project project = Project.loadProjectFromProperties(config);

			NewMain.launchProject(project);
	        

		} catch (ParseException pe) {
			System.err.println("Argument parsing failed. Reason: "
					+ pe.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("MATE", "Runs MATE on the input file", options, "", true);
			// Returns normally after printing usage instead of calling System.exit.
			return;
		} catch (ConfigurationException ce) {
			System.err.println("Unable to load configuration. Reason: "
					+ ce.getMessage());
			System.exit(1);
		} catch (Throwable e) {
			// A match overlap too.
			System.err.println("Internal error! Reason: "
					+ e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}

}
