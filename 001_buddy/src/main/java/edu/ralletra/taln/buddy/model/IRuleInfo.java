/*
 * Declares read-only accessors for a rule's name, parent rule, source and target MTTLevel, its
 * left, mixed and right sides as text, and its comments.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.MTTLevel;

/**
 * Interface for a rule
 *
 */
public interface IRuleInfo {

	public String getName();

	public IRuleInfo getParent();

	public MTTLevel getSourceLevel();

	public MTTLevel getTargetLevel();

	public String getLeftAsString();

	public String getMixedAsString();

	public String getRightAsString();

	public String getComments();
}
