/*
 * Holds one rule as editable text (left, mixed and right sides, plus comments), with a name, an
 * optional parent rule and source and target levels. It reports each change to registered
 * listeners through one PropertyChangeSupport. Every setter except setModified and setEnabled
 * stores the value, fires an event for that property, then calls setModified(true), so listeners
 * see the property event before the "modified" event. A static counter of constructed instances
 * feeds generateName, and toString renders the rule as an indented text block.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.MTTLevel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class StringRule implements IRuleInfo {

	/**
	 * Incremented by every constructor, since all of them chain to the four-argument one; shared
	 * by all instances and never reset.
	 */
	private static int counter = 0;

	private String name;
	private IRuleInfo parent;
	private MTTLevel sourceLevel;
	private MTTLevel targetLevel;
	private String comments;
	private String leftAsString;
	private String mixedAsString;
	private String rightAsString;
	/**
	 * Set by any property setter; cleared only by an explicit setModified(false).
	 */
	private boolean modified;
	private boolean enabled;
	private PropertyChangeSupport support;

	public StringRule() {
		this("",null,null,null);
	}
	public StringRule(String name, MTTLevel sourceLevel, MTTLevel targetLevel) {
		this(name,null,sourceLevel,targetLevel);
	}
	/**
	 * Starts with empty comments, empty left and right sides and modified false, and bumps the
	 * shared counter.
	 */
	public StringRule(String name, IRuleInfo parent, MTTLevel sourceLevel, MTTLevel targetLevel) {
		this.name=name;
		this.parent=parent;
		this.sourceLevel=sourceLevel;
		this.targetLevel=targetLevel;
		this.comments="";
		this.leftAsString="";    
		this.rightAsString="";
		this.modified=false;    
		this.support = new PropertyChangeSupport(this);
		counter++;
	}

	public void addPropertyChangeListener(
			PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(
			String propertyName,
			PropertyChangeListener listener) {
		support.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(
			PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(
			String propertyName,
			PropertyChangeListener listener) {
		support.removePropertyChangeListener(propertyName, listener);
	}

	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldName=this.name;
		this.name = name;
		support.firePropertyChange("name",oldName, this.name);
		// PropertyChangeSupport skips events whose old and new values are equal and non-null, so
		// once the flag is true, later edits fire no further "modified" event.
		this.setModified(true);
	}

	@Override
	public IRuleInfo getParent() {
		return parent;
	}

	public void setParent(IRuleInfo parent) {
		IRuleInfo oldParent = this.parent;
		this.parent=parent;
		support.firePropertyChange("parent", oldParent, this.parent);
		this.setModified(true);
	}

	@Override
	public MTTLevel getSourceLevel() {
		return sourceLevel;
	}

	public void setSourceLevel(MTTLevel level) {
		MTTLevel old = this.sourceLevel;
		this.sourceLevel=level;
		support.firePropertyChange("sourceLevel", old, this.sourceLevel);
		this.setModified(true);
	}
	
	@Override
	public MTTLevel getTargetLevel() {
		return targetLevel;
	}

	public void setTargetLevel(MTTLevel level) {
		MTTLevel old = this.targetLevel;
		this.targetLevel=level;
		support.firePropertyChange("targetLevel", old, this.targetLevel);
		this.setModified(true);
	}

	@Override
	public String getLeftAsString() {
		return leftAsString;
	}

	public void setLeftAsString(String left) {
		String old = this.leftAsString;
		this.leftAsString=left;
		support.firePropertyChange("leftAsString", old, this.leftAsString);
		this.setModified(true);
	}
	@Override
	public String getMixedAsString() {
		return mixedAsString;
	}
	
	public void setMixedAsString(String left) {
		String old = this.mixedAsString;
		this.mixedAsString=left;
		support.firePropertyChange("mixedAsString", old, this.mixedAsString);
		this.setModified(true);
	}
	

	@Override
	public String getRightAsString() {
		return rightAsString;
	}

	public void setRightAsString(String right) {
		String old = this.rightAsString;
		this.rightAsString=right;
		support.firePropertyChange("rightAsString", old, this.rightAsString);
		this.setModified(true);
	}

	@Override
	public String getComments() {
		return comments;
	}
	
	public void setComments(String comments) {
		String old = this.comments;
		this.comments = comments;
		support.firePropertyChange("comments", old, this.comments);
		this.setModified(true);
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public void setModified(boolean flag) {
		boolean old=this.modified;
		this.modified=flag;
		support.firePropertyChange("modified", old, this.modified);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Unlike the other setters, this one does not mark the rule modified.
	 */
	public void setEnabled(boolean value) {
		boolean old=this.enabled;
		this.enabled=value;
		support.firePropertyChange("enabled", old, this.enabled);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();    
		// The header reads "source<=>target name", with " : parent" added only when a parent is
		// set; the mixed side and the comments are not printed.
		builder.append(getSourceLevel()+"<=>"+getTargetLevel()+" "+getName());
		if (parent!=null)
			builder.append(" : "+getParent());
		builder.append("\n[\n");
		builder.append("  leftside = [\n");
		builder.append(shift(getLeftAsString(),4));
		builder.append("  ]\n");
		builder.append("  rightside = [\n");
		builder.append(shift(getRightAsString(),4));
		builder.append("  ]\n");
		builder.append("]\n");
		return builder.toString();
	}

	/**
	 * Splits on newlines, trims each line, drops empty ones and prefixes the rest with width
	 * spaces; for example "a", a blank line and "  b " with width 4 give the two lines "    a" and
	 * "    b".
	 */
	private String shift(String text, int width) {
		String[] lines = text.split("\n");
		// %4s applied to a single space pads it on the left to width 4, giving exactly width
		// spaces.
		String spaces = String.format("%"+width+"s"," ");
		StringBuilder builder = new StringBuilder();
		for (String line : lines) {
			line=line.trim();
			if (!line.isEmpty() && !line.equals("\n"))
				builder.append(spaces+line+"\n");
		}
		return builder.toString();
	}
	
	/**
	 * Uses the count of rules built so far, so after three constructions it returns unnamed3;
	 * names repeat if no rule is built between calls.
	 */
	public static String generateName() {
		return "unnamed"+counter;
	}
}
