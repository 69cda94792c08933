package edu.ralletra.taln.buddy.model.production;

/**
 * Class that represents an operation in a production
 * An operation is a production evaluated against two keys (nodes) in the context graph
 */
public abstract class Operation extends Expression {

}
