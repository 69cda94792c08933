/*
 * Unary operation printed as " exists(...)", with a leading space, around its single wrapped
 * expression.
 */
package edu.ralletra.taln.buddy.model.production.operation;

public class ExistsOperation extends UnaryOperation {
    @Override
    public String toString() {
        String str = "";
        str += " exists(" + this.expression + ")";
        return str;
    }
}
