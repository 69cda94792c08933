/*
 * Side expression holding one correspondence label. The label is stored as the int id from
 * IndexedMap.put and read back through IndexedMap.get.
 */
package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.IndexedMap;

public class CorrespondenceExpression extends SideExpression {
    /**
     * Stores the interned id, not the string, and it is resolved again on each getCorrespondence()
     * call.
     */
    private int correspondence;

    public CorrespondenceExpression(String correlation) {
        setCorrespondence(correlation);
    }

    public String getCorrespondence() { return IndexedMap.get(correspondence); }

    public int getCorrespondenceId() { return correspondence; }

    public void setCorrespondence(String correlation) {
        this.correspondence = IndexedMap.put(correlation);
    }

    @Override
    public String toString() {
        String str = "";
        // The inherited SideExpression text is prefixed only when this node is marked as right
        // context.
        if (this.isRightContext())
            str += super.toString();
        str += "<=> " + this.getCorrespondence();
        return str;
    }

    /**
     * Emits a bare node statement and then its label. For example, id 7 gives 7;7[label="type:
     * CorrespondenceExpression\ncorrespondence: x\nrcontext: false"];, where \n is a literal
     * backslash-n for DOT.
     */
    public String toDOT() {
        String str = "";
        str += this.getId() + ";";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\ncorrespondence: " + this.getCorrespondence();
        str += "\\nrcontext: " + this.isRightContext();
        str += "\"];";
        return str;
    }
}
