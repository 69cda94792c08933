/*
 * Side expression stating that two values are equal. Each side is interned through IndexedMap and
 * kept as an int id, and getters return either the id or the resolved string.
 */
package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.IndexedMap;

public class EqualsExpression extends SideExpression {
    private int leftValueId;
    private int rightValueId;

    public EqualsExpression(String leftValue, String rightValue) {
        this.setLeftValue(leftValue);
        this.setRightValue(rightValue);
    }

    public int getLeftValueId() { return leftValueId; }

    /**
     * Stores the id as given without interning, so it has to be an id obtained from IndexedMap.put
     * for getLeftValue to return the intended string.
     */
    public void setLeftValueId(int leftValueId) {this.leftValueId = leftValueId; }

    public String getLeftValue() {
        return IndexedMap.get(leftValueId);
    }

    public void setLeftValue(String leftValue) {
        this.leftValueId = IndexedMap.put(leftValue);
    }

    public int getRightValueId() { return rightValueId; }

    /**
     * Same rule as setLeftValueId: the id is stored as given and is not checked.
     */
    public void setRightValueId(int rightValueId) {this.rightValueId = rightValueId; }

    public String getRightValue() {
        return IndexedMap.get(rightValueId);
    }

    public void setRightValue(String rightValue) {
        this.rightValueId = IndexedMap.put(rightValue);
    }

    @Override
    public String toString() {
        String str = "";
        str += this.getLeftValue() + " = " + this.getRightValue();
        return str;
    }

    /**
     * A single node with no outgoing edges. For example, values a and b put a = b on the second
     * line of its label.
     */
    public String toDOT() {
        String str = "";
        str += this.getId() + ";";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\n" + this.getLeftValue() + " = " + this.getRightValue();
        str += "\\nrcontext: " + this.isRightContext();
        str += "\"];";
        return str;
    }
}
