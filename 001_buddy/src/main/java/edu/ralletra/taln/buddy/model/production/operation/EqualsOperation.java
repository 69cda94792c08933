/*
 * Binary operation stating that two values are equal. Both operands are interned through
 * IndexedMap and stored as int ids, with getters for either the id or the resolved string.
 */
package edu.ralletra.taln.buddy.model.production.operation;

import edu.ralletra.taln.buddy.model.IndexedMap;

public class EqualsOperation extends BinaryOperation {
    private int leftValueId;
    private int rightValueId;

    public EqualsOperation(String leftValue, String rightValue) {
        this.setLeftValue(leftValue);
        this.setRightValue(rightValue);
    }

    public int getLeftValueId() { return leftValueId; }

    /**
     * Stores the id as given, so it has to be one obtained from IndexedMap.put for getLeftValue to
     * resolve it.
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
     * Stores the id as given, like setLeftValueId, and it is not interned or checked.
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
     * Emits only the labelled node, without the bare id; statement and the rcontext line that
     * EqualsExpression adds.
     */
    public String toDOT() {
        String str = "";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\n" + this.getLeftValue() + " = " + this.getRightValue();
        str += "\"];";
        return str;
    }
}
