/*
 * Side expression holding one hyperedge label, interned through IndexedMap and kept as an int id.
 */
package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.IndexedMap;

public class HyperEdgeExpression extends SideExpression {
    private int hyperEdge;

    public HyperEdgeExpression(String hyperEdge) {
        setHyperEdge(hyperEdge);
    }

    public String getHyperEdge() { return IndexedMap.get(hyperEdge); }

    public int getHyperEdgeId() { return hyperEdge; }

    public void setHyperEdge(String hyperEdge) { this.hyperEdge = IndexedMap.put(hyperEdge); }

    @Override
    public String toString() {
        String str = "";
        // The inherited SideExpression text comes first only when this node is marked as right
        // context, followed by "> " and the label.
        if (this.isRightContext())
            str += super.toString();
        str += "> " + this.getHyperEdge();
        return str;
    }

    /**
     * Emits a bare node statement and then its label, with no edges, since this node has no
     * children.
     */
    public String toDOT() {
        String str = "";
        str += this.getId() + ";";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\nhyperEdge: " + this.getHyperEdge();
        str += "\\nrcontext: " + this.isRightContext();
        str += "\"];";
        return str;
    }
}
