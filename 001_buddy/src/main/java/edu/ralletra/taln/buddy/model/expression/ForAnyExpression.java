package edu.ralletra.taln.buddy.model.expression;

import edu.ralletra.taln.buddy.model.Rule;

import java.util.ArrayList;
import java.util.Iterator;

public class ForAnyExpression extends MultiExpression
{
	public ForAnyExpression() 
    {
        this(new ArrayList<Expression>());
    }

    public ForAnyExpression(ArrayList<Expression> expressions)
    {
        super(expressions);
    }

	@Override
	public StringBuffer toStringBuffer(StringBuffer s, Rule rule) 
    {
        // Output is the "me" tag, the id, and the children in parentheses separated by a bar;
        // nothing follows the last child.
        s.append(" me " + id + " (");
        for (int i=0;i<m_expressions.size();i++)
        {
            m_expressions.get(i).toStringBuffer(s,rule);
            if (i < m_expressions.size()-1)
            {
                s.append(" | ");
            }
        }
        s.append(") ");
        return s;
    }

    @Override
    public Expression extractSide(int side, Rule rule) 
    {
        ArrayList<Expression> expressions = new ArrayList<Expression>();
        for (Expression e : m_expressions)
        {
            Expression re = e.extractSide(side, rule);
            if (re != null)
            {
                expressions.add(re);
            }
        }
        // Children that return null for this side are dropped. If none remain, the whole
        // expression is null, so callers can prune it just as a parent does here.
        if (expressions.isEmpty())
        {
            return null;
        }
        return new ForAnyExpression(expressions);
    }
        
    @Override
    public String toDOT()
    {
        // First emits an edge statement from this id to all child ids and a label for this node,
        // then appends each child's subgraph.
        String str = "";
        str += id + "-> {";
        for (Iterator<Expression> iterator = m_expressions.iterator(); iterator.hasNext();) {
            Expression expr = iterator.next();
            str += expr.id;
            if(iterator.hasNext()){
                str += "; ";
            }
        }
        str += "};";
        str += id + "[label=\" id: " + id + " type: OrExpression\"];";
        for (Iterator<Expression> iterator = m_expressions.iterator(); iterator.hasNext();){
            Expression expr = iterator.next();
            str += " " + expr.toDOT();
        }
        return str;
    }
    
}
