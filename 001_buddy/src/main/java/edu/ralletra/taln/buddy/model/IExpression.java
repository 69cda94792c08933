package edu.ralletra.taln.buddy.model;

/**
 * Interface for an expression
 *
 */
public interface IExpression {

}
