/*
 * Base for expressions with exactly one child. Containment, the needed-variable set and the string
 * form all pass through to that child.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

import java.util.Set;

public abstract class UnaryExpression extends Expression
{
    Expression expression;

    public UnaryExpression()
    {

    }

    public UnaryExpression(Expression e)
    {
        setExpression(e);
    }

    public void setExpression(Expression e)
    {
        expression = e;
    }

    public Expression getExpression()
    {
        return expression;
    }

    @Override
    public final boolean contains(int o, Rule rule)
    {
        return expression.contains(o, rule);
    }


	@Override
    public boolean containsExpression(Expression key) 
    {
        // Compares by reference, unlike MultiExpression, which uses the list's equals-based
        // lookup.
        return expression == key;
    }

	/**
	 * Returns whatever the child returns, including null, so the wrapper has the same dependencies
	 * in the ordering heuristic as its child.
	 */
	@Override
    public Set<Integer> getNeededVars() {
		 return expression.getNeededVars();
	}

	@Override
	public String toString()
	{
        return getClass().getSimpleName() + " id: " + id + " expression: " + expression;
    }
}
