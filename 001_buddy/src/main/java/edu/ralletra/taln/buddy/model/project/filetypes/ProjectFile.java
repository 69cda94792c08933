/*
 * Couples a file with the charset used to read it and tells registered listeners when either is
 * replaced, under the property names "associatedFile" and "charset". Reading prefers the file on
 * disk and falls back to a classpath resource with the same path, so bundled files open through
 * the same object. Ordering and the text form both rely on the file's name alone.
 */
package edu.ralletra.taln.buddy.model.project.filetypes;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.FilenameUtils;

/** File for which charset is set.
 * 
 */
public class ProjectFile implements Comparable<ProjectFile> {
    private Charset charset;
    private File associatedFile;
    /**
     * PropertyChangeSupport fires nothing when the old and new values are equal and non-null, so
     * setting the same file or charset again notifies no one.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    public ProjectFile(File associatedFile, Charset charset) {
        this.associatedFile = associatedFile;
        this.charset = charset;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);
    }
    
    public File getAssociatedFile() {
        return associatedFile;
    }

    public void setAssociatedFile(File associatedFile) {
        File old = this.associatedFile;
        this.associatedFile = associatedFile;

        support.firePropertyChange("associatedFile", old, this.associatedFile);
    }

    public Charset getCharset() {
        return this.charset;
    }

    public void setCharset(Charset charset) {
        Charset old = this.charset;
        this.charset = charset;

        support.firePropertyChange("charset", old, this.charset);
    }

    public void delete() {
        associatedFile.delete();
    }

    public String getName() {
        return associatedFile.getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(ProjectFile o) {
        // Compares names only, by String ordering, so two files with the same name in different
        // folders compare as equal.
        return getName().compareTo(o.getName());
    }

    /**
     * The caller owns the returned reader and must close it; it decodes the bytes with the stored
     * charset.
     */
    public Reader getReader() throws FileNotFoundException {
        return new InputStreamReader(getInputStream(this.associatedFile), this.charset);
    }

    private static InputStream getInputStream(File file) throws FileNotFoundException {
        InputStream in;
        // Class.getResourceAsStream resolves a name that does not start with a slash relative to
        // this class's package. Separators are therefore turned into slashes first, so
        // "data\x.str" becomes "data/x.str".
        if (file.exists()) {
            in = new FileInputStream(file);
        } else {
            // Try to load resource.
            in = ProjectFile.class.getResourceAsStream(FilenameUtils.separatorsToUnix(file.getPath()));
            if (in == null) {
                throw new FileNotFoundException("File does not exist: " + file.getPath());
            }
        }
        return in;
    }
}
