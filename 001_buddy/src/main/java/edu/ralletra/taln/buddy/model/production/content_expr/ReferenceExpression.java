/*
 * Side expression that links an interned key to an EntryExpression. Printing and DOT output both
 * go through to the referenced entry, so the entry's attributes appear under the reference.
 */
package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.IndexedMap;

public class ReferenceExpression extends SideExpression {
    private int key;
    private EntryExpression entry;

    public ReferenceExpression(String key, EntryExpression entry) {
        this.setKey(key);
        this.setEntry(entry);
    }

    public String getKey() {
        return IndexedMap.get(key);
    }

    public int getKeyId() { return key; }

    public void setKey(String key) {
        this.key = IndexedMap.put(key);
    }

    public EntryExpression getEntry() { return entry; }

    public void setEntry(EntryExpression entry) { this.entry = entry; }

    @Override
    public String toString() {
        String str = "";
        if (this.isRightContext())
            str += super.toString();
        // The entry is printed through its own toString, so a null entry prints as "null".
        str += this.getKey() + " -> " + this.entry;
        return str;
    }

    public String toDOT() {
        String str = "";
        // Edge from this node to the entry's node. The entry's id and key are read directly, so a
        // null entry throws NullPointerException here.
        str += this.getId() + "-> {" + this.getEntry().getId() + "};";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\nkey: " + this.getKey();
        str += "\\nentry: " + this.getEntry().getKey();
        str += "\\nrcontext: " + this.isRightContext();
        str += "\"];";
        // The entry's own statements, including its attribute subtree, come after this node's
        // label.
        str += this.getEntry().toDOT();
        return str;
    }
}
