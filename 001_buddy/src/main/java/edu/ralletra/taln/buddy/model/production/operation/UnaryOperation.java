package edu.ralletra.taln.buddy.model.production.operation;

import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.Operation;

public abstract class UnaryOperation extends Operation {
    protected Expression expression;

    public UnaryOperation() {
        super();
    }

    public UnaryOperation(Expression expression) {
        super();
        this.setExpression(expression);
    }

    public Expression getExpression() { return this.expression; }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        String str = "";
        str += this.expression;
        return str;
    }

    public String toDOT() {
        String str = "";
        // Emits the edge to the child's id first and the child's own statements last, after this
        // node's label.
        str += this.getId() + "-> {" + this.expression.getId() + "};";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\"];";
        str += this.expression.toDOT();
        return str;
    }
}
