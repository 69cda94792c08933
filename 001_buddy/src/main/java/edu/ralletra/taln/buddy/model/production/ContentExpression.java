package edu.ralletra.taln.buddy.model.production;

/**
 * Class that represents a content expression in a production
 * A content expression is a production evaluated against a key (node) in the context graph
 */
public abstract class ContentExpression extends Expression {

}
