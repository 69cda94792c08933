/*
 * Unary operation printed as "not(...)" around its single wrapped expression, taking its DOT
 * output from UnaryOperation.
 */
package edu.ralletra.taln.buddy.model.production.operation;

public class NotOperation extends UnaryOperation {
    @Override
    public String toString() {
        String str = "";
        str += "not(" + this.expression + ")";
        return str;
    }
}
