/*
 * Wraps a project file as a ruleset-format file object and supplies a filter that picks files by
 * the ruleset extension.
 */
package edu.ralletra.taln.buddy.model.project.filetypes;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * FileObject class for ruleset files.
 *
 */
public class RulesetObject extends FileObject
{
	public static final String RULESET_EXT = ".rl";
	public static IOFileFilter getFilter()
	{
		return new SuffixFileFilter(RULESET_EXT);
	}

	public RulesetObject(ProjectFile pFile)
	{
		// The filter only matches names and never checks content, so any file passed here is
		// tagged as a ruleset.
		super(pFile, FileFormat.RULESET);
	}
}
