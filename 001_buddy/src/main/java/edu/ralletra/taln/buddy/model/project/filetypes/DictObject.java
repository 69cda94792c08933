/*
 * Wraps a project file as a dictionary-format file object and supplies a filter that picks files
 * by the dictionary extension.
 */
package edu.ralletra.taln.buddy.model.project.filetypes;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * FileObject class for dictionary files.
 *
 */
public class DictObject extends FileObject
{
	public static final String DICT_EXT = ".dic";

	public static IOFileFilter getFilter()
	{
		// The one-argument filter compares suffixes case-sensitively, so a name ending in an
		// uppercase extension is not matched.
		return new SuffixFileFilter(DICT_EXT);
	}

	public DictObject(ProjectFile pFile)
	{
		super(pFile, FileFormat.DICT);
	}
}
