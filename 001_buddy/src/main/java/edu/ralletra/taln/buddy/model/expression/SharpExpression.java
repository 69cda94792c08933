package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

import java.util.Set;

public class SharpExpression extends Expression {

    /**
     * Stored as given, with no copy or check, so it can be null.
     */
    private String statement;

    public SharpExpression(String statement) {
	this.statement = statement;
    }



    public String getStatement() {
	return statement;
    }



    public void setStatement(String statement) {
	this.statement = statement;
    }



    @Override
    public StringBuffer toStringBuffer(StringBuffer s, Rule rule) {
	return null;
    }



    @Override
    public boolean contains(int o, Rule rule) {
	return false;
    }



    @Override
    public Expression extractSide(int side, Rule rule) {
	return null;
    }



    /**
     * Returns the raw statement with no escaping.
     */
    @Override
    public String toDOT() {
	return statement;
    }



    @Override
    public boolean containsExpression(Expression key) {
	return false;
    }



    @Override
    public Set<Integer> getNeededVars() {
	return null;
    }

}
