/*
 * Ties a project file to one of the known file formats and passes the name, file, reader and
 * deletion through to that project file. When no project file is set, getAssociatedFile returns
 * null and getName hands out a numbered default name instead. delete and getReader call the
 * project file directly, so they need one to be set.
 */
package edu.ralletra.taln.buddy.model.project.filetypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;

/** Base file object.
 * 
 */
public class FileObject extends ProjectObject {
    private static final String DEFAULT_NAME = "Unnamed";

    public enum FileFormat { STRUCT, CONLL, HFG, RULESET, DICT, TLA, PLAIN };

    /**
     * Shared by every instance and advanced only when an instance first needs a default name, so
     * the numbers follow the order of those first requests.
     */
    private static int counter = 0;

    private ProjectFile projectFile;

    private FileFormat format;

    private String defaultName;

    public FileObject(ProjectFile pFile, FileFormat format) {
        this.projectFile = pFile;
        this.format = format;
    }

    public ProjectFile getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(ProjectFile associatedFile) {
        ProjectFile old = this.projectFile;
        this.projectFile = associatedFile;

        // Fires through the change support inherited from the base type, under the same property
        // name that ProjectFile uses for its file.
        support.firePropertyChange("associatedFile", old, this.projectFile);
    }

    public File getAssociatedFile() {
        if (projectFile == null) {
            return null;
        } else {
            return projectFile.getAssociatedFile();
        }
    }

    public FileFormat getFormat() {
        return format;
    }

    public void setFormat(FileFormat format) {
        this.format = format;
    }

    public void delete() {
        projectFile.delete();
    }

    @Override
    public String getName() {
        if (projectFile == null) {
            // The first call without a project file takes a new number from the counter shared by
            // all instances, such as Unnamed-0, and later calls give the same name.
            if (defaultName == null) {
                defaultName = DEFAULT_NAME + "-" + (counter++);
            }
            return defaultName;
        }
        // Once a project file is set, the default name is no longer shown. It is kept, though, and
        // comes back if the project file is cleared again.
        return projectFile.getName();
    }

    public Reader getReader() throws FileNotFoundException {
        return projectFile.getReader();
    }
}
