package edu.ralletra.taln.buddy.model.project.filetypes;

import java.beans.PropertyChangeSupport;

/** Base of the objects of a project: a name, and the support that tells listeners of changes.
 * 
 */
public abstract class ProjectObject {

    protected final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public abstract String getName();
}
