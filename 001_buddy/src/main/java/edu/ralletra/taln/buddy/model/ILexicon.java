package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.INamedGraph;

/**
 * Interface for a lexicon containing a set of morphological variations
 *
 */
public interface ILexicon  extends INamedGraph{

    /**
     * Build word hierarchy
     */
    public void buildHierarchy();
}
