package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.IGraph;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * This class mantains the partial result of the transformation
 * and all the information needed to continue the transformation.
 *
 */
public final class NewCluster {

  /**
   * Structure to identify the key where the partial result
   * is stored. This object also keeps the information related
   * to source graph where this transformation is done.
   */
  public IGraph partialResult;

  /**
   * Correspondences between rule identifiers and elements in the graph.
   */
  public Correlator correlation;
  
  /**
   * Memory structure for instance identifiers already matched in a
   * given rule and guide information. 
   * We associate a list of segmentations/partitions/steps/segments (keys)
   * with a set of instances, i.e. ruleId-instance pairs already matched in
   * that segmentation.
   */
  public ConcurrentMap<Integer, Set<String>> alreadyMatched;

} // Class NewCluster
