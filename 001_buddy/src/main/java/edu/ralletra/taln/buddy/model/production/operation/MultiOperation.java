package edu.ralletra.taln.buddy.model.production.operation;

import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MultiOperation extends Operation {
    /**
     * Private and static, so every subclass that does not override toString prints the word "oper"
     * between subexpressions.
     */
    private static String OPERATOR = "oper";
    protected List<Expression> subExpressions;

    public MultiOperation() {
        this(new ArrayList<Expression>());
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list by the caller
     * show up in this operation.
     */
    public MultiOperation(ArrayList<Expression> expressions) {
        super();
        this.subExpressions = expressions;
    }

    public int size() { return subExpressions.size(); }

    public void addExpression(Expression expr) {
        this.subExpressions.add(expr);
    }

    public Iterator<Expression> iterator() { return subExpressions.iterator(); }

    public List<Expression> getExpressions() { return this.subExpressions; }

    @Override
    public String toString() {
        String str = "";
        // For example, subexpressions A, B and C print as A, a newline, oper B, a newline, oper C.
        // An empty operation prints "".
        for (Iterator<Expression> iterator = this.iterator(); iterator.hasNext();) {
            str += iterator.next();
            if (iterator.hasNext())
                str += "\n" + OPERATOR + " ";
        }
        return str;
    }

    /**
     * Child statements come first, then the edge to the "; "-joined child ids and this node's
     * label. With no subexpressions, the edge targets {}.
     */
    public String toDOT() {
        String str = "";
        String keys = "";
        for (Iterator<Expression> exprIter = this.getExpressions().iterator();
             exprIter.hasNext(); ) {
            Expression attr = exprIter.next();
            str += attr.toDOT();
            keys += attr.getId();
            if (exprIter.hasNext())
                keys += "; ";
        }
        str += this.getId() + "-> {" + keys + "};";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\"];";
        return str;
    }
}
