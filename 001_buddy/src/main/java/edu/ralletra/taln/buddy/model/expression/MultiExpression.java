/*
 * Base for expressions holding an ordered list of child expressions. It supplies list access,
 * containment and string checks that delegate to the children.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class MultiExpression extends Expression
{

    /**
     * The constructor stores the given list without copying, and getExpressionList returns that
     * same list, so outside changes show up here.
     */
    protected ArrayList<Expression> m_expressions;

    public MultiExpression()
    {
        this(new ArrayList<Expression>());
    }

    public MultiExpression(ArrayList<Expression> expressions)
    {
        m_expressions = expressions;
    }

    public void addExpression(Expression expr)
    {
        m_expressions.add(expr);
    }

	public Expression getExpression(int index) 
    {
        return m_expressions.get(index);
    }

    public void removeExpression(int index)
    {
    	m_expressions.remove(index);
    }

    public int expressionCount()
    {
    	return m_expressions.size();
    }

    public List<Expression> getExpressionList()
    {
        return m_expressions;
    }

    /**
     * True as soon as any child contains o; with no children, the result is false.
     */
    @Override
    public boolean contains(int o, Rule rule)
    {
        for (Expression e : m_expressions)
        {
            if (e.contains(o, rule))
            {
                return true;
            }
        }
        return false;
    }


	@Override
	public String toString()
	{
        return getClass().getSimpleName() + " id: " + id + " expressions: " + m_expressions;
    }

	/**
	 * Checks direct children only, using their equals; deeper descendants are not searched.
	 */
	@Override
    public boolean containsExpression(Expression key) 
    {
        return m_expressions.contains(key);
    }

	/**
	 * Null means there is no needed-variable set. ExpressionOrderBuilder then skips the
	 * needed-variable checks and creates no provider edges for this expression.
	 */
	@Override
    public Set<Integer> getNeededVars()
    {
        return null;
    }
	
}
