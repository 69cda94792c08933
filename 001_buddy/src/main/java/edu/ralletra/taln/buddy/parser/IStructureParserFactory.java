/*
 * Turns structure text into structure graphs, picking a parser by file format. Strings and files
 * are wrapped as readers, and all of them funnel into parse(Reader, FileFormat). That method sends
 * STRUCT to the grammar-based GraphParser, CONLL to the CoNLL parser and HFG to the hypergraph
 * parser. A failure in the structure grammar comes back as a MATEException carrying the position
 * of the exception's current token.
 */
package edu.ralletra.taln.buddy.parser;

import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.project.filetypes.FileObject;
import edu.ralletra.taln.buddy.parser.conll.SimpleConllGraphParser;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;
import edu.ralletra.taln.buddy.parser.graph.Token;
import edu.ralletra.taln.buddy.parser.hfg.SimpleHFGGraphParser;
import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.IOUtils;

/** Structure parser.
 * 
 */
public class IStructureParserFactory {
    /**
     * Shortcut for the STRUCT format applied to text held in memory.
     */
    public static List<IStructureGraph> parseStruct(String content) throws MATEException {
        return parse(content, FileObject.FileFormat.STRUCT);
    }

    /** Parses the given structure(s).
     * 
     * @param content Content to be parsed.
     * @param type Structure type.
     * @return List of structure graphs.
     * @throws MATEException 
     */
    public static List<IStructureGraph> parse(String content, FileObject.FileFormat type) throws MATEException {
        return parse(new StringReader(content), type);
    }

    /**
     * The encoding name is checked when the reader is built, so an unknown name raises
     * UnsupportedEncodingException before any parsing starts.
     */
    public static List<IStructureGraph> parse(File structureFile, String encoding, FileObject.FileFormat type) throws MATEException, UnsupportedEncodingException, FileNotFoundException {
        // The stream opened here is closed once the structures are parsed.
        FileInputStream in = new FileInputStream(structureFile);
        try {
            return parse(new InputStreamReader(in, encoding), type);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Reads from the reader but leaves closing it to the caller. The formats RULESET, DICT, TLA
     * and PLAIN have no parser here and land in the default branch.
     */
    public static List<IStructureGraph> parse(Reader reader, FileObject.FileFormat type) throws MATEException {
        List<IStructureGraph> result;

        switch (type) {
            case STRUCT:
                // Structure file.
                GraphParser structParser = new GraphParser(reader);
                try {
                    result = structParser.syntax();
                } catch (ParseException e) {
                    String message = "Could not parse the structure!";
                    Token token = e.currentToken;
                    if (token != null) {
                        message += "\nParse error near line ";
                        message += token.beginLine;
                        message += " column ";
                        message += token.beginColumn;
                        message += " ( ";
                        message += token.image + " )!";
                    }

                    throw new MATEException(message, e);
                }
                break;
            case CONLL:
                // Conll file.
                SimpleConllGraphParser parser = new SimpleConllGraphParser();
                // The base name and level are handed to the CoNLL parser, which collects the
                // finished graphs for getResults to return afterwards.
                parser.parse(reader, "ConllSentence", new MTTLevel("SSynt", "slex"));
                result = parser.getResults();
                break;
            case HFG:
                // Hypergraph file.
                result = SimpleHFGGraphParser.parse(reader, "Sem");
                break;
            default:
                throw new MATEException("Could not parse the structure!\nInvalid/unsupported format type: " + type);
        }

        return result;
    }
}
