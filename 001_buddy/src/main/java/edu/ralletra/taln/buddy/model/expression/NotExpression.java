/*
 * Negation wrapper around one child expression. Printing, side extraction and DOT output all
 * delegate to that child, and containment and needed variables are inherited from UnaryExpression.
 */
package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

public class NotExpression extends UnaryExpression
{
	public NotExpression() 
    {

    }

    public NotExpression(Expression e)
    {
        this();
        setExpression(e);
    }

	@Override
	public StringBuffer toStringBuffer(StringBuffer s, Rule rule) {
        s.append("ue" + id);
        s.append("! (");
        expression.toStringBuffer(s,rule);
        s.append(" ) ");
        return s;
    }

    @Override
    public Expression extractSide(int side, Rule rule) 
    {
        // If the child has nothing on this side, the negation is dropped too, rather than wrapping
        // a null.
        Expression e = expression.extractSide(side, rule);
        if (e == null)
        {
            return null;
        }
        return new NotExpression(e);
    }
        
    @Override
    public String toDOT()
    {
        String str = "";
        str += id + "-> {" + expression.id + "};";
        str += id + "[label=\" id: " + id + " id: " + id + " type: NotExpression\"];";
        str += expression.toDOT();
        return str;
    }
}
