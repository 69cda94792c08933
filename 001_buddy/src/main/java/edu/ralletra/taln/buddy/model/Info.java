package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.expression.ContentExpression;

/**
 * Simple class to associate a node with a string or expression
 */
public class Info {
  /**
   * -1 marks that no node has been assigned yet.
   */
  public int node = -1;
  public String content = null;
  public ContentExpression expr;
}
