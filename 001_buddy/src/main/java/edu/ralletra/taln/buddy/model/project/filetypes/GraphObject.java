/*
 * Recognizes structure files by extension. The filter accepts the three structure suffixes, and
 * extractFormat maps the ending of a name to the matching format or fails with a MATEException.
 */
package edu.ralletra.taln.buddy.model.project.filetypes;

import edu.ralletra.taln.buddy.util.MATEException;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/** Base graph object.
 * 
 */
public class GraphObject extends FileObject {
    // Structure formats.
    public static final String STRUCT_EXT = ".str";
    public static final String CONLL_EXT = ".conll";
    public static final String HFG_EXT = ".hfg";

    public static IOFileFilter getFilter() {
        return new SuffixFileFilter(new String[] { STRUCT_EXT, CONLL_EXT, HFG_EXT });
    }

    /**
     * Uses the absolute path, though only its ending matters for the match.
     */
    public static FileFormat extractFormat(File structureFile) throws MATEException {
        return extractFormat(structureFile.getAbsolutePath());
    }

    /**
     * Matching uses String.endsWith and so is case-sensitive: "x.conll" gives CONLL, while
     * "x.CONLL" or "x.txt" raise a MATEException.
     */
    public static FileFormat extractFormat(String structureFilename) throws MATEException {
        if (structureFilename.endsWith(STRUCT_EXT)) {
            return FileFormat.STRUCT;
        } else if (structureFilename.endsWith(CONLL_EXT)) {
            return FileFormat.CONLL;
        } else if (structureFilename.endsWith(HFG_EXT)) {
            return FileFormat.HFG;
        } else {
            throw new MATEException("Invalid structure file extension!\nFile: " + structureFilename);
        }
    }

    public GraphObject(ProjectFile pFile, FileFormat format) {
        super(pFile, format);
    }
}
